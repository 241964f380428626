/*
 * Keeps a grid of report cells consistent when a row or column is inserted: merged regions,
 * neighbouring border values, header type values and textual cell references all follow the new
 * layout. insertRow and insertColumn grow the matrix first. They then re-merge regions through a
 * Parser built on the grown grid and reapply borders on the cells beside the insert. When
 * needAdjust is set, they also copy the row or column type and walk every cell's value and
 * expression maps, rewriting references. A reference reported as deleted is prefixed "#REF!" and
 * recorded in relativeFixes; getRelativeFreeze exposes that list, and relativeRelease strips the
 * mark again per key.
 */
package cn.com.selmenex.report.cell;

import cn.com.selmenex.util.ExpString;
import cn.com.selmenex.util.ShortMap;

import java.io.Serializable;
import java.util.Vector;

public class CellSet extends BaseCellSet implements Cloneable, Serializable {

    /**
     * Keys listed here are read and written as property values by getProperty and
     * setPropertyOrExpression; every other key goes through the expression accessors.
     */
    private static short[] VALUE_PROPERTY_KEYS = {PropertyDefine.GRID_TOP_HEAD, PropertyDefine.GRID_LEFT_HEAD, PropertyDefine.GRID_UPDATE, PropertyDefine.GRID_VALIDITY, PropertyDefine.GRID_AUTOCALC, PropertyDefine.GRID_UPDATE_REF, PropertyDefine.GRID_VALIDITY_REF, PropertyDefine.GRID_AUTOCALC_REF};

    //是否需要调整参照表达式
    private boolean needAdjust = true;

    //关联冻结
    private Vector relativeFixes;


    /**
     * Only the matrix is built here; needAdjust starts true and relativeFixes starts null, so the
     * first insert already adjusts references.
     */
    public CellSet(int rows, int cols) {
        matrix = new CellMatrix(rows, cols);
    }


    /**
     * Characters that end a token while expressions are scanned for cell addresses; '.', letters
     * and digits are not delimiters, so a name such as "B3.x" stays one token, and quotes are
     * handled before this check.
     */
    private boolean isDelimiter(char c) { //其他分隔符
        return Character.isWhitespace(c) || c == '+' || c == '-' || c == '*' || c == '/'
                || c == '=' || c == '&' || c == '|'
                || c == '!' || c == ':'
                || c == '>' || c == '<' || c == '(' || c == ')' || c == '['
                || c == ']' || c == '{' || c == '}' || c == ',' || c == ';';
    }

    /**
     * A row insert passes dc = -1, so column positions are left alone and rows at or after the
     * inserted index move down by one.
     */
    private void adjustAfterRowInsert(int row) {
        adjustReferences(row, -1, 1, 0);
    }

    /**
     * 刷新单元格属性
     * @param row 行号
     * @param col 列号
     * @param type  1==插入列的后一列，2==插入列的前一列，3==插入行的后一行，4==插入行的前一行
     */
    private void refreshCellProperties(int row,int col,int type){
          // For the chosen side, each of style, width and color that is non-null on the cell is
          // read and set again on the same cell; a null cell or a type outside 1 to 4 changes
          // nothing.
          Cell cell = (Cell)matrix.get(row,col);
          if(cell == null) return;
          switch (type){
              case 1:
                  int key = PropertyDefine.GRID_LEFT_BORDER_STYLE;
                  Object value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_LEFT_BORDER_WIDTH;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_LEFT_BORDER_COLOR;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  break;
              case 2:
                  key = PropertyDefine.GRID_RIGHT_BORDER_STYLE;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_RIGHT_BORDER_WIDTH;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_RIGHT_BORDER_COLOR;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  break;
              case 3:
                  key = PropertyDefine.GRID_TOP_BORDER_STYLE;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_TOP_BORDER_WIDTH;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_TOP_BORDER_COLOR;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  break;
              case 4:
                  key = PropertyDefine.GRID_BOTTOM_BORDER_STYLE;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_BOTTOM_BORDER_WIDTH;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  key = PropertyDefine.GRID_BOTTOM_BORDER_COLOR;
                  value = cell.getValue((short) key);
                  if (value != null) {
                      cell.setValue((short) key, value);
                  }
                  break;
          }
    }

