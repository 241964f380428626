/*
 * Runs as an endless background thread that wakes every ten minutes and removes parameter entries
 * whose last-access time is missing or older than the pool's timeout.
 */
package cn.com.selmenex.report.export;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

public class CleanTimeoutParams extends Thread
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
			ArrayList list=new ArrayList();
			for(Enumeration en=ParamsPool.values.keys();en.hasMoreElements();)
			{
				String key=(String)en.nextElement();
				Date date=(Date)ParamsPool.times.get(key);
				if(date==null) 
				{
					list.add(key);
					continue;
				}
				
				// With the default 120-minute timeout, the limit is 120*60*1000 = 7,200,000 ms
				// since the last access.
				if(new Date().getTime()-date.getTime()>ParamsPool.timeOut*60*1000)
				{
					list.add(key);
				}
			}
			for(int i=0;i<list.size();i++)
			{
				ParamsPool.remove((String)list.get(i));
			}
		}
	}

}
