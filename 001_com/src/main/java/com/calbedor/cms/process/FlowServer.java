/*
 * Tracks the current flow record for each content object in an in-memory table keyed by content
 * type and id, and moves content through a flow. startContentInFlow calls submitTo twice: first
 * into the flow's start node, then along that node's first branch. submitTo retires the buffered
 * record through updateFlowDoc and removeFlowDoc, applies the branch status, sends a notification
 * and creates the next record. submitBack walks back through earlier records to choose the node
 * and users to return to. getFlowDoc reads only the hFlowDocs table, so a record is visible there
 * only after putFlowDocIntoBuffer has stored it; the list queries build SQL filters over the live
 * and backup tables instead.
 */
package com.calbedor.cms.process;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowNodeBranchs;
import com.calbedor.cms.process.engine.FlowContentHelper;
import com.calbedor.cms.process.engine.FlowContextOld;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocBak;
import com.calbedor.cms.process.engine.FlowDocBaks;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.cms.process.engine.FlowParamers;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 文档流转引擎服务器<br>
 */
public class FlowServer extends BaseServer {
	private static Logger s_logger = Logger.getLogger(FlowServer.class);
	public static boolean IS_DEBUG = false;
	/**
	 * <ObjType.ObjId, FlowDoc>
	 */
	Hashtable hFlowDocs;

	/**
	 * <BeanID, BeanObject>
	 */
	Hashtable hConditionBeans;
	/**
	 * <BeanID, BeanObject>
	 */
	Hashtable hOperateBeans;

	IFlowNotifyWorker m_oNotify = null;

	/**
	 * All three tables start empty; hFlowDocs is filled only through putFlowDocIntoBuffer and
	 * emptied through removeFlowDoc.
	 */
	public FlowServer() {
		hFlowDocs = new Hashtable();
		hConditionBeans = new Hashtable();
		hOperateBeans = new Hashtable();

		try
		{
			// The notify worker is optional; if the factory cannot build it the field stays null,
			// and doOpersOnNodeBranch then sends no message.
			m_oNotify = (IFlowNotifyWorker)DreamFactory.createObjectById("Flow.Notify.Worker");
		}
		catch(Throwable ex)
		{
			m_oNotify = null;
		}
	}

	/**
	 * The instance comes from the factory under the id "FlowServer" and is started through the
	 * inherited startup if it reports not started, so callers receive a started server.
	 */
	public static FlowServer getFlowServer() throws WCMException {
		FlowServer aFlowServer = (FlowServer) DreamFactory.createObjectById("FlowServer");

		if (aFlowServer == null)
			throw new WCMException(I18NMessage.get(FlowServer.class,"FlowServer.label1","FlowServer在工厂中配置不正确！"));

		if (!aFlowServer.isStarted())
			aFlowServer.startup();

		return aFlowServer;
	}

	private String makeTrialCacheKey(FlowDoc _flowDoc) {
		return makeTrialCacheKey(_flowDoc.getContentType(), _flowDoc
				.getContentId());
	}

	/**
	 * The dot keeps keys distinct across split points: type 605 with id 42 gives "605.42", while
	 * type 60 with id 542 gives "60.542".
	 */
	private String makeTrialCacheKey(int _nObjType, int _nObjId) {
		return _nObjType + "." + _nObjId;
	}

	/**
	 * 将指定的流转说明记录放入流转说明缓冲区<br/>
	 *
	 * @param _flowDoc
	 *            流转说明记录<br>
	 */
	private void putFlowDocIntoBuffer(FlowDoc _flowDoc) {
		// Silently replaces any record already stored under the same type and id, without checking
		// the content or running node-entry handling.
		hFlowDocs.put(makeTrialCacheKey(_flowDoc), _flowDoc);
	}

