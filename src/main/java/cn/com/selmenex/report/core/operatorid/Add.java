/*
 * Evaluates and prints a plus node of the report expression tree. calculate adds two single values
 * with ConvertTool.add. When exactly one side is a List, it adds the other value to each element
 * in place. With no left operand it acts as unary plus.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * 加运算
 *
 */
public class Add extends Unit
{

    public Add()
    {
        priority = 10;
    }

    public Object calculate()
    {
        if (right == null)
        {
            throw new ReportError("加操作缺少右操作数");
        }
        else if (left == null)
        {
            return right.calculate();
        }
        Object valueLeft = left.calculate();
        Object valueRight = right.calculate();
        List values = null;
        Object value = null;
        // Tracks whether the List was on the left, so operand order is kept: 5 + [1,2] calls
        // add(5,1) and add(5,2).
        boolean forward = true;
        if (valueLeft instanceof List && !(valueRight instanceof List))
        {
            values = (List)valueLeft;
            value = valueRight;
        }
        else if (!(valueLeft instanceof List) && valueRight instanceof List)
        {
            values = (List)valueRight;
            value = valueLeft;
            forward = false;
        }
        // values is null when both or neither side is a List, and then the pair goes to
        // ConvertTool.add as is. Otherwise the list itself is changed and returned: Group and Row
        // elements get the sum through setValue, and other elements are replaced.
        if (values != null)
        {
            int count = values.size();
            for (int i = 0; i < count; i++)
            {
                Object obj = values.get(i);
                if (obj instanceof Group)
                {
                    Group g = (Group)obj;
                    g.setValue(forward ? ConvertTool.add(g, value) : ConvertTool.add(value, g));
                }
                else if (obj instanceof Row)
                {
                    Row r = (Row)obj;
                    r.setValue(forward ? ConvertTool.add(r, value) : ConvertTool.add(value, r));
                }
                else
                {
                    values.set(i, forward ? ConvertTool.add(obj, value) : ConvertTool.add(value, obj));
                }
            }
            return values;
        }
        return ConvertTool.add(valueLeft, valueRight);
    }

    public String getExp()
    {
        if (right == null)
        {
            throw new ReportError("加操作缺少右操作数");
        }
        else if (left == null)
        {
            // Unary plus prints without brackets.
            return right.getExp();
        }
        return "(" + left.getExp() + "+" + right.getExp() + ")";
    }

    public boolean isOperator()
    {
        return true;
    }
}
