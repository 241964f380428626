/*
 * Holds report cell properties in a CellMatrix of Cell objects, each with a value map and an
 * expression map keyed by short property id. A read takes the cell's own stored value first. For
 * cells below row 0 and right of column 0 it then tries the value stored on row 0 of the same
 * column, and last a built-in default. A write grows the matrix to fit and copies each border
 * property onto the facing side of the neighbouring cell. It also drops a lower-row value that
 * equals the column's row 0 value, so that row inherits it instead. A default width exists only on
 * row 0 and a default height only on column 0.
 */
package cn.com.selmenex.report.cell;

import cn.com.selmenex.util.ShortMap;

import java.io.Serializable;

class CellPropertyTable implements Serializable
{
    /**
     * Backing grid. It starts null and must be assigned before any method here is called, because
     * every read and write dereferences it. Entries come back as Object and are cast to Cell.
     */
    protected CellMatrix matrix = null;

    /**
     * Returns the cell at row/col. When the slot is empty it creates a cell, gives it fresh
     * expression and value maps, and stores it. It does not grow the matrix, so callers either
     * resize first or pass coordinates already known to lie inside it.
     */
    private Cell getOrCreateCell(int row, int col)
    {
        Cell cell = (Cell) matrix.get(row, col);
        if (cell == null)
        {
            cell = new Cell();
            cell.setExpressionsMap(new ShortMap(15));
            cell.setValuesMap(new ShortMap(15));
            matrix.set(row, col, cell);
        }
        return cell;
    }