    /**
     * 调整表达式引用，当相关单元格增加行或列时调用
     *
     * @param dr  增加行的位置
     * @param dc  增加列的位置
     * @param nr  行的增量
     * @param nc  列的增量
     */
    private void adjustReferences(int dr, int dc, int nr, int nc) {
        // Clearing the list first means getRelativeFreeze reports only cells marked during this
        // adjustment, or null when none were marked.
        relativeFixes = null;
        for (int row = 0; row < matrix.getRow(); row++) {
            int offset = 0;
            for (int column = 0; column < matrix.getColumn(); column++) {
                // Every cell of the grown matrix is visited, including row 0 and column 0.
                adjustCellReferences(row, column, dr, dc, nr, nc);
            }
        }
    }

    /**
     *  调整单元格表达式引用
     * @param row          引用单元格所在行
     * @param column       引用单元格所在列
     * @param dr           新增行
     * @param dc           新增列
     * @param nr           新增行数
     * @param nc           新增列数
     */
    private void adjustCellReferences(int row, int column, int dr, int dc, int nr, int nc) {
        Cell cell = (Cell) matrix.get(row, column);
        if (cell == null)
            return;
        //处理单元格属性
        ShortMap map = cell.getValuesMap();
        // Both maps are rewritten, since a reference can sit in a plain value as well as in an
        // expression.
        adjustMapReferences(map, row, column, dr, dc, nr, nc);
        //处理单元格表达式
        map = cell.getExpressionsMap();
        adjustMapReferences(map, row, column, dr, dc, nr, nc);
    }


    private void setPropertyOrExpression(int row,int column, short key, String val){
        // Routing through isValueProperty keeps each write in the same map that getProperty reads
        // from.
        if (isValueProperty(key)){
            setPropertyValue(row, column, key, val);
        } else {
            setPropertyExpression(row, column, key, val);
        }
    }

