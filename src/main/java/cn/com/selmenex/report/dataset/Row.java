/*
 * Gives one row of a data set a handle over its values. The values stay in the data set: they are
 * fetched by row number on every read and written back through ds.setData. Data columns are
 * numbered from 1, and 0 is reserved for the row number. evaluate and test make this row the data
 * set's current row before calculating, so an expression reads its columns from it; this changes
 * state shared by every row of the data set. A separate key value is attached with setValue.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.Variable;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

public class Row implements Variable {
    // 数据集引用
    protected DataSet ds = null;

    // 行号
    protected int rowNo;

    // 键值
    protected Object value;

    // 构造一行
    public Row(DataSet ds, int rowNo) {
        this.ds = ds;
        this.rowNo = rowNo;
    }

    private final Object[] getValues() {
        return ds.getRowData(rowNo);
    }

    // 以此行为当前行计算表达式
    public Object evaluate(ExpParse exp) {
        ds.setCurrentRow(this);
        return exp.calculate();
    }

    // colNo 为 0 时返回行号，其余按列号取数据
    public Object getData(int colNo) {
        if (colNo == 0)
            return ConvertData.getInteger(rowNo);
        // Column n is stored at array index n-1, so column 1 reads element 0.
        return getValues()[colNo - 1];
    }

    // 返回指定数据
    public Object getData(String colName) {
        return getValues()[ds.getColumnNo(colName) - 1];
    }

    public DataSet getDataSet() {
        return ds;
    }

    public int getRowNo() {
        return rowNo;
    }

    // 获取此行的键值
    public Object getValue(boolean bl) {
        return value;
    }

    public void setData(int colNo, Object data) {
        ds.setData(rowNo, colNo, data);
    }

    public void setData(String colName, Object data) {
        setData(ds.getColumnNo(colName), data);
    }

    public void setDataDouble(int colNo, double v) {
        ds.setData(rowNo, colNo, new Double(v));
    }

    public void setDataDouble(String colName, double v) {
        setData(ds.getColumnNo(colName), new Double(v));
    }

    public void setDataInt(int colNo, int value) {
        ds.setData(rowNo, colNo, ConvertData.getInteger(value));
    }

    public void setDataInt(String colName, int value) {
        setData(ds.getColumnNo(colName), ConvertData.getInteger(value));
    }

    public void setValue(Object obj) {
        value = obj;
    }

    public boolean test(ExpParse exp) {
        ds.setCurrentRow(this);
        Object o = ConvertTool.getValue(exp.calculate());
        // Any result that is not a Boolean, null included, throws ReportError.
        if (o instanceof Boolean) {
            Boolean b = (Boolean) o;
            return b.booleanValue();
        } else
            throw new ReportError("行过滤条件应返回布尔值");
    }
}
