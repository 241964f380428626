/*
 * Holds either a Report or a CellSet array for the report pool, and rejects null or any other type
 * with IllegalArgumentException at construction.
 */
package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.run.Report;

public class CachedReport
{
	private String fileName;	
	private Object report;	//Report或CellSet[]
	
	public CachedReport(Object report,String fileName)
	{
		
		if(report==null||(!(report instanceof Report)&&!(report instanceof CellSet[])))
		{
			throw new IllegalArgumentException();
		}
		this.report=report;
		this.fileName=fileName;
	}
	
	public void finalize()
	{
		this.report=null;
	}	
	
	public Object getReport()
	{
			return report;		
	}		
}
