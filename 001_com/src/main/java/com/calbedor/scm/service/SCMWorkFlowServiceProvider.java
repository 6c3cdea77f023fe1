/*
 * Serves SCM workflow configuration and audit-list queries as service methods that read their
 * parameters from a MethodContext. The configuration methods read and write the system config keys
 * WORKFLOWS_FOR_SCM (a comma-separated list of flow IDs) and DEFAULT_WORKFLOW_FOR_SCM, plus a
 * per-group WORKFLOW value on SCMGroup. In that value a negative number means no audit flow, zero
 * means use the default and a positive number names a flow. The audit-list methods get flow
 * contents in one of two ways: from the WCMFlowDoc table for a given user, or from the flow server
 * for the login user. setValue then pages that array and builds one SCMCheckedMicroContent per
 * usable entry from its flow records, accounts and group. Each method fetches the login user from
 * ContextHelper at call time, and the class holds no state beyond its logger.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.QueryFlowDocContext;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.Flows;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.scm.domain.ISCMAccountMgr;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.process.FlowContentSCMMicroContentImpl;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.SCMCheckedMicroContent;
import com.calbedor.scm.sdk.model.SCMCheckedMicroContents;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import t4j.TBlogException;

import weibo4j.model.WeiboException;

public class SCMWorkFlowServiceProvider implements ISelfDefinedServiceProvider {
	private static Logger logger = Logger.getLogger(SCMWorkFlowServiceProvider.class);

	/**
	 * 查询当前系统配置的SCM工作流
	 * 
	 * @param _oContext
	 * @return
	 * @throws WCMException
	 * @throws Exception
	 */
	public Flows queryWorkFlowList(MethodContext _oContext) throws Exception {
		// 由SCM用户判断是否具有查询SCM审核信息的权限
		if (!SCMAuthServer.isGroupAdminOfSCM(getCurrUser())) {
			// Only users that SCMAuthServer accepts as SCM group admins may read the list; anyone
			// else gets a WCMException, not an empty result.
			throw new WCMException("\u5f53\u524d\u7528\u6237\u4e0d\u662fSCM\u7528\u6237\uff0c\u4e0d\u80fd\u67e5\u770bSCM\u5de5\u4f5c\u6d41\u914d\u7f6e\uff01");
		}
		// 获取当前SCM配置的工作流，存储格式为9,5,6
		String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", "");
		// An unset or empty config value returns null rather than throwing, so callers must read
		// null as "no SCM workflows configured".
		if (CMyString.isEmpty(sWorkFlowIds)) {
			logger.debug("\u672a\u627e\u5230SCM\u914d\u7f6e\u7684\u5de5\u4f5c\u6d41\uff01");
			return null;
		}
		// 切分读取的字符串
		String[] pWorkFlowIds = sWorkFlowIds.split(",");
		int nCurrWorkFlowId = -1;
		for (int i = 0; i < pWorkFlowIds.length; i++) {
			// 读取工作流对象
			nCurrWorkFlowId = -1;
			try {
				nCurrWorkFlowId = Integer.parseInt(pWorkFlowIds[i]);
			} catch (Exception e) {
				// 初始化参数时发现了异常字符串
				String sMsg = "\u5f53\u524d\u914d\u7f6e\u7684SCM\u5de5\u4f5c\u6d41ID\u51fa\u73b0\u5f02\u5e38\uff1a\u5de5\u4f5c\u6d41ID[" + pWorkFlowIds[i] + "]";
				logger.error(sMsg, e);
				throw new WCMException(sMsg, e);
			}
			// 未查找到对应的工作流信息
			if (nCurrWorkFlowId == -1) {
				String sMsg = "\u5f53\u524d\u914d\u7f6e\u7684SCM\u5de5\u4f5c\u6d41ID\u51fa\u73b0\u5f02\u5e38\uff1a\u5de5\u4f5c\u6d41ID[" + pWorkFlowIds[i] + "]";
				logger.error(sMsg);
				throw new WCMException(sMsg);
			}
		}
		// The raw config string is passed on, not the parsed ints; the loop above only guarantees
		// that the string is well formed.
		Flows oResult = Flows.findByIds(getCurrUser(), sWorkFlowIds);
		// Unlike the empty-config case above, a well-formed list that matches no flows is an
		// error.
		if (oResult == null || oResult.size() == 0) {
			throw new WCMException("\u672a\u67e5\u627e\u5230ID\u5e8f\u5217\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41\uff01WORKFLOWS_FOR_SCM: [" + sWorkFlowIds + "]!");
		}
		return oResult;
	}

	/**
	 * 查询默认工作流，每次返回当前设置的（最新）的默认工作流ID
	 * 
	 * @param _oContext
	 * @return
	 * @throws WCMException
	 * @throws Exception
	 */
	public Flow queryDefaultWorkFlow(MethodContext _oContext) throws Exception {
		if (!SCMAuthServer.isGroupAdminOfSCM(getCurrUser())) {
			throw new WCMException("\u5f53\u524d\u7528\u6237\u4e0d\u662fSCM\u7528\u6237\uff0c\u4e0d\u80fd\u67e5\u770bSCM\u5de5\u4f5c\u6d41\u914d\u7f6e\uff01");
		}
		String sDefaultWorkFlowId = ConfigServer.getServer().getSysConfigValue("DEFAULT_WORKFLOW_FOR_SCM", "");
		// Returns null when no default is set; queryWorkFlowForGroup passes this null straight
		// through.
		if (CMyString.isEmpty(sDefaultWorkFlowId)) {
			logger.debug("\u672a\u627e\u5230SCM\u914d\u7f6e\u7684\u9ed8\u8ba4\u5de5\u4f5c\u6d41\uff01");
			return null;
		}
		int nDefaultWorkFlowId = -1;
		try {
			// Integer.valueOf is unboxed into the int; non-numeric text throws
			// NumberFormatException, which is rewrapped with the raw value.
			nDefaultWorkFlowId = Integer.valueOf(sDefaultWorkFlowId);
		} catch (Exception e) {
			String sMsg = "\u5f53\u524d\u914d\u7f6e\u7684SCM\u9ed8\u8ba4\u5de5\u4f5c\u6d41ID\u51fa\u73b0\u5f02\u5e38\uff1a\u9ed8\u8ba4\u5de5\u4f5c\u6d41ID[" + sDefaultWorkFlowId + "]";
			logger.error(sMsg, e);
			throw new WCMException(sMsg, e);
		}
		// "-1" parses without error, so it is rejected here, the same way queryWorkFlowList
		// rejects it.
		if (nDefaultWorkFlowId == -1) {
			String sMsg = "\u5f53\u524d\u914d\u7f6e\u7684SCM\u9ed8\u8ba4\u5de5\u4f5c\u6d41ID\u51fa\u73b0\u5f02\u5e38\uff1a\u9ed8\u8ba4\u5de5\u4f5c\u6d41ID[" + sDefaultWorkFlowId + "]";
			logger.error(sMsg);
			throw new WCMException(sMsg);
		}
		// A configured ID that has no stored flow raises an error instead of returning null.
		Flow oResult = Flow.findById(nDefaultWorkFlowId);
		if (oResult == null) {
			throw new WCMException("\u672a\u67e5\u627e\u5230ID\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41\uff01[" + sDefaultWorkFlowId + "]!");
		}
		return oResult;
	}

	/**
	 * 在SCM信息配置-工作流配置处设置SCM默认工作流
	 * 
	 * @param _oMethodContext
	 * @throws WCMException
	 * @throws Exception
	 */
	public void setDefaultWorkFlow(MethodContext _oMethodContext) throws Exception {
		// 获取返回的SCM默认工作流的ID参数
		int nWorkFlowId = _oMethodContext.getValue("WorkFlowId", 0);
		// Both IDs default to 0 when missing; group 0 is then looked up and rejected below if it
		// does not exist.
		int nSCMGroupId = _oMethodContext.getValue("SCMGroupId", 0);
		// 是否有权限（SCMGroupAdmin）
		SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);
		if (oSCMGroup == null) {
			throw new WCMException("\u60a8\u8bbe\u7f6e\u5de5\u4f5c\u6d41\u7684\u5206\u7ec4\u4e0d\u5b58\u5728\uff01");
		}
		// The caller needs both right code 9 on this group and SCM admin status; failing either
		// one throws.
		if (!SCMAuthServer.hasRight(getCurrUser(), oSCMGroup, 9) || !SCMAuthServer.isAdminOfSCM(getCurrUser())) {
			throw new WCMException("\u5f53\u524d\u7528\u6237\u4e0d\u662fSCM\u5206\u7ec4\u7ba1\u7406\u4eba\u5458\uff0c\u4e0d\u80fd\u4fee\u6539SCM\u5de5\u4f5c\u6d41\u914d\u7f6e\uff01");
		}
		// A WorkFlowId of 0 or a missing one stores an empty string, which queryDefaultWorkFlow
		// then treats as "no default" and answers with null. For example, WorkFlowId=7 stores "7".
		String sWorkFlowId = nWorkFlowId == 0 ? "" : String.valueOf(nWorkFlowId);
		// 进行默认工作流设置
		ConfigServer.getServer().updateConfigValue("DEFAULT_WORKFLOW_FOR_SCM", sWorkFlowId);
	}

	/**
	 * 获取为SCM分组单独定义的工作流，只返回一个WorkFlowId，如果等于0则表示未定制
	 * 
	 * @param _oContext
	 * @return
	 * @throws WCMException
	 * @throws Exception
	 */
	public Flow queryWorkFlowForGroup(MethodContext _oContext) throws Exception {
		if (!SCMAuthServer.isGroupAdminOfSCM(getCurrUser())) {
			throw new WCMException("\u5f53\u524d\u7528\u6237\u4e0d\u662fSCM\u7528\u6237\uff0c\u4e0d\u80fd\u67e5\u770bSCM\u5de5\u4f5c\u6d41\u914d\u7f6e\uff01");
		}
		// 获取分组ID
		int nGroupId = _oContext.getValue("GroupID", 0);
		SCMGroup oGroup = SCMGroup.findById(nGroupId);
		if (oGroup == null) {
			throw new WCMException("\u672a\u627e\u5230\u5206\u7ec4ID\u5bf9\u5e94\u7684\u5206\u7ec4\u4fe1\u606f\uff1a[" + nGroupId + "]\uff01");
		}
		// The group's WORKFLOW value selects the case: below 0 no audit flow, 0 the system
		// default, above 0 a specific flow.
		int nWorkFlowId = oGroup.getWorkFlow();
		Flow oResult = null;
		// 为分组单独定义的工作流ID为负数则表示不走审核工作流
		if (nWorkFlowId < 0) {
			logger.debug("\u8be5\u5206\u7ec4" + nGroupId + "\uff1a\u8bbe\u7f6e\u4e0d\u8d70\u5ba1\u6838\u5de5\u4f5c\u6d41\uff01");
			return null;
		}
		// 等于0表示采用默认的工作流
		if (nWorkFlowId == 0) {
			logger.debug("\u5206\u7ec4\u672a\u5b9a\u5236\u5de5\u4f5c\u6d41\uff1a" + nGroupId + ", \u73b0\u8fd4\u56de\u9ed8\u8ba4\u5de5\u4f5c\u6d41\uff01");
			// queryDefaultWorkFlow repeats the admin check. It may return null, and in that case
			// the membership check below is skipped and this method returns null.
			oResult = queryDefaultWorkFlow(_oContext);
		}
		// 查询定制的工作流是否有效
		else {
			// A custom flow ID that no longer has a stored flow throws instead of falling back to
			// the default.
			oResult = Flow.findById(nWorkFlowId);
			if (oResult == null) {
				throw new WCMException("\u83b7\u53d6\u5206\u7ec4\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41\u5ba1\u6838\u4fe1\u606f\u4e3a\u7a7a\uff01\u5206\u7ec4ID:[" + nGroupId + "]\uff0c\u5206\u7ec4\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41ID\uff1a[" + nWorkFlowId
						+ "]");
			}
		}
		// 判断当前的工作流是否属于当前SCM应用
		if (oResult != null) {
			// 返回的工作流必须属于SCM配置定义的workFlowId
			String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", "");
			// The flow is returned only if its ID is also listed in WORKFLOWS_FOR_SCM. Bad tokens
			// here are logged and skipped, whereas queryWorkFlowList throws on them. For example,
			// group flow 5 with config "9,5,6" returns the flow, and with "9,6" returns null. An
			// empty config splits to [""], which fails to parse and leads to null.
			String[] pWorkFlowId = sWorkFlowIds.split(",");
			for (int i = 0; i < pWorkFlowId.length; i++) {
				int nCurrWorkFlowId = -1;
				try {
					nCurrWorkFlowId = Integer.parseInt(pWorkFlowId[i]);
				} catch (Exception e) {
					logger.error("\u7528\u6237\u914d\u7f6e\u7684SCM\u5de5\u4f5c\u6d41ID\u5e8f\u5217\u5b58\u5728\u9519\u8bef\uff01\u9519\u8bef\u5de5\u4f5c\u6d41ID\uff1a[" + pWorkFlowId[i] + "]");
					continue;
				}
				if (nCurrWorkFlowId == -1) {
					logger.error("\u7528\u6237\u914d\u7f6e\u7684SCM\u5de5\u4f5c\u6d41ID\u5e8f\u5217\u5b58\u5728\u9519\u8bef\uff01\u9519\u8bef\u5de5\u4f5c\u6d41ID\uff1a[" + pWorkFlowId[i] + "]");
					continue;
				} else {
					// Each listed ID is loaded from storage before the comparison, so a listed ID
					// whose flow is gone is logged and skipped.
					Flow oCurrFlow = Flow.findById(nCurrWorkFlowId);
					if (oCurrFlow == null) {
						logger.error("\u7528\u6237\u914d\u7f6e\u7684SCM\u5de5\u4f5c\u6d41ID\u5e8f\u5217\u5b58\u5728\u9519\u8bef\uff01\u9519\u8bef\u5de5\u4f5c\u6d41ID\uff1a[" + pWorkFlowId[i] + "]");
						continue;
					} else {
						if ((oResult.getId()) == (oCurrFlow.getId())) {
							return oResult;
						}
					}
				}
			}
		}
		// Reached when no flow applies, when there is no default, or when the flow is not in the
		// SCM list.
		return null;
	}

	/**
	 * 为分组单独指定对应的工作流，由当前app提供的工作流列表中单独选择并设置
	 * 
	 * @param _oMethodContext
	 * @throws WCMException
	 * @throws Exception
	 */
	public void setWorkFlowForGroup(MethodContext _oMethodContext) throws Exception {
		// 获取分组ID参数
		int nGroupID = _oMethodContext.getValue("SCMGroupId", 0);
		// 是否有对应分组的权限?
		SCMGroup oSCMGroup = SCMGroup.findById(nGroupID);
		if (oSCMGroup == null) {
			throw new WCMException("\u60a8\u8bbe\u7f6e\u5de5\u4f5c\u6d41\u7684\u5206\u7ec4\u4e0d\u5b58\u5728\uff01ID=\u3010" + nGroupID + "\u3011");
		}
		// Only right code 9 on the group is checked here; setDefaultWorkFlow also requires SCM
		// admin status.
		if (!SCMAuthServer.hasRight(getCurrUser(), oSCMGroup, 9)) {
			throw new WCMException("\u5f53\u524d\u7528\u6237\u4e0d\u662fSCM\u5206\u7ec4\u7ba1\u7406\u4eba\u5458\uff0c\u4e0d\u80fd\u4fee\u6539SCM\u5de5\u4f5c\u6d41\u914d\u7f6e\uff01");
		}
		// 获取对应的工作流ID参数
		int nWorkFlowId = _oMethodContext.getValue("WorkFlowId", 0);
		// This instance is the one that is locked, changed, saved and unlocked below.
		SCMGroup oGroup = SCMGroup.findById(nGroupID);
		if (oGroup == null) {
			throw new WCMException("\u67e5\u627e\u5230\u7684\u5206\u7ec4\u4fe1\u606f\u4e3a\u7a7a\uff01[" + nGroupID + "]");
		}
		Flow oCurrFlow = null;
		// 判断工作流是否有效
		if (nWorkFlowId > 0) {
			oCurrFlow = Flow.findById(nWorkFlowId);
			if (oCurrFlow == null) {
				throw new WCMException("\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5ba1\u6838\u5de5\u4f5c\u6d41\uff01\u5206\u7ec4ID[" + nGroupID + "]&\u5de5\u4f5c\u6d41ID[" + nWorkFlowId + "]");
			}
		}
		// 保存当前设置到数据库中
		User oCurrUser = getCurrUser();
		// 设置编辑权限
		if (oGroup.canEdit(oCurrUser)) {
			oGroup.validCanEditAndLock(oCurrUser);
		}
		// 设置工作流
		try {
			oGroup.setWorkFlow(nWorkFlowId); // -1表示不走审核工作流
			oGroup.save();
		} catch (WCMException _oException) {
			logger.error(_oException.getMessage());
			throw _oException;
		} finally {
			// unlock is in finally, so it runs both after a successful save and after a rethrown
			// WCMException.
			oGroup.unlock();
		}
	}

	/**
	 * 获取定制的工作流分组（为分组单独定制的工作流，非默认工作流）
	 * 
	 * @param _oContext
	 * @return
	 * @throws WCMException
	 * @throws Exception
	 */
	public SCMGroups queryCustomizedGroups(MethodContext _oContext) throws Exception {
		if (!SCMAuthServer.isGroupAdminOfSCM(getCurrUser())) {
			throw new WCMException("\u5f53\u524d\u7528\u6237\u4e0d\u662fSCM\u7528\u6237\uff0c\u4e0d\u80fd\u67e5\u770bSCM\u5de5\u4f5c\u6d41\u914d\u7f6e\uff01");
		}
		// "Customized" means WORKFLOW is not 0, so groups set to a negative value (no audit) are
		// listed together with groups that have a specific flow.
		WCMFilter oFilter = new WCMFilter("", "WORKFLOW != ?", "");
		oFilter.addSearchValues(0);
		SCMGroups oResults = SCMGroups.openWCMObjs(getCurrUser(), oFilter);
		return oResults;
	}

	/**
	 * 获取未定制工作流的SCM分组列表
	 * 
	 * @param _oContext
	 * @return
	 * @throws WCMException
	 * @throws Exception
	 */
	public SCMGroups queryUnCustomizedGroups(MethodContext _oContext) throws Exception {
		if (!SCMAuthServer.isGroupAdminOfSCM(getCurrUser())) {
			throw new WCMException("\u5f53\u524d\u7528\u6237\u4e0d\u662fSCM\u7528\u6237\uff0c\u4e0d\u80fd\u67e5\u770bSCM\u5de5\u4f5c\u6d41\u914d\u7f6e\uff01");
		}
		// Matches only WORKFLOW = 0, which are the groups that use the default flow; together with
		// queryCustomizedGroups this splits groups on that column.
		WCMFilter oFilter = new WCMFilter("", "WORKFLOW = ?", "");
		oFilter.addSearchValues(0);
		SCMGroups oResults = SCMGroups.openWCMObjs(getCurrUser(), oFilter);
		return oResults;
	}

	/**
	 * 检测当前用户是否具有审核权限
	 * 
	 * @param _oContext
	 * @return
	 * @throws WCMException
	 */
	public boolean isAuditorOfSCM(MethodContext _oContext) throws WCMException {
		// 当前系统是否申请了SCM选件注册码
		if (!SCMAuthServer.isStartSCM()) {
			// When isStartSCM reports false, this returns false without looking at the user.
			logger.debug("\u65e0\u6cd5\u8bbf\u95ee\uff01\u672a\u7533\u8bf7SCM\u9009\u4ef6\u6ce8\u518c\u7801\uff01");
			return false;
		}

		User oCurrUser = ContextHelper.getLoginUser();
		return SCMAuthServer.isAuditorOfSCM(oCurrUser);
	}

	/**
	 * 获取当前登录用户
	 * 
	 * @return
	 */
	private User getCurrUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Returns an array whose length equals the total number of matching rows. Only the current
	 * page's positions, taken from the context's page size and index, hold flow contents; every
	 * other position is null. This lets callers keep the overall position while reading only one
	 * page's objects.
	 */
	public IFlowContent[] queryFlowContentsDoneByUser(MethodContext _oContext) throws WCMException {
		// 获取需要查询的用户ID
		int nUserId = _oContext.getValue("UserId", 0);
		// 用户ID非法
		if (nUserId == 0) {
			// A missing UserId reads as 0 and is rejected before any lookup.
			throw new WCMException("\u8bf7\u8f93\u5165\u5408\u6cd5\u7528\u6237ID\uff01");
		} else {
			User oUser = User.findById(nUserId);
			if (oUser == null) {
				throw new WCMException("\u60a8\u8bf7\u6c42\u7684\u7528\u6237[" + nUserId + "]\u4e0d\u5b58\u5728\uff01");
			}
			User oLoginUser = getCurrUser();
			// A login user may read their own records; reading another user's records requires SCM
			// admin status, and a null login user is always refused.
			if (oLoginUser == null || (oLoginUser.getId() != nUserId && !SCMAuthServer.isAdminOfSCM(oLoginUser))) {
				throw new WCMException("\u65e0\u6743\u67e5\u770b\u8be5\u7528\u6237\u7684\u5ba1\u6838\u8bb0\u5f55\uff01");
			}
			// 查询该用户审核的微博
			String sWhere = "PostUser=? and flag <> 0 and ParentId=0 and isObjDeleted <> 1 and ObjType = 1844552626";
			// Selects distinct (OBJID, FLOWDOCID) pairs posted under the user's name, not their
			// ID, newest flow document first. Because both columns are in the distinct, one
			// content with several flow documents yields several rows. The object type constant
			// here must match the one passed to makeFlowContent below.
			WCMFilter oFilter = new WCMFilter("WCMFlowDoc", sWhere, "FLOWDOCID DESC", "distinct OBJID,FLOWDOCID");
			oFilter.addSearchValues(oUser.getName());

			Connection oConn = null;
			PreparedStatement oPreStmt = null;
			ResultSet rsData = null;
			IFlowContent[] pContents = null;
			ArrayList<IFlowContent> oResult = new ArrayList<IFlowContent>();
			DBManager currDBManager = DBManager.getDBManager();
			if (currDBManager == null) {
				throw new WCMException(10, I18NMessage.get(BaseObjs.class, "BaseObjs.label30",
						"DBManaer\u914d\u7f6e\u4e0d\u6b63\u786e\uff01"));
			}
			if (!currDBManager.isStarted()) {
				throw new WCMException(10, I18NMessage.get(BaseObjs.class, "BaseObjs.label31",
						"DBManaer\u6ca1\u6709\u542f\u52a8\uff01"));
			}
			// 刷新集合数据
			try {
				// 获取符合条件的记录的个数
				int nCount = currDBManager.sqlExecuteCountQuery(oFilter);
				// 获取连接
				oConn = currDBManager.getConnection();
				// 获取预处理语句
				oPreStmt = oConn.prepareStatement(oFilter.toSQL());
				List listSearchValues = oFilter.getSearchValues();
				// 设置SQL绑定的值
				DBManager.setParameters(oPreStmt, listSearchValues);
				// 执行预处理语句
				rsData = oPreStmt.executeQuery();
				// 计算需要定位的开始索引和结束索引
				int nPageSize = _oContext.getPageSize();
				int nPageIndex = _oContext.getPageIndex();
				// For page size 10, index 3 and count 25: start is 20 and end is min(30, 25) = 25.
				// For index 1: start is 0 and end is 10.
				int nStartIndex = (nPageIndex - 1) * nPageSize;
				int nEndIndex = (nStartIndex + nPageSize) >= nCount ? nCount : (nStartIndex + nPageSize);
				// 定位数据
				int nIndex = 0;
				while (rsData.next() == true) {

					// Rows before the page get a null placeholder, so each content keeps its
					// absolute position in the list.
					if (nIndex < nStartIndex) {// 仅循环，不获取
						oResult.add(null);
						nIndex++;
						continue;
					} else if (nIndex >= nEndIndex) {// 超出结束索引，退出
						// Reading stops at the page end; the rows after it are represented by the
						// padding loop below, not read.
						break; // 中断查询更多数据，提高效率
					} else {
						nIndex++;
						int scmmcid = rsData.getInt("OBJID");
						oResult.add(FlowContentFactory.makeFlowContent(1844552626, scmmcid));
					}

				} // while
					// 关闭结果集
				rsData.close();

				// 用空位补齐剩余数据
				for (int i = nIndex; i < nCount; i++) {
					oResult.add(null);
				}

			} catch (SQLException ex) {
				// SQL failures are wrapped with code 40 and the filter's text. Any other failure,
				// including one from makeFlowContent, is wrapped with code 0.
				throw new WCMException(40, I18NMessage.get(BaseObjs.class, "BaseObjs.label11",
						"\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u53d1\u751f\u6570\u636e\u5e93\u5f02\u5e38\uff08") + this.getClass().getName() + ".refresh)\uff1a\n" + oFilter, ex);
			} catch (Exception ex) {
				throw new WCMException(0, I18NMessage.get(BaseObjs.class, "BaseObjs.label10",
						"\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u5931\u8d25\uff08") + this.getClass().getName() + ".refresh)", ex);
			} finally // 结束
			{
				// A failure to close the statement is only printed, so the connection is still
				// handed back to DBManager afterwards.
				try {
					if (oPreStmt != null) {
						// 关闭预处理语句
						oPreStmt.close();
					}
				} catch (Exception _oIgnore) {
					_oIgnore.printStackTrace();
				}

				if (oConn != null) {
					currDBManager.freeConnection(oConn);
				}
			}
			pContents = new IFlowContent[oResult.size()];
			oResult.toArray(pContents);
			return pContents;
		}
	}

	public SCMCheckedMicroContents queryCheckedMicrocontent(MethodContext _oContext) {
		// 获取当前登录用户
		User loginUser = ContextHelper.getLoginUser();
		if (loginUser == null) {
			logger.error("\u5f53\u524d\u767b\u5f55\u7528\u6237\u4e3a\u7a7a\uff01");
			return null;
		}
		// 获取页大小参数
		int nPageSize = _oContext.getValue("PageSize", 10);
		// 获取当前页索引
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		CPager pager = new CPager();
		pager.setPageSize(nPageSize);
		pager.setCurrentPageIndex(nPageIndex);
		SCMCheckedMicroContents tempCheckedMicros = new SCMCheckedMicroContents();
		try {
			IFlowContent[] oResult;
			// 设置返回给业务的用户ID参数
			_oContext.setValue("UserId", loginUser.getId());
			oResult = queryFlowContentsDoneByUser(_oContext);
			if (oResult == null) {
				return null;
			}
			int nSize = oResult.length;
			// 估算 FlowContent的总页码
			pager.setItemCount(nSize);
			// 需要返回的结果集
			ArrayList<IFlowContent> lstTempContents = new ArrayList<IFlowContent>();
			// 当前页已取到的个数
			int nCurrCount = 0;
			for (int i = pager.getFirstItemIndex() - 1; i < nSize; i++) {
				if (oResult[i] == null) {// 仅循环，不获取
					continue;
				}
				lstTempContents.add(oResult[i]);
				nCurrCount++;
				if (nCurrCount >= pager.getPageSize()) {
					break;
				}
			}
			IFlowContent[] pContents = new IFlowContent[lstTempContents.size()];
			int nIndex = 0;
			for (Iterator iter = lstTempContents.iterator(); iter.hasNext();) {

				pContents[nIndex++] = (IFlowContent) iter.next();
			}
			// The full padded array goes to setValue, which does its own paging with PageSize and
			// PageIndex.
			return setValue(oResult, _oContext);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and produces an empty result object instead of null.
			return tempCheckedMicros;
		}

	}

	public SCMCheckedMicroContents queryCheckingMicrocontent(MethodContext _oContext) {
		// 获取当前登录用户
		User loginUser = ContextHelper.getLoginUser();
		if (loginUser == null) {
			logger.error("\u5f53\u524d\u767b\u5f55\u7528\u6237\u4e3a\u7a7a\uff01");
			return null;
		}
		// 获取页大小参数
		int nPageSize = _oContext.getValue("PageSize", 10);
		// 获取当前页索引
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		// 保存工作流审核中的微博结果集
		IFlowContent[] oResult = null;
		try {
			CPager pager = new CPager();
			pager.setPageSize(nPageSize);
			pager.setCurrentPageIndex(nPageIndex);
			QueryFlowDocContext queryFlowDocContext = new QueryFlowDocContext();
			queryFlowDocContext.setCurrUser(loginUser);
			queryFlowDocContext.setPager(pager);
			// The content type limits the flow server's lookup to the same object type that
			// queryFlowContentsDoneByUser uses.
			queryFlowDocContext.setContentType(1844552626);
			// 返回当前用户正在审核的微博流程（com.calbedor.cms.process.IFlowContent）
			IFlowServer m_oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
			oResult = m_oFlowServer.getFlowContentsOfUser(queryFlowDocContext);
		} catch (Exception e) {
			// A failure is only printed, so oResult stays null and the method returns null below.
			e.printStackTrace();
		}
		if (oResult == null) {
			return null;
		}
		return setValue(oResult, _oContext);
	}

	/**
	 * Pages oResult using the context's PageSize and PageIndex and turns each
	 * FlowContentSCMMicroContentImpl entry into an SCMCheckedMicroContent. Entries are skipped if
	 * they are null, of another type, have no substance, or belong to a missing group. An
	 * exception inside the loop is printed, and the items built before it are returned.
	 */
	private SCMCheckedMicroContents setValue(IFlowContent[] oResult, MethodContext _oContext) {
		// 获取当前登录用户
		User loginUser = ContextHelper.getLoginUser();
		// 保存返回给界面的微博实体
		SCMCheckedMicroContents tempCheckedMicros = new SCMCheckedMicroContents();
		// 获取工作流审核微博集合对象
		int nTotalNum = oResult.length;
		// 获取页大小参数
		int nPageSize = _oContext.getValue("PageSize", 10);
		// 获取当前页索引
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		CPager pager = new CPager();
		pager.setItemCount(nTotalNum);
		pager.setPageSize(nPageSize);
		pager.setCurrentPageIndex(nPageIndex);
		// 计算总页码
		int nPageCount = (nTotalNum % nPageSize == 0) ? nTotalNum / nPageSize : (nTotalNum / nPageSize + 1);

		int nStart = (nPageIndex - 1) * nPageSize;
		// With 25 items and page size 10: page 2 covers 10 to 20 and page 3 covers 20 to 25. A
		// page past the end, such as page 4, gives an end of 40, and the i >= nTotalNum check
		// skips every index.
		int nEnd = (nTotalNum == 0 ? 0 : (nPageCount == nPageIndex) ? nTotalNum : (nPageIndex * nPageSize));
		try {

			for (int i = nStart; i < nEnd; i++) {
				if (i >= nTotalNum || (oResult[i] == null)
						|| !(oResult[i] instanceof FlowContentSCMMicroContentImpl)) {
					continue;
				}
				// 执行到这里肯定就是有效的微博信息！
				// 保存当前处理后的信息对象
				SCMCheckedMicroContent tempMicro = new SCMCheckedMicroContent();
				FlowContentSCMMicroContentImpl oCurrFlowContent = null;
				FlowDoc oProcessAction = null;

				oCurrFlowContent = (FlowContentSCMMicroContentImpl) oResult[i];
				// getSubstance must return an SCMMicroContent for this cast to succeed; a null
				// result skips the entry.
				SCMMicroContent oCurrSCMMicroContent = (SCMMicroContent) oCurrFlowContent.getSubstance();
				if (oCurrSCMMicroContent == null) {
					continue;
				}
				int nGroupId = oCurrSCMMicroContent.getGroupId();
				// 根据分组ID查找分组信息
				SCMGroup oCurrGroup = SCMGroup.findById(nGroupId);
				if (oCurrGroup == null) {
					// 微博发布的分组不存在
					logger.error("\u5fae\u535a\u5f85\u53d1\u5e03\u7684\u5206\u7ec4\u4e0d\u5b58\u5728\uff01[\u5206\u7ec4ID=" + nGroupId + "]");
					continue;
				}
				// 获取当前微博内容的ID
				int nCurrContentId = oCurrSCMMicroContent.getId();
				// 获取当前微博的审核时间
				String sPassedTime = CMyDateTime.getStr(oCurrSCMMicroContent.getReviewTime(), "yyyy-MM-dd HH:mm:ss");
				// 获取工作流的审核记录
				IFlowServer oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
				// Passing null as the second argument fetches this content's flow records, which
				// are stored on the item as its audit message.
				FlowDocs oFlowDocsResult = oFlowServer.getFlowDocs(oCurrFlowContent, null);
				tempMicro.setAuditMessage(oFlowDocsResult);
				// 获取待发布的账户集合
				String[] pAccountIds = oCurrSCMMicroContent.getPublishAccountIds().split(",");
				// 根据微博内容ID获取当前的微博内容信息
				SCMMicroContent oSCMMicroContent = SCMMicroContent.findById(nCurrContentId);
				if (oSCMMicroContent == null) {
					throw new WCMException("\u5fae\u535a\u4e0d\u5b58\u5728\uff01[ID=" + nCurrContentId + "]");
				}
				ISCMMicroContentMgr m_oSCMMicroContentMgr = (ISCMMicroContentMgr) DreamFactory
						.createObjectById("ISCMMicroContentMgr");
				// The posted accounts are used below to split the active publish accounts into
				// published and pending.
				Accounts oPostedAccounts = m_oSCMMicroContentMgr.findPostedAccounts(oSCMMicroContent);
				if (oPostedAccounts == null) {
					throw new WCMException("\u83b7\u53d6\u5fae\u535a\u53d1\u5e03\u5230\u7684\u8d26\u53f7\u5931\u8d25\uff0c\u5fae\u535aid=[" + nCurrContentId + "]");
				}
				// 以下代码，只是为了获取这篇微博审核流程中的处理动作的集合（用来返回给待审核文档列表显示使用）
				// 获取审核流程信息
				int nSize = oFlowDocsResult.size();
				// Keeps the first flow record in list order whose post user is the login user.
				for (int j = 0; j < nSize; j++) {
					FlowDoc oCurrFlowDoc = (FlowDoc) oFlowDocsResult.getAt(j);
					if (oCurrFlowDoc == null) {
						continue;
					}
					User oPostUser = oCurrFlowDoc.getPostUser();
					if ((oProcessAction == null) && (oPostUser.getId() == loginUser.getId())) {
						oProcessAction = oCurrFlowDoc;
					}
				}
				// 获取微博所在的分组，分组未单独指定工作流时审核状态标记为-10
				int nGropId = oCurrSCMMicroContent.getGroupId();
				SCMGroup oGroup = null;
				if (nGropId > 0) {
					oGroup = SCMGroup.findById(nGropId);
				}
				if (oGroup != null && oGroup.getWorkFlow() < 1) {
					tempMicro.setAuditStatus("-10");
				} else {
					tempMicro.setAuditStatus("" + oCurrSCMMicroContent.getStatusId());
				}
				tempMicro.setAuditStatus("" + oCurrSCMMicroContent.getStatusId());
				tempMicro.setAuditTime(sPassedTime);
				if (oCurrSCMMicroContent != null)
					tempMicro.setsMicrocontent(oCurrSCMMicroContent);
				// 是否存在被转发的微博
				tempMicro.setbHasReMC(oCurrSCMMicroContent.isRetweeted());
				// 微博未发布到的账户集合
				Accounts oPublishingAccounts = Accounts.createNewInstance(loginUser);
				// 微博已发布到的账户集合
				Accounts oPublishedAccounts = Accounts.createNewInstance(loginUser);

				// Only accounts with status above 0 are kept. An account goes to published if its
				// ID is among the posted accounts and to pending otherwise; missing or inactive
				// accounts end up in neither list.
				for (int index = 0; index < pAccountIds.length; index++) {
					Account oTempAccount = Account.findById(Integer.parseInt(pAccountIds[index]));
					if (oTempAccount == null) {
						continue;
					}
					if (oTempAccount.getStatus() > 0) {
						if (oPostedAccounts.indexOf(Integer.valueOf(pAccountIds[index])) < 0) {
							// 这些账户代表着当前微博尚未发布到的账户集合
							oPublishingAccounts.addElement(oTempAccount);
						} else {
							// 已发布到以下账号
							oPublishedAccounts.addElement(oTempAccount);
						}
					}
				}
				// 存储微博对应的分组信息
				tempMicro.setnPubGroupId(oCurrGroup.getId());
				tempMicro.setsParentPath(oCurrGroup.getParentPath());
				tempMicro.setsPubGroup(oCurrGroup.getGroupName());
				ISCMAccountMgr m_oSCMAccountMgr = (ISCMAccountMgr) DreamFactory.createObjectById("ISCMAccountMgr");
				// 获取分组下挂接的所有账号
				Accounts oAllAccountsInGroup = m_oSCMAccountMgr.findAccountsByGroup(oGroup);
				tempMicro.setAllAccountsInGroup(oAllAccountsInGroup);
				// 已发布到的账号集合
				tempMicro.setpPubAccounts(oPublishedAccounts);
				// 未发布到的账号集合
				tempMicro.setpWaitPubAccounts(oPublishingAccounts);
				// 微博创建时间
				tempMicro.setpSCMMCCrtime(oCurrSCMMicroContent.getCrTime().toString());
				// For a retweet, the publish accounts are loaded and each one on which the
				// content's creator lacks right 44 is removed. Walking backward means a removal
				// never shifts an index that has not been visited yet. Because setPlat runs for
				// each visited account, the final platform is that of the lowest-index non-null
				// account, even if that account is then removed.
				if (oCurrSCMMicroContent.isRetweeted()) {
					// 被转发的微博ID
					String sMicroContentId = oCurrSCMMicroContent.getRetweetedID();
					// 获取发布账号
					Accounts oPublishAccounts = Accounts.findByIds(loginUser, oCurrSCMMicroContent.getPublishAccountIds());
					int nPublishSize = oPublishAccounts.size();
					// 过滤掉没有“看”权限的账号 直接倒序删除
					for (int k = nPublishSize - 1; k >= 0; k--) {
						Account oAccount = (Account) oPublishAccounts.getAt(k);
						if (oAccount == null) {
							continue;
						}
						// 保存微博发布的平台
						tempMicro.setPlat(oAccount.getPlatform());
						boolean hasRight = false;
						try {
							// 判断微博创建者是否有看当前账号的权限
							hasRight = SCMAuthServer.hasRight(oCurrSCMMicroContent.getCrUser(), oAccount, 44);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 移除没有权限的账号
						if (!hasRight) {
							oPublishAccounts.remove(oAccount, false);
						}
					}
					if ((oPublishAccounts != null) && (oPublishAccounts.size() > 0)) {
						// The retweeted content is fetched through the first remaining account.
						Account oAccountPlatf = (Account) oPublishAccounts.getAt(0);
						if (oAccountPlatf == null) {
							throw new NullPointerException("\u83b7\u53d6\u5230\u7684Account\u4e3a\u7a7a\uff01");
						}
						try {
							MicroContent oMicroResult = m_oSCMMicroContentMgr.findById(oAccountPlatf, sMicroContentId);
							tempMicro.setReMicrocontent(oMicroResult);
						} catch (Exception e) {
							// A WeiboException with code 20101 or a TBlogException with message
							// code 40402 is swallowed and leaves ReMicrocontent unset. Other codes
							// of these two types are rethrown, while exceptions of any other type
							// are swallowed too.
							if (e instanceof WeiboException && ((WeiboException) e).getErrorCode() != 20101) {

								throw e;

							} else if (e instanceof TBlogException && ((TBlogException) e).getMessageCode() != 40402) {

								throw e;

							}
						}
					}
				}
				// An item is added only after every step above has succeeded for it.
				tempCheckedMicros.addMicroContent(tempMicro);
			}
		} catch (Exception e) {
			// One failure ends the loop for all later entries, and the items collected so far are
			// returned.
			e.printStackTrace();
		}
		return tempCheckedMicros;
	}
}
