/*
 * Draws bar charts on an AWT component, with bars side by side or stacked, laid out vertically
 * when barAlignment is 1 and horizontally when it is 0. drawChart first has calculateChartData
 * compute one Rectangle per series and sample into barRects. It then paints from those rectangles
 * through drawBarLabels, drawBars and drawValueLabels, so layout must run before any drawing or
 * hit testing. processEvent hit-tests the pointer with checkSelection against the same rectangles,
 * keeps the hovered bar in selectedSeries and selectedSample and the pointer in mousePoint, and
 * repaints so that drawFloatingLabels can draw a hover label. In stacked mode getMinimumValue and
 * getMaximumValue size the axis from per-sample sums of the negative and positive parts. Setters
 * check their input, mark the chart dirty and request a repaint.
 */
package cn.com.selmenex.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

// BarChart extends the Chart superclass with side-by-side and stacked bars.
// A barAlignment of 1 lays the bars out vertically, 0 horizontally.

public
class BarChart extends Chart {
	/**
	 * Bar types accepted by setBarType. In side-by-side mode calculateChartData gives each series
	 * its own bar within a sample's slot; in stacked mode every series shares one bar position per
	 * sample and sits on the series before it.
	 */
	public static final int SIDE_BY_SIDE_BARS = 0;
	public static final int STACKED_BARS = 1;

	/**
	 * Value label styles accepted by setValueLabelStyle: outside draws the number beyond the bar's
	 * end, inside draws it within the bar, and floating shows it only in the hover label built by
	 * buildValueLabel.
	 */
	public static final int VALUE_LABELS_OUTSIDE = 0;
	public static final int VALUE_LABELS_INSIDE = 1;
	public static final int VALUE_LABELS_FLOATING = 2;

	/**
	 * Bar label styles accepted by setBarLabelStyle: below has drawBarLabels write the sample
	 * names along the sample axis, floating puts the sample name into the hover label, and the
	 * third style does both.
	 */
	public static final int BAR_LABELS_BELOW = 0;
	public static final int BAR_LABELS_FLOATING = 1;
	public static final int BAR_LABELS_BELOW_AND_FLOATING = 2;

	/**
	 * When true, bars take getSampleColor by series index if there are several series, the bars
	 * are stacked or multiSeriesOn is set, and by sample index otherwise; when false every bar
	 * uses sample color 0.
	 */
	private boolean multiColorOn;
	/**
	 * Holds one of the VALUE_LABELS_* constants; setValueLabelStyle rejects anything else.
	 */
	private int valueLabelStyle;
	/**
	 * When true, drawBar and draw3DBar draw a border around the front rectangle and around the
	 * depth faces.
	 */
	private boolean barOutlineOn;
	/**
	 * Border and highlight color; null means the chart foreground is used instead.
	 */
	private Color barOutlineColor;
	/**
	 * Read only by the vertical branch of drawBarLabels, where it drops labels that would start
	 * inside the previous drawn label.
	 */
	private boolean autoLabelSpacingOn;
	/**
	 * Fraction of each sample's slot covered by bars, kept between 0 and 1 by setBarWidth; the
	 * rest of the slot becomes the gap between sample groups.
	 */
	private double barWidth;
	private int barType;
	/**
	 * Indexed [series][sample]. calculateChartData rebuilds it on each layout pass, and drawing,
	 * label placement and hit testing all read it, so it must be current before any of them run.
	 */
	private Rectangle barRects[][];
	/**
	 * Series of the hovered bar, or -1 when nothing is hovered; set by processEvent and read by
	 * drawFloatingLabels.
	 */
	private int selectedSeries;
	/**
	 * Sample index of the hovered bar; -1 either clears the selection or, with a series set, asks
	 * drawFloatingLabels to label every sample of that series.
	 */
	private int selectedSample;
	/**
	 * Last pointer position used to place the floating label; processEvent sets it to -1,-1 when
	 * the superclass selection finds something, and drawFloatingLabel then centers the label on
	 * the bar.
	 */
	private Point mousePoint;

	/**
	 * Default chart: one series and one sample on a scale from 0 to 100.
	 */
	public BarChart() {
		this(1);
	}

	public BarChart(int samples) {
		this(samples, 100.0);
	}

	/**
	 * The minimum of the scale defaults to 0.
	 */
	public BarChart(int samples, double scaleMax) {
		this(samples, scaleMax, 0.0);
	}

	public BarChart(int samples, double scaleMax, double scaleMin) {
		// series, samples, scaleMax, scaleMin
		this(1, samples, scaleMax, scaleMin);
	}

	/**
	 * Repaint is switched off while the series count and range-0 scale are set, and switched back
	 * on only at the end.
	 */
	public BarChart(int series, int samples, double scaleMax, double scaleMin) {
		// series, samples, scaleMax, scaleMin
		super(samples);

		// ---- set chart style
		chartType = "bar";

		// ---- init variables
		setAutomaticRepaintOn(false);

		setSeriesCount(series);

		// Range 0's maximum serves both as the axis limit and as positiveScales[0], the value that
		// calculateChartData maps to the full height between the origin and the top of the data
		// area.
		rangeMaxes[0] = positiveScales[0] = scaleMax;

		// Range 0's minimum serves both as the lower axis limit and as negativeScales[0], the
		// divisor calculateChartData uses to size negative bars.
		rangeMins[0] = negativeScales[0] = scaleMin;

		// ---- mouse position for floating labels
		mousePoint = new Point();

		setAutomaticRepaintOn(true);

	}

	/**
	 * Side-by-side mode defers to the superclass. Stacked mode returns the most negative
	 * per-sample sum of negative values, because negative segments pile away from the origin. The
	 * range argument is not consulted in stacked mode, null or NaN samples are skipped, and the
	 * result is never above 0. Example: samples {-2, 3, -4} and {-1, -1, 5} give sums of -6 and
	 * -2, so the result is -6.
	 */
	double getMinimumValue(int range) {
		if (barType == SIDE_BY_SIDE_BARS)
			return super.getMinimumValue(range);

		// ---- initialize min of sum of all vals to be zero
		double min = 0;
		int samples = getSampleCount();
		int series = getSeriesCount();

		// ---- find min of sum of all vals that are less than zero
		for (int index = 0; index < samples; index++) {
			double sum = 0;
			for (int col = 0; col < series; col++) {
				ChartSample sample = getSample(col, index);

				// A missing or NaN value adds nothing to the stack.
				if ((sample == null) || (sample.value == null)
						|| (sample.value.isNaN()))
					continue;

				// ---- sum vals that are less than zero
				if (sample.value < 0)
					sum += sample.value;
			}
			// Starting from 0 keeps the minimum at 0 when every value is positive, so the axis
			// still reaches the origin.
			min = Math.min(min, sum);
		}

		return min;
	}

	/**
	 * Builds the hover text for one bar: an optional name part from the sample (and series)
	 * labels, then the formatted value with its prefix and postfix. The parts are joined by " : "
	 * unless the first part ends in a newline. Indices out of range give "". single is true for
	 * the one hovered bar and false when labelling a whole series after a legend hover, which
	 * leaves the series name out. Example: series "Sales", sample "Q1", prefix "$" and a value
	 * formatted as 12 give "Sales : Q1 : $12".
	 */
	private String buildValueLabel(int series, int sample, boolean single) {
		if (series < 0 || series >= getSeriesCount())
			return "";

		if (sample < 0 || sample >= getSampleCount())
			return "";

		String text = "";

		/* if barLabelStyle = FLOATING */
		if (barLabelsOn
				&& (barLabelStyle == BAR_LABELS_FLOATING || barLabelStyle == BAR_LABELS_BELOW_AND_FLOATING))
			if (getSeriesCount() == 1) {
				// With one series only the sample label is used; the series name is never added.
				if (getSampleLabel(sample) != null)
					text += getSampleLabel(sample);
			} else {
				String seriesText = getSeriesLabel(series);
				if (single && seriesText != null) {
					// A series label that ends in a newline already breaks the line, so no
					// separator is added.
					if (seriesText.endsWith("\n"))
						text += seriesText;
					else
						text += seriesText + " : ";
				}
				if (getSampleLabel(sample) != null)
					text += getSampleLabel(sample);
			}

		/* if labels are floating */
		if (isValueLabelsOn() && valueLabelStyle == VALUE_LABELS_FLOATING) {
			// get prefix labels
			String prefix = getLabel("valueLabelPrefix_" + series);
			// A per-series key such as valueLabelPrefix_2 wins; the general key is the fallback,
			// and either may be null, which adds nothing.
			if (prefix == null)
				prefix = getLabel("valueLabelPrefix");

			// get postfix label
			String postfix = getLabel("valueLabelPostfix_" + series);
			if (postfix == null)
				postfix = getLabel("valueLabelPostfix");

			// Both branches format the value the same way; they differ only in whether it is
			// joined to the name part or becomes the whole text.
			if (text.length() > 0) {
				// ---- format the label text
				String val = formatNumber(getSampleValue(series, sample),
						getSampleDecimalCount(series));
				if (prefix != null)
					val = prefix + val;
				if (postfix != null)
					val += postfix;
				if (text.endsWith("\n"))
					text += val;
				else
					text += " : " + val;
			} else {
				// ---- format the label text
				String val = formatNumber(getSampleValue(series, sample),
						getSampleDecimalCount(series));
				if (prefix != null)
					val = prefix + val;
				if (postfix != null)
					val += postfix;
				text = val;
			}
		}
		return text;
	}

	// draw bar using current color
	private void drawBar(Graphics g, int series, int sample) {
		// Paints one bar from barRects in the color picked by multiColorOn, then its border or
		// selection highlight, then the 3D faces. Nothing is drawn for a null or NaN sample, for a
		// zero-valued segment in a multi-series stacked chart, or, in side-by-side mode, for a
		// value beyond a range that lies wholly above or wholly below zero. Example: with a scale
		// of 10 to 50, a value of 5 is skipped.
		ChartSample point = getSample(series, sample);
		int paintSeries = getSeriesCount();

		if ((point == null) || (point.value == null) || (point.value.isNaN()))
			return;
		// A zero segment has no extent in a stack, so it is skipped rather than drawn as an
		// outline on its neighbours' edge.
		if ((point.getFloatValue() == 0) && (barType == STACKED_BARS)
				&& paintSeries > 1)
			return;

		// The series' own range decides which scale pair the visibility test below compares
		// against.
		int scaleIndex = getSeriesRange(series);
		double val = point.getFloatValue();

		if ((barType != STACKED_BARS)
				&& ((val < negativeScales[scaleIndex] && negativeScales[scaleIndex] > 0) || (val > positiveScales[scaleIndex] && positiveScales[scaleIndex] < 0)))
			return;

		// ---- set color
		if (multiColorOn) {
			// This color rule matches getLegendLabels and the inside-label color in
			// drawValueLabels, so legend entries and labels agree with the bars.
			if (getSeriesCount() > 1 || barType == STACKED_BARS || multiSeriesOn)
				g.setColor(getSampleColor(series));
			else
				g.setColor(getSampleColor(sample));
		} else
			g.setColor(getSampleColor(0));

		// -- check if bar is selected
		boolean selected = (point != null) && (point.isSelected());
		Rectangle rect = barRects[series][sample];
		Color defaultColor = getChartForeground();

		// In outline mode the fill is one pixel wider than the rectangle, then the border is drawn
		// in the outline color, and a selected bar gets a second border one pixel inside it.
		if (barOutlineOn) {
			g.fillRect(rect.x, rect.y, rect.width + 1, rect.height);
			Color prevColor = g.getColor();
			if (barOutlineColor != null)
				g.setColor(barOutlineColor);
			else
				g.setColor(defaultColor);
			g.drawRect((int) (rect.x), (int) (rect.y), (int) (rect.width),
					rect.height);
			// A height of exactly 2 would leave an inner rectangle of height 0, so 1 is used in
			// that case.
			if (selected && barOutlineOn)
				// ---- draw nested rectangle
				g.drawRect((int) (rect.x + 1), (int) (rect.y + 1),
						(int) (rect.width - 2), (rect.height != 2) ? rect.height - 2
								: 1);

			// The fill color is restored because draw3DBar darkens the current color; without this
			// the depth faces would be shaded from the outline color.
			g.setColor(prevColor);

		} else {
			// ---- draw the bar fill
			if (barAlignment == 1)
				g.fillRect((int) (rect.x), (int) (rect.y), (int) (rect.width),
						(int) (rect.height));
			else
				g.fillRect((int) (rect.x), (int) (rect.y), (int) (rect.width),
						(int) (rect.height));

			// Without outline mode only selected bars get a border, drawn one pixel narrower so it
			// stays on the filled area.
			if (selected) {
				Color prevColor = g.getColor();
				if (barOutlineColor != null)
					g.setColor(barOutlineColor);
				else
					g.setColor(defaultColor);
				// draw the bar outline
				if (barAlignment == 1)
					g.drawRect((int) (rect.x), (int) (rect.y),
							(int) (rect.width - 1), (int) (rect.height));
				else
					g.drawRect((int) (rect.x), (int) (rect.y),
							(int) (rect.width - 1), (int) (rect.height - 1));
				// The bar color is restored for draw3DBar, which shades from the current color.
				g.setColor(prevColor);
			}

		
		}
		// if 3d, draw bar perimeter
		if (is3DModeOn()) {
			// Depth faces are drawn after the front so that their edges meet the front rectangle's
			// top and right edges.
			draw3DBar(g, rect, selected, val);
		}
	}

