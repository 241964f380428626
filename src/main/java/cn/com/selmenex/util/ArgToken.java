/*
 * Splits a string into tokens at a single delimiter character, skipping over backslash escapes,
 * quoted sections and, when enabled, bracketed sections, so that delimiters inside them do not end
 * a token. The cursor pos advances on each next call, and hasNext compares it with lastIndex.
 * countTokens runs the same scan in a counting mode that builds no substrings and then restores
 * pos. Quote and bracket matching is delegated to ExpString.
 */
package cn.com.selmenex.util;

import java.util.Enumeration;

/**
 * 把字符串按指定的间隔符分成几个连续的字符串，可用于分析参数列表.<br>
 * <p>
 * 可以设置是否扫描括号。如果扫描括号，则括号内的间隔符不形成token，
 * 直到出现匹配的括号为止。<br>
 * <p>
 * 用法与<code>java.util.StringTokenizer</code>相似。
 */

public final class ArgToken implements Enumeration{
    /**
     * 参数的间隔符(默认为逗号)
     */
    private char delimiter=',';
    /**
     * 要扫描的字符串
     */
    private String str;
    /**
     * 下一个要扫描的字符的位置
     */
    private int pos;
    /**
     * 字符串的长度，字符串为空时为-1
     */
    private int lastIndex;
    /**
     * 当前的操作是否只计数
     */
    private boolean counting;
    /**
     * 是否扫描圆括号
     */
    private boolean scanParens=false;
    /**
     * 是否扫描方括号
     */
    private boolean scanBrackets=false;
    /**
     * 是否扫描大括号
     */
    private boolean scanBraces=false;




    /**
     * 构造一个字符串分析着
     * @param sourceText String 要扫描的字符串
     * @param delimiter char 字符串的间隔符
     */
    public ArgToken(String sourceText, char delimiter){
        // Passing false for all three ignore flags means parentheses, square brackets and braces
        // are all scanned.
        this(sourceText, delimiter, false, false, false);
    }

    /**
     * 扫描的字符串按指定的分隔符分隔
     * @param sourceText String
     * @param delimiter char
     * @param ignoreParens boolean
     * @param ignoreBrackets boolean
     * @param ignoreBraces boolean
     */
    public ArgToken(String sourceText, char delimiter, boolean ignoreParens, boolean ignoreBrackets, boolean ignoreBraces){
        str=sourceText;
        this.delimiter=delimiter;
        scanParens=!ignoreParens;
        scanBrackets=!ignoreBrackets;
        scanBraces=!ignoreBraces;

        // Setting lastIndex to -1 for a null or empty string makes hasNext false from the start;
        // otherwise it equals the length, so a final pass at pos == length is still allowed.
        lastIndex = (str==null || str.length()==0?-1:str.length());
    }


    /**
     * 返回由此字符串中间隔符分隔的记录的个数.
     *
     * @return 记录的个数(一个参数列表里有多少参数)
     */
    public int countTokens(){
        int oldPos=pos;
        // In counting mode next returns null instead of a substring; pos and the flag are restored
        // afterwards, so counting does not consume tokens.
        counting=true;
        int count=0;
        while (pos<=lastIndex){
            next();
            count++;
        }
        pos=oldPos;
        counting=false;
        return count  ;
    }
    /**
    * 测试此字符记录是否还存在.
    *
    * @return true 如果还有记录(亦即为逗号), 否则 false.
    */
    public boolean hasMoreElements(){
        return hasNext();
    }

    /**
     * 测试此字符记录是否还存在.
     *
     * @see #hasMoreElements hasMoreElements
     * @return true 如果还有参数(亦即为逗号), 否则 false
     */
    public boolean hasMoreTokens(){
        return hasNext();
    }

    /**
     * 测试此字符记录是否还存在.
     *
     * @see #hasMoreElements hasMoreElements
     * @return true 如果还有参数(亦即为逗号), 否则 false
     */
    public boolean hasNext(){
        return pos<=lastIndex;
    }

    /**
     * 返回逗号分隔的下一个记录， 从记录开始到下一个逗号的字符(逗号不包括)返回.
     *
     * @see #hasMoreElements hasMoreElements
     * @return 下一个参数, 字符串
     */
    public String next(){
        if (str==null || pos>lastIndex)
            return null;

        int i=pos;
        loop :while (pos<=lastIndex){
            // 已至字符串结尾
            if (pos==lastIndex){
                // At the end pos moves past lastIndex so hasNext turns false. If the string ends
                // with the delimiter, this extra pass returns an empty final token; "a," yields
                // "a" and then "".
                pos++;

                // 最后一个是delimiter，返回空字符串
                if (lastIndex >1 && str.charAt(lastIndex-1)==delimiter){
                    return counting?null:"";
                }else
                    break loop;
            }


            char c=str.charAt(pos);
            int j;

            switch (c){
                case '\\':
                    // 标识符转义
                    pos++;
                    pos++;
                    break;

                // 引号之后的字符不算
                case '"':
                case '\'':
                    // Scanning resumes just after the index ExpString returns; a negative result
                    // makes the whole rest of the string, from the token start, the last token.
                    j=ExpString.scanQuotation(str, pos);
                    if (j<0){
                        pos=lastIndex+1;

                        return counting?null:str.substring(i);
                    }
                    pos=j+1;
                    break;

                // 括号内包括括号的字符不算
                case '(':
                    if (this.scanParens){
                        j=ExpString.scanParenthesis(str, pos);
                        if (j<0){
                            pos=lastIndex+1;

                            return counting?null:str.substring(i);
                        }
                        pos=j+1;
                    }else{
                        // With this bracket kind not scanned the character is ordinary, and it
                        // still ends the token if it is the delimiter.
                        pos++;
                        if (c==delimiter)
                            break loop;
                    }
                    break;

                // 括号内包括括号的字符不算
                case '[':
                    if (this.scanBrackets){
                        j=ExpString.scanBracket(str, pos);
                        if (j<0){
                            pos=lastIndex+1;

                            return counting?null:str.substring(i);
                        }
                        pos=j+1;
                    }else{
                        pos++;
                        if (c==delimiter)
                            break loop;
                    }
                    break;

                // 括号内包括括号的字符不算
                case '{':
                    if (this.scanBraces){
                        j=ExpString.scanBrace(str, pos);
                        if (j<0){
                            pos=lastIndex+1;

                            return counting?null:str.substring(i);
                        }
                        pos=j+1;
                    }else{
                        pos++;
                        if (c==delimiter)
                            break loop;
                    }
                    break;

                default:
                    pos++;
                    if (c==delimiter)
                        break loop;
            }

        }// end loop
        // pos-1 drops the delimiter just passed. In "a,b" the first call stops with pos 2 and
        // returns substring(0,1), "a"; the second returns "b" through the end-of-string branch.
        return counting?null:str.substring(i, pos-1);   // 返回当前字段，从逗号(如有)后，到下一逗号
    }

    /**
     * 返回逗号分隔的下一个记录， 从记录开始到下一个逗号的字符(逗号不包括)返回.
     *
     * @see #hasMoreElements hasMoreElements
     * @return 下一个参数, 字符串
     */
    public Object nextElement(){
        return next();
    }

    /**
     * 返回逗号分隔的下一个记录， 从记录开始到下一个逗号的字符(逗号不包括)返回.
     *
     * @see #hasMoreElements hasMoreElements
     * @return 下一个参数, 字符串
     */
    public String nextToken(){
        return next();
    }

}
