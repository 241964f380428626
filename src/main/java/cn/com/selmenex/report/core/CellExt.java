/*
 * Models one report cell: a template cell that may be extended at calculation time into a run of
 * cells, one per element of a list result. Cells link through left and top head pointers, and each
 * head keeps its children in subCells. That tree drives data-source context (syncCurrentDS), span
 * growth (expandLeftHead/expandTopHead) and the default extension direction. The calls must come
 * in order: set properties and expressions, optionally replaceMacros, then prepareCalculate, then
 * calculate and calcProperties, then read results through getValue or getPropTable. The value
 * field holds the CALCULATING sentinel until the value expression has been evaluated.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.MacroCalc;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.ShortMap;
import cn.com.selmenex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 元胞，就是人们通常说的“单元格”，表格中的基本单位。此类定义的元胞有别于CellExt1类作用，CellExt1类定义的是一张表，
 * 其内容主要包括此表的元胞数据。<br>
 * 
 * 在报表应用中，元胞不是固定不变的，而是可以扩展的。当表达式的结果为列表时，元胞按扩展方向扩展成多个扩展元胞。<br>
 * 
 * @see java.lang.Cloneable
 * @see cn.com.selmenex.report.core.Variable
 */
public class CellExt implements Cloneable, Variable {
    /**
     * 正在计算值的对象占位符，也用于表示值尚未被计算。
     */
    private static Object CALCULATING = new Object();

    /**
     * 原始的元胞所属的CellExt1对象。不可为空。
     */
    private CellExt1 cellSet;

    /**
     * 原始元胞。原始元胞的此引用指向自身。
     */
    private CellExt source;

    /**
     * 元胞所在行，从0开始。
     */
    private int row;

    /**
     * 元胞所在列，从0开始。
     */
    private int col;

    /**
     * 合并行数，至少为1。
     */
    private int rowMerge;

    /**
     * 合并列数，至少为1。
     */
    private int colMerge;

    /**
     * 左父节点。
     */
    private CellExt leftHead;

    /**
     * 上父节点。
     */
    private CellExt topHead;

    /**
     * 值，元胞的值存在于这里。
     */
    private Object value = CALCULATING;

    /**
     * 属性。一般的可运算属性和原始属性存放于此。
     */
    CellProps props = new CellProps();

    /**
     * 附加属性。计算出来的属性放在这里。
     */
    private ShortMap extraProps;

    /**
     * 扩展元胞序列。
     */
    private CellExt[] extCells;

    /**
     * 以本元胞为左顶格或上顶格的子元胞。
     */
    private ArrayList subCells;

    /**
     * 数据源分组的引用。
     */
    private Group group;

    /**
     * 数据源的一行数据的引用，可选。
     */
    private Row dataRow;

    /**
     * 测试深度。（测试循环引用）
     */
    private int testDepth;

    /**
     * 构造器，第1、第2个构造函数作用相同。
     * 
     * @param ds
     *            元胞所属的CellExt1对象
     * @param row
     *            行
     * @param col
     *            列
     */
    public CellExt(CellExt1 ds, int row, int col) {
        // A null owner or a negative position is rejected with a bare RuntimeException. A new cell
        // is its own source, spans 1x1, and takes its upper-cased id from its initial position.
        if (ds == null) {
            throw new RuntimeException();
        }
        if (row < 0 || col < 0) {
            throw new RuntimeException();
        }

        this.cellSet = ds;
        this.row = row;
        this.col = col;

        this.rowMerge = 1;
        this.colMerge = 1;
        this.source = this;
        this.testDepth = 0;

        this.props.extensible = PropertyDefine.CEX_DEFAULT;
        this.props.sourceId = CellExt1.getId(row, col).toUpperCase(); // id大写
    }

    /**
     * 构造器，第1、第2个构造函数作用相同。
     * 
     * @param ds
     *            元胞所属的CellExt1对象
     * @param row
     *            行
     * @param col
     *            列
     * @param isExtend
     *            此单元格是否是扩展单元格，不会被使用
     */
    public CellExt(CellExt1 ds, int row, int col, boolean isExtend) {
        // The flag is ignored, so both constructors build identical cells.
        this(ds, row, col);
    }

    /**
     * 同步当前数据源的信息，包括当前分组及当前行，本元胞以及其祖先元胞都会用到。
     */
    private void syncCurrentDS() {
        // Rebuilds the data-source current group and row for this cell. The cell's own group and
        // row are applied first. Left-head ancestors only fill datasets that still have no current
        // group or row, so the nearest setting wins. Top-head groups, by contrast, are combined
        // through cross with any current group already set, so the left and top contexts meet.
        // setDSCurrent runs last, after every dataset has been positioned.
        this.cellSet.resetDSCurrent();

        if (this.group != null) {
            this.group.getDataSet().setCurrentGroup(this.group);
        }

        if (this.dataRow != null) {
            this.dataRow.getDataSet().setCurrentRow(this.dataRow);
        }

        // The null checks make the nearest ancestor win: once a dataset has a current group or
        // row, ancestors further up leave it alone.
        CellExt parent = this.leftHead;
        while (parent != null) {
            if (parent.group != null
                    && parent.group.getDataSet().getCurrentGroup() == null) {
                parent.group.getDataSet().setCurrentGroup(parent.group);
            }

            if (parent.dataRow != null
                    && parent.dataRow.getDataSet().getCurrentRow() == null) {
                parent.dataRow.getDataSet().setCurrentRow(parent.dataRow);
            }

            parent = parent.leftHead;
        }

        parent = this.topHead;
        while (parent != null) {
            if (parent.group != null) {
                // For a top head the current group is not skipped when already set. It is replaced
                // by its cross with the head's group, or taken as the head's group when none is
                // set.
                Group group = parent.group.getDataSet().getCurrentGroup();
                if (group != null) {
                    group = group.cross(parent.group);
                } else {
                    group = parent.group;
                }
                group.getDataSet().setCurrentGroup(group);
            }

            if (parent.dataRow != null
                    && parent.dataRow.getDataSet().getCurrentRow() == null) {
                parent.dataRow.getDataSet().setCurrentRow(parent.dataRow);
            }

            parent = parent.topHead;
        }

        this.cellSet.setDSCurrent();
    }

