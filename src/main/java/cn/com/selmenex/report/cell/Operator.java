package cn.com.selmenex.report.cell;

/**
 * 封装CELL的操作
 */
public class Operator {
    private CellSet cellSet;
    public Operator(CellSet cellSet){
        this.cellSet = cellSet;
    }
    /**
     *
     * @param row           源单元格行
     * @param column        源单元格列
     * @param cs            目标CELL SET
     * @param row1          目标CELL 行
     * @param column1       目标CELL 列
     * @param deep          是否是深COPY
     */
    public void copyCellTo(int row, int column, CellSet cs, int row1, int column1, boolean deep){
            // Appends columns, then rows, at the end of the target until the target position
            // exists. Each insert also runs the target's merge and reference adjustment.
            if (cs.getColumn() <= column1) {
                for (int i = cs.getColumn(); i <= column1; i++) {
                    cs.insertColumn(i);
                }
            }
            if (cs.getRow() <= row1) {
                for (int i = cs.getRow(); i <= row1; i++) {
                    cs.insertRow(i);
                }
            }
            Cell  cell = cellSet.getCell(row,column);
            Cell cellNew = null;
            if (cell != null) {
                boolean isDeepCopy = deep;
                // Cells in row 0 or column 0, and merged cells, are always cloned.
                if(row == 0 || column == 0) {
                    isDeepCopy = true;
                }
                if ((isDeepCopy == true) || cellSet.isMerge(row, column) == true) {
                    cellNew = (Cell) cell.clone();
                } else {
                    // With a shallow copy both sets share the same Cell, so changing it in one set
                    // changes the other.
                    cellNew = cell;
                }
            }

            // A null source cell clears the target position.
            cs.setCell(row1, column1, cellNew);
    }

      /**
     * 将源表中的列拷贝到目标表中
     */
    public void copyColumnTo(int column, CellSet cs, int column1, boolean deep) {
        for (int i = 0; i < cellSet.getRow(); i++) {
            copyCellTo(i,column,cs,i,column1,deep);

        }
    }

    /**
     * 将源表中的行拷贝到目标表中
     */
    public void copyRowTo(int row, CellSet cs, int row1, boolean deep) {
        for (int i = 0; i < cellSet.getColumn(); i++) {
            copyCellTo(row,i,cs,row1,i,deep);
        }
    }

     /**
     *   设置合并表达式
     * @param row 单元格行号
     * @param column 单元格列号
     * @param exp 合并表达式 ，如："5,5-7,6"，5行5列到7行6列都和合并成一个单元格，单元格位置于5行5列
     */
    public void setMergedExp(int row,int column,String exp){
        // Only this cell gets the string; CellSet.mergeRegion writes it to the whole rectangle.
        cellSet.setPropertyValue(row,column, PropertyDefine.GRID_MERGE,exp);
    }

    /**
     * 设置单元格属性值
     * @param row          单元格行号
     * @param column       单元格列号
     * @param proKey       属性KEY
     * @param proValue     属性值
     */
    public void setPropertyValue(int row, int column, short proKey, Object proValue){
        cellSet.setPropertyValue(row,column,proKey,proValue);
    }

}
