/*
 * Keeps a process-wide registry that maps lower-cased function names to the classes that implement
 * them, in two separate namespaces: dataset functions and ordinary functions. The static
 * initializer registers the built-in set first and then the entries read from a custom XML file,
 * so a custom entry can add a name but cannot replace a built-in one. Lookups and factory methods
 * lower-case the name they are given, so names are case-insensitive. The factories build a fresh
 * instance on each call and inject the environment, the cell and the dataset into it. Reverse maps
 * keyed by class are kept alongside the forward maps.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.ReportError;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LoadFunction {
	/**
	 * Ordinary functions keyed by lower-cased name. A name may appear both here and in dsFunctions
	 * with different classes, as "sum" and "scope" do, because the two maps are separate
	 * namespaces.
	 */
	private static HashMap<String, Class> functions = new HashMap<String, Class>(
			20);
	private static HashMap<String, Class> dsFunctions = new HashMap<String, Class>(
			20);
	/**
	 * Reverse map from class to registered name. When one class is registered under two names the
	 * later registration wins: ToString is added as "str" and then as "tostring", so it maps back
	 * to "tostring". The field is package-private, so other classes in this package can read it.
	 */
	static HashMap<Class, String> functionNames = new HashMap<Class, String>(20);
	/**
	 * Same reverse mapping for dataset functions; only addDSFunction fills it.
	 */
	static HashMap<Class, String> dsFunctionNames = new HashMap<Class, String>(20);
	static {
		// Built-ins must be registered before custom entries. Because duplicates throw, a custom
		// entry that reuses a built-in name is rejected rather than overriding it.
		loadSystemFunctions();
		loadCustomFunctions();
	}

	/**
	 * Resolves the class before checking for a duplicate. An unknown class therefore fails with a
	 * RuntimeException that carries only the ClassNotFoundException message, even when the name is
	 * also a duplicate. A duplicate is judged on the lower-cased name, so "Get" and "get" count as
	 * the same name.
	 */
	public static void addDSFunction(String funcName, String classname) {
		try {
			String fname = funcName.toLowerCase();
			Class clazz = Class.forName(classname);
			if (dsFunctions.containsKey(fname)) {
				throw new RuntimeException("系统中有两个叫" + fname + "的数据集函数！");
			}
			// Both maps are updated together so that forward and reverse lookups stay in step.
			dsFunctions.put(fname, clazz);
			dsFunctionNames.put(clazz, fname);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Registers an already loaded class without a reflective lookup, under the same duplicate rule
	 * as the String overload, compared after lower-casing.
	 */
	public static void addFunction(String funcName, Class clazz) {
		String fname = funcName.toLowerCase();
		if (functions.containsKey(fname)) {
			throw new RuntimeException("系统中有两个叫" + fname + "的函数！");
		}
		functions.put(fname, clazz);
		functionNames.put(clazz, fname);
	}

	/**
	 * String-based variant used by the built-in table and the XML loader. The class must be on the
	 * classpath at registration time, not only when the function is first called.
	 */
	public static void addFunction(String funcName, String classname) {
		try {
			String fname = funcName.toLowerCase();
			Class clazz = Class.forName(classname);
			if (functions.containsKey(fname)) {
				throw new RuntimeException("系统中有两个叫" + fname + "的函数！");
			}
			functions.put(fname, clazz);
			functionNames.put(clazz, fname);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Case-insensitive membership test in the dataset namespace; a null name throws
	 * NullPointerException from toLowerCase. Callers can check this before calling newDSFunction,
	 * which does not handle unknown names.
	 */
	public static boolean isDSFunName(String name) {
		name = name.toLowerCase();
		return dsFunctions.containsKey(name);
	}

	/**
	 * Same check against the ordinary-function namespace. "SUM" returns true here and also in
	 * isDSFunName, since both maps hold "sum".
	 */
	public static boolean isFunName(String name) {
		name = name.toLowerCase();
		return functions.containsKey(name);
	}

	public static void loadCustomFunctions() {
		// The file name is appended directly to the root path, so sRootPath must already end with
		// a path separator.
		String fname = Env.sRootPath + "ebcustomfunc.xml";
		File f = new File(fname);
		SAXReader saxreader = new SAXReader();
		// 不解析外部实体
		saxreader.setEntityResolver(new EntityResolver() {
			// Any external entity or DTD reference resolves to an empty stream. Reading therefore
			// never fetches an external resource and does not fail when one is unavailable.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = null;
		try {
			// A missing file is not an error; only the built-in functions stay registered.
			if (!f.exists()) {
				return;
			}
			doc = saxreader.read(f);
			// Reads only func elements directly under a root element named root. Each one is
			// expected to carry type, name and class attributes.
			List<Node> ret = doc.selectNodes("/root/func");
			String fType = "";
			String fName = "";
			String fClass = "";
			for (Iterator<Node> iter = ret.iterator(); iter.hasNext();) {
				Element element = (Element) iter.next();
				fType = element.attributeValue("type");
				fName = element.attributeValue("name");
				fClass = element.attributeValue("class");
				// Type "2" selects the dataset namespace, and any other value, such as "1",
				// registers an ordinary function. If the type attribute is missing, attributeValue
				// returns null here and the resulting exception ends the loop.
				if (fType.equals("2"))
					addDSFunction(fName, fClass);
				else
					addFunction(fName, fClass);
			}
		} catch (Exception e) {
			// The catch sits outside the loop. The first failing entry (missing class, duplicate
			// name, missing attribute or parse error) is logged, every later entry in the file is
			// skipped, and entries already registered stay registered.
			Logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Delegates to loadSystemFunctions. The static initializer has already registered every
	 * built-in name, so calling this again throws on the first duplicate.
	 */
	public static void loadSystemFunction() {
		loadSystemFunctions();
	}

	/**
	 * Each name may be registered once per map. Adding a built-in whose name already exists in the
	 * same map throws a RuntimeException, which makes class initialization fail.
	 */
	public static void loadSystemFunctions() {
		addDSFunction("get", "cn.com.selmenex.report.core.function.DSGet");
		addDSFunction("get1", "cn.com.selmenex.report.core.function.DSGet1");
		addDSFunction("getall", "cn.com.selmenex.report.core.function.DSGetAll");
		addDSFunction("group", "cn.com.selmenex.report.core.function.DSGroup");
		addDSFunction("groupall",
				"cn.com.selmenex.report.core.function.DSGroupAll");
		addDSFunction("sum", "cn.com.selmenex.report.core.function.DSSum");
		addDSFunction("count", "cn.com.selmenex.report.core.function.DSCount");
		addDSFunction("avg", "cn.com.selmenex.report.core.function.DSAvg");
		addDSFunction("max", "cn.com.selmenex.report.core.function.DSMax");
		addDSFunction("min", "cn.com.selmenex.report.core.function.DSMin");
		addDSFunction("last", "cn.com.selmenex.report.core.function.DSLast");
		addDSFunction("first", "cn.com.selmenex.report.core.function.DSFirst");
		addDSFunction("cols", "cn.com.selmenex.report.core.function.DSCols");
		addDSFunction("field", "cn.com.selmenex.report.core.function.DSField");
		addDSFunction("fieldname",
				"cn.com.selmenex.report.core.function.DSFieldName");
		addDSFunction("scope", "cn.com.selmenex.report.core.function.DSScope");

		// Ordinary functions start here. Names such as sum, count, avg, max, min and scope repeat
		// the dataset names above, but they go into the other map with different classes.
		addFunction("sum", "cn.com.selmenex.report.core.function.Sum");
		addFunction("count", "cn.com.selmenex.report.core.function.Count");
		addFunction("avg", "cn.com.selmenex.report.core.function.Avg");
		addFunction("max", "cn.com.selmenex.report.core.function.Max");
		addFunction("min", "cn.com.selmenex.report.core.function.Min");
		addFunction("list", "cn.com.selmenex.report.core.function.ValueList");
		addFunction("map", "cn.com.selmenex.report.core.function.ValueMap");
		// Together with "tostring" further down, this binds two names to ToString; functionNames
		// keeps the later one.
		addFunction("str", "cn.com.selmenex.report.core.function.ToString");
		addFunction("if", "cn.com.selmenex.report.core.function.IfFunc");
		addFunction("ifnull", "cn.com.selmenex.report.core.function.IfNull");
		addFunction("case", "cn.com.selmenex.report.core.function.Case");
		addFunction("select", "cn.com.selmenex.report.core.function.Select");
		addFunction("move", "cn.com.selmenex.report.core.function.Move");
		addFunction("ds", "cn.com.selmenex.report.core.function.GetDataSet");
		addFunction("dsmember", "cn.com.selmenex.report.core.function.DSMember");
		addFunction("offset", "cn.com.selmenex.report.core.function.Offset");
		addFunction("address", "cn.com.selmenex.report.core.function.Address");
		addFunction("dbsql", "cn.com.selmenex.report.core.function.DbSql");
		addFunction("sql", "cn.com.selmenex.report.core.function.Sql");
		addFunction("call", "cn.com.selmenex.report.core.function.Call");
		addFunction("dbcall", "cn.com.selmenex.report.core.function.DbCall");
		addFunction("callretlist",
				"cn.com.selmenex.report.core.function.CallRetList");

		addFunction("chart", "cn.com.selmenex.report.core.function.CalcChart");
		addFunction("flash", "cn.com.selmenex.report.core.function.CalcFlash");
		addFunction("barcode", "cn.com.selmenex.report.core.function.Barcode");
		addFunction("subreport",
				"cn.com.selmenex.report.core.function.CalcSubReport");

		addFunction("getmaindir",
				"cn.com.selmenex.report.core.function.GetMainDir");
		addFunction("row", "cn.com.selmenex.report.core.function.RowNo");
		addFunction("col", "cn.com.selmenex.report.core.function.ColNo");

		addFunction("displayvalue",
				"cn.com.selmenex.report.core.function.DisplayValue");
		addFunction("eval", "cn.com.selmenex.report.core.function.Eval");

		addFunction("scope", "cn.com.selmenex.report.core.function.Scope");

		addFunction("sort", "cn.com.selmenex.report.core.function.Sort");
		addFunction("maxwidth", "cn.com.selmenex.report.core.function.MaxWidth");
		// 日期时间的函数
		addFunction("datetime",
				"cn.com.selmenex.report.core.function.datetime.DateTime");
		addFunction("formatdatetime",
				"cn.com.selmenex.report.core.function.datetime.FormatDateTime");
		addFunction("day", "cn.com.selmenex.report.core.function.datetime.Day");
		addFunction("week", "cn.com.selmenex.report.core.function.datetime.Week");
		addFunction("weeknum",
				"cn.com.selmenex.report.core.function.datetime.WeekNum");
		addFunction("days2date",
				"cn.com.selmenex.report.core.function.datetime.Days2Date");
		addFunction("seconds2date",
				"cn.com.selmenex.report.core.function.datetime.Seconds2Date");
		addFunction("hour", "cn.com.selmenex.report.core.function.datetime.Hour");
		addFunction("minute",
				"cn.com.selmenex.report.core.function.datetime.Minute");
		addFunction("month",
				"cn.com.selmenex.report.core.function.datetime.Month");
		addFunction("monthend",
				"cn.com.selmenex.report.core.function.datetime.MonthEnd");
		addFunction("monthbegin",
				"cn.com.selmenex.report.core.function.datetime.MonthBegin");
		addFunction("quaterbegin",
				"cn.com.selmenex.report.core.function.datetime.QuaterBegin");
		addFunction("quaterend",
				"cn.com.selmenex.report.core.function.datetime.QuaterEnd");
		addFunction("prevday",
				"cn.com.selmenex.report.core.function.datetime.PrevDay");
		addFunction("prevmonth",
				"cn.com.selmenex.report.core.function.datetime.PrevMonth");
		addFunction("prevyear",
				"cn.com.selmenex.report.core.function.datetime.PrevYear");
		addFunction("afterdays",
				"cn.com.selmenex.report.core.function.datetime.AfterDays");
		addFunction("afterseconds",
				"cn.com.selmenex.report.core.function.datetime.AfterSeconds");
		addFunction("second",
				"cn.com.selmenex.report.core.function.datetime.Second");
		addFunction("date", "cn.com.selmenex.report.core.function.datetime.Date");
		addFunction("time", "cn.com.selmenex.report.core.function.datetime.Time");
		addFunction("year", "cn.com.selmenex.report.core.function.datetime.Year");
		addFunction("now", "cn.com.selmenex.report.core.function.datetime.Now");
		addFunction("daysmonth",
				"cn.com.selmenex.report.core.function.datetime.DaysMonth");
		addFunction("daysyear",
				"cn.com.selmenex.report.core.function.datetime.DaysYear");
		addFunction("weekbegin",
				"cn.com.selmenex.report.core.function.datetime.WeekBegin");
		addFunction("weekend",
				"cn.com.selmenex.report.core.function.datetime.WeekEnd");
		// 数学的函数
		addFunction("abs", "cn.com.selmenex.report.core.function.math.Abs");
		addFunction("cos", "cn.com.selmenex.report.core.function.math.Cos");
		addFunction("int", "cn.com.selmenex.report.core.function.math.Int");
		addFunction("ceil", "cn.com.selmenex.report.core.function.math.Ceil");
		addFunction("log", "cn.com.selmenex.report.core.function.math.Log");
		addFunction("log10", "cn.com.selmenex.report.core.function.math.Log10");
		addFunction("pow", "cn.com.selmenex.report.core.function.math.Pow");
		addFunction("random", "cn.com.selmenex.report.core.function.math.Random");
		addFunction("round", "cn.com.selmenex.report.core.function.math.Round");
		addFunction("sign", "cn.com.selmenex.report.core.function.math.Sign");
		addFunction("sin", "cn.com.selmenex.report.core.function.math.Sin");
		addFunction("sqrt", "cn.com.selmenex.report.core.function.math.Sqrt");
		addFunction("tan", "cn.com.selmenex.report.core.function.math.Tan");
		// 字符串处理函数
		addFunction("fill", "cn.com.selmenex.report.core.function.stringid.Fill");
		addFunction("left", "cn.com.selmenex.report.core.function.stringid.Left");
		addFunction("ltrim",
				"cn.com.selmenex.report.core.function.stringid.LTrim");
		addFunction("length",
				"cn.com.selmenex.report.core.function.stringid.Length");
		addFunction("lower",
				"cn.com.selmenex.report.core.function.stringid.Lower");
		addFunction("substr",
				"cn.com.selmenex.report.core.function.stringid.SubStr");
		addFunction("indexof",
				"cn.com.selmenex.report.core.function.stringid.IndexOf");
		addFunction("right",
				"cn.com.selmenex.report.core.function.stringid.Right");
		addFunction("rtrim",
				"cn.com.selmenex.report.core.function.stringid.RTrim");
		addFunction("trim",
				"cn.com.selmenex.report.core.function.stringid.Trim");
		addFunction("upper",
				"cn.com.selmenex.report.core.function.stringid.Upper");
		addFunction("likestr",
				"cn.com.selmenex.report.core.function.stringid.LikeStr");
		addFunction("repstr",
				"cn.com.selmenex.report.core.function.stringid.RepStr");
		// 系统工具类函数
		addFunction("toint", "cn.com.selmenex.report.core.function.tool.ToInt");
		addFunction("tolong", "cn.com.selmenex.report.core.function.tool.ToLong");
		addFunction("todouble",
				"cn.com.selmenex.report.core.function.tool.ToDouble");
		addFunction("tonumber",
				"cn.com.selmenex.report.core.function.tool.ToNumber");
		addFunction("asc", "cn.com.selmenex.report.core.function.tool.Asc");
		addFunction("char", "cn.com.selmenex.report.core.function.tool.Char");
		addFunction("isdate",
				"cn.com.selmenex.report.core.function.tool.IsDate");
		addFunction("isnumber",
				"cn.com.selmenex.report.core.function.tool.IsNumber");
		addFunction("istime",
				"cn.com.selmenex.report.core.function.tool.IsTime");
		addFunction("bigmoney",
				"cn.com.selmenex.report.core.function.tool.BigMoney");
		addFunction("tochinese",
				"cn.com.selmenex.report.core.function.tool.ToChinese");
		addFunction("tobigint",
				"cn.com.selmenex.report.core.function.tool.ToBigInt");
		addFunction("tobigdouble",
				"cn.com.selmenex.report.core.function.tool.ToBigDouble");
		addFunction("isempty", "cn.com.selmenex.report.core.function.IsEmpty");
		addFunction("tostring", "cn.com.selmenex.report.core.function.ToString");

		// 表单验证函数
		addFunction("fieldvalue",
				"cn.com.selmenex.report.core.function.eformvalid.FieldValue");
		addFunction("getpubvalue",
				"cn.com.selmenex.report.core.function.eformvalid.GetPubValue");
	}

	/**
	 * Creates a new instance of the registered dataset class through its no-argument constructor,
	 * then injects the environment and the cell; ds is not assigned. For an unregistered name, get
	 * returns null and the call throws a NullPointerException, which is not caught here.
	 */
	public static FunctionUnit newDSFunction(String name, Env env, CellExt1 cs) {
		try {
			name = name.toLowerCase();
			FunctionUnit f = (FunctionUnit) (dsFunctions.get(name))
					.newInstance();
			// Fields are assigned after construction, so the function's constructor cannot rely on
			// env, cs or ds.
			f.env = env;
			f.cs = cs;
			return f;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e.getMessage());
		} catch (InstantiationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Same as the overload above, but it also injects a dataset. It rejects a null dataset with a
	 * ReportError before any lookup; the message says the dataset was not produced, possibly
	 * because no database connection was made.
	 */
	public static FunctionUnit newDSFunction(String name, Env env,
			CellExt1 cs, DataSet ds) {
		try {
			if (ds == null) {
				throw new ReportError("数据集未产生，可能因为未连接数据库");
			}
			name = name.toLowerCase();
			FunctionUnit f = (FunctionUnit) (dsFunctions.get(name))
					.newInstance();
			f.env = env;
			f.ds = ds;
			f.cs = cs;
			return f;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e.getMessage());
		} catch (InstantiationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Ordinary-function factory. Unlike the dataset overload it accepts a null ds and stores it as
	 * is. Reflection failures are rethrown as a RuntimeException with the original message only,
	 * without the cause.
	 */
	public static FunctionUnit newFunction(String name, Env env, CellExt1 cs,
			DataSet ds) {
		try {
			name = name.toLowerCase();
			FunctionUnit f = (FunctionUnit) (functions.get(name)).newInstance();
			f.env = env;
			f.cs = cs;
			f.ds = ds;
			return f;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e.getMessage());
		} catch (InstantiationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
