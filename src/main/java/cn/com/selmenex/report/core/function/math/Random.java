/*
 * Ignores any arguments and returns a new Double in [0, 1) from Math.random.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.FunctionUnit;

public class Random extends FunctionUnit {
	public Object calculate() {
		return new Double(Math.random());
	}
}
