/*
 * Keeps one shared instance that maps each pool name to a list of idle JDBC connections.
 * getConnection takes idle connections first, closing any that fail the validity check, and
 * otherwise opens a new one from the fcpool data source in ConnectionConfig.oDsXml. freeConnection
 * rolls back pending work, restores auto-commit and puts the connection back. Both methods lock
 * the instance, so the lists change on one thread at a time.
 */
package cn.com.selmenex.dbpool;

import cn.com.selmenex.ajax.ConnectionConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.dom4j.Element;

/**
 * 简单的JDBC连接池（数据源类型fcpool，report/ext/DBConn使用）.
 * <p>
 * 连接参数取自fcconfig.xml中第一个type="fcpool"的数据源的jdbcDriver、jdbcUrl、user、password属性.
 * 每个池名有自己的空闲连接列表：归还的连接留待再用（最近归还的先用），取用时丢弃已失效的连接，没有空闲连接时新建.
 */
public class PoolManager
{
	private static PoolManager instance = null;

	/** 池名 -> 空闲连接 */
	private final Map pools = new HashMap();

	private PoolManager()
	{
	}

	public static synchronized PoolManager getInstance()
	{
		if (instance == null)
			instance = new PoolManager();
		return instance;
	}

	/**
	 * 从连接池取一个连接.
	 */
	public synchronized Connection getConnection(String poolName) throws Exception
	{
		// A pool name never passed to freeConnection gives null, so a new connection is opened.
		LinkedList free = (LinkedList) pools.get(poolName);
		while (free != null && !free.isEmpty())
		{
			Connection conn = (Connection) free.removeFirst();
			try
			{
				// A connection failing within 5 seconds is closed; one that throws is dropped, and
				// the loop tries the next.
				if (conn.isValid(5))
					return conn;
				conn.close();
			}
			catch (SQLException e)
			{
			}
		}
		Element ds = ConnectionConfig.oDsXml == null ? null
				: (Element) ConnectionConfig.oDsXml.selectSingleNode("ds[@type='fcpool']");
		if (ds == null)
			throw new Exception("没有找到type=\"fcpool\"的数据源配置!");
		// The new connection joins a pool only when it is later given to freeConnection.
		return ConnectionConfig.getJdbcConnection(ds.attributeValue("jdbcDriver"), ds.attributeValue("jdbcUrl"),
				ds.attributeValue("user"), ds.attributeValue("password"));
	}

	/**
	 * 把连接归还连接池（已关闭的连接不再保留，未提交的事务回滚）.
	 */
	public synchronized void freeConnection(String poolName, Connection conn) throws SQLException
	{
		if (conn == null || conn.isClosed())
			return;
		// Like close(): work left uncommitted is rolled back, and the next user gets auto-commit.
		if (!conn.getAutoCommit())
		{
			conn.rollback();
			conn.setAutoCommit(true);
		}
		LinkedList free = (LinkedList) pools.get(poolName);
		if (free == null)
		{
			free = new LinkedList();
			pools.put(poolName, free);
		}
		free.addFirst(conn);
	}
}
