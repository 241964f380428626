/*
 * Maps event names to handler class names and builds a fresh handler on each lookup. Separate
 * tables hold before and after events. getBeforeEvent and getAfterEvent look up the name, load the
 * class through several class loaders in turn and call its no-argument constructor. An unknown
 * name gives null, and a class that fails to load or instantiate is logged and also gives null. A
 * shared instance is kept statically and can be replaced with setResolver.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class EventResolver {

	private static EventResolver instance = new EventResolver();

	protected Map beforeEvents = new HashMap();

	protected Map afterEvents = new HashMap();

	/**
	 * Registers the built-in handlers: one before event and one after event.
	 */
	public EventResolver() {
		beforeEvents.put("before_temp_check", "cn.com.selmenex.eworkflow.CheckTempSave");
		afterEvents.put("workflow_do_action", "cn.com.selmenex.eworkflow.WorkflowDoAction");
	}

	/**
	 * Trims the name before loading; any failure is logged and becomes null, so callers can't tell
	 * a missing entry from a broken class.
	 */
	private Object createInstance(String classname) {
		try {
			Class classaction = this.loadClass(classname.trim(), this
					.getClass());
			Object o = classaction.newInstance();
			return o;
		} catch (Exception ex) {
			Logger.error("不能装入类 '" + classname + "'", ex);
			return null;
		}

	}

	// Tries the context, default, own and owner class loaders in turn
	private Class loadClass(String classname, Class ownerclass)
			throws ClassNotFoundException {

		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return cl.loadClass(classname);
		} catch (ClassNotFoundException ex) {

		}

		try {
			Class classaction = classForName(classname);
			return classaction;
		} catch (NoClassDefFoundError ex2) {

		}

		try {
			Class ccname = ownerClass;

			if (ccname == null)
				ownerClass = ccname = classForName("cn.com.selmenex.ajax.EventResolver");

			ClassLoader cl_system = ccname.getClassLoader();

			return cl_system.loadClass(classname);
		} catch (ClassNotFoundException ex2) {

		}

		ClassLoader cl2 = ownerclass.getClassLoader();

		return cl2.loadClass(classname);

	}

	static Class ownerClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, which the second try in loadClass
	 * catches to move on to the next loader.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	public EventProvider getAfterEvent(String event) throws Exception {
		String eventProviderClassName = (String) afterEvents.get(event);
		if (eventProviderClassName == null) {
			return null;
		}

		return (EventProvider) createInstance(eventProviderClassName);
	}

	public EventProvider getBeforeEvent(String event) throws Exception {
		String eventProviderClassName = (String) beforeEvents.get(event);
		if (eventProviderClassName == null) {
			return null;
		}

		return (EventProvider) createInstance(eventProviderClassName);
	}

	public static EventResolver getResolver() {
		return instance;
	}

	public static void setResolver(EventResolver instance) {
		EventResolver.instance = instance;
	}

}
