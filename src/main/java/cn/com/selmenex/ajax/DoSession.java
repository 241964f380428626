/*
 * Reads and writes HTTP session attributes named in the request's query string. getSession answers
 * each name except key with name=value pairs joined by &, using an empty value for unset
 * attributes. setSession stores each pair as a string attribute, skipping key and the login names.
 * Both need req set first and create a session if none exists.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.util.StringTools;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DoSession {
	
	public HttpServletRequest req = null;

	/** The attributes that the login stores (EformRole.loginAfter): setSession leaves them as they are. */
	private static final List LOGIN_NAMES = Arrays.asList(new String[] {"eformPubValue", "userid", "username", "grantorid"});
	
	public String getSession() {
		String cmdStr = new String(this.req.getQueryString());
		String key = null;
		String value = "";

		String sRet = "";
		String[] pairs = StringTools.split(cmdStr, "&");
		HttpSession session = req.getSession(true);
		for (int i = 0; i < pairs.length; i++) {
			String pname = "";
			// A pair without '=' is taken whole as the name, so 'a&b=1' asks for attributes a and
			// b.
			if (pairs[i].indexOf("=") >= 0) {
				pname = pairs[i].substring(0, pairs[i].indexOf("="));
			} else {
				pname = pairs[i];
			}
			if (pname.equals("key")) continue;
			value = "";
			if(session.getAttribute(pname)!=null){
			   value = session.getAttribute(pname).toString();
			}
			sRet = sRet + pname + "=" + value + "&";
		}
		// Drops the trailing '&', e.g. 'a=1&b=&' becomes 'a=1&b='.
		if (!sRet.equals("")) {
			sRet = sRet.substring(0, sRet.length() - 1);
		}

		return sRet;
	}
    
	public String setSession() {
		String cmdStr = new String(this.req.getQueryString());
		String key = null;
		String value = null;

		String[] pairs = StringTools.split(cmdStr, "&");
		HttpSession session = req.getSession(true);
		for (int i = 0; i < pairs.length; i++) {
			String pname = "";
			value = "";
			String[] vPairs = StringTools.split(pairs[i],"=");
			pname = vPairs.length > 0 ? vPairs[0] : "";
			// When the split gives only a name, the attribute is set to the empty string.
			value = vPairs.length > 1 ? vPairs[1] : "";
			if (pname.equals("key") || LOGIN_NAMES.contains(pname)) continue;
			session.setAttribute(pname,value);
		}

		return "";
	}

}
