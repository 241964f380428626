/*
 * Keeps an ordered list of Arg descriptions parsed from a semicolon-separated string, stored in a
 * growable array whose first count slots are in use. Descriptions without a non-blank en or tp are
 * dropped, so count can be smaller than the number of tokens.
 */
package cn.com.selmenex.util;

/**
 * 用于存放参数列表.<br>
 * 构造字符串由分号分隔的多个参数说明组成，每个参数说明的格式见<code>Arg</code>；<br>
 * 没有en或tp的参数说明被忽略.
 */
public class Args {
    /**
     * 参数项(属性)的集合
     */
    Arg[] items = new Arg[8];
    /**
     * 参数项(属性)的个数
     */
    int count = 0;

    /**
     * 构造参数列表
     */
    public Args() {
        count = 0;
    }

    /**
     * 使用参数描述字符串做构造函数的参数
     * 每个参数说明间用分号分隔，参数说明的格式见<code>Arg</code>.
     * @param paramStr 参数列表
     */
    public Args(String paramStr) {
        int n = 0;
        Arg param;
        // paramStr must not be null, since it is trimmed before splitting; semicolons inside
        // quotes or brackets do not split it because ArgToken scans them.
        ArgToken st = new ArgToken(paramStr.trim(), ';');

        while (st.hasNext()) { // 多个参数项以分号分隔
            param = new Arg(st.next());

            if (hasText(param.enName) && hasText(param.type)) {
                // Capacity is ensured before storing and before count grows, since ensureCapacity
                // copies only the first count items.
                ensureCapacity(n + 1);
                items[n] = param;
                n++;
                count++;
            }
        }
    }

    /**
     * 保证数组能容纳指定个数的参数
     * @param newLength int
     */
    void ensureCapacity(int newLength) {
        if (newLength <= items.length) {
            return;
        }
        Arg[] newItems = items;
        // Grows to the requested length plus 8 spare slots; needing 9 slots when there are 8 gives
        // an array of 17.
        items = new Arg[newLength + 8];
        if (newItems != null) {
            System.arraycopy(newItems, 0, items, 0, count);
        }
    }

    /**
     * 检查一个字符串是否全部由空格组成
     * @param str 要检查的字符串(可为空)
     * @return 是否有字符(非空格,可以是换行，制表符等)
     */
    private boolean hasText(String str) {
        if (str == null) {
            return false;
        }
        int len = str.length();
        for (int i = 0; i < len; i++) {
            // Character.isWhitespace also covers tabs and line breaks, so a string made only of
            // those counts as having no text.
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回第index个参数.
     *
     * @param index int
     *               从0开始，到参数个数-1
     * @return 第index个参数
     */
    public Arg get(int index) {
        if (index <0 || index >= count)
            throw new ArrayIndexOutOfBoundsException(
                "index" + index + " out of arguments' number");

        return items[index];
    }

    /**
     * 得到所有参数的名称.
     *
     * @return 所有参数的名称的字符串数组
     */
    public String[] getArgumentNames() {
        String[] names = new String[count];

        for (int i = 0; i < count; i++)
            names[i] = items[i].enName;

        return names;
    }

    /**
     * 返回参数个数.
     *
     * @return 参数个数
     */
    public int size() {
        return count;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128 * count);
        for (int i = 0; i < count; i++) {
            if (items[i] != null) {
                // Each description is followed by ';', so the result ends with one; parsing it
                // again yields an empty final token, which the constructor drops.
                sb.append(items[i].toString()).append(';');
            }
        }
        return sb.toString();
    }
}
