/*
 * Caches image bytes process-wide under string keys from createKey. The bytes are held by soft
 * references, so memory pressure may clear them, and get then returns null as for an unknown key.
 */
package cn.com.selmenex.report.export.html;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * 以软引用按键缓存图片数据的池。
 */
public class ImagePool {
	private static Hashtable cache=new Hashtable();
	private static int keyCounter=1;
	
	private ImagePool(){}
	
	public static synchronized String createKey(){
		keyCounter++;
		//计数超过131072后从1重新开始
		if(keyCounter>1024*128) keyCounter=1;
		return String.valueOf(keyCounter);
	}
	
	public static byte[] get(String key){
		SoftReference obj=(SoftReference)cache.get(key);
		if(obj==null) return null;
		
		return (byte[])obj.get();
	}
	
	public static void put(String key,byte[] image){
		cache.put(key,new SoftReference(image));
	}
	
	public static void remove(String key){
		cache.remove(key);
	}
}
