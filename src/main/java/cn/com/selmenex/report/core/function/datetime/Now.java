package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.FunctionUnit;

import java.util.Date;

/**
 * <p>
 * Title: 取得当前日期
 * </p>
 * 
 * <p>
 * Description: 用法:now()
 * </p>
 */
public class Now extends FunctionUnit {
	public Object calculate() {
		// Builds a fresh Date on each call, so two uses can differ. Arguments are ignored.
		return new Date();
	}
}
