/*
 * Reads a report grid from an XML document laid out as an HTML table and builds a CellSet from it.
 * Each public read overload parses a stream, file or string with a reader from createReader and
 * hands the document to readCellSet. readCellSet walks the document in a fixed order: root TABLE
 * attributes go to cell (0, 0), COLGROUP/COL to row 0, TBODY/TR/TD to cells from (1, 1), and a
 * second TR pass to column 0. Attribute names become property codes through getPropertyCode, and
 * convertValue turns the attribute text into the typed value for that code. Names prefixed x_ are
 * stored as expressions instead of values. Style strings are broken into colour, alignment, font
 * and border properties.
 */
package cn.com.selmenex.report.cell;

import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.util.Base64;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.UnitSet;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 这个类负责从XML流中读入一个CellSet对象。
 */
public class CSReader {

    /**
     * Input for the no-argument read(). Only the two argument constructors set it, so after the
     * default constructor it stays null and only read(String) or read(String, int) have input.
     */
    private BufferedReader stringReader;

    /**
     * 默认构造函数。
     */
    public CSReader() {
    }

    /**
     * Keeps the given reader as the source for read(). No decoding layer is added here, so the
     * caller decides the character set.
     */
    public CSReader(BufferedReader stringReader) {
        this.stringReader = stringReader;
    }

