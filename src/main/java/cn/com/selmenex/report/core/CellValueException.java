/*
 * Unchecked exception that carries the CellExt whose value was unset or failed to compute.
 */
package cn.com.selmenex.report.core;

class CellValueException extends RuntimeException {

	protected CellExt					cell;

	public CellValueException(CellExt c) {
		cell = c;
	}

	public CellExt getCell() {
		return cell;
	}

	public String getMessage() {
		return "单元格没有设置值或者计算错误";
	}
}
