package cn.com.selmenex.report.dataset;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;

/**
 * 数据集
 * 
 */
public class DataSet {
	/**
	 * Index 0 holds "$$rowno", so name index n matches data column n.
	 */
	protected ArrayList colNameList;
	/**
	 * Row number r is stored at index r - 1.
	 */
	protected ArrayList dataList; // 一个集合，每个元素代表一个Object[]
	protected Group rootGroup; // 表示全部行的根分组
	protected Group curGroup; // 当前分组
	protected Row curRow; // 当前行
	protected volatile int allRowCount = 0; // 所有的记录数，不为group而生成
	/**
	 * Allocated at the first call with slots 0..allRowCount, and every call resets and returns
	 * this same array.
	 */
	private int[] rowIndexCache;
	protected NullRow nullRow = null; // 在需要这个对象的时候才被初始化
	protected Index dataIndex = null; // 索引
	public static final boolean DEBUG = Boolean.getBoolean("cn.com.selmenex.report.dataset.debug");

	/**
	 * 构造函数
	 */
	public DataSet() {
		this(100, 10); // 数据集的默认容量为100行10列
	}

	/**
	 * 构造函数
	 * 
	 * @param rowcapacity
	 *            int 行数容量
	 * @param columncapacity
	 *            int 列数容量
	 */
	public DataSet(int rowcapacity, int columncapacity) {
		colNameList = new ArrayList(columncapacity);
		colNameList.add("$$rowno"); // 第0列为rowno
		dataList = new ArrayList(rowcapacity);
		rootGroup = new Group(this, rowcapacity, true); // 初始时第一层的分组，以原始数据的行数作为容量
		curGroup = rootGroup;
	}

	/**
	 * 返回按行号索引的缓存数组，所有元素重置为-1
	 * 
	 * @return int[]
	 */
	final int[] rowIndexes() {
		if (this.rowIndexCache == null) {
			this.rowIndexCache = new int[this.allRowCount + 1];
		}
		for (int i = 0; i < this.rowIndexCache.length; i++) {
			this.rowIndexCache[i] = -1;
		}
		return this.rowIndexCache;
	}

	/**
	 * 返回某行的所有格数据
	 * 
	 * @param rowNo
	 *            int 行号，从1开始
	 * @return Object[] 该行数据
	 */
	Object[] getRowData(int rowNo) {
		// Row 1 is at dataList index 0.
		return (Object[]) dataList.get(rowNo - 1);
	}

	/**
	 * 加字段名
	 * 
	 * @param name
	 *            String 列名
	 */
	public final void addColumn(String name) {
		this.colNameList.add(name);
	}

	/**
	 * 增加一行
	 * 
	 * @return Row 增加的行
	 */
	public Row addRow() {
		// The counter is bumped first, so row numbers start at 1 and always equal dataList.size().
		this.allRowCount++;
		Row row = new Row(this, this.allRowCount);
		// The row array is sized by the current column count, so all columns must be added before
		// any rows.
		this.dataList.add(new Object[this.getColumnCount()]);
		this.rootGroup.addRow(row);
		return row;
	}

	/**
	 * 创建索引,默认使用升序
	 * 
	 * @param colnos
	 *            int[]
	 */
	public void createIndex(int[] colnos) {
		// Only builds the Index object; Index.create runs later in finish.
		this.dataIndex = new Index(this, colnos, false);
	}

	/**
	 * 创建索引，可以选择升序或降序
	 * 
	 * @param colnos
	 *            int[]
	 * @param orderdesc
	 *            boolean true 降序
	 */
	public void createIndex(int[] colnos, boolean orderdesc) {
		this.dataIndex = new Index(this, colnos, orderdesc);
	}

	/**
	 * 创建索引,默认使用升序
	 * 
	 * @param colnames
	 *            String[]
	 */
	public void createIndex(String[] colnames) {
		this.dataIndex = new Index(this, colnames, false);
	}

	/**
	 * 创建索引，可以选择升序或降序
	 * 
	 * @param colnames
	 *            String[]
	 * @param orderdesc
	 *            boolean true 降序
	 */
	public void createIndex(String[] colnames, boolean orderdesc) {
		this.dataIndex = new Index(this, colnames, orderdesc);
	}

	public void finish() {
		// Does nothing unless createIndex was called.
		if (this.dataIndex != null) {
			this.dataIndex.create();
		}
	}

	/**
	 * 得到所有的记录数，不为Group而生成
	 * 
	 * @return int
	 */
	public final int getAllRowCount() {
		return this.allRowCount;
	}

	/**
	 * 得到数据集的列数
	 * 
	 * @return int
	 */
	public final int getColumnCount() {
		// 减第零列rowno
		return this.colNameList.size() - 1;
	}