	/**
	 * 将指定的流转说明记录放入流转说明缓冲区, 并触发对应事件<br/>
	 *
	 * @param _flowDoc
	 *            流转说明记录<br>
	 */
	private void putFlowDocIntoBuffer(FlowDoc _flowDoc, User _currUser) {
		// 确认流转的对象是否存在
		IFlowContent currFlowContent = null;
		// A lookup exception is logged and then handled the same way as a missing content object.
		try {
			currFlowContent = FlowContentHelper.createFlowContent(_flowDoc
					.getContentType(), _flowDoc.getContentId());
		} catch (WCMException ex) {
			s_logger.error(I18NMessage.get(FlowServer.class,"FlowServer.label2","流转文档失败！获取FlowContent出现异常！ Type：[") + _flowDoc.getContentType()
					+ "] Id：[" + _flowDoc.getContentId() + "]", ex);
		}
		if (currFlowContent == null) {
			s_logger.error(I18NMessage.get(FlowServer.class,"FlowServer.label3","流转文档失败！找不到指定的FlowContent Type：[") + _flowDoc.getContentType()
					+ "] Id：[" + _flowDoc.getContentId() + "]");
			// Nothing is buffered here, although createFlowDoc has already inserted the record, so
			// getFlowDoc will not find it.
			return;
		}

		// The record is stored before the node-entry step, so it stays in the table even if that
		// step fails below.
		hFlowDocs.put(makeTrialCacheKey(_flowDoc), _flowDoc);

		// 触发对应事件
		try {
			FlowNode currNode = _flowDoc.getNode();
			// A null caller falls back to the system user for the node-entry context.
			User currUser = User.getSystem();
			if (_currUser != null)
				currUser = _currUser;

			// Building this context is what runs the node-entry handling; the object itself is not
			// kept.
			new FlowContextOld(currFlowContent, currNode, currUser);
		} catch (Exception ex) {
			s_logger.error(I18NMessage.get(FlowServer.class,"FlowServer.label4","处理节点进入后的事件失败！FlowDoc的ID为[") + _flowDoc.getId() + "]", ex);
		}

		return;
	}

	/**
	 * Does no loading; it only returns this, and doStart calls it.
	 */
	private FlowServer start() throws WCMException {

		return this;
	}

	/**
	 * 得到指定的文档流转说明记录<br/>
	 *
	 * @param _nObjType
	 *            对象类型<br/>
	 * @param _nObjId
	 *            对象Id<br/>
	 * @return 流转说明记录<br/>
	 */
	public FlowDoc getFlowDoc(int _nObjType, int _nObjId) {
		// Only the in-memory table is consulted, so the result is null whenever no record for this
		// type and id has been buffered.
		FlowDoc aFlowDoc = (FlowDoc) hFlowDocs.get(makeTrialCacheKey(_nObjType,
				_nObjId));

		return aFlowDoc;
	}

	/**
	 * The subinstance id is used as the key id, so it must equal the contentId that the buffered
	 * FlowDoc reports for the lookup to match.
	 */
	public FlowDoc getFlowDoc(IFlowContent _content) throws WCMException {
		if (_content == null)
			throw new WCMException(10,I18NMessage.get(FlowServer.class,"FlowServer.label6","无效的文档对象（JobServer.getFlowDoc）"));

		return getFlowDoc(_content.getContentType(), _content
				.getSubinstanceId());
	}

	/**
	 *
	 * 将指定的流转说明记录从缓冲池中删除并删除该记录<br/>
	 * 同时将备份表中该对象标记为1或2的记录更新为被删除记录的标记，并触发节点事件<br/>
	 *
	 * @param _nObjType
	 *            对象类型<br/>
	 * @param _nObjId
	 *            对象Id<br/>
	 * @return 被删除的记录<br/>
	 */
	public FlowDoc removeFlowDoc(int _nObjType, int _nObjId)
			throws WCMException {
		return removeFlowDoc(_nObjType, _nObjId, User.getSystem());
	}

	public FlowDoc removeFlowDoc(int _nObjType, int _nObjId, User _currUser)
			throws WCMException {
		// The record leaves the table first; when nothing is buffered, the method returns null
		// without touching the database or running node events.
		FlowDoc delFlowDoc = (FlowDoc) hFlowDocs.remove(makeTrialCacheKey(
				_nObjType, _nObjId));
		if (delFlowDoc == null)
			return null;
		FlowNode currNode = delFlowDoc.getNode();

		User currUser = _currUser;
		if (currUser == null)
			currUser = User.getSystem();

		// 将备份表中标记为1或2的记录更新为当前记录的标记
		String sSQL = "update WCMFlowDocBak set Flag=" + delFlowDoc.getFlag()
				+ " where ObjType=" + delFlowDoc.getContentType() + " and Objid="
				+ delFlowDoc.getContentId() + " and (flag="
				+ 1 + " or flag="
				+ 2 + ")";
		DBManager.getDBManager().sqlExecuteUpdate(sSQL);
		// The backup rows are rewritten before the record is deleted, both with the resolved user.
		delFlowDoc.delete(currUser);

		// Node-entry handling runs for the node the removed record was on; unlike
		// putFlowDocIntoBuffer, any exception here propagates to the caller.
		IFlowContent currFlowContent = FlowContentHelper.createFlowContent(
				_nObjType, _nObjId);
		new FlowContextOld(currFlowContent, currNode, currUser);

		return delFlowDoc;
	}

