package cn.com.selmenex.util;

import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * 日志类
 * 
 */
public class Logger {

	private static org.apache.log4j.Logger logger;

	static {
		// Every call goes through this one log4j logger. A console appender is attached when the
		// class loads.
		logger = org.apache.log4j.Logger.getLogger("selmenexReportLogger");
		logger.addAppender(new ConsoleAppender(new PatternLayout("[%d{yyyy-MM-dd HH:mm:ss}] %c : [%-5p] %x - %m%n")));
	}

	/**
	 * 记录调试信息
	 * 
	 * @param message
	 *            信息对象
	 */
	public static void debug(Object message) {
		logger.debug(message);
	}

	/**
	 * 记录调试信息
	 * 
	 * @param message
	 *            信息对象
	 * @param e
	 *            异常对象
	 */
	public static void debug(Object message, Throwable e) {
		logger.debug(message, e);
	}

	/**
	 * 记录错误信息
	 * 
	 * @param message
	 *            信息对象
	 */
	public static void error(Object message) {
		logger.error(message);
	}

	/**
	 * 
	 * 记录错误信息
	 * 
	 * @param message
	 *            信息对象
	 * @param e
	 *            异常对象
	 */
	public static void error(Object message, Throwable e) {
		logger.error(message, e);
	}

	/**
	 * 记录普通信息
	 * 
	 * @param message
	 *            信息对象
	 */
	public static void info(Object message) {
		logger.info(message);
	}

	/**
	 * 记录普通信息
	 * 
	 * @param message
	 *            信息对象
	 * @param e
	 *            异常对象
	 */
	public static void info(Object message, Throwable e) {
		logger.info(message, e);
	}

	public static void setPropertyConfig(Properties log4j) {
		// Removes the console appender first. Otherwise messages would still reach the console as
		// well as the outputs the given properties configure.
		logger.removeAllAppenders();
		PropertyConfigurator.configure(log4j);
	}

	/**
	 * 记录警告信息
	 * 
	 * @param message
	 *            信息对象
	 */
	public static void warn(Object message) {
		logger.warn(message);
	}

	/**
	 * 记录警告信息
	 * 
	 * @param message
	 *            信息对象
	 * @param e
	 *            异常对象
	 */
	public static void warn(Object message, Throwable e) {
		logger.warn(message, e);
	}

}
