/*
 * Wraps a CellSet grid whose cell (0,0) carries the report-wide properties, and exposes them as
 * paper settings, cell values and Excel, PDF and HTML exports. Every constructor first obtains the
 * grid, either new, passed in, or read from a stream or file, then parses the dataset, argument
 * and subreport strings from (0,0) into three transient objects. getCellSet writes those objects
 * back into (0,0) as strings before handing the grid out. exportToHTML also sets the public pages
 * count and IsHavePic flag as side effects, so read them after that call.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.report.cell.CSReader;
import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.core.SubReportList;
import cn.com.selmenex.report.export.PageBuilder;
import cn.com.selmenex.report.export.excel.ExcelReport;
import cn.com.selmenex.report.export.html.HtmlReport;
import cn.com.selmenex.report.export.pdf.PdfReport;
import cn.com.selmenex.util.Args;
import cn.com.selmenex.util.CellNo;

import java.awt.print.PageFormat;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * 报表类
 * </p>
 */
public class Report implements Serializable {

	/**
	 * 报表所对应的CellSet，报表属性存储在（0,0）格的属性中
	 */
	protected CellSet cs;
	
	/**
	 * 该报表所需要执行的Sql，从cs中分解而来
	 */
	protected transient GetDataSets dsc;
	
	/**
	 * 该报表中使用的所有参数，从cs中分解而来
	 */
	protected transient Args args;
	
	/**
	 * 该报表中使用的所有子报表，从cs中分解而来
	 */
	protected transient SubReportList srl;

  /**
   * Page count from the most recent exportToHTML call; stays 1 until the first such call.
   */
  public int         pages = 1;

  // 是否有图片
  public boolean IsHavePic=false;
  
  /**
   * 构造方法：
   */
  public Report(int row, int col) {
    // cs must be assigned before the loaders run, because each one reads (0,0) of it; on a fresh
    // grid the properties are absent and each loader is given an empty string.
    cs = new CellSet(row, col);
    dsc = loadDataSetConfigs();
    args = loadArgs();
    srl = loadSubReports();
  }

  
  /**
   * 构造方法：
   */
  public Report(CellSet cs) {
    // The grid is kept by reference, so changes made through this Report show up in the caller's
    // CellSet; a null grid fails with NullPointerException in the first loader.
    this.cs = cs;
    dsc = loadDataSetConfigs();
    args = loadArgs();
    srl = loadSubReports();
  }

  
  /**
   * 构造方法：
   */
  public Report(InputStream s) throws Exception {
    // The grid is parsed from the stream by CSReader before any property is read.
    cs = new CSReader(s).read();
    dsc = loadDataSetConfigs();
    args = loadArgs();
    srl = loadSubReports();
  }

  
  /**
   * 构造方法：
   */
  public Report(String filename) throws Exception {
    // Checks up front that the path names a regular file, so a missing path or a directory fails
    // with FileNotFoundException carrying the path instead of failing inside the reader.
    if (!new java.io.File(filename).isFile()) throw new java.io.FileNotFoundException(filename);
    cs = new CSReader().read(filename);
    dsc = loadDataSetConfigs();
    args = loadArgs();
    srl = loadSubReports();
  }
  