	public FlowDoc removeFlowDoc(IFlowContent _doc, User _currUser)
			throws WCMException {
		if (_doc == null)
			throw new WCMException(10,I18NMessage.get(FlowServer.class,"FlowServer.label7","无效的文档对象（FlowServer.removeFlowDoc）"));

		return removeFlowDoc(_doc.getContentType(), _doc.getSubinstanceId(),
				_currUser);
	}

	/**
	 * Same as the overload above, but always uses the system user.
	 */
	public FlowDoc removeFlowDoc(IFlowContent _doc) throws WCMException {
		if (_doc == null)
			throw new WCMException(10,I18NMessage.get(FlowServer.class,"FlowServer.label7","无效的文档对象（FlowServer.removeFlowDoc）"));

		return removeFlowDoc(_doc.getContentType(), _doc.getSubinstanceId(),
				User.getSystem());
	}

	/**
	 * 根据指定的对象，开始该对象的流程<br/>
	 *
	 * @param _doc
	 *            IContnet对象<br/>
	 * @return 流转说明记录<br/>
	 */
	public FlowDoc startContentInFlow(User _currUser, IFlowContent _doc)
			throws WCMException {
		// Uses a localized default opinion text.
		return this.startContentInFlow(_currUser, _doc,I18NMessage.get(FlowServer.class,"FlowServer.label8","系统自动提交"));
	}
	
	/**
	 * 是否可以在流转中操作
	 * @param _content
	 * @return
	 * @throws WCMException
	 */
	public boolean isCanInFlow(IFlowContent _content) throws WCMException{
		//获取流程
		Flow currFlow = _content.getOwnerFlow();
		//如果为空，则肯定没在流转中，表示没有流程属性
		if( currFlow == null )
			return false;
		
		//判断文档流转对象是否存在
		FlowDoc currFlowDoc = this.getFlowDoc(_content);
		// Mirrors the two early exits in startContentInFlow: no owner flow, or a record already
		// buffered.
		if (currFlowDoc != null) //如果已经存在则不让别人流转
			return false;
		
		return true;
	}

	/**
	 * 根据指定的对象，开始该对象的流程<br/>
	 *
	 * @param _currUser
	 *            当前执行操作的用户
	 * @param _content
	 *            IContnet对象<br/>
	 * @param _sPostDesc
	 *            处理意见
	 * @return 流转说明记录<br/>
	 */
	public FlowDoc startContentInFlow(User _currUser, IFlowContent _content,
			String _sPostDesc) throws WCMException {
		if (_content == null)
			throw new WCMException(10,I18NMessage.get(FlowServer.class,"FlowServer.label9","指定文档对象无效（FlowServer.addFlowDoc）"));

		// 获取对象所属的流程
		Flow currFlow = _content.getOwnerFlow();
		// Content without an owner flow is not an error; null is returned and nothing is written.
		if (currFlow == null)
			return null;

		// 判断文档流转对象是否存在
		FlowDoc currFlowDoc = getFlowDoc(_content);
		if (currFlowDoc != null) {
			s_logger.error(I18NMessage.get(FlowServer.class,"FlowServer.label10","已经在流转，不能正常开始！"));
			// Returns the existing record instead of starting a second flow, and logs this as an
			// error.
			return currFlowDoc;
		}

		// 获得开始节点和分支
		FlowNode startNode = currFlow.getStartNode();
		FlowNodeBranchs branchs = startNode.getBranchs(_currUser);
		// Only the first branch of the start node is used; if there is none, null is returned
		// before anything is written.
		FlowNodeBranch branch = branchs.isEmpty() ? null : (FlowNodeBranch) branchs.getAt(0);
		if (branch == null)
			return null;

		// 添加进入开始节点的流转记录
		FlowParamers currParamers = new FlowParamers();
		currParamers.setPostUser(_currUser);
		currParamers.setFlowContent(_content);
		// The start-node record is addressed to the submitting user.
		currParamers.setToUsers(Users.createNewInstance(_currUser)); // 没有处理人，系统虚拟
		currParamers.setNextNode(startNode);
		currParamers.setOpinion(_sPostDesc);
		// With the start node as next node and no pre node, updateFlowDoc returns at once, so this
		// call only inserts and buffers the start-node record.
		currFlowDoc = this.submitTo(currParamers);

		// 进入下一个正常节点
		currParamers = new FlowParamers();
		currParamers.setPostUser(_currUser);
		currParamers.setFlowContent(_content);
		currParamers.setPreNode(startNode);
		currParamers.setNextNode(branch.getNextNode(_currUser));
		currParamers.setOpinion(_sPostDesc);
		currFlowDoc = this.submitTo(currParamers);

		return currFlowDoc;
	}

