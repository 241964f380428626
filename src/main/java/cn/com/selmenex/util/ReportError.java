/*
 * An unchecked exception for report errors that can carry the id of the faulty cell, a message and
 * a cause. All three are folded into the text that toString builds and getMessage returns.
 */
package cn.com.selmenex.util;

import java.io.PrintStream;

public class ReportError extends RuntimeException{

    /** 错误单元格的位置 */
    private String cellId    = null;

    /** 错误原因 */
    private String errorMsg = null;

    /** 其他异常 */
    private Throwable cause = null;

    /**
     * 缺省构造器
     *
     */
    public ReportError() {
        super("report error");
    }

    /**
     * 通过异常描述构建异常
     * @param errorMsg 异常描述
     */
    public ReportError(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    /**
     * 通过异常描述和异常原因构造异常
     * @param errorMsg 异常描述
     * @param cause 异常原因
     */
    public ReportError(String errorMsg,Throwable cause) {
        super(errorMsg);
        this.errorMsg = errorMsg;
        this.cause = cause;
    }

    /**
     * 获得错误的描述
     */
    public String getErrorMsg(){
        return (errorMsg == null) ? "":errorMsg;
    }

    public String getMessage(){
        // Returning toString puts the cell and the cause into the message as well. When nothing is
        // set the message is empty, so the default constructor's "report error" text is not what
        // callers see.
        return toString();
    }


    /**
     * 打印异常的堆栈
     */
    public void printStackTrace(){
        this.printStackTrace(System.err);
    }

    /**
     * 打印异常的堆栈到指定的流中
     */
    public void printStackTrace(PrintStream s) {
        // Locking the stream keeps these trace lines from interleaving with other writers that
        // lock the same stream.
        synchronized(s){
            super.printStackTrace(s);

        }
    }

    /**
     * 设置出错单元格的位置
     * @param id 单元格的romal表示方式id
     */
    public void setCellId(String id){
        cellId = id;
    }

    /**
     * 设置出错异常的描述
     * @param errorMsg 错误描述
     */
    public void setErrorMsg(String errorMsg){
        this.errorMsg = errorMsg;
    }

    /**
     * 将异常的描述以字符串的输出
     */
    public String toString() {
        // With cell "A1", message "bad" and a cause whose message is null, the text is the cell
        // prefix, then ": bad". A newline and the source label follow, then the cause's class
        // name.
        StringBuffer buf=new StringBuffer(128);
        if(cellId != null)
            buf.append("单元格").append(cellId).append("中有错误");

        if(errorMsg != null)
            buf.append(": ").append(errorMsg);
        if(cause != null){
            if(buf.length() > 0)
                buf.append("\n");
            buf.append("错误来源: ");
            if(cause.getMessage()==null)
                buf.append(cause.getClass().getName());
            else
                buf.append(cause.getMessage());
        }

        return buf.toString();
    }
}
