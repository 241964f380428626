/*
 * Draws one report grid cell onto a Graphics2D: the background fill, then content chosen by the
 * cell's data type (text, a diagonal lean line, a nested sub-report, a chart or a picture), then
 * the border. Placement comes from two coordinate arrays built by the caller: entry 0 is the left
 * or top edge and entry i is the right or bottom edge of column or row i. A cell that starts at
 * column c and spans n columns therefore runs from entry c-1 to entry c+n-1. Style values are read
 * from the CellSet, while spans, merge state and data type come from the Parser. drawSubReport
 * builds its own coordinate arrays and draws the nested cells through new instances of this class.
 */
package cn.com.selmenex.report.export.pdf;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Field;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.export.LeanLine;
import cn.com.selmenex.report.export.TextUtils;
import cn.com.selmenex.util.ReportError;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

/**
 * Instances are created cell by cell in the drawing loops, and each one is used there for a single
 * drawCell call.
 */
public class PdfCell {
	private CellSet cellSet;
	private Parser parser;
	
	/**
	 * Grid positions start at 1, because entry 0 of the coordinate arrays holds the leading edge;
	 * that is why drawCell subtracts 1 for the start edge.
	 */
	int rowIndex;
	int colIndex;
	
	public PdfCell(CellSet cellSet,int rowIndex,int colIndex,Parser parser)
	{
		this.cellSet = cellSet;
		this.parser = parser;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
	}
	
