/*
 * Draws each series as a polyline over a data rectangle, with optional markers, value labels,
 * series labels at line ends, and tooltip-like floating labels that follow the mouse. Each setter
 * stores a setting, marks the chart dirty and asks for a repaint. getGraphBounds sizes the margins
 * around the graph, and drawChart lays out this chart and its overlays before redrawing the
 * offscreen image when it is dirty. renderData records every point's pixel position in pointX,
 * pointY and pointOn; the label drawers, checkSelection and the floating labels all read those
 * arrays, so hit testing finds nothing until a render has run. processEvent keeps selectedSeries
 * and selectedSample in step with the mouse.
 */
package cn.com.selmenex.chart;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * A chart with one line per series. Sample 0 sits at the left edge of the data rectangle and the
 * last sample at its right edge, so the chart can also be laid over a bar chart, which then hands
 * it a rectangle running from the first bar group's centre to the last one's.
 */
public class LineChart extends Chart {
	/**
	 * Value and sample label styles are kept in separate fields, so both FLOATING constants can
	 * share the value 2.
	 */
	public static final int VALUE_LABELS_DEFAULT = 0;
	public static final int VALUE_LABELS_POINT = 1;
	public static final int VALUE_LABELS_FLOATING = 2;
	public static final int SAMPLE_LABELS_FLOATING = 2;
	public static final int SAMPLE_LABELS_BELOW = 3;

	private int valueLabelStyle;
	private boolean sampleLabelsOn;
	private int sampleLabelStyle;
	private boolean seriesLabelsOn;
	private boolean autoLabelSpacingOn;
	private boolean stackedOn;
	/**
	 * Per-series settings, indexed by series and kept at the series count by sizeSeriesArrays.
	 */
	private boolean[] seriesLineOn;
	private boolean[] connectedLinesOn;
	private int[] lineWidths;
	private boolean[] highlightOn;
	private int[] highlightStyles;
	private int[] highlightSizes;
	/** Point positions of the last renderData, and whether the sample has a value. */
	private int[][] pointX;
	private int[][] pointY;
	private boolean[][] pointOn;
	/**
	 * -1 means nothing is selected; a series with sample -1 comes from a hit without a sample
	 * index and selects the whole series.
	 */
	private int selectedSeries;
	private int selectedSample;

	public LineChart() {
		this(1, 1, 100.0);
	}

	/**
	 * A line chart whose first range runs up to rangeMax.
	 */
	public LineChart(int series, int samples, double rangeMax) {
		super(series, samples);
		chartType = "line";
		setRange(0, rangeMax);
	}

	/** Per-series settings, keeping the existing ones unless all is set. */
	private void sizeSeriesArrays(boolean all) {
		int n = getSeriesCount();
		boolean[] line = new boolean[n];
		boolean[] connected = new boolean[n];
		int[] widths = new int[n];
		boolean[] hOn = new boolean[n];
		int[] hStyles = new int[n];
		int[] hSizes = new int[n];
		for (int i = 0; i < n; i++) {
			// All six arrays are resized together, so the length of seriesLineOn stands for all of
			// them. Growing from 2 to 3 series keeps entries 0 and 1, and series 2 gets line on,
			// not connected, width 2, no marker, style 0, size 6.
			boolean keep = !all && seriesLineOn != null && i < seriesLineOn.length;
			line[i] = keep ? seriesLineOn[i] : true;
			connected[i] = keep ? connectedLinesOn[i] : false;
			widths[i] = keep ? lineWidths[i] : 2;
			hOn[i] = keep ? highlightOn[i] : false;
			hStyles[i] = keep ? highlightStyles[i] : 0;
			hSizes[i] = keep ? highlightSizes[i] : 6;
		}
		seriesLineOn = line;
		connectedLinesOn = connected;
		lineWidths = widths;
		highlightOn = hOn;
		highlightStyles = hStyles;
		highlightSizes = hSizes;
	}

	protected void checkDataIntegrity() {
		super.checkDataIntegrity();
		// Brings the per-series arrays to the current series count, keeping existing settings, so
		// indexing by series in renderData and the label drawers stays in bounds.
		sizeSeriesArrays(false);
	}