	/**
	 * Retires the buffered record before a new one is created; it requires that a record is
	 * buffered and editable by the post user, except on first entry.
	 */
	private void updateFlowDoc(FlowParamers _currParamers) throws WCMException {
		// 第一次进入流转
		if (_currParamers.getNextNode().isStartNode()
				&& _currParamers.getPreNode() == null) {
			return;
		}

		IFlowContent content = _currParamers.getFlowContent();

		FlowDoc flowDoc = null;
		try {
			flowDoc = getFlowDoc(content);

			if (flowDoc == null)
				throw new WCMException(1100,I18NMessage.get(FlowServer.class,"FlowServer.label11","没有找到文档对应的FlowDoc对象（FlowServer.submitDocTo）"));

			if (!flowDoc.canEdit(_currParamers.getPostUser()))
				throw new WCMException(1100,I18NMessage.get(FlowServer.class,"FlowServer.label12","无法修改FlowDoc对象，可能其他用户正在修改（FlowServer.submitDocTo）"));

			// Flag 5 is written on the buffered object itself, and removeFlowDoc reads the flag
			// from that same object, so 5 is the value copied into the backup rows.
			flowDoc.setFlag(5);
			flowDoc.update(_currParamers.getPostUser());

			// 删除FlowDoc
			removeFlowDoc(_currParamers.getFlowContent(), _currParamers
					.getPostUser());
		} finally {
			// If the record is still locked after any step, for example when removeFlowDoc throws,
			// the edit is cancelled so the record is not left held.
			if (flowDoc != null && flowDoc.isLocked()) {
				flowDoc.cancelUpdate(_currParamers.getPostUser());
			}
		}
	}

	/**
	 * An end node gets a FlowDocBak with flag 18 that is inserted but never buffered; any other
	 * node gets a FlowDoc whose flag is the parameters' direction and which is buffered.
	 */
	private FlowDoc createFlowDoc(FlowParamers _currParamers)
			throws WCMException {
		FlowNode nextNode = _currParamers.getNextNode();

		// 步骤3：添加新文档流转说明记录
		FlowDoc newFlowDoc = null;
		if (nextNode.isEndNode())
			newFlowDoc = new FlowDocBak();
		else
			newFlowDoc = new FlowDoc();

		newFlowDoc.setFlowContent(_currParamers.getFlowContent());
		newFlowDoc.setFlag(nextNode.isEndNode() ? 18
				: _currParamers.getDirection()); // 设置审核状态
		// 进入下一个节点
		newFlowDoc.setPreNode(_currParamers.getPreNode());
		newFlowDoc.setNode(nextNode);
		// 操作纪录（包括执行提交操作人、操作时间、提交说明、提交给何人）
		newFlowDoc.setPostUser(_currParamers.getPostUser());
		newFlowDoc.setPostTime(CMyDateTime.now());
		newFlowDoc.setPostDesc(_currParamers.getOpinion());
		// getToUsers must be non-null here; doOpersOnNodeBranch has already called isEmpty on it.
		newFlowDoc.setToUsers(_currParamers.getToUsers().getIdListAsString());
		// The row is inserted before buffering, so putFlowDocIntoBuffer's event runs for a stored
		// record.
		newFlowDoc.insert(_currParamers.getPostUser());
		// 添加到缓冲区中
		if (!nextNode.isEndNode())
			putFlowDocIntoBuffer(newFlowDoc, _currParamers.getPostUser());

		if (nextNode.isEndNode()) {
			try {
				// Node-entry handling for the end node runs here, since it is not buffered; its
				// failure is logged but does not undo the record just inserted.
				new FlowContextOld(_currParamers.getFlowContent(), nextNode,
						_currParamers.getPostUser());
			} catch (Exception ex) {
				s_logger.error(I18NMessage.get(FlowServer.class,"FlowServer.label13","处理节点进入后的事件失败！"), ex);
			}
		}

		return newFlowDoc;
	}
	
	/**
	 * 将WCMContnet提交到指定的节点<br/>
	 *
	 * @param _currParamers 流转过程中需要的参数<br/>
	 * @return 新产生的流转说明记录<br/>
	 */
	public FlowDoc submitTo(FlowParamers _currParamers) throws WCMException {
		// Beyond this null check, checking the parameters is left to validate.
		if (_currParamers == null)
			throw new WCMException(I18NMessage.get(FlowServer.class,"FlowServer.label14","没有指定的处理参数！"));
		_currParamers.validate();
		
		User postUser = _currParamers.getPostUser();
		FlowNodeBranch branch = null;
		
		IFlowContent content = _currParamers.getFlowContent();
		// Any failure, including a WCMException from updateFlowDoc, is wrapped in a WCMException
		// with code 1100.
		try {
			// Runs first so the old record is retired before the new one is keyed under the same
			// type and id; if it throws, the status, notification and new record are skipped.
			updateFlowDoc(_currParamers);

			branch = _currParamers.getBranch();
			// Without a branch, the content status is left unchanged.
			if (branch != null)
				// 流转时是否为文档指定了状态ID
				content.updateStatus(postUser, branch.getStatusId());

			// 进行提交“条件和动作”
			Users toUsers = _currParamers.getToUsers();
			doOpersOnNodeBranch(content, postUser, branch, toUsers, _currParamers.getNotifyType());

			return createFlowDoc(_currParamers);
		} catch (Exception ex) {
			throw new WCMException(1100,I18NMessage.get(FlowServer.class,"FlowServer.label15","呈交文档到指定节点失败（FlowServer.submitDocTo）"), ex);
		}
	}