    private void adjustMapReferences(ShortMap map, int row, int column, int dr, int dc, int nr, int nc) {
        if (map == null)
            return;
        for (int i = 0; i < map.size(); i++) {
            short key = map.getKey(i);
            // These keys hold a bare row number or letters rather than an expression; blank values
            // and values already marked "#REF!" are skipped.
            if (key == PropertyDefine.GRID_UPDATE_REF || key == PropertyDefine.GRID_VALIDITY_REF || key == PropertyDefine.GRID_AUTOCALC_REF) { //行号引用处理
                String v = (String) map.getValue(i);
                if (v == null || v.trim().length() == 0) {
                    continue;
                }
                v = v.trim();
                if (v.startsWith("#REF!")) {
                    continue;
                }
                boolean removed = false;
                try {
                    // Example: inserting at row 4 (dr 4, nr 1) turns "6" into "7" and "4" into
                    // "5", while "2" is written back as "2". A column insert has dr -1 and leaves
                    // the value alone, which also skips the expression scan below.
                    int refRow = Integer.parseInt(v);
                    if (dr < 0) {
                        continue;
                    }
                    if (dr < refRow) {
                        refRow += nr;
                    } else if (dr == refRow) {
                        if (nr > 0) {
                            refRow += nr;
                        } else {
                            // Only a non-positive count at exactly the referenced row marks the
                            // value: "#REF!" is prefixed to the old text and the cell and key are
                            // recorded.
                            removed = true;
                        }
                    }
                    if (removed) {
                        if (relativeFixes == null) {
                            relativeFixes = new Vector();
                        }
                        relativeFixes.add(new RelativeFix(row, column, key));
                        setPropertyOrExpression(row,column,key,"#REF!" + v);
                        continue;
                    }
                    setPropertyOrExpression(row,column,key,String.valueOf(refRow));
                    continue;
                } catch (Exception e) {
                }

                // Non-numeric text reaches here. Letter-only text is skipped when dc < 0; every
                // other non-numeric value continues into the expression scan below.
                if (isLetters(v)) { //列号引用处理
                    if (dc < 0) {
                        continue;
                    }
                    setPropertyValue(row, column, key, v + "0");
                }
            }
            //处理属性表达式
            String val = (String)getProperty(row,column,key);
            // Values already marked "#REF!" or "#ERR!" are not rescanned, so a later insert does
            // not shift a marked reference again.
            if ( val != null && val.trim().length() != 0 &&
                 (!val.startsWith("#REF!")) && (!val.startsWith("#ERR!"))) {

                // newexp stays null until the first cell address is found, so text without
                // addresses is never rewritten; when it is created, everything before that address
                // is copied in at once.
                StringBuffer newexp = null;
                int n = val.length();
                boolean marked = false;
                int pos = 0;
                while (pos < n) {
                    char c = val.charAt(pos);
                    if (c == '\'' || c == '"') {
                        // Quoted text is copied whole, so an address inside a string literal is
                        // not adjusted; an unterminated quote marks the value "#ERR!" and stops
                        // the scan.
                        int quoteEnd = ExpString.scanQuotation(val, pos, '\\');
                        if (quoteEnd < 0) {
                            setPropertyOrExpression(row,column,key,"#ERR!" + val);
                            marked = true;
                            break;
                        }
                        if (newexp != null) {
                            newexp.append(val.substring(pos, quoteEnd + 1));
                        }
                        pos = quoteEnd + 1;
                        continue;
                    }
                    if (isDelimiter(c)) {
                        if (newexp != null) {
                            newexp.append(c);
                        }
                        pos++;
                        continue;
                    }
                    // A token runs to the next delimiter and its name part stops at the first '.'.
                    // In "B3.x" only "B3" is tested, and isCellAddress rejects it because a '.'
                    // follows.
                    int tokenEnd = indexOfDelimiter(val, pos);
                    int nameEnd;
                    for (nameEnd = pos; nameEnd < tokenEnd && val.charAt(nameEnd) != '.'; nameEnd++) {

                    }
                    if (isCellAddress(val, pos, nameEnd)) {
                        if (newexp == null) {
                            newexp = new StringBuffer(64);
                            newexp.append(val.substring(0, pos));
                        }
                        // A false return means the referenced row or column was reported deleted.
                        // The whole original value is then prefixed "#REF!" and recorded, and the
                        // partial rewrite is dropped.
                        if (!appendAdjustedReference(val, pos, nameEnd, dr, dc, nc, nr, newexp)) {
                            if (relativeFixes == null) {
                                relativeFixes = new Vector();
                            }
                            relativeFixes.add(new RelativeFix(row, column, key));
                            setPropertyOrExpression(row,column,key,"#REF!" + val);
                            marked = true;
                            break;
                        }
                    } else if (newexp != null) {
                        newexp.append(val.substring(pos, nameEnd));
                    }
                    // Whatever follows the '.' in the token is copied unchanged.
                    if (nameEnd < tokenEnd && newexp != null) {
                        newexp.append(val.substring(nameEnd, tokenEnd));
                    }
                    pos = tokenEnd;
                }
                if (!marked && newexp != null) {
                    setPropertyOrExpression(row,column,key,newexp.toString());
                }
            }
        }
    }

