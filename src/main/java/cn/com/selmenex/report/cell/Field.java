/*
 * Plain holder for the start and end row and column of a rectangular area, with no checks on order
 * or range; all four values start at 0.
 */
package cn.com.selmenex.report.cell;

public class Field {
    private int startRow;
    private int endRow;
    private int startColumn;
    private int endColumn;

    public int getEndColumn() {
        return endColumn;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public void setStartColumn(int startColumn) {
        this.startColumn = startColumn;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }
}
