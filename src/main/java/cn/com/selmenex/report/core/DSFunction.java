/*
 * A data-set function keeps its parameter text, never allows optimization, and reparses its
 * parameters whenever a different data set is set.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.dataset.DataSet;

public abstract class DSFunction extends FunctionUnit
{

	protected String	paramStr	= null;

	protected boolean canOptimized()
	{

		return false;

	}

	public void setDS(DataSet ds)
	{

		// The same instance means the parameters are already built for it.
		if (this.ds == ds)
			return;
		this.ds = ds;
		paramList.clear();
		setParameter(paramStr);

	}

	protected void setParameter(String s)
	{

		paramStr = s;
		super.setParameter(s);

	}

}
