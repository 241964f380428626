/*
 * Public fields passed to submit-event handlers: insert flag, table name, record, field list,
 * config and dataset elements, key value, document, user type, JDBC connection, request and action
 * result.
 */
package cn.com.selmenex.ajax;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 保存提交事件中的参数
 */
public class SubmitEventParam{
    //内部事件的参数
    public boolean isInsert;
    public String tableName=null;
    public Element oneRecord;
    public ArrayList arrFields;
    public Element oConfig;
    public String keyValue;
    public Element oDs;
    public Document document;
    public String userType=null;
    public Connection pConn;
    public HttpServletRequest req=null;
    public String actionRet=null;
}
