/*
 * Calculates a report. When the environment has automatic data-set calculation turned on, it first
 * fills the environment with the configured data sets. It then calls calculate on the report's
 * cell set. Before the data sets are computed, runtime settings can replace their configs when the
 * e_setdataset parameter is present.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.ext.SetInRunReport;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.report.run.GetDataSets;
import cn.com.selmenex.report.run.ReportDefine;
import cn.com.selmenex.util.Logger;

import javax.servlet.ServletRequest;

public class CalcReport
{
    /**
     * calculate the report
     *
     * @param rptDefine ReportDefine
     * @param autoCalc  boolean recalculate all data sets when true
     * @param reportCs  CellExt1
     */
    public static void calcRpt(ReportDefine rptDefine,
                                  boolean autoCalc,
                                  CellExt1 reportCs)
    {
        Env env = reportCs.getEnv();
        //设置了自动计算,则自动计算各数据集
        if (env.getAutoCalcDataSet())
        {
            // The parameter comes from the servlet request when one is attached, otherwise from
            // the environment's own parameters. Only a non-empty value triggers the runtime
            // override.
            String setInReport = null;
            if(env.getRequest()!=null){
                setInReport = ((ServletRequest)env.getRequest()).getParameter("e_setdataset");
            }else{
                setInReport = env.getParameter("e_setdataset");
            }
            //带有运行时数据集设置参数时,应用运行时设置的数据集
            if (setInReport != null&&setInReport.length()>0)
            {
                rptDefine.setDataSetConfigs(
                        new SetInRunReport().setDataSetConfigs(
                                env, rptDefine.getDataSetConfigs()));
            }
            //计算各数据集
            GetDataSets dataSetConfigs = rptDefine.getDataSetConfigs();
            String[] allDataSetName = dataSetConfigs.getDataSetNames();
            // Each data set is computed and stored only if the environment lacks it, unless
            // autoCalc forces all of them to be recomputed and replaced. autoCalc has no effect
            // when automatic calculation is off.
            for (int i = 0; i < allDataSetName.length; i++)
            {
                //如果数据集不存在,或者选择了强制重计算数据集
                if (env.getDataSet(allDataSetName[i]) == null || autoCalc)
                {
                    env.putDataSet(allDataSetName[i],
                                   dataSetConfigs.calcDataSet(env,
                            allDataSetName[i],
                            reportCs));
                }
            }
        }
        Logger.debug("取数完毕，开始计算......");
        // Runs whether or not any data set was computed above.
        reportCs.calculate();
    }


}
