/*
 * Wraps one JDBC connection and one reusable Statement per instance. open() chooses the source:
 * the "fcpool" config type borrows from the shared pool, the datasourceNameTemp name opens a
 * direct driver connection, and anything else asks ConnectionConfig. executeQuery and
 * executeUpdate lazily create the statement on the held connection, so open() must run first.
 * beginTrans saves the autocommit mode, and commit and rollback restore it. close() drops the
 * statement, then returns, closes or leaves the connection, following the same choice open() made.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.dbpool.PoolManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConn {

    /**
     * Set only by openPoolConnection; freePoolConnection relies on it, so pool release assumes the
     * connection came from a pooled open.
     */
    private PoolManager poolManager = null;
    private final String poolName = "ccerp";

    // 当前连接
    private Connection connection = null;

    // 当前使用的数据库连接配置
    private ConnectionConfig connectionConfig = null;

    // 当前使用数据库连接配置名称
    private String datasourceName = null;

    // 当前的Statement
    private Statement statement = null;

    // 事务保存前的autoCommit状态
    private boolean savedAutoCommit = false;

    /**
     * datasourceName stays null here, so open() never takes the temp-name path.
     */
    public DBConn() {
        connectionConfig = new ConnectionConfig();
    }

    public DBConn(String datasourceName) {
        this.datasourceName = datasourceName;
        connectionConfig = new ConnectionConfig(datasourceName);
    }

    /**
     * Stores the pooled connection in the field as well as returning it. A missing pool manager or
     * a null connection becomes an exception, and any partly obtained connection is closed before
     * rethrowing.
     */
    private Connection openPoolConnection() throws Exception {
        try {
            poolManager = PoolManager.getInstance();
            if (poolManager != null) {
                connection = poolManager.getConnection("ccerp");
            }
            if (connection == null) {
                throw new Exception("无法连接到数据库");
            }
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e1) {
                }
                connection = null;
            }
            throw e;
        }
        return connection;
    }

    /**
     * If handing the connection back to the pool fails, the connection is closed directly so the
     * field is still cleared.
     */
    private void freePoolConnection() {
        try {
            if (connection != null) {
                // 归还连接池，而不是关闭数据库连接
                poolManager.freeConnection("ccerp", connection);
                connection = null;
            }
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e1) {
                }
                connection = null;
            }
        }
    }

    // Start Transaction
    public void beginTrans() {
        try {
            // Errors are only printed, not thrown, so the caller is not told that the transaction
            // did not start.
            savedAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            System.out.println("Database: 无法开始一段事务，错误原因：" + e.getMessage());
        }
    }

    // Close Connection
    public void close() {
        // Statement
        closeStatement();

        // Connection
        if (connectionConfig.getType().equals("fcpool")) {
            // Pooled connections go back to the pool instead of being physically closed.
            freePoolConnection();
        } else {
            // For the temp datasource name nothing is closed; open() returns that connection
            // without storing it in the field, so there is nothing here to release.
            if ((datasourceName != null) && (datasourceName.equals(ConfigFix.datasourceNameTemp))) {
                // just return
            } else {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
                    connection = null;
                }
            }
        }
    }

    // Close Statement
    public void closeStatement() {
        // Statement
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
            }
            statement = null;
        }
    }

    // Commit
    public void commit() {
        try {
            // A commit failure is printed and rethrown as a RuntimeException, unlike rollback,
            // which only prints.
            connection.commit();
            connection.setAutoCommit(savedAutoCommit);
        } catch (SQLException e) {
            System.out.println("Database: 提交事务失败，错误原因：" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    // Execute Query
    public ResultSet executeQuery(String sql) throws SQLException {

        // 如果Statement不存在，则创建一个新的Statement
        if (statement == null) {
            // The statement is created once and then reused for every later call; a null
            // connection here throws NullPointerException.
            statement = connection.createStatement();
        }
        ResultSet rs = null;

        // Execute
        if (statement != null) {
            // Because one Statement is reused, running another query or update through this object
            // closes the previously returned ResultSet.
            return statement.executeQuery(sql);
        }

        throw new SQLException("尚未建立Statement");
    }

    // Execute Update
    public int executeUpdate(String sql) throws SQLException {

        // 如果Statement不存在，则创建一个新的Statement
        if (statement == null) {
            statement = connection.createStatement();
        }
        int id = -1;

        // 执行
        if (statement != null) {
            return statement.executeUpdate(sql);
        }

        throw new SQLException("尚未建立Statement");
    }

    // Get Connection
    public Connection getConnection() {
        return connection;
    }

    // Get Connection Config
    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    // Get Statement
    public Statement getStatement() {
        return statement;
    }

    /**
     * Open Connection
     *
     * @throws Exception
     */
    public Connection open() throws Exception {
        // Make physical connection
        if (connection == null) {
            // Work is done only when no connection is held, so repeated calls return the same
            // stored connection.
            if (connectionConfig.getType().equals("fcpool")) {
                // 使用Pool
                connection = openPoolConnection();
            } else {
                if ((datasourceName != null) && (datasourceName.equals(ConfigFix.datasourceNameTemp))) {
                    try {
                        String driverName = "com.newatlanta.jturbo.driver.Driver";
                        String url =
                                "jdbc:JTurbo://localhost/ebtest/charset=GBK";
                        String userName = "sa";
                        String passWord = "";
                        Class.forName(driverName);
                        // Each call on this path opens a new connection and hands it straight back
                        // without keeping it.
                        return DriverManager.getConnection(url,userName,passWord);
                    } catch (Exception e) {
                        throw e;
                    }
                } else {
                    try {
                        // Failures from ConnectionConfig propagate unchanged to the caller.
                        connection = connectionConfig.getConnection();
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
        }
        return connection;
    }

    // Rollback
    public void rollback() {
        try {
            // Restores the autocommit mode saved by beginTrans; failures are only printed.
            connection.rollback();
            connection.setAutoCommit(savedAutoCommit);
        } catch (SQLException e) {
            System.out.println("Database: 回滚事务失败，错误原因：" + e.getMessage());
        }
    }
}
