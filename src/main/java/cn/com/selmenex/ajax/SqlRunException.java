/*
 * An exception holding the failing SQL text and its error text.
 */
package cn.com.selmenex.ajax;

/**
 * 运行SQL语句出错
 */

public class SqlRunException extends Exception {
    private String sql = null;
    private String errorMessage = null;

    /**
     * Builds the message from both fields on every call.
     */
    public String getMessage() {
        return String.valueOf(new StringBuffer("SQL语句 ").append(sql).append(" 运行出错!")
            .append(" 错误信息是 ").append(errorMessage));
    }

    public SqlRunException(String sql, String errorMessage) {
        this.sql = sql;
        this.errorMessage = errorMessage;
    }
}
