/*
 * Holds one field's name, column number, key flag, types, upload path and attachment flag.
 */
package cn.com.selmenex.ajax;

/**
 * 字段信息
 */
public class SaveFieldInfo {
	public String name;//字段名称
	public int colNo;//字段序号
	public boolean isKey = false;//是否主键
	public String type;
	public String realType;
	public String uploadPath;
	public boolean isAttach = false;
}
