/*
 * Keeps the documents currently in a workflow in an in-memory table keyed by content type and id,
 * and moves them between flow nodes. Starting a flow submits the content twice: first into the
 * start node, then along the start node's first branch. submitTo closes the current FlowDoc
 * through updateFlowDoc, updates the content status, sends notices, and writes the next FlowDoc
 * through createFlowDoc. Sending back walks the chain of earlier FlowDocs to find the target node
 * and recipients, and removeFlowDoc drops the cached doc, rewrites backup rows and deletes it.
 * List queries read the workflow and backup tables through filters, and getFlowServer hands out
 * the instance after starting it when needed.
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
 * 系统流转服务器，用于实现文档的流转功能。<br>
 * <br>
 * 系统流转提供以下功能：<br>
 * <li>1.文档提交到下一个流转节点<br>
 * <li>2.使文档在流转过程中保持其状态属性值<br>
 * <li>3.文档打回机制<br>
 * <li>4.获取指定状态的文档列表<br>
 * <li>5.接受流转事件
 * 
 * 
 */
public class FlowServer extends BaseServer {

	private static Logger s_logger = Logger.getLogger(FlowServer.class);

	/**
	 * 流转系统是否处于调试状态（只提供内部访问）
	 */
	public static boolean IS_DEBUG = false;

	/**
	 * Cache of FlowDocs in flow, keyed by the "type.id" string from makeTrialCacheKey; getFlowDoc
	 * treats a missing key as "not in flow", so every put and remove must build the key the same
	 * way.
	 */
	Hashtable hFlowDocs;

	Hashtable hConditionBeans;

	Hashtable hOperateBeans;

	// 消息推送工作者
	IFlowNotifyWorker m_oNotify = null;

	/**
	 * Fetches the object registered under id "FlowServer" from the factory and calls startup when
	 * isStarted is false, so callers receive a started server; a null from the factory becomes a
	 * WCMException.
	 */
	public static FlowServer getFlowServer() throws WCMException {
		FlowServer _oFServer = (FlowServer) DreamFactory
				.createObjectById("FlowServer");
		
		if (_oFServer == null) {
			throw new WCMException(I18NMessage.get(FlowServer.class, "FlowServer.label1", "FlowServer在工厂中配置不正确！"));
		}
		if (!_oFServer.isStarted()) {
			_oFServer.startup();
		}
		return _oFServer;
	}

	/**
	 * The notify worker is optional: any Throwable while creating "Flow.Notify.Worker" leaves
	 * m_oNotify null, and doOpersOnNodeBranch then sends nothing.
	 */
	public FlowServer() {
		hFlowDocs = new Hashtable();
		hConditionBeans = new Hashtable();
		hOperateBeans = new Hashtable();
		// 初始化工作者
		try {
			m_oNotify = (IFlowNotifyWorker) DreamFactory
					.createObjectById("Flow.Notify.Worker");
		} catch (Throwable e) {
			// 初始化失败
			m_oNotify = null;
		}
	}

	private String makeTrialCacheKey(FlowDoc _oFlowDoc) {
		return makeTrialCacheKey(_oFlowDoc.getContentType(),
				_oFlowDoc.getContentId());
	}

	/**
	 * Example: content type 2 and id 35 give "2.35"; the dot keeps type 1 with id 23 ("1.23")
	 * apart from type 12 with id 3 ("12.3").
	 */
	private String makeTrialCacheKey(int _nDocType, int _nDocId) {
		return "" + _nDocType + "." + _nDocId;
	}

	/**
	 * Caches the doc under its key with no content lookup and no node-entry handling, replacing
	 * any doc already held for the same content.
	 */
	private void putFlowDocIntoBuffer(FlowDoc _oFlowDoc) {
		this.hFlowDocs.put(makeTrialCacheKey(_oFlowDoc), _oFlowDoc);
	}

	/**
	 * The content is resolved first; when that throws or yields null, the error is logged and the
	 * doc is not cached, so getFlowDoc keeps returning null for that content.
	 */
	private void putFlowDocIntoBuffer(FlowDoc _oFlowDoc, User _oUser) {
		IFlowContent _oContent = null;
		try {
			_oContent = FlowContentHelper.createFlowContent(_oFlowDoc
					.getContentType(), _oFlowDoc.getContentId());
		} catch (WCMException e) {
			s_logger
					.error(I18NMessage.get(FlowServer.class, "FlowServer.label2", "流转文档失败！获取FlowContent出现异常！ Type：[") + _oFlowDoc
							.getContentType()
							+ "] Id：["
							+ _oFlowDoc.getContentId() + "]", e);
		}
		if (_oContent == null) {
			s_logger
					.error(I18NMessage.get(FlowServer.class, "FlowServer.label3", "流转文档失败！找不到指定的FlowContent Type：[") + _oFlowDoc
							.getContentType()
							+ "] Id：["
							+ _oFlowDoc.getContentId() + "]");
			return;
		}
		// The doc is cached only after its content is found; node-entry handling then runs with
		// the given user, or the system user when it is null, and its failures are logged without
		// removing the cache entry.
		this.hFlowDocs.put(makeTrialCacheKey(_oFlowDoc), _oFlowDoc);
		try {
			FlowNode _oNode = _oFlowDoc.getNode();
			User _oUser2 = User.getSystem();
			if (_oUser != null)
				_oUser2 = _oUser;
			new FlowContextOld(_oContent, _oNode, _oUser2);
		} catch (Exception e) {
			s_logger.error(I18NMessage.get(FlowServer.class, "FlowServer.label4", "处理节点进入后的事件失败！FlowDoc的ID为[") + _oFlowDoc.getId()
					+ "]", e);
		}
	}

