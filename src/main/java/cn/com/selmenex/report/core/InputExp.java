/*
 * Builds an XML summary of an input form from a CellExt1 table and stores it as a property of cell
 * (0,0). calculate first parses dataset definitions (id, column count, key columns) from an
 * escaped XML string in cell (0,0)'s input map. It then scans every unmerged cell that has a
 * content-group id. Header cells (type 1) fill record 0, data cells (type 3) fill a record found
 * by key values taken from their head chains, and types 2 and 3 join the dataset's moving groups.
 * Every other cell with an id is listed as shown or hidden.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.ShortMap;
import cn.com.selmenex.util.StringTools;

import java.io.StringReader;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class InputExp {
    /**
     * Datasets parsed by loadDataSets, in document order; calculate finds them by id.
     */
    private ArrayList dataSets = new ArrayList();

    private CellExt1  ext;

    public InputExp(CellExt1 table) {
        ext = table;
    }

    /**
     * 装载输入模板数据集
     * 
     */
    private void loadDataSets() {
        // The definitions live in cell (0,0)'s input map. A missing map, a non-string value or an
        // empty string returns without loading anything.
        ShortMap m = ext.getCell(0, 0).getInputMap();

        // 是否包含数据集信息
        if (m == null) {
            return;
        }
        Object o = m.get(PropertyDefine.GRID_IN_XML);
        if (!(o instanceof String)) {
            return;
        }
        String dataSetSql = (String) o;
        if (dataSetSql == null || dataSetSql.length() == 0) {
            return;
        }

        // The stored string is escaped and must be unescaped before it can be parsed.
        dataSetSql = Escape.unescape(dataSetSql);

        StringReader reader = new StringReader(dataSetSql);
        SAXReader sax = new SAXReader();
        Document doc = null;
        try {
            // 禁止DOCTYPE,防止外部实体注入
            sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = sax.read(reader);
        }
        catch (Exception ex) {
            // A parse failure is logged and ends loading without throwing.
            Logger.error(ex.getMessage(), ex);
            return;
        }
        // Each child of the root is one dataset, and its first three child elements are read by
        // position: id, column count, and comma-separated key column numbers. For example, "ds1",
        // "5", "0,2" gives cols 5 and two key columns. A child with fewer elements, or a
        // non-numeric count, throws.
        Element dss = doc.getRootElement();
        for (int i = 0; i < dss.elements().size(); i++) {
            Element ds = (Element) dss.elements().get(i);
            DataSet dataSet = new DataSet();
            dataSet.id = ((Element) ds.elements().get(0)).getText();
            dataSet.cols = Integer.parseInt(((Element) ds.elements().get(1)).getText());
            dataSet.keyCol = StringTools.split(((Element) ds.elements().get(2)).getText().trim(), ",");
            dataSet.keyNums = dataSet.keyCol.length;
            dataSets.add(dataSet);
        }
    }

    /**
     * 查找或者新增加数据集记录
     * 
     * @param cell CellExt
     * @param dataSet DataSet
     * @return int
     */
    private int findRecordIndex(CellExt cell, DataSet dataSet) {
        // Key values come from walking the left-head chain and then the top-head chain, stopping
        // at cell (0,0). Each head fills the key slot for its own dataset column, so a later head
        // overwrites an earlier one in the same slot.
        CellExt root = ext.getCell(0, 0);
        String[] keyValues = new String[dataSet.keyNums];

        // 收集左侧键值
        CellExt head = cell.getLeftHead();
        while (head != null) {
            if (head == root) {
                break;
            }
            collectKeys(cell, dataSet, keyValues, head);
            head = head.getLeftHead();
        }

        // 收集上面键值
        head = cell.getTopHead();
        while (head != null) {
            if (head == root) {
                break;
            }
            collectKeys(cell, dataSet, keyValues, head);
            head = head.getTopHead();
        }

        // 查找此记录是否已经存在
        String keys = joinKeys(keyValues);
        int index = dataSet.listKeyValues.indexOf(keys);
        // 若记录不存在,增加记录
        if (index < 0) {
            dataSet.listKeyValues.add(keys);
            String[] rec = new String[dataSet.cols];
            for (int i = 0; i < keyValues.length; i++) {
                rec[Integer.parseInt(dataSet.keyCol[i])] = keyValues[i];
            }
            dataSet.records.add(rec);
            index = dataSet.records.size() - 1;
        }
        else {
            // Record 0 may be a header record that has no key entry.
            index += dataSet.records.size() - dataSet.listKeyValues.size();
        }
        return index;
    }

    private void collectKeys(CellExt cell, DataSet dataSet, String[] keyValues, CellExt head) {
        // The head's value is read with getValue(false) and stored as text, so a null value
        // becomes "null".
        Object v = head.getValue(false);
        String s = getInputString(head, PropertyDefine.GRID_IN_DATASET_COLNO);
        if (s == null || s.trim().length() <= 0) {
            return;
        }
        // keyColIndex throws ReportError when the head's column number is not among the dataset's
        // key columns.
        int keyValueIndex = keyColIndex(dataSet, s);
        if (keyValueIndex < 0) {
            return;
        }
        keyValues[keyValueIndex] = String.valueOf(v);
    }

    /**
     * Returns the property only when it is a String in the cell's input map; in every other case
     * it returns null.
     */
    private String getInputString(CellExt cell, short propType) {
        ShortMap m = cell.getInputMap();
        if (m != null) {
            Object o = m.get(propType);
            if (o instanceof String) {
                return (String) o;
            }
        }
        return null;
    }

    /**
     * 查找主键所在列
     * 
     * @param dataSet DataSet
     * @param key String
     * @return int
     */
    private int keyColIndex(DataSet dataSet, String key) {
        // Matching uses exact string equality against keyCol, so "02" does not match "2". The
        // result is a position in the key array, not a record column.
        int index = -1;
        for (int j = 0; j < dataSet.keyNums; j++) {
            if (dataSet.keyCol[j].equals(key)) {
                index = j;
                break;
            }
        }
        if (index == -1) {
            throw new ReportError("eform中的数据集:" + dataSet.id + " 的第 " +
                                        key + " 列未设置为主键字段!");
        }
        return index;
    }

    /**
     * 按照id查找数据集
     * 
     * @param id String
     * @return DataSet
     */
    private DataSet findDataSet(String id) {
        // The first dataset with a matching id is returned; an unknown or null id gives null.
        for (int i = 0; i < dataSets.size(); i++) {
            DataSet dataSet = (DataSet) dataSets.get(i);
            if (dataSet.id.equals(id)) {
                return dataSet;
            }
        }
        return null;
    }

    /**
     * 把主键合并成一个字符串
     * 
     * @param values String[]
     * @return String
     */
    private String joinKeys(String[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i] + ",");
        }
        return sb.toString();
    }

    /**
     * Must load the datasets before scanning, because header and data cells look up their dataset
     * by id during the scan.
     */
    public void calculate() {
        // 1.装载数据集
        loadDataSets();

        int x, y;
        CellExt cell, root;

        // 准备返回的符合 doc.loadXML 的XML内容
        StringBuffer sb = new StringBuffer("<root>");
        // 隐藏内容组XML
        StringBuffer hideConts = new StringBuffer("<hide>");

        // Head-chain walks stop at root. A data cell whose left or top head is root is treated as
        // a list-body cell.
        root = ext.getCell(0, 0);
        // 2.逐行扫描所有单元格
        for (y = 0; y < ext.getRowSize(); y++) {
            for (x = 0; x < ext.getColSize(); x++) {
                cell = ext.getCell(y, x);
                if (cell == null) {
                    continue;
                }
                if (ext.isMerged(y, x)) {
                    continue;
                }

                // 得到内容组名称,若此处为null,则跳过
                String cid = getInputString(cell, PropertyDefine.GRID_IN_ID);
                if (cid == null) {
                    continue;
                }

                // 得到单元格的类型
                int cellType = -1;
                DataSet dataSet = null;
                // 得到单元格的相关信息
                String scellType = getInputString(cell, PropertyDefine.GRID_IN_EXT_TYPE);
                if (scellType != null) {
                    // A non-numeric type string throws NumberFormatException.
                    cellType = Integer.parseInt(scellType);

                    // 得到该内容组所属数据集
                    String did = getInputString(cell, PropertyDefine.GRID_IN_DATASET_ID);
                    dataSet = findDataSet(did);

                    // 若为数据单元格,处理输入模板数据集相关代码
                    if (cellType == 3 || cellType == 1) {
                        String[] rec;

                        // 1.得到记录,若记录不存在,新增
                        // 2.增加一个内容组项到记录相应的位置
                        if (cellType == 1) { // 列表头单元格
                            // All header cells of a dataset share record 0, which is created when
                            // the dataset has no records yet.
                            if (dataSet.records.size() == 0) {
                                rec = new String[dataSet.cols];
                                dataSet.records.add(rec);
                            }
                            else {
                                rec = (String[]) dataSet.records.get(0);
                            }
                        }
                        else {
                            int recId = findRecordIndex(cell, dataSet);
                            rec = (String[]) dataSet.records.get(recId);

                            // 若数据单元格不是列表体,则设置单元格的记录索引
                            // 指示最后合并XML时涮新
                            if (!(cell.getLeftHead() == root ||
                                  cell.getTopHead() == root)) {
                                // A cell not in a list body is a cross cell. Its record index is
                                // stored on the cell, and the dataset is flagged as cross, which
                                // later leaves its startRow empty.
                                cell.setInputValue(PropertyDefine.GRID_IN_DATASET_RECNO,
                                        new Integer(recId));
                                dataSet.isCross = true;
                            }
                        }

                        // 最后增加内容项到相应记录的位置
                        String inputIndex = getInputString(cell, PropertyDefine.GRID_IN_DATASET_COLNO);
                        // The value goes to the column given by the cell's dataset column number,
                        // with null stored as "". A number at or beyond cols throws
                        // ArrayIndexOutOfBoundsException.
                        if (inputIndex != null) {
                            int j = Integer.parseInt(inputIndex);
                            Object v = cell.getValue(false);
                            if (v == null) {
                                rec[j] = "";
                            }
                            else {
                                rec[j] = String.valueOf(v);
                            }
                        }
                    }
                    // 纵向扩展单元格记录数据集的插入点
                    else if (PropertyDefine.CEX_VERTICAL.equals(cell.getExtensible()) && dataSet.startRow == -1) {
                        // Only cells that are neither header nor data reach this branch; the first
                        // vertically extensible one sets the dataset's insertion row.
                        dataSet.startRow = y;
                    }
                    // 移动内容组加入数据集
                    if (cellType == 3 || cellType == 2) {
                        // Type 2 and 3 cells without a hide flag are added to the moving groups
                        // once. With or without the flag, they skip the hide list.
                        String contsid = getInputString(cell, PropertyDefine.GRID_IN_IS_HIDE);
                        // 在该数据集中查找,若不存在,则加入
                        if (contsid == null && !dataSet.moveConts.contains(cid)) {
                            dataSet.moveConts.add(cid);
                        }
                        continue; // 移动内容组不加入显示隐藏列表
                    }
                }

                // 增加到显示隐藏列列表
                hideConts.append("<" + cid + ">");
                // Each listed group maps to 1, or to 0 when the cell carries a hide flag, as in
                // <g1>0</g1>.
                String startFlag = "1";
                if (getInputString(cell, PropertyDefine.GRID_IN_IS_HIDE) != null) {
                    startFlag = "0";
                }
                hideConts.append(startFlag);
                hideConts.append("</" + cid + ">");
            }
        }
        hideConts.append("</hide>");
        sb.append(hideConts);

        // 处理数据集
        StringBuffer dsStartRow = new StringBuffer("<conts>");
        if (dataSets != null) {
            sb.append("<dss>");
            for (int i = 0; i < dataSets.size(); i++) {
                DataSet dataSet = (DataSet) dataSets.get(i);
                sb.append("<" + dataSet.id + ">"); // 数据集ID
                // Each record becomes a <tr> with one <td> per column; null columns stay empty and
                // text is escaped by repXml.
                for (int j = 0; j < dataSet.records.size(); j++) {
                    sb.append("<tr>");
                    String[] rec = (String[]) dataSet.records.get(j);
                    for (int k = 0; k < rec.length; k++) {
                        sb.append("<td>");
                        if (rec[k] != null) {
                            sb.append(StringTools.repXml(rec[k])); // 内容项
                        }
                        sb.append("</td>");
                    }
                    sb.append("</tr>");
                }
                sb.append("</" + dataSet.id + ">");

                // 记录数据集的属性与所包含的内容组
                dsStartRow.append("<" + dataSet.id + ">");
                dsStartRow.append("<startRow>");
                // The row is written as one less than the stored row, for example row 5 gives 4.
                // It stays empty for cross datasets or when no insertion row was found.
                if (!dataSet.isCross && dataSet.startRow != -1) {
                    dsStartRow.append(dataSet.startRow - 1);
                }
                dsStartRow.append("</startRow>");
                dsStartRow.append("<contsId>");
                for (int j = 0; j < dataSet.moveConts.size(); j++) {
                    dsStartRow.append((String) dataSet.moveConts.get(j));
                    // contsId逗号分隔
                    if (j < dataSet.moveConts.size() - 1) {
                        dsStartRow.append(",");
                    }
                }
                dsStartRow.append("</contsId>");
                dsStartRow.append("</" + dataSet.id + ">");
            }
            sb.append("</dss>");
        }
        // 结束数据集处理
        dsStartRow.append("</conts>");
        // The finished document is <root><hide>…</hide><dss>…</dss><conts>…</conts></root>,
        // written into root's GRID_IN_XML property.
        sb.append(dsStartRow); // 数据集记录相关属性与所包含的内容组

        // 完成
        sb.append("</root>");
        // 存储计算结果
        root.setPropValue(PropertyDefine.GRID_IN_XML, sb.toString());
    }

    /**
     * 输入模板的数据集类
     */
    static class DataSet {
        /**
         * These defaults hold until loadDataSets sets id, cols, keyCol and keyNums from the XML.
         */
        public String      id        = "dsId";
        public int         cols      = 1;
        public int         keyNums   = 1;
        public String[]    keyCol;       // 关键字段列的索引值
        // 主键列表
        public ArrayList   listKeyValues = new ArrayList();
        // 保存所有的数据集记录
        public ArrayList   records   = new ArrayList();
        // 移动内容组
        public ArrayList   moveConts = new ArrayList();
        // 插入点
        public int         startRow  = -1;
        // 是否为交叉表
        public boolean     isCross   = false;
    }

}// end class
