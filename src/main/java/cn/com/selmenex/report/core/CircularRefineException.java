/*
 * Signals a circular reference at a cell and builds a message from the source ids of cells reached
 * from it. getMessage starts buildPath at the error cell with an empty Queue. The cell overload
 * follows the cell's expression home and its left and top head cells. The Unit overload walks an
 * expression tree through function parameters, CSVar source cells, CSCurrent current cells and
 * left and right children. The two overloads call each other and share the queue as a record of
 * visited cells.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.util.Queue;

public class CircularRefineException extends RuntimeException
{

	private CellExt	errorCell;

	public CircularRefineException(CellExt ce)
	{

		errorCell = ce;

	}

	private String buildPath(CellExt ref, Queue way)
	{

		String pathString = "";
		CellExt ref0 = errorCell.getCellSet().getCell(0, 0);
		// 已经走过的单元格不再重复搜索
		for (int i = 0; i < way.size(); i++)
		{
			// Comparing by identity against visited cells means each cell is expanded at most
			// once, which ends the recursion even when references loop.
			if ((CellExt)way.peek(i) == ref)
				return pathString;
		}
		way.put(ref);
		// The corner cell at row 0, column 0 ends the walk and is never listed.
		if (ref == null || (ref.getRow() == 0 && ref.getCol() == 0))
			return pathString;

		if (ref.props.exp != null)
			pathString += buildPath(ref.props.exp.getHome(), way);
		CellExt ce = ref.getLeftHead();
		if (ce != null && ce != ref0)
		{
			pathString += (ce.getSourceId() + "-");
			pathString += buildPath(ce, way);
		}
		ce = ref.getTopHead();
		if (ce != null && ce != ref0)
		{
			pathString += (ce.getSourceId() + "-");
			pathString += buildPath(ce, way);
		}
		return pathString;
	}

	private String buildPath(Unit unit, Queue way)
	{

		String pathString = "";
		CellExt ref0 = errorCell.getCellSet().getCell(0, 0);

		if (unit == null)
			return "";

		if (unit instanceof FunctionUnit)
		{
			for (int i = 0; i < ((FunctionUnit)unit).paramList.size(); i++)
			{
				Object tmp = ((FunctionUnit)unit).paramList.get(i);
				// Only nested ExpParse parameters are followed; other parameter objects add
				// nothing to the path.
				if (tmp == null || tmp instanceof String || !(tmp instanceof ExpParse))
					continue;
				pathString += buildPath(((ExpParse)tmp).getHome(), way);
			}
		}
		else
		{
			if (unit instanceof CSVar)
			{
				CellExt ce = ((CSVar)unit).getSource();
				if (ce != ref0)
				{
					pathString += (ce.getSourceId() + "-");
					pathString += buildPath(ce, way);
				}
			}
			else
			{
				if (unit instanceof CSCurrent)
				{
					CellExt ce = ((CSCurrent)unit).cs.getCurrent();
					if (ce != ref0)
					{
						pathString += (ce.getSourceId() + "-");
						pathString += buildPath(ce, way);
					}
				}
			}
		}
		if (unit.getLeft() != null)
		{
			pathString += buildPath(unit.getLeft(), way);
		}
		if (unit.getRight() != null)
		{
			pathString += buildPath(unit.getRight(), way);
		}

		return pathString;
	}

	public CellExt getCell()
	{

		return errorCell;

	}

	public String getMessage()
	{

		Queue way = new Queue();
		String path = buildPath(errorCell, way);
		// The message is the error cell's id followed by the ids found on the walk, each ending in
		// a dash.
		return (errorCell.getSourceId() + "-" + path + "存在循环引用");

	}
}
