/*
 * Represents an empty row of a data set, numbered -1: every read returns null and every write is
 * ignored.
 */
package cn.com.selmenex.report.dataset;

public class NullRow extends Row{
    public NullRow(DataSet ds) {
        super(ds, -1);
    }

    public Object getData(int c) {
         return null;
    }

    public Object getData(String name) {
        return null;
    }

    public Object getValue(boolean real) {
        return null;
    }

    public void setData(int c, Object data) {
    }

    public void setData(String name, Object data) {
    }

    public void setValue(Object value) {
    }
}
