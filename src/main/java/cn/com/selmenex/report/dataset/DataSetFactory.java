/*
 * Defines the dataset builder contract: setProperties receives the configuration, and getDataSet
 * then builds a DataSet for an Env.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.run.Env;

import java.util.Properties;

/**
 * 产生数据集的接口
 * 
 */
public interface DataSetFactory {
	public DataSet getDataSet(Env env);

	public void setProperties(Properties p);
}
