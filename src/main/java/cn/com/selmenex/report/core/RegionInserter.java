/*
 * Copies a block of cells from a source grid into a target grid at an anchor cell, growing the
 * target only where the blank space beyond the anchor falls short. Row 0 and column 0 hold the
 * header cells whose properties are read here, and source data starts at row 1 and column 1. The
 * constructor removes hidden rows, page header and footer rows and hidden columns from the source
 * grid itself. insertBlock then counts blank target space, inserts the missing rows and columns,
 * fills absent header cells, places the cells and carries edge borders onto the neighbouring
 * cells.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.cell.PropertyDefine;

class RegionInserter {

    private CellExt1 target;

    private CellExt1 source;

    private CellExt anchor;

    RegionInserter(CellExt1 t, CellExt a, CellExt1 s) {
        target = t;
        anchor = a;
        source = s;
        removeBlankLines();
    }

    /**
     * Walks backwards from the last index down to 1. Index 0 is never passed to deleteRow or deleteCol.
     */
    private void removeBlankLines() {
        for (int i = source.getRowSize() - 1; i > 0; --i) {
            if (!isRowKept(i)) {
                source.deleteRow(i);
            }
        }
        for (int i = source.getColSize() - 1; i > 0; --i) {
            if (!isColKept(i)) {
                source.deleteCol(i);
            }
        }
    }

    /**
     * A row is dropped when its header cell is marked invisible or is typed page header or footer;
     * a row without a header cell is kept.
     */
    private boolean isRowKept(int row) {
        CellExt c = source.getCell(row, 0);
        if (c == null) {
            return true;
        }

        Object value = c.getPropValue(PropertyDefine.GRID_VISIBLE);
        if (value != null && value.equals(Boolean.FALSE)) {
            return false;
        }

        value = c.getPropValue(PropertyDefine.GRID_ROW_TYPE);
        return value == null ||
                !value.equals(PropertyDefine.CRT_PAGE_HEADER) &&
                !value.equals(PropertyDefine.CRT_PAGE_FOOTER);
    }

    /**
     * Counts consecutive rows after the anchor in which every cell of the column span, clipped to
     * the target width, is null or blank-typed. It stops at the first row with content, so blank,
     * blank, content gives 2.
     */
    private int countBlankRowsBelow() {
        int row = anchor.getRow() + 1;
        int count = 0;
        int col = Math.min(target.getColSize(), anchor.getCol() + source.getColSize());
        for (int rows = target.getRowSize(); row < rows; ++row) {
            for (int c = anchor.getCol(); c < col; ++c) {
                CellExt cell = target.getCell(row, c);
                if (cell != null && !PropertyDefine.CDT_BLANK.equals(cell.getPropValue(PropertyDefine.GRID_DATA_TYPE))) {
                    return count;
                }
            }
            ++count;
        }

        return count;
    }

    /**
     * Stricter than the row test: a column is kept only when its visibility is unset or TRUE.
     */
    private boolean isColKept(int col) {
        CellExt c = source.getCell(0, col);
        if (c == null) {
            return true;
        }

        Object value = c.getPropValue(PropertyDefine.GRID_VISIBLE);
        return value == null || value.equals(Boolean.TRUE);
    }

    /**
     * Scans only rows that lie both in the target's data-row range and in the block's rows from
     * the anchor, stopping at the first column that holds content.
     */
    private int countBlankColsRight() {
        int col = anchor.getCol() + 1;
        int count = 0;
        int row = Math.max(target.firstDataRow(), anchor.getRow());
        int rows = Math.min(target.lastDataRow(), anchor.getRow() + source.getRowSize());
        for (int cols = target.getColSize(); col < cols; ++col) {
            for (int r = row; r < rows; ++r) {
                CellExt cell = target.getCell(r, col);
                if (cell != null && !PropertyDefine.CDT_BLANK.equals(cell.getPropValue(PropertyDefine.GRID_DATA_TYPE))) {
                    return count;
                }
            }
            ++count;
        }

        return count;
    }

    void insertBlock() {
        int row = anchor.getRow();
        int col = anchor.getCol();
        // Data row and column counts of the source, excluding the header row and column.
        int rows = source.getRowSize() - 1;
        int cols = source.getColSize() - 1;

        int blankRows = countBlankRowsBelow();
        // Blank rows below the anchor are reused and only the shortfall is inserted after them.
        // With 4 data rows, anchor row 10 and 1 blank row, insertRow is 12 and rowCount is 2, so
        // the block covers rows 10 to 13. The count is clamped at zero when there is enough blank
        // space.
        int insertRow = row + blankRows + 1;
        int rowCount = rows - blankRows - 1;
        if (rowCount < 0) {
            rowCount = 0;
        }
        target.insertRows(insertRow, rowCount);
        for (int r = insertRow; r < insertRow + rowCount; ++r) {
            if (target.getCell(r, 0) == null) {
                // Inserted rows take the header cells of the last rowCount source rows: in the
                // example above, target rows 12 and 13 take source rows 3 and 4.
                target.setCellAt(r, 0, source.getCell(rows - insertRow - rowCount + r + 1, 0));
            }
        }

        int blankCols = countBlankColsRight();
        int insertCol = col + blankCols + 1;
        int colCount = cols - blankCols - 1;
        if (colCount < 0) {
            colCount = 0;
        }
        int tcols = target.getColSize();
        target.insertCols(insertCol, colCount, row, row + rows - 1, false);
        // Header cells are filled only for columns at or beyond the target's old width tcols,
        // mapping target column c to source column c - col + 1.
        for (int c = tcols; c < insertCol + colCount; ++c) {
            if (target.getCell(0, c) == null) {
                target.setCellAt(0, c, source.getCell(0, c - col + 1));
            }
        }

        for (int r = 1; r <= rows; ++r) {
            for (int c = 1; c <= cols; ++c) {
                CellExt cell = source.getCell(r, c);
                // Positions reported by isMerged are skipped; other cells land at the anchor
                // offset by their source position minus one.
                if (cell != null && !source.isMerged(r, c)) {
                    target.setCellAt(row + r - 1, col + c - 1, cell);

                    // a cell on the block's last column hands its 704-706 values to the right neighbour's 701-703
                    if (cell.getEndCol() == col + cols - 1) {
                        // Only rows before insertRow are visited, which excludes the newly
                        // inserted rows.
                        for (int rr = cell.getRow(), end = Math.min(cell.getEndRow(), insertRow - 1);
                             rr <= end; ++rr) {
                            CellExt tcell = target.getCell(rr, cell.getEndCol() + 1);
                            if (tcell != null) {
                                tcell.setPropValue(PropertyDefine.GRID_LEFT_BORDER_STYLE, cell.getPropValue(PropertyDefine.GRID_RIGHT_BORDER_STYLE));
                                tcell.setPropValue(PropertyDefine.GRID_LEFT_BORDER_WIDTH, cell.getPropValue(PropertyDefine.GRID_RIGHT_BORDER_WIDTH));
                                tcell.setPropValue(PropertyDefine.GRID_LEFT_BORDER_COLOR, cell.getPropValue(PropertyDefine.GRID_RIGHT_BORDER_COLOR));
                            }
                        }
                    }
                    // a cell on the block's last row hands its 710-712 values to the lower neighbour's 707-709
                    if (cell.getEndRow() == row + rows - 1) {
                        for (int cc = cell.getCol(); cc <= cell.getEndCol(); ++cc) {
                            CellExt tcell = target.getCell(cell.getEndRow() + 1, cc);
                            if (tcell != null) {
                                tcell.setPropValue(PropertyDefine.GRID_TOP_BORDER_STYLE, cell.getPropValue(PropertyDefine.GRID_BOTTOM_BORDER_STYLE));
                                tcell.setPropValue(PropertyDefine.GRID_TOP_BORDER_WIDTH, cell.getPropValue(PropertyDefine.GRID_BOTTOM_BORDER_WIDTH));
                                tcell.setPropValue(PropertyDefine.GRID_TOP_BORDER_COLOR, cell.getPropValue(PropertyDefine.GRID_BOTTOM_BORDER_COLOR));
                            }
                        }
                    }
                }
            }
        }
    }
}