	public void reset() {
		super.reset();
		valueLabelStyle = VALUE_LABELS_DEFAULT;
		sampleLabelsOn = true;
		sampleLabelStyle = SAMPLE_LABELS_BELOW;
		seriesLabelsOn = false;
		autoLabelSpacingOn = false;
		stackedOn = false;
		// the legend of a line chart always lists the series
		multiSeriesOn = true;
		selectedSeries = -1;
		selectedSample = -1;
		// true discards every earlier per-series setting instead of keeping it.
		sizeSeriesArrays(true);
	}

	// ------------------------------------------------------------------ settings

	/** 0 default and 1 point draw value labels at the points, 2 floats them near the mouse. */
	public void setValueLabelStyle(int style) {
		valueLabelStyle = style;
		// dirty makes drawChart redraw the offscreen image instead of reusing it.
		dirty = true;
		autoRepaint();
	}

	public void setSampleLabelsOn(boolean on) {
		sampleLabelsOn = on;
		dirty = true;
		autoRepaint();
	}

	/** 3 below the sample axis, 2 floating near the mouse. */
	public void setSampleLabelStyle(int style) {
		sampleLabelStyle = style;
		dirty = true;
		autoRepaint();
	}

	/** Series labels at the end of each line. */
	public void setSeriesLabelsOn(boolean on) {
		seriesLabelsOn = on;
		dirty = true;
		autoRepaint();
	}

	/** Leaves out sample labels that would overlap the one before. */
	public void setAutoLabelSpacingOn(boolean on) {
		autoLabelSpacingOn = on;
		dirty = true;
		autoRepaint();
	}

	public void setSeriesLineOn(boolean on) {
		setSeriesLineOn(-1, on);
	}

	/** Series -1 sets all series. */
	public void setSeriesLineOn(int series, boolean on) {
		// A series index at or beyond the series count matches nothing and changes no setting.
		for (int i = 0; i < seriesLineOn.length; i++)
			if (series < 0 || i == series)
				seriesLineOn[i] = on;
		dirty = true;
		autoRepaint();
	}

	/** Whether the line of the series bridges samples without a value. Series -1 sets all. */
	public void setConnectedLinesOn(int series, boolean on) {
		for (int i = 0; i < connectedLinesOn.length; i++)
			if (series < 0 || i == series)
				connectedLinesOn[i] = on;
		dirty = true;
		autoRepaint();
	}

	/** Line width in pixels. Series -1 sets all. */
	public void setLineWidth(int series, int width) {
		for (int i = 0; i < lineWidths.length; i++)
			if (series < 0 || i == series)
				lineWidths[i] = Math.max(1, width);
		dirty = true;
		autoRepaint();
	}

	/** Each series is drawn on top of the sum of the series before it. */
	public void setStackedOn(boolean on) {
		stackedOn = on;
		dirty = true;
		autoRepaint();
	}

	/** Markers at the samples of the series. */
	public void setSampleHighlightOn(int series, boolean on) {
		for (int i = 0; i < highlightOn.length; i++)
			if (series < 0 || i == series)
				highlightOn[i] = on;
		dirty = true;
		autoRepaint();
	}

	public int getSampleHighlightSize(int series) {
		// A series outside the arrays reports the default size 6.
		return series >= 0 && series < highlightSizes.length ? highlightSizes[series] : 6;
	}

	/**
	 * 0 circle, 1 circle_opaque, 2 circle_filled, 3 square, 4 square_opaque, 5 square_filled, 6
	 * diamond, 7 diamond_opaque, 8 diamond_filled.
	 */
	public int getSampleHighlightStyle(int series) {
		return series >= 0 && series < highlightStyles.length ? highlightStyles[series] : 0;
	}

	public void setSampleHighlightStyle(int series, int style, int size) {
		for (int i = 0; i < highlightStyles.length; i++)
			if (series < 0 || i == series) {
				highlightStyles[i] = style;
				highlightSizes[i] = Math.max(1, size);
			}
		dirty = true;
		autoRepaint();
	}

	public String[] getLegendLabels() {
		return customLegendLabels != null ? customLegendLabels : getSeriesLabels();
	}

	// ------------------------------------------------------------------ stacked totals

