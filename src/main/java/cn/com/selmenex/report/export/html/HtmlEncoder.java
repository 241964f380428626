package cn.com.selmenex.report.export.html;

/**
 * 用于Html编码
 *
 */
public class HtmlEncoder {
	/**
	 * Null is returned as null. Spaces become &nbsp; so that runs of spaces survive in HTML.
	 */
	public static String encode(String s){
		if(s==null) return null;
		
		int len=s.length();
		StringBuffer buf=new StringBuffer(len+50);
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			switch(c){
			case '"':
				buf.append("&quot;");
				break;
			case ' ':
				buf.append("&nbsp;");
				break;
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '\r':
				// A CR LF pair yields one <br>, not two. A lone CR also yields one.
				if(i+1<len&&s.charAt(i+1)=='\n'){
					buf.append("<br>");
					i++;
				}else{
					buf.append("<br>");
				}
				break;
			case '\n':
				buf.append("<br>");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}
}
