/*
 * Moves a content item through a workflow by writing flow-tracking records (FlowDoc rows in
 * WCMFlowDoc) and answers queries about the items a user started, handled or still holds. Each
 * action validates the context's current record, locks it and marks it worked, then closes its
 * siblings and parent with direct SQL updates. It then inserts a parent record and, when there are
 * several dealers, one child per dealer linked through ParentId. Rules then run through onEvent,
 * users are notified, the content status follows the branch or config, and the operation mark is
 * refreshed.
 */
package com.calbedor.cms.process;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.FlowConfigServer;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowNodes;
import com.calbedor.cms.process.definition.IFlowRuleCacheServer;
import com.calbedor.cms.process.engine.ContentProcessInfo;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.cms.process.engine.RuleExecuteHelper;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 实现流程管理功能
 */
public class FlowServerImpl extends BaseServer implements IFlowServer {
	private static Logger logger = Logger.getLogger(FlowServerImpl.class);
	/**
	 * Queues the notification messages; sendNotify is its only user. It stays null if the
	 * constructor's lookup failed.
	 */
	private IFlowNotifyWorker m_oNotify = null;
	/**
	 * Supplies the rules that onEvent runs for a node and event type.
	 */
	private IFlowRuleCacheServer m_oRuleCacheServer = null;
	/**
	 * Resolves named ToUsersCreator configurations for getDealers.
	 */
	private FlowConfigServer m_oFlowConfigServer = null;
	
