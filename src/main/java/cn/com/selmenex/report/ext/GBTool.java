/*
 * fcTrans returns its input unchanged; fcTransGB re-reads a string's ISO-8859-1 bytes as UTF-8 and
 * returns an empty string if that fails.
 */
package cn.com.selmenex.report.ext;

/**
 * <p>Title: 读表单设置文件（gb unicode utf）</p>
 */

public class GBTool {
    public static String fcTrans(String str) {
        return str;
    }
    public static String fcTransGB(String str) {
        String strReturn = "";
        try {
            byte [] preenc = str.getBytes("8859_1");
            strReturn = new String(preenc,"UTF-8");
           } catch (Exception ex) {
            ;
        }
        return strReturn;
    }

     public static String resEncode = "text/html;charset=UTF-8";

    public GBTool() {
    }
}
