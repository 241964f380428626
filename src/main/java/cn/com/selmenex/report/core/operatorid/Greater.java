/*
 * Evaluates and prints a greater-than node: both operands are required, and the result is a
 * Boolean from ConvertTool.compare on the two calculated values.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

/**
 * 大于操作
 *
 */
public class Greater extends Unit
{
    public Greater()
    {
        // Shares priority 8 with Like.
        priority = 8;
    }

    public Object calculate()
    {
        if (left == null)
        {
            throw new ReportError("大于操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("大于操作缺少右操作数");
        }
        // Only a positive compare result yields TRUE; zero and negative results yield FALSE.
        if (ConvertTool.compare(left.calculate(), right.calculate()) > 0)
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }

    public String getExp()
    {
        if (left == null)
        {
            throw new ReportError("大于操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("大于操作缺少右操作数");
        }
        // Both children are checked again here because printing does not go through calculate.
        return "(" + left.getExp() + ">" + right.getExp() + ")";
    }

    public boolean isOperator()
    {
        return true;
    }

    protected boolean isExtended()
    {
        return false;
    }

}
