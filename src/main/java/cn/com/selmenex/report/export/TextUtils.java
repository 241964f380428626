/*
 * Painting helpers for cell text. drawText shrinks the box by the margin and by 3 px of padding at
 * the top and bottom. It then either truncates the text to one line with fitText or splits it with
 * wrapString, aligns each line and optionally underlines it. getStreamBytes reads a stream fully
 * into one array.
 */
package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.StringTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 该文件包含了绘制文本需要使用的函数。
 */
public class TextUtils
{
	
	/**
	 * 为字符串添加下划线
	 * @param g
	 * @param str
	 * @param sx
	 * @param sy
	 * @param strW
	 * @param d
	 * @param useUnderline
	 */
	private static void drawStringWithUnderline(Graphics g,String str,int sx,int sy,int strW,int d,boolean useUnderline)
	{
			if(str==null||str.length()==0) 
			{
				return;
			}
			g.drawString(str,sx,sy);
			if(!useUnderline) return;
			Graphics2D g2d=(Graphics2D)g;
			Stroke stroke=g2d.getStroke();
			g2d.setStroke(new BasicStroke((float)0.75));
			// Paint mode makes the underline overwrite the pixels under it rather than combine
			// with them.
			g2d.setPaintMode();
			// The underline lies d px below the baseline, where drawText passes the font descent
			// as d, and it spans the measured string width.
			g2d.drawLine(sx,sy+d,sx+strW,sy+d);
			g2d.setStroke(stroke);
			
	}
	
	
	/**
	 * 对输入的字符串进行截断，如果该字符串的绘制宽度大于width,截成绘制宽度不超过width的最长前缀
	 * @param txt
	 * @param fontMetrics
	 * @param width
	 * @return
	 */
	private static String fitText(String txt, FontMetrics fontMetrics, int width)
	{
		String s=txt;
		while (fontMetrics.stringWidth(s)>width)
		{
			s=s.substring(0,s.length()-1);
			// Once only whitespace remains the result is "", which also stops the loop before an
			// empty string would be cut.
			if(s.trim().length()==0) 
			{
				s="";
				break;
			}
		}
		return s;
	}

	/**
	 * 在x,y,width,height矩形内绘制text文本
	 * @param g  画笔
	 * @param text         文本
	 * @param x            矩形左上角x
	 * @param y            矩形左上角y
	 * @param width        矩形宽度
	 * @param height       矩形高度
	 * @param wrapText     是否可以折行
	 * @param showUnderline 是否显示下划线
	 * @param hAlign       水平对齐方式
	 * @param vAlign       垂直对齐方式
	 * @param margin       边距
	 * @param font         字体
	 * @param textColor    文本颜色
	 */	
	public static void drawText(Graphics g, String text, int x, int y, int width, int height,
			boolean wrapText,boolean showUnderline, int hAlign, int vAlign, int margin, Font font, Color textColor)
	{

		if (text == null || text.trim().length() == 0)
		{
			return;
		}

		g.setColor(textColor);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics(font);
		
		// Centre alignment removes the margin from both sides, left alignment only from the left,
		// and right alignment only from the right; any other alignment keeps the full width.
		if (hAlign == PropertyDefine.CA_CENTER.intValue())
		{
			x += margin;
			width -= margin * 2;
		} else if (hAlign == PropertyDefine.CA_LEFT.intValue())
		{
			x += margin;
			width -= margin;
		} else if (hAlign == PropertyDefine.CA_RIGHT.intValue())
		{
			width -= margin;
		}
		
		//上下各留3像素边距
		y += 3;
		height -= 6;
		
		int strWidth = fm.stringWidth(text);
		int asc = fm.getAscent();
		int desc = fm.getDescent();

		
		if (!wrapText)
		{
			if (strWidth > width)
			{
				text=fitText(text,fm,width);
				strWidth=fm.stringWidth(text);
			}
			int sx = x;
			if (hAlign == PropertyDefine.CA_CENTER.intValue())
			{
				sx = x + (width - strWidth) / 2;
			} else if (hAlign == PropertyDefine.CA_RIGHT.intValue())
			{
				sx = x + width - strWidth;
			}
			int sy = y + asc;
			if (vAlign == PropertyDefine.CVA_MIDDLE.intValue())
			{
				// Example: height 40, ascent 12 and descent 4 give (40-16)/2 + 12, so the baseline
				// is at y+24.
				sy = y + (height - asc - desc) / 2 + asc;
			} else if (vAlign == PropertyDefine.CVA_BOTTOM.intValue())
			{
				sy = y + height - desc;
			}
			drawStringWithUnderline(g,text,sx,sy,strWidth,desc,showUnderline);
			
		} else
		{ //折行处理
			ArrayList sa = wrapString(text, fm, width);
			int rowHeight = asc + desc + fm.getLeading();
			int sy = y;
			if (vAlign == PropertyDefine.CVA_MIDDLE.intValue())
			{
				sy = y + (height - rowHeight * sa.size()) / 2;
			} else if (vAlign == PropertyDefine.CVA_BOTTOM.intValue())
			{
				sy = y + height - rowHeight * sa.size();
			}
			// A block taller than the box is pinned to its top. The loop stops once a line's top
			// passes the bottom, so the overflowing lines are not drawn.
			if (sy < y)
				sy = y;
			for (int i = 0; i < sa.size() && sy <= y + height; i++, sy += rowHeight)
			{
				String substr = (String) sa.get(i);
				// wrapString ends the last piece of each source line with a newline, which is
				// stripped here before measuring.
				if (substr.endsWith("\n"))
				{
					substr = substr.substring(0, substr.length() - 1);
				}
				strWidth = fm.stringWidth(substr);
				int sx = x;
				if (hAlign == PropertyDefine.CA_CENTER.intValue())
				{
					sx = x + (width - strWidth) / 2;
				} else if (hAlign == PropertyDefine.CA_RIGHT.intValue())
				{
					sx = x + width - strWidth;
				}
				drawStringWithUnderline(g,substr,sx,sy+asc,strWidth,desc,showUnderline);
			}
		}
	}
	

