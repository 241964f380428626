/*
 * Draws the border lines of one report cell, or of the merged region containing it, onto an AWT
 * Graphics, reading width, style and color for each edge from a Parser. drawBorder is the entry
 * point: a plain cell gets four segments, while a merged region is walked row by row and column by
 * column, so each piece of an edge uses its own cell's properties. setScale and
 * setPageHeaderAndFooter change segment lengths and the first and last body rows, so they must be
 * called before drawBorder.
 */
package cn.com.selmenex.report.export.pdf;

import cn.com.selmenex.report.cell.Field;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * 根据<code>CellSet</code>中网格线相关属性，输出指定位置的网格线。
 * 网格线包括：上、下、左、右四条边的线。
 *
 */
public class CellBorder {
	private Parser parser;
	private int row,col;
	/**
	 * When true, missing or none-style borders are still drawn as thin gray lines, and page header
	 * and footer rows are not excluded from the body.
	 */
	private boolean showHidden;
	private int firstRow;
	private int lastRow;
	private Graphics graphics;
	private float scale=1.0f;
	
	public CellBorder(Graphics graphics,Parser parser,int row,int col,boolean showHidden){
		this.graphics=graphics;
		this.parser=parser;
		this.row=row;
		this.col=col;
		this.showHidden=showHidden;
		// Body rows default to 1 through the last row. setPageHeaderAndFooter can narrow them,
		// which changes what isTopmost and isLastRow report.
		this.firstRow=1;
		this.lastRow=parser.getRowCount()-1;
	}
	
	/**
	 * 判断此单元是否是最后一行（考虑合并）
	 */
	private boolean isLastRow(){
		// For a merged cell the region's end row is compared, so every cell of a region that
		// reaches lastRow counts as last.
		if(parser.isMerged(row,col)) return parser.getMergedEndRow(row,col)==lastRow;
		return row==lastRow;
	}
	
	/**
	 * 判断指定边框是否是双线。方向：1上，2下，3左，4右。
	 */
	private boolean isDoubleBorder(int row,int col,int direction){
		Object obj=null;
		switch(direction){
			case 1:
				obj=parser.getPropertyValue(row,col,PropertyDefine.GRID_TOP_BORDER_STYLE);
				break;
			case 2:
				obj=parser.getPropertyValue(row,col,PropertyDefine.GRID_BOTTOM_BORDER_STYLE);
				break;
			case 3:
				obj=parser.getPropertyValue(row,col,PropertyDefine.GRID_LEFT_BORDER_STYLE);
				break;
			case 4:
				obj=parser.getPropertyValue(row,col,PropertyDefine.GRID_RIGHT_BORDER_STYLE);
				break;
		}
		if(obj==null) return false;
		return ((Integer)obj).intValue()==PropertyDefine.CBS_DOUBLE.intValue();
	}
	
