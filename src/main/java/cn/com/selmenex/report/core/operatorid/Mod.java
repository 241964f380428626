/*
 * Evaluates and prints a remainder node of the report expression tree. Both operands are required.
 * When only the left value is a List, each element takes the remainder by the right value in
 * place; otherwise both values go to ConvertTool.mod.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * 求余操作
 *
 */
public class Mod extends Unit
{

    public Mod()
    {
        priority = 11;
    }

    public Object calculate()
    {
        if (left == null)
        {
            throw new ReportError("求余操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("求余操作缺少右操作数");
        }
        Object valueLeft = left.calculate();
        Object valueRight = right.calculate();
        List values = null;
        Object value = null;
        // Only a List on the left is spread out. A single value mod a List, or a List mod a List,
        // goes straight to ConvertTool.mod.
        if (valueLeft instanceof List && !(valueRight instanceof List))
        {
            values = (List)valueLeft;
            value = valueRight;
        }
        // The same list is changed and returned: [7,9] % 4 gives mod(7,4) and mod(9,4) at indexes
        // 0 and 1. Group and Row elements keep their slot and take the result through setValue.
        if (values != null)
        {
            int count = values.size();
            for (int i = 0; i < count; i++)
            {
                Object obj = values.get(i);
                if (obj instanceof Group)
                {
                    Group g = (Group)obj;
                    g.setValue(ConvertTool.mod(g, value));
                }
                else if (obj instanceof Row)
                {
                    Row r = (Row)obj;
                    r.setValue(ConvertTool.mod(r, value));
                }
                else
                {
                    values.set(i, ConvertTool.mod(obj, value));
                }
            }
            return values;
        }
        return ConvertTool.mod(valueLeft, valueRight);
    }

    public String getExp()
    {
        if (left == null)
        {
            throw new ReportError("求余操作缺少左操作数");
        }
        else if (right == null)
        {
            throw new ReportError("求余操作缺少右操作数");
        }
        return "(" + left.getExp() + "%" + right.getExp() + ")";
    }

    public boolean isOperator()
    {
        return true;
    }
}
