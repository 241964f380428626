/*
 * Hands out boxed numbers and formatter objects. Integer values 0 to 9999 and Long values 0 to 999
 * come from arrays filled once, and date and number formats are kept per pattern in synchronized
 * maps and returned as clones.
 */
package cn.com.selmenex.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于把数据从一种格式转换成另一种格式的类.<br>
 * 在本类中有大量的静态函数，可以根据需要灵活处理.
 *
 */
public class ConvertData {

    private static Integer[] integerCache;
    private static Long[] longCache;

    private static Map dateFormats;
    private static Map numberFormats;

    static{
        integerCache = new Integer[10000];
        int i=0;
        for (int j=0; j<integerCache.length; j++,i++){
            // Index j holds the value j, since i and j advance together.
            integerCache[j] = new Integer(i);
        }

        longCache = new Long[1000];
        long l=0;
        for (int j=0; j<longCache.length; j++,l++){
            longCache[j] = new Long(l);
        }

        dateFormats = Collections.synchronizedMap(new HashMap());
        dateFormats.put("yyyy-MM-dd", new SimpleDateFormat("yyyy-MM-dd"));
        dateFormats.put("HH:mm:ss", new SimpleDateFormat("HH:mm:ss"));
        dateFormats.put("yyyy-MM-dd hh:mm:ss", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

        numberFormats = Collections.synchronizedMap(new HashMap());
        numberFormats.put("#0.00", new DecimalFormat("#0.00"));
        numberFormats.put("#,##0.00", new DecimalFormat("#,##0.00"));
    }

    public static DateFormat getDateFormat(String pattern){
        DateFormat format = (DateFormat)dateFormats.get(pattern);

        if (format==null){
            format = new SimpleDateFormat(pattern);
            // An unknown pattern is compiled once and cached; an invalid one throws from the
            // constructor and is not stored.
            dateFormats.put(pattern, format);
        }

        // A clone is returned so each caller changes only its own formatter, since
        // SimpleDateFormat keeps parse state and is not thread-safe.
        return (DateFormat)format.clone();
    }

    public static Integer getInteger(int i){
        // Outside 0 to 9999 a new Integer is created, so identity comparison with == holds only
        // for cached values.
        if (i>=0 && i<10000){
            return integerCache[i];
        }

        return new Integer(i);
    }

    public static Long getLong(long l){
        if (l>=0 && l<1000){
            return longCache[(int)l];
        }

        return new Long(l);
    }


    public static NumberFormat getNumberFormat(String pattern){
        NumberFormat format = (NumberFormat)numberFormats.get(pattern);

        if (format==null){
            format = new DecimalFormat(pattern);
            numberFormats.put(pattern, format);
        }

        return (NumberFormat)format.clone();
    }
}
