/*
 * Turns a CellSet into an HTML report fragment. The result is a wrapper div holding either one
 * table or, when frozen headers are requested, up to four absolutely positioned tables that scroll
 * in step, followed by generated CSS and JavaScript. generateHtml drives the work: it builds a
 * Parser, chooses input or display mode, works out the frozen row and column counts, splits merged
 * regions that cross the freeze lines, and calls writeArea for each region. writeArea in turn
 * calls writeTableStart, writeColGroups, writeRowStart and writeCell. While cells are written,
 * instance fields collect shared state (style classes, chart script calls, the browser flag, the
 * picture flag), and writeScripts turns it into style and script blocks, so it must run after
 * every area is written.
 */
package cn.com.selmenex.report.export.html;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Operator;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.export.PageBuilder;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.ExcelLabel;
import cn.com.selmenex.util.StringTools;

import java.awt.Image;
import java.io.FileOutputStream;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.swing.ImageIcon;

/**
 * 此类用于生成HTML报表
 * 
 */

public class HtmlReport {
    private CellSet cellSet; // 单元格集合
    private String tableId; // 生成的HTML表格id
    /**
     * Passed unchanged into every HtmlCell built here, which derives the table, column, row and
     * cell styles from it.
     */
    private String stylePath;

    /**
     * While null, writeCell renders byte-array cell values as images. Once setAppRoot gives it a
     * value, that image branch is skipped entirely.
     */
    private String appRoot = null;
    /**
     * Set to true in writeTableStart when the request's user-agent does not contain "msie", or
     * through setInNS. When true, writeCell counts merged row spans over visible rows only, and
     * writeColGroups passes the flag to HtmlCell. Nothing in this class sets it back to false.
     */
    private boolean inNS = false;
    private HttpServletRequest request; // 当前的http请求
    /**
     * Filled only by writeCell when the image name contains a slash: the directory part of that
     * name, ending in "/". While null, image files resolve against the working directory.
     */
    private String imageDir = null; // 生成的图表图象文件的根目录
    /**
     * generateHtml sets this to the caller's tableId on every call. The first written image file
     * replaces it with its base name after removing any directory part.
     */
    private String imageName; // 生成的图象文件名

    // 是否为打印状态 打印状态下不输出文本内容
    private boolean printMode;

    // 是否为制式状态
    private boolean inputMode = false;

    /**
     * JavaScript statements queued by writeCell for CDT_FLASH cells. writeScripts appends them at
     * the end of the script block. A non-empty buffer also makes writeScripts emit the escaped
     * helper lines ahead of them.
     */
    private StringBuffer scripts = new StringBuffer();
    /**
     * Keys are CSS class names built from the first cell that produced a given style string;
     * values are the style text. writeScripts prints one rule per entry. Hashtable iteration order
     * is unspecified, so the order of the rules in the output is not fixed.
     */
    private Hashtable styleClasses = new Hashtable(); // 存放相同的单元格样式，防止重复.tableId+"_"+i+"_"+j
    /**
     * Static, so every instance in the JVM shares it. writeScripts increments it once per
     * top-level report and never for a subreport.
     */
    private static int instanceCount = 0;
    // 导出缩放比
    private float scale = 1; // 行高 列宽缩放比

    /**
     * When true, generateHtml keeps the caller's tableId instead of replacing it with "report1",
     * and writeScripts leaves instanceCount unchanged. The parent's writeCell sets it on nested
     * reports.
     */
    boolean subReport = false;

    private String paramsId; // 用户输入值所在Session中的key值
    /**
     * Only writeScripts reads this, which means display mode only. Input-mode output is always
     * returned as a string, whether or not a writer is set.
     */
    private Writer printWriter; // 设置后不再返回生成的HTML
    /**
     * When true, writeTableStart adds a selectText=yes attribute to every table tag it writes.
     */
    private boolean selectText = false; // 设置是否让用户可以选择文本
    /**
     * Reset at the start of each generateHtml. Set only after an image file has been written to
     * disk; images handed to ImagePool leave it false.
     */
    private boolean hasPic = false;// 此表中是否有图片

    /**
     * Creates a new instance of HtmlReport
     * 
     * @param _cellSet
     *            the instance of CellSet
     * @param _tableId
     *            generated HTML Table id
     * @param stylePath
     *            realPath
     * @param request
     *            current user's HTTP Request object
     */
    public HtmlReport(CellSet _cellSet, String _tableId, String stylePath,
            HttpServletRequest request) throws Exception {
        // Delegates with print mode off, so text and HTML cell content is written.
        this(_cellSet, _tableId, stylePath, request, false);
    }

    /**
     * Creates a new instance of HtmlReport
     * 
     * @param _cellSet
     *            the instance of CellSet
     * @param _tableId
     *            generated HTML Table id
     * @param stylePath
     *            realPath
     * @param request
     *            current user's HTTP Request object
     * @param _printMode
     *            是否为打印模式
     */
    public HtmlReport(CellSet _cellSet, String _tableId, String stylePath,
            HttpServletRequest request, boolean _printMode) throws Exception {
        // Only references are stored. For frozen reports, generateHtml later rewrites merge
        // expressions and clears values in the CellSet returned by its Parser.
        this.cellSet = _cellSet;

        this.stylePath = stylePath;

        this.request = request;
        this.tableId = _tableId;
        // In print mode writeCell still writes every td, attributes and links, but leaves out the
        // text of text and HTML cells.
        this.printMode = _printMode;

    }

    /**
     * 计算指定列数宽度内的列宽总和
     * 
     * @param parser
     *            the Parser object.
     * @param toCol
     *            to column
     */
    private int columnsWidth(Parser parser, int toCol) {
        // Sums the unscaled widths of visible columns 1 through toCol, inclusive; hidden columns
        // add nothing. Example: widths 80, 50 (hidden) and 60 with toCol 3 give 80 + 60 = 140.
        // generateHtml uses the sum as the pixel left offset of the areas right of the frozen
        // columns. This matches the colgroup, which also leaves out hidden columns.
        int toEffectiveCol = 0;
        for (int col = 1; col <= toCol; col++) {
            if (parser.isColVisible(col)) {
                toEffectiveCol += parser.getColWidth(col);
            }
        }
        return toEffectiveCol;
    }

    /**
     * 合并列
     * 
     * @param parser
     *            th Parser object.
     * @param rowMax
     *            行数上限（不含）
     * @param col
     *            需要处理的列号
     */
    private void mergeColumns(Parser parser, int rowMax, int col) {
        // Splits every merged region that spans both column col-1 and column col, so the frozen
        // left area and the right area each hold a self-contained merge. Callers pass col as the
        // first unfrozen column, which is at least 2, so col-1 never reaches column 0. Rows 1 to
        // rowMax-1 are scanned, and each row of a straddling merge is rewritten during its own
        // visit.
        Parser mergeParser = parser;
        CellSet cellset = parser.getCellSet();
        // The Operator works on the CellSet the parser reports, so the rewritten merge expressions
        // are what later writeArea calls see through the same parser.
        Operator operator = new Operator(cellset);
        int colMA = 0;
        for (int tmpRow = 1; tmpRow < rowMax; tmpRow++) {
            String mergedCellExpression = mergeParser.getMergedExp(tmpRow, col);
            String mergedCellExtNew = mergeParser
                    .getMergedExp(tmpRow, col - 1);
            // An empty expression means the cell is not merged. Equal expressions in col-1 and col
            // (compared ignoring case) mean one region crosses the boundary between them.
            if (mergedCellExpression.length() > 0
                    && mergedCellExpression
                            .equalsIgnoreCase(mergedCellExtNew)) {
                // The start row, start column and end column describe the original region. They
                // are read before this cell's expression is replaced below.
                int mergedStartRow = mergeParser.getMergedStartRow(tmpRow, col);
                int mergedEndCol = mergeParser.getMergedEndCol(tmpRow, col);
                int mergedStartCol = mergeParser.getMergedStartCol(tmpRow, col);
                boolean first = true;
                StringBuffer buf = new StringBuffer();
                // Builds the right-hand expression by putting col in place of the start column.
                // With the "r1,c1-r2,c2" shape these substrings imply, "2,1-3,4" with col 3
                // becomes "2,3-3,4".
                buf = new StringBuffer(buf.append(
                        mergedCellExpression.substring(0, mergedCellExpression
                                .indexOf(",") + 1)).toString());
                buf.append(col);
                buf.append(mergedCellExpression.substring(mergedCellExpression
                        .indexOf("-")));
                mergedCellExpression = buf.toString();
                // The original start cell is copied into (row, col) only on the region's first
                // row, and only once. That makes it the new top-left cell of the right part, with
                // the start cell's content and settings. Every cell of this row from col to the
                // end column then gets the new expression.
                for (int tmpCol = col; tmpCol <= mergedEndCol; tmpCol++) {
                    if (first == true && tmpRow == mergedStartRow) {
                        operator.copyCellTo(mergedStartRow, mergedStartCol, mergeParser
                                .getCellSet(), tmpRow, tmpCol, true);
                        first = false;
                    }
                    operator.setMergedExp(tmpRow, tmpCol, mergedCellExpression);
                }
                // The left-hand expression keeps everything up to the last comma and ends at
                // col-1, so "2,1-3,4" with col 3 becomes "2,1-3,2".
                buf = new StringBuffer();
                buf = new StringBuffer(buf.append(
                        mergedCellExtNew.substring(0, mergedCellExtNew
                                .lastIndexOf(",") + 1)).toString());
                buf.append(col - 1);

                mergedCellExtNew = buf.toString();
                // Cells in this row from the region's start column to col-1 get the shortened
                // expression. When the left part has shrunk to one cell (same start and end row
                // and column), they get no expression at all.
                for (int tmpCol = colMA + mergedStartCol; tmpCol < colMA + col; tmpCol++) {
                    if (cellset.getMergeColumn1(mergedCellExtNew) == cellset
                            .getMergeColumn2(mergedCellExtNew)
                            && cellset.getMergeRow1(mergedCellExtNew) == cellset
                                    .getMergeRow2(mergedCellExtNew)) {
                        operator.setMergedExp(tmpRow, tmpCol, "");
                    } else {
                        operator
                                .setMergedExp(tmpRow, tmpCol, mergedCellExtNew);
                    }
                    // The left-part cells lose their data and display values, including the
                    // original start cell whose value was copied to the right part. The value is
                    // therefore kept only on the unfrozen side.
                    cellset.setPropertyValue(tmpRow, tmpCol,
                            PropertyDefine.GRID_DATA_VALUE, null);
                    cellset.setPropertyValue(tmpRow, tmpCol,
                            PropertyDefine.GRID_DISPLAY_VALUE, null);
                }
            }
        }
    }

