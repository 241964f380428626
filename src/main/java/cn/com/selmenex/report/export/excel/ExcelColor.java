/*
 * Maps a 32-bit ARGB color to an index in a workbook's custom HSSF palette. transColor first
 * checks colorMap for a cached index for that ARGB value. On a miss it calls addColor2Map, which
 * picks the indexHash entry with the nearest RGB triplet and overwrites that palette slot with the
 * exact color.
 */
package cn.com.selmenex.report.export.excel;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.util.HSSFColor;

public class ExcelColor {
    private Hashtable colorMap;
    private Hashtable indexHash;
    /**
     * Alpha is ignored in the distance. For example, (250,0,0) against a (255,0,0) entry scores
     * 25. If indexHash is empty, index 0 is used, and a later color mapped to the same slot
     * replaces the one stored there.
     */
    private short addColor2Map(int argbColor, HSSFPalette palette) {
        //颜色ARGB的分解
        Color c = new Color(argbColor, true);
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        //查询此rgb对应的index.
        int index = 0;
        //颜色ARGB与旧索引颜色的距离
        double min = 9999999999.0;
        Iterator it = indexHash.keySet().iterator();
        while (it.hasNext()) {
            Integer obj = (Integer) it.next();
            int key = obj.intValue();
            HSSFColor color = (HSSFColor) indexHash.get(obj);
            //当前旧索引颜色分量组
            short[] rgb = color.getTriplet();
            //计算颜色距离，公式只考虑相同分量的差，而未加权。
            double tmp = Math.pow(r - rgb[0], 2) + Math.pow(g - rgb[1], 2) + Math.pow(b - rgb[2], 2);
            if (tmp < min) {
                min = tmp;
                index = key;
                //找到完全相同的颜色时，结束循环。
                if (min == 0) {
                    break;
                }
            }
        }

        //添加颜色到映射表.
        colorMap.put(String.valueOf(argbColor), String.valueOf(index));
        //添加颜色到颜色索引表
        palette.setColorAtIndex((short) index, (byte) r, (byte) g, (byte) b);

        return (short) index;
    }

    /**
     * The tables are stored in fields first because addColor2Map reads them. Cached indices are
     * kept as strings and parsed back here.
     */
    public short transColor(HSSFPalette palette, int argb, Hashtable colorMap, Hashtable indexHash) {
        this.colorMap = colorMap;
        this.indexHash = indexHash;
        Object obj = colorMap.get(String.valueOf(argb));
        if (obj == null) {
            return addColor2Map(argb, palette);
        }
        return Short.valueOf((String) obj).shortValue();

    }

}
