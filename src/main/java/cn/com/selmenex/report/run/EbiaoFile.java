/*
 * Serves report-designer requests. ToInDs runs a query taken from request XML and returns field
 * descriptors plus one page of rows as XML. loadFile and saveFile read and write report
 * definitions, either through ToDatabase or as files under FileAction.basePath. On save,
 * toMergedXml inserts an <fc> placeholder at each table cell covered by an e_merge range, and
 * loadFile strips those placeholders again. Both methods reject any ".." path segment through
 * hasParentSegment, and both first call Tools.demoAction, aborting with its message when that
 * message is non-empty.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.report.ext.ToDatabase;
import cn.com.selmenex.util.CellNo;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.NetworkInfo;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 报表数据集读取写入接口
 */

public class EbiaoFile {
	/**
	 * 生成非常简单的表格数据xml
	 * 
	 * @param request
	 * @return
	 */
	public String ToInDs(HttpServletRequest request)
	{
		// The request body is parsed with external entities and external DTD loading turned off; a
		// parse failure is logged and rethrown unchecked.
		SAXReader reader=new SAXReader();
		Node soucrDoc = null;
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			soucrDoc = reader.read(request.getInputStream());// 读取请求中的查询参数xml
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		// If /root/sql, /root/pageno or /root/pagesize is missing, selectSingleNode returns null
		// and getText fails; pageno and pagesize must be base-10 integers.
		String fcSqlSrc=soucrDoc.selectSingleNode("/root/sql").getText();
		int pageno=Integer.parseInt(soucrDoc.selectSingleNode("/root/pageno").getText(),10);
		int pagesize=Integer.parseInt(soucrDoc.selectSingleNode("/root/pagesize").getText(),10);
		
		// The SQL runs only after GBTool.fcTrans has converted it.
		String fcSql=GBTool.fcTrans(fcSqlSrc);
		
		String inxml="<root>";
		String indepict="";
		String infield="";
		int colcount=1;
		// myindex is the 1-based number of the row about to be read; it counts every row of the
		// result, not only rows on the requested page.
		int myindex=1;
		int ii=1;
		ResultSet rs=null;
		DBConn dbo=null;
		ResultSetMetaData rsmd=null;
		Statement stmt=null;
		try
		{
			dbo=new DBConn();
			stmt=dbo.open().createStatement();
		}
		catch(Exception e)
		{
			try
			{
				if(dbo != null) dbo.close();
			}
			catch(Exception d)
			{
			}
			throw new RuntimeException(e);
		}
		try 
		{
			rs=stmt.executeQuery(fcSql);

			rsmd= rs.getMetaData();

			infield="";
			colcount=rsmd.getColumnCount();
			for(int i=1;i<=colcount;i++)
			{
				String fieldname=rsmd.getColumnName(i);
				String displaylabel=null;
				String displaysize=null;
				String dataprecision=null;
				// If the driver cannot supply a column label or display size, the field gets an
				// empty label and size 10.
				try
				{
					displaylabel=rsmd.getColumnLabel(i);
					displaysize=String.valueOf(rsmd.getColumnDisplaySize(i));
				}
				catch(Exception e)
				{
					displaylabel="";
					displaysize="10";
				}
				// Field names are lower-cased, and precision is always reported as 0.
				fieldname=fieldname.toLowerCase();
				dataprecision="0";
				infield=new StringBuffer(String.valueOf(infield)).append("<field>").append("<fieldname>").append(fieldname).append("</fieldname>").toString();
				String fielddepict="";
				
				try
				{
					fielddepict=rsmd.getColumnTypeName(i);
				}
				catch(Exception e)
				{
					fielddepict="varchar";
				}
				
				// The driver's type name is mapped to a designer type, falling back to varchar
				// when the driver gives no type name.
				fielddepict=getEbiaoDsType(fielddepict);
				infield=new StringBuffer(String.valueOf(infield)).append("<datatype>").append(fielddepict).append("</datatype>").append("<displaylabel>").append(displaylabel).append("</displaylabel>").append("<size>").append(displaysize).append("</size>").append("<precision>").append(dataprecision).append("</precision>").append("<fieldkind>数据项</fieldkind>").append("<defaultvalue></defaultvalue>").append("<displayformat></displayformat>").append("<isnull>否</isnull>").append("<iskey>否</iskey>").append("<valid>否</valid>").append("<procvalid>否</procvalid>").append("<link>否</link>").append("<target>_blank</target>").append("<href></href>").append("<visible>是</visible>").append("<primarykey>否</primarykey>").append("</field>").toString();
			}
			rs=stmt.executeQuery(fcSql);
			rsmd= rs.getMetaData();
			while(rs.next())
			{
				// A row is kept when (pageno-1)*pagesize < myindex <= pageno*pagesize, and every
				// row is kept when pagesize is -1; for example, pageno 2 with pagesize 10 keeps
				// rows 11 to 20.
				if( ((myindex>(pageno-1)*pagesize)&&(myindex<=pageno*pagesize)) || pagesize==-1)
				{
				inxml=new StringBuffer(String.valueOf(inxml)).append("<tr>").toString();
				int cols=rsmd.getColumnCount();
				for(int p=1;p<=cols;p++)
				{
					// A column with a null name produces an empty <fcnull> element instead of a
					// <td>.
					if(rsmd.getColumnName(p)==null) //指定列
					{
						inxml=new StringBuffer(String.valueOf(inxml)).append("<fcnull></fcnull>").toString();
						continue;
					}
					// SQL NULL becomes an empty <td>; other values are escaped before they are
					// appended.
					String colstr = rs.getString(p);
					if(colstr == null)
					{
						colstr="";
					}
					String elexml=escapeXml(colstr);
					inxml=new StringBuffer(String.valueOf(inxml)).append("<td>").append(elexml).append("</td>").toString();
				}
				inxml=new StringBuffer(String.valueOf(inxml)).append("</tr>").toString();
				}
				myindex=myindex+1;
			}
			// ii is the total number of rows in the result, not the number emitted; 25 rows shown
			// 10 per page still gives <pages>25</pages>.
			ii=myindex-1;
			if(ii>=0)
			{
				inxml=new StringBuffer(String.valueOf(inxml)).append("<set>").append("<pages>").append(ii).append("</pages>").append("<fields>").append(infield).append("</fields>").append("</set>").toString();
				
			}
		
			inxml=new StringBuffer(String.valueOf(inxml)).append("</root>").toString(); // cell values are already escaped, no further processing
			return inxml;
		} 
		catch (Exception e) 
		{
			// On a query or metadata error the message is kept, the finally block closes
			// resources, and the message is then thrown as a RuntimeException.
			indepict=e.getMessage();
		} 
		finally
		{
			// Each close has its own try, so a failure in one still lets the others run.
			try
			{
				rs.close();
			}
			catch(Exception d)
			{
			}
			try
			{
				stmt.close();
			}
			catch(Exception d)
			{
			}			
			try
			{
				dbo.close();
			}
			catch(Exception d)
			{
			}
		}
		throw new RuntimeException(indepict);
	}	
	
	
	private String escapeXml(String str)
	{
		// & is replaced first so that the &lt; and &gt; added next do not become &amp;lt; and
		// &amp;gt;. Quotes are left as they are; the result is used only as element text.
		str=StringTools.replace(str, "&", "&amp;");
		str=StringTools.replace(str, "<", "&lt;");
		str=StringTools.replace(str, ">", "&gt;");
		return str;
	}	
	
