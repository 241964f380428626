/*
 * Defines the numeric keys of a report's property set and the boxed values those properties can
 * take; the class has no behavior of its own. Keys are short constants grouped by hundreds: 1xx
 * for the whole report, 2xx for printing and paging, 3xx for cell content, 4xx for alignment, text
 * style, expansion, web and data-entry settings, 5xx for CSS, HTML, PDF and Excel settings, 6xx
 * for the GRID_IN_ entries, 7xx for borders and background, 8xx for rows and 9xx for columns. Each
 * key is followed by the Integer values it accepts, so a value only has meaning next to its key.
 * The three arrays near the end collect subsets of the keys.
 */
package cn.com.selmenex.report.cell;

import java.awt.Color;

/**
 * Apart from the short keys, constants are boxed Integer or Float objects. Each one is made with
 * new, so compare them with equals and not ==: == against an autoboxed Integer.valueOf(1) is false
 * even though both hold 1.
 */
public class PropertyDefine {
				//报表布局类型
				public static final short GRID_REPORT_TYPE = 101; //cross, grid, complex, input
				/**
				 * Values of GRID_REPORT_TYPE, 1 to 4, in the order its trailing comment lists
				 * them. The row-type values further down reuse the CRT prefix and the numbers 1
				 * and 2, so the key decides which meaning a value has.
				 */
				public static final Integer CRT_CROSS = new Integer(1);
				public static final Integer CRT_GRID = new Integer(2);
				public static final Integer CRT_COMPLEX = new Integer(3);
				public static final Integer CRT_INPUT = new Integer(4);
				//报表数据来源数据集合
				public static final short GRID_DATASET = 102;
				//报表数据集合的过滤条件
				public static final short GRID_FILTER = 103;
				//报表数据排序信息
				public static final short GRID_SORT = 104;
				//报表相关参数
				public static final short GRID_ARGS = 105;
				//报表使用了哪些字段
				public static final short GRID_COLUMNS = 106;
				//报表所使用的宏列表
				public static final short GRID_MACROS = 107;
				//子报表定义
				public static final short GRID_SUBREPORT = 108;
				//报表是否可下钻，如果可下钻，其哪些内容可以下钻
				public static final short GRID_DRILLABLE=109;			
				
				
				//对于页报表而言，临时打印的页面大小 
				public static final short GRID_PAGE_SIZE = 201;
				/**
				 * Values of GRID_PAGE_SIZE. A1 to A5 take 1 to 5 and B1 to B5 take 6 to 10, so the
				 * value is not the paper number: B4 is 9 while A4 is 4. A0 and B0 come after, at
				 * 11 and 12. CPS_PAPER and CPS_ROWS further down reuse this prefix and the values
				 * 1 and 2 for GRID_PAGER_STYLE.
				 */
				public static final Integer CPS_A1 = new Integer(1);
				public static final Integer CPS_A2 = new Integer(2);
				public static final Integer CPS_A3 = new Integer(3);
				public static final Integer CPS_A4 = new Integer(4);
				public static final Integer CPS_A5 = new Integer(5);
				public static final Integer CPS_B1 = new Integer(6);
				public static final Integer CPS_B2 = new Integer(7);
				public static final Integer CPS_B3 = new Integer(8);
				public static final Integer CPS_B4 = new Integer(9);
				public static final Integer CPS_B5 = new Integer(10);
				/**
				 * A0 and B0 follow B5 instead of preceding A1, so sorting by value does not sort
				 * by paper number.
				 */
				public static final Integer CPS_A0 = new Integer(11);
				public static final Integer CPS_B0 = new Integer(12);
				public static final Integer CPS_USERDEFINED = new Integer(13);
				public static final Integer CPS_B4_JIS = new Integer(14);
				public static final Integer CPS_B5_JIS = new Integer(15);

				
				//页报表临时打印布局 
				public static final short GRID_PAGE_ORIENTATION = 202;
				/**
				 * Values of GRID_PAGE_ORIENTATION. This set starts at 0, unlike the size and unit
				 * sets, which start at 1, so a zero here is a real choice.
				 */
				public static final Integer CPO_LANDSCAPE = new Integer(0);
				public static final Integer CPO_PORTRAIT = new Integer(1);

