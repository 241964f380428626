/*
 * Turns each sheet of an .xls workbook read with Apache POI HSSF into an HTML table, with an XML
 * prolog in front, and writes one .htm file per sheet into the destination folder. FileConvert
 * reads the workbook and caches its fonts. For each sheet it works out the column count, caches
 * the merged regions, then walks every row and column, emitting a TD with inline CSS from
 * getCellStyle and spans from iMergeCell. The static fields hold the state of the conversion in
 * progress and are shared by every helper. On success it returns an empty string; on failure it
 * returns the exception message.
 */
package cn.com.selmenex.report.export.excel;

import cn.com.selmenex.ajax.FileAction;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

public class ImportExcel {

	/**
	 * Merged regions of the sheet being converted, refilled for each sheet and scanned by
	 * iMergeCell.
	 */
	private static Region[] regions;

	/**
	 * Region whose top-left cell iMergeCell matched most recently; the span code reads it right
	 * after that call, so no other iMergeCell call may come between them.
	 */
	private static Region curMerge;

	/**
	 * Workbook fonts indexed by the font index stored in cell styles; getCellStyle reads from this
	 * array.
	 */
	private static HSSFFont[] fonts;
	
	/**
	 * sSour is the workbook path and sDest the output folder; sheets already written stay on disk
	 * if a later sheet fails.
	 */
	public static String FileConvert(String sSour,String sDest)
	{
		// The base name lies between the last slash or backslash and the last dot, e.g.
		// "C:\data\rep.xls" gives "rep". A path with no dot makes substring throw before the try,
		// so the caller gets that exception instead of a message.
		int istart = sSour.lastIndexOf("\\");
		int istart1 = sSour.lastIndexOf("/");
		istart = Math.max(istart, istart1);
		int iend = sSour.lastIndexOf(".");
		String main_file_name = sSour.substring(istart + 1, iend);
		String ret = "";
		int cols = 0;
		int rows = 0;
		StringBuffer sb = new StringBuffer();
		try {
			FileInputStream fis = new FileInputStream(sSour);
			HSSFWorkbook ef;
			try {
				ef = new HSSFWorkbook(fis);
			} finally {
				fis.close();
			}
			// HSSF font indexes skip 4, so the highest index equals the font count. The extra slot
			// lets the loop reach it. No style uses index 4, and a workbook with only the 4 default
			// fonts has no font there, so it is left empty.
			fonts = new HSSFFont[ef.getNumberOfFonts() + 1];
			for (int i = 0; i < fonts.length; i++) {
				if (i != 4) fonts[i] = ef.getFontAt((short) i);
			}

			// Output files are numbered from 1 in sheet order.
			int iSheetNo = 1;
			for (int ii = 0; ii < ef.getNumberOfSheets(); ii++) {
				HSSFSheet sheet = ef.getSheetAt(ii);
				sb = new StringBuffer();
				sb.append(new StringBuffer(
						"<?xml version=\"1.0\" encoding=\"").append(
						FileAction.encoding).append(
						"\"?><TABLE  id=\"t\" style=\"BORDER-RIGHT: 1px solid; TABLE-LAYOUT: fixed; BORDER-TOP: 1px solid; MARGIN-TOP: 0px; FONT-SIZE: 16px; Z-INDEX: -5; MARGIN-LEFT: 0px; BORDER-LEFT: 1px solid; BORDER-BOTTOM: 1px solid; BORDER-COLLAPSE: collapse\" borderColor=\"lightgrey\" cellSpacing=\"0\" borderColorDark=\"white\" cellPadding=\"0\" border=\"1\" frame=\"box\" ><COLGROUP>")
						.toString());

				cols = getLastCol(sheet);

				for (int i = 1; i <= cols; i++) {
					// A stored width is divided by 35.7 to get pixels, e.g. 2856 becomes 80. A
					// width of exactly 8 is written as 70 instead. Float.toString widens the
					// rounded int, so the output reads "80.0px".
					float w = sheet.getColumnWidth((short) (i - 1));
					if (w != 8)
						w = w / 35.7f;
					else
						w = 70;
					sb.append((new StringBuffer("<COL style=\"WIDTH: ")).append(
							Float.toString(Math.round(w))).append("px\" />")
							.toString());
				}
				sb.append("</COLGROUP><TBODY>");

				// Refilled for each sheet so that iMergeCell sees only this sheet's merges.
				regions = new Region[sheet.getNumMergedRegions()];

				for (int i = 0; i < regions.length; i++)
					regions[i] = sheet.getMergedRegionAt(i);

				// Rows and columns are counted from 1 here because iMergeCell works 1-based. A row
				// height is divided by 15.625, e.g. 255 gives 16.32px. A row with no record gets
				// 18px.
				rows = sheet.getLastRowNum() + 1;
				for (int i = 1; i <= rows; i++) {
					HSSFRow r = sheet.getRow(i - 1);
					float h = 18;
					if (r != null) {
						h = r.getHeight();
						h = h / 15.625f;
					}

					sb.append((new StringBuffer("<TR style=\"HEIGHT: ")).append(
							Float.toString(h)).toString());

					sb.append("px\"");
					sb.append(">");

					for (int j = 1; j <= cols; j++) {
						// For a row with no record, cells covered by a merge are dropped and every
						// other column gets an empty TD, with spans when it starts a merge.
						if (r == null) {
							int iRowDo = iMergeCell(i, j);
							if (iRowDo != 0)
								sb.append("<TD" + mergeSpan(iRowDo) + " ></TD>");
							continue;
						}

						HSSFCell cell = r.getCell((short) (j - 1));
						int iDo = iMergeCell(i, j);

						// The top-left TD carries the spans, so any cell that emits a TD here
						// would push the rest of the row out of place.
						if (iDo == 0)// 合并的子单元格，直接忽略
							continue;

						if (cell == null) {
							sb.append("<TD" + mergeSpan(iDo) + " ></TD>");
							continue;
						}

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						// Prints up to six decimals without grouping, e.g. 3.1400000 becomes
						// "3.14".
						DecimalFormat df = new DecimalFormat("#.######");
						int type = cell.getCellType();
						String value = "";
						switch (type) {
						case HSSFCell.CELL_TYPE_BLANK:
							break;
						case HSSFCell.CELL_TYPE_STRING:
							value = cell.getStringCellValue();
							break;
						case HSSFCell.CELL_TYPE_FORMULA:
							// Formula cells are read as their numeric result, or as text when the
							// result is text.
							try {
								value = df.format(cell.getNumericCellValue());
							} catch (RuntimeException fe) {
								value = cell.getStringCellValue();
							}
							break;

						case HSSFCell.CELL_TYPE_NUMERIC:
							double d = cell.getNumericCellValue();

							if (HSSFDateUtil.isCellDateFormatted(cell)) {
								Date dd = HSSFDateUtil.getJavaDate(d);

								// getDateType picks the pattern: date only, time only, or date and
								// time.
								int dateType = getDateType(cell.getCellStyle()
										.getDataFormat());
								if (dateType == 0) {
									value = sdf.format(dd);
								} else if (dateType == 1) {
									value = new SimpleDateFormat("HH:mm:ss")
											.format(dd);
								} else if (dateType == 2) {
									value = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss").format(dd);
								}
							} else {
								value = df.format(d);
								int pos = value.indexOf(".");
								if (pos >= 0) {
									boolean allZero = true;
									for (pos++; pos < value.length(); pos++) {
										if (value.charAt(pos) != '0') {
											allZero = false;
											break;
										}
									}
									if (allZero) // 没有小点数了
										value = value
												.substring(0, value
														.indexOf("."));

								}
							}
							break;
						default:
							break;
						}

						sb.append("<TD");
						sb.append(getCellStyle(cell, value));
						// Spans count the cells the region covers, e.g. rows 0 to 1 and columns 2
						// to 4 give colSpan 3 and rowSpan 2.
						if (iDo == 2) // 有合并
						{
							sb.append((new StringBuffer(" colSpan=\"")).append(
									curMerge.getColumnTo()
											- curMerge.getColumnFrom() + 1)
									.append("\"").toString());

							sb.append((new StringBuffer(" rowSpan=\"")).append(
									curMerge.getRowTo() - curMerge.getRowFrom()
											+ 1).append("\"").toString());
						}
						sb.append(" >");
						// A blank or whitespace-only value leaves the TD empty; any other value is
						// escaped so that markup characters stay literal text.
						if (value != null && value.trim().length() > 0)
							sb.append(escapeHtml(value));
						sb.append("</TD>");
					}

					sb.append("</TR>");
				}

				sb.append("</TBODY></TABLE>");

				String sContent = sb.toString();

				// Sheets are numbered from 1, e.g. "out/rep_sheet_1.htm".
				String sFileName = (new StringBuffer(String.valueOf(sDest)))
						.append("/").append(main_file_name).append("_sheet_")
						.append(Integer.toString(iSheetNo)).append(".htm")
						.toString();
				try {
					if (sContent != null) {
						// Encoded with the same charset named in the XML prolog, so readers decode
						// the bytes the way the header says.
						byte buf[] = sContent
								.getBytes(FileAction.encoding);
						if (buf != null) {
							FileOutputStream outputStream = new FileOutputStream(
									sFileName);
							try {
								outputStream.write(buf, 0, buf.length);
							} finally {
								outputStream.close();
							}
						}

					}
				} catch (Exception e1) {
					throw e1;
				}
				iSheetNo++;
			}

			fis.close();

		} catch (Exception e) {
			// The message can be null if the exception carries none.
			ret = e.getMessage();
		}
		return ret;
	}

