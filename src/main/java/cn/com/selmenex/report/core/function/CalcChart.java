/*
 * Evaluates a parameter expression into a table of chart settings, renders a bar, line or pie
 * chart from them and returns the picture as JPEG bytes. calculate turns the expression into an
 * '&'-separated UnitSet and hands it to renderChart. renderChart first expands the sample
 * expressions into comma lists and then picks one of the three applets that this instance holds.
 * It sizes the chart from explicit width and height or from the current cell's merged span, counts
 * samples, routes "overlay" keys to extra applets and encodes the image. The main applets are
 * shared by every call on one instance and are reset before each render.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.chart.BarChartApplet;
import cn.com.selmenex.chart.ChartApplet;
import cn.com.selmenex.chart.LineChartApplet;
import cn.com.selmenex.chart.PieChartApplet;
import cn.com.selmenex.chart.jpeg.JpegEncoder;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.UnitSet;

import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class CalcChart extends FunctionUnit {
	/**
	 * Raw expression text given through setParameter; calculate evaluates it against cs, ds and
	 * env.
	 */
	protected String param = null;

	/**
	 * One applet per chart type, initialised once in the constructor and returned by findApplet on
	 * each render; overlays instead get fresh applets from createApplet.
	 */
	private BarChartApplet barApplet = new BarChartApplet();

	private LineChartApplet lineApplet = new LineChartApplet();

	private PieChartApplet pieApplet = new PieChartApplet();

	public CalcChart() {
		this.barApplet.init();
		this.lineApplet.init();
		this.pieApplet.init();
	}

	/**
	 * Sums the widths of the columns covered by the current cell's column merge, skipping a column
	 * whose row-0 cell has GRID_VISIBLE set to false. A missing row-0 cell or a null property
	 * counts as visible, so a cell at column 2 merged over 3 columns with column 3 hidden gets the
	 * widths of columns 2 and 4.
	 */
	private int currentWidth() {
		CellExt cell = this.cs.getCurrent();
		int width = 0, hideCell = PropertyDefine.GRID_VISIBLE;
		for (int i = cell.getCol(); i < cell.getCol() + cell.getColMerge(); i++) {
			Boolean visible = null;
			CellExt tmp = this.cs.getCell(0, i);
			if (tmp != null) {
				visible = (Boolean) tmp.getPropValue((short) hideCell);
			}
			if (visible == null || visible.booleanValue()) {
				width += this.cs.getColWidth(i);
			}
		}
		return width;
	}

	/**
	 * Copies six axis-range settings, looked up under prefix, onto the applet under their
	 * unprefixed names; absent keys are passed on as null. renderChart calls it after the general
	 * parameter loop, so these values are applied last.
	 */
	private void copyRangeParams(ChartParams params, ChartApplet applet,
			String prefix) {
		String param = "rangeStep";
		applet.setParameter(param, params.getParameter(prefix + param));
		param = "range";
		applet.setParameter(param, params.getParameter(prefix + param));
		param = "lowerRange";
		applet.setParameter(param, params.getParameter(prefix + param));
		param = "rangeStep_2";
		applet.setParameter(param, params.getParameter(prefix + param));
		param = "range_2";
		applet.setParameter(param, params.getParameter(prefix + param));
		param = "lowerRange_2";
		applet.setParameter(param, params.getParameter(prefix + param));
	}

	/**
	 * Evaluates the expression stored under name and writes its values back as one comma list, cut
	 * to maxcols when that is positive. For example, values [4, 5, 6] with maxcols 2 give "4,5". A
	 * missing or blank value leaves the key unchanged, and a non-numeric maxcols throws
	 * NumberFormatException.
	 */
	private void expandSampleValues(ChartParams params, String name) {
		String value = params.getParameter(name);
		if (value != null && value.trim().length() > 0) {
			ExpParse exp = new ExpParse(this.cs, value);
			Object obj = exp.calculate();
			List values = toList(obj, null, null, false);
			String cols = params.getParameter("maxcols");
			int colCount = 0;
			if (cols != null && cols.trim().length() > 0 && !cols.equals("0")) {
				colCount = Integer.parseInt(cols);
			}
			int count = values.size();
			if (count > colCount && colCount > 0) {
				count = colCount;
			}
			StringBuffer buf = new StringBuffer(10 * count);
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					buf.append(',');
				}
				Object v = values.get(i);
				// A null value is joined as "null", which the chart reads as a gap in its place, e.g.
				// [1, null, 3] becomes "1,null,3"; a null label is joined as an empty string.
				String strV = name.endsWith("sampleLabels") ? "" : "null";
				if (v != null) {
					strV = v.toString();
				}
				buf.append(strV);
			}
			params.setParameter(name, buf.toString());
		}
	}

	private byte[] renderChart(UnitSet table) throws Exception {
		// The current cell is saved and restored around the sample expansion, so currentWidth and
		// currentHeight still measure the cell that holds this function.
		CellExt saveCell = this.cs.getCurrent();

		ChartParams params = new ChartParams(table);
		Iterator iter = table.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			if (name.endsWith("sampleLabels") || name.endsWith("sampleValues")
					|| name.indexOf("sampleValues_") >= 0) {
				expandSampleValues(params, name);
			}
		}

		this.cs.setCurrent(saveCell);

		String chartType = params.getParameter("chart");
		ChartApplet applet = findApplet(chartType);
		// An unknown chart name gives a null result instead of an error; a missing name falls back
		// to bar in findApplet.
		if (applet == null) {
			return null;
		}
		int width = 0;
		String paramWidth = params.getParameter("width");
		// A measured width is written back into params, so the parameter loop below passes it to
		// the applet like an explicit one; height is handled the same way.
		if (paramWidth == null) {
			width = currentWidth();
			params.setParameter("width", new Integer(width).toString());
		} else {
			width = Integer.parseInt(paramWidth);
		}
		int height = 0;
		String paramHeight = params.getParameter("height");
		if (paramHeight == null) {
			height = currentHeight();
			params.setParameter("height", new Integer(height).toString());
		} else {
			height = Integer.parseInt(paramHeight);
		}
		applet.theChart.setSize(width, height);

		applet.reset();

		setSampleCount(params, applet, "");

		ChartApplet overlayApplet = null;
		List overlayApps = new ArrayList();
		iter = table.keySet().iterator();
		while (iter.hasNext()) {
			String param = (String) iter.next();
			if (!param.startsWith("overlay")) {
				continue;
			}
			// A plain "overlay" key selects a single overlay and ends the scan, so numbered keys
			// after it in iteration order are not read. An "overlayN" key pads the list with nulls
			// up to index N, so overlay2 on an empty list adds three slots and fills the last one.
			if (param.equals("overlay")) {
				overlayApplet = createApplet(params.getParameter(param));
				break;
			} else if (param.indexOf("_") < 0) {
				int index = Integer.parseInt(param.substring("overlay"
						.length()));
				String chart = params.getParameter(param);
				if (overlayApps.size() <= index) {
					int missing = index - overlayApps.size() + 1;
					for (int i = 0; i < missing; i++) {
						overlayApps.add(null);
					}
				}
				overlayApps.set(index, createApplet(chart));
			}
		}
		// Each overlay counts its samples from its own prefixed keys, "overlay_" or "overlayN_".
		if (overlayApplet != null) {
			setSampleCount(params, overlayApplet, "overlay_");
		}
		for (int i = 0; i < overlayApps.size(); i++) {
			if (overlayApps.get(i) != null) {
				setSampleCount(params, (ChartApplet) overlayApps.get(i), "overlay" + i + "_");
			}
		}

		iter = table.keySet().iterator();
		while (iter.hasNext()) {
			String param = (String) iter.next();
			String value = params.getParameter(param);
			// maxcols only limits the sample lists and never reaches the applet.
			if (param.equals("maxcols")) {
				continue;
			}
			if (param.startsWith("overlay")) {
				// "overlay_x" goes to the single overlay and "overlayN_x" to list entry N, both
				// with the prefix removed; 7 is the length of "overlay".
				if (!param.equals("overlay") && param.indexOf("_") >= 0) {
					if (overlayApplet != null) {
						overlayApplet.setParameter(param.substring("overlay_"
								.length()), value);
					} else {
						String idx = param.substring(7, param.indexOf("_"));
						ChartApplet tmp = null;
						if (idx.length() > 0) {
							int n = Integer.parseInt(idx);
							if (n >= 0 && n < overlayApps.size()) {
								tmp = (ChartApplet) overlayApps.get(n);
							}
						}
						if (tmp != null) {
							tmp.setParameter(param.substring(param.indexOf("_") + 1), value);
						}
					}
				}
			} else {
				applet.setParameter(param, value);
			}
		}

		// The single overlay takes precedence over the numbered list; numbered overlays are added
		// in index order, and padded gaps are skipped.
		if (overlayApplet != null) {
			applet.theChart.addOverlayChart(overlayApplet.theChart);
		} else if (overlayApps.size() > 0) {
			for (int i = 0; i < overlayApps.size(); i++) {
				ChartApplet tmp = (ChartApplet) overlayApps.get(i);
				if (tmp != null) {
					applet.theChart.addOverlayChart(tmp.theChart);
				}
			}
		}

		copyRangeParams(params, applet, "");

		Dimension size = applet.theChart.getSize();
		Image img = applet.theChart.getImage(size.width, size.height);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		encodeJpeg(img, baos);
		return baos.toByteArray();
	}

	/**
	 * Writes the image as JPEG at quality 75 into os; with a null image or stream nothing is
	 * written. The MIME type is returned in both cases, and renderChart ignores it.
	 */
	private String encodeJpeg(Image img, OutputStream os) throws IOException {
		if ((img == null) || (os == null)) {
			return "image/jpeg";
		}
		JpegEncoder jpge = new JpegEncoder(img, 75, os);
		jpge.Compress();
		os.flush();
		return "image/jpeg";
	}

	/**
	 * A List passes through unchanged, a CSVar yields its cells between two heads, and any other
	 * value becomes a one-element list; the result then goes through ConvertTool. A given head0 is
	 * kept only if it lies between the variable's own left head and its source cell, otherwise the
	 * variable's left head is used; head1 is checked the same way against top heads.
	 */
	private List toList(Object obj, CellExt head0, CellExt head1,
			boolean includeDifTp) {
		List values = null;
		if (obj instanceof List) {
			values = (List) obj;
		} else if (obj instanceof CSVar) {
			CSVar var = (CSVar) obj;
			CellExt curCell = var.getSource();
			CellExt left = var.getLeftHead();
			CellExt top = var.getTopHead();
			CellExt leftSrc = left.getSource();
			CellExt topSrc = top.getSource();
			if (head0 == null
					|| !(leftSrc.isLeftHeadOf(head0.getSource()) && head0
							.getSource().isLeftHeadOf(curCell))) {
				head0 = left;
			}
			if (head1 == null
					|| !(topSrc.isTopHeadOf(head1.getSource()) && head1
							.getSource().isTopHeadOf(curCell))) {
				head1 = top;
			}
			values = var.getCells(head0, head1, null);
		} else {
			values = new ArrayList(1);
			values.add(obj);
		}

		Object convObj = ConvertTool.getValue(values, includeDifTp);
		return (List) convObj;
	}

	/**
	 * Splits on commas; a token that is not a number leaves a null slot, so "1,x,3" gives [1.0,
	 * null, 3.0]. StringTokenizer skips empty tokens, so "1,,3" gives only two entries. A null or
	 * empty string returns null.
	 */
	private static Double[] parseDoubles(String values) {
		Double[] result = null;
		if (values == null || values.equals("")) {
			return result;
		}
		StringTokenizer st = new StringTokenizer(values, ",");
		result = new Double[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			try {
				Double tmp = new Double(st.nextToken());
				result[i] = tmp;
			} catch (NumberFormatException ex) {
			}
		}
		return result;
	}

	/**
	 * Sums the heights of the rows in the current cell's row merge; unlike currentWidth, it does
	 * no visibility check.
	 */
	private int currentHeight() {
		CellExt cell = this.cs.getCurrent();
		int height = 0;
		for (int i = cell.getRow(); i < cell.getRow() + cell.getRowMerge(); i++) {
			height += this.cs.getRowHeight(i);
		}
		return height;
	}

	/**
	 * An explicit prefixed sampleCount is passed on as it is. Otherwise the count is the longest
	 * of the prefixed sampleValues and sampleValues_0 up to the chart's series count, with a floor
	 * of 1 for bar, 2 for line and 0 for pie. For example, a line chart whose only list is "5"
	 * gets 2.
	 */
	private void setSampleCount(ChartParams params, ChartApplet applet,
			String prefix) {
		int seriesCount = 0;

		if (applet instanceof BarChartApplet) {
			seriesCount = 1;
		}

		if (applet instanceof LineChartApplet) {
			seriesCount = 2;
		}

		String series = prefix + "seriesCount";
		// seriesCount is passed before getSeriesCount is read below, which decides how many
		// numbered series lists are checked.
		applet.setParameter("seriesCount", params.getParameter(series));

		String nameSamples = prefix + "sampleCount";
		String nameSeries = prefix + "sampleValues";
		String countValue = params.getParameter(nameSamples);
		if (countValue != null && countValue.trim().length() != 0) {
			applet.setParameter("sampleCount", countValue);
			return;
		}
		int sampleCount = 0;
		Double[] sampleValues = parseDoubles(params.getParameter(nameSeries));
		sampleCount = (sampleValues == null) ? 0 : sampleValues.length;
		int seriesCount2 = applet.theChart.getSeriesCount();
		for (int i = 0; i < seriesCount2; i++) {
			String nameSeries2 = prefix + "sampleValues_" + i;
			sampleValues = parseDoubles(params.getParameter(nameSeries2));
			sampleCount = (sampleValues == null) ? sampleCount : Math.max(
					sampleCount, sampleValues.length);
		}
		applet
				.setParameter("sampleCount", String.valueOf(Math.max(
						sampleCount, seriesCount)));
	}

	/**
	 * Returns the shared applet for the type, or null for an unrecognised type.
	 */
	private ChartApplet findApplet(String chartType) {
		ChartApplet applet = null;
		if (chartType == null) {
			chartType = "bar";
		}
		if (chartType.equals("bar")) {
			applet = this.barApplet;
		} else if (chartType.equals("line")) {
			applet = this.lineApplet;
		} else if (chartType.equals("pie")) {
			applet = this.pieApplet;
		}
		return applet;
	}

	/**
	 * Creates and initialises a new applet for each overlay, so overlays never share state with
	 * the main applets; returns null for an unrecognised type.
	 */
	private ChartApplet createApplet(String chartType) {
		ChartApplet applet = null;
		if (chartType == null) {
			chartType = "bar";
		}
		if (chartType.equals("bar")) {
			applet = new BarChartApplet();
		} else if (chartType.equals("line")) {
			applet = new LineChartApplet();
		} else if (chartType.equals("pie")) {
			applet = new PieChartApplet();
		}
		if (applet != null) {
			applet.init();
		}
		return applet;
	}

	/**
	 * The expression result is converted to text, stripped of escapes and quotes, and split on
	 * '&'. A blank result gives an empty table, which draws a default bar chart sized from the
	 * cell. Any failure while rendering is rethrown as a ReportError that carries the original
	 * exception.
	 */
	public Object calculate() {
		ExpParse parse = new ExpParse(this.cs, this.ds, this.env, this.param);
		Object obj = parse.calculate();

		UnitSet table = null;
		String param = (String) ConvertTool.getValue(obj);
		if (param != null && param.trim().length() > 0) {
			table = new UnitSet(Escape.removeEscAndQuote(param), true, '&');
		} else {
			table = new UnitSet("", true, '&');
		}

		byte[] result = null;
		try {
			result = renderChart(table);
		} catch (Exception ex) {
			throw new ReportError("统计图计算异常:" + ex.getMessage(), ex);
		}
		return result;
	}

	protected boolean canOptimized() {
		return false;
	}

	public void setParameter(String param) {
		this.param = param;
	}

	/**
	 * Reads strip escapes and quotes from non-blank values; writes store the value as given and
	 * return the previous one. Lists written back by expandSampleValues are therefore unescaped
	 * again when read.
	 */
	class ChartParams {
		UnitSet params;

		public ChartParams(UnitSet params) {
			this.params = params;
		}

		public String getParameter(String key) {
			String obj = null;
			obj = (String) this.params.get(key);
			if (obj != null && obj.trim().length() > 0) {
				obj = Escape.removeEscAndQuote(obj);
			}
			return obj;
		}

		public String setParameter(String key, String value) {
			return (String) this.params.put(key, value);
		}
	}

	/**
	 * Picks a left and a top head from up to two CSVar and cell pairs. A vertically extensible
	 * cell becomes the left head and a horizontally extensible one the top head. For any other
	 * cell, that cell's own left and top heads are taken. The second pair overwrites whatever the
	 * first one set.
	 */
	class ExtensionHeads {
		CellExt leftHead = null;

		CellExt topHead = null;

		public ExtensionHeads() {
		}

		public ExtensionHeads(Object c0, Object cell0, Object c1, Object cell1) {
			if (c0 instanceof CSVar) {
				CellExt cA = (CellExt) cell0;
				CSVar varA = (CSVar) c0;
				Integer c = varA.getCell().getExtensible();
				if (PropertyDefine.CEX_VERTICAL.equals(c)) {
					this.leftHead = cA;
				} else if (PropertyDefine.CEX_HORIZONTAL.equals(c)) {
					this.topHead = cA;
				} else {
					this.leftHead = cA.getLeftHead();
					this.topHead = cA.getTopHead();
				}
			}
			if (c1 instanceof CSVar) {
				CellExt cB = (CellExt) cell1;
				CSVar varB = (CSVar) c1;
				Integer c = varB.getCell().getExtensible();
				if (PropertyDefine.CEX_VERTICAL.equals(c)) {
					this.leftHead = (CellExt) cell1;
				} else if (PropertyDefine.CEX_HORIZONTAL.equals(c)) {
					this.topHead = (CellExt) cell1;
				} else {
					this.leftHead = cB.getLeftHead();
					this.topHead = cB.getTopHead();
				}
			}
		}
	}
}
