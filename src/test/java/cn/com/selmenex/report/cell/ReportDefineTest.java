/*
 * Looks at the report model three ways: a definition written to a temporary file and read by path,
 * the same text read directly, and a CellSet built in code. Each is seen through a Parser over its
 * CellSet, which answers sizes, merges, fields and page format; the last test edits a CellSet with
 * insertRow, insertColumn, Operator.copyRowTo and clone and reads the results back.
 */
package cn.com.selmenex.report.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.selmenex.report.run.ReportDefine;

/**
 * A report file read through ReportDefine, seen through the Parser the export uses.
 */
public class ReportDefineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Five rows by three columns; <fc/> fills slots a merge covers, and e_row_type and e_col_type
	 * mark the typed rows and the left header column.
	 */
	private static final String REPORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<TABLE e_rows=\"5\" e_cols=\"3\" style=\"\" e_page_size=\"4\" e_page_orientation=\"0\""
			+ " e_paper_margin_left=\"10\" e_paper_margin_right=\"10\" e_paper_margin_top=\"20\""
			+ " e_paper_margin_bottom=\"20\" e_columns=\"2\">"
			+ "<COLGROUP><COL style=\"WIDTH: 80px\"/><COL style=\"WIDTH: 100px\" e_col_type=\"0\"/>"
			+ "<COL style=\"WIDTH: 60px\"/></COLGROUP><TBODY>"
			+ "<TR style=\"HEIGHT: 30px\" e_row_type=\"0\"><TD e_merge=\"1,1-1,3\">\u6807\u9898</TD><fc/><fc/></TR>"
			+ "<TR style=\"HEIGHT: 24px\" e_row_type=\"1\"><TD>Name</TD><TD>Amount</TD><TD>Note</TD></TR>"
			+ "<TR style=\"HEIGHT: 20px\"><TD>=ds1.name</TD><TD e_merge=\"3,2-4,2\">=ds1.amount</TD><TD/></TR>"
			+ "<TR style=\"HEIGHT: 22px\"><TD/><fc/><TD/></TR>"
			+ "<TR style=\"HEIGHT: 26px\" e_row_type=\"2\"><TD>Total</TD><TD/><TD/></TR>"
			+ "</TBODY></TABLE>";

	@Test
	public void reportFileReadsIntoCellsSizesAndMerges() throws Exception {
		File f = tmp.newFile("sample.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(REPORT.getBytes("UTF-8"));
		out.close();
		ReportDefine rd = new ReportDefine(f.getPath());
		Parser p = new Parser(rd.getCellSet());

		// Each count is one above the declared 5 rows and 3 columns, since row and column 0 also
		// exist and cells start at 1.
		assertEquals(6, p.getRowCount());
		assertEquals(4, p.getColCount());
		assertEquals("\u6807\u9898", p.getPropertyValue(1, 1, (short) 302));
		assertEquals("ds1.amount", rd.getExp(3, 2, (short) 302));
		assertEquals(100, p.getColWidth(2));
		assertEquals(22, p.getRowHeight(4));
		// Width is 80 + 100 + 60 = 240; height is 30 + 24 + 20 + 22 + 26 = 122.
		assertEquals(240, p.getCellSetWidth());
		assertEquals(122, p.getCellSetHeight());

		// the title spans the whole width; covered slots (<fc/>) carry no merge of their own
		assertTrue(p.isMergedFirstCell(1, 1));
		assertEquals(3, p.getColSpan(1, 1, true));
		assertEquals(240, p.getMergedWidth(1, 1, true));
		assertFalse(p.isMerged(1, 2));
		assertEquals("", p.getMergedExp(1, 2));
		// The amount merge covers rows 3 and 4, so 20 + 22 = 42, and a scale of 0.5 gives 21.
		assertEquals(42, p.getMergedHeight(3, 2, false));
		assertEquals(21, p.getMergedHeight(3, 2, false, 0.5f));

		// a hidden column leaves spans and widths unless asked for
		p.getCellSet().setPropertyValue(0, 3, (short) 306, Boolean.FALSE);
		// With false the hidden third column is skipped: span 3 - 1 = 2 and width 240 - 60 = 180.
		assertEquals(2, p.getColSpan(1, 1, false));
		assertEquals(180, p.getMergedWidth(1, 1, false));
		assertEquals(180, p.getCellSetWidth());

		// Rows 3 and 4 have no row type and form the data field between header row 2 and footer
		// row 5.
		assertEquals(1, p.getTitleField().getEndRow());
		assertEquals(2, p.getTopHeader().getStartRow());
		assertEquals(3, p.getDataField().getStartRow());
		assertEquals(4, p.getDataField().getEndRow());
		assertEquals(5, p.getFooterField().getStartRow());
		assertEquals(3, p.getDataField().getEndColumn());
		assertEquals(2, p.getLeftHeader().getStartColumn());
		assertEquals(2, p.getLeftHeader().getEndColumn());
		assertNull(p.getPageHeader());
		assertEquals(26, p.getFieldScanHeight(p.getFooterField()));

		// properties the export unboxes unchecked come back with their defaults
		short[] unboxed = {109, 301, 309, 421, 422, 423, 461};
		// Cell (3,3) is an empty TD, so each value found here is a default.
		for (int i = 0; i < unboxed.length; i++)
			assertNotNull("property " + unboxed[i], p.getPropertyValue(3, 3, unboxed[i]));
		assertNotNull(p.getPropertyValue(0, 0, (short) 215));
		assertEquals(PropertyDefine.CPS_PAPER.intValue(), p.getPagerStyle());
		assertEquals(2, p.getColumns());
		assertEquals(1, p.getLayoutRows() * p.getLayoutCols());

		// A4 landscape in 96-dpi pixels, margins given in mm on the turned page
		PageFormat pf = p.getPageFormat();
		assertEquals(PageFormat.LANDSCAPE, pf.getOrientation());
		// 297 mm at 96 dpi is 297 / 25.4 * 96 ≈ 1122.5, giving 1123; 210 mm gives 794.
		assertEquals(1123, (int) pf.getWidth());
		assertEquals(794, (int) pf.getHeight());
		// A 10 mm margin is about 37.8 pixels, so 38; 20 mm is about 75.6, so 76.
		assertEquals(38, (int) pf.getImageableX());
		assertEquals(76, (int) pf.getImageableY());
		assertEquals(1123 - 38 - 38, (int) pf.getImageableWidth());
		assertEquals(297, rd.getPaperWidth());
		assertEquals(210, rd.getPaperHeight());
	}

	/** A column without a style does not stop the reading: the cells and row heights are still read. */
	@Test
	public void columnWithoutStyleKeepsCells() throws Exception {
		// This constructor takes the XML text itself instead of a path.
		ReportDefine rd = new ReportDefine(REPORT.replace("<COL style=\"WIDTH: 80px\"/>", "<COL/>"), 1);
		Parser p = new Parser(rd.getCellSet());
		assertEquals("\u6807\u9898", p.getPropertyValue(1, 1, (short) 302));
		assertEquals(22, p.getRowHeight(4));
	}

	@Test
	public void mergesAndReferencesFollowInsertsAndCopies() {
		CellSet cs = new CellSet(6, 4);
		cs.mergeRegion(1, 2, 1, 2);
		cs.mergeRegion(3, 4, 2, 3);
		cs.setPropertyExpression(5, 1, (short) 302, "sum(B3:c4)+'B3'");
		// The new row 2 falls inside the merge over rows 1-2, which grows to 1-3, while the merge
		// over rows 3-4 moves down to 4-5.
		cs.insertRow(2);
		Parser p = new Parser(cs);
		assertEquals("1,1-3,2", p.getMergedExp(3, 2));
		assertTrue(p.isMergedFirstCell(4, 2));
		assertEquals("4,2-5,3", p.getMergedExp(5, 3));
		// The formula moves from row 5 to 6 and its references shift down a row and come back
		// upper-case; the quoted 'B3' is text and stays.
		assertEquals("sum(B4:C5)+'B3'", cs.getPropertyExpression(6, 1, (short) 302));
		// Inserting at column 1 shifts both merges right, even the one starting there, and the
		// formula moves to column 2 with B and C becoming C and D.
		cs.insertColumn(1);
		assertEquals("4,3-5,4", p.getMergedExp(4, 3));
		assertEquals("1,2-3,3", p.getMergedExp(1, 2));
		assertEquals("sum(C4:D5)+'B3'", cs.getPropertyExpression(6, 2, (short) 302));

		// a page copy keeps the old merge text; the merge is found where it now lies
		CellSet page = new CellSet(1, 5);
		Operator op = new Operator(cs);
		// Source rows 4 and 5 become page rows 1 and 2, and the merge text is copied unchanged.
		op.copyRowTo(4, page, 1, true);
		op.copyRowTo(5, page, 2, true);
		page.setPropertyValue(1, 0, (short) 801, new Integer(15));
		Parser pp = new Parser(page);
		assertEquals("4,3-5,4", pp.getMergedExp(1, 3));
		assertTrue(pp.isMergedFirstCell(1, 3));
		assertFalse(pp.isMergedFirstCell(2, 4));
		// Row 1's height was set to 15 through property 801 on column 0; the 20 is row 2's height.
		assertEquals(15 + 20, pp.getMergedHeight(2, 4, true));
		assertEquals(2, pp.getColSpan(2, 4, true));

		// the copy is independent of its source
		CellSet copy = (CellSet) cs.clone();
		copy.setPropertyValue(4, 3, (short) 302, "x");
		assertNull(cs.getPropertyValue(4, 3, (short) 302));
	}
}