    /**
     * 根据表达式设置对应HttpRequest的属性值
     * 
     * @param pw
     *            the PrintWriter object.
     * @param r
     *            row
     * @param c
     *            col
     * @param parser
     *            th Parser object.
     */
    private void setRequestAttribute(StringBuffer pw, int r, int c,
            Parser parser) {
        // Covered cells of a merge are skipped, so each region publishes its attribute once, from
        // its first cell.
        if (parser.isMerged(r, c) && !parser.isMergedFirstCell(r, c))
            return;
        // GRID_WEBREF_VAR names the request attribute. A null or blank name leaves the request
        // untouched.
        Object attrVar = parser.getPropertyValue(r, c, PropertyDefine.GRID_WEBREF_VAR);
        if (attrVar == null)
            return;
        String attrN = attrVar.toString().trim();
        if (attrN.length() == 0)
            return;
        Object o = parser.getPropertyValue(r, c, PropertyDefine.GRID_DATA_TYPE);
        // An unset data type counts as text. Any other type must be a numeric string, or parseInt
        // throws NumberFormatException. Only text cells go on to publish a value.
        if (o != null && Integer.parseInt(o.toString()) != PropertyDefine.CDT_TEXT
                .intValue())// 只有文本格式才设置属性
            return;
        // The stored value is the trimmed data value, or "" when the data value is null. Cells are
        // visited row by row, left to right, so when two cells share a name the later one wins.
        o = parser.getPropertyValue(r, c, PropertyDefine.GRID_DATA_VALUE);
        String expr = "";
        if (o != null)
            expr = o.toString().trim();
        // With no request (for example a report built without one) nothing is published, and
        // rendering continues.
        if (request != null)
            request.setAttribute(attrN, expr);
        return;
    }

    /**
     * Method writeTableStart
     * 
     * @param pw
     *            the PrintWriter object.
     * @param parser
     *            th Parser object.
     * 
     */
    private void writeTableStart(StringBuffer pw, Parser parser) {
        // generate the html table;
        append(pw, "<table id=\"" + tableId + "\"" + " cellSpacing=0 cellPadding=0");
        // Each call opens a new table, so a frozen report produces one table per area, and every
        // area reuses tableId.
        if (this.selectText)
            append(pw, " selectText=yes");
        // Row 0, column 0 of HtmlCell carries the sheet-level style, which is written onto the
        // table element.
        HtmlCell hc = new HtmlCell(cellSet, 0, 0, stylePath, scale);
        append(pw, " style=\"" + hc.getStyle());

        append(pw, "\" ");
        append(pw, ">\n");
        // The cast requires GRID_DRILLABLE at (0,0) to be a Boolean. A null or any other value
        // type makes this line throw.
        Object obj = parser.getPropertyValue(0, 0, PropertyDefine.GRID_DRILLABLE);
        boolean enableAuto = ((Boolean) obj).booleanValue();

        // 检查是否为非IE浏览器
        if (request != null) {
            // This runs before writeColGroups and before the cells of this table, so they all see
            // the browser flag. Once the flag is true it stays true for later areas and later
            // calls.
            String userAgentProperty = request
                    .getHeader("user-agent");
            if (userAgentProperty != null
                    && userAgentProperty.toLowerCase().indexOf("msie") < 0) {
                inNS = true;
            }
        }
    }

    /**
     * Writes one td for (tmpRow, tmpCol) and returns true, or writes nothing and returns false for
     * a cell covered by a merge. Request attributes are published first, before any early return.
     */
    private boolean writeCell(StringBuffer pw, Parser parser, int tmpRow,
            int tmpCol) {
        setRequestAttribute(pw, tmpRow, tmpCol, parser);// 设置所有表达式的值
        // Scaled size of this grid cell, read through the parser together with the row height
        // below.
        int colWidth = parser.getColWidth(tmpCol, scale);
        int rowHeight = parser.getRowHeight(tmpRow, scale);

        int rowSpan, colSpan;
        if (parser.isMerged(tmpRow, tmpCol)) {
            if (!parser.isMergedFirstCell(tmpRow, tmpCol)) { // 如果不是第一个合并单元格，那么不需要输出内容
                return false;
            }

            // 合并单元格的处理
            append(pw, "\t\t<td");
            // colSpan counts visible columns only, matching the colgroup from writeColGroups.
            // rowSpan also counts hidden rows, because hidden rows are still written as tr
            // elements with display:none. Under inNS only visible rows count.
            colSpan = parser.getColSpan(tmpRow, tmpCol, false); // do not include hidden cols.
            rowSpan = parser.getRowSpan(tmpRow, tmpCol, true); // include hidden rows ;
            if (inNS) { // 如果是网景浏览器，那么不包含隐藏的行
                rowSpan = parser.getRowSpan(tmpRow, tmpCol, false);
            }

            // Spans of 1 are not written, since a single cell needs no span attribute.
            if (rowSpan > 1) {
                append(pw, " rowSpan=" + rowSpan);
                int mergedRowHeight = parser.getMergedHeight(tmpRow, tmpCol,
                        false, scale);

            }
            if (colSpan > 1) {
                append(pw, " colSpan=" + colSpan);
                int mergedColWidth = parser.getMergedWidth(tmpRow, tmpCol,
                        false, scale);
            } else if (colSpan < 1) {
                // A span below 1 means the region covers no visible column, so the whole td is
                // hidden.
                append(pw, " style=\"display:none;\" ");
            }

        }
        // 合并单元格处理结束
        else {
            append(pw, "\t\t<td");
        }

        // Each written cell gets its own HtmlCell, which supplies its style string, text and link.
        HtmlCell c = new HtmlCell(cellSet, tmpRow, tmpCol, stylePath, scale);
        // 获取单元格类型
        Object v = parser.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_DATA_TYPE);
        // Cells without a data type are treated as text. The stored type must parse as an integer.
        if (v == null)
            v = PropertyDefine.CDT_TEXT; // 如果单元格没有设置类型，那么默认为文本
        int cellType = Integer.parseInt(v.toString());
        String excelLable = ExcelLabel.toExcelLabel(tmpRow, tmpCol);