				//报表临时打印尺寸 页宽度 
				public static final short GRID_PAPER_WIDTH = 203;
				//报表临时打印尺寸 页高度 
				public static final short GRID_PAPER_LENGTH = 204;
				//报表临时打印尺寸 左边距 
				public static final short GRID_PAPER_MARGIN_LEFT = 205;
				//报表临时打印尺寸 右边距 
				public static final short GRID_PAPER_MARGIN_RIGHT = 206;
				//报表临时打印尺寸 上边距 
				public static final short GRID_PAPER_MARGIN_TOP = 207;
				//报表临时打印尺寸 下边距 
				public static final short GRID_PAPER_MARGIN_BOTTOM = 208;
				//报表临时打印尺寸 页尺寸单位 
				public static final short GRID_SIZE_UNIT = 209;
				/**
				 * Values of GRID_SIZE_UNIT, the unit in which the width, length and margin keys
				 * 203 to 208 are given.
				 */
				public static final Integer CSU_PIXEL = new Integer(1);
				public static final Integer CSU_MM = new Integer(2);
				public static final Integer CSU_INCH = new Integer(3);
				
				//报表临时打印 页切分方式 
				public static final short GRID_PAGER_STYLE = 210;
				//以纸张切分页表 
				public static final Integer CPS_PAPER = new Integer(1);
				//以行数切分页表
				public static final Integer CPS_ROWS = new Integer(2);

				//报表每页包含行数 
				public static final short GRID_ROWS_PER_PAGE = 211;

				//报表打印布局定义 固定行 
				public static final short GRID_PRINT_LAYOUT_ROW = 212;
				//报表打印布局定义 固定列
				public static final short GRID_PRINT_LAYOUT_COL =213;
				//报表打印布局定义 固定行列的起始位置
				public static final short GRID_PRINT_LAYOUT_INDEX =214;
				/**
				 * Values of GRID_PRINT_LAYOUT_INDEX: 1 for the fixed-row start and 2 for the
				 * fixed-column start.
				 */
				public static final Integer CPLI_ROW = new Integer(1);
				public static final Integer CPLI_COL = new Integer(2);
				
				//报表每页是否有报表头尾
				public static final short GRID_HEADERFOOTER_SETUP = 215;
				public static final Integer CHS_ALL = new Integer(1); //每页均有
				public static final Integer CHS_ONE = new Integer(2); //仅第一页

				
				
				/**
				 * Keys 216 to 219 carry no comment of their own. NEW_INPUT_VERSION, SCALED_PRINT
				 * and IS_BIG drop the GRID_ prefix but continue the same 2xx print numbering.
				 */
				public static final short NEW_INPUT_VERSION = 216;
				public static final short SCALED_PRINT = 217;
				/**
				 * Values of SCALED_PRINT, starting at 1. The comments on the next two values mark
				 * widening and heightening.
				 */
				public static final Integer SP_NONE = new Integer(1);
				public static final Integer SP_WIDTH = new Integer(2); //加宽
				public static final Integer SP_HEIGHT = new Integer(3); //加高
				
				public static final short IS_BIG = 218;
				
				public static final short GRID_PRINT_HEIGHT_ADJUST = 219;

				//打印机名称
				public static final short GRID_PRINTER_NAME = 220;
				
				
				
				//报表列宽
				public static final short GRID_WIDTH = 901;
				//列类型
				public static final short GRID_COL_TYPE = 902;
				/**
				 * Values of GRID_COL_TYPE. A header column is 0, but in the row-type set below a
				 * header row is 1 and 0 is the title, so the two sets cannot be used in place of
				 * each other.
				 */
				public static final Integer CCT_TABLE_HEADER = new Integer(0); //表头
				public static final Integer CCT_NORMAL = new Integer(10); //普通 
				
				//列是否是跳页列
				public static final short GRID_PAGE_BREAK_COL = 903;
				
				//报表行高 
				public static final short GRID_HEIGHT = 801;
				//行是跳页行 
				public static final short GRID_PAGE_BREAK_ROW = 802;
				
				//行类型
				public static final short GRID_ROW_TYPE = 803;
				/**
				 * Values of GRID_ROW_TYPE: 0 to 4 for the special rows and 10 for an ordinary one.
				 * CRT_TABLE_HEADER is 1, the same number as the report-type value CRT_CROSS.
				 */
				public static final Integer CRT_TITLE = new Integer(0); //报表头
				public static final Integer CRT_TABLE_HEADER = new Integer(1); //表头
				public static final Integer CRT_TABLE_FOOTER = new Integer(2); //表尾
				public static final Integer CRT_PAGE_HEADER = new Integer(3);  //页头
				public static final Integer CRT_PAGE_FOOTER = new Integer(4); //页尾
				public static final Integer CRT_NORMAL = new Integer(10); //普通 
				
