/*
 * Holds one index filter condition: an operator code and its comparison value.
 */
package cn.com.selmenex.report.dataset;

class FilterItem {

	int op;
	Object value;

	public FilterItem(int op, Object value) {
		this.op = op;
		this.value = value;
	}
}
