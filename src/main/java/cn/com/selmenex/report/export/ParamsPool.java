/*
 * Keeps parameter strings in a static table under six-digit ids, with a parallel table of times
 * that a cleaner thread uses for expiry. get refreshes an entry's time, so entries that are still
 * being read stay alive.
 */
package cn.com.selmenex.report.export;

import java.util.Date;
import java.util.Hashtable;

public class ParamsPool
{

	static Hashtable values = new Hashtable(); //存放参数

	static Hashtable times = new Hashtable(); //和values相对应，存放时间

	public static int timeOut = 120; //分钟为单位，超过时间和内存不足时，记录会被清除！

	private ParamsPool()
	{
	}

	private static int idCounter = 100000;

	public synchronized static String createParamsId()
	{
		idCounter++;
		// Once the counter passes 999999 it restarts at 100000, so every id stays six digits long.
		if (idCounter > 999999)
			idCounter = 100000;
		return String.valueOf(idCounter);
	}

	public static String get(String id)
	{
	    times.put(id, new Date());
		return (String) values.get(id);		
	}

	public static String put(String params)
	{
		return put(createParamsId(), params);
	}

	public static String put(String id, String params)
	{
		values.put(id, params);
		times.put(id, new Date());
		return id;
	}

	public static void remove(String id)
	{
		values.remove(id);
		times.remove(id);
	}

}
