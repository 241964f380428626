/*
 * Evaluates and prints a division node of the report expression tree. Both operands are required.
 * When only the left value is a List, each element is divided by the right value in place;
 * otherwise both values go to ConvertTool.divide.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * 除运算
 *
 */
public class Divide extends Unit
{

    public Divide()
    {
        priority = 11;
    }

    public Object calculate()
    {
        if (left == null)
        {
            throw new ReportError("除操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("除操作缺少右操作数");
        }
        Object valueLeft = left.calculate();
        Object valueRight = right.calculate();
        List values = null;
        Object value = null;
        // Only a List on the left is spread out. A single value divided by a List, or a List by a
        // List, goes to ConvertTool.divide unchanged.
        if (valueLeft instanceof List && !(valueRight instanceof List))
        {
            values = (List)valueLeft;
            value = valueRight;
        }
        // The list is changed in place and returned: [6,9] / 3 gives divide(6,3) and divide(9,3)
        // at indexes 0 and 1. Group and Row elements keep their slot and take the result through
        // setValue.
        if (values != null)
        {
            int count = values.size();
            for (int i = 0; i < count; i++)
            {
                Object obj = values.get(i);
                if (obj instanceof Group)
                {
                    Group g = (Group)obj;
                    g.setValue(ConvertTool.divide(g, value));
                }
                else if (obj instanceof Row)
                {
                    Row r = (Row)obj;
                    r.setValue(ConvertTool.divide(r, value));
                }
                else
                {
                    values.set(i, ConvertTool.divide(obj, value));
                }
            }
            return values;
        }
        return ConvertTool.divide(valueLeft, valueRight);
    }

    public String getExp()
    {
        if (left == null)
        {
            throw new ReportError("除操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("除操作缺少右操作数");
        }
        return "(" + left.getExp() + "/" + right.getExp() + ")";
    }

    public boolean isOperator()
    {
        return true;
    }
}
