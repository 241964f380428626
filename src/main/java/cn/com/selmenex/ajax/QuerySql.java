/*
 * Runs SQL supplied by an XML request document and returns the results as XML or HTML-like markup
 * strings for the client controls. Each public method first calls init, which takes the document,
 * connection and request from MyEnv and opens the connection. Each then reads its arguments from
 * the root element's child nodes by position and runs either a plain query or, through runProc, a
 * callable statement. Most methods pass each row through RecordCheck.isRecordCanShow, keep the
 * rows that fall on the requested page, escape values with StringTools.repXml, and close the
 * connection in a finally block. The connection, document, request and charset are instance fields
 * that init resets, so each public call depends on init running first.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.report.ext.PermitRecord;
import cn.com.selmenex.report.ext.RecordCheck;
import cn.com.selmenex.util.CrossTable;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.SQLTool;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * cLoader引擎中运行sql语法
 *
 */
public class QuerySql {
	/**
	 * Opened by init and closed by every public method when it finishes, so the next public call
	 * must run init again before using it.
	 */
	private DBConn conn = null;
	private Document xmlDoc = null;
    private HttpServletRequest request = null;
    /**
     * Its sep field is replaced on each init with a new SubmitEventParam that carries the current
     * JDBC connection and request.
     */
    private PermitRecord permit = new PermitRecord();
    