	/**
	 * Returns the largest getLastCellNum over the rows that exist; a sheet without rows gives 0.
	 */
	private static int getLastCol(HSSFSheet sheet) {
		int col = 0;
		int rows = sheet.getLastRowNum();
		for (int i = 0; i <= rows; i++) {
			HSSFRow r = sheet.getRow(i);
			if (r == null)
				continue;
			int n = r.getLastCellNum();
			if (n > col)
				col = n;
		}

		return col;
	}

	/**
	 * Maps a built-in data format index to 1 for time only or 2 for date and time. Every other
	 * index, custom formats included, returns 0 and prints as a date.
	 */
	private static int getDateType(short format) {
		switch (format) {
		case 18:
		case 19:
		case 20:
		case 21:
		case 32:
		case 33:
		case 55:
		case 56:
		case 179:
		case 180:
			return 1;

		case 22:
		case 183:
			return 2;

		default:
			return 0;
		}
	}

	/**
	 * Builds the style attribute from the cell's font, fill, alignment and borders. The value is
	 * passed in so that general alignment can right-align numbers.
	 */
	private static String getCellStyle(HSSFCell cell, String value) {
		String ret = "";
		if (cell == null)
			return ret;
		StringBuffer sb = new StringBuffer();
		HSSFCellStyle style = cell.getCellStyle();
		HSSFFont font = fonts[style.getFontIndex()];
		sb.append(" style=\"");
		String sname = "";
		sname = font.getFontName();
		// Names that are empty or equal to the name tested here are left out, so the cell keeps
		// the inherited font.
		if (!sname.equals("") && !sname.equals("宋体")) {
			sb.append(new StringBuffer("FONT-FAMILY: ").append(escapeHtml(sname)).append(
					";").toString());
		}

		int isize = font.getFontHeightInPoints();
		// Integer arithmetic turns points into pixels, e.g. 10pt gives 200/15 = 13px. A result of
		// 12, which 9pt gives, is not written.
		isize = (int) Math.floor(isize * 20 / 15);
		if (isize != 12)
			sb.append(new StringBuffer("FONT-SIZE: ").append(
					Integer.toString(isize)).append("px;").toString());

		String sColor = getColorInReport(font.getColor());

		if (sColor != null)
			sb.append(new StringBuffer("COLOR: ").append(sColor).append(";")
					.toString());

		// The fill foreground color is what shows as the cell background.
		sColor = getColorInReport(style.getFillForegroundColor());
		if (sColor != null)
			sb.append(new StringBuffer("BACKGROUND-COLOR: ").append(sColor)
					.append(";").toString());

		if (font.getBoldweight() > HSSFFont.BOLDWEIGHT_NORMAL)
			sb.append("FONT-WEIGHT: bold;");

		if (font.getItalic())
			sb.append("FONT-STYLE: italic;");

		if (font.getUnderline() != HSSFFont.U_NONE)
			sb.append("TEXT-DECORATION: underline;");

		short align1 = style.getAlignment();
		if (align1 == HSSFCellStyle.ALIGN_RIGHT)
			sb.append("TEXT-ALIGN: right;");
		else if (align1 == HSSFCellStyle.ALIGN_CENTER)
			sb.append("TEXT-ALIGN: center;");
		else if (align1 == HSSFCellStyle.ALIGN_GENERAL) {
			try {
				Double.parseDouble(value);
				sb.append("TEXT-ALIGN: right;");
			} catch (Exception e) {
				try {
					if (HSSFDateUtil.isCellDateFormatted(cell))
						sb.append("TEXT-ALIGN: right;");
				} catch (Exception e1) {
				}
			}
		}

		style.getVerticalAlignment();

		// Each side is written as color then width and style, e.g. "BORDER-RIGHT: #000000 2px
		// solid;". Black is used when the border color index has no entry in the table.
		String sBorder = getBorderStyle(style.getBorderRight());

		if (!sBorder.equals("")) {
			sColor = getColorInReport(style.getRightBorderColor());
			if (sColor == null)
				sColor = "#000000";
			sb.append("BORDER-RIGHT: ");
			sb.append(sColor);
			sb.append((new StringBuffer(String.valueOf(sBorder))).append(";")
					.toString());
		}

		sBorder = getBorderStyle(style.getBorderBottom());
		if (!sBorder.equals("")) {
			sColor = getColorInReport(style.getBottomBorderColor());
			if (sColor == null)
				sColor = "#000000";
			sb.append("BORDER-BOTTOM: ");
			sb.append(sColor);
			sb.append((new StringBuffer(String.valueOf(sBorder))).append(";")
					.toString());
		}

		sBorder = getBorderStyle(style.getBorderLeft());
		if (!sBorder.equals("")) {
			sColor = getColorInReport(style.getLeftBorderColor());
			if (sColor == null)
				sColor = "#000000";
			sb.append("BORDER-LEFT: ");
			sb.append(sColor);
			sb.append((new StringBuffer(String.valueOf(sBorder))).append(";")
					.toString());
		}

		sBorder = getBorderStyle(style.getBorderTop());
		if (!sBorder.equals("")) {
			sColor = getColorInReport(style.getTopBorderColor());
			if (sColor == null)
				sColor = "#000000";
			sb.append("BORDER-Top: ");
			sb.append(sColor);
			sb.append((new StringBuffer(String.valueOf(sBorder))).append(";")
					.toString());
		}

		sb.append("\"");
		ret = sb.toString();
		return ret;
	}

