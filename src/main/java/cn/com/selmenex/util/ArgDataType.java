/*
 * Maps parameter type codes to Chinese type names and converts a value string into a Java object
 * of the coded type. The two private arrays are parallel: the name at each index belongs to the
 * code at the same index. getTypeId, getTypeName and getTotalType all walk them together, so a new
 * type needs an entry in both at the same position.
 */
package cn.com.selmenex.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 根据类型常量返回数据类型
 */

public class ArgDataType
{
    /**
     * 整数
     */
    public static final int INTEGER = 0x11;
    /**
     * 实数
     */
    public static final int DOUBLE = 0x13;
    /**
     * 字符串
     */
    public static final int STRING = 0x06;
    /**
     * 日期
     */
    public static final int DATE = 0x02;
    /**
     * 时间
     */
    public static final int TIME = 0x03;
    /**
     * 日期时间
     */
    public static final int TIMESTAMP = 0x04;
    /**
     * 布尔
     */
    public static final int BOOLEAN = 0x05;
    /**
     * 整数字段数组
     */
    public static final int ARR_INTEGER = 0x0111;
    /**
     * 实数字段数组
     */
    public static final int ARR_DOUBLE = 0x0113;
    /**
     * 字符串字段数组
     */
    public static final int ARR_STRING = 0x0106;
    /**
     * 默认
     */
    public static final int DEFAULT = 0x0009;

    /**
     * Order must match typeNames entry by entry; getTotalType returns this array's length and also
     * bounds the loops over typeNames.
     */
    private static final int[] typeIds = {INTEGER, DOUBLE, STRING, DATE, TIME, TIMESTAMP, BOOLEAN, ARR_INTEGER, ARR_DOUBLE, ARR_STRING, DEFAULT};
    private static final String[] typeNames = {"整数", "实数", "字符串", "日期", "时间", "日期时间", "布尔", "整数组", "实数组", "字符串组", "默认"};

    /**
     * 构造函数.
     */
    public ArgDataType()
    {
    }

    /**
     * 根据数据类型返回相应的对象.
     *
     * @param argType 参数类型：INTEGER, DOUBLE, STRING, DATE, TIME, TIMESTAMP, BOOLEAN, ARR_INTEGER, ARR_DOUBLE, ARR_STRING.
     * @param str     参数值
     * @return 与参数类型对应的数据类型（为DEFAULT或未知类型时返回null)
     */
    public static Object getProperData(int argType, String str)
    {
        Vector v;
        List l;
        Object tmp;

        // Input that Tools.isValidString rejects yields null before the type code is looked at.
        if (!Tools.isValidString(str))
        {
            return null;
        }

        switch (argType)
        {
            // 数值类型
            case INTEGER:
                // Scalar conversions trim first, so INTEGER with " 42 " gives Integer 42; text the
                // valueOf methods cannot parse throws their unchecked exception
                // (NumberFormatException or IllegalArgumentException) to the caller.
                return Integer.valueOf(str.trim());
            case DOUBLE:
                return Double.valueOf(str.trim());
            // 字符串
            case STRING:
                // STRING is returned exactly as given, leading and trailing spaces included.
                return str;
            // 日期时间
            case DATE:
                return Date.valueOf(str.trim());
            case TIME:
                return Time.valueOf(str.trim());
            case TIMESTAMP:
                return Timestamp.valueOf(str.trim());
            case BOOLEAN:
                // Boolean.valueOf never throws: only "true" in any letter case gives TRUE,
                // anything else gives FALSE.
                return Boolean.valueOf(str.trim());

            // 数组
            case ARR_INTEGER:
                // Array types split the value on commas with Tools.getVector and convert each
                // piece without trimming it here; "1,2,3" for ARR_INTEGER becomes a list of the
                // Integers 1, 2 and 3 when getVector returns those three pieces.
                v = Tools.getVector(str, ',');
                l = new ArrayList();
                for (int i = 0; i < v.size(); i++)
                {
                    tmp = Integer.valueOf((String) v.get(i));
                    l.add(tmp);
                }
                return l;
            case ARR_DOUBLE:
                v = Tools.getVector(str, ',');
                l = new ArrayList();
                for (int i = 0; i < v.size(); i++)
                {
                    tmp = Double.valueOf((String) v.get(i));
                    l.add(tmp);
                }
                return l;
            case ARR_STRING:
                v = Tools.getVector(str, ',');
                l = new ArrayList();
                for (int i = 0; i < v.size(); i++)
                {
                    l.add(v.get(i));
                }
                return l;
        }

        // 找不到合适的数据类型
            return null;
    }

    /**
     * 得到数据类型的总数.
     *
     * @return 数据类型的总数
     */
    public static int getTotalType()
    {
        return typeIds.length;
    }

    /**
     * 根据类型名称（如整数)字符串返回响应的类型常数.
     *
     * @param name 类型名称
     * @return 相应的类型常量(如INTEGER)，不区分大小写，找不到时返回-1
     */
    public static int getTypeId(String name)
    {
        for (int i = 0; i < getTotalType(); i++)
        {
            // equalsIgnoreCase only changes the outcome for Latin letters, so the Chinese names
            // match exactly; an unknown or null name ends with -1.
            if (typeNames[i].equalsIgnoreCase(name))
            {
                return typeIds[i];
            }
        }

        return -1;
    }

    /**
     * 得到所有数据类型的常数.
     *
     * @return 数据类型数组
     */
    public static int[] getTypeIds()
    {
        // The internal array itself is returned, so writing into it changes what the lookups see;
        // getTypeNames does the same with the names.
        return typeIds;
    }

    /**
     * 根据类型常数返回类型对应的名称.
     *
     * @param typeId 类型常数（如INTEGER)
     * @return 类型名称,如果类型常数不相符，将返回空字符串""
     */
    public static String getTypeName(int typeId)
    {
        for (int i = 0; i < getTotalType(); i++)
        {
            if (typeId == typeIds[i])
            {
                return typeNames[i];
            }
        }

        return "";
    }

    /**
     * 得到所有数据类型的名称（中文)
     *
     * @return 数据类型名称数组
     */
    public static String[] getTypeNames()
    {
        return typeNames;
    }
}
