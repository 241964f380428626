/*
 * Runs one report. The constructor loads the report definition's cell set into a CellExt1 built
 * from the environment. calc then reads eb_sn.key from the application root, calculates the report
 * and wraps the resulting cells in a Report. calc depends on the CellExt1 and environment set up
 * by the constructor.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.core.CalcReport;
import cn.com.selmenex.report.core.CellExt1;
import cn.com.selmenex.util.CellNo;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.PathTool;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * 报表计算引擎,对外接口
 */
public class Engine {

	private ReportDefine reportDefine;

	/**
	 * Holds the working cell extension that the definition is read into and the calculation
	 * updates.
	 */
	private CellExt1 cellExt;

	static int intZero = 0;

	static int intOne = 1;

	static Object lock = new Object();

	/**
	 * 构造单元格扩展,将报表定义读取到单元格扩展
	 * 
	 * @param env
	 *            运行环境
	 */
	public Engine(Env env) {
		Logger.debug("开始运算报表，首先取数......");
		this.reportDefine = env.getReportDefine();
		this.cellExt = new CellExt1(env);
		this.cellExt.read(reportDefine.cs);
	}

	private Report runReport() {
		// 计算报表,非填报报表计算后清空数据集
		CalcReport.calcRpt(reportDefine, cellExt.getEnv().getCoverUserDataSet(), this.cellExt);
		// When isInput is false, the environment's dataset map is cleared after calculation, so
		// later use of that environment has no datasets.
		if (!this.cellExt.isInput()) {
			cellExt.getEnv().getDataSetsMap().clear();
		}
		CellSet cellSet = cellExt.write();
		// If writing the cells yields null, runReport returns null instead of a Report.
		if (cellSet == null) {
			return null;
		} else {
			Report vreport = new Report(cellSet);
			Logger.debug("计算结束：");
			return vreport;
		}
	}

	/**
	 * 根据报表生成结果
	 * 
	 * @return 返回结果
	 */
	public Report calc() {
		String contextPath = PathTool.getRootPath(this.cellExt.getEnv().getRequest());
		// eb_sn.key is read from the root path on every calc call, before the report is
		// calculated.
		CellNo.ReadFile(new StringBuffer(String.valueOf(contextPath)).append("eb_sn.key").toString());
		Report vreport = null;
		vreport = runReport();
		return vreport;
	}

	/**
	 * Standalone run: builds a definition and environment from a fixed file, opens a JDBC
	 * connection by driver class name, and logs how long one calc takes.
	 */
	public static void main(String[] args) {
		try {
			ReportDefine rd = new ReportDefine(
			 "E:\\code\\fcsoft\\tomcat\\webapps\\ereport\\ebfile\\s_simplelist.htm");
			Env env = new Env(rd);
			Class.forName("com.newatlanta.jturbo.driver.Driver");
			Connection conn = DriverManager.getConnection(
					"jdbc:JTurbo://localhost/mytest/charset=GBK", "sa", "");
			env.setConnection(conn);
			Engine engine = new Engine(env);
			double t = System.currentTimeMillis();
			for (int i = 0; i < 1; i++)
				engine.calc();
			t = System.currentTimeMillis() - t;
			Logger.debug("Took " + t + " ms");
		} catch (FileNotFoundException e) {
			e.printStackTrace(System.out);
		}catch (Exception e){
			e.printStackTrace(System.out);}
	}
}
