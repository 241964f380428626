/*
 * Builds DataSet objects from DataSetConfig entries. It picks a DataSetFactory from the config's
 * SQL type code, gives it Properties and asks it for a data set against the Env. The static
 * calcDataSet does the dispatch, and the instance methods look configs up by name through the
 * inherited get and getDataSetNames and delegate to it. Failures creating or running a factory are
 * rethrown as ReportError, with the original exception kept as the cause.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.report.core.CellExt1;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.BuildinDataSetFactory;
import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.report.dataset.DataSetFactory;
import cn.com.selmenex.report.dataset.SQLDataSetFactory;
import cn.com.selmenex.report.dataset.XMLDataSetFactory;
import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.UnitSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GetDataSets extends DataSetConfigs{

	public GetDataSets(String str) {
		super(str);
	}
	
	public static DataSet calcDataSet(Env env, DataSetConfig dsc) {
		// Uses a fresh CellExt1 over env as the context for evaluating expressions in the config.
		return calcDataSet(env, dsc, new CellExt1(env));
	}
	
	public static DataSet calcDataSet(Env env, DataSetConfig dsc, CellExt1 ecs) {
		if (dsc == null)
			return null;
		int dbType = dsc.getSQLType();
		DataSetFactory factory;
		ReportError re;
		// Codes 6, 7 and 8 select the XML, custom-class and built-in factories; any other code
		// falls to the SQL factory.
		switch (dbType) {
		case 6: // XML 数据集
			{
				String xmlfile = dsc.getSQL();
				Properties props = new Properties();
				// For this type the config's SQL text is taken as the XML file name.
				props.put("fileName", xmlfile);
				factory = new XMLDataSetFactory();
				factory.setProperties(props);
				try {
					return factory.getDataSet(env);
				} catch (Exception e) {
					re = new ReportError(e.getMessage(), e);
					throw re;
				}
			}
		case 8: // 内置数据集
			{
				Properties props = new Properties();
				props.put("dsc", dsc);
				factory = new BuildinDataSetFactory();
				factory.setProperties(props);
				try {
					return factory.getDataSet(env);
				} catch (Exception e) {
					re = new ReportError(e.getMessage(), e);
					throw re;
				}
			}
		case 7: // 自定义 Java 类数据集
			{
				String str = dsc.getSQL();
				// Here the SQL text is a ';'-separated unit set whose "class" entry names a
				// DataSetFactory implementation and whose "args" entry lists its properties.
				UnitSet us = new UnitSet(str, ';');
				String strArgs = Escape.removeEscAndQuote(us
						.get("args"));
				String className = Escape.removeEscAndQuote(us
						.get("class"));

				
				try {
					// The class needs a public no-argument constructor; any failure to load or
					// create it becomes a ReportError.
					factory = (DataSetFactory)Class.forName(className).newInstance();					
				} catch (Exception e) {
					re = new ReportError(e.getMessage(), e);
					throw re;
				}
				
				ArgToken at = new ArgToken(strArgs, ';');
				Properties props = new Properties();
				int p;
				ExpParse ep;
				Object objValue;
				while (at.hasMoreTokens()) {
					str = at.nextToken();
					p = str.indexOf(",");
					// Each token is name,expression, and only tokens with at least one character
					// before the first comma are used. For example, "rows,10" sets property rows
					// to the converted result of evaluating 10, while ",x" or "rows" is skipped.
					if (p > 0) {
						String strExp = Escape.unescape(str.substring(p + 1,
								str.length()));
						ep = new ExpParse(ecs, strExp);
						objValue = ep.calculate();
						props.put(str.substring(0, p), ConvertTool
								.getValue(objValue));
					}

				}
				
				
				factory.setProperties(props);
				try {
					return factory.getDataSet(env);
				} catch (Exception e) {
					re = new ReportError(e.getMessage(), e);
					throw re;
				}
			}
		default:
			{
				Properties props = new Properties();
				props.put("dsc", dsc);
				props.put("ecs", ecs);
				factory = new SQLDataSetFactory();
				factory.setProperties(props);
				try {
					return factory.getDataSet(env);
				} catch (ReportError re0) {
					throw re0;
				} catch (Exception e) {
					re = new ReportError(e.getMessage(), e);
					throw re;
				}
			}
		}
	}
	
	//按数据集名称计算数据集
	public DataSet calcDataSet(Env env, String dataSetName, CellExt1 ecs) {
		DataSetConfig dsc = (DataSetConfig) get(dataSetName);
		return GetDataSets.calcDataSet(env, dsc, ecs);
	}

	/**
	 * Computes each configured data set in the order of getDataSetNames, keyed by those names;
	 * configs that yield null are left out of the map.
	 */
	public Map calcDataSets(Env env, CellExt1 ecs) {
		String[] ss = getDataSetNames();
		Map dataSetMap = new HashMap(ss.length);
		for (int i = 0; i < ss.length; i++) {
			DataSet ds = calcDataSet(env, ss[i], ecs);
			if (ds != null)
				dataSetMap.put(ss[i], ds);
		}
		return dataSetMap;
	}
}
