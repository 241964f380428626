/*
 * Stores a resizable grid of objects as a list of lists: the outer list holds rows in ROWSET mode
 * and columns in COLSET mode. transpose only flips that mode and swaps the size and capacity
 * fields, without moving any cell, so the same storage is then read with row and column indexes
 * exchanged. deleteCol and setColSize are built on this: transpose, run the row operation,
 * transpose back. Every newly created cell is null.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.util.ReportError;

import java.util.ArrayList;
import java.util.List;

public class Matrix implements Cloneable {

	public static final int ROWSET = 0;// 行集模式

	public static final int COLSET = 1;// 列集模式

	protected int type;

	/**
	 * In ROWSET each element is one row's list of cells; in COLSET each element is one column's
	 * list.
	 */
	protected ArrayList listlist;

	protected int initRowCap;// 初始行数容量指定

	protected int initColCap;// 初始列数容量指定

	protected int rowSize;// 实际行数

	protected int colSize;// 实际列数

	public Matrix() {
		this(20, 10);
	}

	public Matrix(int initRowCap, int initColCap) {
		this(0, initRowCap, initColCap);
	}

	/**
	 * Accepts only types 0 and 1 and positive capacities. The two-argument constructor passes 0,
	 * so it builds a ROWSET matrix. Capacities only size the backing lists, and the matrix starts
	 * with zero rows and zero columns.
	 */
	public Matrix(int type, int initRowCap, int initColCap) {
		if (type != ROWSET && type != COLSET)
			throw new RuntimeException();
		if (initRowCap <= 0 || initColCap <= 0)
			throw new RuntimeException();
		this.type = type;
		this.initRowCap = initRowCap;
		this.initColCap = initColCap;
		if (this.type == ROWSET) {
			listlist = new ArrayList(this.initRowCap);
		} else {
			listlist = new ArrayList(this.initColCap);
		}
		this.rowSize = 0;
		this.colSize = 0;
	}

	private List createColumn() {
		// Capacity is the larger of initColCap and colSize. The list is filled with colSize nulls
		// so that a new row matches the current width.
		List ret = new ArrayList((initColCap > colSize) ? initColCap : colSize);
		for (int i = 0; i < colSize; i++)
			ret.add(null);
		return ret;
	}

	private List createColumn(int colsize) {
		List ret = new ArrayList(colsize);
		for (int i = 0; i < colsize; i++)
			ret.add(null);
		return ret;
	}

	private List createRows(int rowsize) {
		List ret = new ArrayList(rowsize);
		for (int i = 0; i < rowsize; i++)
			ret.add(createColumn());
		return ret;
	}

	/**
	 * Reads each outer list as a row, which matches the ROWSET layout. Rows fromRow..toRow get the
	 * blanks inserted at colindex, shifting their later cells right. Row 0, when outside that
	 * range, inserts at colindex only if insertFirstRowAtCol is set. Every other row appends the
	 * blanks at its end. Example: on a 3x2 matrix, addCols(1,1,1,1,false) puts the blank at index
	 * 1 in row 1 and at index 2 in rows 0 and 2.
	 */
	public void addCols(int colindex, int colsizeadd, int fromRow, int toRow,
			boolean insertFirstRowAtCol) {
		if (colindex < 0 || colindex > colSize || colsizeadd < 0) {
			throw new RuntimeException();
		}
		if (colsizeadd == 0)
			return;

		List newCols = this.createColumn(colsizeadd);
		for (int i = 0; i < rowSize; i++) {
			List col = (List) listlist.get(i);
			if (i >= fromRow && i <= toRow) {
				col.addAll(colindex, newCols);
			} else if (i == 0) {
				if (insertFirstRowAtCol)
					col.addAll(colindex, newCols);
				else
					col.addAll(newCols);
			} else {
				col.addAll(newCols);
			}
		}
		this.colSize += colsizeadd;
	}

	public void addRows(int rowindex, int rowsizeadd) {
		if (rowindex < 0 || rowindex > rowSize || rowsizeadd < 0) {
			throw new RuntimeException();
		}
		if (rowsizeadd == 0)
			return;
		if (this.type == ROWSET) {
			listlist.addAll(rowindex, this.createRows(rowsizeadd));
		} else {
			// In COLSET, each column gets rowsizeadd nulls inserted at rowindex.
			for (int i = 0; i < colSize; i++) {
				((List) listlist.get(i)).addAll(rowindex, this.createColumn(rowsizeadd));
			}
		}
		this.rowSize += rowsizeadd;
	}

	public void clear() {
		this.setSize(0, 0);
	}

	public Object clone() {
		try {
			Matrix ret = (Matrix) super.clone();
			// The outer and inner lists are copied, so structural changes do not leak between the
			// copies; the cell objects themselves are shared.
			ret.listlist = (ArrayList) listlist.clone();
			for (int i = 0; i < listlist.size(); i++) {
				ArrayList col = (ArrayList) listlist.get(i);
				ret.listlist.set(i, col.clone());
			}
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new ReportError(e.getMessage(), e);
		}
	}

	public void deleteCol(int col) {
		// Example: a ROWSET 3x2 matrix becomes COLSET with rowSize 2 and colSize 3. deleteRow then
		// removes that index from each of the three inner lists, and transposing back leaves a 3x1
		// matrix.
		this.transpose();
		this.deleteRow(col);
		this.transpose();
	}

	public void deleteRow(int row) {
		if (this.type == ROWSET) {
			listlist.remove(row);
		} else {
			for (int i = 0; i < colSize; i++) {
				((ArrayList) listlist.get(i)).remove(row);
			}
		}
		// There is no range check here; an out-of-range index fails inside ArrayList.remove before
		// rowSize changes.
		rowSize--;
	}

	public Object get(int row, int col) {
		if (this.type == ROWSET) {
			return ((ArrayList) listlist.get(row)).get(col);
		} else {
			return ((ArrayList) listlist.get(col)).get(row);
		}
	}

	public int getColSize() {
		return colSize;
	}

	public int getRowSize() {
		return rowSize;
	}

	public void set(int row, int col, Object o) {
		if (this.type == ROWSET) {
			((ArrayList) listlist.get(row)).set(col, o);
		} else {
			((ArrayList) listlist.get(col)).set(row, o);
		}
	}

	public void setColSize(int size) {
		this.transpose();
		this.setRowSize(size);
		this.transpose();
	}

	public void setRowSize(int size) {
		if (size < 0)
			throw new RuntimeException();
		if (this.type == ROWSET) {
			while (this.rowSize > size) {
				// Trims rows from the end, or appends null-filled rows of the current width.
				listlist.remove(--rowSize);
			}
			while (this.rowSize < size) {
				ArrayList o = new ArrayList(initColCap);
				for (int i = 0; i < colSize; i++)
					o.add(null);
				listlist.add(rowSize++, o);
			}
		} else {
			for (int i = 0; i < colSize; i++) {
				ArrayList col = (ArrayList) listlist.get(i);
				while (col.size() > size) {
					col.remove(col.size() - 1);
				}
				while (col.size() < size) {
					col.add(null);
				}
			}
			this.rowSize = size;
		}
	}

	/**
	 * Rows are resized first, so new rows already have the old width before setColSize pads or
	 * trims every row.
	 */
	public void setSize(int rowsize, int colsize) {
		this.setRowSize(rowsize);
		this.setColSize(colsize);
	}

	public void transpose() {
		if (this.type == ROWSET)
			this.type = COLSET;
		else
			this.type = ROWSET;
		int tmp = this.initRowCap;
		this.initRowCap = this.initColCap;
		this.initColCap = tmp;
		tmp = this.rowSize;
		this.rowSize = this.colSize;
		this.colSize = tmp;
	}
}
