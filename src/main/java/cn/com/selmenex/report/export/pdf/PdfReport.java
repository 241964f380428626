/*
 * Exports a CellSet as a PDF with iText. The constructor works out page size, margins and
 * encryption settings, and has PageBuilder split the report into pages that fit the printable
 * area. out then writes each page by drawing its cells through a Graphics2D on the PDF direct
 * content, with the cell painting done by PdfCell. drawPageCells builds the column and row edge
 * arrays that PdfCell needs, placing header rows above the top margin and footer rows from the
 * bottom margin. out relies on pageBuilder and the margins set by the constructor.
 */
package cn.com.selmenex.report.export.pdf;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Field;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.export.PageBuilder;
import cn.com.selmenex.util.CellNo;
import cn.com.selmenex.util.ReportError;

import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PdfReport {
	//和页面有关的变量
	private Rectangle pageRect;
	private PageBuilder pageBuilder;
	private int pageWidth;
	private int pageHeight;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	
	/**
	 * Both passwords and the permission bits are read from grid cell (0,0) and handed to iText
	 * encryption in out.
	 */
	private String userPassword;
	private String ownerPassword;
	private int permissions; 
	
	String watermark ="";
	public PdfReport(CellSet cellSet)
	{
		this(cellSet,0,0,0);
	}
	
	//构造函数中设置好页面大小等
	public PdfReport(CellSet cellSet,int width,int height)
	{
		this(cellSet,width,height,0);
	}
	
	/**
	 * A zero width, height or columns argument means the value from the report's Parser is used
	 * instead.
	 */
	public PdfReport(CellSet cellSet,int width,int height,int columns)
	{
		//用户密码
		userPassword = (String)(cellSet.getPropertyValue(0,0,PropertyDefine.GRID_PDF_USER));
		ownerPassword = (String)(cellSet.getPropertyValue(0,0,PropertyDefine.GRID_PDF_OWNER));
		
		//权限设置
		permissions=0;
		String s = (String)cellSet.getPropertyValue(0,0,PropertyDefine.GRID_PDF_ALLOW);
		// An absent or empty permission string leaves 0; a non-numeric one throws
		// NumberFormatException.
		if(s!=null && s.length()>0) permissions = Integer.parseInt(s);
				
		watermark ="";

		Parser p = new Parser(cellSet);
		//列数判断
		if(columns == 0) columns = p.getColumns();
		
		PageFormat pageFormat = p.getPageFormat();
		if(width == 0) width = (int)pageFormat.getWidth();
		if(height == 0) height = (int)pageFormat.getHeight();
		
		pageRect = new Rectangle(0,0,width,height);
		// Margins come from the PageFormat imageable area, with 5 as the fallback on error.
		// Example: a width of 595, imageable x of 36 and imageable width of 523 give a left margin
		// of 36 and a right margin of 595-523-36 = 36.
		try{marginLeft = (int)pageFormat.getImageableX();}catch(Exception ex){marginLeft=5;}
		try{marginRight = ( (int)(pageFormat.getWidth()-pageFormat.getImageableWidth()))-marginLeft;}catch(Exception ex){marginRight=5;}
		try{marginTop = (int)pageFormat.getImageableY();}catch(Exception ex){marginTop=5;}
		try{marginBottom = ( (int)(pageFormat.getHeight()-pageFormat.getImageableHeight()))-marginTop;}catch(Exception ex){marginBottom=5;}

		try{
			// Pages are built for the printable size, which is the page size minus the margins.
			pageBuilder = new PageBuilder(cellSet,width-marginLeft-marginRight,height-marginTop-marginBottom,columns,false);
		}catch(Exception e)
		{
			throw new ReportError(e.getMessage(),e);
		}

		pageWidth = width;
		pageHeight = height;
	}
	
	//画一页
	private void drawPage(int pageIndex,PdfContentByte pcb) throws Exception
	{
		// The Graphics2D covers the whole page, and y grows downward as in Java2D.
		Graphics2D g2 = pcb.createGraphicsShapes(pageWidth, pageHeight);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
	    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	    
		drawPageCells(g2,pageBuilder.getPage(pageIndex),marginLeft,marginTop,marginRight,marginBottom,pageHeight);
		
		// Disposing the Graphics2D ends it, so its drawing is written into the page content.
		g2.dispose();
	}
	
	//画一页的单元格，x0,y0为左上边距，x1,y1为右下边距
	private void drawPageCells(Graphics2D g2,CellSet cellSet,int x0,int y0,int x1,int y1,int pageHeight)
	{
		//水印
		if(watermark.length()>0)
		{
			// With a watermark, content starts at least 50 down so that it clears the text drawn
			// at y 25.
			if(y0<50) y0= 50;
			g2.setColor(Color.red);
			g2.setFont(new Font("宋体",0,20));
			g2.drawString(watermark,100,25);
		}
		
		Parser p = new Parser(cellSet);
		try{
			int cols = p.getColCount();
			int rows = p.getRowCount();

			//列坐标
			int x_coods[] = new int[cols];
			int cx=x0;
			x_coods[0] = cx;
			for(int col=1;col<cols;col++)
			{
				int w = p.getColWidth(col);
				if(!p.isColVisible(col)) w=0;
				cx+=w;
				x_coods[col] = cx;
			}
			x_coods[cols-1] = cx;
			
			//行坐标
			int y_coods[] = new int[rows];
			int cy=y0;
			
			int rts = 0;//表头起始行号
			int rte = 0;//表头结束行号
			int tfs = 0;//表尾起始行号
			int tfe = 0;//表尾结束行号
			Field field = p.getPageHeader();
			if(field!=null)
			{
				rts = field.getStartRow();
				rte = field.getEndRow();
				if(rts!=rte) {
					//表头的坐标需要从下往上计算
					int row = rte-1;
					// Header rows are stacked upward from the top margin starting at entry rte-1;
					// each earlier entry is one row height less, clamped at 0.
					y_coods[row]=cy;
					while(row>=rts)
					{
						int h = p.getRowHeight(row);
						if(!p.isRowVisible(row)) h=0;
						cy-=h;
						if(cy<0) cy=0;
						y_coods[row-1] = cy;
						row--;
					}		
				}
			}
			
			//表尾的坐标从页面底边距处开始计算
			field = p.getPageFooter();

			// Footer rows start at the bottom margin line. With a page height of 842 and a bottom
			// margin of 36, the first footer edge is 806, and later edges grow downward by each
			// row height.
			int fi = pageHeight- y1;

			if(field!=null)
			{
				tfs = field.getStartRow();
				tfe = field.getEndRow();
				if(tfs!=tfe) {
					int row = tfs+1;
					while(row<=tfe)
					{
						y_coods[row-1]=fi;
						int h = p.getRowHeight(row);
						if(!p.isRowVisible(row)) h=0;
						fi+=h;
						row++;
					}
					y_coods[tfe] = fi;
				}
			}
			
			cy = y0;
			// Body rows start again at the top margin and skip the header and footer ranges, whose
			// edges were set above.
			y_coods[rte] = cy;
			
			for(int row=1;row<rows;row++)
			{
				//如果是在表头表尾区域内，那么跳过这些行
				if((row>=rts && row<=rte)||(row>=tfs && row<=tfe)) continue;
				int h = p.getRowHeight(row);
				if(!p.isRowVisible(row)) h=0;
				cy+=h;
				y_coods[row] = cy;
			}
			
			//画单元格
			for(int row=1;row<rows;row++)
			{
				if(!p.isRowVisible(row)) continue;
				for(int col=1;col<cols;col++)
				{
					if(!p.isColVisible(col)) continue;
					if(!p.isCellVisible(row,col)) continue;
					PdfCell cell = new PdfCell(cellSet,row,col,p);
					cell.drawCell(g2,x_coods,y_coods);
				}
			}

		}catch(Exception e)
		{
			throw new ReportError(e.getMessage(),e);
		}
	}
	
	/**
	 * Standalone sample that writes a one-page document with a two-column table holding the same
	 * phrase twice; it does not use the report classes.
	 */
	public static void main(String sArgs[])
	{
		Document document = null;

		document = new Document(new Rectangle(0,0,595,842),5,5,5,5);
		try
		{
			PdfWriter.getInstance(document,new FileOutputStream("d:\\b.pdf"));
			document.open();
			document.newPage();
			Phrase phrase = new Phrase("123");
			//表
			PdfPTable table = new PdfPTable(2);

			table.addCell(new PdfPCell(phrase));
			table.addCell(phrase);
			document.add(table);
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}finally{
			document.close();
		}
	}
	
	//用iText直接内容输出PDF
	public void out(OutputStream os)
	{
		// The watermark text is set only for the listed CellNo version values; otherwise it keeps
		// its prior value and drawPageCells draws it only when it is non-empty.
		if(CellNo.sVersionNo.equals("") || CellNo.sVersionNo.equals("4") || CellNo.sVersionNo.equals("5"))
		{
			watermark = "e表演示版(www.reportvendor.example)";
		}
		
		Document document = new Document(pageRect,marginLeft,marginRight,marginTop,marginBottom);
		try{
			// The writer is attached before open, and encryption is always enabled with the
			// constructor's passwords and permission bits before the document opens.
			PdfWriter writer = PdfWriter.getInstance(document,os);

			//加密和权限设置--------------------
			writer.setEncryption(true,userPassword,ownerPassword,permissions);
			//--------------------------------
			document.open();
			PdfContentByte pcb = writer.getDirectContent();
			
			// Pages are numbered from 1 to getPageCount(), and newPage before each draw starts a
			// fresh PDF page.
			for(int pageIndex=1;pageIndex<=pageBuilder.getPageCount();pageIndex++)
			{
				document.newPage();
				drawPage(pageIndex,pcb);
			} 
		}catch(ReportError er)
		{
			// ReportError passes through unchanged while other exceptions are wrapped; the finally
			// block closes the document if it was opened.
			throw er;
		}catch(Exception ex)
		{
			throw new ReportError(ex.getMessage(),ex);
		}finally{
			if(document.isOpen()) document.close();
		}
	}
}