    /**
     * get property default value
     *
     * @param row        int
     * @param col        int
     * @param propertyId short
     * @return Object
     */
    private Object getDefaultValue(int row, int col, short propertyId)
    {
        // Ids not listed fall to the default branch and give null, so getPropertyValue returns
        // null for them when nothing is stored.
        switch (propertyId)
        {
        case PropertyDefine.GRID_REPORT_TYPE:
            return PropertyDefine.CRT_GRID;
        case PropertyDefine.GRID_DRILLABLE:
        case PropertyDefine.IS_BIG:
        case PropertyDefine.GRID_WORDWRAP:
        case PropertyDefine.GRID_ALLOCATE_RIGHT:
        case PropertyDefine.GRID_HIDE_ROW:
        case PropertyDefine.GRID_HIDE_COL:
        case PropertyDefine.GRID_TEXT_BOLD:
        case PropertyDefine.GRID_TEXT_ITALIC:
        case PropertyDefine.GRID_TEXT_UNDERLINE:
        case PropertyDefine.REPEAT_WHILE_PAGEBREAK:
        case PropertyDefine.GRID_PAGE_BREAK_ROW:
        case PropertyDefine.GRID_HIDE_WHILE_FOLD:
        case PropertyDefine.GRID_PAGE_BREAK_COL:
            return Boolean.FALSE;
        case PropertyDefine.GRID_PAGE_SIZE:
            return PropertyDefine.CPS_A4;
        case PropertyDefine.GRID_PAGE_ORIENTATION:
            return PropertyDefine.CPO_PORTRAIT;
        case PropertyDefine.GRID_PAPER_MARGIN_LEFT:
        case PropertyDefine.GRID_PAPER_MARGIN_RIGHT:
        case PropertyDefine.GRID_PAPER_MARGIN_TOP:
        case PropertyDefine.GRID_PAPER_MARGIN_BOTTOM:
            return new Integer(19);
        case PropertyDefine.GRID_SIZE_UNIT:
            return PropertyDefine.CSU_PIXEL;
        case PropertyDefine.GRID_PAGER_STYLE:
            return PropertyDefine.CPS_PAPER;
        case PropertyDefine.GRID_ROWS_PER_PAGE:
            return new Integer(10);
        case PropertyDefine.GRID_PRINT_LAYOUT_ROW:
            return new Integer(1);
        case PropertyDefine.GRID_PRINT_LAYOUT_COL:
            return new Integer(1);
        case PropertyDefine.GRID_PRINT_LAYOUT_INDEX:
            return PropertyDefine.CPLI_ROW;
        case PropertyDefine.GRID_HEADERFOOTER_SETUP:
            return PropertyDefine.CHS_ALL;
        case PropertyDefine.SCALED_PRINT:
            return PropertyDefine.SP_NONE;
        case PropertyDefine.GRID_DATA_TYPE:
            return PropertyDefine.CDT_TEXT;
        case PropertyDefine.GRID_VISIBLE:
        case PropertyDefine.MERGE_CELL_PAGEBREAK:
        case PropertyDefine.GRID_WRITABLE:
            return Boolean.TRUE;
        case PropertyDefine.GRID_ADJUST_SIZE:
            return PropertyDefine.CAS_FIXIMAGE;
        case PropertyDefine.GRID_ALIGN:
            return PropertyDefine.CA_LEFT;
        case PropertyDefine.GRID_VALIGN:
            return PropertyDefine.CVA_MIDDLE;
        case PropertyDefine.GRID_INDENT:
            return PropertyDefine.DEFAULT_INDENT;
        case PropertyDefine.GRID_TEXT_FACE:
            return "\u5b8b\u4f53";
        case PropertyDefine.GRID_TEXT_SIZE:
            return PropertyDefine.DEFAULT_FONT_SIZE;
        case PropertyDefine.GRID_TEXT_COLOR:
        case PropertyDefine.GRID_LEFT_BORDER_COLOR:
        case PropertyDefine.GRID_RIGHT_BORDER_COLOR:
        case PropertyDefine.GRID_TOP_BORDER_COLOR:
        case PropertyDefine.GRID_BOTTOM_BORDER_COLOR:
        case PropertyDefine.GRID_LEAN_LINE_COLOR:
            return PropertyDefine.COLOR_BLACK;
        case PropertyDefine.GRID_EXTENSIBLE:
            return PropertyDefine.CEX_DEFAULT;
        case PropertyDefine.GRID_EDITSTYLE:
            return PropertyDefine.CES_EDITBOX;
        case PropertyDefine.GRID_INPUT_DATATYPE:
            return PropertyDefine.CIDT_TEXT;
        case PropertyDefine.GRID_LEFT_BORDER_STYLE:
        case PropertyDefine.GRID_RIGHT_BORDER_STYLE:
        case PropertyDefine.GRID_TOP_BORDER_STYLE:
        case PropertyDefine.GRID_BOTTOM_BORDER_STYLE:
            return PropertyDefine.CBS_NONE;
        case PropertyDefine.GRID_LEFT_BORDER_WIDTH:
        case PropertyDefine.GRID_RIGHT_BORDER_WIDTH:
        case PropertyDefine.GRID_TOP_BORDER_WIDTH:
        case PropertyDefine.GRID_BOTTOM_BORDER_WIDTH:
            return PropertyDefine.DEFAULT_BORDER_WIDTH;
        case PropertyDefine.GRID_BACK_COLOR:
            return PropertyDefine.COLOR_WHITE;
        case PropertyDefine.GRID_LEAN_LINE:
            return PropertyDefine.CLL_NONE;
        // Height and width defaults depend on position: height has one only in column 0 and width
        // only in row 0. Anywhere else the case breaks out to the final null.
        case PropertyDefine.GRID_HEIGHT:
            if (col == 0) //第0列的高
            {
                return PropertyDefine.DEFAULT_ROW_HEIGHT;
            }
            break;
        case PropertyDefine.GRID_ROW_TYPE:
            return PropertyDefine.CRT_NORMAL;
        case PropertyDefine.GRID_WIDTH:
            if (row == 0) //第0行的宽
            {
                return PropertyDefine.DEFAULT_COL_WIDTH;
            }
            break;
        case PropertyDefine.GRID_COL_TYPE:
            return PropertyDefine.CCT_NORMAL;
        default:
            return null;
        }
        // Reached only from the GRID_HEIGHT and GRID_WIDTH cases when their position test fails.
        return null;
    }

    /**
     * Writes the value onto the neighbour's matching border side with sync off. The neighbour
     * therefore does not push the value back, and mirroring stops after one hop. A null rp,
     * meaning no neighbour, does nothing.
     */
    private void setRelatedValue(RelatedProperty rp, Object value)
    {
        if (rp == null)
        {
            return;
        }
        setPropertyValue(rp.row, rp.col, rp.propertyId, value, false);
    }

