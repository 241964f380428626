/*
 * Builds an in-memory DataSet from text stored as the SQL of the config under "dsc", which Part
 * splits into names, types and data sections. Names and types are tab-separated, rows are
 * newline-separated with tab-separated cells, and each cell is unescaped and then converted by
 * ArgDataType using its column's type code.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.run.DataSetConfig;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.ArgDataType;
import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.Escape;

import java.util.Properties;

/**
 * 处理BuildinDataSetConfig配置信息,生产数据集
 * 
 */
public class BuildinDataSetFactory implements DataSetFactory {
	private Properties properties;

	public DataSet getDataSet(Env env) {
		// setProperties must run first, and the properties must hold a DataSetConfig under the key
		// "dsc".
		String sql = ((DataSetConfig) properties.get("dsc")).getSQL();
		Part part = new Part(sql);
		String names = part.get("names");
		String types = part.get("types");
		String data = part.get("data");
		ArgToken t = new ArgToken(data, '\n');
		ArgToken n = new ArgToken(names, '\t');
		ArgToken ty = new ArgToken(types, '\t');
		// The column count comes from the names section alone, and types and row cells are matched
		// to columns by position.
		int colCount = n.countTokens();
		int rowCount = t.countTokens();
		DataSet result = new DataSet(rowCount, colCount);
		int[] ityes = new int[colCount];
		String name = null;
		for (int i = 0; i < colCount; i++) {
			name = n.nextToken();
			result.addColumn(name);
			// 类型缺失或无法解析时使用默认类型6
			ityes[i] = 6;
			try {
				ityes[i] = Integer.parseInt(ty.nextToken());
			} catch (Exception e) {
				ityes[i] = 6;
			}
		}
		Row r = null;
		String column = null;
		ArgToken rdata = null;
		Object value = null;
		for (int i = 0; i < rowCount; i++) {
			r = result.addRow();
			column = t.nextToken();
			rdata = new ArgToken(column, '\t');
			for (int j = 0; j < colCount; j++) {
				name = Escape.removeEscAndQuote(rdata.nextToken());
				value = ArgDataType.getProperData(ityes[j], name);
				// Row data columns are numbered from 1, so cell j is stored in column j+1.
				r.setData(j + 1, value);
			}
		}
		return result;
	}

	public void setProperties(Properties props) {
		properties = props;
	}
}