    private MyEnv env = null;
    /**
     * Stays null unless the connection config reports encoding. It is passed to every
     * SQLTool.getStr call so that column values are converted with it.
     */
    private String dbCharset = null;
	/**
	 * Only stores the environment; nothing is read from it until a public method calls init.
	 */
	public QuerySql(MyEnv env) {
	    this.env = env;
	}
    //1.取字段值
	public String SqlToField()throws Exception{
	    // Returns column 1 of the first row, or "" when the query returns no rows.
	    this.init();
        Element rootEl = xmlDoc.getRootElement();
        // The first child node holds the SQL, which is passed through GBTool.fcTrans before it
        // runs.
        String select = GBTool.fcTrans(Tools.getSubNodeValue(rootEl, 0));
        String retStr = "";
        ResultSet rs = null;
        try {
            rs = this.conn.executeQuery(select);
            if (rs.next()) {
                retStr = SQLTool.getStr(rs, 1,dbCharset);
           }
        }
        catch (Exception ex) {
            // Failures are rethrown with the statement text so the caller can see which SQL
            // failed.
            throw new SqlRunException(select, ex.getMessage());
        } 
        finally {
            // rs is still null if executeQuery threw; the close error is swallowed so the
            // connection still gets closed.
            try {
                rs.close();
            }catch (Exception ex1) {}
            conn.close();
        }
        return retStr;
    }
    /**
     * conn.open must run before getConnection so that sep.pConn receives the live JDBC connection.
     * All public methods depend on the fields assigned here.
     */
    private void init()throws Exception{
       this.xmlDoc = env.getXmlDocument();
       this.conn = env.getDBConn();
       this.request = env.getRequest();
       conn.open();
       SubmitEventParam sep = new SubmitEventParam();
       sep.pConn = conn.getConnection();
       sep.req = request;
       permit.sep = sep;
       // dbCharset keeps whatever value an earlier call gave it when encoding is off, because it
       // is only assigned inside this branch.
       ConnectionConfig cc = conn.getConnectionConfig();
       if(cc.getEncoding())
           this.dbCharset = cc.getDbCharset();
    }
    /**
     * Turns a two-column lookup query into a code-to-text table, with column 1 as the key and
     * column 2 as the value. Keys are trimmed, and a repeated key keeps the value of its last row.
     * The connection is left open because the caller still needs it.
     */
    private Hashtable buildMap(String sql)throws SqlRunException{
        Hashtable maps = new Hashtable();
        ResultSet rs = null;
        try {
        	Logger.debug(new StringBuffer("数据集中读出时转换SQL语句:").append(sql).toString());
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                String key = SQLTool.getStr(rs, 1,dbCharset).trim();
                String val = SQLTool.getStr(rs, 2,dbCharset);
                // Callers must trim the values they look up, as dataset_fields1 does, because the
                // stored keys are trimmed.
                maps.put(key, val);
            }
            rs.close();
        }catch (Exception ex) {
         throw new SqlRunException(sql, ex.getMessage());
        }finally{
            try {
                rs.close();
            }catch (Exception ex1) {}
        }
        return maps;
    }
    /**
     * Returns "否" when fieldName matches any entry ignoring case, otherwise "是". A null array
     * makes every field visible. Example: {"ID","NAME"} with "name" gives "否".
     */
    private String isVisible(String[] hideFields,String fieldName){
        if(hideFields!=null){
            for(int i=0;i<hideFields.length;i++){
                if(hideFields[i].equalsIgnoreCase(fieldName)){
                    return "否";
                }
            }
           return "是";
        }else{
            return "是";
        }
    }
    //交叉表ajax方法
    public String crosstab()throws Exception{
        // Reads eight child nodes in order: the SQL, column start, column length, row start, row
        // length, the key field and two predefined captions.
        this.init();
        Element rootEl = xmlDoc.getRootElement();
        // Unlike the other methods, the SQL goes to CrossTable as read, without the GBTool.fcTrans
        // step.
        String select = Tools.getSubNodeValue(rootEl, 0);
        String info1 = Tools.getSubNodeValue(rootEl, 1);
        String info2 = Tools.getSubNodeValue(rootEl, 2);
        String info3 = Tools.getSubNodeValue(rootEl, 3);
        String info4 = Tools.getSubNodeValue(rootEl, 4);
        String keyField = Tools.getSubNodeValue(rootEl, 5);
        String matrix_right_caption =  Tools.getSubNodeValue(rootEl, 6);
        String matrix_bottom_caption = Tools.getSubNodeValue(rootEl, 7);
        
        String retStr;
        try {
            // A non-numeric value throws here, and the finally block still closes the connection.
            int column_start = Integer.parseInt(info1, 10);
            int column_length = Integer.parseInt(info2, 10);
            int row_start = Integer.parseInt(info3, 10);
            int row_length = Integer.parseInt(info4, 10);
            //转换
            if(matrix_right_caption!=null&&matrix_right_caption.length()>0)
                matrix_right_caption = GBTool.fcTrans(matrix_right_caption);
            // Each caption is translated only when it is non-empty.
            if(matrix_bottom_caption!=null&&matrix_bottom_caption.length()>0)
                matrix_bottom_caption = GBTool.fcTrans(matrix_bottom_caption);

            //准备处理对象
            CrossTable crosstab = new CrossTable();
            crosstab.setPredefineCaption(matrix_right_caption,matrix_bottom_caption);
            // CrossTable works directly on the raw JDBC connection, and the markup it builds is
            // taken from its toString.
            crosstab.create(conn.getConnection(), select, column_start, column_length, row_start, row_length, keyField);
            //输出结果
            retStr = crosstab.toString();
        } finally {
            conn.close();
        }
        return retStr;
    }
    //解析页号等整数参数,出错时关闭数据库连接
    private int parseIntOrClose(String s) throws Exception {
        try {
            return Integer.parseInt(s, 10);
        } catch (Exception e) {
            conn.close();
            throw e;
        }
    }
    //1.datasetparam方法
    public String dataset_fields1()throws Exception{
        this.init();
        Element rootEl = xmlDoc.getRootElement();
        String select = Tools.getSubNodeValue(rootEl, 0);
        String info1 = Tools.getSubNodeValue(rootEl, 1);
        String info2 = Tools.getSubNodeValue(rootEl, 2);
        int pageNo;
        int pageRow;
        String fields[];
        Object objMap[];
        try {
            pageNo = Integer.parseInt(info1, 10);
            pageRow = Integer.parseInt(info2, 10);

            // The field list is the fourth child element of the root.
            Element elFields = (Element) rootEl.elements().get(3);
            int fieldsLength = elFields.elements().size();
            fields = new String[fieldsLength];
            objMap = new Object[fieldsLength];
            for (int i = 0; i < fieldsLength; i++) {
                Element elField = (Element) elFields.elements().get(i);
                Element elFieldName = (Element) elField.elements().get(0);
                fields[i] = elFieldName.getText();
                if (elField.elements().size() > 1) {
                    Element elMap = (Element) elField.elements().get(1);
                    // The lookup SQL is unescaped and built into a table stored at the same index
                    // as the field. objMap stays null where a field has no lookup.
                    String sql = Escape.unescape(elMap.getText());
                    objMap[i] = buildMap(sql);
                }
            }
        } catch (Exception e) {
            conn.close();
            throw e;
        }
        
        // The statement is trimmed after translation so that a leading space cannot defeat the
        // "select " prefix test below.
        String package_select = GBTool.fcTrans(select).trim();
        StringBuffer retXml = new StringBuffer();
        retXml.append("<root>");
        int count1 = 1;
        String strTemp = "";
        ResultSet rs = null;
        try {
        	Logger.debug(new StringBuffer("数据集的SQL语句:").append(package_select).toString());
            // The procedure path is taken when the text contains ":::" and does not start with
            // "select " (ignoring case). Example: "{call p(?)}:::'a'" goes to runProc.
            if (package_select.indexOf(":::")>=0&&package_select.toLowerCase().indexOf("select ")!=0){
            	rs = runProc(conn.getConnection(), package_select);
            }
            else
            	rs = conn.executeQuery(package_select);
            ResultSetMetaData rsmd = rs.getMetaData();
            //fcssp 的逻辑
            RecordCheck rc = new RecordCheck(request, conn);
            rc.init(rsmd);

            int columnCount = rsmd.getColumnCount();
            int exitColumn = 0;
            int fieldsLenth=fields.length;
            // Each requested field is matched to a result column ignoring case. A field with no
            // match, or one whose column type is "image", is set to "", so its cell is output
            // empty. Example: fields ID, PHOTO (image) and X (absent) leave only ID read.
            for(int i=0;i<fieldsLenth;i++){
            	exitColumn = 0;
            	for(int j=1;j<=columnCount;j++){
            		if(fields[i].toUpperCase().equals(rsmd.getColumnName(j).toUpperCase())){
            			//如果是大字段则不输出
            			if(rsmd.getColumnTypeName(j).equals("image")){
            				fields[i] = "";
            			}else{
                			exitColumn = 1;
            			}
            			break;
            		}
            	}
            	if(exitColumn==0) fields[i] = "";
            }
            while (rs.next()) {
                String str = SQLTool.getStr(rs, columnCount,dbCharset);
                if (!rc.isRecordCanShow(str)) {
                    continue;
                }

                // count1 counts only the rows that pass the check, starting at 1. Page p of size n
                // emits rows (p-1)*n+1 through p*n, and a page size of -1 emits every row.
                // Example: p=2, n=10 emits rows 11 to 20.
                if ((count1>(pageNo-1)*pageRow && count1 <= pageNo * pageRow)||pageRow==-1) {
                    retXml.append("<tr>");
                    for (int i = 0; i < fieldsLenth; i++) {
                        if(fields[i].equals("")){
                            strTemp = "";
                        }else{
							try {
								// If a single field cannot be read, its cell becomes empty instead
								// of failing the whole request.
								strTemp = SQLTool.getStr(rs, fields[i], dbCharset);
							}catch (Exception e) {
								strTemp = "";
							}
                            //转换字段
                            if (objMap[i] != null) {
                                Hashtable heshMap = (Hashtable) objMap[i];
                                // A value is replaced only when its trimmed form is a key in the
                                // lookup table; otherwise the raw value is kept.
                                if (strTemp!=null&&strTemp.length() > 0 && heshMap.containsKey(strTemp.trim())) {
                                    strTemp = (String) heshMap.get(strTemp.trim());
                                }
                            }
                        }
                        strTemp=strTemp==null?"":strTemp;
                        //xml方式保存数据后，要处理xml中的特殊字符
                        strTemp = StringTools.repXml(strTemp);
                        retXml.append(new StringBuffer("<td>").append(strTemp).append("</td>").toString());
                    }
                    retXml.append("</tr>");
                }
                count1++;
            }
            // After the decrement, count1 equals the number of rows that passed the check. It
            // starts at 1 and only grows, so the test is met and <pages> always holds that row
            // count, not a page count.
            count1--;
            if (count1 >= 0) {
                retXml.append(new StringBuffer("<set><pages>").append(count1).append("</pages>")
                   	          .append("<fields></fields>").append("</set>").toString());
            }
            retXml.append("</root>");
        }
        catch (Exception ex) {
            throw new SqlRunException(package_select, ex.getMessage());
        } finally {
            try {
                rs.close();
            }catch (Exception ex1) {}
            conn.close();
        }
        return retXml.toString();
    }

    //2.dataset(cLoader基于xml的dataset取数方法)
    public String dataset_select() throws Exception {
        this.init();
		Element rootEl = xmlDoc.getRootElement();
        String Select =   Tools.getSubNodeValue(rootEl, 0);         //执行语句或存储过程
        String info1 =   Tools.getSubNodeValue(rootEl, 1);          //页号
        String info2 =   Tools.getSubNodeValue(rootEl, 2);          //分页每页记录数
        // Node 3 is a comma-separated list of field names to hide. Node 4 is an optional SQL
        // template in which GET_FIELD_NAME_FLAG stands for the column name.
        String hideFields =   Tools.getSubNodeValue(rootEl, 3);     //需要隐藏的字段
        String getFieldName =   Tools.getSubNodeValue(rootEl, 4);   //转义字段名
        int pageno = parseIntOrClose(info1);
        int pagecount = parseIntOrClose(info2);
        String Package_select=GBTool.fcTrans(Select); 
        String[] arrHideField = null;
        // An empty hide list leaves the array null, which makes every column visible.
        if(!hideFields.equals("")) arrHideField = StringTools.split(hideFields, ",");
        StringBuffer fajax = new StringBuffer();
        fajax.append("<root>");
        int i = 0;
        String strTemp = "";
        int exit_rs = 1;
        int icount = 1;
        ResultSet rs = null;
        ResultSet rsSubTemp = null;
		Statement st1 = null;
		// This second statement runs the per-column label lookups. If creating it fails, st1 stays
		// null, so each lookup throws and falls back to the metadata.
		try {
			st1 = conn.getConnection().createStatement();
		} catch (Exception e1) {
		}
        try {
        	Logger.debug(new StringBuffer("dataset的SQL语句:").append(Package_select).toString());
            if (Package_select.indexOf(":::") >= 0&&Package_select.toLowerCase().indexOf("select ")!=0)
                rs = runProc(conn.getConnection(), Package_select);
            else
                rs = conn.executeQuery(Package_select);
            ResultSetMetaData rsmd = rs.getMetaData();
            //fcssp 的逻辑
            RecordCheck rc = new RecordCheck(request, conn);
            rc.init(rsmd);
            StringBuffer schema = new StringBuffer();
            int cl = rsmd.getColumnCount();
            String fieldname_temp = "";
            for (i = 1; i <= cl; i++) {
                boolean exitColumn = false;
                fieldname_temp = rsmd.getColumnName(i);
                String field_name = null;
                String field_size = null;
                String field_precision = null;

                if (getFieldName.equals("")) {
                    exitColumn = true;
                }
                else {
                    try {
                        // The placeholder is replaced with the upper-cased column name, and the
                        // query is expected to return the label, size and precision. Example:
                        // "...where f='GET_FIELD_NAME_FLAG'" for column "name" becomes "...where
                        // f='NAME'".
                        rsSubTemp = st1.executeQuery(StringTools.replace(getFieldName,
                        		"GET_FIELD_NAME_FLAG", fieldname_temp.toUpperCase()));
                        if (rsSubTemp.next()) {
                            field_name = SQLTool.getStr(rsSubTemp, 1,dbCharset);
                            // A null label falls back to the raw column name, while the size and
                            // precision may stay null.
                            if (field_name == null)
                                field_name = fieldname_temp;
                            field_size = SQLTool.getStr(rsSubTemp, 2,dbCharset);
                            field_precision = SQLTool.getStr(rsSubTemp, 3,dbCharset);
                        }
                        else {
                            exitColumn = true;
                        }
                    }
                    catch (Exception e) {
                        exitColumn = true;
                    }
                    finally {
                        try {
                            rsSubTemp.close();
                        }
                        catch (Exception ex1) {}
                    }
                }

                // With no template, no matching row or a lookup error, the label and display size
                // come from the metadata and the precision is "0". If the metadata also fails, the
                // label is "" and the size is "10".
                if (exitColumn) {
                    try {
                        field_name = rsmd.getColumnLabel(i);
                        field_size = String.valueOf(rsmd.getColumnDisplaySize(i));
                    }
                    catch (Exception e1) {
                        field_name = "";
                        field_size = "10";
                    }
                    field_precision = "0";
                }

                // The lower-cased name is used both in the fieldname tag and in the visibility
                // check.
                fieldname_temp=fieldname_temp.toLowerCase();

                schema.append(new StringBuffer("<field><fieldname>").append(fieldname_temp).append("</fieldname>")
                              .toString());
                String field_type;
                try {
					field_type = rsmd.getColumnTypeName(i);
				} catch (Exception e) {
					field_type = "varchar";
				}
                // The database type name is mapped by Tools.getDsType; when the type name cannot
                // be read, "varchar" is used.
                field_type = Tools.getDsType(field_type);
                schema.append(new StringBuffer("<datatype>").append(field_type).append("</datatype>").toString());
                schema.append(new StringBuffer("<displaylabel>").append(field_name).append("</displaylabel>").
                              toString());
                schema.append(new StringBuffer("<size>").append(field_size).toString());
                schema.append( new StringBuffer( "</size><precision>" ).append(field_precision).
                        append("</precision><fieldkind>数据项</fieldkind>").toString() );
                schema.append("<defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull>");
                schema.append("<iskey>否</iskey>");
                schema.append("<valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>");
                schema.append(new StringBuffer(isVisible(arrHideField,fieldname_temp)).append("</visible><primarykey>否</primarykey></field>").toString() );
            }
            // Rows are filtered and paged with the same 1-based rule as dataset_fields1.
            while (rs.next()) {
                String str = SQLTool.getStr(rs, cl,dbCharset);
                if (!rc.isRecordCanShow(str)) {
                    continue;
                }

                if ((icount>(pageno-1)*pagecount && icount <= pageno * pagecount)||pagecount==-1) {
                    fajax.append("<tr>");
                    for (i = 1; i <= cl; i++) {
                        // A column whose metadata name is null is written as an <fcnull> element
                        // instead of a td.
                        if (rsmd.getColumnName(i) == null) {
                            fajax.append("<fcnull></fcnull>");
                        }
                        else {
                            //转义xml中特殊字符
                            strTemp = SQLTool.getStr(rs, i,dbCharset);
                            strTemp=strTemp==null?"":strTemp;
                            strTemp=StringTools.repXml(strTemp);
                            fajax.append(new StringBuffer("<td>").append(strTemp).append("</td>").toString());
                        }
                    }
                    fajax.append("</tr>");
                }
                icount++;
            }
            // <pages> receives the number of rows that passed the check, and the column schema
            // built above follows it inside <set>.
            icount--;
            if (icount >= 0) {
                fajax.append(new StringBuffer("<set><pages>").append(icount).append("</pages><fields>").toString());
                fajax.append(schema);
                fajax.append("</fields></set>");
            }
            fajax.append("</root>");
        }
        catch (Exception ex) {
            throw new SqlRunException(Package_select, ex.getMessage());
        }
        finally {
            try {
                rs.close();
            }catch (Exception ex1) {}
            // Each resource may be null, so each close is guarded separately and the connection
            // close is always reached.
            try {
                rsSubTemp.close();
            }catch (Exception ex1) {}
            try {
                st1.close();
            }catch (Exception ex1) {}
            conn.close();
        }
        return fajax.toString();
    }
    //8.doUploadInfo()
    public String doUploadInfo() throws Exception {
        this.init();
        String strKeyvalue = ((ServletRequest)request).getParameter("sKeyvalue"); //主表主键值        
        String strKeyvalue1 = ((ServletRequest)request).getParameter("sKeyvalue1");//从表表主键值
        StringBuffer ajax = new StringBuffer("<root>");
        ResultSet infors = null;
        PreparedStatement pstmt = null;
        String query_upload = "select filename,extend,attachid,bz,filepos from FC_ATTACH where djbh=? and djsn=? order by attachid";

        try {
        	Logger.debug(new StringBuffer("upload的SQL语句:").append(query_upload).toString());
            pstmt = conn.getConnection().prepareStatement(query_upload);
            pstmt.setString(1, strKeyvalue);
            pstmt.setString(2, strKeyvalue1);
            infors = pstmt.executeQuery();
            while (infors.next()) {
                String FILENAME = SQLTool.getStr(infors, "filename",dbCharset);
                String EXTEND = SQLTool.getStr(infors, "extend",dbCharset);
                String ATTACHID = SQLTool.getStr(infors, "attachid",dbCharset);
                String BZ = SQLTool.getStr(infors, "bz",dbCharset);
                if (BZ == null) {
                    BZ = "";
                }
                String FILEPOS = SQLTool.getStr(infors, "filepos",dbCharset);
                // String.valueOf writes a null filepos, filename, attachid or extend as the text
                // "null", while a null bz was already replaced by "" above.
                ajax.append(new StringBuffer("<rec><no>").append(StringTools.repXml(String.valueOf(FILEPOS))).append("</no><no>").append(StringTools.repXml(String.valueOf(FILENAME))).
                            append("</no><no>").append(StringTools.repXml(String.valueOf(ATTACHID))).append("</no><no>").append(StringTools.repXml(String.valueOf(EXTEND))).append(
                                    "</no><no>").append(StringTools.repXml(BZ)).append("</no></rec>").toString());
            }
            ajax.append("</root>");
            infors.close();
        }
        catch (Exception ex) {
            throw new SqlRunException(query_upload, ex.getMessage());
        } finally {
            try {
                infors.close();
            }catch (Exception ex1) {}
            try {
                pstmt.close();
            }catch (Exception ex1) {}
            conn.close();
        }
        return ajax.toString();
    }
	//6.fc_select ajax方法
    public String fc_select()throws Exception{
       this.init();
        Element rootEl = xmlDoc.getRootElement();
        String select = Tools.getSubNodeValue(rootEl, 0);
        String info1 = Tools.getSubNodeValue(rootEl, 1);
        String info2 = Tools.getSubNodeValue(rootEl, 2);
        int pageNo = parseIntOrClose(info1);
        int pageRow = parseIntOrClose(info2);
        String ajax_select = GBTool.fcTrans(select);
        StringBuffer retXml = new StringBuffer();
        retXml.append("<root>");
        String strTemp = "";
        int exit_rs = 1;
        int cl = 1;
        int icount = 1;
        ResultSet rs = null;
        try {
            // Uses the same procedure test as the dataset methods, applied to the translated
            // statement without trimming it first.
            if (ajax_select.indexOf(":::")>=0&&ajax_select.toLowerCase().indexOf("select ")!=0)
                rs = runProc(conn.getConnection(), ajax_select);
                else
                    rs = conn.executeQuery(ajax_select);
                ResultSetMetaData rsmd = rs.getMetaData();
                
                RecordCheck rc = new RecordCheck(request, conn);
                rc.init(rsmd);
                cl = rsmd.getColumnCount();
                while (rs.next()) {
                    String str = SQLTool.getStr(rs, cl,dbCharset);
                    if (!rc.isRecordCanShow(str)) {
                        continue;
                    }
    
                    // Uses the same 1-based paging rule as the dataset methods, with -1 meaning
                    // all rows.
                    if((icount > (pageNo - 1) * pageRow && icount <= pageNo * pageRow) || pageRow == -1) {
                        retXml.append("<record>");
                        cl = rsmd.getColumnCount();
                        for (int i = 1; i <= cl; i++) {
                            String colName = rsmd.getColumnName(i);
                            if (colName == null) {
                                retXml.append("<fcnull></fcnull>");
                            }else {
                                //转义xml中特殊字符
                                strTemp = SQLTool.getStr(rs, i,dbCharset);
                                strTemp = strTemp==null?"":strTemp;
                                strTemp = StringTools.repXml(strTemp);
                                //控件将colName为空的理解为fc
                                if (colName.trim().length() == 0) {
                                    colName = "fc";
                                }
                                retXml.append(new StringBuffer("<").
                                          append(colName).
                                          append(">").
                                          append(strTemp).
                                          append("</").
                                          append(colName).
                                          append(">").toString());
                            }
                        }
                        retXml.append("</record>");
                    }
                    icount++;
                }
            icount--;
            // Unlike the dataset methods, <pages> is written only when at least one row passed the
            // check.
            if(icount>0) retXml.append(new StringBuffer("<pages>").append(icount).append("</pages>").toString());
            retXml.append("</root>");
        }catch (Exception ex) {
            throw new SqlRunException(ajax_select, ex.getMessage());
        }finally {
            try {
                rs.close();
            }catch (Exception ex1) {}
            conn.close();
        }
        return retXml.toString();
    }
    
    //7.comboBox ajax方法
    public String fillcombox()throws Exception{
        this.init();
        Element rootEl = xmlDoc.getRootElement();
        String select = Tools.getSubNodeValue(rootEl, 0);
        String GBSelect = GBTool.fcTrans(select);
        StringBuffer retStr = new StringBuffer();
        int icount=1;
        String strFieldValue = null;
        ResultSet rs = null;
        try{
        	Logger.debug(new StringBuffer("combobox的SQL语句:").append(GBSelect).toString());
            rs = conn.executeQuery(GBSelect);
            ResultSetMetaData rsmd = rs.getMetaData();
            
            RecordCheck rc = new RecordCheck(request, conn);
            rc.init(rsmd);
            int cl = rsmd.getColumnCount();
            String buf="";
            while (rs.next()) {
                StringBuffer sb_part = new StringBuffer();
                strFieldValue = SQLTool.getStr(rs, 1,dbCharset);
                strFieldValue = strFieldValue==null?"":strFieldValue;
                sb_part.append(new StringBuffer("<option value=\"").
                             append(StringTools.repXml(strFieldValue.trim())).toString());
                if (cl >1) {
                    strFieldValue = SQLTool.getStr(rs, 2,dbCharset);
                    strFieldValue = strFieldValue==null?"":strFieldValue;
                }
                sb_part.append(new StringBuffer("\" >").
                              append(StringTools.repXml(strFieldValue.trim())).append(
                              "</option>").toString());

                // The permission check runs after the option is built, so the markup of a rejected
                // row is dropped. With one column, the value being checked is the option value
                // itself.
                String str = SQLTool.getStr(rs, cl,dbCharset);
                if (!rc.isRecordCanShow(str)) {
                    continue;
                }
                retStr.append(sb_part);
            }
            rs.close();
        }catch(Exception ex){
            throw new SqlRunException(GBSelect, ex.getMessage());
        }finally {
            try {
                rs.close();
            }catch (Exception ex1) {}
            conn.close();
        }
        return retStr.toString();
    }
    
    //运行特殊proc
    public ResultSet runProc(Connection conn, String sql1) throws Exception{
        ResultSet rs = null;
        String strA = "";
        String strB = "";
        String[] strs_param = null;
        String sql = "";

           int index = sql1.indexOf(":::");
           // When ":::" sits at position 0, the whole trimmed text is used as the call and no
           // arguments are bound.
           if (index > 0){
               strA = sql1.substring(0, index);
               strB = sql1.substring(index + 3, sql1.length());
               sql = strA.trim();
               strs_param = StringTools.split(strB.trim(), ",");
           }
           else{
               sql = sql1.trim();
           }
           
           CallableStatement cstmt = null;
           int openIndex = 0;
           int closeIndex = 0;
           Object objFinal_result = null;
    
           try {
               cstmt = conn.prepareCall(sql);
           }catch (Exception ex1) {
               throw new Exception( new StringBuffer("数据集的sql运行异常:")
               .append(ex1.getMessage()).toString());
           }
           if (strs_param != null) {
               for (int i = 0; i < strs_param.length; i++) {
                   Object FinObj = null;
                   // An empty argument leaves FinObj null, and that null is passed to setObject.
                   if (strs_param[i] != null && strs_param[i].length() > 0) {
                       strs_param[i] = strs_param[i].trim();

                       if (strs_param[i].endsWith("'") && strs_param[i].startsWith("'")) {
                           strs_param[i] = strs_param[i].substring(1, strs_param[i].length() - 1);
                           FinObj = strs_param[i] ;
                       }
                       else {
                           try {
                               // Integer is tried before Double, so "12" binds as Integer, "1.5"
                               // as Double and "abc" as the string abc.
                               FinObj = Integer.valueOf(strs_param[i]);
                           }catch (NumberFormatException ex) {
                               try {
                                   FinObj = Double.valueOf(strs_param[i]);
                               }catch (NumberFormatException ex1) {
                                   FinObj =strs_param[i];
                               }
                           }
                       }
                   }
                   if (FinObj != null && String.valueOf(FinObj).equalsIgnoreCase("@@result")) {
                       //oracle游标输出参数
                       try{
                           // Reflection avoids a compile-time dependency on the Oracle driver. If
                           // the lookup fails, registration is silently skipped but openIndex is
                           // still recorded.
                           int type_proc = Class.forName("oracle.jdbc.driver.OracleTypes").getField("CURSOR").getInt(null);
                           cstmt.registerOutParameter(i + 1, type_proc);
                       }catch(Exception e){}
                       // Only the first "@@result" position is read back; parameter positions are
                       // 1-based.
                       if (openIndex == 0) openIndex = i + 1;
                     }
                  else {
                        try {
							SQLTool.setObject(cstmt, i + 1, FinObj, 1);
                        }
                       catch (Exception ex2) {
                            // The statement is closed before the error is rethrown with the
                            // 1-based position of the argument that failed.
                            try { cstmt.close(); } catch (Exception ex4) {}
                            throw new Exception( new StringBuffer( "数据集").append("的sql第").
                            append(i + 1).append("个参数异常:").append(ex2.getMessage()).toString());
                        }
                    }
                }
            }
             if (openIndex > 0) {
                 try {
                      cstmt.executeQuery();
                      // On success the statement is left open. Under JDBC, closing a statement
                      // closes its result sets, so the returned cursor depends on it.
                      objFinal_result = cstmt.getObject(openIndex);
                      rs = (ResultSet) objFinal_result;

                  }
                  catch (SQLException ex3) {
                      try { cstmt.close(); } catch (Exception ex4) {}
                      throw new Exception(new StringBuffer("数据集").append("的 sql异常:").append(ex3.getMessage()).toString());
                  }
              }
              else {
                  // With no cursor output there is nothing to return, so the statement is closed
                  // and rs stays null.
                  try { cstmt.close(); } catch (Exception ex4) {}
              }
        return rs;
    }
    //5.sqlToXml
    public String sqltoxml() throws Exception {
        this.init();
        Element rootEl = xmlDoc.getRootElement();
        String info = Tools.getSubNodeValue(rootEl, 0); //当前页
        String select =  Tools.getSubNodeValue(rootEl, 1); //sql语句；
        String info1 =  Tools.getSubNodeValue(rootEl, 3); //每页记录数；
        String info2 =  Tools.getSubNodeValue(rootEl, 4); //是否加多选框
        String info3 =  Tools.getSubNodeValue(rootEl, 5); //是否隐藏字段名称
        String info4 = Tools.getSubNodeValue(rootEl, 6); //是否加“+”按钮
        int cur_page = parseIntOrClose(info);
        int line_per_page = parseIntOrClose(info1);
        String Package_select = GBTool.fcTrans(select);
        String checkBox_bool = info2.toUpperCase();
        StringBuffer tr_tmp_result = new StringBuffer();
        ResultSet rs = null;
        
        try {
            int i = 1;
            Logger.debug(new StringBuffer("dropdownlist的SQL语句:").append(Package_select).toString());
            rs = conn.executeQuery(Package_select);
            ResultSetMetaData rsmd = rs.getMetaData();
            
            RecordCheck rc = new RecordCheck(request, conn);
            rc.init(rsmd);
            
            String strFields = "";

            // Column names are joined with commas and the trailing comma is removed. Example: ID
            // and NAME give "ID,NAME".
            for (i = 1; i <= rsmd.getColumnCount(); i++) {
                strFields = new StringBuffer(strFields).append(rsmd.getColumnName(i)).append(",").toString();
            }
            if (!strFields.equals(""))
                strFields = strFields.substring(0, strFields.length() - 1);
            tr_tmp_result.append("<root>");

            int page_count = 0;
            boolean isAppendPlus = false;
            boolean isAppendBlank = false;
            int rowCount = 0;//当前取到的数据总数
            int s = rsmd.getColumnCount();
            int columnCount = s;//字段总数
            //加多选框时列数+1
            if(checkBox_bool.equals("TRUE")) {columnCount++;}
            while (rs.next()) {
                String str = SQLTool.getStr(rs, s,dbCharset);
                if (!rc.isRecordCanShow(str)) {
                    continue;
                }

                // The "+" row and the blank row are each written once, before the first row that
                // passes the check, and not at all when no row passes.
                if (info4.equals("是") && !isAppendPlus) {
                    tr_tmp_result.append("<tr height='16'>");
                    for (int j = 1; j < columnCount; j++) {
                        tr_tmp_result.append("<td align='center' style='font-weight:bold ; cursor:hand ;' >...+...</td>");
                    }
                    tr_tmp_result.append("</tr>");
                    isAppendPlus = true;
                }
                if (info3.equals("是") && !isAppendBlank) {
                    tr_tmp_result.append("<tr height='16'>");
                    for (int j = 1; j < columnCount; j++)
                        tr_tmp_result.append("<td></td>");
                    tr_tmp_result.append("</tr>");
                    isAppendBlank = true;
                }
                // rowCount here starts at 0, so page p of size n covers rowCount (p-1)*n through
                // p*n-1. Example: p=1, n=5 covers 0 to 4.
                if ((rowCount >= (cur_page - 1) * line_per_page && rowCount < cur_page * line_per_page) || line_per_page == -1) {
                    tr_tmp_result.append("<tr>");
                    for (i = 1; i <= s; i++) {
                        String strTemp = SQLTool.getStr(rs, i,dbCharset);
                        strTemp = strTemp==null?"":strTemp;
                        strTemp = StringTools.repXml(strTemp);
                        tr_tmp_result.append(new StringBuffer("<td>").append(strTemp).append("</td>").toString());
                    }
                    if (checkBox_bool.equals("TRUE")) {
                        tr_tmp_result.append("<td width='30'><input type='checkbox'></input></td></tr>");
                    } else {
                        tr_tmp_result.append("</tr>");
                    }
                }
                rowCount++;
            }
            // A page size of -1 counts as one page, and otherwise the row count is divided
            // rounding up. Example: 23 rows at 10 per page give 3. No rows, or a page size of 0,
            // leaves the count at 0.
            if (rowCount > 0 && line_per_page == -1) {
                page_count = 1;
            }
            else if (rowCount > 0 && line_per_page != 0) {
                if (rowCount%line_per_page > 0) {
                    page_count = (int)(rowCount/line_per_page) + 1;
                }
                else {
                    page_count = (int)(rowCount/line_per_page);
                }
            }
            tr_tmp_result.append(new StringBuffer("<pagenumber>").append(page_count).append("</pagenumber>").
                                 append("<intpage>").append(cur_page).append("</intpage>").
                                 append("<fields>").append(strFields).append("</fields>").
                                 append("</root>").toString());
        } catch (Exception ex) {
            throw new SqlRunException(Package_select, ex.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception ex1) {
            }
            conn.close();
        }
        return tr_tmp_result.toString();
    }
}