    /**
     * Stores the expression straight onto the neighbour's cell, creating that cell if needed. No
     * resize is needed because getRelatedBorderPropId only yields coordinates inside the matrix.
     * The neighbour's stored value is left untouched.
     */
    private void setRelatedExpression(RelatedProperty rp, String text)
    {
        if (rp == null)
        {
            return;
        }
        Cell cell = getOrCreateCell(rp.row, rp.col);
        cell.setExpression(rp.propertyId, text);
    }

    /**
     * Deletes one entry from the cell's value map and returns what getValue reported for it
     * beforehand, or null when the cell is absent. It never creates a cell and keeps that
     * property's expression.
     */
    private Object removeValue(int row, int col, short propertyId)
    {
        Object old = null;
        Cell cell = (Cell) matrix.get(row, col);
        if (cell != null)
        {
            old = cell.getValue(propertyId);
            ShortMap map = cell.getValuesMap();
            if (map != null)
            {
                map.remove(propertyId);
            }
        }
        return old;
    }

    /**
     * Pushes this cell's effective border property to the facing neighbour: a non-blank expression
     * is copied as an expression, otherwise the resolved value is copied. getPropertyValue falls
     * back to row 0 and to defaults, so a cell with nothing stored still sends a value, for
     * example CBS_NONE for a border style.
     */
    private void syncBorderProperty(int row, int col, short propertyId)
    {
        RelatedProperty rp = getRelatedBorderPropId(row,
                col, propertyId);
        String s = getPropertyExpression(row, col, propertyId);
        if (s != null && s.trim().length() > 0)
        {
            setRelatedExpression(rp, s);
        }
        else
        {
            setRelatedValue(rp, getPropertyValue(row, col, propertyId));
        }
    }

    public Cell getCell(int row, int col)
    {
        return (Cell) matrix.get(row, col);
    }

    public int getColumn()
    {
        return matrix.getColumn();
    }

    /**
     * The four getMerge parsers read a merge string shaped row1,col1-row2,col2. For "2,3-4,5" this
     * one takes the text between the first ',' (index 1) and the next '-' (index 3), giving 3. If
     * either separator is missing, indexOf returns -1 and substring or parseInt throws.
     */
    public int getMergeColumn1(String mergeStr)
    {
        int pos = mergeStr.indexOf(',', 0);
        int pos1 = mergeStr.indexOf('-', pos + 1);
        return Integer.parseInt(mergeStr.substring(pos + 1, pos1));
    }

    /**
     * Takes everything after the last ','; for "2,3-4,5" that is 5.
     */
    public int getMergeColumn2(String mergeStr)
    {
        int pos = mergeStr.lastIndexOf(',');
        return Integer.parseInt(mergeStr.substring(pos + 1));
    }

    /**
     * Takes the text before the first ','; for "2,3-4,5" that is 2. With no ',' at all,
     * substring(0, -1) throws.
     */
    public int getMergeRow1(String mergeStr)
    {
        int pos = mergeStr.indexOf(',', 0);
        return Integer.parseInt(mergeStr.substring(0, pos));
    }

    /**
     * Takes the text between the first '-' and the following ','; for "2,3-4,5" that is indexes 4
     * to 5, giving 4.
     */
    public int getMergeRow2(String mergeStr)
    {
        int pos = mergeStr.indexOf('-', 0);
        int pos1 = mergeStr.indexOf(',', pos + 1);
        return Integer.parseInt(mergeStr.substring(pos + 1, pos1));
    }

    /**
     * get cell property's expression
     *
     * @param row        int
     * @param col        int
     * @param propertyId short
     * @return String
     */
    public String getPropertyExpression(int row, int col,
                                         short propertyId)
    {
        // Expressions have no row 0 fallback and no default, so the result is null whenever this
        // cell holds none.
        Cell cell = (Cell) matrix.get(row, col);
        if (cell == null)
        {
            return null;
        }
        return cell.getExpression(propertyId);
    }

    /**
     * get cell property's value
     *
     * @param row        int
     * @param col        int
     * @param propertyId short
     * @return Object
     */
    public Object getPropertyValue(int row, int col, short propertyId)
    {
        // Passes isFormatString false, so widths and heights always come back as Integer.
        return getPropertyValue(row, col, propertyId, false);
    }

