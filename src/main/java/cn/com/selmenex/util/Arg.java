/*
 * Holds one parameter description as six public strings: English name, Chinese title, type, width,
 * format and value. The string constructor splits its input on top-level commas with ArgToken,
 * recognises each item by its key prefix and strips escapes and quotes from en, ch, fmt and val
 * through Escape. toString writes the same six keys back in a fixed order, adding escapes and
 * quotes to those same four fields, so its output follows the format the string constructor reads.
 */
package cn.com.selmenex.util;

/**
 * 用于存放一个参数的描述.
 * 可以用下列格式的字符串作构造函数的参数：<br>
 * en=名称, ch=名称, tp=类型, w=宽度, fmt=格式, val=值<br>
 * 各项间用逗号分隔，空格保留；如果项的内容中要使用逗号、引号或括号，必须用引号括起来，括号中还可以嵌套括号；
 * 对括号内的引号不作限制，可以是单引号或双引号，但要匹配；括号内的逗号不用引号也可以包含，直到遇点括号为止；
 * 对括号外的引号，必须要用双引号括起来。<br>
 *
 * 也可直接用名称(en)、中文名称(ch)、类型(tp)、宽度(w)和格式(fmt)及常量值(val)构造。<br>
 * <p>
 */

public class Arg
{
    /**
     * 参数的英文名称
     */
    public String   enName;
   /**
     * 参数的中文标题
     */
    public String   chName;
    /**
     * 参数的类型
     */
    public String   type;
    /**
     * 参数的显示宽度
     */
    public String   width;
    /**
     * 参数的显示格式
     */
    public String   fmt;
    /**
     * 参数值
     */
    public String value;

    /**
     * 构造空的参数说明
     */
    public Arg()
    {
    }

    /**
     * 使用字符串做构造函数的参数的参数说明<br>
     * <code>en=名称, ch=名称, tp=类型, w=宽度, fmt=格式, val=值</code><br>
     * 各项间用逗号分隔，空格保留；如果项的内容中要使用逗号、引号或括号，必须用引号括起来，括号中还可以嵌套括号；
     * 对括号内的引号不作限制，可以是单引号或双引号，但要匹配；括号内的逗号不用引号也可以包含，直到遇点括号为止；
     * 对括号外的引号，必须要用双引号括起来。<br>
     *
     * @param argStr 用逗号分隔的参数说明字符串
     */
    public Arg(String argStr)
    {
        // The two-argument ArgToken scans quotes and all three bracket kinds, so a comma inside
        // quotes or brackets stays within one item.
        ArgToken st = new ArgToken(argStr, ',');
        String str;

        while (st.hasNext())
        {
            str = st.next();
            // Items are matched by prefix and are not trimmed: a key preceded by a space matches
            // no branch and is skipped, unknown keys are ignored, and a key given twice keeps its
            // last value. For example "en=id,tp=整数" sets enName from "id" and type to "整数".
            if (str.startsWith("en="))
            {
                enName = Escape.removeEscAndQuote(str.substring(3));
            }
            else if (str.startsWith("ch="))
            {
                chName = Escape.removeEscAndQuote(str.substring(3));
            }
            else if (str.startsWith("tp="))
            {
                // Type and width are stored as written, without unescaping, which matches toString
                // writing them back raw.
                type = str.substring(3);
            }
            else if (str.startsWith("w="))
            {
                width = str.substring(2);
            }
            else if (str.startsWith("fmt="))
            {
                fmt = Escape.removeEscAndQuote(str.substring(4));
            }
            else if (str.startsWith("val="))
            {
                value = Escape.removeEscAndQuote(str.substring(4));
            }
        }
    }

    /**
     * 指定参数的名称(英文)、名称(中文)、类型、宽度和格式（如时间类型的格式、实数类型的小数点位数等）构造参数说明，
     * 并初始化参数值为空.
     *
     * @param enName 参数名称(英文)
     * @param chName 参数名称(中文)
     * @param type   参数类型
     * @param width  参数显示宽度
     * @param fmt    参数显示格式
     */
    public Arg(String enName, String chName, String type, String width,
               String fmt)
    {
        this.enName = enName;
        this.chName = chName;
        this.type = type;
        this.width = width;
        this.fmt = fmt;
        this.value = null;
    }

    /**
     * 指定参数的名称(英文)、名称(中文)、类型、宽度和格式（如时间类型的格式、实数类型的小数点位数等）构造参数说明，
     * 并设置参数值.
     *
     * @param enName 参数名称(英文)
     * @param chName 参数名称(中文)
     * @param type   参数类型
     * @param width  参数显示宽度
     * @param fmt    参数显示格式
     * @param value  参数值
     */
    public Arg(String enName, String chName, String type, String width,
               String fmt, String value)
    {
        this.enName = enName;
        this.chName = chName;
        this.type = type;
        this.width = width;
        this.fmt = fmt;
        this.value = value;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(128);

        // Every key is always written, even for a null field, which leaves nothing after its '=';
        // no comma follows the final val item.
        sb.append("en=");
        if (enName != null)
        {
            sb.append(Escape.addEscAndQuote(enName));
        }

        sb.append(",");

        sb.append("ch=");
        if (chName != null)
        {
            sb.append(Escape.addEscAndQuote(chName));
        }

        sb.append(",");

        sb.append("tp=");
        if (type != null)
        {
            sb.append(type);
        }

        sb.append(",");

        sb.append("w=");
        if (width != null)
        {
            sb.append(width);
        }

        sb.append(",");

        sb.append("fmt=");
        if (fmt != null)
        {
            sb.append(Escape.addEscAndQuote(fmt));
        }

        sb.append(",");

        sb.append("val=");
        if (value != null)
        {
            sb.append(Escape.addEscAndQuote(value));
        }

        return sb.toString();
    }
}