	/**
	 * 读取输入流中所有的字节，将其返回。
	 * 
	 * @param in
	 * @return
	 * @throws Exception
	 */
	public static byte[] getStreamBytes(InputStream in) throws Exception
	{
		// Reads in 100 KB chunks and copies each one out, because buf is reused on the next read.
		// The chunks are then joined into one exact-size array. A read that returns 0 or -1 ends
		// the loop.
		ArrayList al = new ArrayList();
		int total = 0;
		byte[] buf = new byte[100 * 1024];
		while (true)
		{
			int count = in.read(buf);
			if (count <= 0)
				break;
			byte[] bufTmp = new byte[count];
			System.arraycopy(buf, 0, bufTmp, 0, count);
			al.add(bufTmp);
			total += count;
		}

		byte[] result = new byte[total];
		int position = 0;
		for (int i = 0; i < al.size(); i++)
		{
			byte[] temp = (byte[]) al.get(i);
			System.arraycopy(temp, 0, result, position, temp.length);
			position += temp.length;
		}
		return result;

	}
	

	/**
	 * 拆分字符串,将text文本拆分成一个ArrayList，每一个元素就是文本中在宽度为rowWidth内写成的一个可以显示的字符串
	 * @param text
	 * @param fontMetrics
	 * @param rowWidth
	 * @return
	 */
	public static ArrayList wrapString(String text, FontMetrics fontMetrics, int rowWidth)
	{
		ArrayList list = new ArrayList();
		text=StringTools.replace(text,"\\n","\n");//处理文本中的换行\n
		ArgToken t=new ArgToken(text,'\n',true,true,true);//按照\n拆分text
		String strTmp;
		while(t.hasNext())
		{ //循环拆分单句.
			strTmp=t.next();
			int count=strTmp.length();
			String line="";
			// Characters are added one at a time. When the line grows wider than rowWidth,
			// everything except the new character is emitted and the line restarts with that
			// character. For example, if "ab" fits and "abc" does not, "ab" is emitted and "c"
			// starts the next line. A single character wider than rowWidth adds an empty line
			// before it.
			for(int i=0;i<count;i++)
			{
				char c=strTmp.charAt(i);
				line+=c;
				if(fontMetrics.stringWidth(line)>rowWidth)
				{
					list.add(line.substring(0,line.length()-1));
					line=""+c;
				}
			}
			// The remainder of every source line is added with a trailing newline, even when it is
			// empty.
			list.add(line+"\n");
		}
		return list;
	}
}
