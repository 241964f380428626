/*
 * Reads a whole file into a byte array by copying 1024-byte chunks into a growing buffer; the
 * stream is closed in finally, and open or read errors reach the caller.
 */
package cn.com.selmenex.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class FileTools {

	/**
	 * 文件转字节数组
	 * @param filepath
	 * @return
	 * @throws Exception
	 */
	public static byte[] toByte(String filepath) throws Exception
	{
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(filepath));
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] temp = new byte[1024];
		int size = 0;
		try
		{
			while ((size = is.read(temp)) != -1)
			{
				out.write(temp, 0, size);
			}
			is.close();
		}
		catch(Exception e)
		{throw e;}
		finally{try{is.close();}catch(Exception e){}}
		return out.toByteArray();
	}
}
