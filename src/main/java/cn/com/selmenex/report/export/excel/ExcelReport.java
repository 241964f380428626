/*
 * Turns a report CellSet into an HSSF (Excel 97) workbook and writes it to a stream. The
 * constructors split the report into per-page CellSets through PageBuilder and keep them in a
 * list. out() then runs createWorkbook, which gives each page its own sheet. createAPage fills
 * each sheet cell by cell and sets zoom, paper and margins. Print area, repeating headers and an
 * extra trailing row are then set per sheet. Fonts, styles, formats and colour caches are created
 * once per createWorkbook call and passed to every ExcelCell on every sheet, so they are shared
 * workbook-wide.
 */
package cn.com.selmenex.report.export.excel;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Field;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.export.PageBuilder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

public class ExcelReport
{

    /**
     * Target workbook; every sheet, style and picture is added to this one instance.
     */
    private HSSFWorkbook wb;

    /**
     * Splits the source CellSet into pages; only read by initPages.
     */
    private PageBuilder pb;

    /**
     * One CellSet per output page, filled by initPages (PageBuilder's 1-based pages stored
     * 0-based) and then by addPage.
     */
    private ArrayList pages = new ArrayList();

    private int picIndex = 1;

    /**
     * Sheet zoom percentage; any value of zero or below, including the initial -1, makes
     * createAPage use 100.
     */
    private int dispRatio = -1;

    /** The sheets' password given to the constructor; a password in the report's own properties comes first. */
    private String pwd = "";

    public ExcelReport()
    {
        wb = new HSSFWorkbook();
    }

    public ExcelReport(CellSet cs, int pageWidth, int pageHeight, int columns)
            throws Exception
    {
        this(cs, pageWidth, pageHeight, columns, "");
    }

