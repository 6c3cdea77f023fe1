/*
 * Serves status requests for the logged-in user, who is read from the context helper on each call.
 * query lists statuses through the caller's filter, getOperators builds page operators for one
 * status or for a batch, and queryDocumentStatuses returns the statuses of STYPE 1 or 3 that the
 * user may apply. queryDocumentStatuses resolves either one channel or a channel list, and
 * optionally a set of documents, before it opens the statuses. It then prunes that list by
 * checking each status's right index against every document, or against the channel or channels
 * when no documents were given.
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
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * <p>Title: StatusServiceProvider.java</p> 
 * <p>Description: 状态相关操作服务类</p> 
 */
public class StatusServiceProvider implements IGlueServiceProvider {

	public void delete(MethodContext methodCtx) throws Throwable {}

	public Object query(MethodContext methodCtx) throws Throwable {
		User loginUser = getLoginUser();
		// No right check is applied here, so the result can include statuses that
		// queryDocumentStatuses would remove for the same user.
		return Statuses.openWCMObjs(loginUser, new WCMFilter(methodCtx.getQueryFilter()));
	}

	public int save(MethodContext methodCtx) throws Throwable {return 0;}

	public Object findById(MethodContext methodCtx) throws Throwable {
		return null;
	}

	public Object findByIds(MethodContext methodCtx) throws Throwable {
		return null;
	}

