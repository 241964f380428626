/*
 * Builds a DataSet from the title and row lists that UserDs.UserDefineDataSet fills, using the
 * stored properties and the request in Env. One column is added per title, in order.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.ext.UserDs;
import cn.com.selmenex.report.run.Env;

import java.util.ArrayList;
import java.util.Properties;

public class XMLDataSetFactory implements DataSetFactory {

    private Properties properties;


    public DataSet getDataSet(Env env) {

        ArrayList<String> title = new ArrayList<String> ();
        ArrayList<Object[]> row = new ArrayList<Object[]> ();
        UserDs.UserDefineDataSet(this.properties, title, row, env.getRequest());

        int rCount = row.size();
        int tCount = title.size();

        DataSet ds = new DataSet();

        for(int i = 0; i < tCount; i ++)
            ds.addColumn(title.get(i));

        for(int i = 0; i < rCount; i ++) {
            Row rds = ds.addRow();
            // Row columns are 1-based while row arrays are 0-based, so each array needs at least
            // as many values as there are titles.
            for(int j = 1; j <= tCount; j ++) {
                rds.setData(j, (row.get(i))[j-1]);
            }
        }

        return ds;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

}
