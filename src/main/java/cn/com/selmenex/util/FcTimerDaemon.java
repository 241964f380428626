/*
 * Registers one Quartz cron job from a workflow-timer XML element, through a lazily created shared
 * instance. WorkflowSchedule takes the flow name, version and job class from attributes, and the
 * cron expression and job identifiers from child elements via getNodeValue. It gathers the arg
 * children into an inputs map and passes all of these in the job's data map. Failures are logged
 * and never rethrown to the caller.
 */
package cn.com.selmenex.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 定时器守护进程
 */
public class FcTimerDaemon {

	/**
	 * 唯一的守护进程对象
	 */
	public static FcTimerDaemon daemon = null;

	/**
	 * 构造函数
	 */
	private FcTimerDaemon() {
	}

	public static FcTimerDaemon getInstance() {
		if (daemon == null) {
			daemon = new FcTimerDaemon();
		}
		return daemon;
	}

	/**
	 * 设置流程定时器运行任务
	 * 
	 * @param element
	 */
	public void WorkflowSchedule(Element element) {
		// The checks run in the order cron expression, class name, flow name, flow version; the
		// first blank one is logged and the method returns before any scheduler is obtained.
		try {
			String flowname = element.attributeValue("flowName");
			String flowversion = element.attributeValue("flowVersion");

			String className = element.attributeValue("className");
			String cronExpression = getNodeValue(element, "cronExpression");
			if (cronExpression == null || cronExpression.equals(""))
			{
				Logger.info("fcconfig.xml文件中workflow-timer节点中未设置cornExpression值，定时器未启动！");
				return;
			}
			if (className == null || className.equals(""))
			{
				Logger.info("fcconfig.xml文件中workflow-timer节点中未设置className值，定时器未启动！");
				return;
			}
			if (flowname == null || flowname.equals(""))
			{
				Logger.info("fcconfig.xml文件中workflow-timer节点中未设置flowname值，定时器未启动！");
				return;
			}
			if (flowversion == null || flowversion.equals(""))
			{
				Logger.info("fcconfig.xml文件中workflow-timer节点中未设置flowversion值，定时器未启动！");
				return;
			}
			String userId = getNodeValue(element, "userId");
			String dsnName = getNodeValue(element, "dsnName");
			String jobName = getNodeValue(element, "jobName");
			String groupName = getNodeValue(element, "groupName");
			String triggerName = getNodeValue(element, "triggerName");
			Map inputs = new HashMap();
			List listArgs = element.selectNodes("arg");
			Iterator iter = listArgs.iterator();
			// Each arg child takes its key from its own name child and its value from its own
			// text, so a repeated name keeps the last value and a missing name gives the key "".
			while (iter.hasNext())
			{
				Element ele = (Element) iter.next();
				String skey = getNodeValue(ele, "name");
				String sValue = ele.getText();
				inputs.put(skey, sValue);
			}
			// 获取任务调度工厂
			SchedulerFactory factory = new StdSchedulerFactory();

			Scheduler scheduler = factory.getScheduler();
			Logger.info("开始服务器的定时器jobName=" + jobName + " groupName=" + groupName
					+ "triggerName=" + triggerName);

			// Once started here, the scheduler is neither paused nor shut down unless something
			// else changes it, so the first branch below is the one normally taken.
			scheduler.start(); // 运行scheduler

			// 定义JobDetail类
			Class jobClass = Class.forName(className);
			JobDetail jobDetail = new JobDetail(jobName, groupName, jobClass);

			// 定义运行的时间
			Trigger trigger = new CronTrigger(triggerName, groupName, jobName,
					groupName, cronExpression);
			JobDataMap dataMap = new JobDataMap();
			dataMap.put("flowName", flowname);
			dataMap.put("flowVersion", flowversion);
			dataMap.put("userId", userId);
			dataMap.put("dsnName", dsnName);
			dataMap.put("inputs", inputs);

			jobDetail.setJobDataMap(dataMap);
			// 为jobDetail加入持久性
			jobDetail.setDurability(true);
			// 注册任务
			trigger.setJobName(jobDetail.getName());
			trigger.setJobGroup(jobDetail.getGroup());

			// 将任务(job),触发器(trigger),任务调度(scheduler)加入
			if (!scheduler.isPaused() && !scheduler.isShutdown())
			{
				// A running scheduler is paused around registration and restarted in the finally
				// block, whether adding succeeds or fails; addJob with replace true overwrites a
				// job already stored under the same name and group.
				scheduler.pause();
				try
				{
					scheduler.addJob(jobDetail, true);
					scheduler.scheduleJob(trigger);
				} catch (SchedulerException e) {
					throw e;
				} finally {
					scheduler.start();
				}
			} else {
				scheduler.addJob(jobDetail, true);
				scheduler.scheduleJob(trigger);
			}
		} catch (Exception e) {
			Logger.error("服务器的定时器执行错误！", e);
			e.printStackTrace();
		}
	}

	/**
	 * 通过结点名称返回结点值
	 * 
	 * @param element
	 * @param strKey
	 * @return
	 */
	private String getNodeValue(Element element, String strKey) {
		// A null element and a missing child both give the empty string, which the checks above
		// treat as unset.
		String strValue = "";
		if (element == null) {
			return strValue;
		}
		Node node = element.selectSingleNode(strKey);
		if (node != null) {
			strValue = node.getText();
		}
		return strValue;
	}
}
