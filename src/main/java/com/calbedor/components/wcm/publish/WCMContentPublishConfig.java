package com.calbedor.components.wcm.publish;

import org.apache.log4j.Logger;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 一个内容（文档等）的发布设置：细览模板、计划发布时间和发布后的访问地址。
 * 细览模板存在模板分配（TemplateEmployMgr）中，计划发布是一个由发布计划任务（PublishJobWorker，任务类型4）
 * 执行一次的日程计划（WCMSCHEDULE，模式3：指定日期时间），发送者就是该内容。
 */
public class WCMContentPublishConfig
{
	private static final Logger s_logger = Logger.getLogger(WCMContentPublishConfig.class);

	/** 发布计划任务（PublishJobWorker）的任务类型 */
	private static final int WORKER_TYPE_PUBLISH = 4;

	/** 日程计划模式：在指定的日期时间执行一次 */
	private static final int SCHEDULE_MODE_DATETIME = 3;

	private User m_oCurrUser = null;

	private IPublishContent m_oContent = null;

	public WCMContentPublishConfig(User _currUser, IPublishContent _oContent)
	{
		m_oCurrUser = _currUser;
		m_oContent = _oContent;
	}

	public IPublishContent getContent()
	{
		return m_oContent;
	}

	/**
	 * 内容的细览模板ID，没有时返回0
	 */
	public int getDetailTemplateId() throws WCMException
	{
		// No detail template is reported as 0, not null.
		Template oTemplate = getTemplateEmployMgr().getDetailTemplate(m_oContent);
		return oTemplate == null ? 0 : oTemplate.getId();
	}

	/**
	 * 设置内容的细览模板
	 * 
	 * @param _nTemplateId
	 *            模板ID
	 */
	public void setDetialTemplate(int _nTemplateId) throws WCMException
	{
		getTemplateEmployMgr().setDetailTemplate(m_oContent, _nTemplateId, false);
	}

	/**
	 * 内容的计划发布时间，没有计划时返回null
	 */
	public CMyDateTime getScheduleTime() throws WCMException
	{
		Schedule oSchedule = findSchedule();
		return oSchedule == null ? null : oSchedule.getExeTime();
	}

	/**
	 * 设置内容的计划发布时间；时间为空时撤销原来的计划发布
	 * 
	 * @param _dtScheduleTime
	 *            计划发布的时间
	 */
	public void setSchedulePublish(CMyDateTime _dtScheduleTime) throws WCMException
	{
		// The lookup happens before the null check, so clearing the time deletes an existing
		// schedule. Both null and isNull() count as clearing.
		Schedule oSchedule = findSchedule();
		if (_dtScheduleTime == null || _dtScheduleTime.isNull())
		{
			if (oSchedule != null)
			{
				oSchedule.delete(m_oCurrUser);
			}
			return;
		}
		if (oSchedule == null)
		{
			// A new schedule takes its sender from the content, which is what findSchedule matches
			// on later, so each content has one publish schedule.
			oSchedule = Schedule.createNewInstance();
			String sName = m_oContent.getInfo()
					+ I18NMessage.get(WCMContentPublishConfig.class, "WCMContentPublishConfig.label1", "-计划发布");
			oSchedule.setName(sName);
			oSchedule.setDesc(sName);
			oSchedule.setWorkerType(WORKER_TYPE_PUBLISH);
			oSchedule.setSender(m_oContent.getType(), m_oContent.getId());
		}
		else if (!oSchedule.canEdit(m_oCurrUser))
		{
			// A schedule locked by another user is not overwritten; the caller gets the locker's
			// name in the exception.
			throw new WCMException(I18NMessage.get(WCMContentPublishConfig.class, "WCMContentPublishConfig.label2",
					"Schedule被［") + oSchedule.getLockerUserName()
					+ I18NMessage.get(WCMContentPublishConfig.class, "WCMContentPublishConfig.label3", "］锁定"));
		}
		// Mode and time are set for both new and existing schedules, so rescheduling replaces the
		// old time.
		oSchedule.setMode(SCHEDULE_MODE_DATETIME);
		oSchedule.setExeTime(_dtScheduleTime);
		oSchedule.save(m_oCurrUser);
		if (s_logger.isDebugEnabled())
		{
			s_logger.debug("schedule publish of [" + m_oContent.getInfo() + "] at " + _dtScheduleTime);
		}
	}

	/**
	 * 内容发布后的访问地址
	 */
	public String getURL() throws WCMException
	{
		return new PublishPathCompass().getAbsoluteHttpPath(m_oContent);
	}

	/**
	 * Finds the publish schedule whose sender is this content. The search values must be added in
	 * the same order as the placeholders: id, type, worker type 4. A result of 0 or less means no
	 * schedule.
	 */
	private Schedule findSchedule() throws WCMException
	{
		WCMFilter filter = new WCMFilter(Schedule.DB_TABLE_NAME, "SENDERID=? and SENDERTYPE=? and OPTYPE=?", "",
				Schedule.DB_ID_NAME);
		filter.addSearchValues(m_oContent.getId());
		filter.addSearchValues(m_oContent.getType());
		filter.addSearchValues(WORKER_TYPE_PUBLISH);
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(filter);
		if (nId <= 0)
			return null;
		return (Schedule) BaseObj.findById(Schedule.class, nId);
	}

	private TemplateEmployMgr getTemplateEmployMgr()
	{
		return (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	}
}
