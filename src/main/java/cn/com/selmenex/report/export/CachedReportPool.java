/*
 * Stores reports under counter keys as soft references, so the garbage collector may drop them
 * under memory pressure, and records each insertion time in a parallel table that the cleaner
 * thread reads. get returns null for an unknown key or a cleared reference.
 */
package cn.com.selmenex.report.export;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CachedReportPool
{
	static Map reports=Collections.synchronizedMap(new HashMap());//存放报表CachedReport对象
	
	static Hashtable dates=new Hashtable();//和reports相对应，存放时间
	public static int timeOut=30; //分钟为单位，超过时间和内存不足时，记录会被清除！
	
	private CachedReportPool()
	{		
	}
	
	private static int keyCounter=0;
	public synchronized static String createKey()
	{
		keyCounter++;
		// Keys cycle through 1 to 100000; after wrapping, put overwrites any entry still held
		// under a reused key.
		if(keyCounter>100000) keyCounter=1;
		return String.valueOf(keyCounter);
	}
	
	public static Object get(String key)
	{
		SoftReference sr=(SoftReference)reports.get(key);
		if(sr==null) return null;
		CachedReport cr=(CachedReport)sr.get();
		if(cr==null) return null;
		return (Object)cr.getReport();
	}
	
	public static String getFileName(String key)
	{
		return "";
	}
	
	
	public static String put(Object report)
	{
		String key=createKey();
		reports.put(key,new SoftReference(new CachedReport(report,getFileName(key))));
		dates.put(key,new Date());
		return key;
	}
	
	public static void remove(String id)
	{
		reports.remove(id);
		dates.remove(id);
	}
	
}
