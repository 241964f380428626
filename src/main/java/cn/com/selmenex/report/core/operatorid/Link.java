/*
 * Evaluates a colon range between two cell references into a List of the cells it covers, fetched
 * from the CellExt1 given at construction; it cannot be printed as text.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.cell.Region;
import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.CellExt1;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

import java.util.ArrayList;
import java.util.List;

/**
 * :操作
 *
 */
public class Link extends Unit
{
    private CellExt1 cellExt;

    public Link(CellExt1 cellExt)
    {
        priority = 1;
        this.cellExt = cellExt;
    }

    public Object calculate()
    {
        if (left == null)
        {
            throw new ReportError("冒号操作缺少左操作数");
        }
        Object valueLeft = left.calculate();
        Object valueRight = null;
        Region regionLeft = null;
        Region regionRight = null;
        // The left side is evaluated and type-checked before the right operand is even checked for
        // presence.
        if (valueLeft instanceof CSVar)
        {
            regionLeft = ((CSVar)valueLeft).getRegion();
        }
        else
        {
            throw new ReportError("冒号操作的左操作数应为单元格");
        }
        if (right == null)
        {
            throw new ReportError("冒号操作缺少右操作数");
        }
        valueRight = right.calculate();
        if (valueRight instanceof CSVar)
        {
            regionRight = ((CSVar)valueRight).getRegion();
        }
        else
        {
            throw new ReportError("冒号操作的右操作数应为单元格");
        }
        List list = new ArrayList();
        // A CSVar without a region gives an empty list rather than an error.
        if (regionLeft == null || regionRight == null)
        {
            return list;
        }
        // Walks row by row from the left region's top-left to the right region's bottom-right: top
        // 2, left 1 to bottom 3, right 2 visits (2,1),(2,2),(3,1),(3,2). A reversed range visits
        // nothing, and null cells are skipped.
        for (int row = regionLeft.getTop(); row <= regionRight.getBottom(); row++)
        {
            for (int column = regionLeft.getLeft(); column <= regionRight.getRight(); column++)
            {
                CellExt cell = cellExt.getCell(row, column);
                if (cell != null)
                {
                    list.add(cell);
                }
            }
        }
        return list;
    }

    public String getExp()
    {
        throw new ReportError("非法操作符:");
    }

    public boolean isOperator()
    {
        return true;
    }

    protected boolean isExtended()
    {
        return true;
    }
}
