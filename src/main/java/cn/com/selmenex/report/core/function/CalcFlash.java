/*
 * Turns a chart function call in a report cell into a JavaScript snippet that creates a
 * FusionCharts Flash chart. calculate evaluates the call into an '&'-separated parameter set,
 * evaluates that set's dataXml entry as a second expression to get a template XML, and passes the
 * set to buildChartJs. buildChartJs picks the chart type, width and height, falling back to the
 * merged cell's size. It then calls setChartData once per label, value, link and name key to clone
 * and fill the template's entries, and escapes the XML into a setDataXML call. The dataXml and
 * output fields carry state between these calls within one calculate.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.report.run.EbiaoFile;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.Tools;
import cn.com.selmenex.util.UnitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class CalcFlash extends FunctionUnit {
  /**
   * Holds the left and top head cells to use when reading a variable's cells; either one may stay
   * null.
   */
  class HeadPair { //二维head
    CellExt leftHead = null;
    CellExt topHead = null;

    public HeadPair() {
    }

    /**
     * var2 is applied after var1, so any head it sets replaces the one taken from var1. A vertically
     * extended variable supplies only leftHead, and a horizontally extended one supplies only
     * topHead.
     */
    public HeadPair(Object var1, Object cell1, Object var2, Object cell2) {
      // An argument that is not a CSVar contributes nothing, so both heads stay null when neither
      // var1 nor var2 is one.
      if (var1 instanceof CSVar) {
        CellExt c = (CellExt) cell1;
        Integer extType = ( (CSVar) var1).getCell().getExtensible();
        // 纵向或横向扩展时只取一方的Head
        if (PropertyDefine.CEX_VERTICAL.equals(extType)) {
          leftHead = (CellExt) cell1;
        }
        else if (PropertyDefine.CEX_HORIZONTAL.equals(extType)) {
          topHead = (CellExt) cell1;
        }
        else {
          // Any other extension type takes both heads from the cell itself.
          leftHead = c.getLeftHead();
          topHead = c.getTopHead();
        }
      }

      if (var2 instanceof CSVar) {
        CellExt c = (CellExt) cell2;
        Integer extType = ( (CSVar) var2).getCell().getExtensible();
        // 纵向或横向扩展时只取一方的Head
        if (PropertyDefine.CEX_VERTICAL.equals(extType)) {
          leftHead = (CellExt) cell2;
        }
        else if (PropertyDefine.CEX_HORIZONTAL.equals(extType)) {
          topHead = (CellExt) cell2;
        }
        else {
          leftHead = c.getLeftHead();
          topHead = c.getTopHead();
        }
      }

    }
  }

  /**
   * Wraps the parameter set so that reads strip escapes and quotes, while writes go into the same
   * set as given.
   */
  class ChartParams {
    UnitSet set;
    public ChartParams(UnitSet set) {
      this.set = set;
    }
    public String getParameter(String key) {
      String value = null;
      value = set.get(key);

      // A missing key gives null, and a blank value is returned as it is, without unescaping.
      if (value != null && value.trim().length() > 0)
        value = Escape.removeEscAndQuote(value);

      return value;
    }

    public String setParameter(String key, String value) {
      return set.put(key, value);
    }
  }

  /**
   * Reused buffer for the chart script; buildChartJs clears it on each call, so its text only
   * lasts until the next chart is built.
   */
  private StringBuffer output = new StringBuffer();

  //用来传递xml数据集给统计图
  private String dataXml = null;

  //统计图编号，每次生成后累加
  public static int idNo = 1;
  /**
   * 获取统计图单元格的总宽度
   * @return int
   */
  private int getCellWidth() {
    int width = 0;
    CellExt cell = cs.getCurrent();

    // Sums the widths of the spanned columns, skipping a column whose row-0 cell has GRID_VISIBLE
    // false; a missing cell or a missing setting counts as visible. E.g. a cell at column 2
    // merging 3 columns, with column 3 hidden, adds the widths of columns 2 and 4.
    for (int i = cell.getCol(); i < cell.getCol() + cell.getColMerge(); i++) {
      Boolean visible = null;
      CellExt c = cs.getCell(0, i);
      if (c != null)
        visible = (Boolean) c.getPropValue(PropertyDefine.GRID_VISIBLE);

      if (visible==null || visible)
        width += cs.getColWidth(i);
    }

    return width;
  }

  /**
   * 根据参数生成创建并渲染FusionCharts统计图的js
   * @param params UnitSet
   * @param js StringBuffer
   * @return String
   */
  private String buildChartJs(UnitSet params,StringBuffer js) throws Exception{
    ChartParams chartParams = new ChartParams(params);

    CellExt cell = cs.getCurrent();

    // The number is taken and the shared counter advanced before building, so the next chart gets
    // a different variable name.
    String id = String.valueOf(idNo);
    idNo += 1;
    // Drops the script left over from the previous chart.
    output.setLength(0);

    // The constructor arguments are the swf path for the chosen type (Column2D by default),
    // chartNId, the width, the height, "0" and "1".
    output.append("var chartJs").append(id).
        append(" = new FusionCharts(\"../../fceformext/flash/");
    String componentName = chartParams.getParameter("type");
    if (componentName == null)
      componentName = "Column2D";
    output.append(componentName);
    output.append(".swf\",\"chart").append(id).append("Id\",");

    int width = 0;
    int height = 0;

    String temp = null;
    temp = chartParams.getParameter("width");
    // With no width parameter the cell's visible width is used and written back into the parameter
    // set.
    if(temp == null){
    	width = getCellWidth();
      chartParams.setParameter("width", String.valueOf(width));
    	
    }else{
      // A non-numeric width or height throws NumberFormatException, which calculate rethrows as
      // ReportError.
      width = Integer.parseInt(temp);
    }

    int speciHeight = 0; //表达式中声明的高度
    temp = chartParams.getParameter("height");
    if(temp == null){
  	  height = getCellHeight();
      chartParams.setParameter("height", String.valueOf(height));
  	
    }else{
      height= Integer.parseInt(temp);
    }

    output.append("\"").append(width).append("\",\"").append(height).append(
        "\",\"0\",\"1\");\r\n");

    String xml = dataXml;
    // Without data XML the snippet only constructs the chart and never calls setDataXML.
    if (xml != null && xml.length() > 0)  {
      Document doc = DocumentHelper.parseText(xml);
      Element root = doc.getRootElement();
      if (root == null)
        throw new Exception("不是合法的XML数据:" + xml);

      // seriesCount defaults to 1; any value above 1 makes setChartData use the multi-series
      // layout.
      int seriesCount = 1;
      String countStr = chartParams.getParameter("seriesCount");
      if (countStr!=null && countStr.length()>0)
        seriesCount=Integer.parseInt(countStr);

      // xlabel has to run first: it clones the template entries to match the label count, and
      // every later key only writes attributes onto entries that already exist.
      setChartData(root,chartParams, "xlabel", seriesCount);
      setChartData(root,chartParams, "s10_value", seriesCount);
      // Series after the first use keys s11_*, s12_* and so on; e.g. seriesCount 3 handles the
      // value, link and name of s11 and s12.
      for (int i = 0; i < seriesCount - 1; i++) {
        setChartData(root,chartParams, new StringBuffer("s").append(String.valueOf(i + 11)).append("_value").toString(),seriesCount);
        setChartData(root,chartParams, new StringBuffer("s").append(String.valueOf(i + 11)).append("_link").toString(),seriesCount);
        setChartData(root,chartParams, new StringBuffer("s").append(String.valueOf(i + 11)).append("_name").toString(),seriesCount);
      }
      setChartData(root,chartParams, "s10_link",seriesCount);
      // s10_name is read only when there is more than one series.
      if(seriesCount>1)
      	setChartData(root,chartParams, "s10_name",seriesCount);

      // Backslashes are doubled before quotes are escaped, so the XML fits in a single-quoted
      // JavaScript string and the backslashes added for the quotes are not doubled again.
      output.append("chartJs").append(id).append(".setDataXML('").append(
          EbiaoFile.outputXML(doc).replace("\\", "\\\\").replace("'", "\\'")).append("');");
    }

    output.append("chartJs").append(id).append(".render");

    return output.toString();
  }

  /**
   * 将表达式或数据绑定的结果转化为值列表
   * @param value Object
   * @param left CellExt
   * @param top CellExt
   * @param loadLongText boolean
   * @return List
   */
  private List toList(Object value, CellExt left, CellExt top,boolean loadLongText) {
    List src = null;
    // A List is used as it is, a CSVar yields its cells between the resolved heads, and any other
    // value becomes a one-element list.
    if (value instanceof List) {
      src = (List) value;
    }
    else if (value instanceof CSVar) {
      //合并单元格的情况，需要获得真正的head
      CSVar var = (CSVar) value;

      CellExt varCell = var.getSource();
      CellExt cleft = var.getLeftHead();
      CellExt ctop = var.getTopHead();
      CellExt sleft = cleft.getSource();
      CellExt stop = ctop.getSource();

      // A given left head is kept only when it lies under the variable's own left head and is
      // itself a left head of the variable's cell; otherwise the variable's head is used, and the
      // top head follows the same rule. setChartData passes null for both, so there the variable's
      // own heads apply.
      if (left == null || !sleft.isLeftHeadOf(left.getSource()) ||
          !left.getSource().isLeftHeadOf(varCell))
        left = cleft;
      if (top == null || !stop.isTopHeadOf(top.getSource()) ||
          !top.getSource().isTopHeadOf(varCell))
        top = ctop;

      src = var.getCells(left, top, null);
    }
    else {
      src = new ArrayList(1);
      src.add(value);
    }

    return (List) ConvertTool.getValue(src,loadLongText);
  }

  /**
   * 将逗号分隔的字符串解析为数值数组，无法解析的项为null
   * @param dataStr String
   * @return Double[]
   */
  private static Double[] parseDoubles(String dataStr) {
    Double[] values = null;
    if (dataStr != null && !dataStr.equals("")) {
      // StringTokenizer treats consecutive commas as one delimiter, so "1,,2" gives two entries; a
      // token that fails to parse stays null. Null or empty input returns null.
      StringTokenizer st = new StringTokenizer(dataStr, ",");
      values = new Double[st.countTokens()];

      for (int i = 0; i < values.length; i++) {
        try {
          values[i] = new Double(st.nextToken());
        }
        catch (NumberFormatException e) {
        }
      }
      return values;

    }
    else {
      return values;
    }
  }


  private void setChartData(Element root,ChartParams params, String name,int seriesCount) throws
      Exception {
    boolean isMulti = (seriesCount>1)?true:false;

    // A missing or blank key leaves the XML untouched.
    String expStr = params.getParameter(name);
    if (expStr != null && expStr.trim().length() > 0) {
      String str = null;
      // The key's value is an expression evaluated against the cell set; its results become the
      // list of entries.
      Object value = new ExpParse(cs, expStr).calculate();
      List list = toList(value, null, null,false);
      int lineCount = list.size();

      // maxcols caps the entry count at min(list size, maxcols), and a missing, blank, zero or
      // negative maxcols means no cap. E.g. 10 values with maxcols 6 gives 6, and 4 values with
      // maxcols 6 gives 4.
      String maxcols = params.getParameter("maxcols");
      int cellCount = -1;
      if(maxcols != null && maxcols.trim().length() > 0 && !maxcols.equals("0"))
      	cellCount =Integer.parseInt(maxcols);
      
      if(lineCount<cellCount || cellCount<=0)
      	cellCount = lineCount;
      
      //按实际表达式的值的数量来生成所需要数量的<set>xml标签
      if (name.equals("xlabel")) {
        // Adds cellCount-1 clones of the first entry, in the label group and, for multi-series, in
        // each series group (children 1 to seriesCount). The template therefore has to start with
        // at least one entry per group.
        for (int i = 1; i < cellCount; i++){
          if (isMulti) {
             Node node = Tools.getSubNode(root, 0, 0);     
             Node copy = (Node)node.clone();
             
        		EbiaoFile.insertBefore( (Node) root.elements().get(0),	copy, node);
        	
        		for(int j=0;j<seriesCount;j++){
        			Node valueNode = Tools.getSubNode(root, j+1, 0);
        			Node valueCopy = (Node)valueNode.clone();
        			EbiaoFile.insertBefore( (Node) root.elements().get(j + 1),valueCopy, valueNode);
        		}
          }
          else {
          	Node node = (Node)root.elements().get(0);
          	Node copy = (Node)node.clone();
          	EbiaoFile.insertBefore(root,copy,node);
          }
        }
        
        //回到前面赋值
        for (int i = 0; i < cellCount; i++) {
          // Labels go on the entries of child 0 in the multi-series layout, or on root's children
          // otherwise. list.get(i) stays in range because cellCount never exceeds the list size.
          if (isMulti)
            Tools.getSubNode(root, 0, i).addAttribute("label", String.valueOf(list.get(i)));
          else
          	((Element)root.elements().get(i)).addAttribute("label", String.valueOf(list.get(i)));
        }
        return;
      }
      else if (name == "s10_value") {
        // Values for the first series go on the entries of child 1 for multi-series, or directly
        // on root's children for a single series.
        for (int i = 0; i < cellCount; i++){
           if (isMulti)
             Tools.getSubNode(root, 1, i).addAttribute("value", String.valueOf(list.get(i)));
           else
            ((Element)root.elements().get(i)).addAttribute("value", String.valueOf(list.get(i)));
        }
        return;
      }
      else if (name == "s10_link") {
         for (int i = 0; i < cellCount; i++){
            if (isMulti)
              Tools.getSubNode(root, 1, i).addAttribute("link", String.valueOf(list.get(i)));
             else
            	 ((Element)root.elements().get(i)).addAttribute("link", String.valueOf(list.get(i)));
         }
         return;
      }else if (name.endsWith("_value")) {
        // Characters 1-2 of the key give the series number, and child seriesNo-9 holds that
        // series: s11 maps to child 2 and s12 to child 3.
        int seriesNo = Integer.parseInt(name.substring(1, 3));
        for (int i = 0; i < cellCount; i++){
             Tools.getSubNode(root, seriesNo - 9, i).addAttribute("value", String.valueOf(list.get(i)));
        	
        }
        return;
      }else if (name.endsWith("_link")) {
        int seriesNo = Integer.parseInt(name.substring(1,3));
        for (int i = 0; i < cellCount; i++){
           Tools.getSubNode(root, seriesNo - 9, i).addAttribute("link", String.valueOf(list.get(i)));
        }
        
        return;
      }else if (name.endsWith("_name")) {
        // Only the first list value is used, set as seriesName on the series' child element;
        // s10_name also ends up here and lands on child 1.
        int seriesNo = Integer.parseInt(name.substring(1,3));
	      ((Element)root.elements().get(seriesNo - 9)).addAttribute("seriesName", String.valueOf(list.get(0)));
      }else{
      	return;
      }
    }
   
  }

  /**
   * 获取统计图单元格的总高度
   * @return int
   */
  private int getCellHeight() {
    int height = 0;
    CellExt cell = cs.getCurrent();

    // Unlike the width, every spanned row counts, with no visibility check.
    for (int i = cell.getRow(); i < cell.getRow() + cell.getRowMerge(); i++)
      height += cs.getRowHeight(i);

    return height;
  }

  public Object calculate() {
    ExpParse expp = new ExpParse(cs, ds, env, param);
    String valStr = (String) ConvertTool.getValue(expp.calculate());

    UnitSet set=null;
    if(valStr!=null && valStr.trim().length() > 0){
    	// The evaluated text is unescaped and parsed into a UnitSet with '&' as the separator; an
    	// empty or blank result gives an empty set.
    	set = new UnitSet(Escape.removeEscAndQuote(valStr),true,'&');
    }else{
    	set = new UnitSet("",true,'&');
    }
    String dataXmlStr = set.get("dataXml");

    dataXmlStr = Escape.unescape(dataXmlStr);
    // dataXml is itself an expression, evaluated against the same cell set and data; without it
    // the chart is made without data XML.
    ExpParse dataExpp = null;
    // Reset on each call so that a chart without dataXml does not reuse the data from an earlier
    // call on this instance.
    dataXml = null;
    if (dataXmlStr != null) {
      dataExpp = new ExpParse(cs, ds, env, dataXmlStr);
      dataXml = (String) ConvertTool.getValue(dataExpp.calculate());
    }

    StringBuffer buffer = new StringBuffer();
    try {
      expp =null;
      dataExpp =null;
      return buildChartJs(set,buffer);
    }
    catch (Exception ex) {
      // Failures while building, such as malformed XML or a non-numeric width, height, seriesCount
      // or maxcols, are rethrown as ReportError with the cause kept.
      throw new ReportError("统计图计算异常:" + ex.getMessage(), ex);
    }

  }

  protected boolean canOptimized() {
    return false;
  }


  /**
   * Passed to the first ExpParse in calculate, in the same slot that takes the dataXml expression,
   * so it holds the chart's parameter expression; it has to be set before calculate runs.
   */
  protected String param;
  public void setParameter(String param){
    this.param = param;
  }

}
