package cn.com.selmenex.chart;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Superclass of the charts. It holds the data grid (series x samples), the two value ranges, the
 * labels, fonts and colours, and draws what all charts share: background and title, legend, axes
 * with value lines, range labels and axis titles. A subclass lays out and draws its data in
 * calculateChartData and renderData and drives the whole picture from drawChart.
 * <p>
 * Range index 0 is the primary range and index 1 the "_2" range. barAlignment 1 puts the value
 * axis vertical, 0 horizontal. In 3D mode offset3D holds the depth offset: x to the right and y
 * upward (negative); graphRect is the back plane, and the data is drawn shifted by -offset3D.
 */
public abstract class Chart extends Component implements ItemSelectable {
	private static final Color[] PALETTE = { new Color(51, 102, 204), new Color(220, 57, 18), new Color(255, 153, 0),
			new Color(16, 150, 24), new Color(153, 0, 153), new Color(0, 153, 198), new Color(221, 68, 119),
			new Color(102, 170, 0), new Color(184, 46, 46), new Color(49, 99, 149), new Color(153, 68, 153),
			new Color(34, 170, 153) };
	private static final int MARGIN = 5;

	protected String chartType;
	protected Point offset3D = new Point();
	protected double[] rangeMaxes = new double[2];
	protected double[] rangeMins = new double[2];
	protected double[] positiveScales = new double[2];
	protected double[] negativeScales = new double[2];
	protected int[] rangeOrigins = new int[2];
	protected boolean[] rangeOn = new boolean[2];
	protected int[] rangeSides = new int[2];
	protected boolean rangeValuesOn;
	/** Target value lines by label. */
	protected Hashtable rangeLabels = new Hashtable();
	/** Target value lines in the order they were added. */
	protected Vector ranges = new Vector();
	/** Range adjuster strips: whether range r has one, and on which side. */
	protected boolean[] labelSideUsed = new boolean[2];
	protected int[] labelSides = new int[2];
	protected Rectangle[] legendRects;
	protected boolean multiSeriesOn;
	protected int barAlignment;
	protected int barLabelStyle;
	protected boolean barLabelsOn;
	protected String[] customBarLabels;
	protected String[] customLegendLabels;
	protected int depth3D;
	/** Layout and picture are stale. BarChart reads dirty, PieChart needsRepaint; both are kept equal here. */
	protected boolean dirty = true;
	protected boolean needsRepaint = true;
	/** drawChart paints into drawGraphics (BarChart) / paintGraphics (PieChart) that were set beforehand. */
	protected boolean doubleBuffered;
	protected boolean bufferedPaint;
	protected Graphics drawGraphics;
	protected Graphics paintGraphics;
	protected Image offscreenImage;
	protected Vector overlayCharts = new Vector();
	protected Chart parentChart;
	protected boolean staggerLabels;
	protected Rectangle cachedGraphBounds;

	private ChartSample[][] samples = new ChartSample[0][0];
	private String[] sampleLabels;
	private String[] seriesLabels;
	private Hashtable sampleLabelColors = new Hashtable();
	private Hashtable seriesLabelColors = new Hashtable();
	private int[] sampleDecimalCounts = new int[0];
	private int[] seriesRanges = new int[0];
	private boolean[] seriesValueLabelsOn = new boolean[0];
	private boolean valueLabelsOn;
	private Color[] sampleColors;
	private Color chartForeground;
	private Color chartBackground;
	private Hashtable labels = new Hashtable();
	private Hashtable labelAngles = new Hashtable();
	private Hashtable fonts = new Hashtable();
	private String title;
	private boolean titleOn;
	private boolean legendOn;
	private int legendPosition;
	private Color[] legendColors;
	private Hashtable legendImages = new Hashtable();
	private Hashtable images = new Hashtable();
	private boolean threeDModeOn;
	private boolean floatingOnLegendOn;
	private Insets graphInsets = new Insets(-1, -1, -1, -1);
	private boolean automaticRepaintOn = true;
	private boolean printAsBitmap;

	private boolean[] rangeFixedMax = new boolean[2];
	private boolean[] rangeFixedMin = new boolean[2];
	private double[] rangeMaxSettings = new double[2];
	private double[] rangeMinSettings = new double[2];
	private double[] rangeMaxFactors = { 1, 1 };
	private double[] rangeMinFactors = { 1, 1 };
	private double[] rangeMaxSteps = new double[2];
	private double[] rangeMinSteps = new double[2];
	private Color[] rangeColors = new Color[2];
	private int[] rangeDecimalCounts = new int[2];
	private int[] rangeAdjusted = new int[2];

	private boolean valueLinesOn;
	private Color valueLinesColor;
	private int maxValueLineCount;
	private boolean defaultGridLinesOn;
	private double defaultGridLinesStart;
	private double defaultGridLinesStep;
	private Color defaultGridLinesColor;
	private double[] gridLines;
	private Color gridLinesColor;
	private Color[] gridLineColors;
	private double sampleAxisMin;
	private double sampleAxisMax;
	private int visibleSampleFirst;
	private int visibleSampleCount;
	private boolean sampleScrollerOn;

	private transient ItemListener itemListener;

	/** A horizontal (or, for horizontal bars, vertical) line at a value of range 0. */
	private static class TargetLine {
		String label;
		double value;
		Color color;
		int style;
	}

	/**
	 * A chart of one series with the given number of samples.
	 */
	protected Chart(int samples) {
		this(1, samples);
	}

	protected Chart(int series, int samples) {
		allocate(Math.max(1, series), Math.max(0, samples));
		sizeSeriesArrays();
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		reset();
	}

	// ------------------------------------------------------------------ hooks

	public abstract void render(Graphics g);

	/**
	 * Draws the whole chart on g. With buffered set, the picture is drawn into offscreenImage and
	 * copied to g.
	 */
	abstract void drawChart(Graphics g, boolean buffered);

	/** Lays out the data in the given rectangles. Also called on overlay charts by their host. */
	protected abstract void calculateChartData(Rectangle graphRect, Rectangle dataRect);

	/** Draws the data. Also called on overlay charts by their host. */
	protected abstract void renderData(Graphics g, Rectangle graphRect, Rectangle dataRect);

	/** The rectangle the data is plotted in, in component coordinates. */
	public abstract Rectangle getGraphBounds();

	/**
	 * Called after every change of the series or sample count.
	 */
	protected void checkDataIntegrity() {
		sizeSeriesArrays();
	}

	private void sizeSeriesArrays() {
		int series = getSeriesCount();
		sampleDecimalCounts = resize(sampleDecimalCounts, series, sampleDecimalCounts.length > 0 ? sampleDecimalCounts[0] : 0);
		seriesRanges = resize(seriesRanges, series, 0);
		boolean[] on = new boolean[series];
		for (int i = 0; i < series; i++)
			on[i] = i < seriesValueLabelsOn.length ? seriesValueLabelsOn[i] : valueLabelsOn;
		seriesValueLabelsOn = on;
	}

	private static int[] resize(int[] old, int length, int fill) {
		int[] result = new int[length];
		for (int i = 0; i < length; i++)
			result[i] = i < old.length ? old[i] : fill;
		return result;
	}

	// ------------------------------------------------------------------ painting

	public void paint(Graphics g) {
		Dimension size = getSize();
		if (size.width > 0 && size.height > 0)
			render(g);
	}

	public void update(Graphics g) {
		paint(g);
	}

