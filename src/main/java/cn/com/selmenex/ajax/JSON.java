/*
 * Builds JSON object text by appending to a buffer that starts with '{'. Each add method writes a
 * quoted name, a colon, the value and a trailing comma. commit removes the last comma and closes
 * the brace, so it must be called once, after all adds and before toString is used as finished
 * JSON. Nested objects and array items take JSON instances that have already been committed.
 */
package cn.com.selmenex.ajax;

import java.util.ArrayList;

public class JSON {

    private StringBuffer buffer;

    public JSON() {
        buffer = new StringBuffer();
        buffer.append("{");
    }

    /**
     * Joins each element's toString with commas, e.g. two committed objects give [{...},{...}]; an
     * empty list gives [].
     */
    public void addArray(String name, ArrayList list) {
        int size = list.size();
        buffer.append("\"" + name + "\"" + ":");
        buffer.append("[");
        for (int i = 0; i < size - 1; i++) {
            buffer.append(list.get(i).toString());
            buffer.append(",");
        }
        if (size > 0) {
            buffer.append(list.get(size - 1).toString());
        }
        buffer.append("]");
        buffer.append(",");
    }

    public void addAttribute(String name, String value) {
        addAttribute(name, value, false);
    }

    /**
     * With escape the value goes through stringToJson, which adds its own quotes; without it the
     * value is quoted unchanged.
     */
    public void addAttribute(String name, String value, boolean escape) {
        if (escape) {
            value = stringToJson(value);
        }
        buffer.append("\"" + name + "\"" + ":");
        buffer.append((escape ? value : "\"" + value + "\"") + ",");
    }

    public void addObject(String name, JSON json) {
        buffer.append("\"" + name + "\"" + ":");
        buffer.append(json.toString());
        buffer.append(",");
    }

    /**
     * Removes the last comma in the buffer, the one after the final add; an object with no adds
     * has none and becomes {}.
     */
    public void commit() {
        int lastIndex = -1;
        lastIndex = buffer.toString().lastIndexOf(",");
        if (lastIndex >= 0) {
            buffer.deleteCharAt(lastIndex);
        }
        buffer.append("}");
    }
    
    /**
     * Uses the message, or the exception's toString when the message is null, as errInfo; e.g.
     * message 'x' gives {"errInfo":"x"}.
     */
    public static String errInfoToJson(Exception ex){
    	return errInfoToJson(ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
    public static String errInfoToJson(String msg){
    	JSON json=new JSON();
    	json.addAttribute("errInfo", msg, true);
    	json.commit();
    	return json.toString();
    }

    public static void main(String[] argv) {
        JSON jsonObj = new JSON();
        jsonObj.addAttribute("name", "xie");
        jsonObj.addAttribute("age", "23");
        ArrayList list=new ArrayList();
        JSON tJson=new JSON();
        tJson.addAttribute("name","zhangsan");
        tJson.addAttribute("age","24");
        tJson.commit();
        list.add(tJson);
        JSON tJson2=new JSON();
        tJson2.addAttribute("name","lisi");
        tJson2.addAttribute("age","25");
        tJson2.commit();
        list.add(tJson2);
        jsonObj.addArray("students",list);
        
        JSON sonObj=new JSON();
        sonObj.addAttribute("name","hongli");
        sonObj.addAttribute("age","23");
        sonObj.commit();
        jsonObj.addObject("hongli",sonObj);

        ArrayList list2=new ArrayList();
        JSON tJson3=new JSON();
        tJson3.addAttribute("name","zhangsan");
        tJson3.addAttribute("age","24");
        tJson3.commit();
        list2.add(tJson3);
        JSON tJson4=new JSON();
        tJson4.addAttribute("name","lisi");
        tJson4.addAttribute("age","25");
        tJson4.commit();
        list2.add(tJson4);
        jsonObj.addArray("students2",list2);
        jsonObj.commit();
        System.out.println(jsonObj.toString());
    }
    
    public void reSetJson(){
        this.buffer = null;
    }

	/**
	 * Quotes the text and escapes quote, backslash, slash, backspace, form feed, newline, carriage
	 * return and tab; e.g. a/b becomes "a\/b". Other characters are copied as they are.
	 */
	public static String stringToJson(String text) {
		StringBuffer out=new StringBuffer(text.length()+20);
		out.append('"');
		for(int i=0;i<text.length();i++){
			char c=text.charAt(i);
			switch(c){
			case '\"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '/':
				out.append("\\/");
				break;
			case '\b':
				out.append("\\b");
				break;
			case '\f':
				out.append("\\f");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default: 
				out.append(c);
			}
		}
		out.append('"');
		return out.toString();
	}
    
    
    /**
     * Returns the buffer as it stands, so before commit the text is unfinished.
     */
    public String toString() {
        String sRet = null;
        sRet = buffer.toString();
        return sRet;
    }
}
