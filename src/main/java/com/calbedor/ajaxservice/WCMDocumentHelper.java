/*
 * Computes a user's right value string for a document and loads documents by channel-document
 * record id. makeRightValue takes its starting rights from one of three sources: rights defined on
 * the document itself, the administrator value, or channel rights read through a per-request cache
 * in the MethodContext. It then grants the creator's owner bits and, when FLOW_RIGHT_PRI is on and
 * the document carries an active flow mark, clears the flow-related bits.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class WCMDocumentHelper {
	private static Logger logger = Logger.getLogger(WCMDocumentHelper.class);

	public static String makeRightValue(MethodContext cxt, User user,
			Channel pickedInChannel, Document doc) throws WCMException {
		// 考虑是否需要去除流程相关的权限
		String sFlowOperMark = doc.getPropertyAsString("FLOWOPERATIONMARK");
		// Flow bits are removed only when FLOW_RIGHT_PRI is "true" (default "false") and the flow
		// operation mark is non-empty and is neither RESERVED_FORCED_END nor the localized
		// end-of-flow text.
		boolean bRemoveFlowRight = "true".equalsIgnoreCase(ConfigServer
				.getServer().getSysConfigValue("FLOW_RIGHT_PRI", "false"))
				&& !CMyString.isEmpty(sFlowOperMark)
				&& !sFlowOperMark
						.equalsIgnoreCase("RESERVED_FORCED_END")
				&& !sFlowOperMark.equals(I18NMessage.get(WCMDocumentHelper.class,
						"WCMDocumentHelper.label1", "结束流转"));
		int[] arRemoveRightIndex = WCMRightTypes.getRemoveRightIndexs();

		// 如果文档上定义了权限，首先加载定义了的权限，再加或者删除权限
		if (DocumentAuthServer.isDefineRightOnDocument(doc)) {
			try {
				// A document-level definition takes precedence: neither channel rights nor the
				// administrator shortcut are consulted, and a load failure is wrapped as error
				// 1100.
				RightValue rv = new RightValue();
				// 605: 文档类型
				rv.load(user, Document.OBJ_TYPE, doc.getId(), true);
				if (user.getName().equalsIgnoreCase(doc.getCrUserName())) {
					// 文档创建者获得创建者应有的权限
					for (int i = 0, nLen = DocumentAuthServer.INDEXES_OWNER_HAS.length; i < nLen; i++)
						rv.setBit(DocumentAuthServer.INDEXES_OWNER_HAS[i], true);
				}
				if (bRemoveFlowRight) {
					for (int i = 0, nLen = arRemoveRightIndex.length; i < nLen; i++)
						rv.setBit(arRemoveRightIndex[i], false);
				}
				return rv.toString();
			} catch (WCMException wcme2) {
				throw new WCMException(1100,
						I18NMessage.get(WCMDocumentHelper.class,
								"WCMDocumentHelper.label2", "获取指定对象的权限值时失败"),
						wcme2);
			}
		}
		// 超级管理员则直接返回全部权限
		if (user.isAdministrator()) {
			// Administrators get the full value unchanged unless flow bits must go, in which case
			// a new RightValue built from the administrator bits is changed, not the value
			// getAdministratorRightValue returns.
			if (!bRemoveFlowRight) {
				return RightValue.getAdministratorValues();
			}
			RightValue adminRV = new RightValue(RightValue
					.getAdministratorRightValue().getValue());
			for (int i = 0, nLen = arRemoveRightIndex.length; i < nLen; i++)
				adminRV.setBit(arRemoveRightIndex[i], false);
			return adminRV.toString();
		}
		Channel channelInUse = pickedInChannel;
		// 若该栏目仅用于检索，则实际参考的应该是所属栏目
		if (channelInUse != null && channelInUse.isOnlySearch()) {
			channelInUse = doc.getChannel();
			if (channelInUse == null) {
				logger.error(doc
						+ I18NMessage.get(WCMDocumentHelper.class,
								"WCMDocumentHelper.label3", "所属栏目[ID=")
						+ doc.getChannelId()
						+ I18NMessage.get(WCMDocumentHelper.class,
								"WCMDocumentHelper.label4", "]不存在"));
				return "0";
			}
		}
		// 定义栏目缓存的key
		String sChnlCacheKey = doc.getChannelId() + "." + doc.getChannelId();
		// 获取用户对该文档的权限值
		RightValue docRV = new RightValue();
		// 当前使用的栏目不是文档所属栏目（引用的情况）
		if (channelInUse != null
				&& (channelInUse.getId() != doc.getChannelId())) {
			// 获取用户对当前使用栏目的权限值
			String sChnlAdminCK = doc.getChannelId() + "."
					+ channelInUse.getId();
			// For a document shown in another channel, rights start from the owning channel, and
			// each right index the site defines on the current channel takes its bit from the
			// channel in use. Cache keys join owning and in-use channel ids, so for owning channel
			// 5 shown in 9 the keys are "5.5" and "5.9".
			RightValue adminChnlRV = null;
			// 栏目创建者拥有该栏目的全部权限
			if (user.getName().equalsIgnoreCase(channelInUse.getCrUserName())) {
				adminChnlRV =  RightValue.getAdministratorRightValue();
			} else {
				adminChnlRV = getChannelRightValueFromCache(cxt, user,
						sChnlAdminCK, channelInUse.getId());
			}
			// 获取用户对文档所属栏目的相关权限
			docRV.copy(getChannelRightValueFromCache(cxt, user, sChnlCacheKey,
					doc.getChannelId()));
			// 定义在当前栏目上的权限位以当前使用栏目的权限为准
			int[] dcmRightIndexes = RightConfigServer.getInstance()
					.getRightIndexDefineOnCurrChannel(channelInUse.getSiteId());
			for (int i = 0, nLen = dcmRightIndexes.length; i < nLen; i++) {
				int currRightIndex = dcmRightIndexes[i];
				docRV
						.setBit(currRightIndex, adminChnlRV
								.getBit(currRightIndex));
			}
		} else {
			// 栏目创建者直接赋全部权限
			if (channelInUse != null
					&& user.getName().equals(channelInUse.getCrUserName())) {
				// The creator of the channel in use receives the full administrator value,
				// returned before the owner and flow adjustments below, so no flow bits are
				// removed in this case.
				return RightValue.getAdministratorValues();
			} else {
				// 普通权限用户则直接利用栏目权限
				docRV.copy(getChannelRightValueFromCache(cxt, user, sChnlCacheKey,
						doc.getChannelId()));
			}
		}
		// 对于文档的创建者，加上创建者应有的权限
		if (user.getName().equalsIgnoreCase(doc.getCrUserName())) {
			// Owner bits are added after the channel rights so the creator keeps them even when
			// the channel denies them; flow removal runs last and overrides both.
			for (int i = 0, nLen = DocumentAuthServer.INDEXES_OWNER_HAS.length; i < nLen; i++)
				docRV.setBit(DocumentAuthServer.INDEXES_OWNER_HAS[i], true);
		}
		// 剔除特殊权限标签
		if (bRemoveFlowRight) {
			for (int i = 0, nLen = arRemoveRightIndex.length; i < nLen; i++)
				docRV.setBit(arRemoveRightIndex[i], false);
		}
		return docRV.toString();
	}

	private static RightValue getChannelRightValueFromCache(MethodContext cxt,
			User user, String cacheKey, int channelId) throws WCMException {
		// Values are cached per MethodContext under the given key, so repeated calls in one
		// request load each channel value once; the cached object is returned as is, and the
		// callers here only copy or read it.
		RightValue channelRV = (RightValue) cxt.getContextCacheData(cacheKey);
		if (channelRV == null) {
			channelRV = new RightValue();
			// 101: 栏目类型
			channelRV.load(user, Channel.OBJ_TYPE, channelId, true);
			// 将定义栏目相关个人权限放入上下文缓存中
			cxt.putContextCacheData(cacheKey, channelRV);
		}
		return channelRV;
	}

	/**
	 * sRecIds is a comma-separated list of record ids, each bound to a "?" placeholder, so "4,8"
	 * gives "RecId in(?,?)" with values 4 and 8.
	 */
	public static ViewDocuments findViewDocumentsByIds(User user, String sRecIds)
			throws WCMException {
		// 初始化查询filter
		WCMFilter filter = new WCMFilter("WCMChnlDoc", "", "",
				"RecId,ChnlId,DocId,DocChannel");
		// 拼装where条件
		int[] arDocIds = CMyString.splitToInt(sRecIds, ",");
		// The capacity is only an initial estimate; the buffer grows if the clause is longer.
		StringBuffer sbWhereCondition = new StringBuffer(sRecIds.length()
				+ arDocIds.length * 1 + 20);
		sbWhereCondition.append("RecId in(?");
		filter.addSearchValues(arDocIds[0]);
		for (int i = 1; i < arDocIds.length; i++) {
			sbWhereCondition.append(",?");
			filter.addSearchValues(arDocIds[i]);
		}
		sbWhereCondition.append(")");
		filter.setWhere(sbWhereCondition.toString());

		// 初始化ViewDocuments
		ViewDocuments viewDocs = new ViewDocuments(user);
		viewDocs.setSelectFields("RecId,ChnlId,DocId,DocChannel", "CrUser");
		// Page size equals the number of ids so that one page holds every requested row.
		viewDocs.setPageSize(arDocIds.length);
		viewDocs.openViewDocuments(filter);
		return viewDocs;
	}
}
