package cn.com.selmenex.report.cell;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Read-side view of a CellSet for layout and export. Row 0 and column 0 hold the per-column and
 * per-row settings; data cells start at (1,1). Property values come with the defaults of
 * CellPropertyTable. Sizes are in pixels.
 */
public class Parser
{
    /** paper sizes in mm (portrait width, height), indexed by the CPS_* code of property 201 */
    private static final int[][] PAPER_MM = {
        null,
        {594, 841},   // A1
        {420, 594},   // A2
        {297, 420},   // A3
        {210, 297},   // A4
        {148, 210},   // A5
        {707, 1000},  // B1
        {500, 707},   // B2
        {353, 500},   // B3
        {250, 353},   // B4
        {176, 250},   // B5
        {841, 1189},  // A0
        {1000, 1414}, // B0
        null,         // user defined: 203/204
        {257, 364},   // B4 (JIS)
        {182, 257},   // B5 (JIS)
    };

    private CellSet cs;

    public Parser(CellSet cs)
    {
        this.cs = cs;
    }

    public CellSet getCellSet()
    {
        return cs;
    }

    public Object getPropertyValue(int row, int col, short propertyId)
    {
        return cs.getPropertyValue(row, col, propertyId);
    }

    /**
     * @return the old value
     */
    public Object setPropertyValue(int row, int col, short propertyId, Object value)
    {
        return cs.setPropertyValue(row, col, propertyId, value);
    }

