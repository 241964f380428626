/*
 * Reads and writes report definition text in the FC_REPORTFILE table, one row per report name in
 * sName with the text in sText. Load fetches the text for a name and Save updates the row or
 * inserts it. Both methods branch on the request's "dbtype" parameter: "oracle" goes through CLOB
 * handling, and any other value, or none, goes through plain string columns. Each call opens its
 * own DBConn connection and closes it in finally. Exceptions are caught and their message is
 * returned in place of the normal result, so callers get text either way.
 */
package cn.com.selmenex.report.ext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import oracle.sql.CLOB;

public class ToDatabase {

	private static Connection cnn = null;
	private static Statement stmt = null;
	
    /**
     * Delegates to the three-argument overload with a null SQL argument.
     */
    public static String Load(HttpServletRequest request,String REPORT_NAME) {
    	return Load(request,REPORT_NAME,null);
    }
    
	public static String Load(HttpServletRequest request,String REPORT_NAME,String sSql) {
    	
		// The default applies only when request is null. With a request, a missing parameter
		// yields null, which takes the non-Oracle branch.
		String dbtype="sqlserver";
    	if(request != null){
        	dbtype = request.getParameter("dbtype");
    	}
    	
        Clob   remake = null;         
        String guicanSpecial = "";  
        ResultSet rst = null; 
        Connection cnn = null; Statement stmt = null; // per call, not shared between threads
        try {
    		//调用数据库连接
    		String sqlGuicanSpecial = "select sText from FC_REPORTFILE where sName=?";
            DBConn cnnObj = new DBConn();
        	cnn=cnnObj.open();
        	PreparedStatement pstmt = cnn.prepareStatement(sqlGuicanSpecial);
        	stmt = pstmt;
        	pstmt.setString(1, REPORT_NAME);
    		
    		// On Oracle, sText is read as a Clob and copied whole with getSubString(1, length). A
    		// failure here stores the exception message as the result instead of reaching the
    		// outer catch.
    		if(dbtype != null && dbtype.equals("oracle")){
    			try{
    				pstmt.execute();   
        	        rst = pstmt.getResultSet();   
        	        // If several rows share the name, the text of the last row wins. If there is
        	        // no row, the result stays the empty string.
        	        while (rst.next()) {  
        	        	remake = rst.getClob("sText");
        	        	guicanSpecial = remake.getSubString(1, (int)remake.length());
	                }   
        	        rst.close(); 
    			}catch(Exception ex){
    				guicanSpecial = ex.getMessage();
    			}
    		}else{
    	        rst = pstmt.executeQuery(); 
    	        // Only the first matching row is read. With no match, the empty string is
    	        // returned.
    	        if(rst.next())
    	        	guicanSpecial = rst.getString(1);
    	        rst.close();
    		}
	        stmt.close();
			cnnObj.close();
			
        } catch (Exception ex) { 
        	guicanSpecial = ex.getMessage();
        } finally {
            try {
                // Close failures are swallowed so that the text or error message already computed
                // is still returned.
                cnn.close();
            } catch (Exception e) {
            }
        }	        
        
        return guicanSpecial;
    } 
    