	/**
	 * Prefers the formatted display value and falls back to the raw data value. Byte arrays are
	 * decoded as GBK text, and if that charset is unavailable the method returns null rather than
	 * an empty string.
	 */
	private String getText()
	{
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_DISPLAY_VALUE);
		if(obj==null) obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_DATA_VALUE);
		if(obj==null) return ""; 
	
		String sText = null;

		if(obj instanceof byte[])
		{
			try {
				sText = new String((byte[])obj,"GBK");
			} catch (UnsupportedEncodingException e) {
			}
		}else{
			sText = obj.toString();
		}
		return sText;
	}
	
	/**
	 * Lays a nested CellSet out inside this cell's box (x, y, width, height) with the same
	 * coordinate scheme as the page drawer, then draws each visible nested cell. The area used is
	 * the smaller of the sub-report size and the box, placed by this cell's alignment. Any
	 * failure, including a missing alignment value, is rethrown as ReportError.
	 */
	private void drawSubReport(CellSet cellSet,Graphics2D g2,int x,int y,int width,int height)
	{
		Parser p = new Parser(cellSet);
		try{
			int cellSetHeight = p.getCellSetHeight();
			int cellSetWidth = p.getCellSetWidth();
			
			//如果子表尺寸没有外面单元格尺寸大的话，取子表尺寸
            int subWidth = cellSetWidth<=width ? cellSetWidth : width;
            int subHeight = cellSetHeight<=height ? cellSetHeight : height;
            
            // Example: a box width of 200 and a sub-report width of 120 give an offset of 40 when
            // centred and 80 when right-aligned; any other alignment keeps x.
            int al =((Integer) (parser.getPropertyValue(rowIndex, colIndex, PropertyDefine.GRID_ALIGN))).intValue();
            if(al==PropertyDefine.CA_CENTER.intValue()){
                //居中
                x += (width-subWidth)/2;
            }else if(al==PropertyDefine.CA_RIGHT.intValue()){
                //居右
                x += (width-subWidth);
            }
            
            al =((Integer) (parser.getPropertyValue(rowIndex, colIndex, PropertyDefine.GRID_VALIGN))).intValue();
            if(al==PropertyDefine.CVA_MIDDLE.intValue()){
                //居中
                y += (height-subHeight)/2;
            }else if(al==PropertyDefine.CVA_BOTTOM.intValue()){
                //居下
                y += (height-subHeight);
            }
            
			int cols = p.getColCount();
			int rows = p.getRowCount();

			//列坐标
			int x_coods[] = new int[cols];
			// After entry 0, each entry is the running sum of column widths, and hidden columns
			// add 0. With x = 10 and widths 50 and 80, the array is [10, 60, 140].
			int cx=x;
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
			int cy=y;
			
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
					int row = rte;
					// Header rows are stacked upward from the top edge: entry rte holds y, and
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
			
			field = p.getPageFooter();
			// Footer rows are laid out downward, starting at the bottom of the sub-report area
			// that is used.
			int fi = y+ subHeight;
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
			
			// Body rows start again at the top edge, and rows inside the header or footer range
			// keep the edges set above. With no header or footer, both ranges are 0..0, so no row
			// from 1 upward is skipped.
			cy = y;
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
				// Hidden rows, columns and cells are skipped here; drawCell filters out merged
				// cells that are not the first of their block.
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
	 * 画单元格边框，坐标为左上角和右下角
	 * 
	 * @param g2
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	private void drawBorder(Graphics2D g2, int x1, int y1, int x2, int y2) {
		// CellBorder is given the page header and footer fields along with the cell, and it
		// receives the box as origin plus width and height.
		CellBorder border = new CellBorder(g2,parser,rowIndex,colIndex,false);
		//设置表头表尾
		border.setPageHeaderAndFooter(parser.getPageHeader(),
				parser.getPageFooter());
		border.drawBorder(x1, y1, x2 - x1, y2 - y1);
	}
	private int getHAlign()
	{
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_ALIGN);
		// A missing horizontal alignment defaults to left; getVAlign defaults a missing vertical
		// alignment to middle.
		if(obj==null) return PropertyDefine.CA_LEFT.intValue();
		return (Integer)obj;
	}
	private void fillBackground(Graphics2D g2,int x1,int y1,int x2,int y2)
	{
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_BACK_COLOR);
		if(obj==null) return;
		// The stored value is an integer RGB. java.awt.Color(int) uses its low 24 bits and makes
		// the colour opaque.
		Color color = new Color(Integer.parseInt(obj.toString()));
		try{
			g2.setColor(color);
			g2.fillRect(x1,y1,x2-x1,y2-y1);
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
	}
	
	private int getVAlign()
	{
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_VALIGN);
		if(obj==null) return PropertyDefine.CVA_MIDDLE.intValue();
		return (Integer)obj;
	}
	
	private void drawTextContent(Graphics2D g2,int x1,int y1,int x2,int y2)
	{
		// Callers pass both corners; they are turned into width and height here for TextUtils.
		TextUtils.drawText(g2,getText(),x1,y1,x2-x1,y2-y1,isWordWrap(),isShrinkToFit(),getHAlign(),getVAlign(),getIndent(),getFont(),getFontColor());
	}
	/**
	 * Defaults to DialogInput at size 13 in plain style. A size such as "12pt" or "12px" loses its
	 * two-letter suffix and becomes 12, and a size that cannot be parsed keeps 13. Bold and italic
	 * each add their style bit.
	 */
	private Font getFont()
	{
		String sFontName = "DialogInput";
		
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_TEXT_FACE);
		if(obj!=null) sFontName = obj.toString();

		int iFontSize = 13;
		obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_TEXT_SIZE);
		if(obj!=null) 
		{
			String s = obj.toString().trim();
			if(s.endsWith("pt") || s.endsWith("px"))
			{
				s = s.substring(0,s.length()-2);
			}
			try{
				iFontSize = Integer.parseInt(s);
			}catch(Exception ex){}
		}
		
		int iStyle = Font.PLAIN;

		//是否粗体
		obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_TEXT_BOLD);
		if(obj!=null)
		{
			if((Boolean)obj) iStyle+=Font.BOLD;
		}
		
		//是否斜体
		obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_TEXT_ITALIC);
		if(obj!=null)
		{
			if((Boolean)obj) iStyle+=Font.ITALIC;
		}
		return new Font(sFontName,iStyle,iFontSize);
	}
	private Color getFontColor()
	{
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_TEXT_COLOR);
		if(obj!=null)
		{
			return new Color(Integer.parseInt(obj.toString()));
		}
		return Color.black;
	}
	
	private boolean isShrinkToFit()
	{
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_TEXT_UNDERLINE);
		if(obj==null) return false;
		return ((Boolean)obj).booleanValue();
	}
	private boolean isWordWrap()
	{
		boolean b = false;
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_WORDWRAP);
		if(obj!=null) b = ((Boolean)obj).booleanValue();
		return b;
	}
	private int getIndent()
	{
		int w = 0;
		Object obj = cellSet.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_INDENT);
		if(obj!=null) w = Integer.parseInt(obj.toString());
		return w;
	}
	
	/**
	 * 画单元格
	 * 
	 * @param g2 Graphics2D
	 * @param col_coods 列坐标
	 * @param row_coods 行坐标
	 */
	public void drawCell(Graphics2D g2,int col_coods[],int row_coods[]) {
		// Only the first cell of a merged block draws, using the full span, so the merged area is
		// painted once.
		if(parser.isMerged(rowIndex,colIndex) && !parser.isMergedFirstCell(rowIndex,colIndex)) return;
			
		int cols = parser.getColSpan(rowIndex,colIndex,true);
		int rows = parser.getRowSpan(rowIndex,colIndex,true);
		
		//画背景---------------------------------------------------------------
		fillBackground(g2,
				col_coods[colIndex - 1],
				row_coods[rowIndex - 1],
				col_coods[colIndex + cols - 1],
				row_coods[rowIndex + rows - 1]);
		//---------------------------------------------------------------------

		//画内容---------------------------------------------------------------
		Object obj =parser.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_DATA_TYPE); 
		// A cell with no data type is treated as text.
		if(obj==null) obj = PropertyDefine.CDT_TEXT;
		int dt = Integer.parseInt(obj.toString());
		// Content errors are printed and swallowed, so the border below is still drawn.
		try{
			if(dt==PropertyDefine.CDT_TEXT.intValue())
			{
				obj = parser.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_LEAN_LINE);
				// A lean line replaces the text when one is set. LeanLine takes origin plus width
				// and height, whereas drawTextContent takes both corners.
				if(obj == null || ((Integer)obj).intValue()==PropertyDefine.CLL_NONE.intValue())
				{
					drawTextContent(g2,
							col_coods[colIndex - 1],
							row_coods[rowIndex - 1],
							col_coods[colIndex + cols - 1],
							row_coods[rowIndex + rows - 1]
					);
				}else {
					LeanLine leanLine = new LeanLine(parser,rowIndex,colIndex);
					leanLine.draw(g2,
							col_coods[colIndex - 1],
							row_coods[rowIndex - 1],
							col_coods[colIndex + cols - 1]-col_coods[colIndex - 1],
							row_coods[rowIndex + rows - 1]-row_coods[rowIndex - 1]
					);
				}
			}else if(dt==PropertyDefine.CDT_SUBREPORT.intValue())
			{
				obj = parser.getPropertyValue(rowIndex,colIndex,PropertyDefine.GRID_DATA_VALUE);
				// A data value that is not a CellSet is drawn as plain text.
				if(obj instanceof CellSet)
				{
					// The sub-report is drawn only when the parser reports this cell as visible.
					if(parser.isCellVisible(rowIndex,colIndex))
						drawSubReport((CellSet)obj,g2,
								col_coods[colIndex - 1],
								row_coods[rowIndex - 1],
								col_coods[colIndex + cols - 1]- col_coods[colIndex - 1],
								row_coods[rowIndex + rows - 1]- row_coods[rowIndex - 1]
						);
				}else{
					drawTextContent(g2,
							col_coods[colIndex - 1],
							row_coods[rowIndex - 1],
							col_coods[colIndex + cols - 1],
							row_coods[rowIndex + rows - 1]
					);
				}
			}else if( ( (!parser.isMerged(rowIndex,colIndex)) || ( (parser.isMerged(rowIndex,colIndex)) && (parser.isMergedFirstCell(rowIndex,colIndex))))
					&& ( (dt==PropertyDefine.CDT_GRAPH.intValue()) || (dt==PropertyDefine.CDT_PIC_DB.intValue()) || (dt==PropertyDefine.CDT_PIC_FILE.intValue())
				)
			)
			{
				//统计图或图片
				drawImage(g2,parser,rowIndex,colIndex,
						col_coods[colIndex - 1],
						row_coods[rowIndex - 1],
						col_coods[colIndex + cols - 1]- col_coods[colIndex - 1],
						row_coods[rowIndex + rows - 1]- row_coods[rowIndex - 1]
				);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		//画边框---------------------------------------------------------------
		drawBorder(g2,
				col_coods[colIndex - 1],
				row_coods[rowIndex - 1],
				col_coods[colIndex + cols - 1],
				row_coods[rowIndex + rows - 1]);	
		//---------------------------------------------------------------------
	}
	
	
	/**
	 * Decodes the cell's data value as an image through the JAI "stream" operation, passes it
	 * through ImageTransparencyFilter and scales it to fill the box; the float coordinates are
	 * truncated to int. A null value draws nothing, and a value that is not a byte array fails the
	 * cast.
	 */
	public static void drawImage(Graphics2D g2,Parser p,int from_row,int from_col,float x,float y,float width,float height)
	{
		byte[] imgBuffer =  (byte[])p.getPropertyValue(from_row,from_col,PropertyDefine.GRID_DATA_VALUE);
		if(imgBuffer==null) return;

		PlanarImage pi = (PlanarImage)JAI.create("stream", SeekableStream.wrapInputStream(new ByteArrayInputStream(imgBuffer),false));
		java.awt.Image bi = ImageTransparencyFilter.filter(pi.getAsBufferedImage());
		g2.drawImage(bi,(int)x,(int)y,(int)width,(int)height,null);		
	}

}
