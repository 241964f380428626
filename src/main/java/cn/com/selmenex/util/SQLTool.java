/*
 * JDBC helpers for three jobs. Values are bound to PreparedStatement parameters by their Java
 * type, or, for nulls, by an ArgDataType type id. Columns are read with an optional re-encoding of
 * strings, and Oracle temporary CLOB and BLOB values are built from a string or a file.
 * addXmlParam converts XML parameter elements through ArgDataType and passes them to the typed
 * setObject. That method binds nulls itself and hands every other value to the type-switching
 * setObject.
 */
package cn.com.selmenex.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.dom4j.Element;

/**
 * <p>
 *  Title: 数据库工具
 * </p>
 * <p>
 *  Description:常用的数据库函数
 * </p>
 */

public class SQLTool{

    /**
     * 数据库参数添加
     */
    public static void addXmlParam(List params ,PreparedStatement ps) throws Exception{
       if( params == null ){
           return ;
       }
        // Parameters bind in list order at positions 1, 2, 3 and so on, so the element order must
        // match the placeholders in the statement.
        for (int i = 0; i < params.size(); i++) {
            Element element = (Element) params.get(i);
            String val = element.getText();
            String type = element.attributeValue("dataType");
            int idx = ArgDataType.getTypeId(type);
            Object obj = null;
            try{
                obj = ArgDataType.getProperData(idx, val);
            }catch(Throwable e){
                throw new Exception("参数的值:" + val + "与其类型不匹配!");
            }
            setObject(ps ,i +1 , obj, idx);

        }
    }
    
    /**
     * 截取数据库内容。
     * @param charset 如果charset=GBK，直接getObject，不再做转换。
     */
    public static Object getObject(ResultSet rs, int index, String charset) throws UnsupportedEncodingException, SQLException{
    	Object obj = rs.getObject(index);
    	if (obj instanceof String) {
    		// With a charset other than GBK, a string value is turned back into bytes in that
    		// charset and decoded again as GBK. A null or "GBK" charset, or a non-string value, is
    		// returned unchanged.
    		if(charset!=null && !charset.equalsIgnoreCase("GBK")){    			
    			obj = new String(((String)obj).getBytes(charset),"GBK");
            }
		}
    	return obj;
    }
    