    /**
     * 获得属性值
     *
     * @param row            int
     * @param col            int
     * @param propertyId     short
     * @param isFormatString boolean
     * @return Object
     */
    public Object getPropertyValue(int row, int col, short propertyId, boolean isFormatString)
    {
        // Stored value first, then the column's row 0 value (below row 0, col > 0), then the
        // default. Unless isFormatString is set, 801 and 901 are
        // narrowed to Integer, so 20.7 becomes 20. A non-Number stored there throws
        // ClassCastException.
        Object value = null;
        Cell cell = (Cell) matrix.get(row, col);
        if (cell != null)
        {
            value = cell.getValue(propertyId);
        }
        if (value == null && row > 0 && col > 0)
        {
            Cell rowCell = (Cell) matrix.get(0, col);
            if (rowCell != null)
            {
                value = rowCell.getValue(propertyId);
            }
        }
        //如果没设置值,则用默认值
        if (value == null)
        {
            value = getDefaultValue(row, col, propertyId);
        }
        if (!isFormatString && value != null)
        {
            if (propertyId == PropertyDefine.GRID_WIDTH || propertyId == PropertyDefine.GRID_HEIGHT)
            {
                value = new Integer(((Number) value).intValue());
            }
        }
        return value;
    }

    /**
     * @param row        int
     * @param col        int
     * @param propertyId short
     * @return RelatedProperty the matching border property of the neighbouring cell, or null
     */
    protected RelatedProperty getRelatedBorderPropId(int row, int col, short propertyId)
    {
        // Maps a border side to the opposite side of the adjacent cell: left to the right side of
        // col - 1, right to the left side of col + 1, top to the bottom of row - 1, and bottom to
        // the top of row + 1. Left and top require index 1 or more after the step, so column 0 and
        // row 0 never receive a mirrored border. Right and bottom stop at the last column or row.
        // Any other property id gives null.
        switch (propertyId)
        {
        case PropertyDefine.GRID_LEFT_BORDER_STYLE:
            return (col > 1) ? new RelatedProperty(row, col - 1,
                    PropertyDefine.GRID_RIGHT_BORDER_STYLE) : null;
        case PropertyDefine.GRID_LEFT_BORDER_WIDTH:
            return (col > 1) ? new RelatedProperty(row, col - 1,
                    PropertyDefine.GRID_RIGHT_BORDER_WIDTH) : null;
        case PropertyDefine.GRID_LEFT_BORDER_COLOR:
            return (col > 1) ? new RelatedProperty(row, col - 1,
                    PropertyDefine.GRID_RIGHT_BORDER_COLOR) : null;
        case PropertyDefine.GRID_RIGHT_BORDER_STYLE:
            return (col < getColumn() - 1) ? new RelatedProperty(row, col + 1,
                    PropertyDefine.GRID_LEFT_BORDER_STYLE) : null;
        case PropertyDefine.GRID_RIGHT_BORDER_WIDTH:
            return (col < getColumn() - 1) ? new RelatedProperty(row, col + 1,
                    PropertyDefine.GRID_LEFT_BORDER_WIDTH) : null;
        case PropertyDefine.GRID_RIGHT_BORDER_COLOR:
            return (col < getColumn() - 1) ? new RelatedProperty(row, col + 1,
                    PropertyDefine.GRID_LEFT_BORDER_COLOR) : null;
        case PropertyDefine.GRID_TOP_BORDER_STYLE:
            return (row > 1) ? new RelatedProperty(row - 1, col,
                    PropertyDefine.GRID_BOTTOM_BORDER_STYLE) : null;
        case PropertyDefine.GRID_TOP_BORDER_WIDTH:
            return (row > 1) ? new RelatedProperty(row - 1, col,
                    PropertyDefine.GRID_BOTTOM_BORDER_WIDTH) : null;
        case PropertyDefine.GRID_TOP_BORDER_COLOR:
            return (row > 1) ? new RelatedProperty(row - 1, col,
                    PropertyDefine.GRID_BOTTOM_BORDER_COLOR) : null;
        case PropertyDefine.GRID_BOTTOM_BORDER_STYLE:
            return (row < getRow() - 1) ? new RelatedProperty(row + 1,
                    col,
                    PropertyDefine.GRID_TOP_BORDER_STYLE) : null;
        case PropertyDefine.GRID_BOTTOM_BORDER_WIDTH:
            return (row < getRow() - 1) ? new RelatedProperty(row + 1,
                    col,
                    PropertyDefine.GRID_TOP_BORDER_WIDTH) : null;
        case PropertyDefine.GRID_BOTTOM_BORDER_COLOR:
            return (row < getRow() - 1) ? new RelatedProperty(row + 1,
                    col,
                    PropertyDefine.GRID_TOP_BORDER_COLOR) : null;
        }
        return null;
    }