	/** The value plotted for a sample: its own, or in stacked mode the sum up to its series. */
	private double plottedValue(int series, int sample) {
		if (!stackedOn)
			return getSampleValue(series, sample);
		// Sums the series up to and including this one: with values 3, 4 and 5, series 2 is
		// plotted at 12.
		double sum = 0;
		for (int s = 0; s <= series; s++)
			sum += getSampleValue(s, sample);
		return sum;
	}

	private double stackedExtreme(boolean max) {
		// Starting from 0 keeps zero inside the stacked range: when every total is positive, the
		// minimum stays 0.
		double result = 0;
		for (int i = 0; i < getSampleCount(); i++)
			for (int s = 0; s < getSeriesCount(); s++) {
				ChartSample sample = getSample(s, i);
				// Samples without a value, or with NaN, do not count toward the extreme.
				if (sample == null || sample.value == null || sample.value.isNaN())
					continue;
				double v = plottedValue(s, i);
				result = max ? Math.max(result, v) : Math.min(result, v);
			}
		return result;
	}

	/** In stacked mode every series is plotted on the first range. */
	double getMaximumValue(int range) {
		if (!stackedOn)
			return super.getMaximumValue(range);
		// Stacked lines all use range 0, so any other range reports 0.
		return range == 0 ? stackedExtreme(true) : 0;
	}

	double getMinimumValue(int range) {
		if (!stackedOn)
			return super.getMinimumValue(range);
		return range == 0 ? stackedExtreme(false) : 0;
	}

	// ------------------------------------------------------------------ layout

	private static int sampleX(int index, int count, Rectangle rect) {
		// A single sample sits in the centre; otherwise samples are spread evenly from left to
		// right edge, so width 300 and 4 samples put them at offsets 0, 100, 200 and 300.
		if (count <= 1)
			return rect.x + rect.width / 2;
		return rect.x + (int) Math.round(index * (double) rect.width / (count - 1));
	}

	private String valueText(int series, double value) {
		// A prefix or postfix for this series, such as valueLabelPrefix_1 for series 1, overrides
		// the one shared by all series.
		String prefix = getLabel("valueLabelPrefix_" + series);
		if (prefix == null)
			prefix = getLabel("valueLabelPrefix");
		String postfix = getLabel("valueLabelPostfix_" + series);
		if (postfix == null)
			postfix = getLabel("valueLabelPostfix");
		String text = formatNumber(value, getSampleDecimalCount(series));
		if (prefix != null)
			text = prefix + text;
		if (postfix != null)
			text += postfix;
		return text;
	}

