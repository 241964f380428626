/*
 * Turns one value into a barcode picture. The first argument gives the content, the optional
 * second picks a zxing BarcodeFormat, and the optional third and fourth give the pixel width and
 * height, which otherwise come from the current cell's merged span. MultiFormatWriter encodes the
 * text into a BitMatrix, which is written as PNG into memory and returned as a byte array, and
 * every zxing failure becomes a ReportError.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>函数名</b>：barcode
 * <p>
 * <b>语法</b>：barcode(&lt;内容&gt;[,&lt;码制&gt;[,&lt;宽&gt;,&lt;高&gt;]])<br>
 * <b>参数</b>：码制 为 CODE_128(缺省)、CODE_39、EAN_13、QR_CODE、PDF_417 等，不分大小写；
 * 宽、高 为像素数，缺省为当前单元格的宽高<br>
 * <b>功能</b>：生成条码的PNG图片，单元格数据类型应为图片(数据库)<br>
 * </p>
 * <p><b>示例</b>：<br>
 * barcode(ds1.code, 'qr_code')
 * </p>
 */
public class Barcode extends FunctionUnit {
	public Object calculate() {
		// A null first argument is rejected the same way as a wrong argument count.
		if (paramList.size() == 0 || paramList.size() > 4 || paramList.get(0) == null)
			throw new ReportError("barcode函数参数个数应为1到4");
		Object content = ConvertTool.getSingleValue(((ExpParse) paramList.get(0)).calculate());
		// Nothing to encode gives no picture.
		if (content == null || content.toString().length() == 0)
			return null;
		BarcodeFormat format = BarcodeFormat.CODE_128;
		Object o = param(1);
		if (o != null) {
			try {
				// Trimming and upper-casing let ' qr_code' match QR_CODE, while a name that is not
				// an enum constant makes valueOf throw IllegalArgumentException.
				format = BarcodeFormat.valueOf(o.toString().trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new ReportError("barcode函数不支持码制" + o);
			}
		}
		CellExt cell = cs.getCurrent();
		// Without a current cell the default size is 0, but an explicit width or height is used
		// either way.
		int width = size(param(2), cell == null ? 0 : cellWidth(cell));
		int height = size(param(3), cell == null ? 0 : cellHeight(cell));
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(ConvertTool.toString(content), format,
					width, height, hints);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(matrix, "png", out);
			return out.toByteArray();
		} catch (WriterException e) {
			throw new ReportError("barcode函数不能生成条码:" + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			// zxing reports content the format cannot hold this way, e.g. letters in EAN_13.
			throw new ReportError("barcode函数不能生成条码:" + e.getMessage(), e);
		} catch (IOException e) {
			throw new ReportError("barcode函数不能生成条码:" + e.getMessage(), e);
		}
	}

	private Object param(int i) {
		// An absent or null argument gives null, which size reads as use the default and calculate
		// reads as keep CODE_128.
		if (paramList.size() <= i || paramList.get(i) == null)
			return null;
		return ConvertTool.getSingleValue(((ExpParse) paramList.get(i)).calculate());
	}

	private int size(Object o, int def) {
		if (o == null)
			return def;
		// intValue truncates, so 40.9 gives 40, while 0.5 truncates to 0 and is rejected like a
		// negative or non-number value.
		if (!(o instanceof Number) || ((Number) o).intValue() <= 0)
			throw new ReportError("barcode函数的宽高应为正整数");
		return ((Number) o).intValue();
	}

	// Widths and heights of all merged columns and rows.
	private int cellWidth(CellExt cell) {
		// Sums getColWidth over the merged span, so a cell at column 3 with a column merge of 2
		// adds the widths of columns 3 and 4.
		int width = 0;
		for (int i = cell.getCol(); i < cell.getCol() + cell.getColMerge(); i++)
			width += cs.getColWidth(i);
		return width;
	}

	private int cellHeight(CellExt cell) {
		// Rows are summed the same way, from getRow across getRowMerge rows.
		int height = 0;
		for (int i = cell.getRow(); i < cell.getRow() + cell.getRowMerge(); i++)
			height += cs.getRowHeight(i);
		return height;
	}

	/**
	 * Returns false because the default size depends on the current cell.
	 */
	protected boolean canOptimized() {
		return false;
	}
}
