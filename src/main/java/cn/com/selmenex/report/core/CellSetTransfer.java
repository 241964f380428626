/*
 * Converts a report grid between the CellSet form and the CellExt1 table form, in both directions.
 * Going from CellSet to CellExt1, each merged area first has its right and bottom borders copied
 * onto its first cell. Then each cell's value and expression maps are copied, report-wide settings
 * are read from cell (0,0), and the table rebuilds its merged cells. Going back, each unmerged
 * position gets a new Cell built from its property table. Each merged position gets a clone of the
 * Cell at the coordinates its CellExt reports, plus border properties on chosen sides only.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.cell.Cell;
import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;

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
        // A null target returns null and leaves the CellSet unchanged; e is read without any null
        // check.
        if (newone == null) {
            return null;
        }

        // All merge queries in the loop go through this Parser built on e.
        Parser q = new Parser(e);
        // The target is sized to match the CellSet before any cell is fetched or created.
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
                    // xx is the last row and xy the last column of the merged area. For example,
                    // an area over rows 2..4 and columns 1..3 with first cell (2,1) takes its
                    // right borders from (2,3) and its bottom borders from (4,1). These writes
                    // change e itself, not only the result.
                    xx = q.getMergedEndRow(i, j);
                    xy = q.getMergedEndCol(i, j);
                    int unused = 0;
                    e.setPropertyValue(i, j, PropertyDefine.GRID_RIGHT_BORDER_COLOR, e.getPropertyValue(i, xy, PropertyDefine.GRID_RIGHT_BORDER_COLOR));
                    e.setPropertyValue(i, j, PropertyDefine.GRID_RIGHT_BORDER_STYLE, e.getPropertyValue(i, xy, PropertyDefine.GRID_RIGHT_BORDER_STYLE));
                    e.setPropertyValue(i, j, PropertyDefine.GRID_RIGHT_BORDER_WIDTH, e.getPropertyValue(i, xy, PropertyDefine.GRID_RIGHT_BORDER_WIDTH));
                    e.setPropertyValue(i, j, PropertyDefine.GRID_BOTTOM_BORDER_COLOR, e.getPropertyValue(xx, j, PropertyDefine.GRID_BOTTOM_BORDER_COLOR));
                    e.setPropertyValue(i, j, PropertyDefine.GRID_BOTTOM_BORDER_STYLE, e.getPropertyValue(xx, j, PropertyDefine.GRID_BOTTOM_BORDER_STYLE));
                    e.setPropertyValue(i, j, PropertyDefine.GRID_BOTTOM_BORDER_WIDTH, e.getPropertyValue(xx, j, PropertyDefine.GRID_BOTTOM_BORDER_WIDTH));
                }

                celltemp = e.getCell(i, j);
                cellext1 = newone.getCell(i, j);
                // A position with no source Cell keeps whatever CellExt the table already held
                // there.
                if (celltemp != null) {

                    if (i == 0 && j == 0) { // 报表等公共数据写在报表主体（0,0）的属性里
                        Object o = null;
                        o = celltemp.getValue(PropertyDefine.GRID_REPORT_TYPE);
                        if (o != null) {
                            // reportType is replaced only when (0,0) has a value, so a missing
                            // property keeps the table's previous setting.
                            newone.reportType = o;
                        }
                        o = celltemp.getValue(PropertyDefine.GRID_DRILLABLE);
                        if (o != null) {
                            // Only Boolean.TRUE counts as true; any other non-null value, such as
                            // the string "true", sets drillable to false.
                            newone.drillable = Boolean.TRUE.equals(o);
                        }
                    }
                    if (cellext1 == null) { // 无新单元格
                        cellext1 = newone.newCell(i, j);
                    }// end if
                    cellext1.setPropValueTable(celltemp.getValuesMap());
                    cellext1.setPropExpTable(celltemp.getExpressionsMap());
                    // A position the table reports as merged is removed after its maps are set,
                    // before addMergedCells runs once after the loop.
                    if (newone.isMerged(i, j)) {
                        newone.remove(i, j);
                    }
                }
            }// end for
        newone.addMergedCells();
        newone.setNewInput(e.isNewInputVersion());
        return newone;
    }

    /**
     * Same as the three-argument form, but the table's cells are kept (clearExtCell is false).
     */
    public static CellSet transfer(CellExt1 extTable, CellSet cs) {
        return transfer(extTable, cs, false);
    }

    /**
     * With a null cs, a new CellSet of the table's size is created; a supplied cs is filled in
     * place and returned. When clearExtCell is true, each position of extTable is removed as soon
     * as it has been processed.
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
                        // An unmerged position gets a new Cell whose values map is the CellExt's
                        // property table.
                        Cell c = new Cell();
                        c.setValuesMap(extCell.getPropTable());
                        cs.setCell(i, j, c);
                    } else {// 处理Cell类型的单元格边框属性
                        int off = 0x12f;
                        // The source Cell is looked up at the row and column the CellExt itself
                        // reports, which may differ from (i,j). If no Cell exists there, null is
                        // stored at (i,j).
                        Cell c = cs.getCell(extCell.getRow(), extCell.getCol());
                        if (c != null) {
                            c = (Cell) c.clone();
                        }
                        cs.setCell(i, j, c);
                        // Top borders are written only when i is 0 or 1, or when the position
                        // above is empty or merged; left borders follow the same test on j.
                        if (i <= 1 || extTable.getCell(i - 1, j) == null || extTable.isMerged(i - 1, j)) {

                            cs.setPropertyValue(i, j, PropertyDefine.GRID_TOP_BORDER_STYLE, extCell.getPropValue(PropertyDefine.GRID_TOP_BORDER_STYLE));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_TOP_BORDER_COLOR, extCell.getPropValue(PropertyDefine.GRID_TOP_BORDER_COLOR));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_TOP_BORDER_WIDTH, extCell.getPropValue(PropertyDefine.GRID_TOP_BORDER_WIDTH));
                        }
                        if (j <= 1 || extTable.getCell(i, j - 1) == null || extTable.isMerged(i, j - 1)) {
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_LEFT_BORDER_STYLE, extCell.getPropValue(PropertyDefine.GRID_LEFT_BORDER_STYLE));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_LEFT_BORDER_COLOR, extCell.getPropValue(PropertyDefine.GRID_LEFT_BORDER_COLOR));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_LEFT_BORDER_WIDTH, extCell.getPropValue(PropertyDefine.GRID_LEFT_BORDER_WIDTH));
                        }
                        // Bottom and right borders are written only at the last row or column, or
                        // when the next position is empty. Unlike top and left, a merged neighbour
                        // does not count.
                        if (i + 1 == extTable.getRowSize() || extTable.getCell(i + 1, j) == null) {
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_BOTTOM_BORDER_STYLE, extCell.getPropValue(PropertyDefine.GRID_BOTTOM_BORDER_STYLE));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_BOTTOM_BORDER_COLOR, extCell.getPropValue(PropertyDefine.GRID_BOTTOM_BORDER_COLOR));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_BOTTOM_BORDER_WIDTH, extCell.getPropValue(PropertyDefine.GRID_BOTTOM_BORDER_WIDTH));
                        }
                        if (j + 1 == extTable.getColSize() || extTable.getCell(i, j + 1) == null) {
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_RIGHT_BORDER_STYLE, extCell.getPropValue(PropertyDefine.GRID_RIGHT_BORDER_STYLE));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_RIGHT_BORDER_COLOR, extCell.getPropValue(PropertyDefine.GRID_RIGHT_BORDER_COLOR));
                            cs.setPropertyValue(i, j, PropertyDefine.GRID_RIGHT_BORDER_WIDTH, extCell.getPropValue(PropertyDefine.GRID_RIGHT_BORDER_WIDTH));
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