	private FlowServer start() throws WCMException {

		return this;
	}

	/**
	 * 根据指定的内容类型和ID，获取其在流转中的FlowDoc对象。<br>
	 * 该方法判断内容是够处于流转状态 <li><strong>如果该内容没有处于流转状态，则返回null</strong>
	 * <li>如果该内容处于流转状态，则返回该FlowDoc
	 * 
	 * @param _nContentType
	 *            IFlowContent的内容类型（参见InfaceConstants）
	 * @param _nContentId
	 *            IFlowContent的ID
	 */
	public FlowDoc getFlowDoc(int _nContentType, int _nContentId) {
		// Reads only the memory cache, never the database, so a content counts as in flow only
		// while an entry exists for it.
		return (FlowDoc) this.hFlowDocs.get(makeTrialCacheKey(_nContentType,
				_nContentId));
	}

	/**
	 * 根据指定的流转内容对象，获取其在流转中的FlowDoc对象。<br>
	 * 该方法判断内容是够处于流转状态 <li><strong>如果该内容没有处于流转状态，则返回null</strong> <li>如果该内容处于流转状态，则返回该FlowDoc
     * @throws WCMException
	 */
	public FlowDoc getFlowDoc(IFlowContent _oContent) throws WCMException {
		if (_oContent == null) {
			throw new WCMException(10,
					I18NMessage.get(FlowServer.class, "FlowServer.label6", "无效的文档对象（JobServer.getFlowDoc）"));
		}
		// The content's subinstance id serves as the id part of the cache key.
		return getFlowDoc(_oContent.getContentType(), _oContent
				.getSubinstanceId());
	}

	/**
	 * 将指定FlowDoc从流转中删除，不影响FlowDoc和其文档对象的关联。<br>
	 * 该方法生成一个流转出的流转结果对象，这意味着这个流转周期已经结束。
	 * 
	 * @param _nContentType
	 *            文档类型
	 * @param _nContentId
	 *            文档的ID
	 * @return 流转文档对象
	 * @throws WCMException
	 */
	public FlowDoc removeFlowDoc(int _nContentType, int _nContentId)
			throws WCMException {
		return removeFlowDoc(_nContentType, _nContentId, User.getSystem());
	}

	/**
	 * 将指定内容对应的FlowDoc从流转中删除，不影响FlowDoc和其文档对象的关联<br>
	 * <strong>注意：</strong>该方法生成一个流转出的流转结果对象，这意味着这个流转周期已经结束。
	 * 
     * @param _oUser 操作的用户
	 * @param _nContentType
	 *            IFlowContent的类型（参见InfaceConstants）
	 * @param _nContentId
	 *            IFlowContent的ID
	 * @return 流转文档对象
	 */
	public FlowDoc removeFlowDoc(int _nContentType, int _nContentId, User _oUser)
			throws WCMException {
		// The cache entry is removed first; if there was none, nothing else happens and null is
		// returned, so a second call for the same content does nothing.
		FlowDoc _oDoc = (FlowDoc) this.hFlowDocs.remove(makeTrialCacheKey(
				_nContentType, _nContentId));
		if (_oDoc == null)
			return null;

		FlowNode _oNode = _oDoc.getNode();
		User _oUser2 = _oUser;
		if (_oUser2 == null)
			_oUser2 = User.getSystem();

		// 更新草稿箱中的所有文档状态为已处理因为可能存在打回的情况
		String sql = "update "
				+ "WCMFlowDocBak " + "set " + "Flag=" + _oDoc.getFlag()
				+ " where ObjType=" + _oDoc.getContentType() + " and Objid="
				+ _oDoc.getContentId() + " and (flag=" + 1
				+ " or flag=" + 2 + ")";

		// Before deletion, backup rows of this content with flag 1 or 2 are rewritten to the
		// removed doc's flag; for example, a doc holding flag 5 turns those rows to flag 5.
		DBManager.getDBManager().sqlExecuteUpdate(sql);

		// The doc is deleted as the given user, or as the system user when none is given, and
		// FlowContextOld then runs for the node the doc was on.
		_oDoc.delete(_oUser2);

		IFlowContent _oContent = FlowContentHelper.createFlowContent(
				_nContentType, _nContentId);
		// Unlike the handling in putFlowDocIntoBuffer, exceptions from content lookup or
		// FlowContextOld here propagate to the caller after the doc is already deleted.
		new FlowContextOld(_oContent, _oNode, _oUser2);// 流入到结果节点，实际处理结束

		return _oDoc;
	}