				//行是否是折叠行，即折叠时不显示
				public static final short GRID_HIDE_WHILE_FOLD = 804;
				
				//报表单元格内容类型
				public static final short GRID_DATA_TYPE = 301;
				/**
				 * Values of GRID_DATA_TYPE, running 1 to 8 with no gaps and no zero.
				 */
				public static final Integer CDT_TEXT = new Integer(1);
				public static final Integer CDT_PIC_FILE = new Integer(2);
				public static final Integer CDT_PIC_DB = new Integer(3);
				public static final Integer CDT_GRAPH = new Integer(4);
				public static final Integer CDT_SUBREPORT = new Integer(5);
				public static final Integer CDT_BLANK = new Integer(6);
				public static final Integer CDT_HTML = new Integer(7);
				public static final Integer CDT_FLASH = new Integer(8);
				
				//报表单元格内容
				public static final short GRID_DATA_VALUE = 302;
				
				//报表单元格是否是合并单元格
				public static final short GRID_MERGE = 303;
				
				//报表单元格显示格式
				public static final short GRID_DISPLAY_STYLE = 304;
				
				//报表单元格显示信息，类似于mask
				public static final short GRID_DISPLAY_VALUE = 305;
				
				//报表单元格可见
				public static final short GRID_VISIBLE = 306;
				
				//报表单元格支持回车换行
				public static final short GRID_WORDWRAP = 307;
				
				//报表单元格指定靠行列空间靠右
				public static final short GRID_ALLOCATE_RIGHT = 308;
				
				//单元格自适应长宽
				public static final short GRID_ADJUST_SIZE = 309;
				/**
				 * Declared out of numeric order: extend is 1, fix-image is 2 and shrink is 3, so
				 * the declaration order differs from the value order.
				 */
				public static final Integer CAS_EXTEND = new Integer(1);
				public static final Integer CAS_SHRINK = new Integer(3);
				public static final Integer CAS_FIXIMAGE = new Integer(2);
				
				//虚拟打印机的设定
				public static final short GRID_VIRTUAL_PRINTER = 310;
				
				//报表行隐藏
				public static final short GRID_HIDE_ROW = 311;
				//报表列隐藏
				public static final short GRID_HIDE_COL = 312;
				
				//对齐方式类
				public static final short		GRID_ALIGN = 421;
				/**
				 * Values of GRID_ALIGN. The GRID_VALIGN set below uses the same 1 to 3 numbering,
				 * so left and top share 1, center and middle share 2, and right and bottom share
				 * 3.
				 */
				public static final Integer	CA_LEFT = new Integer(1);
				public static final Integer	CA_CENTER = new Integer(2);
				public static final Integer	CA_RIGHT = new Integer(3);
				public static final short		GRID_VALIGN = 422;
				public static final Integer	CVA_TOP = new Integer(1);
				public static final Integer	CVA_MIDDLE = new Integer(2);
				public static final Integer	CVA_BOTTOM = new Integer(3);
				public static final short 		GRID_INDENT   = 423;
				//显示风格类
				public static final short		GRID_TEXT_FACE = 431;
				public static final short		GRID_TEXT_SIZE = 432;
				public static final short		GRID_TEXT_COLOR = 433;
				public static final short		GRID_TEXT_BOLD = 434;
				public static final short		GRID_TEXT_ITALIC = 435;
				public static final short		GRID_TEXT_UNDERLINE = 436;
				
