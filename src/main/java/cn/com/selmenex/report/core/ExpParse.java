/*
 * Parses an expression string into a tree of Unit nodes inside the constructor, then evaluates or
 * renders that tree on demand. create walks the string with the shared location cursor. It turns
 * operator characters into operator nodes and passes everything else to createNode, which builds
 * constants, cell references, dataset columns and function calls with help from scanId,
 * scanParameter and createDSNode. Each new node is spliced into the tree rooted at home according
 * to its priority. preNode remembers the previous token, so '.' and '[' are read differently after
 * an operand than after an operator. Errors from parsing, calculate and getExp come out as
 * ReportError with the expression text put in front of the message, except IlIIIIlIIIIlIIIl, which
 * calculate and getExp rethrow as is.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.core.function.DSMember;
import cn.com.selmenex.report.core.operatorid.Add;
import cn.com.selmenex.report.core.operatorid.And;
import cn.com.selmenex.report.core.operatorid.Divide;
import cn.com.selmenex.report.core.operatorid.Equals;
import cn.com.selmenex.report.core.operatorid.Greater;
import cn.com.selmenex.report.core.operatorid.In;
import cn.com.selmenex.report.core.operatorid.Like;
import cn.com.selmenex.report.core.operatorid.Link;
import cn.com.selmenex.report.core.operatorid.Mod;
import cn.com.selmenex.report.core.operatorid.Multiply;
import cn.com.selmenex.report.core.operatorid.Not;
import cn.com.selmenex.report.core.operatorid.NotEquals;
import cn.com.selmenex.report.core.operatorid.NotGreater;
import cn.com.selmenex.report.core.operatorid.NotSmaller;
import cn.com.selmenex.report.core.operatorid.Or;
import cn.com.selmenex.report.core.operatorid.Smaller;
import cn.com.selmenex.report.core.operatorid.Subtract;
import cn.com.selmenex.report.core.operatorid.To;
import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.report.dataset.Filters;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.ExpString;
import cn.com.selmenex.util.ReportError;

public class ExpParse {

    /**
     * Cell context. When it is null, '{' and '[' are not read as select, list, move or offset, and
     * "value" and cell-source names are not looked up.
     */
    protected CellExt1 cs;


    /**
     * A null env passed to the private constructor is replaced by ConvertTool.getEnv() before
     * parsing starts.
     */
    protected Env env;

    /**
     * Dataset whose column names, '#n' indexes and dataset functions are tried before parameters,
     * cell sources and ordinary functions.
     */
    protected DataSet ds;

    protected String expStr;

    private boolean filtersLoaded = false;
    private Filters cachedFilters = null;

    /**
     * Cursor into expStr shared by create, createNode, scanId and scanParameter; each one leaves
     * it just past the text it consumed.
     */
    protected int location;

    /**
     * Root of the parsed tree; null when expStr is empty or only whitespace, in which case
     * calculate and getExp return null.
     */
    protected Unit home;

    /**
     * Set in create only after createNode returns, so while the next token is being built it still
     * refers to the previous token.
     */
    protected Unit preNode;

    /**
     * Only the constructor taking detectExtended fills this in; every other constructor leaves it
     * false, whatever checkExtended would report.
     */
    protected boolean extended = false;

    public ExpParse(CellExt1 cs, DataSet ds, Env env, String expStr) {
        this(cs, ds, env, expStr, false);
    }

    /**
     * Parsing and a first optimize both run here, so a constructed object is ready for calculate;
     * a ReportError gets the expression prepended, and any other Throwable is wrapped with itself
     * as the cause.
     */
    private ExpParse(CellExt1 cs, DataSet ds, Env env, String expStr, boolean detectExtended) {

        if (env == null) {
            env = ConvertTool.getEnv();
        }

        this.cs = cs;
        this.env = env;
        this.ds = ds;
        this.expStr = expStr;

        location = 0;
        try {
            create();
            if (home != null) {
                home = home.optimize();
            }
            // Runs after optimize, so it inspects the folded tree rather than the raw one.
            if (detectExtended) {
                extended = checkExtended();
            }
        } catch (ReportError err) {
            err.setErrorMsg("表达式" + expStr + "中" + err.getErrorMsg());
            throw err;
        } catch (Throwable th) {
            throw new ReportError("表达式" + expStr + "中" + th.getMessage(), th);
        }

    }

    /**
     * The environment comes from the cell when one is given, otherwise from ConvertTool.getEnv().
     */
    public ExpParse(CellExt1 cs, DataSet ds, String expStr) {
        this(cs, ds, cs == null ? ConvertTool.getEnv() : cs.getEnv(), expStr, false);
    }

    public ExpParse(CellExt1 cs, String expStr) {
        this(cs, null, cs == null ? ConvertTool.getEnv() : cs.getEnv(), expStr, false);
    }

    public ExpParse(CellExt1 cs, String expStr, boolean detectExtended) {
        this(cs, null, cs == null ? ConvertTool.getEnv() : cs.getEnv(), expStr, detectExtended);
    }

    public ExpParse(DataSet ds, Env env, String expStr) {
        this(null, ds, env, expStr, false);
    }

    public ExpParse(Env env, String expStr) {
        this(null, null, env, expStr, false);
    }

    public ExpParse(String expStr) {
        this(null, null, null, expStr, false);
    }

    /**
     * Peeks past whitespace without moving location; true only if the next non-blank character is
     * '(', which is what makes an identifier a function call, so "sum (x)" counts as one.
     */
    private boolean isParenNext() {
        int cursor = location, len = expStr.length();
        while (cursor < len && Character.isWhitespace(expStr.charAt(cursor))) {
            cursor++;
        }
        if (cursor >= len) {
            return false;
        }
        return expStr.charAt(cursor) == '(';
    }

    /**
     * Delegates to the root node; IlIIIIlIIIIlIIIl passes through untouched, while any other
     * failure gets the expression text prefixed.
     */
    public Object calculate() {
        try {
            if (home == null) {
                return null;
            }
            return home.calculate();
        } catch (IlIIIIlIIIIlIIIl err) {
            throw err;
        } catch (ReportError err) {
            err.setErrorMsg("表达式" + expStr + "中" + err.getMessage());
            throw err;
        } catch (Throwable th) {
            throw new ReportError("表达式" + expStr + "中" + th.getMessage(), th);
        }
    }

    public boolean checkExtended() {

        if (home == null) {
            return false;
        }
        return home.isExtended();

    }

    /**
     * Builds the tree in one left-to-right pass; brackets never become nodes, they only change the
     * depth recorded on later nodes.
     */
    protected void create() {

        int len = expStr.length();
        Unit pre = null;
        char ch;
        // Current bracket depth: '(' raises it, ')' lowers it, and each node receives the value
        // through setInBrackets.
        int accPriority = 0;
        while (location < len) {
            ch = expStr.charAt(location);

            if (Character.isWhitespace(ch)) {
                location++;
                continue;
            }
            // Reset for each token so that each switch arm either assigns pre or throws; the
            // bracket arms skip placement with continue.
            pre = null;
            switch (ch) {
                // Two-character forms are tried first: "!=" gives NotEquals and advances past both
                // characters, while a bare '!' gives Not.
                case '!':
                    location++;
                    if (location < len && expStr.charAt(location) == '=') {
                        pre = new NotEquals();
                        location++;
                    }
                    if (pre == null) {
                        pre = new Not();
                    }
                    break;
                // A single '=' and "==" both produce Equals.
                case '=':
                    location++;
                    if (location < len && expStr.charAt(location) == '=') {
                        location++;
                    }
                    pre = new Equals();
                    break;
                case '>':
                    location++;
                    if (location < len && expStr.charAt(location) == '=') {
                        pre = new NotSmaller();
                        location++;
                    }
                    if (pre == null) {
                        pre = new Greater();
                    }
                    break;
                // "<=" gives NotGreater and "<>" gives NotEquals just like "!="; otherwise a bare
                // '<' is Smaller.
                case '<':
                    location++;
                    if (location < len && expStr.charAt(location) == '=') {
                        pre = new NotGreater();
                        location++;
                    } else if (location < len && expStr.charAt(location) == '>') {
                        pre = new NotEquals();
                        location++;
                    }
                    if (pre == null) {
                        pre = new Smaller();
                    }
                    break;
                // "&&" is And; a lone '&' becomes the function node named address.
                case '&':
                    location++;
                    if (location < len && expStr.charAt(location) == '&') {
                        pre = new And();
                        location++;
                    } else {
                        pre = LoadFunction.newFunction("address", env, cs, ds);
                    }
                    break;
                // "||" is Or, but a lone '|' has no meaning and is rejected.
                case '|':
                    location++;
                    if (location < len && expStr.charAt(location) == '|') {
                        pre = new Or();
                        location++;
                    } else {
                        throw new ReportError("不能识别标识符|");
                    }
                    break;
                case '+':
                    pre = new Add();
                    location++;
                    break;
                // '-' always yields Subtract here; no separate unary form is created.
                case '-':
                    pre = new Subtract();
                    location++;
                    break;
                case '*':
                    pre = new Multiply();
                    location++;
                    break;
                case '/':
                    pre = new Divide();
                    location++;
                    break;
                case '%':
                    pre = new Mod();
                    location++;
                    break;
                case '(':
                    accPriority++;
                    location++;
                    continue;
                case ')':
                    // Decrements before testing, so a close bracket with nothing open, as in "a)",
                    // fails immediately.
                    if (--accPriority < 0) {
                        throw new ReportError("括号不匹配，右括号太多！");
                    }
                    location++;
                    continue;
                // After nothing or after an operator, the dot begins an operand such as ".5" and
                // createNode reads it with the dot included; after an operand it is member access,
                // built as dsmember, and the dot is consumed here.
                case '.':
                    if (preNode == null || preNode.isOperator()) {
                        pre = createNode();
                    } else {
                        pre = LoadFunction.newFunction("dsmember", env, cs, ds);
                        location++;
                    }
                    break;
                case ':':
                    pre = new Link(cs);
                    location++;
                    break;
                // Commas are legal only inside function arguments, which scanParameter removes
                // whole, so a comma reaching this loop is reported with its position.
                case ',':
                    throw new ReportError("位置" + location + "不应该出现逗号");
                default:
                    pre = createNode();
                    break;
            }
            // The depth is set before placement because the walk below compares getPriority
            // values.
            pre.setInBrackets(accPriority);
            preNode = pre;
            if (home == null) {
                home = pre;
            } else {
                // walk down the right spine until a node that binds at least as loosely as the new one
                Unit posIns = home, posAdd = null;
                // Higher priority values sit deeper. For example, home has priority 2 and its
                // right leaf has 9: a new node of priority 5 passes home, stops at the leaf, takes
                // it as its left child and becomes home's right child. A new node of priority 1
                // stops at home and becomes the root. Equal priorities stop the walk, so the newer
                // node takes the older as its left child.
                while (posIns != null && posIns.getPriority() < pre.getPriority()) {
                    posAdd = posIns;
                    posIns = posIns.getRight();
                }
                // posIns is null when the walk runs off the bottom, as for an operand appended
                // under the last operator.
                pre.setLeft(posIns);
                if (posAdd != null) {
                    posAdd.setRight(pre);
                } else {
                    home = pre;
                }
            }
        }
        // Unclosed brackets can only be detected once the whole string has been read.
        if (accPriority > 0) {
            throw new ReportError("括号不匹配，左括号太多！");
        }

    }

    /**
     * Resolves id against one dataset. With cdt true it needs ds, checks the column and returns
     * null when id is neither a column nor a dataset-function call, so the caller can try other
     * meanings. With cdt false, used after member access, it builds a name-based DSVar without
     * consulting ds.
     */
    protected Unit createDSNode(DataSet ds, String id, boolean cdt) {
        int no;

        // "#2" parses to column number 2; a non-numeric tail throws, and an index equal to
        // getColumnCount passes the range check. With cdt false the '#' form falls through and is
        // used as a plain name.
        if (id.charAt(0) == '#') {
            try {
                no = Integer.parseInt(id.substring(1));
            } catch (NumberFormatException err) {
                throw new ReportError("数据集列索引格式不正确");
            }
            if (cdt) {
                if (ds == null) {
                    throw new ReportError("数据集未产生");
                }
                if (no > ds.getColumnCount()) {
                    throw new ReportError("数据集列索引超出范围");
                }
                return new DSVar(ds, no);
            }
        }

        // Only dataset function names are accepted as calls here; any other call returns null so
        // createNode can try ordinary functions. The dataset is bound into the function only when
        // cdt is true.
        if (isParenNext()) {
            if (LoadFunction.isDSFunName(id)) {
                FunctionUnit fn;
                if (cdt) {
                    fn = LoadFunction.newDSFunction(id, env, cs, ds);
                } else {
                    fn = LoadFunction.newDSFunction(id, env, cs);
                }
                fn.setParameter(scanParameter());
                return fn;
            }
            return null;
        }

        if (!cdt) {
            return new DSVar(ds, id);
        }

        if (ds == null) {
            throw new ReportError("数据集未产生");
        }

        if (ds.isColumnName(id)) {
            return new DSVar(ds, ds.getColumnNo(id));
        } else {
            return null;
        }

    }

    /**
     * Builds one operand, keyword or function node starting at location and leaves location after
     * it; the first character chooses the form, and otherwise an identifier is resolved in a fixed
     * order.
     */
    protected Unit createNode() {

        char start = expStr.charAt(location);
        int end = -1;
        switch (start) {
            // The text between the quotes becomes a Constant as is. For 'ab'+1 the constant is ab
            // and location ends on '+'.
            case '\'':
            case '"':
                end = ExpString.scanQuotation(expStr, location);
                if (end == -1) {
                    throw new ReportError("引号不匹配");
                }
                String sValue = expStr.substring(location + 1, end);
                location = end + 1;
                return new Constant(sValue);
            // Without a cell the brace falls through to scanId. With one, the raw text inside the
            // braces becomes the argument list of select and is split on commas there.
            case '{':
                if (cs == null) {
                    break;
                }
                end = ExpString.scanBrace(expStr, location);
                if (end == -1) {
                    throw new ReportError("大括号不匹配");
                }
                FunctionUnit funit = LoadFunction.newFunction("select", env, cs, ds);
                funit.setParameter(expStr.substring(location + 1, end));
                location = end + 1;
                return funit;
            case '[':
                if (cs == null) {
                    break;
                }
                end = ExpString.scanBracket(expStr, location);
                if (end == -1) {
                    throw new ReportError("中括号不匹配");
                }
                // The same brackets mean list after nothing or an operator, move after a cell
                // reference, and offset after any other operand.
                if (preNode == null || preNode.isOperator()) {
                    funit = LoadFunction.newFunction("list", env, cs, ds);
                    funit.setParameter(expStr.substring(location + 1, end));
                } else {
                    if (preNode instanceof CSVar) {
                        funit = LoadFunction.newFunction("move", env, cs, ds);
                        funit.setParameter(expStr.substring(location + 1, end));
                    } else {
                        funit = LoadFunction.newFunction("offset", env, cs, ds);
                        funit.setParameter(expStr.substring(location + 1, end));
                    }
                }
                location = end + 1;
                return funit;

        }

        String id = scanId();

        {
            // Keywords are matched case-insensitively before any lookup, so a column or parameter
            // named and, or, not, in, to or like cannot be referenced by its bare name.
            if (id.equalsIgnoreCase("and")) {
                return new And();
            } else if (id.equalsIgnoreCase("or")) {
                return new Or();
            } else if (id.equalsIgnoreCase("not")) {
                return new Not();
            } else if (id.equalsIgnoreCase("in")) {
                return new In();
            } else if (id.equalsIgnoreCase("to")) {
                return new To();
            } else if (id.equalsIgnoreCase("like")) {
                return new Like();
            }

            DataSet myds = ds;

            // The digit test keeps a number such as 3.5 from being split. Only a prefix registered
            // as a dataset name in env qualifies, and then the rest must resolve on that dataset
            // or an error is raised.
            int pos = id.indexOf('.');
            if (pos > 0 && !Character.isDigit(id.charAt(0))) {
                String csname = id.substring(0, pos);
                if (env.isDataSetName(csname)) {
                    DataSet cds = env.getDataSet(csname);
                    String fname = id.substring(pos + 1);
                    Unit comma = createDSNode(cds, fname, true);
                    if (comma != null) {
                        return comma;
                    }
                    throw new ReportError("有不可识别的数据集函数" + fname);
                }
            }

            // The parser's own dataset is tried before parameters, cell sources and functions, so
            // a column name shadows a parameter with the same name.
            if (myds != null) {
                Unit comma = createDSNode(myds, id, true);
                if (comma != null) {
                    return comma;
                }
            }

            // Right after a dsmember token, the name is taken as a member by name without checking
            // any dataset.
            if (preNode instanceof DSMember) {
                Unit comma = createDSNode(myds, id, false);
                if (comma != null) {
                    return comma;
                }
            }

            // '@' is simply dropped; '$' is dropped and sets isAbsolute, which reaches only a
            // CSVar built from a source cell. For example, "$A1" is looked up as A1 with
            // isAbsolute true.
            boolean isAbsolute = false;
            char ch = id.charAt(0);
            if (ch == '@') {
                id = id.substring(1);
            } else if (ch == '$') {
                id = id.substring(1);
                isAbsolute = true;
            }

            // "value" in any letter case refers to the current cell.
            if (cs != null && id.equalsIgnoreCase("value")) {
                return new CSCurrent(cs);
            }

            // The parameter's value is fetched now and stored in a Constant, so it reflects env as
            // it was at parse time.
            if (env.isParamName(id)) {
                return new Constant(env.getParam(id));
            }

            // A source name whose getSource is null still becomes a CSVar, built by name from the
            // current cell.
            if (cs != null && cs.isSource(id)) {
                if (cs.getSource(id) == null) {
                    return new CSVar(cs, id);
                } else {
                    return new CSVar(cs.getSource(id), isAbsolute);
                }
            }

            // An unrecognised name followed by '(' is an error, never a literal.
            if (isParenNext()) {
                if (LoadFunction.isFunName(id)) {
                    FunctionUnit fn = LoadFunction.newFunction(id, env, cs, ds);
                    fn.setParameter(scanParameter());
                    return fn;
                } else {
                    throw new ReportError("未知的函数" + id);
                }
            }


            // Anything left over becomes a Constant of whatever ConvertTool.parse makes of the
            // text.
            Object value = ConvertTool.parse(id);
            return new Constant(value);
        }

    }

    public CellExt1 getCS() {

        return cs;

    }

    public String getExp() {

        try {
            if (home == null) {
                return null;
            }
            return home.getExp();
        } catch (IlIIIIlIIIIlIIIl err) {
            throw err;
        } catch (ReportError err) {
            err.setErrorMsg("表达式" + expStr + "中" + err.getMessage());
            throw err;
        } catch (Throwable th) {
            throw new ReportError("表达式" + expStr + "中" + th.getMessage(), th);
        }

    }

    /**
     * The dataset is compared by reference, so a group over a different DataSet instance gets
     * null. Otherwise the group builds the filters from this parser.
     */
    public Filters getFilters(Group group) {

        if (group.getDataSet() != ds) {
            return null;
        }
        if (!filtersLoaded) {
            cachedFilters = group.getFilters(this);
        }
        return cachedFilters;

    }

    public Unit getHome() {

        return home;

    }

    public boolean isComplicated() {

        return home != null && home.isComplicated();

    }

    /**
     * True only when the root itself is a Constant, such as after optimize has folded it;
     * FunctionUnit.optimize relies on this for each argument.
     */
    public boolean isConstantExpression() {

        return home instanceof Constant;

    }

    public boolean isExtended() {

        return extended;

    }

    /**
     * The constructor already optimizes once; this runs the folding again on the current tree.
     */
    public void optimize() {

        if (home != null) {
            home = home.optimize();
        }

    }

    /**
     * Reads from location up to whitespace or one of the listed characters; '.', ',', '#', '@',
     * '$' and quotes do not stop it. "ds1.amt+1" yields "ds1.amt" with location on '+'. It returns
     * an empty string when location is already on a stop character.
     */
    protected String scanId() {

        int end = expStr.length(), start = location;
        char ch;

        while (location < end) {
            ch = expStr.charAt(location);
            if (Character.isWhitespace(ch)) {
                break;
            }
            switch (ch) {
                case '+':
                case '-':
                case '*':
                case '/':
                case '%':
                case '=':
                case '&':
                case '|':
                case '!':
                case ':':
                case '>':
                case '<':
                case '(':
                case ')':
                case '[':
                case ']':
                case '{':
                case '}':
                    // This break only leaves the switch; the break after the switch then ends the
                    // loop, while the default arm continues it.
                    break;
                default:
                    location++;
                    continue;
            }
            break;
        }

        return expStr.substring(start, location);

    }

    /**
     * Requires '(' after optional whitespace and uses scanParenthesis to find its partner. For
     * "sum( a,b ) + 1" positioned after sum, it returns " a,b " and leaves location just past ')'.
     */
    protected String scanParameter() {

        int end = expStr.length();
        while (location < end && Character.isWhitespace(expStr.charAt(location))) {
            location++;
        }
        if (location == end) {
            throw new ReportError("函数缺少参数");
        }
        if (expStr.charAt(location) != '(') {
            throw new ReportError("函数缺少参数");
        }
        end = ExpString.scanParenthesis(expStr, location);
        if (end == -1) {
            throw new ReportError("函数括号不匹配");
        }
        String param = expStr.substring(location + 1, end);
        location = end + 1;
        return param;

    }

    /**
     * Returns the source text as given, not a form rebuilt from the tree.
     */
    public String toString() {

        return expStr;

    }
}
