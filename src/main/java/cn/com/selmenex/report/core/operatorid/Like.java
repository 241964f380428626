/*
 * Evaluates a like node that matches a left string against a right pattern with
 * StringUtils.matches and returns a Boolean; it cannot be printed as an expression.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.StringUtils;

/**
 * like操作
 *
 */
public class Like extends Unit
{

    public Like()
    {
        priority = 8;
    }

    public Object calculate()
    {
        if (left == null)
        {
            throw new ReportError("like操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("like操作缺少右操作数");
        }
        // Both results pass through ConvertTool.getValue before the null and type checks.
        Object valueLeft = ConvertTool.getValue(left.calculate());
        Object valueRight = ConvertTool.getValue(right.calculate());
        // A null on either side gives FALSE before any type check, so null never raises the string
        // errors.
        if (valueLeft == null || valueRight == null)
        {
            return Boolean.FALSE;
        }
        if (!(valueLeft instanceof String))
        {
            throw new ReportError("like操作的左操作数应为字符串");
        }
        if (!(valueRight instanceof String))
        {
            throw new ReportError("like操作的右操作数应为字符串");
        }
        if (StringUtils.matches((String)valueLeft, (String)valueRight, false))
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
        // Always throws, so an expression holding like cannot be rendered as text.
        throw new ReportError("非法操作符like");
    }

    protected boolean isExtended()
    {
        return false;
    }

    public boolean isOperator()
    {
        return true;
    }

}
