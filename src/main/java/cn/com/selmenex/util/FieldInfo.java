/*
 * Holds one field's name, types, size and decimal size, default zero.
 */
package cn.com.selmenex.util;

/**
 * 字段信息类
 */
public class FieldInfo {
	public String name;
	public String type;
	public String realType;
	public int size;
	public int decsize = 0;
}
