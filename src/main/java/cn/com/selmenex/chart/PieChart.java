package cn.com.selmenex.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

/**
 * 一个图表组件的实现，显示一个或多个序列，当有一个以上的序列存在时每个样本显示为一个饼图。
 * <p/>
 * The following customizations may be applied to a pie chart:
 * <li>Make the pies appear 3d
 * <li>Display labels inside the slices of the pie or floating near the mouse cursor.
 * <li>Make a section of the pie "detached" (pulled out or away from the center of the
 * pie).
 * <li>Selection style for making selection more visible.
 * <li>Show seperators between sections of pie.
 *
 * @see Chart
 */
public class PieChart extends Chart
{

	/**
	 * Constant for the triangle selection style.
	 */
	public static final int SELECTION_STYLE_TRIANGLE = 0;
	/**
	 * Constant for the circle selection style.
	 */
	public static final int SELECTION_STYLE_CIRCLE = 1;
	/**
	 * Constant for the "detached" selection style.
	 */
	public static final int SELECTION_STYLE_DETACHED = 2;
	/**
	 * Constant for the floating label style.
	 */
	public static final int FLOATING = 0;
	/**
	 * Constant for the inside label style.
	 */
	public static final int INSIDE = 1;
	/**
	 * Constant for the outside label style.
	 */
	public static final int OUTSIDE = 2;
	private int angle;
	private double depth;
	private boolean seriesLabelsOn;
	private boolean sampleLabelsOn;
	private boolean percentLabelsOn;
	private boolean pieLabelsOn;
	private int percentDecimalCount;
	private int selectionStyle;
	private boolean sliceSeperatorOn;
	private Color sliceSeperatorColor;
	private double detachedDistance;
	/**
	 * Private hashtable containing the detached slices (keys are Double(series*1,000,000+sample))
	 */
	private Hashtable detachedSlices;
	private int percentLabelStyle;
	private int valueLabelStyle;
	private int seriesLabelStyle;
	private int sampleLabelStyle;
	/**
	 * Indices of the sample that is below the mouse cursor, or -1 if there is none.
	 */
	private int selectedSampleIndex;
	private int selectedSeriesIndex;
	private double[][] sliceAngles;
	private Rectangle[] sliceBounds;
	private Point[] labelPoints;
	private int[] radii;
	private static final int LABEL_FLOATING = 0;
	private static final int LABEL_INSIDE = 1;
	private static final int LABEL_OUTSIDE = 2;

	/**
	 * Constructs a new pie chart with 1 series and 1 sample.
	 */
	public PieChart()
	{

		this(1);
	}

	/**
	 * Constructs a new pie chart with 1 series.
	 *
	 * @param sampleCount the number of samples in the series.
	 */
	public PieChart(int sampleCount)
	{

		this(1, sampleCount);
	}

	/**
	 * Constructs a new pie chart.
	 *
	 * @param seriesCount the number of series.
	 * @param sampleCount the number of samples in each series.
	 */
	public PieChart(int seriesCount, int sampleCount)
	{

		super(seriesCount, sampleCount);

		chartType = "pie";
		sliceAngles = new double[seriesCount][sampleCount];

		detachedSlices = new Hashtable();

		// One pie when there is one series, otherwise one pie per sample. checkDataIntegrity must
		// size these arrays the same way.
		sliceBounds = new Rectangle[seriesCount == 1 ? 1 : sampleCount];
		labelPoints = new Point[sliceBounds.length];
		radii = new int[sliceBounds.length];
		for (int i = 0; i < sliceBounds.length; ++i)
		{
			sliceBounds[i] = new Rectangle();
			labelPoints[i] = new Point();
		}
	}

	/**
	 * Composes a single string from the appropriate label (series, sample,
	 * value, percent) components for the given series and sample index.
	 * @return the label.
	 */
	private String buildLabelText(int series, int sample, boolean seriesLabel, boolean sampleLabel, boolean valueLabel, boolean percentLabel)
	{

		int scount = getSeriesCount();
		int ncount = getSampleCount();

		// Out-of-range indexes give an empty label rather than an exception.
		if ((series < 0) || (series >= scount) || (sample < 0) || (sample >= ncount))
		{
			return "";
		}
		/* Load the label prefix.  Check for series specific prefix string first */
		String show = getLabel("valueLabelPrefix_" + series);
		if (show == null)
		{
			/* One not found, so load global prefix */
			show = getLabel("valueLabelPrefix");
		}

		/* Load the label postfix.  Check for series specific postfix string first */
		String append = getLabel("valueLabelPostfix_" + series);
		if (append == null)
		{
			/* One not found, so load global postfix */
			append = getLabel("valueLabelPostfix");
		}

		String samp = (sampleLabel) ? (getSampleLabel(sample)) : (null);
		String serie = (seriesLabel) ? (getSeriesLabel(series)) : (null);
		String value = (valueLabel) ? (formatNumber(getSampleValue(series, sample), getSampleDecimalCount(series))) : (null);

		if ((show != null) && (value != null))
		{
			value = show + value;
		}
		if ((append != null) && (value != null))
		{
			value = value + append;
		}

		String percent = (percentLabel) ? (formatNumber(getPercentValue(series, sample), getPercentDecimalCount()) + "%") : (null);

		StringBuffer sb = new StringBuffer();
		if (serie != null)
		{
			sb.append(serie);
			// A part ending in a newline is not followed by " : ", so a label can span lines. For
			// series "A", value "12" and percent "30%" the result is "A : 12 : 30%".
			if (!serie.endsWith("\n"))
			{
				if ((samp != null) || (value != null) || (percent != null))
				{
					sb.append(" : ");
				}
			}
		}
		if (samp != null)
		{
			sb.append(samp);
			if (!samp.endsWith("\n"))
			{
				if ((value != null) || (percent != null))
				{
					sb.append(" : ");
				}
			}
		}
		if (value != null)
		{
			sb.append(value);
			if (!value.endsWith("\n"))
			{
				if (percent != null)
				{
					sb.append(" : ");
				}
			}
		}
		if (percent != null)
		{
			sb.append(percent);
		}
		return (sb.toString());
	}