	/**
	 * 绘制单元格的一条边线，方向：1上，2下，3左，4右。
	 * @param pmColorStart 角标志，双线时用于调整端点
	 * 				0：处理所有角
	 * 				1：左上角
	 * 				2：右上角
	 * 				4：左下角
	 * 				8：右下角
	 */
	private void drawSegment(Graphics g, int start_x,int start_y,int end_x,int end_y,int direction,int pmColorStart,int row,int col){
		int propertyWidthId=0;
		int propertyStyleId=0;
		int propertyClorId=0;
		switch(direction){
			case 1:
				propertyWidthId=PropertyDefine.GRID_TOP_BORDER_WIDTH;
				propertyStyleId=PropertyDefine.GRID_TOP_BORDER_STYLE;
				propertyClorId=PropertyDefine.GRID_TOP_BORDER_COLOR;
				break;
			case 2:
				propertyWidthId=PropertyDefine.GRID_BOTTOM_BORDER_WIDTH;
				propertyStyleId=PropertyDefine.GRID_BOTTOM_BORDER_STYLE;
				propertyClorId=PropertyDefine.GRID_BOTTOM_BORDER_COLOR;
				break;
			case 3:
				propertyWidthId=PropertyDefine.GRID_LEFT_BORDER_WIDTH;
				propertyStyleId=PropertyDefine.GRID_LEFT_BORDER_STYLE;
				propertyClorId=PropertyDefine.GRID_LEFT_BORDER_COLOR;
				break;
			case 4:
				propertyWidthId=PropertyDefine.GRID_RIGHT_BORDER_WIDTH;
				propertyStyleId=PropertyDefine.GRID_RIGHT_BORDER_STYLE;
				propertyClorId=PropertyDefine.GRID_RIGHT_BORDER_COLOR;
				break;
		}
		Object obj=parser.getPropertyValue(row,col,(short)propertyWidthId);
		Object objType=parser.getPropertyValue(row,col,(short)propertyStyleId);
		Object objColor=parser.getPropertyValue(row,col,(short)propertyClorId);
			
		Graphics2D g2d=((Graphics2D)g);
		if (objColor == null)
			g2d.setColor(Color.lightGray);
		else{
			// The stored color is an integer parsed with its alpha byte kept, so a value with
			// alpha 0 draws invisibly.
			g2d.setColor(new Color(Integer.parseInt(objColor.toString()), true));
		}
		float borderWidth=0.5f;
		if(obj!=null) borderWidth=Float.parseFloat(obj.toString());
		
		Stroke border=new BasicStroke(borderWidth);
		
		int styleValue=-1;
		// A missing style draws nothing unless showHidden is set; in that case the line keeps the
		// color and width found above with a solid stroke.
		if(objType!=null){
			styleValue=Integer.parseInt(objType.toString());
			if(styleValue==PropertyDefine.CBS_NONE.intValue()){
				if(!showHidden) return;
				//否则以细线显示
				border=new BasicStroke(0.5f);
				g2d.setColor(Color.lightGray);
			} 
			//虚线
			if(styleValue==PropertyDefine.CBS_DASHED.intValue()){
				float[] dash={5,3};
				border=new BasicStroke(borderWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dash,0);
			}
			//点线
			if(styleValue==PropertyDefine.CBS_DOTTED.intValue()){
				// This pattern alternates a 10-unit dash and a 2-unit dash, with 3-unit gaps.
				float[] dash={10,3,2,3};
				border=new BasicStroke(borderWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dash,0);
			}
			//未修改
			if(styleValue==PropertyDefine.CBS_NOTMODIFIED.intValue()){
				// Not-modified borders ignore the stored color and width and use a light-gray
				// 2-unit stroke with 1-unit dashes.
				g2d.setColor(Color.lightGray);
				float dashWidth=2.0f;
				float[] dash={1.0f,1.0f};
				border=new BasicStroke(dashWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dash,0);
			}
		} else{
			if(!showHidden) return;
		}
			
		// The previous stroke is restored after drawing; the early returns above come before it is
		// changed.
		Stroke old=g2d.getStroke();
		g2d.setStroke(border);
		
		//双线
		if(styleValue==PropertyDefine.CBS_DOUBLE.intValue()){
			switch(direction){
				case 3:{
					//处于最外侧时先画外线，再向内偏移
					if(isLeftmost()){
						g2d.drawLine(start_x,start_y,end_x,end_y);
						start_x++;
						end_x++;
					}
					start_x++;
					end_x++;
					if(isDoubleBorder(row,col,1)){
						// A pmColorStart of 0 applies every corner; otherwise only corners whose
						// bits are set move. For example, 17 from drawBorder has bit 1, so only
						// the top-left end moves.
						if(pmColorStart==0||(1&pmColorStart)!=0){
							start_y++;
							if(isTopmost()) start_y++;
						}
					}
					if(isDoubleBorder(row,col,2)){
						if(pmColorStart==0||(4&pmColorStart)!=0){
							end_y--;
							if(isLastRow()) end_y--;
						}
					}
					break;
				}
				case 4:{
					if(isRightmost()){
						g2d.drawLine(start_x,start_y,end_x,end_y);
						start_x--;
						end_x--;
					}
					start_x--;
					end_x--;
					if(isDoubleBorder(row,col,1)){
						if(pmColorStart==0||(2&pmColorStart)!=0){
							start_y++;
							if(isTopmost()) start_y++;
						}
					}
					if(isDoubleBorder(row,col,2)){
						if(pmColorStart==0||(8&pmColorStart)!=0){
							end_y--;
							if(isLastRow()) end_y--;
						}
					}
					break;
				}
				case 1:{
					if(isTopmost()){
						g2d.drawLine(start_x,start_y,end_x,end_y);
						start_y++;
						end_y++;
					}
					start_y++;
					end_y++;
					if(isDoubleBorder(row,col,3)){
						if(pmColorStart==0||(1&pmColorStart)!=0){
							start_x++;
							if(isLeftmost()) start_x++;
						}
					}
					if(isDoubleBorder(row,col,4)){
						if(pmColorStart==0||(2&pmColorStart)!=0){
							end_x--;
							if(isRightmost()) end_x--;
						}
					}
					break;
				}
				case 2:{
					if(isLastRow()){
						g2d.drawLine(start_x,start_y,end_x,end_y);
						start_y--;
						end_y--;
					}
					start_y--;
					end_y--;
					if(isDoubleBorder(row,col,3)){
						if(pmColorStart==0||(4&pmColorStart)!=0){
							start_x++;
							if(isLeftmost()) start_x++;
						}
					}
					if(isDoubleBorder(row,col,4)){
						if(pmColorStart==0||(8&pmColorStart)!=0){
							end_x--;
							if(isRightmost()) end_x--;
						}
					}
					break;
				}
			}
		}
		
		g2d.drawLine(start_x,start_y,end_x,end_y);
		g2d.setStroke(old);
	}
	
