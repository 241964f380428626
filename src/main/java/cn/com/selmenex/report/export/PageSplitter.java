package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.CellSet;

/**
 * The splitter type PageBuilder works with: AbstractPageBuilder's fields and page access.
 */
abstract class PageSplitter extends AbstractPageBuilder
{
	PageSplitter(CellSet cs, int pageWidth, int pageHeight, boolean isSubTread)
	{
		super(cs, pageWidth, pageHeight, isSubTread);
	}
}