	/**
	 * 将指定的IFlowContent对象从流转中删除，不影响FlowDoc和其文档对象的关联<br>
	 * <strong>注意：</strong>该方法生成一个流转出的流转结果对象，这意味着这个流转周期已经结束。
	 * 
     * @param _oUser 操作用户
	 * @param _oContent
	 *            指定要从流转中离开的IFlowContent实体对象
	 * @return 流转文档对象
     * @throws WCMException
	 */
	public FlowDoc removeFlowDoc(IFlowContent _oContent, User _oUser) throws WCMException {
		if (_oContent == null) {
			throw new WCMException(10,
					I18NMessage.get(FlowServer.class, "FlowServer.label7", "无效的文档对象（FlowServer.removeFlowDoc）"));
		}
		return removeFlowDoc(_oContent.getContentType(), _oContent
				.getSubinstanceId(), _oUser);
	}

	/**
	 * 将指定的IFlowContent对象从流转中删除，不影响FlowDoc和其文档对象的关联<br>
	 * <strong>注意：</strong>该方法生成一个流转出的流转结果对象，这意味着这个流转周期已经结束。
	 * 
	 * @param _oContent
	 *            指定要从流转中离开的IFlowContent实体对象
	 * @return 流转文档对象
     * @throws WCMException
	 */
	public FlowDoc removeFlowDoc(IFlowContent _oContent) throws WCMException {
		if (_oContent == null) {
			throw new WCMException(10,
					I18NMessage.get(FlowServer.class, "FlowServer.label7", "无效的文档对象（FlowServer.removeFlowDoc）"));
		}
		// Same as the overload that takes a user, but always acts as the system user.
		return removeFlowDoc(_oContent.getContentType(),
				_oContent.getSubinstanceId(), User.getSystem());
	}

	/**
	 * 将指定的文档提交到流转中，系统将自动找到下一个流转节点。
	 * 
	 * @param oUser
	 *            用户
	 * @param oContent
	 *            文档对象。
	 * @return 返回用户在该文档上的执行结果。系统根据本次执行的结果和当前的文档状态生成FlowDoc对象，并在此返回该对象
     * @throws WCMException
	 */
	public FlowDoc startContentInFlow(User oUser, IFlowContent oContent)
			throws WCMException {
		// Uses the localized "system submission" text as the opinion.
		return startContentInFlow(oUser, oContent, I18NMessage.get(FlowServer.class, "FlowServer.label8", "系统自动提交"));
	}

	/**
	 * 判断指定的文档是否能进入流转
	 * 
	 * @param _oContent
	 *            文档对象
	 * @return true-能进入流转<br>
	 *         false-不能进入流转;该内容不需要流转； 该内容已经存在于流转中
     * @throws WCMException
	 */
	public boolean isCanInFlow(IFlowContent _oContent) throws WCMException {
		// 判断是否该文档有和该文档对应的流转否？
		if (_oContent.getOwnerFlow() == null)
			return false;

		// 判断是否该文档已经存在于流转中(系统全部流转中)
		if (getFlowDoc(_oContent) != null)
			return false;

		// Reached only when the content has an owner flow and no cached FlowDoc, the same two
		// checks startContentInFlow makes before starting.
		return true;
	}

	/**
	 * 将指定的文档提交到流转中，系统将自动找到下一个流转节点，关于该过程，主要属性由指定的参数给定。
	 * 
	 * @param oUser
	 *            用户
	 * @param oContent
	 *            文档对象
	 * @param sOpinion
	 *            操作意见（描述）
	 * @return 返回用户在该文档上的执行结果。系统根据本次执行的结果和当前的文档状态生成FlowDoc对象，并在此返回该对象
     * @throws WCMException
	 */
	public FlowDoc startContentInFlow(User oUser, IFlowContent oContent,
			String sOpinion) throws WCMException {
		if (oContent == null) {
			throw new WCMException(10,
					I18NMessage.get(FlowServer.class, "FlowServer.label9", "指定文档对象无效（FlowServer.addFlowDoc）"));
		}
		// Content without an owner flow yields null rather than an error.
		Flow _oFlow = oContent.getOwnerFlow();
		if (_oFlow == null)
			return null;

		// 判断是否该文档已经存在于流转中
		FlowDoc _oDoc = getFlowDoc(oContent);
		// An existing FlowDoc is logged and returned unchanged, so starting twice creates no
		// second entry.
		if (_oDoc != null) {
			s_logger.error(I18NMessage.get(FlowServer.class, "FlowServer.label10", "已经在流转，不能正常开始！"));
			return _oDoc;
		}

		FlowNode _oStartNode = _oFlow.getStartNode();
		FlowNodeBranchs _oBranchs = _oStartNode.getBranchs(oUser);
		// Only the first branch visible to the user is followed; with no branches, nothing is
		// submitted and null is returned.
		FlowNodeBranch _oBranch = (_oBranchs.isEmpty()) ? null
				: (FlowNodeBranch) _oBranchs.getAt(0);
		if (_oBranch == null)
			return null;

		// 在子过程中直接完成分支后的流转动作
		// 将文档提交到第一个子节点
		FlowParamers _oParamers = new FlowParamers();
		// First submission: the start node as next node and no previous node, a case updateFlowDoc
		// skips because no cached doc exists yet; the starting user is the only recipient.
		_oParamers.setPostUser(oUser);
		_oParamers.setFlowContent(oContent);
		_oParamers.setToUsers(Users.createNewInstance(oUser));
		_oParamers.setNextNode(_oStartNode);
		_oParamers.setOpinion(sOpinion);
		submitTo(_oParamers);

		// 流转到节点向导指定的下一边节点（达到分支直接完成）
		_oParamers = new FlowParamers();
		// Second submission runs from the start node to the branch's next node; updateFlowDoc now
		// closes and removes the start-node doc that the first call cached.
		_oParamers.setPostUser(oUser);
		_oParamers.setFlowContent(oContent);
		_oParamers.setPreNode(_oStartNode);
		_oParamers.setNextNode(_oBranch.getNextNode(oUser));
		_oParamers.setOpinion(sOpinion);
		_oDoc = submitTo(_oParamers);

		return _oDoc;
	}

