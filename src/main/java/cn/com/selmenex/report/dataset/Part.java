/*
 * Holds a UnitSet built from the given name and returns named entries with escapes and quotes
 * removed.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.UnitSet;

public class Part  {
	public Part() {
        this("");
    }

    public Part(String name) {
        ss = new UnitSet(name);
    }

    public String get(String name) {
        return Escape.removeEscAndQuote(ss.get(name));
    }

    public UnitSet ss = new UnitSet();

}