				//边框风格类
				public static final Integer	CBS_NONE = new Integer(1);
				/**
				 * Border style values shared by all four side style keys. CBS_NOTMODIFIED jumps to
				 * 10, so a loop over 1 to 5 covers the other five styles but not this one.
				 */
				public static final Integer	CBS_DOTTED = new Integer(2);
				public static final Integer	CBS_DASHED = new Integer(3);
				public static final Integer	CBS_SOLID = new Integer(4);
				public static final Integer 	CBS_DOUBLE = new Integer(5);
				public static final Integer	CBS_NOTMODIFIED = new Integer(10);
				/**
				 * Each side has a triple of style, width and color keys: left at 701, right at
				 * 704, top at 707 and bottom at 710. A side's keys are its style key plus 0, 1 or
				 * 2, so top width is 707 + 1 = 708.
				 */
				public static final short		GRID_LEFT_BORDER_STYLE = 701;
				public static final short		GRID_LEFT_BORDER_WIDTH = 702;
				public static final short		GRID_LEFT_BORDER_COLOR = 703;
				public static final short		GRID_RIGHT_BORDER_STYLE = 704;
				public static final short		GRID_RIGHT_BORDER_WIDTH = 705;
				public static final short		GRID_RIGHT_BORDER_COLOR = 706;
				public static final short		GRID_TOP_BORDER_STYLE = 707;
				public static final short		GRID_TOP_BORDER_WIDTH = 708;
				public static final short		GRID_TOP_BORDER_COLOR = 709;
				public static final short		GRID_BOTTOM_BORDER_STYLE = 710;
				public static final short		GRID_BOTTOM_BORDER_WIDTH = 711;
				public static final short		GRID_BOTTOM_BORDER_COLOR = 712;
				/**
				 * Background color and GRID_LEAN_LINE with its color come right after the border
				 * triples, at 713 to 715.
				 */
				public static final short		GRID_BACK_COLOR = 713;
				public static final short		GRID_LEAN_LINE = 714;
				/**
				 * Values of GRID_LEAN_LINE: 1 for none, then 2 to 6 for the five kinds whose names
				 * carry 075, 100, 150, 200 and 300.
				 */
				public static final Integer	CLL_NONE = new Integer(1);
				public static final Integer	CLL_075_LINE = new Integer(2);
				public static final Integer	CLL_100_LINE = new Integer(3);
				public static final Integer	CLL_150_LINE = new Integer(4);
				public static final Integer	CLL_200_LINE = new Integer(5);
				public static final Integer	CLL_300_LINE = new Integer(6);
				public static final short		GRID_LEAN_LINE_COLOR = 715;


				//扩展类型
				public static final short		GRID_EXTENSIBLE = 451;
				/**
				 * Values of GRID_EXTENSIBLE, 0 to 4. CEX_DEFAULT at 3 sits between the two
				 * horizontal kinds, so value order does not keep them together.
				 */
				public static final Integer	CEX_NONE = new Integer(0);
				public static final Integer	CEX_VERTICAL = new Integer(1);
				public static final Integer	CEX_HORIZONTAL = new Integer(2);
				public static final Integer	CEX_DEFAULT = new Integer(3);
				public static final Integer	CEX_COL_HORIZONTAL = new Integer(4);


				//MACRO                
				//行列头所指向的宏定义   
				public static final short GRID_LEFT_HEAD = 452;
				/**
				 * GRID_LEFT_HEAD and GRID_TOP_HEAD are not listed in prop_keys but are listed in
				 * searchValueKeys.
				 */
				public static final short GRID_TOP_HEAD = 453;
				
				

				//显示样式
				public static final short GRID_CLASS = 454;
																			
				//当展开行碰到跳页后是否重复该行  
				public static final short REPEAT_WHILE_PAGEBREAK = 461;
				//打印时合并单元格
				public static final short MERGE_CELL_PAGEBREAK = 462;
				
				//网络标签，web报表使用 
				public static final short GRID_HTML_LINK = 471;
				//网络变量，web报表使用 
				public static final short GRID_WEBREF_VAR = 472;
				

				//网络标签，web报表使用，定义链接页面的打开方式
				public static final short GRID_HTML_LINK_TARGET = 473;
				
				//折叠时移除行并隐藏
				public static final short GRID_HIDEROWS_WHILE_FOLD = 474;

				//update flag
				public static final short GRID_UPDATE = 481;
				
				//update string input by user
				public static final short GRID_UPDATE_REF = 482;
				
				//validity condition flag for data input
				public static final short GRID_VALIDITY = 483;

				//which grid can be written flag
				public static final short GRID_WRITABLE = 484;

				//edit style for data input, the value can be EDITBOX, LISTBOX etc;
				public static final short GRID_EDITSTYLE = 485;
				/**
				 * Values of GRID_EDITSTYLE, 1 to 8, one per input control kind.
				 */
				public static final Integer CES_EDITBOX = new Integer(1);
				public static final Integer CES_LISTBOX = new Integer(2);
				public static final Integer CES_DATAWIN = new Integer(3);
				public static final Integer CES_CHECKBOX = new Integer(4);
				public static final Integer CES_RADIO = new Integer(5);
				public static final Integer CES_CALENDAR = new Integer(6);
				public static final Integer CES_UPLOAD = new Integer(7);
				public static final Integer CES_TREE = new Integer(8);

