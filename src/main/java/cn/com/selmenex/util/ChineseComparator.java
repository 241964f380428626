/*
 * Supplies one shared Comparator for sorting strings, built lazily on the first getInstance call
 * as a RuleBasedCollator from collation rules read out of the UTF-8 resource chinese.txt. main
 * sorts a few sample strings with it and prints them.
 */
package cn.com.selmenex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.RuleBasedCollator;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 提供具有汉字检索功能的字符串相比较接口的实现类.
 * <p>
 * 使用<code>java.text.RuleBasedCollator</code>类实现字符串比较功能。
 * <p>
 * 所使用的规则存放在资源文件<code>cn/com/selmenex/util/chinese.txt</code>中(用UTF-8字符集保存).
 * <p>
 * 是一个典型的单体模式类.
 */

public class ChineseComparator
{
    /**
     * 唯一的实例
     */
    static Comparator collator=null;

    static int chunkSize = 8096;

    /**
     * 返回ChineseComparator唯一的实例.
     *
     * @return Comparator 一个实现了 Comparator 接口的类的实例
     */
    public static Comparator getInstance(){
        // 第一次使用时，先读出、转化根据字符集文件
        if (collator==null){
            StringBuffer sb = new StringBuffer(102400);
            char[] buf=new char[chunkSize];
            // n starts at chunkSize only so the read loop is entered; read returns -1 at end of
            // stream, which ends it.
            int n=chunkSize;


            InputStreamReader reader = null;

            // The Class object is looked up by name once and cached in chineseComparatorClass to
            // reach its class loader.
            ClassLoader cl =(chineseComparatorClass!=null?chineseComparatorClass:(chineseComparatorClass = classForName("cn.com.selmenex.util.ChineseComparator"))).getClassLoader();

            try{

                InputStream is = cl.getResourceAsStream("cn/com/selmenex/util/chinese.txt");
                if(is==null)
                    throw new RuntimeException("未发现资源文件cn/com/selmenex/util/chinese.txt");
                reader = new InputStreamReader(is, "UTF-8");
                while(n>=0){
                    n = reader.read(buf, 0, chunkSize);
                    if (n<0)
                        break;
                    sb.append(buf, 0, n);
                }

                // RuleBasedCollator throws ParseException on malformed rules; that, a missing
                // resource and read errors are all wrapped in ReportError while collator stays
                // null, so the next call tries again.
                collator = new RuleBasedCollator(sb.toString());
            }catch(Exception e){
                throw new ReportError("装载资源文件cn/com/selmenex/util/chinese.txt时出错", e);
            }finally{
                if (reader!=null){
                    try{
                        reader.close();
                    }catch(IOException e){
                    }
                }
            }

        }
        return collator;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class chineseComparatorClass;


    public static void main(String arg[]){
        String[] x = new String[9];
        x[0] = "北   京";
        x[1] = "上海";
        x[2] = "广州";
        x[3] = "abc";
        x[4] = "北 京";
        x[5] = "bd";
        x[6] = "ABC";
        x[7] = "AB C";
        x[8] = "BD";

        Arrays.sort(x, cn.com.selmenex.util.ChineseComparator.getInstance());

        for (int i=0; i<x.length; i++){
            System.out.println(x[i]);
        }
    }
}
