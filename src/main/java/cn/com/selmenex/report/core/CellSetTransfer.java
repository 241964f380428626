package cn.com.selmenex.report.core;

import cn.com.selmenex.report.cell.Cell;
import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Parser;

/**
 * <p>
 * Title:CellSet与fcreport的CellExt1之间的转换
 * </p>
 * <p>
 * Description:CellSet与fcreport的CellExt1之间的转换
 * </p>
 */
class CellSetTransfer {

    /**
     * 把CellSet对象转换成CellExt对象集合
     * 
     */
    public static CellExt1 transfer(CellSet e, CellExt1 newone) {
        // A null target returns null without building anything, unlike the reverse transfer, which
        // creates a CellSet when given null.
        if (newone == null) {
            return null;
        }

        Parser q = new Parser(e);
        newone.setRowSize(e.getRow());
        newone.setColSize(e.getColumn());
        Cell celltemp;
        CellExt cellext1;
        for (int i = 0; i < e.getRow(); i++)
            for (int j = 0; j < e.getColumn(); j++) {
                int xx;
                int xy;

                // 合并区域的首格取合并区域最右列和最底行的边框属性.
                if (q.isMergedFirstCell(i, j)) {
                    xx = q.getMergedEndRow(i, j);
                    xy = q.getMergedEndCol(i, j);
                    int unused = 0;
                    // This writes into the caller's CellSet. The first three codes come from row i
                    // at the last merged column, the last three from column j at the last merged
                    // row. It runs before the cell is read below.
                    e.setPropertyValue(i, j, (short) 706, e.getPropertyValue(i, xy, (short) 706));
                    e.setPropertyValue(i, j, (short) 704, e.getPropertyValue(i, xy, (short) 704));
                    e.setPropertyValue(i, j, (short) 705, e.getPropertyValue(i, xy, (short) 705));
                    e.setPropertyValue(i, j, (short) 712, e.getPropertyValue(xx, j, (short) 712));
                    e.setPropertyValue(i, j, (short) 710, e.getPropertyValue(xx, j, (short) 710));
                    e.setPropertyValue(i, j, (short) 711, e.getPropertyValue(xx, j, (short) 711));
                }

                celltemp = e.getCell(i, j);
                cellext1 = newone.getCell(i, j);
                if (celltemp != null) {

                    if (i == 0 && j == 0) { // 报表等公共数据写在报表主体（0,0）的属性里
                        Object o = null;
                        o = celltemp.getValue((short) 101);
                        if (o != null) {
                            newone.reportType = o;
                        }
                        o = celltemp.getValue((short) 109);
                        if (o != null) {
                            newone.drillable = Boolean.TRUE.equals(o);
                        }
                    }
                    if (cellext1 == null) { // 无新单元格
                        cellext1 = newone.newCell(i, j);
                    }// end if
                    // The table is filled cell by cell, so addMergedCells runs only after every
                    // position has been copied.
                    cellext1.setPropValueTable(celltemp.getValuesMap());
                    cellext1.setPropExpTable(celltemp.getExpressionsMap());
                    // A position that now holds a source cell loses any merged status it had in
                    // the target.
                    if (newone.isMerged(i, j)) {
                        newone.remove(i, j);
                    }
                }
            }// end for
        newone.addMergedCells();
        newone.setNewInput(e.isNewInputVersion());
        return newone;
    }

    public static CellSet transfer(CellExt1 extTable, CellSet cs) {
        return transfer(extTable, cs, false);
    }

    /**
     * Writes into cs, or into a new CellSet sized like extTable when cs is null. With
     * clearExtCell, each extTable position is cleared once it has been visited, so the ext table
     * is emptied.
     */
    public static CellSet transfer(CellExt1 extTable, CellSet cs, boolean clearExtCell) {
        if (cs == null) {
            cs = new CellSet(extTable.getRowSize(), extTable.getColSize());
        }

        for (int i = 0; i < extTable.getRowSize(); i++) {
            for (int j = 0; j < extTable.getColSize(); j++) {
                CellExt extCell = extTable.getCell(i, j);
                if (extCell != null) {
                    if (!extTable.isMerged(i, j)) {
                        Cell c = new Cell();
                        c.setValuesMap(extCell.getPropTable());
                        cs.setCell(i, j, c);
                    } else {// 处理Cell类型的单元格边框属性
                        int off = 0x12f;
                        // A merged position repeats the cell at the ext cell's own row and column.
                        // The clone keeps the property writes below from changing that cell too.
                        Cell c = cs.getCell(extCell.getRow(), extCell.getCol());
                        if (c != null) {
                            c = (Cell) c.clone();
                        }
                        cs.setCell(i, j, c);
                        // Edge codes are copied only where the neighbour on that side is absent,
                        // merged or past the edge. Rows 0 and 1 always take them, and inner cells
                        // of a merged block keep the repeated cell's values.
                        if (i <= 1 || extTable.getCell(i - 1, j) == null || extTable.isMerged(i - 1, j)) {

                            cs.setPropertyValue(i, j, (short) 707, extCell.getPropValue((short) 707));
                            cs.setPropertyValue(i, j, (short) 709, extCell.getPropValue((short) 709));
                            cs.setPropertyValue(i, j, (short) 708, extCell.getPropValue((short) 708));
                        }
                        if (j <= 1 || extTable.getCell(i, j - 1) == null || extTable.isMerged(i, j - 1)) {
                            cs.setPropertyValue(i, j, (short) 701, extCell.getPropValue((short) 701));
                            cs.setPropertyValue(i, j, (short) 703, extCell.getPropValue((short) 703));
                            cs.setPropertyValue(i, j, (short) 702, extCell.getPropValue((short) 702));
                        }
                        // Unlike the top and left checks, a merged neighbour does not count here;
                        // only the last row or an empty cell below does.
                        if (i + 1 == extTable.getRowSize() || extTable.getCell(i + 1, j) == null) {
                            cs.setPropertyValue(i, j, (short) 710, extCell.getPropValue((short) 710));
                            cs.setPropertyValue(i, j, (short) 712, extCell.getPropValue((short) 712));
                            cs.setPropertyValue(i, j, (short) 711, extCell.getPropValue((short) 711));
                        }
                        if (j + 1 == extTable.getColSize() || extTable.getCell(i, j + 1) == null) {
                            cs.setPropertyValue(i, j, (short) 704, extCell.getPropValue((short) 704));
                            cs.setPropertyValue(i, j, (short) 706, extCell.getPropValue((short) 706));
                            cs.setPropertyValue(i, j, (short) 705, extCell.getPropValue((short) 705));
                        }
                    }
                }
                if (clearExtCell) {
                    extTable.remove(i, j);
                }
            }// end for j
        }// end for i
        return cs;
    }

}// end CellSetTransfer
