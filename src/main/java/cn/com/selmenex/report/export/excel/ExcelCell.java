/*
 * Builds the POI cell style for one cell of a CellSet at a fixed row and column, so the cell can
 * be written into an HSSF workbook. getStyle turns the cell's properties into alignment, wrap,
 * border and background settings. It picks a data format from the cell text and asks getFont for a
 * font. It then looks for an identical style in the shared styles list before creating a new one.
 * The fonts and styles lists and the formats, colorMap and indexHash tables are passed in and
 * changed in place, so cells built with the same objects share fonts, styles, formats and palette
 * slots.
 */
package cn.com.selmenex.report.export.excel;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.PropertyDefine;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class ExcelCell {
    private CellSet cellSet;
    private int row;
    private int col;
    private HSSFWorkbook workbook;
    /**
     * Styles created by getStyle, which scans this list for a match and appends each new style, so
     * reuse only happens across cells given the same list.
     */
    private ArrayList styles;
    /**
     * Fonts created by getFont, scanned for a match and extended the same way as styles.
     */
    private ArrayList fonts;
    /**
     * Maps a format pattern string to its workbook data format index, stored as a decimal String
     * and filled by getFormat.
     */
    private Hashtable formats;
    /**
     * This table and indexHash are handed unchanged to ExcelColor.transColor: colorMap caches
     * ARGB-to-index results and indexHash supplies the candidate palette colors.
     */
    private Hashtable colorMap;
    private Hashtable indexHash;

    public ExcelCell(CellSet cellSet, int row, int col, HSSFWorkbook workbook, ArrayList fonts, ArrayList styles, Hashtable formats, Hashtable colorMap, Hashtable indexHash) {
        this.cellSet = cellSet;
        this.row = row;
        this.col = col;
        this.workbook = workbook;
        this.fonts = fonts;
        this.styles = styles;
        this.formats = formats;
        this.colorMap = colorMap;
        this.indexHash = indexHash;
    }

    /**
     * Starts from centered text, no wrap, no borders, black border colors, white fill and data
     * format 0, and overrides each only when the matching property is set. A border style, width
     * or color value whose text is not a number throws NumberFormatException, which this method
     * does not catch.
     */
    HSSFCellStyle getStyle() {
        short align = HSSFCellStyle.ALIGN_CENTER;
        short valign = HSSFCellStyle.VERTICAL_CENTER;
        boolean wordwrap = false;
        short borderLeft = HSSFCellStyle.BORDER_NONE;
        short borderRight = HSSFCellStyle.BORDER_NONE;
        short borderTop = HSSFCellStyle.BORDER_NONE;
        short borderBottom = HSSFCellStyle.BORDER_NONE;
        short borderLeftColor = HSSFColor.BLACK.index;
        short borderRightColor = HSSFColor.BLACK.index;
        short borderTopColor = HSSFColor.BLACK.index;
        short borderBottomColor = HSSFColor.BLACK.index;
        short backColor = HSSFColor.WHITE.index;
        short format = 0;

        // Read the cell's style properties
        for (int i = 0; i < PropertyDefine.prop_keys.length; i++) {
            short key = PropertyDefine.prop_keys[i];
            Object pvalue = cellSet.getPropertyValue(row, col, key);
            // Unset properties keep the defaults above.
            if (pvalue == null) {
                continue;
            }

            switch (key) {
                case PropertyDefine.GRID_BACK_COLOR: // back color
                    backColor = getColor(pvalue);
                    break;
                case PropertyDefine.GRID_ALIGN: // horizontal alignment
                    // Codes other than left, center and right leave the text centered.
                    int i_align = (Integer) pvalue;
                    if (i_align == PropertyDefine.CA_LEFT) {
                        align = HSSFCellStyle.ALIGN_LEFT;
                    }
                    if (i_align == PropertyDefine.CA_CENTER) {
                        align = HSSFCellStyle.ALIGN_CENTER;
                    }
                    if (i_align == PropertyDefine.CA_RIGHT) {
                        align = HSSFCellStyle.ALIGN_RIGHT;
                    }
                    break;
                case PropertyDefine.GRID_VALIGN: // vertical alignment
                    // Codes other than top, middle and bottom leave vertical centering in place.
                    int i_valign = (Integer) pvalue;
                    if (i_valign == PropertyDefine.CVA_TOP) {
                        valign = HSSFCellStyle.VERTICAL_TOP;
                    }
                    if (i_valign == PropertyDefine.CVA_MIDDLE) {
                        valign = HSSFCellStyle.VERTICAL_CENTER;
                    }
                    if (i_valign == PropertyDefine.CVA_BOTTOM) {
                        valign = HSSFCellStyle.VERTICAL_BOTTOM;
                    }
                    break;
                case PropertyDefine.GRID_WORDWRAP: // word wrap
                    boolean bWordwrap = (Boolean) pvalue;
                    if (bWordwrap) {
                        wordwrap = true;
                    }
                    break;
                case PropertyDefine.GRID_LEFT_BORDER_STYLE: // left border style, width in 702
                    // The matching width property is read together with the style; when it is
                    // absent, getBorderStyle assumes a width of 1.
                    borderLeft = getBorderStyle(pvalue, cellSet.getPropertyValue(row, col, PropertyDefine.GRID_LEFT_BORDER_WIDTH));
                    break;
                case PropertyDefine.GRID_RIGHT_BORDER_STYLE: // right border style, width in 705
                    borderRight = getBorderStyle(pvalue, cellSet.getPropertyValue(row, col, PropertyDefine.GRID_RIGHT_BORDER_WIDTH));
                    break;
                case PropertyDefine.GRID_TOP_BORDER_STYLE: // top border style, width in 708
                    borderTop = getBorderStyle(pvalue, cellSet.getPropertyValue(row, col, PropertyDefine.GRID_TOP_BORDER_WIDTH));
                    break;
                case PropertyDefine.GRID_BOTTOM_BORDER_STYLE: // bottom border style, width in 711
                    borderBottom = getBorderStyle(pvalue, cellSet.getPropertyValue(row, col, PropertyDefine.GRID_BOTTOM_BORDER_WIDTH));
                    break;
                case PropertyDefine.GRID_LEFT_BORDER_COLOR: // left border color
                    borderLeftColor = getColor(pvalue);
                    break;
                case PropertyDefine.GRID_RIGHT_BORDER_COLOR: // right border color
                    borderRightColor = getColor(pvalue);
                    break;
                case PropertyDefine.GRID_TOP_BORDER_COLOR: // top border color
                    borderTopColor = getColor(pvalue);
                    break;
                case PropertyDefine.GRID_BOTTOM_BORDER_COLOR: // bottom border color
                    borderBottomColor = getColor(pvalue);
                    break;
            }
        }

        // Numeric text gets a data format; large numbers are forced to a plain "#" pattern
        String text = getText();
        // Text that starts with "0" but not "0.", such as "007" or "0", skips format detection and
        // keeps format 0. Empty text goes on and fails to parse.
        text = text.trim();
        if (!text.startsWith("0") || text.startsWith("0.")) {
            try {
                double d = Double.parseDouble(text);
                // Numbers above 99999999999999 get no format. Smaller ones first take the cell's
                // display style pattern when one is set.
                if (d <= 99999999999999D) {
                    String fmt = (String) cellSet.getPropertyValue(row, col, PropertyDefine.GRID_DISPLAY_STYLE);
                    if ((fmt != null) && (fmt.trim().length() > 0)) {
                        fmt = fmt.trim();
                        format = getFormat(fmt);
                    }
                    // Above 99999999999 the display style is replaced by "#" plus one "0" per
                    // character after the point. For "123456789012.34", pos is 12 and the length
                    // is 15, so the loop runs twice and gives "#.00".
                    fmt = "#";
                    if (d > 99999999999D) {
                        int pos = text.indexOf(".");
                        if (pos > 0) {
                            fmt += ".";
                            text = text.trim();
                            for (int m = pos; m < text.length() - 1; m++) {
                                fmt += "0";
                            }
                        }
                        format = getFormat(fmt);
                    }
                }
            } catch (Throwable t) {

                String value = getValue();
                value = value.trim();
                if (!value.equals(text)) {
                    try {
                        String fmt = (String) cellSet.getPropertyValue(row, col, PropertyDefine.GRID_DISPLAY_STYLE);
                        if ((fmt != null) && (fmt.trim().length() > 0)) {
                            fmt = fmt.trim();
                            format = getFormat(fmt);
                        }
                    } catch (Throwable tInner) {
                    }

                }

            }

        }

        // The font is resolved before the search because a match must also agree on font
        // attributes.
        HSSFFont font = getFont();
        // Reuse an existing style with identical settings
        for (int i = 0; i < styles.size(); i++) {
            HSSFCellStyle style = (HSSFCellStyle) styles.get(i);
            if (style.getAlignment() != align) {
                continue;
            }
            if (style.getVerticalAlignment() != valign) {
                continue;
            }
            if (style.getWrapText() != wordwrap) {
                continue;
            }
            if (style.getBorderLeft() != borderLeft) {
                continue;
            }
            if (style.getBorderRight() != borderRight) {
                continue;
            }
            if (style.getBorderTop() != borderTop) {
                continue;
            }
            if (style.getBorderBottom() != borderBottom) {
                continue;
            }

            if (style.getLeftBorderColor() != borderLeftColor) {
                continue;
            }
            if (style.getRightBorderColor() != borderRightColor) {
                continue;
            }
            if (style.getTopBorderColor() != borderTopColor) {
                continue;
            }
            if (style.getBottomBorderColor() != borderBottomColor) {
                continue;
            }

            if (style.getFillForegroundColor() != backColor) {
                continue;
            }
            if (style.getDataFormat() != format) {
                continue;
            }

            // Fonts are compared by attribute through the workbook's font table, not by index.
            // Names are compared case-sensitively here, while getFont matches names ignoring case.
            HSSFFont f = workbook.getFontAt(style.getFontIndex());
            if (!f.getFontName().equals(font.getFontName())) {
                continue;
            }
            if (f.getFontHeightInPoints() != font.getFontHeightInPoints()) {
                continue;
            }
            if (f.getColor() != font.getColor()) {
                continue;
            }
            if (f.getBoldweight() != font.getBoldweight()) {
                continue;
            }
            if (f.getItalic() != font.getItalic()) {
                continue;
            }
            if (f.getUnderline() != font.getUnderline()) {
                continue;
            }

            return style;
        }

        // No match found, create and cache a new style
        HSSFCellStyle style = workbook.createCellStyle();
        style.setAlignment(align);
        style.setVerticalAlignment(valign);
        style.setWrapText(wordwrap);
        style.setBorderLeft(borderLeft);
        style.setBorderRight(borderRight);
        style.setBorderTop(borderTop);
        style.setBorderBottom(borderBottom);

        style.setLeftBorderColor(borderLeftColor);
        style.setRightBorderColor(borderRightColor);
        style.setTopBorderColor(borderTopColor);
        style.setBottomBorderColor(borderBottomColor);

        style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        style.setFillForegroundColor(backColor);

        style.setDataFormat(format);

        style.setFont(font);
        // Caching the style lets later cells with the same settings get this same object back.
        styles.add(style);
        return style;
    }

    /**
     * A cell with no visibility property counts as visible; otherwise the stored Boolean is
     * returned.
     */
    boolean isVisible() {
        Object obj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_VISIBLE);
        if (obj == null) {
            return true;
        }
        return (Boolean) obj;
    }

    /**
     * Prefers the display value when it is a non-empty String and falls back to the raw data
     * value. Any failure, such as a display value that is not a String, yields an empty string.
     */
    String getText() {
        try {
            String text = (String) cellSet.getPropertyValue(row, col, PropertyDefine.GRID_DISPLAY_VALUE);
            if ((text != null) && (text.length() > 0)) {
                return text;
            }

            return getValue();
        } catch (Throwable t){
            return "";
        }
    }

    /**
     * Returns "" when no data value is set. Byte arrays are decoded as GBK text, and any other
     * object uses toString.
     */
    String getValue() {

        Object obj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_DATA_VALUE);
        if (obj == null) {
            return "";
        }
        String text = "";

        if(obj instanceof byte[]){
            try {
                // If decoding fails, the text stays "".
                text = new String((byte[]) obj, "GBK");
            } catch (Exception e) {
            }
        } else{
            text = obj.toString();
        }

        return text;

    }

    /**
     * Maps a border style code and width to a POI border style, with the width defaulting to 1
     * when absent. Dashed and dotted each choose between two codes, split at width 1. Double and
     * none ignore the width, and unknown style codes give a thin border.
     */
    private short getBorderStyle(Object borderStyle, Object borderWidth) {
        float width = 1;
        if (borderWidth != null) {
            width = Float.parseFloat(borderWidth.toString());
        }

        int value = Integer.parseInt(borderStyle.toString());
        if (value == PropertyDefine.CBS_DASHED) {
            return (short) (width <= 1 ? 3 : 8);
        }
        if (value == PropertyDefine.CBS_DOTTED) {
            return (short) (width <= 1 ? 9 : 10);
        }
        if (value == PropertyDefine.CBS_DOUBLE) {
            return HSSFCellStyle.BORDER_DOUBLE;
        }
        if (value == PropertyDefine.CBS_NONE) {
            return HSSFCellStyle.BORDER_NONE;
        }
        // Solid borders are graded by width: below 0.75 gives 4, up to 1 gives thin, up to 1.5
        // gives medium, and anything wider gives thick. For example, a width of 1.2 yields a
        // medium border.
        if (value == PropertyDefine.CBS_SOLID) {
            if (width < 0.75) {
                return (short) 4;
            }
            if (width <= 1) {
                return HSSFCellStyle.BORDER_THIN;
            }
            if (width <= 1.5) {
                return HSSFCellStyle.BORDER_MEDIUM;
            }
            if (width > 2) {
                return HSSFCellStyle.BORDER_THICK;
            }
            return HSSFCellStyle.BORDER_THICK;
        }
        return HSSFCellStyle.BORDER_THIN;
    }

    private short getColor(Object colorValue) {
        // A fresh ExcelColor is made per call, but it shares this cell's colorMap and indexHash,
        // so a color already mapped comes straight from the cache.
        return new ExcelColor().transColor(workbook.getCustomPalette(), Integer.parseInt(colorValue.toString()), colorMap, indexHash);
    }

    /**
     * Reads the text properties with defaults (the literal font name, size 10, black, normal
     * weight, no italic, no underline). It then returns a cached font with the same settings or
     * creates and caches one.
     */
    private HSSFFont getFont() {
        Object tmpObj;

        // font name
        tmpObj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_FACE);
        String fontName = "宋体";
        if (tmpObj != null) {
            fontName = tmpObj.toString();
        }

        // font size, scaled by 0.75
        tmpObj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_SIZE);
        short fontSize = 10;
        if (tmpObj != null) {
            String size = tmpObj.toString();
            size = size.trim();
            // A trailing "pt" or "px" unit is dropped before parsing.
            if ((size.endsWith("pt")) || (size.endsWith("px"))) {
                size = size.substring(0, size.length() - 2);
            }
            try {
                // The size must parse as a whole short, and it is then scaled by 0.75 and rounded:
                // "16px" becomes 12 and "13" becomes 10 (9.75 rounded). A fractional size such as
                // "10.5" fails to parse and leaves the default 10.
                fontSize = Short.parseShort(String.valueOf(Math.round((Short.parseShort(size)) * 0.75)));
            } catch (Exception e) {

            }
        }

        // font color
        tmpObj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_COLOR);
        HSSFColor color = new HSSFColor.BLACK();
        short fontColor = HSSFColor.BLACK.index;
        if (tmpObj != null) {
            fontColor = getColor(tmpObj);
        }

        // bold
        tmpObj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_BOLD);
        short fontBold = HSSFFont.BOLDWEIGHT_NORMAL;
        if (tmpObj != null) {
            boolean fontBoldValue = (Boolean) tmpObj;
            if (fontBoldValue) {
                // A true bold property sets weight 700; false or absent keeps the normal weight.
                fontBold = (short) 700;
            }
        }

        // italic
        tmpObj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_ITALIC);
        boolean fontItalic = false;
        if (tmpObj != null) {
            fontItalic = (Boolean) tmpObj;
        }

        // underline
        tmpObj = cellSet.getPropertyValue(row, col, PropertyDefine.GRID_TEXT_UNDERLINE);
        byte fontUnderline = HSSFFont.U_NONE;
        if (tmpObj != null) {
            if ((Boolean) tmpObj) {
                fontUnderline = HSSFFont.U_SINGLE;
            }
        }

        // Reuse an existing font with identical settings
        for (int i = 0; i < fonts.size(); i++) {
            HSSFFont font = (HSSFFont) fonts.get(i);
            // Font names match ignoring case here, so "Arial" and "arial" share one font.
            if (!font.getFontName().equalsIgnoreCase(fontName)) {
                continue;
            }
            if (font.getFontHeightInPoints() != fontSize) {
                continue;
            }
            if (font.getColor() != fontColor) {
                continue;
            }
            if (font.getBoldweight() != fontBold) {
                continue;
            }
            if (font.getItalic() != fontItalic) {
                continue;
            }
            if (font.getUnderline() != fontUnderline) {
                continue;
            }

            return font;
        }

        // No match found, create and cache a new font
        HSSFFont font = workbook.createFont();
        font.setFontName(fontName);
        font.setFontHeightInPoints(fontSize);
        font.setColor(fontColor);
        font.setBoldweight(fontBold);
        font.setItalic(fontItalic);
        font.setUnderline(fontUnderline);
        fonts.add(font);
        return font;

    }

    /**
     * Looks up the pattern in the shared formats table, whose values are index strings. On a miss
     * it takes the index from the workbook's data format table, which adds the pattern if it is
     * new, and records it for later calls.
     */
    private short getFormat(String fmt) {
        if (formats.containsKey(fmt)) {
            return Short.parseShort((String) formats.get(fmt));
        }
        short format = workbook.createDataFormat().getFormat(fmt);
        formats.put(fmt, String.valueOf(format));
        return format;
    }
}