        String className = null;
        // Read directly from cellSet rather than through the parser. When present, the user class
        // is listed after the generated class.
        Object cs = cellSet.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_CLASS);
        if (cs != null) { // 如果单元格中使用了样式，那么className就是单元格的样式
            className = cs.toString();
        }
        String style = c.getStyle();

        // In display mode the cell's inline style moves into a shared CSS class, so identical
        // styles are written once. Each cell searches the stored styles one by one. Example: if
        // cells (1,1) and (1,2) produce the same style, (1,1) stores class "report1_1_1" and (1,2)
        // finds and reuses it.
        if (!inputMode) {
            boolean b = false;
            String scClassName = "";
            Iterator iterator = styleClasses.keySet().iterator();
            /**
             * 以下代码主要用来防止重复生成相同的样式串,以达到精简html代码的目的
             */
            while (iterator.hasNext()) {
                scClassName = (String) iterator.next();
                String sc = (String) styleClasses.get(scClassName);
                if (style.equals(sc)) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                // A style not seen before is registered under tableId_row_col. Subreports have
                // their own tableId, so their class names do not clash with the parent's.
                scClassName = tableId + "_" + tmpRow + "_" + tmpCol;
                styleClasses.put(scClassName, style);
            }

            // The generated class comes first, followed by the user's GRID_CLASS when one is set,
            // separated by a space.
            append(pw, " class=\"");
            append(pw, scClassName);
            if (className != null) {
                append(pw, " " + className);
            }
            append(pw, "\"");
            // A cell in a hidden column is hidden, unless it is the first cell of a merge, whose
            // span may still reach visible columns.
            if (!parser.isColVisible(tmpCol)
                    && !(parser.isMerged(tmpRow, tmpCol) && parser
                            .isMergedFirstCell(tmpRow, tmpCol))) {
                append(pw, " style=\"display:none\"");
            }
            /* 针对图表进行扩展 S */
            if (cellType == PropertyDefine.CDT_FLASH.intValue()) {
                String chartDiv = "ChartDiv" + tmpRow + "_" + tmpCol;
                append(pw, " id=\"" + chartDiv + "\"");
                Object obj = parser.getPropertyValue(tmpRow, tmpCol,
                        PropertyDefine.GRID_DATA_VALUE);
                if (obj != null) {
                    String fusionCharts = (String) obj;
                    fusionCharts += "(\"" + chartDiv + "\");\r\n";
                    scripts.append(fusionCharts);
                }
            }
            /* 针对图表进行扩展 E */
        }
        else { // 制式模式下的td加class样式
            if (className != null) { // 加class样式
                append(pw, " class=\"");
                append(pw, className);
                append(pw, "\"");
            }
            // 根据单元格属性设置生成内容的id串
            Object obj = parser.getPropertyValue(tmpRow, tmpCol,
                    PropertyDefine.GRID_IN_ID);
            // 针对特殊ID值进行处理
            if (obj != null) {
                Object vP = parser.getPropertyValue(tmpRow, tmpCol,
                        PropertyDefine.GRID_IN_EXT_TYPE);
                // Extension types 2 and 3 put the id value into a controlId attribute. Any other
                // or missing type gives id="eb_cell_" followed by the value. A non-numeric type
                // string makes parseInt throw.
                int iVP = -1;
                if (vP != null)
                    iVP = Integer.parseInt((String) vP);
                if (iVP == 3 || iVP == 2)
                    append(pw, " controlId=\"");
                else
                    append(pw, " id=\"eb_cell_");
                append(pw, (String) obj);
                append(pw, "\"");
            }
            // 查询多笔记录时每行记录对应的号码
            Object recno = parser.getPropertyValue(tmpRow, tmpCol,
                    PropertyDefine.GRID_IN_DATASET_RECNO);
            // String.valueOf accepts a record number of any type, so numeric values are written as
            // they are.
            if (recno != null)
                append(pw, " recNo=\"" + String.valueOf(recno) + "\"");
            // 设置内容是否显示参数
            Object cellHideCont = parser.getPropertyValue(tmpRow, tmpCol,
                    PropertyDefine.GRID_IN_IS_HIDE);
            if (cellHideCont != null)
                append(pw, " isHideCont=\"" + (String) cellHideCont + "\"");
            // Unlike display mode, the style stays inline. ";display:none" is appended for hidden
            // columns, with the same exception for merge first cells as above.
            append(pw, " style=\"");
            append(pw, style);
            if (!parser.isColVisible(tmpCol)
                    && !(parser.isMerged(tmpRow, tmpCol) && parser
                            .isMergedFirstCell(tmpRow, tmpCol))) {
                append(pw, ";display:none");
            }
            append(pw, "\"");
        }

        append(pw, ">"); // 写上<td>
        // process the expression result
        boolean hasLink = c.hasLink();
        if (hasLink) {
            String link = c.getLink();
            if (link != null) {
                StringBuffer sb = new StringBuffer();
                sb.append("<a href=\"");
                sb.append(link);
                sb.append("\"");
                append(pw, sb.toString());
                // 用户自定义的链接跳转方式
                Object userTarxt = parser.getPropertyValue(tmpRow, tmpCol,
                        PropertyDefine.GRID_HTML_LINK_TARGET);
                // A target that is blank after trimming is ignored, leaving the browser's default
                // link behaviour.
                if (userTarxt != null
                        && userTarxt.toString().trim().length() > 0) {
                    sb = new StringBuffer();
                    sb.append(" target=\"");
                    sb.append(userTarxt.toString().trim());
                    sb.append("\"");
                    append(pw, sb.toString());
                }
                append(pw, ">");
            }

            int rea2List = 0;
            v = parser.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_LEAN_LINE);
            // GRID_LEAN_LINE must be an Integer when present. A value above 1 keeps text cells out
            // of the text branch below.
            if (v != null && ((Integer) v).intValue() > 1) {
                rea2List = 1;
            }
            // Text and HTML cells write HtmlCell.getText as it is. Print mode suppresses that
            // text.
            if ((cellType == PropertyDefine.CDT_TEXT.intValue() && rea2List != 1)
                    || cellType == PropertyDefine.CDT_HTML.intValue()) {
                // text | html
                if (!printMode)
                    append(pw, c.getText());
            } else if (cellType == PropertyDefine.CDT_SUBREPORT.intValue()) { // 嵌套子表
                // Subreport cells hold a CellSet in their data value. PageBuilder gets 999999999
                // for both of its limits and only page 1 is rendered. It is rendered by a new
                // HtmlReport with id tableId_sub_R_C and the same scale, with subReport set. That
                // full output is inlined, including its own style and script blocks when it is in
                // display mode. Any exception leaves the cell empty.
                v = parser.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_DATA_VALUE);
                if (v != null && v instanceof CellSet) {
                    try {
                        PageBuilder builder = new PageBuilder((CellSet) v,
                                999999999, 999999999);
                        CellSet subCs = builder.getPage(1);
                        HtmlReport tmpRep = new HtmlReport(subCs, tableId + "_sub_"
                                + tmpRow + "_" + tmpCol, stylePath, request);
                        tmpRep.setSubReport(true); // 动态子表
                        tmpRep.setScale(scale);
                        append(pw, tmpRep.generateHtml());
                    } catch (Exception e) {
                        // 子表生成失败时忽略该单元格内容
                    }
                }
            }
            else if (appRoot == null) {
                // The display value takes priority over the data value. Only a byte array is
                // rendered, and it becomes an image.
                v = parser.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_DISPLAY_VALUE);
                if (v == null)
                    v = parser.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_DATA_VALUE);

                if (v != null && (v instanceof byte[])) {
                    // generateHtml copies tableId into imageName, so this branch runs when tableId
                    // is null or empty. The bytes go into ImagePool, and the img points back at
                    // the current request URL (no query string) with key=getTempImage and the pool
                    // key. This path needs a non-null request.
                    if (imageName == null || imageName.length() == 0) {// 用于生成临时图片
                        String key = ImagePool.createKey();
                        ImagePool.put(key, (byte[]) v);
                        String filePath = request.getRequestURL()
                                + "?key=getTempImage&imageid=" + key;
                        append(pw, "<img src=\"" + filePath + "\" border=no >");

                    } else { // 用于生成图片文件
                        try {
                            // 处理图片的名称
                            String path = StringTools.replace(imageName, "\\", "/");
                            int idx = path.lastIndexOf("/");
                            if (idx >= 0) {
                                imageName = path.substring(idx + 1);
                                imageDir = path.substring(0, idx + 1);
                            }
                            // GRID_DISPLAY_STYLE sets the extension, compared in lower case. A
                            // missing value, or anything other than jpg, gif or png, becomes jpg.
                            // The bytes are written unchanged, so the extension does not convert
                            // the image format.
                            String ext = (String) parser.getPropertyValue(tmpRow,
                                    tmpCol, PropertyDefine.GRID_DISPLAY_STYLE);
                            if (ext == null)
                                ext = "jpg";
                            ext = ext.toLowerCase();
                            if (!(ext.equals("jpg") || ext.equals("gif") || ext
                                    .equals("png")))
                                ext = "jpg";
                            // Example: imageName "rep" at row 4, column 2 with "PNG" gives
                            // rep_4_2.png. The file goes into imageDir, but the img src uses only
                            // the bare file name, which the browser resolves relative to the page.
                            String imageFile = imageName + "_" + tmpRow + "_"
                                    + tmpCol + "." + ext;
                            // The stream is closed in the finally block even if the write fails;
                            // that failure then reaches the catch below.
                            FileOutputStream imageOut = new FileOutputStream(
                                    new java.io.File(imageDir, imageFile));
                            // then output the image data to the file;
                            try {
                                imageOut.write((byte[]) v);
                                imageOut.flush();
                            } finally {
                                imageOut.close();
                            }

                            // 取图片的高度和宽度
                            Image iv = new ImageIcon((byte[]) v).getImage();
                            int wi = iv.getWidth(null);
                            int he = iv.getHeight(null);
                            int w = (int) Math.floor(wi * scale);
                            int h = (int) Math.floor(he * scale);
                            append(pw, "<img src=\"" + imageFile
                                    + "\" border=no width=" + w + " height=" + h
                                    + ">");
                            this.hasPic = true;
                        } catch (Exception ex) {
                            // Any failure here, including file I/O, is rethrown as an unchecked
                            // exception carrying only the message, which aborts generation of the
                            // whole report.
                            throw new RuntimeException(ex.getMessage());
                        }
                    }
                }
            }
            else if (cellType != PropertyDefine.CDT_GRAPH.intValue()
                    && cellType != PropertyDefine.CDT_FLASH.intValue()
                    && parser.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_DISPLAY_VALUE) == null) {
                parser.getPropertyValue(tmpRow, tmpCol, PropertyDefine.GRID_DATA_VALUE);
            }
            if (link != null) {
                append(pw, "</a>");
            }
        }
        // Every cell that is not covered by a merge closes its td, even when nothing was written
        // inside it.
        append(pw, "</td>\n");
        return true;
    }

    /**
     * 写表格中的一行
     * 
     * @param pw
     *            the PrintWriter object.
     * @param parser
     *            th Parser object.
     * @param tmpRow
     *            row
     * @param headerRows
     *            header row
     * @param footerRows
     *            footer row
     */
    private void writeRowStart(StringBuffer pw, Parser parser, int tmpRow,
            int headerRows, int footerRows) {
        // HtmlCell at column 0 supplies the row-level style for the tr element.
        HtmlCell c = new HtmlCell(cellSet, tmpRow, 0, stylePath, scale);
        append(pw, "\t<tr ");
        /* 设置tr的样式 S */
        append(pw, " style=\"" + c.getStyle());
        // Hidden rows are still written, only with display:none, which is why writeCell counts
        // merged row spans across them.
        if (!parser.isRowVisible(tmpRow)) {
            append(pw, ";display:none");
        }
        append(pw, "\" ");
        /* 设置tr的样式 E */
        if (tmpRow < headerRows || tmpRow > footerRows) {
            // Rows before the body start or after the body end (page header and footer rows) get
            // header_footer_tr, which the media styles from writeScripts show in print and hide on
            // screen. Example: a header ending at row 2 and a footer starting at row 20 give
            // headerRows 3 and footerRows 19, so rows 1, 2 and 20 onward are marked.
            append(pw, "class=\"header_footer_tr\" ");
        }
        append(pw, ">\n");
    }

    /**
     * 输出指定区域的表格
     * 
     * @param pw
     *            the PrintWriter object.
     * @param parser
     *            th Parser object.
     * @param startRow
     *            start row
     * @param endRow
     *            end row
     * @param startCol
     *            start column
     * @param endCol
     *            end column
     */
    private void writeArea(StringBuffer pw, Parser parser, int startRow,
            int endRow, int startCol, int endCol) {
        int totalRows = parser.getRowCount();
        int totalCols = parser.getColCount();
        // Without a page header or footer, the body bounds are row 1 through totalRows-1, so no
        // row gets the header/footer class. The header's end row and the footer's start row narrow
        // those bounds.
        int headerRow1 = 1;
        int footerRow2 = totalRows - 1;
        int startRowTable = headerRow1;

        int endRowTable = footerRow2;
        if (parser.getPageHeader() != null) {
            headerRow1 = parser.getPageHeader().getEndRow() + 1;
            startRowTable = headerRow1;
        }
        if (parser.getPageFooter() != null) {
            footerRow2 = parser.getPageFooter().getStartRow() - 1;
            endRowTable = footerRow2;
        }

        // 开始写表格的内容了
        writeTableStart(pw, parser);
        // 打印列组
        writeColGroups(pw, parser, startCol, endCol);

        // Row and column ranges are both half-open, and rows are also capped at totalRows-1.
        // Example: startRow 4, endRow 20 and a row count of 15 write rows 4 through 14.
        for (int tmpRow = startRow; tmpRow <= totalRows - 1
                && tmpRow <= endRow - 1; tmpRow++) {

            // The body bounds computed above go to every row, so header and footer marking does
            // not depend on which area is being written.
            writeRowStart(pw, parser, tmpRow, startRowTable, endRowTable);
            for (int tmpCol = startCol; tmpCol < endCol; tmpCol++) {
                if (!writeCell(pw, parser, tmpRow, tmpCol))
                    continue;
            }
            // Covered cells write nothing, so each tr holds tds only for unmerged cells and merge
            // first cells.
            append(pw, "\t</tr>\n");
        }
        append(pw, "</table>");
    }

    /**
     * The single point through which all table markup reaches the buffer.
     */
    private void append(StringBuffer pw, String s) {
        pw.append(s);
    }

    /**
     * Builds the style blocks in a new buffer and appends the script block to pw, which already
     * holds the report body. It returns styles + body + script, or writes that same text to
     * printWriter and returns "".
     */
    private String writeScripts(StringBuffer pw, boolean isFreeze) {
        StringBuffer ret = new StringBuffer();
        ret.append("<style>\n");
        Iterator iterator = styleClasses.keySet().iterator();
        for (; iterator.hasNext();) {
            // Each entry becomes a rule such as ".report1_1_1 { style }". Every cell must
            // therefore be written before this runs, or its class would have no rule.
            String k = (String) iterator.next();
            String c = (String) styleClasses.get(k);
            ret.append("\t.").append(k).append(" { ").append(c)
                    .append(" }\n");
        }
        // The frozen top and left areas get white scrollbar colours. These properties only affect
        // engines that support them.
        if (isFreeze) {
            ret
                    .append("\tDIV #div4Area2,DIV #div4Area3 { scrollbar-3dlight-color: white; scrollbar-arrow-color: white; scrollbar-base-color: white; scrollbar-darkshadow-color: white; scrollbar-face-color: white; scrollbar-highlight-color: white; scrollbar-shadow-color: white; scrollbar-track-color: white;} \n");
        }
        ret.append("</style>\n");
        // 处理打印与屏幕显示的样式
        ret
                .append("<style media=\"PRINT\" > .header_footer_tr {display:block;} \n .only_show_no_print {display:none;} \n .only_print_no_show {display:block;} </style>");
        ret
                .append("<style media=\"SCREEN\" > .header_footer_tr {display:none;} \n .only_show_no_print {display:block;} \n .only_print_no_show {display:none;} </style>\n");
        pw.append("<script>\r\n");
        // The frozen layout script uses the legacy attachEvent API. On load it turns off page
        // scrolling and positions the areas; on resize it positions them again. div_onscroll,
        // wired to area 4's onscroll attribute, copies area 4's scrollTop to area 3 and scrollLeft
        // to area 2. $id is a getElementById shorthand used by these functions.
        if (isFreeze) {
            // 使全局无滚动条
            pw.append("window.attachEvent('onload',function () {\r\n")
                    .append("document.body.scroll=\"no\";\r\n")
                    .append("ebrun_win_onresize();\r\n")
                    .append("})\r\n")
                    .append("window.attachEvent('onresize', ebrun_win_onresize)\t;\r\n");
            // ebrun_win_onresize centres the report: offset = (body width - area 3 table width -
            // area 4 table width) / 2, clamped at 0. Example: body 1000, area 3 at 200 and area 4
            // at 600 give offset 100, so areas 1 and 3 sit at 100 and areas 2 and 4 at 300. Area 4
            // is then sized to the remaining width and height. Area 2 shows a vertical scrollbar
            // when area 4 overflows vertically, and area 3 a horizontal one when area 4 overflows
            // horizontally.
            pw
                    .append("function ebrun_win_onresize(){\r\n")
                    .append("var Area4 = $id(\"div4Area4\");\r\n")
                    .append("if (Area4 == null) return;\r\n")
                    .append("var Area1 = $id(\"div4Area1\");\r\n")
                    .append("var Area2 = $id(\"div4Area2\");\r\n")
                    .append("var Area3 = $id(\"div4Area3\");\r\n")
                    .append("var tmpwidth = 0;\r\n")
                    .append("var width3 = 0;\r\n")
                    .append(
                            "if (Area3 != null) width3 = Area3.childNodes(0).offsetWidth;\r\n")
                    .append(
                            "var offsetWidth = (document.body.clientWidth - width3 - Area4.childNodes(0).offsetWidth) / 2;\r\n")
                    .append("if (offsetWidth < 0) offsetWidth = 0;\r\n")
                    .append("if (offsetWidth > 0) {\r\n")
                    .append(
                            "tmpwidth = document.body.clientWidth - Area4.style.pixelLeft;\r\n")
                    .append("} else {\r\n")
                    .append(
                            "tmpwidth = document.body.clientWidth - width3;\r\n")
                    .append("}\r\n")
                    .append("if (Area3 != null) Area3.style.left = offsetWidth;\r\n")
                    .append("if (Area1 != null) Area1.style.left = offsetWidth;\r\n")
                    .append("Area4.style.left = offsetWidth + width3;\r\n")
                    .append("if (Area2 != null) Area2.style.left = offsetWidth + width3;\r\n")
                    .append("if (tmpwidth < 0) tmpwidth = 0;\r\n")
                    .append("Area4.style.width = tmpwidth;\r\n")
                    .append(
                            "var tmpheight = document.body.clientHeight - Area4.offsetTop;\r\n")
                    .append("if (tmpheight < 0) tmpheight = 0;\r\n")
                    .append("Area4.style.height = tmpheight;\r\n")
                    .append("if (Area2 != null) {\r\n")
                    .append("Area2.style.width = tmpwidth;\r\n")
                    .append("if (Area4.scrollHeight > Area4.clientHeight) {\r\n")
                    .append("Area2.style.overflowY = \"scroll\";\r\n")
                    .append("} else {\r\n")
                    .append("Area2.style.overflowY = \"hidden\";\r\n")
                    .append("}\r\n")
                    .append("}\r\n")
                    .append("if (Area3 != null) {\r\n")
                    .append("Area3.style.height = tmpheight;\r\n")
                    .append("if (Area4.scrollWidth > Area4.clientWidth) {\r\n")
                    .append("Area3.style.overflowX = \"scroll\";\r\n")
                    .append("} else {\r\n")
                    .append("Area3.style.overflowX = \"hidden\";\r\n")
                    .append("}\r\n").append("}\r\n").append("}\r\n");
            // 生成滚动函数
            pw.append("function div_onscroll()\r\n").append("{\r\n").append(
                    "var Area4 = $id(\"div4Area4\");\r\n").append(
                    "var Area2 = $id(\"div4Area2\");\r\n").append(
                    "var Area3 = $id(\"div4Area3\");\r\n").append(
                    "if(Area3 != null) Area3.scrollTop=Area4.scrollTop;\r\n")
                    .append("if(Area2 != null) Area2.scrollLeft=Area4.scrollLeft;\r\n")
                    .append("}\r\n");
            // 按 id 取元素的简写方法
            pw
                    .append("function $id(elementID)\r\n")
                    .append("{\r\n")
                    .append("return document.getElementById(elementID);\r\n")
                    .append("}\r\n");
        } else {
            // Without freezing, the wrapper div ebBigDiv is left-aligned while printing and
            // centred again afterwards. When the background image ebImgBg exists, it moves to 0
            // for printing and otherwise follows the left edge of the div's first child, on load
            // and after printing.
            pw.append("window.attachEvent('onbeforeprint', function() {\r\n")
                    .append("ebBigDiv.align = \"left\";\r\n")
                    .append("if(document.getElementById(\"ebImgBg\") != null) ebImgBg.style.left = \"0px\";\r\n")
                    .append("})\r\n")
                    .append("window.attachEvent('onafterprint', function() {\r\n")
                    .append("ebBigDiv.align = \"center\";\r\n")
                    .append("if(document.getElementById(\"ebImgBg\") != null) ebImgBg.style.left = ebBigDiv.childNodes(0).offsetLeft;\r\n")
                    .append("})\r\n")
                    .append("window.attachEvent('onload', function() {\r\n")
                    .append("if(document.getElementById(\"ebImgBg\") != null) ebImgBg.style.left = ebBigDiv.childNodes(0).offsetLeft;\r\n")
                    .append("})\r\n");
        }
        // 有图表时输出图表脚本
        if (scripts != null && scripts.length() > 0) {
            // Runs only when chart calls were queued. A fixed block of script lines, each stored
            // percent-escaped and decoded by Escape.unescape, is written before those calls.
            pw
                    .append(Escape.unescape("if%28typeof%20infosoftglobal%20%3D%3D%20%22undefined%22%29%20%7Bvar%20infosoftglobal%20%3D%20new%20Object%28%29%3B%7D")).append("\r\n")
                    .append(Escape.unescape("if%28typeof%20infosoftglobal.FusionChartsUtil%20%3D%3D%20%22undefined%22%29%20%7Binfosoftglobal.FusionChartsUtil%20%3D%20new%20Object%28%29%3B%7D")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionCharts%20%3D%20function%28swf%2C%20id%2C%20w%2C%20h%2C%20debugMode%2C%20registerWithJS%2C%20c%2C%20scaleMode%2C%20lang%2C%20detectFlashVersion%2C%20autoInstallRedirect%29%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28%21document.getElementById%29%20%7B%20return%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("this.initialDataSet%20%3D%20false%3B")).append("\r\n")
                    .append(Escape.unescape("this.params%20%3D%20new%20Object%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.variables%20%3D%20new%20Object%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.attributes%20%3D%20new%20Array%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%28swf%29%20%7B%20this.setAttribute%28%27swf%27%2C%20swf%29%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("if%28id%29%20%7B%20this.setAttribute%28%27id%27%2C%20id%29%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("w%3Dw.toString%28%29.replace%28/%5C%25%24/%2C%22%2525%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%28w%29%20%7B%20this.setAttribute%28%27width%27%2C%20w%29%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("h%3Dh.toString%28%29.replace%28/%5C%25%24/%2C%22%2525%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%28h%29%20%7B%20this.setAttribute%28%27height%27%2C%20h%29%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("if%28c%29%20%7B%20this.addParam%28%27bgcolor%27%2C%20c%29%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("this.addParam%28%27quality%27%2C%20%27high%27%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.addParam%28%27allowScriptAccess%27%2C%20%27always%27%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27chartWidth%27%2C%20w%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27chartHeight%27%2C%20h%29%3B")).append("\r\n")
                    .append(Escape.unescape("debugMode%20%3D%20debugMode%20%3F%20debugMode%20%3A%200%3B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27debugMode%27%2C%20debugMode%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27DOMId%27%2C%20id%29%3B")).append("\r\n")
                    .append(Escape.unescape("registerWithJS%20%3D%20registerWithJS%20%3F%20registerWithJS%20%3A%200%3B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27registerWithJS%27%2C%20registerWithJS%29%3B")).append("\r\n")
                    .append(Escape.unescape("scaleMode%20%3D%20scaleMode%20%3F%20scaleMode%20%3A%20%27noScale%27%3B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27scaleMode%27%2C%20scaleMode%29%3B")).append("\r\n")
                    .append(Escape.unescape("lang%20%3D%20lang%20%3F%20lang%20%3A%20%27EN%27%3B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27lang%27%2C%20lang%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.detectFlashVersion%20%3D%20detectFlashVersion%3FdetectFlashVersion%3A1%3B")).append("\r\n")
                    .append(Escape.unescape("this.autoInstallRedirect%20%3D%20autoInstallRedirect%3FautoInstallRedirect%3A1%3B")).append("\r\n")
                    .append(Escape.unescape("this.installedVer%20%3D%20infosoftglobal.FusionChartsUtil.getPlayerVersion%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%20%28%21window.opera%20%26%26%20document.all%20%26%26%20this.installedVer.major%20%3E%207%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionCharts.doPrepUnload%20%3D%20true%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionCharts.prototype%20%3D%20%7B")).append("\r\n")
                    .append(Escape.unescape("setAttribute%3A%20function%28name%2C%20value%29%7B")).append("\r\n")
                    .append(Escape.unescape("this.attributes%5Bname%5D%20%3D%20value%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("getAttribute%3A%20function%28name%29%7B")).append("\r\n")
                    .append(Escape.unescape("return%20this.attributes%5Bname%5D%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("addParam%3A%20function%28name%2C%20value%29%7B")).append("\r\n")
                    .append(Escape.unescape("this.params%5Bname%5D%20%3D%20value%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("getParams%3A%20function%28%29%7B")).append("\r\n")
                    .append(Escape.unescape("return%20this.params%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("addVariable%3A%20function%28name%2C%20value%29%7B")).append("\r\n")
                    .append(Escape.unescape("this.variables%5Bname%5D%20%3D%20value%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("getVariable%3A%20function%28name%29%7B")).append("\r\n")
                    .append(Escape.unescape("return%20this.variables%5Bname%5D%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("getVariables%3A%20function%28%29%7B")).append("\r\n")
                    .append(Escape.unescape("return%20this.variables%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("getVariablePairs%3A%20function%28%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20variablePairs%20%3D%20new%20Array%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("var%20key%3B")).append("\r\n")
                    .append(Escape.unescape("var%20variables%20%3D%20this.getVariables%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("for%28key%20in%20variables%29%7B")).append("\r\n")
                    .append(Escape.unescape("variablePairs.push%28key%20+%22%3D%22+%20variables%5Bkey%5D%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("return%20variablePairs%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("getSWFHTML%3A%20function%28%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("var%20swfNode%20%3D%20%22%22%3B")).append("\r\n")
                    .append(Escape.unescape("if%20%28navigator.plugins%20%26%26%20navigator.mimeTypes%20%26%26%20navigator.mimeTypes.length%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("swfNode%20%3D%20%27%3Cembed%20type%3D%22application/x-shockwave-flash%22%20src%3D%22%27+%20this.getAttribute%28%27swf%27%29%20+%27%22%20width%3D%22%27+%20this.getAttribute%28%27width%27%29%20+%27%22%20height%3D%22%27+%20this.getAttribute%28%27height%27%29%20+%27%22%20%20%27%3B")).append("\r\n")
                    .append(Escape.unescape("swfNode%20+%3D%20%27%20id%3D%22%27+%20this.getAttribute%28%27id%27%29%20+%27%22%20name%3D%22%27+%20this.getAttribute%28%27id%27%29%20+%27%22%20%27%3B")).append("\r\n")
                    .append(Escape.unescape("var%20params%20%3D%20this.getParams%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("for%28var%20key%20in%20params%29%7B%20swfNode%20+%3D%20%5Bkey%5D%20+%27%3D%22%27+%20params%5Bkey%5D%20+%27%22%20%27%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("var%20pairs%20%3D%20this.getVariablePairs%28%29.join%28%22%26%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%20%28pairs.length%20%3E%200%29%7B%20swfNode%20+%3D%20%27flashvars%3D%22%27+%20pairs%20+%27%22%27%3B%20%7D")).append("\r\n")
                    .append(Escape.unescape("swfNode%20+%3D%20%27/%3E%27%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%20else%20%7B")).append("\r\n")
                    .append(Escape.unescape("swfNode%20%3D%20%27%3Cobject%20id%3D%22%27+%20this.getAttribute%28%27id%27%29%20+%27%22%20classid%3D%22clsid%3AD27CDB6E-AE6D-11cf-96B8-444553540000%22%20width%3D%22%27+%20this.getAttribute%28%27width%27%29%20+%27%22%20height%3D%22%27+%20this.getAttribute%28%27height%27%29%20+%27%22%3E%27%3B")).append("\r\n")
                    .append(Escape.unescape("swfNode%20+%3D%20%27%3Cparam%20name%3D%22movie%22%20value%3D%22%27+%20this.getAttribute%28%27swf%27%29%20+%27%22%20/%3E%27%3B")).append("\r\n")
                    .append(Escape.unescape("var%20params%20%3D%20this.getParams%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("for%28var%20key%20in%20params%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("swfNode%20+%3D%20%27%3Cparam%20name%3D%22%27+%20key%20+%27%22%20value%3D%22%27+%20params%5Bkey%5D%20+%27%22%20/%3E%27%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("var%20pairs%20%3D%20this.getVariablePairs%28%29.join%28%22%26%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%28pairs.length%20%3E%200%29%20%7BswfNode%20+%3D%20%27%3Cparam%20name%3D%22flashvars%22%20value%3D%22%27+%20pairs%20+%27%22%20/%3E%27%3B%7D")).append("\r\n")
                    .append(Escape.unescape("swfNode%20+%3D%20%22%3C/object%3E%22%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("return%20swfNode%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("setDataURL%3A%20function%28strDataURL%29%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28this.initialDataSet%3D%3Dfalse%29%7B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27dataURL%27%2CstrDataURL%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.initialDataSet%20%3D%20true%3B")).append("\r\n")
                    .append(Escape.unescape("%7Delse%7B")).append("\r\n")
                    .append(Escape.unescape("var%20chartObj%20%3D%20infosoftglobal.FusionChartsUtil.getChartObject%28this.getAttribute%28%27id%27%29%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%20%28%21chartObj.setDataURL%29")).append("\r\n")
                    .append(Escape.unescape("%7B")).append("\r\n")
                    .append(Escape.unescape("__flash__addCallback%28chartObj%2C%20%22setDataURL%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("chartObj.setDataURL%28strDataURL%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("encodeDataXML%3A%20function%28strDataXML%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20regExpReservedCharacters%3D%5B%22%5C%5C%24%22%2C%22%5C%5C+%22%5D%3B")).append("\r\n")
                    .append(Escape.unescape("var%20arrDQAtt%3DstrDataXML.match%28/%3D%5Cs*%5C%22.*%3F%5C%22/g%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%20%28arrDQAtt%29%7B")).append("\r\n")
                    .append(Escape.unescape("for%28var%20i%3D0%3Bi%3CarrDQAtt.length%3Bi++%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20repStr%3DarrDQAtt%5Bi%5D.replace%28/%5E%3D%5Cs*%5C%22%7C%5C%22%24/g%2C%22%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("repStr%3DrepStr.replace%28/%5C%27/g%2C%22%2526apos%3B%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("var%20strTo%3DstrDataXML.indexOf%28arrDQAtt%5Bi%5D%29%3B")).append("\r\n")
                    .append(Escape.unescape("var%20repStrr%3D%22%3D%27%22+repStr+%22%27%22%3B")).append("\r\n")
                    .append(Escape.unescape("var%20strStart%3DstrDataXML.substring%280%2CstrTo%29%3B")).append("\r\n")
                    .append(Escape.unescape("var%20strEnd%3DstrDataXML.substring%28strTo+arrDQAtt%5Bi%5D.length%29%3B")).append("\r\n")
                    .append(Escape.unescape("var%20strDataXML%3DstrStart+repStrr+strEnd%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("strDataXML%3DstrDataXML.replace%28/%5C%22/g%2C%22%2526quot%3B%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("strDataXML%3DstrDataXML.replace%28/%25%28%3F%21%5B%5Cda-f%5D%7B2%7D%7C%5B%5Cda-f%5D%7B4%7D%29/ig%2C%22%2525%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("strDataXML%3DstrDataXML.replace%28/%5C%26/g%2C%22%2526%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("return%20strDataXML%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("setDataXML%3A%20function%28strDataXML%29%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28this.initialDataSet%3D%3Dfalse%29%7B")).append("\r\n")
                    .append(Escape.unescape("this.addVariable%28%27dataXML%27%2Cthis.encodeDataXML%28strDataXML%29%29%3B")).append("\r\n")
                    .append(Escape.unescape("this.initialDataSet%20%3D%20true%3B")).append("\r\n")
                    .append(Escape.unescape("%7Delse%7B")).append("\r\n")
                    .append(Escape.unescape("var%20chartObj%20%3D%20infosoftglobal.FusionChartsUtil.getChartObject%28this.getAttribute%28%27id%27%29%29%3B")).append("\r\n")
                    .append(Escape.unescape("chartObj.setDataXML%28strDataXML%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("setTransparent%3A%20function%28isTransparent%29%7B")).append("\r\n")
                    .append(Escape.unescape("if%28typeof%20isTransparent%3D%3D%22undefined%22%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("isTransparent%3Dtrue%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("if%28isTransparent%29%7B")).append("\r\n")
                    .append(Escape.unescape("this.addParam%28%27WMode%27%2C%20%27transparent%27%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7Delse%7B")).append("\r\n")
                    .append(Escape.unescape("this.addParam%28%27WMode%27%2C%20%27Opaque%27%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D%2C")).append("\r\n")
                    .append(Escape.unescape("render%3A%20function%28elementId%29%7B")).append("\r\n")
                    .append(Escape.unescape("if%28%28this.detectFlashVersion%3D%3D1%29%20%26%26%20%28this.installedVer.major%20%3C%206%29%29%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28this.autoInstallRedirect%3D%3D1%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20installationConfirm%20%3D%20window.confirm%28%22You%20need%20Adobe%20Flash%20Player%206%20%28or%20above%29%20to%20view%20the%20charts.%20It%20is%20a%20free%20and%20lightweight%20installation%20from%20Adobe.com.%20Please%20click%20on%20Ok%20to%20install%20the%20same.%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%20%28installationConfirm%29%7B")).append("\r\n")
                    .append(Escape.unescape("window.location%20%3D%20%22http%3A//www.adobe.com/shockwave/download/download.cgi%3FP1_Prod_Version%3DShockwaveFlash%22%3B")).append("\r\n")
                    .append(Escape.unescape("%7Delse%7B")).append("\r\n")
                    .append(Escape.unescape("return%20false%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7Delse%7B")).append("\r\n")
                    .append(Escape.unescape("return%20false%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7Delse%7B")).append("\r\n")
                    .append(Escape.unescape("var%20n%20%3D%20%28typeof%20elementId%20%3D%3D%20%27string%27%29%20%3F%20document.getElementById%28elementId%29%20%3A%20elementId%3B")).append("\r\n")
                    .append(Escape.unescape("n.innerHTML%20%3D%20this.getSWFHTML%28%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%28%21document.embeds%5Bthis.getAttribute%28%27id%27%29%5D%20%26%26%20%21window%5Bthis.getAttribute%28%27id%27%29%5D%29%7B")).append("\r\n")
                    .append(Escape.unescape("window%5Bthis.getAttribute%28%27id%27%29%5D%3Ddocument.getElementById%28this.getAttribute%28%27id%27%29%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("return%20true%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionChartsUtil.getPlayerVersion%20%3D%20function%28%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20PlayerVersion%20%3D%20new%20infosoftglobal.PlayerVersion%28%5B0%2C0%2C0%5D%29%3B")).append("\r\n")
                    .append(Escape.unescape("if%28navigator.plugins%20%26%26%20navigator.mimeTypes.length%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20x%20%3D%20navigator.plugins%5B%22Shockwave%20Flash%22%5D%3B")).append("\r\n")
                    .append(Escape.unescape("if%28x%20%26%26%20x.description%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("PlayerVersion%20%3D%20new%20infosoftglobal.PlayerVersion%28x.description.replace%28/%28%5Ba-zA-Z%5D%7C%5Cs%29+/%2C%20%22%22%29.replace%28/%28%5Cs+r%7C%5Cs+b%5B0-9%5D+%29/%2C%20%22.%22%29.split%28%22.%22%29%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7Delse%20if%20%28navigator.userAgent%20%26%26%20navigator.userAgent.indexOf%28%22Windows%20CE%22%29%20%3E%3D%200%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20axo%20%3D%201%3B")).append("\r\n")
                    .append(Escape.unescape("var%20counter%20%3D%203%3B")).append("\r\n")
                    .append(Escape.unescape("while%28axo%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("try%20%7B")).append("\r\n")
                    .append(Escape.unescape("counter++%3B")).append("\r\n")
                    .append(Escape.unescape("axo%20%3D%20new%20ActiveXObject%28%22ShockwaveFlash.ShockwaveFlash.%22+%20counter%29%3B")).append("\r\n")
                    .append(Escape.unescape("PlayerVersion%20%3D%20new%20infosoftglobal.PlayerVersion%28%5Bcounter%2C0%2C0%5D%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%20catch%20%28e%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("axo%20%3D%20null%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D%20else%20%7B")).append("\r\n")
                    .append(Escape.unescape("try%7B")).append("\r\n")
                    .append(Escape.unescape("var%20axo%20%3D%20new%20ActiveXObject%28%22ShockwaveFlash.ShockwaveFlash.7%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7Dcatch%28e%29%7B")).append("\r\n")
                    .append(Escape.unescape("try%20%7B")).append("\r\n")
                    .append(Escape.unescape("var%20axo%20%3D%20new%20ActiveXObject%28%22ShockwaveFlash.ShockwaveFlash.6%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("PlayerVersion%20%3D%20new%20infosoftglobal.PlayerVersion%28%5B6%2C0%2C21%5D%29%3B")).append("\r\n")
                    .append(Escape.unescape("axo.AllowScriptAccess%20%3D%20%22always%22%3B%20//%20error%20if%20player%20version%20%3C%206.0.47%20%28thanks%20to%20Michael%20Williams%20@%20Adobe%20for%20this%20code%29")).append("\r\n")
                    .append(Escape.unescape("%7D%20catch%28e%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28PlayerVersion.major%20%3D%3D%206%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("return%20PlayerVersion%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("try%20%7B")).append("\r\n")
                    .append(Escape.unescape("axo%20%3D%20new%20ActiveXObject%28%22ShockwaveFlash.ShockwaveFlash%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D%20catch%28e%29%20%7B%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("if%20%28axo%20%21%3D%20null%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("PlayerVersion%20%3D%20new%20infosoftglobal.PlayerVersion%28axo.GetVariable%28%22%24version%22%29.split%28%22%20%22%29%5B1%5D.split%28%22%2C%22%29%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("return%20PlayerVersion%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.PlayerVersion%20%3D%20function%28arrVersion%29%7B")).append("\r\n")
                    .append(Escape.unescape("this.major%20%3D%20arrVersion%5B0%5D%20%21%3D%20null%20%3F%20parseInt%28arrVersion%5B0%5D%29%20%3A%200%3B")).append("\r\n")
                    .append(Escape.unescape("this.minor%20%3D%20arrVersion%5B1%5D%20%21%3D%20null%20%3F%20parseInt%28arrVersion%5B1%5D%29%20%3A%200%3B")).append("\r\n")
                    .append(Escape.unescape("this.rev%20%3D%20arrVersion%5B2%5D%20%21%3D%20null%20%3F%20parseInt%28arrVersion%5B2%5D%29%20%3A%200%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionChartsUtil.cleanupSWFs%20%3D%20function%28%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("var%20objects%20%3D%20document.getElementsByTagName%28%22OBJECT%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("for%20%28var%20i%20%3D%20objects.length%20-%201%3B%20i%20%3E%3D%200%3B%20i--%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("objects%5Bi%5D.style.display%20%3D%20%27none%27%3B")).append("\r\n")
                    .append(Escape.unescape("for%20%28var%20x%20in%20objects%5Bi%5D%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28typeof%20objects%5Bi%5D%5Bx%5D%20%3D%3D%20%27function%27%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("objects%5Bi%5D%5Bx%5D%20%3D%20function%28%29%7B%7D%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("if%20%28infosoftglobal.FusionCharts.doPrepUnload%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28%21infosoftglobal.unloadSet%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionChartsUtil.prepUnload%20%3D%20function%28%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("__flash_unloadHandler%20%3D%20function%28%29%7B%7D%3B")).append("\r\n")
                    .append(Escape.unescape("__flash_savedUnloadHandler%20%3D%20function%28%29%7B%7D%3B")).append("\r\n")
                    .append(Escape.unescape("window.attachEvent%28%22onunload%22%2C%20infosoftglobal.FusionChartsUtil.cleanupSWFs%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("window.attachEvent%28%22onbeforeunload%22%2C%20infosoftglobal.FusionChartsUtil.prepUnload%29%3B")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.unloadSet%20%3D%20true%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("if%20%28%21document.getElementById%20%26%26%20document.all%29%20%7B%20document.getElementById%20%3D%20function%28id%29%20%7B%20return%20document.all%5Bid%5D%3B%20%7D%7D")).append("\r\n")
                    .append(Escape.unescape("if%20%28Array.prototype.push%20%3D%3D%20null%29%20%7B%20Array.prototype.push%20%3D%20function%28item%29%20%7B%20this%5Bthis.length%5D%20%3D%20item%3B%20return%20this.length%3B%20%7D%7D")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionChartsUtil.getChartObject%20%3D%20function%28id%29")).append("\r\n")
                    .append(Escape.unescape("%7B")).append("\r\n")
                    .append(Escape.unescape("var%20chartRef%3Dnull%3B")).append("\r\n")
                    .append(Escape.unescape("if%20%28navigator.appName.indexOf%28%22Microsoft%20Internet%22%29%3D%3D-1%29%20%7B")).append("\r\n")
                    .append(Escape.unescape("if%20%28document.embeds%20%26%26%20document.embeds%5Bid%5D%29%7B")).append("\r\n")
                    .append(Escape.unescape("chartRef%20%3D%20document.embeds%5Bid%5D%3B")).append("\r\n")
                    .append(Escape.unescape("%7Delse%7B")).append("\r\n")
                    .append(Escape.unescape("chartRef%20%20%3D%20window.document%5Bid%5D%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("else%20%7B")).append("\r\n")
                    .append(Escape.unescape("chartRef%20%3D%20window%5Bid%5D%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("if%20%28%21chartRef%29%7B")).append("\r\n")
                    .append(Escape.unescape("chartRef%20%20%3D%20document.getElementById%28id%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("return%20chartRef%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("infosoftglobal.FusionChartsUtil.updateChartXML%20%3D%20function%28chartId%2C%20strXML%29%7B")).append("\r\n")
                    .append(Escape.unescape("var%20chartObj%20%3D%20infosoftglobal.FusionChartsUtil.getChartObject%28chartId%29%3B")).append("\r\n")
                    .append(Escape.unescape("chartObj.SetVariable%28%22_root.dataURL%22%2C%22%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("chartObj.SetVariable%28%22_root.isNewData%22%2C%221%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("chartObj.SetVariable%28%22_root.newData%22%2CstrXML%29%3B")).append("\r\n")
                    .append(Escape.unescape("chartObj.TGotoLabel%28%22/%22%2C%20%22JavaScriptHandler%22%29%3B")).append("\r\n")
                    .append(Escape.unescape("%7D")).append("\r\n")
                    .append(Escape.unescape("var%20getChartFromId%20%3D%20infosoftglobal.FusionChartsUtil.getChartObject%3B")).append("\r\n")
                    .append(Escape.unescape("var%20updateChartXML%20%3D%20infosoftglobal.FusionChartsUtil.updateChartXML%3B")).append("\r\n")
                    .append(Escape.unescape("var%20FusionCharts%20%3D%20infosoftglobal.FusionCharts%3B")).append("\r\n");
        }
        // The queued chart calls come last in the script block, after everything above.
        pw.append(scripts);
        pw.append("</script>\r\n");
        String tail = "";
        // Subreports are rendered inside a parent report, so only top-level reports are counted.
        if (!subReport)
            instanceCount++;
        // With a writer set, the same text that would be returned goes to the writer and "" is
        // returned. An IOException becomes an unchecked exception carrying only the message.
        if (printWriter != null) {
            try {
                printWriter.write(ret.toString() + pw.toString() + tail);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e.getMessage());
            }
            return "";
        }
        return ret.toString() + pw.toString() + tail;
    }

    /**
     * 设置是否为嵌入子表的报表
     * 
     * <br>
     * 子表不增加实例计数
     * 
     * @param b
     *            boolean
     */
    void setSubReport(boolean b) {
        // Must be set before generateHtml, which reads this flag to decide whether tableId is
        // replaced with "report1".
        subReport = b;
    }

    /**
     * Sums the unscaled heights of visible rows from the first row after the page header up to
     * toRow-1. Page header rows are skipped because writeRowStart marks them header_footer_tr, and
     * screen media hides them. Example: a header ending at row 2 and toRow 6 sum rows 3, 4 and 5.
     * generateHtml uses the result as the top offset of the areas below the frozen rows.
     */
    private int rowsHeight(Parser parser, int toRow) {
        int startRowAll = 1; // 起始行，有页眉时从页眉之后开始
        if (parser.getPageHeader() != null) {
            startRowAll = parser.getPageHeader().getEndRow() + 1;
        }

        int toEffectiveRow = 0;
        for (int tmpRow = startRowAll; tmpRow < toRow; tmpRow++) {
            if (parser.isRowVisible(tmpRow)) {
                toEffectiveRow += parser.getRowHeight(tmpRow);
            }
        }

        return toEffectiveRow;
    }

    /**
     * 合并行内容
     * 
     * @param parser
     *            EBParser
     * @param tmpR
     *            需要处理的行号
     * @param colMaxTime
     *            总列数
     */
    private void mergeRows(Parser parser, int tmpR, int colMaxTime) {
        // The vertical counterpart of mergeColumns. For row tmpR it splits every merged region
        // that also covers row tmpR-1, so the frozen top part and the lower part each carry a
        // complete merge. Only columns 1 to colMaxTime-1 are scanned. generateHtml passes the
        // frozen column count plus 1 when columns are also frozen, otherwise the column count.
        Parser mergeParser = parser;
        CellSet cellset = parser.getCellSet();
        Operator operator = new Operator(cellset);
        int colMA = 0;

        for (int tmpC = 1; tmpC < colMaxTime; tmpC++) {
            String mergedCellExpression = mergeParser.getMergedExp(tmpR, tmpC);
            String mergedCellExtNew = mergeParser
                    .getMergedExp(tmpR - 1, tmpC);
            // As in mergeColumns, an empty expression is not a merge, and matching expressions in
            // rows tmpR-1 and tmpR mark a region crossing the freeze line.
            if (mergedCellExpression.length() > 0
                    && mergedCellExpression
                            .equalsIgnoreCase(mergedCellExtNew)) {
                int mergedStartRow = mergeParser.getMergedStartRow(tmpR, tmpC); // 起始合并行
                int mergedEndRow = mergeParser.getMergedEndRow(tmpR, tmpC); // 终止合并行
                mergeParser.getMergedEndCol(tmpR, tmpC);
                int mergedStartCol = mergeParser.getMergedStartCol(tmpR, tmpC); // 起始合并列
                boolean first = true;
                StringBuffer buf = new StringBuffer();
                // The lower expression keeps everything from the first comma and starts at row
                // tmpR. With the "r1,c1-r2,c2" shape, "2,1-5,3" with tmpR 4 becomes "4,1-5,3".
                buf.append(tmpR);
                buf.append(mergedCellExpression.substring(mergedCellExpression
                        .indexOf(",")));
                mergedCellExpression = buf.toString();

                // Rows tmpR through the region's end row in this column get the new expression.
                // The original start cell is copied to (tmpR, tmpC) only in the region's start
                // column, and only once.
                for (int tmpTmpR = tmpR; tmpTmpR <= mergedEndRow; tmpTmpR++) {
                    if (first == true && tmpC == mergedStartCol) {
                        // 第一个单元格要重新设置，从合并区域的起始单元格复制
                        operator.copyCellTo(mergedStartRow, mergedStartCol, mergeParser
                                .getCellSet(), tmpTmpR, tmpC, true);
                        first = false;
                    }

                    operator.setMergedExp(tmpTmpR, tmpC, mergedCellExpression);

                }
                // The upper expression ends at row tmpR-1: "2,1-5,3" with tmpR 4 becomes
                // "2,1-3,3".
                buf = new StringBuffer();
                buf.append(mergedCellExtNew.substring(0, mergedCellExtNew
                        .indexOf("-") + 1));
                buf.append(tmpR - 1);
                buf.append(mergedCellExtNew.substring(mergedCellExtNew
                        .lastIndexOf(",")));
                mergedCellExtNew = buf.toString();
                // Rows from the region's start row to tmpR-1 in this column get the shortened
                // expression, or none when it is a single cell. They also lose their data and
                // display values, including the original start cell whose content was copied below
                // the freeze line.
                for (int tmpTmpR = colMA + mergedStartRow; tmpTmpR < colMA + tmpR; tmpTmpR++) {
                    if (cellset.getMergeColumn1(mergedCellExtNew) == cellset
                            .getMergeColumn2(mergedCellExtNew)
                            && cellset.getMergeRow1(mergedCellExtNew) == cellset
                                    .getMergeRow2(mergedCellExtNew)) {
                        operator.setMergedExp(tmpTmpR, tmpC, "");
                    } else {
                        operator
                                .setMergedExp(tmpTmpR, tmpC, mergedCellExtNew);
                    }
                    cellset.setPropertyValue(tmpTmpR, tmpC,
                            PropertyDefine.GRID_DATA_VALUE, null);
                    cellset.setPropertyValue(tmpTmpR, tmpC,
                            PropertyDefine.GRID_DISPLAY_VALUE, null);
                }

            }
        }
    }

    /**
     * Used when nothing is frozen: one table over all rows and columns, with exclusive end bounds
     * as in writeArea.
     */
    private void writeWholeTable(StringBuffer pw, Parser parser) {
        int startRowAll = 1;
        int endRowAll = parser.getRowCount();
        int startColAll = 1;
        int endColAll = parser.getColCount();
        writeArea(pw, parser, startRowAll, endRowAll, startColAll, endColAll);
    }

    /**
     * 写列组，跳过隐藏列
     * 
     * @param pw
     *            PrintWriter
     * @param parser
     *            EBParser
     * @param startCol
     *            从这一列开始
     * @param endCol
     *            到endCol-1列
     */
    private void writeColGroups(StringBuffer pw, Parser parser, int startCol,
            int endCol) {
        // Hidden columns get no col element, matching the visible-only column spans in writeCell.
        // Each col has id tableId_colN and the style of HtmlCell at row 0, with the inNS flag
        // passed in.
        append(pw, "\t<colgroup>\n");
        for (int tmpCol = startCol; tmpCol < endCol; tmpCol++) {
            if (!parser.isColVisible(tmpCol))
                continue;
            HtmlCell c = new HtmlCell(cellSet, 0, tmpCol, stylePath, scale);
            c.setInNS(inNS);
            append(pw, "\t\t<col id=\"" + tableId + "_col" + tmpCol
                    + "\" style=\"" + c.getStyle());
            append(pw, "\"></col>\n");
        }
        append(pw, "\t</colgroup>\n");
    }

    /**
     * Renders without frozen areas.
     */
    public String generateHtml() throws Exception {
        return generateHtml(false);
    }

    /**
     * 生成HTML
     * 
     * @return 生成的HTML字符串
     * @throws java.lang.Exception
     *             cellSet相关异常
     */
    public String generateHtml(boolean isFreeze) throws Exception {
        this.hasPic = false;// 默认没有图片

        String cldd = null;
        // 以前的tableId
        imageName = tableId;
        // imageName has just taken the caller's id, so image files keep that name while a
        // top-level report's HTML id becomes "report1". Subreports keep their derived id, so their
        // classes and ids stay distinct.
        if (!subReport)
            tableId = "report1";

        StringBuffer sb = new StringBuffer(1000);

        // A new Parser is built over the cell set on each call.
        Parser parser = new Parser(cellSet);

        // Input mode is chosen when the report type at (0,0) equals CRT_INPUT. It keeps inline
        // styles, adds input attributes and skips writeScripts.
        inputMode = PropertyDefine.CRT_INPUT.equals(parser.getPropertyValue(0,
                0, PropertyDefine.GRID_REPORT_TYPE));

        append(sb, "<div id=\"ebBigDiv\" ");

        int topHeight = 0;
        int leftWidth = 0;
        int leftTopCols = 0;
        int leftTopRows = 0;
        // 处理冻结
        if (isFreeze) {
            // Frozen columns end at the left header's last column. Frozen rows end at the largest
            // end row among the page header, title field and top header. Example: end rows 1, 2
            // and 4 give 4 frozen rows. With isFreeze false, both counts stay 0.
            if (parser.getLeftHeader() != null)
                leftTopCols = parser.getLeftHeader().getEndColumn();
            if (parser.getPageHeader() != null)
                leftTopRows = parser.getPageHeader().getEndRow();
            if (parser.getTitleField() != null
                    && leftTopRows < parser.getTitleField().getEndRow())
                leftTopRows = parser.getTitleField().getEndRow();
            if (parser.getTopHeader() != null
                    && leftTopRows < parser.getTopHeader().getEndRow())
                leftTopRows = parser.getTopHeader().getEndRow();
        }
        // Only an unfrozen report is centred by attribute. Frozen areas are positioned absolutely
        // and centred by script.
        if (leftTopRows == 0 && leftTopCols == 0)
            append(sb, "align=center ");
        if (inputMode) { // 制式下读取dataSource的值

            // The cast needs GRID_IN_XML at (0,0) to be a String when present. A non-empty value
            // is written as the wrapper's dsXml attribute as it is.
            cldd = (String) parser.getPropertyValue(0, 0, PropertyDefine.GRID_IN_XML);

            if (cldd != null && cldd.length() > 0) {
                append(sb, "dsXml=\"" + cldd + "\" ");
            }
        }
        append(sb, ">");
        String startScript = "";
        String endScript = "";
        String totalFiltersURL = "";
        String hLinkParms = "";
        String divScroll = "'new Eapi.EformEbiao().divScroll()' ";

        if (!inputMode) {
            String divParms1 = "id=div4Area1 ";
            String divParms2 = "id=div4Area2 ";
            String divParms3 = "id=div4Area3 ";
            String divParms4 = "id=div4Area4 ";
            String divParms5 = "div_onscroll() ";
        }
        /*
         * ----------------THE TABLE BODY START-----------------------
         */
        if (leftTopRows > 0 && leftTopCols > 0) { // 行列冻结
            // 冻结列的列宽总和
            leftWidth = columnsWidth(parser, leftTopCols);
            // 冻结行的行高总和
            topHeight = rowsHeight(parser, leftTopRows + 1);
            // Merges crossing either freeze line are split before any area is written, because
            // writeArea reads the rewritten expressions. Four tables follow: area 1 is the frozen
            // corner (rows 1..R, columns 1..C), area 2 the frozen rows over the remaining columns,
            // area 3 the frozen columns over the remaining rows, and area 4 the scrolling body.
            mergeColumns(parser, leftTopRows + 1, leftTopCols + 1);
            mergeRows(parser, leftTopRows + 1, leftTopCols + 1);
            append(sb, "<div id=div4Area1 ");
            append(sb, "style='position:absolute;left:0px;top:0px;' ");
            append(sb, ">");
            writeArea(sb, parser, 1, leftTopRows + 1, 1, leftTopCols + 1);
            append(sb, "</div>");
            append(sb, "<div id=div4Area2 ");
            append(sb, "style='overflow:hidden;position:absolute;left:"
                    + leftWidth + "px;top:0px;' ");
            append(sb, ">");
            writeArea(sb, parser, 1, leftTopRows + 1, leftTopCols + 1, parser
                    .getColCount());
            append(sb, "</div>");
            append(sb, "<div id=div4Area3 ");
            append(sb, "style='overflow:hidden;position:absolute;left:0px;top:"
                    + topHeight + "px;' ");
            append(sb, ">");
            writeArea(sb, parser, leftTopRows + 1, parser.getRowCount(), 1,
                    leftTopCols + 1);
            append(sb, "</div>");
            // Area 4 sits at (leftWidth, topHeight), next to the frozen parts, and its onscroll
            // keeps areas 2 and 3 aligned with it.
            append(sb, "<div id=div4Area4 onscroll=div_onscroll() ");
            append(sb, "style='overflow:auto;position:absolute;left:"
                    + leftWidth + "px;top:" + topHeight + "px;' ");
            append(sb, ">");
            writeArea(sb, parser, leftTopRows + 1, parser.getRowCount(),
                    leftTopCols + 1, parser.getColCount());
            append(sb, "</div>");
        }
        if (leftTopRows > 0 && leftTopCols == 0) { // 行冻结
            // Row freeze only: merges are split across all columns, area 2 holds rows 1..R over
            // every column, and area 4 holds the rest, placed topHeight pixels down.
            topHeight = rowsHeight(parser, leftTopRows + 1);
            mergeRows(parser, leftTopRows + 1, parser.getColCount());
            append(sb, "<div id=div4Area2 ");
            append(sb,
                    "style='overflow:hidden;position:absolute;left:0px;top:0px;' ");
            append(sb, ">");
            writeArea(sb, parser, 1, leftTopRows + 1, leftTopCols + 1, parser
                    .getColCount());
            append(sb, "</div>");
            append(sb, "<div id=div4Area4 onscroll=div_onscroll() ");
            append(sb, "style='overflow:auto;position:absolute;left:0px;top:"
                    + topHeight + "px;' ");
            append(sb, ">");
            writeArea(sb, parser, leftTopRows + 1, parser.getRowCount(),
                    leftTopCols + 1, parser.getColCount());
            append(sb, "</div>");
        }
        if (leftTopRows == 0 && leftTopCols > 0) { // 列冻结
            // Column freeze only: merges are split across all rows, area 3 holds columns 1..C for
            // every row, and area 4 holds the rest, placed leftWidth pixels to the right.
            leftWidth = columnsWidth(parser, leftTopCols);
            mergeColumns(parser, parser.getRowCount(), leftTopCols + 1);
            append(sb, "<div id=div4Area3 ");
            append(sb,
                    "style='overflow:hidden;position:absolute;left:0px;top:0px;' ");
            append(sb, ">");
            writeArea(sb, parser, leftTopRows + 1, parser.getRowCount(), 1,
                    leftTopCols + 1);
            append(sb, "</div>");
            append(sb, "<div id=div4Area4 onscroll=div_onscroll() ");
            append(sb, "style='overflow:auto;position:absolute;left:"
                    + leftWidth + "px;top:0px;' ");
            append(sb, ">");
            writeArea(sb, parser, leftTopRows + 1, parser.getRowCount(),
                    leftTopCols + 1, parser.getColCount());
            append(sb, "</div>");
        }

        if (leftTopRows == 0 && leftTopCols == 0) {
            // Nothing frozen: a single table inside the centred wrapper.
            writeWholeTable(sb, parser);
        }
        /*
         * ---------------THE TABLE BODY END--------------------------
         */

        // 增加背景图
        String bgImagePath = (String) parser.getPropertyValue(0, 0,
                PropertyDefine.GRID_BACKGROUND_IMAGE);
        // A background image sits behind the report at z-index -1000. Unless GRID_PRINT_BG is set
        // to something other than "2", it gets only_show_no_print, so it is hidden when printing.
        if (bgImagePath != null && bgImagePath.length() > 0) {
            append(sb, "<img id=\"ebImgBg\" src=\"");
            append(sb, bgImagePath);
            append(sb,
                    "\" style=\"position:absolute;left:0;top:0;z-index:-1000;\"");
            String o = (String) parser.getPropertyValue(0, 0, PropertyDefine.GRID_PRINT_BG);
            if (o == null || o.equals("2"))// 默认是无打印
                append(sb, " class=\"only_show_no_print\"");
            append(sb, " >");
        }
        append(sb, "</div>"); // 大div 结束
        // Display mode adds styles and scripts and tells writeScripts whether any area was frozen.
        // Input mode returns the bare markup with no style rules, which its inline styles do not
        // need, and ignores printWriter.
        if (!inputMode) {
            return writeScripts(sb, (leftTopRows > 0 || leftTopCols > 0));
        }
        return sb.toString();
    }

    /**
     * Parses each string with Integer.parseInt, so any non-numeric entry throws
     * NumberFormatException. An empty array gives an empty array.
     */
    public static int[] getIntArray(String[] arr) {
        int retArr[] = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            retArr[i] = Integer.parseInt(arr[i]);
        }
        return retArr;
    }

    /**
     * 获取此表中是否有图片
     * 
     * @return boolean
     */
    public boolean getIsHavePic() {
        // Meaningful only after generateHtml: true only when at least one image file was written
        // during that call.
        return this.hasPic;
    }

    public void setAppRoot(String _root) {
        // A non-null root turns off the image branch in writeCell for every later render.
        this.appRoot = _root;
    }

    public void setInNS(boolean p1) {
        // writeTableStart may still set the flag to true from the user-agent, but never clears it.
        this.inNS = p1;
    }

    /**
     * 设置用户输入值所在的Session中的key值
     * 
     * @param id
     *            session中的key值
     */
    public void setParamsId(String id) {
        this.paramsId = id;
    }

    /**
     * 设置打印的Writer
     * 
     * @param pw
     *            a Writer Object
     */
    public void setPrintWriter(Writer pw) {
        // Only used in display mode. writeScripts then writes the whole output here and returns
        // "".
        this.printWriter = pw;
    }

    /**
     * 设置放大倍数
     * 
     * @param _scale
     *            放大倍数
     */
    public void setScale(float _scale) {
        // Applied to column widths, row heights and styles through HtmlCell, and to image sizes.
        // Nested subreports inherit it.
        this.scale = _scale;
    }

    /**
     * 设置是否让用户选择文本
     * 
     * @param b
     *            boolean
     */
    public void setSelectText(boolean b) {
        // Adds selectText=yes to every table tag written by later renders.
        this.selectText = b;
    }

}
