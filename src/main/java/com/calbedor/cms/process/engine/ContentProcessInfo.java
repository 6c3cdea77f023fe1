/*
 * Holds one content item's process state: whether its flow has ended, who started it, which flow
 * it is in, the content object and the users it was last sent to. The starter is kept as a login
 * name plus a User that is loaded only when first needed. The flow can also be loaded later from
 * the content. canInFlow, canReInFlow and canStopFlow combine the end flag with whether a starter
 * name is set, where a null or empty name means the content was never submitted.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.infra.common.WCMException;

/**
 * 该类提供了对当前对象的流程操作信息，包括流程状态、推送人等
 */
public class ContentProcessInfo {
	/**
	 * 流程是否已经结束
	 */
	private boolean m_bEnd = false;
	/**
	 * 流程启动者
	 */
	private User m_oStartUser = null;
	/**
	 * 流程启动者登陆名
	 */
	private String m_sStartUserName = null;
	/**
	 * 当前文档所在的流程
	 */
	private Flow m_oContentFlow = null;
	/**
	 * 流程内容对象
	 */
	private IFlowContent m_oContent = null;
	/**
	 * 当前发送给用户
	 */
	private Users m_oCurrToUsers = null;

	public ContentProcessInfo(boolean end, Flow flow, User startUser) {
		m_bEnd = end;
		m_oStartUser = startUser;
		// Dereferences startUser, so this constructor needs a non-null user; copying the name lets
		// the name-based checks work without a lookup.
		m_sStartUserName = m_oStartUser.getName();
		m_oContentFlow = flow;
	}

	public ContentProcessInfo(boolean end, Flow flow, String startUserName) {
		m_bEnd = end;
		m_sStartUserName = startUserName;
		m_oContentFlow = flow;
	}

	public ContentProcessInfo(boolean end, IFlowContent flowContent,
			String startUserName) throws WCMException {
		m_bEnd = end;
		m_sStartUserName = startUserName;
		m_oContent = flowContent;
		// Needs a non-null flowContent; if its owner flow comes back null here, getContentFlow
		// asks the content again later.
		m_oContentFlow = m_oContent.getOwnerFlow();
	}

	public ContentProcessInfo(boolean end, IFlowContent flowContent,
			String startUserName, Users toUsers) throws WCMException {
		m_bEnd = end;
		m_sStartUserName = startUserName;
		m_oContent = flowContent;
		m_oContentFlow = m_oContent.getOwnerFlow();
		m_oCurrToUsers = toUsers;
	}

	/**
	 * 判断该内容是否走过流程并且流程已经结束
	 * 
	 * @return 是否走过流程并已结束
	 */
	public boolean isEnd() {
		return m_bEnd;
	}

	public void setEnd(boolean end) {
		m_bEnd = end;
	}

	public Users getCurrToUses() {
		return m_oCurrToUsers;
	}

	public void setCurrToUses(Users toUses) {
		m_oCurrToUsers = toUses;
	}

	/**
	 * 得到流程启动者
	 * 
	 * @return 流程启动者
	 */
	public User getStartUser() {
		if (m_oStartUser == null) {
			if (m_sStartUserName == null)
				return null;
			// The lookup by name happens only on first request. If no user has that name, the name
			// is cleared too, so later calls return null without a lookup and canInFlow then
			// treats the content as never started.
			m_oStartUser = User.findByName(m_sStartUserName);
			if (m_oStartUser == null) {
				m_sStartUserName = null;
			}
		}
		return m_oStartUser;
	}

	public void setStartUser(User startUser) {
		m_oStartUser = startUser;
	}

	public String getStartUserName() {
		return m_sStartUserName;
	}

	public void setStartUserName(String startUserName) {
		m_sStartUserName = startUserName;
	}

	/**
	 * 获取当前文档所在流程
	 * 
	 * @return 当前文档所在流程
	 * @throws WCMException
	 */
	public Flow getContentFlow() throws WCMException {
		if (m_oContentFlow == null)
			m_oContentFlow = m_oContent.getOwnerFlow();
		return m_oContentFlow;
	}

	public void setContentFlow(Flow flow) {
		m_oContentFlow = flow;
	}

	/**
	 * 获取当前文档所在流程ID
	 * 
	 * @return 当前文档所在流程ID
	 */
	public int getContentFlowId() {
		// Unlike getContentFlow, this never loads the flow from the content, so it reports 0 until
		// a flow is set or loaded.
		if (m_oContentFlow == null)
			return 0;
		return m_oContentFlow.getId();
	}

	public IFlowContent getContent() {
		return m_oContent;
	}

	public void setContent(IFlowContent content) {
		m_oContent = content;
	}

	/**
	 * 判断当前文档是否可以再走流程，前提条件
	 * 
	 * @return
	 */
	public boolean canReInFlow() throws WCMException {

		// 流程已被删除
		if (getContentFlow() == null)
			return false;
		// 文档没有走过流程或是正在走流程中
		if (!isEnd())
			return false;
		// 文档已经走过流程，但被退回修改
		return m_sStartUserName != null && m_sStartUserName.length() > 0;
	}

	/**
	 * 判断当前文档是否可以走流程，前提条件
	 * 
	 * @return
	 */
	public boolean canInFlow() throws WCMException {
		// 流程已被删除
		if (getContentFlow() == null)
			return false;
		// 文档没有走过流程
		return m_sStartUserName == null || m_sStartUserName.length() == 0;
	}

	/**
	 * 判断当前文档是否可以被终止流程
	 * 
	 * @return
	 */
	public boolean canStopFlow() {
		// 非正常走流程，流程已终止
		if (isEnd())
			return false;
		// 文档没有走过流程，起草后没有提交；或是文档已经走过流程，但被退回修改
		return m_sStartUserName != null && m_sStartUserName.length() > 0;
	}
}
