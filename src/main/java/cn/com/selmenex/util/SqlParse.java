/*
 * Classifies a SQL statement by its leading verb and cuts a SELECT into its top-level clauses.
 * parseSQLType looks only at the first word, after dropping any opening parentheses. getClause
 * walks the text once, skipping quoted runs and counting parenthesis depth, and tries the anchored
 * KEYWORD pattern at each word start at depth 0 to record where each clause begins and ends.
 */
package cn.com.selmenex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL语句的简单分析：语句类型及SELECT语句的各子句.
 * <p>
 * 只看最外层（括号、引号之外）的关键字，子查询和引号中的文本原样保留在子句中.
 */
public class SqlParse
{
	public static final int OTHER = 0;
	public static final int SELECT = 101;
	public static final int INSERT = 102;
	public static final int UPDATE = 103;
	public static final int DELETE = 104;

	/** 子句编号：0=SELECT列表,1=FROM,2=WHERE,3=GROUP BY,4=HAVING,5=ORDER BY；UNION、LIMIT结束子句. */
	private static final Pattern KEYWORD = Pattern.compile(
			"(SELECT|FROM|WHERE|GROUP\\s+BY|HAVING|ORDER\\s+BY|UNION|LIMIT)(?![\\w$])", Pattern.CASE_INSENSITIVE);
	/**
	 * Indices here are the clause numbers. A matched keyword maps to the first entry it starts
	 * with, so "GROUP BY" maps to GROUP, while UNION and LIMIT map to none.
	 */
	private static final String[] CLAUSES = {"SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER"};

	private final String sql;

	public SqlParse(String sql)
	{
		this.sql = sql == null ? "" : sql;
	}

	/**
	 * @return SELECT(101)、INSERT(102)、UPDATE(103)、DELETE(104)，其他为0
	 */
	public int parseSQLType()
	{
		String s = sql.trim();
		while (s.startsWith("("))
			s = s.substring(1).trim();
		s = s.toUpperCase();
		String[] words = {"SELECT", "INSERT", "UPDATE", "DELETE"};
		for (int i = 0; i < words.length; i++)
		{
			// The next character must not be a word character, so "SELECTED" gives OTHER. SELECT +
			// i relies on the four codes being consecutive in this order.
			if (s.startsWith(words[i]) && (s.length() == words[i].length() || !isWordChar(s.charAt(words[i].length()))))
				return SELECT + i;
		}
		return OTHER;
	}

	/**
	 * 返回SELECT语句的一个子句（不含关键字），没有该子句时返回"".
	 *
	 * @param clause 0=SELECT列表,1=FROM,2=WHERE,3=GROUP BY,4=HAVING,5=ORDER BY
	 */
	public String getClause(int clause)
	{
		int[] start = new int[CLAUSES.length];
		int[] end = new int[CLAUSES.length];
		java.util.Arrays.fill(start, -1);
		Matcher m = KEYWORD.matcher(sql);
		int cur = -1;
		int depth = 0;
		for (int i = 0; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			if (c == '\'' || c == '"' || c == '`')
			{
				// A quote runs to the next same character, with no escape handling; an unclosed
				// one skips the rest of the text.
				int j = sql.indexOf(c, i + 1);
				i = j < 0 ? sql.length() : j;
			}
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && (i == 0 || !isWordChar(sql.charAt(i - 1))) && m.region(i, sql.length()).lookingAt())
			{
				String word = m.group(1).toUpperCase();
				int k = 0;
				while (k < CLAUSES.length && !word.startsWith(CLAUSES[k]))
					k++;
				// Any keyword ends the current clause. UNION, LIMIT or a repeated clause keyword
				// stops the scan, so "select a from t order by x limit 5" gives "x" as the ORDER
				// BY clause.
				if (cur >= 0)
					end[cur] = i;
				if (k == CLAUSES.length || start[k] >= 0)
				{
					cur = -1;
					break;
				}
				start[k] = m.end();
				cur = k;
				// Jumps past the keyword so its letters are not scanned again; the loop's i++
				// lands on m.end().
				i = m.end() - 1;
			}
		}
		if (cur >= 0)
			end[cur] = sql.length();
		if (clause < 0 || clause >= CLAUSES.length || start[clause] < 0)
			return "";
		return sql.substring(start[clause], end[clause]).trim();
	}

	private static boolean isWordChar(char c)
	{
		// Treating '.' and '$' as word characters keeps a name such as t.from from being taken as
		// the FROM keyword.
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
	}
}
