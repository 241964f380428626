/*
 * Implements the member operator: the left operand must yield a DataSet, which is bound into the
 * right operand before that operand is evaluated and its result returned. The right operand may
 * only be a DSVar or a DSFunction.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.DSVar;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.util.ReportError;

// 数据集取成员函数
public class DSMember extends FunctionUnit {
    public DSMember() {
        priority = 14;
    }

    @Override
    public Object calculate() {
        if (left == null) {
            throw new ReportError("数据集取成员函数左操作数为空");
        }
        if (right == null) {
            throw new ReportError("数据集取成员函数右操作数为空");
        }
        Object obj = left.calculate();
        if (!(obj instanceof DataSet)) {
            throw new ReportError("数据集取成员函数左操作数不是数据集");
        } else {
            // setDS has to precede calculate, since the right operand reads the data set bound to
            // it at that moment.
            if (right instanceof DSVar) {
                ((DSVar) right).setDS((DataSet) obj);
                return right.calculate();
            } else if (right instanceof DSFunction) {
                ((DSFunction) right).setDS((DataSet) obj);
                return right.calculate();
            } else {
                throw new ReportError("数据集取成员函数右操作数不是数据集的函数");
            }
        }
    }

    /**
     * Returns false, since the result depends on whichever data set the left operand yields at
     * each call.
     */
    @Override
    protected boolean canOptimized() {
        return false;
    }
}