    /**
     * 数据库参数截取
     */
    public static String getStr(ResultSet rs, int index, String charset) throws UnsupportedEncodingException, SQLException {
        if (charset == null) {
        	return rs.getString(index);
        } else {
            // String.valueOf turns a SQL NULL into the text "null" here, while the null-charset
            // branch returns null itself.
            return String.valueOf(getObject(rs ,index , charset));
        }
    }
    /**
     * 数据库参数截取
     */
    public static String getStr(ResultSet rs, String name, String charset) throws UnsupportedEncodingException, SQLException {
        if (charset == null) {
            return rs.getString(name);
        } else {
            // findColumn maps the label to its index, so the same conversion as in the index
            // overload applies.
            int index = rs.findColumn(name);
            return String.valueOf(getObject(rs, index, charset));
        }
    }
    /**
     * 创建指定类型的参数
     */
    public static void setObject(PreparedStatement p, int index, Object obj) throws SQLException {
        // A null value binds nothing and leaves the parameter unset; the overload that takes a
        // type id binds a typed null instead.
        if( obj == null ){
        	return;
        }
        // The checks run in this order and the first match picks the setter; anything unmatched is
        // handed to the driver through setObject.
        if( obj instanceof BigDecimal ){
        	p.setBigDecimal(index, (BigDecimal)obj);
        }else if( obj instanceof Blob ){
        	p.setBlob(index, (Blob)obj);
        }else if( obj instanceof Boolean ){
        	p.setBoolean(index, ((Boolean)obj).booleanValue());
        }else if ( obj instanceof Byte ) {
            p.setByte(index , ((Byte) obj).byteValue());
        }else if( obj instanceof byte[] ){
        	p.setBytes(index, (byte[])obj);
        }else if( obj instanceof Clob ){
        	p.setClob(index,(Clob)obj);
        }else if( obj instanceof Date ){
        	p.setDate(index,(Date)obj);
        }else if( obj instanceof Double ){
        	p.setDouble(index, ((Double)obj).doubleValue());
        }else if( obj instanceof Float ){
        	p.setFloat(index,((Float)obj).floatValue());
        }else if( obj instanceof Integer ){
        	p.setInt(index, ((Integer)obj).intValue());
        }else if( obj instanceof Long ){
        	p.setLong(index, ((Long)obj).longValue());
        }else if( obj instanceof Ref ){
        	p.setRef(index , (Ref)obj );
        }else if( obj instanceof Short ){
        	p.setShort(index , ((Short)obj).shortValue());
        }else if( obj instanceof String ){
        	p.setString(index, (String)obj);
        }else if( obj instanceof Time ){
        	p.setTime(index , (Time)obj);
        }else if( obj instanceof Timestamp ){
        	p.setTimestamp(index , (Timestamp)obj);
        }else{
            p.setObject(index , obj );
        }

    }
    /**
     * 创建指定类型的参数
     * @param type ArgDataType 的类型编号
     */
    public static void setObject(PreparedStatement p, int index, Object obj , int type ) throws SQLException{

        if( obj == null ){
            // The type id picks the SQL type of the null. 2, 3 and 4 give DATE, TIME and
            // TIMESTAMP; 6 and 262 give VARCHAR; 17 and 273 give INTEGER; 19 and 275 give DOUBLE;
            // any other id gives VARCHAR.
            switch(type){

                case 2:{
                        p.setNull(index , Types.DATE);
                        break;
                    }
                case 3:{
                        p.setNull(index , Types.TIME);
                        break;
                    }
                case 4:{
                        p.setNull(index , Types.TIMESTAMP);
                        break;
                    }
                case 6:
                case 262:{
                        p.setNull(index , Types.VARCHAR);
                        break;
                    }
                case 17:
                case 273:{
                        p.setNull(index , Types.INTEGER);
                        break;
                    }
                case 19:
                case 275:{
                        p.setNull(index , Types.DOUBLE);
                        break;
                    }
                default:{
                        p.setNull(index , Types.VARCHAR);
                    }
            }
        }else{
            setObject(p ,index , obj);
        }
    }
    /**
     * 创建指定类型的参数
     */
    public static void setObject(PreparedStatement p, int index, Object obj , String charset) throws UnsupportedEncodingException, SQLException {
        if( obj instanceof String  ){
            if( charset != null ){
                // The string is encoded with the platform default charset and the bytes are
                // decoded as charset. A null charset leaves it as is, and non-strings, null
                // included, go straight to setObject.
                obj = new String( ((String)obj).getBytes() , charset );
            }
        }
        p.setObject( index , obj);
    }
    //clob处理
    public static CLOB strToClob( Connection conn , String content)throws Exception{
        CLOB clob = null;
        Writer writer = null;
        try{
            // Content goes through the CLOB's character stream and is flushed before closing. On
            // any failure the temporary CLOB is freed and the exception rethrown.
            clob = CLOB.createTemporary(conn, false, 1);
            clob.open(1);
            writer = clob.getCharacterOutputStream();
            writer.write(content);
            writer.flush();
            writer.close();
            clob.close();
        }catch(Exception ex){
            try{if(clob != null) clob.freeTemporary();}catch(Exception e){}
            throw ex;
        }finally{
            // These closes repeat the ones in the try, and their errors are ignored, so a second
            // close or a stream that was never opened does not replace the outcome.
            try{writer.close();}catch(Exception e){}
            try{clob.close();}catch(Exception e){}
        }
        return clob;
    }

    public static BLOB toBlob( Connection conn, String zipFileName) throws Exception{
        // 创建一个Blob，写入文件内容
        BLOB blob = null;
        OutputStream os = null;
        InputStream fis = null;
        try{
            blob = BLOB.createTemporary(conn, false, 1);
            blob.open(1);
            os = blob.getBinaryOutputStream();
            fis = new FileInputStream(zipFileName);
            // The file is copied in chunks of the BLOB's own buffer size until read returns -1.
            byte[] buffer = new byte[blob.getBufferSize()];
            int len;

            while ((len = fis.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            fis.close();
            os.close();
        }catch(Exception ex){
            // A failure frees the temporary BLOB before rethrowing; the finally block then closes
            // both streams and the BLOB, ignoring their errors.
            try{if(blob != null) blob.freeTemporary();}catch(Exception e){}
            throw ex;
        }finally{
            try{fis.close();}catch(Exception e){}
            try{os.close();}catch(Exception e){}
            try{blob.close();}catch(Exception e){}
        }
        return blob;
    }
}
