/*
 * Inserts or updates one bill-type row in FC_BILLZL inside a transaction on the environment's
 * DBConn, and picks how to write the two large text columns by database type. A djid of "0" means
 * insert under a new id from MaxNo; any other value updates the row with that id. A djsn already
 * used by another row does not stop the save; it only sets a warning message. Returns the id used
 * and that message, and on any failure rolls back and rethrows.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.MaxNo;
import cn.com.selmenex.ajax.MyEnv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.CLOB;

import org.dom4j.Element;

public class EformDesignSave {
    public EformDesignSave() {
    }

    /**
     * Expects the DBConn to be open already, since it calls getConnection() directly; djid must
     * parse as an int or NumberFormatException is thrown before any transaction begins.
     */
    public static String[] Save(MyEnv myEnv, Element root, String djid, String djsn, String djName, String djlx, String djposition,
                                String designtext, String xmltext, String projectName, String databaseName,String dbType,String userType)  throws Exception {
        DBConn dbConn = myEnv.getDBConn();
        int realDjid = Integer.parseInt(djid);
        String failMessage = "";
        String selectSql = null;
        // 判断单据类型SN是否重复
        selectSql = "select djid from FC_BILLZL where djsn=? and djid <> ?";
        int maxid = realDjid;

        try
        {
            PreparedStatement pstmtCheck = dbConn.getConnection().prepareStatement(selectSql);
            try {
                pstmtCheck.setString(1, djsn);
                pstmtCheck.setInt(2, realDjid);
                ResultSet rstmp = pstmtCheck.executeQuery();
                if (rstmp.next()) {
                    failMessage = "保存成功！不过此表单的表单SN重名，请修改此表单的表单SN。";
                }
                rstmp.close();
            } finally {
                pstmtCheck.close();
            }

            String sqlValue = "";
            String sqlSet = "";
            // For Oracle, an insert writes EMPTY_CLOB() placeholders and sqlSet stays empty so an
            // update leaves the text columns alone; the text is streamed in afterwards. Other
            // types bind both texts as parameters.
            if (dbType.equals("oracle")) {
              sqlValue = "EMPTY_CLOB()" + "," + "EMPTY_CLOB()";
            } else if (dbType.equals("db2")) {
              sqlValue = "?" + "," + "?";
              sqlSet = ",designtext=?,xmltext=?";
            } else {
              sqlValue = "?" + "," + "?";
              sqlSet = ",designtext=?,xmltext=?";
            }
            // The transaction starts after the duplicate check, so that check runs outside it.
            dbConn.beginTrans();
            String savedDjid = "1";

            // 处理是新增还是编辑
            if (realDjid == 0) {
                // 新增
                // 取得最大单据类型ID
                MaxNo maxNo = new MaxNo(myEnv);
                maxid = maxNo.getRecNumNo("BIL", dbConn);

                savedDjid = Integer.toString(maxid);

                selectSql = "Insert into FC_BILLZL " +
                        "(djid,djsn,dj_name," + "djlx,djposition,userType," + "designtext,xmltext) values (" +
                        "?,?,?,?,?,?," + sqlValue + ")";
            } else {
                // 编辑
                selectSql = "update FC_BILLZL set " + "djsn=?,dj_name=?,djlx=?," +
                        "djposition=?,userType=?" +
                        sqlSet + " where djid=?";
                savedDjid = djid;
            }

            PreparedStatement pstmt;
            pstmt = dbConn.getConnection().prepareStatement(selectSql);
            try {
                // Parameter order must match the chosen SQL: djid first for an insert, last for an
                // update. Example: a non-Oracle update binds djsn to userType at 1 to 5,
                // designtext 6, xmltext 7, djid 8; an Oracle update binds djid at 6.
                int idx = 1;
                if (realDjid == 0) {
                    pstmt.setInt(idx++, maxid);
                }
                pstmt.setString(idx++, djsn);
                pstmt.setString(idx++, djName);
                pstmt.setString(idx++, djlx);
                pstmt.setString(idx++, djposition);
                pstmt.setString(idx++, userType);
                if (dbType.equals("db2")) {
                    // DB2 gets the text as character streams with explicit lengths instead of
                    // plain strings.
                    pstmt.setCharacterStream(idx++, new StringReader(designtext), designtext.length());
                    pstmt.setCharacterStream(idx++, new StringReader(xmltext), xmltext.length());
                } else if (!dbType.equals("oracle")) {
                    pstmt.setString(idx++, designtext);
                    pstmt.setString(idx++, xmltext);
                }
                if (realDjid != 0) {
                    pstmt.setInt(idx++, realDjid);
                }
                pstmt.execute();
            } finally {
                pstmt.close();
            }

	      // Oracle path: reset both columns to empty CLOBs, lock the row with SELECT FOR UPDATE,
	      // then copy each text into its CLOB one character at a time.
	      if (dbType.equals("oracle")) {
	          dbConn.executeUpdate("update FC_BILLZL set designtext=EMPTY_CLOB(),xmltext=EMPTY_CLOB() where djid="+savedDjid);
	          dbConn.executeQuery("SELECT designtext,xmltext FROM FC_BILLZL WHERE djid="+savedDjid+" FOR UPDATE ");
	          // The ResultSet is fetched back through getStatement().getResultSet(), which works
	          // because DBConn reuses one Statement for executeQuery.
	          ResultSet rs = dbConn.getStatement().getResultSet();
	          while(rs.next()){
	            CLOB clob_tmp =(oracle.sql.CLOB)rs.getClob("designtext");
	
	            BufferedWriter out= new BufferedWriter(clob_tmp.getCharacterOutputStream());
	            BufferedReader in = new BufferedReader(new StringReader(designtext));
	            int c;
	            while( (c = in.read()) != -1 ){
	              out.write( c );
	            }
	            in.close();
	            out.close();
	            clob_tmp =(oracle.sql.CLOB)rs.getClob("xmltext");
	
	            out= new BufferedWriter(clob_tmp.getCharacterOutputStream());
	            in = new BufferedReader(new StringReader(xmltext));
	            while( ( c = in.read()) != -1 ){
	              out.write( c );
	            }
	            in.close();
	            out.close();
	          }
	      } 
            // commit also restores autocommit; if it fails it throws a RuntimeException, which the
            // catch below turns into a rollback.
            dbConn.commit();
        } catch (Exception e1) {
                String error = e1.getMessage();
                int a = 0;
            // Rollback errors are swallowed so the original exception is the one rethrown.
            try {
                dbConn.rollback();
            } catch (Exception e2) {
            }
            throw e1;
        }
        String retStr[] = new String[2];
        // On an edit maxid still equals realDjid, so the edited row's id is returned; on an insert
        // it is the new id.
        retStr[0] = String.valueOf(maxid);
        retStr[1] = failMessage;
        return retStr;
    }
}