    /**
     * 构造函数。
     * @param inputReader 指定的输入流。
     */
    public CSReader(InputStream inputReader) {
        // Decodes the stream with FileAction.encoding. If building the reader throws, for example
        // for an unsupported encoding name, the stack trace is printed and stringReader stays
        // null.
        try {
            stringReader = new BufferedReader(new InputStreamReader(inputReader, FileAction.encoding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据属性代码和输入的string生成对应的对象值，主要用在用串来设置属性时生成对应的属性值。
     */
    private static Object convertValue(int propCode, String value, UnitSet values, Object typeObj) {
        // One switch on the property code picks how the text is read. Enumerated codes go through
        // parseIntOrNegative, so null or non-numeric text becomes -1, matches no case and takes
        // that enumeration's fallback. Numeric codes are parsed with a fixed fallback, flags
        // compare against "1", and data and display values may be Base64-decoded. Every other code
        // returns the text untouched.
        switch (propCode) {
        case PropertyDefine.GRID_DATA_TYPE:
            // Codes 1 to 8 select a CDT_ constant. Anything else, including 0, gives CDT_TEXT.
            // Example: "5" gives CDT_SUBREPORT, and "x" becomes -1 and gives CDT_TEXT.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CDT_TEXT;
            case 2:
                return PropertyDefine.CDT_PIC_FILE;
            case 3:
                return PropertyDefine.CDT_PIC_DB;
            case 4:
                return PropertyDefine.CDT_GRAPH;
            case 5:
                return PropertyDefine.CDT_SUBREPORT;
            case 6:
                return PropertyDefine.CDT_BLANK;
            case 7:
                return PropertyDefine.CDT_HTML;
            case 8:
                return PropertyDefine.CDT_FLASH;
            }
            return PropertyDefine.CDT_TEXT;

        case PropertyDefine.GRID_DATASET:
        case PropertyDefine.GRID_FILTER:
        case PropertyDefine.GRID_SORT:
        case PropertyDefine.GRID_ARGS:
        case PropertyDefine.GRID_MACROS:
        case PropertyDefine.GRID_SUBREPORT:
        case PropertyDefine.GRID_MERGE:
        case PropertyDefine.GRID_DISPLAY_STYLE:
        case PropertyDefine.GRID_VIRTUAL_PRINTER:
        case PropertyDefine.GRID_TEXT_FACE:
        case PropertyDefine.GRID_LEFT_HEAD:
        case PropertyDefine.GRID_TOP_HEAD:
        case PropertyDefine.GRID_CLASS:
        case PropertyDefine.GRID_HTML_LINK:
        case PropertyDefine.GRID_WEBREF_VAR:
        case PropertyDefine.GRID_HTML_LINK_TARGET:
        case PropertyDefine.GRID_HIDEROWS_WHILE_FOLD:
        case PropertyDefine.GRID_UPDATE:
        case PropertyDefine.GRID_UPDATE_REF:
        case PropertyDefine.GRID_VALIDITY:
        case PropertyDefine.GRID_EDITCONFIG:
        case PropertyDefine.GRID_AUTOCALC:
        case PropertyDefine.GRID_VALIDITY_REF:
        case PropertyDefine.GRID_AUTOCALC_REF:
        case PropertyDefine.GRID_CSS_STYLE:
        case PropertyDefine.GRID_HTML_VALUE:
        case PropertyDefine.GRID_PDF_USER:
        case PropertyDefine.GRID_PDF_OWNER:
            // Free-text properties come back unchanged, null included. There is no trimming or
            // unescaping here, so callers that need unescaped text unescape it first.
            return value;

        // The literal code 106 is what getPropertyCode returns for e_columns, so that attribute is
        // parsed as an integer like the page and colour codes below.
        case 106:
        case PropertyDefine.GRID_PAGE_SIZE:
        case PropertyDefine.GRID_PAGE_ORIENTATION:
        case PropertyDefine.GRID_PAPER_WIDTH:
        case PropertyDefine.GRID_PAPER_LENGTH:
        case PropertyDefine.GRID_PAPER_MARGIN_LEFT:
        case PropertyDefine.GRID_PAPER_MARGIN_RIGHT:
        case PropertyDefine.GRID_PAPER_MARGIN_TOP:
        case PropertyDefine.GRID_PAPER_MARGIN_BOTTOM:
        case PropertyDefine.GRID_ROWS_PER_PAGE:
        case PropertyDefine.GRID_PRINT_LAYOUT_ROW:
        case PropertyDefine.GRID_PRINT_LAYOUT_COL:
        case PropertyDefine.GRID_PRINT_HEIGHT_ADJUST:
        case PropertyDefine.GRID_INDENT:
        case PropertyDefine.GRID_TEXT_SIZE:
        case PropertyDefine.GRID_TEXT_COLOR:
        case PropertyDefine.GRID_LEFT_BORDER_COLOR:
        case PropertyDefine.GRID_RIGHT_BORDER_COLOR:
        case PropertyDefine.GRID_TOP_BORDER_COLOR:
        case PropertyDefine.GRID_BOTTOM_BORDER_COLOR:
        case PropertyDefine.GRID_BACK_COLOR:
        case PropertyDefine.GRID_LEAN_LINE_COLOR:
            // Integer parse of the raw text. Null, empty text or text with units throws and gives
            // 0. Example: "96" gives 96 and "96px" gives 0. Colours here must be decimal integers,
            // not #rrggbb.
            try {
                return new Integer(value);
            } catch (Throwable t) {
                return new Integer(0);
            }

        case PropertyDefine.GRID_LEFT_BORDER_WIDTH:
        case PropertyDefine.GRID_RIGHT_BORDER_WIDTH:
        case PropertyDefine.GRID_TOP_BORDER_WIDTH:
        case PropertyDefine.GRID_BOTTOM_BORDER_WIDTH:
        case PropertyDefine.GRID_HEIGHT:
        case PropertyDefine.GRID_WIDTH:
            // Float parse. Any failure, including null or the "" used for a missing attribute,
            // gives 0.75, so a COL or TR without a usable style still gets that width or height.
            // Example: "80" gives 80.0 and "abc" gives 0.75.
            try {
                return new Float(value);
            } catch (Throwable t) {
                return new Float(0.75);
            }

        case PropertyDefine.GRID_DATA_VALUE: {
            // 单元格的值：非文本、非HTML类型的内容按Base64解码
            String dataTypeText = values.get(String.valueOf(PropertyDefine.GRID_DATA_TYPE));
            if (dataTypeText == null) {
                if (typeObj == null) {
                    return value;
                }
                dataTypeText = typeObj.toString();
            }
            // unquote strips escapes and quotes before the parse. A type text that is not an
            // integer makes parseInt throw, and that exception is not caught inside convertValue.
            int dataType = Integer.parseInt(unquote(dataTypeText));
            // Types other than text and HTML hold binary content, so the text is Base64-decoded to
            // a byte array, with or without the six-character "__64__" marker. If decoding throws,
            // the raw text is kept.
            if (dataType != PropertyDefine.CDT_TEXT.intValue() && dataType != PropertyDefine.CDT_HTML.intValue()) {
                try {
                    if (value.startsWith("__64__")) {
                        return Base64.base64ToByteArray(value.substring(6));
                    }
                    return Base64.base64ToByteArray(value);
                } catch (Exception e) {
                    return value;
                }
            }
            // Text and HTML values are decoded only when they carry the "__64__" marker, and here
            // a decoding failure is not caught. Example: "__64__abc" passes "abc" to the decoder,
            // while "abc" alone is returned as text.
            if (value.startsWith("__64__")) {
                return Base64.base64ToByteArray(value.substring(6));
            }
            return value;
        }

        case PropertyDefine.GRID_DISPLAY_VALUE:
            // Display values follow the same rule as text data values: only the "__64__" prefix
            // triggers decoding, with no fallback if decoding fails.
            if (value.startsWith("__64__")) {
                return Base64.base64ToByteArray(value.substring(6));
            }
            return value;

        case PropertyDefine.GRID_DRILLABLE:
        case PropertyDefine.NEW_INPUT_VERSION:
        case PropertyDefine.IS_BIG:
        case PropertyDefine.GRID_VISIBLE:
        case PropertyDefine.GRID_WORDWRAP:
        case PropertyDefine.GRID_ALLOCATE_RIGHT:
        case PropertyDefine.GRID_HIDE_ROW:
        case PropertyDefine.GRID_HIDE_COL:
        case PropertyDefine.GRID_TEXT_BOLD:
        case PropertyDefine.GRID_TEXT_ITALIC:
        case PropertyDefine.GRID_TEXT_UNDERLINE:
        case PropertyDefine.REPEAT_WHILE_PAGEBREAK:
        case PropertyDefine.MERGE_CELL_PAGEBREAK:
        case PropertyDefine.GRID_WRITABLE:
        case PropertyDefine.GRID_PAGE_BREAK_ROW:
        case PropertyDefine.GRID_HIDE_WHILE_FOLD:
        case PropertyDefine.GRID_PAGE_BREAK_COL:
            // Only the exact string "1" is true; "0", "", "true" and " 1" are all false. A null
            // value throws NullPointerException. setElementProperty passes "" for a missing
            // attribute, which reads as false.
            return value.equals("1") ? Boolean.TRUE : Boolean.FALSE;

        case PropertyDefine.GRID_EXTENSIBLE:
            // Unlike most enumerations here, 0 is a valid input (CEX_NONE). Codes outside 0 to 4
            // fall back to CEX_DEFAULT, the same result as "3".
            switch (parseIntOrNegative(value)) {
            case 0:
                return PropertyDefine.CEX_NONE;
            case 1:
                return PropertyDefine.CEX_VERTICAL;
            case 2:
                return PropertyDefine.CEX_HORIZONTAL;
            case 3:
                return PropertyDefine.CEX_DEFAULT;
            case 4:
                return PropertyDefine.CEX_COL_HORIZONTAL;
            }
            return PropertyDefine.CEX_DEFAULT;

        case PropertyDefine.GRID_SIZE_UNIT:
            // Unknown or missing unit codes give CSU_PIXEL, the same as "1".
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CSU_PIXEL;
            case 2:
                return PropertyDefine.CSU_MM;
            case 3:
                return PropertyDefine.CSU_INCH;
            }
            return PropertyDefine.CSU_PIXEL;

        case PropertyDefine.GRID_PAGER_STYLE:
            // Only 1 and 2 are recognised; anything else behaves like 1 and gives CPS_PAPER.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CPS_PAPER;
            case 2:
                return PropertyDefine.CPS_ROWS;
            }
            return PropertyDefine.CPS_PAPER;

        case PropertyDefine.GRID_PRINT_LAYOUT_INDEX:
            // Unknown layout-index codes give CPLI_ROW, as "1" does.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CPLI_ROW;
            case 2:
                return PropertyDefine.CPLI_COL;
            }
            return PropertyDefine.CPLI_ROW;

        case PropertyDefine.GRID_HEADERFOOTER_SETUP:
            // Unknown header/footer codes give CHS_ALL, as "1" does.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CHS_ALL;
            case 2:
                return PropertyDefine.CHS_ONE;
            }
            return PropertyDefine.CHS_ALL;

        case PropertyDefine.SCALED_PRINT:
            // Unknown scaling codes give SP_NONE, the value for "1".
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.SP_NONE;
            case 2:
                return PropertyDefine.SP_WIDTH;
            case 3:
                return PropertyDefine.SP_HEIGHT;
            }
            return PropertyDefine.SP_NONE;