	/**
	 * 更新FlowDoc
     * @param _oParams 流转参数
	 * @throws WCMException
	 */
	private void updateFlowDoc(FlowParamers _oParams) throws WCMException {
		// Start node with no previous node marks the first submission; in every other case a
		// cached doc must exist, or code 1100 is thrown.
		if (_oParams.getNextNode().isStartNode()
				&& _oParams.getPreNode() == null) { // 第一次提交的时候不需要删除（之前没有Doc）
			return;
		}

		// 使当前节点的流转不再是TODO，删除未签收草稿箱并且流入到下一个节点
		IFlowContent oContent = _oParams.getFlowContent();
		FlowDoc currDoc = null;
		try {
			currDoc = getFlowDoc(oContent);
			if (currDoc == null) {
				throw new WCMException(1100,
						I18NMessage.get(FlowServer.class, "FlowServer.label11", "没有找到文档对应的FlowDoc对象（FlowServer.submitDocTo）"));
			}
			if (!currDoc.canEdit(_oParams.getPostUser())) {
				// 本次提交的用户动作无效2次动作？这里暂时没有考虑！
				throw new WCMException(1100,
						I18NMessage.get(FlowServer.class, "FlowServer.label12", "无法修改FlowDoc对象，可能其他用户正在修改（FlowServer.submitDocTo）"));
			}
			// The current doc is saved with flag 5 before removal, so removeFlowDoc copies flag 5
			// onto the content's flag-1 and flag-2 backup rows.
			currDoc.setFlag(5);
			currDoc.update(_oParams.getPostUser());
			// 删除未签收草稿箱
			removeFlowDoc(_oParams.getFlowContent(), _oParams.getPostUser());
		} finally {
			// The finally calls cancelUpdate whenever isLocked still reports the doc as locked,
			// whether the update and removal succeeded or failed.
			if (currDoc != null && currDoc.isLocked()) {
				currDoc.cancelUpdate(_oParams.getPostUser());
			}
		}
	}

	/***
	 * 新建FlowDoc并且将流执行到下一个节点
     * @param _oParams 流转参数
     * @return 新建的FlowDoc对象
     * @throws WCMException
	 */
	private FlowDoc createFlowDoc(FlowParamers _oParams) throws WCMException {
		// 当前节点的步骤结束，流入下一个环节，为下一个TODO设定
		// 找到分支：确定下一个节点
		// 检查节点条件和属性设定判断是否能进入下一个节点？
		// 记录进入下一个点后的TODO
		FlowNode _oNextNode = _oParams.getNextNode();
		FlowDoc _oDoc = null;
		// An end node gets a FlowDocBak with flag 18; any other node gets a FlowDoc whose flag is
		// the direction from the parameters.
		if (_oNextNode.isEndNode())
			_oDoc = new FlowDocBak();
		else
			_oDoc = new FlowDoc();
		_oDoc.setFlowContent(_oParams.getFlowContent());
		_oDoc.setFlag(_oNextNode.isEndNode() ? 18 : _oParams
				.getDirection());
		_oDoc.setPreNode(_oParams.getPreNode());
		_oDoc.setNode(_oNextNode);
		_oDoc.setPostUser(_oParams.getPostUser());
		_oDoc.setPostTime(CMyDateTime.now());
		_oDoc.setPostDesc(_oParams.getOpinion());
		_oDoc.setToUsers(_oParams.getToUsers().getIdListAsString());
		// Inserted as the posting user; an end-node doc is stored but not cached, so after the end
		// is reached getFlowDoc returns null and the content counts as out of flow.
		_oDoc.insert(_oParams.getPostUser());

		// 放入内存中，提高速度
		if (!_oNextNode.isEndNode()) // 流入到结果节点，实际处理结束
			putFlowDocIntoBuffer(_oDoc, _oParams.getPostUser());
		// For a non-end node this is the second FlowContextOld on the same node, after the one
		// inside putFlowDocIntoBuffer; for an end node it is the only one. Its failures are logged
		// and the new doc is still returned.
		try {
			// 调用子过程程序处理
			new FlowContextOld(_oParams.getFlowContent(), _oNextNode, _oParams
					.getPostUser());
		} catch (Exception e) {
			s_logger.error(I18NMessage.get(FlowServer.class, "FlowServer.label13", "处理节点进入后的事件失败！"), e);
		}

		return _oDoc;
	}

