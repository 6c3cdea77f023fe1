/*
 * Serves status records to the request layer for the current login user, which each method reads
 * fresh from ContextHelper. query returns the statuses that match the request's own filter.
 * getOperators builds page operators for one status chosen by object id, or for a list chosen by
 * an id string. queryDocumentStatuses limits statuses to STYPE 1 or 3 and keeps only those whose
 * right index the user holds, checked against either the given documents or the given channel(s).
 * delete, save, findById and findByIds do no work.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class StatusServiceProvider implements IGlueServiceProvider {
	@Override
	public void delete(MethodContext methodContext) throws Throwable {
		
	}

	@Override
	public Object query(MethodContext methodContext) throws Throwable {
		// The request's raw query filter is wrapped in a WCMFilter and opened for the login user,
		// with no further rights filtering here.
		return Statuses.openWCMObjs(getLoginUser(), new WCMFilter(methodContext.getQueryFilter()));
	}

	@Override
	public int save(MethodContext methodContext) throws Throwable {
		// Nothing is persisted; the count returned is always 0.
		return 0;
	}

	@Override
	public Object findById(MethodContext methodContext) throws Throwable {
		return null;
	}

	@Override
	public Object findByIds(MethodContext methodContext) throws Throwable {
		return null;
	}
	
	@Override
	public PageOperators getOperators(MethodContext methodContext) throws Throwable{
		User loginUser = getLoginUser();
		int statusId = methodContext.getObjectId();
		// A positive single object id takes precedence; the ObjectIds string is consulted only
		// when the id is zero or negative.
		if(statusId > 0){
			Status status = findByStatus(statusId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "status",status); 
		}else{
			String statusIdStr = methodContext.getObjectIds();
			if (statusIdStr != null && statusIdStr.length() > 0) {
				Statuses statuses = Statuses.findByIds(loginUser, statusIdStr);
				// An empty result means none of the listed ids matched, so the ids are echoed in
				// the error instead of returning an empty operator set.
				if (statuses.isEmpty()){
					throw new WCMException(I18NMessage.get(StatusServiceProvider.class,"StatusServiceProvider.label1","没有找到指定的状态集合[ObjectIds=")+statusIdStr+"]！");//没有找到指定的状态集合[ObjectIds=
				}
				// A one-element list is returned with the single-object "status" operators, so the
				// caller gets the same shape as the single-id branch.
				if(statuses.size() == 1){
					return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "status",(CMSObj)(statuses.getAt(0))); 
				}
				return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(loginUser, "statuss",statuses); 
			}
			// Reached when there is neither a positive id nor a non-empty id string.
			throw new WCMException(I18NMessage.get(StatusServiceProvider.class,"StatusServiceProvider.label2","不支持的操作获取方式！"));//不支持的操作获取方式！
		}
	}

	/**
	 * 查询文档可用的状态[isFromSite代表是否是站点过来的获取状态]
	 */
	public Statuses queryDocumentStatuses(MethodContext methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int channelId = methodContext.getValue("ChannelId", 0);
		boolean isFromSite = methodContext.getValue("isFromSite", false);
		Channels channels = null;
		Channel channel = null;
		// ChannelId above 0 selects one channel, which must exist or findChannelById throws;
		// otherwise the ChannelIds list is used for the rights check.
		if (channelId > 0) {
			channel = findChannelById(channelId);
		} else {
			channels = Channels.findByIds(loginUser, methodContext.getValue("ChannelIds"));
		}
		String chnlDocIdsStr = methodContext.getValue("ChnlDocIds");
		ViewDocuments viewDocuments = null;
		// When ChnlDocIds is given, rights are later checked against these documents instead of
		// the channel(s).
		if(chnlDocIdsStr!=null && chnlDocIdsStr.length()>0){
			viewDocuments = WCMDocumentHelper.findViewDocumentsByIds(loginUser, chnlDocIdsStr);
		}
		// A non-null but empty result means ids were supplied yet none resolved, which is an error
		// rather than a fallback to channel rights.
		if (viewDocuments != null && viewDocuments.isEmpty()) {
			throw new WCMException(I18NMessage.get(StatusServiceProvider.class,"StatusServiceProvider.label3","指定的文档不存在或者不可操作！[RecIds=") + chnlDocIdsStr+ "]");//指定的文档不存在或者不可操作！[RecIds=
		}
		// The two placeholders are bound in order, first to 1 and then to 3, so the base filter is
		// STYPE IN (1, 3).
		WCMFilter filter = new WCMFilter("",	"STYPE IN (?, ?)", "");
		filter.addSearchValues(1);
		filter.addSearchValues(3);
		// 来自站点的调用且系统配置开启了引用状态时，不合并外部传入的查询条件
		if (!"true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("Document_QuoteStatus_IsPublished", "false")) || !isFromSite) {
			// 合并搜索条件
			filter.mergeWith(new WCMFilter(methodContext.getQueryFilter()));
		}
		Statuses statuses = Statuses.openWCMObjs(loginUser, filter);
		if (viewDocuments == null) {
			// Administrators skip the channel rights filtering entirely, but not the document
			// filtering in the other branch.
			if (loginUser.isAdministrator())
				return statuses;
			// Walking from the end keeps the indices still to be visited valid after each
			// removeAt.
			for (int i = statuses.size() - 1; i >= 0; i--) {
				Status status = (Status) statuses.getAt(i);
				if (status == null
						|| !hasRight(loginUser, channel, channels,
								status.getRightIndex()))
					statuses.removeAt(i, false);
			}
		} else {
			for (int i = statuses.size() - 1; i >= 0; i--) {
				Status status = (Status) statuses.getAt(i);
				if (status == null
						|| !hasRight(loginUser, viewDocuments,
								status.getRightIndex()))
					statuses.removeAt(i, false);
			}
		}
		return statuses;
	}

	private boolean hasRight(User loginUser, Channel channel,
			Channels childChannels, int relatePosition) throws WCMException {
		// A single channel decides alone; otherwise every non-null channel in the list must grant
		// the right, and an empty list grants it.
		if (channel != null) {
			return AuthServer.hasRight(loginUser, channel, relatePosition);
		} else {
			int size = childChannels.size();
			for (int i = 0; i < size; i++) {
				Channel childChannel = (Channel) childChannels.getAt(i);
				if (childChannel != null) {
					if (!AuthServer.hasRight(loginUser, childChannel,
							relatePosition)) {
						return false;
					}
				}
			}
			return true;
		}
	}

	private boolean hasRight(User loginUser, ViewDocuments viewDocuments,
			int relatePosition) throws WCMException {
		int size = viewDocuments.size();
		// The right must hold on every non-null document; one refusal drops the status, and an
		// empty list passes.
		for (int i = 0; i < size; i++) {
			ViewDocument document = (ViewDocument) viewDocuments.getAt(i);
			if (document != null) {
				if (!document.hasRight(loginUser, relatePosition)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 获取当前登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * 查询指定状态
	 * @param statusId
	 * @return
	 * @throws WCMException
	 */
	private Status findByStatus(int statusId) throws WCMException {		
		Status status = Status.findById(statusId);
		// A missing status becomes an exception with the id appended, so callers never receive
		// null.
		if (status == null) {
			throw new WCMException(I18NMessage.get(StatusServiceProvider.class,"StatusServiceProvider.label4","没有找到指定的状态[ID=") +statusId+ "]！");//没有找到指定的状态[ID=
		}
		return status;
	}

	/**
	 * 查询指定Id的栏目
	 * @param channelId
	 * @return
	 * @throws WCMException
	 */
	private Channel findChannelById(int channelId) throws WCMException {
		// Ids of zero or below are rejected before any lookup.
		if (channelId <= 0) {
			throw new WCMException(I18NMessage.get(StatusServiceProvider.class,"StatusServiceProvider.label5","指定的参数有误！无效栏目ID[") + channelId + "]!");//指定的参数有误！无效栏目ID[
		}
		Channel channel = Channel.findById(channelId);
		if (channel == null) {
			throw new WCMException(I18NMessage.get(StatusServiceProvider.class,"StatusServiceProvider.label6","指定的参数有误！没有找到指定的栏目[ID=") + channelId+ "]!");
		}
		return channel;
	}

}