	/** A picture (a legend image) has arrived: the chart is drawn anew with it. */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		if ((flags & (ALLBITS | FRAMEBITS)) != 0)
			changed();
		return super.imageUpdate(img, flags, x, y, w, h);
	}

	public void print(Graphics g) {
		if (printAsBitmap) {
			Dimension size = getSize();
			g.drawImage(getImage(size.width, size.height), 0, 0, null);
		} else
			super.print(g);
	}

	/**
	 * Draws the chart at the given size into a new image. This works on a chart that is not shown
	 * (no peer), as in a servlet or a report.
	 */
	public Image getImage(int width, int height) {
		width = Math.max(1, width);
		height = Math.max(1, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		setSize(width, height);
		changed();
		cachedGraphBounds = null;
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);
		drawChart(g, false);
		g.dispose();
		return image;
	}

	/**
	 * The size changed: the buffer and the cached layout are dropped.
	 */
	public void setBounds(int x, int y, int width, int height) {
		boolean resized = width != getWidth() || height != getHeight();
		super.setBounds(x, y, width, height);
		if (resized) {
			offscreenImage = null;
			cachedGraphBounds = null;
			changed();
		}
	}

	/**
	 * True when drawChart may not use an offscreen buffer: the chart has no peer to create one.
	 */
	public boolean isOffscreenDisabled() {
		return !isDisplayable();
	}

	public void setPrintAsBitmap(boolean on) {
		printAsBitmap = on;
	}

	/** Marks layout and picture stale, under both names the subclasses use. */
	private void changed() {
		dirty = true;
		needsRepaint = true;
	}

	protected void autoRepaint() {
		if (automaticRepaintOn)
			repaint();
	}

	public void setAutomaticRepaintOn(boolean on) {
		automaticRepaintOn = on;
		if (on) {
			changed();
			repaint();
		}
	}

	public void setFont(Font font) {
		super.setFont(font);
		changed();
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		changed();
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		changed();
	}

	/**
	 * Restores every chart-level option to its default. Data (counts, values) and ranges are kept.
	 */
	public void reset() {
		setBackground(new Color(231, 221, 231));
		setForeground(Color.black);
		setFont(new Font("宋体", Font.PLAIN, 11));
		chartBackground = Color.white;
		chartForeground = Color.black;
		fonts.clear();
		fonts.put("titlefont", new Font("Dialog", Font.BOLD, 14));
		labels.clear();
		labelAngles.clear();
		title = null;
		titleOn = false;
		legendOn = false;
		legendPosition = 1;
		legendColors = null;
		legendImages.clear();
		images.clear();
		legendRects = null;
		customLegendLabels = null;
		customBarLabels = null;
		sampleColors = null;
		sampleLabels = null;
		seriesLabels = null;
		sampleLabelColors.clear();
		seriesLabelColors.clear();
		threeDModeOn = false;
		depth3D = -1;
		offset3D.x = 0;
		offset3D.y = 0;
		valueLabelsOn = false;
		for (int i = 0; i < seriesValueLabelsOn.length; i++) {
			seriesValueLabelsOn[i] = false;
			sampleDecimalCounts[i] = 0;
			seriesRanges[i] = 0;
		}
		rangeOn[0] = true;
		rangeOn[1] = false;
		rangeSides[0] = labelSides[0] = 0;
		rangeSides[1] = labelSides[1] = 1;
		labelSideUsed[0] = labelSideUsed[1] = false;
		rangeColors[0] = rangeColors[1] = null;
		rangeDecimalCounts[0] = rangeDecimalCounts[1] = 0;
		rangeAdjusted[0] = rangeAdjusted[1] = 0;
		rangeValuesOn = true;
		rangeLabels.clear();
		ranges.clear();
		valueLinesOn = false;
		valueLinesColor = Color.lightGray;
		maxValueLineCount = -1;
		defaultGridLinesOn = false;
		defaultGridLinesStart = 0;
		defaultGridLinesStep = 0;
		defaultGridLinesColor = null;
		gridLines = null;
		gridLinesColor = null;
		gridLineColors = null;
		sampleAxisMin = 0;
		sampleAxisMax = 100;
		visibleSampleFirst = 0;
		visibleSampleCount = -1;
		sampleScrollerOn = false;
		printAsBitmap = false;
		floatingOnLegendOn = true;
		graphInsets = new Insets(-1, -1, -1, -1);
		barAlignment = 1;
		barLabelsOn = true;
		multiSeriesOn = false;
		staggerLabels = false;
		for (int i = 0; i < overlayCharts.size(); i++)
			((Chart) overlayCharts.elementAt(i)).parentChart = null;
		overlayCharts.removeAllElements();
		for (int s = 0; s < samples.length; s++)
			for (int i = 0; i < samples[s].length; i++)
				samples[s][i].setSelected(false);
		cachedGraphBounds = null;
		changed();
	}

	// ------------------------------------------------------------------ data

	private void allocate(int series, int count) {
		ChartSample[][] grid = new ChartSample[series][count];
		for (int s = 0; s < series; s++)
			for (int i = 0; i < count; i++) {
				if (s < samples.length && i < samples[s].length)
					grid[s][i] = samples[s][i];
				else
					grid[s][i] = new ChartSample(s);
				grid[s][i].setIndex(i);
			}
		samples = grid;
	}

	public int getSeriesCount() {
		return samples.length;
	}

	public void setSeriesCount(int count) {
		count = Math.max(1, count);
		if (count == samples.length)
			return;
		allocate(count, getSampleCount());
		checkDataIntegrity();
		changed();
		autoRepaint();
	}

	public int getSampleCount() {
		return samples.length > 0 ? samples[0].length : 0;
	}

	public void setSampleCount(int count) {
		count = Math.max(0, count);
		if (count == getSampleCount())
			return;
		allocate(getSeriesCount(), count);
		checkDataIntegrity();
		changed();
		autoRepaint();
	}

	/** The sample, or null for an index out of range. */
	public ChartSample getSample(int series, int sample) {
		if (series < 0 || series >= samples.length || sample < 0 || sample >= samples[series].length)
			return null;
		return samples[series][sample];
	}

	/** The value of a sample; 0 when it has none. */
	public double getSampleValue(int series, int sample) {
		ChartSample s = getSample(series, sample);
		if (s == null || s.value == null || s.value.isNaN())
			return 0;
		return s.value.doubleValue();
	}

	public double[] getSampleValues(int series) {
		double[] values = new double[getSampleCount()];
		for (int i = 0; i < values.length; i++)
			values[i] = getSampleValue(series, i);
		return values;
	}

	public void setSampleValue(int series, int sample, double value) {
		ChartSample s = getSample(series, sample);
		if (s == null)
			throw new IllegalArgumentException("Invalid sample: " + series + "," + sample);
		s.value = new Double(value);
		changed();
		autoRepaint();
	}

	public boolean isSelected(int series, int sample) {
		ChartSample s = getSample(series, sample);
		return s != null && s.isSelected();
	}

	public String getSampleLabel(int index) {
		return sampleLabels != null && index >= 0 && index < sampleLabels.length ? sampleLabels[index] : null;
	}

	/** One label per sample; entries may be null. */
	public String[] getSampleLabels() {
		String[] result = new String[getSampleCount()];
		for (int i = 0; i < result.length; i++)
			result[i] = getSampleLabel(i);
		return result;
	}

	public void setSampleLabels(String[] labels) {
		sampleLabels = labels;
		changed();
		autoRepaint();
	}

	public String getSeriesLabel(int index) {
		return seriesLabels != null && index >= 0 && index < seriesLabels.length ? seriesLabels[index] : null;
	}

	public String[] getSeriesLabels() {
		String[] result = new String[getSeriesCount()];
		for (int i = 0; i < result.length; i++)
			result[i] = getSeriesLabel(i);
		return result;
	}

	public void setSeriesLabels(String[] labels) {
		seriesLabels = labels;
		changed();
		autoRepaint();
	}

	/** The label colour of a sample, or null for the default. */
	public Color getSampleLabelColor(int index) {
		return (Color) sampleLabelColors.get(new Integer(index));
	}

	public void setSampleLabelColor(int index, Color color) {
		if (color == null)
			sampleLabelColors.remove(new Integer(index));
		else
			sampleLabelColors.put(new Integer(index), color);
		changed();
		autoRepaint();
	}

	public Color getSeriesLabelColor(int index) {
		return (Color) seriesLabelColors.get(new Integer(index));
	}

	public void setSeriesLabelColor(int index, Color color) {
		if (color == null)
			seriesLabelColors.remove(new Integer(index));
		else
			seriesLabelColors.put(new Integer(index), color);
		changed();
		autoRepaint();
	}

	/**
	 * The colour for index i: the one set with setSampleColors, else the default palette. Never
	 * null.
	 */
	public Color getSampleColor(int index) {
		if (sampleColors != null && index >= 0 && index < sampleColors.length && sampleColors[index] != null)
			return sampleColors[index];
		return PALETTE[Math.abs(index) % PALETTE.length];
	}

	public void setSampleColors(Color[] colors) {
		sampleColors = colors;
		changed();
		autoRepaint();
	}

	public int getSampleDecimalCount(int series) {
		return series >= 0 && series < sampleDecimalCounts.length ? sampleDecimalCounts[series] : 0;
	}

	/** Series -1 sets all series. */
	public void setSampleDecimalCount(int series, int count) {
		for (int i = 0; i < sampleDecimalCounts.length; i++)
			if (series < 0 || i == series)
				sampleDecimalCounts[i] = count;
		changed();
		autoRepaint();
	}

	/** The range (0 or 1) the series is plotted against. */
	public int getSeriesRange(int series) {
		return series >= 0 && series < seriesRanges.length ? seriesRanges[series] : 0;
	}

	public void setSeriesRange(int series, int range) {
		if (series >= 0 && series < seriesRanges.length)
			seriesRanges[series] = range == 1 ? 1 : 0;
		changed();
		autoRepaint();
	}

	/** The smallest value of the series on the range, 0 when there is none. */
	double getMinimumValue(int range) {
		double min = Double.POSITIVE_INFINITY;
		for (int s = 0; s < samples.length; s++) {
			if (getSeriesRange(s) != range)
				continue;
			for (int i = 0; i < samples[s].length; i++) {
				Double v = samples[s][i].value;
				if (v != null && !v.isNaN())
					min = Math.min(min, v.doubleValue());
			}
		}
		return min == Double.POSITIVE_INFINITY ? 0 : min;
	}

	/** The largest value of the series on the range, 0 when there is none. */
	double getMaximumValue(int range) {
		double max = Double.NEGATIVE_INFINITY;
		for (int s = 0; s < samples.length; s++) {
			if (getSeriesRange(s) != range)
				continue;
			for (int i = 0; i < samples[s].length; i++) {
				Double v = samples[s][i].value;
				if (v != null && !v.isNaN())
					max = Math.max(max, v.doubleValue());
			}
		}
		return max == Double.NEGATIVE_INFINITY ? 0 : max;
	}

	// ------------------------------------------------------------------ labels, fonts, text

	/** Text of a label key (case-insensitive), or null. */
	public String getLabel(String key) {
		return key == null ? null : (String) labels.get(key.toLowerCase());
	}

	public void setLabel(String key, String text) {
		if (key == null)
			return;
		if (text == null)
			labels.remove(key.toLowerCase());
		else
			labels.put(key.toLowerCase(), text);
		changed();
		autoRepaint();
	}

	/** Angle in degrees (counter-clockwise) of a label key, 0 by default. */
	public int getLabelAngle(String key) {
		Integer angle = key == null ? null : (Integer) labelAngles.get(key.toLowerCase());
		return angle != null ? angle.intValue() : 0;
	}

	public void setLabelAngle(String key, int angle) {
		if (key == null)
			return;
		labelAngles.put(key.toLowerCase(), new Integer(angle));
		changed();
		autoRepaint();
	}

	/** The font of a group (case-insensitive); the chart's font when the group has none. */
	public Font getFont(String group) {
		Font font = group == null ? null : (Font) fonts.get(group.toLowerCase());
		if (font == null)
			font = getFont();
		if (font == null)
			font = new Font("Dialog", Font.PLAIN, 11);
		return font;
	}

	public void setFont(String group, Font font) {
		if (group == null)
			return;
		if (font == null)
			fonts.remove(group.toLowerCase());
		else
			fonts.put(group.toLowerCase(), font);
		changed();
		autoRepaint();
	}

	public void setTitle(String title) {
		this.title = title;
		changed();
		autoRepaint();
	}

	public void setTitleOn(boolean on) {
		titleOn = on;
		changed();
		autoRepaint();
	}

	/**
	 * The number as text with the given count of decimals.
	 */
	public String formatNumber(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		BigDecimal d = BigDecimal.valueOf(value).setScale(Math.max(0, decimals), BigDecimal.ROUND_HALF_UP);
		if (d.signum() == 0)
			d = d.abs();
		return d.toPlainString();
	}

	private static String[] lines(String text) {
		return text.split("\n", -1);
	}

	/**
	 * Size of a text block: width of the widest line, height of all lines. Null text gives 0x0.
	 */
	protected Dimension getTextSize(String text, Font font) {
		if (text == null)
			return new Dimension(0, 0);
		FontMetrics fm = getFontMetrics(font != null ? font : getFont(""));
		String[] l = lines(text);
		int width = 0;
		for (int i = 0; i < l.length; i++)
			width = Math.max(width, fm.stringWidth(l[i]));
		return new Dimension(width, l.length * fm.getHeight());
	}

	/** The same as getTextSize. */
	protected Dimension measureLabel(String text, Font font) {
		return getTextSize(text, font);
	}

	/**
	 * Bounding box of a text block of the given size rotated by angle degrees.
	 */
	protected Dimension getRotatedSize(Dimension size, int angle) {
		int a = ((angle % 360) + 360) % 360;
		if (a % 180 == 0)
			return new Dimension(size);
		if (a % 90 == 0)
			return new Dimension(size.height, size.width);
		double rad = Math.toRadians(a);
		double cos = Math.abs(Math.cos(rad));
		double sin = Math.abs(Math.sin(rad));
		return new Dimension((int) Math.round(size.width * cos + size.height * sin),
				(int) Math.round(size.width * sin + size.height * cos));
	}

	/**
	 * Draws a text block of the given (unrotated) size in the current font and colour. For angles
	 * that are a multiple of 180, y is the baseline of the first line; otherwise (x, y) is the
	 * top-left corner of the rotated block. Align 0 is left, 1 right within size.width. Positive
	 * angles turn counter-clockwise.
	 */
	protected void drawText(Graphics g, String text, int x, int y, Dimension size, int align, int angle) {
		if (g == null || text == null)
			return;
		FontMetrics fm = g.getFontMetrics();
		String[] l = lines(text);
		int a = ((angle % 360) + 360) % 360;
		if (a == 0 || !(g instanceof Graphics2D)) {
			for (int i = 0; i < l.length; i++) {
				int dx = align == 1 ? size.width - fm.stringWidth(l[i]) : 0;
				g.drawString(l[i], x + dx, y + i * fm.getHeight());
			}
			return;
		}
		if (a == 180)
			y -= fm.getAscent();
		// rotate the block about its top-left corner, then move it so its bounding box starts at x, y
		double rad = -Math.toRadians(a);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		double[] cx = { 0, size.width, 0, size.width };
		double[] cy = { 0, 0, size.height, size.height };
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			minX = Math.min(minX, cx[i] * cos - cy[i] * sin);
			minY = Math.min(minY, cx[i] * sin + cy[i] * cos);
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x - minX, y - minY);
		g2.rotate(rad);
		for (int i = 0; i < l.length; i++) {
			int dx = align == 1 ? size.width - fm.stringWidth(l[i]) : 0;
			g2.drawString(l[i], dx, fm.getAscent() + i * fm.getHeight());
		}
		g2.dispose();
	}

	// ------------------------------------------------------------------ chart-level switches

	public Color getChartForeground() {
		return chartForeground;
	}

	public void setChartForeground(Color color) {
		chartForeground = color != null ? color : Color.black;
		changed();
		autoRepaint();
	}

	public Color getChartBackground() {
		return chartBackground;
	}

	public void setChartBackground(Color color) {
		chartBackground = color != null ? color : Color.white;
		changed();
		autoRepaint();
	}

	public boolean is3DModeOn() {
		return threeDModeOn;
	}

	public void set3DModeOn(boolean on) {
		threeDModeOn = on;
		if (!on) {
			offset3D.x = 0;
			offset3D.y = 0;
		}
		changed();
		autoRepaint();
	}

	/** The 3D depth in pixels, -1 for automatic. */
	public void set3DDepth(int depth) {
		depth3D = depth;
		changed();
		autoRepaint();
	}

	public boolean isLegendOn() {
		return legendOn;
	}

	public void setLegendOn(boolean on) {
		legendOn = on;
		changed();
		autoRepaint();
	}

	/** 0 left, 1 right, 2 top, 3 bottom. */
	public void setLegendPosition(int position) {
		legendPosition = position >= 0 && position <= 3 ? position : 1;
		changed();
		autoRepaint();
	}

	public void setLegendColors(Color[] colors) {
		legendColors = colors;
		changed();
		autoRepaint();
	}

	/** Null for the automatic legend. */
	public void setLegendLabels(String[] labels) {
		customLegendLabels = labels;
		changed();
		autoRepaint();
	}

	/**
	 * The legend: the labels set with setLegendLabels, else the series labels when there are
	 * several series, else the sample labels.
	 */
	public String[] getLegendLabels() {
		if (customLegendLabels != null)
			return customLegendLabels;
		return getSeriesCount() > 1 ? getSeriesLabels() : getSampleLabels();
	}

	/** Shows the image registered under key (addImage) for legend entry index; null removes it. */
	public void setLegendImage(int index, String key) {
		if (key == null)
			legendImages.remove(new Integer(index));
		else
			legendImages.put(new Integer(index), key);
		changed();
		autoRepaint();
	}

	public void addImage(String key, Image image) {
		if (key != null && image != null)
			images.put(key, image);
	}

	public boolean isFloatingOnLegendOn() {
		return floatingOnLegendOn;
	}

	public void setFloatingOnLegendOn(boolean on) {
		floatingOnLegendOn = on;
	}

	/** True when value labels are on for any series. */
	public boolean isValueLabelsOn() {
		if (valueLabelsOn)
			return true;
		for (int i = 0; i < seriesValueLabelsOn.length; i++)
			if (seriesValueLabelsOn[i])
				return true;
		return false;
	}

	public boolean isValueLabelsOn(int series) {
		return series >= 0 && series < seriesValueLabelsOn.length && seriesValueLabelsOn[series];
	}

	public void setValueLabelsOn(boolean on) {
		setValueLabelsOn(-1, on);
	}

	/** Series -1 sets all series. */
	public void setValueLabelsOn(int series, boolean on) {
		if (series < 0)
			valueLabelsOn = on;
		for (int i = 0; i < seriesValueLabelsOn.length; i++)
			if (series < 0 || i == series)
				seriesValueLabelsOn[i] = on;
		changed();
		autoRepaint();
	}

	/** Insets of the graph in the component, -1 for each side that is computed. */
	public Insets getGraphInsets() {
		return (Insets) graphInsets.clone();
	}

	public void setGraphInsets(int top, int left, int bottom, int right) {
		graphInsets = new Insets(top, left, bottom, right);
		changed();
		autoRepaint();
	}

	// ------------------------------------------------------------------ ranges

	public boolean isRangeOn(int range) {
		return range >= 0 && range < rangeOn.length && rangeOn[range];
	}

	public void setRangeOn(int range, boolean on) {
		rangeOn[range] = on;
		changed();
		autoRepaint();
	}

	/** 0 left (or bottom), 1 right (or top). */
	public void setRangePosition(int range, int side) {
		rangeSides[range] = side == 1 ? 1 : 0;
		changed();
		autoRepaint();
	}

	public Color getRangeColor(int range) {
		Color color = rangeColors[range];
		return color != null ? color : getChartForeground();
	}

	public void setRangeColor(int range, Color color) {
		rangeColors[range] = color;
		changed();
		autoRepaint();
	}

	public int getRangeDecimalCount(int range) {
		return rangeDecimalCounts[range];
	}

	public void setRangeDecimalCount(int range, int count) {
		rangeDecimalCounts[range] = Math.max(0, count);
		changed();
		autoRepaint();
	}

	/** Range value labels on or off. */
	public void setRangeLabelsOn(boolean on) {
		rangeValuesOn = on;
		changed();
		autoRepaint();
	}

	public void setRangeAdjusterOn(int range, boolean on) {
		labelSideUsed[range] = on;
		changed();
		autoRepaint();
	}

	public void setRangeAdjusterPosition(int range, int side) {
		labelSides[range] = side == 1 ? 1 : 0;
		changed();
		autoRepaint();
	}

	public void setRangeAdjusted(int range, int mode) {
		rangeAdjusted[range] = mode;
	}

	/** Fixes the upper bound of the range. */
	public void setRange(int range, double max) {
		rangeFixedMax[range] = true;
		rangeMaxSettings[range] = max;
		rangesChanged();
	}

	/** Fixes the lower bound of the range. */
	public void setLowerRange(int range, double min) {
		rangeFixedMin[range] = true;
		rangeMinSettings[range] = min;
		rangesChanged();
	}

	/** The upper bound follows the data, multiplied by factor. */
	public void resetRange(int range, double factor) {
		setRelativeRange(range, factor, 0);
	}

	public void resetLowerRange(int range, double factor) {
		setLowerRelativeRange(range, factor, 0);
	}

	/** The upper bound follows the data, multiplied by factor and rounded up to a multiple of step. */
	public void setRelativeRange(int range, double factor, double step) {
		rangeFixedMax[range] = false;
		rangeMaxFactors[range] = factor;
		rangeMaxSteps[range] = Math.abs(step);
		rangesChanged();
	}

	public void setLowerRelativeRange(int range, double factor, double step) {
		rangeFixedMin[range] = false;
		rangeMinFactors[range] = factor;
		rangeMinSteps[range] = Math.abs(step);
		rangesChanged();
	}

	/** The lower bound of the first range follows the data. */
	public void setLowerRelativeRange(double factor) {
		setLowerRelativeRange(0, factor, 0);
	}

	private void rangesChanged() {
		changed();
		autoRepaint();
	}

	/** A round step (1, 2 or 5 times a power of ten) near span / count, at least one unit of the last decimal. */
	private static double niceStep(double span, int count, int decimals) {
		double least = Math.pow(10, -Math.max(0, decimals));
		if (!(span > 0) || count < 1)
			return Math.max(1, least);
		double raw = span / count;
		double exp = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / exp;
		double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
		return Math.max(nice * exp, least);
	}

	/**
	 * Works out rangeMaxes and rangeMins from the settings and the data. An overlay chart whose
	 * range follows the data uses the range of the chart it is drawn on, so both share one axis.
	 */
	protected void updateRanges() {
		for (int r = 0; r < 2; r++) {
			if (parentChart != null && !rangeFixedMax[r] && !rangeFixedMin[r]) {
				parentChart.updateRanges();
				rangeMaxes[r] = parentChart.rangeMaxes[r];
				rangeMins[r] = parentChart.rangeMins[r];
				continue;
			}
			double hi = Math.max(0, getMaximumValue(r) * rangeMaxFactors[r]);
			double lo = Math.min(0, getMinimumValue(r) * rangeMinFactors[r]);
			int dec = rangeDecimalCounts[r];
			double max;
			double min;
			if (rangeFixedMax[r])
				max = rangeMaxSettings[r];
			else {
				double step = rangeMaxSteps[r] > 0 ? rangeMaxSteps[r] : niceStep(hi - lo, 5, dec);
				max = Math.ceil(hi / step - 1e-9) * step;
			}
			if (rangeFixedMin[r])
				min = rangeMinSettings[r];
			else {
				double step = rangeMinSteps[r] > 0 ? rangeMinSteps[r] : niceStep(hi - lo, 5, dec);
				min = Math.floor(lo / step + 1e-9) * step;
			}
			if (max <= min) {
				double step = niceStep(Math.abs(max), 5, dec);
				if (rangeFixedMax[r] && !rangeFixedMin[r])
					min = max - step;
				else
					max = min + step;
			}
			rangeMaxes[r] = max;
			rangeMins[r] = min;
		}
	}

	/**
	 * Lays out the value axes in graphRect: bounds, scales and the pixel position of value 0 on
	 * each range (a y coordinate for vertical bars, x for horizontal ones; it may lie outside the
	 * rectangle when the range does not contain 0).
	 */
	protected void layoutChart(Rectangle graphRect) {
		updateRanges();
		if (!is3DModeOn()) {
			offset3D.x = 0;
			offset3D.y = 0;
		}
		for (int r = 0; r < 2; r++) {
			positiveScales[r] = rangeMaxes[r];
			negativeScales[r] = rangeMins[r];
			rangeOrigins[r] = getPosition(r, 0, graphRect);
		}
	}

	/**
	 * Pixel position of a value along the range axis of rect: bottom to top for vertical bars,
	 * left to right for horizontal ones.
	 */
	protected int getPosition(int range, double value, Rectangle rect) {
		double span = rangeMaxes[range] - rangeMins[range];
		double f = span != 0 ? (value - rangeMins[range]) / span : 0;
		f = Math.max(-1000, Math.min(1000, f));
		if (barAlignment == 1)
			return (int) Math.round(rect.y + rect.height - f * rect.height);
		return (int) Math.round(rect.x + f * rect.width);
	}

	/** Label step for a range axis of the given length in pixels. */
	private double getLabelStep(int r, int length, int extent) {
		double span = rangeMaxes[r] - rangeMins[r];
		int count = maxValueLineCount > 0 ? maxValueLineCount : Math.max(1, length / Math.max(1, extent));
		double step = rangeMaxSteps[r] > 0 ? rangeMaxSteps[r] : niceStep(span, count, rangeDecimalCounts[r]);
		// a given step is thinned out when its labels would crowd
		while (span / step > Math.max(count, 1) * 2)
			step *= 2;
		return step;
	}

	/** The values that get a range label or value line. */
	private double[] getLabelValues(int r, Rectangle graphRect, FontMetrics fm) {
		int length = barAlignment == 1 ? graphRect.height : graphRect.width;
		int extent;
		if (barAlignment == 1)
			extent = fm.getHeight() * 2;
		else
			extent = Math.max(fm.stringWidth(formatNumber(rangeMaxes[r], rangeDecimalCounts[r])),
					fm.stringWidth(formatNumber(rangeMins[r], rangeDecimalCounts[r]))) + 15;
		double step = getLabelStep(r, length, extent);
		Vector values = new Vector();
		double v = Math.ceil(rangeMins[r] / step - 1e-9) * step;
		for (; v <= rangeMaxes[r] + step * 1e-9 && values.size() < 1000; v += step)
			values.addElement(new Double(Math.abs(v) < step * 1e-9 ? 0 : v));
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Double) values.elementAt(i)).doubleValue();
		return result;
	}

	protected String getRangeValueText(int r, double value) {
		String text = formatNumber(value, getRangeDecimalCount(r));
		if (r == 0) {
			String prefix = getLabel("rangeLabelPrefix");
			String postfix = getLabel("rangeLabelPostfix");
			if (prefix != null)
				text = prefix + text;
			if (postfix != null)
				text += postfix;
		}
		return text;
	}

	// ------------------------------------------------------------------ grid and value lines

	public Color getValueLinesColor() {
		return valueLinesColor;
	}

	public void setValueLinesColor(Color color) {
		valueLinesColor = color != null ? color : Color.lightGray;
		changed();
		autoRepaint();
	}

	public void setValueLinesOn(boolean on) {
		valueLinesOn = on;
		changed();
		autoRepaint();
	}

	/** The most value lines (and range labels) drawn, -1 for automatic. */
	public void setMaxValueLineCount(int count) {
		maxValueLineCount = count;
		changed();
		autoRepaint();
	}

	/** Grid lines across the sample axis, one between every two samples. */
	public void setDefaultGridLinesOn(boolean on) {
		setDefaultGridLinesOn(on, 0, 0);
	}

	/** Grid lines across the sample axis from start every step, in sample axis units. */
	public void setDefaultGridLinesOn(boolean on, double start, double step) {
		defaultGridLinesOn = on;
		defaultGridLinesStart = start;
		defaultGridLinesStep = step;
		changed();
		autoRepaint();
	}

	public void setDefaultGridLinesColor(Color color) {
		defaultGridLinesColor = color;
		changed();
		autoRepaint();
	}

	/** Grid lines at the given sample axis values. */
	public void setGridLines(double[] values) {
		gridLines = values;
		changed();
		autoRepaint();
	}

	public void setGridLinesColor(Color color) {
		gridLinesColor = color;
		changed();
		autoRepaint();
	}

	public void setGridLineColors(Color[] colors) {
		gridLineColors = colors;
		changed();
		autoRepaint();
	}

	/** The values at the two ends of the sample axis, used by the grid lines. */
	public void setSampleAxisRange(double min, double max) {
		sampleAxisMin = min;
		sampleAxisMax = max;
		changed();
		autoRepaint();
	}

	/** Shows count samples from first (count -1: all). */
	public void setVisibleSamples(int first, int count) {
		visibleSampleFirst = Math.max(0, first);
		visibleSampleCount = count;
		changed();
		autoRepaint();
	}

	public void setSampleScrollerOn(boolean on) {
		sampleScrollerOn = on;
	}

	/**
	 * A labelled line at a value of the first range. Style 1 shows the label, 2 the value, 3 both.
	 * A null colour or style 0 removes the line with that label.
	 */
	public void setTargetValueLine(String label, double value, Color color, int style) {
		if (label == null)
			return;
		TargetLine old = (TargetLine) rangeLabels.remove(label);
		if (old != null)
			ranges.removeElement(old);
		if (color != null && style != 0) {
			TargetLine line = new TargetLine();
			line.label = label;
			line.value = value;
			line.color = color;
			line.style = style;
			rangeLabels.put(label, line);
			ranges.addElement(line);
		}
		changed();
		autoRepaint();
	}

	/** The text shown for the target line with that label, or null. */
	protected String getRangeLabel(String key) {
		TargetLine line = (TargetLine) rangeLabels.get(key);
		if (line == null)
			return null;
		String value = formatNumber(line.value, getRangeDecimalCount(0));
		if (line.style == 1)
			return line.label;
		if (line.style == 2)
			return value;
		return line.label + " " + value;
	}

	// ------------------------------------------------------------------ overlays

	public void addOverlayChart(Chart chart) {
		if (chart == null || chart == this)
			return;
		overlayCharts.addElement(chart);
		chart.parentChart = this;
		changed();
		autoRepaint();
	}

	public boolean isOverlayChartOn(int index) {
		return index >= 0 && index < overlayCharts.size() && overlayCharts.elementAt(index) != null;
	}

	// ------------------------------------------------------------------ layout

	private int getTitleHeight() {
		if (!titleOn || title == null || title.length() == 0)
			return 0;
		return getTextSize(title, getFont("titleFont")).height + MARGIN;
	}

	/** Size of one legend entry: swatch or image, gap, text. */
	private Dimension getLegendEntrySize(int index, String label, FontMetrics fm) {
		Dimension swatch = getSwatchSize(index, fm);
		Dimension text = getTextSize(label, getFont("legendFont"));
		return new Dimension(swatch.width + 4 + text.width, Math.max(swatch.height, text.height));
	}

	private Dimension getSwatchSize(int index, FontMetrics fm) {
		String key = (String) legendImages.get(new Integer(index));
		Image image = key != null ? (Image) images.get(key) : null;
		if (image != null && image.getWidth(this) > 0 && image.getHeight(this) > 0)
			return new Dimension(image.getWidth(this), image.getHeight(this));
		int side = Math.max(6, fm.getAscent() - 2);
		return new Dimension(side, side);
	}

	/**
	 * Places the legend entries in rects (relative to the legend box, one per label) and returns
	 * the box size.
	 */
	private Dimension layoutLegend(String[] labels, int availableWidth, Rectangle[] rects) {
		FontMetrics fm = getFontMetrics(getFont("legendFont"));
		int pad = 4;
		int width = 0;
		int height = 0;
		if (legendPosition <= 1) {
			int y = pad;
			for (int i = 0; i < labels.length; i++) {
				if (labels[i] == null)
					continue;
				Dimension d = getLegendEntrySize(i, labels[i], fm);
				rects[i] = new Rectangle(pad, y, d.width, d.height);
				y += d.height + 3;
				width = Math.max(width, d.width);
			}
			width += 2 * pad;
			height = y - 3 + pad;
		} else {
			int x = pad;
			int y = pad;
			int rowHeight = 0;
			for (int i = 0; i < labels.length; i++) {
				if (labels[i] == null)
					continue;
				Dimension d = getLegendEntrySize(i, labels[i], fm);
				if (x > pad && x + d.width + pad > availableWidth) {
					x = pad;
					y += rowHeight + 3;
					rowHeight = 0;
				}
				rects[i] = new Rectangle(x, y, d.width, d.height);
				x += d.width + 12;
				width = Math.max(width, x - 12 + pad);
				rowHeight = Math.max(rowHeight, d.height);
			}
			height = y + rowHeight + pad;
		}
		if (width <= 2 * pad)
			return new Dimension(0, 0);
		return new Dimension(width, height);
	}

	/**
	 * The area left for the graph and its labels once the outer margin, the title, the legend and
	 * the ends of a vertical value axis have their room: a new rectangle in component coordinates.
	 */
	protected Rectangle getLegendBounds(String[] labels) {
		Rectangle rect = calculateGraphBounds(labels);
		// half a range label above and below a vertical value axis, for its end labels
		if (barAlignment == 1 && rangeValuesOn && (rangeOn[0] || rangeOn[1])) {
			int half = getFontMetrics(getFont("rangeLabelFont")).getAscent() / 2 + 1;
			rect.y += half;
			rect.height -= 2 * half;
		}
		return rect;
	}

	/**
	 * The area left once the outer margin, the title and the legend have their room (pies need
	 * no room for range labels).
	 */
	protected Rectangle calculateGraphBounds(String[] labels) {
		updateRanges();
		Dimension size = getSize();
		Rectangle rect = new Rectangle(MARGIN, MARGIN, size.width - 2 * MARGIN, size.height - 2 * MARGIN);
		int titleHeight = getTitleHeight();
		rect.y += titleHeight;
		rect.height -= titleHeight;
		if (isLegendOn() && labels != null) {
			Dimension box = layoutLegend(labels, rect.width, new Rectangle[labels.length]);
			if (box.width > 0) {
				switch (legendPosition) {
				case 0:
					rect.x += box.width + 10;
					rect.width -= box.width + 10;
					break;
				case 2:
					rect.y += box.height + 5;
					rect.height -= box.height + 5;
					break;
				case 3:
					rect.height -= box.height + 5;
					break;
				default:
					rect.width -= box.width + 10;
				}
			}
		}
		return rect;
	}

	/**
	 * The rectangle the samples are laid out in: the graph itself, or, when only some samples are
	 * visible, the graph stretched along the sample axis so those samples fill it.
	 */
	protected Rectangle getDataBounds(Rectangle graphRect) {
		Rectangle rect = new Rectangle(graphRect);
		int count = getSampleCount();
		if (visibleSampleCount > 0 && visibleSampleCount < count) {
			int first = Math.min(visibleSampleFirst, count - visibleSampleCount);
			if (barAlignment == 1) {
				rect.width = graphRect.width * count / visibleSampleCount;
				rect.x = graphRect.x - graphRect.width * first / visibleSampleCount;
			} else {
				rect.height = graphRect.height * count / visibleSampleCount;
				rect.y = graphRect.y - graphRect.height * first / visibleSampleCount;
			}
		}
		return rect;
	}

	// ------------------------------------------------------------------ drawing helpers

	/** Fills the component with the background colour and draws the title. */
	protected void drawBackground(Graphics g, Dimension size) {
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		if (getTitleHeight() > 0) {
			Font font = getFont("titleFont");
			g.setFont(font);
			g.setColor(getForeground());
			FontMetrics fm = g.getFontMetrics();
			String[] l = lines(title);
			for (int i = 0; i < l.length; i++)
				g.drawString(l[i], (size.width - fm.stringWidth(l[i])) / 2, MARGIN + fm.getAscent() + i * fm.getHeight());
		}
	}

	/** The same as drawBackground. */
	protected void clearBackground(Graphics g, Dimension size) {
		drawBackground(g, size);
	}

	/**
	 * Draws the legend beside graphRect, on the side set by setLegendPosition, and records each
	 * entry's bounds in legendRects for selection.
	 */
	protected void drawLegend(Graphics g, Rectangle graphRect, String[] labels) {
		if (labels == null || g == null)
			return;
		Dimension size = getSize();
		int top = MARGIN + getTitleHeight();
		Rectangle[] rects = new Rectangle[labels.length];
		Dimension box = layoutLegend(labels, size.width - 2 * MARGIN, rects);
		legendRects = rects;
		if (box.width == 0)
			return;
		int x;
		int y;
		switch (legendPosition) {
		case 0:
			x = MARGIN;
			y = Math.max(top, graphRect.y + (graphRect.height - box.height) / 2);
			break;
		case 2:
			x = (size.width - box.width) / 2;
			y = top;
			break;
		case 3:
			x = (size.width - box.width) / 2;
			y = size.height - MARGIN - box.height;
			break;
		default:
			x = size.width - MARGIN - box.width;
			y = Math.max(top, graphRect.y + (graphRect.height - box.height) / 2);
		}
		g.setColor(getChartBackground());
		g.fillRect(x, y, box.width, box.height);
		g.setColor(getForeground());
		g.drawRect(x, y, box.width, box.height);
		Font font = getFont("legendFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		boolean series = getSeriesCount() > 1 || multiSeriesOn;
		for (int i = 0; i < legendRects.length; i++) {
			Rectangle r = legendRects[i];
			if (r == null)
				continue;
			r.translate(x, y);
			Dimension swatch = getSwatchSize(i, fm);
			int sy = r.y + (r.height - swatch.height) / 2;
			String key = (String) legendImages.get(new Integer(i));
			Image image = key != null ? (Image) images.get(key) : null;
			if (image != null && image.getWidth(this) > 0) {
				g.drawImage(image, r.x, sy, this);
			} else {
				Color color = legendColors != null && i < legendColors.length && legendColors[i] != null ? legendColors[i]
						: getSampleColor(i);
				g.setColor(color);
				g.fillRect(r.x, sy, swatch.width, swatch.height);
				g.setColor(getChartForeground());
				g.drawRect(r.x, sy, swatch.width, swatch.height);
			}
			Color textColor = series ? getSeriesLabelColor(i) : getSampleLabelColor(i);
			g.setColor(textColor != null ? textColor : getForeground());
			Dimension text = getTextSize(labels[i], font);
			drawText(g, labels[i], r.x + swatch.width + 4, r.y + (r.height - text.height) / 2 + fm.getAscent(), text, 0, 0);
		}
	}

	/**
	 * Draws the frame of the graph: plot background (with side walls in 3D), value lines, grid
	 * lines, target lines, the border and zero lines, the range labels and the axis titles.
	 */
	protected void drawAxes(Graphics g, Rectangle graphRect) {
		if (g == null)
			return;
		boolean vertical = barAlignment == 1;
		int gx = graphRect.x;
		int gy = graphRect.y;
		int gw = graphRect.width;
		int gh = graphRect.height;
		int ox = is3DModeOn() ? offset3D.x : 0;
		int oy = is3DModeOn() ? offset3D.y : 0;
		Color fg = getChartForeground();

		// ---- plot area, and in 3D the left wall and the floor
		g.setColor(getChartBackground());
		g.fillRect(gx, gy, gw, gh);
		Polygon wall = null;
		Polygon floor = null;
		if (ox != 0 || oy != 0) {
			wall = new Polygon(new int[] { gx, gx, gx - ox, gx - ox }, new int[] { gy, gy + gh, gy + gh - oy, gy - oy }, 4);
			floor = new Polygon(new int[] { gx, gx + gw, gx + gw - ox, gx - ox },
					new int[] { gy + gh, gy + gh, gy + gh - oy, gy + gh - oy }, 4);
			g.fillPolygon(wall);
			g.fillPolygon(floor);
		}

		// ---- value lines at the range label steps
		int lineRange = rangeOn[0] || !rangeOn[1] ? 0 : 1;
		FontMetrics rfm = getFontMetrics(getFont("rangeLabelFont"));
		if (valueLinesOn) {
			g.setColor(valueLinesColor);
			double[] values = getLabelValues(lineRange, graphRect, rfm);
			for (int i = 0; i < values.length; i++) {
				int p = getPosition(lineRange, values[i], graphRect);
				if (vertical) {
					g.drawLine(gx, p, gx + gw, p);
					if (wall != null)
						g.drawLine(gx, p, gx - ox, p - oy);
				} else {
					g.drawLine(p, gy, p, gy + gh);
					if (floor != null)
						g.drawLine(p, gy + gh, p - ox, gy + gh - oy);
				}
			}
		}

		// ---- grid lines across the sample axis
		drawGridLines(g, graphRect);

		// ---- target lines
		Font font = getFont("rangeLabelFont");
		for (int i = 0; i < ranges.size(); i++) {
			TargetLine line = (TargetLine) ranges.elementAt(i);
			if (line.value < rangeMins[0] || line.value > rangeMaxes[0])
				continue;
			int p = getPosition(0, line.value, graphRect);
			g.setColor(line.color);
			if (vertical)
				g.drawLine(gx, p, gx + gw, p);
			else
				g.drawLine(p, gy, p, gy + gh);
			String text = getRangeLabel(line.label);
			Dimension d = getTextSize(text, font);
			g.setFont(font);
			if (vertical) {
				int tx = rangeSides[0] == 0 ? gx - ox - 3 - d.width : gx + gw + 3;
				drawText(g, text, tx, p - oy - d.height / 2 + rfm.getAscent(), d, rangeSides[0] == 0 ? 1 : 0, 0);
			} else
				drawText(g, text, p - d.width / 2, gy - 3 - d.height + rfm.getAscent(), d, 0, 0);
		}

		// ---- border; in 2D also the zero lines
		g.setColor(fg);
		g.drawRect(gx, gy, gw, gh);
		if (wall != null) {
			g.drawPolygon(wall);
			g.drawPolygon(floor);
		} else {
			for (int r = rangeOn.length - 1; r >= 0; r--) {
				if (!rangeOn[r] || rangeMins[r] > 0 || rangeMaxes[r] < 0)
					continue;
				g.setColor(r != 0 ? getRangeColor(r) : fg);
				int p = getPosition(r, 0, graphRect);
				if (vertical)
					g.drawLine(gx, p, gx + gw, p);
				else
					g.drawLine(p, gy, p, gy + gh);
			}
		}

		drawRangeLabels(g, graphRect);
		drawAxisLabels(g, graphRect);
	}

	private void drawGridLines(Graphics g, Rectangle graphRect) {
		boolean vertical = barAlignment == 1;
		double span = sampleAxisMax - sampleAxisMin;
		if (span == 0)
			return;
		Vector values = new Vector();
		Vector colors = new Vector();
		if (defaultGridLinesOn) {
			double step = defaultGridLinesStep > 0 ? defaultGridLinesStep : span / Math.max(1, getSampleCount());
			double start = defaultGridLinesStep > 0 ? defaultGridLinesStart : sampleAxisMin + step;
			Color color = defaultGridLinesColor != null ? defaultGridLinesColor : valueLinesColor;
			for (double v = start; v < sampleAxisMax - step * 1e-9 && values.size() < 1000; v += step) {
				values.addElement(new Double(v));
				colors.addElement(color);
			}
		}
		if (gridLines != null)
			for (int i = 0; i < gridLines.length; i++) {
				Color color = gridLineColors != null && i < gridLineColors.length && gridLineColors[i] != null ? gridLineColors[i]
						: gridLinesColor != null ? gridLinesColor : valueLinesColor;
				values.addElement(new Double(gridLines[i]));
				colors.addElement(color);
			}
		for (int i = 0; i < values.size(); i++) {
			double f = (((Double) values.elementAt(i)).doubleValue() - sampleAxisMin) / span;
			if (f < 0 || f > 1)
				continue;
			g.setColor((Color) colors.elementAt(i));
			if (vertical) {
				int x = (int) Math.round(graphRect.x + f * graphRect.width);
				g.drawLine(x, graphRect.y, x, graphRect.y + graphRect.height);
			} else {
				int y = (int) Math.round(graphRect.y + f * graphRect.height);
				g.drawLine(graphRect.x, y, graphRect.x + graphRect.width, y);
			}
		}
	}

	/**
	 * Draws the value labels of each range that is on: beside the graph for vertical bars (range
	 * side 0 left, 1 right), below or above it for horizontal bars.
	 */
	protected void drawRangeLabels(Graphics g, Rectangle graphRect) {
		if (g == null || !rangeValuesOn)
			return;
		boolean vertical = barAlignment == 1;
		int ox = is3DModeOn() ? offset3D.x : 0;
		int oy = is3DModeOn() ? offset3D.y : 0;
		Font font = getFont("rangeLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		for (int r = 0; r < 2; r++) {
			if (!rangeOn[r])
				continue;
			g.setColor(r != 0 && rangeColors[r] != null ? rangeColors[r] : getForeground());
			// labels of the front side follow the 3D wall
			int dx = rangeSides[r] == 0 ? ox : 0;
			int dy = rangeSides[r] == 0 ? oy : 0;
			double[] values = getLabelValues(r, graphRect, fm);
			for (int i = 0; i < values.length; i++) {
				String text = getRangeValueText(r, values[i]);
				int w = fm.stringWidth(text);
				int p = getPosition(r, values[i], graphRect);
				if (vertical) {
					int x = rangeSides[r] == 0 ? graphRect.x - dx - 3 - w : graphRect.x + graphRect.width + 3;
					g.drawString(text, x, p - dy + fm.getAscent() / 2 - 1);
				} else {
					int y = rangeSides[r] == 0 ? graphRect.y + graphRect.height - dy + fm.getAscent() + 2 : graphRect.y - 3;
					g.drawString(text, p - dx - w / 2, y);
				}
			}
		}
	}

	/** Draws the sample axis title and the range axis titles at the outer edges of the graph area. */
	private void drawAxisLabels(Graphics g, Rectangle graphRect) {
		boolean vertical = barAlignment == 1;
		Rectangle outer = getLegendBounds(getLegendLabels());
		g.setColor(getForeground());
		String label = getLabel("sampleAxisLabel");
		if (label != null) {
			Font font = getFont("sampleAxisLabelFont");
			g.setFont(font);
			int angle = vertical ? 0 : getLabelAngle("sampleAxisLabelAngle");
			Dimension d = getTextSize(label, font);
			Dimension rd = getRotatedSize(d, angle);
			if (vertical)
				drawText(g, label, graphRect.x + (graphRect.width - d.width) / 2,
						outer.y + outer.height - d.height + g.getFontMetrics().getAscent(), d, 0, 0);
			else
				drawLabelBlock(g, label, outer.x, graphRect.y + (graphRect.height - rd.height) / 2, d, rd, angle);
		}
		for (int r = 0; r < 2; r++) {
			label = getLabel(r == 0 ? "rangeAxisLabel" : "rangeAxisLabel_2");
			if (label == null || !rangeOn[r])
				continue;
			Font font = getFont("rangeAxisLabelFont");
			g.setFont(font);
			int angle = vertical ? getLabelAngle(r == 0 ? "rangeAxisLabelAngle" : "rangeAxisLabelAngle_2") : 0;
			Dimension d = getTextSize(label, font);
			Dimension rd = getRotatedSize(d, angle);
			if (vertical) {
				int x = rangeSides[r] == 0 ? outer.x : outer.x + outer.width - rd.width;
				drawLabelBlock(g, label, x, graphRect.y + (graphRect.height - rd.height) / 2, d, rd, angle);
			} else {
				int y = rangeSides[r] == 0 ? outer.y + outer.height - rd.height : outer.y;
				drawLabelBlock(g, label, graphRect.x + (graphRect.width - rd.width) / 2, y, d, rd, angle);
			}
		}
	}

	/** Draws a text block whose rotated bounds start at x, y. */
	private void drawLabelBlock(Graphics g, String text, int x, int y, Dimension size, Dimension rotated, int angle) {
		if (angle % 180 == 0)
			y += g.getFontMetrics().getAscent();
		drawText(g, text, x, y, size, 0, angle);
	}

	// ------------------------------------------------------------------ selection and events

	/**
	 * The chart-level hit test: a legend entry under the point. A legend of series gives a sample
	 * with that series and index -1 (the whole series), a legend of samples the sample of the
	 * first series. Null when nothing is hit.
	 */
	public ChartSample checkSelection(Point point) {
		if (!isLegendOn() || legendRects == null || point == null)
			return null;
		for (int i = 0; i < legendRects.length; i++) {
			if (legendRects[i] == null || !legendRects[i].contains(point))
				continue;
			if (getSeriesCount() > 1 || multiSeriesOn) {
				ChartSample sample = new ChartSample(i);
				sample.setIndex(-1);
				return sample;
			}
			return getSample(0, i);
		}
		return null;
	}

	/**
	 * A mouse press selects the sample under it (and deselects the others) and tells the item
	 * listeners, on every press, so a listener can recognise a double selection.
	 */
	protected void processEvent(AWTEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			MouseEvent me = (MouseEvent) e;
			ChartSample hit = checkSelection(new Point(me.getX(), me.getY()));
			for (int s = 0; s < samples.length; s++)
				for (int i = 0; i < samples[s].length; i++)
					samples[s][i].setSelected(false);
			if (hit != null) {
				ChartSample own = getSample(hit.getSeries(), hit.getIndex());
				if (own != null)
					own.setSelected(true);
			}
			changed();
			repaint();
			if (hit != null && itemListener != null)
				itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, hit, ItemEvent.SELECTED));
		}
		super.processEvent(e);
	}

	public synchronized void addItemListener(ItemListener listener) {
		itemListener = AWTEventMulticaster.add(itemListener, listener);
	}

	public synchronized void removeItemListener(ItemListener listener) {
		itemListener = AWTEventMulticaster.remove(itemListener, listener);
	}

	public Object[] getSelectedObjects() {
		Vector selected = new Vector();
		for (int s = 0; s < samples.length; s++)
			for (int i = 0; i < samples[s].length; i++)
				if (samples[s][i].isSelected())
					selected.addElement(samples[s][i]);
		if (selected.size() == 0)
			return null;
		Object[] result = new Object[selected.size()];
		selected.copyInto(result);
		return result;
	}
}