				//edit config information
				public static final short GRID_EDITCONFIG = 486;

				//auto calculate total reference
				public static final short GRID_AUTOCALC = 487;

				//data validity condition
				public static final short GRID_VALIDITY_REF = 488;
				
				//auto calculate reference pointer
				public static final short GRID_AUTOCALC_REF = 489;
					
				//input data type
				public static final short GRID_INPUT_DATATYPE = 490;
				/**
				 * Values of GRID_INPUT_DATATYPE, 1 to 6. Neither this key nor GRID_EDITCONFIG
				 * appears in prop_keys.
				 */
				public static final Integer CIDT_TEXT = new Integer(1);
				public static final Integer CIDT_NUMERIC = new Integer(2);
				public static final Integer CIDT_DATE = new Integer(3);
				public static final Integer CIDT_DIGITAL = new Integer(4);
				public static final Integer CIDT_EMAIL = new Integer(5);
				public static final Integer CIDT_INT = new Integer(6);


				//上引用、左引用
				public static final short GRID_TOP_REF = 0;
				/**
				 * GRID_TOP_REF and GRID_LEFT_REF are 0 and 1, below every property key (the lowest
				 * is 101), so they never equal one.
				 */
				public static final short GRID_LEFT_REF = 1;
				
				public static final int PROPERTY_COUNT = 15;
				/**
				 * Color.getRGB packs alpha, red, green and blue into one int with alpha 255. White
				 * is therefore 0xFFFFFFFF, which is -1, and black is 0xFF000000, which is
				 * -16777216.
				 */
				public static final Integer	COLOR_WHITE =  new Integer(Color.white.getRGB());
				public static final Integer	COLOR_BLACK = new Integer(Color.black.getRGB());
				public static final String DEFAULT_FONT_NAME = "宋体";
				public static final Integer DEFAULT_FONT_SIZE = new Integer(13);
				/**
				 * The Float defaults are built from double literals that new Float narrows. For
				 * 0.75, 20.0 and 72.0 the narrowing is exact.
				 */
				public static final Float DEFAULT_BORDER_WIDTH = new Float(0.75);
				public static final Integer DEFAULT_INDENT = new Integer(0);
				public static final Float DEFAULT_ROW_HEIGHT = new Float(20.0);
				public static final Float DEFAULT_COL_WIDTH = new Float(72.0);
				
	/**
	 * Keys are in no numeric order (421, then 308), so a search over this array must be linear or
	 * run on a sorted copy. The last two entries use the class name because GRID_CSS_STYLE and
	 * GRID_HTML_VALUE are declared further down, and Java rejects a forward reference by simple
	 * name in a static initializer. As compile-time constants they still read 501 and 502.
	 */
	public static final short[] prop_keys  =    {
					GRID_ALIGN,
					GRID_ALLOCATE_RIGHT,
					GRID_BACK_COLOR,
					GRID_BOTTOM_BORDER_COLOR,
					GRID_BOTTOM_BORDER_STYLE,
					GRID_BOTTOM_BORDER_WIDTH,
					GRID_COL_TYPE,
					GRID_DATA_TYPE,
					GRID_DATA_VALUE,
					GRID_DISPLAY_STYLE,
					GRID_DISPLAY_VALUE,
					GRID_HEIGHT,
					GRID_HTML_LINK,
					GRID_HTML_LINK_TARGET,
					GRID_INDENT,
					GRID_LEFT_BORDER_COLOR,
					GRID_LEFT_BORDER_STYLE,
					GRID_LEFT_BORDER_WIDTH,
					GRID_RIGHT_BORDER_COLOR,
					GRID_RIGHT_BORDER_STYLE,
					GRID_RIGHT_BORDER_WIDTH,
					GRID_ROW_TYPE,
					GRID_TEXT_BOLD,
					GRID_TEXT_COLOR,
					GRID_TEXT_FACE,
					GRID_TEXT_ITALIC,
					GRID_TEXT_SIZE,
					GRID_TEXT_UNDERLINE,
					GRID_TOP_BORDER_COLOR,
					GRID_TOP_BORDER_STYLE,
					GRID_TOP_BORDER_WIDTH,
					GRID_LEAN_LINE,
					GRID_LEAN_LINE_COLOR,
					GRID_VALIGN,
					GRID_VISIBLE,
					GRID_HIDE_ROW,
					GRID_HIDE_COL,
					GRID_WEBREF_VAR,
					GRID_WIDTH,
					GRID_WORDWRAP,

					/////////////////////////////////
					GRID_SIZE_UNIT,
					GRID_PAGER_STYLE,
					GRID_ROWS_PER_PAGE,

					GRID_PRINT_LAYOUT_ROW,
					GRID_PRINT_LAYOUT_COL,
					GRID_PRINT_LAYOUT_INDEX,
					
					GRID_HEADERFOOTER_SETUP,
					
					GRID_ADJUST_SIZE,
					GRID_PAGE_BREAK_ROW,
					GRID_PAGE_BREAK_COL,
					/////////////////////////////////
					//数据表单
					GRID_UPDATE,
					GRID_UPDATE_REF,
					GRID_VALIDITY,
					GRID_WRITABLE,
					GRID_EDITSTYLE,

					GRID_VALIDITY_REF,
					GRID_AUTOCALC_REF,
					GRID_AUTOCALC,
					
					GRID_DRILLABLE,
					
					//文档编辑项
					GRID_HIDE_WHILE_FOLD,
					GRID_HIDEROWS_WHILE_FOLD,
					
					PropertyDefine.GRID_CSS_STYLE,
					PropertyDefine.GRID_HTML_VALUE,
				};
				