	/**
	 * A positive object id takes precedence over the id list. With neither, this throws.
	 */
	public PageOperators getOperators(MethodContext methodCtx) throws Throwable {
        User loginUser = getLoginUser();
        // An id of 0 or below falls through to the ObjectIds branch.
        int sid = methodCtx.getObjectId();
        // 获取状态操作对象
        if (sid > 0) {
            Status status = findByStatus(sid);
            return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "status", status);
        }
        // 获取多个状态操作
        String statusIds = methodCtx.getObjectIds();
        if (statusIds != null && statusIds.length() > 0) {
            // Only the ids that resolve are returned, so a list with some unknown ids still
            // succeeds as long as at least one is found.
            Statuses statuses = Statuses.findByIds(loginUser, statusIds);
            if (statuses.isEmpty())
                throw new WCMException(I18NMessage.get(StatusServiceProvider.class, "StatusServiceProvider.label1", "没有找到指定的状态集合[ObjectIds=") + statusIds + "]！");
            // A single match is treated as one object rather than as a batch.
            if (statuses.size() == 1)
                return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "status", (CMSObj)statuses.getAt(0));
            // 构造批量的状态集合操作对象
            return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(loginUser, "statuss", statuses);
        }
        // 其他方式的查询无法一此处函数调用返回
        throw new WCMException(I18NMessage.get(StatusServiceProvider.class, "StatusServiceProvider.label2", "不支持的操作获取方式！"));
	}
	
    /**
     * Returns the statuses the user may apply. ChannelId > 0 takes precedence over ChannelIds. If
     * ChnlDocIds is present, rights are checked against those documents instead of the channels.
     */
    public Statuses queryDocumentStatuses(MethodContext methodCtx) throws Throwable {
        User loginUser = getLoginUser();
        // 获取栏目对象
        int channelId = methodCtx.getValue("ChannelId", 0);
        Channel channel = null;
        Channels channels = null;
        // Afterwards exactly one of channel and channels has been assigned, and the channel
        // version of hasRight relies on this by testing channel first.
        if (channelId > 0) {
            channel = findChannelById(channelId);
        } else {
            channels = Channels.findByIds(loginUser, methodCtx.getValue("ChannelIds"));
        }
        String documentsIds = methodCtx.getValue("ChnlDocIds");
        // 获取文档对象
        ViewDocuments chnlDocs = null;
        // A null or empty ChnlDocIds leaves chnlDocs null, and that null later selects the
        // channel-based check.
        if (documentsIds != null && documentsIds.length() > 0) {
            chnlDocs = WCMDocumentHelper.findViewDocumentsByIds(loginUser, documentsIds);
        }
        // Ids were given but none resolved. This throws rather than falling back to the channel
        // check.
        if (chnlDocs != null && chnlDocs.isEmpty()) {
            throw new WCMException(I18NMessage.get(StatusServiceProvider.class, "StatusServiceProvider.label3", "指定的文档不存在或者不可操作！[RecIds=") + documentsIds + "]");
        }
        // 获取状态，并根据权限相关的条件组合查询
        
        WCMFilter wcmFilter = new WCMFilter(methodCtx.getQueryFilter());
        // Keeps only statuses whose STYPE is 1 or 3. The condition is merged into the caller's
        // query filter, so both apply.
        WCMFilter statusFilter = new WCMFilter("", "STYPE IN (?, ?)", "");
        statusFilter.addSearchValues(1);
        statusFilter.addSearchValues(3);
        wcmFilter.mergeWith(statusFilter);
        // The full list is opened first and then pruned in place by the loops below.
        Statuses statuses = Statuses.openWCMObjs(loginUser, wcmFilter);
        if (chnlDocs == null) {
            // 如果当前时栏目操作，则需要判断某个用户是否对状态列表中的所有状态都有权限
            if (loginUser.isAdministrator()) {
                return statuses;
            }
            // 迭代状态列表，判断指定的用户基于这个栏目的状态权限是否存在
            for (int i = statuses.size() - 1; i >= 0; i--) {
                Status status = (Status) statuses.getAt(i);
                // Null entries are dropped as well as statuses the user lacks the right for.
                if (status == null || !hasRight(loginUser, channel, channels, status.getRightIndex())) {
                    statuses.removeAt(i, false);
                }
            }
        } else {
            // 如果当前是文档操作，则只需要保留当前配置下的状态集合
            for (int i = statuses.size() - 1; i >= 0; i--) {
                Status status = (Status) statuses.getAt(i);
                if (status == null || !hasRight(loginUser, chnlDocs, status.getRightIndex())) {
                    statuses.removeAt(i, false);
                }
            }
        }
        return statuses;
    }

    /**
     * 判断用户是否对栏目集合中的所有栏目都有指定的权限
     * 
     * @throws WCMException
     */
    private boolean hasRight(User loginUser, Channel channel, Channels channels, int rightType) throws WCMException {
        // A single channel takes precedence, and the channels list is not consulted in that case.
        if (channel != null) {
            return AuthServer.hasRight(loginUser, channel, rightType);
        }
        int chCount = channels.size();
        // A status is kept only if every non-null channel grants the right. Null channels are
        // skipped, and an empty channel list returns true, so every status survives.
        for (int i = 0; i < chCount; i++) {
            Channel chnl = (Channel) channels.getAt(i);
            if (chnl == null)
                continue;
            if (!AuthServer.hasRight(loginUser, chnl, rightType))
                return false;
        }
        return true;
    }

    /**
     * 判断用户是否对文档集合中的所有文档都有指定的权限
     * 
     * @throws WCMException
     */
    private boolean hasRight(User loginUser, ViewDocuments chnlDocs, int rightType) throws WCMException {
        // One document without the right is enough to drop the status. This method is never
        // reached with an empty list, because the caller throws before that.
        int cdCount = chnlDocs.size();
        for (int i = 0; i < cdCount; i++) {
            ViewDocument doc = (ViewDocument) chnlDocs.getAt(i);
            if (doc == null)
                continue;
            if (!doc.hasRight(loginUser, rightType))
                return false;
        }
        return true;
    }

    /**
     * 
     * 函数介绍： 取得当前登录用户。 
     * 返回类型：User
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    private Status findByStatus(int statusId) throws WCMException {
        // The method throws instead of returning null, so getOperators always receives a real
        // status to build operators from.
        Status s = Status.findById(statusId);
        if (s == null)
            throw new WCMException(I18NMessage.get(StatusServiceProvider.class, "StatusServiceProvider.label4", "没有找到指定的状态[ID=") + statusId + "]！");
        return s;
    }
    
    /**
     * Rejects ids of zero or below before the lookup. Both an invalid id and a missing channel
     * throw WCMException.
     */
    private Channel findChannelById(int channelId) throws WCMException {
        if (channelId <= 0)
            throw new WCMException(I18NMessage.get(StatusServiceProvider.class, "StatusServiceProvider.label5", "指定的参数有误！无效栏目ID[") + channelId + "]!");
        // After the id guard, a lookup that finds nothing is reported with its own message, which
        // keeps it apart from an invalid id.
        Channel chnl = Channel.findById(channelId);
        if (chnl == null)
            throw new WCMException(I18NMessage.get(StatusServiceProvider.class, "StatusServiceProvider.label6", "指定的参数有误！没有找到指定的栏目[ID=") + channelId + "]!");
        return chnl;
    }


}
