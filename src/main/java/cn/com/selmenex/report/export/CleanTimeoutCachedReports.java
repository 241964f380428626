/*
 * Runs as an endless background thread that wakes every ten minutes and evicts report pool entries
 * whose time is missing or older than the pool's timeout.
 */
package cn.com.selmenex.report.export;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * 用于定时清理过期的Report缓冲池。
 */
public class CleanTimeoutCachedReports extends Thread
{
	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(10*60*1000);
			}
			catch(Exception e){}
			// Keys are gathered inside the lock and removed only after it is released, so the key
			// set is not changed while it is being iterated.
			ArrayList list=new ArrayList();
			//遍历同步Map的键集时须持有其锁
			synchronized(CachedReportPool.reports)
			{
				for(Iterator it=CachedReportPool.reports.keySet().iterator();it.hasNext();)
				{
					String key=(String)it.next();
					Date date=(Date)CachedReportPool.dates.get(key);
					if(date==null) 
					{
						list.add(key);
						continue;
					}
					
					if(new Date().getTime()-date.getTime()>CachedReportPool.timeOut*60*1000)
					{
						list.add(key);
					}
				}
			}
			for(int i=0;i<list.size();i++)
			{
				CachedReportPool.remove((String)list.get(i));
			}
		}
	}

}