	/**
	 * Its only action is the notification; it does nothing for an empty recipient list, and the
	 * texts it builds are discarded when no notify worker exists.
	 */
	private void doOpersOnNodeBranch(IFlowContent _content, User _currUser,
			FlowNodeBranch _branch, Users _toUsers, int _notify)
			throws Exception {
		// 在这里做了消息提醒
		if( _toUsers.isEmpty() )
			return ;

		String sTitle = I18NMessage.get(FlowServer.class,"FlowServer.label16","TRS业务表单提醒-[")+_content.getDesc()+I18NMessage.get(FlowServer.class,"FlowServer.label17","]需要您处理");
		String sDesc = "["+ _content.getDesc()+ I18NMessage.get(FlowServer.class,"FlowServer.label18","]需要您处理!\n"+ 
				"请点击以下链接可以直接处理：\n"+ 
				"<a href=\")test\">处理地址</a>\n" + 
				"提交人：")+ _currUser.getName();
		// The notify type from the parameters is passed through unchanged.
		if (m_oNotify != null)
			m_oNotify.addMsgEvent(_currUser, _toUsers, sTitle, sDesc, _notify);
	}

	/**
	 * 将文档提交到上一节点<br/>
	 *
	 * @param _currUser
	 *            执行操作的用户<br/>
	 * @param _doc
	 *            文档对象<br/>
	 * @param _sPostDesc
	 *            操作说明<br/>
	 * @return 操作后产生的流转说明对象<br/>
	 */
	public FlowDoc submitBack(User _currUser, IFlowContent _doc,
			String _sPostDesc) throws WCMException {
		// Delegates with status id 3.
		return submitBack(_currUser, _doc, _sPostDesc,
				3);
	}

