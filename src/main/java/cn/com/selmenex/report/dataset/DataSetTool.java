/*
 * Copies a JDBC ResultSet into a DataSet, creating one when none is given. It can skip leading
 * rows, names columns from a supplied list or from the result metadata, and stops at a row limit.
 * Blob values become byte arrays, and strings can be re-decoded into GBK.
 */
package cn.com.selmenex.report.dataset;

import cn.com.selmenex.util.ReportError;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * 数据集产生工具,作为新的数据集产生标准
 * 
 */
public class DataSetTool {
	/**
	 * 填充数据库结果集到指定的数据集中
	 * 
	 * @param set
	 *            填充的数据集对象,为空则内部创建一个数据集
	 * @param rs
	 *            数据库结果集
	 * @param startRow
	 *            开始的行,小于等于0表示不指定
	 * @param maxRow
	 *            最大的行,小于等于0表示不指定
	 * @param encoding
	 *            数据集的编码,内部会统一转换为GBK编码
	 * @param columnName
	 *            为该数据集指定列名
	 * @param rollNext
	 *            当需要指定startRow时，是使用rs的结果集游标(ResultSet对象)还是按next(),决定因素：
	 *            JDBC驱动程序好坏
	 * @param enableConvertJdbcStringToGbk
	 *            是否将jdbc的字段内容转换为GBK(前提是可以识别的编码),这一点很重要,因为数据库的数据低版本的大多以非GBK
	 *            存放了,但是要以GBK为编码处理
	 * @return 填充后的数据集,rs为空时返回null
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 */
	public static DataSet populate(DataSet set, ResultSet rs, int startRow, int maxRow, String encoding,
			List columnName, boolean rollNext, boolean enableConvertJdbcStringToGbk)
			throws UnsupportedEncodingException, SQLException {
		if (rs == null) {
			return null;
		}
		// With rollNext set, rows are skipped by repeated next(); otherwise absolute() is tried
		// first, and a driver that rejects it falls back to next().
		if (startRow > 0) {
			if (rollNext) {
				for (int i = 0; i < startRow; i++) {
					rs.next();
				}
			} else {
				try {
					rs.absolute(startRow);
				} catch (SQLException e) {
					for (int i = 0; i < startRow; i++) {
						rs.next();
					}
				}
			}
		}
		// 建立列结构
		ResultSetMetaData meta = rs.getMetaData();
		if (set == null) {
			set = new DataSet();
		}
		for (int i = 0; i < meta.getColumnCount(); i++) {
			// Supplied names are used by position, and once the list runs out the remaining
			// columns take their metadata names.
			if (columnName != null && columnName.size() > i) {
				set.addColumn((String) columnName.get(i));
			} else {
				set.addColumn(meta.getColumnName(i + 1));
			}
		}
		Object value;
		// Re-decoding is skipped when the encoding is GBK or null, or when conversion is disabled.
		boolean isGBk = "GBK".equalsIgnoreCase(encoding) || encoding == null || !enableConvertJdbcStringToGbk;
		// 填充数据
		for (int j = startRow; rs.next(); j++) {
			if (maxRow > 0) {
				if (j >= maxRow) {
					break;
				}
			}
			Row r = set.addRow();
			for (int i = 1; i <= set.getColumnCount(); i++) {
				value = rs.getObject(i);
				if (value != null && value instanceof Blob) {
					try {
						Blob blob = (Blob) value;
						InputStream is = blob.getBinaryStream();
						// The whole Blob is read into one array sized by its length, and if
						// reading fails the Blob object itself is stored.
						byte[] bb = new byte[(int) blob.length()];
						new DataInputStream(is).readFully(bb);
						is.close();
						value = bb;
					} catch (Exception e) {
						e.getMessage();
					}
				}
				if (value != null && value instanceof String) {
					if (!isGBk) {
						try {
							// The string's bytes in the source encoding are reinterpreted as GBK,
							// and an unsupported encoding name raises ReportError.
							value = new String(((String) value).getBytes(encoding), "GBK");
						} catch (Exception e) {
							throw new ReportError("数据编码：" + encoding + " 不正确，请检查数据源的数据编码配置", e);
						}
					}
				}
				r.setData(i, value);
			}
		}
		return set;
	}
}