	private static boolean hasParentSegment(String spath)
	{
		if(spath == null) return false;
		// Splits on both / and \; "a/../b" and "a\..\b" return true, "a..b" returns false, and "
		// .. " counts because segments are trimmed.
		String[] parts = spath.split("[/\\\\]");
		for(int i=0;i<parts.length;i++)
		{
			if(parts[i].trim().equals("..")) return true;
		}
		return false;
	}
	
	private static String toMergedXml(Document soucrDoc)
	{	
		Document doc = soucrDoc;
		// trs holds the row indexes touched by merges, and tds holds, at the same position, the
		// covered column indexes for that row.
		ArrayList<Integer> trs = new ArrayList<Integer>();
		ArrayList<ArrayList> tds = new ArrayList<ArrayList>();
		
		try {

			Element root = doc.getRootElement();			
			// e_merge is "row,col-row,col" with 1-based numbers, so each number is reduced by 1.
			List nodes = soucrDoc.selectNodes("//TD[@e_merge!='']");

			Iterator iter = nodes.iterator();
			// The fc element is attached to root only so it exists as a node; it is inserted into
			// rows below and then removed from root.
			Element p = root.addElement("fc");
			while (iter.hasNext()) {
				String val = ((Element) iter.next()).attributeValue("e_merge");
				String[] temp = StringTools.split(val, "-");
				String[] frompos = StringTools.split(temp[0], ",");
				String[] topos = StringTools.split(temp[1], ",");
				int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
				y0 = Integer.parseInt(frompos[0]) - 1;
				x0 = Integer.parseInt(frompos[1]) - 1;
				y1 = Integer.parseInt(topos[0]) - 1;
				x1 = Integer.parseInt(topos[1]) - 1;

				// Example: "2,3-3,4" gives y0=1, x0=2, y1=2, x1=3, so row 1 gets column 3 and row
				// 2 gets columns 2 and 3. The top-left cell is skipped because n starts at 1 when
				// i is 0.
				for (int i = 0; i <= y1 - y0; i++) {
					int row_index = 0;
					// The first row of a range is registered only if the range spans more than one
					// column; otherwise it has no covered cells.
					if (i > 0 || x1 - x0 > 0) {
						row_index = trs.indexOf(new Integer(i + y0));
						if (row_index < 0) {
							trs.add(new Integer(i + y0));
							tds.add(new ArrayList());
							row_index = trs.size() - 1;
						}
					}

					int n = 0;
					if (i == 0) {
						n = 1;
					}
					for (; n <= x1 - x0; n++) {
						((ArrayList) tds.get(row_index))
								.add(new Integer(n + x0));
					}
				}
			}

			// The second child element of root is treated as the table body, and its child
			// elements are the rows that trs indexes.
			Element tb = (Element) root.elements().get(1);
			List tb_trs = tb.elements();

			for (int i = 0; i < trs.size(); i++) {
				ArrayList row_tds = (ArrayList) tds.get(i);
				// Columns are sorted ascending and the child list is re-read after each insertion,
				// so later indexes include earlier placeholders. For cells A,B,C with columns 1
				// and 2, the result is A,fc,B,C and then A,fc,fc,B,C. An index past the end
				// appends the placeholder.
				Collections.sort(row_tds);
				Element tr = (Element) tb_trs.get(((Integer) trs.get(i))
						.intValue());
				List row_tdeles = tr.elements();
				Element td0 = null;
				for (int m = 0; m < row_tds.size(); m++) {
					int td_index = ((Integer) row_tds.get(m)).intValue();
					if (td_index < row_tdeles.size()) {
						td0 = (Element) row_tdeles.get(td_index);
					} else {
						td0 = null;
					}
					insertBefore(tr, p, td0);
					row_tdeles = tr.elements();
				}
			}
			root.remove(p);
		}catch (Exception e) 
		{
			// A failure here is only logged, and the document is still serialized in whatever
			// state it reached.
			Logger.error(e.getMessage(), e);
		}
		
		OutputFormat format = OutputFormat.createCompactFormat();
		// Expanded empty elements make the placeholders <fc></fc>; COL elements are collapsed
		// afterward, so <COL width="5"></COL> becomes <COL width="5"/>.
		format.setExpandEmptyElements(true);  
		StringWriter sw = new StringWriter();
		XMLWriter xw = new XMLWriter(sw, format);

		try {
			xw.write(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String sDigs = sw.toString();
		sDigs=StringTools.replace(sDigs, "></COL>", "/>");
		// The first 38 characters of the written text are dropped and replaced by a declaration
		// naming FileAction.encoding.
		sDigs = "<?xml version=\"1.0\" encoding=\"" + FileAction.encoding + "\"?>" + sDigs.substring(38);
		return sDigs;
	}
	
	/**
	 * Reads using FileAction.encoding and joins lines without separators, so line breaks are lost;
	 * the file stream is closed in finally even if reading fails.
	 */
	private String readFile(String path) throws IOException
	{
		File afile = new File(path);
		FileInputStream fis = new FileInputStream(afile);
		try
		{
			InputStreamReader isr = new InputStreamReader (fis, FileAction.encoding);
			BufferedReader br = new BufferedReader(isr);
			String sLine;
			StringBuffer buf=new StringBuffer(); 
			while ((sLine = br.readLine()) !=null)
			{ 
				buf.append(sLine); 
			}
			isr.close();
			br.close();
			return buf.toString(); 
		}
		finally
		{
			fis.close();
		}
	}

	/**
	 * 格式化XML文档
	 * 
	 * @param doc
	 *            要格式化的XML文档对象
	 * @param encoding
	 *            XML文档的编码
	 * @return 已格式化的字符串内容
	 */
	public static String formatXML(Document doc, String encoding) {
		// 创建文档输出格式对象
		OutputFormat oof = OutputFormat.createPrettyPrint();
		// 设置文档编码
		oof.setEncoding(encoding);
		// On an IOException the error is logged and whatever had already been written is returned.
		StringWriter sw = new StringWriter();
		XMLWriter xw = new XMLWriter(sw, oof);
		try {
			// 生成XML文档
			xw.write(doc);
			xw.flush();
			xw.close();
		} catch (IOException e) {
			Logger.error("格式化XML文档发生异常，请检查！", e);
		}
		return sw.toString();
	}
	 /**
     * 获取统一的数据类型
     * 
     * @param type 数据库的字段字
     * @return 返回系统内部类型支持的类型,如日期,时间.
     */
    public String getEbiaoDsType(String type) {
        // Matching ignores case: "VARCHAR2" gives 字符串, "NUMBER" gives 实数 and "datetime" gives 日期.
        // Names not listed come back lower-cased, so "TEXT" gives "text".
        String s = type.toLowerCase();
        if (s.equals("char") || s.equals("varchar") || s.equals("nvarchar")
                || s.equals("nchar") || s.equals("varchar2") || s.equals("nvarchar2")) {
            s = "字符串";
        }
        if (s.equals("decimal") || s.equals("float") || s.equals("numeric")
                || s.equals("money") || s.equals("double") || s.equals("real")
                || s.equals("number")) {
            s = "实数";
        }
        if (s.equals("int") || s.equals("integer") || s.equals("smallint")) {
            s = "整数";
        }
        if (s.equals("date") || s.equals("datetime")
                || s.equals("smalldatetime")) {
            s = "日期";
        }
        if (s.equals("date") || s.equals("datetime")
                || s.equals("smalldatetime")) {
            s = "时间";
        }
        if (s.equals("date") || s.equals("datetime")
                || s.equals("smalldatetime")) {
            s = "日期时间";
        }
        if (s.equals("bit") || s.equals("bool") || s.equals("boolean")) {
            s = "布尔";
        }
        return s;
    }
    public String getRegData() {
        String sdata="";
        try 
    {
		// Returns the MAC address, or an empty string if looking it up throws.
		sdata=NetworkInfo.getMacAddress();
	} catch (Exception e) {
		sdata="";
	}
        return sdata;
    }	
	/**
	 * Inserts by editing the list returned by content(); if refChild is null or not found,
	 * newChild is appended. A parent that is not a Branch causes an exception.
	 */
	public static Node insertBefore(Node parent, Node newChild, Node refChild)
			throws Exception {
		if (parent instanceof Branch) {
			Branch b = (Branch) parent;
			List content = b.content();
			int i = content.indexOf(refChild);
			if (i < 0) {
				content.add(newChild);
			} else {
				content.add(i, newChild);
			}
			return newChild;
		}
		throw new Exception(new StringBuffer()
				.append("Children not allowed for this node: ").append(parent)
				.toString());
	}
	
	public String loadFile(HttpServletRequest request) throws Exception
	{
		//check demo
		String sret=Tools.demoAction(request);
		if(!sret.equals(""))
		{
		   throw new Exception(sret);	
		}
		String spath = request.getParameter("spath");
		String outxml="";
		// When CellNo.sVersionNo compares == to "3", the output starts with the customer name and
		// project name on separate lines.
		if(CellNo.sVersionNo=="3")
		{
			outxml=new StringBuffer(String.valueOf(CellNo.sCustomerName)).append("\n").append(CellNo.sProjectName).toString();	
		}
		String fromdb = request.getParameter("fromdb");
		if(fromdb != null && fromdb.equals("yes"))
		{
			// With fromdb=yes the unescaped spath is used as the database name; otherwise spath is
			// resolved as a file under FileAction.basePath.
			String cont = ToDatabase.Load(request, Escape.unescape(spath));
			outxml=new StringBuffer(String.valueOf(outxml)).append(cont).toString();			
		}
		else
		{
			String sdif = FileAction.basePath + spath; //完整路径
			sdif = PathTool.getRealPath(request, sdif);
			try
			{			
				// The ".." check runs on the unescaped spath before the file is read; the
				// exception is rethrown unchanged.
				if(hasParentSegment(Escape.unescape(spath))) throw new Exception("invalid path");
				outxml=new StringBuffer(String.valueOf(outxml)).append(readFile(sdif)).toString();
			}
			catch (Exception e)
			{
				throw e;
			}			
		}
		// Removes the placeholders toMergedXml inserts, in both forms an empty fc element can
		// take.
		outxml=StringTools.replace(outxml, "<fc />", "");
		outxml=StringTools.replace(outxml, "<fc></fc>", "");
		return outxml;
	}
	
	/**
	 * Compact serialization with expanded empty elements; an IOException is printed, and the
	 * returned text omits the first 39 characters of the output.
	 */
	public static String outputXML(Document doc) {
		OutputFormat format = OutputFormat.createCompactFormat();
		format.setExpandEmptyElements(true);  
		StringWriter sw = new StringWriter();
		XMLWriter xw = new XMLWriter(sw, format);

		try {
			xw.write(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 去掉XML声明头
		return sw.toString().substring(39);
	}
	
	/**
	 * Returns an empty string on success and an error message when saving fails. Demo-mode
	 * refusals and request parse errors are thrown instead.
	 */
	public String saveFile(HttpServletRequest request) throws Exception
	{
		String sret=Tools.demoAction(request);
		if(!sret.equals(""))
		{
		   throw new Exception(sret); 
		}
		String serropt = "";
		Document doc = null;
		SAXReader reader=new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// using dom4j api to build a document from servlet request.
			doc = reader.read(new InputStreamReader(request.getInputStream(),"utf-8"));
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			throw e;
		}		
		String sXml ="", serr0 ="";
		// Merge placeholders are inserted before the definition is stored by either route.
		sXml = toMergedXml(doc);

		String spath = request.getParameter("spath");
		String fromdb = (String)request.getParameter("fromdb");
		if(fromdb != null && fromdb.equals("yes"))
		{
			String fileName = Escape.unescape(spath);
			serr0 = ToDatabase.Save(request, fileName, sXml);
		}
		else
		{
			String sdif = FileAction.basePath + spath; //完整路径
			sdif = PathTool.getRealPath(request, sdif);
			try
			{			
				// A ".." segment, or any write failure, becomes the returned message and is not
				// thrown.
				if(hasParentSegment(Escape.unescape(spath))) throw new Exception("invalid path");
				if(sXml != null)
				{
					byte[] bytes = sXml.getBytes(FileAction.encoding);
					if(bytes != null)
					{	
						// Bytes use FileAction.encoding, the same charset readFile uses, and the
						// stream is closed in finally.
						FileOutputStream os=new FileOutputStream(sdif);
						try
						{
							os.write(bytes, 0, bytes.length);
						}
						finally
						{
							os.close();
						}
					}	
				}
			}
			catch (Exception e)
			{
				serr0 = e.getMessage();
			}			
		}			
		return serr0;
	}	
}
