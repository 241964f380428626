/*
 * Checks the text utilities by example. Arg and Macros round-trip through toString, and Escape
 * handles unquoting and JavaScript unescape. The tests also cover splitting and replacing in
 * StringTools, quote-aware scanning in ExpString, key=value lists in UnitSet and the
 * case-insensitive StringMap. StringUtils is checked for Chinese numerals, money text and LIKE
 * matching. Each test uses only fresh objects, so the tests share no state.
 */
package cn.com.selmenex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import cn.com.selmenex.report.run.Macros;

/**
 * The text rules the report definitions, arguments and functions rest on.
 */
public class UtilTextTest {

	@Test
	public void escapedAndQuotedTextRoundTrips() {
		String tricky = "a,b;\"c\" 'd' \\e (f=[g]";
		// Every field carries characters that act as separators or quotes elsewhere, and parsing
		// toString must give them back unchanged.
		Arg arg = new Arg("id", tricky, "12", "80", "yyyy-MM-dd", "x\\\"y");
		Arg back = new Arg(arg.toString());
		assertEquals("id", back.enName);
		assertEquals(tricky, back.chName);
		assertEquals("12", back.type);
		assertEquals("x\\\"y", back.value);

		Macros macros = new Macros();
		String value = "a,b;\"c\" 'd' \\e f(x;y)";
		macros.add("m1", "1,2", value);
		// The value ends with a backslash, which must not escape the separator that follows it in
		// toString.
		macros.add("m2", "", "abc\\");
		Macros parsed = new Macros(macros.toString());
		assertEquals(2, parsed.size());
		assertEquals(value, parsed.getValue("m1"));
		assertEquals("abc\\", parsed.getValue("m2"));

		// unquoted, unclosed and null text pass through; single quotes and blanks around work
		assertEquals("c:\\dir", Escape.removeEscAndQuote("c:\\dir"));
		// An opening quote without its close is returned as is.
		assertEquals("\"open", Escape.removeEscAndQuote("\"open"));
		assertNull(Escape.removeEscAndQuote(null));
		// Outer blanks are trimmed, the single quotes are removed, and \' becomes '.
		assertEquals("it's", Escape.removeEscAndQuote("  'it\\'s' "));

		// JavaScript unescape: '+' and a bad escape are kept
		assertEquals("中 a+b%zz%", Escape.unescape("%u4E2D%20a+b%zz%"));
		assertNull(Escape.unescape(null));
	}

	@Test
	public void splitKeepsEmptyTokensAndReplaceTakesAll() {
		// A trailing separator yields a trailing empty token, and a leading or doubled :: yields
		// empty tokens too.
		assertArrayEquals(new String[] { "a", "" }, StringTools.split("a=", "="));
		assertArrayEquals(new String[] { "", "x", "", "y.z" }, StringTools.split("::x::::y.z", "::"));
		// null gives an empty array, not null.
		assertEquals(0, StringTools.split(null, ",").length);
		assertEquals("x-b-x", StringTools.replace("a.b.a", "a", "x").replace('.', '-'));
		// A null replacement removes the match.
		assertEquals("{YY}", StringTools.replace("{YY}{v}", "{v}", null));
		// Ranges expand in either direction, 3-5 to 3,4,5 and 2-1 to 2,1. Commas and semicolons
		// both separate, and the empty piece between ;; adds nothing.
		assertEquals(Arrays.asList(new Integer[] { new Integer(1), new Integer(3), new Integer(4),
				new Integer(5), new Integer(2), new Integer(1) }), StringTools.getNumArea("1, 3-5;;2-1"));
		assertEquals("&lt;a b=&quot;1&quot;&gt;&amp;", StringTools.repXml("<a b=\"1\">&"));
	}

	@Test
	public void expStringSkipsQuotesEscapesAndNesting() {
		String s = "f(a, \")\", g(b), '\\')') + 1";
		// From the open parenthesis at 1, the scan skips the quoted ), the quoted '\')' and the
		// nested g(b), ending at the ) five characters from the end.
		assertEquals(s.length() - 5, ExpString.scanParenthesis(s, 1));
		// The nested {b} and the } inside quotes are skipped, so the match is the last character,
		// at 8.
		assertEquals(8, ExpString.scanBrace("{a{b}\"}\"}", 0));
		// The ] is inside an unclosed quote, so no closing bracket is found.
		assertEquals(-1, ExpString.scanBracket("[a\"]", 0));
		// The escaped quote at 3 is skipped, and the closing one is at 4.
		assertEquals(4, ExpString.scanQuotation("'a\\''", 0));
		assertEquals(-1, ExpString.scanQuotation("\"abc", 0, '\\'));

		// quoted and escaped commas are not found unless 16 is set
		String m = "x=\"1,2\"\\,3,4";
		// The comma at 4 is quoted and the one at 8 is escaped, so the first plain comma is at 10.
		assertEquals(10, ExpString.indexOf(m, ",", 0, 0));
		assertEquals(4, ExpString.indexOf(m, ",", 0, 16));
		// Flag 0 leaves the quoted 'a' alone, 16 replaces it too, and starting at 2 leaves the
		// first a.
		assertEquals("A-'a'-A", ExpString.replace("a-'a'-a", 0, "a", "A", 0));
		assertEquals("B-'B'", ExpString.replace("a-'a'", 0, "a", "B", 16));
		assertEquals("a-'a'-B", ExpString.replace("a-'a'-a", 2, "a", "B", 0));
		// 1 ignores case, 2 keeps word boundaries; braces are searched as text
		assertEquals("第3页共{pages}页", ExpString.replace("第{PAGE}页共{pages}页", "{page}", "3", 19));
		// 18 has no case flag. xid=? is skipped because x precedes id, so only the second id=? is
		// replaced.
		assertEquals("xid=? and id=1", ExpString.replace("xid=? and id=?", "id=?", "id=1", 18));
		// Flag 2 without 16 skips the quoted ? at 7 and finds the one at 12.
		assertEquals(12, ExpString.indexOf("a in ('?', (?))", "?", 1, 2));
	}