    private int getInt(int row, int col, short propertyId, int def)
    {
        Object v = cs.getPropertyValue(row, col, propertyId);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    private boolean isTrue(int row, int col, short propertyId)
    {
        return !Boolean.FALSE.equals(cs.getPropertyValue(row, col, propertyId));
    }

    public int getRowCount()
    {
        return cs.getRow();
    }

    public int getColCount()
    {
        return cs.getColumn();
    }

    /**
     * Height of a row (801 of column 0), hidden or not.
     */
    public int getRowHeight(int row)
    {
        return getInt(row, 0, PropertyDefine.GRID_HEIGHT, 0);
    }

    public int getRowHeight(int row, float scale)
    {
        return (int) (getRowHeight(row) * scale);
    }

    /**
     * Width of a column (901 of row 0), hidden or not.
     */
    public int getColWidth(int col)
    {
        return getInt(0, col, PropertyDefine.GRID_WIDTH, 0);
    }

    public int getColWidth(int col, float scale)
    {
        return (int) (getColWidth(col) * scale);
    }

    public boolean isRowVisible(int row)
    {
        return isTrue(row, 0, PropertyDefine.GRID_VISIBLE);
    }

    public boolean isColVisible(int col)
    {
        return isTrue(0, col, PropertyDefine.GRID_VISIBLE);
    }

    public boolean isCellVisible(int row, int col)
    {
        return isTrue(row, col, PropertyDefine.GRID_VISIBLE);
    }

    /**
     * Sum of the visible column widths.
     */
    public int getCellSetWidth()
    {
        int w = 0;
        for (int c = 1; c < getColCount(); c++)
        {
            if (isColVisible(c))
            {
                w += getColWidth(c);
            }
        }
        return w;
    }

    /**
     * Sum of the visible row heights.
     */
    public int getCellSetHeight()
    {
        int h = 0;
        for (int r = 1; r < getRowCount(); r++)
        {
            if (isRowVisible(r))
            {
                h += getRowHeight(r);
            }
        }
        return h;
    }

    // ---------------------------------------------------------------- merges

    /**
     * @return the merge text "r1,c1-r2,c2" (303), or "" when the cell is not merged
     */
    public String getMergedExp(int row, int col)
    {
        Object v = cs.getPropertyValue(row, col, PropertyDefine.GRID_MERGE);
        return v == null ? "" : v.toString();
    }

    public boolean isMerged(int row, int col)
    {
        return getMergedExp(row, col).trim().length() > 0;
    }

    public int getMergedStartRow(int row, int col)
    {
        return isMerged(row, col) ? cs.getMergeRow1(getMergedExp(row, col)) : row;
    }

    public int getMergedEndRow(int row, int col)
    {
        return isMerged(row, col) ? cs.getMergeRow2(getMergedExp(row, col)) : row;
    }

    public int getMergedStartCol(int row, int col)
    {
        return isMerged(row, col) ? cs.getMergeColumn1(getMergedExp(row, col)) : col;
    }

    public int getMergedEndCol(int row, int col)
    {
        return isMerged(row, col) ? cs.getMergeColumn2(getMergedExp(row, col)) : col;
    }

    /**
     * Where the merge holding (row, col) lies: {startRow, startCol, endRow, endCol}. The size comes
     * from the merge text, the place from the cells around: the area starts where the run of
     * cells with the same text to the left and above begins (a run of side by side copies is cut
     * every span). So a merge copied to other rows or columns, whose text still names the old
     * place, is found where it is now.
     */
    private int[] getMergedArea(int row, int col)
    {
        if (!isMerged(row, col))
        {
            return new int[] {row, col, row, col};
        }
        String m = getMergedExp(row, col);
        int h = Math.max(1, cs.getMergeRow2(m) - cs.getMergeRow1(m) + 1);
        int w = Math.max(1, cs.getMergeColumn2(m) - cs.getMergeColumn1(m) + 1);
        int up = 0;
        for (int r = row - 1; r >= 1 && m.equals(getMergedExp(r, col)); r--)
        {
            up++;
        }
        int left = 0;
        for (int c = col - 1; c >= 1 && m.equals(getMergedExp(row, c)); c--)
        {
            left++;
        }
        int r1 = row - up % h;
        int c1 = col - left % w;
        return new int[] {r1, c1, r1 + h - 1, c1 + w - 1};
    }

    /**
     * @return true for the top left cell of a merge (see getMergedArea)
     */
    public boolean isMergedFirstCell(int row, int col)
    {
        if (!isMerged(row, col))
        {
            return false;
        }
        int[] a = getMergedArea(row, col);
        return a[0] == row && a[1] == col;
    }

    /**
     * Number of rows the cell's merge covers (1 when not merged). Without includeHidden only the
     * visible rows inside the set are counted.
     */
    public int getRowSpan(int row, int col, boolean includeHidden)
    {
        int[] a = getMergedArea(row, col);
        if (includeHidden)
        {
            return a[2] - a[0] + 1;
        }
        int n = 0;
        for (int r = a[0]; r <= a[2] && r < getRowCount(); r++)
        {
            if (isRowVisible(r))
            {
                n++;
            }
        }
        return n;
    }

    /**
     * Number of columns the cell's merge covers (1 when not merged). Without includeHidden only
     * the visible columns inside the set are counted.
     */
    public int getColSpan(int row, int col, boolean includeHidden)
    {
        int[] a = getMergedArea(row, col);
        if (includeHidden)
        {
            return a[3] - a[1] + 1;
        }
        int n = 0;
        for (int c = a[1]; c <= a[3] && c < getColCount(); c++)
        {
            if (isColVisible(c))
            {
                n++;
            }
        }
        return n;
    }

    public int getMergedWidth(int row, int col, boolean includeHidden)
    {
        return getMergedWidth(row, col, includeHidden, 1f);
    }

    /**
     * Width of the cell's merge area (the cell itself when not merged) inside the set, hidden
     * columns counted only with includeHidden; each column is scaled as getColWidth(col, scale).
     */
    public int getMergedWidth(int row, int col, boolean includeHidden, float scale)
    {
        int[] a = getMergedArea(row, col);
        int w = 0;
        for (int c = a[1]; c <= a[3] && c < getColCount(); c++)
        {
            if (includeHidden || isColVisible(c))
            {
                w += getColWidth(c, scale);
            }
        }
        return w;
    }

    public int getMergedHeight(int row, int col, boolean includeHidden)
    {
        return getMergedHeight(row, col, includeHidden, 1f);
    }

    /**
     * Height of the cell's merge area, as getMergedWidth.
     */
    public int getMergedHeight(int row, int col, boolean includeHidden, float scale)
    {
        int[] a = getMergedArea(row, col);
        int h = 0;
        for (int r = a[0]; r <= a[2] && r < getRowCount(); r++)
        {
            if (includeHidden || isRowVisible(r))
            {
                h += getRowHeight(r, scale);
            }
        }
        return h;
    }

    // ---------------------------------------------------------------- page settings

    /**
     * Page format from the (0,0) settings, in 96-dpi pixels: paper size 201 (user defined size
     * 203/204), orientation 202 and margins 205-208, all sizes in mm.
     */
    public PageFormat getPageFormat()
    {
        int size = getInt(0, 0, PropertyDefine.GRID_PAGE_SIZE, PropertyDefine.CPS_A4.intValue());
        double w;
        double h;
        if (size == PropertyDefine.CPS_USERDEFINED.intValue()
                && getInt(0, 0, PropertyDefine.GRID_PAPER_WIDTH, 0) > 0 && getInt(0, 0, PropertyDefine.GRID_PAPER_LENGTH, 0) > 0)
        {
            w = getInt(0, 0, PropertyDefine.GRID_PAPER_WIDTH, 0);
            h = getInt(0, 0, PropertyDefine.GRID_PAPER_LENGTH, 0);
        }
        else
        {
            int[] mm = size > 0 && size < PAPER_MM.length && PAPER_MM[size] != null
                    ? PAPER_MM[size] : PAPER_MM[PropertyDefine.CPS_A4.intValue()];
            w = mm[0];
            h = mm[1];
        }
        double pw = mmToPx(w);
        double ph = mmToPx(h);
        double left = mmToPx(getInt(0, 0, PropertyDefine.GRID_PAPER_MARGIN_LEFT, 0));
        double right = mmToPx(getInt(0, 0, PropertyDefine.GRID_PAPER_MARGIN_RIGHT, 0));
        double top = mmToPx(getInt(0, 0, PropertyDefine.GRID_PAPER_MARGIN_TOP, 0));
        double bottom = mmToPx(getInt(0, 0, PropertyDefine.GRID_PAPER_MARGIN_BOTTOM, 0));
        boolean landscape = getInt(0, 0, PropertyDefine.GRID_PAGE_ORIENTATION, PageFormat.PORTRAIT) == PageFormat.LANDSCAPE;
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(pw, ph);
        if (landscape)
        {
            // On a landscape page the paper's left edge is the top and its bottom edge the left
            // (PageFormat.LANDSCAPE), so the margins are given to the paper turned that way.
            paper.setImageableArea(top, right, pw - top - bottom, ph - left - right);
            pf.setOrientation(PageFormat.LANDSCAPE);
        }
        else
        {
            paper.setImageableArea(left, top, pw - left - right, ph - top - bottom);
            pf.setOrientation(PageFormat.PORTRAIT);
        }
        pf.setPaper(paper);
        return pf;
    }

    /**
     * @return whole 96-dpi pixels
     */
    private static double mmToPx(double mm)
    {
        return Math.round(mm * 96 / 25.4);
    }

    /**
     * @return the number of columns a page is laid out in (106), at least 1
     */
    public int getColumns()
    {
        return Math.max(1, getInt(0, 0, (short) 106, 1));
    }

    /**
     * @return 210, PropertyDefine.CPS_PAPER or CPS_ROWS
     */
    public int getPagerStyle()
    {
        return getInt(0, 0, PropertyDefine.GRID_PAGER_STYLE, PropertyDefine.CPS_PAPER.intValue());
    }

    /**
     * @return pages printed down one sheet (212), at least 1
     */
    public int getLayoutRows()
    {
        return Math.max(1, getInt(0, 0, PropertyDefine.GRID_PRINT_LAYOUT_ROW, 1));
    }

    /**
     * @return pages printed across one sheet (213), at least 1
     */
    public int getLayoutCols()
    {
        return Math.max(1, getInt(0, 0, PropertyDefine.GRID_PRINT_LAYOUT_COL, 1));
    }

    /**
     * @return 214, PropertyDefine.CPLI_ROW or CPLI_COL
     */
    public int getLayoutIndex()
    {
        return getInt(0, 0, PropertyDefine.GRID_PRINT_LAYOUT_INDEX, PropertyDefine.CPLI_ROW.intValue());
    }

    // ---------------------------------------------------------------- fields

    /**
     * First block of consecutive rows (from row 1) whose row type 803 is the given type, spanning
     * columns 1 to the last; null when no row has that type.
     */
    private Field getRowField(Integer type)
    {
        int start = -1;
        int end = -1;
        for (int r = 1; r < getRowCount(); r++)
        {
            if (getInt(r, 0, PropertyDefine.GRID_ROW_TYPE, -1) == type.intValue())
            {
                if (start < 0)
                {
                    start = r;
                }
                end = r;
            }
            else if (start >= 0)
            {
                break;
            }
        }
        if (start < 0)
        {
            return null;
        }
        Field f = new Field();
        f.setStartRow(start);
        f.setEndRow(end);
        f.setStartColumn(1);
        f.setEndColumn(getColCount() - 1);
        return f;
    }

    public Field getTitleField()
    {
        return getRowField(PropertyDefine.CRT_TITLE);
    }

    public Field getTopHeader()
    {
        return getRowField(PropertyDefine.CRT_TABLE_HEADER);
    }

    public Field getFooterField()
    {
        return getRowField(PropertyDefine.CRT_TABLE_FOOTER);
    }

    public Field getPageHeader()
    {
        return getRowField(PropertyDefine.CRT_PAGE_HEADER);
    }

    public Field getPageFooter()
    {
        return getRowField(PropertyDefine.CRT_PAGE_FOOTER);
    }

    public Field getDataField()
    {
        return getRowField(PropertyDefine.CRT_NORMAL);
    }

    /**
     * First block of consecutive columns (from column 1) whose column type 902 is
     * CCT_TABLE_HEADER, spanning rows 1 to the last; null when there is none.
     */
    public Field getLeftHeader()
    {
        int start = -1;
        int end = -1;
        for (int c = 1; c < getColCount(); c++)
        {
            if (getInt(0, c, PropertyDefine.GRID_COL_TYPE, -1) == PropertyDefine.CCT_TABLE_HEADER.intValue())
            {
                if (start < 0)
                {
                    start = c;
                }
                end = c;
            }
            else if (start >= 0)
            {
                break;
            }
        }
        if (start < 0)
        {
            return null;
        }
        Field f = new Field();
        f.setStartRow(1);
        f.setEndRow(getRowCount() - 1);
        f.setStartColumn(start);
        f.setEndColumn(end);
        return f;
    }

    /**
     * @return the height of the visible rows of the field
     */
    public int getFieldScanHeight(Field field)
    {
        int h = 0;
        for (int r = field.getStartRow(); r <= field.getEndRow(); r++)
        {
            if (isRowVisible(r))
            {
                h += getRowHeight(r);
            }
        }
        return h;
    }
}