	/**
	 * Draws all labels whose style is not floating inside the pie slices.
	 */
	private void drawInsideLabels(Graphics g)
	{

		if (g == null)
		{
			return;
		}

		int scount = getSeriesCount();

		/* Check if any labels will be print this time around (for optimization) */
		boolean shouldPrintSome = false;
		shouldPrintSome |= (percentLabelsOn && (percentLabelStyle != FLOATING));
		shouldPrintSome |= (isValueLabelsOn() && (valueLabelStyle != FLOATING));
		shouldPrintSome |= (sampleLabelsOn && (sampleLabelStyle != FLOATING));
		shouldPrintSome |= (seriesLabelsOn && (scount > 1) && (seriesLabelStyle != FLOATING));

		if (!shouldPrintSome)
		{
			return;
		}

		Font font = getFont("insideLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();

		int ncount = getSampleCount();

		boolean percent = percentLabelsOn && (percentLabelStyle != FLOATING);
		boolean value = isValueLabelsOn() && (valueLabelStyle != FLOATING);
		// Series labels are used only with more than one series.
		boolean series = seriesLabelsOn && (scount > 1) && (seriesLabelStyle != FLOATING);
		boolean samp = sampleLabelsOn && (sampleLabelStyle != FLOATING);

		String tmpLabel = null;
		for (int j = 0; j < scount; ++j)
		{
			for (int i = 0; i < ncount; ++i)
			{
				tmpLabel = buildLabelText(j, i, series, samp, value, percent);
				drawInsideLabel(g, tmpLabel, j, i, font, fm);
			}
		}
	}

	/**
	 * Draws the pop-up (hot-spot) label values (both series and sample names
	 * and values).
	 */
	private void drawFloatingLabels(Graphics g, int series, int sample)
	{

		int scount = getSeriesCount();
		int ncount = getSampleCount();

		if (g == null)
		{
			return;
		}
		// sample may be -1. In that case, with floating-on-legend on, every sample of the series
		// gets a label.
		if ((series < 0) || (series >= scount) || (sample < -1) || (sample >= ncount))
		{
			return;
		}

		Font font = getFont("floatingLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();

		/* Check what values should be printed on the label */
		boolean dovalue = isValueLabelsOn() && (valueLabelStyle == FLOATING);
		boolean dopercent = percentLabelsOn && (percentLabelStyle == FLOATING);
		boolean dosample = sampleLabelsOn && (sampleLabelStyle == FLOATING);
		boolean doseries = seriesLabelsOn && (scount > 1) && (seriesLabelStyle == FLOATING);

		String tmpLabel = null;
		if (sample >= 0)
		{
			tmpLabel = buildLabelText(series, sample, doseries, dosample, dovalue, dopercent);
			drawFloatingLabel(g, tmpLabel, series, sample, font, fm);
		}
		else if (isFloatingOnLegendOn())
		{
			for (int i = 0; i < ncount; ++i)
			{
				tmpLabel = buildLabelText(series, i, doseries, dosample, dovalue, dopercent);
				drawFloatingLabel(g, tmpLabel, series, i, font, fm);
			}
		}
	}

	/**
	 * Draws a slice marker indicating a selected slice in the pie chart.
	 */
	private void drawMarker(Graphics g, Color color, double startAngle, double sweep, int width, int height, int centerX, int centerY, int style)
	{

		if (style == SELECTION_STYLE_CIRCLE)
		{
			// The arguments arrive negated, so this is the slice's middle angle in screen
			// direction (y down), in radians. The constant is pi / 180.
			double angle = (startAngle - sweep / 2.0) * 0.017453292519943295;

			// The ball sits at 40 percent of the width from the centre, which is 80 percent of the
			// radius. It is at least 3 pixels across.
			int justX = centerX + (int) Math.round(Math.cos(angle) * (width * 0.4));
			int justY = centerY + (int) Math.round(Math.sin(angle) * (height * 0.4));
			int ballWidth = Math.max(width / 16, 3);
			int ballHeight = Math.max(height / 16, 3);
			int ballWidth2 = ballWidth / 2;
			int ballHeight2 = ballHeight / 2;
			g.setColor(color.darker());
			g.fillOval(justX - ballWidth2, justY - ballHeight2, ballWidth, ballHeight);
			/*
			 * Draw pseudo-1.2 concave shape in pie slice marker.
			 */
			g.setColor(color.darker());
			g.drawArc(justX - ballWidth2, justY - ballHeight2, ballWidth, ballHeight, 45, 180);

			g.setColor(color.darker().darker());
			g.drawArc(justX - ballWidth2 + 1, justY - ballHeight2 + 1, ballWidth - 2, ballHeight - 2, 45, 180);

			g.setColor(color);
			g.drawArc(justX - ballWidth2 + 1, justY - ballHeight2 + 1, ballWidth - 2, ballHeight - 2, 45, -180);

			g.setColor(color.brighter());
			g.drawArc(justX - ballWidth2, justY - ballHeight2, ballWidth, ballHeight, 45, -180);
		}
		else if (style == SELECTION_STYLE_TRIANGLE)
		{
			double angle = (startAngle - sweep / 2.0) * 0.017453292519943295;

			/* Make selection marker as a small slice of the pie (similar size as inside label without background) */
			int triWidth = (int) Math.round(width * 0.70);
			int triHeight = (int) Math.round(height * 0.70);
			// The marker is a darker copy of the slice at 70 percent size, shifted 10 percent of
			// the width along the middle angle so it stays inside the slice.
			int justX = centerX + (int) Math.round(Math.cos(angle) * (width * 0.10));
			int justY = centerY + (int) Math.round(Math.sin(angle) * (height * 0.10));

			int triX = justX - (int) Math.round((double) triWidth / 2.0);
			int triY = justY - (int) Math.round((double) triHeight / 2.0);
			g.setColor(color.darker());
			g.fillArc(triX, triY, triWidth + 1, triHeight + 1, -(int) Math.round(startAngle), (int) Math.round(sweep));
		}
	}

	/**
	 * Paints the given pie slice.
	 */
	private void drawSlice(Graphics g, Color color, double angle, double sweepAngle, int width, int height, int centerX, int centerY, boolean drawMarker, double detach, int paintMode)
	{

		// A detached slice is moved along its middle angle by half the pie size times detach. A
		// slice that fills the whole pie is never moved.
		if ((detach > 0) && (sweepAngle < 360.0))
		{
			double detachAngle = (-angle + sweepAngle / 2.0) * 0.017453292519943295;
			centerX = centerX + (int) Math.round(Math.cos(detachAngle) * (width * (detach / 2.0)));
			centerY = centerY + (int) Math.round(Math.sin(detachAngle) * (height * (detach / 2.0)));
		}

		// paintMode 0 paints only the top face, 1 only the side wall, and 2 both.
		if ((paintMode == 1) || (paintMode == 2))
		{
			double start = angle * 0.017453292519943295;
			double end = (angle - sweepAngle) * 0.017453292519943295;
			int widthDepth = (int) Math.round(width * depth * ((double) this.angle / 90.0));
			int left = width / 2;
			int top = height / 2;

			/* Roughly one step per pixel of the arc length */
			double iterations = Math.abs(start - end) / (2.0 * Math.PI) * (Math.PI * Math.max(width, height));
			// iterations is roughly the arc length in pixels. A 90 degree slice of a 200 pixel pie
			// gives 0.25 * pi * 200, about 157 lines. A zero sweep gives 0 / 0, which is NaN, so
			// the step > 0 test fails and no wall is drawn.
			double step = Math.abs(start - end) / iterations;

			if (step > 0)
			{
				double lastAngle = 0;
				double i = start;
				g.setColor(color.darker().darker());
				while (i >= end)
				{
					i -= step;
					int ltop = (int) Math.round(Math.cos(i) * left);
					int ltop2 = (int) Math.round(Math.sin(i) * top);
					if (ltop2 < 0)
					{
						g.drawLine(centerX + ltop, centerY - ltop2, centerX + ltop, centerY - ltop2 + widthDepth + 1);
					}
					else
					{
						g.drawLine(centerX + ltop, centerY - ltop2 + 1, centerX + ltop, centerY - ltop2 + widthDepth + 2);
					}
					lastAngle = i;
				}
			}
		}

		if ((paintMode == 0) || (paintMode == 2))
		{
			int cx = centerX - width / 2;
			int cy = centerY - height / 2;
			g.setColor(color);
			// Slice angles run clockwise while fillArc measures counter-clockwise, hence the
			// negated sweep.
			g.fillArc(cx, cy, width + 1, height + 1, (int) Math.round(angle), (int) Math.round(-sweepAngle));
			/*
			 * Draw a darker border on the slice.
			 */
			g.setColor(color.darker());
			g.drawArc(cx, cy, width, height, (int) Math.round(angle), (int) Math.round(-sweepAngle));
		}

		if (drawMarker)
		{
			drawMarker(g, color, (int) Math.round(-angle), (int) Math.round(-sweepAngle), width, height, centerX, centerY, selectionStyle);
		}
	}

	/**
	 * Draws one pie.
	 */
	private void drawPie(Graphics g, Rectangle bounds, double[] values, int series)
	{

		if ((bounds == null) || (bounds.width <= 0) || (bounds.height <= 0))
		{
			return;
		}

		/*
		 * Compute the size and center of the pie.
		 */
		int totalDepth = Math.min(bounds.width, bounds.height);
		int width = totalDepth;
		int height = width;
		int centerX = bounds.x + bounds.width / 2;
		int centerY = bounds.y + bounds.height / 2;
		Font font = getFont("pieLabelFont");
		if (font != null)
		{
			g.setFont(font);
		}
		else
		{
			g.setFont(getFont());
		}
		FontMetrics fm = g.getFontMetrics();

		boolean is3D = is3DModeOn();

		if (is3D)
		{
			// one is the flattened pie height and two the wall height. With totalDepth 200, angle
			// 20 and depth 0.4: one = 200 - 44 = 156, and two = round(17.8) = 18.
			int one = width - (int) Math.round(totalDepth * ((double) angle / 90.0));
			int two = (int) Math.round(totalDepth * depth * ((double) angle / 90.0));
			int three = one + two;
			int uy = centerY - two / 2;
			double delta = (double) bounds.width / (double) totalDepth;
			int deltaTotalDepth = (int) Math.round(totalDepth * delta);
			int deltaOne = (int) Math.round(one * delta);
			int deltaTwo = (int) Math.round(deltaTotalDepth * depth * ((double) angle / 90.0));
			int deltaThree = deltaOne + deltaTwo;
			centerY = bounds.y + bounds.height / 2 - deltaTwo / 2;
			if (centerY - deltaOne / 2 < bounds.y)
			{
				// If pie and wall do not fit vertically, the available height is split between
				// them in the ratio one / (one + two).
				deltaOne = (int) Math.round(bounds.height * ((double) deltaOne / (double) deltaThree));
				deltaTwo = bounds.height - deltaOne;
				deltaTotalDepth = (int) Math.round(deltaOne * ((double) totalDepth / (double) one));
				// Scaled down to fit the height, so recenter the pie
				centerY = bounds.y + bounds.height / 2 - deltaTwo / 2;
			}
			totalDepth = deltaTotalDepth;
			height = deltaOne;
		}

		if (pieLabelsOn)
		{
			/*
			 * When pieLabelsOn, the height of available pie is reduced.
			 */
			Font smallFont = getFont("pieLabelFont");
			Dimension dim = measureLabel(getSampleLabel(series), smallFont);
			if (is3D)
			{
				/*
				 * Check if descender of label will go out of bounds of the
				 * available draw area.  Move pie (centerY) up if necessary.
				 */
				int three = (int) Math.round(totalDepth * depth * ((double) angle / 90.0));
				// In 3D the label sits below the wall. If it would pass the bottom of the bounds,
				// the pie loses the overflow in height and moves up by half of it.
				int labelBottom = centerY + height / 2 + dim.height - fm.getDescent() + 2 + three;
				if (labelBottom > (bounds.y + bounds.height))
				{
					int offset = labelBottom - (bounds.y + bounds.height);
					height -= offset;
					centerY -= offset / 2;
				}
			}
			else
			{
				// In 2D the label height comes off the pie, and the pie moves up by half of it so
				// the label fits underneath.
				height = height - dim.height;
				totalDepth = height;
				centerY = centerY - dim.height / 2;
			}
		}

		/*
		 * Store the center and size of this pie.
		 */
		labelPoints[series].x = centerX;
		// labelPoints and radii are indexed by pie and read later by the label and hit-test code.
		// radii keeps the pie width, not half of it.
		labelPoints[series].y = centerY;
		radii[series] = totalDepth;

		double total = 0.0;
		for (int i = 0; i < values.length; ++i)
		{
			if (values[i] > 0.0)
			{
				total += values[i];
			}
		}

		// Slices start at 90 degrees (the top) and run clockwise by subtracting their share of
		// 360, so the last slice always ends at -270. For values 1, 1 and 2 the total is 4 and the
		// start angles are 90, 0 and -90; the last slice spans -90 to -270.
		double ang = 90.0;
		int scount = getSeriesCount();
		for (int i = 0; i < values.length; ++i)
		{
			double sample = (values[i] / total) * 360.0;
			if (scount == 1)
			{
				sliceAngles[0][i] = ang;
			}
			else
			{
				// With several series each pie is one sample, so 'series' here is the pie index
				// and i is the series. The angles are stored as sliceAngles[series][pie], and
				// every reader of sliceAngles assumes that layout.
				sliceAngles[i][series] = ang;
			}
			ang -= sample;
		}

		if (is3D)
		{
			int cy = centerY;
			// The bottom face is the same pie shifted down by the wall height and drawn darker. It
			// is drawn before the walls and the top face so they paint over it.
			centerY += (int) Math.round(totalDepth * depth * ((double) angle / 90.0));
			/*
			 * Draw the bottom face of the pie, shifted down by the depth.
			 */
			for (int i = 0; i < values.length; ++i)
			{
				double a1;
				double a2;
				double a3 = -270.0;
				if (scount == 1)
				{
					// The last slice ends at -270, 360 degrees past the start at 90.
					a1 = ((i < sliceAngles[0].length - 1) ? (sliceAngles[0][i + 1]) : (a3));
					a2 = sliceAngles[0][i];
				}
				else
				{
					a1 = ((i < sliceAngles.length - 1) ? (sliceAngles[i + 1][series]) : (a3));
					a2 = sliceAngles[i][series];
				}
				// A slice whose start and end are equal has zero size and is skipped.
				boolean back = (a2 != a1);
				if (back)
				{
					boolean selected;
					if (scount == 1)
					{
						selected = isSelected(0, i);
					}
					else
					{
						selected = isSelected(i, series);
					}
					double distance;
					// A selected slice under the detached style uses detachedDistance; otherwise
					// it uses its own detached distance, which is 0 if none was set.
					if (selected && (selectionStyle == SELECTION_STYLE_DETACHED))
					{
						distance = detachedDistance;
					}
					else
					{
						if (scount == 1)
						{
							distance = getDetachedSlice(0, i);
						}
						else
						{
							distance = getDetachedSlice(i, series);
						}
					}
					drawSlice(g, getSampleColor(i).darker(), a2, a2 - a1, totalDepth, height, centerX, centerY, false, distance, 0);
				}
			}
			centerY = cy;
		}

		if (is3D)
		{
			/*
			 * Draw the sides of the slices at the back of the pie, going
			 * backwards from the last slice.
			 */
			double a2;
			double a3 = -270.0;
			double a1 = a3;
			// Back walls: walks from the last slice toward the first while the previous slice
			// started below -90. Only the slices on the -90 to -270 side get their wall here, the
			// last slice first, and the loop stops after the slice that crosses -90.
			for (int i = values.length - 1; ((a1 < -90.0) && (i >= 0)); --i, a1 = a2)
			{
				if (scount == 1)
				{
					a2 = sliceAngles[0][i];
				}
				else
				{
					a2 = sliceAngles[i][series];
				}

				boolean selected;
				if (scount == 1)
				{
					selected = isSelected(0, i);
				}
				else
				{
					selected = isSelected(i, series);
				}
				double distance;
				if (selected && (selectionStyle == SELECTION_STYLE_DETACHED))
				{
					distance = detachedDistance;
				}
				else
				{
					if (scount == 1)
					{
						distance = getDetachedSlice(0, i);
					}
					else
					{
						distance = getDetachedSlice(i, series);
					}
				}
				drawSlice(g, getSampleColor(i), a2, a2 - a1, totalDepth, height, centerX, centerY, selected, distance, 1);
			}

			/*
			 * Draw the sides of the slices at the front of the pie.
			 */
			for (int i = 0; i < values.length; ++i)
			{
				double a4 = -270.0;
				double a5;
				if (scount == 1)
				{
					if (i < sliceAngles[0].length - 1)
					{
						a4 = sliceAngles[0][i + 1];
					}
					a5 = sliceAngles[0][i];
				}
				else
				{
					if (i < sliceAngles.length - 1)
					{
						a4 = sliceAngles[i + 1][series];
					}
					a5 = sliceAngles[i][series];
				}
				// Front walls: every slice starting at or above -90, in order. The top face is
				// painted afterwards and covers the upper ends of all wall lines.
				if (a5 >= -90.0)
				{
					boolean selected;
					if (scount == 1)
					{
						selected = isSelected(0, i);
					}
					else
					{
						selected = isSelected(i, series);
					}
					double distance;
					if (selected && (selectionStyle == SELECTION_STYLE_DETACHED))
					{
						distance = detachedDistance;
					}
					else
					{
						if (scount == 1)
						{
							distance = getDetachedSlice(0, i);
						}
						else
						{
							distance = getDetachedSlice(i, series);
						}
					}
					drawSlice(g, getSampleColor(i), a5, a5 - a4, totalDepth, height, centerX, centerY, selected, distance, 1);
				}
			}
		}

		/*
		 * Draw the top face of the pie.
		 */
		for (int i = 0; i < values.length; ++i)
		{
			double a2;
			double a3 = -270.0;
			double a1 = a3;
			if (scount == 1)
			{
				a1 = ((i < sliceAngles[0].length - 1) ? (sliceAngles[0][i + 1]) : (a3));
				a2 = sliceAngles[0][i];
			}
			else
			{
				a1 = ((i < sliceAngles.length - 1) ? (sliceAngles[i + 1][series]) : (a3));
				a2 = sliceAngles[i][series];
			}
			boolean visible = (a2 != a1);
			if (visible)
			{
				boolean selected;
				if (scount == 1)
				{
					selected = isSelected(0, i);
				}
				else
				{
					selected = isSelected(i, series);
				}
				double distance;
				if (selected && (selectionStyle == SELECTION_STYLE_DETACHED))
				{
					distance = detachedDistance;
				}
				else
				{
					if (scount == 1)
					{
						distance = getDetachedSlice(0, i);
					}
					else
					{
						distance = getDetachedSlice(i, series);
					}
				}
				drawSlice(g, getSampleColor(i), a2, a2 - a1, totalDepth, height, centerX, centerY, selected, distance, 0);
			}
		}

		/*
		 * Draw the slice seperators if enabled.
		 */
		if (sliceSeperatorOn)
		{
			double a1;
			for (int i = 0; i < values.length; ++i)
			{
				a1 = 0.0;
				if (scount == 1)
				{
					a1 = sliceAngles[0][i];
				}
				else
				{
					a1 = sliceAngles[i][series];
				}
				double cosDegree = -a1 * 0.017453292519943295;
				int justX = centerX + (int) Math.round(Math.cos(cosDegree) * (totalDepth * 0.5));
				int justY = centerY + (int) Math.round(Math.sin(cosDegree) * (height * 0.5));

				if (sliceSeperatorColor != null)
				{
					g.setColor(sliceSeperatorColor);
				}
				else
				{
					g.setColor(getSampleColor(i).darker());
				}
				g.drawLine(centerX, centerY, justX, justY);
			}
		}

		/*
		 * Draw the label below the pie if enabled.
		 */
		if (pieLabelsOn)
		{
			// With several series each pie is one sample, so it is named by the sample label; a
			// single pie uses the series label.
			String label = (scount != 1) ? (getSampleLabel(series)) : (getSeriesLabel(series));
			Font smallFont = getFont("pieLabelFont");
			if ((label != null) && (label.trim().length() > 0))
			{
				Dimension dim = measureLabel(label, smallFont);
				int labelX = centerX - dim.width / 2;
				// The baseline goes 2 pixels under the pie and, in 3D, also below the wall.
				int labelY = centerY + height / 2 + fm.getHeight() - fm.getDescent() + 2;
				if (is3D)
				{
					labelY += (int) Math.round(totalDepth * depth * ((double) angle / 90.0));
				}
				Color color = getSampleLabelColor(series);
				if (color == null)
				{
					color = getForeground();
				}
				g.setColor(color);
				drawText(g, label, labelX, labelY, dim, 0, 0);
			}
		}
	}

	/**
	 * Draws the popup label.
	 */
	private void drawFloatingLabel(Graphics g, String value, int series, int sample, Font font, FontMetrics fm)
	{

		int scount = getSeriesCount();

		Point p = labelPoints[scount <= 1 ? (0) : (sample)];
		if (p == null)
		{
			return;
		}

		double a1 = 0.0;
		if (scount == 1)
		{
			if (sample < sliceAngles[0].length - 1)
			{
				a1 = -((sliceAngles[0][sample] + sliceAngles[0][sample + 1]) / 2.0);
			}
			else
			{
				// For the last slice, the middle lies halfway between its start and -270.
				a1 = -((sliceAngles[0][sample] - 270.0) / 2.0);
			}
		}
		else
		{
			if (series < sliceAngles.length - 1)
			{
				a1 = -((sliceAngles[series][sample] + sliceAngles[series + 1][sample]) / 2.0);
			}
			else
			{
				a1 = -((sliceAngles[series][sample] - 270.0) / 2.0);
			}
		}
		double anglePerPixel = 1.0;
		int width = radii[scount != 1 ? (sample) : (0)];
		if (is3DModeOn())
		{
			anglePerPixel = (double) (width - (int) Math.round(width * ((double) angle / 90.0))) / (double) width;
		}

		double cosine = a1 * 0.017453292519943295;
		// The label sits 30 percent of the pie width out from the centre, along the slice's middle
		// angle, and is squashed vertically by the same 3D ratio as the pie.
		int justX = p.x + (int) Math.round(Math.cos(cosine) * (double) width * 0.3);
		int justY = p.y + (int) Math.round(Math.sin(cosine) * width * 0.3 * anglePerPixel);

		Dimension dim = measureLabel(value, font);
		int justX2 = justX - dim.width / 2;
		int justY2 = justY - (dim.height / 2 - fm.getAscent());

		Dimension size = getSize();
		// Keeps the label at least 3 pixels inside the component horizontally and its text within
		// the visible height.
		justX2 = Math.min(Math.max(justX2, 3), size.width - dim.width - 3);
		justY2 = Math.min(Math.max(justY2, fm.getAscent()), size.height - dim.height + fm.getAscent() - 1);
		int h = fm.getHeight();
		int down = fm.getDescent();
		/*
		 * Light yellow background with a border in the slice color.
		 */
		g.setColor(new Color(255, 255, 231));
		g.fillRect(justX2 - 2, justY2 - h + down * 2 - 3, dim.width + 5, dim.height + 2);
		g.setColor(getSampleColor((getSeriesCount() != 1) ? series : sample).darker());
		g.drawRect(justX2 - 3, justY2 - h + down * 2 - 4, dim.width + 5, dim.height + 3);
		g.setColor(Color.black);
		drawText(g, value, justX2, justY2, dim, 0, 0);
	}

	/**
	 * Draws this chart.
	 */
	void drawChart(Graphics graphics, boolean doubleBuffer)
	{

		Rectangle graphBounds = getGraphBounds();

		/*
		 * Calculate the overlay charts, using graphBounds for both areas.
		 */
		for (int i = 0; i < overlayCharts.size(); ++i)
		{
			Chart chart = (Chart) overlayCharts.elementAt(i);
			if (chart != null)
			{
				// Overlays get graphBounds as both the draw area and the graph bounds, as the pie
				// itself does in renderData.
				chart.calculateChartData(graphBounds, graphBounds);
			}
		}

		Dimension dim = getSize();
		if (doubleBuffer && offscreenImage == null)
		{
			// At least 1 by 1, so a component that has no size yet still gets an image.
			offscreenImage = createImage(Math.max(1, dim.width), Math.max(1, dim.height));
			needsRepaint = true;
		}

		// The pies are redrawn only when unbuffered, when needsRepaint is set, or when there is no
		// buffer. Otherwise the cached image is reused.
		if (!doubleBuffer || needsRepaint || offscreenImage == null)
		{
			if (bufferedPaint || doubleBuffer)
			{
				if (bufferedPaint || doubleBuffer)
				{
					if (!bufferedPaint && offscreenImage != null)
					{
						paintGraphics = offscreenImage.getGraphics();
					}
					paintGraphics.setColor(getBackground());
					paintGraphics.fillRect(0, 0, dim.width, dim.height);
				}
			}
			else
			{
				paintGraphics = graphics;
			}

			/*
			 * Redraw the background and the pies inside graphBounds.
			 */
			clearBackground(paintGraphics, dim);
			renderData(paintGraphics, graphBounds, graphBounds);

			/*
			 * Render all overlay charts.
			 */
			for (int i = 0; i < overlayCharts.size(); ++i)
			{
				Chart chart = (Chart) overlayCharts.elementAt(i);
				if (chart != null)
				{
					chart.renderData(paintGraphics, graphBounds, graphBounds);
				}
			}

			if (isLegendOn())
			{
				this.drawLegend(paintGraphics, graphBounds, getLegendLabels());
			}

			if (!bufferedPaint && (paintGraphics != graphics))
			{
				paintGraphics.dispose();
			}
			needsRepaint = false;
		}

		/*
		 * Draw the offscreen buffer on top of the graph.
		 */
		if ((bufferedPaint || doubleBuffer) && offscreenImage != null)
		{
			graphics.drawImage(offscreenImage, 0, 0, this);
		}

		// Floating labels are painted on the live graphics after the buffer is copied. They never
		// enter the offscreen image, so the next copy removes them without a full redraw.
		if ((sampleLabelsOn && (sampleLabelStyle == FLOATING)) || (seriesLabelsOn && (seriesLabelStyle == FLOATING)) || (isValueLabelsOn() && (valueLabelStyle == FLOATING)) || (percentLabelsOn && (percentLabelStyle == FLOATING)))
		{
			drawFloatingLabels(graphics, selectedSeriesIndex, selectedSampleIndex);
		}
	}

	/**
	 * Calculates how to layout several pie charts.
	 *
	 * @param initialBounds the area to draw in.
	 * @param count         the number of pies.
	 */
	private void layoutPies(Rectangle initialBounds, int count)
	{

		/*
		 * Calculate optimal rows and columns to fit pies in window.
		 */
		int optimalMin = 0;
		// optimalRows ends up as the number of columns (i divides the width) and optimalCols as
		// the number of rows; the loops below use them that way. For 3 pies in 300 by 100, 3
		// across gives cells of min(100, 100) = 100, which beats 2 by 2 with min(150, 50) = 50.
		int optimalRows = count;
		int optimalCols = 1;
		for (int i = 1; i <= count; ++i)
		{
			for (int j = 1; j <= count; ++j)
			{
				if ((i * j) >= count)
				{
					int minterms = Math.min((initialBounds.width / i), (initialBounds.height / j));
					if (minterms > optimalMin)
					{
						optimalMin = minterms;
						optimalRows = i;
						optimalCols = j;
					}
				}
			}
		}

		/*
		 * Now calculate the bounding area of each pie.
		 */
		int sliceIndex = 0;
		for (int row = 0; row < optimalCols; ++row)
		{
			for (int col = 0; col < optimalRows; ++col)
			{
				if (sliceIndex < count)
				{
					Rectangle r = sliceBounds[sliceIndex];
					r.width = (initialBounds.width / optimalRows);
					r.height = (initialBounds.height / optimalCols);
					r.x = initialBounds.x + r.width * col;
					r.y = initialBounds.y + r.height * row;
					/* Leave a 5 pixel margin around each pie */
					r.width -= 10;
					r.height -= 10;
					r.x += 5;
					r.y += 5;
					sliceIndex++;
				}
			}
		}

	}

	/**
	 * Draws a single label inside its pie slice.
	 */
	private void drawInsideLabel(Graphics g, String labelStr, int series, int sample, Font font, FontMetrics fm)
	{

		int scount = getSeriesCount();

		Point p = labelPoints[scount <= 1 ? (0) : (sample)];
		if (p == null)
		{
			return;
		}

		double a1 = 0.0;
		double a2 = -270.0;
		double a3 = a2;
		if (scount == 1)
		{
			a2 = ((sample < sliceAngles[0].length - 1) ? (sliceAngles[0][sample + 1]) : (a3));
			a1 = sliceAngles[0][sample];
		}
		else
		{
			a2 = ((series < sliceAngles.length - 1) ? (sliceAngles[series + 1][sample]) : (a3));
			a1 = sliceAngles[series][sample];
		}
		double newA1 = -((a1 + a2) / 2.0);
		double anglePerPixel = 1.0;
		int width = radii[scount != 1 ? (sample) : (0)];
		double detachFactor = 0;
		double detach = getDetachedSlice(series, sample);
		if (isSelected(series, sample) && (selectionStyle == SELECTION_STYLE_DETACHED))
		{
			detach = detachedDistance;
		}
		// Only a slice smaller than the whole pie is detached, as in drawSlice.
		if (((a1 - a2) < 360) && (detach > 0))
		{
			detachFactor = (width * detach / 2.0);
		}
		if (is3DModeOn())
		{
			anglePerPixel = (double) (width - (int) Math.round(width * ((double) angle / 90.0))) / (double) width;
		}

		double cosine = newA1 * 0.017453292519943295;
		// Inside labels sit at 35 percent of the width, plus the detach offset when the slice is
		// pulled out as the selection.
		int justX = p.x + (int) Math.round(Math.cos(cosine) * (double) width * 0.35 + Math.cos(cosine) * detachFactor);
		int justY = p.y + (int) Math.round((Math.sin(cosine) * (double) width * 0.35 + Math.sin(cosine) * detachFactor) * anglePerPixel);

		Dimension dim = measureLabel(labelStr, font);
		int justX2 = justX - dim.width / 2;
		int justY2 = justY - (dim.height / 2 - fm.getAscent());

		Color sampColor = getSampleColor(scount != 1 ? (series) : (sample));
		// Average of the three channels, 0 to 255. For (200, 50, 50) it is 100, which gives white
		// text.
		int brightness = (sampColor.getRed() + sampColor.getGreen() + sampColor.getBlue()) / 3;
		/*
		 * Dark text on bright slices, white text on dark slices.
		 */
		if (brightness > 110)
		{
			g.setColor(Color.black);
		}
		else
		{
			g.setColor(Color.white);
		}
		drawText(g, labelStr, justX2, justY2, dim, 0, 0);
	}

	/**
	 * Paints the pie charts.
	 */
	private void drawPies(Graphics g, Rectangle bounds)
	{

		int scount = getSeriesCount();

		if (scount == 1)
		{
			// With one series the whole area is the single pie's cell, and checkSelection
			// hit-tests against it.
			sliceBounds[0] = bounds;
			drawPie(g, bounds, getSampleValues(0), 0);
		}
		else
		{
			int ncount = getSampleCount();
			layoutPies(bounds, ncount);
			for (int i = 0; i < ncount; ++i)
			{
				// One value per series forms the pie for sample i.
				double[] values = new double[scount];
				for (int j = 0; j < scount; ++j)
				{
					values[j] = getSampleValue(j, i);
				}
				drawPie(g, sliceBounds[i], values, i);
			}
		}
	}

	/**
	 * Nothing to calculate for pie charts.
	 */
	protected void calculateChartData(Rectangle drawArea, Rectangle graphBounds)
	{
	}

	/**
	 * Checks the data and reallocates the buffers used for drawing the pies.
	 */
	protected void checkDataIntegrity()
	{

		super.checkDataIntegrity();

		int scount = getSeriesCount();
		int ncount = getSampleCount();
		// Sized as in the constructor: one pie for a single series, otherwise one pie per sample.
		// Detached slices are kept.
		sliceAngles = new double[scount][ncount];

		sliceBounds = new Rectangle[scount == 1 ? 1 : ncount];
		labelPoints = new Point[sliceBounds.length];
		radii = new int[sliceBounds.length];
		for (int i = 0; i < sliceBounds.length; ++i)
		{
			sliceBounds[i] = new Rectangle();
			labelPoints[i] = new Point();
		}
	}

	/**
	 * Returns the sample (if any) that intersects the given point within the default
	 * position of the pie chart. Instead of processing their location relative to the
	 * graph bounds, they are processed relative to the center of the respective pie.
	 * For savings, the angle of the mouse cursor relative to the center of the pie
	 * is simply calculated and compared against the end-angles between slices.
	 */
	public ChartSample checkSelection(Point point)
	{

		// A sample found by the superclass takes precedence over the pie hit-test.
		ChartSample sample = super.checkSelection(point);
		if (sample != null)
		{
			return (sample);
		}
		else
		{
			int pier = -1;
			Rectangle area = null;
			for (int i = 0; i < sliceBounds.length; ++i)
			{
				// The first cell containing the point decides which pie is tested.
				Rectangle r = sliceBounds[i];
				if (r != null)
				{
					if (r.contains(point))
					{
						pier = i;
						break;
					}
				}
			}
			if (pier >= 0)
			{
				/*
				 * Check to see if we are in the pie.  All values are scaled
				 * in relation to the width of the pie from the center.
				 */
				point.x -= labelPoints[pier].x;
				// The point is changed in place, so the caller's Point ends up relative to the pie
				// centre. processEvent passes a Point it created itself.
				point.y -= labelPoints[pier].y;

				if (is3DModeOn())
				{
					int width = radii[pier];
					double anglePerPixel = (double) width / (double) (width - (int) Math.round(width * ((double) angle / 90.0)));
					// 3D pies are squashed vertically, so y is stretched back by width / (width -
					// width * angle / 90) before comparing against a circle. With width 200 and
					// angle 20 that is 200 / 156, about 1.28.
					point.y = (int) Math.round(point.y * anglePerPixel);
				}

				/*
				 *  Angle in degrees, counter-clockwise from the right edge of the pie.
				 */
				double trueAngle = -(Math.atan2(point.y, point.x) * 57.2957795130823209);

				/*
				 * Cap the returned angle between -270 and 90.  This keeps
				 * the value in the same uninterrupted register for comparison purposes.
				 */
				if ((trueAngle > 90.0) && (trueAngle <= 180.0))
				{
					// Negating atan2 turns screen coordinates (y grows downward) into
					// counter-clockwise degrees in (-180, 180]. Only (90, 180] is moved down, so
					// every angle lands in (-270, 90], the span the slice angles cover. A point
					// straight above the centre gives 90; one straight to the left gives 180,
					// which becomes -180.
					trueAngle = -360.0 + trueAngle;
				}

				int scount = getSeriesCount();
				double cellAngle = 0;
				double a1 = 0;
				double a2 = 0;
				if (scount == 1)
				{
					int ncount = getSampleCount();
					for (int j = 0; j < ncount; ++j)
					{
						if (j < ncount - 1)
						{
							a1 = Math.min(sliceAngles[0][j], sliceAngles[0][j + 1]);
							a2 = Math.max(sliceAngles[0][j], sliceAngles[0][j + 1]);
						}
						else
						{
							a1 = Math.min(sliceAngles[0][j], -270.0);
							a2 = Math.max(sliceAngles[0][j], -270.0);
						}
						// Each slice owns the half-open range [lower angle, upper angle), and the
						// last slice closes at -270.
						if ((trueAngle < a1) || (trueAngle >= a2))
						{
							continue;
						}
						sample = getSample(0, j);
						cellAngle = (a1 + a2) / 2.0;
						break;
					}
				}
				else
				{
					for (int j = 0; j < scount; ++j)
					{
						if (j < scount - 1)
						{
							a1 = Math.min(sliceAngles[j][pier], sliceAngles[j + 1][pier]);
							a2 = Math.max(sliceAngles[j][pier], sliceAngles[j + 1][pier]);
						}
						else
						{
							a1 = Math.min(sliceAngles[j][pier], -270.0);
							a2 = Math.max(sliceAngles[j][pier], -270.0);
						}
						if ((trueAngle < a1) || (trueAngle >= a2))
						{
							continue;
						}
						sample = getSample(j, pier);
						cellAngle = (a1 + a2) / 2.0;
						break;
					}
				}
				/*
				 * Now see how far out from the center point the cursor is.
				 * Cannot just check for angle (true in square), but radius
				 * also in circle.
				 * Pythagorus: hyp^2 = a^2 + b^2
				 * hyp should be less than or equal to radius of circle.
				 */

				/*
				 * Also, must compensate distance of point for detach factor.
				 */
				if ((sample != null) && sample.isSelected() && (selectionStyle == SELECTION_STYLE_DETACHED))
				{
					double a1Cosine = cellAngle * 0.017453292519943295;
					// Moves the point back by the offset drawSlice gives a detached slice: half
					// the pie width times detachedDistance, along the slice's middle angle. The y
					// term is added because screen y grows downward. If the shifted point falls
					// outside the slice's angles, nothing is hit.
					point.x -= Math.cos(a1Cosine) * (double) radii[pier] * 0.5 * detachedDistance;
					point.y += Math.sin(a1Cosine) * (double) radii[pier] * 0.5 * detachedDistance;
					double trueAngle2 = -(Math.atan2(point.y, point.x) * 57.2957795130823209);
					if ((trueAngle2 > 90.0) && (trueAngle2 <= 180.0))
					{
						trueAngle2 = -360.0 + trueAngle2;
					}
					if ((trueAngle2 < a1) || (trueAngle2 >= a2))
					{
						return (null);
					}
				}
				double dist = Math.sqrt(point.x * point.x + point.y * point.y);
				// radii holds the full pie width, so half of it is the radius. A point beyond it
				// is outside the pie even when its angle matches a slice.
				if (dist > radii[pier] / 2)
				{
					return (null);
				}
			}
			return (sample);
		}
	}

	/**
	 * Returns the angle used to make the pie look three-dimensional.
	 */
	public int getAngle()
	{

		return (angle);
	}

	/**
	 * Returns the depth of the pie for three-dimensional pies.
	 */
	public float getDepth()
	{

		return ((float) depth);
	}

	/**
	 * Returns the distance (as a fraction of the pie size) that a selected slice
	 * is pulled away from the center when the selection style is
	 * <code>SELECTION_STYLE_DETACHED</code>.
	 */
	public double getDetachedDistance()
	{

		return (detachedDistance);
	}

	/**
	 * Returns the distance that a given slice is detached from the center of the
	 * pie.
	 */
	public double getDetachedSlice(int splitScreenIndex, int sliceIndex)
	{

		// The key is series * 1,000,000 + slice as a Double, so series 2, slice 5 gives 2000005.0.
		Double key = new Double(splitScreenIndex * 1000000 + sliceIndex);
		Double value = (Double) detachedSlices.get(key);
		if (value != null)
		{
			return (value.doubleValue());
		}
		else
		{
			return (0);
		}
	}

	/**
	 * Returns the graph bounds for this chart.
	 */
	public Rectangle getGraphBounds()
	{

		// Cached bounds are reused until needsRepaint is set.
		if (!needsRepaint && cachedGraphBounds != null)
		{
			return cachedGraphBounds;
		}
		Rectangle rect = super.calculateGraphBounds(getLegendLabels());
		Insets gi = getGraphInsets();
		if (gi != null)
		{
			Dimension dim = getSize();
			// -1 keeps the computed edge. top and left move their edge but keep the opposite one;
			// bottom and right are measured from the component size.
			if (gi.top != -1)
			{
				int bottom = rect.y + rect.height;
				rect.y = gi.top;
				rect.height = bottom - rect.y;
			}
			if (gi.left != -1)
			{
				int right = rect.x + rect.width;
				rect.x = gi.left;
				rect.width = right - rect.x;
			}
			if (gi.bottom != -1)
			{
				rect.height = dim.height - gi.bottom - rect.y;
			}
			if (gi.right != -1)
			{
				rect.width = dim.width - gi.right - rect.x;
			}
		}
		cachedGraphBounds = rect;
		return (rect);
	}

	/**
	 * Returns the number of digits to the right of the decimal point to display
	 * for percent numbers. The default value is 0.
	 *
	 * @see #setPercentDecimalCount
	 * @see #getPercentValue
	 * @see #getPercentLabelStyle
	 * @see #setPercentLabelStyle
	 */
	public int getPercentDecimalCount()
	{

		return (percentDecimalCount);
	}

	/**
	 * Returns the style of label where the percentage values are displayed. The three
	 * styles are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #setPercentLabelStyle
	 * @see #getPercentDecimalCount
	 * @see #setPercentDecimalCount
	 * @see #getPercentValue
	 */
	public int getPercentLabelStyle()
	{

		return (percentLabelStyle);
	}

	/**
	 * Returns the calculated percent value for a given sample.
	 */
	public double getPercentValue(int index, int position)
	{

		if ((index < 0) || (index >= getSeriesCount()))
		{
			throw new IllegalArgumentException("Invalid series index: " + index);
		}

		if ((position < 0) || (position >= getSampleCount()))
		{
			throw new IllegalArgumentException("Invalid sample index: " + position);
		}

		int scount = getSeriesCount();

		if (scount == 1)
		{
			// Only positive values count toward the total, as in drawPie, so the percents match
			// the slice sizes.
			double total = 0.0;
			int ncount = getSampleCount();

			double sample = 0.0;
			for (int i = 0; i < ncount; ++i)
			{
				sample = getSampleValue(0, i);
				if (sample > 0.0)
				{
					total += sample;
				}
			}

			sample = getSampleValue(0, position);

			return (sample > 0.0) ? (sample / total * 100.0) : (0.0);

		}
		else
		{
			double total = 0.0;
			double sample = 0.0;
			for (int i = 0; i < scount; ++i)
			{
				sample = getSampleValue(i, position);
				if (sample > 0.0)
				{
					total += sample;
				}
			}
			sample = getSampleValue(index, position);
			return (sample > 0.0) ? (sample / total * 100.0) : (0.0);
		}
	}

	/**
	 * Returns the style of label where the sample labels are displayed. The three
	 * styles are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #setSampleLabelStyle
	 * @see #isSampleLabelsOn
	 * @see #setSampleLabelsOn
	 */
	public int getSampleLabelStyle()
	{

		return (sampleLabelStyle);
	}

	/**
	 * Returns the style being used to indicate a sample is "selected".
	 */
	public int getSelectionStyle()
	{

		return (selectionStyle);
	}

	/**
	 * Returns the style of label where the series labels are displayed. The three
	 * styles are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #setSeriesLabelStyle
	 * @see #isSeriesLabelsOn
	 * @see #setSeriesLabelsOn
	 */
	public int getSeriesLabelStyle()
	{

		return (seriesLabelStyle);
	}

	/**
	 * Returns the color that will be used for slice seperator lines. If no special
	 * color was set, then null is returned (will use the slice's darker shade). This
	 * indicates to the paint routine default behavior.
	 *
	 * @see #setSliceSeperatorColor
	 * @see #isSliceSeperatorOn
	 * @see #setSliceSeperatorOn
	 */
	public Color getSliceSeperatorColor()
	{

		return (sliceSeperatorColor);
	}

	/**
	 * Returns the style of label where the sample values values are displayed. The three
	 * styles are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #setValueLabelStyle
	 * @see #setValueLabelsOn
	 * @see #isValueLabelsOn
	 */
	public int getValueLabelStyle()
	{

		return (valueLabelStyle);
	}

	/**
	 * Returns true if percent labels are turned on.
	 */
	public boolean isPercentLabelsOn()
	{

		return (percentLabelsOn);
	}

	/**
	 * Returns true if pie labels are turned on.
	 */
	public boolean isPieLabelsOn()
	{

		return (pieLabelsOn);
	}

	/**
	 * Returns true if sample labels are turned on.
	 */
	public boolean isSampleLabelsOn()
	{

		return (sampleLabelsOn);
	}

	/**
	 * Returns true if series labels are turned on.
	 */
	public boolean isSeriesLabelsOn()
	{

		return (seriesLabelsOn);
	}

	/**
	 * Returns true if slice seperators are turned on. These are lines that
	 * separate the pie slices for clarity.
	 *
	 * @see #getSliceSeperatorColor
	 * @see #setSliceSeperatorColor
	 * @see #setSliceSeperatorOn
	 */
	public boolean isSliceSeperatorOn()
	{

		return (sliceSeperatorOn);
	}

	/**
	 * Handles mouse events generated within the components.
	 */
	protected void processEvent(AWTEvent event)
	{
		switch (event.getID())
		{
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
		{
			MouseEvent evt = (MouseEvent) event;

			// The hovered slice is tracked only when some label type is on, and a repaint happens
			// only when it changes.
			if (seriesLabelsOn || sampleLabelsOn || isValueLabelsOn() || percentLabelsOn)
			{
				/* Remember the sample below the mouse cursor for the floating labels */
				Point p = new Point(evt.getX(), evt.getY());
				boolean doUpdate = false;
				ChartSample sample = checkSelection(p);
				if (sample != null)
				{
					if ((sample.getIndex() != selectedSampleIndex) || (sample.getSeries() != selectedSeriesIndex))
					{
						doUpdate = true;
					}
					selectedSampleIndex = sample.getIndex();
					selectedSeriesIndex = sample.getSeries();
				}
				else
				{
					if ((selectedSampleIndex != -1) || (selectedSeriesIndex != -1))
					{
						doUpdate = true;
					}
					selectedSampleIndex = -1;
					selectedSeriesIndex = -1;
				}
				if (doUpdate)
				{
					repaint();
				}
			}
		}
		break;
		case MouseEvent.MOUSE_EXITED:
		{
			selectedSampleIndex = -1;
			selectedSeriesIndex = -1;
			repaint();
		}
		break;
		}

		// Every event still reaches the superclass after the hover state is updated.
		super.processEvent(event);
	}

	/**
	 * Paints, or repaints, the component.
	 */
	public void render(Graphics graphics)
	{

		drawChart(graphics, !isOffscreenDisabled());
	}

	/**
	 * Paints the charts data only. No annotations, etc.
	 */
	protected void renderData(Graphics g, Rectangle chartArea, Rectangle graphBounds)
	{

		drawPies(g, chartArea);
		drawInsideLabels(g);
	}

	/**
	 * Resets the chart to its default state.
	 */
	public void reset()
	{

		super.reset();

		angle = 20;
		depth = 0.4f;
		seriesLabelsOn = false;
		sampleLabelsOn = false;
		percentLabelsOn = false;
		pieLabelsOn = false;
		percentDecimalCount = 0;
		selectionStyle = SELECTION_STYLE_TRIANGLE;
		sliceSeperatorOn = true;
		sliceSeperatorColor = null;
		detachedDistance = 0.1;
		if (detachedSlices != null)
		{
			detachedSlices.clear();
		}
		// 0 is FLOATING.
		percentLabelStyle = 0;
		valueLabelStyle = 0;
		sampleLabelStyle = 0;
		seriesLabelStyle = 0;
		// -1 means no slice is under the mouse.
		selectedSampleIndex = -1;
		selectedSeriesIndex = -1;
	}

	/**
	 * Sets the angle used to make the pie look three-dimensional.
	 */
	public void setAngle(int angle)
	{

		this.angle = angle;
		// needsRepaint makes drawChart redraw instead of reusing the buffer, and makes
		// getGraphBounds recompute.
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the depth of the pie for three-dimensional pies.
	 */
	public void setDepth(double depth)
	{

		this.depth = depth;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the distance (as a fraction of the pie size) that a selected slice is
	 * pulled away from the center when the selection style is
	 * <code>SELECTION_STYLE_DETACHED</code>.
	 */
	public void setDetachedDistance(double detachedDistance)
	{

		this.detachedDistance = detachedDistance;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Moves a slice of the pie away from the center (or back to center with 0).
	 *
	 * @param distance the fraction of the pie size to detach the slice by.
	 */
	public void setDetachedSlice(int splitScreenIndex, int sliceIndex, double distance)
	{

		Double key = new Double(splitScreenIndex * 1000000 + sliceIndex);
		// A zero distance removes the entry, and getDetachedSlice then returns its default of 0.
		if (distance != 0)
		{
			detachedSlices.put(key, new Double(distance));
		}
		else
		{
			detachedSlices.remove(key);
		}
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the font of the given font group.
	 */
	public void setFont(String group, Font font)
	{

		super.setFont(group, font);
	}

	/**
	 * Sets the number of digits to the right of the decimal point to display for
	 * percent numbers. The default value is 0.
	 *
	 * @see #getPercentDecimalCount
	 * @see #getPercentValue
	 * @see #setPercentLabelStyle
	 * @see #getPercentLabelStyle
	 */
	public void setPercentDecimalCount(int percentDecimalCount)
	{

		this.percentDecimalCount = percentDecimalCount;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the style of label where the percentage values are displayed. The three
	 * styles are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #getPercentLabelStyle
	 * @see #getPercentDecimalCount
	 * @see #setPercentDecimalCount
	 * @see #getPercentValue
	 */
	public void setPercentLabelStyle(int style)
	{

		// Any value other than INSIDE or OUTSIDE falls back to FLOATING.
		percentLabelStyle = FLOATING;
		if (style == INSIDE || style == OUTSIDE)
		{
			percentLabelStyle = style;
		}
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Turns the percent labels on or off.
	 *
	 * @param percentValuesOn
	 */
	public void setPercentLabelsOn(boolean percentValuesOn)
	{

		percentLabelsOn = percentValuesOn;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Turns the labels below the pies on or off.
	 *
	 * @param pieValuesOn
	 */
	public void setPieLabelsOn(boolean pieValuesOn)
	{

		pieLabelsOn = pieValuesOn;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the style of label where the sample labels are displayed. The three styles
	 * are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #getSampleLabelStyle
	 * @see #isSampleLabelsOn
	 * @see #setSampleLabelsOn
	 */
	public void setSampleLabelStyle(int style)
	{

		// Any value other than INSIDE or OUTSIDE falls back to FLOATING.
		sampleLabelStyle = FLOATING;
		if (style == INSIDE || style == OUTSIDE)
		{
			sampleLabelStyle = style;
		}
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the sampleLabelsOn property for pie charts.
	 *
	 * @param sampleValuesOn
	 */
	public void setSampleLabelsOn(boolean sampleValuesOn)
	{

		sampleLabelsOn = sampleValuesOn;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the style used to indicate a sample is "selected". The default style is
	 * <code>SELECTION_STYLE_TRIANGLE</code>.
	 */
	public void setSelectionStyle(int selectionStyle)
	{

		this.selectionStyle = selectionStyle;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the style of label where the series labels are displayed. The three styles
	 * are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #getSeriesLabelStyle
	 * @see #isSeriesLabelsOn
	 * @see #setSeriesLabelsOn
	 */
	public void setSeriesLabelStyle(int style)
	{

		// Any value other than INSIDE or OUTSIDE falls back to FLOATING.
		seriesLabelStyle = FLOATING;
		if (style == INSIDE || style == OUTSIDE)
		{
			seriesLabelStyle = style;
		}
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the seriesLabelsOn property for pie charts.
	 *
	 * @param seriesValuesOn
	 */
	public void setSeriesLabelsOn(boolean seriesValuesOn)
	{

		seriesLabelsOn = seriesValuesOn;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the color that will be used for all slice seperator lines. If the color is
	 * set to null, then default behavior of using the slice's darker shade is used. By
	 * default, the slice seperators are set to null color.
	 *
	 * @see #getSliceSeperatorColor
	 * @see #isSliceSeperatorOn
	 * @see #setSliceSeperatorOn
	 */
	public void setSliceSeperatorColor(Color color)
	{

		this.sliceSeperatorColor = color;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Turns slice seperators on (lines separating slices). By default they are on
	 * (true).
	 *
	 * @see #getSliceSeperatorColor
	 * @see #setSliceSeperatorColor
	 * @see #isSliceSeperatorOn
	 */
	public void setSliceSeperatorOn(boolean on)
	{

		sliceSeperatorOn = on;
		needsRepaint = true;
		autoRepaint();
	}

	/**
	 * Sets the style of label where the sample values values are displayed. The three
	 * styles are <code>FLOATING</code>,<code>INSIDE</code> and <code>OUTSIDE</code>.
	 * <code>INSIDE</code> and <code>OUTSIDE</code> labels are drawn on the slices and
	 * <code>FLOATING</code> labels appear as the mouse moves over the chart.
	 *
	 * @see #getValueLabelStyle
	 * @see #setValueLabelsOn
	 * @see #isValueLabelsOn
	 */
	public void setValueLabelStyle(int style)
	{

		// Any value other than INSIDE or OUTSIDE falls back to FLOATING.
		valueLabelStyle = FLOATING;
		if (style == INSIDE || style == OUTSIDE)
		{
			valueLabelStyle = style;
		}
		needsRepaint = true;
		autoRepaint();
	}
}