	/**
	 * 将文档提交到上一节点<br/>
	 *
	 * @param _currUser
	 *            执行操作的用户<br/>
	 * @param _content
	 *            文档对象<br/>
	 * @param _sOpinion
	 *            操作说明<br/>
	 * @param _nStatusId
	 *            指定流转回去后文档的状态<br/>
	 * @return 操作后产生的流转说明对象<br/>
	 */
	public FlowDoc submitBack(User _currUser, IFlowContent _content,
			String _sOpinion, int _nStatusId) throws WCMException {
		// 判断所提交的文档是否存在
		if (_content == null)
			throw new WCMException(1100,I18NMessage.get(FlowServer.class,"FlowServer.label20","指定的文档对象无效（FlowServer.submitDocTo）"));

		// 判断用户是否可以修改提交的文档
		if (!_content.canEdit(_currUser))
			throw new WCMException(1013,I18NMessage.get(FlowServer.class,"FlowServer.label21","无法修改文档，可能其他用户正在修改（FlowServer.submitDocTo）"));

		// 引用对象，需要解除引用
		FlowDoc currFlowDoc = null;
		FlowDoc lastFlowDoc = null;
		boolean bLockedByMe = false;

		try {
			// Content editing was granted before the try, so the finally block's cancelUpdate on
			// the content runs only once that check has passed.
			currFlowDoc = getFlowDoc(_content); // 获得当前节点流转的说明
			if (currFlowDoc == null)
				throw new WCMException(1100,I18NMessage.get(FlowServer.class,"FlowServer.label22","对象[")  + _content.getDesc() + I18NMessage.get(FlowServer.class,"FlowServer.label23","]不在流转中！"));

			// 判断前向流转是否是会签
			int iCurNodeID = currFlowDoc.getNodeId(); // 获得当前节点ID
			// Walks back past records on the same node. For history A (node 3), B (node 7), C
			// (node 7) and current D (node 7), the loop ends with lastFlowDoc B and prevFlowDoc A.
			FlowDoc prevFlowDoc = currFlowDoc.getPrevious(_currUser, false); // 获得上一个流转说明
			if (prevFlowDoc.getNodeId() == iCurNodeID) {
				do {
					lastFlowDoc = prevFlowDoc;
					prevFlowDoc = lastFlowDoc.getPrevious(_currUser, false);
				} while (prevFlowDoc.getNodeId() == iCurNodeID);
			} else {
				// Without repeated records on the current node, lastFlowDoc is the current record
				// and prevFlowDoc is the one before it.
				lastFlowDoc = currFlowDoc;
			}

			// 避免两个人同时做“打回”的操作；
			if (currFlowDoc.canEdit(_currUser)) {
				// bLockedByMe stays true only while update is running; after it succeeds the flag
				// is false, so the finally block cancels only if update threw.
				bLockedByMe = true;
				currFlowDoc.setFlag(5);
				currFlowDoc.update(_currUser);
				bLockedByMe = false;
			} else
				throw new WCMException(1100,I18NMessage.get(FlowServer.class,"FlowServer.label24","文档对应的FlowDoc对象正在被其他用户修改"));

			// --------------------------------------------------------------------
			// 找到需要打回的目标人
			String sBackToUsers = null;
			FlowNode prevNode = prevFlowDoc.getNode();

			// If the target node needs joint posting, the walk goes back to the first record on
			// that node and its ToUserIds are used; otherwise the record goes to whoever posted
			// the earliest record on the current node.
			if( prevNode.isNeedPostTogether() )
			{
				//到达该节点是需要会签的
				int iTogetherNodeID = prevNode.getId();
				FlowDoc firstTogetherDoc = prevFlowDoc;
				FlowDoc beforeTogetherDoc = firstTogetherDoc.getPrevious(_currUser, false);
				while( beforeTogetherDoc.getNodeId() == iTogetherNodeID )
				{
					firstTogetherDoc = beforeTogetherDoc;
					beforeTogetherDoc = firstTogetherDoc.getPrevious(_currUser, false);
				}
				sBackToUsers = firstTogetherDoc.getToUserIds(); // 打回给第一个进入该节点的人
			}
			else
				sBackToUsers = String.valueOf(lastFlowDoc.getPostUser().getId());

			// --------------------------------------------------------------------

			// 生成打回后的流转说明
			FlowDoc newFlowDoc = new FlowDoc();
			newFlowDoc.setFlowContent(_content);
			// Flag 2 is the only flag that submitAgain will resubmit.
			newFlowDoc.setFlag(2);
			// The node being left becomes the pre node, which submitAgain later uses as its next
			// node.
			newFlowDoc.setPreNode(currFlowDoc.getNodeId());
			newFlowDoc.setNode(prevNode); // 进入上一个节点
			// 打回的目标人
			newFlowDoc.setToUsers(sBackToUsers);
			// ----------------------------------------------------------------------
			newFlowDoc.setPostUser(_currUser);
			newFlowDoc.setPostDesc(_sOpinion);
			newFlowDoc.setPostTime(CMyDateTime.now());

			// 删除本次流转说明
			removeFlowDoc(_content, _currUser); // 移除当前流转说明
			newFlowDoc.insert(_currUser); // 存一份本次流的FlowDoc，便于流转说明完全存储
			putFlowDocIntoBuffer(newFlowDoc, _currUser);

			_content.updateStatus(_currUser, _nStatusId);

			// 打回以后的处理
			doOpersWhenSubmitDocBack(_currUser, newFlowDoc);

			return newFlowDoc;
		} catch (Exception ex) {
			// Every failure, including the not-in-flow case, is wrapped in code 1100.
			throw new WCMException(1100,I18NMessage.get(FlowServer.class,"FlowServer.label25","文档打回失败（FlowServer.submitDocBack）"), ex);
		} finally {
			// The content edit is always cancelled; the FlowDoc edit is cancelled only when update
			// failed while bLockedByMe was true.
			_content.cancelUpdate(_currUser);
			if (bLockedByMe && currFlowDoc != null)
				currFlowDoc.cancelUpdate(_currUser);
		}
	}

	// =====================================================================
	// 流转打回后的处理，当前不做任何操作
	// ---------------------------------------------------------------------
	private void doOpersWhenSubmitDocBack(User _currUser, FlowDoc _newFlowDoc) {
	}

	// =====================================================================
	// 强制结束一个文档的流程
	public void forceDocToEnd(IFlowContent _currDoc, User _currUser)
			throws Exception {
		// Content with no buffered record is ignored.
		FlowDoc currFlowDoc = getFlowDoc(_currDoc);
		if (currFlowDoc == null)
			return;

		// Flag 7 is set only when the system user can edit, but removal still runs otherwise, and
		// it copies whatever flag the record holds into the backup rows.
		if (currFlowDoc.canEdit(User.getSystem())) {
			currFlowDoc.setFlag(7);
			currFlowDoc.update(User.getSystem());
		}

		// 删除到正常的状态
		removeFlowDoc(_currDoc, _currUser);
	}