        case PropertyDefine.GRID_ADJUST_SIZE:
            // The fallback here is CAS_FIXIMAGE, the value for "2", not the first entry in the
            // list.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CAS_EXTEND;
            case 2:
                return PropertyDefine.CAS_FIXIMAGE;
            case 3:
                return PropertyDefine.CAS_SHRINK;
            }
            return PropertyDefine.CAS_FIXIMAGE;

        case PropertyDefine.GRID_ALIGN:
            // Unknown alignment codes give CA_LEFT, as "1" does.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CA_LEFT;
            case 2:
                return PropertyDefine.CA_CENTER;
            case 3:
                return PropertyDefine.CA_RIGHT;
            }
            return PropertyDefine.CA_LEFT;

        case PropertyDefine.GRID_VALIGN:
            // Unknown vertical-alignment codes give CVA_MIDDLE, the value for "2".
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CVA_TOP;
            case 2:
                return PropertyDefine.CVA_MIDDLE;
            case 3:
                return PropertyDefine.CVA_BOTTOM;
            }
            return PropertyDefine.CVA_MIDDLE;

        case PropertyDefine.GRID_LEFT_BORDER_STYLE:
        case PropertyDefine.GRID_RIGHT_BORDER_STYLE:
        case PropertyDefine.GRID_TOP_BORDER_STYLE:
        case PropertyDefine.GRID_BOTTOM_BORDER_STYLE:
            // All four sides share one mapping. Unknown codes give CBS_NONE, as "1" does.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CBS_NONE;
            case 2:
                return PropertyDefine.CBS_DOTTED;
            case 3:
                return PropertyDefine.CBS_DASHED;
            case 4:
                return PropertyDefine.CBS_SOLID;
            case 5:
                return PropertyDefine.CBS_DOUBLE;
            }
            return PropertyDefine.CBS_NONE;

        case PropertyDefine.GRID_LEAN_LINE:
            // Codes 1 to 6 pick a CLL_ constant; anything else gives CLL_NONE, as "1" does.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CLL_NONE;
            case 2:
                return PropertyDefine.CLL_075_LINE;
            case 3:
                return PropertyDefine.CLL_100_LINE;
            case 4:
                return PropertyDefine.CLL_150_LINE;
            case 5:
                return PropertyDefine.CLL_200_LINE;
            case 6:
                return PropertyDefine.CLL_300_LINE;
            }
            return PropertyDefine.CLL_NONE;

        case PropertyDefine.GRID_ROW_TYPE:
            // Codes 0 to 4 pick a special row kind. Every other value, including a missing
            // attribute read as -1, gives CRT_NORMAL, which has no code of its own.
            switch (parseIntOrNegative(value)) {
            case 0:
                return PropertyDefine.CRT_TITLE;
            case 1:
                return PropertyDefine.CRT_TABLE_HEADER;
            case 2:
                return PropertyDefine.CRT_TABLE_FOOTER;
            case 3:
                return PropertyDefine.CRT_PAGE_HEADER;
            case 4:
                return PropertyDefine.CRT_PAGE_FOOTER;
            }
            return PropertyDefine.CRT_NORMAL;

        case PropertyDefine.GRID_COL_TYPE:
            // Only "0" marks a table-header column; every other value gives CCT_NORMAL.
            switch (parseIntOrNegative(value)) {
            case 0:
                return PropertyDefine.CCT_TABLE_HEADER;
            }
            return PropertyDefine.CCT_NORMAL;

        case PropertyDefine.GRID_EDITSTYLE:
            // Codes 1 to 8 pick an edit control. Unknown codes give CES_EDITBOX, as "1" does.
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CES_EDITBOX;
            case 2:
                return PropertyDefine.CES_LISTBOX;
            case 3:
                return PropertyDefine.CES_DATAWIN;
            case 4:
                return PropertyDefine.CES_CHECKBOX;
            case 5:
                return PropertyDefine.CES_RADIO;
            case 6:
                return PropertyDefine.CES_CALENDAR;
            case 7:
                return PropertyDefine.CES_UPLOAD;
            case 8:
                return PropertyDefine.CES_TREE;
            }
            return PropertyDefine.CES_EDITBOX;

        case PropertyDefine.GRID_INPUT_DATATYPE:
            // Unknown input data types give CIDT_TEXT, the value for "1".
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CIDT_TEXT;
            case 2:
                return PropertyDefine.CIDT_NUMERIC;
            case 3:
                return PropertyDefine.CIDT_DATE;
            case 4:
                return PropertyDefine.CIDT_DIGITAL;
            case 5:
                return PropertyDefine.CIDT_EMAIL;
            case 6:
                return PropertyDefine.CIDT_INT;
            }
            return PropertyDefine.CIDT_TEXT;

        case PropertyDefine.GRID_REPORT_TYPE:
            // Unknown report types, including a missing e_report_type, give CRT_GRID, the value
            // for "2".
            switch (parseIntOrNegative(value)) {
            case 1:
                return PropertyDefine.CRT_CROSS;
            case 2:
                return PropertyDefine.CRT_GRID;
            case 3:
                return PropertyDefine.CRT_COMPLEX;
            case 4:
                return PropertyDefine.CRT_INPUT;
            default:
                return PropertyDefine.CRT_GRID;
            }

        // Any code not listed above, including -1 from an unrecognised name, returns the text
        // unchanged, so such properties are stored as strings or null.
        default:
            return value;
        }
    }

    /**
     * 从一个单元格的style属性中对边框进行读取。
     * @param cell 要设置的CellSet对象。
     * @param type 边框的样式名称，例如border-bottom。
     * @param value 边框的定义，由颜色、宽度、线型构成。
     */
    private static void setBorder(CellSet cell, int row, int col, String type, String value) {
        // Expects a shorthand of colour, width and line style, in that order, split on a space.
        // Example: "#000000 1px solid" gives the RGB int from parseColor, width 1.0 and CBS_SOLID.
        // Blank text or fewer than three tokens sets nothing, and tokens after the third are
        // ignored.
        value = value.trim();
        if (value.length() == 0) {
            return;
        }
        String[] styleValues = StringTools.split(value, " ");
        if (styleValues.length < 3) {
            return;
        }
        Integer color = parseColor(styleValues[0]);
        // Any "px" in the width drops the last two characters, so "1px" becomes "1". A width such
        // as "thin" or "1pt" reaches new Float unparsed and throws NumberFormatException to the
        // caller.
        if (styleValues[1].indexOf("px") >= 0) {
            styleValues[1] = styleValues[1].substring(0, styleValues[1].length() - 2);
        }
        Float width = new Float(styleValues[1]);
        // Style words must match exactly and in lower case. Any other word, such as "SOLID" or
        // "groove", leaves CBS_NONE.
        Integer boderStyle = PropertyDefine.CBS_NONE;
        if (styleValues[2].equals("solid")) {
            boderStyle = PropertyDefine.CBS_SOLID;
        }
        if (styleValues[2].equals("dotted")) {
            boderStyle = PropertyDefine.CBS_DOTTED;
        }
        if (styleValues[2].equals("dashed")) {
            boderStyle = PropertyDefine.CBS_DASHED;
        }
        if (styleValues[2].equals("double")) {
            boderStyle = PropertyDefine.CBS_DOUBLE;
        }
        // type decides which side receives the three values. Any name other than the four border
        // sides leaves the cell unchanged.
        if (type.equals("border-bottom")) {
            cell.setPropertyValue(row, col, PropertyDefine.GRID_BOTTOM_BORDER_COLOR, color);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_BOTTOM_BORDER_WIDTH, width);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_BOTTOM_BORDER_STYLE, boderStyle);

        }
        if (type.equals("border-top")) {
            cell.setPropertyValue(row, col, PropertyDefine.GRID_TOP_BORDER_COLOR, color);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_TOP_BORDER_WIDTH, width);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_TOP_BORDER_STYLE, boderStyle);
        }
        if (type.equals("border-left")) {
            cell.setPropertyValue(row, col, PropertyDefine.GRID_LEFT_BORDER_COLOR, color);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_LEFT_BORDER_WIDTH, width);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_LEFT_BORDER_STYLE, boderStyle);
        }
        if (type.equals("border-right")) {
            cell.setPropertyValue(row, col, PropertyDefine.GRID_RIGHT_BORDER_COLOR, color);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_RIGHT_BORDER_WIDTH, width);
            cell.setPropertyValue(row, col, PropertyDefine.GRID_RIGHT_BORDER_STYLE, boderStyle);
        }
    }

    /**
     * 将输入的样式定义应用到一个单元格对象中。
     * @param cell 要设置的CellSet对象。
     * @param styleText 样式定义串。
     * @return 找到font-size时返回去掉font-size后的样式，否则返回null。
     */
    private StringBuffer applyStyle(CellSet cell, String styleText, int row, int col) {
        // Processes the declarations one at a time, setting properties at (row, col). Every kept
        // declaration except font-size is added to reStyles with its key lower-cased. Example:
        // "COLOR: red; FONT-SIZE: 12px" sets the text colour from "red" and the text size "12",
        // and returns "color: red;", with the value keeping its leading space.
        boolean findFontSize = false;
        StringBuffer reStyles = new StringBuffer();

        String styleItems[] = StringTools.split(styleText, ";");
        for (int n = 0; n < styleItems.length; n++) {
            String itemString = styleItems[n];
            itemString = itemString.trim();
            if (itemString.equals(""))
                continue;
            // A declaration with no colon or with more than one, such as a url containing a
            // scheme, is skipped entirely and is not carried into reStyles.
            String keyValue[] = StringTools.split(itemString, ":");
            if (keyValue.length != 2)
                continue;
            // Only the key is trimmed and lower-cased, so BACKGROUND-COLOR and background-color
            // match alike. Each parser trims the value itself.
            String key = keyValue[0].trim().toLowerCase();
            if (key.equals("background-color"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_BACK_COLOR, parseColor(keyValue[1]));
            if (key.equals("color"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_TEXT_COLOR, parseColor(keyValue[1]));
            if (key.equals("text-align"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_ALIGN, parseAlign(keyValue[1]));
            // Vertical alignment also goes through parseAlign, which maps top/middle/bottom to the
            // same 1/2/3 numbers as left/center/right.
            if (key.equals("vertical-align"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_VALIGN, parseAlign(keyValue[1]));
            // parseFontStyle gives TRUE for bold, italic or underline and null for other words
            // such as normal, so null is what gets stored in that case.
            if (key.equals("font-weight"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_TEXT_BOLD, parseFontStyle(keyValue[1]));
            if (key.equals("font-style"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_TEXT_ITALIC, parseFontStyle(keyValue[1]));
            if (key.equals("text-decoration"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_TEXT_UNDERLINE, parseFontStyle(keyValue[1]));
            if (key.equals("font-family"))
                cell.setPropertyValue(row, col, PropertyDefine.GRID_TEXT_FACE, keyValue[1].trim());
            // The size is stored as the string parseLength returns ("12px" gives "12"). This is
            // the only key left out of the rebuilt style.
            if (key.equals("font-size")) {
                cell.setPropertyValue(row, col, PropertyDefine.GRID_TEXT_SIZE, parseLength(keyValue[1]));
                findFontSize = true;
            } else {
                reStyles.append(key + ":" + keyValue[1] + ";");
            }
            // Border keys are applied to the cell and also kept in reStyles, like every key other
            // than font-size.
            if (key.equals("border-bottom") || key.equals("border-top") || key.equals("border-left")
                    || key.equals("border-right")) {
                setBorder(cell, row, col, key, keyValue[1]);
            }
        }
        // Returning null when no font-size was seen lets the caller leave the element's style
        // attribute untouched.
        if (!findFontSize) {
            return null;
        } else {
            return reStyles;
        }
    }

    /**
     * 从xml元素的扩展属性中取出属性并设置为特定单元格的属性。
     *
     * @param cell CellSet 要设置的CellSet对象。
     * @param rootElement Element 含有扩展属性的xml元素。
     * @param propName String xml元素的属性名称。
     * @param values UnitSet 属性值集合。
     * @param row int 对应的行索引。
     * @param col int 对应的列索引。
     */
    private void setElementProperty(CellSet cell, Element rootElement, String propName, UnitSet values, int row,
            int col) {
        // A missing attribute becomes "" rather than null, so convertValue yields each type's
        // fallback: FALSE for flags, the default constant for enumerations, 0 for integers and
        // 0.75 for floats. The property is therefore written on every call, even when the element
        // lacks the attribute. The cell's current data type is passed along for data-value
        // decoding.
        Object value = null;
        short propID = getPropertyCode(propName);

        Object attrValue = rootElement.attributeValue(propName);

        String text = "";

        if (attrValue != null) {
            text = attrValue.toString();

        }

        value = convertValue(propID, text, values, cell.getPropertyValue(row, col, PropertyDefine.GRID_DATA_TYPE));

        cell.setPropertyValue(row, col, propID, value);
    }

    /**
     * Maps an attribute name to a property code using independent, exact, case-sensitive
     * comparisons. The names are distinct, so at most one matches. An unrecognised name keeps -1,
     * which readCellSet uses to skip the attribute.
     */
    private static short getPropertyCode(String attentName) {
        int code = -1;
        if (attentName.equals("e_filter"))
            code = PropertyDefine.GRID_FILTER;
        if (attentName.equals("e_sort"))
            code = PropertyDefine.GRID_SORT;
        if (attentName.equals("e_args"))
            code = PropertyDefine.GRID_ARGS;
        if (attentName.equals("e_macros"))
            code = PropertyDefine.GRID_MACROS;
        if (attentName.equals("e_sub_report"))
            code = PropertyDefine.GRID_SUBREPORT;
        if (attentName.equals("e_print_height_adjust"))
            code = PropertyDefine.GRID_PRINT_HEIGHT_ADJUST;
        if (attentName.equals("e_columns"))
            code = 106;
        if (attentName.equals("e_page_size"))
            code = PropertyDefine.GRID_PAGE_SIZE;
        if (attentName.equals("e_page_orientation"))
            code = PropertyDefine.GRID_PAGE_ORIENTATION;
        if (attentName.equals("e_paper_width"))
            code = PropertyDefine.GRID_PAPER_WIDTH;
        if (attentName.equals("e_paper_height"))
            code = PropertyDefine.GRID_PAPER_LENGTH;
        if (attentName.equals("e_paper_margin_left"))
            code = PropertyDefine.GRID_PAPER_MARGIN_LEFT;
        if (attentName.equals("e_paper_margin_right"))
            code = PropertyDefine.GRID_PAPER_MARGIN_RIGHT;
        if (attentName.equals("e_paper_margin_top"))
            code = PropertyDefine.GRID_PAPER_MARGIN_TOP;
        if (attentName.equals("e_paper_margin_bottom"))
            code = PropertyDefine.GRID_PAPER_MARGIN_BOTTOM;
        if (attentName.equals("e_printer_name"))
            code = PropertyDefine.GRID_PRINTER_NAME;
        if (attentName.equals("e_size_unit"))
            code = PropertyDefine.GRID_SIZE_UNIT;
        if (attentName.equals("e_page_style"))
            code = PropertyDefine.GRID_PAGER_STYLE;
        if (attentName.equals("e_rows_per_page"))
            code = PropertyDefine.GRID_ROWS_PER_PAGE;
        if (attentName.equals("e_print_layout_row"))
            code = PropertyDefine.GRID_PRINT_LAYOUT_ROW;
        if (attentName.equals("e_print_layout_col"))
            code = PropertyDefine.GRID_PRINT_LAYOUT_COL;
        if (attentName.equals("e_print_layout_index"))
            code = PropertyDefine.GRID_PRINT_LAYOUT_INDEX;
        if (attentName.equals("e_header_footer_setup"))
            code = PropertyDefine.GRID_HEADERFOOTER_SETUP;
        if (attentName.equals("e_background_image"))
            code = PropertyDefine.GRID_BACKGROUND_IMAGE;
        if (attentName.equals("e_print_bg"))
            code = PropertyDefine.GRID_PRINT_BG;
        if (attentName.equals("height"))
            code = PropertyDefine.GRID_HEIGHT;
        if (attentName.equals("e_row_type"))
            code = PropertyDefine.GRID_ROW_TYPE;
        if (attentName.equals("e_hide_row"))
            code = PropertyDefine.GRID_HIDE_ROW;
        if (attentName.equals("e_page_break_row"))
            code = PropertyDefine.GRID_PAGE_BREAK_ROW;
        if (attentName.equals("width"))
            code = PropertyDefine.GRID_WIDTH;
        if (attentName.equals("e_col_type"))
            code = PropertyDefine.GRID_COL_TYPE;
        if (attentName.equals("e_hide_col"))
            code = PropertyDefine.GRID_HIDE_COL;
        if (attentName.equals("e_page_break_col"))
            code = PropertyDefine.GRID_PAGE_BREAK_COL;
        if (attentName.equals("e_merge"))
            code = PropertyDefine.GRID_MERGE;
        // The plain style attribute maps to the CSS style property. readCellSet therefore stores
        // the style text, possibly rewritten, as a value on top of what applyStyle parsed from it.
        if (attentName.equals("style"))
            code = PropertyDefine.GRID_CSS_STYLE;
        if (attentName.equals("e_html_value"))
            code = PropertyDefine.GRID_HTML_VALUE;
        if (attentName.equals("e_data_type"))
            code = PropertyDefine.GRID_DATA_TYPE;
        if (attentName.equals("e_display_style"))
            code = PropertyDefine.GRID_DISPLAY_STYLE;
        if (attentName.equals("e_display_value"))
            code = PropertyDefine.GRID_DISPLAY_VALUE;
        if (attentName.equals("e_visible"))
            code = PropertyDefine.GRID_VISIBLE;
        if (attentName.equals("e_wordwrap"))
            code = PropertyDefine.GRID_WORDWRAP;
        if (attentName.equals("e_allocate_right"))
            code = PropertyDefine.GRID_ALLOCATE_RIGHT;
        if (attentName.equals("e_extensible"))
            code = PropertyDefine.GRID_EXTENSIBLE;
        if (attentName.equals("e_left_head"))
            code = PropertyDefine.GRID_LEFT_HEAD;
        if (attentName.equals("e_top_head"))
            code = PropertyDefine.GRID_TOP_HEAD;
        if (attentName.equals("e_link"))
            code = PropertyDefine.GRID_HTML_LINK;
        if (attentName.equals("e_link_target"))
            code = PropertyDefine.GRID_HTML_LINK_TARGET;
        if (attentName.equals("e_var"))
            code = PropertyDefine.GRID_WEBREF_VAR;
        if (attentName.equals("e_adjust_size"))
            code = PropertyDefine.GRID_ADJUST_SIZE;
        if (attentName.equals("e_lean_line"))
            code = PropertyDefine.GRID_LEAN_LINE;
        if (attentName.equals("e_lean_line_color"))
            code = PropertyDefine.GRID_LEAN_LINE_COLOR;
        if (attentName.equals("e_split_text"))
            code = PropertyDefine.REPEAT_WHILE_PAGEBREAK;

        // Names prefixed x_ reuse the codes of their plain counterparts. readCellSet sends them to
        // setPropertyExpression instead of setPropertyValue, so one property can carry both a
        // value and an expression.
        if (attentName.equals("x_style"))
            code = PropertyDefine.GRID_CSS_STYLE;
        if (attentName.equals("x_display_value"))
            code = PropertyDefine.GRID_DISPLAY_VALUE;
        if (attentName.equals("x_link"))
            code = PropertyDefine.GRID_HTML_LINK;
        if (attentName.equals("x_page_break_row"))
            code = PropertyDefine.GRID_PAGE_BREAK_ROW;
        if (attentName.equals("x_page_break_col"))
            code = PropertyDefine.GRID_PAGE_BREAK_COL;
        if (attentName.equals("x_visible"))
            code = PropertyDefine.GRID_VISIBLE;
        if (attentName.equals("x_wordwrap"))
            code = PropertyDefine.GRID_WORDWRAP;
        if (attentName.equals("x_hide_col"))
            code = PropertyDefine.GRID_HIDE_COL;
        if (attentName.equals("x_col_width"))
            code = PropertyDefine.GRID_WIDTH;
        if (attentName.equals("x_hide_row"))
            code = PropertyDefine.GRID_HIDE_ROW;
        if (attentName.equals("x_row_height"))
            code = PropertyDefine.GRID_HEIGHT;
        if (attentName.equals("x_html_value"))
            code = PropertyDefine.GRID_HTML_VALUE;

        if (attentName.equals("e_pdf_user"))
            code = PropertyDefine.GRID_PDF_USER;
        if (attentName.equals("e_pdf_owner"))
            code = PropertyDefine.GRID_PDF_OWNER;
        if (attentName.equals("e_pdf_allow"))
            code = PropertyDefine.GRID_PDF_ALLOW;
        if (attentName.equals("e_excel_password"))
            code = PropertyDefine.GRID_EXCEL_PASSWORD;

        // It is classbak, not class, that feeds GRID_CLASS, so a class attribute is skipped as
        // unknown.
        if (attentName.equals("classbak"))
            code = PropertyDefine.GRID_CLASS;

        if (attentName.equals("e_in_xml"))
            code = PropertyDefine.GRID_IN_XML;
        if (attentName.equals("e_in_id"))
            code = PropertyDefine.GRID_IN_ID;
        if (attentName.equals("e_in_is_hide"))
            code = PropertyDefine.GRID_IN_IS_HIDE;
        if (attentName.equals("e_in_dataset_id"))
            code = PropertyDefine.GRID_IN_DATASET_ID;
        if (attentName.equals("e_in_dataset_colno"))
            code = PropertyDefine.GRID_IN_DATASET_COLNO;
        if (attentName.equals("e_in_ext_type"))
            code = PropertyDefine.GRID_IN_EXT_TYPE;
        if (attentName.equals("e_report_type"))
            code = PropertyDefine.GRID_REPORT_TYPE;
        // The int is narrowed to short; -1 stays -1 after the cast.
        return (short) code;

    }

    /**
     * 从一个XML文档中读入一个CellSet对象。
     * @return 读好的对象。
     */
    private CellSet readCellSet(Document doc) {
        // A null document, which the read methods pass on after a parse error, gives null. Column
        // data is written at (0, col), row data at (row, 0) and sheet settings at (0, 0).
        if (doc == null) {
            return null;
        }
        CellSet cell = null;
        try {

            org.dom4j.Element root;
            // values is the first place convertValue looks for a data type when decoding data
            // values. The same instance is shared by every conversion in this pass.
            UnitSet values = new UnitSet("dddd", ';');

            root = doc.getRootElement();

            // Each size gets one extra slot for the header row or column. Example: e_rows="10" and
            // e_cols="5" give an 11 by 6 CellSet. A missing or non-numeric count gives -1 + 1 = 0.
            int rows = parseIntOrNegative(root.attributeValue("e_rows")) + 1;
            int cols = parseIntOrNegative(root.attributeValue("e_cols")) + 1;

            cell = new CellSet(rows, cols);
            // The dataset text is unescaped and stored directly, without going through
            // convertValue.
            cell.setPropertyValue(0, 0, PropertyDefine.GRID_DATASET, Escape.unescape(root.attributeValue("e_dataset")));
            // The root style is stored at (0, 0) after four exact upper-case "BORDER-...: 1px
            // solid;" fragments are passed to StringTools.replace with empty replacements.
            cell.setPropertyValue(0, 0, PropertyDefine.GRID_CSS_STYLE, StringTools.replace(StringTools
                    .replace(StringTools.replace(StringTools.replace(root.attributeValue("style"), "BORDER-RIGHT: 1px solid;", ""),
                            "BORDER-TOP: 1px solid;", ""), "BORDER-LEFT: 1px solid;", ""), "BORDER-BOTTOM: 1px solid;",
                    ""));

            // Each sheet attribute goes through _setMainProperty, so it is converted by its code
            // and written at (0, 0) even when absent. In that case null text gives 0 for integer
            // codes, the fallback constant for enumerations and null for text codes. Arguments,
            // macros and sub-report text are unescaped first; the rest is taken raw.
            _setMainProperty(cell, "e_filter", root.attributeValue("e_filter"), values);
            _setMainProperty(cell, "e_sort", root.attributeValue("e_sort"), values);
            _setMainProperty(cell, "e_args", Escape.unescape(root.attributeValue("e_args")), values);
            _setMainProperty(cell, "e_macros", Escape.unescape(root.attributeValue("e_macros")), values);
            _setMainProperty(cell, "e_sub_report", Escape.unescape(root.attributeValue("e_sub_report")), values);
            _setMainProperty(cell, "e_print_height_adjust", root.attributeValue("e_print_height_adjust"), values);
            _setMainProperty(cell, "e_columns", root.attributeValue("e_columns"), values);
            _setMainProperty(cell, "e_page_size", root.attributeValue("e_page_size"), values);
            _setMainProperty(cell, "e_page_orientation", root.attributeValue("e_page_orientation"), values);
            _setMainProperty(cell, "e_paper_width", root.attributeValue("e_paper_width"), values);
            _setMainProperty(cell, "e_paper_height", root.attributeValue("e_paper_height"), values);
            _setMainProperty(cell, "e_paper_margin_left", root.attributeValue("e_paper_margin_left"), values);
            _setMainProperty(cell, "e_paper_margin_right", root.attributeValue("e_paper_margin_right"), values);
            _setMainProperty(cell, "e_paper_margin_top", root.attributeValue("e_paper_margin_top"), values);
            _setMainProperty(cell, "e_paper_margin_bottom", root.attributeValue("e_paper_margin_bottom"), values);
            _setMainProperty(cell, "e_printer_name", root.attributeValue("e_printer_name"), values);
            _setMainProperty(cell, "e_size_unit", root.attributeValue("e_size_unit"), values);
            _setMainProperty(cell, "e_page_style", root.attributeValue("e_page_style"), values);
            _setMainProperty(cell, "e_rows_per_page", root.attributeValue("e_rows_per_page"), values);
            _setMainProperty(cell, "e_print_layout_row", root.attributeValue("e_print_layout_row"), values);
            _setMainProperty(cell, "e_print_layout_col", root.attributeValue("e_print_layout_col"), values);
            _setMainProperty(cell, "e_print_layout_index", root.attributeValue("e_print_layout_index"), values);
            _setMainProperty(cell, "e_header_footer_setup", root.attributeValue("e_header_footer_setup"), values);
            _setMainProperty(cell, "e_background_image", root.attributeValue("e_background_image"), values);
            _setMainProperty(cell, "e_print_bg", root.attributeValue("e_print_bg"), values);

            _setMainProperty(cell, "e_pdf_user", root.attributeValue("e_pdf_user"), values);
            _setMainProperty(cell, "e_pdf_owner", root.attributeValue("e_pdf_owner"), values);
            _setMainProperty(cell, "e_pdf_allow", root.attributeValue("e_pdf_allow"), values);
            _setMainProperty(cell, "e_excel_password", root.attributeValue("e_excel_password"), values);
            _setMainProperty(cell, "e_report_type", root.attributeValue("e_report_type"), values);

            _setMainProperty(cell, "e_in_xml", root.attributeValue("e_in_xml"), values);

            //对于Column，读入它的像素宽度。
            List colElements = doc.selectNodes("/TABLE/COLGROUP/COL");
            // COL elements are numbered from 1 in document order, matching the TD column numbering
            // used below.
            int col = 1;
            Iterator itCol = colElements.iterator();
            while (itCol.hasNext()) {
                Element c = (Element) itCol.next();
                //获取style属性
                Object attrwidthObj = c.attributeValue("style");
                String style = "";

                if (attrwidthObj != null) {
                    style = attrwidthObj.toString();

                }
                // The width is cut out of the style by position: the first 7 and last 2 characters
                // are dropped. Example: "width: 80px" gives "80" and then 80.0. A style shorter
                // than 9 characters becomes "", which avoids an end index before the start and
                // takes the 0.75 fallback. A trailing semicolon leaves "80p" and also gives 0.75.
                cell.setPropertyValue(0, col, PropertyDefine.GRID_WIDTH, convertValue(PropertyDefine.GRID_WIDTH,
                        style.length() >= 9 ? style.substring(7, style.length() - 2) : "", values, cell.getPropertyValue(0, col,
                                PropertyDefine.GRID_DATA_TYPE)));
                // These three properties are written even when the attribute is absent, through
                // setElementProperty's "" default.
                setElementProperty(cell, c, "e_col_type", values, 0, col);
                setElementProperty(cell, c, "e_hide_col", values, 0, col);
                setElementProperty(cell, c, "e_page_break_col", values, 0, col);
                // A non-blank x_col_width adds an unescaped width expression on top of the numeric
                // width set above.
                Object widthExprObj = c.attributeValue("x_col_width");

                if (widthExprObj != null) {
                    String widthExpr = widthExprObj.toString();
                    if (widthExpr.trim().length() > 0) {
                        cell.setPropertyExpression(0, col, PropertyDefine.GRID_WIDTH, Escape.unescape(widthExpr));
                    }
                }
                Object hideExprObj = c.attributeValue("x_hide_col");

                if (hideExprObj != null) {
                    String hideExpr = hideExprObj.toString();
                    if (hideExpr.trim().length() > 0) {
                        cell.setPropertyExpression(0, col, PropertyDefine.GRID_HIDE_COL, Escape.unescape(hideExpr));
                    }
                }
                col++;
            }
            //对于所有的<td>，一次性读入基本属性以及扩展属性。
            List allCell = doc.selectNodes("/TABLE/TBODY/TR");
            int rowNo = 1;
            Iterator itTr = allCell.iterator();
            while (itTr.hasNext()) {
                Element r = (Element) itTr.next();
                col = 1;

                Iterator itTd = r.elementIterator();

                while (itTd.hasNext()) {
                    Element e = (Element) itTd.next();
                    String s1 = null;
                    String styleExpr = null;

                    Element c = null;
                    String name = e.getName();
                    if (!name.equals("TD")) {
                        col++;
                        continue;
                    }

                    c = e;
                    //对于单元格，读入它的内容以及扩展属性。
                    s1 = c.getText();

                    // Text starting with "=" is stored as an expression without the "=". Other
                    // text is stored as a value, with literal "&nbsp;" turned into spaces. Empty
                    // text sets nothing.
                    if (s1 != null && s1.length() > 0) {

                        if (s1.substring(0, 1).equals("=")) {
                            cell.setPropertyExpression(rowNo, col, PropertyDefine.GRID_DATA_VALUE, s1.substring(1, s1
                                    .length()));
                        } else {
                            cell.setPropertyValue(rowNo, col, PropertyDefine.GRID_DATA_VALUE, StringTools.replace(s1,
                                    "&nbsp;", " "));
                        }
                    }

                    Object attrStyleObj = c.attributeValue("style");
                    if (attrStyleObj != null) {
                        String style = attrStyleObj.toString().trim();

                        if (!style.equals("")) {
                            // The six listed background-image declarations are passed to
                            // StringTools.replace with empty replacements, and the result is
                            // written back to the element. The attribute loop below re-reads the
                            // style attribute for x_style and for the plain style property, so it
                            // sees the cleaned text.
                            if (style.indexOf("BACKGROUND-IMAGE:") >= 0) {//如果是背景图片，把里面的图片去掉。
                                style = StringTools.replace(style, "BACKGROUND-IMAGE: url(../images/eb_design_cell_bmp.gif)",
                                        "");
                                style = StringTools.replace(style,
                                        "BACKGROUND-IMAGE: url(../images/eb_design_cell_bmpfield.gif)", "");
                                style = StringTools.replace(style,
                                        "BACKGROUND-IMAGE: url(../images/eb_design_cell_chart.gif)", "");
                                style = StringTools.replace(style,
                                        "BACKGROUND-IMAGE: url(../images/eb_design_cell_subrpt.gif)", "");
                                style = StringTools.replace(style,
                                        "BACKGROUND-IMAGE: url(../images/eb_design_cell_null.gif)", "");
                                style = StringTools.replace(style, "BACKGROUND-IMAGE: url(../images/eb_design_cell_html.gif)",
                                        "");
                                c.attribute("style").setValue(style);

                            }
                            StringBuffer reStyle = null;
                            // When applyStyle found a font-size, the element's style is replaced
                            // with the rebuilt style that leaves it out. Otherwise the attribute
                            // stays as cleaned above.
                            reStyle = applyStyle(cell, style, rowNo, col);

                            if (reStyle != null) {
                                c.attribute("style").setValue(reStyle.toString());
                            }

                        }
                    }

                    // typeObj is read once per cell, at the first plain attribute, and reused for
                    // that cell's later conversions. A data type set by e_data_type later in the
                    // same loop is not seen through typeObj.
                    boolean findDataType = false;
                    Object typeObj = null;
                    Iterator itStyle = c.attributeIterator();

                    while (itStyle.hasNext()) {
                        Attribute attr = (Attribute) itStyle.next();
                        String attentName = attr.getName();

                        // Attributes with no property code, such as class or id, are skipped.
                        short propID = getPropertyCode(attentName);
                        if (propID == -1) {
                            continue;
                        }
                        if (attentName.startsWith("x_")) {
                            // x_style builds an expression that joins the static style, as a
                            // quoted literal, to the dynamic part. Backslashes are doubled and
                            // double quotes escaped so the literal stays intact. Example: style
                            // color: red and x_style f() give the expression text "color:
                            // red;"+f(), quotes included.
                            if (attentName.equals("x_style")) {
                                s1 = c.attributeValue("style");
                                s1 = StringTools.replace(StringTools.replace(s1 == null ? "" : s1, "\\", "\\\\"), "\"", "\\\"");
                                styleExpr = Escape.unescape(c.attributeValue("x_style"));
                                cell.setPropertyExpression(rowNo, col, propID, "\"" + s1 + ";\"+" + styleExpr);
                            } else {
                                // Other x_ attributes are unescaped and stored as expressions
                                // under the same code their plain twin uses.
                                cell.setPropertyExpression(rowNo, col, propID, Escape.unescape(attr.getText()));
                            }

                        } else {
                            if (findDataType == false) {
                                findDataType = true;
                                typeObj = cell.getPropertyValue(rowNo, col, PropertyDefine.GRID_DATA_TYPE);
                            }
                            // Plain attributes are converted by their code with the cached typeObj
                            // and stored as values at (rowNo, col).
                            Object value = convertValue(propID, attr.getText(), values, typeObj);

                            cell.setPropertyValue(rowNo, col, propID, value);
                        }
                    }

                    col++;
                }
                rowNo++;
            }
            //对于ROW，读入它的像素高度。
            List RowElements = doc.selectNodes("/TABLE/TBODY/TR");
            rowNo = 1;
            Iterator itRow = RowElements.iterator();
            while (itRow.hasNext()) {
                Element r = (Element) itRow.next();
                String style = "";

                Object attrhightObj = r.attributeValue("style");

                if (attrhightObj != null) {
                    style = attrhightObj.toString();

                }
                // The height is cut out of the style by position: the first 8 and last 2
                // characters are dropped. Example: "height: 24px" gives 24.0. Styles shorter than
                // 10 characters become "" and take the 0.75 fallback.
                cell.setPropertyValue(rowNo, 0, PropertyDefine.GRID_HEIGHT, convertValue(
                        PropertyDefine.GRID_HEIGHT, style.length() >= 10 ? style.substring(8, style.length() - 2) : "", values, cell
                                .getPropertyValue(rowNo, 0, PropertyDefine.GRID_DATA_TYPE)));
                // Row type, hide and page-break flags are written even when the TR lacks them,
                // falling back through "".
                setElementProperty(cell, r, "e_row_type", values, rowNo, 0);
                setElementProperty(cell, r, "e_hide_row", values, rowNo, 0);
                setElementProperty(cell, r, "e_page_break_row", values, rowNo, 0);
                // A non-blank x_row_height or x_hide_row adds an unescaped expression beside the
                // value.
                Object heightExprObj = r.attributeValue("x_row_height");
                if (heightExprObj != null) {
                    String heightExpr = heightExprObj.toString();
                    if (heightExpr.trim().length() > 0) {
                        cell.setPropertyExpression(rowNo, 0, PropertyDefine.GRID_HEIGHT, Escape.unescape(heightExpr));
                    }
                }
                Object hideExprObj = r.attributeValue("x_hide_row");
                if (hideExprObj != null) {
                    String hideExpr = hideExprObj.toString();
                    if (hideExpr.trim().length() > 0) {
                        cell.setPropertyExpression(rowNo, 0, PropertyDefine.GRID_HIDE_ROW, Escape.unescape(hideExpr));
                    }
                }
                rowNo++;
            }
        } catch (Exception e) {
            // Any exception while walking the document is logged and the partly filled CellSet is
            // returned. An exception thrown before the CellSet exists leaves null.
            Logger.error(e.getMessage(), e);
        }

        return cell;
    }

    /**
     * Any parse failure, including null, surrounding spaces or overflow, gives -1. That matches no
     * case in convertValue's enumerations, so they take their fallbacks.
     */
    private static int parseIntOrNegative(String s) {
        int result = -1;
        try {
            result = Integer.parseInt(s);
        } catch (Exception x) {
        }
        return result;
    }

    /**
     * Hex colours are read with Color.decode after # is swapped for 0x, so "#FF0000" gives red.
     * Otherwise only the twelve names listed are known, case-insensitively, and anything else,
     * such as rgb(...) or orange, gives null. The result is getRGB, which includes a full alpha
     * byte, so red is stored as -65536 (0xFFFF0000). Malformed hex such as "#zz" makes
     * Color.decode throw.
     */
    private static Integer parseColor(String str) {
        str = str.trim();
        if (str.length() == 0) {
            return null;
        }
        Color color = null;
        if (str.substring(0, 1).equals("#")) {
            str = str.substring(1);
            color = Color.decode("0x" + str);
        } else {
            str = str.toLowerCase();
            if (str.equals("black"))
                color = Color.black;
            if (str.equals("blue"))
                color = Color.blue;
            if (str.equals("cyan"))
                color = Color.cyan;
            if (str.equals("darkgray"))
                color = Color.darkGray;
            if (str.equals("gray"))
                color = Color.gray;
            if (str.equals("green"))
                color = Color.green;
            if (str.equals("lightgray"))
                color = Color.lightGray;
            if (str.equals("magenta"))
                color = Color.magenta;
            if (str.equals("pink"))
                color = Color.pink;
            if (str.equals("red"))
                color = Color.red;
            if (str.equals("white"))
                color = Color.white;
            if (str.equals("yellow"))
                color = Color.yellow;
        }
        if (color == null) {
            return null;
        }
        return new Integer(color.getRGB());
    }

    /**
     * Horizontal and vertical words share numbers: left and top give 1, center and middle give 2,
     * right and bottom give 3. Other words, such as justify, give null.
     */
    private static Integer parseAlign(String str) {
        str = str.trim().toLowerCase();
        Integer align = null;
        if (str.equals("left")) {
            align = new Integer(1);
        }
        if (str.equals("center")) {
            align = new Integer(2);
        }
        if (str.equals("right")) {
            align = new Integer(3);
        }
        if (str.equals("top")) {
            align = new Integer(1);
        }
        if (str.equals("middle")) {
            align = new Integer(2);
        }
        if (str.equals("bottom")) {
            align = new Integer(3);
        }
        return align;
    }

    /**
     * Returns TRUE for any of the three words whichever CSS key they came from, and null
     * otherwise. So "normal" or "none" stores null, not FALSE.
     */
    private static Boolean parseFontStyle(String str) {
        str = str.trim().toLowerCase();
        Boolean font = null;
        if (str.equals("bold")) {
            font = Boolean.TRUE;
        }
        if (str.equals("italic")) {
            font = Boolean.TRUE;
        }
        if (str.equals("underline")) {
            font = Boolean.TRUE;
        }
        return font;
    }

    /**
     * The "px" test looks anywhere in the text, but the cut always removes the last two
     * characters. Example: " 12PX" gives "12", while "12pt" is returned unchanged.
     */
    private static String parseLength(String str) {
        str = str.trim().toLowerCase();
        if (str.indexOf("px") >= 0) {
            str = str.substring(0, str.length() - 2);
        }
        return str;
    }

    /**
     * Null or blank text is returned as is; all other text goes through Escape.removeEscAndQuote.
     */
    static String unquote(String s) {
        if (s != null && s.trim().length() != 0)
            return Escape.removeEscAndQuote(s);
        else
            return s;
    }

    /**
     * Converts the text for the named property using the data type currently at (0, 0), then
     * writes the result at (0, 0), where readCellSet keeps sheet-level settings. An unknown name
     * gives code -1, and the text is stored unchanged under that code.
     */
    public static void _setMainProperty(CellSet cell, String propName, String text, UnitSet values) {
        Object value;
        short propID = getPropertyCode(propName);

        value = convertValue(propID, text, values, cell.getPropertyValue(0, 0, PropertyDefine.GRID_DATA_TYPE));
        cell.setPropertyValue(0, 0, propID, value);
    }

    /**
     * 生成一个不加载外部实体的XML读取器。
     */
    private static SAXReader createReader() {
        // Every read overload gets its reader here, with external general entities, external
        // parameter entities and external DTD loading turned off. The three features are set in
        // one try block, so if the parser rejects one, the later ones are not attempted. The error
        // is logged and the reader is still returned.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        return reader;
    }

    /**
     * 读入一个CellSet对象。
     * @return 读好的对象。
     */
    public CellSet read() {
        SAXReader reader = createReader();
        Document doc = null;
        CellSet cs = null;
        try {
            // A parse failure is logged and leaves doc null, which readCellSet turns into a null
            // result rather than an exception.
            doc = reader.read(stringReader);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        cs = readCellSet(doc);
        return cs;
    }

    public CellSet read(String fileName) {
        File xmlFile = new File(fileName);
        SAXReader reader = createReader();
        Document doc = null;
        CellSet cs = null;
        try {
            // Same flow as read(), except the named file is parsed directly.
            doc = reader.read(xmlFile);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        cs = readCellSet(doc);
        return cs;
    }

    public CellSet read(String xmlContent, int mode) {
        // Same flow as read(), except the XML text in xmlContent is parsed.
        StringReader sr = new StringReader(xmlContent);
        SAXReader reader = createReader();
        Document doc = null;
        CellSet cs = null;
        try {
            doc = reader.read(sr);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        cs = readCellSet(doc);
        return cs;
    }

}