	private boolean isRightmost(){
		if(parser.isMerged(row,col)) return parser.getMergedEndCol(row,col)==parser.getColCount()-1;
		return col==parser.getColCount()-1;
	}
	
	private boolean isTopmost(){
		if(parser.isMerged(row,col)) return parser.getMergedStartRow(row,col)==firstRow;
		return row==firstRow;
	}	
	
	private boolean isLeftmost(){
		if(parser.isMerged(row,col)) return parser.getMergedStartCol(row,col)==1;
		return col==1;
	}
	
	/**
	 * 在指定的坐标输出网格线。
	 */
	public void drawBorder(int x,int y,int w,int h){
		if(parser.isMerged(row,col)){
			int startRow=parser.getMergedStartRow(row,col);
			int endRow=parser.getMergedEndRow(row,col);
			int startCol=parser.getMergedStartCol(row,col);
			int endCol=parser.getMergedEndCol(row,col);
			//合并单元格逐段绘制，16为基础标志，首尾段再加上对应的角标志
			int sign=16;
			int start_x1=x;
			int start_y1=y;
			int end_x1=start_x1;
			int h1=0;
			for(int r1=startRow;r1<=endRow;r1++){
				// Hidden rows are skipped unless showHidden is set, so segments stack over visible
				// rows only, each as tall as its scaled row height.
				if(showHidden||parser.isRowVisible(r1)){
					h1=parser.getRowHeight(r1,scale);
					end_x1=start_x1;
					int end_y1=start_y1+h1;
					sign=16;
					if(r1==startRow) sign+=1;
					if(r1==endRow) sign+=4;
					// Each left segment reads the border of its own row in the region's first
					// column.
					drawSegment(graphics,start_x1,start_y1,end_x1,end_y1,3,sign,r1,startCol);
					start_y1=end_y1;
				}
			}
			sign=16;
			start_x1=x+w;
			start_y1=y;
			end_x1=start_x1;
			h1=0;
			for(int r1=startRow;r1<=endRow;r1++){
				if(showHidden||parser.isRowVisible(r1)){
					h1=parser.getRowHeight(r1,scale);
					end_x1=start_x1;
					int end_y1=start_y1+h1;
					sign=16;
					if(r1==startRow) sign+=2;
					if(r1==endRow) sign+=8;
					// Right segments read the region's last column, and the top and bottom
					// segments below read its first and last row.
					drawSegment(graphics,start_x1,start_y1,end_x1,end_y1,4,sign,r1,endCol);
					start_y1=end_y1;
				}
			}
			sign=16;
			start_x1=x;
			start_y1=y;
			int end_y1=start_y1;
			int w1=0;
			for(int c1=startCol;c1<=endCol;c1++){
				if(showHidden||parser.isColVisible(c1)){
					w1=parser.getColWidth(c1,scale);
					end_y1=start_y1;
					end_x1=start_x1+w1;
					sign=16;
					if(c1==startCol) sign+=1;
					if(c1==endCol) sign+=2;
					drawSegment(graphics,start_x1,start_y1,end_x1,end_y1,1,sign,startRow,c1);
					start_x1=end_x1;
				}
			}
			sign=16;
			start_x1=x;
			start_y1=y+h;
			end_y1=start_y1;
			w1=0;
			for(int c1=startCol;c1<=endCol;c1++){
				if(showHidden||parser.isColVisible(c1)){
					w1=parser.getColWidth(c1,scale);
					end_x1=start_x1+w1;
					sign=16;
					if(c1==startCol) sign+=4;
					if(c1==endCol) sign+=8;
					drawSegment(graphics,start_x1,start_y1,end_x1,end_y1,2,sign,endRow,c1);
					start_x1=end_x1;
				}
			}
		}else{
			// A plain cell draws top, bottom, left and right with flag 0, so all corners of double
			// lines are adjusted.
			drawSegment(graphics,x,y,x+w,y,1,0,row,col);
			drawSegment(graphics,x,y+h,x+w,y+h,2,0,row,col);
			drawSegment(graphics,x,y,x,y+h,3,0,row,col);
			drawSegment(graphics,x+w,y,x+w,y+h,4,0,row,col);
		}
	}
	
	/**
	 * 设置页头及页脚区域，据此确定正文的首行与末行（显示隐藏线时不生效）。
	 */
	public void setPageHeaderAndFooter(Field pageHeader,Field pageFooter){		
		if(!showHidden){
			// Example: a header ending at row 3 makes row 4 the first body row, and a footer
			// starting at row 20 makes row 19 the last.
			if(pageHeader!=null) firstRow=pageHeader.getEndRow()+1;
			if(pageFooter!=null) lastRow=pageFooter.getStartRow()-1;
		}			
	}
	
	public void setScale(float scale){
		this.scale=scale;
	}
}