	/**
	 * 将文档提交到指定的FlowNode。<br>
	 * 该方法使流转从当前所在的流转节点转移到指定的新的节点（newNode）。该方法内部除了执行流转动作（即改变其文档状态）以外，还需要执行以下的几个动作：<br>
	 * <li>1.删除进入当前流转节点的草稿<br>
	 * <li>2.记录离开节点属性<br>
	 * <li>3.记录进入新节点的草稿<br>
	 * <li>4.记录当前节点离开时的属性值<br>
	 * <li>5.设置文档独有的一些属性值<br>
	 * 
	 * @param oParams
	 *            流转参数
	 * @return 返回FlowDoc对象
	 */
	public FlowDoc submitTo(FlowParamers oParams) throws WCMException {

		if (oParams == null) {
			throw new WCMException(I18NMessage.get(FlowServer.class, "FlowServer.label14", "没有指定的处理参数！"));
		}

		// Parameters are validated before any state changes.
		oParams.validate();

		// 1.准备变量
		User _oPostUser = oParams.getPostUser();
		IFlowContent oContent = oParams.getFlowContent();

		// 获取Flow和当前的节点
		try {
			// 2.更新或新建当前流转文档对应的FlowDoc对象
			updateFlowDoc(oParams);

			// Order: the old doc is closed and removed first, then the content status follows the
			// branch (skipped without a branch), notices go out, and only then is the new doc
			// created. An exception at any step is wrapped as code 1100, later steps are skipped,
			// and earlier ones stay in effect.
			FlowNodeBranch _oBranch = oParams.getBranch();
			if (_oBranch != null)
				oContent.updateStatus(_oPostUser, _oBranch.getStatusId());

			// 2.5.给相关人员发流转提醒消息
			doOpersOnNodeBranch(oContent, _oPostUser, _oBranch, oParams
					.getToUsers(), oParams.getNotifyType());
			// 3.创建FlowDoc对象记录流转到下一个节点的动作
			return createFlowDoc(oParams);
		} catch (Exception e) {
			throw new WCMException(
					1100,
					I18NMessage.get(FlowServer.class, "FlowServer.label15", "呈交文档到指定节点失败（FlowServer.submitDocTo）"), e);
		}

	}

	/**
	 * 分支操作(消息提醒)
	 * 
	 * @param _oContent
	 * @param _oPostUser
	 * @param _oBranch
	 * @param sToUsers
	 * @param notifyType
	 * @throws Exception
	 */
	private void doOpersOnNodeBranch(IFlowContent _oContent, User _oPostUser,
			FlowNodeBranch _oBranch, Users sToUsers, int notifyType)
			throws Exception {
		// Nothing is sent when there are no recipients or no notify worker; the title and body are
		// built from the content's description and the sender's name.
		if (sToUsers.isEmpty())
			return;
		// 消息推送工作者未能初始化时不发送提醒
		if (m_oNotify == null)
			return;
		String title = I18NMessage.get(FlowServer.class, "FlowServer.label16", "TRS业务表单提醒-[") + _oContent.getDesc()
				+ I18NMessage.get(FlowServer.class, "FlowServer.label17", "]需要您处理");
		String body = "[" + _oContent.getDesc() + I18NMessage.get(FlowServer.class, "FlowServer.label18", "]需要您处理!\n请点击以下链接可以直接处理：\n<a href=\")test\">处理地址</a>\n提交人：")
				+ _oPostUser.getName();

		/* 执行分支操作 */
		m_oNotify.addMsgEvent(_oPostUser, sToUsers, title, body, notifyType); // 分支操作
	}

	/**
	 * 将文档打回到上一个岗点。 与submitBack不同的是，这个方法可以记录文档在某个节点被打回后修改过同样的内容。
	 * 
	 * @param _oUser
	 *            用户
	 * @param _oContent
	 *            文档对象
	 * @param sOpinion
	 *            打回的原因
	 */
	public FlowDoc submitBack(User _oUser, IFlowContent _oContent,
			String sOpinion) throws WCMException {
		// Uses status 3 for the content.
		return submitBack(_oUser, _oContent, sOpinion,
				3);
	}