    /**
     * 按照设置返回值的格式化后的字符串形式。如果已有格式化后文本（305）则直接返回它；
     * 如果数据类型（301）不是文本，就不会进行格式化。<br/>
     * 此方法之所以在这个类是因为需要单元格的一些信息。
     * 
     * @param value
     *            原值
     * 
     * @return 格式化后的字符串
     */
    private String formatValue(Object value) {
        // Returns the display text for one result item. A stored display value is returned
        // unchanged, and a declared data type other than text yields null. Otherwise the
        // display-value and display-style expressions are evaluated with value, group and dataRow
        // temporarily pointing at the item. The finally block restores those three fields, so the
        // cell's own state is the same afterwards; the dataset current group and row stay set to
        // the item's.
        String pattern = null;

        if (this.props.propGetMap != null) {
            pattern = (String) this.props.propGetMap.get(PropertyDefine.GRID_DISPLAY_VALUE);
            if (pattern != null) {
                // 直接返回
                return pattern.toString();
            }
            Object type = this.props.propGetMap.get(PropertyDefine.GRID_DATA_TYPE);
            if (type != null && !PropertyDefine.CDT_TEXT.equals(type)) {
                // 直接返回
                return null;
            }
        }

        String result = null;

        Object oldValue = this.value;
        Group oldGroup = this.group;
        Row oldRow = this.dataRow;
        try {
            // The item must be installed before the expressions run, because those expressions
            // read the cell's value, group and row through the dataset current pointers set just
            // below.
            this.value = ConvertTool.getValue(value);
            if (value instanceof Group) {
                this.group = (Group) value;
            }
            if (value instanceof Row) {
                this.dataRow = (Row) value;
            }

            if (this.group != null) {
                group.getDataSet().setCurrentGroup(this.group);
            }
            if (this.dataRow != null) {
                this.dataRow.getDataSet().setCurrentRow(this.dataRow);
            }

            if (this.props.propEngMap != null) {
                PropExp exp = (PropExp) this.props.propEngMap.get(PropertyDefine.GRID_DISPLAY_VALUE);
                if (exp != null) {
                    // A display-value expression replaces the text source itself, and a
                    // display-style expression whose result is not a String is ignored, leaving
                    // the static style as fallback.
                    this.value = ConvertTool.getSingleValue(exp.exp
                            .calculate());
                }

                exp = (PropExp) this.props.propEngMap.get(PropertyDefine.GRID_DISPLAY_STYLE);
                if (exp != null) {
                    Object object = ConvertTool.getSingleValue(exp.exp
                            .calculate());
                    if (object instanceof String) {
                        pattern = (String) object;
                    }
                }
            }
            if (pattern == null && this.props.propGetMap != null) {
                pattern = (String) this.props.propGetMap.get(PropertyDefine.GRID_DISPLAY_STYLE);
            }
            // A blank or null pattern means plain toString, but byte[] values give null so binary
            // content gets no display text.
            if (StringUtils.isSpaceString(pattern)) {
                if (!(this.value instanceof byte[])) {
                    result = ConvertTool.toString(this.value);
                }
            } else {
                result = ConvertTool.format(this.value, pattern);
            }
        } finally {
            this.value = oldValue;
            this.group = oldGroup;
            this.dataRow = oldRow;
        }
        return result;
    }

    /**
     * 解析合并信息。
     * 
     * @param merge
     *            合并信息，格式如“1,2-3,4”表示从第1行第2列到第3行第4列
     */
    private void parseMerge(String merge) {
        // Parses "r1,c1-r2,c2" into a position and spans. Example: "1,2-3,4" gives row 1, col 2,
        // rowMerge 3-1+1=3, colMerge 4-2+1=3. A blank string leaves the cell unchanged. Unlike
        // setMerge, this applies to row 0 or column 0 too and does not check the resulting spans.
        if (merge.trim().length() == 0) {
            return;
        }

        ArgToken tokens = new ArgToken(merge, '-');
        String start = tokens.nextToken();
        String end = tokens.nextToken();

        tokens = new ArgToken(start, ',');
        this.row = Integer.parseInt(tokens.nextToken());
        this.col = Integer.parseInt(tokens.nextToken());

        tokens = new ArgToken(end, ',');
        int endRow = Integer.parseInt(tokens.nextToken());
        int endCol = Integer.parseInt(tokens.nextToken());

        this.rowMerge = (endRow - this.row) + 1;
        this.colMerge = (endCol - this.col) + 1;
    }

    /**
     * 设置附加属性。
     * 
     * @param key
     *            键名
     * @param value
     *            附加属性值
     */
    void putExtraProp(short key, Object value) {
        // Created lazily so cells without computed properties carry no map; extra properties
        // override static ones in getPropValue and getPropTable.
        if (this.extraProps == null) {
            this.extraProps = new ShortMap(3);
        }

        this.extraProps.put(key, value);
    }

    /**
     * 添加依赖元胞，此类中不做处理。
     * 
     * @param cellExt
     *            元胞
     */
    public void addDependCell(CellExt cellExt) {
    }

    /**
     * 计算属性表达式。
     */
    public void calcProperties() {
        // Evaluates every property expression except display style and display value. Those two
        // are only evaluated per item inside formatValue. Results go into extraProps, where they
        // take precedence over static properties. The cell's data row is made current first so
        // expressions see this cell's record; prepareCalculate must have parsed the expressions
        // beforehand.
        ShortMap map = this.props.propEngMap;
        if (map == null) {
            return;
        }
        if (this.dataRow != null) {
            this.dataRow.getDataSet().setCurrentRow(this.dataRow);
        }

        for (int i = 0; i < map.size(); i++) {
            short key = map.getKey(i);
            if (key == PropertyDefine.GRID_DISPLAY_STYLE || key == PropertyDefine.GRID_DISPLAY_VALUE) {
                continue;
            }

            PropExp value = (PropExp) map.getValue(i);

            this.putExtraProp(key, ConvertTool
                    .getSingleValue(value.exp.calculate()));
        }
    }