	/**
	 * Looks up the color index in POI's index table and formats its RGB triplet, e.g. {255,0,0}
	 * gives "#ff0000". Indexes below 8 are shifted up by 8 first. Returns null when the table has
	 * no entry, and callers then skip that property.
	 */
	private static String getColorInReport(short index) {

		if (index < 8)
			index += 8;

		HSSFColor c = null;

		Integer key = Integer.valueOf(String.valueOf(
				String.valueOf(index)).concat(""));
		c = (HSSFColor) indexHash.get(key);

		if (c == null)
			return null;

		short[] rgb = c.getTriplet();

		return (new StringBuffer("#")).append(toHex(rgb[0])).append(
				toHex(rgb[1])).append(toHex(rgb[2])).toString();
	}

	/**
	 * Replaces the five characters that are special in HTML and XML with entity references.
	 */
	private static String escapeHtml(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Masks to 0..255 and pads to two digits, e.g. 10 gives "0a".
	 */
	private static String toHex(short value) {
		String ret = Integer.toHexString(value & 0xff);
		if (ret.length() == 1)
			ret = (new StringBuffer("0")).append(ret).toString();
		return ret;
	}

	// 该单元格是否要merge？
	private static int iMergeCell(int row, int col) {
		for (int i = 0; i < regions.length; i++) {
			int row1 = regions[i].getRowFrom() + 1;
			int row2 = regions[i].getRowTo() + 1;
			int col1 = regions[i].getColumnFrom() + 1;
			int col2 = regions[i].getColumnTo() + 1;
			if (row == row1 && col == col1) // 主单元格
			{
				curMerge = regions[i];
				return 2;
			}

			if (row >= row1 && row <= row2 && col >= col1 && col <= col2) // 合并的子单元格
				return 0;
		}

		return 1;
	}

	/**
	 * Gives span attributes only for a top-left cell, so callers can pass any iMergeCell result.
	 */
	private static String mergeSpan(int iDo) {
		if (iDo != 2)
			return "";
		return " colSpan=\"" + (curMerge.getColumnTo() - curMerge.getColumnFrom() + 1)
				+ "\" rowSpan=\"" + (curMerge.getRowTo() - curMerge.getRowFrom() + 1) + "\"";
	}

	/**
	 * Maps an HSSF border code to a CSS width and style. Code 0 and unknown codes give "", and
	 * getCellStyle then writes nothing for that side.
	 */
	private static String getBorderStyle(short border) {
		String ret = "";
		switch (border) {
		case 0:
			break;

		case 1:
			ret = " 2px solid";
			break;

		case 2:
			ret = " 2px solid";
			break;

		case 3:
			ret = " 1px dashed";
			break;

		case 4:
			ret = " 1px solid";
			break;

		case 5:
			ret = " 3px solid";
			break;

		case 6:
			ret = " 1px double";
			break;

		case 7:
		case 9:
		case 11:
			ret = " 1px dotted";
			break;

		case 8:
			ret = " 2px dashed";
			break;

		case 10:
		case 12:
		case 13:
			ret = " 2px dotted";
			break;

		default:
			break;
		}
		return ret;
	}

	/**
	 * POI's table from color index to HSSFColor, filled when the class loads, so it is ready
	 * before any method runs.
	 */
	@SuppressWarnings("unchecked")
	private static Hashtable indexHash = HSSFColor.getIndexHash();

}