	/**
	 * 将文档打回到上一个岗点。 与submitBack不同的是，这个方法可以记录文档在某个节点被打回后修改过同样的内容。
	 * 
	 * @param _oUser
	 *            用户
	 * @param _oContent
	 *            文档对象
	 * @param sOpinion
	 *            打回的原因
	 * @param _nStatusId
	 *            指定修改内容时对应的文档状态。 注意：该方法中可以使用IInfaceConstants中定义的常量，比如IInfaceConstants.
	 *            DOCLIB_STATUS_OTHER。
	 * @throws WCMException 
	 */
	public FlowDoc submitBack(User _oUser, IFlowContent _oContent,
			String sOpinion, int _nStatusId) throws WCMException {
		if (_oContent == null) {
			throw new WCMException(1100,
					I18NMessage.get(FlowServer.class, "FlowServer.label20", "指定的文档对象无效（FlowServer.submitDocTo）"));
		}

		// The content must be editable by the user; the finally always calls cancelUpdate on the
		// content, including when later steps throw.
		if (!_oContent.canEdit(_oUser)) {
			throw new WCMException(1013,
					I18NMessage.get(FlowServer.class, "FlowServer.label21", "无法修改文档，可能其他用户正在修改（FlowServer.submitDocTo）"));
		}
		FlowDoc _oDoc = null;
		boolean _bAutoLock = false;
		try {
			_oDoc = getFlowDoc(_oContent);
			if (_oDoc == null) {
				throw new WCMException(1100,
						I18NMessage.get(FlowServer.class, "FlowServer.label22", "对象[") + _oContent.getDesc()
								+ I18NMessage.get(FlowServer.class, "FlowServer.label23", "]不在流转中！"));
			}
			FlowDoc _oLastDoc = _oDoc;

			// 向前回溯最近两个阶段的FlowDoc
			int nPreNodeId = _oDoc.getNodeId();
			_oLastDoc = _oLastDoc.getPrevious(_oUser, false);

			// 跳过同一岗点上连续的FlowDoc，找到该岗点最早的FlowDoc
			FlowDoc _oBackDoc = _oDoc;
			// Example chain, newest first, on nodes 7, 7, 7, 4: _oBackDoc ends on the oldest
			// node-7 doc and _oLastDoc on the node-4 doc, whose node becomes the target.
			// getPrevious results are dereferenced directly, so the chain must contain an earlier
			// doc on a different node.
			if (_oLastDoc.getNodeId() == nPreNodeId) {
				_oBackDoc = _oLastDoc;
				_oLastDoc = _oLastDoc.getPrevious(_oUser, false);
				while (_oLastDoc.getNodeId() == nPreNodeId) {
					_oBackDoc = _oLastDoc;
					_oLastDoc = _oLastDoc.getPrevious(_oUser, false);
				}
			}

			if (!_oDoc.canEdit(_oUser)) {
				throw new WCMException(1100,
						I18NMessage.get(FlowServer.class, "FlowServer.label24", "文档对应的FlowDoc对象正在被其他用户修改"));
			}

			// 更新之前的流转文档
			_bAutoLock = true;
			_oDoc.setFlag(5);
			_oDoc.update(_oUser);
			_bAutoLock = false;

			FlowNode _oLastNode = _oLastDoc.getNode();

			// 如果要访问上一个流转节点的用户,那么发送对象的用户也应该是上一个FlowNode的用户
			String sToSomeone;
			// If the target node needs posting together, the chain is walked past every doc on
			// that node, and recipients are the ToUsers of the earliest one; for example, with
			// nodes 7, 4, 4, 2, that is the older node-4 doc. Otherwise the sole recipient is the
			// poster of the earliest doc on the node being left.
			if (_oLastNode.isNeedPostTogether()) {
				// 寻找上一个Doc所对应的节点归属的用户
				int nNodeId = _oLastNode.getId();
				_oBackDoc = _oLastDoc;
				_oLastDoc = _oLastDoc.getPrevious(_oUser, false);
				while (_oLastDoc.getNodeId() == nNodeId) {
					_oBackDoc = _oLastDoc;
					_oLastDoc = _oLastDoc.getPrevious(_oUser, false);
				}

				sToSomeone = _oBackDoc.getToUserIds();
			} else {
				sToSomeone = String.valueOf(_oBackDoc.getPostUser().getId());
			}

			// The new doc has flag 2, sits on the target node and points back to the node being
			// left; submitAgain accepts only flag-2 docs.
			FlowDoc _oNewDoc = new FlowDoc();
			_oNewDoc.setFlowContent(_oContent);
			_oNewDoc.setFlag(2);
			_oNewDoc.setPreNode(nPreNodeId); // 设置为打回原因隶属岗点的TODO
			_oNewDoc.setNode(_oLastNode);
			_oNewDoc.setToUsers(sToSomeone);
			_oNewDoc.setPostUser(_oUser);
			_oNewDoc.setPostDesc(sOpinion);
			_oNewDoc.setPostTime(CMyDateTime.now());
			// The current doc is removed first, rewriting its flag-1 and flag-2 backup rows to
			// flag 5, and then the new doc is inserted and cached under the content's key.
			removeFlowDoc(_oContent, _oUser);
			// 放入缓冲区：提高打标签过程中FlowDoc重用速度
			_oNewDoc.insert(_oUser);
			putFlowDocIntoBuffer(_oNewDoc, _oUser);

			// The status is set after the new doc exists; by default it comes from the
			// three-argument overload as 3.
			_oContent.updateStatus(_oUser, _nStatusId);
			doOpersWhenSubmitDocBack(_oUser, _oNewDoc);
			return _oNewDoc;
		} catch (Exception e) {
			throw new WCMException(1100,
					I18NMessage.get(FlowServer.class, "FlowServer.label25", "文档打回失败（FlowServer.submitDocBack）"), e);
		} finally {
			_oContent.cancelUpdate(_oUser);
			if (_bAutoLock && _oDoc != null) {
				_oDoc.cancelUpdate(_oUser);
			}
		}

	}

	private void doOpersWhenSubmitDocBack(User _oUser, FlowDoc _oDoc) {
	}

	/**
	 * 将指定的文档结束到流转的结束节点
	 */
	public void forceDocToEnd(IFlowContent oContent, User _oUser)
			throws Exception {
		// Flag 7 is written only if the system user can edit the doc; removal runs either way, so
		// the backup rows take flag 7 or the flag the doc already had.
		FlowDoc _oDoc = getFlowDoc(oContent);
		if (_oDoc == null)
			return;
		if (_oDoc.canEdit(User.getSystem())) {
			_oDoc.setFlag(7);
			_oDoc.update(User.getSystem());
		}
		// 2.删除流转文档
		removeFlowDoc(oContent, _oUser);
	}
	
	/**
	 * @see com.calbedor.infra.BaseServer#doShutdown()
	 */
	protected void doShutdown() {
	}

