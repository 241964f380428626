/*
 * Turns a filter expression into per-column bounds on an index. The constructor walks the
 * expression's And tree in parseUnit, and each column-against-constant comparison goes through
 * addComparison into addFilter, which stores it in filterItems at the column's slot.
 * computeIndexColumns then keeps only the unbroken run of filled slots after level and counts it
 * in indexColCount. includeAll stays true only while every condition ends up in a kept slot.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.report.core.Constant;
import cn.com.selmenex.report.core.DSVar;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.report.core.operatorid.And;
import cn.com.selmenex.report.core.operatorid.Equals;
import cn.com.selmenex.report.core.operatorid.Greater;
import cn.com.selmenex.report.core.operatorid.In;
import cn.com.selmenex.report.core.operatorid.NotGreater;
import cn.com.selmenex.report.core.operatorid.NotSmaller;
import cn.com.selmenex.report.core.operatorid.Smaller;

public class Filters {

	private Index index;
	private int level;
	/**
	 * One row per index column slot: [0] holds EQ, IN or a lower bound (GT, GE), and [1] holds an
	 * upper bound (LT, LE); null when no slot after level could be used.
	 */
	private FilterItem[][] filterItems;
	private ExpParse filterExp;
	private int indexColCount;
	/**
	 * Turns false when a condition is not an indexable comparison, when addFilter does not store
	 * it, or when it lies beyond the first empty slot.
	 */
	private boolean includeAll;

	public final static int EQ = 0;
	public final static int IN = 1;
	/**
	 * GT through LE must stay consecutive from 2, because addComparison flips them by arithmetic
	 * on these codes.
	 */
	public final static int GT = 2;
	public final static int GE = 3;
	public final static int LT = 4;
	public final static int LE = 5;

	public Filters(Index index, int level, ExpParse filterExp) {
		this.index = null;
		this.level = -1;
		this.filterItems = null;
		this.indexColCount = 0;
		this.includeAll = true;
		this.index = index;
		this.level = level;
		this.filterExp = filterExp;
		// index and level must be set before parsing, because addFilter maps columns through them,
		// and trimming runs only after every condition is in.
		parseFilterExp();
		computeIndexColumns();
	}

	private void computeIndexColumns() {
		// no usable comparison was found, so no index column applies
		if (filterItems == null)
			return;
		// Example: four slots, level -1, conditions on slots 0 and 2: slot 0 counts, slot 1 is
		// empty, so slot 2 is cleared, includeAll turns false and indexColCount ends at 1.
		for (int i = level + 1; i < index.colNos.length; i++) {
			if (filterItems[i][0] == null && filterItems[i][1] == null) {
				for (int j = i + 1; j < index.colNos.length; j++) {
					if (filterItems[j][0] != null || filterItems[j][1] != null)
						includeAll = false;
					filterItems[j][0] = null;
					filterItems[j][1] = null;
				}

				break;
			}
			indexColCount++;
		}

		if (indexColCount == 0)
			filterItems = null;
	}

	private boolean addFilter(int col, int op, Object value) {
		// A negative slot means this column cannot be reached from this level.
		int newCol = index.getLevelFrom(level, col);
		if (newCol < 0)
			return false;
		if (filterItems == null) {
			filterItems = new FilterItem[index.colNos.length][2];
			// The first condition creates the array; upper bounds go in slot 1, everything else in
			// slot 0.
			if (op == LT || op == LE)
				filterItems[newCol][1] = new FilterItem(op, value);
			else
				filterItems[newCol][0] = new FilterItem(op, value);
			return true;
		}
		FilterItem leftItem = filterItems[newCol][0];
		FilterItem rightItem = filterItems[newCol][1];
		// A slot is filled when it is empty, when EQ replaces a non-EQ item, or when IN replaces
		// GT or GE. Only filling an empty slot without dropping a bound returns true. Every merge returns false, so the
		// caller treats that condition as not fully covered by the index.
		switch (op) {
		case EQ:
			if (leftItem == null) {
				filterItems[newCol][0] = new FilterItem(op, value);
				filterItems[newCol][1] = null;
				return rightItem == null;
			}
			if (leftItem.op != EQ) {
				filterItems[newCol][0].op = op;
				filterItems[newCol][0].value = value;
				filterItems[newCol][1] = null;
			}
			break;

		case IN:
			if (leftItem == null) {
				filterItems[newCol][0] = new FilterItem(op, value);
				filterItems[newCol][1] = null;
				return rightItem == null;
			}
			if (leftItem.op == GT || leftItem.op == GE) {
				filterItems[newCol][0].op = op;
				filterItems[newCol][0].value = value;
				filterItems[newCol][1] = null;
			}
			break;

		case GT:
		case GE:
			if (leftItem == null) {
				filterItems[newCol][0] = new FilterItem(op, value);
				return true;
			}
			break;

		case LT:
		case LE:
			if (rightItem == null) {
				filterItems[newCol][1] = new FilterItem(op, value);
				return true;
			}
			break;
		}
		return false;
	}

	private boolean addComparison(int op, Unit left, Unit right) {
		int col;
		// The right operand is examined only when the left one is not a DSVar; a column of another
		// data set or a non-constant other side gives false.
		if (left instanceof DSVar) {
			DSVar lc = (DSVar) left;
			if (lc.getDS() == index.getDS()) {
				col = lc.getColNo();
				if (index.getLevelFrom(level, col) >= 0
						&& (right instanceof Constant))
					return addFilter(col, op, ((Constant) right).getValue(false));
			}
		} else if (right instanceof DSVar) {
			DSVar rc = (DSVar) right;
			if (rc.getDS() == index.getDS()) {
				col = rc.getColNo();
				// Flipping maps GT (2) to (2+2-2)%4+2 = 4, which is LT, and LE (5) to 5%4+2 = 3,
				// which is GE; EQ and IN keep their codes.
				if (index.getLevelFrom(level, col) >= 0
						&& (left instanceof Constant))
					// the constant stands on the left, so the comparison turns round (10 > col is col < 10)
					return addFilter(col, op >= GT ? (op + 2 - GT) % 4 + GT : op, ((Constant) left).getValue(false));
			}
		}
		return false;
	}

	private void parseUnit(Unit home) {
		// Only And is descended into; any other operator, or a comparison that addComparison
		// rejects, clears includeAll.
		if (home instanceof And) {
			parseUnit(home.getLeft());
			parseUnit(home.getRight());
			return;
		}
		if (home instanceof Equals) {
			if (!addComparison(EQ, home.getLeft(), home.getRight()))
				includeAll = false;
		} else if (home instanceof Greater) {
			if (!addComparison(GT, home.getLeft(), home.getRight()))
				includeAll = false;
		} else if (home instanceof Smaller) {
			if (!addComparison(LT, home.getLeft(), home.getRight()))
				includeAll = false;
		} else if (home instanceof NotSmaller) {
			if (!addComparison(GE, home.getLeft(), home.getRight()))
				includeAll = false;
		} else if (home instanceof NotGreater) {
			if (!addComparison(LE, home.getLeft(), home.getRight()))
				includeAll = false;
		} else if (home instanceof In) {
			if (!addComparison(IN, home.getLeft(), home.getRight()))
				includeAll = false;
		} else {
			includeAll = false;
		}
	}

	private void parseFilterExp() {
		if (filterExp == null)
			return;
		Unit home = filterExp.getHome();
		parseUnit(home);
	}

	/**
	 * Needs getIndexColCount() above 0, since filterItems is null otherwise.
	 */
	public FilterItem[] getFilter(int level) {
		return filterItems[level];
	}

	public ExpParse getFilterExp() {
		return filterExp;
	}

	public int getIndexColCount() {
		return indexColCount;
	}

	public boolean includeAllFilter() {
		return includeAll;
	}
}
