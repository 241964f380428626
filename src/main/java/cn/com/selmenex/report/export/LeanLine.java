/*
 * Paints a diagonal-header cell. It fills the background, draws one or two diagonal lines from the
 * top-left corner in the cell's lean-line colour and width, and puts the comma-separated labels in
 * the corners. Every style value comes from the Parser for the row and column fixed at
 * construction. draw builds the font and sets the fontMetrics field that the text helpers read, so
 * they work only inside draw; setScale takes effect at the next draw.
 */
package cn.com.selmenex.report.export;

import cn.com.selmenex.report.cell.Parser;
import cn.com.selmenex.report.cell.PropertyDefine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.StringTokenizer;

/**
 * 绘制斜杠。
 */
public class LeanLine
{
	private Parser 	parser;
	private int 	row;
	private int 	col;
	private Font	font;
	private FontMetrics fontMetrics;
	private float scale = (float) 1.0;

	public LeanLine(Parser parser, int row, int col)
	{
		this.parser = parser;
		this.row = row;
		this.col = col;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}

	private void createFont(float scale)
	{
		String fontName = "宋体";
		int fontSize = 13;
		int fontStyle = Font.PLAIN;
		Object obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_FACE); //字体名
		if (obj != null)
			fontName = obj.toString();
		obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_SIZE); //字号
		if (obj != null)
		{
			fontSize = Integer.parseInt(obj.toString());
		}
		// The compound assignment truncates to int, so size 13 at scale 1.5 gives 19.5 and is
		// stored as 19.
		fontSize *= scale;
		obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_BOLD); //粗体
		if (obj != null && (Boolean) (obj))
		{
			// Font.PLAIN is 0, so adding BOLD and ITALIC builds the combined style bit mask.
			fontStyle += Font.BOLD;
		}
		obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_ITALIC); //斜体
		if (obj != null && (Boolean) (obj))
		{
			fontStyle += Font.ITALIC;
		}
		font = new Font(fontName, fontStyle, fontSize);
	}

	private void setTextColor(Graphics g)
	{
		Object obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_COLOR); //文字颜色
		// The colour property is parsed as an int, and the alpha flag makes its top byte the
		// transparency.
		g.setColor(new Color(Integer.parseInt(obj.toString()), true));
	}

	private void drawStrokeLine(Graphics g, int x1, int y1, int x2, int y2, BasicStroke lineStroke)
	{
		Object obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_LEAN_LINE_COLOR); //斜线颜色
		g.setColor(new Color(Integer.parseInt(obj.toString()), true));
		Graphics2D g2d = (Graphics2D) g;
		// The previous stroke is put back afterwards, so later drawing on the same Graphics keeps
		// its own line width.
		Stroke stroke = g2d.getStroke();
		g2d.setStroke(lineStroke);
		g2d.drawLine(x1, y1, x2, y2);
		g2d.setStroke(stroke);
	}

	private void drawLeftText(Graphics g, int x, int y, int w, int h, String text)
	{
		// The left label sits in the bottom-left corner, 5 px in from the left, with its baseline
		// 4 px plus the descent above the bottom edge.
		int px = x + 5;
		int py = (y + h) - 4 - fontMetrics.getDescent();
		setTextColor(g);
		g.drawString(text, px, py);
	}

	private void drawRightText(Graphics g, int x, int y, int w, int h, String text)
	{
		// The right label is right-aligned 5 px inside the right edge, with its baseline 4 px plus
		// the ascent below the top edge.
		int px = ((x + w) - 5 - fontMetrics.stringWidth(text));
		int py = y + 4 + fontMetrics.getAscent();
		setTextColor(g);
		g.drawString(text, px, py);
	}

	/**
	 * Draws the third label from its last character backwards, starting at the bottom-right corner
	 * and climbing by the cell's h/w slope so the characters follow the second diagonal. For
	 * example, with w=100, h=60 and a 12 px character, y rises by (14*60)/100 = 8 px per
	 * character.
	 */
	private void drawVerticalText(Graphics g, int x, int y, int w, int h, String text)
	{
		int desc = fontMetrics.getDescent();
		int px = (x + w) - 4;
		int py = (y + h) - 2;
		setTextColor(g);
		for (int i = text.length() - 1; i >= 0; i--)
		{
			String c = String.valueOf(text.charAt(i));
			int width = fontMetrics.stringWidth(c);
			g.drawString(c, px - width, py - desc);
			px = px - width - 2;
			py = py - (int) ((double) ((width + 2) * h) / w);
		}
	}

	public void draw(Graphics g, int x, int y, int w, int h)
	{
		createFont(scale);
		Object obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_BACK_COLOR); //背景色
		g.setColor(new Color(Integer.parseInt(obj.toString()), true));
		g.fillRect(x, y, w, h);
		g.setFont(font);
		fontMetrics = g.getFontMetrics(font);
		obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_LEAN_LINE); //线型
		// A style that matches none of the listed constants keeps this 0.75 width.
		BasicStroke lineStroke = new BasicStroke((float) 0.75);
		int style = Integer.parseInt(obj.toString());
		if (style == PropertyDefine.CLL_100_LINE.intValue())
		{
			lineStroke = new BasicStroke((float) 1.0);
		}
		else if (style == PropertyDefine.CLL_150_LINE.intValue())
		{
			lineStroke = new BasicStroke((float) 1.5);
		}
		else if (style == PropertyDefine.CLL_200_LINE.intValue())
		{
			lineStroke = new BasicStroke((float) 2.0);
		}
		else if (style == PropertyDefine.CLL_300_LINE.intValue())
		{
			lineStroke = new BasicStroke(3F);
		}
		obj = parser.getPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE); //文本
		// With no text, the default " , " splits into two blank tokens, so one diagonal with blank
		// labels is drawn.
		String text = " , ";
		if (obj != null && obj.toString().trim().length() > 0)
		{
			text = obj.toString().trim();
		}
		StringTokenizer tokens = new StringTokenizer(text, ",");
		// Fewer than three tokens give one corner-to-corner diagonal. Three or more give two
		// lines, ending at two-thirds of the width on the bottom edge and at three-fifths of the
		// height on the right edge. Tokens after the third are ignored, and tokens are not
		// trimmed.
		if (tokens.countTokens() < 3)
		{
			drawStrokeLine(g, x, y, (x + w) - 1, (y + h) - 1, lineStroke);
			if (tokens.hasMoreTokens())
			{
				drawLeftText(g, x, y, w, h, tokens.nextToken());
			}
			if (tokens.hasMoreTokens())
			{
				drawRightText(g, x, y, w, h, tokens.nextToken());
			}
		}
		else
		{
			drawStrokeLine(g, x, y, (x + w * 2 / 3), (y + h) - 1, lineStroke);
			drawStrokeLine(g, x, y, (x + w) - 1, (y + h * 3 / 5), lineStroke);
			drawLeftText(g, x, y, w, h, tokens.nextToken());
			drawRightText(g, x, y, w, h, tokens.nextToken());
			drawVerticalText(g, x, y, w, h, tokens.nextToken());
		}
	}
}
