/*
 * Builds a tree over the rows of a data set's root group, with one level per index column, and
 * answers equality, IN and range lookups by walking it. create() sorts a copy of the rows by the
 * index columns, unless the caller declared them sorted, and feeds them to addRow. addRow
 * continues down the last child at each level when the value repeats, so every node's children end
 * up in ascending order. findRow and collectRows then descend level by level, pick child ranges
 * from the per-level filters by binary search, and stop at the depth the filters cover. Lookups
 * see only rows that create() has added.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Index{
    private DataSet ds = null;
    /**
     * Data set column numbers, one per tree level: colNos[i] supplies the key of nodes at level i.
     */
    int colNos[] = null;
    /**
     * Level -1 sentinel whose children hold the values of the first index column.
     */
    private IndexNode root = new IndexNode(-1, "");
    /**
     * When true, create() takes the root group's row order as it is instead of sorting.
     */
    private boolean sorted = false;
    
    public Index(DataSet ds, String[] colNames) {
        this(ds, colNames, false);
    }

    public Index(DataSet ds, int colNos[]) {
        this(ds, colNos, false);
    }
    
    public Index(DataSet ds, String[] colNames, boolean sorted) {
        this.ds = ds;
        // The root group points at the tree root from construction on, even before create() fills
        // it.
        ds.getRootGroup().setIndexNode(root);
        colNos = new int[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            int colNo = ds.getColumnNo(colNames[i]);
            // A negative number from getColumnNo means the name is unknown, so the error surfaces
            // here rather than during create().
            if (colNo < 0)
                throw new RuntimeException("未找到列名" + colNames[i]);
                
            this.colNos[i] = colNo;
        }
        this.sorted = sorted;
    }

    public Index(DataSet ds, int colNos[], boolean sorted) {
        this.ds = ds;
        ds.getRootGroup().setIndexNode(root);
        // The caller's array is kept as is, not copied.
        this.colNos = colNos;
        for (int i=0;i<colNos.length;i++){
            // Accepts 0 through the column count; Row.getData treats 0 as the row number and
            // 1..count as data columns.
            if (colNos[i] < 0 || colNos[i] > ds.getColumnCount())
                throw new RuntimeException("列号"+ colNos[i]+"超出数据集列范围");
        }
        this.sorted = sorted;
    }

    /**
     * Returns the first row the filters admit below node, or null. Each call handles one level:
     * getFilter gives a left and a right bound, and a null left bound means only an upper limit
     * applies. The parameter row is the filter expression, tested per row only when directMatch is
     * false.
     */
    private Row findRow(IndexNode node, ExpParse row, Filters filters, boolean directMatch) {
        // 值已知，比较
        if (node.getLevel() + 1 >= filters.getIndexColCount()) {
            Row row2 = null;
            if (directMatch) {
                // 直接从索引节点取数据
                row2 = node.getRow(null);
            } else {
                // 还需测试表达式才能确定
                row2 = node.getRow(row);
            }
            return row2;
        }

        // 还要继续搜索
        FilterItem[] filter = filters.getFilter(node.getLevel() + 1);
        if (filter[0] == null) {
            // 只有右端点
            int p = node.search(filter[1].value);
            if (p < 0)
                p = -p - 1;
            else
            if (filter[1].op == 5) // LE takes the found value too
                p++;

            // Stops at the first child subtree that yields a row.
            for (int i = 0; i < p; i++) {
                Row row2 = findRow(node.getChild(i), row, filters, directMatch);
                if (row2 != null)
                    return row2;
            }
        } else {
            int left = 0;
            int right = 0;

            // 左端点存在, 包含 EQ_EQUAL、IN 及大于类比较
            switch (filter[0].op) {
                // EQ_EQUAL
                case 0:
                    // Equality needs an exact hit; a miss means no child can match.
                    int p = node.search(filter[0].value);
                    if (p >= 0){
                        Row  row2 = findRow(node.getChild(p), row,filters, directMatch);
                        if (row2 != null)
                            return row2;
                    }
                    break;
                case 1: //IN
                    List vl = (List) filter[0].value;
                    for (int i = 0; i < vl.size(); i++) {
                        // Values are tried in list order and absent ones are skipped; the first
                        // hit that yields a row wins.
                        p = node.search(vl.get(i));
                        if (p < 0)
                            continue;

                        Row row2 = findRow(node.getChild(p), row, filters,
                                directMatch);
                        if (row2 != null)
                            return row2;
                    }
                    break;
                case 2: //GREATER_GREATER
                case 3: //GREATER_EQUAL
                    // Left bound: a miss gives the first larger child, while a hit keeps the child
                    // for GE and skips it for GT. On children 10,20,30, both GE 15 and GT 10 start
                    // at index 1.
                    p = node.search(filter[0].value);
                    
                    if (p < 0)
                        p = -p - 1;
                    else 
                    if (filter[0].op == 2)                            
                        p++;
    
                    left = p;
                    
                    // Without an upper bound the range runs to the last child.
                    right = node.numOfChild() - 1;
                    if (filter[1] != null) { // 右端点
                        p = node.search(filter[1].value);
                        if (p < 0) {
                            // Example on 10,20,30 after GE 15: an upper bound of 25 misses at
                            // insertion point 2, so right becomes 1 and only 20 is visited. A
                            // bound above 30 gives insertion point 3, which is past right, so
                            // right stays 2.
                            p = -p - 1;
                            if (p <= right) {
                                p--; // the insertion point holds a larger value, for LT and LE alike
                                right = p;
                            }
                        } else {
                            // An exact hit under LT ends the range just before the matched child.
                            if (filter[1].op == 4)
                                right = p - 1;
                        }
                        
                    }
                    // When left passes right, no child is visited.
                    for (int i = left; i <= right; i++) {
                        Row row2 = findRow(node.getChild(i), row, filters,directMatch);
                        if (row2 != null)
                            return row2;
                    }
            }
        }
        return null;
    }

    /**
     * Same descent as findRow, but it visits every admitted child and appends all rows reached to
     * results, in the order the children are walked.
     */
    private void collectRows(IndexNode node, ExpParse row, Filters filters, boolean directMatch, List results) {
        if (node.getLevel() + 1 >= filters.getIndexColCount()) {
            if (directMatch)
                // 直接从索引节点取数据
                node.addRowsTo(results);
            else
                // 还需测试表达式才能确定
                node.addRowsTo(row, results);

            return;
        }
            
        // 还要继续搜索
        FilterItem[] filter = filters.getFilter(node.getLevel() + 1);
        if (filter[0] == null) {
            // 只有右端点
            int p = node.search(filter[1].value); // 往值中检索
            if (p < 0)
                p = -p - 1;
            else
            if (filter[1].op == 5) // LE takes the found value too
                p++;

            for (int i = 0; i < p; i++) {
                collectRows(node.getChild(i), row, filters, directMatch,results);
            }
        } else {
            int left = 0;
            int right = 0;
            
            // 左端点存在, 包含 EQ_EQUAL、IN 及大于类比较
            switch (filter[0].op) {
                // EQ_EQUAL
                case 0:
                    int p = node.search(filter[0].value);
                    if (p >= 0)
                        collectRows(node.getChild(p), row, filters, directMatch,results);
                    break;
                case 1: //IN
                    List vl = (List) filter[0].value;
                    for (int i = 0; i < vl.size(); i++) {
                        p = node.search(vl.get(i));
                        if (p >= 0)
                            collectRows(node.getChild(p), row, filters, directMatch, results);
                    }
                    break;
                case 2: //GREATER_GREATER
                case 3: //GREATER_EQUAL
                    p = node.search(filter[0].value);
                    if (p < 0)
                        p = -p - 1;
                    else 
                    if (filter[0].op == 2)                            
                        p++;
    
                    left = p;
                    
                    right = node.numOfChild() - 1;
                    if (filter[1] != null) { // 右端点
                        p = node.search(filter[1].value);
                        if (p < 0) {
                            p = -p - 1;
                            if (p <= right) {
                                p--; // the insertion point holds a larger value, for LT and LE alike
                                right = p;
                            }
                        } else {
                            if (filter[1].op == 4)
                                right = p - 1;
                        }
                        
                    }
                    for (int i = left; i <= right; i++) {
                        collectRows(node.getChild(i), row, filters,directMatch,results);
                    }
            } // switch
        } // if(filter[0] == null)
    } // collectRows

    // 添加一行，并构建索引
    private void addRow(Row row) {
        // Relies on rows arriving in index-column order, because only the last, largest child of
        // each level is compared: an equal value continues down that path and any other value
        // opens a new child. Example: rows (A,1),(A,2),(B,1) build A with children 1 and 2, then B
        // with child 1. A new node has no children, so the rest of that row's path is built fresh.
        IndexNode parent = root, node = null;
        Object value = null;
        for (int i = 0, n = colNos.length; i < n; i++) {
            value = row.getData(colNos[i]);
            
            // 此级点为空时,直接添加
            if (parent.numOfChild() == 0) {
                node = new IndexNode(i, value);
                parent.addChild(node);
                parent = node; //移动作用目标
                continue;
            }         
            
            node = parent.getMaxChild();

            // 最大值不同时，添加子节点, (最大值相同时，一定在边界上)
            if (ConvertTool.compare2(value, node.getValue(false)) != 0) {
                node = new IndexNode(i, value);
                parent.addChild(node);
            }
            parent = node;
        }
        // The row lands on the deepest node of its path; with no index columns it lands on the
        // root.
        parent.addRow(row);
    }

    public void create() {
        List rows = ds.getRootGroup().getRows();
        List col = null;

        // 根据索引列值排序
        if (!sorted){
            // Sorting a copy leaves the root group's row list in its own order. Collections.sort
            // is stable, so rows with equal keys keep that order within a node.
            col = new ArrayList(rows.size());
            col.addAll(rows);
            Collections.sort(col, new ColumnComparator(colNos));
        } else
            col = rows;

        // 创建索引
        Row row = null;
        for (int i = 0; i < col.size(); i++) {
            row = (Row) col.get(i);
            addRow(row);
        }
        
        // 压缩存储空间
        root.trimToSize();
    }

    public void dump() {
        root.dump("", "\t");
    }

    public DataSet getDS() {
        return ds;
    }

    /**
     * Wraps each child of node in a new Group that carries the child's value, index node and rows,
     * in ascending child order or, when ascOrder is false, descending. A node without children
     * yields an empty list.
     */
    public List getGroups(IndexNode node, boolean ascOrder) {
        ArrayList grps = new ArrayList();
        if (ascOrder) { // 升序
            for (int i = 0; i < node.numOfChild(); i++) {
                IndexNode child = node.getChild(i);
                Group grp = new Group(ds, false);
                grp.setValue(child.getValue(false));
                grp.setIndexNode(child);
                
                child.addRowsTo(grp.getRows());
                grps.add(grp);
            }
        } else { // 降序
            for (int i = node.numOfChild() - 1; i >= 0; i--) {
                IndexNode child = node.getChild(i);
                Group grp = new Group(ds, false);
                grp.setValue(child.getValue(false));
                grp.setIndexNode(child);

                child.addRowsTo(grp.getRows());
                grps.add(grp);
            }
        }
        return grps;
    }

    public int[] getIndexColNos() {
        return colNos;
    }

    public int getLevelFrom(int currentLevel, int colNo) {
        // Scans only levels deeper than currentLevel and returns the first whose column is colNo,
        // or -1; from the root at level -1 it scans every level.
        for (int i = currentLevel + 1; i < colNos.length; i++) {
            if (colNos[i] == colNo)
                return i;
        }
        return -1;
    }

    public int getLevelFrom(IndexNode node, int colNo) {
        return getLevelFrom(node.getLevel(), colNo);
    }

    public int getNextLevelColNo(IndexNode node) {
        // Returns the column that keys node's children, or -1 when node sits at the last index
        // level.
        int i = node.getLevel() + 1;
        if (i < colNos.length)
            return colNos[i];
        else
            return -1;
    }

    public IndexNode getRoot(){
        return root;
    }

    public Row getRow(IndexNode root, Filters filters) {
        // includeAllFilter() sets directMatch: when true, rows are taken without testing the
        // filter expression.
        return findRow(root, filters.getFilterExp(), filters,
                     filters.includeAllFilter());
    }

    public ArrayList getRows(IndexNode root, Filters filters) {
        ArrayList results = new ArrayList();
        collectRows(root, filters.getFilterExp(), filters,filters.includeAllFilter(), results);
        return results;
    }
    
    public boolean getSorted() {
        return sorted;
    }

    class ColumnComparator implements Comparator {
        private int colNos[];

        public ColumnComparator(int colNos[]) {
            this.colNos = colNos;
        }

        /**
         * Compares the index columns left to right and returns the first non-zero result; 0 means
         * every index column is equal.
         */
        public int compare(Object o1, Object o2) {
            Row row1 = (Row) o1;
            Row row2 = (Row) o2;
            int ret = 0;
            for (int i = 0; i < colNos.length; i++) {
                ret = ConvertTool.compare2(row1.getData(colNos[i]), row2.getData(colNos[i]));
                if (ret != 0)
                    break;
            }
            return ret;
        }
    }
}