	public Rectangle getGraphBounds() {
		// Reuses the last result until a setting change marks the chart dirty.
		if (!dirty && cachedGraphBounds != null)
			return cachedGraphBounds;
		Rectangle rect = getLegendBounds(getLegendLabels());
		Dimension size = getSize();
		// The four margins start as the space left around the rectangle getLegendBounds returns.
		int left = rect.x;
		int right = size.width - rect.width - rect.x;
		int top = rect.y;
		int bottom = size.height - rect.height - rect.y;

		// ---- range value labels beside the graph
		FontMetrics rfm = getFontMetrics(getFont("rangeLabelFont"));
		int[] sideWidth = new int[2];
		for (int r = 0; r < 2; r++) {
			if (!rangeValuesOn || !rangeOn[r])
				continue;
			// The wider of the range's maximum and minimum texts decides that side's width;
			// rangeSides picks the side, 0 left and 1 right.
			int w = Math.max(rfm.stringWidth(getRangeValueText(r, rangeMaxes[r])), rfm.stringWidth(getRangeValueText(r, rangeMins[r])));
			sideWidth[rangeSides[r]] = Math.max(sideWidth[rangeSides[r]], w);
		}
		for (Enumeration e = rangeLabels.keys(); e.hasMoreElements();) {
			// target line labels go on the side of the first range
			String text = getRangeLabel((String) e.nextElement());
			sideWidth[rangeSides[0]] = Math.max(sideWidth[rangeSides[0]], getTextSize(text, getFont("rangeLabelFont")).width);
		}
		// A side with labels also gets a 4-pixel gap.
		left += sideWidth[0] > 0 ? sideWidth[0] + 4 : 0;
		right += sideWidth[1] > 0 ? sideWidth[1] + 4 : 0;

		// ---- sample labels below the graph
		int n = getSampleCount();
		if (sampleLabelsOn && sampleLabelStyle != SAMPLE_LABELS_FLOATING && n > 0) {
			Font font = getFont("sampleLabelFont");
			int angle = getLabelAngle("sampleLabelAngle");
			int height = 0;
			for (int i = 0; i < n; i++)
				height = Math.max(height, getRotatedSize(getTextSize(getSampleLabel(i), font), angle).height);
			bottom += height > 0 ? height + 4 : 0;
			// Horizontal labels are centred on the first and last samples at the data edges, so
			// each side needs at least half of that label's width plus 2; Math.max never narrows a
			// wider margin.
			if (angle % 180 == 0) {
				left = Math.max(left, getTextSize(getSampleLabel(0), font).width / 2 + 2);
				right = Math.max(right, getTextSize(getSampleLabel(n - 1), font).width / 2 + 2);
			}
		}

		// ---- value labels above the points, series labels after the line ends
		if (isValueLabelsOn() && valueLabelStyle != VALUE_LABELS_FLOATING)
			top += getFontMetrics(getFont("valueLabelFont")).getHeight();
		if (seriesLabelsOn) {
			int width = 0;
			for (int s = 0; s < getSeriesCount(); s++)
				width = Math.max(width, getTextSize(getSeriesLabel(s), getFont("floatingLabelFont")).width);
			right += width > 0 ? width + 8 : 0;
		}

		// ---- axis titles
		String label = getLabel("sampleAxisLabel");
		if (label != null)
			bottom += getTextSize(label, getFont("sampleAxisLabelFont")).height + 3;
		for (int r = 0; r < 2; r++) {
			label = getLabel(r == 0 ? "rangeAxisLabel" : "rangeAxisLabel_2");
			if (label == null || !rangeOn[r])
				continue;
			int angle = getLabelAngle(r == 0 ? "rangeAxisLabelAngle" : "rangeAxisLabelAngle_2");
			int width = getRotatedSize(getTextSize(label, getFont("rangeAxisLabelFont")), angle).width + 20;
			if (rangeSides[r] == 0)
				left += width;
			else
				right += width;
		}

		Insets insets = getGraphInsets();
		if (insets != null) {
			// An inset of -1 keeps the computed margin; any other value replaces it.
			top = insets.top == -1 ? top : insets.top;
			left = insets.left == -1 ? left : insets.left;
			bottom = insets.bottom == -1 ? bottom : insets.bottom;
			right = insets.right == -1 ? right : insets.right;
		}
		rect.x = left;
		rect.y = top;
		// Subtracting 1 keeps the right and bottom border lines inside the component.
		rect.width = size.width - left - right - 1;
		rect.height = size.height - top - bottom - 1;
		cachedGraphBounds = rect;
		return rect;
	}

	protected void calculateChartData(Rectangle graphRect, Rectangle dataRect) {
		// The data rectangle is not used here; the layout depends only on the graph rectangle.
		layoutChart(graphRect);
	}

	// ------------------------------------------------------------------ drawing

	public void render(Graphics g) {
		drawChart(g, !isOffscreenDisabled());
	}

	void drawChart(Graphics g, boolean buffered) {
		Rectangle graphRect = getGraphBounds();
		Rectangle dataRect = getDataBounds(graphRect);
		calculateChartData(graphRect, dataRect);
		for (int i = 0; i < overlayCharts.size(); i++) {
			Chart chart = (Chart) overlayCharts.elementAt(i);
			if (chart != null && isOverlayChartOn(i))
				chart.calculateChartData(new Rectangle(graphRect), new Rectangle(dataRect));
		}

		Dimension size = getSize();
		if (buffered && offscreenImage == null) {
			// A newly created image is blank, so dirty forces a full draw into it.
			offscreenImage = createImage(Math.max(1, size.width), Math.max(1, size.height));
			dirty = true;
		}
		// A clean buffered chart only copies its image; nothing below is redrawn.
		if (!buffered || dirty || offscreenImage == null) {
			Graphics dg = buffered && offscreenImage != null ? offscreenImage.getGraphics() : g;
			drawBackground(dg, size);
			if (isLegendOn())
				drawLegend(dg, graphRect, getLegendLabels());
			drawAxes(dg, graphRect);
			drawSampleLabels(dg, graphRect, dataRect);
			renderData(dg, graphRect, dataRect);
			for (int i = 0; i < overlayCharts.size(); i++) {
				Chart chart = (Chart) overlayCharts.elementAt(i);
				if (chart != null && isOverlayChartOn(i))
					chart.renderData(dg, new Rectangle(graphRect), new Rectangle(dataRect));
			}
			if (dg != g)
				dg.dispose();
			dirty = false;
			needsRepaint = false;
		}
		if (buffered && offscreenImage != null)
			g.drawImage(offscreenImage, 0, 0, this);
		// Floating labels go straight onto the screen graphics after the image, so mouse moves
		// that only repaint can show or move them without redrawing the image.
		drawFloatingLabels(g);
	}

