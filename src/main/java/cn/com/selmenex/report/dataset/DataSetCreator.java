/*
 * Picks a DataSetFactory from the config's "type" property, compared case-insensitively, passes it
 * the whole config and returns the DataSet it builds. "normal" and "complex" both map to
 * SQLDataSetFactory, "xml" maps to XMLDataSetFactory, and "self" instantiates the class named by
 * "className" through reflection.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.ReportError;

import java.util.Properties;

/**
 * 产生数据集
 */
public class DataSetCreator {

	public DataSet getDataSet(Env env, Properties config) {
		if (config == null) {
			throw new ReportError("config is null");
		}
		String type = config.getProperty("type");
		try {
			DataSetFactory factory = null;
			if ("normal".equalsIgnoreCase(type)) {
				factory = new SQLDataSetFactory();
			} else if ("complex".equalsIgnoreCase(type)) {
				factory = new SQLDataSetFactory();
			} else if ("xml".equalsIgnoreCase(type)) {
				factory = new XMLDataSetFactory();
			} else if ("self".equalsIgnoreCase(type)) {
				factory = (DataSetFactory) Class.forName(config.getProperty("className")).newInstance();
			} else {
				throw new ReportError("数据集" + config.getProperty("name") + "具有无法识别的类型" + type);
			}
			factory.setProperties(config);
			return factory.getDataSet(env);
		} catch (Exception e) {
			throw new ReportError("不能产生数据集" + config.getProperty("name"), e);
		}
	}
}