	/**
	 * Each collaborator is created in its own try block. A failed lookup is only logged and leaves
	 * that one field null, while the other lookups still run, and nothing is rethrown to the
	 * caller.
	 */
	public FlowServerImpl() {
		try {
			m_oNotify = (IFlowNotifyWorker) DreamFactory.createObjectById("Flow.Notify.Worker");

		} catch (Throwable th) {
			logger.error(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label1","创建消息通知器失败！"), th);
		}
		try {
			m_oRuleCacheServer = (IFlowRuleCacheServer) DreamFactory.createObjectById("IFlowRuleCacheServer");
		} catch (Throwable e) {
			logger.error(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label2","创建规则缓冲器失败！"),e);
		}
		try {
			m_oFlowConfigServer = (FlowConfigServer)DreamFactory.createObjectById("FlowConfigServer");
		} catch (Throwable e) {
			logger.error(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label3","创建配置服务器失败！"),e);
		}
	}

	/**
	 * 返工操作
	 * 
	 * @param oContext
	 *            FlowContext 处理流程的参数
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean backTo(FlowContext oContext) throws WCMException {
		oContext.validate();

		// isReturnFlow is set once the predecessor walk below has found a record; it decides
		// whether the node ids are taken again from the resolved source record.
		boolean isReturnFlow = false;
		boolean isApplyExtension = false;
		// Only the exact string "1" enables the extension mode. That mode writes the parent record
		// with flag 13 instead of 2 and skips the event type 4 rules at the end.
		if ("1".equals(oContext.getProperty("ApplyExtension"))) {
			isApplyExtension = true;
		}

		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		// Rework is refused on the start node, on an already worked record, and on a flag 8
		// record, which the message calls already refused.
		if (oCurrFlowDoc.getNode().isStartNode()) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label4","您已经处于开始节点，不能执行打回操作"));
		}
		if (oCurrFlowDoc.isWorked()) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label5","流程已经处理，不能执行要求返工操作！"));
		}
		if (oCurrFlowDoc.getFlag() == 8) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label6","对于已拒绝的流转对象，您不能再返工，只能重新选择处理人。"));
		}
		// The current record is locked and closed before anything new is written. A second rework
		// on the same record then fails the isWorked check above.
		oCurrFlowDoc.validCanEditAndLock(oContext.getCurrUser());
		oCurrFlowDoc.setWorked(true);
		oCurrFlowDoc.update(oContext.getCurrUser());
		// Closing the other children (they get flag 9) and the parent ends the whole dispatch the
		// current record belonged to, not just this user's share.
		this.setOtherSiblingsWorked(oCurrFlowDoc);
		setParentWorked(oCurrFlowDoc);

		// 向前查找第一个Flag不为4的流程跟踪
		Users oBackTo = new Users(null, 1, 1);
		FlowDoc oPreDoc = oCurrFlowDoc;
		// Walks back past flag 4 records, which resubmitTo writes, to the first record with
		// another flag. A missing predecessor aborts with an exception; by then the current record
		// is already marked worked.
		while (oPreDoc.getFlag() == 4) {
			oPreDoc = oPreDoc.getPreFlowDoc();
			if (oPreDoc == null) {
				throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label7","数据有误！[FlowDocId=") + oCurrFlowDoc.getId() + "]");
			}
		}
		// The new records reverse these two ids: their PreNode is the found record's node and
		// their Node is its previous node, so the rework points back one step.
		int iNodeId = oPreDoc.getNodeId();
		int iPreNodeId = oPreDoc.getPreNodeId();
		int iPreFlowDocId = oPreDoc.getId();
		// Remembered before oPreDoc is replaced, because only a flag 2 source takes its node ids
		// from the resolved record below.
		isReturnFlow = (oPreDoc.getFlag() == 2);

		// For flag 2 or 12 the real source is looked up again. In work modal 1 a top-level source
		// sends the rework to all its recipients; a child record, or any other modal, sends it
		// only to the record's poster.
		if (oPreDoc.getFlag() == 2 || oPreDoc.getFlag() == 12) {
			oPreDoc = lookupRealBackFlowDocAgain(oPreDoc);
			switch (oPreDoc.getWorkModal()) {
			case 1:
				if (oPreDoc.getParentId() > 0)
					oBackTo.addElement(oPreDoc.getPostUser());
				else
					oBackTo = oPreDoc.getToUsers(null);
				break;

			default:
				oBackTo.addElement(oPreDoc.getPostUser());
				break;
			}
		} else
			oBackTo.addElement(oPreDoc.getPostUser());
		// For flag 12 the node ids stay those of the record found by the walk. Only a flag 2 walk
		// result takes them from the resolved source.
		if (isReturnFlow) {
			iNodeId = oPreDoc.getNodeId();
			iPreNodeId = oPreDoc.getPreNodeId();
			iPreFlowDocId = oPreDoc.getId();
		}
		// With no recipient nothing is inserted and false is returned. The closing of the current
		// record, siblings and parent done above is kept.
		if (oBackTo == null || oBackTo.isEmpty()) {
			logger.warn(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label8","打回找不到接收人，建议尽快和Acme支持人员联系！[FlowDocId=") + oCurrFlowDoc.getId() + "]");
			return false;
		}

		int iToUsers = oBackTo.size();
		// The parent record copies content, node ids and work modal from the source; its flag
		// depends on the extension mode.
		FlowDoc oParentDoc = new FlowDoc();
		oParentDoc.setContentType(oPreDoc.getContentType());
		oParentDoc.setContentId(oPreDoc.getContentId());
		oParentDoc.setPostUser(oContext.getPostUser());
		oParentDoc.setPostTime(CMyDateTime.now());
		oParentDoc.setPostDesc(oContext.getPostDesc());
		oParentDoc.setToUsers(oBackTo.getIdListAsString());
		if (isApplyExtension) {
			oParentDoc.setFlag(13);
		} else {
			oParentDoc.setFlag(2);
		}
		oParentDoc.setPreNode(iNodeId);
		oParentDoc.setNode(iPreNodeId);
		oParentDoc.setPreFlowDoc(iPreFlowDocId);
		oParentDoc.setWorkModal(oPreDoc.getWorkModal());
		// The parent takes its id before insertion so that the children, which are inserted first,
		// can point to it through setParent.
		oParentDoc.setNextId();

		// A single recipient makes the parent itself that user's task with work modal 0, and no
		// children are written. With three recipients, three flag 2 children are inserted plus the
		// parent, and each child is notified.
		if (iToUsers == 1) {
			// 直接设置普通节点流转
			oParentDoc.setToUser(oBackTo.getIdAt(0));
			oParentDoc.setWorkModal(0);

			//发送消息.FromUser=oContext.getPostUser()
			sendNotify(oContext.getPostUser(), (User) oBackTo.getAt(0), oContext.getNotifyTypes(), oParentDoc.getId(), oContext.getFlowContent());
		} else {
			for (int i = 0; i < iToUsers; i++) {
				User oToUser = (User) oBackTo.getAt(i);
				// Null entries in the user list are skipped, so fewer children than iToUsers can
				// be written.
				if (oToUser == null)
					continue;
				FlowDoc oNewDoc = new FlowDoc();
				oNewDoc.setContentType(oPreDoc.getContentType());
				oNewDoc.setContentId(oPreDoc.getContentId());
				oNewDoc.setPostUser(oContext.getPostUser());
				oNewDoc.setPostTime(CMyDateTime.now());
				oNewDoc.setPostDesc(oContext.getPostDesc());
				oNewDoc.setToUser(oToUser);
				oNewDoc.setFlag(2);
				oNewDoc.setPreNode(iNodeId);
				oNewDoc.setNode(iPreNodeId);
				oNewDoc.setPreFlowDoc(iPreFlowDocId);
				oNewDoc.setWorkModal(oPreDoc.getWorkModal());
				oNewDoc.setParent(oParentDoc.getId());
				oNewDoc.setSerialNum(oContext.getSerialNum());
				oNewDoc.setBranchSerialNum(oContext.getBranchSerialNum());
				oNewDoc.insert(oContext.getCurrUser());
				sendNotify(oContext.getPostUser(), oToUser, oContext.getNotifyTypes(), oNewDoc.getId(), oContext.getFlowContent());
			}
		}
		// The parent is inserted after all children and carries the same serial and branch serial
		// numbers as they do.
		oParentDoc.setSerialNum(oContext.getSerialNum());
		oParentDoc.setBranchSerialNum(oContext.getBranchSerialNum());
		oParentDoc.insert(oContext.getCurrUser());
		// BACK_TO_STATUS gives the content status after a rework, defaulting to 15. A value of 0
		// or below leaves the status alone.
		int iStatus = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("BACK_TO_STATUS", String.valueOf(15)));
		if (iStatus > 0)
			oContext.getFlowContent().updateStatus(oContext.getCurrUser(), iStatus);
		// The event type 4 rules fire only for a plain rework, not for the extension mode.
		if (!isApplyExtension) {
			onEvent(oContext, 4);
		}
		// Refreshes the operation mark and, when configured, deletes the message of the context's
		// current record, which is still the reworked one here.
		FlowingDocOptMarkScouter.updateOperationMark(oContext);
		autodeleteMessage(oContext);
		return true;
	}

	/**
	 * 根据打回或拒绝的流程，找到最初的原始流程
	 * 
	 * @param oTheBackFlowDoc
	 * @return
	 * @throws WCMException
	 */
	public static FlowDoc lookupRealBackFlowDocAgain(FlowDoc oTheBackFlowDoc) throws WCMException {
		if (oTheBackFlowDoc == null) {
			return null;
		}
		FlowDoc oPreFlowDoc = null;
		// For flag 2, the predecessor must exist and must not be flag 0, the starting record; the
		// search then recurses on the predecessor's predecessor. For flag 12 it recurses through a
		// flag 8 predecessor, or else returns the predecessor's parent. Any other flag ends the
		// recursion and returns the record itself. Example: D (flag 2), then C (flag 1), then B
		// (flag 3). D skips C and recurses on B, and B is returned.
		switch (oTheBackFlowDoc.getFlag()) {
		case 2:
			oPreFlowDoc = oTheBackFlowDoc.getPreFlowDoc();
			if (oPreFlowDoc == null) {
				throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label9","数据不正确！"));
			}
			if (oPreFlowDoc.getFlag() == 0) {
				throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label10","您是最先发起人，不能进行返工操作。"));
			}
			return lookupRealBackFlowDocAgain(oPreFlowDoc.getPreFlowDoc());

		case 12:
			oPreFlowDoc = oTheBackFlowDoc.getPreFlowDoc();
			if (oPreFlowDoc.getFlag() == 8) {
				return lookupRealBackFlowDocAgain(oPreFlowDoc);
			} else {
				return oPreFlowDoc.getParent();
			}
		}
		return oTheBackFlowDoc;
	}

	/**
	 * 拒绝, 拒绝流转对象。
	 * 
	 * @param oContext
	 *            FlowContext 处理流程的参数
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean refuse(FlowContext oContext) throws WCMException {
		oContext.validate();
		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		// Refusal is rejected on the start node, on worked records, on flag 8 and flag 2 records,
		// and on work modal 3 records.
		if (oCurrFlowDoc.getNode().isStartNode()) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label11","您已经处于开始节点，不能执行拒绝操作"));
		}
		if (oCurrFlowDoc.isWorked()) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label12","流程已经处理，不能执行拒绝操作！"));
		}
		if (oCurrFlowDoc.getFlag() == 8) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label13","对于已拒绝的流转对象，您不能再拒绝，只能重新选择处理人。"));
		}
		if (oCurrFlowDoc.getWorkModal() == 3) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label42","并联审批结束节点不允许进行拒绝操作。"));
		}
		
		if (oCurrFlowDoc.getFlag() == 2) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label43","对于返工的流转对象，您不能再拒绝，只能重新选择处理人。"));
		}
		// Lock and close the current record first, so a repeated refusal on it fails the isWorked
		// check.
		oCurrFlowDoc.validCanEditAndLock(oContext.getCurrUser());
		oCurrFlowDoc.setWorked(true);
		oCurrFlowDoc.update(oContext.getCurrUser());
		// 如果是并联，选择拒绝，则同一个路由的其他相关文档都置为已处理。
		int iStatus = 0;
		// In work modal 1 one refusal ends the whole group. Siblings and parent are closed, and
		// the refusal record is written as pending for the refused record's poster.
		if (oCurrFlowDoc.getWorkModal() == 1) {
			setOtherSiblingsWorked(oCurrFlowDoc);
			setParentWorked(oCurrFlowDoc);
			makeNewFlowDocForRefuse(oCurrFlowDoc, oContext, true, null);
		} else if (oCurrFlowDoc.getWorkModal() == 0 || oCurrFlowDoc.getWorkModal() == 2) {
			// In modal 0 or 2 with OTHERS_CAN_PROCESS_IFONEREFUSE set to true, the group is closed
			// at once and the refusal is pending. Otherwise the refusal is pending only when no
			// other open sibling remains, and earlier refusals are written as already worked.
			boolean isCanStartHandleNextUser = false;
			if ("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("OTHERS_CAN_PROCESS_IFONEREFUSE", "false"))) {// 其他用户可处理已拒绝的信息
				setOtherSiblingsWorked(oCurrFlowDoc);
				setParentWorked(oCurrFlowDoc);
				isCanStartHandleNextUser = true;
			} else {
				// 处于并行处理的文档，如果拒绝的人为最后一人，
				// 下一个节点的任务才可以流转下去
				if (isLastUserOfTogether(oCurrFlowDoc)) {
					isCanStartHandleNextUser = true;
					setParentWorked(oCurrFlowDoc);
				} else {
					isCanStartHandleNextUser = false;
				}
			}
			makeNewFlowDocForRefuse(oCurrFlowDoc, oContext, isCanStartHandleNextUser, null);
		} else if (oCurrFlowDoc.getWorkModal() == 3) {
			// 单串并分界点
			FlowDocs dealedSubDocs = getSeperatorDealedFlowDocs(oContext);
			int lastIdx = 0;
			boolean isAllCanProcessAfterThis = true;
			while(lastIdx<=dealedSubDocs.size()){
				makeNewFlowDocForRefuse(oCurrFlowDoc, oContext, isAllCanProcessAfterThis, (FlowDoc)dealedSubDocs.getAt(lastIdx));
				lastIdx++;
			}
		}
		// 根据配置更新当前文档状态
		iStatus = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("REFUSE_TO_STATUS", String.valueOf(15)));
		if (iStatus > 0)
			oContext.getFlowContent().updateStatus(oContext.getCurrUser(), iStatus);
		// Event type 6 rules run after the refusal records and the status change exist.
		onEvent(oContext, 6);
		FlowingDocOptMarkScouter.updateOperationMark(oContext);
		autodeleteMessage(oContext);
		return true;
	}

	/**
	 * 强制结束流转。先把没有完成的流程跟踪置为已处理，然后再生成一个已结束的流程跟踪。
	 * 
	 * @param oContext
	 *            FlowContext 处理流程的参数
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean forceEnd(FlowContext oContext) throws WCMException {

		// 把未处理的流转全部置为已处理
		WCMFilter oWCMFilter = new WCMFilter("", "Worked=0", "");
		// Loads the content's records that are still open (Worked=0); the method does not call
		// validate on the context first.
		FlowDocs vFlowDocs = FlowDocs.findOfContent(oContext.getCurrUser(), oContext.getFlowContent().getType(), oContext.getFlowContent().getId(), oWCMFilter);
		// Both ids stay 0 when no open record exists. The end record is then written with node 0
		// and no predecessor.
		int iLastNodeId = 0;
		int iPreFlowDocId = 0;
		// While closing each open record, the last top-level one seen supplies the predecessor id.
		// The last record seen supplies the node id, or its previous node when NodeId is 0 or
		// less.
		for (int i = 0, i_sz = vFlowDocs.size(); i < i_sz; i++) {
			FlowDoc oDoc = (FlowDoc) vFlowDocs.getAt(i);
			if (oDoc == null) {
				continue;
			}
			if (oDoc.getParentId() == 0)
				iPreFlowDocId = oDoc.getId();
			if (oDoc.getNodeId() > 0)
				iLastNodeId = oDoc.getNodeId();
			else
				iLastNodeId = oDoc.getPreNodeId();
			oDoc.validCanEditAndLock(oContext.getCurrUser());
			oDoc.setWorked(true);
			oDoc.update(oContext.getCurrUser());

		}

		// 新增一条已结束的流程跟踪
		FlowDoc oFlowDoc = new FlowDoc();
		oFlowDoc.setPostUser(oContext.getPostUser());
		oFlowDoc.setPostDesc(oContext.getPostDesc());
		// A rule-driven end is flagged 18, a manual one 7.
		if (oContext.isFromRule()) {
			oFlowDoc.setFlag(18);
		} else {
			oFlowDoc.setFlag(7);
		}
		oFlowDoc.setContentType(oContext.getFlowContent().getType());
		oFlowDoc.setContentId(oContext.getFlowContent().getId());
		oFlowDoc.setNode(iLastNodeId);
		oFlowDoc.setPreNode(iLastNodeId);
		// The end record is accepted and worked as soon as it is written, so queries on Worked=0
		// never list it as a task.
		oFlowDoc.setAccepted();
		oFlowDoc.setWorked(true);
		oFlowDoc.setPreFlowDoc(iPreFlowDocId);
		oFlowDoc.setSerialNum(oContext.getSerialNum());
		oFlowDoc.setBranchSerialNum(oContext.getBranchSerialNum());
		oFlowDoc.insert(oContext.getCurrUser());

		// 更新当前文档操作提示
		FlowingDocOptMarkScouter.updateOperationMark(oContext, "RESERVED_FORCED_END");

		return true;
	}

	/**
	 * 签收操作
	 * 
	 * @param oContext
	 *            FlowContext 处理流程的参数
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean doAccept(FlowContext oContext) throws WCMException {
		oContext.validate();
		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		// An already accepted record returns true at once, without locking, updating or firing
		// rules, so repeated accepts do nothing.
		if (oCurrFlowDoc.isAccepted())
			return true;
		oCurrFlowDoc.validCanEditAndLock(oContext.getCurrUser());
		oCurrFlowDoc.setAccepted();
		oCurrFlowDoc.update(oContext.getCurrUser());
		// Event type 1 rules run only on the first accept.
		onEvent(oContext, 1);
		// 更新当前流程节点签收状态
		FlowingDocOptMarkScouter.updatePreOperationMark(oContext, I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label14","已签收"));
		return true;
	}

	/**
	 * Runs the rules the cache holds for the context's current node and the given event type.
	 * createNewFlowDoc and autoToNextNode move the current node before firing, so the same event
	 * type selects the new node's rules there.
	 */
	private void onEvent(FlowContext oContext, int iEventType) throws WCMException {
		RuleExecuteHelper.executeRules(new ExecuteContext(oContext), m_oRuleCacheServer.getRules(oContext.getCurrNode(), iEventType));
	}

	/**
	 * 接收操作
	 * 
	 * @param oContext
	 *            FlowContext 处理流程的参数
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean doReceive(FlowContext oContext) throws WCMException {
		oContext.validate();
		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		// An already received record returns true without touching the receive time or firing the
		// event type 0 rules.
		if (oCurrFlowDoc.isReceived())
			return true;

		oCurrFlowDoc.validCanEditAndLock(oContext.getCurrUser());
		// 设置节点接收时间
		oCurrFlowDoc.setReceiveTime();
		oCurrFlowDoc.update(oContext.getCurrUser());
		onEvent(oContext, 0);
		// 更新当前流程节点接受状态
		FlowingDocOptMarkScouter.updatePreOperationMark(oContext, I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label15","已收到"));
		return true;

	}

	/**
	 * 获取用户有流程被处理过的所有稿件
	 * 
	 * @param oUser
	 * 
	 * @return IFlowContent []
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsDoneByUser(User oUser) throws WCMException {
		// A null pager is replaced by a default CPager later, in convertToFlowContents.
		return getFlowContentsDoneByUser(oUser, (CPager) null);
	}

	/**
	 * 获取用户有流程被处理过的所有稿件
	 * 
	 * @param oUser
	 *            User 用户
	 * @return IFlowContent []
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsDoneByUser(User oUser, CPager oPager) throws WCMException {
		// Wraps the user and pager into a query context with no search parameters, so the default
		// empty SearchValue matches every content.
		QueryFlowDocContext oQueryContext = new QueryFlowDocContext();
		oQueryContext.setCurrUser(oUser);
		oQueryContext.setPager(oPager);
		return getFlowContentsDoneByUser(oQueryContext);
	}

	/**
	 * 取出用户发起的流程稿件
	 * 
	 * @param oUser
	 *            User
	 * @param oPager
	 *            CPager
	 * @return IFlowContent []
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsStartByUser(User oUser, CPager oPager) throws WCMException {
		// Same wrapping as above, delegating to the query-context version that reads rows directly
		// over JDBC.
		QueryFlowDocContext oQueryContext = new QueryFlowDocContext();
		oQueryContext.setCurrUser(oUser);
		oQueryContext.setPager(oPager);
		return getFlowContentsStartByUser(oQueryContext);
	}

	/**
	 * 取出用户发起的流程稿件
	 * 
	 * @param oUser
	 *            User
	 * @return IFlowContent []
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsStartByUser(User oUser) throws WCMException {
		return getFlowContentsStartByUser(oUser, (CPager) null);
	}

	/**
	 * 取得指定时序下最新的一条未处理的顶级流程跟踪
	 * 
	 * @param oContent
	 * @return
	 * @throws WCMException
	 */
	private FlowDoc getCurrentFlowDoc(IFlowContent oContent, long lSerialNum) throws WCMException {
		// A negative serial number short-circuits to null. getProcessInfoOfContent passes -1 when
		// the content has no starting record.
		if (lSerialNum < 0)
			return null;
		// The newest id comes first and at most one row is read, so the result is the most recent
		// open top-level record of that serial number.
		WCMFilter oFilter = new WCMFilter("", "ObjType=? and ObjId=? and SerialNum=? and Worked=0 and ParentId=0", "FlowDocId Desc");
		oFilter.addSearchValues(oContent.getType());
		oFilter.addSearchValues(oContent.getId());
		oFilter.addSearchValues(lSerialNum);
		oFilter.setMaxRowNumber(1);
		FlowDocs vFlowDocs = new FlowDocs(null);
		vFlowDocs.setMaxBufferSize(2);
		vFlowDocs.open(oFilter);
		if (vFlowDocs.isEmpty())
			return null;
		else
			return (FlowDoc) vFlowDocs.getAt(0);
	}

	/**
	 * 取得指定用户在指定时序下发起的最新一条流程跟踪
	 * 
	 * @param oContent
	 * @return
	 * @throws WCMException
	 */
	private FlowDoc getCurrFlowDoc(IFlowContent oContent, long lSerialNum, User oCurrUser) throws WCMException {
		// Only matches flag 0 top-level records whose PostUser equals the user's name, newest
		// first.
		if (lSerialNum < 0)
			return null;
		WCMFilter oFilter = new WCMFilter("", "ObjType=? and ObjId=? and SerialNum=? and ParentId=0 and postuser=? and Flag=0", "FlowDocId Desc");
		oFilter.addSearchValues(oContent.getType());
		oFilter.addSearchValues(oContent.getId());
		oFilter.addSearchValues(lSerialNum);
		oFilter.addSearchValues(oCurrUser.getName());
		oFilter.setMaxRowNumber(1);
		FlowDocs vFlowDocs = new FlowDocs(null);
		vFlowDocs.setMaxBufferSize(2);
		vFlowDocs.open(oFilter);
		if (vFlowDocs.isEmpty())
			return null;
		else
			return (FlowDoc) vFlowDocs.getAt(0);
	}

	/**
	 * 取出在流程中的所有流程内容
	 * 
	 * @param oFlow
	 *            Flow
	 * @return IFlowContent []
	 * @throws WCMException
	 */
	public IFlowContent[] getFlowContentsInFlow(Flow oFlow) throws WCMException {
		Connection conn = DBManager.getDBManager().getConnection();
		PreparedStatement psql = null;
		ResultSet oResultSet = null;
		IFlowContent[] FlowContents = new IFlowContent[0];
		try {
			// One row per distinct content type, content id and serial number whose top-level
			// records sit on a node of the given flow.
			psql = conn.prepareStatement("select distinct ObjType, ObjId, SerialNum from "
					+ "WCMFlowDoc where ParentId=0 " + "and exists( select WCMFlowNode.NodeId " + " from WCMFlowNode " + " where WCMFlowNode.FlowId=?"
					+ " and WCMFlowDoc.NodeId=WCMFlowNode.NodeId) order by ObjId Desc, ObjType Desc");
			psql.setInt(1, oFlow.getId());
			oResultSet = psql.executeQuery();
			while (oResultSet.next()) {
				// Contents that cannot be built or are deleted are skipped and take no array slot.
				IFlowContent oNewContent = FlowContentFactory.makeFlowContent(oResultSet.getInt(1), oResultSet.getInt(2));
				if (oNewContent == null || oNewContent.isDeleted())
					continue;
				// The array grows by one for each kept row: it is copied into a new array one
				// element longer and the new content goes in the last slot.
				int szNewContent = FlowContents.length + 1;
				IFlowContent[] tempFlowContents = new IFlowContent[szNewContent];
				if (FlowContents.length > 0) {
					System.arraycopy(FlowContents, 0, tempFlowContents, 0, szNewContent - 1);
				}
				FlowContents = tempFlowContents;
				FlowContents[szNewContent - 1] = oNewContent;
				// Each content gets its serial number and the newest open top-level record of it,
				// which is null when none is open.
				long lSerialNum = oResultSet.getLong("SerialNum");
				oNewContent.setSerialNum(lSerialNum);
				oNewContent.setFlowDoc(getCurrentFlowDoc(oNewContent, lSerialNum));
			}
		} catch (Exception exp) {
			// Any failure is wrapped; the finally block closes the result set and statement,
			// ignoring close errors, and always returns the connection.
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label16","构造内容失败！"), exp);
		} finally {
			try {
				if (oResultSet != null)
					oResultSet.close();
			} catch (Exception _exp) {
			}
			try {
				if (psql != null)
					psql.close();
			} catch (Exception _exp) {
			}
			DBManager.getDBManager().freeConnection(conn);
		}
		return FlowContents;
	}

	public IFlowContent[] getFlowContentsOfUser(User oUser) throws WCMException {
		// Delegates with a null pager, which convertToFlowContents later replaces with a default
		// one.
		return getFlowContentsOfUser(oUser, (CPager) null);
	}

	public IFlowContent[] getFlowContentsOfUser(User oUser, CPager oPager) throws WCMException {
		// Builds a query context without content type or search values, so every open task of the
		// user is paged.
		QueryFlowDocContext oQueryContext = new QueryFlowDocContext();
		oQueryContext.setCurrUser(oUser);
		oQueryContext.setPager(oPager);
		return getFlowContentsOfUser(oQueryContext);
	}

	/**
	 * 提交文档流转 (1)先结束当前流程, (2)然后开始新流程。
	 * 
	 * @param oContext
	 *            FlowContext 处理流程的参数
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean submitTo(FlowContext oContext) throws WCMException {
		// A null context is rejected before anything else, because every later step reads from it.
		if (oContext == null) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label17","没有指定的处理参数！"));
		}
		// A starting submission may have no current record, so the worked check only applies when
		// one exists.
		if (oContext.getCurrFlowDoc() != null && oContext.getCurrFlowDoc().isWorked()) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label18","当前事务可能已处理。"));
		}
		
		//并联处理时，没有下一节点且已是最后一人，则不能再提交
		if (oContext.getWorkModal() == 1 && 
				oContext.getNextNode() == null && //没有下一节点 
				isLastUserOfTogether(oContext.getCurrFlowDoc()) //并联任务的最后一人
				) {
			// Parallel mode, no next node and no other open sibling: the message treats this as
			// another user having finished the step at the same time.
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label19","您可能和其他人同时处理了这个事务，这次操作无效，您需要重新处理。"));
		}

		FlowNodeBranch oBranch = oContext.getBranch();
		FlowNode oNextNode = oContext.getNextNode();
		// isEnd is true only when a next node exists and is an end node.
		boolean isEnd = ((oNextNode != null) && oNextNode.isEndNode());
		// A starting submission has no record to close. Otherwise doBeforeCreateNewFlowDoc checks
		// the poster and closes the current record before new records are written.
		if(!oContext.isStarting()){
			doBeforeCreateNewFlowDoc(oContext);
		}
		// For non-end submissions the event type 3 rules run here, before the new records exist.
		// For end submissions they run after the end record is written.
		if(!isEnd){		
		    onEvent(oContext, 3);
		}
		//提交后自动删除消息
		autodeleteMessage(oContext);
		
		int iCurStatus = 0;
		// The branch's status is applied unless the content is at status 10 and heading to an end
		// node, or at 1027 with PUBLISHED_AFTER_EDIT set to "0", or already at that status.
		if (oBranch != null) {
			int iStatus = oBranch.getStatusId();
			iCurStatus = oContext.getFlowContent().getStatusId();

			boolean isNeedUpdateStatus = true;
			if (iCurStatus == 10 && oNextNode != null && oNextNode.isEndNode()) {
				isNeedUpdateStatus = false;
			}
			// 系统配置参数项：内容编辑后，是否置内容状态
			String sPubShow = ConfigServer.getServer().getSysConfigValue("PUBLISHED_AFTER_EDIT", "1");
			if (iCurStatus == 1027 && sPubShow.equals("0")) {
				isNeedUpdateStatus = false;
			}
			if (isNeedUpdateStatus && iStatus != iCurStatus) {// 各流程会管理对应的内容状态
				oContext.getFlowContent().updateStatus(oContext.getCurrUser(), iStatus);
			}
			
		}

		// If writing the records fails, the earlier status is restored, but only when a branch set
		// iCurStatus above 0. The failure is rethrown wrapped; the current record closed above
		// stays closed.
		try{
			if (isEnd) {
				createEndFlowDoc(oContext);
				onEvent(oContext, 3);
			} else {
				createNewFlowDoc(oContext);
			}
		}catch (Throwable e) {
			// 出错时恢复原来的内容状态
			if(iCurStatus > 0)
				oContext.getFlowContent().updateStatus(oContext.getCurrUser(), iCurStatus);
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label41","流转出现异常！"), e);
		}
		
		FlowingDocOptMarkScouter.updateOperationMark(oContext);
		return true;
	}

	/**
	 * For a starting submission the previous node id stays 0, and FlowNode.findById(0) feeds
	 * makeBranchSerialNum.
	 */
	private void createEndFlowDoc(FlowContext oContext) throws WCMException {
		int iCurrNodeId = 0;
		if (!oContext.isStarting()) {
			iCurrNodeId = oContext.getCurrFlowDoc().getNodeId();
		}
		FlowDoc oNewFlowDoc = new FlowDoc();
		oNewFlowDoc.setPostUser(oContext.getPostUser());
		oNewFlowDoc.setPostDesc(oContext.getPostDesc());
		// The end record is flagged 18, worked and accepted, so it never shows up as a pending
		// task.
		oNewFlowDoc.setFlag(18);

		oNewFlowDoc.setPreNode(iCurrNodeId);

		oNewFlowDoc.setNode(oContext.getNextNode());
		oNewFlowDoc.setFlowContent(oContext.getFlowContent());
		// 结束的流程跟踪，不再待处理了。
		oNewFlowDoc.setWorked(true);
		// 流程时序
		oNewFlowDoc.setSerialNum(oContext.getSerialNum());
		oNewFlowDoc.setBranchSerialNum(makeBranchSerialNum(oContext, FlowNode.findById(iCurrNodeId)));
		oNewFlowDoc.setAccepted();
		oNewFlowDoc.insert(oContext.getPostUser());
	}

	/**
	 * 创建新的流程跟踪
	 * 
	 * @param oContext
	 *            FlowContext
	 * @throws WCMException
	 */
	private void createNewFlowDoc(FlowContext oContext) throws WCMException {
		// The flag is 0 for a starting submission and 1 otherwise; the parallel case below
		// replaces it with 12.
		int iCurrNodeId = oContext.getCurrNode().getId();
		int iWorkModal = oContext.getWorkModal();
		int iFlowDocFlag = oContext.isStarting() ? 0 : 1;
		switch (iWorkModal) {
		// Modal 0 and 3 go straight on; modal 2 stops silently when there is no next node; any
		// value outside 0 to 3 throws.
		case 0:
		case 3:
			break;
		case 1:
			// In modal 1 this user's participation record is written first. Only the last user of
			// the group continues, with the group's collected comments as the description and flag
			// 12 for the new records.
			createSingleSignFlowDoc(oContext, iWorkModal);
			// 对于并联处理的，只有最后一个人处理完以后，流程对象才结束。
			if (!isLastUserOfTogether(oContext.getCurrFlowDoc())) {
				return;
			}
			oContext.setPostDesc(FlowEngineHelper.makeTogetherComments(oContext.getCurrFlowDoc().getParentId()));
			iFlowDocFlag = 12;
			break;
		case 2:
			if (oContext.getNextNode() == null) {
				//无下一节点则直接结束
				return;
			}
			break;
		default:
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label20","无效的事务模式！"));
		}

		// The next node's work modal stays 0 when there is no next node.
		int iBranchNodeWorkModal = 0;
		boolean isNeedSingleAfterNodeBranch = false;
		if (oContext.getNextNode() != null) {
			iBranchNodeWorkModal = oContext.getNextNode().getWorkModal();
			// True only when the next node is a modal 3 boundary and the context is on a branch,
			// meaning its serial number differs from its branch serial number.
			isNeedSingleAfterNodeBranch = (iBranchNodeWorkModal == 3) && oContext.getSerialNum() != oContext.getBranchSerialNum();
		}

		if (isNeedSingleAfterNodeBranch) {// 下一节点为单串并分界点
			// A branch reaching the boundary writes a participation record at the next node. New
			// records follow only when no other top-level record of this serial number is still
			// open, so the last branch to arrive carries the flow on.
			createSingleSignFlowDoc(oContext, iBranchNodeWorkModal);
			// 仍有未处理的顶级流程跟踪时，不再创建新的流程跟踪
			WCMFilter flowDocFilter = new WCMFilter("",
					"ObjType=? and ObjId=? and ParentId=0 and Worked=0 and SerialNum=?", "", "FlowDocId");
			flowDocFilter.addSearchValues(oContext.getCurrFlowDoc().getContentType());
			flowDocFilter.addSearchValues(oContext.getCurrFlowDoc().getContentId());
			flowDocFilter.addSearchValues(oContext.getSerialNum());
			flowDocFilter.setMaxRowNumber(1);
			if(!FlowDocs.openWCMObjs(null, flowDocFilter).isEmpty()){
				return;
			}
		}
		// The last argument is true when the next node is modal 3 and the context is on the main
		// line (equal serial numbers); it turns the new records' modal 3 into 0.
		this.createNewFlowDoc(oContext,iCurrNodeId, iFlowDocFlag, iBranchNodeWorkModal == 3 && oContext.getSerialNum() == oContext.getBranchSerialNum());
	}

	/**
	 * 创建单流程跟踪，标示参与流程处理了。
	 * 
	 * @param oContext
	 * @throws WCMException
	 */
	private void createSingleSignFlowDoc(FlowContext oContext, int iWorkModal) throws WCMException {
		// Writes a worked record that only marks participation. It is flag 10 on the current
		// record's node for modal 1, and flag 11 on the next node otherwise; in that case the next
		// node must be set.
		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		FlowDoc oNewDoc = new FlowDoc();
		oNewDoc.setContent(oContext.getFlowContent());
		oNewDoc.setPostUser(oContext.getPostUser());
		oNewDoc.setPostDesc(oContext.getPostDesc());
		oNewDoc.setFlag(iWorkModal == 1 ? 10 : 11);
		oNewDoc.setWorked(true);
		oNewDoc.setWorkModal(iWorkModal);
		oNewDoc.setPreFlowDoc(oContext.getCurrFlowDoc());
		if (iWorkModal == 1) {
			oNewDoc.setNode(oCurrFlowDoc.getNodeId());
			oNewDoc.setPreNode(oCurrFlowDoc.getNodeId());
		} else {
			int nextNodeId = oContext.getNextNode().getId();
			oNewDoc.setNode(nextNodeId);
			oNewDoc.setPreNode(nextNodeId);
		}
		oNewDoc.setSerialNum(oContext.getSerialNum());
		oNewDoc.setBranchSerialNum(oContext.getBranchSerialNum());
		oNewDoc.insert(oContext.getCurrUser());
	}

	/**
	 * 创建新的流程跟踪
	 * 
	 * @param oContext
	 * @param iCurrNodeId
	 * @param iFlowDocFlag
	 * @throws WCMException
	 */
	private void createNewFlowDoc(FlowContext oContext, int iCurrNodeId, int iFlowDocFlag) throws WCMException {
		// Delegates with the boundary override off, so the next node's work modal is used as it
		// is.
		createNewFlowDoc(oContext, iCurrNodeId, iFlowDocFlag, false);
	}

	private void createNewFlowDoc(FlowContext oContext, int iCurrNodeId, int iFlowDocFlag, boolean isNeedSingleAfterNodeBranch) throws WCMException {
		// Dealers come from the context when it supplies them, otherwise from the next node. An
		// empty result returns without writing anything.
		Users oDealers = oContext.getToUsers();
		if (oDealers == null) {// 处理人没有确定
			oDealers = getDealers(oContext,oContext.getNextNode());
		}
		if (oDealers == null || oDealers.isEmpty())
			return;
		// The dealers are replaced by their delegates before counting. iToUsers is the count after
		// this replacement, and the delegate manager is created anew on each call.
		IWorkflowDelegateMgr delegatedMgr = (IWorkflowDelegateMgr) DreamFactory.createObjectById("IWorkflowDelegateMgr");
		try {
			oDealers = delegatedMgr.getDelegateUsers(oDealers, true);
		} catch (Throwable e) {
			throw new WCMException("获取委托用户失败！", e);
		}
		int iToUsers = oDealers.size();

		User oPostUser = oContext.getPostUser();
		FlowNode oCurNode = oContext.getNextNode();
		// getDealers gives an empty list for a null node, so this throw is only reached when the
		// context supplied the dealers itself.
		if(oCurNode==null){
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label40","无法找到下一个节点，节点或连线可能被删除。"));
		}
		int iWorkModal = oCurNode.getWorkModal();
		// At a modal 3 node reached from the main line, the new records use modal 0 instead.
		if (iWorkModal == 3 && isNeedSingleAfterNodeBranch) {
			iWorkModal = 0;
		}
		FlowDoc oParentDoc = new FlowDoc();
		oParentDoc.setPostUser(oPostUser);
		oParentDoc.setPostDesc(oContext.getPostDesc());
		oParentDoc.setFlag(iFlowDocFlag);

		oParentDoc.setPreNode(iCurrNodeId);

		oParentDoc.setNode(oContext.getNextNode());

		oParentDoc.setFlowContent(oContext.getFlowContent());

		oParentDoc.setPreFlowDoc(oContext.getCurrFlowDoc());

		oParentDoc.setToUsers(oDealers.getIdListAsString());
		// 保存节流程时序跟踪
		oParentDoc.setSerialNum(oContext.getSerialNum());
		// The branch serial number comes from the current node: it may open a new branch at a
		// modal 2 node or rejoin the main serial number at a modal 3 node.
		long lBranchSerialNum = this.makeBranchSerialNum(oContext, FlowNode.findById(iCurrNodeId));
		oParentDoc.setBranchSerialNum(lBranchSerialNum);
		// The parent takes its id before insertion so the children written below can reference it.
		oParentDoc.setNextId();
		// One dealer makes the parent the task itself, and modal 1 becomes 0 because nobody else
		// needs to be waited for. Several dealers get one child each, skipping null users, each
		// with its own notification; the parent keeps all ids in ToUsers.
		if (iToUsers == 1) {
			// 直接设置普通节点流转
			if (iWorkModal == 1) {
				iWorkModal = 0;
			}
			oParentDoc.setToUser(oDealers.getIdAt(0));

			//发送消息
			sendNotify(oPostUser, (User) oDealers.getAt(0), oContext.getNotifyTypes(), oParentDoc.getId(), oContext.getFlowContent());
		} else {
			for (int i = 0; i < iToUsers; i++) {
				User oToUser = (User) oDealers.getAt(i);
				if (oToUser == null)
					continue;
				FlowDoc oNewDoc = new FlowDoc();
				oNewDoc.setPostUser(oPostUser);
				oNewDoc.setPostDesc(oContext.getPostDesc());
				oNewDoc.setToUser(oToUser);
				oNewDoc.setWorkModal(iWorkModal);
				oNewDoc.setFlag(iFlowDocFlag);

				oNewDoc.setPreNode(iCurrNodeId);

				oNewDoc.setNode(oContext.getNextNode());

				oNewDoc.setFlowContent(oContext.getFlowContent());

				oNewDoc.setParent(oParentDoc.getId());

				oNewDoc.setPreFlowDoc(oContext.getCurrFlowDoc());
				oNewDoc.setSerialNum(oContext.getSerialNum());
				oNewDoc.setBranchSerialNum(lBranchSerialNum);
				oNewDoc.insert(oPostUser);
				//发送消息
				sendNotify(oPostUser, oToUser, oContext.getNotifyTypes(), oNewDoc.getId(), oContext.getFlowContent());
			}
		}
		// The parent's work modal is set after the single-dealer downgrade, and the parent is
		// inserted after all its children.
		oParentDoc.setWorkModal(iWorkModal);
		oParentDoc.insert(oPostUser);
		// 引用模式：引用到下一节点，并且停留在当前节点。
		boolean isReffererTo = "true".equalsIgnoreCase((String) oContext.getProperty("ReffererTo"));
		if (isReffererTo) {
			onEvent(oContext, 7);
		} else {
			oContext.setCurrNode(oContext.getNextNode());// 流转到下一节点
			oContext.setCurrFlowDoc(oParentDoc);
			onEvent(oContext, 5);
		}
	}

	/**
	 * 判断是否是并联的最后一人
	 * 
	 * @param oCurrFlowDoc
	 * @return
	 * @throws WCMException
	 */
	private boolean isLastUserOfTogether(FlowDoc oCurrFlowDoc) throws WCMException {
		int iCount = 0;
		// Looks for another open record with the same content, parent, serial number and branch
		// serial number. The two serial numbers are concatenated into the SQL, while the other
		// four values are bound as parameters.
		String szSQL = "select FlowDocId from WCMFlowDoc where ObjType=? and ObjId=? and Worked=0 and ParentId=? and FlowDocId<>? and SerialNum="
				+ oCurrFlowDoc.getSerialNum() + " and BranchSerialNum=" + oCurrFlowDoc.getBranchSerialNum();
		int[] params = { oCurrFlowDoc.getContentType(), oCurrFlowDoc.getContentId(), oCurrFlowDoc.getParentId(), oCurrFlowDoc.getId() };
		iCount = DBManager.getDBManager().sqlExecuteIntQuery(szSQL, params);

		// A helper result of 0 or below is taken to mean no other open sibling is left, so the
		// given record's user is the last of the group.
		return (iCount <= 0);
	}

	/**
	 * 获得处理人
	 * 
	 * @param oContext
	 * @return
	 * @throws WCMException
	 */
	private Users getDealers(FlowContext oContext, FlowNode nextNode) throws WCMException {
		// A null node yields an empty list, which makes the callers return without writing
		// records.
		if (nextNode == null) {
			return new Users(null);
		}
		
		//如果有自定义处理人定义项优先使用自定义处理人配置，且不受任务类型影响
		String createClsName = nextNode.getPropertyAsString("ToUsersCreator");
		// A ToUsersCreator property that names a configured creator wins over the node's operator
		// users. An unknown or empty name falls back to the node's users.
		if(!CMyString.isEmpty(createClsName)){
			ToUsersCreatorConfig toUserCreator = m_oFlowConfigServer.getToUsersCreatorConfigByName(createClsName);
			if(toUserCreator!=null){
				return toUserCreator.getToUsers(oContext);
			}
		}
		
		return nextNode.getOperUsers(null,true);
	}

	/**
	 * 发送消息
	 */
	private void sendNotify(User oFromUser, User oToUser, String szMsgTypes, int iFlowDocId, IFlowContent oFlowContent) throws WCMException {
		// A notify type of NONE, in any letter case, suppresses the message; a null type still
		// sends it.
		if (szMsgTypes != null && (szMsgTypes.toUpperCase()).equalsIgnoreCase("NONE")) {// 将接收通知的方式设为NONE，说明不提示消息。
			return;
		}
		IFlowNotify oFlowNotify = FlowContentNotifyFactory.getInstance().getFlowNotify(oFlowContent, iFlowDocId);
		String title = oFlowNotify.getTitle();
		String szContent = oFlowNotify.getDesc();
		// The title limit is the MTitle column length divided by 1.5 and rounded down. A 100-long
		// column allows 66 bytes, and a longer title is truncated to that.
		int iTitleMaxLen = DBManager.getDBManager().getFieldInfo("WCMMESSAGE", "MTitle").getDataLength();
		int msgMaxLen = getCompressLength(iTitleMaxLen);
		if (CMyString.getBytesLength(title) > msgMaxLen) {
			title = CMyString.truncateStr(title, msgMaxLen);
		}
		m_oNotify.addMsgEvent(oFromUser, oToUser, title, szContent, szMsgTypes);
	}

	/**
	 * 在创建新的流程跟踪之前，校验并把当前流程跟踪置为已处理。
	 * 
	 * @param oContext
	 * @throws WCMException
	 */
	private void doBeforeCreateNewFlowDoc(FlowContext oContext) throws WCMException {
		// Locking and updating are done as the context's current user, while the ownership check
		// below compares the post user.
		User oPostUser = oContext.getCurrUser();
		oContext.validate();
		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		// Only the user the current record is addressed to (ToUserId) may process it; otherwise an
		// exception with code 10 is thrown.
		if (oContext.getPostUser().getId() != oCurrFlowDoc.getToUserId()) {
			throw new WCMException(10, I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label24","用户[") + oContext.getPostUser().getName() + I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label25","]不能处理当前事务[FlowDocId=") + oCurrFlowDoc.getId() + "]！");
		}

		if (oContext.getCurrFlowDoc().isWorked()) {
			throw new WCMException(10, I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label26","当前事务可能已经被处理过了，不能再处理！[FlowDocId=") + oCurrFlowDoc.getId() + "]");
		}

		boolean isReffererTo = false;
		String szReffererTo = (String) oContext.getProperty("ReffererTo");
		// ReffererTo counts only when it is non-empty and equals "true" in any case.
		if (!CMyString.isEmpty(szReffererTo) && "true".equalsIgnoreCase(szReffererTo)) {
			isReffererTo = true;
		}

		// A modal 2 record moving on to a real next node without ReffererTo is left open, and its
		// siblings and parent are not touched.
		if (oContext.getCurrFlowDoc().getWorkModal() == 2) {
			if (oContext.getNextNode() != null && !isReffererTo) {
				return;
			}
		}
		// From here on the current record is closed under lock.
		oCurrFlowDoc.validCanEditAndLock(oPostUser);
		oCurrFlowDoc.setWorked(true);
		oCurrFlowDoc.update(oPostUser);
		// In modes 0, 2 and 3 a child record closes its siblings (flag 9) and its parent at once.
		// A top-level record has nothing more to close.
		if (oCurrFlowDoc.getWorkModal() == 0 || oCurrFlowDoc.getWorkModal() == 2
				|| oCurrFlowDoc.getWorkModal() == 3) {
			if (oCurrFlowDoc.getParentId() <= 0)
				return;
			setOtherSiblingsWorked(oCurrFlowDoc);
			setParentWorked(oCurrFlowDoc);
		}
		// In modal 1 the siblings stay open, and the parent is closed only when this was the last
		// open child.
		if (oCurrFlowDoc.getWorkModal() == 1) {
			if (oCurrFlowDoc.getParentId() <= 0)
				return;
			// 并联时，只有都处理结束以后，才把父节点状态改成已处理，相当于主流程已处理
			if (isLastUserOfTogether(oCurrFlowDoc))
				setParentWorked(oCurrFlowDoc);
		}
	}

	/**
	 * Closes the parent with the current time. The Worked=0 guard keeps an already closed parent's
	 * WorkTime unchanged, and top-level records are skipped.
	 */
	private void setParentWorked(FlowDoc oCurrFlowDoc) throws WCMException {
		if (oCurrFlowDoc.getParentId() <= 0)
			return;
		java.sql.Timestamp dtWorkTime = CMyDateTime.now().toTimestamp();
		Object[] params = { dtWorkTime, new Integer(oCurrFlowDoc.getParentId()) };
		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { "update WCMFlowDoc set Worked=1,WorkTime=? where FlowDocId=? and  Worked=0" },
				params);
	}

	/**
	 * Works only on a top-level record: it closes all its still open children with the current
	 * time.
	 */
	private void setChildrenWorked(FlowDoc oFlowDoc) throws WCMException {
		if (oFlowDoc.getParentId() > 0)
			return;
		java.sql.Timestamp dtWorkTime = CMyDateTime.now().toTimestamp();
		Object[] params = { dtWorkTime, new Integer(oFlowDoc.getId()) };
		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { "update WCMFlowDoc set Worked=1,WorkTime=? where ParentId=? and  Worked=0" },
				params);
	}

	/**
	 * Closes every other open child of the same parent and gives them flag 9; the given record
	 * itself is not changed.
	 */
	private void setOtherSiblingsWorked(FlowDoc oCurrFlowDoc) throws WCMException {
		if (oCurrFlowDoc.getParentId() <= 0)
			return;
		java.sql.Timestamp dtWorkTime = CMyDateTime.now().toTimestamp();
		Object[] params = { new Integer(9), dtWorkTime, new Integer(oCurrFlowDoc.getParentId()), new Integer(oCurrFlowDoc.getId()) };
		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { "update WCMFlowDoc set Flag=?,Worked=1,WorkTime=? where ParentId=? and FlowDocId<>? and Worked=0" }, params);
	}

	private IFlowContent[] convertToFlowContents(FlowDocs vFlowDocs, QueryFlowDocContext oQueryContext) throws WCMException {
		// A null pager is replaced with a default CPager. The item count is set to the full list
		// size, before any filtering.
		CPager oPager = oQueryContext.getPager();
		if (oPager == null)
			oPager = new CPager();
		int iActualSize = vFlowDocs.size();
		oPager.setItemCount(iActualSize);

		ArrayList vResult = new ArrayList();
		int iCount = 0;
		// Scanning starts at the pager's first item index minus one and stops as soon as a page is
		// full.
		int iBeginIndex = oPager.getFirstItemIndex() - 1;
		int iPageItems = 0;
		for (int i = iBeginIndex; i < iActualSize; i++) {
			FlowDoc oFlowDoc = (FlowDoc) vFlowDocs.getAt(i);
			if (oFlowDoc == null)
				iCount++;
			else {
				IFlowContent oFlowContent = FlowContentFactory.makeFlowContent(oFlowDoc.getContentType(), oFlowDoc.getContentId());
				if (oFlowContent == null || oFlowContent.isDeleted())
					iCount++;
				else {
					boolean isMeet = true;
					String szSearchValue = oQueryContext.getParameter("SearchValue", "");
					Map valueMap = (Map) oQueryContext.getParameter("ValueMap");
					// With searchType "1" the ValueMap filter decides. Otherwise the content's
					// info must contain SearchValue, and the default empty string matches every
					// content.
					if ("1".equals(oQueryContext.getParameter("searchType", ""))) {
						isMeet = FilterForFlowContentFactory.newInstance().doFilter(valueMap, oFlowContent);
					} else {
						if (oFlowContent.getInfo().indexOf(szSearchValue) < 0)
							isMeet = false;
					}
					if (!isMeet) {
						iCount++;
						continue;
					}
					vResult.add(oFlowContent);
					oFlowContent.setFlowDoc(oFlowDoc);
					iPageItems++;
					if (iPageItems >= oPager.getPageSize())
						break;
				}
			}
		}
		// The length is the list size minus the skipped items, and page items are placed from
		// firstItemIndex minus one. With 30 records, a first index of 11, a page size of 10 and
		// none skipped, the length is 30, items land in slots 10 to 19 and the other slots stay
		// null.
		IFlowContent[] oResult = new IFlowContent[iActualSize - iCount];
		iCount = oPager.getFirstItemIndex() - 1;
		for (Iterator it = vResult.iterator(); it.hasNext();) {
			oResult[iCount++] = (IFlowContent) it.next();
		}
		return oResult;
	}

	/**
	 * There are no resources to release at shutdown.
	 */
	protected void doShutdown() {
	}

	/**
	 * Nothing is prepared at startup; it always reports success.
	 */
	protected boolean doStart() throws WCMException {
		return true;
	}

	/**
	 * 获取流转对象的流程跟踪
	 */
	public FlowDocs getFlowDocs(IFlowContent oContent, WCMFilter filter) throws WCMException {
		// Lists only top-level records of the content, newest first, with the caller's filter
		// merged in and opened for the logged-in user.
		WCMFilter oFilter = new WCMFilter("", "ObjType=? and ObjId=? and ParentId=0", "PostTime desc, FlowDocId desc");
		oFilter.addSearchValues(oContent.getType());
		oFilter.addSearchValues(oContent.getId());
		oFilter.mergeWith(filter);
		return FlowDocs.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
	}

	/**
	 * 计算流转对象在流程中设置的下一个可能的流程
	 */
	public FlowNodes getNextFlowNodes(FlowDoc oDoc, boolean isOldFlow) throws WCMException {
		if (oDoc == null) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label29","无法找到要处理的轨迹。"));
		}
		FlowDoc oCurFlowDoc = oDoc;
		// For an old flow the record is resolved past flag 4 records, then its predecessor is
		// resolved the same way. With no such predecessor, the record's own node is the only
		// choice.
		if (isOldFlow) {// 转换成真实的流程
			oCurFlowDoc = convertToRealFlowDoc(oCurFlowDoc);
			oCurFlowDoc = convertToRealFlowDoc(oCurFlowDoc.getPreFlowDoc());
			if (oCurFlowDoc == null) {// 找不到前一个流程跟踪时，根据文档自身的节点来构造
				FlowNodes vFlowNodes = new FlowNodes(null, 1, 1);
				vFlowNodes.addElement(oDoc.getNode());
				return vFlowNodes;
			}
		}

		// Stays true unless the record is parallel and other members of its group are still open.
		boolean isWorkModalTogeher = true;
		if (oCurFlowDoc.getWorkModal() == 1) {
			isWorkModalTogeher = isLastUserOfTogether(oCurFlowDoc);
		}
		// A rework record (flag 2) offers only its previous node, unless it is parallel and other
		// group members are still open.
		if (oCurFlowDoc.getFlag() == 2
				&& (oCurFlowDoc.getWorkModal() != 1 || isWorkModalTogeher)) {// 返回送返工前的节点
			FlowNode oPreNode = oCurFlowDoc.getPreNode();
			if (oPreNode == null) {
				throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label30","无法找到打回的节点，可能节点被删除或流转过程出现异常。"));
			}
			FlowNodes vFlowNodes = new FlowNodes(null, 1, 1);
			vFlowNodes.addElement(oPreNode);
			return vFlowNodes;
		}

		// 根据并联处理情况决定可选的节点
		if (oCurFlowDoc.getWorkModal() == 1) {
			// In parallel mode an old flow lists the next nodes of the original record's previous
			// node. A group still in progress gets an empty list, so nobody can move it on yet.
			if (isOldFlow) {
				return oDoc.getPreNode().getNextNodes(null);
			} else {
				if (!isWorkModalTogeher) {// 说明同一流程中的人还没处理完成，这时候返回空的节点列表。
					return new FlowNodes(null, 1, 1);
				}
			}
		}

		FlowNode oNode = oCurFlowDoc.getNode();
		if (oNode == null) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label31","当前所处节点[") + oCurFlowDoc.getNodeId() + I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label32","]不能找到！数据库中被删除了？"));
		}

		// 过滤掉已经有未处理流程跟踪的节点
		WCMFilter oFilter = null;
		// For a refused record (flag 8) at a modal 2 node, the filter leaves out next nodes that
		// already hold an open top-level record coming from this record's node.
		if(oDoc.getFlag() == 8 && oNode.getWorkModal() == 2){
			oFilter = new WCMFilter("","not exists(select 1 from WCMFlowDoc b where b.ObjType=? and b.ObjId=? and b.PreNodeId=? and b.Worked=0 and b.ParentId=0 and WCMFlowNode.NodeId=b.NodeId)","");
			oFilter.addSearchValues(oDoc.getContentType());
			oFilter.addSearchValues(oDoc.getContentId());
			oFilter.addSearchValues(oDoc.getNodeId());
		}
		return oNode.getNextNodes(null,oFilter);
	}

	/**
	 * 获取已经流经的流程节点
	 * 
	 * @param oDoc
	 * @return
	 * @throws WCMException
	 */
	public FlowNodes getProcessedFlowNodes(FlowDoc oDoc) throws WCMException {
		if (oDoc == null) {
			throw new WCMException("当前流转轨迹为空！");
		}
		// The where clause is set below; the values are bound in the order they are added,
		// matching the placeholders from left to right.
		WCMFilter oFilter = new WCMFilter("", "", "", "NodeId, NodeName");
		int iCurNodeId = oDoc.getNodeId();
		int iObjType = oDoc.getContentType();
		int iObjId = oDoc.getContentId();
		long lSerialNum = oDoc.getSerialNum();
		long lBranchSerialNum = oDoc.getBranchSerialNum();
		String szConditions = "";
		// 单串并分界点时按时序分支取节点
		if (oDoc.getWorkModal() == 3) {
			// At a modal 3 boundary, both the inner and outer queries keep records either on the
			// main line (SerialNum equals the given value and BranchSerialNum) or on the given
			// branch. The result is the nodes of records written before the first record on the
			// current node, excluding the current node; five values are bound for each query.
			szConditions = " nodeid in (select distinct NodeId from WCMFlowDoc where FlowDocId<(select min(flowdocid) from WCMFLOWDOC where NODEID=? and ObjType=? and ObjId=? and ((Serialnum=?  and Serialnum=BranchSerialNum) or (BranchSerialNum=?  and Serialnum<>BranchSerialNum))) and ObjType=? and ObjId=?  and nodeid<>? and ((Serialnum=?  and Serialnum=BranchSerialNum) or (BranchSerialNum=?  and Serialnum<>BranchSerialNum)))";
			oFilter.addSearchValues(iCurNodeId);
			oFilter.addSearchValues(iObjType);
			oFilter.addSearchValues(iObjId);
			oFilter.addSearchValues(lSerialNum);
			oFilter.addSearchValues(lBranchSerialNum);
			
			oFilter.addSearchValues(iObjType);
			oFilter.addSearchValues(iObjId);
			oFilter.addSearchValues(iCurNodeId);
			oFilter.addSearchValues(lSerialNum);
			oFilter.addSearchValues(lBranchSerialNum);
		} else {
			// Other modes match the serial number alone, with four values per query in the same
			// placeholder order.
			szConditions = "nodeid in (select distinct NodeId from WCMFlowDoc where FlowDocId<(select min(flowdocid) from WCMFLOWDOC where NODEID=? and ObjType=? and ObjId=? and Serialnum=?) and ObjType=? and ObjId=? and nodeid<>? and Serialnum=?)";
			oFilter.addSearchValues(iCurNodeId);
			oFilter.addSearchValues(iObjType);
			oFilter.addSearchValues(iObjId);
			oFilter.addSearchValues(lSerialNum);
			
			oFilter.addSearchValues(iObjType);
			oFilter.addSearchValues(iObjId);
			oFilter.addSearchValues(iCurNodeId);
			oFilter.addSearchValues(lSerialNum);
		}
		oFilter.setWhere(szConditions);
		return FlowNodes.openWCMObjs(null, oFilter);	
	}

	/**
	 * 获取单串并分界点的结束节点
	 * @param oDoc
	 * @return
	 * @throws WCMException
	 */
	public FlowNodes getWorkModalSepretorEndNodes(FlowDoc oDoc) throws WCMException {
		if (oDoc == null) {
			throw new WCMException("当前流转轨迹为空！");
		}
		// Returns every modal 3 node in the flow of the record's node; the record's own position
		// plays no other part.
		int iFlowId = oDoc.getNode().getFlowId();
		WCMFilter oFilter = new WCMFilter("", "FLOWID=? AND WORKMODAL=?", "");
		oFilter.addSearchValues(iFlowId);
		oFilter.addSearchValues(3);
		return FlowNodes.openWCMObjs(null, oFilter);	
	}
	
	private FlowDoc convertToRealFlowDoc(FlowDoc oDoc) throws WCMException {
		// Steps back over flag 4 records, which resubmitTo writes, to reach the record they stand
		// for.
		return convertToFlowDocNotFlags(oDoc, new int[] { 4 });
	}

	public static FlowDoc convertToFlowDocNotFlags(FlowDoc oDoc, int[] iFlags) throws WCMException {
		if (oDoc == null)
			return null;

		FlowDoc oCurFlowDoc = oDoc;
		int loopNum = 0;
		int maxLoopNum = 1000;
		// Follows PreFlowDoc links while the flag is in the list. It stops at a null link or a
		// self-link and throws after more than 1000 steps, so a cyclic chain cannot loop forever;
		// a chain ending in a matching record yields null.
		while (oCurFlowDoc != null && isInFlag(oCurFlowDoc.getFlag(), iFlags)) {
			int orignialId = oCurFlowDoc.getId();
			oCurFlowDoc = oCurFlowDoc.getPreFlowDoc();
			if (oCurFlowDoc == null || oCurFlowDoc.getId() == orignialId) {
				break;
			}
			loopNum++;
			if (loopNum > maxLoopNum) {
				throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label33","错误数据，导致死循环！[FlowDocId=") + oCurFlowDoc.getId() + "]");
			}
		}
		return oCurFlowDoc;
	}

	private static boolean isInFlag(int iFlag, int[] iFlags) {
		// A linear scan; an empty flag array never matches.
		for (int i = 0; i < iFlags.length; i++) {
			if (iFlags[i] == iFlag)
				return true;
		}
		return false;
	}

	public ContentProcessInfo getProcessInfoOfContent(IFlowContent oContent) throws WCMException {
		// Looks for the content's flag 0 starting records, highest serial number first, reading
		// only PostUser and SerialNum.
		WCMFilter oFilter = new WCMFilter("WCMFlowDoc", 
				"ObjType=? and ObjId=? and Flag=?", 
				"SerialNum desc", 
				"PostUser, SerialNum");
		oFilter.addSearchValues(oContent.getType());
		oFilter.addSearchValues(oContent.getId());
		oFilter.addSearchValues(0);
		
		String sPostUserName = "";
		// Stays -1 when the content was never started, which makes getCurrentFlowDoc return null.
		long lSerialNum = -1;
		
		FlowDocs vDocs = new FlowDocs(null,1,1);
		vDocs.setMaxSize(1);
		vDocs.open(oFilter);
		if(!vDocs.isEmpty()){
			FlowDoc oFirstDoc = (FlowDoc)vDocs.getAt(0);
			sPostUserName = oFirstDoc.getPostUserName();
			lSerialNum = oFirstDoc.getSerialNum();
		}
		
		FlowDoc oCurrFlowDoc = getCurrentFlowDoc(oContent, lSerialNum);
		// A flow doc already set on the content is kept; only an empty one is filled in.
		if (oContent.getFlowDoc() == null){
			oContent.setFlowDoc(oCurrFlowDoc);
		}
		// 判断是否有最近流转
		boolean isLocked = (oCurrFlowDoc == null);
		Users vToUsers = null;
		if (oCurrFlowDoc != null) {
			vToUsers = oCurrFlowDoc.getToUsers(null);
		}
		return new ContentProcessInfo(isLocked, oContent, sPostUserName, vToUsers);
	}

	public FlowDoc autoToNextNode(FlowContext oContext, FlowNode oNode) throws WCMException {
		// Delegates with no preset users, so the target node's dealers are used.
		return autoToNextNode(oContext, oNode,null);
	}
	public FlowDoc autoToNextNode(FlowContext oContext, FlowNode oNode,Users toUsers) throws WCMException {
		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		// An already worked record returns null with no change. Otherwise the record, its siblings
		// and its parent are closed first, so a null target node ends the step with the record
		// closed.
		if(oCurrFlowDoc.isWorked()){
			//当前流程已被处理
			return null;
		}
		oCurrFlowDoc.validCanEditAndLock(oContext.getCurrUser());
		oCurrFlowDoc.setWorked(true);
		oCurrFlowDoc.update(oContext.getCurrUser());
		
		setOtherSiblingsWorked(oCurrFlowDoc);
		setParentWorked(oCurrFlowDoc);
		if(oNode == null){
			return null;
		}
		// Fills in the next node only when it is missing, because createSingleSignFlowDoc below
		// reads it for modal 3.
		if(oContext.getNextNode()==null){
			oContext.setNextNode(oNode);
		}
		// Unlike createNewFlowDoc, any modal 3 target writes the participation record and runs the
		// open-record check, without comparing serial numbers.
		boolean isNeedSingleAfterNodeBranch = (oNode.getWorkModal() == 3);
		if (isNeedSingleAfterNodeBranch) {// 下一节点为单串并分界点
			createSingleSignFlowDoc(oContext, oNode.getWorkModal());
			// 仍有未处理的顶级流程跟踪时，不再创建新的流程跟踪
			WCMFilter flowDocFilter = new WCMFilter(
					"",
					"ObjType=? and ObjId=? and ParentId=0 and Worked=0 and SerialNum=?", "", "FlowDocId");
			flowDocFilter.addSearchValues(oContext.getCurrFlowDoc()
					.getContentType());
			flowDocFilter.addSearchValues(oContext.getCurrFlowDoc()
					.getContentId());
			flowDocFilter.addSearchValues(oContext.getSerialNum());
			flowDocFilter.setMaxRowNumber(1);
			if (!FlowDocs.openWCMObjs(null, flowDocFilter).isEmpty()) {
				return null;
			}
		}
		User oPostUser = oContext.getPostUser();
		int objType = oCurrFlowDoc.getContentType();//内容类型
		int objId = oCurrFlowDoc.getContentId();//内容ID
		int currNodeId=oCurrFlowDoc.getNodeId();//当前节点ID（上一节点）
		// The branch serial number is derived from the current record's previous node, not from
		// its node.
		FlowNode oCurrNode = oCurrFlowDoc.getPreNode();
		// 自动流转（Flag=3）
		Users oDealers=toUsers;
		// Given users are used when non-empty; otherwise the target node's dealers are used.
		// Unlike createNewFlowDoc, no delegate lookup happens, and no dealers returns null after
		// the record was closed.
		if (oDealers == null || oDealers.isEmpty()){// 处理人没有确定
			oDealers = getDealers(oContext,oNode);//自动流转取下一节点的处理人（新节点的处理人）
		}
		if (oDealers == null || oDealers.isEmpty())
			return null;
        int iToUsers = oDealers.size();
        int iWorkModal=oNode.getWorkModal();
		FlowDoc oParentDoc = new FlowDoc();
		oParentDoc.setPostUser(oPostUser);
		oParentDoc.setPostDesc(oContext.getPostDesc());
		// Flag 3 marks these records; the comment above names them automatic forwarding.
		oParentDoc.setFlag(3);
		oParentDoc.setPreNode(currNodeId);// 上一个节点
		oParentDoc.setNode(oNode);// 新节点
		oParentDoc.setFlowContent(objType, objId);// 相关内容
		oParentDoc.setToUsers(oDealers.getIdListAsString());// 处理人
		oParentDoc.setPreFlowDoc(oCurrFlowDoc.getId());// 前一条流转文档id
		oParentDoc.setSerialNum(oContext.getSerialNum());
		long lBranchSerialNum = this.makeBranchSerialNum(oContext,oCurrNode);
		oParentDoc.setBranchSerialNum(lBranchSerialNum);// 并串流程的时序分支
		oParentDoc.setNextId();// 设置下一条流转文档的id
		// One dealer makes the parent the task, with modal 1 lowered to 0. Several dealers get one
		// flag 3 child each, skipping null users, and every dealer is notified.
		if (iToUsers == 1) {
            //只有一个处理人，直接设置普通节点流转
            if (iWorkModal == 1) 
                iWorkModal = 0;
            oParentDoc.setToUser(oDealers.getIdAt(0));           
            sendNotify(oPostUser, (User)oDealers.getAt(0),oContext.getNotifyTypes(), oParentDoc.getId(), oContext.getFlowContent());
        } 
		else {
				for (int i = 0; i < iToUsers; i++) {
					User oToUser = (User) oDealers.getAt(i);
					if (oToUser == null)
						continue;
					FlowDoc oNewDoc = new FlowDoc();
					oNewDoc.setPostUser(oPostUser);
					oNewDoc.setPostDesc(oContext.getPostDesc());
					oNewDoc.setToUser(oToUser);
					oNewDoc.setWorkModal(iWorkModal);
					oNewDoc.setFlag(3);
					oNewDoc.setPreNode(currNodeId);
					oNewDoc.setNode(oNode);
					oNewDoc.setFlowContent(objType, objId);
					oNewDoc.setParent(oParentDoc.getId());// 上级流程跟踪id
					oNewDoc.setPreFlowDoc(oCurrFlowDoc.getId());
					oNewDoc.setSerialNum(oContext.getSerialNum());
					oNewDoc.setBranchSerialNum(lBranchSerialNum);//并串流程的时序分支
					oNewDoc.insert(oPostUser);
					sendNotify(oPostUser, oToUser, oContext.getNotifyTypes(), oNewDoc.getId(), oContext.getFlowContent());
				}
			}
		// The parent is inserted last, after the children that reference its preassigned id.
		oParentDoc.setWorkModal(iWorkModal);
		oParentDoc.insert(oPostUser);

		// The status follows the branch from the previous node to the new node, but only when such
		// a branch exists.
		FlowNodeBranch oBranch = oParentDoc.getPreNode().getBranchTo(null, oParentDoc.getNode());
		if (oBranch != null) {
			oContext.getFlowContent().updateStatus(oContext.getCurrUser(), oBranch.getStatusId());
		}
		
		// The context moves to the new node and parent before the event type 5 rules, the
		// operation mark and the message deletion, so all three act on the new position.
		oContext.setCurrNode(oNode);// 流转到下一节点
		oContext.setCurrFlowDoc(oParentDoc);
		onEvent(oContext, 5);
		
		FlowingDocOptMarkScouter.updateOperationMark(oContext);
		//自动流转后自动删除消息
		autodeleteMessage(oContext);
		return oParentDoc;
	}

	/**
	 * A modal 2 node opens a new branch stamped with the current time in milliseconds, unless the
	 * current record is a flag 2 rework. A modal 3 node rejoins the main serial number; anything
	 * else, or a null node, keeps the context's branch. For example, serial 500 on branch 500
	 * leaving a modal 3 node stays at 500.
	 */
	private long makeBranchSerialNum(FlowContext oContext,FlowNode oNode) throws WCMException{
		if (oNode != null) {
			if (oNode.getWorkModal() == 2 && oContext.getCurrFlowDoc().getFlag() != 2) {
				return System.currentTimeMillis();
			}else if(oNode.getWorkModal() == 3){
				return oContext.getSerialNum();
			}else{
				return oContext.getBranchSerialNum(); 
			}
		}
		return oContext.getBranchSerialNum();
	}
	
	
	public boolean resubmitTo(FlowContext oContext) throws WCMException {
		// Only the poster of a top-level record that is not flag 2 or 8 may resubmit, and a worked
		// record is accepted only in modal 2.
		oContext.validate();
		FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
		int iCurWorkModal = oCurrFlowDoc.getWorkModal();
		User oContextUser = oContext.getCurrUser();
		if (iCurWorkModal != 2 && oCurrFlowDoc.isWorked()) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label34","当前轨迹已经被处理，不能重新处理。"));
		}
		if (oCurrFlowDoc.getParentId() > 0) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label35","当前轨迹不是顶级轨迹，不能重新处理。"));
		}
		if (!oContextUser.getName().equals(oCurrFlowDoc.getPostUserName())) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label36","当前用户[") + oContextUser.getName() + I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label37","]不是当前轨迹的处理者，不能重新处理。"));
		}
		if (oCurrFlowDoc.getFlag() == 2 || oCurrFlowDoc.getFlag() == 8) {
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label38","当前处理的是要求返工或者拒绝的轨迹，不能重新处理。"));
		}
		// An open record is closed together with its children. In modal 2 every open record of the
		// content is also closed, across all serial numbers.
		if (!oCurrFlowDoc.isWorked()) {// 如果文档还没有处理，先将文档变成已处理，再自己生成一个文档给自己
			oCurrFlowDoc.validCanEditAndLock(oContextUser);
			oCurrFlowDoc.setWorked(true);
			oCurrFlowDoc.update(oContextUser);
			setChildrenWorked(oCurrFlowDoc);
			if (iCurWorkModal == 2) {
				java.sql.Timestamp dtWorkTime = CMyDateTime.now().toTimestamp();
				Object[] params = { dtWorkTime, new Integer(oCurrFlowDoc.getContentType()),
						new Integer(oCurrFlowDoc.getContentId()) };
				DBManager.getDBManager().sqlExecuteUpdate(
						new String[] { "update WCMFlowDoc set Worked=1,WorkTime=? where ObjType=? and ObjId=? and Worked=0" }, params);
			}
		}
		// New records start from the record's previous node with flag 4, the flag
		// convertToRealFlowDoc later steps over. Dealers and next node come from the context.
		createNewFlowDoc(oContext, oCurrFlowDoc.getPreNodeId(), 4);
		FlowingDocOptMarkScouter.updateOperationMark(oContext);
		return true;
	}
	
	public IFlowContent[] getFlowContentsDoneByUser(QueryFlowDocContext oQueryContext) throws WCMException {
		if (oQueryContext.getCurrUser() == null)
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label39","没有指定当前用户！"));
		// Lists top-level records the user posted, other than flag 0, so starting records are left
		// out. Without a content type, one fixed ObjType value is excluded.
		String szWhere = "PostUser=? and flag <> 0 and ParentId=0 and isObjDeleted <> 1";
		if (oQueryContext.getContentType() > 0) {
			szWhere = szWhere + " and ObjType=?";
		} else {
			szWhere = szWhere + " and ObjType <> 1844552626";
		}
		// A caller-supplied order-by is used only if checkOrderBy accepts it.
		String szOrderBy = checkOrderBy(oQueryContext.getParameter("OrderBy", "FlowDocId Desc"), "FlowDocId Desc");
		WCMFilter oFilter = new WCMFilter("", szWhere, szOrderBy);
		oFilter.addSearchValues(oQueryContext.getCurrUser().getName());
		if (oQueryContext.getContentType() > 0)
			oFilter.addSearchValues(oQueryContext.getContentType());
		// All matching records are loaded and then paged in memory by convertToFlowContents.
		FlowDocs vFlowDocs = FlowDocs.openWCMObjs(null, oFilter);
		return convertToFlowContents(vFlowDocs, oQueryContext);
	}

	public IFlowContent[] getFlowContentsOfUser(QueryFlowDocContext oQueryContext) throws WCMException {
		if (oQueryContext.getCurrUser() == null)
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label39","没有指定当前用户！"));
		// Lists open records addressed to the user by id at any level, so children assigned to the
		// user are included.
		String szWhere = "ToUserId=? and Worked=0 and isObjDeleted <> 1";
		if (oQueryContext.getContentType() > 0) {
			szWhere = szWhere + " and ObjType=?";
		} else {
			szWhere = szWhere + " and ObjType <> 1844552626";
		}
		String szOrderBy = checkOrderBy(oQueryContext.getParameter("OrderBy", "FlowDocId Desc"), "FlowDocId Desc");
		WCMFilter oFilter = new WCMFilter("", szWhere, szOrderBy);
		oFilter.addSearchValues(oQueryContext.getCurrUser().getId());
		if (oQueryContext.getContentType() > 0)
			oFilter.addSearchValues(oQueryContext.getContentType());
		FlowDocs vFlowDocs = FlowDocs.openWCMObjs(null, oFilter);
		return convertToFlowContents(vFlowDocs, oQueryContext);
	}

	public IFlowContent[] getFlowContentsStartByUser(QueryFlowDocContext oQueryContext) throws WCMException {
		if (oQueryContext.getCurrUser() == null)
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label39","没有指定当前用户！"));
		int iContentType = oQueryContext.getContentType();
		String szSearchValue = oQueryContext.getParameter("SearchValue", "");
		String szSearchType = oQueryContext.getParameter("searchType", "");
		// The order-by is concatenated into the SQL only after checkOrderBy has limited its
		// characters. The values are bound by position: the user name, flag 0 and, if given, the
		// content type.
		String szOrderBy = checkOrderBy(oQueryContext.getParameter("OrderBy", "PostTime Desc"), "PostTime Desc");
		String szWhere = "select ObjType, ObjId, PostTime, SerialNum from WCMFlowDoc where PostUser=? and Flag=? and ParentId=0"
				+ (iContentType > 0 ? " and ObjType=?" : " and ObjType <> 1844552626") + " and isObjDeleted <> 1" + " order by "
				+ szOrderBy;
		CPager oPager = oQueryContext.getPager();
		if (oPager == null)
			oPager = new CPager();
		// The item count is set to a fixed 1000, not to the number of rows read.
		oPager.setItemCount(1000);
		Connection oConnection = DBManager.getDBManager().getConnection();
		PreparedStatement oStatement = null;
		ResultSet oResultSet = null;
		int iCount = 0;
		int iTotal = 0;
		try {
			oStatement = oConnection.prepareStatement(szWhere);
			oStatement.setString(1, oQueryContext.getCurrUser().getName());
			oStatement.setInt(2,0);
			if (iContentType > 0)
				oStatement.setInt(3, iContentType);
			oResultSet = oStatement.executeQuery();
			ArrayList vResult = new ArrayList();
			while (oResultSet.next()) {
				// Rows before the first item index, or after a full page, are counted in iTotal
				// but skipped without building content.
				iTotal++;
				if (iTotal < oPager.getFirstItemIndex())
					continue;
				else if (vResult.size() >= oPager.getPageSize())
					continue;
				IFlowContent oFlowContent = FlowContentFactory.makeFlowContent(oResultSet.getInt(1), oResultSet.getInt(2));
				// Missing, deleted or non-matching contents are counted in iCount and take no
				// slot.
				if (oFlowContent == null || oFlowContent.isDeleted()) {
					iCount++;
					continue;
				}
				boolean isMeet = true;
				String searchValue = oQueryContext.getParameter("SearchValue", "");
				Map valueMap = (Map) oQueryContext.getParameter("ValueMap");

				if ("1".equals(oQueryContext.getParameter("searchType", ""))) {
					isMeet = FilterForFlowContentFactory.newInstance().doFilter(valueMap, oFlowContent);
				} else {
					if (oFlowContent.getInfo().indexOf(searchValue) < 0)
						isMeet = false;
				}
				if (!isMeet) {
					iCount++;
					continue;
				}
				// The start time of each content is the PostTime of its starting record.
				oFlowContent.setStartTime(new CMyDateTime(oResultSet.getTimestamp("PostTime").getTime()));
				vResult.add(oFlowContent);

				long lSerialNum = oResultSet.getLong("SerialNum");
				oFlowContent.setSerialNum(lSerialNum);
				oFlowContent.setFlowDoc(getCurrentFlowDoc(oFlowContent, lSerialNum));
			}

			// The length is the rows read minus the skipped ones, and page items are written from
			// firstItemIndex minus one. With 25 rows, a first index of 11, a page size of 10 and
			// none skipped, the length is 25 and the items fill slots 10 to 19.
			IFlowContent[] oResult = new IFlowContent[iTotal - iCount];
			iCount = oPager.getFirstItemIndex() - 1;
			for (Iterator it = vResult.iterator(); it.hasNext();) {
				oResult[iCount++] = (IFlowContent) it.next();
			}
			return oResult;
		} catch (Exception exp) {
			// Any failure is wrapped, and the finally block always releases the result set,
			// statement and connection.
			throw new WCMException(I18NMessage.get(FlowServerImpl.class,"FlowServerImpl.label16","构造发起的内容失败！"), exp);
		} finally {
			try {
				if (oResultSet != null)
					oResultSet.close();
			} catch (Exception e) {
			}
			try {
				if (oStatement != null)
					oStatement.close();
			} catch (Exception _exp) {
			}
			DBManager.getDBManager().freeConnection(oConnection);
		}
	}

	/**
	 * 排序子句只允许字母、数字、下划线、点、逗号和空白，否则使用默认排序
	 */
	private static String checkOrderBy(String szOrderBy, String szDefault) {
		// Falls back to the default when the value is null or has any character other than
		// letters, digits, underscore, dot, comma or whitespace. "FlowDocId Desc" is kept, while
		// "FlowDocId Desc;" becomes the default.
		if (szOrderBy == null || !szOrderBy.matches("[\\w.,\\s]+")) {
			return szDefault;
		}
		return szOrderBy;
	}

	/**
	 * 生成拒绝的流转对象
	 * @param oCurrFlowDoc 被拒绝的流程跟踪
	 * @param oContext
	 * @param isNeedSetWorked 为true时新的流程跟踪为待处理，否则直接置为已处理
	 * @param oSourceFlowDoc 为空时退回给被拒绝流程跟踪的提交人，否则退回给该流程跟踪的提交人
	 * @throws WCMException
	 */
	private void makeNewFlowDocForRefuse(FlowDoc oCurrFlowDoc, FlowContext oContext,boolean isNeedSetWorked, FlowDoc oSourceFlowDoc)throws WCMException{
		// The refusal record goes from the refused record's node back to the previous node of the
		// source, and to that source's poster; the source is oCurrFlowDoc when oSourceFlowDoc is
		// null. PreFlowDoc links it to the refused record.
		FlowDoc oNewDoc = new FlowDoc();
		oNewDoc.setContentType(oCurrFlowDoc.getContentType());
		oNewDoc.setContentId(oCurrFlowDoc.getContentId());
		oNewDoc.setPostUser(oContext.getPostUser());
		oNewDoc.setPostTime(CMyDateTime.now());
		oNewDoc.setPostDesc(oContext.getPostDesc());
		if(oSourceFlowDoc == null){
			oNewDoc.setToUser(oCurrFlowDoc.getPostUser());
		}else{
			oNewDoc.setToUser(oSourceFlowDoc.getPostUser());
		}
		// Flag 8 is what the rework and refuse checks reject as an already refused record.
		oNewDoc.setFlag(8);
		oNewDoc.setPreNode(oCurrFlowDoc.getNodeId());
		if(oSourceFlowDoc == null){
			oNewDoc.setNode(oCurrFlowDoc.getPreNodeId());
		}else{
			oNewDoc.setNode(oSourceFlowDoc.getPreNodeId());
		}
		oNewDoc.setPreFlowDoc(oCurrFlowDoc.getId());
		// The flag is inverted here: true writes an open record (Worked false), false writes one
		// already closed.
		oNewDoc.setWorked(!isNeedSetWorked);
		
		oNewDoc.setSerialNum(oContext.getSerialNum());
		oNewDoc.setBranchSerialNum(oContext.getBranchSerialNum());
		oNewDoc.insert(oContext.getCurrUser());
	}	
	
	/**
	 * 获取单串并分界点结束节点的处理情况
	 * @param oContext
	 * @return
	 * @throws WCMException
	 */
	private FlowDocs getSeperatorDealedFlowDocs(FlowContext oContext)throws WCMException{
		// 取当前节点上已处理且ToUsers为空的流程跟踪
		WCMFilter filter = new WCMFilter("","ObjType=? and ObjId=? and Worked=1 and SerialNum=? and NodeId=? and ToUsers is null","","*");				
		// Matches worked records on the current record's node, in the context's serial number,
		// with no ToUsers value, reading at most one row.
		filter.addSearchValues(oContext.getCurrFlowDoc().getContentType());
		filter.addSearchValues( oContext.getCurrFlowDoc().getContentId());
		filter.addSearchValues(oContext.getSerialNum());
		filter.addSearchValues(oContext.getCurrFlowDoc().getNodeId());
		filter.setMaxRowNumber(1);
		return FlowDocs.openWCMObjs(null, filter);
	}
	
	/**
	 * The divisor that getCompressLength applies to a column length.
	 */
	public static final float INCREASE_FIELD_LENGTH_FACTOR = 1.5f;
	
	/**
	 * 获取压缩后的实际长度
	 * 压缩长度=原长度/1.5
	 */
	private int getCompressLength(int oldLen){
		// The result is rounded down: 100 gives 66 and 10 gives 6.
		int len = (int)Math.floor(oldLen / INCREASE_FIELD_LENGTH_FACTOR);
		return len;
	}
	/**
	 * 根据配置删除当前流程跟踪的消息
	 * @param oContext
	 * @throws WCMException
	 */
	private void autodeleteMessage(FlowContext oContext) throws WCMException{
		// Nothing happens unless DELETE_MESSAGE_AFTER_PROCESS is "true" in any case. It then
		// deletes the message of the context's current record id for the current user, or does
		// nothing when there is no current record.
		String prop = ConfigServer.getServer().getSysConfigValue("DELETE_MESSAGE_AFTER_PROCESS", "false");
		
		if ("true".equalsIgnoreCase(prop)) {
			FlowDoc oCurrFlowDoc = oContext.getCurrFlowDoc();
			if (oCurrFlowDoc == null)
				return;
			MessageServer.deleteMessage(oCurrFlowDoc.getId(), oContext.getCurrUser());
		}
	}
}