	/**
	 * Draws a boxed hover label for one bar. It returns early if either index is out of range, the
	 * bar has no rectangle, or the bar lies outside bounds, whose left and bottom limits are moved
	 * by the 3D offset. Vertical bars center the label across the bar and follow the pointer's
	 * height; horizontal bars follow the pointer's x and center vertically. A negative mousePoint
	 * coordinate means the label is centered on the bar on that axis. The box is then clamped
	 * inside the component.
	 */
	private void drawFloatingLabel(Graphics g, Rectangle bounds, int series,
			int sample, String text, Font font, FontMetrics fm) {
		if (series < 0 || series >= getSeriesCount())
			return;

		if (sample < 0 || sample >= getSampleCount())
			return;

		// The rectangle comes from the last calculateChartData pass, so the label follows the same
		// layout as the drawn bars.
		Rectangle barRect = barRects[series][sample];

		if (barRect == null)
			return;

		if (barAlignment == 1) {
			// -- location check
			if ((barRect.x + barRect.width < bounds.x - offset3D.x)
					|| (barRect.x > bounds.x + bounds.width))
				return;

			if ((barRect.y + barRect.height < bounds.y)
					|| (barRect.y > bounds.y + bounds.height - offset3D.y))
				return;

		} else // horizontal
		{
			// -- location check
			if ((barRect.y + barRect.height < bounds.y)
					|| (barRect.y > bounds.y + bounds.height - offset3D.y))
				return;

			if ((barRect.x + barRect.width < bounds.x - offset3D.x)
					|| (barRect.x > bounds.x + bounds.width))
				return;
		}

		// ---- init pixel values
		Dimension dim = getTextSize(text, font);
		// Default placement is 3 pixels right of the pointer; the branches below replace it where
		// the alignment or a reset pointer calls for centering.
		int x = mousePoint.x + 3;
		if (barAlignment == 1)
			x = barRect.x + barRect.width / 2 - dim.width / 2 + 1;
		else if (mousePoint.x < 0)
			x = barRect.x + barRect.width / 2 - dim.width / 2;
		// Places the text's top at the pointer: the baseline is the pointer y minus the text
		// height plus the ascent.
		int y = mousePoint.y - dim.height + fm.getAscent();
		if (barAlignment == 0 || mousePoint.y < 0)
			y = barRect.y + barRect.height / 2 - dim.height / 2
					+ fm.getAscent();

		// ---- adjust y if the bar position is stacked
		if (barType == STACKED_BARS && y - dim.height / 2 < barRect.y)
			y = barRect.y + dim.height / 2 + 1;
		// ---- adjust x if the mouse point is on the back of the bar
		else if (is3DModeOn() && offset3D.y != 0 && barAlignment == 1
				&& mousePoint.y < barRect.y && mousePoint.y >= 0) {
			// When a vertical 3D bar is hovered on its receding top face, the label is slid along
			// the slant. Example: offset3D of (10, -8) and the pointer 4 pixels above the front
			// top give x += -10*4/-8, which is 5 pixels further right.
			x += -offset3D.x * (barRect.y - mousePoint.y) / offset3D.y;
			// ---- find the next rectangle
			Rectangle nextRect = null;
			// The next bar to the right is the next series in the same sample, or the first series
			// of the next sample after the last series; none exists for the final bar.
			if (series < getSeriesCount() - 1)
				nextRect = barRects[series + 1][sample];
			else if (sample < getSampleCount() - 1)
				nextRect = barRects[0][sample + 1];
			// ---- set x to left of nextRect
			if (nextRect != null) {
				// Horizontal slant of the next bar's top face at the pointer's height, worked out
				// the same way as above.
				int nextOffsetX = -offset3D.x * (nextRect.y - mousePoint.y)
						/ offset3D.y;
				// The label is kept at least 10 pixels left of the next bar's front face or, when
				// the label sits above that bar's top, of its slanted back edge.
				if (y >= nextRect.y && x > nextRect.x - 10)
					x = nextRect.x - 10;
				else if (y < nextRect.y && x > nextRect.x + nextOffsetX - 10)
					x = nextRect.x + nextOffsetX - 10;
			}
		}

		// ---- keep it inside
		Dimension parentSize = getSize();
		// Keeps a 3 pixel margin on the left and right; y is limited so the text's top stays at
		// least one pixel inside the top edge and its bottom inside the bottom edge.
		x = Math.min(Math.max(x, 3), parentSize.width - dim.width - 3);
		y = Math.min(Math.max(y, fm.getAscent() + 1), parentSize.height
				- dim.height + fm.getAscent() - 1);

		// Font height and descent set the background box, which starts a few pixels above and left
		// of the text origin.
		int top = fm.getHeight();
		int descent = fm.getDescent();

		// ---- draw the background
		g.setColor(new Color(255, 255, 231));
		// The box is filled before the outline and text so that both stay visible on it.
		g.fillRect(x - 2, y - top + descent * 2 - 2, dim.width + 5, dim.height);

		// ---- draw the outline
		g.setColor(getChartForeground());

		// With multi-color on, the border uses a darker version of the bar color: the sample's
		// color for a single series, the series color otherwise.
		if (getSeriesCount() == 1 && multiColorOn)
			g.setColor(getSampleColor(sample).darker());
		else if (multiColorOn)
			g.setColor(getSampleColor(series).darker());

		// The border is one pixel further up and left than the fill, so it frames the filled box.
		g.drawRect(x - 3, y - top + descent * 2 - 3, dim.width + 5, dim.height);

		// ---- draw the text
		g.setColor(Color.black);
		// Text is always black here, whatever the bar or chart colors.
		drawText(g, text, x, y, dim, 0, 0);
	}

	/**
	 * Adds the 3D depth faces to a front rectangle. rightSide joins the front top edge to its copy
	 * shifted by offset3D; topSide joins the front right edge to its shifted copy. Each face is
	 * filled with a darker version of the current color, so the caller must leave the bar color
	 * set. Outline mode draws both face borders and, for a selected bar, extra highlight lines one
	 * pixel in. Otherwise a selected bar gets an outline of the first face and of the shifted
	 * edges.
	 */
	private void draw3DBar(Graphics g, Rectangle rect, boolean selected,
			double val) {
		// get bounds
		Polygon rightSide = new Polygon();
		// Points are added in order: front corner, shifted corner, shifted corner plus width, and
		// back to the front edge; later points are read back from xpoints and ypoints.
		rightSide.addPoint(rect.x, rect.y);
		rightSide.addPoint(rightSide.xpoints[0] + offset3D.x,
				rightSide.ypoints[0] + offset3D.y);
		rightSide.addPoint(rightSide.xpoints[1] + rect.width,
				rightSide.ypoints[1]);
		rightSide.addPoint(rect.x + rect.width, rect.y);

		// This face starts where the first face's last point lies and reuses its third point, so
		// the two faces share the back corner.
		Polygon topSide = new Polygon();
		topSide.addPoint(rect.x + rect.width, rect.y);
		topSide.addPoint(rightSide.xpoints[2], rightSide.ypoints[2]);
		topSide.addPoint(rightSide.xpoints[2], rightSide.ypoints[2] + rect.height);
		topSide.addPoint(rect.x + rect.width, rect.y + rect.height);

		// darken color
		g.setColor(g.getColor().darker());

		// fill side polygons
		g.fillPolygon(rightSide);

		// The second face is darkened once more, so the two faces are shaded differently from each
		// other and from the front.
		g.setColor(g.getColor().darker());
		// Filled after the first face, so it overdraws the shared corner.
		g.fillPolygon(topSide);

		// draw side polygon perimeters
		if (barOutlineOn) {
			// The border falls back to the chart foreground when no outline color is set.
			if (barOutlineColor != null)
				g.setColor(barOutlineColor);
			else
				g.setColor(getChartForeground());

			// Both face borders are drawn in outline mode whether or not the bar is selected; the
			// highlights below apply only to selected bars.
			g.drawPolygon(rightSide);
			g.drawPolygon(topSide);

			// if bar selected, hilight the edges
			if (selected) {
				// Highlight lines are drawn one pixel inside the face edges so that they double
				// the border without covering the fill boundary.
				g.drawLine(topSide.xpoints[1] - 1, topSide.ypoints[1] + 1,
						topSide.xpoints[2] - 1, topSide.ypoints[2]);

				// ---- hilight bottom right
				g.drawLine(rightSide.xpoints[1], rightSide.ypoints[1] + 1,
						rightSide.xpoints[2] - 1, rightSide.ypoints[2] + 1);

				// Vertical bars highlight the back top edge and the front diagonal; horizontal
				// bars handle the mirrored edges in the else branch.
				if (barAlignment == 1) {
					// ---- draw top line
					g.drawLine(topSide.xpoints[2] - 1, topSide.ypoints[2],
							topSide.xpoints[3] - 1, topSide.ypoints[3]);

					// ---- draw right front hilight
					g.drawLine(rightSide.xpoints[0] + 1, rightSide.ypoints[0],
							rightSide.xpoints[1] + 1, rightSide.ypoints[1]);
					// A zero-height bar has no side face to trace, so a line across the middle of
					// the depth face is drawn instead.
					if (rect.height != 0)
						// ---- draw side left corner lightline
						g.drawLine(topSide.xpoints[0], topSide.ypoints[0] + 1,
								topSide.xpoints[1], topSide.ypoints[1] + 1);
					else
						// ---- draw middle line hilight
						g.drawLine(rightSide.xpoints[3] - 1,
								rightSide.ypoints[3] - 1,
								rightSide.xpoints[0] + 1,
								rightSide.ypoints[0] - 1);
				} else {

					// ---- draw top line
					g.drawLine(topSide.xpoints[2], topSide.ypoints[2] - 1,
							topSide.xpoints[3], topSide.ypoints[3] - 1);

					// ---- draw left line hilight
					g.drawLine(rightSide.xpoints[0], rightSide.ypoints[0] + 1,
							rightSide.xpoints[1], rightSide.ypoints[1] + 1);

					// The same fallback for horizontal bars: a zero-width bar gets a middle line
					// instead of the right edge highlight.
					if (rect.width != 0)
						// ---- draw right line hilight
						g.drawLine(rightSide.xpoints[2] - 1,
								rightSide.ypoints[2], rightSide.xpoints[3] - 1,
								rightSide.ypoints[3]);
					else
						// ---- draw middle line hilight
						g.drawLine(topSide.xpoints[3] + 1,
								topSide.ypoints[3] - 1,
								topSide.xpoints[0] + 1,
								topSide.ypoints[0] + 1);

				}
			}

		} else if (selected) {
			// Without outline mode, a selected bar shows only the first face border and the
			// shifted edges.
			if (barOutlineColor != null)
				g.setColor(barOutlineColor);
			else
				g.setColor(getChartForeground());

			// The full first face is outlined, and then only the needed edges of the second face
			// so they don't double over its shared front edge.
			g.drawPolygon(rightSide);
			g.drawLine(topSide.xpoints[1], topSide.ypoints[1],
					topSide.xpoints[2], topSide.ypoints[2]);
			// For horizontal bars the shifted edges are drawn one pixel higher so they sit on the
			// face rather than beside it.
			if (barAlignment == 1)
				g.drawLine(topSide.xpoints[2], topSide.ypoints[2],
						topSide.xpoints[3], topSide.ypoints[3]);
			else {
				g
						.drawLine(topSide.xpoints[2], topSide.ypoints[2] - 1,
								topSide.xpoints[3], topSide.ypoints[3] - 1);
				g.drawLine(topSide.xpoints[3] - 1, topSide.ypoints[3] - 1,
						topSide.xpoints[0] - 1, topSide.ypoints[0]);
			}
		}
	}

	/**
	 * Main paint path. It lays out this chart and each enabled overlay chart, and creates the
	 * offscreen image on the first forced update. It redraws all layers only when the update is
	 * not forced, the chart is dirty or there is no image. It then copies the image to the screen
	 * and draws the floating labels last, straight onto g. Because of that, a hover change can be
	 * shown by copying the cached image without rebuilding it.
	 */
	void drawChart(Graphics g, boolean forceUpdate) {
		// Graph bounds come from the cache unless the chart is dirty; the data bounds are derived
		// from them.
		Rectangle graphRect = getGraphBounds();
		Rectangle dataRect = getDataBounds(graphRect);

		// ---- calculate positions and dimensions of data points
		calculateChartData(graphRect, dataRect);

		// ---- calculate positions and dimensions of overlaid data points
		for (int i = 0; i < overlayCharts.size(); i++) {
			// Overlay charts are laid out against copies of the rectangles, so their changes never
			// affect this chart's bounds.
			Chart chart = (Chart) overlayCharts.elementAt(i);

			// Null entries and overlays switched off are skipped both here and in the draw loop
			// below.
			if (chart == null || isOverlayChartOn(i) == false)
				continue;

			// Copies are needed because the 3D shift below changes x and y.
			Rectangle overlaidGraphRect = new Rectangle(graphRect);
			Rectangle overlaidDataRect = new Rectangle(dataRect);

			// adjust bounding rect for 3D
			if (is3DModeOn()) {
				// In 3D the overlay rectangles move back by the offset, matching the shift
				// calculateChartData applies to this chart's bars.
				overlaidGraphRect.x -= offset3D.x;
				overlaidGraphRect.y -= offset3D.y;

				overlaidDataRect.x -= offset3D.x;
				overlaidDataRect.y -= offset3D.y;
			}

			// Layout must run for each overlay before it draws its data in the render pass below.
			chart.calculateChartData(overlaidGraphRect, overlaidDataRect);
		}

		// ---- check the size of the image
		Dimension size = getSize();
		// The image size is clamped to at least 1 by 1, and a new image marks the chart dirty so
		// the first pass fills it.
		if (forceUpdate && offscreenImage == null) {
			offscreenImage = createImage(Math.max(1, size.width), Math.max(1,
					size.height));
			// The new, empty image forces the full redraw below.
			dirty = true;
		}

		// ---- only repaint the chart if required
		if (!forceUpdate || dirty || offscreenImage == null) {
			// ---- turn on double buffering
			if (!doubleBuffered && !forceUpdate)
				drawGraphics = g;
			else if (forceUpdate || doubleBuffered) {
				// The offscreen image's graphics are used for forced updates when the chart is not
				// double buffered; the whole area is cleared to the background before the layers
				// are drawn.
				if (!doubleBuffered && offscreenImage != null)
					drawGraphics = offscreenImage.getGraphics();
				// Clearing first stops earlier frames from showing through areas the layers below
				// don't paint.
				drawGraphics.setColor(getBackground());
				drawGraphics.fillRect(0, 0, size.width, size.height);
			}

			// ---- clear the background
			drawBackground(drawGraphics, size);

			// ---- draw the legend
			if (isLegendOn())
				drawLegend(drawGraphics, graphRect, getLegendLabels());

			// ---- draw the x and y axes
			drawAxes(drawGraphics, graphRect);

			// ---- draw the bar labels
			drawBarLabels(drawGraphics, graphRect);

			// ---- draw the bars
			if (rangeMaxes != rangeMins) {
				// Bars and value labels draw after the axes and bar labels, so they sit on top of
				// them.
				renderData(drawGraphics, graphRect, dataRect);

				// ---- draw overlaid charts
				for (int i = 0; i < overlayCharts.size(); i++) {
					// Overlays draw after this chart's bars, so their lines or shapes appear in
					// front.
					Chart chart = (Chart) overlayCharts.elementAt(i);

					if (chart == null || isOverlayChartOn(i) == false)
						continue;

					// Fresh copies are taken for drawing; the shift below moves them by offset3D
					// before overlay drawing.
					Rectangle overlaidGraphRect = new Rectangle(graphRect);
					Rectangle overlaidDataRect = new Rectangle(dataRect);

					// adjust bounding rect for 3D
					overlaidGraphRect.x -= offset3D.x;
					// The vertical offset is applied along with the horizontal one so the overlay
					// matches this chart's bars.
					overlaidGraphRect.y -= offset3D.y;

					overlaidDataRect.x -= offset3D.x;
					overlaidDataRect.y -= offset3D.y;

					// Line overlays get the data area inset by insetToBars so their points line up
					// with bar centers, pie overlays get the shifted area, and any other chart
					// draws in the unshifted rectangles.
					if (chart instanceof LineChart)
						chart.renderData(drawGraphics, overlaidGraphRect,
								insetToBars(overlaidDataRect));
					else if (chart instanceof PieChart)
						chart.renderData(drawGraphics, overlaidGraphRect,
								overlaidDataRect);
					else
						chart.renderData(drawGraphics, graphRect, dataRect);
				}
			}

			// ---- turn off double buffering
			if (!doubleBuffered && drawGraphics != g)
				drawGraphics.dispose();

			// Clearing dirty lets later forced updates reuse the cached image and the cached graph
			// bounds.
			dirty = false;
		}

		// ---- copy the off-screen buffer to the screen
		if ((doubleBuffered || forceUpdate) && offscreenImage != null)
			g.drawImage(offscreenImage, 0, 0, this);

		// ---- draw text that floats
		drawFloatingLabels(g, graphRect);
	}