    /**
     * 计算元胞的值。<br>
     * 
     * 此方法可能会扩展元胞。
     */
    public void calculate() {
        if (this.props == null) {
            return;
        }

        // Runs only once per preparation: after a value is assigned it is no longer CALCULATING.
        // Checking the heads first throws CircularReferenceException if either head (or its
        // ancestors) is still uncalculated, so heads must be calculated before their children.
        if (props.exp != null && this.value == CALCULATING) {
            if (this.leftHead != null) {
                this.leftHead.testValue();
            }
            if (this.topHead != null) {
                this.topHead.testValue();
            }

            this.syncCurrentDS();

            Object result = this.props.exp.calculate();
            Integer exten = this.getExtensible();
            if (this.props.propGetMap != null
                    && PropertyDefine.CDT_SUBREPORT.equals(this.props.propGetMap
                            .get(PropertyDefine.GRID_DATA_TYPE))) {
                // For a subreport type the expression result is cast to CellExt1 and is expected
                // to be one. Import-type subreports are spliced into the owning table by
                // RegionInserter and this cell's value stays CALCULATING; other subreports become
                // the value directly.
                CellExt1 extCellSet = (CellExt1) result;
                if (extCellSet.getSubRptType() == CellExt1.SRT_IMPORT) {
                    RegionInserter importor = new RegionInserter(
                            cellSet, this, extCellSet);
                    importor.insertBlock();
                } else {
                    this.value = result;
                }
            } else if (!PropertyDefine.CEX_VERTICAL.equals(exten)
                    && !PropertyDefine.CEX_HORIZONTAL.equals(exten)) {
                // Non-extending cells store the raw value and its display text, and keep a Row
                // result as their data row so later property expressions can read it.
                this.putExtraProp(PropertyDefine.GRID_DISPLAY_VALUE, this.formatValue(result));
                this.value = ConvertTool.getValue(result);

                if (result instanceof Row) {
                    this.dataRow = (Row) result;
                }
            } else {
                // 判断扩展结果是否为列表，只有结果为列表时才扩展元胞
                if (result instanceof List == false) {
                    this.value = ConvertTool.getValue(result);
                    this.putExtraProp(PropertyDefine.GRID_DISPLAY_VALUE, this.formatValue(result));

                    this.extCells = new CellExt[] { this };

                    if (result instanceof Row) {
                        this.dataRow = (Row) result;
                    } else if (result instanceof Group) {
                        this.group = (Group) result;
                        if (group.getRowCount() > 0) {
                            this.dataRow = group.getRow(0);
                        }
                    }

                    return;
                }

                List list = (List) result;
                int cc = list.size();
                if (cc == 0) {
                    // An empty list leaves the cell unextended with a null value, and extCells is
                    // not assigned here.
                    this.value = null;
                    return;
                }

                // 结果值
                Object[] values = new Object[cc];
                // 格式化后的结果字符串
                Object[] strs = new Object[cc];
                // Values and display texts for every item are computed before extendRow or
                // extendCol. formatValue runs on this original cell, so it sees the template
                // cell's properties rather than the copies' own.
                for (int i = 0; i < strs.length; i++) {
                    Object item = list.get(i);
                    values[i] = ConvertTool.getValue(item);
                    strs[i] = this.formatValue(item);
                }

                if (PropertyDefine.CEX_VERTICAL.equals(exten)) {
                    // Extension is done by the owning table, which is relied on to fill
                    // this.extCells with at least cc cells. Example: a vertical list of 3 items
                    // calls extendRow(this, 3), then extCells[0..2] receive values 0..2.
                    this.cellSet.extendRow(this, cc);
                } else { // assert CEX_HORIZONTAL.equals(exten) == true
                    this.cellSet.extendCol(this, cc);
                }
                for (int i = 0; i < values.length; i++) {
                    // 赋值单元格值
                    this.extCells[i].value = values[i];
                    // 格式化后文本
                    if (strs[i] != null) {
                        this.extCells[i].putExtraProp(PropertyDefine.GRID_DISPLAY_VALUE, strs[i]);
                    }

                    // Each extended cell gets its own data context: a Row item becomes its row,
                    // and a Group item becomes its group with the group's first row as row.
                    Object item = list.get(i);
                    if (item instanceof Row) {
                        this.extCells[i].dataRow = (Row) item;
                    } else if (item instanceof Group) {
                        Group group = (Group) item;
                        this.extCells[i].group = group;
                        if (group.getRowCount() > 0) {
                            this.extCells[i].dataRow = group.getRow(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 清除对其它单元格对象的引用。
     */
    public void clearCellRef() {
        // Drops tree and extension links only; owner, position, props and data-source links are
        // kept.
        this.source = null;
        this.leftHead = null;
        this.topHead = null;
        this.extCells = null;
        this.subCells = null;
    }

    /**
     * 清除对数据源分组及数据源中数据行的引用。此方法调用后，本元胞将不具有任何与数据源分组及数据源数据行有关的信息。
     */
    public void clearDSRef() {
        this.group = null;
        this.dataRow = null;
    }

    /**
     * 清除依赖元胞，此类中不做处理。
     */
    public void clearDependCells() {
    }

    /**
     * 复制元胞，不复制附加属性和子元胞。
     * 
     * @return 复制出的元胞
     * @see java.lang.Object
     */
    public Object clone() {
        try {
            // Object.clone is shallow: props, heads, extCells, source, group and value are shared
            // with the original. Only extra properties, child list, data row and the test counter
            // are reset, so changing the props object of a copy changes the original.
            CellExt cellExt = (CellExt) super.clone();

            cellExt.extraProps = null;
            cellExt.testDepth = 0;

            cellExt.subCells = null;

            cellExt.dataRow = null;

            return cellExt;
        } catch (CloneNotSupportedException exception) {
            throw new ReportError(exception.getMessage(), exception);
        }
    }

    /**
     * 判断本元胞是否包含其它元胞的列。
     * 
     * @param other
     *            其它元胞
     * @return 如果包含其它元胞的列并且所在的行类型相同 （指表头和正常数据行之间）
     *         返回TRUE，否则返回FALSE
     */
    public boolean containCol(CellExt other) {
        // Spans are half-open column ranges. Example: this at col 2 with colMerge 3 covers 2..4;
        // other at col 3 with colMerge 2 ends at 5 <= 5, so it is contained, provided both rows
        // have compatible row types.
        if (this.sameRowTypeAs(other) && this.col <= other.col
                && other.col + other.colMerge <= this.col + this.colMerge) {
            return true;
        }
        return false;
    }

    /**
     * 判断本元胞是否包含其它元胞的行。
     * 
     * @param cellExt
     *            其它元胞
     * 
     * @return 如果包含其它元胞的行返回TRUE，否则返回FALSE
     */
    public boolean containRow(CellExt cellExt) {
        // Same inclusion test as containCol but on rows, and without the row-type condition.
        if (row <= cellExt.row
                && cellExt.row + cellExt.rowMerge <= row + rowMerge) {
            return true;
        }
        return false;
    }

    /**
     * 测试此元胞是否依赖其它元胞，此类中总是返回FALSE。
     * 
     * @param cellExt
     *            元胞
     * @return 如果依赖指定元胞返回TRUE，否则返回FALSE
     */
    public boolean dependOn(CellExt cellExt) {
        return false;
    }

    /**
     * 扩展元胞的合并范围。行号或列号为0的元胞不扩展。
     * 
     * @param rowCount
     *            扩展行数
     * @param colCount
     *            扩展列数
     */
    public void expand(int rowCount, int colCount) {
        // Cells in row 0 or column 0 are never resized. The counts may be negative, but a
        // resulting span below 1 throws, after the span fields have already been changed.
        if (row == 0 || col == 0) {
            return;
        }

        rowMerge = rowMerge + rowCount;
        colMerge = colMerge + colCount;
        if (rowMerge < 1) {
            throw new RuntimeException();
        }
        if (colMerge < 1) {
            throw new RuntimeException();
        }
    }

    /**
     * 扩展所有直接和间接的左顶格元胞，以及左顶格下包含本元胞所在行的其它子元胞。<br/>
     * 如果扩展行数为负数，则会抛异常。
     * 
     * @param rowCount
     *            扩展行数
     */
    public void expandLeftHead(int rowCount) {
        // Climbs the left-head chain. At each ancestor, sibling subcells that span this cell's
        // rows grow by rowCount, except the child on the path just climbed from (p1), and then the
        // ancestor itself grows if it spans them. Every ancestor reached is a left head, so it has
        // a non-null subCells from setLeftHead.
        if (rowCount < 0) {
            throw new RuntimeException();
        }

        CellExt p0 = this.leftHead;
        CellExt p1 = this;
        while (p0 != null) {
            for (int i = 0; i < p0.subCells.size(); i++) {
                CellExt ext = (CellExt) p0.subCells.get(i);
                if (ext != p1 && ext.containRow(this)) {
                    ext.expand(rowCount, 0);
                }
            }

            if (p0.containRow(this)) {
                p0.expand(rowCount, 0);
            }

            p1 = p0;
            p0 = p0.leftHead;
        }
    }

    /**
     * 扩展所有直接和间接的上顶格元胞，以及上顶格下包含本元胞所在列且行类型相同的其它子元胞。<br/>
     * 如果扩展列数为负数，则会抛异常。
     * 
     * @param colCount
     *            扩展列数
     * 
     * @see cn.com.selmenex.report.core.CellExt#expandLeftHead
     */
    public void expandTopHead(int colCount) {
        if (colCount < 0) {
            throw new RuntimeException();
        }

        // Column counterpart of expandLeftHead. Siblings must also share this cell's row type, so
        // the spans of cells in other kinds of rows stay unchanged.
        CellExt p0 = this.topHead;
        CellExt p1 = this;
        while (p0 != null) {
            for (int i = 0; i < p0.subCells.size(); i++) {
                CellExt ext = (CellExt) p0.subCells.get(i);
                if (ext != p1 && ext.containCol(this)
                        && this.sameRowTypeAs(ext)) {
                    ext.expand(0, colCount);
                }
            }

            if (p0.containCol(this)) {
                p0.expand(0, colCount);
            }

            p1 = p0;
            p0 = p0.topHead;
        }
    }

    /**
     * 获取当前扩展成元胞序列中包含元胞的个数，最小为1(本身)。
     * 
     * @return 当前扩展成元胞的个数
     */
    public int extCellSize() {
        // A cell that never extended counts as a run of one.
        return this.extCells == null ? 1 : this.extCells.length;
    }

    /**
     * 取得这个元胞所属的CellExt1对象。
     * 
     * @return CellExt1对象
     */
    public CellExt1 getCellSet() {
        return this.cellSet;
    }

    /**
     * 取得此单元格的列。
     * 
     * @return 当前单元格的列号
     */
    public int getCol() {
        return this.col;
    }

    /**
     * 取得此单元格的合并的列数。
     * 
     * @return 单元格合并的列数
     */
    public int getColMerge() {
        return this.colMerge;
    }

    /**
     * 从本元胞起沿左顶格向上查找，返回第一个同时是指定元胞左顶格的元胞（自己也算左顶格）。
     * 
     * @param cellExt
     *            目标元胞
     * @return 公共左顶格，找不到时返回null
     */
    public CellExt getCommonLeftHead(CellExt cellExt) {
        // Starts at this cell itself, so a cell that is already a left head of the target,
        // directly or not, returns itself; null means the two chains share no left head.
        CellExt leftHead = this;

        while (leftHead != null) {
            if (leftHead.isLeftHeadOf(cellExt)) {
                break;
            }
            leftHead = leftHead.leftHead;
        }

        return leftHead;
    }

    /**
     * CellExt.getCommonLeftHead() 的上顶格版本。
     * 
     * @param cellExt
     *            目标元胞
     * @return 公共上顶格，找不到时返回null
     * 
     * @see CellExt#getCommonLeftHead(CellExt)
     */
    public CellExt getCommonTopHead(CellExt cellExt) {
        CellExt topHead = this;

        while (topHead != null) {
            if (topHead.isTopHeadOf(cellExt)) {
                break;
            }
            topHead = topHead.topHead;
        }

        return topHead;
    }

    /**
     * 取得此单元格的尾列号。
     * 
     * @return 此单元格的尾列号
     */
    public int getEndCol() {
        // Last occupied column, inclusive. Example: col 2 with colMerge 3 gives 4.
        return this.col + this.colMerge - 1;
    }

    /**
     * Last occupied row, inclusive; row 5 with rowMerge 1 gives 5.
     */
    public int getEndRow() {
        return this.row + this.rowMerge - 1;
    }

    /**
     * 获取指定索引的扩展元胞。
     * 
     * @param index
     *            索引
     * @return 扩展元胞。指定索引无效时返回null
     */
    public CellExt getExtCell(int index) {
        if (this.extCells == null) {
            // An unextended cell answers index 0 with itself, keeping index semantics uniform with
            // extended runs.
            return index == 0 ? this : null;
        }
        if (index < 0 || index >= this.extCells.length) {
            return null;
        }
        return this.extCells[index];
    }

    /**
     * 取得当前扩展成元胞序列。
     * 
     * @return 当前扩展成元胞序列
     */
    public CellExt[] getExtCells() {
        return this.extCells;
    }

    /**
     * 返回扩展类型。
     * 
     * @return 扩展类型
     */
    public Integer getExtensible() {
        return this.props.extensible;
    }

    /**
     * 返回此单元格的ID，与行号列号是一一对应的，比如A1、B5。
     * 
     * @return 此单元格的ID
     */
    public String getId() {
        // Computed from the current position, so after move or extension it can differ from
        // getSourceId, which keeps the original id.
        return CellExt1.getId(this.row, this.col).toUpperCase();
    }

    /**
     * 获取用于录入环境的属性。
     * 
     * @return 录入属性表
     */
    public ShortMap getInputMap() {
        return this.props.propInputMap;
    }

    /**
     * 返回左顶格。
     * 
     * @return 左顶格
     */
    public CellExt getLeftHead() {
        return this.leftHead;
    }

    /**
     * 获取在某表树或子树中表现为左顶格的单元格。
     * 
     * @param root
     *            表树或子树
     * @return 沿左顶格向上第一个原始元胞为root的单元格，找不到则返回null
     * 
     * @see #getTopHead(cn.com.selmenex.report.core.CellExt)
     * 
     */
    public CellExt getLeftHead(CellExt root) {
        // Matches by source identity, so an extended copy whose source is root counts as root's
        // instance on this cell's left-head path, including this cell itself.
        CellExt head = this;

        while (head != null) {
            if (head.source == root) {
                return head;
            }

            head = head.leftHead;
        }

        return head;
    }

    /**
     * 获取在某表树或子树中表现为左顶格的指定单元格。
     * 
     * @param root
     *            表树或子树
     * @param index
     *            指定单元格索引
     * 
     * @return 返回在以root为顶部节点的表树或子树中，表现为左顶格的指定索引位置的扩展单元格，
     *         找不到、没有扩展元胞或索引index超出边界则返回null
     */
    public CellExt getLeftHead(CellExt root, int index) {
        CellExt head = this.getLeftHead(root);
        // Unlike getExtCell, a head found but never extended returns null even for index 0.
        if (head == null || head.extCells == null) {
            return null;
        }
        if (index < 0 || index >= head.extCells.length) {
            return null;
        }

        return head.extCells[index];
    }

    /**
     * 取得此单元格的合并信息。<br>
     * 
     * 格式为：行,列-行,列。
     * 
     * @return 合并信息
     */
    public String getMerge() {
        // Produces the same "r1,c1-r2,c2" form that parseMerge reads back. Example: row 1, col 2,
        // spans 3x3 give "1,2-3,4".
        StringBuffer buffer = new StringBuffer(20);
        buffer.append(this.getRow());
        buffer.append(',');
        buffer.append(this.getCol());
        buffer.append('-');
        buffer.append(this.getRow() + this.getRowMerge() - 1);
        buffer.append(',');
        buffer.append(this.getCol() + this.getColMerge() - 1);
        return buffer.toString();
    }

    /**
     * 取得此扩展单元格在扩展成元胞序列中的位置。最小为0。
     * 
     * @return 此扩展单元格在扩展成元胞序列中的位置
     */
    public int getPosition() {
        // Searches by identity in the shared run; extended copies share the same extCells array,
        // so each finds its own index.
        if (this.extCells == null) {
            return 0;
        }
        for (int i = 0; i < this.extCells.length; i++) {
            if (this == this.extCells[i]) {
                return i;
            }
        }
        // 不可能出现。
        throw new RuntimeException();
    }

    /**
     * 获取属性Map。<br/>
     * 属性451、102、108、452、453会被过滤掉。值为CellExt1对象时会被替换为其写出的结果。
     * 
     * @return 属性Map
     */
    public ShortMap getPropTable() {
        // The capacity is the sum of both maps, an upper bound since keys can overlap.
        int size = 0;
        if (this.props.propGetMap != null) {
            size += this.props.propGetMap.size();
        }
        if (this.extraProps != null) {
            size += this.extraProps.size();
        }
        ShortMap map = new ShortMap(size);

        if (this.props.propGetMap != null) {
            ShortMap propMap = this.props.propGetMap;
            for (int i = 0; i < propMap.size(); i++) {
                short key = propMap.getKey(i);
                // Structural keys for extension, dataset, subreport and head links are internal
                // and excluded from the output.
                if (key == PropertyDefine.GRID_EXTENSIBLE || key == PropertyDefine.GRID_DATASET || key == PropertyDefine.GRID_SUBREPORT
                        || key == PropertyDefine.GRID_LEFT_HEAD || key == PropertyDefine.GRID_TOP_HEAD) {
                    continue;
                }
                map.put(key, propMap.getValue(i));
            }
        }
        if (this.value != CALCULATING && this.value != null) {
            if (this.value instanceof CellExt1) {
                // A subreport value is replaced in the field by its written form, so later calls
                // and getValue return that written result rather than the CellExt1.
                this.value = ((CellExt1) this.value).write();
            }
            map.put(PropertyDefine.GRID_DATA_VALUE, this.value);
        }

        // Extra properties are copied after the static ones, so computed values overwrite static
        // values under the same key.
        if (this.extraProps != null) {
            for (int i = 0; i < this.extraProps.size(); i++) {
                map.put(this.extraProps.getKey(i), this.extraProps.getValue(i));
            }
        }

        if (this.isMergeCell()) {
            map.put(PropertyDefine.GRID_MERGE, this.getMerge());
        }

        return map;
    }

    /**
     * 获取属性值。<br/>
     * 根据属性ID取得此元胞中相应的属性值。
     * 
     * @param key
     *            属性ID
     * 
     * @return 属性值。如果对应属性ID无值返回null
     */
    public Object getPropValue(short key) {
        // Computed properties shadow static ones; a null stored in extraProps falls through to the
        // static map.
        Object result = null;
        if (this.extraProps != null) {
            result = this.extraProps.get(key);
        }
        if (result == null && this.props.propGetMap != null) {
            result = this.props.propGetMap.get(key);
        }
        return result;
    }

    /**
     * 取得此单元格的行。
     * 
     * @return 当前单元格的行号
     */
    public int getRow() {
        return this.row;
    }

    /**
     * 取得此单元格的合并的行数。
     * 
     * @return 单元格合并的行数
     */
    public int getRowMerge() {
        return this.rowMerge;
    }

    /**
     * 取得原始元胞。
     * 
     * @return 原始元胞
     */
    public CellExt getSource() {
        return this.source;
    }

    /**
     * 取得此元胞的原始ID。<br>
     * 
     * @return 元胞id
     * @see cn.com.selmenex.report.core.CellExt#getId()
     */
    public String getSourceId() {
        return this.props.sourceId;
    }

    /**
     * 返回指定索引的子元胞
     * 
     * @param index
     *            索引
     * @return 子元胞
     */
    public CellExt getSubCell(int index) {
        return (CellExt) this.subCells.get(index);
    }

    /**
     * 获得以此元胞为左或上顶格的特定的子元胞
     * 
     * @param source
     *            子元胞的原始元胞
     * @return CellExt的子元胞，找不到时返回null
     */
    public CellExt getSubCell(CellExt source) {
        if (this.subCells == null) {
            return null;
        }

        for (int i = 0; i < this.subCells.size(); i++) {
            CellExt ext = (CellExt) this.subCells.get(i);
            if (ext.source == source) {
                return ext;
            }
        }
        return null;
    }

    /**
     * 获得以此元胞为左或上顶格的特定子元胞的指定扩展元胞。
     * 
     * @param source
     *            子元胞的原始元胞
     * @param index
     *            索引
     * @return 对应的扩展元胞，找不到、没有扩展元胞或索引越界时返回null
     * 
     * @see #getSubCell(cn.com.selmenex.report.core.CellExt)
     * 
     */
    public CellExt getSubCell(CellExt source, int index) {
        if (this.subCells == null) {
            return null;
        }
        for (int i = 0; i < this.subCells.size(); i++) {
            CellExt ext = (CellExt) this.subCells.get(i);
            if (ext.source == source) {
                if (ext.extCells == null) {
                    return null;
                }
                if (index < 0 || index >= ext.extCells.length) {
                    return null;
                }
                return ext.extCells[index];
            }
        }
        return null;
    }

    /**
     * 返回子元胞序列
     * 
     * @return 子元胞序列。
     */
    public List getSubCells() {
        return this.subCells;
    }

    /**
     * 返回子元胞的总个数
     * 
     * @return 子元胞的总个数
     * 
     * @see CellExt#subCells
     */
    public int getSubSize() {
        if (this.subCells == null) {
            return 0;
        }
        return this.subCells.size();
    }

    /**
     * 取得上顶格。
     * 
     * @return 上顶格
     */
    public CellExt getTopHead() {
        return this.topHead;
    }

    /**
     * 获取在某表树或子树中表现为上顶格的单元格。
     * 
     * @param root
     *            表树或子树
     * @return 沿上顶格向上第一个原始元胞为root的单元格，找不到则返回null
     * 
     * @see cn.com.selmenex.report.core.CellExt#getTopHead()
     */
    public CellExt getTopHead(CellExt root) {
        CellExt head = this;

        while (head != null) {
            if (head.source == root) {
                return head;
            }

            head = head.topHead;
        }

        return head;
    }

    /**
     * 获取在某表树或子树中表现为上顶格的指定单元格。
     * 
     * @param root
     *            表树或子树
     * @param index
     *            指定单元格索引
     * @return 返回在以root为顶部节点的表树或子树中，表现为上顶格的指定索引位置的扩展单元格
     * 
     * @see cn.com.selmenex.report.core.CellExt#getTopHead()
     */
    public CellExt getTopHead(CellExt root, int index) {
        CellExt head = this.getTopHead(root);
        if (head == null || head.extCells == null) {
            return null;
        }
        if (index < 0 || index >= head.extCells.length) {
            return null;
        }

        return head.extCells[index];
    }

    /**
     * 返回此元胞的值。
     * 
     * @param format
     *            是否使用格式化后的值
     * 
     * @return 元胞值
     */
    public Object getValue(boolean format) {
        // Throws through testValue when this cell or a head is uncalculated. With format true, a
        // null display value falls back to the raw value.
        this.testValue();

        Object result = null;
        if (format) {
            result = this.getPropValue(PropertyDefine.GRID_DISPLAY_VALUE);
        }
        if (result == null) {
            result = this.value;
        }

        return result;
    }

    /**
     * 判断本单元格是否直接为指定单元格的左顶格。<br>
     * 
     * 所谓直接左顶格，就是指定单元格的左顶格是本单元格，并且在本单元格的subCells中可以找到指定单元格。
     * 
     * @param cellExt
     *            另一个单元格
     * @return 所指定的另一个单元格的左顶格是自己，返回为TRUE，否则为FALSE。
     */
    public boolean isDirectLeftHeadOf(CellExt cellExt) {
        // Both links are required: the child must point at this cell and be listed in subCells.
        if (cellExt.leftHead == this && this.subCells != null
                && this.subCells.contains(cellExt)) {
            return true;
        }
        return false;
    }

    /**
     * 判断本单元格是否直接为指定单元格的上顶格。
     * 
     * @param cellExt
     *            另一个单元格
     * @return 所指定的另一个单元格的上顶格是自己，返回为TRUE，否则为FALSE。
     * 
     * @see cn.com.selmenex.report.core.CellExt
     * #isDirectLeftHeadOf(cn.com.selmenex.report.core.CellExt)
     */
    public boolean isDirectTopHeadOf(CellExt cellExt) {
        if (cellExt.topHead == this && this.subCells != null
                && this.subCells.contains(cellExt)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为指定元胞的左顶格。<br>
     * 
     * 这里说的左顶格包括直接左顶格，间接左顶格等。
     * 
     * @param cellExt
     *            另一个元胞
     * @return 如果自己为指定元胞的左顶格，返回为TRUE，否则返回为FALSE。
     * 
     * @see CellExt#isDirectLeftHeadOf(CellExt)
     */
    public boolean isLeftHeadOf(CellExt cellExt) {
        // Walks the target's left-head chain, so a cell counts as its own left head.
        while (cellExt != null) {
            if (this == cellExt) {
                return true;
            }
            cellExt = cellExt.leftHead;
        }
        return false;
    }

    /**
     * 判断是否为合并单元格。<br>
     * 
     * 此时行合并或列合并有一项大于1。
     * 
     * @return 是否为合并单元格
     */
    public boolean isMergeCell() {
        if ((this.rowMerge > 1) || (this.colMerge > 1)) {
            return true;
        }

        return false;
    }

    /**
     * 判断是否为指定元胞的上顶格。
     * 
     * @param cellExt
     *            另一个单元格
     * @return 如果自己为指定元胞的上顶格，返回为TRUE，否则返回为FALSE。
     */
    public boolean isTopHeadOf(CellExt cellExt) {
        while (cellExt != null) {
            if (this == cellExt) {
                return true;
            }
            cellExt = cellExt.topHead;
        }
        return false;
    }

    /**
     * 移动元胞。
     * 
     * @param rowCount
     *            行增量
     * @param colCount
     *            列增量
     */
    public void move(int rowCount, int colCount) {
        // Each coordinate is shifted, then rejected if negative; the row is already updated when
        // the column check throws.
        this.row += rowCount;
        if (this.row < 0) {
            throw new RuntimeException();
        }

        this.col += colCount;
        if (this.col < 0) {
            throw new RuntimeException();
        }
    }

    /**
     * 计算前的准备：解析值表达式和属性表达式，并确定默认扩展类型的扩展方向；没有值表达式时解析常量值。
     */
    public void prepareCalculate() {
        try {
            // Resets the circular-reference counter so each calculation pass starts from zero.
            this.testDepth = 0;

            boolean extend = false;
            if (this.props.expStr == null) { // 说明是普通单元格
                ShortMap propMap = this.props.propGetMap;
                if (propMap != null) {
                    // Cells without an expression take their constant value. An untyped or text
                    // String is parsed into a typed value, and a display text is produced once
                    // from a non-blank style and stored in the static map.
                    this.value = propMap.get(PropertyDefine.GRID_DATA_VALUE);

                    Object type = propMap.get(PropertyDefine.GRID_DATA_TYPE);
                    if (this.value != null
                            && (type == null || type.equals(PropertyDefine.CDT_TEXT))
                            && this.value instanceof String) {
                        this.value = ConvertTool.parse((String) this.value,
                                false);

                        // 无格式化后文本的话则自行格式化此元胞的值
                        if (propMap.get(PropertyDefine.GRID_DISPLAY_VALUE) == null) {
                            String pattern = (String) propMap.get(PropertyDefine.GRID_DISPLAY_STYLE);
                            if (!StringUtils.isSpaceString(pattern)) {
                                propMap.put(PropertyDefine.GRID_DISPLAY_VALUE, ConvertTool.format(
                                        this.value, pattern));
                            }
                        }
                    }
                }
            } else {
                // For the default extension type, parsing with the extra flag lets the expression
                // report whether it yields an extended result. Only then is a direction chosen
                // from the head positions relative to cell (0,0): left head at the corner and top
                // head elsewhere gives horizontal; neither at the corner gives none; otherwise
                // vertical.
                if (PropertyDefine.CEX_DEFAULT.equals(this.getExtensible())) {
                    this.props.exp = new ExpParse(this.cellSet,
                            this.props.expStr, true);

                    CellExt cellExt = this.cellSet.getCell(0, 0);
                    if (this.props.exp.isExtended()) {
                        if (this.leftHead == cellExt && this.topHead != cellExt) {
                            this.setExtensible(PropertyDefine.CEX_HORIZONTAL);
                            extend = true;
                        } else if (this.leftHead != cellExt
                                && this.topHead != cellExt) {
                            this.setExtensible(PropertyDefine.CEX_NONE);
                            extend = false;
                        } else {
                            this.setExtensible(PropertyDefine.CEX_VERTICAL);
                            extend = true;
                        }
                    }
                } else {
                    this.props.exp = new ExpParse(this.cellSet,
                            this.props.expStr);

                    // extend变量基本上没什么作用
                    extend = PropertyDefine.CEX_HORIZONTAL.equals(this
                            .getExtensible())
                            || PropertyDefine.CEX_VERTICAL.equals(this
                                    .getExtensible());
                }

                // Marks the cell uncalculated so calculate will evaluate it and reads before that
                // raise CircularReferenceException.
                this.value = CALCULATING;
            }

            ShortMap propMap = this.props.propEngMap;
            if (propMap == null) {
                return;
            }
            for (int i = 0; i < propMap.size(); i++) {
                PropExp propExp = (PropExp) propMap.getValue(i);
                // Property expressions are parsed here from their strings, so replaceMacros must
                // run before this method to take effect.
                propExp.exp = new ExpParse(this.cellSet, propExp.expStr);
            }
        } catch (ReportError e) {
            // Errors are tagged with the original cell id; any other failure is wrapped in a
            // ReportError naming that cell.
            e.setCellId(this.getSourceId());
            throw e;
        } catch (Throwable e) {
            throw new ReportError("单元格" + this.getSourceId() + "中有错误，"
                    + e.getMessage(), e);
        }
    }

    /**
     * 使用{@link MacroCalc#replaceMacros(String, Map)}替换宏，包括值、值表达式与属性表达式。
     * 
     * @param macros
     *            宏组
     * 
     * @see MacroCalc#replaceMacros(String, Map)
     */
    public void replaceMacros(Map macros) {
        // Rewrites only source strings: the constant value, the value expression and each property
        // expression text. Parsed expressions are built later by prepareCalculate, so this must
        // run first.
        if (macros == null || macros.isEmpty()) {
            return;
        }

        ShortMap propMap = this.props.propGetMap;
        if (propMap != null) {
            Object value = propMap.get(PropertyDefine.GRID_DATA_VALUE);
            if (value instanceof String) {
                String str = MacroCalc.replaceMacros((String) value, macros);
                propMap.put(PropertyDefine.GRID_DATA_VALUE, str);
            }
        }

        if (this.props.expStr != null) {
            this.props.expStr = MacroCalc.replaceMacros(this.props.expStr,
                    macros);
        }

        ShortMap expMap = this.props.propEngMap;
        if (expMap != null) {
            for (int i = 0; i < expMap.size(); i++) {
                PropExp exp = (PropExp) expMap.getValue(i);
                exp.expStr = MacroCalc.replaceMacros(exp.expStr, macros);
            }
        }
    }

    /**
     * 判断本元胞的行类型是否和指定元胞的行类型一致。比较的是所在行第0列元胞的803属性值。
     * 
     * @param cellExt
     *            另一个元胞
     * 
     * @return 如果所在行同是表头或正常数据行，或行类型相同返回TRUE，否则返回FALSE
     */
    public boolean sameRowTypeAs(CellExt cellExt) {
        // Row type is read from the column-0 cell of each row, with missing cell or property
        // treated as normal. Normal and table-header rows count as one family, any other type
        // matches only itself; example: header vs normal gives true.
        CellExt cell0 = this.cellSet.getCell(this.row, 0);
        CellExt cell1 = this.cellSet.getCell(cellExt.row, 0);
        Object type0 = null;
        Object type1 = null;

        if (cell0 != null && cell0.props.propGetMap != null) {
            type0 = cell0.props.propGetMap.get(PropertyDefine.GRID_ROW_TYPE);
        }
        if (type0 == null) {
            type0 = PropertyDefine.CRT_NORMAL;
        }

        if (cell1 != null && cell1.props.propGetMap != null) {
            type1 = cell1.props.propGetMap.get(PropertyDefine.GRID_ROW_TYPE);
        }
        if (type1 == null) {
            type1 = PropertyDefine.CRT_NORMAL;
        }

        if (PropertyDefine.CRT_NORMAL.equals(type0)
                || PropertyDefine.CRT_TABLE_HEADER.equals(type0)) {
            return PropertyDefine.CRT_NORMAL.equals(type1)
                    || PropertyDefine.CRT_TABLE_HEADER.equals(type1);
        } else {
            return type0.equals(type1);
        }
    }

    /**
     * 设置扩展元胞序列
     * 
     * @param cells
     *            扩展元胞序列
     */
    public void setExtCells(CellExt[] cells) {
        this.extCells = cells;
    }

    /**
     * 设置扩展类型。
     * 
     * @param extensible
     *            扩展类型
     * 
     * @see #setPropValue(short, Object)
     */
    public void setExtensible(Integer extensible) {
        this.props.extensible = extensible;
    }

    /**
     * 设置左顶格，并把本元胞加入左顶格的子元胞中。<br>
     * 
     * @param leftHead
     *            左顶格
     */
    public void setLeftHead(CellExt leftHead) {
        // Only direct self-reference is rejected. The cell is appended to the new head's subCells,
        // which the head walks in expandLeftHead and getSubCell.
        if (leftHead == this) {
            throw new ReportError(this.props.sourceId + "左顶格循环引用");
        }

        this.leftHead = leftHead;
        if (leftHead != null) {
            if (leftHead.subCells == null) {
                leftHead.subCells = new ArrayList(10);
            }
            leftHead.subCells.add(this);
        }
    }

    /**
     * 设置此元胞的位置。
     * 
     * @param row
     *            当前元胞的行号
     * @param col
     *            当前元胞的列号
     */
    public void setLocation(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /**
     * 设置元胞合并信息。行号或列号为0的元胞不设置。
     * 
     * @param rowCount
     *            合并行数，不能小于1
     * @param colCount
     *            合并列数，不能小于1
     */
    public void setMerge(int rowCount, int colCount) {
        // Cells in row 0 or column 0 are silently left unmerged; spans below 1 throw.
        if (this.row == 0 || this.col == 0) {
            return;
        }

        if (rowCount < 1) {
            throw new RuntimeException();
        }
        if (colCount < 1) {
            throw new RuntimeException();
        }
        this.rowMerge = rowCount;
        this.colMerge = colCount;
    }

    /**
     * 设置属性表达式。
     * 
     * @param key
     *            键名
     * @param expStr
     *            属性表达式
     */
    public void setPropExp(short key, String expStr) {
        // The data-value key sets the cell's value expression. Other keys become unparsed property
        // expressions, compiled later by prepareCalculate.
        if (key == PropertyDefine.GRID_DATA_VALUE) {
            this.props.expStr = expStr;
            return;
        }

        if (this.props.propEngMap == null) {
            this.props.propEngMap = new ShortMap(15);
        }
        PropExp propExp = new PropExp();
        propExp.expStr = expStr;

        this.props.propEngMap.put(key, propExp);
    }

    /**
     * 设置属性表达式表。
     * 
     * @param exps
     *            属性表达式表
     * 
     * @see #setPropExp(short, String)
     */
    public void setPropExpTable(ShortMap exps) {
        if (exps == null) {
            return;
        }
        for (int i = 0; i < exps.size(); i++) {
            short key = exps.getKey(i);
            String expStr = (String) exps.getValue(i);
            // Null or blank expressions are skipped, so they never replace an existing constant.
            if (expStr != null && expStr.trim().length() > 0) {
                this.setPropExp(key, expStr);
            }
        }
    }

    /**
     * 设置属性值。
     * 
     * @param key
     *            键名
     * @param value
     *            属性值
     */
    public void setPropValue(short key, Object value) {
        // The map is created even when the key is routed elsewhere. Extensible and merge keys do
        // not go into the map: extensible goes to props, and merge is parsed into position and
        // spans.
        if (this.props.propGetMap == null) {
            this.props.propGetMap = new ShortMap(15);
        }

        if (key == PropertyDefine.GRID_EXTENSIBLE) {
            this.props.extensible = (Integer) value;
            return;
        }
        if (key == PropertyDefine.GRID_MERGE) {
            this.parseMerge((String) value);
            return;
        }

        this.props.propGetMap.put(key, value);
    }

    /**
     * 设置录入环境的属性。
     * 
     * @param key
     *            键名
     * @param value
     *            值
     */
    public void setInputValue(short key, Object value) {
        if (this.props.propInputMap == null) {
            this.props.propInputMap = new ShortMap(15, 0.8f);
        }
        this.props.propInputMap.put(key, value);
    }

    /**
     * 设置属性值表。
     * 
     * @param values
     *            属性值表
     * @see #setPropValue(short, Object)
     */
    public void setPropValueTable(ShortMap values) {
        if (values == null) {
            return;
        }

        for (int i = 0; i < values.size(); i++) {
            short key = values.getKey(i);

            // In input mode the listed input keys are also copied into the input map, nulls
            // included. They still pass on to setPropValue below when non-null.
            if (this.cellSet.isInput()) {
                if (key == PropertyDefine.GRID_IN_ID || key == PropertyDefine.GRID_IN_IS_HIDE || key == PropertyDefine.GRID_IN_DATASET_ID
                        || key == PropertyDefine.GRID_IN_DATASET_COLNO || key == PropertyDefine.GRID_IN_EXT_TYPE || key == PropertyDefine.GRID_IN_XML
                        || key == PropertyDefine.GRID_IN_DATASET_RECNO) {
                    if (this.props.propInputMap == null) {
                        this.props.propInputMap = new ShortMap(15, 0.8f);
                    }
                    this.props.propInputMap.put(key, values.getValue(i));
                }
            }

            Object value = values.getValue(i);
            if (value == null) {
                continue;
            }

            this.setPropValue(key, value);
        }
    }

    /**
     * 设置上顶格，并把本元胞加入上顶格的子元胞中。<br>
     * 
     * @param topHead
     *            指定元胞，即上顶格。
     * 
     * @see cn.com.selmenex.report.core.CellExt#setLeftHead(CellExt)
     */
    public void setTopHead(CellExt topHead) {
        if (topHead == this) {
            throw new ReportError(this.props.sourceId + "上顶格循环引用");
        }

        this.topHead = topHead;
        if (topHead != null) {
            if (topHead.subCells == null) {
                topHead.subCells = new ArrayList(10);
            }
            topHead.subCells.add(this);
        }
    }

    /**
     * 测试是否能正常取得值。值尚未计算时抛出异常；测试深度超过10000时抛出循环引用异常。
     */
    public void testValue() {
        // An uncalculated expression cell throws on every read, and testDepth counts those reads;
        // past 10000 the exception type changes to CircularRefineException. A cell without an
        // expression just becomes null. Heads are checked recursively, so a read fails if any
        // ancestor is uncalculated.
        if (this.value == CALCULATING) {
            if (this.props.exp != null) {
                if (this.testDepth > 10000) {
                    throw new CircularRefineException(this);
                }
                this.testDepth++;
                throw new CircularReferenceException(this);
            } else {
                this.value = null;
            }
        }

        if (this.leftHead != null) {
            this.leftHead.testValue();
        }

        if (this.topHead != null) {
            this.topHead.testValue();
        }
    }

    /**
     * Pairs a property expression's source text with its parsed form; exp stays null until
     * prepareCalculate.
     */
    static class PropExp {
        /**
         * 属性表达式。
         */
        public String expStr;

        /**
         * 解析后的属性表达式。
         */
        public ExpParse exp;
    }

    /**
     * 元胞属性，存储单元格的一些属性。
     */
    static class CellProps {
        /**
         * 值表达式。
         */
        public String expStr;

        /**
         * 扩展类型。
         */
        public Integer extensible;

        /**
         * 解析过后的表达式。
         */
        public ExpParse exp;

        /**
         * 此Map是没有表达式的属性，不计算值或只保存原值。
         */
        public ShortMap propGetMap;

        /**
         * 此Map中存有可运算的属性表达式。
         */
        public ShortMap propEngMap;

        /**
         * 原始单元格ID。
         */
        public String sourceId;

        /**
         * 此Map是为录入环境单独保存的属性。
         */
        public ShortMap propInputMap;
    }
}