	/**
	 * @see com.calbedor.infra.BaseServer#doStart()
	 */
	protected boolean doStart() throws WCMException {
		// Startup always reports success.
		this.start();
		return true;
	}	
	
	
	/**
	 * Returns the distinct creators of trustee records with Status above 0 that name this user as
	 * trustee for the module and overlap today: start at or before 23:59:59 and end at or after
	 * 00:00:00. For example, a record from yesterday noon to today 08:00 matches.
	 */
	public static Users getConsignUsers(User _oUser, int nModule)
			throws WCMException {
		

		CMyDateTime _oTime = CMyDateTime.now();
		String sDate = _oTime.toString("yyyy-MM-dd");

		String sTimeWhere = "wcmTrusteeInfo.StartTime<="
				+ DBManager.getDBManager().getDBType().sqlDateTime(
						sDate + " 23:59:59", "YYYY-MM-DD HH24:MI:SS")
				+ " and wcmTrusteeInfo.EndTime>="
				+ DBManager.getDBManager().getDBType().sqlDateTime(
						sDate + " 00:00:00", "YYYY-MM-DD HH24:MI:SS");

		String sWhere = "wcmTrusteeInfo.Status>0"
				+ " and wcmTrusteeInfo.Trustee=" + _oUser.getId() + " and "
				+ sTimeWhere + " and wcmTrusteeInfo.Module=" + nModule;

		WCMFilter _oFilter = new WCMFilter("wcmTrusteeInfo", sWhere, "",
				"distinct wcmTrusteeInfo.CrUserId as USERID");

		return Users.openWCMObjs(User.getSystem(), _oFilter);
	}	

    /**
     * 获取当前流转文档中用户参与者的SQL表达式<br>
     * 包括代理人相关的信息。
     * 
     * @param _oUser 流转参与者
     * @return SQL表达式(WCMFlowDoc.ToUsers)
     */
    private String getFlowUserSql(User _oUser) throws WCMException {
        // ToUsers holds comma-separated ids, and wrapping it in commas lets each id match as
        // ",id,". For example, "3,15,27" becomes ",3,15,27,", which user 15 matches with '%,15,%'
        // while user 5 does not.
        String userId = "wcmFlowDoc.ToUsers";
        
        String strResult = "(" + DBManager.getDBManager().getDBType()
                .sqlConcatStr("','", userId, "','") + " like '%," + _oUser.getId() + ",%'";
        
        // 关于委托代理扩展
        Users oUsers = getConsignUsers(_oUser, 1); // Module=1 工作流。
        int nSize = oUsers.size();
        if (nSize>0) {
            // Each user who delegated to this user for module 1 adds an OR clause, so docs
            // addressed to them also match; null entries are skipped.
            for(int i=0 ; i< nSize;i++) {
                User oUser = (User) oUsers.getAt(i);
                if(oUser==null)continue;
                strResult += " or " + DBManager.getDBManager().getDBType()
                        .sqlConcatStr("','", userId, "','") + " like '%," 
                        + oUser.getId() + ",%'";
            }
        }
        
        strResult +=  ")";
        return strResult;
    }	
	

	/**
	 * 根据状态标识和过滤器获取FlowDoc列表
	 * 
	 * @param _oUser
	 *            本次操作用户
	 * @param _nFlag
	 *            FlowDoc的状态
	 * @param _oFilter
	 *            数据过滤器
	 * @return FlowDocs 列表
	 */
	public FlowDocs getFlowDocs(User _oUser, int _nFlag, WCMFilter _oFilter)
			throws WCMException {

		WCMFilter _oAllFilter = null;
		// Flags 0, 1 and 2 are read from wcmFlowDoc by recipient, delegations included; any other
		// flag is read from WCMFLOWDOCBAK by the posting user's name.
		if (_nFlag == 1
				|| _nFlag == 2
				|| _nFlag == 0) {
			String sIdWhere = "wcmFlowDoc.Flag=" + _nFlag;
			String sUserWhere = sIdWhere + " and " + getFlowUserSql(_oUser);

			// Both branches sort by FlowDocId descending, and the caller's filter is merged in
			// afterwards.
			_oAllFilter = new WCMFilter("", sUserWhere, "FlowDocId desc");
			if (_oFilter != null) // 加上一个排序规则和数据过滤器合并
				_oAllFilter.mergeWith(_oFilter);

			return FlowDocs.openWCMObjs(User.getSystem(), _oAllFilter);
		} else // 其他状态保存在WCMFlowDocBak表中
		{
			String sIdWhere = "WCMFLOWDOCBAK.Flag=" + _nFlag;

			String sUserWhere = sIdWhere + " and POSTUSER='"
					+ CMyString.filterForSQL(_oUser.getName()) + "'";

			_oAllFilter = new WCMFilter("", sUserWhere, "FlowDocId desc");
			if (_oFilter != null) // 加上一个排序规则和数据过滤器合并
				_oAllFilter.mergeWith(_oFilter);

			FlowDocBaks _oDocBaks = new FlowDocBaks(_oUser); // 用此对象加载数据

			_oDocBaks.open(_oAllFilter);
			return _oDocBaks;
		}
	}

