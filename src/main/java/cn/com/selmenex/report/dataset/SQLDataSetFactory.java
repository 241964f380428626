/*
 * Builds a DataSet by running a configured SQL query or callable statement. setProperties supplies
 * the "dsc" configuration and the "ecs" cell context that getDataSet reads, so it must be called
 * first. getDataSet resolves a connection and encoding settings from Env and expands macros. It
 * then evaluates the argument expressions against the cell context, widening the SQL wherever an
 * argument is a list. Finally it binds the arguments, executes, and hands the result set with row
 * bounds to DataSetTool.populate. Errors surface as ReportError, and a prepared statement is
 * closed in the finally block.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.core.CellExt1;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.run.DataSetConfig;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.ExpString;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.MacroCalc;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.SQLTool;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * SQL式数据集工厂
 */
public class SQLDataSetFactory implements DataSetFactory {
    /**
     * Holds the "dsc" DataSetConfig and "ecs" CellExt1 entries that getDataSet reads; it stays
     * null until setProperties is called.
     */
    private Properties properties = null;

    public SQLDataSetFactory() {
    }

    /**
     * Returns null when no open connection is available; otherwise it returns the populated
     * DataSet or throws ReportError.
     */
    public DataSet getDataSet(Env env) {
        DataSetConfig dsc = (DataSetConfig)this.properties.get("dsc");
        CellExt1 ecs = (CellExt1)this.properties.get("ecs");

        String dsName = dsc.getName();
        
        PreparedStatement prestmt = null;
        ResultSet rs = null;

        try {
            String dataSourceName = dsc.getDataSourceName();
            Connection conn = env.getConnection(dataSourceName);
            //--取不到指定数据源时使用默认连接
            if( conn == null ) {
                // Falls back to the default connection from Env when the named data source yields
                // none.
                conn = env.getConnection();
            }
            // A closed or absent connection is not treated as an error: the caller receives null
            // instead of a DataSet.
            if( conn == null || conn.isClosed() ) {
                return null;
            }
            
            // The encoding and SQL transcoding flags come from the named data source only when its
            // name is non-blank; otherwise the Env-wide defaults are used.
            boolean isEncoding;
            if( dataSourceName != null && dataSourceName.trim().length() != 0 ) {
                isEncoding = env.getIsEncoding(dataSourceName);
            }
            else {
                isEncoding = env.getIsEncoding();
            }
            
            // The charset is looked up by data source name first, and the Env default is used when
            // that lookup returns null or blank.
            String dbCharset = env.getDBCharset(dataSourceName);
            if(dbCharset == null || dbCharset.trim().length() == 0)
                dbCharset = env.getDBCharset();

            // Macros are substituted before the placeholders are located, so any "?" introduced by
            // a macro also counts as a parameter position.
            String sql = MacroCalc.replaceMacros(dsc.getSQL(), env.getMacrosMap());
            
            boolean needTransSQLcode;
            if( dataSourceName != null && dataSourceName.trim().length() != 0 ) {
                needTransSQLcode = env.getNeedTransSQLcode(dataSourceName);
            }
            else {
                needTransSQLcode = env.getNeedTransSQLcode();
            }
            if(needTransSQLcode){
            	// Re-decodes the SQL's bytes, taken in the platform default charset, as dbCharset
            	// text; the same conversion is applied below to string arguments and to string
            	// elements of list arguments.
            	sql = new String(sql.getBytes(),dbCharset);
            }
                
            // 参数表达式 , 无法从定义的SQL语句中获得, 只能从数据集的定义中获得
            String expArguments[] = dsc.getSqlArguments();
            // Indexed in parallel with expArguments, so it must have at least as many entries as
            // there are argument expressions.
            int argtypes[] = dsc.getArgumentTypes();

            Object args[] = null;
            //--预处理SQL的?号
            if (expArguments != null) {
                // Each argument expression corresponds, in order, to one "?" in the SQL, and pos
                // records where each one was found.
                args = new Object[expArguments.length];
                
                //遍历SQL中每个?进行处理

                int pos[] = new int[args.length];

                for (int i = 0, offset = 0; i < args.length; i++) {
                    // Searches past the previous placeholder; offset is advanced further below
                    // when a placeholder is widened, so the search skips the inserted markers.
                    pos[i] = ExpString.indexOf(sql, "?", offset + 1, 18);
                    offset = pos[i];

                    //参数为@@result时表示存储过程的结果集输出参数
                    if(expArguments[i] != null && expArguments[i].equalsIgnoreCase("@@result")) {
                        // Stored only as a marker; the binding loop turns it into an output
                        // parameter instead of a bound value.
                        args[i] = "@@result";
                    }
                    else {

	                    // Argument expressions are evaluated against the cell context from
	                    // properties, not against Env as the row bounds are.
	                    ExpParse exp = new ExpParse(ecs, expArguments[i]);
	                    
	                    args[i] = ConvertTool.getValue(exp.calculate());
                
	                    //如果参数是数组, 则展开为多个?参数
	                    if (args[i] != null && args[i] instanceof ArrayList) {
	                        // A list result becomes an Object array so it can be expanded into one
	                        // placeholder per element; string elements are transcoded only when
	                        // the first element is a String.
	                        args[i] = ((ArrayList)args[i]).toArray();
	                        //如果数组内容是字符串, 则各个元素都转码
                            if(((Object[])args[i]).length > 0 && (((Object[])args[i])[0] instanceof String) && needTransSQLcode) {
                                for(int j = 0; j < ((Object[])args[i]).length; j ++) {
                                    if(((Object[])args[i])[j] instanceof String) {
                                        ((Object[])args[i])[j] = new String( ((String)((Object[])args[i])[j]).getBytes(), dbCharset );
                                    }
                                }
                            }
                        }
                        else if ( (args[i] instanceof String) && needTransSQLcode) {
                            //参数本身不是数组, 但是字符串类型时转码
                            args[i] = new String(((String)args[i]).getBytes(), dbCharset);
                        }

	                    // Example: a three-element list builds "?,?,?," and loses the trailing
	                    // comma to give "?,?,?", which replaces the single "?" at pos[i] and moves
	                    // offset forward by 5. A one-element list yields "?" and leaves the SQL
	                    // unchanged.
	                    if (args[i] != null && args[i].getClass().isArray()) {
	                        int len = ((Object[])args[i]).length;
	                        StringBuffer quesStr = new StringBuffer(len * 2);
	                        for (int j = 0; j < len; j++) {
	                            quesStr.append("?,");
	                        }
	
	                        //去掉末尾的逗号 
	                        if ((quesStr.length() > 0) &&
	                            (quesStr.charAt(quesStr.length() - 1) == ',')) {
	                            quesStr.deleteCharAt(quesStr.length() - 1);
	                        }
	
	                        //修改SQL串的?号位置, 替换成多个?号
	                        if (quesStr.length() > 1)
	                            sql = sql.substring(0, pos[i]) +
	                                  quesStr.toString() +
	                                  sql.substring(pos[i] + 1);
	
	                        //下一个?的查找位置, 跳过替换后的字符
	                        offset += quesStr.length();
	                    }
                    }
                }
            }

            Logger.debug("下面开始打出sql");

            //--直接调用存储过程
            int resultPos = 0;
            // SQL type 3 is prepared as a CallableStatement, which the "@@result" binding and the
            // result extraction below cast to.
            if(dsc.getSQLType() == 3 ) {
	            //预处理SQL
	            try {
	                prestmt = conn.prepareCall(sql);
	            }
	            catch (SQLException sqlEx) {
	                //sql语句有异常的数据中，都要用SQLException.getMessage取出错误字串
	                throw new ReportError("数据集" + dsc.getName() + " sql异常:" + sqlEx.getMessage());
	            }
            }
            else {
	            //预处理SQL
	            try {
	                Logger.debug(dsName + "=" + sql);
	                prestmt = conn.prepareStatement(sql);
	            }
	            catch (SQLException sqlEx) {
	                //sql语句有异常的数据中，都要用SQLException.getMessage取出错误字串
	                 throw new ReportError("数据集" + dsName + " sql异常:" + sqlEx.getMessage(), sqlEx);
	            }
            }

            //设置SQL参数
            if ( (args != null) && (args.length > 0) ) {
                // idx is the JDBC parameter index and can run ahead of i, because an expanded
                // array consumes one index per element.
                int idx = 0;                
                for (int i = 0; i < args.length; i++) {
                    idx ++;
                    if(expArguments[i] != null && expArguments[i].equalsIgnoreCase("@@result")) {
                        try {
                            // The Oracle cursor type code is read by reflection, so this class
                            // needs no compile-time Oracle dependency; any failure here is
                            // swallowed and the parameter stays unregistered.
                            Class oracleTypeCls = Class.forName("oracle.jdbc.driver.OracleTypes");
                            Field f = oracleTypeCls.getField("CURSOR");
                            ((CallableStatement)prestmt).registerOutParameter(idx, f.getInt(null));
                        }
                        catch(Exception e) {
                            //--没有Oracle驱动或无法注册输出参数时忽略
                        }
                        
                        
                        // Only the first "@@result" parameter is remembered as the source of the
                        // returned result set.
                        if(resultPos == 0) {
                            resultPos = idx;
                        }
                    }
                    else {
	                    try {
	                        if(args[i] != null && args[i].getClass().isArray()) {
	                            String log = "第" + i + "个参数组： ";
	                            for(int j = 0; j < ((Object[])args[i]).length;j ++) {
	                                log += ((Object[])args[i])[j] + ",";
	                                SQLTool.setObject(prestmt, idx, ((Object[])args[i])[j], argtypes[i]);
	                                idx ++;
	                            }
	                            Logger.debug(log);
	                            // Example: with idx at 1 and a three-element array, the elements
	                            // bind at 1, 2 and 3, and idx ends at 4. It is stepped back to 3,
	                            // so the next iteration's increment lands on 4.
	                            idx --;
	                        }
	                        else {                        
		                        Logger.debug("第" + i + "个参数： " + args[i]);
		                        // For argument type 6, a null value is bound as an empty string
		                        // instead of null.
		                        if(argtypes[i] == 6 && args[i] == null) {
		                            args[i] = "";
		                        }
		                        SQLTool.setObject(prestmt, idx, args[i],
		                                          argtypes[i]);
	                        }
	                    }
	                    catch (Exception e) {
	                        //参数表达式的设置有误, 报第i+1个参数异常
	                        throw new ReportError("数据集" + dsName +
	                                              "的sql第" + (i + 1) +
	                                              "个参数异常:" + e.getMessage(), e);
	                    }
                    }
                }
            }
            
            
            //查询结果
            try {
                // When a cursor output was registered, the rows come from that output parameter;
                // otherwise, including a type 3 call without "@@result", the query's own result
                // set is used.
                if(dsc.getSQLType() == 3 && resultPos > 0) {
                    ((CallableStatement) prestmt).executeQuery();
                    rs = (ResultSet)((CallableStatement) prestmt).getObject(resultPos);
                }
                else {
                    rs = prestmt.executeQuery();
                }
            }
            catch (SQLException sqlEx) {
                //sql语句有异常的数据中，都要用SQLException.getMessage取出错误字串
                throw new ReportError("数据集" + dsName +
                                      "的 sql异常:" + sqlEx.getMessage(), sqlEx);
            }

            DataSet ds = null;
            String beginExp = dsc.getBeginRow();
            String endExp = dsc.getEndRow();

            // A blank bound, or the literal text "null", defaults to "0".
            if (beginExp == null || beginExp.trim().length() == 0 ||
                beginExp.trim().equalsIgnoreCase("null")) {
                beginExp = "0";
            }

            if (endExp == null || endExp.trim().length() == 0 ||
                endExp.trim().equalsIgnoreCase("null")) {
                endExp = "0";
            }


            // The bounds get macro substitution and are evaluated against Env; begin and end are
            // taken only when both results are Integers, otherwise both stay 0.
            beginExp  = MacroCalc.replaceMacros(beginExp, env.getMacrosMap());
            endExp    = MacroCalc.replaceMacros(endExp, env.getMacrosMap());
            int begin = 0;
            int end   = 0;

            try {
                ExpParse expBegin = new ExpParse(env, beginExp);
                Object objBegin = ConvertTool.getValue(expBegin.calculate());

                ExpParse expEnd = new ExpParse(env, endExp);
                Object objEnd = ConvertTool.getValue(expEnd.calculate());

                if (objBegin instanceof Integer && objEnd instanceof Integer) {
                    begin = ( (Integer) objBegin).intValue();
                    end = ( (Integer) objEnd).intValue();
                }
            }
            catch (Exception e) {
                throw new ReportError("数据集的起始行或者结束行设置有误。");
            }

            // The forward-only flag is whatever the connection's metadata reports for
            // TYPE_FORWARD_ONLY support, and the result set is passed along with the computed
            // bounds.
            ds = DataSetTool.populate(null, rs, begin, end,
                                      dbCharset, dsc.getFieldTextList(), conn
                                      .getMetaData().supportsResultSetType(
                    ResultSet.TYPE_FORWARD_ONLY)
                                      , isEncoding);

            //在读取数据集后创建索引
            if (dsc.getIndexCols() != null && dsc.getIndexCols().length > 0) {
                // Indexes are built only after all rows are loaded, and only when index columns
                // are configured.
                ds.createIndex(dsc.getIndexCols(),dsc.getIndexSorted());
            }

            return ds;
        }
        catch (ReportError ex) {
            // A ReportError passes through unchanged so its message is not wrapped twice; other
            // exceptions become a ReportError with the original as the cause.
            throw ex;
        }
        catch (Exception ex) {
            throw new ReportError(ex.getMessage(), ex);
        }
        finally {
            // Once prepared, the statement is closed on both success and failure; a close failure
            // is thrown as ReportError, replacing any exception already in flight.
            try {
                if (prestmt != null) {
                    prestmt.close();
                }
            }
            catch (Exception e) {
                throw new ReportError(e.getMessage(), e);
            }
        }
    }

    /**
     * Must be called before getDataSet; the given object is stored by reference.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
