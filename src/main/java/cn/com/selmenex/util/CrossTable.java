/*
 * Builds a cross-tab from one query and renders it as an HTML table. create reads every row, keeps
 * the row-field and column-field values as key lists in first-seen order, and sums the value field
 * per row and column key in cells. toString walks those keys to write header rows, body rows, and
 * the optional total column and row. Captions must be set before toString for the totals to
 * appear.
 */
package cn.com.selmenex.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 交叉表：执行SQL，按列字段、行字段的取值展开，输出HTML表格.
 * <p>
 * 字段位置从1开始（结果集中的列号）。列字段的取值组合成为表头，行字段的取值组合成为行头，
 * 值字段的数值按行、列汇总（非数值的值原样显示，不计入合计）。行、列按取值首次出现的顺序排列.
 * 设置了右合计、下合计的标题时才输出合计列、合计行.
 */
public class CrossTable
{
	/**
	 * Empty means no total column or row; setPredefineCaption maps null to empty so toString can
	 * call length().
	 */
	private String rightCaption = "";
	private String bottomCaption = "";

	private String[] rowLabels = new String[0];
	/**
	 * Keys are Lists of field strings, so equal value combinations collapse into one key by List
	 * equality.
	 */
	private final LinkedHashSet rowKeys = new LinkedHashSet();
	private final LinkedHashSet colKeys = new LinkedHashSet();
	/** 行值列表 -> (列值列表 -> 单元格值) */
	private final Map cells = new HashMap();

	/**
	 * @param rightCaption 右侧合计列的标题，空则不输出合计列
	 * @param bottomCaption 底部合计行的标题，空则不输出合计行
	 */
	public void setPredefineCaption(String rightCaption, String bottomCaption)
	{
		this.rightCaption = rightCaption == null ? "" : rightCaption;
		this.bottomCaption = bottomCaption == null ? "" : bottomCaption;
	}

