/*
 * Holds a report grid of CellExt cells in a Matrix and runs its calculation. Row 0 holds column
 * headers, which carry the width, and column 0 holds row headers, which carry the height and the
 * row type. calculate drives the whole run. It finishes the data sets, checks the complexity
 * limit, replaces macros, then builds the id index and the left and top heads. It computes cells
 * from the cellList queue, requeueing any that wait on another, then computes graph cells,
 * evaluates properties, re-marks merged areas and fits the columns. Calculation shares current,
 * cellList and sourceMap, and extendRow and extendCol duplicate blocks while the run goes on.
 * write drops those references before converting the grid back to a CellSet.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Position;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.CellNo;
import cn.com.selmenex.util.Queue;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.StringMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CellExt1 implements Cloneable {
    /**
     * State codes held in state. calculate sets GRAPH before the deferred graph cells run and
     * FINISHED at the end; this class assigns no other code.
     */
    public static int NORMAL = 0;
    public static int GRAPH = 10;
    public static int SUBREPORT = 20;
    public static int GET_EXP = 30;
    public static int FOLD = 40;
    public static int FINISHED = 50;
    /**
     * Codes for subRptType; calculate skips addMergedCells only when the type is SRT_IMPORT.
     */
    public static int SRT_NONE = 0;
    public static int SRT_IMPORT = 1;
    public static int SRT_EMBED = 0;
    private int subRptType = CellExt1.SRT_NONE;
    /**
     * Static, so it is shared by every instance in the JVM: it collects the Long signatures of
     * reports judged complicated by isComplicated, up to complexLimit entries.
     */
    private static ArrayList complexSignatures = new ArrayList();
    private Env env;
    protected Matrix matrix;
    /**
     * Maps each id from getId to the cell anchored at that slot. buildCellIndex also stores null
     * for empty unmerged slots, so isSource is true for those ids as well.
     */
    protected StringMap sourceMap;
    /**
     * Work queue for calculate. buildCellIndex fills it with the anchored cells, and extendRow and
     * extendCol add the copies they make.
     */
    public Queue cellList;
    /**
     * The cell being calculated; the handlers in calculate use its source id to label errors.
     */
    protected CellExt current;
    protected CellExt savedCurrent;
    private int state = CellExt1.NORMAL;
    protected boolean drillable = false;
    private boolean newInput = false;
    protected Object reportType;
    /**
     * Precomputed ids for rows below 51 and columns below 27: a letter for the column, counting
     * 'a' from column 1, followed by the row number, so row 3 column 2 is "b3".
     */
    private static final String idTable[][];
    static int complexLimit = 500;

    static {
        idTable = new String[51][27];
        for (int i = 0; i < 51; i++) {
            for (int j = 0; j < 27; j++) {
                idTable[i][j] = (new StringBuffer(String.valueOf(String.valueOf((char) ((j - 1) + 97))))).append(String.valueOf(Integer.toString(i))).toString();
            }
        }
    }

    /**
     * Starts with a 20-row by 10-column matrix.
     */
    public CellExt1(Env env) {
        this(env, 20, 10);
    }

    /**
     * A null env falls back to ConvertTool.getEnv(). The root cell at (0,0) is created here; it is
     * the default left and top head and collects the top-level sub cells in buildCellIndex.
     */
    public CellExt1(Env env, int rowCount, int colCount) {
        reportType = PropertyDefine.CRT_GRID;
        this.env = env;
        if (env == null) {
            this.env = ConvertTool.getEnv();
        }
        matrix = new Matrix(rowCount, colCount);
        sourceMap = new StringMap();
        cellList = new Queue();
        newCell(0, 0);
    }

    /**
     * Empties every slot covered by a merged cell but not anchoring it, so only anchor slots keep
     * a cell until addMergedCells marks the areas again. Row 0 and column 0 are left alone.
     */
    private void clearMergedCells() {
        for (int row = 1; row < getRowSize(); row++) {
            for (int col = 1; col < getColSize(); col++) {
                if (isMerged(row, col)) {
                    matrix.set(row, col, null);
                }
            }

        }

    }

    /**
     * Row 0 and rows with no header cell count as data rows. Otherwise the column-0 header's row
     * type must be null, normal or table header.
     */
    private boolean isDataRow(int row) {
        if (row == 0) {
            return true;
        }
        CellExt cellext = getCell(row, 0);
        if (cellext == null) {
            return true;
        }
        Object rowType = cellext.getPropValue(PropertyDefine.GRID_ROW_TYPE);
        return rowType == null || rowType.equals(PropertyDefine.CRT_NORMAL) || rowType.equals(PropertyDefine.CRT_TABLE_HEADER);
    }

    /**
     * After the matrix inserts count rows at start, cells from row start+count on get their stored
     * row shifted by count to match their new slot.
     */
    void insertRows(int start, int count) {
        matrix.addRows(start, count);
        for (int row = start + count; row < getRowSize(); row++) {
            for (int col = 0; col < getColSize(); col++) {
                CellExt cellext = getCell(row, col);
                if (cellext != null) {
                    cellext.move(count, 0);
                }
            }

        }

    }

    /**
     * Only rows fromRow to toRow, plus row 0 when withHeader is set, are shifted. The matrix grows
     * only when fromRow is positive.
     */
    void insertCols(int start, int count, int fromRow, int toRow, boolean withHeader) {
        if (fromRow > 0) {
            matrix.addCols(start, count, fromRow, toRow, withHeader);
        }
        for (int col = start + count; col < getColSize(); col++) {
            for (int row = 0; row <= getRowSize(); row++) {
                if ((row == 0 && withHeader || row >= fromRow && row <= toRow)) {
                    CellExt cellext = getCell(row, col);
                    if (cellext != null) {
                        cellext.move(0, count);
                    }
                }
            }

        }

    }

    /**
     * Keeps the cell's stored row and column in step with the slot it is placed in; a null cell
     * just clears the slot.
     */
    void setCellAt(int row, int col, CellExt cellext) {
        matrix.set(row, col, cellext);
        if (cellext != null) {
            cellext.setLocation(row, col);
        }
    }

    /**
     * Fills every slot of the cell's span except its anchor with the same cell, which is what
     * makes isMerged report those slots as merged.
     */
    private void markMergedArea(CellExt cellext) {
        int endRow = cellext.getEndRow();
        int endCol = cellext.getEndCol();
        try {
            for (int row = cellext.getRow(); row <= endRow; row++) {
                for (int col = cellext.getCol(); col <= endCol; col++) {
                    if (row != cellext.getRow() || col != cellext.getCol()) {
                        matrix.set(row, col, cellext);
                    }
                }

            }

        } catch (IndexOutOfBoundsException e) {
            throw e;
        }
    }

    /**
     * Rebuilds the id index and the work queue from anchor slots only. It then resolves each
     * cell's heads and finally lists the root's direct sub cells.
     */
    private void buildCellIndex() {
        cellList.clear();
        sourceMap.clear();
        for (int row = 0; row < getRowSize(); row++) {
            for (int col = 0; col < getColSize(); col++) {
                CellExt cell = getCell(row, col);
                // Empty slots are indexed too, with a null value, while covered slots of a merged
                // cell are skipped.
                if (!isMerged(row, col)) {
                    sourceMap.put(getId(row, col), cell);
                    if (cell != null) {
                        cellList.put(cell);
                    }
                }
            }

        }

        // Runs as a second pass because an explicit head id is looked up in sourceMap, which must
        // already be complete. The root cell at (0,0) gets no heads.
        for (int row = 0; row < getRowSize(); row++) {
            for (int col = 0; col < getColSize(); col++) {
                if (row != 0 || col != 0) {
                    CellExt cell = getCell(row, col);
                    if (cell != null && !isMerged(row, col)) {
                        cell.setLeftHead(findLeftHead(cell));
                        cell.setTopHead(findTopHead(cell));
                        cell.prepareCalculate();
                    }
                }
            }

        }

        // The root's sub cells are the cells whose left and top heads are both the root;
        // getBeginCol and the related methods recurse through these lists.
        CellExt root = getCell(0, 0);
        List list = root.getSubCells();
        if (list != null) {
            list.clear();
            for (Iterator iterator = sourceMap.values().iterator(); iterator.hasNext(); ) {
                CellExt sub = (CellExt) iterator.next();
                if (sub != null) {
                    if (sub.getLeftHead() == root && sub.getTopHead() == root)
                        list.add(sub);
                }
            }

        }
    }

    /**
     * Row 0 cannot be deleted. Each distinct cell crossing the row loses one row of merge; the
     * second condition skips a merged cell already handled in the column to its left.
     */
    void deleteRow(int row) {
        if (row <= 0) {
            return;
        }
        for (int col = 1; col < getColSize(); col++) {
            CellExt cellext = getCell(row, col);
            if (cellext != null && (col == 1 || getCell(row, col - 1) != cellext)) {
                int rowMerge = cellext.getRowMerge();
                if (rowMerge > 1) {
                    cellext.setMerge(rowMerge - 1, cellext.getColMerge());
                }
            }
        }

        // Cells below move up one before the matrix drops the slot row, so a cell at row 5 stores
        // row 4. Only anchor slots are moved, so a merged cell moves once.
        for (int below = row + 1; below < getRowSize(); below++) {
            for (int col = 0; col < getColSize(); col++) {
                if (!isMerged(below, col)) {
                    CellExt cell = getCell(below, col);
                    if (cell != null) {
                        cell.move(-1, 0);
                    }
                }
            }

        }

        matrix.deleteRow(row);
    }

    /**
     * Covers the data rows plus the header row. With no data row both bounds are -1, so the matrix
     * does not grow and only row 0 is shifted.
     */
    void insertCols(int start, int count) {
        insertCols(start, count, firstDataRow(), lastDataRow(), true);
    }

    /**
     * An explicit GRID_LEFT_HEAD id wins when it is non-blank after trimming and names an indexed
     * cell. Otherwise the row is scanned leftward. A vertically extensible cell covering this row
     * becomes the head; any other cell passes on its own left head. The isLeftHeadOf checks skip a
     * candidate that this cell already heads, so no two cells head each other. The fallback is the
     * root.
     */
    private CellExt findLeftHead(final CellExt cellext) {
        String headId = (String) cellext.getPropValue(PropertyDefine.GRID_LEFT_HEAD);
        if (headId != null) {
            headId = headId.trim();
            if (headId.length() > 0) {
                CellExt source = getSource(headId);
                if (source != null) {
                    return source;
                }
            }
        }
        for (int col = cellext.getCol() - 1; col >= 1; col--) {
            CellExt left = getCell(cellext.getRow(), col);
            if (left != null) {
                if (left.containRow(cellext) && PropertyDefine.CEX_VERTICAL.equals(left.getExtensible())) {
                    if (!cellext.isLeftHeadOf(left))
                        return left;
                } else {
                    CellExt leftHead = left.getLeftHead();
                    if (leftHead != null && !cellext.isLeftHeadOf(leftHead))
                        return leftHead;
                }
            }
        }

        return getCell(0, 0);
    }

    /**
     * Scans from row 1 down and returns -1 when no row qualifies. With rows 1 and 2 typed as
     * headers and row 3 normal, the result is 3.
     */
    int firstDataRow() {
        int rowSize = getRowSize();
        for (int row = 1; row < rowSize; row++) {
            if (isDataRow(row))
                return row;
        }

        return -1;
    }

    /**
     * Mirror of deleteRow for columns. Column 0 cannot be deleted, cells to the right move left
     * one, and each merged cell crossing the column loses one column of merge.
     */
    void deleteCol(int col) {
        if (col <= 0) {
            return;
        }
        for (int row = 1; row < getRowSize(); row++) {
            CellExt cellext = getCell(row, col);
            if (cellext != null && (row == 1 || getCell(row - 1, col) != cellext)) {
                int colMerge = cellext.getColMerge();
                if (colMerge > 1) {
                    cellext.setMerge(cellext.getRowMerge(), colMerge - 1);
                }
            }
        }

        for (int right = col + 1; right < getColSize(); right++) {
            for (int row = 0; row < getRowSize(); row++) {
                if (!isMerged(row, right)) {
                    CellExt cell = getCell(row, right);
                    if (cell != null) {
                        cell.move(0, -1);
                    }
                }
            }

        }

        matrix.deleteCol(col);
    }

    /**
     * Same search as findLeftHead, run upward in the column. Only cells of the same row type as
     * this cell are considered, and the head must be horizontally extensible and cover this cell's
     * column.
     */
    private CellExt findTopHead(final CellExt cellext) {
        String headId = (String) cellext.getPropValue(PropertyDefine.GRID_TOP_HEAD);
        if (headId != null) {
            headId = headId.trim();
            if (headId.length() > 0) {
                CellExt source = getSource(headId);
                if (source != null) {
                    return source;
                }
            }
        }
        for (int row = cellext.getRow() - 1; row >= 1; row--) {
            CellExt above = getCell(row, cellext.getCol());
            if (above != null) {
                if (cellext.sameRowTypeAs(above) && above.containCol(cellext) && PropertyDefine.CEX_HORIZONTAL.equals(above.getExtensible())) {
                    if (!cellext.isTopHeadOf(above))
                        return above;
                } else if (cellext.sameRowTypeAs(above)) {
                    CellExt topHead = above.getTopHead();
                    if (topHead != null && !cellext.isTopHeadOf(topHead))
                        return topHead;
                }
            }
        }

        return getCell(0, 0);
    }

    /**
     * Scans upward from the last row, stopping before row 0, and returns -1 when no row is a data
     * row.
     */
    int lastDataRow() {
        for (int row = getRowSize() - 1; row >= 1; row--) {
            if (isDataRow(row))
                return row;
        }

        return -1;
    }

    /**
     * Prints one line to standard output with the cell's id, source id, left and top head ids,
     * expression text and the ids of its extension copies.
     */
    void dumpCell(CellExt cellext) {
        System.out.print((new StringBuffer(String.valueOf(String.valueOf(cellext.getId())))).append(": ").toString());
        System.out.print((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("Src=")).append(cellext.getSourceId()).append(", "))))).toString());
        CellExt head = cellext.getLeftHead();
        System.out.print((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("LeftHead=")).append(head != null ? head.getId() : ((Object) (""))).append(", "))))).toString());
        head = cellext.getTopHead();
        System.out.print((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("TopHead=")).append(head != null ? head.getId() : ((Object) (""))).append(", "))))).toString());
        System.out.print((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("Exp=")).append(cellext.props == null ? "" : cellext.props.expStr).append(", "))))).toString());
        CellExt extCells[] = cellext.getExtCells();
        System.out.print("Ext=(");
        if (extCells != null) {
            for (int i = 0; i < extCells.length; i++) {
                System.out.print(extCells[i].getId());
                if (i != extCells.length - 1)
                    System.out.print(",");
            }

        }
        System.out.println(")");
    }

    /**
     * Points each data set at its root group, then evaluates properties for every occupied slot.
     * current is set first, so an error raised in calcProperties is labeled with that cell by
     * calculate's handlers.
     */
    private void calcAllProperties() {
        resetDSCurrent();
        setDSCurrent();
        for (int row = 0; row < getRowSize(); row++) {
            for (int col = 0; col < getColSize(); col++) {
                CellExt cellext = getCell(row, col);
                if (cellext != null) {
                    setCurrent(cellext);
                    cellext.calcProperties();
                }
            }

        }

    }

    /**
     * Used with setArea around each move or expansion in expandCell, so the slots of the old span
     * do not keep pointing at the cell.
     */
    private void clearArea(CellExt cellext) {
        for (int row = cellext.getRow(); row <= cellext.getEndRow(); row++) {
            for (int col = cellext.getCol(); col <= cellext.getEndCol(); col++) {
                matrix.set(row, col, null);
            }

        }

    }

    void dumpCells() {
        for (int i = 0; i < cellList.size(); i++) {
            dumpCell((CellExt) cellList.peek(i));
        }

    }

    private void setArea(CellExt cellext) {
        for (int row = cellext.getRow(); row <= cellext.getEndRow(); row++) {
            for (int col = cellext.getCol(); col <= cellext.getEndCol(); col++) {
                matrix.set(row, col, cellext);
            }

        }

    }

    int getState() {
        return state;
    }

    /**
     * Two modes. With GRID_ALLOCATE_RIGHT, the occupied cells of the row are pushed right until
     * the last one ends at the last column, and the cell to the left is then expanded in turn.
     * Without it, the cell widens over the empty columns that follow it.
     */
    private void expandCell(final CellExt cellext) {
        short propId = PropertyDefine.GRID_ALLOCATE_RIGHT;
        int row = cellext.getRow();
        int col = cellext.getCol();
        int colSize = getColSize();
        int endCol = cellext.getEndCol();
        if (Boolean.TRUE.equals(cellext.getPropValue(propId))) {
            // Starting at colSize is harmless, because getCell returns null out of range; the loop
            // finds the end of the rightmost occupied cell in the row.
            for (int slot = colSize; slot >= col; slot--) {
                if (getCell(row, slot) != null) {
                    endCol = getCell(row, slot).getEndCol();
                    break;
                }
            }

            // shift the cells of this row to the right edge
            int shift = (colSize - endCol) - 1;
            // With colSize 10 and the last cell ending at column 6, shift is 3. Cells move from
            // right to left, so a moved cell never lands on one not yet moved. Setting slot to the
            // cell's old column skips the rest of its span.
            if (shift > 0) {
                for (int slot = endCol; slot >= col; slot--) {
                    CellExt cell = getCell(row, slot);
                    if (cell != null) {
                        int c = cell.getCol();
                        clearArea(cell);
                        cell.move(0, shift);
                        setArea(cell);
                        slot = c;
                    }
                }

            }
            if (col > 1 && getCell(row, col - 1) != null)
                expandCell(getCell(row, col - 1));
            return;
        }
        // widen the cell over the empty columns to its right
        int empty = 0;
        for (int slot = endCol + 1; slot < colSize; slot++) {
            if (getCell(row, slot) != null)
                break;
            empty++;
        }

        // With endCol 3 and colSize 8, where columns 4 and 5 are empty and column 6 is occupied,
        // empty is 2 and the cell then spans through column 5.
        if (empty > 0) {
            clearArea(cellext);
            cellext.expand(0, empty);
            setArea(cellext);
        }
    }

    /**
     * Trims the grid to one past the rightmost non-blank cell in any row from 1 on; last non-blank
     * cells at columns 4 and 7 give 8 columns. Then each non-data row is stretched to the new
     * width.
     */
    private void fitColumns() {
        short typeProp = PropertyDefine.GRID_DATA_TYPE;
        int colSize = getColSize();
        int colCount = 1;
        int rowSize = getRowSize();
        for (int row = 1; row < rowSize; row++) {
            int col;
            for (col = colSize - 1; col >= 1; col--) {
                CellExt cell = getCell(row, col);
                if (cell != null && !PropertyDefine.CDT_BLANK.equals(cell.getPropValue(typeProp)))
                    break;
            }

            if (col + 1 > colCount)
                colCount = col + 1;
        }

        short propId = PropertyDefine.GRID_ALLOCATE_RIGHT;
        matrix.setColSize(colCount);
        int rows = getRowSize();
        for (int row = 1; row < rows; row++) {
            // Only non-data rows, such as headers and footers, are stretched.
            if (isDataRow(row))
                continue;
            boolean expanded = false;
            for (int col = 1; col < colCount; col++) {
                CellExt cell = getCell(row, col);
                if (cell != null && Boolean.TRUE.equals(cell.getPropValue(propId))) {
                    expandCell(cell);
                    expanded = true;
                    break;
                }
            }

            // With no allocate-right cell, cells are expanded from right to left, so each one
            // grows up to the next occupied column.
            if (!expanded) {
                for (int col = colCount; col >= 1; col--) {
                    CellExt cell = getCell(row, col);
                    if (cell != null)
                        expandCell(cell);
                }

            }
        }

    }

    /**
     * Does nothing when env has no macros; otherwise each anchored cell, including the header row
     * and column, gets the map.
     */
    void replaceMacros() {
        Map map = env.getMacrosMap();
        if (map != null && map.size() > 0) {
            int rowSize = getRowSize();
            int colSize = getColSize();
            for (int row = 0; row < rowSize; row++) {
                for (int col = 0; col < colSize; col++) {
                    CellExt cellext = getCell(row, col);
                    if (cellext != null && !isMerged(row, col))
                        cellext.replaceMacros(map);
                }

            }

        }
    }

    /**
     * Starts at row 1 and column 1, so header cells are never marked as merged areas.
     */
    public void addMergedCells() {
        for (int row = 1; row < getRowSize(); row++) {
            for (int col = 1; col < getColSize(); col++) {
                CellExt cellext = getCell(row, col);
                if (cellext != null && !isMerged(row, col))
                    markMergedArea(cellext);
            }

        }

    }

    public void calculate() {
        try {
            // Each data set is finished before any cell is computed.
            Map map = env.getDataSetsMap();
            if (map != null) {
                Object key;
                DataSet dataset;
                for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
                    key = iterator.next();
                    dataset = (DataSet) map.get(key);
                    if (dataset != null)
                        dataset.finish();
                }

            }
            // The result is not used here, but the call throws a ReportError when a new
            // complicated report would exceed complexLimit.
            isComplicated();
            replaceMacros();
            buildCellIndex();
            // Must follow buildCellIndex, because that method relies on isMerged to skip covered
            // slots, and isMerged cannot tell them apart once they are cleared.
            clearMergedCells();
            // Graph and flash cells are deferred to this queue and run only after every other cell
            // is done.
            Queue queue = new Queue();
            do {
                if (cellList.isEmpty())
                    break;
                CellExt cell = (CellExt) cellList.get();
                Object type = cell.getPropValue(PropertyDefine.GRID_DATA_TYPE);
                if (PropertyDefine.CDT_GRAPH.equals(type) || PropertyDefine.CDT_FLASH.equals(type))
                    queue.put(cell);
                else
                    try {
                        // current is set before calculating, so the error handlers below can name
                        // the cell.
                        current = cell;
                        cell.calculate();
                        cell.clearDependCells();
                    } catch (IlIIIIlIIIIlIIIl pending) {
                        // the cell depends on one not yet calculated: requeue it
                        if (pending.getCell().dependOn(cell))
                            throw new ReportError((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pending.getCell().getSourceId())))).append("\u4E0E").append(cell.getSourceId()).append("\u5FAA\u73AF\u5F15\u7528"))))).toString());
                        // The recorded dependency is what later dependOn checks see, so a pair of
                        // cells waiting on each other is reported as circular instead of looping.
                        // The cell is retried after the cells already queued.
                        cell.addDependCell(pending.getCell());
                        cellList.put(cell);
                    }
            } while (true);
            // Data-set cursors go back to their root groups before the graph cells are calculated.
            resetDSCurrent();
            setDSCurrent();
            state = CellExt1.GRAPH;
            do {
                if (queue.isEmpty())
                    break;
                CellExt cell = (CellExt) queue.get();
                current = cell;
                cell.calculate();
            } while (true);
            calcAllProperties();
            // Merged areas cleared earlier are marked again now that extensions have settled,
            // except for imported sub reports.
            if (getSubRptType() != CellExt1.SRT_IMPORT)
                addMergedCells();
            // Runs after merging, because expandCell moves and widens cells over their full spans.
            fitColumns();
            // Only input-type reports run InputExp; any exception from it becomes a ReportError
            // carrying its message.
            if (isInput())
                try {
                    (new InputExp(this)).calculate();
                } catch (Exception e) {
                    throw new ReportError((new StringBuffer("\u62A5\u8868\u4E3A\u586B\u62A5\u65F6\u8BA1\u7B97\u51FA\u9519,\u9519\u8BEF\u4FE1\u606F\u4E3A ")).append(e.getMessage()).toString());
                }
            state = CellExt1.FINISHED;
            return;
        } catch (ReportError e) {
            // The error is tagged with the source id of the cell being calculated, when there is
            // one.
            if (current != null)
                e.setCellId(current.getSourceId());
            throw e;
        } catch (Throwable t) {
            // Without a current cell the message is wrapped as is. A CircularRefineException names
            // its own cell rather than current.
            if (current == null)
                throw new ReportError(t.getMessage(), t);
            if (t instanceof CircularRefineException)
                throw new ReportError((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("\u5355\u5143\u683C")).append(((CircularRefineException) t).getCell().getSourceId()).append("\u4E2D\u6709\u9519\u8BEF\uFF0C").append(t.getMessage()))))).toString(), t);
            throw new ReportError((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("\u5355\u5143\u683C")).append(current.getSourceId()).append("\u4E2D\u6709\u9519\u8BEF\uFF0C").append(t.getMessage()))))).toString(), t);
        }
    }

    /**
     * Drops the index, the queue and both current pointers, then clears each cell's references,
     * skipping row 0 and column 0. sourceMap and cellList are null afterwards.
     */
    public void clearCellRef() {
        sourceMap = null;
        cellList = null;
        current = null;
        savedCurrent = null;
        int rowSize = getRowSize();
        int colSize = getColSize();
        for (int row = 1; row < rowSize; row++) {
            for (int col = 1; col < colSize; col++) {
                CellExt cellext = getCell(row, col);
                if (cellext != null)
                    cellext.clearCellRef();
            }

        }

    }

    /**
     * Asks each cell outside row 0 and column 0 to drop its data-set references.
     */
    public void clearDSRef() {
        int rowSize = getRowSize();
        int colSize = getColSize();
        for (int row = 1; row < rowSize; row++) {
            for (int col = 1; col < colSize; col++) {
                CellExt cellext = getCell(row, col);
                if (cellext != null)
                    cellext.clearDSRef();
            }

        }

    }

    /**
     * Prints every occupied slot from row 1 and column 1 with dumpCell, so a merged cell prints
     * once per slot it covers.
     */
    public void dump() {
        for (int row = 1; row < getRowSize(); row++) {
            for (int col = 1; col < getColSize(); col++) {
                CellExt cellext = getCell(row, col);
                if (cellext != null) {
                    System.out.print("\t");
                    dumpCell(cellext);
                }
            }

        }

    }

    /**
     * count is the total number of instances, including the original, so count must be at least 1;
     * with count of 1 nothing is inserted. The block spans getBeginCol up to the exclusive
     * getEndCol. With columns 2 to 4 and count of 3, the width is 2, 4 columns are inserted at
     * column 4, and copies land at offsets 2 and 4.
     */
    public void extendCol(CellExt cellext, int count) {
        // Only cells in data rows may extend across columns; any other cell raises a ReportError.
        if (!isDataRow(cellext.getRow()))
            throw new ReportError("\u975E\u6570\u636E\u533A\u5355\u5143\u683C\u4E0D\u80FD\u6A2A\u5411\u6269\u5C55");
        int beginCol = getBeginCol(cellext);
        int endCol = getEndCol(cellext);
        int width = endCol - beginCol;
        CellExt extCells[] = new CellExt[count];
        extCells[0] = cellext;
        // All instances share one extCells array. Slot 0 is the original, and the third loop below
        // fills the other slots with its copies.
        cellext.setExtCells(extCells);
        insertCols(endCol, width * (count - 1));
        // Column headers are cloned to every offset, so each copied column keeps the original's
        // width.
        for (int col = beginCol; col < endCol; col++) {
            CellExt header = getCell(0, col);
            if (header != null) {
                for (int n = 1; n < count; n++)
                    setCellAt(0, col + (width * n), (CellExt) header.clone());

            }
        }

        cellext.expandTopHead(width * (count - 1));
        // Every cell in the block that cellext heads, including cellext itself, is cloned to each
        // offset. Copies of other cells join the work queue, while copies of cellext fill
        // extCells.
        for (int col = beginCol; col < endCol; col++) {
            for (int row = 1; row < getRowSize(); row++) {
                CellExt cell = getCell(row, col);
                if (cell != null && cellext.isTopHeadOf(cell)) {
                    for (int n = 1; n < count; n++) {
                        CellExt copy = (CellExt) cell.clone();
                        setCellAt(row, col + (width * n), copy);
                        if (cell != cellext) {
                            cellList.put(copy);
                        } else {
                            extCells[n] = copy;
                            copy.setExtCells(extCells);
                        }
                    }

                }
            }

        }

        // Each copy's top head is redirected to the copy of its original's head at the same
        // offset. A left head other than the root is carried over unchanged.
        for (int col = beginCol; col < endCol; col++) {
            for (int row = 1; row < getRowSize(); row++) {
                CellExt cell = getCell(row, col);
                if (cell != null && cellext.isTopHeadOf(cell)) {
                    CellExt topHead = cell.getTopHead();
                    for (int n = 1; n < count; n++) {
                        CellExt copy = getCell(row, col + (width * n));
                        if (cell != cellext)
                            copy.setTopHead(getCell(topHead.getRow(), topHead.getCol() + (width * n)));
                        if (cell.getLeftHead() != getCell(0, 0))
                            copy.setLeftHead(cell.getLeftHead());
                    }

                }
            }

        }

    }

    /**
     * Same layout as extendCol, transposed: count instances, with the block height taken from
     * getBeginRow and the exclusive getEndRow.
     */
    public void extendRow(CellExt cellext, int count) {
        // Unlike extendCol, no data-row check is made here.
        int beginRow = getBeginRow(cellext);
        int endRow = getEndRow(cellext);
        int height = endRow - beginRow;
        CellExt extCells[] = new CellExt[count];
        extCells[0] = cellext;
        cellext.setExtCells(extCells);
        insertRows(endRow, height * (count - 1));
        // Row headers are cloned to every offset, so each copied row keeps the original's height.
        for (int row = beginRow; row < endRow; row++) {
            CellExt header = getCell(row, 0);
            if (header != null) {
                for (int n = 1; n < count; n++)
                    setCellAt(row + (height * n), 0, (CellExt) header.clone());

            }
        }

        cellext.expandLeftHead(height * (count - 1));
        for (int row = beginRow; row < endRow; row++) {
            for (int col = 1; col < getColSize(); col++) {
                CellExt cell = getCell(row, col);
                if (cell != null && cellext.isLeftHeadOf(cell)) {
                    for (int n = 1; n < count; n++) {
                        CellExt copy = (CellExt) cell.clone();
                        setCellAt(row + (height * n), col, copy);
                        if (cell != cellext) {
                            cellList.put(copy);
                        } else {
                            extCells[n] = copy;
                            copy.setExtCells(extCells);
                        }
                    }

                }
            }

        }

        // Each copy's left head becomes the copy of the original's head at the same offset. A top
        // head other than the root is carried over unchanged.
        for (int row = beginRow; row < endRow; row++) {
            for (int col = 1; col < getColSize(); col++) {
                CellExt cell = getCell(row, col);
                if (cell != null && cellext.isLeftHeadOf(cell)) {
                    CellExt leftHead = cell.getLeftHead();
                    for (int n = 1; n < count; n++) {
                        CellExt copy = getCell(row + (height * n), col);
                        if (cell != cellext)
                            copy.setLeftHead(getCell(leftHead.getRow() + (height * n), leftHead.getCol()));
                        if (cell.getTopHead() != getCell(0, 0))
                            copy.setTopHead(cell.getTopHead());
                    }

                }
            }

        }

    }

    /**
     * Returns the smallest column among the cell and all its sub cells, followed recursively; a
     * cell at column 3 with sub cells at 2 and 5 gives 2.
     */
    protected int getBeginCol(CellExt cellext) {
        int begin = cellext.getCol();
        List list = cellext.getSubCells();
        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                int subBegin = getBeginCol((CellExt) list.get(j));
                if (subBegin < begin)
                    begin = subBegin;
            }

            return begin;
        } else {
            return begin;
        }
    }

    /**
     * Same as getBeginCol, but over rows.
     */
    protected int getBeginRow(CellExt cellext) {
        int begin = cellext.getRow();
        List list = cellext.getSubCells();
        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                int subBegin = getBeginRow((CellExt) list.get(j));
                if (subBegin < begin)
                    begin = subBegin;
            }

            return begin;
        } else {
            return begin;
        }
    }

    /**
     * Out-of-range indices return null instead of throwing, which the scans above rely on; only
     * the upper bounds are checked.
     */
    public CellExt getCell(int row, int col) {
        if (matrix.getRowSize() > row && matrix.getColSize() > col)
            return (CellExt) matrix.get(row, col);
        else
            return null;
    }

    public int getColSize() {
        return matrix.getColSize();
    }

    /**
     * Reads the width from the row-0 header, falls back to DEFAULT_COL_WIDTH and rounds to the
     * nearest integer.
     */
    public int getColWidth(int col) {
        CellExt cellext = getCell(0, col);
        Number number = null;
        if (cellext != null)
            number = (Number) cellext.getPropValue(PropertyDefine.GRID_WIDTH);
        if (number == null)
            number = PropertyDefine.DEFAULT_COL_WIDTH;
        return Math.round(number.floatValue());
    }

    public CellExt getCurrent() {
        return current;
    }

    /**
     * Exclusive end: column plus column merge, so a cell at column 2 merging 2 columns ends at 4.
     * The largest end among all sub cells wins.
     */
    protected int getEndCol(CellExt cellext) {
        int end = cellext.getCol() + cellext.getColMerge();
        List list = cellext.getSubCells();
        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                int subEnd = getEndCol((CellExt) list.get(j));
                if (subEnd > end)
                    end = subEnd;
            }

            return end;
        } else {
            return end;
        }
    }

    /**
     * Exclusive end row, computed like getEndCol from row plus row merge.
     */
    protected int getEndRow(CellExt cellext) {
        int end = cellext.getRow() + cellext.getRowMerge();
        List list = cellext.getSubCells();
        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                int subEnd = getEndRow((CellExt) list.get(j));
                if (subEnd > end)
                    end = subEnd;
            }

            return end;
        } else {
            return end;
        }
    }

    public Env getEnv() {
        return env;
    }

    /**
     * Uses the precomputed table inside its bounds and Position.toExcelNotation outside them.
     */
    protected static String getId(int row, int col) {
        if (row < 51 && col >= 0 && col < 27)
            return idTable[row][col];
        else
            return Position.toExcelNotation(row, col);
    }

    /**
     * Reads the height from the column-0 header, falls back to DEFAULT_ROW_HEIGHT and rounds to
     * the nearest integer.
     */
    public int getRowHeight(int row) {
        CellExt cellext = getCell(row, 0);
        Number number = null;
        if (cellext != null)
            number = (Number) cellext.getPropValue(PropertyDefine.GRID_HEIGHT);
        if (number == null)
            number = PropertyDefine.DEFAULT_ROW_HEIGHT;
        return Math.round(number.floatValue());
    }

    public int getRowSize() {
        return matrix.getRowSize();
    }

    public CellExt getSavedCurrent() {
        return savedCurrent;
    }

    public CellExt getSource(String id) {
        return (CellExt) sourceMap.get(id);
    }

    public int getSubRptType() {
        return subRptType;
    }

    /**
     * Returns true at once for CellNo.sVersionNo values other than "1" and "4". A complexLimit of
     * zero or less disables the check. A report is complicated when any cell is horizontally
     * extensible or has a complicated expression.
     */
    public boolean isComplicated() {
        if (!CellNo.sVersionNo.equals("1") && !CellNo.sVersionNo.equals("4"))
            return true;
        if (complexLimit <= 0)
            return false;
        boolean flag = false;
        for (int i = 0; i < getRowSize() && !flag; i++) {
            for (int j = 0; j < getColSize() && !flag; j++) {
                CellExt cellext = getCell(i, j);
                if (cellext != null)
                    if (PropertyDefine.CEX_HORIZONTAL.equals(cellext.props.extensible))
                        flag = true;
                    else if (cellext.props.exp != null && cellext.props.exp.isComplicated())
                        flag = true;
            }

        }

        // The signature sums, over rows and columns from 1, the expression hash times the row plus
        // the column. This is done in int arithmetic before being added to the long, so the same
        // report always yields the same value and is counted once.
        if (flag && complexLimit != 0) {
            // signature of the report's expressions, counted once per distinct report
            long l = 0L;
            for (int i1 = 1; i1 < getRowSize(); i1++) {
                for (int k = 1; k < getColSize(); k++) {
                    CellExt cell = getCell(i1, k);
                    if (cell != null && cell.props.expStr != null)
                        l += cell.props.expStr.hashCode() * i1 + k;
                }

            }

            Long signature = new Long(l);
            if (complexSignatures.indexOf(signature) == -1) {
                // A new signature is refused once the shared list holds complexLimit entries.
                if (complexSignatures.size() == complexLimit)
                    throw new ReportError("\u590D\u6742\u62A5\u8868\u4E2A\u6570\u592A\u591A");
                complexSignatures.add(signature);
            }
            return flag;
        } else {
            return flag;
        }
    }

    public boolean isInput() {
        return PropertyDefine.CRT_INPUT.equals(reportType);
    }

    /**
     * True only when the slot holds a cell anchored somewhere else; an empty slot is not merged.
     */
    public boolean isMerged(int row, int col) {
        CellExt cellext = getCell(row, col);
        if (cellext != null)
            return cellext.getRow() != row || cellext.getCol() != col;
        else
            return false;
    }

    public boolean isNewInput() {
        return newInput;
    }

    public boolean isSource(String id) {
        return sourceMap.containsKey(id);
    }

    public CellExt newCell(int row, int col) {
        return newCell(row, col, false);
    }

    /**
     * Throws if the slot is occupied. The matrix grows to fit, so newCell(25, 3) on 20 rows leaves
     * 26 rows.
     */
    public CellExt newCell(int row, int col, boolean isExtend) {
        CellExt cellext = getCell(row, col);
        if (cellext != null)
            throw new RuntimeException();
        if (matrix.getRowSize() <= row)
            matrix.setRowSize(row + 1);
        if (matrix.getColSize() <= col)
            matrix.setColSize(col + 1);
        cellext = new CellExt(this, row, col, isExtend);
        matrix.set(row, col, cellext);
        return cellext;
    }

    public void read(final CellSet cellset) {
        CellSetTransfer.transfer(cellset, this);
    }

    /**
     * Clears only this slot; other slots covered by a merged cell keep their reference.
     */
    public void remove(int row, int col) {
        matrix.set(row, col, null);
    }

    /**
     * Clears the group and row of every data set. setDSCurrent then sets only null groups, so
     * calling both leaves every data set at its root group with no current row.
     */
    public void resetDSCurrent() {
        Map map = env.getDataSetsMap();
        if (map == null)
            return;
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            DataSet dataset = (DataSet) entry.getValue();
            if (dataset != null) {
                dataset.setCurrentGroup(null);
                dataset.setCurrentRow(null);
            }
        }

    }

    /**
     * There is a single saved slot, so a second saveCurrent overwrites the first.
     */
    public void resumeCurrent() {
        current = savedCurrent;
    }

    public void saveCurrent() {
        savedCurrent = current;
    }

    public void setColSize(int size) {
        matrix.setColSize(size);
    }

    public void setCurrent(CellExt cellext) {
        current = cellext;
    }

    public void setDSCurrent() {
        Map map = env.getDataSetsMap();
        if (map == null)
            return;
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            DataSet dataset = (DataSet) entry.getValue();
            if (dataset != null && dataset.getCurrentGroup() == null)
                dataset.setCurrentGroup(dataset.getRootGroup());
        }

    }

    /**
     * A null env is ignored and the current one kept.
     */
    public void setEnv(Env env) {
        if (env != null)
            this.env = env;
    }

    public void setNewInput(boolean flag) {
        newInput = flag;
    }

    public void setRowSize(int size) {
        matrix.setRowSize(size);
    }

    public void setSubRptType(int type) {
        subRptType = type;
    }

    /**
     * Data-set and cell references are cleared before the transfer, so the grid's index and queue
     * are gone after writing.
     */
    public CellSet write() {
        clearDSRef();
        clearCellRef();
        CellSet cellset = new CellSet(getRowSize(), getColSize());
        CellSetTransfer.transfer(this, cellset);
        return cellset;
    }
}