	// =================================================================
	// 重载父类的函数

	@Override
	protected void doShutdown() {
	}

	/**
	 * Reports a successful start after the start method returns this.
	 */
	@Override
	protected boolean doStart() throws WCMException {
		this.start();
		return true;
	}

	// =======================================================
	// 便于系统查询当前用户是否存在委托转办的情况
	// =======================================================
	public static Users getConsignUsers(User _operator, int _nModule)
			throws WCMException {
		// The window matches any trust period that touches today: StartTime up to today 23:59:59
		// and EndTime from today 00:00:00.
		String sNowTime = CMyDateTime.now().toString("yyyy-MM-dd");
		String sTimeSql = "wcmTrusteeInfo.StartTime<="
				+ DBManager.getDBManager().getDBType().sqlDateTime(
						sNowTime + " 23:59:59", "YYYY-MM-DD HH24:MI:SS")
				+ " and wcmTrusteeInfo.EndTime>="
				+ DBManager.getDBManager().getDBType().sqlDateTime(
						sNowTime + " 00:00:00", "YYYY-MM-DD HH24:MI:SS");
		String sTrusteeWhere = "wcmTrusteeInfo.Status>0 and wcmTrusteeInfo.Trustee="
				+ _operator.getId()
				+ " and "
				+ sTimeSql
				+ " and wcmTrusteeInfo.Module=" + _nModule;
		// Returns the distinct creators of active trust records naming the operator as trustee for
		// this module, that is, the users who delegated to the operator.
		Users aUsers = Users.openWCMObjs(User.getSystem(), new WCMFilter("wcmTrusteeInfo", sTrusteeWhere,"", "distinct wcmTrusteeInfo.CrUserId as USERID"));
		return aUsers;
	}

	/**
	 * Wraps ToUsers in commas so that a list "3,15,27" becomes ",3,15,27,"; the pattern '%,15,%'
	 * then matches user 15 but not 1 or 150.
	 */
	private String getFlowUserSql(User _operator) throws WCMException {
		String sUserSql = "("
				+ DBManager.getDBManager().getDBType().sqlConcatStr("','",
						"wcmFlowDoc.ToUsers", "','") + " like '%,"
				+ _operator.getId() + ",%'";
		// 拼接委托给当前用户的情况
		Users aUsers = getConsignUsers(_operator, 1);
		for (int i = 0; i < aUsers.size(); i++) {
			User aUser = (User) aUsers.getAt(i);
			if (aUser != null) {
				sUserSql += " or "
						+ DBManager.getDBManager().getDBType().sqlConcatStr(
								"','", "wcmFlowDoc.ToUsers", "','")
						+ " like '%," + aUser.getId() + ",%'";
			}
		}
		// Closes the parenthesis opened at the start, so the or-chain of delegators stays grouped
		// when joined with the flag condition.
		sUserSql += ")";
		return sUserSql;
	}

