package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.CellSet;

/**
 * The splitter PageBuilder creates.
 */
class PageSplitterImpl extends ReportPageSplitter
{
	/** 是否由内部控制布局 (set by PageBuilder) */
	boolean ownLayout = false;

	PageSplitterImpl(CellSet cs, int width, int height, boolean pageByRow)
	{
		super(cs, width, height, pageByRow);
		// Nothing fills cachedPages, so a "big" report (property 218) is paged into pages like
		// any other; with needCache set it would count 0 pages.
		cacheDisabled = true;
	}
}