				/**
				 * Shares GRID_DATA_VALUE and GRID_DISPLAY_VALUE with searchExpKeys, so one key can
				 * be in both lists. The trailing comma after the last entry is legal Java and adds
				 * no element.
				 */
				public static final short[] searchValueKeys = {
			
					GRID_DATA_VALUE,
					GRID_DISPLAY_STYLE,
					GRID_DISPLAY_VALUE,
					GRID_HTML_LINK,
					GRID_HTML_LINK_TARGET,
					GRID_WEBREF_VAR,
					GRID_LEFT_HEAD,
					GRID_TOP_HEAD,
					GRID_UPDATE,
					GRID_VALIDITY,
					GRID_AUTOCALC,
					
					
					};
				
				/**
				 * Five keys: the two content keys it shares with searchValueKeys, plus background
				 * color, text color and visibility.
				 */
				public static final short[] searchExpKeys = {
 					GRID_BACK_COLOR,
 					GRID_DATA_VALUE,
 					GRID_DISPLAY_VALUE,
 					GRID_TEXT_COLOR,
 					GRID_VISIBLE,					 					
				};
				//PDF生成设置
				public static final short GRID_PDF_USER = 511;
				/**
				 * PDF settings take 511 to 513 and the Excel password takes 514. They share the
				 * 5xx range with the CSS and HTML keys at 501 to 506.
				 */
				public static final short GRID_PDF_OWNER = 512;
				public static final short GRID_PDF_ALLOW = 513;
				
				//EXCEL密码
				public static final short GRID_EXCEL_PASSWORD = 514;
				
				//EXCEL导出成xml
				public static final short GRID_IN_XML = 601;
				
				//行列的身份证
				public static final short GRID_IN_ID = 611;
				
				//是否被HIDE
				public static final short GRID_IN_IS_HIDE = 612;
				
				//参照对应的数据集
				public static final short GRID_IN_DATASET_ID = 613;
				/**
				 * Together with GRID_IN_DATASET_RECNO at 616, these keys locate a dataset, a
				 * column number and a record.
				 */
				public static final short GRID_IN_DATASET_COLNO = 614;
				//参照固定值还是扩展单元格
				public static final short GRID_IN_EXT_TYPE = 615;
				/**
				 * Values of GRID_IN_EXT_TYPE are primitive shorts, unlike the boxed Integer values
				 * elsewhere, so == compares them by value.
				 */
				public static final short IN_EXT_TYPE_FIXED = 1;
				public static final short IN_EXT_TYPE_EXTEND = 2;
				public static final short IN_EXT_TYPE_ATTACHED = 3;
				//参照数据集的具体记录
				public static final short GRID_IN_DATASET_RECNO = 616;
			
				public static final short GRID_CSS_STYLE = 501;
				public static final short GRID_HTML_VALUE = 502;
				/**
				 * GRID_BACKGROUND_IMAGE and GRID_PRINT_BG are absent from prop_keys, while the two
				 * keys above them are listed there.
				 */
				public static final short GRID_BACKGROUND_IMAGE = 503;
				public static final short GRID_PRINT_BG = 506;
				
	
}
