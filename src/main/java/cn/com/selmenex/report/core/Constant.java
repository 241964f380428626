/*
 * Wraps a fixed value as an expression unit whose calculation and value both return it unchanged,
 * with its text produced by ConvertTool.getExp.
 */
package cn.com.selmenex.report.core;

import java.util.List;

public class Constant extends Unit implements Variable
{

	protected Object	value;

	public Constant(Object value)
	{

		this.value = value;

	}

	public Object calculate()
	{

		return value;

	}

	public String getExp()
	{

		return ConvertTool.getExp(value);

	}

	public Object getValue(boolean single)
	{

		return value;

	}

	/**
	 * A List value counts as extended.
	 */
	protected boolean isExtended()
	{

		return (value instanceof List);

	}

	// 没有需要优化的功能
	protected Unit optimize()
	{

		return this;

	}

}
