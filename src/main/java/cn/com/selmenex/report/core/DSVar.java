/*
 * Reads one column from the current row of a data set, found by number or by name; setDS turns a
 * name into a column number.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.report.dataset.Row;

public class DSVar extends Unit
{

	protected int		colNo		= -1;
	protected String	colName		= null;
	protected DataSet	ds;

	public DSVar(DataSet ds, int colNo)
	{
		this.ds = ds;
		this.colNo = colNo;
	}

	public DSVar(DataSet ds, String colName)
	{
		this.ds = ds;
		this.colName = colName;
	}

	public Object calculate()
	{

		Row row = ds.getCurrentRow();
		// With no current row the value is null.
		if (row != null)
			return row.getData(colNo);
		else
			return null;

	}

	protected boolean canOptimized()
	{
		return false;

	}

	public int getColNo()
	{
		return colNo;
	}

	public DataSet getDS()
	{
		return ds;
	}

	public String getExp()
	{

		// The expression text is the current cell value, not a reference to the column.
		return ConvertTool.getExp(calculate());

	}

	protected boolean isExtended()
	{

		return false;

	}

	public void setDS(DataSet ds)
	{

		this.ds = ds;
		// Name lookup runs only while colNo is still -1, so once resolved the number stays the
		// same across later data sets.
		if (colNo == -1)
			colNo = ds.getColumnNo(this.colName);

	}
}
