package cn.com.selmenex.chart;

/**
 * One data point of a chart: its value, the series and sample index it belongs to, and whether it
 * is selected. A sample without a value (null) is not drawn.
 */
public class ChartSample {
	Double value;
	private int series;
	private int index;
	private boolean selected;

	/**
	 * Creates a sample of the given series (-1 for none). The index is set separately.
	 */
	public ChartSample(int series) {
		this.series = series;
		this.index = -1;
	}

	/**
	 * The value as a number, 0 when there is none.
	 */
	public double getFloatValue() {
		return value != null ? value.doubleValue() : 0;
	}

	public void clearValue() {
		value = null;
	}

	public int getSeries() {
		return series;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isSelected() {
		return selected;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}
}
