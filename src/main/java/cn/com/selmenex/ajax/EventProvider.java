/*
 * Contract for a handler run against a submit event's parameters.
 */
package cn.com.selmenex.ajax;

public interface EventProvider {
	public abstract void execute(SubmitEventParam source) throws Exception;

}