	/**
	 * 获取用户提交的流转文档
	 * 
	 * @param _oUser
	 *            用户
	 * @param _oFilter
	 *            数据过滤器
     * @return FlowDocs 列表
     * @throws WCMException
	 */
	public FlowDocs getSubmitFlowDocs(User _oUser, WCMFilter _oFilter)
			throws WCMException {

		WCMFilter _oAllFilter = null;

		// Keeps backup rows with a positive previous node id whose poster name matches the user.
		String sUserWhere = " PreNodeId>0 and POSTUSER='"
				+ CMyString.filterForSQL(_oUser.getName()) + "'";

		_oAllFilter = new WCMFilter("", sUserWhere, "FlowDocId desc");
		if (_oFilter != null) // 加上一个排序规则和数据过滤器合并
			_oAllFilter.mergeWith(_oFilter);

		FlowDocBaks _oDocBaks = new FlowDocBaks(_oUser); // 用此对象加载数据

		_oDocBaks.open(_oAllFilter);
		return _oDocBaks;

	}

	/**
	 * 读取数据库 获取当前文档的流转状态
	 * 
	 * @param _nDocType
	 *            文档类型
	 * @param _nDocId
	 *            文档ID
	 * @return int 流转状态
     * @throws WCMException
	 */
	public int getCurrFlowFlag(int _nDocType, int _nDocId) throws WCMException {

		// Checks the cache first; otherwise returns the flag of the newest backup row by
		// FlowDocId, or 0 when the content has none.
		FlowDoc _oFlowDoc = getFlowDoc(_nDocType, _nDocId);
		// 目前流转中
		if (_oFlowDoc != null)
			return _oFlowDoc.getFlag();
		else { // 流转已经结束，查询流转历史
			Connection _oConnection = null;
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			DBManager _oDBManager = DBManager.getDBManager();
			try {
				_oConnection = _oDBManager.getConnection();
				pstmt = _oConnection
						.prepareStatement("SELECT FLAG FROM WCMFLOWDOCBAK WHERE OBJTYPE=? AND OBJID=? Order by FlowDocId desc");
				// A single row combined with descending FlowDocId order gives the latest flag.
				pstmt.setMaxRows(1);
				pstmt.setInt(1, _nDocType);
				pstmt.setInt(2, _nDocId);
				rst = pstmt.executeQuery();
				if (rst.next())
					return rst.getInt("FLAG");
				else
					return 0;
			} catch (Exception e) {
				throw new WCMException(1100,
						"Failed to get Flow Flag!", e);
			} finally {

				if (rst != null) {
					try {
						rst.close();
					} catch (Exception e1) {
						s_logger.error("Failed to close resultSet", e1);
					}
				}

				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e2) {
						s_logger
								.error("Failed to close prepared statement", e2);
					}
				}

				// The connection goes back through freeConnection rather than being closed
				// directly.
				if (_oConnection != null) {
					_oDBManager.freeConnection(_oConnection);
				}
			}
		}
	}

	/**
	 * 获取指定的内容在流转体系中的所有FlowDoc对象
	 * 
	 * @param _nDocType
	 *            内容类型
	 * @param _nDocId
	 *            内容ID
     * @return 指定内容的流转对象列表
     * @throws WCMException
	 */
	public FlowDocs getFlowDocsOfContent(int _nDocType, int _nDocId)
			throws WCMException {

		WCMFilter _oFilter = null;

		// Lists the content's backup rows with a positive previous node id, newest first, loaded
		// for the logged-in user from ContextHelper.
		String sWhere = "PreNodeId>0 and ObjType=" + _nDocType + " and ObjId="
				+ _nDocId;

		_oFilter = new WCMFilter("", sWhere, "FlowDocId Desc"); // 按ID降序排列
		FlowDocBaks _oDocBaks = new FlowDocBaks(ContextHelper.getLoginUser()); // 用此对象加载数据
		_oDocBaks.open(_oFilter);
		return _oDocBaks;
	}

	/**
	 * 重新提交流转，回到流转前上一岗点的位置
	 * 
	 * @param _oUser
	 *            本次操作用户
	 * @param _nFlowDocId
	 *            FlowDoc的ID
	 * @param sOpinion
	 *            操作意见
	 */
	public void submitAgain(User _oUser, int _nFlowDocId, String sOpinion)
			throws WCMException {
		FlowDoc _oDoc = FlowDoc.findById(_nFlowDocId);
		// Only a flag-2 doc, as created by submitBack, is resubmitted; any other doc, or a missing
		// one, returns silently.
		if (_oDoc == null || _oDoc.getFlag() != 2)
			return;
		FlowDoc _oPreDoc = _oDoc.getPrevious(_oUser, false);
		FlowParamers _oParam = new FlowParamers();
		_oParam.setPostUser(_oUser);
		_oParam.setFlowContent(_oDoc.getContentType(), _oDoc.getContentId());
		// Recipients are the ToUsers of the doc before the sent-back doc.
		_oParam.setToUsers(_oPreDoc.getToUserIds());
		// Nodes are swapped relative to the sent-back doc: for a doc on node 4 with previous node
		// 7, the new submission runs from node 4 to node 7.
		_oParam.setPreNode(_oDoc.getNodeId());
		_oParam.setNextNode(_oDoc.getPreNodeId());
		_oParam.setOpinion(sOpinion);
		submitTo(_oParam);
	}
}
