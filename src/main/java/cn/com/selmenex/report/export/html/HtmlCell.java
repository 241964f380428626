/*
 * Turns the properties of one cell of a CellSet, fixed at construction by row and column, into
 * pieces of HTML: a visibility check, a link URL built from urlPrefix, display text encoded
 * through HtmlEncoder, and an inline CSS string from getStyle. getStyle reads row heights and
 * column widths through a Parser at the given scale. setRange and setSkipColumnCheck must be
 * called before getStyle to affect its width calculation.
 */
package cn.com.selmenex.report.export.html;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.util.Escape;

import java.awt.Font;

/**
 * 根据<code>CellSet</code>中指定单元的属性，输出html代码片段。
 */
public class HtmlCell {
	private CellSet cellSet;
	private int row,col;
	private String urlPrefix;
	private boolean showEmpty=false;
	private float scale=1.0f;
	private boolean inNS=false;
	
	/**
	 * 如果调用<code>setSkipColumnCheck</code>设为true，则不运用自动的列宽算法。
	 */
	private boolean skipColumnCheck=false;
	
	//列宽计算时检查的行范围，未设置时取全部数据行。
	private int rangeStart=-1;
	private int rangeEnd=-1;
	
	public HtmlCell(CellSet cellSet,int row,int col,String urlPrefix,float scale){
		this.cellSet=cellSet;
		this.row=row;
		this.col=col;
		this.urlPrefix=urlPrefix;
		this.scale=scale;
	}
	
	/**
	 * A missing visibility property counts as visible; any other value must be a Boolean.
	 */
	boolean isVisible(){
		Object obj=cellSet.getPropertyValue(row,col,PropertyDefine.GRID_VISIBLE);
		if(obj==null) return true;
		return ((Boolean)obj).booleanValue();
	}
	
	/**
	 * 设置列宽计算时检查的行范围
	 * @param start 起始行
	 * @param end 结束行
	 */
	void setRange(int start, int end){
		this.rangeStart=start;
		this.rangeEnd=end;
	}

	/**
	 * 判断对象的文本是否非空。
	 */
	private boolean hasText(Object obj){
		if(obj==null) return false;
		return obj.toString().length()!=0;
	}
	
	void setShowEmpty(boolean value){
		showEmpty=value;
	}

	String getUrl(){
		Object obj=cellSet.getPropertyValue(row,col,PropertyDefine.GRID_HTML_LINK);
		if(obj==null) return null;
		
		String url=obj.toString();
		if(url.trim().length()==0) return null;
		if(url.indexOf(":")>0) return url;
		if(!url.startsWith("/")) url="/"+url;
		return urlPrefix+url;
	}	
	
	/**
	 * HtmlReport.writeCell writes the whole content of a cell (text, image, sub-report and the
	 * link around them) only when this is true, so it is true for every visible cell; whether
	 * the cell links is told by getLink().
	 */
	boolean hasLink(){
		return isVisible();
	}

	/**
	 * 单元格的链接地址，没有链接时为null。
	 */
	String getLink(){
		return getUrl();
	}

	/**
	 * 记录浏览器是否为非IE浏览器。
	 */
	void setInNS(boolean inNS){
		this.inNS=inNS;
	}

	void setSkipColumnCheck(boolean value){
		this.skipColumnCheck=value;
	}
	
	/**
	 * 返回用于显示的文本处理。
	 */
	String getText(){
		// The data type property is unboxed directly, so every cell read here must have it set, or
		// a NullPointerException is thrown.
		int type=((Integer)cellSet.getPropertyValue(row,col,PropertyDefine.GRID_DATA_TYPE)).intValue();
		//HTML类型的单元格直接输出反转义后的内容，不再进行编码。
		if(type==PropertyDefine.CDT_HTML.intValue()){
			String str=(String)cellSet.getPropertyValue(row,col,PropertyDefine.GRID_HTML_VALUE);
			return Escape.unescape(str);
		}
		String text=(String)cellSet.getPropertyValue(row,col,PropertyDefine.GRID_DISPLAY_VALUE);
		// The display value wins over the raw data. Whichever is used, an empty result yields ""
		// and anything else is HTML-encoded.
		if(text==null) text=getRawText();
		if(text==null||text.length()==0) return "";
		return HtmlEncoder.encode(text);
	}
	
	/**
	 * 返回单元格原始内容（字节数组按GBK解码），未进行Html转义。
	 */
	String getRawText(){
		Object obj=cellSet.getPropertyValue(row,col,PropertyDefine.GRID_DATA_VALUE);
		if(obj==null) return "";
		String text=obj.toString();
		if(obj instanceof byte[]){
			try{
				// Byte arrays are decoded as GBK; if that fails, the platform default charset is
				// used.
				text=new String((byte[])obj,"GBK");
			}catch(Exception ee){
				text=new String((byte[])obj);
			}
		}
		// Whitespace-only content becomes empty, while other text keeps its surrounding spaces.
		if(text.trim().length()==0) text="";
		return text;
	}	
	
