/*
 * Base for function nodes in the expression tree. setParameter parses each comma-separated
 * argument into its own ExpParse, using the cs, ds and env fields as they stand, so those must be
 * set before it is called. optimize folds a call into a Constant when its children and every
 * argument are constant and the subclass's canOptimized agrees. getExp always throws for function
 * nodes.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.ReportError;

import java.util.ArrayList;

public abstract class FunctionUnit extends Unit {

    protected CellExt1 cs;

    protected Env env;

    protected DataSet ds;

    /**
     * One entry per argument position, holding a parsed ExpParse or null for a blank argument.
     */
    protected ArrayList paramList;

    public FunctionUnit() {
        super();

        paramList = new ArrayList(3);
    }

    public abstract Object calculate();

    public String getExp() {

        // Looks up the function name in functionNames and then dsFunctionNames only to build the message. This method
        // always throws.
        Class c = getClass();
        String name = (String) LoadFunction.functionNames.get(c);
        if (name == null) {
            name = (String) LoadFunction.dsFunctionNames.get(c);
        }
        throw new ReportError(name + "函数未实现到javascript函数的转换");

    }

    protected boolean isExtended() {

        return false;

    }

    /**
     * For f(1, 2) both arguments are constant, so if canOptimized allows it, calculate runs now
     * and its result replaces the node. Blank arguments or having no arguments at all never block
     * folding.
     */
    protected Unit optimize() {

        boolean constant = true;

        if (left != null) {
            left = left.optimize();
            if (!(left instanceof Constant)) {
                constant = false;
            }
        }
        if (right != null) {
            right = right.optimize();
            if (!(right instanceof Constant)) {
                constant = false;
            }
        }

        if (paramList != null) {
            ExpParse exp;
            for (int cursor = 0; cursor < paramList.size(); cursor++) {
                exp = (ExpParse) paramList.get(cursor);
                if (exp != null) {
                    exp.optimize();
                    if (!exp.isConstantExpression()) {
                        constant = false;
                    }
                }
            }
        }

        if (constant && this.canOptimized()) {
            return new Constant(this.calculate());
        }

        return this;

    }

    protected void setParameter(String param) {

        // A null param is passed to ArgToken as null rather than trimmed.
        ArgToken st = new ArgToken(param == null ? null : param.trim(), ',');
        while (st.hasMoreElements()) {
            String myexp = st.nextToken().trim();
            ExpParse exp = null;
            if (myexp.length() > 0) {
                exp = new ExpParse(cs, ds, env, myexp);
            }
            paramList.add(exp);
        }

    }
}
