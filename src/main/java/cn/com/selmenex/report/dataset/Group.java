/*
 * Holds an ordered list of rows from one DataSet, plus the value they share when the group comes
 * from grouping. filter and sort work on a clone of the row list, so the receiver's own list keeps
 * its order. When the data set has an Index and the group has an IndexNode, filter, select1 and
 * group can read rows through the index; otherwise they evaluate the expression on each row. The
 * result of filter has no IndexNode, so later work on it scans.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.core.CellExt1;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSVar;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.RowComparator;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.report.core.Variable;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.ReportError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Group implements Variable, Cloneable {

	private DataSet dataSet;
	/**
	 * Handed out as is by getRows; clone copies the list but shares the Row objects.
	 */
	private ArrayList rows;
	private Object value;
	private boolean rootGroup;
	/**
	 * While null, canUseIndex and getFilters report that no index can be used.
	 */
	private IndexNode indexNode;

	public Group(DataSet dataSet) {
		this(dataSet, 20, false);
	}

	public Group(DataSet dataSet, int capacity, boolean rootGroup) {
		this.rootGroup = false;
		this.indexNode = null;
		this.dataSet = dataSet;
		rows = new ArrayList(capacity);
		this.rootGroup = rootGroup;
	}

	public Group(DataSet dataSet, boolean rootGroup) {
		this(dataSet, 20, rootGroup);
	}

	IndexNode getIndexNode() {
		return indexNode;
	}

	private final void filterRows(ExpParse expParse) {
		int size = rows.size();
		// Capacity guess: a 5000-row group starts the result at 50 and a small one at 10;
		// trimToSize then drops the spare room.
		ArrayList filteredRows = new ArrayList(size > 1000 ? size / 100 : 10);
		for (int i = 0; i < size; i++) {
			Row row = (Row) rows.get(i);
			if (row.test(expParse))
				filteredRows.add(row);
		}

		filteredRows.trimToSize();
		rows = filteredRows;
	}

	private List groupByIndex(ExpParse expParse, ExpParse sortFlag) {
		if (DataSet.DEBUG) {
			CellExt1 cellExt = expParse.getCS();
			if (cellExt != null && cellExt.getCurrent() != null) {
				if (cellExt.getCurrent().getSource() == cellExt.getCurrent())
					Logger.info((new StringBuilder()).append(
							cellExt.getCurrent().getSourceId()).append(
							"分组使用索引").toString());
			} else {
				Logger.info("分组使用索引");
			}
		}
		// The sort flag defaults to false, and getGroups receives its negation; a flag that is not
		// a Boolean is an error.
		boolean sortX = false;
		if (sortFlag != null) {
			Object sortFlagValue = ConvertTool.getValue(sortFlag.calculate());
			if (sortFlagValue instanceof Boolean)
				sortX = ((Boolean) sortFlagValue).booleanValue();
			else
				throw new ReportError("group函数第2个参数应该为空或null或布尔型值");
		}
		Index index = dataSet.getIndex();
		return index.getGroups(indexNode, !sortX);
	}

	private List groupSorted(ExpParse expParse, ExpParse sortFlag,
			ExpParse filterExp, ExpParse sortExp) {
		// The order is filter, sort, then split, because groupRows starts a new group only when a
		// value differs from the previous row: unsorted values A, B, A give three groups.
		Group group = this;
		if (filterExp != null)
			group = group.filter(filterExp);
		if (sortExp != null || sortFlag != null) {
			// With only a sort flag, the grouping expression itself is the sort key.
			if (sortExp == null)
				sortExp = expParse;
			group = group.sort(sortExp, sortFlag);
		}
		return group.groupRows(expParse);
	}

	private final void sortRows(ExpParse expParse, Boolean sortFlag) {
		// sortFlag is null when no flag was given; Collections.sort keeps rows with equal keys in
		// their current order.
		Collections.sort(rows, new RowComparator(expParse, sortFlag));
	}

	void setIndexNode(IndexNode indexNode) {
		this.indexNode = indexNode;
	}

	private final void filterByIndex(ExpParse filterExp) {
		// filter calls this only after filterExp.getFilters returned a non-null result, and the
		// value is used here without a null check.
		Filters filters = filterExp.getFilters(this);
		if (DataSet.DEBUG) {
			boolean includeAll = filters.includeAllFilter();
			CellExt1 cellExt = filterExp.getCS();
			if (cellExt != null && cellExt.getCurrent() != null) {
				if (cellExt.getCurrent().getSource() == cellExt.getCurrent())
					if (includeAll)
						Logger.info((new StringBuilder()).append(
								cellExt.getCurrent().getSourceId()).append(
								"过滤完全使用索引").toString());
					else
						Logger.info((new StringBuilder()).append(
								cellExt.getCurrent().getSourceId()).append(
								"过滤时使用索引中遍历").toString());
			} else if (includeAll) {
				Logger.info("过滤完全使用索引");
			} else {
				Logger.info("过滤使用索引中遍历");
			}
		}
		// The row list is replaced by what the index returns for this node and these filters.
		rows = dataSet.getIndex().getRows(indexNode, filters);
		rows.trimToSize();
	}

	private boolean canUseIndex(ExpParse expParse) {
		Index index = dataSet.getIndex();
		if (index == null)
			return false;
		if (indexNode == null)
			return false;
		if (expParse == null)
			return false;
		// The index serves grouping only when the expression is a bare column of this data set
		// that the index reaches from this node; any computed expression gives false.
		Unit home = expParse.getHome();
		if (!(home instanceof DSVar))
			return false;
		DSVar dv = (DSVar) home;
		if (dv.getDS() != dataSet)
			return false;
		int col = dv.getColNo();
		if (col < 0)
			return false;
		else
			return index.getLevelFrom(indexNode, col) >= 0;
	}

	private final List groupRows(ExpParse expParse) {
		ArrayList groups = new ArrayList();
		Object oldValue = null;
		Object currentValue = null;
		Group group = null;
		// Example: evaluated values 1, 1, 2, 1 give groups valued 1 (two rows), 2 and 1 in that
		// order; an empty group gives an empty list.
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row) rows.get(i);
			currentValue = row.evaluate(expParse);
			if (i == 0) {
				group = new Group(dataSet, false);
				group.setValue(currentValue);
				groups.add(group);
			} else if (!ConvertTool.equals(currentValue, oldValue)) {
				group.trimToSize();
				group = new Group(dataSet, false);
				group.setValue(currentValue);
				groups.add(group);
			}
			group.addRow(row);
			oldValue = currentValue;
		}

		return groups;
	}

	public final void addRow(Row row) {
		rows.add(row);
	}

	public final void addRows(List rows) {
		this.rows.addAll(rows);
	}

	public Object clone() {
		try {
			Group obj = (Group) super.clone();
			// Copying the list lets the copy be sorted or filtered without touching this group's
			// order; dataSet, value and indexNode stay shared.
			obj.rows = (ArrayList) rows.clone();
			return obj;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * True when List.contains finds every row of sub here, so an empty sub gives true; cost grows
	 * with the product of both sizes.
	 */
	protected final boolean contains(Group sub) {
		for (int i = 0; i < sub.rows.size(); i++) {
			if (!rows.contains(sub.rows.get(i)))
				return false;
		}

		return true;
	}

	public final Group cross(Group group) {
		// Each row of this group writes its own number into its slot of this array, and rows of
		// the argument whose slot is positive are kept in the argument's order.
		int value[] = dataSet.rowIndexes();
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row) rows.get(i);
			value[r.getRowNo()] = r.getRowNo();
		}

		Group result = new Group(dataSet, false);
		for (int i = 0; i < group.rows.size(); i++) {
			Row r = (Row) group.rows.get(i);
			if (value[r.getRowNo()] > 0)
				result.addRow(r);
		}

		result.trimToSize();
		return result;
	}

	public final void evaulateRows(ExpParse expParse) {
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row) rows.get(i);
			row.setValue(row.evaluate(expParse));
		}

	}

	public final Group filter(ExpParse filterExp) {
		if (filterExp == null)
			return this;
		// A constant true expression keeps every row, so this same object is returned without
		// copying; constant false goes on to the normal path.
		if (filterExp.isConstantExpression()) {
			Object value = filterExp.calculate();
			if (value instanceof Boolean && ((Boolean) value).booleanValue())
				return this;
		}
		Group filteredGroup = (Group) clone();
		filteredGroup.rootGroup = false;
		// The clone still carries this group's indexNode, so the index path can be chosen here;
		// indexNode is cleared only after this choice.
		if (filterExp.getFilters(filteredGroup) == null)
			filteredGroup.filterRows(filterExp);
		else
			filteredGroup.filterByIndex(filterExp);
		// With indexNode null, canUseIndex and getFilters on the result report that no index can
		// be used.
		filteredGroup.indexNode = null;
		return filteredGroup;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public Filters getFilters(ExpParse expParse) {
		Index index = dataSet.getIndex();
		if (index == null)
			return null;
		if (indexNode == null)
			return null;
		// Filters are built at the node's level; no usable index column is reported as null, the
		// same as having no index.
		Filters filters = new Filters(index, indexNode.getLevel(), expParse);
		if (filters.getIndexColCount() == 0)
			return null;
		else
			return filters;
	}

	public final Row getRow(int index) {
		return (Row) rows.get(index);
	}

	public final int getRowCount() {
		return rows.size();
	}

	public final List getRows() {
		return rows;
	}

	/**
	 * The argument is ignored.
	 */
	public final Object getValue(boolean isResetSource) {
		return value;
	}

	public final List group(ExpParse expParse, ExpParse sortFlag,
			ExpParse filterExp, ExpParse sortExp) {
		// Dropping a constant true filter keeps the index path open.
		if (filterExp != null && filterExp.isConstantExpression()) {
			Object value = filterExp.calculate();
			if (value instanceof Boolean && ((Boolean) value).booleanValue())
				filterExp = null;
		}
		// The index is used only without a sort expression or filter; a sort flag alone still
		// allows it.
		if (sortExp == null && filterExp == null
				&& canUseIndex(expParse))
			return groupByIndex(expParse, sortFlag);
		else
			return groupSorted(expParse, sortFlag, filterExp, sortExp);
	}

	public final List group(ExpParse expParse, List argValues, boolean not,
			boolean single) {
		// Rows go into sz + 1 groups valued 0 to sz: each row lands at the first threshold that
		// stops the scan, or in the last group when none does.
		ArrayList groups = new ArrayList();
		int sz = argValues.size();
		int i = 0;
		if (i <= sz) {
			for (; i <= sz; i++) {
				Group g = new Group(dataSet, false);
				g.setValue(ConvertData.getInteger(i));
				groups.add(g);
			}

		}
		// With ascending thresholds [10, 20], value 15 passes 10 and stops at 20, landing in group
		// 1; value 20 lands in group 2, or in group 1 when not is true, since not also stops on
		// equality.
		if (single) {
			for (int j = 0; j < rows.size(); j++) {
				Row row = (Row) rows.get(j);
				Object value = row.evaluate(expParse);
				int x;
				for (x = 0; x < sz; x++) {
					int comparison = ConvertTool.compare(value, argValues.get(x));
					if (not) {
						if (comparison <= 0)
							break;
					} else if (comparison < 0)
						break;
				}
				((Group) groups.get(x)).addRow(row);
			}

			return groups;
		}
		// Here the scan stops at the first threshold the value exceeds: with [20, 10], value 15
		// stops at 10 and lands in group 1; not also stops on equality.
		for (int j = 0; j < rows.size(); j++) {
			Row row = (Row) rows.get(j);
			Object value = row.evaluate(expParse);
			int x;
			for (x = 0; x < sz; x++) {
				int comparison = ConvertTool.compare(value, argValues.get(x));
				if (not) {
					if (comparison >= 0)
						break;
				} else if (comparison > 0)
					break;
			}

			((Group) groups.get(x)).addRow(row);
		}

		return groups;
	}

	public boolean isRootGroup() {
		return rootGroup;
	}

	public final Row select1(ExpParse filterExp) {
		// Without a filter the first row is taken; an empty group or no match gives the data set's
		// null row rather than null.
		if (filterExp == null) {
			if (rows.size() == 0)
				return dataSet.getNullRow();
			else
				return (Row) rows.get(0);
		}
		Filters filters = filterExp.getFilters(this);
		if (filters == null) {
			for (int i = 0; i < rows.size(); i++) {
				Row row = (Row) rows.get(i);
				if (row.test(filterExp))
					return row;
			}

		} else {
			if (DataSet.DEBUG) {
				CellExt1 cellExt = filterExp.getCS();
				if (cellExt != null && cellExt.getCurrent() != null) {
					if (cellExt.getCurrent().getSource() == cellExt
							.getCurrent())
						Logger.info((new StringBuilder()).append(
								cellExt.getCurrent().getSourceId()).append(
								"单选完全使用索引").toString());
				} else {
					Logger.info("单选完全使用索引");
				}
			}
			Index index = dataSet.getIndex();
			// A null result from the index also falls through to the null row.
			Row selectedRow = index.getRow(indexNode, filters);
			if (selectedRow != null)
				return selectedRow;
		}
		return dataSet.getNullRow();
	}

	public final void setValue(Object value) {
		this.value = value;
	}

	public final Group sort(ExpParse expParse, ExpParse sortFlag) {
		if (expParse == null || expParse.isConstantExpression())
			return this;
		// sortX stays null when no flag is given and is passed that way to RowComparator.
		Boolean sortX = null;
		if (sortFlag != null) {
			Object sortFlagValue = ConvertTool.getValue(sortFlag.calculate());
			if (sortFlagValue instanceof Boolean)
				sortX = (Boolean) sortFlagValue;
			else
				throw new ReportError("group函数第2个参数应该为空或null或布尔型值");
		}
		Group sortedGroup = (Group) clone();
		sortedGroup.sortRows(expParse, sortX);
		return sortedGroup;
	}

	public final void trimToSize() {
		rows.trimToSize();
	}

}
