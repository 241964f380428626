package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Parser;

import java.awt.print.PageFormat;

/**
 * PageBuilder 是分页操作对外的接口类
 */
public class PageBuilder
{
	private PageSplitter splitter;
	
	private CellSet cellSet;
	
	private int columns;
	
	
	//记录报表是否是在设计器里被浏览
	private boolean inEditor = false;
	
	
	/**
	 * 记录是否按排分页
	 */
	private boolean pageByRow = true;
	
	
	/**
	* 由PageBuilder内部控制换行,换列或换页时列宽的调整。("流式报表"的特性)
	*/
	private boolean ownLayout = false;
	
	/**
	 * 即无限页面打印,在许多情况下使用，例如获取CellsSet的全部内容
	 */
	public final static int UNLIMITED_PAGESIZE=999999999;

	/**
	 * A width, height or column count of zero means the value is taken from the cell set's page
	 * format or its column count.
	 */
	public PageBuilder(CellSet cellSet) throws Exception
	{
		this.init(cellSet, 0, 0, 0);
	}

	/**
	 * 构造分页对象
	 * 
	 * @param cellSet
	 * @param width
	 *            页面宽度
	 * @param height
	 *            页面高度
	 * 
	 * @throws java.lang.Exception
	 */
	public PageBuilder(CellSet cellSet, int width, int height) throws Exception
	{
		this.init(cellSet, width, height, 0);
	}
	
	/**
	 * 构造分页对象
	 * 
	 * @param cellSet
	 * @param width   页面宽度
	 * @param height  页面高度
	 * @param scaleAll   可缩放的比例
	 * 
	 * @throws Exception
	 */
	public PageBuilder(CellSet cellSet,int width,int height,float scaleAll) throws Exception{
		
		// Passes 0 for columns, so here the column count always comes from the cell set.
		this.init(cellSet,width,height,0,scaleAll);
	}
	

	/**
	 * 构造分页对象
	 * 
	 * @param cellSet
	 * @param width
	 *            页面宽度
	 * @param height
	 *            页面高度
	 * @param columns
	 *            分页的列数（便于Export预览）
	 * 
	 * @throws java.lang.Exception
	 */
	public PageBuilder(CellSet cellSet, int width, int height, int columns)
			throws Exception
	{
		this.init(cellSet, width, height, columns);
	}

	/**
	 * 构造分页对象
	 * 
	 * @param cellSet
	 * @param width
	 *            页面宽度
	 * @param height
	 *            页面高度
	 * @param columns
	 *            分页的列数（便于Export预览）
	 * @param pageByRow
	 *            是否按排分页
	 * 
	 * @throws java.lang.Exception
	 */
	public PageBuilder(CellSet cellSet, int width, int height, int columns,
			boolean pageByRow) throws Exception
	{
		// The flags must be assigned before init, because init passes them to the splitter and
		// builds the pages.
		this.pageByRow = pageByRow;
		this.init(cellSet, width, height, columns);
	}

	/**
	 * 构造分页对象
	 * 
	 * @param cellSet
	 * @param width
	 *            页面宽度
	 * @param height
	 *            页面高度
	 * @param inEditor
	 *            是否在设计器里浏览
	 * @param pageByRow
	 *            是否按排分页
	 * @throws java.lang.Exception
	 */
	public PageBuilder(CellSet cellSet, int width, int height, boolean inEditor,
			boolean pageByRow) throws Exception
	{
		this.inEditor = inEditor;
		this.pageByRow = pageByRow;
		this.init(cellSet, width, height, 0);
	}
	
	/**
	 * 构造分页对象
	 * 
	 * @param ownLayout
	 *            是否由内部控制布局
	 * @param cellSet
	 * @param width
	 *            页面宽度
	 * @param height
	 *            页面高度
	 * @param columns
	 *            分页的列数（便于Export预览）
	 * @param pageByRow
	 *            是否按排分页
	 * 
	 * @throws java.lang.Exception
	 */
	public PageBuilder(boolean ownLayout,CellSet cellSet, int width, int height, int columns,
			boolean pageByRow) throws Exception
	{
		this.ownLayout = ownLayout;
		this.pageByRow = pageByRow;
		this.init(cellSet, width, height, columns);
	}
	
		
	
