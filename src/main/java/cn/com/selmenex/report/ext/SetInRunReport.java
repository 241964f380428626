/*
 * Report lifecycle hook that adjusts data sets, macros and parameters before a report runs. Each
 * method reads its request parameter from the servlet request when there is one, else from Env.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.report.run.DataSetConfig;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.report.run.GetDataSets;
import cn.com.selmenex.util.StringMap;

/**
 * 运行的报表生命周期类。
 * <p/>
 * 
 */
public class SetInRunReport {

	/**
	 * 配置数据集。
	 * 
	 * @param env
	 *            env
	 * @param dataSets
	 *            GetDataSets
	 * @return 数据集配置信息
	 */
	public GetDataSets setDataSetConfigs(Env env, GetDataSets dataSets) {
		String sDataSet = null;
		if (env.getRequest() != null) {
			sDataSet = env.getRequest().getParameter("e_setdataset");
		} else {
			sDataSet = env.getParameter("e_setdataset");
		}
		// Expects a ds1 config to exist already, since its SQL is replaced without a null check.
		// ds2 is added as a new config whose single placeholder is bound to 示例单位.
		DataSetConfig cfg = dataSets.get("ds1");
		cfg.setSQL("select * from e_group");
		dataSets.put(cfg);
		cfg = new DataSetConfig();
		cfg.setName("ds2");
		cfg.setSQL("select * from e_group where sdw=?");
		cfg.addSQLArgument("示例单位", 6);

		dataSets.put(cfg);
		return dataSets;
	}

	/**
	 * 设置报表宏。
	 * 
	 * @param env
	 *            env
	 */
	public void setMacros(Env env) {
		String sRe = null;
		if (env.getRequest() != null) {
			sRe = env.getRequest().getParameter("e_setparammacro");
		} else {
			sRe = env.getParameter("e_setparammacro");
		}
		String macroName = "macro1";
		// macro1 is overwritten only when the report already declares it, while newmacro is added
		// through putMacros regardless. setParams does the same for arg1 and newpara.
		if (env.isMacroName(macroName)) {
			String macroValue = "值";
			env.putMacro(macroName, macroValue);
		}
		StringMap newMacros = new StringMap(1);
		newMacros.put("newmacro", "newvalue");
		env.putMacros(newMacros);
	}

	/**
	 * 设置报表变量。
	 * 
	 * @param env
	 *            env
	 */
	public void setParams(Env env) {
		String sRe = null;
		if (env.getRequest() != null) {
			sRe = env.getRequest().getParameter("e_setparammacro");
		} else {
			sRe = env.getParameter("e_setparammacro");
		}
		String macroName = "arg1";
		if (env.isParamName(macroName)) {
			String macroValue = "值";
			env.putParam(macroName, macroValue);
		}
		StringMap newParams = new StringMap(1);
		newParams.put("newpara", "newvalue");
		env.putParams(newParams);
	}
}