	private Font getFont(){
		Object obj=cellSet.getPropertyValue(row,col,PropertyDefine.GRID_TEXT_FACE);
		String fontName="宋体";
		if(obj!=null) fontName=obj.toString();
		
		obj=cellSet.getPropertyValue(row,col,PropertyDefine.GRID_TEXT_SIZE);
		int fontSize=13;
		if(obj!=null) fontSize=Integer.parseInt(obj.toString());		
		
		int style=0;
		obj=cellSet.getPropertyValue(row,col,PropertyDefine.GRID_TEXT_BOLD);
		if(obj!=null){
			if(((Boolean)obj).booleanValue()) style=Font.BOLD;
		}
		obj=cellSet.getPropertyValue(row,col,PropertyDefine.GRID_TEXT_ITALIC);
		if(obj!=null){
			if(((Boolean)obj).booleanValue()) style+=Font.ITALIC;
		}
		Font font=new Font(fontName,style,fontSize);
		return font;
	}
			
	/**
	 * 获取单元（行、列或格）的样式，包括字号、行高、列宽等。
	 * @return style
	 */
	public String getStyle(){
		Parser parser=new Parser(cellSet);
		StringBuffer style=new StringBuffer(500);
		//遍历所有属性，查找是否有这些属性需要输出
		for(int i=0;i<PropertyDefine.prop_keys.length;i++){
			short key=PropertyDefine.prop_keys[i];
			Object obj=cellSet.getPropertyValue(row,col,key);
			if(obj==null) continue;			
			//第0行只输出左上角的501属性及列宽属性
			if(!((row==0&&col==0&&key==PropertyDefine.GRID_CSS_STYLE)||row!=0||key==PropertyDefine.GRID_WIDTH)) continue;
			//第0列（除左上角外）只输出行高属性
			if(!(col!=0||row==0||key==PropertyDefine.GRID_HEIGHT)) continue;
			switch(key){
				case PropertyDefine.GRID_CSS_STYLE:
					// Here continue moves on to the next property, so an empty CSS value adds
					// nothing, not even a semicolon.
					if(!hasText(obj)) continue;
					style.append(obj.toString()).append(";");
					break;
				case PropertyDefine.GRID_TEXT_SIZE:
					// The size is scaled, then truncated: 13 at scale 1.5 gives 19.5, written as
					// 19px.
					int fontSize=(int)(Integer.parseInt(obj.toString())*scale);	
					style.append("font-size:").append(fontSize).append("px;");
					break;
				case PropertyDefine.GRID_HEIGHT:
					int rowHeigth=parser.getRowHeight(row,scale);
					style.append("height:").append(rowHeigth).append("px;");
					break;
					
				case PropertyDefine.GRID_WIDTH:
					int width=parser.getColWidth(col,scale);
					//左上角的宽度为所有可见列宽之和
					if(row==0&&col==0){
						width=0;
						for(int cc=1;cc<parser.getColCount();cc++)
							if(parser.isColVisible(cc)) width+=parser.getColWidth(cc,scale);
					}
					else if(!skipColumnCheck){
						//找出本列各行中最大的缩进宽度，居中对齐时按两倍计
						int maxWidth=0;						
						// Rows 1 to the last row are checked by default; a range set through
						// setRange replaces them only when its start is above zero.
						int startRow=1;
						int endRow=cellSet.getRow()-1;
						if(this.rangeStart>0){
							startRow=rangeStart;
							endRow=rangeEnd;
						}
						for(int r=startRow;r<=endRow;r++){
							// Indent and alignment are unboxed for every row in the range, so each
							// row must carry both properties.
							int cellWidth = Math.round(((Integer) cellSet.getPropertyValue(r,col,
												PropertyDefine.GRID_INDENT)).intValue()*scale);
							int alignment = ((Integer) cellSet.getPropertyValue(r,col,
										PropertyDefine.GRID_ALIGN)).intValue();
							if (alignment==PropertyDefine.CA_CENTER.intValue())
									cellWidth = cellWidth * 2;
							if(cellWidth>maxWidth) maxWidth=cellWidth;
						}
						//列宽大于最大缩进时，从列宽中扣除
						if(maxWidth>0){
							// Example: a width of 100 and a centered indent of 10 at scale 1 give
							// maxWidth 20 and a width of 80. If the indent reaches the width, the
							// width stays unchanged.
							int deltaWidth = width - maxWidth;
							if (deltaWidth > 0)  width =  deltaWidth;
						}
					}
					//左上角不输出列宽
					if(!(row<=0&&col<=0))
						style.append("width:").append(width).append("px;");
					break;
			}
		}
		
		return style.toString();
	}
}
