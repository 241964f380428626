package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Parser;

import java.awt.Font;

/**
 * Base of ReportPageSplitter: its split() is the build() step, and _$1 is createCellFont.
 */
abstract class lllIllIlIIllIlIl extends PageSplitter
{
	lllIllIlIIllIlIl(CellSet cs, int pageWidth, int pageHeight, boolean isSubTread)
	{
		super(cs, pageWidth, pageHeight, isSubTread);
	}

	abstract void split() throws Exception;

	void build() throws Exception
	{
		split();
	}

	static Font _$1(Parser parser, int row, int col)
	{
		return createCellFont(parser, row, col);
	}
}