	/**
	 * 取出用户相关的流转列表<br/>
	 * 标记为0、1、2时从流转表中取交给该用户（含委托）的记录；否则从备份表中取该用户提交的记录<br/>
	 *
	 * @param _operator
	 *            操作人
	 * @param _nFlag
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public FlowDocs getFlowDocs(User _operator, int _nFlag, WCMFilter _filter)
			throws WCMException {
		// Flags 0, 1 and 2 are read from the live table by recipient, including delegation; any
		// other flag is read from the backup table by poster.
		if (_nFlag == 1
				|| _nFlag == 2
				|| _nFlag == 0) {
			String sWhere = "wcmFlowDoc.Flag=" + _nFlag;
			// 拼接委托的情况
			sWhere = sWhere + " and " + getFlowUserSql(_operator);
			// Newest records come first; the caller's filter is merged into the generated one.
			WCMFilter aFilter = new WCMFilter("", sWhere, "FlowDocId desc");
			if (_filter != null) {
				aFilter.mergeWith(_filter);
			}
			return FlowDocs.openWCMObjs( User.getSystem(), aFilter);
		} else {
			String sWhere = "WCMFLOWDOCBAK.Flag=" + _nFlag;
			// The backup table is matched on the poster's name string, passed through
			// filterForSQL.
			sWhere = sWhere + " and POSTUSER='" +
			CMyString.filterForSQL(_operator.getName())
			+ "'";
			WCMFilter aFilter = new WCMFilter("", sWhere, "FlowDocId desc");
			if (_filter != null) {
				aFilter.mergeWith(_filter);
			}
			// The backup list is returned as the FlowDocs result type.
			FlowDocBaks aFlowDocBaks = new FlowDocBaks(_operator);
			aFlowDocBaks.open(aFilter);
			return aFlowDocBaks;
		}
	}

	/**
	 * 取出用户相关的已提交列表
	 *
	 * @param _operator
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public FlowDocs getSubmitFlowDocs(User _operator, WCMFilter _filter)
			throws WCMException {

		// 选取所有发送人是发送者自己的记录
		String sWhere = " PreNodeId>0 and POSTUSER='"
				+ CMyString.filterForSQL(_operator.getName()) + "'";

		// Only backup records with a positive PreNodeId are kept, newest first, then merged with
		// the caller's filter.
		WCMFilter aFilter = new WCMFilter("", sWhere, "FlowDocId desc");
		if (_filter != null) {
			aFilter.mergeWith(_filter);
		}
		FlowDocBaks aFlowDocBaks = new FlowDocBaks(_operator);
		aFlowDocBaks.open(aFilter);
		return aFlowDocBaks;
	}

	/**
	 * Reads the flag of the buffered record if there is one; otherwise it reads the newest backup
	 * row, and returns 0 when no row exists.
	 */
	public int getCurrFlowFlag(int contentType, int contentId) throws WCMException {
		FlowDoc currFlowDoc = getFlowDoc(contentType, contentId);
		if (currFlowDoc != null) {
			return currFlowDoc.getFlag();
		}
		// 缓冲区中没有时，取备份表中最新一条记录的标记
		String SQL = "SELECT FLAG FROM WCMFLOWDOCBAK WHERE OBJTYPE=? AND OBJID=? Order by FlowDocId desc";
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet aResultSet = null;
		DBManager dbManager = DBManager.getDBManager();
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(SQL);
			// With the descending order, a maximum of one row means only the newest backup record
			// is read.
			oPreStmt.setMaxRows(1);
			oPreStmt.setInt(1, contentType);
			oPreStmt.setInt(2, contentId);
			aResultSet = oPreStmt.executeQuery();
			if (aResultSet.next()) {
				return aResultSet.getInt("FLAG");
			}
			return 0;
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to get Flow Flag!", ex);
		} finally {
			// The result set and statement are closed separately, each logging its own failure,
			// and the connection goes back through freeConnection.
			if (aResultSet != null) {
				try {
					aResultSet.close();
				} catch (Exception ex) {
					s_logger.error("Failed to close resultSet", ex);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex) {
					s_logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				dbManager.freeConnection(oConn);
			}
		}
	}

	/**
	 * 取出指定对象的流转记录
	 *
	 * @param contentType
	 * @param contentId
	 * @return
	 * @throws WCMException
	 */
	public FlowDocs getFlowDocsOfContent(int contentType, int contentId)
			throws WCMException {
		// 选取一个文档的流转过程
		String sWhere = "PreNodeId>0 and ObjType=" + contentType + " and ObjId="
				+ contentId;
		WCMFilter aFilter = new WCMFilter("", sWhere, "FlowDocId Desc");
		// Records are opened as the login user taken from the request context, not a
		// caller-supplied user.
		FlowDocBaks aFlowDocBaks = new FlowDocBaks( ContextHelper.getLoginUser());
		aFlowDocBaks.open(aFilter);
		return aFlowDocBaks;
	}

	/**
	 * 将指定的打回记录重新提交到其前一节点<br/>
	 *
	 * @param opinion
	 *            意见说明
	 * @throws WCMException
	 */
	public void submitAgain(User user, int flowDocId, String opinion)
			throws WCMException {
		// The record is loaded by id, not taken from the buffer, and only records with flag 2 go
		// on.
		FlowDoc aFlowDoc = FlowDoc.findById(flowDocId);
		// 必须得找到流程的对象是存在的。
		if (aFlowDoc == null) {
			return;
		}
		// 只处理标记为2的记录
		if (aFlowDoc.getFlag() != 2) {
			return;
		}

		// The record before the rejected one supplies the recipients for the resubmission.
		FlowDoc preFlowDoc = aFlowDoc.getPrevious(user, false);

		FlowParamers currParamers = new FlowParamers();
		currParamers.setPostUser(user);
		currParamers.setFlowContent(aFlowDoc.getContentType(), aFlowDoc
				.getContentId());
		currParamers.setToUsers(preFlowDoc.getToUserIds());
		// Reverses the return step: it leaves the node the record was sent back to and targets the
		// node it came from. submitTo then retires the buffered record for this content first.
		currParamers.setPreNode(aFlowDoc.getNodeId());
		currParamers.setNextNode(aFlowDoc.getPreNodeId());
		currParamers.setOpinion(opinion);
		this.submitTo(currParamers);
	}
}
