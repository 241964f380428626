/*
 * Evaluates and prints a multiplication node of the report expression tree. Both operands are
 * required. When exactly one value is a List, each element is multiplied by the other value in
 * place; otherwise both go to ConvertTool.multiply.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * 乘运算
 *
 */
public class Multiply extends Unit
{

    public Multiply()
    {
        priority = 11;
    }

    public Object calculate()
    {
        if (left == null)
        {
            throw new ReportError("乘操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("乘操作缺少右操作数");
        }
        Object valueLeft = left.calculate();
        Object valueRight = right.calculate();
        List values = null;
        Object value = null;
        // Unlike Divide and Mod in this package, a List on either side is spread out. A List on
        // both sides goes to ConvertTool.multiply unchanged.
        if (valueLeft instanceof List && !(valueRight instanceof List))
        {
            values = (List)valueLeft;
            value = valueRight;
        }
        else if (!(valueLeft instanceof List) && valueRight instanceof List)
        {
            values = (List)valueRight;
            value = valueLeft;
        }
        // Each element is passed first and the single value second, whichever side the List came
        // from, so 3 * [2,4] calls multiply(2,3) and multiply(4,3). Group and Row elements get the
        // product through setValue, and the same list is returned.
        if (values != null)
        {
            int count = values.size();
            for (int i = 0; i < count; i++)
            {
                Object obj = values.get(i);
                if (obj instanceof Group)
                {
                    Group g = (Group)obj;
                    g.setValue(ConvertTool.multiply(g, value));
                }
                else if (obj instanceof Row)
                {
                    Row r = (Row)obj;
                    r.setValue(ConvertTool.multiply(r, value));
                }
                else
                {
                    values.set(i, ConvertTool.multiply(obj, value));
                }
            }
            return values;
        }
        return ConvertTool.multiply(valueLeft, valueRight);
    }

    public String getExp()
    {
        if (left == null)
        {
            throw new ReportError("乘操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("乘操作缺少右操作数");
        }
        return "(" + left.getExp() + "*" + right.getExp() + ")";
    }

    public boolean isOperator()
    {
        return true;
    }
}