	@Test
	public void unitSetSplitsOutsideQuotesAndIgnoresKeyCase() {
		// The empty item between ,, and the bare dddd without = carry no pair. Commas inside
		// quotes and inside f(1,2) do not split.
		UnitSet us = new UnitSet("name=ds1,sql=\"select a,b from t where c='x,y'\",classname=my.Cls,,"
				+ "param=f(1,2),dddd", ',');
		assertEquals("\"select a,b from t where c='x,y'\"", us.get("sql"));
		// Keys match in any case.
		assertEquals("my.Cls", us.get("className"));
		assertEquals("f(1,2)", us.get("PARAM"));
		assertNull(us.get("dddd"));
		Iterator keys = us.keySet().iterator();
		// Keys keep their insertion order.
		assertEquals("name", keys.next());
		assertEquals("sql", keys.next());
		assertEquals("classname", keys.next());
		// put under another case replaces the value of the existing key and returns the old one.
		// The key count stays 4 because dddd never became a key.
		assertEquals("my.Cls", us.put("CLASSNAME", "other"));
		assertEquals(4, us.keySet().size());

		UnitSet chart = new UnitSet("chart=bar&overlay_sampleValues=sum(a&b)&title=\"x&y\"", false, '&');
		// With false, & inside parentheses splits the item, leaving sum(a. Quotes still protect
		// x&y.
		assertEquals("sum(a", chart.get("overlay_sampleValues"));
		assertEquals("\"x&y\"", chart.get("title"));

		// cell ids are stored lower case but formulas write them upper case
		StringMap map = new StringMap(4);
		map.put("b3", null);
		// A null value still counts as present.
		assertTrue(map.containsKey("B3"));
		map.put("B3", "v");
		assertEquals("v", map.get("b3"));
		// B3 and b3 are one key.
		assertEquals(1, map.size());
	}

	@Test
	public void chineseNumbersMoneyAndLikeMasks() {
		// With both flags false, no unit is added. A single zero marks the skipped places, as in
		// 105 and 100500.
		assertEquals("一百零五", StringUtils.toChinese(105, false, false));
		assertEquals("十万零五百", StringUtils.toChinese(100500, false, false));
		assertEquals("一亿零一", StringUtils.toChinese(100000001L, false, false));
		assertEquals("一千零一十", StringUtils.toChinese(1010, false, false));
		assertEquals("一万零一亿", StringUtils.toChinese(1000100000000L, false, false));
		// The first true selects the capital digit forms.
		assertEquals("壹拾贰", StringUtils.toChinese(12, true, false));
		// The second true appends the currency unit and the whole-amount ending, and the negative
		// value gets its prefix.
		assertEquals("负壹佰万元整", StringUtils.toChinese(-1000000, true, true));
		assertEquals("零", StringUtils.toChinese(0, false, false));

		assertEquals("壹仟贰佰叁拾肆元伍角陆分", StringUtils.toRMB(1234.56));
		// 10.049 rounds to 10.05, and the missing jiao is written as a zero before the fen.
		assertEquals("壹拾元零伍分", StringUtils.toRMB(10.049));
		assertEquals("壹佰元整", StringUtils.toRMB(100));
		// Below one yuan, only the jiao is written.
		assertEquals("伍角", StringUtils.toRMB(0.5));
		assertEquals("零元整", StringUtils.toRMB(0));

		// % matches any run and _ a single character, as in SQL LIKE, and the whole text must
		// match.
		assertTrue(StringUtils.matches("abcde", "a%d_", false));
		// With true, the * and ? mask matches regardless of case; with false, the same mask does
		// not match.
		assertTrue(StringUtils.matches("abcde", "*C?E", true));
		assertFalse(StringUtils.matches("abcde", "*C?E", false));
		// \% is a literal percent, so 50% matches and 500 does not.
		assertTrue(StringUtils.matches("50%", "5_\\%", false));
		assertFalse(StringUtils.matches("500", "5_\\%", false));
		assertFalse(StringUtils.matches("abc", "ab", false));
		// Tab and the ideographic space U+3000 both count as blank.
		assertTrue(StringUtils.isSpaceString(" \t\u3000"));
		assertFalse(StringUtils.isSpaceString(" x"));
	}
}
