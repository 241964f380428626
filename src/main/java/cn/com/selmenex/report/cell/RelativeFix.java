/*
 * Pairs a row and column position with one property id, all three passed to the constructor.
 */
package cn.com.selmenex.report.cell;

public class RelativeFix{
	public RelativeFix(int f_row, int f_column, short f_propertyId){
		m_nRow = f_row;
		m_nColumn = f_column;
		m_nPropertyId = f_propertyId;
	}

	public int m_nRow = 0;
	public int m_nColumn = 0;
	public short m_nPropertyId = 0;
}