	private void drawSampleLabels(Graphics g, Rectangle graphRect, Rectangle dataRect) {
		if (!sampleLabelsOn || sampleLabelStyle == SAMPLE_LABELS_FLOATING)
			return;
		Font font = getFont("sampleLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int angle = getLabelAngle("sampleLabelAngle");
		int n = getSampleCount();
		int lastRight = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			String label = getSampleLabel(i);
			if (label == null || label.trim().length() == 0)
				continue;
			int x = sampleX(i, n, dataRect);
			// Labels whose sample lies more than 2 pixels outside the graph are skipped.
			if (x < graphRect.x - 2 || x > graphRect.x + graphRect.width + 2)
				continue;
			Dimension d = getTextSize(label, font);
			Dimension rd = getRotatedSize(d, angle);
			// Normalises the angle to 0..179: 45 puts the label's box ending at the sample, -45
			// becomes 135 and starts it at the sample, and 0 or 90 centre it.
			int a = ((angle % 180) + 180) % 180;
			int bx = Math.max(0, a == 0 || a == 90 ? x - rd.width / 2 : a < 90 ? x - rd.width : x);
			int y = graphRect.y + graphRect.height + 4;
			// Only drawn labels move lastRight, so a skipped label never pushes later ones out.
			if (autoLabelSpacingOn && bx <= lastRight)
				continue;
			Color color = getSampleLabelColor(i);
			g.setColor(color != null ? color : getForeground());
			// Horizontal text is positioned by its baseline, hence the added ascent.
			drawText(g, label, bx, angle % 180 == 0 ? y + fm.getAscent() : y, d, 0, angle);
			lastRight = bx + rd.width;
		}
	}

