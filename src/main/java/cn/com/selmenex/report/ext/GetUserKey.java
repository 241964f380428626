/*
 * Returns the next record number for recName from MaxNo as a string, using the environment's
 * DBConn.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.MaxNo;
import cn.com.selmenex.ajax.MyEnv;

/**
 * <p>Title: 取下注册号</p>
 */
public class GetUserKey {
  public static String getUserKey(String recName,MyEnv myEnv) throws Exception{
    MaxNo maxNo = new MaxNo(myEnv);
    return Integer.toString(maxNo.getRecNumNo(recName,myEnv.getDBConn()));
  }
  }