  /**
   * 构造方法：
   */
  public Report(String filename, int flags) throws Exception {
    // Unlike the one-argument form, no existence check is made; flags goes straight to CSReader.
    cs = new CSReader().read(filename, flags);
    dsc = loadDataSetConfigs();
    args = loadArgs();
    srl = loadSubReports();
  }  

  
  /**
   * 从属性集中读取SQL
   */
  private GetDataSets loadDataSetConfigs() {
    // Defaults to an empty string so a GetDataSets is always built, even when (0,0) has no dataset
    // property; a stored value of any type is taken through toString.
    String sGDS = "";
    Object value = cs.getPropertyValue(0, 0, PropertyDefine.GRID_DATASET);
    if (value != null)
      sGDS = value.toString();
    return new GetDataSets(sGDS);
  }

  
  /**
   * 从属性集中读取参数
   */
  private Args loadArgs() {
    // Same null-to-empty rule as the dataset loader, applied to the argument list.
    String sArgs = "";
    Object value = cs.getPropertyValue(0, 0, PropertyDefine.GRID_ARGS);
    if (value != null)
      sArgs = value.toString();
    return new Args(sArgs);
  }

  
  /**
   * 从属性集中读取子报表
   */
  private SubReportList loadSubReports() {
    String sSubRpt = "";
    Object value = cs.getPropertyValue(0, 0, PropertyDefine.GRID_SUBREPORT);
    if (value != null)
      sSubRpt = value.toString();
    return new SubReportList(sSubRpt);
  }

  
  /**
   * Uses a display ratio of 75 when none is given.
   */
  public void exportToExcel(OutputStream out, boolean isGui) throws Exception {
    exportToExcel(out, isGui, 75);
  }

  
  public void exportToExcel(OutputStream out, boolean isGui, int percent) throws Exception {
    ExcelReport ps = null;
    // In GUI mode the renderer picks its own page bounds; otherwise both bounds are 999999999, the
    // value exportToHTML names MAX_INT.
    if (isGui)
      ps = new ExcelReport(cs);
    else
      ps = new ExcelReport(cs, 999999999, 999999999);
    // percent reaches the renderer unchecked.
    ps.setDispRatio(percent);
    ps.out(out);
    // Flushes but does not close, so the caller keeps ownership of out.
    out.flush();
  }

  
  public void exportToExcel(String filename, boolean isGui) throws Exception {
    // The file is created or truncated before exporting and closed in finally, so a failed export
    // still releases the handle but may leave a partly written file.
    OutputStream out = new FileOutputStream(filename);
    try {
      exportToExcel(out, isGui, 75);
    } finally {
      out.close();
    }
  }

  
  /**
   * 导出到HTML
   */
  public String exportToHTML(String filename, float ratio, int pno, int tableSubPage, HttpServletRequest request, boolean linkAll) throws Exception{
    // Trailer appended after the generated HTML; it stays empty unless one of the
    // CellNo.sVersionNo branches below fills it.
    String tempStr = "";

    // When CellNo.sVersionNo is empty, "4" or "5", the trailer is a script that writes a grey 11px
    // text label at a random left and top offset, each in the range 0 to 400 px.
    if (CellNo.sVersionNo.equals("") || CellNo.sVersionNo.equals("4") || CellNo.sVersionNo.equals("5")) { // 演示版
      double e = Math.random() * 400;
      double f = Math.random() * 400;
      String sE = Double.toString(e), sF = Double.toString(f);
      tempStr = (new StringBuffer()).append("<script>document.write(\"<div style='position:absolute;left:").append(sE).append("px;top:").append(sF).append("px;COLOR: #b2b2b2;font-size:11px;'>e表演示版(www.report-vendor.example)</div>\");</script>").toString();
    } else if (CellNo.sVersionNo.equals("3")){
      // For version "3" the customer and project names are joined with escaped newline sequences,
      // so that inside the generated JavaScript strings they become real line breaks in the
      // tooltip and the alert.
      String sXkblg = (new StringBuffer()).append(CellNo.sCustomerName).append("\\n").append(CellNo.sProjectName).append("\\n\\n授权使用").toString();
      tempStr = (new StringBuffer()).append("<a href='javascript:void(0);' title='").append(sXkblg).append("'>关于&nbsp;</a>").toString();
      tempStr = (new StringBuffer()).append(tempStr).toString();
      // The script looks for a toolbar frame on the parent, then on the grandparent, writes the
      // link into the last cell of the toolbar's first row, and swallows any script error so pages
      // without that toolbar still load.
      tempStr = (new StringBuffer()).append(
      		"<script>try{var ooCurWin = parent.toolbar; if (ooCurWin==null) {ooCurWin = parent.parent.toolbar;}  var oCell = ooCurWin.Toolbar.rows(0).lastChild;oCell.style.fontSize=\"12px\"; oCell.innerHTML=\"").append(tempStr).append("\"; oCell.childNodes(0).onclick=function(){alert('").append(sXkblg).append("')}; }catch(e){} </script>").toString();
    }

    String title="";
    OutputStream out = null;
    // Negative ratios are fit modes: -1 scales to the printable width and -2 to the printable
    // height, each with a 0.95 factor; e.g. imageable width 700 and grid width 1000 give 700 *
    // 0.95 / 1000 = 0.665. Other negative values pass through unchanged.
    if (ratio < 0) {
      float safeRatio = 0.95F;
      Parser pParser = new Parser(cs);
      PageFormat pf = pParser.getPageFormat();
      if (ratio == -1) {
        // A zero-width grid would divide by zero, so the ratio falls back to 1.
        if (pParser.getCellSetWidth() > 0)
          ratio = (float) pf.getImageableWidth() * safeRatio / pParser.getCellSetWidth();
        else
          ratio = 1; // or any
      }
      // The -1 branch has already replaced ratio with a non-negative value, so at most one fit
      // mode applies.
      if (ratio == -2) {
        if (pParser.getCellSetHeight() > 0)
          ratio = (float) pf.getImageableHeight() * safeRatio / pParser.getCellSetHeight();
        else
          ratio = 1; // or any
      }

    }

    HtmlReport ps;
    PageBuilder pb = null;
    // pno == -1 renders the whole grid as page 1 of one unbounded layout at scale 1, ignoring
    // ratio and tableSubPage; any other pno picks that page and sub-page from a layout built at
    // the computed ratio.
    if (pno == -1) {
      int MAX_INT = 999999999;
      pb = new PageBuilder(cs, MAX_INT, MAX_INT, 1.0F);
      ps = new HtmlReport(pb.getPage(1), filename, "", request);
      ps.setScale(1);
    } else {
      pb = new PageBuilder(cs, 0, 0, ratio);
      ps = new HtmlReport(pb.getPage(pno,tableSubPage), filename, "", request);
      ps.setScale(ratio);
    }
    String htmlStr = ps.generateHtml(linkAll);
    String htmlOutStr = (new StringBuffer()).append(htmlStr).append(tempStr).toString();
    // A null or empty filename skips the file write, and the HTML is only returned.
    if (filename != null && filename.length() > 0) {
        try{
          byte[] b = htmlOutStr.getBytes(FileAction.encoding);// 强制其编码为工作文件编码
          if(b!=null){
          out = new FileOutputStream(filename);
            out.write(b,0,b.length);
            out.close();
          }
        }finally{
          // This close covers a failed write; after the normal close above, closing a
          // FileOutputStream a second time has no further effect.
          if(out!=null)
            out.close();
        }
    }

    // In whole-grid mode the rendering layout was unbounded, so a paged layout at ratio is built
    // here only to count pages, which keeps pages meaningful in both modes.
    if (pno == -1) {
      pb = new PageBuilder(cs, 0, 0, ratio);
    }
    pages = pb.getPageCount();

    // 返回有图片标识
    IsHavePic=ps.getIsHavePic();

    // The returned string includes the trailer, the same text that was written to the file.
    return htmlOutStr;
  }