	protected void renderData(Graphics g, Rectangle graphRect, Rectangle dataRect) {
		int seriesCount = getSeriesCount();
		int n = getSampleCount();
		// Rebuilt on every render at the current counts, so the readers below never see stale
		// sizes.
		pointX = new int[seriesCount][n];
		pointY = new int[seriesCount][n];
		pointOn = new boolean[seriesCount][n];
		for (int s = 0; s < seriesCount; s++) {
			// Stacked lines use range 0, matching getMaximumValue and getMinimumValue.
			int range = stackedOn ? 0 : getSeriesRange(s);
			for (int i = 0; i < n; i++) {
				ChartSample sample = getSample(s, i);
				pointOn[s][i] = sample != null && sample.value != null && !sample.value.isNaN();
				pointX[s][i] = sampleX(i, n, dataRect);
				pointY[s][i] = getPosition(range, plottedValue(s, i), graphRect);
			}
		}

		// ---- the lines, clipped to the graph
		Graphics lg = g.create();
		// The clip is one pixel wider and two taller than the graph so lines along its borders are
		// not cut; drawing on a copy keeps the clip and stroke off g.
		lg.clipRect(graphRect.x, graphRect.y - 1, graphRect.width + 1, graphRect.height + 2);
		for (int s = 0; s < seriesCount; s++) {
			if (!seriesLineOn[s])
				continue;
			lg.setColor(getSampleColor(s));
			if (lg instanceof Graphics2D)
				((Graphics2D) lg).setStroke(new BasicStroke(lineWidths[s], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			int previous = -1;
			// previous is the last point drawn. For points at samples 0, 1 and 3 with 2 empty, an
			// unconnected line draws 0–1 only, while a connected one also draws 1–3.
			for (int i = 0; i < n; i++) {
				if (!pointOn[s][i]) {
					if (!connectedLinesOn[s])
						previous = -1;
					continue;
				}
				if (previous >= 0)
					lg.drawLine(pointX[s][previous], pointY[s][previous], pointX[s][i], pointY[s][i]);
				previous = i;
			}
		}
		lg.dispose();

		// ---- markers, and a ring around selected samples
		for (int s = 0; s < seriesCount; s++)
			for (int i = 0; i < n; i++) {
				if (!pointOn[s][i])
					continue;
				if (highlightOn[s])
					drawMarker(g, highlightStyles[s], highlightSizes[s], pointX[s][i], pointY[s][i], getSampleColor(s));
				if (isSelected(s, i)) {
					// The ring clears both marker and line: size 6 and width 2 give radius 6.
					int r = Math.max(highlightSizes[s], lineWidths[s]) / 2 + 3;
					g.setColor(getChartForeground());
					g.drawOval(pointX[s][i] - r, pointY[s][i] - r, 2 * r, 2 * r);
				}
			}

		drawValueLabels(g);
		drawSeriesLabels(g);
	}

	private void drawMarker(Graphics g, int style, int size, int x, int y, Color color) {
		int h = size / 2;
		Polygon diamond = new Polygon(new int[] { x, x + h, x, x - h }, new int[] { y - h, y, y + h, y }, 4);
		// Style 7 gives shape 2 (diamond) and fill 1, filled with the chart background; fill 2
		// uses the series colour, and 0 draws only the outline.
		int shape = style / 3;
		int fill = style % 3;
		if (fill > 0) {
			g.setColor(fill == 1 ? getChartBackground() : color);
			if (shape == 0)
				g.fillOval(x - h, y - h, size, size);
			else if (shape == 1)
				g.fillRect(x - h, y - h, size, size);
			else
				g.fillPolygon(diamond);
		}
		// The outline is drawn after any fill so it stays visible.
		g.setColor(color);
		if (shape == 0)
			g.drawOval(x - h, y - h, size, size);
		else if (shape == 1)
			g.drawRect(x - h, y - h, size, size);
		else
			g.drawPolygon(diamond);
	}

	private void drawValueLabels(Graphics g) {
		if (valueLabelStyle == VALUE_LABELS_FLOATING || !isValueLabelsOn())
			return;
		Font font = getFont("valueLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(getForeground());
		for (int s = 0; s < pointX.length; s++) {
			if (!isValueLabelsOn(s))
				continue;
			// Labels clear the marker or line: marker size 6 and width 2 give a 5-pixel lift. The
			// text shows the sample's own value, not its stacked total.
			int lift = Math.max(highlightOn[s] ? highlightSizes[s] / 2 : 0, lineWidths[s]) + 2;
			for (int i = 0; i < pointX[s].length; i++) {
				if (!pointOn[s][i])
					continue;
				String text = valueText(s, getSampleValue(s, i));
				// Centred on the point, with the bottom of the text lift pixels above it.
				g.drawString(text, pointX[s][i] - fm.stringWidth(text) / 2, pointY[s][i] - lift - fm.getDescent());
			}
		}
	}

	private void drawSeriesLabels(Graphics g) {
		if (!seriesLabelsOn)
			return;
		Font font = getFont("floatingLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		for (int s = 0; s < pointX.length; s++) {
			String label = getSeriesLabel(s);
			if (label == null)
				continue;
			// Searches back from the last sample to find where the line ends; a series with no
			// values gets no label.
			for (int i = pointX[s].length - 1; i >= 0; i--) {
				if (!pointOn[s][i])
					continue;
				Color color = getSeriesLabelColor(s);
				g.setColor(color != null ? color : getSampleColor(s));
				Dimension d = getTextSize(label, font);
				// Six pixels right of the end point, vertically centred on it.
				drawText(g, label, pointX[s][i] + 6, pointY[s][i] - d.height / 2 + fm.getAscent(), d, 0, 0);
				break;
			}
		}
	}

	// ------------------------------------------------------------------ floating labels and selection

	private boolean isFloatingOn() {
		return (isValueLabelsOn() && valueLabelStyle == VALUE_LABELS_FLOATING)
				|| (sampleLabelsOn && sampleLabelStyle == SAMPLE_LABELS_FLOATING);
	}

	private String floatingText(int series, int sample) {
		String text = "";
		if (sampleLabelsOn && sampleLabelStyle == SAMPLE_LABELS_FLOATING && getSampleLabel(sample) != null)
			text = getSampleLabel(sample);
		if (isValueLabelsOn(series) && valueLabelStyle == VALUE_LABELS_FLOATING) {
			String value = valueText(series, getSampleValue(series, sample));
			// A sample label ending in a newline puts the value on the next line; otherwise they
			// are joined, so Q1 and 12 give "Q1 : 12".
			text = text.length() == 0 ? value : text.endsWith("\n") ? text + value : text + " : " + value;
		}
		return text;
	}

	private void drawFloatingLabels(Graphics g) {
		// Nothing is drawn before the first render or while no series is selected.
		if (!isFloatingOn() || pointX == null || selectedSeries < 0 || selectedSeries >= pointX.length)
			return;
		// A whole-series selection shows a label at every sample, if the legend option allows it.
		if (selectedSample >= 0)
			drawFloatingLabel(g, selectedSeries, selectedSample);
		else if (isFloatingOnLegendOn())
			for (int i = 0; i < pointX[selectedSeries].length; i++)
				drawFloatingLabel(g, selectedSeries, i);
	}

	private void drawFloatingLabel(Graphics g, int series, int sample) {
		if (sample >= pointX[series].length || !pointOn[series][sample])
			return;
		String text = floatingText(series, sample);
		if (text.length() == 0)
			return;
		Font font = getFont("floatingLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		Dimension d = getTextSize(text, font);
		Dimension size = getSize();
		// Kept at least 3 pixels from the left edge and sized to fit the component width.
		int x = Math.min(Math.max(pointX[series][sample] - d.width / 2, 3), size.width - d.width - 6);
		// The box sits 10 pixels above the point but never above y 3.
		int top = Math.max(pointY[series][sample] - d.height - 10, 3);
		g.setColor(new Color(255, 255, 231));
		g.fillRect(x - 2, top - 1, d.width + 5, d.height + 2);
		g.setColor(getSampleColor(series).darker());
		g.drawRect(x - 3, top - 2, d.width + 5, d.height + 3);
		g.setColor(Color.black);
		drawText(g, text, x, top + fm.getAscent(), d, 0, 0);
	}

	/**
	 * The legend entry or, failing that, the nearest point within a few pixels of the given point.
	 */
	public ChartSample checkSelection(Point point) {
		// A legend hit takes precedence over points.
		ChartSample hit = super.checkSelection(point);
		if (hit != null || pointX == null)
			return hit;
		ChartSample nearest = null;
		long best = Long.MAX_VALUE;
		for (int s = pointX.length - 1; s >= 0; s--) {
			// Tolerance is at least 4 pixels: marker size 6 and width 2 give 5.
			int tolerance = Math.max(4, Math.max(highlightSizes[s], lineWidths[s]) / 2 + 2);
			for (int i = 0; i < pointX[s].length; i++)
				if (pointOn[s][i] && Math.abs(pointX[s][i] - point.x) <= tolerance
						&& Math.abs(pointY[s][i] - point.y) <= tolerance) {
					// Squared distance is computed in long so large offsets cannot overflow.
					// Series run last to first and only a strictly closer point replaces the best,
					// so a tie keeps the higher series.
					long dx = pointX[s][i] - point.x;
					long dy = pointY[s][i] - point.y;
					long d = dx * dx + dy * dy;
					if (d < best) {
						best = d;
						nearest = getSample(s, i);
					}
				}
		}
		return nearest;
	}

	protected void processEvent(AWTEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
			if (isFloatingOn()) {
				MouseEvent me = (MouseEvent) e;
				ChartSample hit = checkSelection(new Point(me.getX(), me.getY()));
				int series = hit != null ? hit.getSeries() : -1;
				int sample = hit != null ? hit.getIndex() : -1;
				// Repaints only when the selection changes, avoiding a repaint on every mouse
				// move.
				if (series != selectedSeries || sample != selectedSample) {
					selectedSeries = series;
					selectedSample = sample;
					repaint();
				}
			}
			break;
		case MouseEvent.MOUSE_EXITED:
			selectedSeries = -1;
			selectedSample = -1;
			repaint();
			break;
		}
		// Passed on in every case so the base class and listeners still get the event.
		super.processEvent(e);
	}
}