	/**
	 * The stacked-mode mirror of getMinimumValue: the largest per-sample sum of positive values,
	 * never below 0. Null or NaN samples are skipped. Example: samples {2, -3, 4} and {5, 2} give
	 * sums of 6 and 7, so the result is 7. Side-by-side mode defers to the superclass.
	 */
	double getMaximumValue(int range) {
		if (barType == SIDE_BY_SIDE_BARS)
			return super.getMaximumValue(range);

		// ---- initialize max of sum of all vals to be zero
		double max = 0;
		int samples = getSampleCount();
		int series = getSeriesCount();

		// ---- find max of sum of all vals that are greater than zero
		for (int index = 0; index < samples; index++) {
			double sum = 0;

			for (int col = 0; col < series; col++) {
				ChartSample sample = getSample(col, index);

				if ((sample == null) || (sample.value == null)
						|| (sample.value.isNaN()))
					continue;

				// ---- sum vals that are greater than zero
				if (sample.value > 0)
					sum += sample.value;
			}
			// Starting from 0 keeps the maximum at the origin when every value is negative.
			max = Math.max(max, sum);
		}

		return max;
	}

	/**
	 * Returns a copy of bounds narrowed equally on both sides, so that its left edge falls on the
	 * center of the first sample's bar group. delta is the first bar's x plus half the group
	 * width, minus bounds.x. Example: bounds.x 50, first bar at x 60 and width 10, two
	 * side-by-side series: delta = 60 + 10 - 50 = 20, so x becomes 70 and the width shrinks by 40.
	 */
	private Rectangle insetToBars(Rectangle bounds) {
		// ---- have the line start and end on the bars, not the container
		Rectangle newBounds = new Rectangle(bounds);
		// A stacked group is one bar wide; a side-by-side group is one bar per series.
		int bars = (barType != STACKED_BARS) ? getSeriesCount() : 1;
		// With no laid-out bars the copy is returned unchanged.
		if (barRects != null && barRects.length > 0 && barRects[0] != null
				&& barRects[0].length > 0) {
			int delta = (barRects[0][0].x)
					+ (barRects[0][0].width * bars / 2) - bounds.x;
			newBounds.x += delta;
			// Trimming twice delta keeps the right edge symmetric, on the last group's center,
			// when all groups are evenly spaced.
			newBounds.width -= delta * 2;
		}

		return newBounds;
	}

	/**
	 * In 3D mode draws one range's origin line on the back plane, plus the diagonal joining its
	 * far end to the front edge. range is clamped into the bounds of rangeOn, and a range that is
	 * off draws nothing. Range 0 uses the chart foreground and the others their range color. The
	 * origin is clamped into bounds, so an origin outside the scale sits on the nearest edge.
	 */
	private void drawRangeLine(Graphics g, Rectangle bounds, int range) {
		range = Math.min(rangeOn.length - 1, Math.max(0, range));

		if (rangeOn[range] == false)
			return;

		int y, x;

		// ---- set color
		g.setColor((range != 0) ? getRangeColor(range) : getChartForeground());

		// Vertical bars get a horizontal origin line; the else branch draws a vertical one for
		// horizontal bars.
		if (barAlignment == 1) {
			y = Math.min(Math.max(rangeOrigins[range], bounds.y), bounds.y
					+ bounds.height);

			// ---- draw range line
			g.drawLine(bounds.x - offset3D.x, y - offset3D.y, bounds.x
					- offset3D.x + bounds.width, y - offset3D.y);
			// Joins the back line's right end to the front edge at the same origin.
			g
					.drawLine(bounds.x - offset3D.x + bounds.width, y
							- offset3D.y, bounds.x + bounds.width, y);
		} else
		// horizontal
		{
			// Horizontal bars measure the origin along x, clamped to the graph's left and right
			// edges.
			x = Math.min(Math.max(rangeOrigins[range], bounds.x), bounds.x
					+ bounds.width);

			// ---- draw range line
			g.drawLine(x - offset3D.x, bounds.y - offset3D.y, x - offset3D.x,
					bounds.y - offset3D.y + bounds.height);
			// Joins the back line's top end to the front top edge.
			g.drawLine(x - offset3D.x, bounds.y - offset3D.y, x, bounds.y);
		}
	}