    public int getRow()
    {
        return matrix.getRow();
    }

    /**
     * 判断制定单元格是否是合并单元格
     *
     * @param row int
     * @param col int
     * @return boolean
     */
    public boolean isMerge(int row, int col)
    {
        // Reads through getPropertyValue, so below row 0 a merge string stored on row 0 of the
        // same column also counts. A whitespace-only value counts as not merged.
        Object merge = getPropertyValue(row, col, PropertyDefine.GRID_MERGE);
        if (merge != null && merge.toString().trim().length() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * set a cell value
     *
     * @param row  int
     * @param col  int
     * @param cell Cell
     * @return Cell the old value
     */
    public Cell setCell(int row, int col, Cell cell)
    {
        // Rows grow first, then columns, each step keeping the other dimension. For example,
        // setting (5, 6) on a 3 x 4 matrix makes it 6 x 4, then 6 x 7.
        if (row >= getRow())
        {
            matrix.setSize(row + 1, getColumn());
        }
        if (col >= getColumn())
        {
            matrix.setSize(getRow(), col + 1);
        }
        Cell old = getCell(row, col);
        // The previous cell is read before replacement so it can be returned; the given cell is
        // stored as passed.
        matrix.set(row, col, cell);

        //将边框属性值放到与之相关的单元格上
        syncBorderProperty(row, col, PropertyDefine.GRID_LEFT_BORDER_STYLE);
        // All twelve border properties (style, width and colour on four sides) flow outward from
        // the new cell. Even a null or empty cell pushes its resolved values, from row 0 or the
        // defaults, onto its neighbours.
        syncBorderProperty(row, col, PropertyDefine.GRID_LEFT_BORDER_WIDTH);
        syncBorderProperty(row, col, PropertyDefine.GRID_LEFT_BORDER_COLOR);
        syncBorderProperty(row, col, PropertyDefine.GRID_RIGHT_BORDER_STYLE);
        syncBorderProperty(row, col, PropertyDefine.GRID_RIGHT_BORDER_WIDTH);
        syncBorderProperty(row, col, PropertyDefine.GRID_RIGHT_BORDER_COLOR);
        syncBorderProperty(row, col, PropertyDefine.GRID_TOP_BORDER_STYLE);
        syncBorderProperty(row, col, PropertyDefine.GRID_TOP_BORDER_WIDTH);
        syncBorderProperty(row, col, PropertyDefine.GRID_TOP_BORDER_COLOR);
        syncBorderProperty(row, col, PropertyDefine.GRID_BOTTOM_BORDER_STYLE);
        syncBorderProperty(row, col, PropertyDefine.GRID_BOTTOM_BORDER_WIDTH);
        syncBorderProperty(row, col, PropertyDefine.GRID_BOTTOM_BORDER_COLOR);
        return old;
    }

    /**
     * set a cell property's expression
     *
     * @param row        int
     * @param col        int
     * @param propertyId short
     * @param text       String
     * @return Object old expression
     */
    public String setPropertyExpression(int row, int col,
                                        short propertyId,
                                        String text)
    {
        // The neighbour's matching border receives the text exactly as passed, before blank text
        // is turned into null below.
        RelatedProperty rp = getRelatedBorderPropId(row,
                col, propertyId);
        setRelatedExpression(rp, text);
        if (text == null || text.trim().length() <= 0)
        {
            text = null;
        }
        else
        {
            // A non-blank expression on any property other than width or height replaces the
            // stored value, which is cleared without syncing. Width and height keep their value
            // alongside the expression.
            if (propertyId != PropertyDefine.GRID_WIDTH &&
                    propertyId != PropertyDefine.GRID_HEIGHT)
            {
                setPropertyValue(row, col, propertyId, null, false);
            }
        }
        // A cell is created here even when the expression is only being cleared.
        Cell cell = getOrCreateCell(row, col);
        return cell.setExpression(propertyId, text);
    }

    /**
     * set a cell property's value
     *
     * @param row        int
     * @param col        int
     * @param propertyId short
     * @param value      Object
     * @return Object old value
     */
    public Object setPropertyValue(int row, int col, short propertyId,
                                   Object value)
    {
        return setPropertyValue(row, col, propertyId, value, true);
    }

    /**
     * Sets or clears one property and returns the previous stored value. When sync is true, a
     * border property is first copied to the neighbour; that neighbour write passes false.
     */
    public Object setPropertyValue(int row, int col, short propertyId, Object value,
                                   boolean sync)
    {
        if (row >= getRow())
        {
            matrix.setSize(row + 1, getColumn());
        }
        if (col >= getColumn())
        {
            matrix.setSize(getRow(), col + 1);
        }
        if (sync)
        {
            RelatedProperty rp = getRelatedBorderPropId(row, col, propertyId);
            setRelatedValue(rp, value);
        }
        //删除
        if (value == null)
        {
            // A null value clears both the value and the expression but never creates a cell,
            // although the matrix may already have been grown above.
            Cell cell = getCell(row, col);
            if (cell != null)
            {
                cell.setExpression(propertyId, null);
                return cell.setValue(propertyId, null);
            }
            return null;
        }
        Cell cell = getOrCreateCell(row, col);
        //设置的不是列宽或行高,则清除对应的表达式
        if (propertyId != PropertyDefine.GRID_WIDTH &&
                propertyId != PropertyDefine.GRID_HEIGHT)
        {
            cell.setExpression(propertyId, null);
        }
        //第0行的值作为整列的值,清除该列其他行的值
        if (row == 0 && col > 0)
        {
            // Every lower row loses the property, even one that held a different value. Absent
            // cells are skipped without being created, and column 0 never takes this path.
            for (int i = 1; i < this.getRow(); i++)
            {
                removeValue(i, col, propertyId);
            }
            return cell.setValue(propertyId, value);
        }
        //如果与第0行的值相同,则删除本格的值,使用第0行的值
        if (row > 0 && col > 0)
        {
            // Equality is tested only for String, Integer, Float and Boolean values, by content; a
            // value of any other type is always stored. For example, if row 0 holds Integer 5,
            // setting Integer 5 at (3, 2) deletes the cell's own entry and returns its prior
            // value, so reads fall back to row 0. The cell created above stays in place.
            Object o = null;
            Cell rowCell = this.getCell(0, col);
            if (rowCell != null)
            {
                o = rowCell.getValue(propertyId);
            }
            boolean same = false;
            if (o != null)
            {
                if (value instanceof String)
                {
                    same = value.toString().equals(o.toString());
                }
                else if (value instanceof Integer)
                {
                    same = ( (Integer) value).intValue() == ( (Integer) o).intValue();
                }
                else if (value instanceof Float)
                {
                    same = ( (Float) value).floatValue() == ( (Float) o).floatValue();
                }
                else if (value instanceof Boolean)
                {
                    same = ( (Boolean) value).booleanValue() == ( (Boolean) o).booleanValue();
                }
            }
            if (same)
            {
                return removeValue(row, col, propertyId);
            }
            else
            {
                return cell.setValue(propertyId, value);
            }

        }
        // Column 0 cells, including the corner (0, 0), store the value directly with no row 0
        // comparison.
        return cell.setValue(propertyId, value);
    }

    /**
     * Coordinates and property id of a neighbour's border side, as produced by
     * getRelatedBorderPropId. The fields are public and set once in the constructor; as a
     * non-static inner class, each instance belongs to an owning table.
     */
    protected class RelatedProperty
    {
        public int row;
        public int col;
        public short propertyId;

        public RelatedProperty(int row_, int col_,
                               short propertyId_)
        {
            row = row_;
            col = col_;
            propertyId = propertyId_;
        }


    }

}