  /**
   * Delegates with tableSubPage 0.
   */
  public String exportToHTML(String filename, float ratio, int pno, HttpServletRequest request, boolean linkAll) throws
      Exception
  {
    return exportToHTML(filename, ratio, pno, 0, request, linkAll);
  }

  /**
   * Flushes without closing; the caller owns out.
   */
  public void exportToPDF(OutputStream out) throws Exception {
    PdfReport ps = new PdfReport(cs);
    ps.out(out);
    out.flush();
  }

  
  public void exportToPDF(String filename) throws Exception {
    OutputStream out = null;
    // The file is opened before the try, so a failure to open it throws with nothing to close;
    // once open, it is closed on every path.
    out = new FileOutputStream(filename);
    try {
      PdfReport ps = new PdfReport(cs);
      ps.out(out);
      out.flush();
    } finally {
      out.close();
    }
  }

  
  /**
   * Writes the three parsed objects back into (0,0) as strings before returning, so edits made to
   * them reach the grid; a null field leaves its stored property as it is. Returns the live grid,
   * not a copy.
   */
  public CellSet getCellSet() {
    if (dsc != null)
      cs.setPropertyValue(0, 0, PropertyDefine.GRID_DATASET, dsc.toString());
    if (args != null)
      cs.setPropertyValue(0, 0, PropertyDefine.GRID_ARGS, args.toString());
    if (srl != null)
      cs.setPropertyValue(0, 0, PropertyDefine.GRID_SUBREPORT, srl.toString());
    return cs;
  }

  
  public int getColCount() {
    return cs.getColumn();
  }

  
  /**
   * Column-level properties are stored in row 0 of that column.
   */
  public Object getColValue(int col, short propID) {
    return cs.getPropertyValue(0, col, propID);
  }

  
  /**
   * A missing margin defaults to 8; a stored value must be an Integer or the cast throws
   * ClassCastException. The other three margin getters follow the same rule.
   */
  public int getPaperBottomMargin() {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_BOTTOM);
    if (obj == null)
      return 8; // 默认边距
    else
      return ( (Integer) obj).intValue();
  }

  
  public PageFormat getPaperFormat() {
    Parser pParser = new Parser(cs);
    return pParser.getPageFormat();
  }

  
  /**
   * Treats the PageFormat height as 96 units per inch and converts it to millimetres, truncating;
   * e.g. 1123 gives 1123 * 25.4 / 96 = 297.1, returned as 297.
   */
  public int getPaperHeight() {
    Parser pParser = new Parser(cs);
    PageFormat pf = pParser.getPageFormat();
    return (int) (pf.getHeight() * 25.4d / 96d);
  }

  
  public int getPaperLeftMargin() {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_LEFT);
    if (obj == null)
      return 8; // 默认边距
    else
      return ( (Integer) obj).intValue();
  }

  
  /**
   * Falls back to PageFormat.PORTRAIT when no orientation is stored.
   */
  public int getPaperOrientation() {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAGE_ORIENTATION);
    if (obj == null)
      return PageFormat.PORTRAIT;
    else
      return ( (Integer) obj).intValue();
  }

  
  public int getPaperRightMargin() {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_RIGHT);
    if (obj == null)
      return 8; // 默认边距
    else
      return ( (Integer) obj).intValue();
  }

  
  public int getPaperTopMargin() {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_TOP);
    if (obj == null)
      return 8; // 默认边距
    else
      return ( (Integer) obj).intValue();
  }

  
  /**
   * Returns 1 when no page size is stored.
   */
  public int getPaperType() {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAGE_SIZE);
    if (obj == null)
      return 1;
    else
      return ( (Integer) obj).intValue();
  }

  
  /**
   * Same conversion as getPaperHeight; e.g. a width of 794 gives 794 * 25.4 / 96 = 210.08,
   * returned as 210.
   */
  public int getPaperWidth() {
    Parser pParser = new Parser(cs);
    PageFormat pf = pParser.getPageFormat();
    return (int) (pf.getWidth() * 25.4d / 96d);
  }

  
  /**
   * Empty string when unset; a stored value must be a String.
   */
  public String getPrinterName() {
    Object printerName = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PRINTER_NAME);
    if (printerName == null)
      return "";
    else
      return (String) printerName;
  }

  public static ReportDefine getReportDefine(String name, ServletContext app) throws Exception {
    return null;
  }

  
  /**
   *  如果未找到，返回null
   */
  public int[] getRowColNo( String fec ) {
    // Scans from row 1 and column 1, skipping row 0 and column 0, and returns the first cell in
    // row-major order whose web reference variable, trimmed, equals fec ignoring case. Blank
    // values and a null fec never match.
    int iRow=getRowCount() ;
    int iCol=getColCount() ;
    for(int x=1;x<iRow;x++){
      for(int y=1;y<iCol;y++){
        String str=(String)getValue(x, y, PropertyDefine.GRID_WEBREF_VAR );
        if(str!=null && str.trim().length()>0)
          if( str.trim().equalsIgnoreCase(fec) )
            return new int[]{x,y};
      }
    }
    return null;
  }


  public int getRowCount() {
    return cs.getRow();
  }

  
  public int getSplitedColumns() {
    // Read under the raw property id 106, the same id setSplitedColumns writes; defaults to 1.
    Object obj = cs.getPropertyValue(0, 0, (short) 106);
    if (obj == null)
      return 1;
    else
      return ( (Integer) obj).intValue();
  }

  
  /**
   * Reads the cell's data value property; the three-argument form reads any property id.
   */
  public Object getValue(int row, int col) {
    return cs.getPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE);
  }
  
  
  /**
   * 取某格对象的值
   */
  public Object getValue(int row,int col,short type)
  {
    return cs.getPropertyValue(row,col,type);
  }


  public void insertCol(int col) {
    cs.insertColumn(col);
  }

  
  /**
   * Repeats the single insert count times at the same index; a zero or negative count inserts
   * nothing.
   */
  public void insertCols(int col, int count) {
    for (int i = 0; i < count; ++i)
      insertCol(col);
  }

  
  public void insertRow(int row) {
    cs.insertRow(row);
  }

  
  public void insertRows(int row, int count) {
    for (int i = 0; i < count; ++i)
      insertRow(row);
  }

  
  public void print() throws Exception {
    print(false);
  }

  
  public void print(boolean showDialog) throws Exception {
  }

  
  public void setColValue(int col, short propID, Object value) {
    cs.setPropertyValue(0, col, propID, value);
  }

  
  /**
   * Margins are stored as Integer so the matching getter's cast succeeds.
   */
  public void setPaperBottomMargin(int bottomMargin) {
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_BOTTOM,
                        new Integer(bottomMargin));
  }

  
  /**
   * Takes effect only when the stored page size equals CPS_USERDEFINED, so set that value with
   * setPaperType first, or the call is silently ignored.
   */
  public void setPaperHeight(int height) {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAGE_SIZE);
    if (obj == null) // 当前纸张类型为空(0,0格未设置),什么也不做
      return;
    else if ( ( (Integer) obj).intValue() != PropertyDefine.CPS_USERDEFINED.
             intValue()) // 当前纸张类型不是用户自定义,什么也不做
      return;
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAPER_LENGTH,
                        new Integer(height));
  }

  
  public void setPaperLeftMargin(int leftMargin) {
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_LEFT,
                        new Integer(leftMargin));
  }


  /**
   * Any value other than LANDSCAPE, including REVERSE_LANDSCAPE, is stored as PORTRAIT.
   */
  public void setPaperOrientation(int orientation) {
    if (orientation != PageFormat.LANDSCAPE)
      orientation = PageFormat.PORTRAIT;
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAGE_ORIENTATION,
                        new Integer(orientation));
  }


  public void setPaperRightMargin(int rightMargin) {
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_RIGHT,
                        new Integer(rightMargin));
  }


  public void setPaperTopMargin(int topMargin) {
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAPER_MARGIN_TOP,
                        new Integer(topMargin));
  }


  /**
   * Storing CPS_USERDEFINED here is what allows setPaperWidth and setPaperHeight to take effect.
   */
  public void setPaperType(Integer paperType) {
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAGE_SIZE, paperType);
  }


  /**
   * Same user-defined page-size gate as setPaperHeight.
   */
  public void setPaperWidth(int width) {
    Object obj = cs.getPropertyValue(0, 0, PropertyDefine.GRID_PAGE_SIZE);
    if (obj == null) // 当前纸张类型为空(0,0格未设置),什么也不做
      return;
    else if ( ( (Integer) obj).intValue() != PropertyDefine.CPS_USERDEFINED.
             intValue()) // 当前纸张类型不是用户自定义,什么也不做
      return;
    cs.setPropertyValue(0, 0, PropertyDefine.GRID_PAPER_WIDTH,
                        new Integer(width));
  }


  /**
   * Values below 1 are clamped, e.g. 0 or -3 are stored as 1.
   */
  public void setSplitedColumns(int columns) {
    if (columns < 1)
      columns = 1;
    cs.setPropertyValue(0, 0, (short) 106,
                        new Integer(columns));
  }


  public void setValue(int row, int col, Object value) {
    cs.setPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE, value);
  }


  public void setValue(int row, int col, short propID, Object value) {
    cs.setPropertyValue(row, col, propID, value);
  }


  public String toHTMLString(String title, String prefix, String serverName, float ratio) throws
      Exception {
    // Renders page 1 of an unbounded layout with no request; the app root is prefix followed
    // directly by serverName.
    PageBuilder pb = new PageBuilder(cs, 999999999, 999999999);
    HtmlReport ps = new HtmlReport(pb.getPage(1), title, serverName, null);
    ps.setAppRoot( (new StringBuffer()).append(prefix).append(serverName).toString());
    ps.setScale(ratio);
    return ps.generateHtml();
  }
  
  
  public String toHTMLString(String title,HttpServletRequest request) throws Exception
  {
    return toHTMLString(title, request, 1);
  }
  
  public String toHTMLString(String title,HttpServletRequest request,float scale) throws Exception
  {
    // The request's context path is passed to the renderer, and only page 1 of the layout is
    // rendered.
    PageBuilder pb = new PageBuilder(cs, 0, 0);
    HtmlReport ps = new HtmlReport(pb.getPage(1), 
    		title, request.getContextPath(), request);
    ps.setScale(scale);
    return ps.generateHtml();
  }
  
  public String toHTMLString(String title,HttpServletRequest request,float scale,int nowPage) throws Exception
  {
    // Rebuilds the layout on every call and renders only page nowPage.
    PageBuilder pb = new PageBuilder(cs, 0, 0);
    HtmlReport ps = new HtmlReport(pb.getPage(nowPage), 
    		title, request.getContextPath(), request);
    ps.setScale(scale);
    return ps.generateHtml();
  }
}