	/**
	 * 执行SQL并生成交叉表.
	 *
	 * @param columnStart 第一个列字段的位置（从1开始）
	 * @param columnLength 列字段个数
	 * @param rowStart 第一个行字段的位置（从1开始）
	 * @param rowLength 行字段个数
	 * @param keyField 值字段的名称，或其位置（从1开始）
	 */
	public void create(Connection conn, String sql, int columnStart, int columnLength, int rowStart,
			int rowLength, String keyField) throws SQLException
	{
		Statement st = conn.createStatement();
		try
		{
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			// Each range must fit in 1..n: with 5 columns, columnStart 4 and columnLength 3 reach
			// column 6 and are rejected.
			if (columnStart < 1 || columnLength < 1 || columnStart + columnLength - 1 > n
					|| rowStart < 1 || rowLength < 1 || rowStart + rowLength - 1 > n)
				throw new SQLException("交叉表的行、列字段超出查询结果的" + n + "列");
			int keyCol = -1;
			String key = keyField == null ? "" : keyField.trim();
			// A case-insensitive label match wins over a position, and with duplicate labels the
			// last matching column is kept.
			for (int i = 1; i <= n; i++)
			{
				if (md.getColumnLabel(i).equalsIgnoreCase(key))
					keyCol = i;
			}
			if (keyCol < 0 && key.matches("[0-9]+") && Integer.parseInt(key) >= 1 && Integer.parseInt(key) <= n)
				keyCol = Integer.parseInt(key);
			if (keyCol < 0)
				throw new SQLException("交叉表的值字段" + keyField + "不在查询结果中");
			// rowLabels is replaced on each call, while rowKeys, colKeys and cells keep what
			// earlier calls stored.
			rowLabels = new String[rowLength];
			for (int i = 0; i < rowLength; i++)
				rowLabels[i] = md.getColumnLabel(rowStart + i);

			while (rs.next())
			{
				List row = values(rs, rowStart, rowLength);
				List col = values(rs, columnStart, columnLength);
				// Keys are registered before the null check, so a row with a null value still adds
				// its row and column, which show as empty cells.
				rowKeys.add(row);
				colKeys.add(col);
				Object v = rs.getObject(keyCol);
				if (v == null)
					continue;
				// Two rows for one cell with values 1.5 and 2 sum to 3.5.
				Object num = toNumber(v);
				Map rowCells = (Map) cells.get(row);
				if (rowCells == null)
				{
					rowCells = new HashMap();
					cells.put(row, rowCells);
				}
				Object old = rowCells.get(col);
				// Only a number added onto a number sums. Any other pair replaces the cell, so
				// text after 3.5 leaves the text, and a number after text leaves the number.
				if (num != null && old instanceof BigDecimal)
					rowCells.put(col, ((BigDecimal) old).add((BigDecimal) num));
				else
					rowCells.put(col, num != null ? num : v.toString());
			}
			rs.close();
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * 交叉表的HTML表格：列字段有几个，表头就有几行；最后一行表头的左侧是行字段的名称.
	 */
	public String toString()
	{
		// Header depth is the length of the first column key, which is the number of column
		// fields.
		int levels = colKeys.isEmpty() ? 0 : ((List) colKeys.iterator().next()).size();
		boolean right = rightCaption.length() > 0;
		boolean bottom = bottomCaption.length() > 0;
		StringBuffer sb = new StringBuffer("<table border=\"1\">");
		for (int h = 0; h < levels; h++)
		{
			sb.append("<tr>");
			// Upper header rows get one blank cell spanning the row-label columns.
			if (h < levels - 1)
				sb.append("<th colspan=\"").append(rowLabels.length).append("\"></th>");
			else
				for (int i = 0; i < rowLabels.length; i++)
					sb.append("<th>").append(html(rowLabels[i])).append("</th>");
			for (Iterator it = colKeys.iterator(); it.hasNext();)
				sb.append("<th>").append(html((String) ((List) it.next()).get(h))).append("</th>");
			if (right && h == 0)
				sb.append("<th rowspan=\"").append(levels).append("\">").append(html(rightCaption)).append("</th>");
			sb.append("</tr>");
		}
		Map colTotals = new HashMap();
		BigDecimal grand = null;
		for (Iterator rit = rowKeys.iterator(); rit.hasNext();)
		{
			List row = (List) rit.next();
			Map rowCells = (Map) cells.get(row);
			sb.append("<tr>");
			for (int i = 0; i < row.size(); i++)
				sb.append("<th>").append(html((String) row.get(i))).append("</th>");
			BigDecimal rowTotal = null;
			for (Iterator cit = colKeys.iterator(); cit.hasNext();)
			{
				Object col = cit.next();
				Object v = rowCells == null ? null : rowCells.get(col);
				cell(sb, v);
				// Only BigDecimal cells feed the row, column and grand totals. Text is shown but
				// not counted, and a total with no numbers prints empty.
				if (v instanceof BigDecimal)
				{
					rowTotal = add(rowTotal, v);
					colTotals.put(col, add((BigDecimal) colTotals.get(col), v));
					grand = add(grand, v);
				}
			}
			if (right)
				cell(sb, rowTotal);
			sb.append("</tr>");
		}
		if (bottom)
		{
			sb.append("<tr><th colspan=\"").append(rowLabels.length).append("\">").append(html(bottomCaption)).append("</th>");
			for (Iterator cit = colKeys.iterator(); cit.hasNext();)
				cell(sb, colTotals.get(cit.next()));
			if (right)
				cell(sb, grand);
			sb.append("</tr>");
		}
		return sb.append("</table>").toString();
	}

	private static List values(ResultSet rs, int start, int length) throws SQLException
	{
		List l = new ArrayList(length);
		for (int i = start; i < start + length; i++)
		{
			String s = rs.getString(i);
			// A null field becomes an empty string, forming its own key and printing as an empty
			// header.
			l.add(s == null ? "" : s);
		}
		return l;
	}

	private static BigDecimal toNumber(Object v)
	{
		try
		{
			// Text that is not a BigDecimal literal, such as abc, gives null, and create then
			// keeps the value as text.
			return new BigDecimal(v.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static BigDecimal add(BigDecimal total, Object v)
	{
		return total == null ? (BigDecimal) v : total.add((BigDecimal) v);
	}

	private static void cell(StringBuffer sb, Object v)
	{
		sb.append("<td>");
		if (v instanceof BigDecimal)
			sb.append(((BigDecimal) v).toPlainString());
		else if (v != null)
			sb.append(html((String) v));
		sb.append("</td>");
	}

	/**
	 * Escapes &, <, > and double quotes in field values and captions before they go into the
	 * markup.
	 */
	private static String html(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
