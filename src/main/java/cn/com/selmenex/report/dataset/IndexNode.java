/*
 * Forms one node of a tree index over data set rows, with a level, a key value, and optional lists
 * of child nodes and rows. Each list is created on its first add, so null means nothing was added.
 * search finds children by key, and addRowsTo and getRow walk the subtree depth first, taking a
 * node's own rows before its children's.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class IndexNode implements Variable {

	private int level;
	private Object value;
	private ArrayList children;
	private ArrayList rows;
	/**
	 * Collections.binarySearch calls it with a child node and the search key, and both go to
	 * ConvertTool.compare.
	 */
	static Comparator nc = new NodeComparator();

	public IndexNode(int level, Object value) {
		children = null;
		rows = null;
		this.level = level;
		this.value = value;
	}

	public void addChild(IndexNode node) {
		if (children == null)
			children = new ArrayList();
		children.add(node);
	}

	public void addRow(Row row) {
		if (rows == null)
			rows = new ArrayList();
		rows.add(row);
	}

	/**
	 * filterExp is applied to this node's own rows and to the rows under its children.
	 */
	public void addRowsTo(ExpParse filterExp, List appendTo) {
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				Row row = (Row) rows.get(i);
				if (row.test(filterExp))
					appendTo.add(row);
			}

		}
		// Children are visited even when this node has rows, unlike the unfiltered addRowsTo.
		if (children != null) {
			for (int i = 0; i < children.size(); i++)
				((IndexNode) children.get(i)).addRowsTo(filterExp, appendTo);

		}
	}

	public void addRowsTo(List appendTo) {
		// A node with rows adds only those; its children are read only when rows is null.
		if (rows != null)
			appendTo.addAll(rows);
		else if (children != null) {
			for (int i = 0; i < children.size(); i++)
				((IndexNode) children.get(i)).addRowsTo(appendTo);

		}
	}

	/**
	 * Example: root A with leaf child B holding rows 3 and 5, called with "" and "/", prints
	 * index=(A/B)/row=(3,5), and the root then prints an empty line.
	 */
	public void dump(String space, String nextLevel) {
		if (rows == null) {
			for (int i = 0; i < children.size(); i++)
				((IndexNode) children.get(i)).dump((new StringBuilder(String
						.valueOf(space))).append(value).append(nextLevel)
						.toString(), nextLevel);

		}
		if (rows != null) {
			System.out.print((new StringBuffer("index=(")).append(space).append(value).append(")"));
			System.out.print((new StringBuilder(String.valueOf(nextLevel)))
					.append("row=("));
			for (int i = 0; i < rows.size(); i++) {
				Row row = (Row) rows.get(i);
				if (i > 0)
					System.out.print(",");
				System.out.print(row.getRowNo());
			}

			System.out.print(")");
		}
		System.out.println();
	}

	public IndexNode getChild(int index) {
		return (IndexNode) children.get(index);
	}

	public int getLevel() {
		return level;
	}

	/**
	 * The last child in list order; null for a leaf.
	 */
	public IndexNode getMaxChild() {
		if (children == null)
			return null;
		else
			return (IndexNode) children.get(children.size() - 1);
	}

	/**
	 * Returns the first row that passes filterExp, or any row when it is null; null when nothing
	 * in the subtree matches.
	 */
	public Row getRow(ExpParse filterExp) {
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				Row row = (Row) rows.get(i);
				if (filterExp == null || row.test(filterExp))
					return row;
			}

		}
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Row row = ((IndexNode) children.get(i)).getRow(filterExp);
				if (row != null)
					return row;
			}

			return null;
		} else {
			return null;
		}
	}

	public List getRows() {
		return rows;
	}

	public Object getValue(boolean isResetSource) {
		return value;
	}

	/**
	 * A leaf has no children, yet it may also have no rows.
	 */
	public boolean isLeaf() {
		return children == null;
	}

	public int numOfChild() {
		if (children == null)
			return 0;
		else
			return children.size();
	}

	public int search(Object key) {
		// Children must be in the comparator's order; a missing key gives -(insertion point) - 1.
		return Collections.binarySearch(children, key, nc);
	}

	public void trimToSize() {
		if (rows != null)
			rows.trimToSize();
		if (children != null) {
			children.trimToSize();
			for (int i = 0; i < children.size(); i++)
				((IndexNode) children.get(i)).trimToSize();

		}
	}

	static class NodeComparator implements Comparator {

		public int compare(Object a, Object b) {
			return ConvertTool.compare(a, b);
		}

	}

}
