/*
 * Moves a binary column value between a database row and either the response or a file. init opens
 * the connection from MyEnv and reads the table, column, key column, key value and file path from
 * request parameters. readImage streams the column of the matching row to the response. writeImage
 * loads a file under basePath into the column, then deletes the file. Both check the three names
 * against IDENT before building the SQL, bind the key value as a parameter and close the
 * connection in finally.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.PathTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageField {
    private DBConn dbConn = null;

    private HttpServletRequest req = null;

    private MyEnv myenv = null;
   
    private String sTablename = "";
    private String sImgname = "";
    private String sKeyname = "";
    private String sKeyvalue = "";
    private String sKeyvalue1 = "";

    /**
     * Letters, digits, underscore, $, # and dot, at least one: 'dbo.T_IMG' passes, while 'a b' or
     * 'x;y' fail. The names go straight into SQL text, so this check is what limits them to
     * identifier characters.
     */
    private static final Pattern IDENT = Pattern
            .compile("[\\p{L}\\p{Nd}_$#.]+");

    private static void checkIdent(String s) throws Exception {
        if (s == null || !IDENT.matcher(s).matches()) {
            throw new Exception("invalid identifier: " + s);
        }
    }
    
    public ImageField(MyEnv myenv) {
        this.myenv = myenv;
	}

    /**
     * Opens the connection; both callers close it in their finally blocks.
     */
    private void init() throws Exception{
    	dbConn = myenv.getDBConn();
	    req = myenv.getRequest();
	    dbConn.open();
	    sTablename = req.getParameter("sTablename");
	    sImgname = req.getParameter("sImgname");
	    sKeyname = req.getParameter("sKeyname");
	    sKeyvalue = req.getParameter("sKeyvalue");
        sKeyvalue1 = req.getParameter("sKeyvalue1");
	}

	public void readImage(HttpServletResponse res) throws Exception {
		init();

        ResultSet rs = null;
        PreparedStatement prepare = null;
        try {
            checkIdent(sImgname);
            checkIdent(sTablename);
            checkIdent(sKeyname);
            String strsql = "select " + sImgname + " from " + sTablename
                    + " where " + sKeyname + "=?";
            Logger.debug("dbimg的读SQL语句:" + strsql);
            prepare = dbConn.getConnection().prepareStatement(strsql);
            prepare.setString(1, sKeyvalue);
            rs = prepare.executeQuery();
            // Only the first matching row is sent; with no row or a null column nothing is written
            // to the response.
            if (rs.next()) {
                byte[] buf = null;
                buf = rs.getBytes(sImgname);
                if (buf != null) {
                    OutputStream outputStream = res.getOutputStream();
                    outputStream.write(buf);
                    outputStream.flush();
                }
            }
            rs.close();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                rs.close();
            } catch (Exception e3) {
            }
            try {
                prepare.close();
            } catch (Exception e4) {
            }
            dbConn.close();

        }
	}

	public String writeImage() throws Exception {
		init();
		String sRet = "";
        String imgFile = PathTool
		        .getRealPath(req,
		                FileAction.basePath+Escape.unescape(sKeyvalue1));
	
        PreparedStatement prepare=null;
        FileInputStream iStream=null;
        try {
            checkIdent(sImgname);
            checkIdent(sTablename);
            checkIdent(sKeyname);
            // Canonical paths resolve '..' and links before the prefix check, and the added
            // separator makes the file lie strictly inside the base, e.g. base /w lets
            // /w/img/a.png pass and /w2/a.png fail.
            String baseDir = new File(PathTool.getRealPath(req,
                    FileAction.basePath)).getCanonicalPath();
            if (!new File(imgFile).getCanonicalPath().startsWith(
                    baseDir + File.separator)) {
                throw new Exception("invalid file path");
            }
            String sSql = "Update " + sTablename + " set " + sImgname
                    + "=? where " + sKeyname + "=?";
            Logger.debug("dbimg的写SQL语句:" + sSql);
            prepare = dbConn.getConnection().prepareStatement(sSql);
            File oFile = new File(imgFile);
            int iLen = (int) oFile.length();
            iStream = new FileInputStream(oFile);
            prepare.setBinaryStream(1, iStream, iLen);
            prepare.setString(2, sKeyvalue);
            prepare.executeUpdate();
            prepare.close();
            iStream.close();
            try {
                // The source file is deleted only after the update succeeded; a failed delete is
                // ignored.
                oFile.delete();
            } catch (Exception e) {

            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                prepare.close();
            } catch (Exception e8) {
            }
            try {
                iStream.close();
            } catch (Exception e9) {
            }
            dbConn.close();
        }

        return sRet;
    }
}
