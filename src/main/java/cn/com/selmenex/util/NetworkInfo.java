/*
 * Finds the hardware address of the first network interface that is neither loopback nor virtual,
 * in the order NetworkInterface enumerates them. It formats that address as two-digit uppercase
 * hex bytes joined by '-'.
 */
package cn.com.selmenex.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 本机网络信息.
 */
public class NetworkInfo
{
	private NetworkInfo()
	{
	}

	/**
	 * 返回本机第一块非回环网卡的MAC地址，形如00-1A-2B-3C-4D-5E（大写十六进制，以'-'分隔）.
	 *
	 * @throws SocketException 没有带硬件地址的网卡时
	 */
	public static String getMacAddress() throws SocketException
	{
		Enumeration e = NetworkInterface.getNetworkInterfaces();
		// A null enumeration is treated like an empty one, so it also ends in the exception below.
		while (e != null && e.hasMoreElements())
		{
			NetworkInterface ni = (NetworkInterface) e.nextElement();
			if (ni.isLoopback() || ni.isVirtual())
				continue;
			byte[] mac = ni.getHardwareAddress();
			if (mac == null || mac.length == 0)
				continue;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mac.length; i++)
			{
				if (i > 0)
					sb.append('-');
				// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as FF.
				sb.append(String.format("%02X", mac[i] & 0xff));
			}
			return sb.toString();
		}
		throw new SocketException("没有找到网卡的MAC地址");
	}
}