    /**
     * An empty string counts as letters, but blank values are filtered out before this is called.
     */
    private boolean isLetters(String s) {
        int l = s.length();
        for (int i = 0; i < l; i++) {
            if (!Character.isLetter(s.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * 返回字符串从指定位置起第一个分隔符的索引，没有则返回字符串长度
     */
    private int indexOfDelimiter(String s, int pos) {
        int l = s.length();
        for (; pos < l && !isDelimiter(s.charAt(pos)); pos++) ;
        return pos;
    }


    /**
     * 判断指定的字符串是否为单元格地址
     *
     * @return 是返回true，否则返回false
     */
    private final boolean isCellAddress(String s, int start, int end) {
        // Letters build a column number where A is 1, Z is 26 and AA is 27, then digits build the
        // row; each must stay below getColumn() and getRow(). Example on a 10 by 10 set: "B3"
        // gives column 2 and row 3 and passes, while "K1" gives column 11 and fails.
        int pos = start;
        int col = 0;
        for (; pos < end; pos++) {
            char c = s.charAt(pos);
            if (c >= 'A' && c <= 'Z') {
                col = ((col * 26) + (c - 'A')) + 1;
                if (col >= getColumn()) {
                    return false;
                }
            } else if (c >= 'a' && c <= 'z') {
                col = ((col * 26) + (c - 'a')) + 1;
                if (col >= getColumn()) {
                    return false;
                }
            } else {
                break;
            }
        }
        // At least one letter and at least one digit are required, so "B" or "3" alone is not an
        // address.
        if (pos == start || pos == end || col >= getColumn()) {
            return false;
        }
        int row = 0;
        for (; pos < end; pos++) {
            char c = s.charAt(pos);
            if (!Character.isDigit(c)) {
                break;
            }
            // Subtracting 48 turns the digit character into its numeric value.
            row = ((row * 10) + c) - 48;
            if (row >= getRow()) {
                return false;
            }
        }
        if (pos != end || row >= getRow()) {
            return false;
        }
        // A '.' after the address, even past whitespace, makes the text not count as a cell
        // address.
        for (; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if (!Character.isWhitespace(c)) {
                return c != '.';
            }
        }
        return true;
    }

    /**
     * 调整后添加引用
     *
     * @return 引用的行或列被删除时返回false
     */
    private boolean appendAdjustedReference(String exp, int start, int end, int dr, int dc, int nc, int nr, StringBuffer out) {
        // The reference text is parsed into a Position, shifted and re-emitted. Example: a column
        // insert at dc with nc 1 raises the column of any reference at or after dc by one and
        // leaves rows alone, since dr is -1.
        String cellexp = exp.substring(start, end);
        Position pos = new Position(cellexp);
        // A count of -1 on exactly the referenced column, or below on the referenced row, means
        // that line is gone, so the caller marks the reference.
        if (dc != -1) {
            if (nc == -1) {
                if (pos.getColumn() == dc) {
                    return false;
                }
            }
            if (pos.getColumn() >= dc) {
                pos.addColumn(nc);
            }
        }
        if (dr != -1) {
            if (nr == -1) {
                if (pos.getRow() == dr) {
                    return false;
                }
            }
            if (pos.getRow() >= dr) {
                pos.addRow(nr);
            }
        }
        // With both positions at -1, the reference is moved by the counts unconditionally.
        if (dr == -1 && dc == -1) {
            pos.addCol(nc);
            pos.addRow(nr);
        }
        // If the shift pushes the reference outside the grid, the original text is kept instead of
        // the shifted one.
        if (pos.getRow() >= getRow() || pos.getColumn() >= getColumn()) {
            out.append(cellexp);
        } else {
            out.append(pos.toExcelNotation());
        }
        return true;
    }

    private void adjustAfterColumnInsert(int col) {
        // A column insert passes dr = -1, so rows are untouched.
        adjustReferences(-1, col, 0, 1);
    }    private boolean isValueProperty(int proKey) {
        for (int i = 0; i < VALUE_PROPERTY_KEYS.length; i++) {
            if (proKey == VALUE_PROPERTY_KEYS[i]) {
                return true;
            }
        }
        return false;
    }

    private Object getProperty(int row, int column, short proKey) {
        if (isValueProperty(proKey)) {
            return getPropertyValue(row, column, proKey);
        } else {
            return getPropertyExpression(row, column, proKey);

        }
    }
    public Object clone() {
        // The copy gets a clone of each non-null cell at the same position. needAdjust and
        // relativeFixes are not carried over, so the copy starts with needAdjust true and no
        // recorded fixes.
        int rows = matrix.getRow();
        int cols = matrix.getColumn();
        BaseCellSet copy = new CellSet(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                Cell cell = getCell(i, j);
                if (cell != null) {
                    Cell cellCopy = (Cell) cell.clone();
                    copy.matrix.set(i, j, cellCopy);
                }
            }
        }
        return copy;
    }

    public Vector getRelativeFreeze() {
        // Returns the field itself, holding RelativeFix entries of row, column and key from the
        // latest adjustReferences run; it is null if nothing was marked.
        return relativeFixes;
    }

    //插入列
    public void insertColumn(int col) {
        // A negative index or one past the end appends after the last column instead; an index
        // equal to getColumn() is accepted and also appends.
        if (col > getColumn() || col < 0) {
            insertColumn(getColumn());
            return;
        }

        // The matrix grows first, so the Parser and the counts below already see the new column;
        // cols is the new count.
        matrix.insertColumn(col);
        Parser parser = new Parser(this);
        int rows = getRow();
        int cols = getColumn();
        int lastCol = col-1; //插入位置的前一列
        int i;
        int j;

        //先处理被插入列前的被合并区域
        if (col != cols - 1) {
            // Regions crossing the new column are found through column col + 1, where the former
            // column col now sits. A region starting left of col is widened by one, and i jumps to
            // its last row.
            int nextCol = col + 1;
            for (i = 1; i < rows; i++) {
               if (parser.isMerged(i, nextCol)) {
                    int startRow = parser.getMergedStartRow(i, nextCol);
                    int endRow = parser.getMergedEndRow(i, nextCol);
                    int startCol = parser.getMergedStartCol(i, nextCol);
                    int endCol = parser.getMergedEndCol(i, nextCol);
                    if (startCol < col)
                        mergeRegion(startRow, endRow, startCol, endCol+1);
                    i = endRow;
                }
            }
            //再处理被插入列后的被合并区域
            for (j = nextCol; j < cols; j++) {
                // Each region whose first cell lies right of the new column is rewritten one
                // column further right on every cell it covers.
                for (i = 1; i < rows; i++) {
                    if (parser.isMergedFirstCell(i,j)) {
                        mergeRegion(parser.getMergedStartRow(i,j),parser.getMergedEndRow(i,j),
                               parser.getMergedStartCol(i,j)+1,parser.getMergedEndCol(i,j)+1);
                    }
                }
            }
        }

        // As in the merge loops, row 0 is skipped. Neighbours on each side get their border values
        // reapplied only when they lie inside the grid's inner columns.
        if (col > 1){
            for (i = 1; i < rows; i++) {
                refreshCellProperties(i, col-1, 2);
            }
        }
        if (col < cols - 1){
            for (i = 1; i < rows; i++) {
                refreshCellProperties(i, col+1, 1);
            }
        }
        

        // 使行首单元格原有的表达式复制到插入列的起始位置
        if (needAdjust) {
            // The new column takes GRID_COL_TYPE from row 0 of the column to its right, or from
            // the column to its left when it is last. Example with 6 columns after the insert: col
            // 5 copies from column 4, col 2 from column 3.
            int srcCol = col + 1;
            if (col == cols - 1) {
                srcCol = col - 1;
            }
            Object oldexp = getPropertyValue(0, srcCol, PropertyDefine.GRID_COL_TYPE);
            setPropertyValue(0, col, PropertyDefine.GRID_COL_TYPE, oldexp);
            adjustAfterColumnInsert(col);
        }
    }


    /**
     *  插入行
     * @param row 指定位置行号
     */
    public void insertRow(int row){
        // A negative index or one past the end appends after the last row, as insertColumn does
        // for columns.
        if (row > getRow() || row < 0){
            insertRow(getRow());
            return;
        }

        matrix.insertRow(row);
        Parser parser = new Parser(this);
        int rows = getRow();
        int cols = getColumn();
        int lastRow = row-1; //插入位置的前一行
        int i,j;

        //先处理被插入行前的被合并区域
        if (row != rows - 1) {
            // Same scheme as insertColumn, along rows: regions crossing the new row are seen
            // through row + 1 and widened downwards when they start above it, and j jumps to their
            // last column.
            int nextRow = row + 1;
            for (j = 1; j < cols; j++) {
               if (parser.isMerged(nextRow,j)) {
                    int startRow = parser.getMergedStartRow(nextRow, j);
                    int endRow = parser.getMergedEndRow(nextRow, j);
                    int startCol = parser.getMergedStartCol(nextRow, j);
                    int endCol = parser.getMergedEndCol(nextRow, j);
                    if (startRow < row)
                        mergeRegion(startRow, endRow+1, startCol, endCol);
                    j = endCol;
                }
            }

            //再处理被插入行后的被合并区域
            for (i = nextRow; i < rows; i++) {
                // Regions whose first cell lies below the new row move down by one.
                for (j = 1; j < cols; j++) {
                   if (parser.isMergedFirstCell(i,j)) {
                       mergeRegion(parser.getMergedStartRow(i,j)+1,parser.getMergedEndRow(i,j)+1,
                               parser.getMergedStartCol(i,j),parser.getMergedEndCol(i,j));
                   }
                }
            }
        }

        if (row > 1){
            for (j = 1; j < cols; j++) {
                refreshCellProperties(row - 1, j, 4);
            }
        }
        if (row < rows - 1){
            for (j = 1; j < cols; j++) {
                refreshCellProperties(row + 1, j, 3);
            }
        }

        // 使列首单元格原有的表达式复制到插入行的起始位置
        if (needAdjust) {
            // The row type comes from column 0 of the row below, or from the row above when the
            // new row is last.
            int srcRow = row + 1;
            if (row == rows - 1) {
                srcRow = row - 1;
            }
            Object oldexp = getPropertyValue(srcRow, 0, PropertyDefine.GRID_ROW_TYPE);
            setPropertyValue(row, 0, PropertyDefine.GRID_ROW_TYPE, oldexp);
            adjustAfterRowInsert(row);
        }
    }

    public boolean isNewInputVersion(){
        // A missing flag at cell (0,0) counts as false.
        Boolean b = (Boolean) getPropertyValue(0,0, PropertyDefine.NEW_INPUT_VERSION);
        if(b == null) return false;
        return b.booleanValue();
    }

    public void mergeRegion(int startRow, int endRow, int startCol, int endCol){
        // The merge text has the form "startRow,startCol-endRow,endCol" and is written to every
        // cell of the inclusive rectangle; example: mergeRegion(2, 3, 1, 4) writes "2,1-3,4" to
        // eight cells.
        StringBuffer buffer = new StringBuffer();
        buffer.append(startRow);
        buffer.append(",");
        buffer.append(startCol);
        buffer.append("-");
        buffer.append(endRow);
        buffer.append(",");
        buffer.append(endCol);
        String merger = buffer.toString();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                setPropertyValue(i, j, PropertyDefine.GRID_MERGE, merger);
            }
        }
    }

    public void relativeRelease(int row, int column, short proKey){
        // Drops the five-character "#REF!" prefix, which gives back the exact text the value had
        // before it was marked; null or unmarked values are left alone.
        String val = (String)getProperty(row, column, proKey);
        if((val != null) && val.startsWith("#REF!")){
            setPropertyOrExpression(row,column, proKey, val.substring(5));
        }
    }

    /**
     * 设置插入行、列时是否进行调整
     *
     */
    public void setNeedAdjust(boolean needAdjust){
        // With false, inserts still grow the grid, re-merge regions and reapply borders, but skip
        // copying the row or column type and all reference rewriting.
        this.needAdjust = needAdjust;
    }
}