	/**
	 * 得到列名
	 * 
	 * @param seq
	 *            int 列号，从0开始，第0列为rowno
	 * @return String 列名
	 */
	public final String getColumnName(int seq) {
		// Returns null outside 0..size-1; seq 0 gives "$$rowno".
		if (seq >= 0 && seq < this.colNameList.size()) {
			return (String) colNameList.get(seq);
		} else {
			return null;
		}
	}

	/**
	 * 得到列号
	 * 
	 * @param name
	 *            String 列名
	 * @return int　列号
	 */
	public final int getColumnNo(String name) {
		for (int i = 0; i < this.colNameList.size(); i++) {
			// Matching ignores case and takes the first hit, so for duplicate names the lower
			// number wins.
			if (name.equalsIgnoreCase((String) colNameList.get(i))) {
				return i;
			}
		}
		// -1 means no such column.
		return -1;
	}

	/**
	 * 得到当前分组
	 * 
	 * @return Group
	 */
	public final Group getCurrentGroup() {
		return this.curGroup;
	}

	/**
	 * 得到当前行
	 * 
	 * @return Row
	 */
	public final Row getCurrentRow() {
		return this.curRow;
	}

	/**
	 * 得到某行某列的数据
	 * 
	 * @param rowno
	 *            int 行号,从1开始
	 * @param seq
	 *            int 列号,从1开始
	 * @return Object
	 */
	public Object getData(int rowno, int seq) {
		// seq 1 reads array index 0, the column that getColumnName(1) names.
		return getRowData(rowno)[seq - 1];
	}

	/**
	 * 得到索引
	 * 
	 * @return Index
	 */
	public Index getIndex() {
		return this.dataIndex;
	}

	public NullRow getNullRow() {
		// Created on first request and then reused.
		if (this.nullRow == null) {
			this.nullRow = new NullRow(this);
		}
		return this.nullRow;
	}

	/**
	 * 得到根分组
	 * 
	 * @return Group
	 */
	public final Group getRootGroup() {
		return this.rootGroup;
	}

	/**
	 * 插入列名
	 * 
	 * @param pos
	 *            int 插入列号，从0开始，第0列为rowno
	 * @param name
	 *            String 列名
	 */
	public final void insertColumn(int pos, String name) {
		// Only the name list changes; row arrays already created keep their length.
		this.colNameList.add(pos, name);
	}

	/**
	 * 判断是否已存在某列名
	 * 
	 * @param name
	 *            String 列名
	 * @return boolean
	 */
	public final boolean isColumnName(String name) {
		return getColumnNo(name) >= 0;
	}

	/**
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args) {
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {

			DataSet dts;
			dts = new DataSet();
			Class.forName("com.inet.tds.TdsDriver");

			String ip = "localhost";
			conn = DriverManager.getConnection("jdbc:inetdae7:" + ip + "?charset=gbk&database=mytest", "sa",
					"");
			String sql = "select * from dept";
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			ResultSetMetaData rsmeta = rs.getMetaData();
			for (int i = 1; i <= rsmeta.getColumnCount(); i++) {
				dts.addColumn(rsmeta.getColumnName(i));
			}

			System.out.print("column count:");
			System.out.print(dts.getColumnCount());

			int allrow = 0;
			Date start = new Date();
			System.out.print("start time:");
			System.out.print(start);

			// Rows are only counted; the data set is not filled.
			while (rs.next()) {
				allrow++;
			}
			System.out.print("row count:");
			System.out.print(allrow);
			Date end = new Date();
			System.out.print("end time:");
			System.out.print(end);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (pst != null) {
					pst.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用数据集的所有行产生一个新的根分组，分组仅1层
	 * 
	 * @return Group
	 */
	public final Group newRootGroup() {
		// New Row objects for rows 1..allRowCount; this.rootGroup is not replaced.
		Group rootgroup = new Group(this, this.allRowCount, true);
		for (int i = 1; i <= this.allRowCount; i++) {
			rootgroup.addRow(new Row(this, i));
		}
		return rootgroup;
	}

	/**
	 * 设置当前分组
	 * 
	 * @param group
	 *            Group
	 */
	public final void setCurrentGroup(Group group) {
		this.curGroup = group;
	}

	/**
	 * 设置前当前行
	 * 
	 * @param row
	 *            Row
	 */
	public final void setCurrentRow(Row row) {
		this.curRow = row;
	}

	/**
	 * 设置某行某列的数据
	 * 
	 * @param rowno
	 *            int 行号，从1开始
	 * @param seq
	 *            int 列号，从1开始
	 * @param value
	 *            Object 值
	 */
	public void setData(int rowno, int seq, Object value) {
		getRowData(rowno)[seq - 1] = value;
	}

}