	/**
	 * Draws the category labels along the sample axis: below vertical bars or left of horizontal
	 * ones. Each is centered on the span of a sample's bars, from the first series' rectangle to
	 * the last. Nothing is drawn when bar labels are off, floating only, or the label array is
	 * null. At most min(labels, samples) labels are handled, and null entries are skipped. Each
	 * label takes its sample's label color, or the component foreground.
	 */
	private void drawBarLabels(Graphics g, Rectangle graphRect) {
		if (!barLabelsOn || barLabelStyle == BAR_LABELS_FLOATING)
			return;

		// Gap in pixels between the bottom of the graph and vertical bar labels.
		final int txt_vert_space = 6;

		// don't draw the labels if there are no labels
		String[] labels = getBarLabels();
		// A null array means there are no labels at all, so nothing is drawn.
		if (labels == null)
			return;

		// The font is set on g before measuring, so the metrics match the drawn text.
		Font font = getFont("barLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();

		if (barAlignment == 1) {
			// Rotation angle of the bar labels, in degrees.
			int angle = getLabelAngle("barLabelAngle");
			// Right edge of the last label drawn, used only when autoLabelSpacingOn is set.
			int skip = 0;

			// ---- don't draw more labels than samples
			int count = Math.min(labels.length, getSampleCount());

			// barRects must already hold a rectangle for each series of every sample drawn here;
			// drawChart lays it out first.
			for (int index = 0; index < count; index++) {
				if (labels[index] == null)
					continue;

				// ---- set label color by sample
				Color color = getSampleLabelColor(index);
				if (color != null)
					g.setColor(color);
				else
					g.setColor(this.getForeground());

				// ---- calc text dimensions, position
				Dimension dim = getTextSize(labels[index], font);
				// Rotated size decides the horizontal alignment and the overlap skipping below.
				Dimension rotDim = this.getRotatedSize(dim, angle);

				// ---- center of the bars of all series
				int left = barRects[0][index].x;
				// Width of the whole group: the last series' right edge minus the first series'
				// left edge, which in stacked mode is one bar's width.
				int width = barRects[barRects.length - 1][index].x
						+ barRects[barRects.length - 1][index].width - left;
				// Center of the group on the sample axis.
				int center = left + width / 2;
				int x;

				// Angles that are a multiple of 90 center the label; an angle whose value mod 180
				// is over 90 aligns the label's right end with the group's right edge, and any
				// other angle aligns it with the left edge. Example: 45 is left aligned, 135 is
				// right aligned.
				if (angle % 90 == 0)
					x = center - rotDim.width / 2;
				else if (angle % 180 > 90)
					// ---- draw right aligned
					x = center + width / 2 - rotDim.width;
				else
					// ---- draw left aligned
					x = center - width / 2;

				// ---- ensure that the label is within bounds
				// if outside bounds, don't draw, just continue
				if (center < graphRect.x - 2 - (is3DModeOn() ? offset3D.x : 0)
						|| center > graphRect.x + graphRect.width + 2)
					continue;

				// ---- position the y label
				int y = graphRect.y + graphRect.height + txt_vert_space;
				// Unrotated text is drawn from its baseline, so it is moved down by the maximum
				// ascent less 4 pixels.
				if (angle % 180 == 0)
					y += fm.getMaxAscent() - 4;
				// In 3D the labels drop by the depth offset, under the front edge of the floor.
				if (is3DModeOn())
					y -= offset3D.y;

				// ---- stagger the labels
				if (staggerLabels)
					y += 10;

				// ---- keep clear of outside value labels below negative bars
				if (isValueLabelsOn() && valueLabelStyle == VALUE_LABELS_OUTSIDE
						&& rangeMins[0] < 0) {
					// With outside value labels and a negative range, labels go below the lowest
					// bar bottom found beneath the origin. They sit max ascent plus 10 pixels
					// lower, but never lower than the same distance under the graph's front
					// bottom.
					int yStart = graphRect.y;
					// Origin pixel of range 0, moved by the 3D offset to match the shifted bars.
					int rangeOrg = rangeOrigins[0]
							- (is3DModeOn() ? offset3D.y : 0);

					// Only bottoms below both the graph top and the origin count, which are the
					// negative bars whose value labels hang under them.
					for (int row = 0; row < barRects.length; row++) {
						int bottom = barRects[row][index].y
								+ barRects[row][index].height;
						if (bottom > yStart && bottom > rangeOrg)
							yStart = bottom;
					}
					// The label moves down far enough to clear the lowest negative bar's value
					// label, but stops at the limit under the graph.
					y = Math.min(Math.max(y, yStart + fm.getMaxAscent() + 10),
							graphRect.y + graphRect.height
									- (is3DModeOn() ? offset3D.y : 0)
									+ fm.getMaxAscent() + 10);
				}

				// A label is drawn only if it starts right of the previous drawn label's end, or
				// is the first. Example: 40-pixel labels at x 0, 30 and 60: the first is drawn and
				// skip becomes 40, the one at 30 is dropped, and the one at 60 is drawn.
				if (autoLabelSpacingOn) {
					// ---- skip labels that would overlap the previous one
					if ((labels[index] != null)
							&& (labels[index].trim().length() > 0) && (x > skip || index == 0)) {
						// Blank labels are not drawn and don't move skip.
						drawText(g, labels[index], x, y, dim, 0,
								angle);
						// The rotated width is used because that is the space the drawn label
						// takes.
						skip = x + rotDim.width;
					}
				} else
					drawText(g, labels[index], x, y, dim, 0, angle);
			}
		} else {
			// Horizontal bars put labels left of the graph, centered on each sample's group of
			// bars.
			int angle = getLabelAngle("barLabelAngle");
			// ---- don't draw more labels than samples
			int count = Math.min(labels.length, getSampleCount());

			// Left edge of the graph after the 3D offset, used to clamp labels.
			int xStart2 = 0;

			// Null entries are skipped, as in the vertical branch.
			for (int index = 0; index < count; index++) {
				if (labels[index] == null)
					continue;

				// ---- set label color by sample
				Color color = getSampleLabelColor(index);
				if (color != null)
					g.setColor(color);
				else
					g.setColor(this.getForeground());

				// ---- calc text dimensions, position
				Dimension dim = getTextSize(labels[index], font);
				Dimension rotDim = this.getRotatedSize(dim, angle);
				// Height of the group: the last series' bottom minus the first series' top.
				int height = barRects[barRects.length - 1][index].y
						+ barRects[barRects.length - 1][index].height
						- barRects[0][index].y;
				// Vertical center of the group.
				int center = barRects[0][index].y + height / 2;
				// Default y centers the rotated text on the group.
				int y = center - rotDim.height / 2;

				// Unrotated text is drawn from its baseline, so it moves down by the ascent less
				// one pixel.
				if (angle % 180 == 0)
					y += (fm.getAscent() - 1);
				else {
					// Rotated text aligns its top with the group's top when the angle mod 180 is
					// over 90, and its bottom with the group's bottom otherwise.
					if (angle % 180 > 90)
						// draw top aligned
						y = center - height / 2;
					else
						// draw bottom aligned
						y = center + height / 2 - rotDim.height;
				}

				// ---- horizontal labels
				if ((angle % 180 == 0)
						&& (y < (graphRect.y - 2) || y > graphRect.y
								+ graphRect.height - (is3DModeOn() ? offset3D.y : 0)))
					continue;

				// ---- position left of the graph
				int x = graphRect.x - rotDim.width - 3;
				// In 3D, labels move left by the depth so they clear the receding floor.
				if (is3DModeOn())
					x -= offset3D.x;

				// ---- stagger the labels?
				if (staggerLabels)
					x -= 10;

				// ---- values labels outside
				if (isValueLabelsOn() && valueLabelStyle == VALUE_LABELS_OUTSIDE
						&& rangeMins[0] < 0) {

					// Tracks the leftmost negative bar start and the width of its value label
					// text.
					int xStart = graphRect.x + graphRect.width;
					int width = 0;
					double val = 0;

					// barRects.length equals the series count after calculateChartData, so each
					// series of this sample is checked.
					for (int row = 0; row < barRects.length; row++)
						if (getSampleValue(row, index) < 0) {
							// Stacked bars build a running total, because their outside label
							// shows the stack total; side-by-side bars use the single value.
							if (barType == STACKED_BARS)
								val += getSampleValue(row, index);
							else
								val = getSampleValue(row, index);

							// Only the bar that reaches furthest left decides the text width to
							// leave room for.
							if (barRects[row][index].x < xStart) {
								String prefix = getLabel("valueLabelPrefix");
								String postfix = getLabel("valueLabelPostfix");
								// The text uses series 0's decimal count and the general prefix
								// and postfix, without the per-series keys drawValueLabels uses.
								int decCount = getSampleDecimalCount(0);
								xStart = barRects[row][index].x;

								// ---- format the label text
								String text = formatNumber(val, decCount);
								if (prefix != null)
									text = prefix + text;
								if (postfix != null)
									text += postfix;
								width = fm.stringWidth(text);
							}
						}

					// The label is moved left of the leftmost negative bar's value label.
					x = Math.min(x, xStart - width - rotDim.width - 3);
					// Graph left edge after the 3D offset.
					xStart2 = graphRect.x - (is3DModeOn() ? offset3D.x : 0);
					// Clamped between the graph edge minus the value label width and the label's
					// default position, so the label neither crosses into the graph nor drifts
					// past that room.
					x = Math.min(Math.max(x, xStart2 - width - rotDim.width
							- 3), xStart2 - (staggerLabels ? 10 : 0)
							- rotDim.width - 3);
				}
				// Horizontal labels are drawn with alignment argument 1, where the vertical branch
				// uses 0.
				drawText(g, labels[index], x, y, dim, 1,
						angle);

			}
		}
	}

	/**
	 * Draws the hover labels straight onto the screen graphics. Nothing is drawn unless a floating
	 * value or bar label style is set and a series is selected. A selected sample gets one label
	 * built with single set to true. With selectedSample at -1 and isFloatingOnLegendOn true,
	 * every sample of the selected series is labelled without the series name.
	 */
	private void drawFloatingLabels(Graphics g, Rectangle bounds) {
		if (valueLabelStyle != VALUE_LABELS_FLOATING
				&& barLabelStyle != BAR_LABELS_FLOATING
				&& barLabelStyle != BAR_LABELS_BELOW_AND_FLOATING)
			return;

		// selectedSeries below 0 means no selection; selectedSample -1 passes here and leads to
		// the whole-series case below.
		if (selectedSeries < 0 || selectedSample < -1)
			return;

		String text = "";

		// Both branches use the same font and metrics, so they are set once.
		Font font = getFont("floatingLabelFont");
		g.setFont(font);

		FontMetrics fm = g.getFontMetrics();

		// ---- draw label for current series and sample
		if (selectedSample >= 0) {
			// ---- get formatted label text
			text = buildValueLabel(selectedSeries, selectedSample, true);

			// ---- draw label
			drawFloatingLabel(g, bounds, selectedSeries, selectedSample, text,
					font, fm);
		} else if (isFloatingOnLegendOn()) {
			// ---- draw labels for current series
			int samples = getSampleCount();
			// Labels that fall outside the bounds are dropped inside drawFloatingLabel, so only
			// visible bars of the series get one.
			for (int index = 0; index < samples; index++) {
				// ---- get formatted label text
				text = buildValueLabel(selectedSeries, index, false);

				// ---- draw label
				drawFloatingLabel(g, bounds, selectedSeries, index, text, font,
						fm);
			}
			return;
		} else
			return;

	}

	/**
	 * Clips to the graph area, then paints the bars in an order that lets nearer bars overdraw the
	 * depth faces of farther ones. The clip is widened by the 3D offset in 3D mode, or shifted by
	 * the parent's offset when a 3D parent chart holds this one. Vertical charts go through
	 * samples from first to last; horizontal ones from last to first. In 3D, two corner triangles
	 * are then painted in the background color and their diagonal edges redrawn.
	 */
	private void drawBars(Graphics g, Rectangle bounds) {
		// Step between samples; 1 means every sample is drawn.
		int pointsPerIteration = 1;
		int series = getSeriesCount();
		int samples = getSampleCount();

		// A negative width or height means there is no room to draw, so nothing is painted.
		if (bounds.width < 0 || bounds.height < 0)
			return;
		boolean use3D = is3DModeOn();
		// In 3D the clip reaches offset3D.x further left and, since offset3D.y is subtracted,
		// changes height by the depth so the shifted bars stay visible.
		if (use3D) {
			g.setClip(bounds.x - offset3D.x + 1, bounds.y + 1, bounds.width
					+ offset3D.x - 1, bounds.height - offset3D.y - 1);
		} else if (parentChart != null && parentChart.is3DModeOn()) {
			g.setClip(bounds.x + 1 - parentChart.offset3D.x, bounds.y + 1
					- parentChart.offset3D.y, bounds.width - 1,
					bounds.height - 1);
		} else {
			g.setClip(bounds.x + 1, bounds.y + 1, bounds.width - 1,
					bounds.height - 1);
		}
		// Vertical layout; the else branch handles horizontal bars.
		if (barAlignment == 1) {
			if (barType == SIDE_BY_SIDE_BARS) {
				// Side-by-side bars are independent, so each is simply drawn in turn.
				for (int sample = 0; sample < samples; sample += pointsPerIteration) {
					for (int index = 0; index < series; index++) {
						drawBar(g, index, sample);
					}
				}
			} else // STACKED_BARS
			{
				// ---- draw negative bars
				for (int sample = 0; sample < samples; sample += pointsPerIteration) {
					// Negative segments go first, from the last series back to the first, which is
					// from the segment furthest from the origin inward, so each nearer segment
					// overdraws the faces behind it.
					for (int index = series - 1; index >= 0; index--) {
						if (getSampleValue(index, sample) < 0) {
							drawBar(g, index, sample);
						}
					}
				}

				// ---- draw positive bars
				for (int sample = 0; sample < samples; sample += pointsPerIteration) {
					// Non-negative segments then go from the first series, next to the origin,
					// outward, so each upper segment covers the top face of the one below.
					for (int index = 0; index < series; index++) {
						if (getSampleValue(index, sample) >= 0) {
							drawBar(g, index, sample);
						}
					}
				}
			}
		} else // ---- horizontal
		{
			if (barType == SIDE_BY_SIDE_BARS) {
				// Horizontal charts walk samples from last to first, the reverse of the vertical
				// order.
				for (int sample = samples - 1; sample >= 0; sample -= pointsPerIteration) {
					for (int index = series - 1; index >= 0; index--) {
						drawBar(g, index, sample);
					}
				}
			} else // STACKED_BARS
			{
				// ---- draw negative bars
				for (int sample = samples - 1; sample >= 0; sample -= pointsPerIteration) {
					// The same inward order for negative segments as in the vertical case.
					for (int index = series - 1; index >= 0; index--)
						if (getSampleValue(index, sample) < 0) {
							drawBar(g, index, sample);
						}
				}

				// ---- draw positive bars
				for (int sample = samples - 1; sample >= 0; sample -= pointsPerIteration) {
					// The same outward order for positive segments as in the vertical case.
					for (int index = 0; index < series; index++)
						if (getSampleValue(index, sample) >= 0) {
							drawBar(g, index, sample);
						}
				}
			}
		}
		// ---- draw overlap
		if (use3D) {
			// The bottom-right triangle between the front corner and the shifted corner is filled
			// with the background, and its diagonal edge is then redrawn in the foreground.
			g.setColor(getBackground());
			// Three points: the graph's bottom-right corner, the point above it at the depth
			// height, and the point left of that at the depth offset.
			Polygon front = new Polygon();
			front.addPoint(bounds.x + bounds.width, bounds.y + bounds.height);
			front.addPoint(bounds.x + bounds.width, bounds.y + bounds.height
					- offset3D.y + 1);
			front.addPoint(bounds.x + bounds.width - offset3D.x - 1,
					bounds.y + bounds.height - offset3D.y + 1);
			g.fillPolygon(front);
			g.setColor(getChartForeground());
			// Redraws the diagonal floor edge over the triangle just filled.
			g.drawLine(bounds.x + bounds.width, bounds.y + bounds.height,
					bounds.x + bounds.width - offset3D.x, bounds.y
							+ bounds.height - offset3D.y);

			// ---- top left corner
			front.xpoints[0] = bounds.x;
			// The same three-point polygon is reused for the top-left corner by overwriting its
			// coordinates.
			front.ypoints[0] = bounds.y;
			front.xpoints[1] = bounds.x - offset3D.x;
			front.ypoints[1] = bounds.y;
			front.xpoints[2] = bounds.x - offset3D.x;
			front.ypoints[2] = bounds.y - offset3D.y;
			g.setColor(getBackground());
			g.fillPolygon(front);
			g.setColor(getChartForeground());
			g
					.drawLine(bounds.x, bounds.y, bounds.x - offset3D.x, bounds.y
							- offset3D.y);
		}
	}

	/**
	 * Draws the numeric labels for the bars in the outside or inside style; the floating style is
	 * left to drawFloatingLabels. Multi-series stacked charts in the outside style get one total
	 * above and one below each stack. Every other case labels each bar whose series has value
	 * labels on. Labels are clamped to the graph area and dropped when they land outside it.
	 */
	private void drawValueLabels(Graphics g, Rectangle rect) {
		// Resets the clip set by drawBars so labels outside the plot area are not cut off.
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
		int samples = getSampleCount();
		int series = getSeriesCount();

		// With no samples or no series there is nothing to label.
		if (samples == 0 || series == 0)
			return;

		// Gap in pixels between a horizontal bar's end and its outside label.
		int tickLength = 3;

		// ---- draw not for floating labels
		if (valueLabelStyle == VALUE_LABELS_FLOATING)
			return;

		String text;
		Rectangle barRect;
		Color barColor;
		Font font = getFont("valueLabelFont");
		Dimension size = getSize();

		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();

		// ---- calculate appropriate position
		boolean use3D = is3DModeOn();
		// Plot area limits after the 3D shift, used for clamping and visibility checks.
		int maxY = rect.y + rect.height - (use3D ? offset3D.y : 0);
		int minY = rect.y;
		int minX = rect.x - (use3D ? offset3D.x : 0);
		int maxX = rect.x + rect.width;

		// ---- set background color
		Color bgColor = getChartBackground();

		// ---- draw text rotated?
		int angle = getLabelAngle("valueLabelAngle");

		// ---- line height, descent, ascent
		int lineHeight = fm.getHeight();
		int descent = fm.getDescent();
		int ascent = fm.getAscent();

		// Stacked outside mode with several series: one total label for each stack end; the series
		// 0 setting switches all of them.
		if (valueLabelStyle == VALUE_LABELS_OUTSIDE
				&& series > 1 && barType == STACKED_BARS) {
			// ---- one total label above and one below each stack
			if (!isValueLabelsOn(0))
				return;

			// Stays true while every point in the stack is null or NaN, and then the stack gets no
			// labels.
			boolean empty;
			// Totals use series 0's decimal count and the general prefix and postfix only.
			int decCount = getSampleDecimalCount(0);

			// ---- get prefix and postfix
			String prefix = getLabel("valueLabelPrefix");
			String postfix = getLabel("valueLabelPostfix");

			// Totals are found for each sample from the values themselves, not from the
			// rectangles.
			for (int sample = 0; sample < samples; sample++) {
				double posVal = 0;
				double negVal = 0;
				empty = true;

				for (int row = 0; row < series; row++) {

					ChartSample point = getSample(row, sample);

					if ((point == null) || (point.value == null)
							|| (point.value.isNaN()))
						continue;

					// At least one real value means the stack gets labels.
					empty = false;

					// Zero counts toward the positive total.
					double valLabel = point.getFloatValue();

					// NaN values are skipped above, as in the per-bar path.
					if (valLabel >= 0)
						posVal += valLabel;
					else //valLabel < 0
						negVal += valLabel;

					
				}

				// Stacks with no real values get no labels.
				if (empty)
					continue;

				// ---- format the label text
				text = formatNumber(posVal, decCount);
				if (prefix != null)
					text = prefix + text;
				if (postfix != null)
					text += postfix;

				// ---- positive label
				int x = 0;
				// Position of the positive total; set below from the outermost rectangle.
				int y = 0;
				// ---- calcuate size
				Dimension labSize = getTextSize(text, font);
				Dimension rotSize = getRotatedSize(labSize, angle);
				int labWidth = fm.stringWidth(text);

				// --- format the label text
				String text2 = formatNumber(negVal, decCount);
				if (prefix != null)
					text2 = prefix + text2;
				if (postfix != null)
					text2 += postfix;

				// ---- negative label
				int x2 = 0;
				int y2 = 0;
				// ---- calcuate size
				Dimension labSize2 = getTextSize(text2, font);
				Dimension rotSize2 = getRotatedSize(labSize2, angle);
				int labWidth2 = fm.stringWidth(text2);

				// ---- get maxrect position
				Rectangle maxRect = barRects[0][sample];
				// Starts both searches at the first series' rectangle.
				Rectangle minRect = barRects[0][sample];

				// Vertical bars: maxRect is the segment with the highest top and minRect the one
				// with the lowest bottom. Horizontal bars: maxRect reaches furthest right and
				// minRect starts furthest left.
				for (int index = 0; index < barRects.length; index++) {
					Rectangle currentRect = barRects[index][sample];
					if (currentRect == null)
						continue;
					// Null rectangles are skipped by the continue above.
					if (barAlignment == 1) {
						// ---- calculate position of max value
						if (currentRect.y < maxRect.y)
							maxRect = currentRect;

						// ---- calculate position of min value
						if (currentRect.y + currentRect.height > minRect.y
								+ minRect.height)
							minRect = currentRect;

					} else // horizontal
					{
						// ---- calculate position of max value
						if (currentRect.x + currentRect.width > maxRect.x
								+ maxRect.width)
							maxRect = currentRect;

						// ---- calculate position of min value
						if (currentRect.x < minRect.x)
							minRect = currentRect;

					}
				}

				// ---- position x and y for positive label
				x = maxRect.x + maxRect.width / 2 - rotSize.width / 2;
				// The positive total sits 2 pixels above the top segment, centered on it; rotated
				// text is raised by its full height so it ends there.
				y = maxRect.y - 2;
				if (angle % 180 != 0)
					y -= rotSize.height;

				// ---- position x and y for negative label
				x2 = minRect.x + minRect.width / 2 - rotSize2.width / 2;
				// The negative total's baseline is one text line below the lowest bottom; rotated
				// text starts 2 pixels below it instead.
				y2 = minRect.y + minRect.height + lineHeight - descent;
				if (angle % 180 != 0)
					y2 = minRect.y + minRect.height + 2;

				// ---- alternate position if horizontal bars
				if (barAlignment == 0) {
					// Horizontal stacks put the positive total 2 pixels right of the right end and
					// the negative one just left of the left start, both on the maxRect row's
					// center line.
					x = maxRect.x + maxRect.width + 2;
					y2 = y = maxRect.y + maxRect.height / 2 + lineHeight / 2
							- descent + 1;
					x2 = minRect.x - labWidth2 - 1;
				}

				// ---- adjust for 3D
				if (use3D) {
					// In 3D only the positive total moves by offset3D, onto the receding top face.
					if (barAlignment == 1) {
						x += offset3D.x;
						y += offset3D.y;
					} else {
						x += offset3D.x;
						y += offset3D.y;
					}
				}

				// Vertical labels are kept within the plot area's height; horizontal ones within
				// its width.
				if (barAlignment == 1) {
					// ---- limit to edges of the graph
					if (angle % 180 == 0) {
						y = Math.max(y, minY - 2);
						y = Math.min(rect.y + rect.height - 2, y);
						y2 = Math.max(rect.y + ascent - (use3D ? offset3D.y : 0),
								y2);
						y2 = Math.min(rect.y + rect.height + ascent
								- (use3D ? offset3D.y : 0), y2);
					} else {
						y = Math.min(Math.max(y, minY - rotSize.height - 2),
								rect.y + rect.height - rotSize.height - 2);
						y2 = Math.max(Math.min(y2, rect.y + rect.height + 2
								- (use3D ? offset3D.y : 0)),
								minY + 2 - (use3D ? offset3D.y : 0));
					}
				} else {
					x = Math.min(maxX + 2, x);
					x = Math.max(rect.x + 2, x);
					x2 = Math.max(rect.x - labWidth2 - 1 - (use3D ? offset3D.x
							: 0), x2);
					x2 = Math.min(maxX - labWidth2 - 1
							- (use3D ? offset3D.x : 0), x2);
				}

				// Labels whose center lands more than 3 pixels outside the plot area are not
				// drawn.
				boolean visible0 = true;
				boolean visible1 = true;

				// ---- check labels within bounds
				if (barAlignment == 1) {
					// Vertical bars check the label's horizontal center; horizontal bars check its
					// vertical center.
					visible0 = (x + labWidth / 2 >= minX - 3 && x + labWidth
							/ 2 <= maxX + 3);
					visible1 = (x2 + labWidth2 / 2 >= minX - 3 && x2 + labWidth2
							/ 2 <= maxX + 3);
				} else {
					visible0 = (y - lineHeight / 2 >= minY - 3 && y - lineHeight
							/ 2 <= maxY);
					visible1 = (y2 - lineHeight / 2 >= minY - 3 && y2
							- lineHeight / 2 <= maxY);

				}

				// Stacked totals always use the component foreground.
				g.setColor(getForeground());
				// ---- draw at top position for positive values
				if (posVal >= 0 && rangeMaxes[0] > 0 && visible0) {
					// A zero positive total is drawn only when the stack has no negative part.
					// Example: a stack of -3 and -2 shows only -5 below it, while a stack of 0
					// shows 0 above it.
					if (posVal != 0 || negVal >= 0)
						drawText(g, text, x, y, labSize, 0,
								(barAlignment == 1 ? angle : 0));
				}

				// ---- draw at bottom position for negative values
				if (negVal < 0 && rangeMins[0] < 0 && visible1)
					drawText(g, text2, x2, y2, (Dimension) labSize2,
							0, (barAlignment == 1 ? angle : 0));
			}

			// The stacked case ends here and never reaches the per-bar loop.
			return;
		}
		// Per-bar labels for every other outside case and for the inside style.
		if (valueLabelStyle == VALUE_LABELS_OUTSIDE
				|| valueLabelStyle == VALUE_LABELS_INSIDE) {
			double val;
			// ---- draw all relevant range labels
			for (int sample = 0; sample < samples; sample++) {
				for (int index = 0; index < series; index++) {
					ChartSample point = getSample(index, sample);

					if ((point == null) || (point.value == null)
							|| (point.value.isNaN()))
						continue;

					// Value labels can be switched off for each series.
					if (!isValueLabelsOn(index))
						continue;

					// The label is placed from this bar's laid-out rectangle.
					barRect = barRects[index][sample];

					// ---- get prefix and postfix
					String prefix = getLabel("valueLabelPrefix_" + index);
					// The per-series prefix and postfix win over the general ones, as in
					// buildValueLabel.
					if (prefix == null)
						prefix = getLabel("valueLabelPrefix");
					String postfix = getLabel("valueLabelPostfix_" + index);
					if (postfix == null)
						postfix = getLabel("valueLabelPostfix");

					// ---- format the label text
					val = point.getFloatValue();
					int decCount = getSampleDecimalCount(index);
					text = formatNumber(val, decCount);
					if (prefix != null)
						text = prefix + text;
					if (postfix != null)
						text += postfix;

					// ---- check for value labels inside
					int x = 0;
					int y = 0;
					boolean visible = true;
					// ---- calcuate size
					Dimension labSize = getTextSize(text, font);
					Dimension rotSize = getRotatedSize(labSize, angle);

					// Outside style: above or below vertical bars, right or left of horizontal
					// ones.
					if (valueLabelStyle == VALUE_LABELS_OUTSIDE) {
						// Vertical bars start centered on the bar; angled text may move to an edge
						// below.
						if (barAlignment == 1) {
							// ---- center around segment
							x = barRect.x + barRect.width / 2 - rotSize.width
									/ 2;
							// Non-negative values label the top end, clamped between just above
							// the plot top and the plot bottom.
							if (val >= 0) {
								// Unrotated text baselines 2 pixels above the bar; rotated text is
								// raised by its height instead.
								if (angle % 180 == 0)
									y = Math.min(maxY - 1, Math.max(minY - 2,
											barRect.y - 2));
								else
									y = Math.min(Math.max(barRect.y - 2
											- rotSize.height, minY
											- rotSize.height - 2), maxY
											- rotSize.height - 2);

								// non horizontal
								if (angle % 180 > 0 && angle % 180 < 90)
									x = barRect.x + barRect.width
											- rotSize.width + 1;
								// non horizontal
								else if (angle % 180 > 90)
									x = barRect.x - 1;

								// Only single-series charts move the label onto the 3D top face,
								// and it is clamped again so it doesn't rise above the plot.
								if (is3DModeOn() && series == 1) {
									y += offset3D.y;
									x += offset3D.x;
									if (angle % 180 == 0)
										y = Math.max(minY - 2, y);
									else
										y = Math.max(minY - rotSize.height - 2,
												y);
								}
							} else {
								// Negative values label the bottom end, clamped so the label stays
								// between the plot top and bottom.
								if (angle % 180 == 0) {
									y = Math.min(maxY + ascent, barRect.y
											+ barRect.height + ascent);
									if (is3DModeOn())
										y = Math
												.max(minY - offset3D.y + ascent,
														y);
									else
										y = Math.max(minY + ascent, y);
								} else {
									y = Math
											.min(maxY + 3, barRect.y
													+ barRect.height + 3);
									if (is3DModeOn())
										y = Math.max(minY - offset3D.y + 2, y);
									else
										y = Math.max(minY + 2, y);
								}

								// non horizontal
								if (angle % 180 > 0 && angle % 180 < 90)
									x = barRect.x - 1;
								// non horizontal
								else if (angle % 180 > 90)
									x = barRect.x + barRect.width - rotSize.width + 1;
							}

						} else {
							// ---- center around segment
							if (val >= 0) {
								// Positive horizontal bars put the label tickLength pixels past
								// the bar's end, clamped into the plot's x range plus a 3 pixel
								// margin.
								x = barRect.x + barRect.width + tickLength;
								x = Math.max(minX + 3, Math.min(maxX + 3, x));
							} else {
								x = barRect.x - labSize.width - tickLength;
								x = Math.max(minX - labSize.width - tickLength,
										x);
								x = Math.min(minX + rect.width - labSize.width
										- tickLength, x);
							}
							// Centers the text's line on the bar's middle.
							y = barRect.y + barRect.height / 2 + lineHeight / 2
									- descent + 1;

							// Single-series 3D charts move positive labels onto the depth face,
							// still limited at the right edge.
							if (is3DModeOn() && series == 1 && val >= 0) {
								y += offset3D.y;
								x += offset3D.x;
								x = Math.min(maxX + 3, x);
							}
						}
					} else {
						// ---- value labels inside the segment

						// ---- vertical bars
						if (barAlignment == 1) {
							// ---- center over segment
							x = barRect.x + barRect.width / 2 - rotSize.width
									/ 2 + 1;

							// ---- positive value
							if (val >= 0) {
								// Inside style, vertical, positive: the baseline sits one ascent
								// below the bar top, clamped to the plot area.
								if (angle % 180 == 0) {
									// center on segment
									y = Math.min(Math.max(barRect.y
											+ fm.getAscent(), minY
											+ rotSize.height - 1),
											rect.y + rect.height - 2);
								} else {
									// Rotated text starts 3 pixels inside the top but not lower
									// than will fit above the bottom.
									y = Math.max(Math.min(barRect.y + 3,
											barRect.y + barRect.height
													- rotSize.height - 2),
											minY + 3);
								}
							} else {
								// ---- negative value
								if (angle % 180 == 0)
									y = Math.max(Math.min(barRect.y
											+ barRect.height - 2, rect.y
											+ rect.height - 2
											- (use3D ? offset3D.y : 0)), minY
											+ rotSize.height - 1);
								else
									y = Math.max(Math.min(barRect.y
											+ barRect.height - rotSize.height
											- 2, rect.y + rect.height
											- rotSize.height - 2
											- (use3D ? offset3D.y : 0)),
											minY + 3 - (use3D ? offset3D.y : 0));
							}

							// In multi-series stacks a label taller than its segment is hidden.
							// Example: a rotated height of 14 on a 12-pixel segment is not drawn.
							if (barType == STACKED_BARS && series > 1)
								visible = rotSize.height >= barRect.height ? false
										: true;
						} else {
							// ---- center along the segment
							y = barRect.y + barRect.height / 2 + lineHeight / 2
									- descent + 1;
							// Inside style, horizontal: positive labels sit right-aligned inside
							// the end but at least 2 pixels from the start; negative labels sit 2
							// pixels from the left start.
							if (val >= 0)
								// put right of center
								x = Math.min(Math.max(barRect.x
										+ barRect.width - labSize.width - 1,
										barRect.x + 2), maxX - labSize.width - 1);
							else
								// put left of center
								x = Math.min(Math.max(barRect.x + 2, rect.x + 2
										- (use3D ? offset3D.x : 0)), maxX
										- labSize.width - 1
										- (use3D ? offset3D.x : 0));

							// In multi-series stacks a label wider than its segment is hidden.
							if (barType == STACKED_BARS && series > 1)
								visible = rotSize.width >= barRect.width ? false
										: true;
						}

					}

					// ---- select appropriate color
					if (valueLabelStyle == VALUE_LABELS_OUTSIDE) {
						// Outside labels sit on the chart background, so the foreground color is
						// used.
						g.setColor(getForeground());
						bgColor = getChartBackground();
					} else { // valueLabelStyle == VALUE_LABELS_INSIDE

						// The bar's color is chosen with the same rule drawBar uses, so the text
						// contrasts with the real fill.
						barColor = getSampleColor(0);
						// if multicolor on
						if (multiColorOn) {
							// color by series
							if (series > 1 || barType == STACKED_BARS
									|| multiSeriesOn)
								barColor = getSampleColor(index);
							// color by sample
							else
								barColor = getSampleColor(sample);

						}
						// Black text when the average of red, green and blue is over 110, white
						// otherwise. Example: (200, 200, 0) averages 133 and gets black; (0, 0,
						// 200) averages 66 and gets white.
						if ((barColor.getRed() + barColor.getGreen() + barColor
								.getBlue()) / 3 > 110)
							g.setColor(Color.black);
						else
							g.setColor(Color.white);
						// The label background becomes the bar color.
						bgColor = barColor;
					}

					// ---- check label within bounds
					if (barAlignment == 1) {
						// The same center-within-3-pixels test as for stacked totals; an earlier
						// hidden result stays hidden.
						if (x + rotSize.width / 2 >= minX - 3
								&& x + rotSize.width / 2 <= maxX + 3)
							visible = visible && true;
						else
							visible = false;
					} else if (y - lineHeight / 2 >= minY - 3
							&& y - lineHeight / 2 <= maxY)
						visible = visible && true;
					else
						visible = false;

					// ---- draw if visible
					if (visible) {
						// ---- draw the text
						drawText(g, text, x, y, (Dimension) labSize, 0, (barAlignment == 1 ? angle : 0));
					}
				}

			}

			// Nothing more is drawn after the per-bar labels.
			return;
		}
	}

	
	/**
	 * Lays out one rectangle per series and sample in barRects. Steps, in order: general layout,
	 * 3D offset estimate, resizing barRects while keeping existing Rectangle objects, filling
	 * empty slots, then positioning each bar. Each sample gets a slot of extent/samples; its bars
	 * cover barWidth of it, shared among series in side-by-side mode, and the rest is split half
	 * before the first slot and as gaps. Example: width 400, 4 samples, barWidth 0.4, 2 series:
	 * slot 100, bars 20 wide, gap 60, first bar at x + 30.
	 */
	protected void calculateChartData(Rectangle graphRect,
			Rectangle rectangle)

	{
		// ---- general layout
		layoutChart(graphRect);
		// samples and series counts fix the dimensions of barRects.
		int samples = getSampleCount();
		int level = getSeriesCount();

		// ---- estimate 3D offset
		if (is3DModeOn() && samples > 0 && level > 0) {
			// A non-negative depth3D sets the depth directly; otherwise it is estimated from the
			// bar width.
			if (depth3D >= 0) {
				offset3D.x = depth3D;
				offset3D.y = -depth3D;
			} else if (barAlignment == 1) {
				// Vertical depth is the graph width divided by samples, times barWidth, shared
				// among series in side-by-side mode. Example: width 400, 4 samples, barWidth 0.4,
				// one series: depth 40 gives offset3D (50, -32).
				double depth = (double) (graphRect.width / (double)samples)
						* barWidth;
				// Side-by-side bars are narrower, so their depth is divided by the series count
				// too.
				if (barType == SIDE_BY_SIDE_BARS)
					depth = depth / (double) level;
				offset3D.x = (int) Math.round(depth * 1.25);
				offset3D.y = (int) Math.round(-depth / 1.25);
			} else {
				// Horizontal depth uses the height and is scaled by a further 0.75. Example: depth
				// 40 gives offset3D (38, -24) after rounding.
				double depth = (double) (graphRect.height / (double)samples)
						* barWidth;
				if (barType == SIDE_BY_SIDE_BARS)
					depth = depth / (double) level;
				// Both horizontal offsets are scaled by 0.75 on top of the 1.25 factors.
				offset3D.x = (int) Math.round(depth * 1.25 * .75);
				offset3D.y = (int) Math.round(-(depth / 1.25 * .75));
			}
		}

		// ---- check size of array maintaining bar positions and dimensions
		if (barRects == null || barRects.length != level
				|| barRects[0].length != samples) {
			// ---- allocate a new array
			Rectangle newBarRects[][] = new Rectangle[level][samples];

			// ---- copy the existing bars to the new array
			for (int i = 0; i < level; i++) {
				// Rectangles present in both the old and new arrays are carried over, so existing
				// objects are kept across layout passes.
				for (int j = 0; j < samples; j++) {
					// The old sample count is read from its first row.
					if (barRects != null && i < barRects.length
							&& j < barRects[0].length
							&& barRects[i][j] != null) {
						// Existing rectangle objects are reused, not replaced.
						newBarRects[i][j] = barRects[i][j];
					}
				}
			}

			// ---- make the new array the one to use
			barRects = newBarRects;
		}

		// ---- make sure every bar has a rectangle
		for (int i = 0; i < samples; i++) {
			// Every slot gets a Rectangle, so the positioning loops below can write fields without
			// null checks.
			for (int j = 0; j < level; j++) {
				if (barRects[j][i] == null) {
					barRects[j][i] = new Rectangle();
				}
			}
		}

		// With no samples or series, delta stays 0 and width keeps the rectangle's width; the
		// layout loops then do nothing.
		double delta = 0;
		double width = rectangle.width;

		// delta is the slot size along the sample axis.
		if (samples > 0 && level > 0) {
			if (barAlignment == 1)
				delta = (double) rectangle.width / (double) samples;
			else
				delta = (double) rectangle.height / (double) samples;
			// Bar width within a slot, divided among series in side-by-side mode.
			width = delta * barWidth;
			if (barType == SIDE_BY_SIDE_BARS)
				width = width / (double) level;
		}
		// The part of the slot that bars don't fill; half goes before the first bar and the full
		// amount between groups.
		double space = delta * (1 - barWidth);
		double pos = 0;
		boolean use3D = is3DModeOn();

		// The first bar starts half a gap in from the data area's start, moved back by the 3D
		// offset.
		if (barAlignment == 1) {
			pos = rectangle.x + space / 2;
			if (use3D)
				pos -= offset3D.x;
		} else {
			pos = rectangle.y + space / 2;
			if (use3D)
				pos -= offset3D.y;
		}

		if (barAlignment == 1) {
			// ---- draw bars for each sample
			for (int sample = 0; sample < samples; sample++) {
				// level is the series count; in stacked mode every series shares one x position.
				for (int bar=0;bar < level;bar++) {
					// ---- save the location
					Rectangle rect = barRects[bar][sample];
					// x and width come from separately rounded start and end positions, so
					// neighbouring bars meet exactly. Example: pos 30.4 and width 20.3 give x 30
					// and end round(50.7) = 51, so width 21.
					rect.x = (int) Math.round(pos);
					rect.width = (int) Math.round(pos + width) - rect.x;

					// ---- positive values
					double height = 0;
					// Stacked bars all use range 0; side-by-side bars use their series' range.
					int scaleIndex = (barType != STACKED_BARS) ? getSeriesRange(bar)
							: 0;
					double val = getSampleValue(bar, sample);
					// Positive height is value / positive scale times the distance from the origin
					// to the top. Example: origin 300, top 100, scale 100, value 25: height 50 and
					// y 250.
					if (val >= 0) {
						// A zero scale leaves the height at 0.
						if (positiveScales[scaleIndex] != 0)
							height = (val / positiveScales[scaleIndex])
									* (rangeOrigins[scaleIndex] - rectangle.y);
						rect.height = (int) Math.round(height);
						rect.y = rangeOrigins[scaleIndex] - rect.height;
						rect.height = Math.max(0, rect.height);

						// Stacked segments sit on the sum of earlier non-negative series. The
						// rounded height absorbs y's rounding error, so segments touch. Example:
						// an earlier 25 gives below = 50 and this 25 gets y = 200.
						if (barType == STACKED_BARS && bar > 0) {
							double barHeight = 0;

							for (int row = 0; row < bar; row++)
								if (getSampleValue(row, sample) >= 0)
									barHeight += getSampleValue(row, sample);

							// Pixel height of everything stacked beneath this segment.
							double below = 0;

							if (positiveScales[scaleIndex] != 0)
								below = (barHeight / positiveScales[scaleIndex])
										* (rangeOrigins[scaleIndex] - rectangle.y);

							// Segment top: the origin minus the stack below minus its own height.
							double y = rangeOrigins[scaleIndex] - below - height;
							rect.y = (int) Math.round(y);
							// Rounding height plus the fractional part of y keeps the segment's
							// bottom where the one below it ends. Example: y 199.6, height 50.2
							// give y 200, height 50.
							rect.height = (int) Math.round(height + y
									- Math.round(y));
						}

						// Bars are clipped at the bottom of the data area.
						if (rect.y + rect.height > rectangle.y + rectangle.height)
							rect.height -= (rect.y + rect.height)
									- (rectangle.y + rectangle.height);
						
					} else // val < 0
					{
						// Negative scale is the range minimum, so the ratio is positive. Example:
						// minimum -50, value -25, 100 pixels between origin and bottom: height 50,
						// starting at the origin.
						if (negativeScales[scaleIndex] != 0)
							height = (val / negativeScales[scaleIndex])
									* (rectangle.y + rectangle.height - rangeOrigins[scaleIndex]);
						// Negative bars start at the origin and grow downward.
						rect.height = (int) Math.round(height);
						rect.y = rangeOrigins[scaleIndex];
						// Stacked negative segments start below the sum of earlier negative
						// series.
						if (barType == STACKED_BARS && bar > 0) {
							double sum = 0;

							int row = 0;
							for (; row < bar; row++)
								if (getSampleValue(row, sample) < 0)
									sum += getSampleValue(row, sample);

							double below = 0;

							// Scaled the same way as the segment's own height.
							if (negativeScales[scaleIndex] != 0)
								below = (sum / negativeScales[scaleIndex])
										* (rectangle.y + rectangle.height - rangeOrigins[scaleIndex]);

							// Segment top is the origin plus the stack already beneath it.
							double y = rangeOrigins[scaleIndex] + below;
							rect.y = (int) Math.round(y);
							rect.height = (int) Math.round(height + y
									- Math.round(y));
						}

						// A bar starting above the data area is cut to start at its top.
						if (rect.y < rectangle.y) {
							rect.height -= (rectangle.y - rect.y);
							rect.y = rectangle.y;
						}

					}
					
					// 3D bars move up by the depth; since offset3D.y is negative when estimated,
					// subtracting it moves them down onto the floor.
					if (use3D)
						rect.y -= offset3D.y;

					// ---- increment by width of bar if side by side
					if (barType == SIDE_BY_SIDE_BARS || bar == level - 1)
						pos += width;
				}

				// ---- add extra space
				pos += space;
			}
		} else {
			// ---- draw bars for each sample
			for (int sample = 0; sample < samples; sample++) {
				// Horizontal layout mirrors the vertical one along the other axis: positive values
				// grow right from the origin and negative ones grow left.
				for (int bar = 0; bar < level; bar++) {
					// ---- set the size and location
					Rectangle rect = barRects[bar][sample];
					// y and height come from rounded positions, as x and width do in the vertical
					// case.
					rect.y = (int) Math.round(pos);
					rect.height = (int) Math.round(pos + width) - rect.y;

					// ---- positive values
					double height = 0;
					int scaleIndex = (barType != STACKED_BARS) ? getSeriesRange(bar)
							: 0;
					double val = getSampleValue(bar, sample);
					// Positive width is value / positive scale times the distance from the origin
					// to the right edge.
					if (val >= 0) {
						if (positiveScales[scaleIndex] != 0)
							height = (val / positiveScales[scaleIndex])
									* (rectangle.x + rectangle.width - rangeOrigins[scaleIndex]);
						rect.width = (int) Math.round(height);
						// Positive horizontal bars start at the origin.
						rect.x = rangeOrigins[scaleIndex];
						// Stacked segments start right of the earlier non-negative series' total.
						if (barType == STACKED_BARS && bar > 0) {
							double barHeight = 0;

							for (int row = 0; row < bar; row++)
								if (getSampleValue(row, sample) >= 0)
									barHeight += getSampleValue(row, sample);

							double below = 0;

							if (positiveScales[scaleIndex] != 0)
								below = (barHeight / positiveScales[scaleIndex])
										* (rectangle.x + rectangle.width - rangeOrigins[scaleIndex]);

							// Segment start is the origin plus the stack already before it.
							double x = rangeOrigins[scaleIndex] + below;
							rect.x = (int) Math.round(x);
							rect.width = (int) Math.round(height + x
									- Math.round(x));
						}

						// A bar starting left of the data area is cut to start at its left edge.
						if (rect.x < rectangle.x) {
							rect.width -= (rectangle.x - rect.x);
							rect.x = rectangle.x;
						}
					} else // val < 0
					{
						// Negative width is value / minimum times the distance from the left edge
						// to the origin.
						if (negativeScales[scaleIndex] != 0)
							height = (val / negativeScales[scaleIndex])
									* (rangeOrigins[scaleIndex] - rectangle.x);
						rect.width = (int) Math.round(height);
						// Negative bars end at the origin.
						rect.x = rangeOrigins[scaleIndex] - rect.width;

						// Stacked negative segments end left of the earlier negative series'
						// total.
						if (barType == STACKED_BARS && bar > 0) {
							double sum = 0;

							int row = 0;
							for (; row < bar; row++)
								if (getSampleValue(row, sample) < 0)
									sum += getSampleValue(row, sample);

							double below = 0;

							if (negativeScales[scaleIndex] != 0)
								below = (sum / negativeScales[scaleIndex])
										* (rangeOrigins[scaleIndex] - rectangle.x);

							// Segment start: the origin minus the stack before it minus its own
							// width.
							double x = rangeOrigins[scaleIndex] - below
									- height;
							rect.x = (int) Math.round(x);
							rect.width = (int) Math.round(height + x
									- Math.round(x));
						}

						// Bars are clipped at the right edge of the data area.
						if (rect.x + rect.width > rectangle.x + rectangle.width)
							rect.width -= (rect.x + rect.width)
									- (rectangle.x + rectangle.width);

					}

					// In 3D horizontal bars move back by the depth on x.
					if (use3D)
						rect.x -= offset3D.x;

					// ---- increment by width of bar if side by side
					if (barType == SIDE_BY_SIDE_BARS || bar == level - 1)
						pos += width;

					
				}

				// ---- add extra space
				pos += space;
			}
		}

	}
    

	
	/**
	 * Returns the sample under a point, or null if nothing is hit. Legend entries are checked
	 * first. For several series, stacked bars or multiSeriesOn a legend hit yields a new
	 * ChartSample(-1) with its index set to the entry; otherwise it yields series 0's sample for
	 * that entry. Bars are then tested front face first and, in 3D, their two depth faces.
	 */
	public ChartSample checkSelection(Point mousePoint) {
		ChartSample point = null;
		// ---- check the current number of dimensions
		int numDimensions = getSeriesCount();

		// ---- check legend rectangles first
		if (isLegendOn() && (legendRects != null))
			for (int index = 0; index < legendRects.length; index++)
				if (legendRects[index] != null
						&& (legendRects[index].contains(mousePoint))) {
					// Same test as getLegendLabels: in these cases legend entries stand for
					// series, not samples.
					if (numDimensions > 1 || barType == STACKED_BARS || multiSeriesOn) {
						point = new ChartSample(-1);
						point.setIndex(index);
					} else
						point = getSample(0, index);
					// The first legend hit wins.
					break;
				}
		// Bars are tested only when no legend entry matched and layout has run.
		if ((point == null) && (barRects != null)) {

			// The outer loop counts down from samples to 1.
			int samples = getSampleCount();
			// Here use3D only decides whether a thin bar is enlarged for hit testing; it is set
			// for each bar below.
			boolean use3D = false;

			// ---- for each sample
			for (int sampleCount = samples; sampleCount != 0; sampleCount--) {
				// ---- index by reverse to make sure that current selection is
				// on
				int sample = ((barAlignment != 0) ? sampleCount - 1
						: getSampleCount() - sampleCount);

				// ---- for each bar
				for (int seriesCount = getSeriesCount(); seriesCount != 0; seriesCount--) {
					// Vertical charts go from the last sample and series to the first; horizontal
					// ones from the first forward. Stacked charts always go from the last series
					// back.
					int series = ((barAlignment != 0) ? seriesCount - 1
							: getSeriesCount() - seriesCount);
					// Stacked charts go through series from last to first, whatever the alignment.
					int bar = barType != STACKED_BARS ? series
							: seriesCount - 1;

					// ---- get the bar rectangle
					Rectangle barRect = barRects[bar][sample];

					// ---- make sure we got a point
					if (barRect == null)
						continue;

					// ---- make thin bars easier to select
					if (barType == STACKED_BARS && getSeriesCount() > 1)
						use3D = false;
					else
						use3D = true;

					// ---- make thin bars 6 pixels thick
					if (barAlignment == 1) {
						// A bar thinner than 3 pixels is moved and grown to 6 pixels for hit
						// testing, except in multi-series stacks. Example: height 1 becomes y - 2
						// to y + 4.
						if (barRect.height < 3 && use3D) {
							barRect.y -= (3 - barRect.height);
							barRect.height = 6;
						}
					} else // horizontal
					{
						// The same enlargement for thin horizontal bars.
						if (barRect.width < 3 && use3D) {
							barRect.x -= (3 - barRect.width);
							barRect.width = 6;
						}
					}
					// ---- check selection point against the rectangle
					if (barRect.contains(mousePoint))
						return getSample(bar, sample);
					else if (is3DModeOn()) {
						// ---- face 1
						if (!(barAlignment == 1
								&& barType == STACKED_BARS
								&& !(getSampleValues(bar)[sample] > 0) && bar != 0)) {
							// Polygon for the face that joins the front top edge to its copy
							// shifted by offset3D.
							Polygon topPoly = new Polygon();
							topPoly.addPoint(barRect.x, barRect.y);
							topPoly.addPoint(topPoly.xpoints[0] + offset3D.x,
									topPoly.ypoints[0] + offset3D.y);
							topPoly.addPoint(topPoly.xpoints[1] + barRect.width,
									topPoly.ypoints[1]);
							topPoly.addPoint(barRect.x + barRect.width,
									barRect.y);
							// A hit on the depth face selects the same sample as the front face.
							if (topPoly.contains(mousePoint))
								return getSample(bar, sample);
						}
						// For horizontal stacked charts, non-positive segments above series 0 skip
						// the side face test.
						if (barAlignment == 0
								&& barType == STACKED_BARS
								&& !(getSampleValues(bar)[sample] > 0) && bar != 0)
							continue;

						// ---- face 2
						Polygon sidePoly = new Polygon();
						// Polygon for the face that joins the front right edge to its shifted
						// copy, starting one pixel inside the front edge.
						sidePoly.addPoint(barRect.x + barRect.width - 1,
								barRect.y);
						sidePoly.addPoint(barRect.x + offset3D.x
								+ barRect.width, barRect.y + offset3D.y);
						sidePoly.addPoint(barRect.x + offset3D.x
								+ barRect.width, barRect.y + offset3D.y
								+ barRect.height);
						sidePoly
								.addPoint(barRect.x + barRect.width - 1, barRect.y
										+ barRect.height);
						// A hit on this face also selects the bar's sample.
						if (sidePoly.contains(mousePoint))
							return getSample(bar, sample);
					}

				}
			}

		}

		// Null, or the legend result, when no bar was hit.
		return point;
	}

	public int getBarLabelStyle() {
		return barLabelStyle;
	}

	/**
	 * Custom labels set through setBarLabels replace the sample labels.
	 */
	public String[] getBarLabels() {
		if (customBarLabels != null)
			return customBarLabels;
		return getSampleLabels();
	}

	public int getBarType() {
		return barType;
	}

	public double getBarWidth() {
		return barWidth;
	}

	/**
	 * Computes the plot rectangle. Each margin starts from the area left free by the legend and
	 * grows to make room for label-side indicators, bar labels, range labels and values, outside
	 * value labels, axis titles and the 3D depth. Custom insets other than -1 then override single
	 * sides. The result is stored in cachedGraphBounds and returned unchanged while dirty is
	 * false.
	 */
	public Rectangle getGraphBounds() {
		// ---- have we already calculated it?
		if (dirty == false && cachedGraphBounds != null)
			return cachedGraphBounds;

		// ---- calculate the graph area
		Rectangle rect = super.getLegendBounds(getLegendLabels());
		// Extra space, plus one pixel, for each used label side.
		int pad = 5;
		Dimension size = getSize();
		int width = size.width;
		int height = size.height;
		// The legend rectangle's edges become the starting margins on each side.
		int left = rect.x;
		int right = width - rect.width - rect.x;
		int top = rect.y;
		int bottom = height - rect.height - rect.y;

		// ---- adjust the bounds to make room for sample label direction
		// indicators (label side 0 is left)
		for (int i = 0; i < labelSideUsed.length; i++) {
			// Each used label side adds 6 pixels: left or right for vertical bars, bottom or top
			// for horizontal ones.
			if (labelSideUsed[i]) {
				if (barAlignment == 1) {
					if (labelSides[i] == 0)
						left += pad + 1;
					else
						right += pad + 1;
				} else {
					if (labelSides[i] == 0)
						bottom += pad + 1;
					else
						top += pad + 1;
				}
			}
		}

		// ---- allow for space if using labels below the bars
		if (barLabelsOn
				&& (barLabelStyle == BAR_LABELS_BELOW || barLabelStyle == BAR_LABELS_BELOW_AND_FLOATING)) {
			// Room for labels below, measured with the same font and angle drawBarLabels uses.
			Font labelFont = getFont("barLabelFont");
			FontMetrics fm = getFontMetrics(labelFont);
			int angle = getLabelAngle("barLabelAngle");

			// ---- set height if x is samples
			if (barAlignment == 1) {
				// Tallest rotated label height among all bar labels.
				int labelHeight = 0;

				// ---- find the height of the tallest label
				String[] text = getBarLabels();
				// Every label is measured, not only the ones for existing samples.
				for (int index = 0; index < text.length; index++) {
					Dimension dim = getRotatedSize(getTextSize(text[index],
							labelFont), angle);
					labelHeight = Math.max(dim.height, labelHeight);
				}

				// Unrotated text needs no room for the descent, so it is taken back out.
				bottom += labelHeight;

				// ---- horizontal text needs no room for the max descent
				if (angle % 180 == 0)
					bottom -= fm.getMaxDescent();

			} else {
				// Widest rotated label width, added to the left margin.
				int labelWidth = 0;

				// ---- find the width of the widest label
				String[] text = getBarLabels();
				for (int index = 0; index < text.length; index++) {
					Dimension dim = getRotatedSize(getTextSize(text[index],
							labelFont), angle);
					labelWidth = Math.max(labelWidth, dim.width);
				}

				// Horizontal bar labels sit left of the graph.
				left += labelWidth;
			}
		}

		// ---- check for range labels and allow for them
		boolean rangeLabelsOn = false;
		// Any enabled range makes room for range labels.
		for (int i = 0; i < rangeOn.length; i++) {
			rangeLabelsOn = rangeOn[i] ? true : rangeLabelsOn;
		}

		// Room is also made when range values are shown or named range labels exist.
		if (rangeLabelsOn || rangeValuesOn || rangeLabels.size() > 0) {
			Font labelFont = getFont("rangeLabelFont");
			FontMetrics fm = getFontMetrics(labelFont);

			// ---- get prefix and postfix
			String prefix = getLabel("rangeLabelPrefix");
			String postfix = getLabel("rangeLabelPostfix");

			// Vertical bars put range labels on the sides; the widest text on each side sets that
			// margin.
			if (barAlignment == 1) {
				// ---- get the longest label for each side
				int leftWidth = 0;
				int rightWidth = 0;

				// ---- check range names for labels (range side 0 is left)
				for (Enumeration it = rangeLabels.keys(); it.hasMoreElements();) {
					String text = getRangeLabel((String) it.nextElement());

					if (text != null && text.length() > 0) {
						// Every named range label is placed on range 0's side.
						if (rangeSides[0] == 0)
							leftWidth = Math.max(leftWidth, fm
									.stringWidth(text));
						else
							rightWidth = Math.max(rightWidth, fm
									.stringWidth(text));
					}
				}

				// ---- check range values
				if (rangeValuesOn && rangeOn[0]) {
					// The range 0 maximum and minimum are measured with the prefix and postfix
					// they are drawn with.
					int decCount = getRangeDecimalCount(0);
					String maxText = formatNumber(rangeMaxes[0], decCount);
					String minText = formatNumber(rangeMins[0], decCount);

					// ---- format the labels
					if (prefix != null) {
						maxText = prefix + maxText;
						minText = prefix + minText;
					}

					if (postfix != null) {
						maxText += postfix;
						minText += postfix;
					}

					// ---- find the longer of the two helper labels
					if (rangeSides[0] == 0) {
						leftWidth = Math.max(leftWidth, fm.stringWidth(maxText));
						leftWidth = Math.max(leftWidth, fm.stringWidth(minText));
					} else {
						rightWidth = Math.max(rightWidth, fm
								.stringWidth(maxText));
						rightWidth = Math.max(rightWidth, fm
								.stringWidth(minText));
					}
				}

				// Range 1's limits are measured without any prefix or postfix, on range 1's own
				// side.
				if (rangeOn[1]) {
					int decCount = getRangeDecimalCount(1);
					String maxText = formatNumber(rangeMaxes[1], decCount);
					String minText = formatNumber(rangeMins[1], decCount);

					// ---- find the longer of the two helper labels
					if (rangeSides[1] == 0) {
						leftWidth = Math.max(leftWidth, fm.stringWidth(maxText));
						leftWidth = Math.max(leftWidth, fm.stringWidth(minText));
					} else {
						rightWidth = Math.max(rightWidth, fm
								.stringWidth(maxText));
						rightWidth = Math.max(rightWidth, fm
								.stringWidth(minText));
					}
				}

				// ---- adjust total left side width
				left += leftWidth + 2;
				// The left margin always gains 2 pixels; the right margin gains room only when
				// labels were found for it.
				right += (rightWidth > 0) ? rightWidth + 2 : 0;
			} else {
				// ---- adjust for range name rect
				if (ranges.size() > 0)
					top += fm.getMaxAscent();

				// ---- get labels for range minima and maxima
				if (rangeValuesOn && rangeOn[0]) {
					// ---- allow for labels on top or bottom
					if (rangeSides[0] == 0) {
						// Horizontal bars put range values below or above, taking one max ascent
						// plus one line when named range labels exist.
						bottom += fm.getMaxAscent();

						if (rangeLabels.size() > 0)
							bottom += fm.getHeight();
					} else {
						top += fm.getMaxAscent();

						if (rangeLabels.size() > 0)
							top += fm.getHeight();

					}
					// ---- check the maximum label
					int decCount = getRangeDecimalCount(0);
					String maxText = formatNumber(rangeMaxes[0], decCount);
					if (prefix != null)
						maxText = prefix + maxText;
					if (postfix != null)
						maxText += postfix;
					// End labels are centered on the edges, so each side needs at least half the
					// text width plus 5 pixels.
					right = Math.max(right, fm.stringWidth(maxText) / 2 + 5);

					// ---- check the minimum label
					String minText = formatNumber(rangeMins[0], decCount);
					if (prefix != null)
						minText = prefix + minText;
					if (postfix != null)
						minText += postfix;
					// Same half-width rule for the minimum label on the left.
					left = Math.max(left, fm.stringWidth(minText) / 2 + 5);
				}

				// ---- get labels for range minima and maxima
				if (rangeOn[1]) {
					// ---- allow for labels on top or bottom
					if (rangeSides[1] == 0)
						bottom += fm.getMaxAscent();
					else
						top += fm.getMaxAscent();

					// ---- check the maximum label
					int decCount = getRangeDecimalCount(1);
					String maxText = formatNumber(rangeMaxes[1], decCount);
					// Range 1's end labels use the same half-width rule, without prefix or
					// postfix.
					right = Math.max(right, fm.stringWidth(maxText) / 2 + 5);

					// ---- check the minimum label
					String minText = formatNumber(rangeMins[1], decCount);
					left = Math.max(left, fm.stringWidth(minText) / 2 + 5);
				}
			}
		}

		// ---- if using value labels, make room for them
		if (isValueLabelsOn(0) && valueLabelStyle == VALUE_LABELS_OUTSIDE) {

			// Room for outside value labels, measured with the value label font and series 0's
			// decimal count.
			Font labelFont = getFont("valueLabelFont");
			FontMetrics fm = getFontMetrics(labelFont);

			// ---- determine how many decimals to display
			int decCount = getSampleDecimalCount(0);

			// ---- adjust space for labels along the x direction
			if (barAlignment == 1) {
				// ---- set maximum label height bounds
				double max = getMaximumValue(0);
				// Vertical bars reserve the rotated height of the maximum total at the top, less 4
				// pixels.
				int angle = getLabelAngle("valueLabelAngle");
				Dimension dim = getTextSize(formatNumber(max, decCount),
						labelFont);
				Dimension rotDim = getRotatedSize(dim, angle);
				// The top margin grows by the label height minus 4.
				top += rotDim.height - 4;

				// ---- set minimum label height bounds
				double min = getMinimumValue(0);
				// Room below is reserved only when some stack or bar goes below zero.
				if (min < 0) {
					dim = getTextSize(formatNumber(min, decCount), labelFont);
					rotDim = getRotatedSize(dim, angle);
					bottom += rotDim.height - 2;

					// ---- if angled label, don't allow for extra space below
					// line
					if (angle % 180 == 0)
						bottom -= fm.getDescent();
				}
			} else {
				// ---- set maximum label height bounds
				double max = getMaximumValue(0);

				// Fraction of the range at which the maximum bar ends; it stays 0 for an empty
				// range to avoid dividing by zero.
				double maxpercent = 0;
				// A zero-width range leaves both fractions at 0.
				if (rangeMaxes[0] - rangeMins[0] != 0)
					maxpercent = (max - rangeMins[0])
							/ (rangeMaxes[0] - rangeMins[0]);

				// Provisional plot left and width used to estimate where labels land; both are
				// replaced at the end.
				rect.x = left;
				rect.width = size.width - left - right;

				// ---- find where the label will go
				int xPos = (int) Math.round(rect.x + maxpercent * rect.width);

				// Width of the maximum value's label text.
				int w = fm.stringWidth(formatNumber(max, decCount));
				// Right end of that label.
				int xEnd = xPos + w;

				// ---- allow for label at right
				if (xEnd > rect.x + rect.width) {
					// Right gains the overflow, at most one label width. Example: left 50, width
					// 400, range 0 to 100, maximum 100 and a 30-pixel label: the label ends at 480
					// and right grows by 30.
					right += Math.min(xEnd - rect.width - rect.x, w);
				}
				// ---- set minimum label width bounds
				double min = getMinimumValue(0);
				// Same estimate for the minimum, whose label sits left of the bar end.
				double minpercent = 0;
				if (rangeMaxes[0] - rangeMins[0] != 0)
					minpercent = (min - rangeMins[0])
							/ (rangeMaxes[0] - rangeMins[0]);

				// ---- find where the label will go
				int xPosMin = (int) Math.round(rect.x
						+ (minpercent * rect.width));
				// The label's start is its width left of the bar's start.
				w = fm.stringWidth(formatNumber(min, decCount));
				xPos = xPosMin - w;

				// ---- allow for label at left
				if (xPos < rect.x) {
					// Left grows by the overflow, capped at the label width minus 6 and minus 10
					// more when labels are staggered.
					left += Math.min(rect.x - xPos, w - 6
							- (staggerLabels ? 10 : 0));
				}
			}
		}

		// ---- space for axis label?
		String label = getLabel("sampleAxisLabel");
		// Room for the sample axis title: below vertical bars, left of horizontal ones.
		if (label != null) {
			// ---- get the angle in which to draw the label
			int angle = getLabelAngle("sampleAxisLabelAngle");

			// ---- no rotation for axis help if vertical
			angle = barAlignment == 0 ? angle : 0;

			// ---- get the label font and layout
			Font labelFont = getFont("sampleAxisLabelFont");
			// The rotation applies only to horizontal charts; vertical charts measure the title
			// unrotated.
			FontMetrics fm = getFontMetrics(labelFont);

			// ---- find the size
			Dimension dim = getTextSize(label, labelFont);
			// Rotated size of the title sets the space it needs.
			Dimension rotDim = getRotatedSize(dim, angle);

			// ---- draw the label below and to the left of the axis
			if (barAlignment == 1)
				bottom += rotDim.height + 3;
			else
				left += rotDim.width + 5;
		}

		// Range 0 and range 1 titles, with range 1 read from the _2 keys; a title is counted only
		// when its range is on.
		for (int range = 0; range < 2; range++) {
			// ---- space for axis label?
			label = null;
			if (range == 0) {
				label = getLabel("rangeAxisLabel");
			} else {
				label = getLabel("rangeAxisLabel_2");
			}
			// A title counts only if it exists and its range is enabled.
			if (label != null && rangeOn[range]) {
				// ---- get the angle in which to draw the label
				int angle;
				// Range 1 has its own angle key.
				if (range == 0) {
					angle = getLabelAngle("rangeAxisLabelAngle");
				} else {
					angle = getLabelAngle("rangeAxisLabelAngle_2");
				}
				// ---- no rotation for axis help if horizontal
				angle = barAlignment == 1 ? angle : 0;

				// ---- get the label font and layout
				Font labelFont = getFont("rangeAxisLabelFont");
				FontMetrics fm = getFontMetrics(labelFont);

				// ---- find the size
				Dimension dim = getTextSize(label, labelFont);
				Dimension rotDim = getRotatedSize(dim, angle);

				// ---- draw the label beside or below the axis
				if (barAlignment == 1)
					if (rangeSides[range] == 0)
						left += rotDim.width + 15 + 5;
					else
						right += rotDim.width + 15 + 5;
				else
				// ---- draw above label
				if (rangeSides[range] == 0)
					bottom += rotDim.height
							+ 5
							- (angle % 360 != 0 ? 0 : fm.getDescent());
				else
					// ---- draw below label
					top += rotDim.height + 5;
			}
		}

		// ---- adjust bottom to acount for 3 dimensionality
		if (is3DModeOn()) {
			// A fixed depth adds its value to both the bottom and the left margin.
			if (depth3D >= 0) {
				bottom += depth3D;
				left += depth3D;
			} else {
				// Number of bar slots: samples, times series in side-by-side mode, never less than
				// 1.
				int dimension = Math.max(1, getSampleCount());
				// Side-by-side slots are narrower, so the slot count is multiplied by the series
				// count.
				if (barType == SIDE_BY_SIDE_BARS)
					dimension *= Math.max(1, getSeriesCount());
				// ---- adjust bottom to acount for 3 dimensionality
				if (barAlignment == 1) {
					// The left margin gains a share of the width so the depth fits. Example: width
					// 400, 4 slots, barWidth 0.4: 400 * 0.4 * 1.25 / 4.5 is 44 pixels.
					int rightOffset = 0;
					// Slot count plus the depth ratio, used as the divisor for the share.
					double total = dimension + 1.25 * barWidth;
					if (total > 0)
						rightOffset = (int) (rect.width * barWidth * 1.25 / total);
					// The share is added to the left margin.
					left += rightOffset;
					// Width after the new left margin, used for the depth below.
					rect.width = size.width - left - right;

					// The depth is based on the width left after the new margin.
					double depth = 0;
					if (dimension > 0)
						depth = rect.width / dimension * barWidth;
					// The bottom grows by the depth divided by 1.25, matching offset3D.y in
					// calculateChartData.
					bottom += (int) Math.round(depth / 1.25);
				} else {
					// Horizontal charts take the share from the height instead.
					int topOffset = 0;
					// Divisor for the vertical share of the height.
					double total = 1.25F * dimension + .75 * barWidth;
					if (total > 0)
						topOffset = (int) (rect.height * barWidth * .75 / total);
					// The share is added to the bottom margin.
					bottom += topOffset;
					// Height after the new bottom margin, used for the depth below.
					rect.height = size.height - top - bottom;

					// The left margin grows by the depth scaled by 1.25 and 0.75, matching
					// offset3D.x for horizontal bars.
					int depth = (int) Math.round(rect.height / dimension
							* barWidth * 1.25 * .75);
					left += depth;
				}
			}
		}
		// ---- override defaults using custom insets
		Insets customInsets = this.getGraphInsets();
		// Each custom inset replaces its computed margin unless it is -1.
		if (customInsets != null) {
			// -1 keeps the computed top margin.
			top = (customInsets.top == -1) ? top : customInsets.top;
			left = (customInsets.left == -1) ? left : customInsets.left;
			bottom = (customInsets.bottom == -1) ? bottom : customInsets.bottom;
			right = (customInsets.right == -1) ? right : customInsets.right;
		}

		// ---- return the rectangle
		rect.x = left;
		// Width is the component width minus both margins minus one pixel.
		rect.width = size.width - left - right - 1;

		// The top margin becomes the plot's y.
		rect.y = top;
		// Height is the component height minus both margins minus one pixel.
		rect.height = size.height - top - bottom - 1;

		// ---- cache for reuse
		cachedGraphBounds = rect;
		// The cached rectangle itself is returned.
		return rect;
	}

	/**
	 * Custom legend labels win. Otherwise entries are series labels for several series, stacked
	 * bars or multiSeriesOn, and sample labels for a single series. This matches the coloring rule
	 * in drawBar, so entries line up with the bar colors.
	 */
	public String[] getLegendLabels() {
		if (customLegendLabels != null)
			return customLegendLabels;
		// The same three conditions decide between series and sample entries in checkSelection.
		if ( getSeriesCount() > 1 || barType == STACKED_BARS ||
			multiSeriesOn )
			return getSeriesLabels();
		else
			return getSampleLabels();
	}

	/**
	 * Returns one of the VALUE_LABELS_* constants.
	 */
	public int getValueLabelStyle() {
		return valueLabelStyle;
	}

	/**
	 * Converts a value to a pixel position on range 0 within the current graph bounds.
	 */
	public int getValuePosition(double value) {
		return getPosition(0, value, getGraphBounds());
	}

	/**
	 * Returns barAlignment: 1 for vertical bars, 0 for horizontal ones.
	 */
	public int getgridAlignment() {
		return barAlignment;
	}

	/**
	 * Read by drawBarLabels for vertical charts only.
	 */
	public boolean isAutoLabelSpacingOn() {
		return autoLabelSpacingOn;
	}

		/**
		 * Returns whether bar labels are drawn.
		 */
		public boolean isBarLabelsOn() {
		return barLabelsOn;
	}

	/**
	 * Returns whether bars and 3D faces get a border.
	 */
	public boolean isBarOutlineOn() {
		return barOutlineOn;
	}

	/**
	 * Returns whether bars are colored per sample or series.
	 */
	public boolean isMultiColorOn() {
		return multiColorOn;
	}

	/**
	 * When on, a single-series chart is treated like a multi-series one for coloring, legend
	 * entries and legend hit testing.
	 */
	public boolean isMultiSeriesOn() {
		return multiSeriesOn;
	}

	// ---- react to mouse events
	protected void processEvent(AWTEvent e) {
		// On mouse move or drag, hover tracking runs only when a floating value or bar label style
		// is in use. The pointer is saved and the superclass hit test is tried first; only if it
		// finds nothing is this class's checkSelection used. A repaint is requested only when the
		// hovered bar changes or a selection is cleared. Leaving the component clears the
		// selection and repaints, and every event is then passed to the superclass.
		switch (e.getID()) {
		// Dragging is handled the same as moving.
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
			// Both cases deliver a MouseEvent, so the cast holds.
			MouseEvent me = (MouseEvent) e;
			// Floating value labels need value labels on as well as the floating style.
			boolean floatingLabels = (isValueLabelsOn() && valueLabelStyle == VALUE_LABELS_FLOATING) ? true
					: false;

			// ---- check for labelled bars
			floatingLabels = (floatingLabels || (barLabelsOn && (barLabelStyle == BAR_LABELS_FLOATING || barLabelStyle == BAR_LABELS_BELOW_AND_FLOATING))) ? true
					: false;

			// ---- should we use the floating labels?
			if (floatingLabels) {
				// ---- save current x, y to redraw floating labels
				mousePoint.x = me.getX();
				// Saved before the hit tests so drawFloatingLabel can place the label at the
				// pointer.
				mousePoint.y = me.getY();

				// The superclass hit test takes priority over this class's bar test.
				ChartSample closestPoint = super.checkSelection(mousePoint);

				// A superclass hit makes drawFloatingLabel center the label on the bar rather than
				// follow the pointer.
				if (closestPoint != null) {

					// ---- reset mouse point x
					mousePoint.x = -1;
					// -1 on both axes is the signal drawFloatingLabel checks.
					mousePoint.y = -1;
				} else
					closestPoint = checkSelection(mousePoint);

				// A hit updates the selection; a miss clears it.
				if (closestPoint != null) {
					// Staying on the same bar needs no repaint, so the handler ends here.
					if (closestPoint.getIndex() == selectedSample
							&& closestPoint.getSeries() == selectedSeries)
						break;

					// A legend hit gives the legend entry's index here, and drawFloatingLabels
					// handles its series.
					selectedSample = closestPoint.getIndex();
					selectedSeries = closestPoint.getSeries();

					// The repaint redraws the floating label for the new selection.
					this.repaint();
				} else {
					// Repaints only when a selection existed, so moving across empty space doesn't
					// repaint.
					boolean draw = !(selectedSample == -1 && selectedSeries == -1);

					selectedSample = -1;
					selectedSeries = -1;

					// Clears a hover label that is still on the screen.
					if (draw)
						this.repaint();
				}
			}
			// Hover tracking is skipped entirely when no floating style is active.
			break;

			// ---- clear the floating label when the mouse leaves
		case MouseEvent.MOUSE_EXITED:
			// Leaving the component clears the selection.
			selectedSample = -1;
			selectedSeries = -1;
			// Repaints even when nothing was selected.
			repaint();
			break;

		}

		// ---- allow parent chart to handle event
		super.processEvent(e);
	}

	/**
	 * Draws through the offscreen cache unless offscreen drawing is disabled, in which case layers
	 * draw straight to g.
	 */
	public void render(Graphics g) {
		// ---- draw the actual chart
		drawChart(g, !isOffscreenDisabled());
	}

	/**
	 * Draws the data layer: bars, then the 3D origin lines from the last range down to range 0,
	 * then range 1's labels, then value labels so they sit on top of the bars.
	 */
	protected void renderData(Graphics drawGraphics, Rectangle graphRect,
			Rectangle rectangle) {
		// Bars are drawn within the graph rectangle; the data rectangle argument is not used here.
		drawBars(drawGraphics, graphRect);
		// Origin lines and range labels are added here only in 3D mode.
		if (this.is3DModeOn()) {
			// Higher ranges are drawn first, so range 0's line ends up on top.
			for (int range = rangeOn.length - 1; range >= 0; range--)
				drawRangeLine(drawGraphics, graphRect, range);

			// ---- range labels go to the chart's current drawing graphics
			if (isRangeOn(1))
				drawRangeLabels(this.drawGraphics, graphRect);
		}
		// Value labels come last; drawValueLabels resets the clip drawBars left.
		drawValueLabels(drawGraphics, graphRect);
	}

	/**
	 * Restores defaults after the superclass reset: single color, labels below, outside value
	 * labels, outlines on, bars covering 0.4 of each slot, side by side, and no hover selection.
	 */
	public void reset() {
		// The superclass resets first, so these defaults win over anything it sets for the same
		// fields.
		super.reset();

		// ---- set chart-level variables
		multiColorOn = false;
		// Bar labels default to the below style.
		barLabelStyle = BAR_LABELS_BELOW;
		valueLabelStyle = VALUE_LABELS_OUTSIDE;
		barOutlineOn = true;
		autoLabelSpacingOn = false;
		barWidth = .4;
		barType = SIDE_BY_SIDE_BARS;
		multiSeriesOn = false;

		// ---- set sample-level variables
		barWidth = .4;
		// -1 clears the hover selection, so no floating label shows after a reset.
		selectedSample = -1;
		selectedSeries = -1;
		barOutlineColor = null;
	}

	/**
	 * Each setter stores its value, marks the chart dirty so the cached image and graph bounds are
	 * rebuilt, then calls autoRepaint.
	 */
	public void setAutoLabelSpacingOn(boolean autoSpacing) {
		autoLabelSpacingOn = autoSpacing;
		dirty = true;
		autoRepaint();
	}

	/**
	 * Accepts only 0 for horizontal or 1 for vertical.
	 */
	public void setBarAlignment(int alignment) {
		// Any other value throws before barAlignment changes.
		if (alignment != 0 && alignment != 1)
		{
			// ---- throw an exception
			throw new IllegalArgumentException(
					"Alignment must be HORIZONTAL or VERTICAL");
		}

		// ---- set alignment as specified
		barAlignment = alignment;
		// The margins in getGraphBounds depend on the alignment, so the cached bounds must be
		// rebuilt.
		dirty = true;
		autoRepaint();
	}

	/**
	 * Any value other than the three BAR_LABELS_* constants throws and leaves the style unchanged.
	 */
	public void setBarLabelStyle(int style) {
		// ---- throw an exception if invalid arguments
		switch (style) {
		case BAR_LABELS_BELOW:
		case BAR_LABELS_FLOATING:
		case BAR_LABELS_BELOW_AND_FLOATING:
			barLabelStyle = style;
			dirty = true;
			autoRepaint();
			return;

		default:
			throw new IllegalArgumentException("Invalid barLabelStyle: "
					+ style);
		}
	}

	/**
	 * null returns to using the sample labels in getBarLabels.
	 */
	public void setBarLabels(String[] labels) {
		customBarLabels = labels;
		dirty = true;
		autoRepaint();
	}

	/**
	 * Turning labels on or off changes the bottom or left margin in getGraphBounds.
	 */
	public void setBarLabelsOn(boolean labelsOn) {
		// ---- save the setting
		this.barLabelsOn = labelsOn;
		dirty = true;
		autoRepaint();
	}

	/**
	 * null makes borders and highlights use the chart foreground.
	 */
	public void setBarOutlineColor(Color color) {
		barOutlineColor = color;

		dirty = true;
		autoRepaint();
	}

	/**
	 * Affects the borders in both drawBar and draw3DBar.
	 */
	public void setBarOutlineOn(boolean barOutlineOn) {
		this.barOutlineOn = barOutlineOn;
		dirty = true;
		autoRepaint();
	}

	/**
	 * Only SIDE_BY_SIDE_BARS or STACKED_BARS are accepted; anything else throws before the field
	 * changes.
	 */
	public void setBarType(int barType) {
		// ---- check argument
		if (barType != SIDE_BY_SIDE_BARS && barType != STACKED_BARS)
			throw new IllegalArgumentException("Invalid bar type: " + barType);

		// ---- set bar type
		this.barType = barType;
		dirty = true;
		autoRepaint();
	}

	/**
	 * Values are clamped to 0..1: 1.5 becomes 1, which leaves no gap between groups, and -0.2
	 * becomes 0, which gives zero-width bars.
	 */
	public void setBarWidth(double width) {
		// Clamping means the layout never gets a negative gap or bars wider than their slot.
		barWidth = Math.min(1, Math.max(0, width));
		dirty = true;
		autoRepaint();
	}

	/**
	 * Changes the colors of bars, inside value labels and floating label borders.
	 */
	public void setMultiColorOn(boolean multiColorOn) {
		this.multiColorOn = multiColorOn;
		dirty = true;
		autoRepaint();
	}

	/**
	 * Makes a single-series chart color bars and build its legend by series.
	 */
	public void setMultiSeriesOn(boolean multiSeriesOn) {
		this.multiSeriesOn = multiSeriesOn;
		dirty = true;
		autoRepaint();
	}

	/**
	 * Any value other than the three VALUE_LABELS_* constants throws and leaves the style
	 * unchanged.
	 */
	public void setValueLabelStyle(int style) {
		// ---- check args
		switch (style) {
		case VALUE_LABELS_OUTSIDE:
		case VALUE_LABELS_INSIDE:
		case VALUE_LABELS_FLOATING:
			valueLabelStyle = style;
			dirty = true;
			autoRepaint();
			return;

		default:
			throw new IllegalArgumentException(
					"Invalid valueLabelStyle: " + style);
		}

	}
}
