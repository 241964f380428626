package cn.com.selmenex.util;

/**
 * 单元格的 Excel 式名称.
 */
public final class ExcelLabel {

	private ExcelLabel() {
	}

	/**
	 * Label of the cell at a 1-based row and column, e.g. (3, 2) gives "B3" and (1, 28) gives
	 * "AB1". A column below 1 gives the row number alone.
	 */
	public static String toExcelLabel(int row, int col) {
		StringBuffer letters = new StringBuffer(4);
		int n = col;
		while (n > 0) {
			n--;
			letters.insert(0, (char) ('A' + n % 26));
			n /= 26;
		}
		return letters.append(row).toString();
	}
}