    /**
     * Builds the workbook and fills the page list at once, so the source CellSet is only needed
     * during construction.
     */
    public ExcelReport(CellSet cs, int pageWidth, int pageHeight, int columns,
            String pwd) throws Exception
    {
        wb = new HSSFWorkbook();
        this.pwd = pwd;
        // Above the row limit the report is forced to row paging with 65500 rows per page, keeping
        // every page under HSSF's 65536-row cap regardless of the report's own pager settings.
        if (cs.getRow() > 65536)
        {// HSSF 的行数上限为 65536，超出时临时改为按行分页
            // setPropertyValue returns the previous value, which is kept so the caller's CellSet
            // can be restored afterwards.
            Object oldStyle = cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAGER_STYLE,
                    PropertyDefine.CPS_ROWS);
            Object oldRows = cs.setPropertyValue(0, 0,
                    PropertyDefine.GRID_ROWS_PER_PAGE, new Integer(65500));
            // Page height is passed as 0 here because paging is driven by the forced rows-per-page
            // property instead.
            pb = new PageBuilder(cs, pageWidth, 0, columns);
            // Restoring only after PageBuilder is built matters: restoring earlier would let the
            // builder see the original settings.
            cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAGER_STYLE, oldStyle); // 还原原有属性到cs
            cs.setPropertyValue(0, 0, PropertyDefine.GRID_ROWS_PER_PAGE, oldRows);
        }
        else
            pb = new PageBuilder(cs, pageWidth, pageHeight, columns);
        initPages();
    }

    public ExcelReport(CellSet cs) throws Exception
    {
        this(cs, 0, 0, 0);
    }

    public ExcelReport(CellSet cs, int pageWidth) throws Exception
    {
        this(cs, pageWidth, 0, 0);
    }

    public ExcelReport(CellSet cs, int pageWidth, int pageHeight)
            throws Exception
    {
        this(cs, pageWidth, pageHeight, 0);
    }

    public void setDispRatio(int ratio)
    {
        dispRatio = ratio;
    }

    /**
     * Requires at least one page, since the pager style is read from page 0; an empty list makes
     * pages.get(0) throw. Pager styles other than paper or row paging create no sheets.
     */
    public void createWorkbook() throws Exception
    {
        Hashtable colorMap = new Hashtable();
        Hashtable indexHash = HSSFColor.getIndexHash();
        Hashtable formats = new Hashtable();
        ArrayList fonts = new ArrayList();
        ArrayList styles = new ArrayList();
        // Only the first page's settings decide how all pages are laid out.
        Parser parser = new Parser((CellSet) pages.get(0));
        int pagerStyle = parser.getPagerStyle();
        // 分页模式
        if (pagerStyle == PropertyDefine.CPS_PAPER)
        {
            // Paper paging: page N of the list becomes sheet "page N+1", drawn from row 0, column
            // 0.
            for (int page = 0; page < pages.size(); page++)
            {
                HSSFSheet sheet = wb.createSheet("page " + (page + 1));
                CellSet cellset = (CellSet) pages.get(page);
                int[] rowCols = createAPage(sheet, cellset, fonts, styles,
                        (short) 0, (short) 0, formats, colorMap, indexHash);
                // The sheet index passed equals the page index because sheets are created in list
                // order with none skipped.
                setRepeatRowsCols(wb, page, cellset);
                // setUserUnitName always returns true, so the print area always grows by one row
                // to include the row it appends.
                if (setUserUnitName(sheet, rowCols[0] + 1))
                    rowCols[0]++;
                // Print area spans columns 0..last column and rows 0..last row as returned by
                // createAPage.
                wb.setPrintArea(page, 0, rowCols[1], 0, rowCols[0]);
            }
        }
        else if (pagerStyle == PropertyDefine.CPS_ROWS)
        {
            // With a 1 x 1 layout each sheet holds exactly one page, so pageCount equals
            // pages.size(); e.g. 7 pages give ceil(7.0 / 1) = 7 sheets.
            int layoutRow = 1;
            int layoutCol = 1;
            int layoutIndex = parser.getLayoutIndex();
            // 计算应当生成的页数
            int pageCount = (int) Math.ceil(pages.size() * 1.0
                    / (layoutRow * layoutCol));
            // 得到每页上横向循环内容的最大行数和纵向循环内容最大列数
            for (int page = 0; page < pageCount; page++)
            {
                int thisPageRows = -1;
                int thisPageCols = -1;
                HSSFSheet sheet = wb.createSheet("page " + (page + 1));
                // Index of the first page placed on this sheet; with the 1 x 1 layout, sheet 3
                // takes page 3.
                int startPage = page * layoutRow * layoutCol;
                CellSet[] css = new CellSet[layoutRow * layoutCol];
                for (int i = 0; i < css.length; i++)
                {
                    CellSet cs = null;
                    try
                    {
                        // Running past the end of the list throws, which ends filling; remaining
                        // slots stay null and are skipped when drawing.
                        cs = (CellSet) pages.get(startPage + i);
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                    css[i] = cs;
                }
                // Largest visible row and column counts among this sheet's pages; they set the
                // offset of later layout slots, one blank row or column apart.
                short areaRows = lookupMaxRows(css);
                short areaCols = lookupMaxCols(css);

                short firstRow = 0;
                for (int slotRow = 1; slotRow <= layoutRow; slotRow++)// 排版行
                {
                    if (slotRow > 1)
                    {
                        firstRow = (short) (firstRow + areaRows + 1);
                    }
                    short firstCol = 0;
                    for (int slotCol = 1; slotCol <= layoutCol; slotCol++)// 排版列
                    {
                        if (slotCol > 1)
                        {
                            firstCol = (short) (firstCol + areaCols + 1);
                        }
                        int index = 0;
                        // Chooses row-major or column-major slot order; any other layout index
                        // falls back to slot 0.
                        if (layoutIndex == PropertyDefine.CPLI_ROW)
                            index = (slotRow - 1) * layoutCol + (slotCol - 1);
                        else if (layoutIndex == PropertyDefine.CPLI_COL)
                        {
                            index = (slotCol - 1) * layoutRow + (slotRow - 1);
                        }
                        if (css[index] != null)
                        {
                            int[] rowCols = createAPage(sheet, css[index],
                                    fonts, styles, firstRow, firstCol, formats,
                                    colorMap, indexHash);
                            if (rowCols[0] > thisPageRows)
                                thisPageRows = rowCols[0];
                            if (rowCols[1] > thisPageCols)
                                thisPageCols = rowCols[1];
                        }
                    }
                }
                // Sheet index equals page here too, since one sheet is created per loop pass.
                if (setUserUnitName(sheet, thisPageRows + 1))
                    thisPageRows++;
                wb.setPrintArea(page, 0, thisPageCols, 0, thisPageRows);
            }
        }
    }

    /**
     * @param sheet EXCEL对像的一页
     * @param cellset 一页的数据，每页一个CELLSET;
     * @param fonts 与CELLSET同页的字体集合（ExcelCell）
     * @param styles 与CELLSET同页的风格集合（ExcelCell）
     * @param firstRow 绘图起始行
     * @param firstCol 绘图起始列
     * @param formats 缓存格式(String->Integer)
     * @param colorMap 缓存风格中的颜色
     * @param indexHash 缓冲颜色索引
     */
    private int[] createAPage(HSSFSheet sheet, CellSet cellset,
            ArrayList fonts, ArrayList styles, short firstRow, short firstCol,
            Hashtable formats, Hashtable colorMap, Hashtable indexHash)
    {
        HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
        // 设置密码
        String password = (String) cellset.getPropertyValue(0, 0,
                PropertyDefine.GRID_EXCEL_PASSWORD);
        // The report's own password wins; the constructor password is used only when the report
        // has none, and no protection is set when both are empty.
        if (password == null || password.length() == 0)
            password = pwd;
        if (password != null && password.length() > 0)
            sheet.protectSheet(password);

        ExcelCell cell = null;
        Parser parser = new Parser(cellset);
        int rowCount = parser.getRowCount();
        int colCount = parser.getColCount();
        // Row 0 and column 0 of the CellSet are never written; body rows run from 1, or from just
        // after the page header, to the last row or just before the page footer.
        int startRow = 1;
        int endRow = rowCount - 1;
        Field pageHeader = parser.getPageHeader();
        Field pageFooter = parser.getPageFooter();
        if (pageHeader != null)
            startRow = pageHeader.getEndRow() + 1;
        if (pageFooter != null)
            endRow = pageFooter.getStartRow() - 1;
        // 写入列宽
        short currCol = firstCol;
        for (int col = 1; col < colCount; col++)
        {
            short colWidth = (short) parser.getColWidth(col);
            // Report width to HSSF units: e.g. width 100 gives 100 * 46.44 * 0.8 = 3715.2,
            // truncated to 3715. Hidden columns get width 0 but still take a sheet column.
            colWidth = (short) ((colWidth * 46.44) * 0.8);
            if (!parser.isColVisible(col))
                colWidth = 0;
            sheet.setColumnWidth(currCol++, colWidth);
        }
        // 创建行列
        int currRow = firstRow;
        for (int row = startRow; row <= endRow; row++)
        {
            HSSFRow hssfRow = sheet.createRow(currRow);
            short rowHeight = (short) parser.getRowHeight(row);
            // Report height to HSSF units: e.g. height 20 gives 20 * 20.64 * 0.75 = 309.6,
            // truncated to 309. Hidden rows are still created, with height 0.
            rowHeight = (short) ((rowHeight * 20.64) * 0.75);
            if (!parser.isRowVisible(row))
                rowHeight = 0;
            hssfRow.setHeight(rowHeight);

            currCol = firstCol;
            for (int col = 1; col < colCount; col++)
            {
                // Style, font and text for the cell come from ExcelCell, which shares the caches
                // passed in with every other cell in the workbook.
                cell = new ExcelCell(cellset, row, col, wb, fonts, styles,
                        formats, colorMap, indexHash);

                // The cell is created and styled before the merge check, so covered cells inside a
                // merge still carry the style, keeping borders drawn across the merged area.
                HSSFCell hssfCell = hssfRow.createCell(currCol);
                hssfCell.setCellStyle(cell.getStyle());
                if (parser.isMerged(row, col))
                {
                    if (!parser.isMergedFirstCell(row, col))
                    {// 合并区域内的非首个单元格，只前移列位置
                        currCol++;
                        continue;
                    }
                    // 合并单元格，保存合并区域
                    int colSpan = parser.getColSpan(row, col, true);
                    int rowSpan = parser.getRowSpan(row, col, true);
                    // The merged region starts at the current sheet position and covers rowSpan
                    // rows and colSpan columns, e.g. a 2 x 3 merge at (5, 1) spans rows 5-6,
                    // columns 1-3.
                    sheet.addMergedRegion(new Region(currRow, currCol, currRow
                            + rowSpan - 1, (short) (currCol + colSpan - 1)));
                }

                // 写数据
                if (cell.isVisible())
                {
                    Object obj = parser.getPropertyValue(row, col,
                            PropertyDefine.GRID_DATA_TYPE);
                    int dataType = Integer.parseInt(obj.toString());
                    Object lean = parser.getPropertyValue(row, col,
                            PropertyDefine.GRID_LEAN_LINE);
                    boolean isLeanLine = (lean != null && ((Integer) lean)
                            .intValue() > 1);
                    // Non-text cells and cells with a lean line are treated as images; if the
                    // value is not a byte array nothing is written.
                    if (dataType != PropertyDefine.CDT_TEXT || isLeanLine)
                    {
                        // //////////////图形////////////////////
                        if (isLeanLine)
                        {
                            obj = parser.getPropertyValue(row, col,
                                    PropertyDefine.GRID_DISPLAY_VALUE);
                        }
                        else
                        {
                            obj = parser.getPropertyValue(row, col,
                                    PropertyDefine.GRID_DATA_VALUE);
                        }
                        if (obj != null && obj instanceof byte[])
                        {
                            int colSpan = parser.getColSpan(row, col, true);
                            int rowSpan = parser.getRowSpan(row, col, true);
                            // The anchor's end corner sits just past the merged area, so the
                            // picture fills all spanned cells.
                            HSSFClientAnchor anchor = new HSSFClientAnchor(0,
                                    0, 0, 0, currCol, currRow,
                                    (short) (currCol + colSpan), currRow
                                            + rowSpan);
                            patriarch.createPicture(anchor, wb.addPicture(
                                    (byte[]) obj, HSSFWorkbook.PICTURE_TYPE_JPEG));
                        }
                    }
                    else
                    // /////////////字符串////////////////////
                    {
                        String text = cell.getText();
                        text = text.trim();
                        // Values with a leading zero stay text so "007" keeps its zeros; "0.5"
                        // goes on to numeric parsing, while "0" itself is also written as text.
                        if (text.startsWith("0") && !text.startsWith("0."))
                            hssfCell.setCellValue(text);
                        else
                        {
                            try
                            {
                                double d = Double.parseDouble(text);
                                // Also true for NaN, so a parsed "NaN" is written as text;
                                // otherwise values up to 14 nines become numeric cells.
                                if (!(d <= 99999999999999d))// 过大的数按文本写入
                                    hssfCell.setCellValue(text);
                                else
                                {
                                    hssfCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                                    hssfCell.setCellValue(d);
                                }
                            }
                            catch (Throwable e)
                            {
                                // When the displayed text is not numeric, the raw value is tried:
                                // e.g. display "1,234" with raw value "1234" and a display style
                                // becomes the number 1234.
                                String value = cell.getValue().trim();
                                if (value.equals(text))
                                {
                                    hssfCell.setCellValue(text);
                                }
                                else
                                {
                                    try
                                    {
                                        double d = Double.parseDouble(value);
                                        String fmt = (String) parser
                                                .getPropertyValue(row, col,
                                                        PropertyDefine.GRID_DISPLAY_STYLE);
                                        // Without a display style the formatted text is kept as
                                        // text even though the raw value is numeric.
                                        if (fmt != null && fmt.trim().length() > 0)
                                        {
                                            hssfCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                                            hssfCell.setCellValue(d);
                                        }
                                        else
                                            hssfCell.setCellValue(text);
                                    }
                                    catch (Throwable e1)
                                    {
                                        hssfCell.setCellValue(text);
                                    }
                                }
                            }
                        }

                    }
                }// --cell.isVisible()
                currCol++;
            }
            // 首行末尾补写一个空白单元格
            if (currRow == 0)
            {
                HSSFCell endCell = hssfRow.createCell(currCol);
                endCell.setCellValue(" ");
            }
            
            if (currRow == -1)
                break;
                
            currRow++;
        }
        // 设置放大比例
        sheet.setZoom(dispRatio > 0 ? dispRatio : 100, 100);

        HSSFPrintSetup printSetup = sheet.getPrintSetup();
        printSetup.setHResolution((short) 600);
        // 设置纸张大小
        int paper = PropertyDefine.CPS_A4;
        try
        {
            paper = ((Integer) parser.getPropertyValue(0, 0,
                    PropertyDefine.GRID_PAGE_SIZE)).intValue();
        }
        catch (Exception e)
        {
        }
        // Maps the report's paper constant to HSSF's numeric paper code; A4, unknown values and a
        // missing or unreadable property all keep the initial code.
        short pageSize = 9;
        if (paper == PropertyDefine.CPS_A5)
            pageSize = 11;
        else if (paper == PropertyDefine.CPS_A2)
            pageSize = 66;
        else if (paper == PropertyDefine.CPS_A3)
            pageSize = 8;
        else if (paper == PropertyDefine.CPS_B4)
            pageSize = 33;
        else if (paper == PropertyDefine.CPS_B5)
            pageSize = 34;
        else if (paper == PropertyDefine.CPS_B4_JIS)
            pageSize = 12;
        else if (paper == PropertyDefine.CPS_B5_JIS)
            pageSize = 13;
        // Settings are read from cell (0, 0) of each page, so pages can differ in paper,
        // orientation and margins.
        printSetup.setPaperSize(pageSize);

        // 设置纸张方向       
        int orientation = PropertyDefine.CPO_PORTRAIT;
        try
        {
            orientation = ((Integer) parser.getPropertyValue(0, 0,
                    PropertyDefine.GRID_PAGE_ORIENTATION)).intValue();
        }
        catch (Exception e)
        {
        }
        if (orientation == PropertyDefine.CPO_LANDSCAPE)
        {
            printSetup.setLandscape(true);
        }
        else
        {
            printSetup.setLandscape(false);
        }

        // 设置页边距（位置：0 左，1 右，2 上，3 下）
        setMargin(parser, sheet, PropertyDefine.GRID_PAPER_MARGIN_BOTTOM, (short) 3);
        setMargin(parser, sheet, PropertyDefine.GRID_PAPER_MARGIN_LEFT, (short) 0);
        setMargin(parser, sheet, PropertyDefine.GRID_PAPER_MARGIN_RIGHT, (short) 1);
        setMargin(parser, sheet, PropertyDefine.GRID_PAPER_MARGIN_TOP, (short) 2);
        int[] rowCols = new int[2];
        // Returns the last written sheet row and column; with no body rows the row is firstRow -
        // 1, and the column is always firstCol + colCount - 2.
        rowCols[0] = currRow - 1;
        rowCols[1] = currCol - 1;
        return rowCols;
    }

    /**
     * A failure from PageBuilder ends page collection silently, keeping the pages gathered so far.
     */
    private void initPages()
    {
        try
        {
            for (int i = 0; i < pb.getPageCount(); i++)
            {
                pages.add(pb.getPage(i + 1));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Appends after pages from the constructor; only pages added before out() are exported.
     */
    public void addPage(CellSet cs)
    {
        pages.add(cs);
    }

    /**
     * Builds all sheets then writes the binary workbook; the stream is left open for the caller.
     */
    public void out(OutputStream os) throws Exception
    {
        createWorkbook();
        wb.write(os);
    }

    /**
     * 查找一组CELLSET的最大行数并返回
     * 
     * @param css CELLSET集合
     * @return 最大的行数
     */
    private short lookupMaxRows(CellSet[] css)
    {
        // Counts only visible body rows, between page header and footer, and returns the largest
        // count in the array, or 0 if all entries are null.
        short rows = 0;
        for (int i = 0; i < css.length; i++)
        {
            if (css[i] != null)
            {
                Parser parser = new Parser(css[i]);
                int startRow = 1;
                int endRow = parser.getRowCount() - 1;
                Field pageHeader = parser.getPageHeader();
                Field pageFooter = parser.getPageFooter();
                if (pageHeader != null)
                    startRow = pageHeader.getEndRow() + 1;
                if (pageFooter != null)
                    endRow = pageFooter.getStartRow() - 1;
                short tmpRows = 0;
                for (int row = startRow; row <= endRow; row++)
                {
                    if (parser.isRowVisible(row))
                        tmpRows++;
                }
                if (tmpRows > rows)
                    rows = tmpRows;
            }
        }
        return rows;
    }

    /**
     * 查找一组CELLSET的最大列数并返回
     * 
     * @param css CELLSET集合
     * @return 最大的列数
     */
    private short lookupMaxCols(CellSet[] css)
    {
        short cols = 0;
        for (int i = 0; i < css.length; i++)
        {
            if (css[i] != null)
            {
                Parser parser = new Parser(css[i]);
                short tmpCols = 0;
                // Column 0 is skipped as in createAPage, and hidden columns are not counted.
                for (int col = 1; col < parser.getColCount(); col++)
                {
                    if (parser.isColVisible(col))
                        tmpCols++;
                }
                if (tmpCols > cols)
                    cols = tmpCols;
            }
        }
        return cols;
    }

    private void setMargin(Parser parser, HSSFSheet sheet, short key,
            short location)
    {
        // Margin properties are read in millimetres, with this default used when the property is
        // missing or not an Integer.
        int margin = 19; // default 0.75 inch
        try
        {
            margin = ((Integer) parser.getPropertyValue(0, 0, key)).intValue();
        }
        catch (Exception e)
        {
        }
        // Millimetres to inches, e.g. 19 / 25.4 is about 0.748.
        double inches = (double) margin / 25.4;
        sheet.setMargin(location, inches);
    }

    /**
     * Marks the left header columns and the title plus top header rows as print titles; -1 on an
     * axis means nothing repeats there.
     */
    private void setRepeatRowsCols(HSSFWorkbook wb, int page, CellSet cellset)
    {
        Parser parser = new Parser(cellset);
        int startRow = -1;
        int startCol = -1;
        int endRow = -1;
        int endCol = -1;
        Field left = parser.getLeftHeader();
        if (left != null)
        {
            // Shifted down by one because CellSet column 1 is written to sheet column 0.
            startCol = left.getStartColumn() - 1;
            endCol = left.getEndColumn() - 1;
        }
        Field title = parser.getTitleField();
        Field top = parser.getTopHeader();
        if (title != null && top != null)
        {
            startRow = 0;
            // Rows repeat from sheet row 0 across the title through the top header: e.g. title at
            // rows 1-2 and top header at 3-4 give rows 0..3.
            endRow = top.getEndRow() - title.getStartRow();
        }
        else if (title == null && top != null)
        {
            startRow = 0;
            endRow = top.getEndRow() - top.getStartRow();
        }
        else if (title != null && top == null)
        {
            startRow = 0;
            endRow = title.getEndRow() - title.getStartRow();
        }
        wb.setRepeatingRowsAndColumns(page, startCol, endCol, startRow, endRow);
    }

    /**
     * @param sheet 写入到哪一页
     * @param row 写入第几行
     */
    private boolean setUserUnitName(HSSFSheet sheet, int row) throws Exception
    {
        // Appends a row at the given index with one empty cell, placed in the first column of the
        // row above that is wider than 100 units, or column 0 if none is.
        HSSFRow hssfRow = sheet.createRow(row);
        short cells = sheet.getRow(row - 1).getLastCellNum();
        short col = 0;
        // Reads the row above, so that row must exist; a missing row makes getRow return null and
        // getLastCellNum throw.
        for (short i = 0; i < cells; i++)
        {
            if (sheet.getColumnWidth(i) > 100)
            {
                col = i;
                break;
            }
        }

        hssfRow.createCell(col);
        return true;
    }

}