	private void init(CellSet cellSet, int width, int height, int columns)
			throws Exception
	{
		// A scale of 1 leaves the width and height unchanged.
		init(cellSet,width,height,columns,1);
	}
	
	
	//过载方法,可以上面的方法通用
	private void init(CellSet cellSet,int width,int height,int columns,float scaleAll) throws Exception{
		
		this.cellSet = cellSet;

		Parser parser = new Parser(cellSet);
		if (columns == 0)
			columns = parser.getColumns();
		PageFormat format = parser.getPageFormat();

		if (width == 0)
			width = (int) format.getImageableWidth();

		if (height == 0)
			height = (int) format.getImageableHeight();
		
		// A negative size means unlimited. Zero has already been replaced by the page format's
		// imageable size at this point.
		if(width<0) width=UNLIMITED_PAGESIZE;
		if(height<0) height=UNLIMITED_PAGESIZE;
		
		// The page area is divided by the scale, so width 500 at scale 0.5 lays out 1000 units.
		// The unlimited marker is left unscaled.
		if(width!=UNLIMITED_PAGESIZE){
			width=(int)(width/scaleAll);
		}
		
		if(height!=UNLIMITED_PAGESIZE){
			height=(int)(height/scaleAll);
		}
		
		splitter = new PageSplitterImpl(cellSet, width, height, pageByRow);
		splitter.setColumns(columns);
		this.columns = columns;
		
		// These settings are copied to the splitter before build() is called.
		splitter.isInEditor = this.inEditor;
		
		((PageSplitterImpl)splitter).ownLayout = this.ownLayout;
		
		splitter.build();
	}


	public Object[] getAllPages() throws Exception
	{
		Object[] pages=null;
		// With needCache set, pages are taken as Strings from cachedPages, so the array is typed
		// to match. Otherwise each page is a CellSet.
		if (splitter.needCache)
		{
			pages=new String[getPageCount()];
		}
		else
		{
			pages = new CellSet[getPageCount()];
		}
		for (int i = 0; i < pages.length; i++)
		{
			if (splitter.needCache)
			{
				pages[i] = (String) splitter.cachedPages.get(i);
			}
			else
			{
				pages[i] = (CellSet) splitter.getPage(i);
			}

		}
		return (pages);
	}


	public CellSet getCellSet()
	{
		return (cellSet);
	}

	public int getColumns()
	{
		return (columns);
	}

	/**
	 * 取报表的某一页
	 * 
	 * @param pageIndex
	 *            页码，以1开始
	 * @return
	 * @throws java.lang.Exception
	 */
	public CellSet getPage(int pageIndex) throws Exception
	{
		return(getPage(pageIndex,0));
	}
	
	public CellSet getPage(int pageIndex,int scal) throws Exception
	{

		// pageIndex is 1-based, and the valid range is 1 to getPageCount(); any other value
		// throws. The splitter is given the index minus 1.
		if (pageIndex < 1 || pageIndex > getPageCount())
		{
			throw new Exception("页号无效");
		}
		return (splitter.getPage(pageIndex-1,scal));
	}


	/**
	 * 取所分页数
	 * 
	 * @return
	 */
	public int getPageCount()
	{
		return (splitter.getPageCount());
	}
	
	

	
	public int getPapersCount(){
		Parser parser = new Parser(this.cellSet);
		int perPagePapers = parser.getLayoutRows()*parser.getLayoutCols();
		int pageCount = getPageCount();
		// Pages are rounded up to whole sheets: 7 pages with a 2×2 layout need 2 sheets.
		int papersCount = (int)Math.ceil((double)pageCount/perPagePapers);		
		return papersCount;
	}

}