	public static String Save(HttpServletRequest request,String REPORT_NAME,String strXml) {
    	// Unlike Load, a non-null request is required here.
    	String dbtype = request.getParameter("dbtype");
    	String usertype = request.getParameter("usertype");
    	int i;       
    	// A missing usertype is stored as an empty string.
    	if(usertype==null) usertype = "";
    	Clob  localclob  = null;              
    	BufferedWriter localBufferedWriter  = null;
        BufferedReader localBufferedReader = null;
        String guicanSpecial = "";               	  
        ResultSet rst = null;
        Connection cnn = null; Statement stmt = null; // per call, not shared between threads
        try {
    		String sqlGuicanSpecial = "";
    		String sql2 = "select sName from FC_REPORTFILE where sName=?";
            DBConn cnnObj = new DBConn();
        	cnn=cnnObj.open();
        	PreparedStatement pstmt = cnn.prepareStatement(sql2);
        	stmt = pstmt;
        	pstmt.setString(1, REPORT_NAME);
        	// The existence check decides below whether to update or insert.
        	rst = pstmt.executeQuery();
        	
        	// Oracle path: the row is first given an EMPTY_CLOB() placeholder, then reselected FOR
        	// UPDATE to lock it, and the XML is streamed into the CLOB. Both steps run in one
        	// transaction.
        	if(dbtype != null && dbtype.equals("oracle")){
    	        if (rst.next()) {
    	        	sqlGuicanSpecial = "update FC_REPORTFILE set sText=EMPTY_CLOB(),userType=? where sName=?";
    	        }else{
    	        	sqlGuicanSpecial = "insert into FC_REPORTFILE (userType,sName,sText) values (?,?,EMPTY_CLOB())";
    	        }
    	        rst.close();
    	        pstmt.close();
    	        // Auto-commit is turned off so the insert or update and the CLOB write commit
    	        // together. The catch block rolls back when this flag is still off.
    	        cnn.setAutoCommit(false);
    	        pstmt = cnn.prepareStatement(sqlGuicanSpecial);
    	        stmt = pstmt;
    	        // Both Oracle statements bind userType first and sName second, so one binding
    	        // serves either.
    	        pstmt.setString(1, usertype);
    	        pstmt.setString(2, REPORT_NAME);
    	        pstmt.executeUpdate();
    	        pstmt.close();
    	        
    	        pstmt = cnn.prepareStatement("SELECT sText FROM FC_REPORTFILE where sName=? FOR UPDATE ");
    	        stmt = pstmt;
    	        pstmt.setString(1, REPORT_NAME);
    	        pstmt.executeQuery();   
    	        rst = pstmt.getResultSet();   
    	        while (rst.next()) {   
    	            localclob = rst.getClob("sText");     
    	            
    	            // The cast to oracle.sql.CLOB needs the Oracle JDBC driver's Clob
    	            // implementation.
    	            localBufferedWriter = new BufferedWriter(((CLOB)localclob).getCharacterOutputStream());
    	            localBufferedReader = new BufferedReader(new StringReader(strXml));
    	            
    	            // Copies the XML one character at a time. Closing the writer flushes the
    	            // buffered characters into the CLOB.
    	            while((i=localBufferedReader.read()) != -1){
    	            	localBufferedWriter.write(i);
    	            }
    	            localBufferedReader.close();
    	            localBufferedWriter.close();
    	        }   
    	        cnn.commit();
    	        cnn.setAutoCommit(true);
                
        	}else{
    	        if (rst.next()) {
    	        	// The update and the insert both take sText, userType and sName in that order,
    	        	// so one set of bindings fits both.
    	        	sqlGuicanSpecial = "update FC_REPORTFILE set sText=?,userType=? where sName=?";
    	        }else{
    	        	sqlGuicanSpecial = "insert into FC_REPORTFILE (sText,userType,sName) values (?,?,?)";
    	        }
    	        rst.close();
    	        pstmt.close();
    	        pstmt = cnn.prepareStatement(sqlGuicanSpecial);
    	        stmt = pstmt;
    	        pstmt.setString(1, strXml);
    	        pstmt.setString(2, usertype);
    	        pstmt.setString(3, REPORT_NAME);
    	        pstmt.executeUpdate();
        	}
	        stmt.close();
			cnnObj.close();
			
        } catch (Exception ex) { 
        	guicanSpecial = ex.getMessage();
        	try {
        		// Auto-commit is off only when the failure happened inside the Oracle transaction.
        		// In that case the partial write is rolled back and the flag restored before the
        		// connection closes.
        		if (cnn != null && !cnn.getAutoCommit()) {
        			cnn.rollback();
        			cnn.setAutoCommit(true);
        		}
        	} catch (Exception e) {
        	}
        } finally {
            try {
                cnn.close();
            } catch (Exception e) {
            }
        }	        
        
        // Empty string on success, otherwise the exception message.
        return guicanSpecial;
    } 

}
