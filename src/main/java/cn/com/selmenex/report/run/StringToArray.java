/*
 * Keeps an ordered list of sections, without duplicates unless asked, built from a delimited
 * string or an array and joined back into a delimited string. String input is split with ArgToken,
 * and each token has escapes and quotes removed. Strings rejected by Tools.isValidString are
 * dropped.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.Tools;

import java.util.Vector;

public class StringToArray {
	public static final short POS_UP = 1;

	public static final short POS_DOWN = 2;

	public static final short POS_TOP = 3;

	public static final short POS_BOTTOM = 4;

	/**
	 * Public and returned as-is by toVector, so outside changes bypass the duplicate and validity
	 * checks.
	 */
	public Vector sections;

	private boolean allowDuplicates = false;

	public StringToArray() {
		this(false);
	}

	public StringToArray(String spoolStr) {
		this(spoolStr, false);
	}

	public StringToArray(String spoolStr, boolean allowDuplicates) {
		this(allowDuplicates);
		if (spoolStr == null)
			return;
		unionSection(spoolStr);
	}

	public StringToArray(boolean allowDuplicates) {
		sections = new Vector();
		this.allowDuplicates = allowDuplicates;
	}

	public StringToArray(Object[] sections) {
		this(sections, false);
	}

	/**
	 * String elements go through addSection and its validity check; other objects are added
	 * directly, compared with equals for duplicates unless duplicates are allowed.
	 */
	public StringToArray(Object[] sections, boolean allowDuplicates) {
		this(allowDuplicates);
		if (sections == null)
			return;

		for (int i = 0; i < sections.length; i++) {
			if (sections[i] instanceof String)
				addSection((String) sections[i]);
			else if (allowDuplicates || !this.sections.contains(sections[i]))
				this.sections.add(sections[i]);
		}
	}

	public void addSection(String section) {
		if (!Tools.isValidString(section))
			return;
		if (!allowDuplicates)
			if (sections.contains(section))
				return;
		sections.add(section);
	}

	public String toString() {
		return toString(',');
	}

	/**
	 * Writes sep before every element, then drops the first character; e.g. a and b give ",a,b"
	 * and then "a,b". An empty list yields an empty string.
	 */
	public String toString(char sep) {
		StringBuffer ret = new StringBuffer(1024);
		for (int i = 0; i < sections.size(); i++) {
			ret.append(sep);
			ret.append((Object) sections.get(i));
		}
		if (ret.length() == 0)
			return "";
		else
			return ret.substring(1);
	}

	public Vector toVector() {
		return sections;
	}

	public void unionSection(String spoolStr) {
		unionSection(spoolStr, ',');
	}

	/**
	 * A null string adds nothing.
	 */
	public void unionSection(String spoolStr, char delim) {
		if (spoolStr == null)
			return;

		ArgToken tokens = new ArgToken(spoolStr, delim);
		while (tokens.hasMoreTokens())
			addSection(Escape.removeEscAndQuote(tokens.nextToken()));
	}

}
