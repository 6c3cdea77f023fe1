/*
 * Service layer for sites and channels: listing children and recycle-bin contents, saving,
 * deleting, restoring and moving them, managing site members, replace entries, content links,
 * extended fields, distribution links, import, export and copying. Most write operations follow
 * one sequence: validate the arguments, check the current login user's right with AuthServer, open
 * an operation record with LogServer.startRecord, call a manager, then close the record as
 * succeeded or failed and wrap failures as WCMException code 1100. Managers, exporters and
 * importers are fetched by name from DreamFactory on every call, and the login user comes from
 * ContextHelper, so the class holds no state beyond its static logger. Many batch methods take
 * comma-separated id strings or collections and loop over the single-item methods, so each item
 * goes through the same checks and logging.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.domain.AutoTransmitMgr;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.domain.ContentLinkMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.ReplaceMgr;
import com.calbedor.components.wcm.content.domain.SiteMemberIdsMan;
import com.calbedor.components.wcm.content.domain.SiteMemberMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.ContentLink;
import com.calbedor.components.wcm.content.persistent.ContentLinks;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Replace;
import com.calbedor.components.wcm.content.persistent.Replaces;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.service.IChannelService;
import com.calbedor.service.ServiceHelper;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 提供对CMS系统中的站点、栏目等操作的实现
 */
public class ChannelService implements IChannelService {
	/**
	 * Used only for debug timing messages in getChildren and isVisible; the timers are started
	 * only when debug logging is on.
	 */
	private static Logger logger = Logger.getLogger(ChannelService.class);

	/**
	 * Wraps the single filter type in a one-element array; getChildren(BaseChannel, int) passes -1
	 * here.
	 */
	public List getChildren(BaseChannel parent, int nRightValue, int nFilterType)
			throws WCMException {
		return getChildren(parent, nRightValue, new int[] { nFilterType });
	}

	/**
	 * Fetches the parent's children matching the filter types, then keeps only those the login
	 * user may see at nRightValue. A user with super right on the parent gets the list unfiltered.
	 * Otherwise each entry is tested with isVisible and null entries are dropped, so an empty list
	 * comes back when nothing is visible. A null parent fails with code 10.
	 */
	public List getChildren(BaseChannel parent, int nRightValue, int filterTypes[])
			throws WCMException {
		if (parent == null)
			throw new WCMException(10, I18NMessage.get(
					ChannelService.class, "ChannelService.label1","频道为空，无法获得其子频道！"));

		List ret = parent.getChildren(ContextHelper.getLoginUser(), filterTypes);
		if (AuthServer.hasSuperRight(getLoginUser(), parent)) {
			return ret;
		}
		// Walks from the end so that ret.remove(i) does not shift indices still to be visited;
		// e.g. removing index 3 of 5 leaves indices 0 to 2 where they were.
		for (int i = ret.size() - 1; i >= 0; i--) {
			BaseChannel ch = (BaseChannel) ret.get(i);
			if (ch == null || !isVisible(getLoginUser(), ch, nRightValue))
				ret.remove(i);
		}
		return ret;
	}

	/**
	 * Same filtering as the three-argument overload, plus a debug log of how long each child's
	 * visibility test took.
	 */
	public List getChildren(BaseChannel parent, int nRightValue, int filterTypes[],
			StringBuffer prompt) throws WCMException {
		if (parent == null)
			throw new WCMException(10, I18NMessage.get(
					ChannelService.class, "ChannelService.label1","频道为空，无法获得其子频道！"));

		List ret = parent.getChildren(ContextHelper.getLoginUser(), filterTypes);

		if (AuthServer.hasSuperRight(getLoginUser(), parent)) {
			return ret;
		}
		for (int i = ret.size() - 1; i >= 0; i--) {
			BaseChannel ch = (BaseChannel) ret.get(i);
			// A timer is created for each child but only started, stopped and read when debug
			// logging is on.
			DebugTimer timer = new DebugTimer();
			if (logger.isDebugEnabled())
				timer.start();
			if (ch == null || !isVisible(getLoginUser(), ch, nRightValue))
				ret.remove(i);
			if (logger.isDebugEnabled()) {
				timer.stop();
				logger.debug(ContextHelper.getLoginUser() + " is visible on " + ch
						+ " use [" + timer.getTime() + "]ms!");
			}
		}
		return ret;
	}

	/**
	 * Passes -1 as the single filter type; its meaning is decided by the parent's getChildren.
	 */
	public List getChildren(BaseChannel parent, int nRightValue) throws WCMException {
		return this.getChildren(parent, nRightValue, -1);
	}

	/**
	 * Uses right value 64, the same default that isVisible(User, BaseChannel) applies.
	 */
	public List getChildren(BaseChannel parent) throws WCMException {
		return this.getChildren(parent, 64);
	}

	/**
	 * A null filter is handed through to ChannelMgr.getRecycleChannels.
	 */
	public Channels getRecycleChannels(BaseChannel parent) throws WCMException {
		return this.getRecycleChannels(parent, null);
	}

	/**
	 * No right check is made here; ChannelMgr alone decides which recycled channels are returned.
	 */
	public Channels getRecycleChannels(BaseChannel parent, WCMFilter wcmFilter)
			throws WCMException {
		return this.getChannelMgr().getRecycleChannels(parent, wcmFilter);
	}

	public Documents getDocuments(int parentId) throws WCMException {
		return this.getDocuments(parentId, null);
	}

	/**
	 * Resolves the id before delegating: an id of zero or below fails with code 10, an id with no
	 * channel fails with 200006, otherwise the lookup goes to getDocuments(BaseChannel,
	 * WCMFilter).
	 */
	public Documents getDocuments(int parentId, WCMFilter filter)
			throws WCMException {
		if (parentId <= 0)
			throw new WCMException(10, I18NMessage.get(
					ChannelService.class, "ChannelService.label2","无效的频道id[") + parentId + "]");
		Channel obj = Channel.findById(parentId);
		if (obj == null)
			throw new WCMException(200006,
					I18NMessage.get(ChannelService.class, "ChannelService.label3",
							"没有找到指定的频道"));
		return this.getDocuments(obj, filter);
	}

	public Documents getDocuments(BaseChannel parent) throws WCMException {
		return this.getDocuments(parent, null);
	}

	/**
	 * Delegates to a DocumentMgr created for this call; no right check and no null check of parent
	 * happen here.
	 */
	public Documents getDocuments(BaseChannel parent, WCMFilter filter)
			throws WCMException {
		DocumentMgr mgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		return mgr.getDocuments(parent, filter);
	}

	public Documents getRecycleDocuments(int parentId) throws WCMException {
		return this.getRecycleDocuments(parentId, null);
	}

	/**
	 * Validates the id exactly as getDocuments(int, WCMFilter) does, with the same error codes,
	 * but reads the recycle bin.
	 */
	public Documents getRecycleDocuments(int parentId, WCMFilter filter)
			throws WCMException {
		if (parentId <= 0)
			throw new WCMException(10, I18NMessage.get(
					ChannelService.class, "ChannelService.label2","无效的频道id[") + parentId + "]");
		Channel obj = Channel.findById(parentId);
		if (obj == null)
			throw new WCMException(200006,
					I18NMessage.get(ChannelService.class, "ChannelService.label3",
							"没有找到指定的频道"));
		return this.getRecycleDocuments(obj, filter);
	}

	/**
	 * Also used by emptyRecycleBin and restoreAllInRecycleBin, which pass a null filter.
	 */
	public Documents getRecycleDocuments(BaseChannel parent, WCMFilter filter)
			throws WCMException {
		DocumentMgr mgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		return mgr.getRecycleDocuments(parent, filter);
	}

	/**
	 * A null or empty id string means nothing to delete and returns true; otherwise the ids are
	 * resolved for the login user and each channel is deleted in turn.
	 */
	public boolean delete(String siteOfChannelIds, boolean bSubChannels)
			throws WCMException {
		if (siteOfChannelIds != null && siteOfChannelIds.length() > 0)
			return this.delete(Channels.findByIds(getLoginUser(),
					siteOfChannelIds), bSubChannels);
		return true;
	}

	/**
	 * Returns true for null or empty input. Otherwise each entry goes through delete(BaseChannel,
	 * boolean), so the first item that fails its right check or deletion stops the loop with its
	 * exception, and the items already processed stay deleted.
	 */
	public boolean delete(Channels chs, boolean bSubChannels)
			throws WCMException {
		if (chs == null || chs.isEmpty())
			return true;
		// Items are taken from the last index to the first.
		for (int i = chs.size() - 1; i >= 0; i--) {
			BaseChannel obj = (BaseChannel) chs.getAt(i);
			this.delete(obj, bSubChannels);
		}
		return true;
	}

	/**
	 * Deletes one site or channel after a right check, inside an operation record. The right value
	 * depends on the kind: 2 for a site, 12 for a channel. bSubChannels is passed unchanged to
	 * ChannelMgr.delete.
	 */
	public boolean delete(BaseChannel channelOfSite, boolean bSubChannels)
			throws WCMException {
		// 校验
		if (channelOfSite == null)
			throw new WCMException(10, I18NMessage.get(
					ChannelService.class, "ChannelService.label4","无效的站点/频道对象"));

		// 权限检查
		int nRightValue = 0;
		if (channelOfSite.isSite())
			nRightValue = 2;
		else
			nRightValue = 12;
		if (!AuthServer.hasRight(getLoginUser(), channelOfSite, nRightValue))
			throw new WCMException(1002,	I18NMessage.get(
					ChannelService.class, "ChannelService.label5","对不起,您无权删除该站点(频道)!"));

		// 真正删除
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label6","删除") + channelOfSite;
		// The operation type follows the same site/channel split, so the log tells SITE_DEL from
		// CHANNEL_DEL.
		String oper = channelOfSite.isSite() ? "SITE_DEL" : "CHANNEL_DEL";
		long nLogId = LogServer.startRecord(getLoginUserName(), oper, desc,
				channelOfSite);
		// Only WCMException is caught; it closes the record as failed with no cause attached and
		// is rethrown wrapped as code 1100.
		try {
			this.getChannelMgr().delete(channelOfSite, bSubChannels);
		} catch (WCMException err) {
			LogServer.endRecordFailedOperation(nLogId, null);
			throw new WCMException(1100, I18NMessage.get(
					ChannelService.class, "ChannelService.label7","删除[") + channelOfSite + I18NMessage.get(ChannelService.class, "ChannelService.label8","]失败!"), err);
		}
		// Reached only after the manager returned normally, so on the WCMException paths each
		// started record is closed once.
		LogServer.endRecordSucceedOperation(nLogId);
		return true;
	}

	/**
	 * Checks the save right, records the operation and delegates to ChannelMgr.save, returning
	 * whatever the manager returns. Sites need right 0 when new and 1 when edited. Channels need
	 * 11 when new and 13 when edited, held either on the channel itself or on its host.
	 */
	public BaseChannel save(BaseChannel channelSite) throws WCMException {
		// 校验
		if (channelSite == null)
			throw new WCMException(10, I18NMessage.get(
					ChannelService.class, "ChannelService.label9","频道为空，无法保存！"));

		// 权限检查
		int nRightValue = 0;
		User lu = getLoginUser();
		if (channelSite.isSite()) {
			nRightValue = channelSite.isAddMode() ? 0 : 1;
			if (!AuthServer.hasRight(lu, channelSite, nRightValue))
				throw new WCMException(1002,I18NMessage.get(
						ChannelService.class, "ChannelService.label10","对不起,您无权保存当前站点/频道!"));
		} else {
			nRightValue = channelSite.isAddMode() ? 11
					: 13;
			// The host must be set even when the user holds the right on the channel itself,
			// because this null check runs before either right test.
			BaseChannel parentSite = channelSite.getHost();
			if (parentSite == null) {
				throw new WCMException(I18NMessage.get(ChannelService.class, "ChannelService.label11","父对象没有设置，无法判断频道的权限！"));
			}
			// Falls back to the host: e.g. a user without 13 on an existing channel but with 13 on
			// its host still passes; only a user lacking it on both gets code 1002.
			if (!AuthServer.hasRight(lu, channelSite, nRightValue))
				if (!AuthServer.hasRight(lu, parentSite, nRightValue))
					throw new WCMException(1002,I18NMessage.get(
							ChannelService.class, "ChannelService.label10","对不起,您无权保存当前站点/频道!"));
		}

		// 真正保存
		long logId = LogServer.startRecord(lu.getName(),
				this.getOperTypeNameForSave(channelSite), I18NMessage.get(
						ChannelService.class, "ChannelService.label12","保存") + channelSite, channelSite);
		BaseChannel ret = null;
		// Failures close the record as failed and surface as code 1100 with the manager's
		// exception as cause. The record is opened only after the right checks, so a denied save
		// leaves no operation record.
		try {
			ret = this.getChannelMgr().save(channelSite);
		} catch (WCMException err) {
			LogServer.endRecordFailedOperation(logId, null);
			throw new WCMException(1100, I18NMessage.get(
					ChannelService.class, "ChannelService.label13","保存站点/频道失败!"), err);
		}
		LogServer.endRecordSucceedOperation(logId);
		return ret;
	}

	/**
	 * Maps add/edit state and site/channel kind to one of four operation types; e.g. a new site
	 * gives SITE_ADD and an edited channel gives CHANNEL_EDIT.
	 */
	private String getOperTypeNameForSave(BaseChannel channelSite) {
		boolean b1 = channelSite.isAddMode();
		if (channelSite.isSite())
			return b1 ? "SITE_ADD" : "SITE_EDIT";
		else
			return b1 ? "CHANNEL_ADD" : "CHANNEL_EDIT";
	}

	/**
	 * Lists the channels that distribute to toChannel; the caller must hold right 13 on toChannel,
	 * otherwise code 1002 is thrown.
	 */
	public Channels getSynSrcChannel(Channel toChannel) throws WCMException {
		if (!AuthServer
				.hasRight(getLoginUser(), toChannel,
						13))
			throw new WCMException(1002,I18NMessage.get(
					ChannelService.class, "ChannelService.label14","对不起,您无权修改频道的文档分发设置!"));
		return this.getAutoTransmitMgr().getSynSrcChannels(toChannel);
	}

	/**
	 * Mirror of getSynSrcChannel: lists the channels srcChannel distributes to, under the same
	 * right 13 check on srcChannel.
	 */
	public Channels getSynToChannel(Channel srcChannel) throws WCMException {
		if (!AuthServer.hasRight(getLoginUser(), srcChannel,
				13))
			throw new WCMException(1002,I18NMessage.get(
					ChannelService.class, "ChannelService.label14","对不起,您无权修改频道的文档分发设置!"));
		return this.getAutoTransmitMgr().getSynToChannels(srcChannel);
	}

	/**
	 * Saves a replace entry under an operation record but with no right check. Any Throwable from
	 * the manager, including runtime exceptions, closes the record with the cause and is wrapped
	 * as code 1100.
	 */
	public Replace saveReplace(Replace repObj) throws WCMException {
		ReplaceMgr mgr = (ReplaceMgr) DreamFactory
				.createObjectById("ReplaceMgr");

		// 写日志
		Replace ret = null;
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label15","保存:")
				+ repObj;
		// REPLACE_ADD or REPLACE_EDIT is chosen from the entry's add mode at the time of the call,
		// before the manager runs.
		String oper = repObj.isAddMode() ? "REPLACE_ADD"
				: "REPLACE_EDIT";
		long nLogId = LogServer.startRecord(getLoginUserName(), oper, desc, repObj);

		try {
			ret = mgr.save(repObj);
		} catch (Throwable err) {
			LogServer.endRecordFailedOperation(nLogId, err);
			throw new WCMException(1100, I18NMessage.get(
					ChannelService.class, "ChannelService.label16","保存替换内容失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
		return ret;
	}

	/**
	 * Returns true once the manager's delete completes; any Throwable is recorded with its cause
	 * and rethrown as code 1100.
	 */
	public boolean deleteReplace(Replace repObj) throws WCMException {
		boolean ret = false;
		ReplaceMgr mgr = (ReplaceMgr) DreamFactory
				.createObjectById("ReplaceMgr");

		// 写日志
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label17","删除:")
				+ repObj;
		long nLogId = LogServer.startRecord(getLoginUserName(),
				"REPLACE_DEL", desc, repObj);

		try {
			mgr.delete(repObj);
			ret = true;
		} catch (Throwable err) {
			LogServer.endRecordFailedOperation(nLogId, err);
			throw new WCMException(1100, I18NMessage.get(
					ChannelService.class, "ChannelService.label18","删除替换内容失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
		return ret;
	}

	/**
	 * Null or empty input returns true. Null entries are skipped and each other entry goes through
	 * deleteReplace(Replace), so one failure stops the remaining deletions while earlier ones stay
	 * done.
	 */
	public boolean deleteReplace(Replaces repObjs) throws WCMException {
		if (repObjs == null || repObjs.isEmpty())
			return true;
		Replace obj = null;
		for (int i = 0; i < repObjs.size(); i++) {
			obj = (Replace) repObjs.getAt(i);
			if (obj != null)
				this.deleteReplace(obj);
		}
		return true;
	}

	/**
	 * Plain delegation to ReplaceMgr with no right check.
	 */
	public Replaces getReplaces(Channel parent, WCMFilter filter)
			throws WCMException {
		ReplaceMgr mgr = (ReplaceMgr) DreamFactory
				.createObjectById("ReplaceMgr");
		return mgr.getReplaces(parent, filter);
	}

	/**
	 * Restores a site or channel from the recycle bin. The right checked is right 1 on the site
	 * returned by getSite, not on the object itself.
	 */
	public void restore(BaseChannel site) throws WCMException {
		if (!AuthServer.hasRight(getLoginUser(), site.getSite(),
				1))
			throw new WCMException(1002, I18NMessage
					.get(ChannelService.class, "ChannelService.label19",
							"对不起,您无权恢复此站点/频道"));
		// desc is passed as the operation type: SITE_RESTORE for sites, CHANNEL_RESTORE otherwise.
		String desc = site.isSite() ? "SITE_RESTORE"
				: "CHANNEL_RESTORE";
		long nLogId = LogServer.startRecord(getLoginUserName(), desc,
				I18NMessage.get(ChannelService.class, "ChannelService.label20",
						"恢复")
						+ site, site);

		// Failures close the record with the cause attached and are rethrown as code 1100.
		try {
			this.getChannelMgr().restore(site);
		} catch (WCMException err) {
			LogServer.endRecordFailedOperation(nLogId, err);
			throw new WCMException(1100, I18NMessage
					.get(ChannelService.class, "ChannelService.label21",
							"恢复站点/频道失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
	}

	/**
	 * Restores from the last index to the first. Null or empty input does nothing, and the first
	 * failure ends the loop.
	 */
	public void restore(Channels channels) throws WCMException {
		if (channels == null || channels.isEmpty())
			return;
		BaseChannel site = null;
		for (int i = channels.size() - 1; i >= 0; i--) {
			site = (BaseChannel) channels.getAt(i);
			this.restore(site);
		}
	}

	/**
	 * Same loop as restore(Channels), over sites cast to BaseChannel.
	 */
	public void restore(WebSites sites) throws WCMException {
		if (sites == null || sites.isEmpty())
			return;

		BaseChannel site = null;
		for (int i = sites.size() - 1; i >= 0; i--) {
			site = (BaseChannel) sites.getAt(i);
			this.restore(site);
		}
	}

	/**
	 * Lists the sites the login user is a member of through SiteMemberMgr.getUserSites; a missing
	 * login user fails with code 10.
	 */
	public WebSites getWebSites(WCMFilter filter) throws WCMException {
		User loginUser = getLoginUser();
		if (loginUser == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label22",
							"无效的用户对象!"));
		return this.getSiteMemberMgr().getUserSites(loginUser, filter);
	}

	/**
	 * Moves a channel into a site at targetIndex. Both arguments must be non-null (code 10), and
	 * the user needs right 12 on the channel itself; no right on the target site is checked here.
	 */
	public void moveTo(Channel channel, WebSite targetSite, int targetIndex)
			throws WCMException {
		if (channel == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label23",
							"欲移动的频道为空！"));
		if (targetSite == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label24",
							"目标站点为空！"));

		// 权限检查
		if (!AuthServer.hasRight(getLoginUser(), channel,
				12))
			throw new WCMException(1002,	I18NMessage.get(
					ChannelService.class, "ChannelService.label25",
					"您暂时无法移动频道：") + channel.getName());

		// 真正移动
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label26","移动[")
				+ channel
				+ I18NMessage.get(ChannelService.class, "ChannelService.label27","]至[")
				+ targetSite + "]";
		long nLogId = LogServer.startRecord(getLoginUserName(),
				"CHANNEL_MOVE", desc, channel);
		// A WCMException closes the record as failed without a cause and is wrapped as code 1100.
		try {
			getChannelMgr().moveTo(channel, targetSite, targetIndex);
		} catch (WCMException err) {
			LogServer.endRecordFailedOperation(nLogId, null);
			throw new WCMException(1100, I18NMessage.get(
					ChannelService.class, "ChannelService.label28","移动频道失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
	}

	/**
	 * Channel-to-channel move with the same null checks and right 12 check; the log description
	 * names only the moved channel, not the target.
	 */
	public void moveTo(Channel channel, Channel targetChannel, int targetIndex)
			throws WCMException {
		if (channel == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label23",
							"欲移动的频道为空！"));
		if (targetChannel == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label29",
							"目标频道为空！"));
		// 权限检查
		if (!AuthServer.hasRight(getLoginUser(), channel,
				12))
			throw new WCMException(1002,	I18NMessage.get(
					ChannelService.class, "ChannelService.label25",
					"您暂时无法移动频道：") + channel.getName());

		// 真正移动
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label26","移动[")
				+ channel + "]";
		long nLogId = LogServer.startRecord(getLoginUserName(),
				"CHANNEL_MOVE", desc, channel);
		// Unlike the site-target variant, the manager's WCMException is rethrown as it is, not
		// wrapped in code 1100.
		try {
			getChannelMgr().moveTo(channel, targetChannel, targetIndex);
		} catch (WCMException err) {

			LogServer.endRecordFailedOperation(nLogId, null);
			throw err;
		}
		LogServer.endRecordSucceedOperation(nLogId);
	}

	/**
	 * Every call throws code 10; no check, log record or manager call is made.
	 */
	public void moveTo(WebSite sourceSite, WebSite targetSite, int targetIndex)
			throws WCMException {
		throw new WCMException(10, I18NMessage
				.get(ChannelService.class, "ChannelService.label30",
						"系统暂时不支持站点的移动！"));
	}

	/**
	 * Delegates straight to SiteMemberMgr for the given user without a right check, unlike
	 * getWebSites, which always uses the login user.
	 */
	public WebSites getUserSites(User user, WCMFilter filter)
			throws WCMException {
		return this.getSiteMemberMgr().getUserSites(user, filter);
	}

	/**
	 * Delegates to SiteMemberMgr without a right check.
	 */
	public Users getSiteUsers(WebSite site, WCMFilter filter)
			throws WCMException {
		return this.getSiteMemberMgr().getSiteUsers(site, filter);
	}

	/**
	 * Requires right 6 on the site, then hands the raw id string to setSiteMembers with the user
	 * member type.
	 */
	public void addUsersToSite(String userIds, WebSite site)
			throws WCMException {
		this.checkDoSiteMemberRight(site);
		this.setSiteMembers(site, User.OBJ_TYPE, userIds);
	}

	/**
	 * Resolves the site ids for the login user and adds the user to each site. Right 6 is checked
	 * per site, so a site without it throws 1002 after earlier sites were already changed.
	 */
	public void addSitesToUser(String siteIds, User user) throws WCMException {
		WebSites sites = WebSites.findByIds(getLoginUser(), siteIds);
		WebSite site = null;
		for (int i = 0; i < sites.size(); i++) {
			site = (WebSite) sites.getAt(i);
			if (site == null)
				continue;
			this.checkDoSiteMemberRight(site);
			this.getSiteMemberMgr().addSiteUser(site, user);
		}
	}

	/**
	 * Checks right 6 once on the site, then removes each resolved user; null entries in the
	 * resolved list are skipped.
	 */
	public void removeUsersFromSite(String userIds, WebSite site)
			throws WCMException {
		this.checkDoSiteMemberRight(site);
		Users users = Users.findByIds(getLoginUser(), userIds);
		User onest = null;
		for (int i = 0; i < users.size(); i++) {
			onest = (User) users.getAt(i);
			if (onest == null)
				continue;
			this.getSiteMemberMgr().removeSiteUser(site, onest);
		}
	}

	/**
	 * Per-site check and removal in index order, mirroring addSitesToUser, so a failure partway
	 * leaves earlier removals in place.
	 */
	public void removeSitesFromUser(String siteIds, User user)
			throws WCMException {
		WebSites sites = WebSites.findByIds(getLoginUser(), siteIds);
		WebSite site = null;
		for (int i = 0; i < sites.size(); i++) {
			site = (WebSite) sites.getAt(i);
			if (site == null)
				continue;
			this.checkDoSiteMemberRight(site);
			this.getSiteMemberMgr().removeSiteUser(site, user);
		}
	}

	/**
	 * 获得频道管理对象
	 */
	private ChannelMgr getChannelMgr() {
		// A new lookup through DreamFactory on every call; this class keeps no manager instance.
		return (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
	}

	/**
	 * 用户是否有权进行维护站点的机构/用户
	 */
	private void checkDoSiteMemberRight(WebSite site) throws WCMException {
		// Right 6 on the site gates every member change; the error message includes the site.
		if (!AuthServer.hasRight(getLoginUser(), site,
				6))
			throw new WCMException(1002, I18NMessage
					.get(ChannelService.class, "ChannelService.label31",
							"对不起,您无权在")
					+ site
					+ I18NMessage.get(ChannelService.class,
							"ChannelService.label32", "上进行用户/组织的添加与删除."));
	}

	/**
	 * Uses the default right value 64, as getChildren(BaseChannel) does.
	 */
	public boolean isVisible(User user, BaseChannel channel)
			throws WCMException {
		return isVisible(user, channel, 64);
	}

	/**
	 * Decides visibility by kind. A site is visible only when SiteMemberMgr.isBelongToSite says
	 * the user belongs to it, and nRightValue is not consulted. A channel is visible when
	 * AuthServer.hasRightOnSelf grants nRightValue on it. A null user is never visible.
	 */
	public boolean isVisible(User user, BaseChannel channel, int nRightValue)
			throws WCMException {
		if (user == null)
			return false;
		DebugTimer timer = new DebugTimer();
		if (logger.isDebugEnabled()) {
			timer.start();
			logger.debug(user + " is visisble on " + channel);
		}
		// The finally block logs the elapsed time on both return paths and also when an exception
		// escapes.
		try {
			if (channel.isSite()) {
				boolean siteVisibleByUserRight = getSiteMemberMgr()
						.isBelongToSite(user, (WebSite) channel);
				return siteVisibleByUserRight;// 对用户可见的站点
			} else {
				if (!AuthServer.hasRightOnSelf(user, channel, nRightValue))
					return false;
				return true;
			}
		} finally {
			if (logger.isDebugEnabled()) {
				timer.stop();
				logger.debug(user + " is visisble on " + channel + " use ["
						+ timer.getTime() + "]ms");
			}
		}
	}

	/**
	 * Imports sites or channels from a file through ChannelImporter, recorded as one operation. A
	 * null parent means a site import logged against a placeholder object; otherwise it is a
	 * channel import logged against the parent. The importer's Reports is returned on success; on
	 * WCMException the record is closed with the cause and code 1100 is thrown.
	 */
	public Reports importFromFile(String filepath, String fileName,BaseChannel parent) throws WCMException {
		ChannelImporter importer = (ChannelImporter) DreamFactory.createObjectById("ChannelImporter");
		long nLogId = 0;
		String desc = null;
		String oper = null;
		BaseObj objToLog = null;
		
		//区分导入的类型为：站点/频道
		if (parent == null) {
			//为站点
			oper = "SITE_IMPORT";
			desc = I18NMessage.get(ChannelService.class, "ChannelService.label33","导入站点");
			// The placeholder gives the log a WCM type of 100 and a display name from the label,
			// with no table name or id field, and it reports itself as not valid.
			objToLog = new BaseObj() {
				public int getWCMType() {
					return 100; 
				}
				public String getDbTableName() {
					return null;
				}
				public String getIdFieldName() {
					return null;
				}
				public boolean isValid() {
					return false;
				}
				public String toString() {
					return I18NMessage.get(ChannelService.class, "ChannelService.label34","系统");
				}
			};
		} else {
			//为频道
			oper = "CHANNEL_IMPORT";
			desc = I18NMessage.get(ChannelService.class, "ChannelService.label35","导入频道");
			objToLog = parent;
		}
		
		nLogId = LogServer.startRecord(getLoginUserName(), oper, desc, objToLog); 

		// Starts as an empty report set that the importer's result replaces.
		Reports repTotal = new Reports("");
		try
		{
			repTotal = importer.importFromFile(filepath,fileName, parent);
		}catch(WCMException e)
		{
			LogServer.endRecordFailedOperation(nLogId, e);
			repTotal.addFailedReport(desc+I18NMessage.get(ChannelService.class, "ChannelService.label36","失败"), e);
			throw new WCMException(1100, I18NMessage
					.get(ChannelService.class, "ChannelService.label75","")+desc
					+I18NMessage.get(ChannelService.class, "ChannelService.label37","失败!"), e);
		}	
		LogServer.endRecordSucceedOperation(nLogId);
		return repTotal;
	}

	/**
	 * A null channel fails with code 10; otherwise both flags are passed to the exporter and its
	 * returned string comes back unchanged. createFrom feeds such a string to importFromFile as
	 * the file path.
	 */
	public String export(BaseChannel channel, boolean bIncludeDocs,boolean bIncludeExt) throws WCMException {
		if (channel == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label38",
							"要导出的站点/频道为空，无法导出！"));
		ChannelExporter exporter = (ChannelExporter) DreamFactory.createObjectById("ChannelExporter");
		return exporter.export(channel, bIncludeDocs,bIncludeExt);
	}

	/**
	 * A null or empty collection fails with code 10 before any exporter is created.
	 */
	public String export(WebSites sites, boolean bIncludeDocs,boolean bIncludeExt) throws WCMException {
		if (sites == null || sites.isEmpty())
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label39",
							"要导出的站点集合为空，无法导出！"));
		ChannelExporter exporter = (ChannelExporter) DreamFactory.createObjectById("ChannelExporter");
		return exporter.export(sites, bIncludeDocs,bIncludeExt);
	}

	/**
	 * Same guard as the site collection variant, for channels.
	 */
	public String export(Channels channels, boolean bIncludeDocs,boolean bIncludeExt) throws WCMException {
		if (channels == null || channels.isEmpty())
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label40",
							"要导出的频道集合为空，无法导出！"));
		ChannelExporter exporter = (ChannelExporter) DreamFactory.createObjectById("ChannelExporter");
		return exporter.export(channels, bIncludeDocs,bIncludeExt);
	}

	/**
	 * Only a null id string is rejected here; an empty string is still resolved, and an empty
	 * result is then rejected with code 10 by export(Channels, boolean, boolean).
	 */
	public String exportChannels(String channelIds, boolean bIncludeDocs,boolean bIncludeExt) throws WCMException {
		if (channelIds == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label40",
							"要导出的频道集合为空，无法导出！"));
		Channels channels = Channels.findByIds(
				ContextHelper.getLoginUser(), channelIds);
		return this.export(channels, bIncludeDocs,bIncludeExt);
	}

	/**
	 * Rejects, each with code 10, a null id string and an id string that resolves to no sites,
	 * before delegating.
	 */
	public String exportSites(String siteIds, boolean bIncludeDocs,
			boolean bIncludeExt) throws WCMException {
		if (siteIds == null)
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label39",
							"要导出的站点集合为空，无法导出！"));
		WebSites sites = WebSites.findByIds(
				ContextHelper.getLoginUser(), siteIds);
		if (sites == null || sites.isEmpty())
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label39",
							"要导出的站点集合为空，无法导出！"));
		return this.export(sites, bIncludeDocs,bIncludeExt);
	}

	/**
	 * Delegates with no right check; saving and deleting links require right 1 on the link's site.
	 */
	public ContentLinks getContentLinks(WebSite site, WCMFilter filter)
			throws WCMException {
		return this.getContentLinkMgr().getContentLinks(site, filter);
	}

	/**
	 * Requires right 1 on the link's site, then saves under an operation record; any Throwable is
	 * recorded with its cause and wrapped as code 1100.
	 */
	public ContentLink saveContentLink(ContentLink contentLink)
			throws WCMException {
		// 权限判断
		this.assertRightOnContentLink(contentLink.getSite());

		// 写日志
		ContentLink ret = null;
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label15","保存:") + contentLink;
		String oper = contentLink.isAddMode() ? "CONTENTLINK_ADD"
				: "CONTENTLINK_EDIT";
		long nLogId = LogServer.startRecord(getLoginUserName(), oper, desc,
				contentLink);

		try {
			ret = this.getContentLinkMgr().save(contentLink);
		} catch (Throwable err) {
			LogServer.endRecordFailedOperation(nLogId, err);
			throw new WCMException(1100, I18NMessage
					.get(ChannelService.class, "ChannelService.label41",
							"保存内容超链接失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
		return ret;
	}

	/**
	 * Same right check as saveContentLink, then deletion under a CONTENTLINK_DEL record with the
	 * same failure handling.
	 */
	public void deleteContentLink(ContentLink contentLink) throws WCMException {
		// 权限判断
		this.assertRightOnContentLink(contentLink.getSite());

		// 写日志
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label17","删除:") + contentLink;
		long nLogId = LogServer.startRecord(getLoginUserName(),
				"CONTENTLINK_DEL", desc, contentLink);

		// 真正删除
		try {
			this.getContentLinkMgr().delete(contentLink);
		} catch (Throwable err) {
			LogServer.endRecordFailedOperation(nLogId, err);
			throw new WCMException(1100, I18NMessage
					.get(ChannelService.class, "ChannelService.label42",
							"删除内容超链接失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
	}

	/**
	 * Null entries are skipped; each other link is deleted in index order with its own right check
	 * and record, stopping at the first failure.
	 */
	public void deleteContentLinks(ContentLinks contentLinks)
			throws WCMException {
		if (contentLinks == null || contentLinks.isEmpty())
			return;
		ContentLink content = null;
		for (int i = 0; i < contentLinks.size(); i++) {
			content = (ContentLink) contentLinks.getAt(i);
			if (content != null)
				this.deleteContentLink(content);
		}
	}

	/**
	 * 返回内容超链接的管理类
	 */
	private ContentLinkMgr getContentLinkMgr() {
		return (ContentLinkMgr) DreamFactory
				.createObjectById("ContentLinkMgr");
	}

	/**
	 * 判断当前操作用户对指定的站点是否有管理内容超链接的权限
	 */
	private void assertRightOnContentLink(WebSite site) throws WCMException {
		// Right 1 on the site, shared by saveContentLink and deleteContentLink.
		if (!AuthServer.hasRight(this.getLoginUser(), site,
				1))
			throw new WCMException(1002,I18NMessage.get(
					ChannelService.class, "ChannelService.label43",
					"你无权管理站点的内容超链接!"));
	}

	/**
	 * Reads the current context user on each call.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Supplies the user name for LogServer.startRecord in every logged method except save, which
	 * uses the user it already fetched.
	 */
	private String getLoginUserName() {
		return this.getLoginUser().getName();
	}

	/**
	 * 返回分发管理的管理类
	 */
	private AutoTransmitMgr getAutoTransmitMgr() {
		return (AutoTransmitMgr) DreamFactory
				.createObjectById("AutoTransmitMgr");
	}

	/**
	 * Looks up the distribution link by id and deletes it through AutoTransmitMgr; an unknown id
	 * fails with code 10. No right check is made here.
	 */
	public void deleteChannelSyn(int channelSyn) throws WCMException {
		ChannelSyn obj = ChannelSyn.findById(channelSyn);
		if (obj == null) {
			throw new WCMException(10,
					I18NMessage.get(ChannelService.class,
							"ChannelService.label44", "传入参数无效，没有找到ID为[")
							+ channelSyn
							+ I18NMessage.get(ChannelService.class,
									"ChannelService.label45", "]的ChannelSyn，删除操作中止！"));
		}
		this.getAutoTransmitMgr().delete(obj);
	}

	/**
	 * Null or blank input does nothing. Ids are split on commas and deleted one at a time; a token
	 * that is not a plain integer, e.g. " 2" in "1, 2", makes Integer.parseInt throw
	 * NumberFormatException after the earlier ids were deleted.
	 */
	public void deleteChannelSyns(String channelSyns) throws WCMException {
		if (channelSyns == null || channelSyns.trim().length() <= 0)
			return;
		StringTokenizer idTokenizer = new StringTokenizer(channelSyns, ",");
		while (idTokenizer.hasMoreTokens()) {
			this.deleteChannelSyn(Integer.parseInt(idTokenizer.nextToken()));
		}
	}

	/**
	 * An unknown source channel id fails with code 10; otherwise the links from that channel are
	 * listed under the filter.
	 */
	public ChannelSyns getChannelSyns(int fromChannelId, WCMFilter filter)
			throws WCMException {
		Channel fromChannel = Channel.findById(fromChannelId);
		if (fromChannel == null) {
			throw new WCMException(10,
					I18NMessage.get(ChannelService.class,
							"ChannelService.label76", "传入参数无效，没有找到ID为[")
							+ fromChannelId
							+ I18NMessage.get(ChannelService.class,
									"ChannelService.label46", "]的频道！"));
		}
		return this.getAutoTransmitMgr().getChannelSyns(fromChannel, filter);
	}

	/**
	 * Saves one copy of channelSyn per target id: each token is parsed, set as the target channel
	 * id on the result of cloneToNewObj, and saved. For "5,7" two objects with target ids 5 and 7
	 * are saved and returned in that order. Blank ids fail with code 10.
	 */
	public ChannelSyns saveChannelSyns(ChannelSyn channelSyn,
			String toChannelIds) throws WCMException {
		if (toChannelIds == null || toChannelIds.trim().length() <= 0) {
			throw new WCMException(10, I18NMessage
					.get(ChannelService.class, "ChannelService.label47",
							"传入频道ID为空，必须指定接收分发的频道！"));
		}
		StringTokenizer idTokenizer = new StringTokenizer(toChannelIds, ",");
		ChannelSyns retSyns = ChannelSyns
				.createNewInstance(this.getLoginUser());
		ChannelSyn toChannelSyn = null;
		while (idTokenizer.hasMoreTokens()) {
			toChannelSyn = (ChannelSyn) channelSyn.cloneToNewObj();
			toChannelSyn.setToChannelId(Integer.parseInt(idTokenizer
					.nextToken()));
			retSyns.addElement(this.saveChannelSyn(toChannelSyn));
		}
		return retSyns;
	}

	/**
	 * Delegates to AutoTransmitMgr.save with no checks of its own.
	 */
	public ChannelSyn saveChannelSyn(ChannelSyn channelSyn) throws WCMException {
		return this.getAutoTransmitMgr().save(channelSyn);
	}

	/**
	 * Lists recycled sites through ChannelMgr without a right check of its own.
	 */
	public WebSites getRecycleSites(WCMFilter filter) throws WCMException {
		return this.getChannelMgr().getRecycleSites(filter);
	}

	/**
	 * Resolves the site id; an unknown id fails with code 200006.
	 */
	public Reports createFrom(int siteId, boolean bWithTemplate)
			throws WCMException {
		// 找到源站点对象
		WebSite webSite = WebSite.findById(siteId);
		if (webSite == null)
			throw new WCMException(200006,
					I18NMessage.get(ChannelService.class, "ChannelService.label48",
							"没有找到指定的站点,[id=")
							+ siteId + "].");
		return this.createFrom(webSite, bWithTemplate);
	}

	/**
	 * Copies a site by exporting it and importing the export with no parent, all under one
	 * SITE_CREATEFROM record. Documents are always exported; bWithTemplate only sets the third
	 * export flag. The title of the first success report, or of the first failure report when
	 * there are no successes, is then rewritten.
	 */
	public Reports createFrom(WebSite webSite, boolean bWithTemplate)
			throws WCMException {
		if (webSite == null)
			throw new WCMException(10,
					I18NMessage.get(ChannelService.class, "ChannelService.label49",
							"没有指定类似创建的源站点!"));

		long nLogId = LogServer.startRecord(getLoginUserName(),
				"SITE_CREATEFROM", I18NMessage.get(
						ChannelService.class, "ChannelService.label50",
						"类似创建站点"), webSite);
		Reports repTotal = new Reports("");
		try {
			ChannelExporter exporter = (ChannelExporter) DreamFactory
					.createObjectById("ChannelExporter");

			String exportId = null;
			if (bWithTemplate)
				exportId = exporter.export(webSite, true, true);
			else
				exportId = exporter.export(webSite, true, false);

			// 导入
			ChannelImporter importer = (ChannelImporter) DreamFactory
					.createObjectById("ChannelImporter");
			// The null parent is the same case importFromFile in this class records as a site
			// import; the file name is passed as null.
			repTotal = importer.importFromFile(exportId,null, null);
			repTotal.setTitle(I18NMessage.get(ChannelService.class,
					"ChannelService.label50", "类似创建站点"));
			// 修改导入之后的报告标题
			List lstSucessedReport = repTotal.getSucessedReporter();
			Report rep = null;
			if (!(lstSucessedReport.isEmpty())) {
				rep = (Report) lstSucessedReport.get(0);
				rep.setRportTitle(I18NMessage.get(ChannelService.class,
						"ChannelService.label51", "成功创建站点!"));

			} else {
				rep = repTotal.getFailedReporterAt(0);
				rep.setRportTitle(I18NMessage.get(ChannelService.class,
						"ChannelService.label52", "创建站点失败!"));
			}

		} catch (WCMException err) {
			LogServer.endRecordFailedOperation(nLogId, err);
			repTotal.addFailedReport(I18NMessage.get(ChannelService.class,
					"ChannelService.label53", "类似创建站点失败"), err);
			throw new WCMException(1100, I18NMessage.get(
					ChannelService.class, "ChannelService.label54",
					"类似创建站点失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
		return repTotal;
	}

	/**
	 * Resolves the channel id; an unknown id fails with code 200006.
	 */
	public Reports createFrom(int chnlId, BaseChannel parent)
			throws WCMException {
		// 找到源频道对象
		Channel chnl = Channel.findById(chnlId);
		if (chnl == null)
			throw new WCMException(200006,
					I18NMessage.get(ChannelService.class, "ChannelService.label55",
							"没有找到指定的频道,[id=")
							+ chnlId + "]!");
		return this.createFrom(chnl, parent);
	}

	/**
	 * Copies a channel under parent by export and re-import with both export flags true, recorded
	 * as CHANNEL_CREATEFROM against the source channel. Both chnl and parent must be non-null
	 * (code 10), and report titles are rewritten as in the site variant.
	 */
	public Reports createFrom(Channel chnl, BaseChannel parent)
			throws WCMException {
		if (chnl == null)
			throw new WCMException(10,
					I18NMessage.get(ChannelService.class, "ChannelService.label56",
							"没有指定类似创建的源频道!"));
		if (parent == null)
			throw new WCMException(10,
					I18NMessage.get(ChannelService.class, "ChannelService.label57",
							"没有指定新频道的父节点!"));
		long nLogId = LogServer.startRecord(getLoginUserName(),
				"CHANNEL_CREATEFROM", I18NMessage.get(
						ChannelService.class, "ChannelService.label58",
						"类似创建频道"), chnl);
		Reports repTotal = new Reports("");
		try {
			ChannelExporter exporter = (ChannelExporter) DreamFactory
					.createObjectById("ChannelExporter");
			String exportId = exporter.export(chnl, true, true);

			// 导入
			ChannelImporter importer = (ChannelImporter) DreamFactory
					.createObjectById("ChannelImporter");
			// The export result is imported directly under the given parent; this method checks no
			// right on parent.
			repTotal = importer.importFromFile(exportId,null, parent);
			repTotal.setTitle(I18NMessage.get(ChannelService.class,
					"ChannelService.label58", "类似创建频道"));
			// 修改导入之后的报告标题
			List lstSucessedReport = repTotal.getSucessedReporter();
			Report rep = null;
			if (!(lstSucessedReport.isEmpty())) {
				rep = (Report) lstSucessedReport.get(0);
				rep.setRportTitle(I18NMessage.get(ChannelService.class,
						"ChannelService.label59", "成功创建频道!"));

			} else {
				rep = repTotal.getFailedReporterAt(0);
				rep.setRportTitle(I18NMessage.get(ChannelService.class,
						"ChannelService.label60", "创建频道失败!"));
			}

		} catch (WCMException err) {
			LogServer.endRecordFailedOperation(nLogId, err);
			repTotal.addFailedReport(I18NMessage.get(ChannelService.class,
					"ChannelService.label61", "类似创建频道失败"), err);
			throw new WCMException(1100,I18NMessage.get(
					ChannelService.class, "ChannelService.label62",
					"类似创建频道失败!"), err);
		}
		LogServer.endRecordSucceedOperation(nLogId);
		return repTotal;
	}

	/**
	 * 返回站点成员管理的管理对象
	 */
	private SiteMemberMgr getSiteMemberMgr() {
		return (SiteMemberMgr) DreamFactory
				.createObjectById("SiteMemberMgr");
	}

	/**
	 * Same pattern as addUsersToSite, with the group member type.
	 */
	public void addGroupsToSite(String groupIds, WebSite site)
			throws WCMException {
		this.checkDoSiteMemberRight(site);
		this.setSiteMembers(site, Group.OBJ_TYPE, groupIds);
	}

	/**
	 * Checks right 6 and adds per site, so a site lacking the right throws after earlier sites
	 * were changed.
	 */
	public void addSitesToGroup(String siteIds, Group group)
			throws WCMException {
		WebSites sites = WebSites.findByIds(getLoginUser(), siteIds);
		WebSite site = null;
		for (int i = 0; i < sites.size(); i++) {
			site = (WebSite) sites.getAt(i);
			if (site == null)
				continue;
			this.checkDoSiteMemberRight(site);
			this.getSiteMemberMgr().addSiteGroup(site, group);
		}
	}

	/**
	 * One right 6 check on the site, then each resolved group is removed; null entries are
	 * skipped.
	 */
	public void removeGroupsFromSite(String groupIds, WebSite site)
			throws WCMException {
		this.checkDoSiteMemberRight(site);
		Groups groups = Groups.findByIds(getLoginUser(), groupIds);
		Group onest = null;
		for (int i = 0; i < groups.size(); i++) {
			onest = (Group) groups.getAt(i);
			if (onest == null)
				continue;
			this.getSiteMemberMgr().removeSiteGroup(site, onest);
		}
	}

	/**
	 * Per-site check and removal in index order, mirroring addSitesToGroup.
	 */
	public void removeSitesFromGroup(String siteIds, Group group)
			throws WCMException {
		WebSites sites = WebSites.findByIds(getLoginUser(), siteIds);
		WebSite site = null;
		for (int i = 0; i < sites.size(); i++) {
			site = (WebSite) sites.getAt(i);
			if (site == null)
				continue;
			this.checkDoSiteMemberRight(site);
			this.getSiteMemberMgr().removeSiteGroup(site, group);
		}
	}

	/**
	 * Delegates to SiteMemberMgr without a right check.
	 */
	public Groups getSiteGroups(WebSite site, WCMFilter filter)
			throws WCMException {
		return this.getSiteMemberMgr().getSiteGroups(site, filter);
	}

	/**
	 * Delegates to SiteMemberMgr without a right check.
	 */
	public Roles getSiteRoles(WebSite site, WCMFilter filter)
			throws WCMException {
		return this.getSiteMemberMgr().getSiteRoles(site, filter);
	}

	/**
	 * Saves an extended field of a site or channel: the channel must be non-null and the user
	 * needs right 19 on it. The manager's result replaces extField as the return value, and
	 * synToContentModels is passed through. A WCMException closes the record with the cause and
	 * becomes code 1100.
	 */
	public ContentExtField saveExtField(BaseChannel channel, ContentExtField extField,boolean synToContentModels ) throws WCMException {
		this.assertNotNull(channel);
		this.assertEditRightOnBaseChannel(channel);
		
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label63","保存") + extField;
		long nLogId = LogServer.startRecord(getLoginUserName(), "EXTENTEDFIELD_EDIT", desc, extField);
		ContentExtField ret = extField;
		try
		{
			ret = this.getExtFieldMgr().save(channel, ret,synToContentModels);
		}catch(WCMException e)
		{
			LogServer.endRecordFailedOperation(nLogId, e);
			throw new WCMException(1100,I18NMessage.get(
					ChannelService.class, "ChannelService.label64",
					"保存扩展字段失败!"), e);
		}
		LogServer.endRecordSucceedOperation(nLogId);
		return ret;
	}

	public void deleteExtFields(BaseChannel channel, String extieldIds,boolean synToContentModels)
			throws WCMException {
	
		// Null or whitespace-only ids fail with code 10 before any lookup.
		if(this.emptyString(extieldIds))throw new WCMException(10,I18NMessage.get(ChannelService.class,"ChannelService.label65","无效的Id序列!"));
		// Fields are resolved for the login user and each goes through deleteExtFiled, which
		// checks ownership, so the first field not belonging to channel stops the loop with
		// earlier ones already deleted.
		ContentExtFields fields = ContentExtFields.findByIds(getLoginUser(), extieldIds);
		ContentExtField field = null;
		for(int i=0 ; i<fields.size() ; i++)
		{
			field = (ContentExtField)fields.getAt(i);
			if(field == null)continue;
			this.deleteExtFiled(channel,field,synToContentModels);
		}
	}

	/**
	 * Requires a non-null channel, right 19 and a field that belongs to the channel, then deletes
	 * under an EXTENTEDFIELD_DEL record; the manager's WCMException is rethrown unwrapped.
	 */
	public void deleteExtFiled(BaseChannel channel, ContentExtField extField,boolean synToContentModels ) throws WCMException {
		this.assertNotNull(channel);
		this.assertEditRightOnBaseChannel(channel);
		this.assertCorrectData(channel, extField);
		
		String desc = I18NMessage.get(ChannelService.class, "ChannelService.label7","删除[") + extField + "]";
		long nLogId = LogServer.startRecord(getLoginUserName(), "EXTENTEDFIELD_DEL", desc, extField);
		try
		{
			this.getExtFieldMgr().delete(channel, extField,synToContentModels);
			// The success record is closed inside the try, right after the delete returns.
			LogServer.endRecordSucceedOperation(nLogId);
		}
		catch(WCMException e)
		{
			LogServer.endRecordFailedOperation(nLogId, e);
			throw e;
		}
	}

	/**
	 * No right check; the filter goes to the manager as given.
	 */
	public ContentExtFields getExtFields(BaseChannel channel, WCMFilter filter)throws WCMException {
		return this.getExtFieldMgr().getExtFields(channel, filter);
	}

	private void assertCorrectData(BaseChannel channel, ContentExtField extField) throws WCMException
	{
		// A field belongs to a channel only when both its object id and object type match the
		// channel's id and WCM type; e.g. a field with the right id but another type is rejected
		// with code 10.
		if(extField.getObjId() != channel.getId() || extField.getObjType() != channel.getWCMType())
			throw new WCMException(10, "[" + extField + 
					I18NMessage.get(ChannelService.class,"ChannelService.label66","]不是[") + channel+ 
					I18NMessage.get(ChannelService.class,"ChannelService.label67","]下的扩展字段"));
	}
	/**
	 * Also called with a WebSite by setSiteMembers, which compiles because the parameter type is
	 * BaseChannel.
	 */
	private void assertNotNull(BaseChannel channel) throws WCMException
	{
		if(channel == null)
			throw new WCMException(10,
			I18NMessage.get(ChannelService.class,"ChannelService.label68","指定的站点/频道无效!"));
	}
	private void assertEditRightOnBaseChannel(BaseChannel channel) throws WCMException
	{
		// Right 19 guards both saving and deleting extended fields.
		if(!AuthServer.hasRight(getLoginUser(), channel, 19))
			throw new WCMException(1002, I18NMessage.get(ChannelService.class,
					"ChannelService.label69","对不起,您无权修改[") + channel + I18NMessage.get(ChannelService.class,
					"ChannelService.label70","]的扩展字段!"));
	}
	private boolean emptyString(String value)
	{
		// Whitespace-only strings count as empty, e.g. "  " returns true.
		return value == null || value.trim().length() == 0;
	}
	private ContentExtFieldMgr getExtFieldMgr()
	{
		return (ContentExtFieldMgr)DreamFactory.createObjectById("ContentExtFieldMgr");
	}
	
	/**
	 * Resolves the site id, where an unknown id gives 200006, and delegates to
	 * setSiteMembers(WebSite, int, String).
	 */
	public void setSiteMembers(int siteId, int memberType, String memberIds) throws WCMException
	{
		WebSite site = WebSite.findById(siteId);
		if(site == null)
			throw new WCMException(200006,
					I18NMessage.get(ChannelService.class,"ChannelService.label71","没有找到id为[")+siteId+
					I18NMessage.get(ChannelService.class,"ChannelService.label72","]的站点!"));
		this.setSiteMembers(site, memberType, memberIds);
	}
	
	/**
	 * Performs no right check of its own; addUsersToSite, addGroupsToSite and addRolesToSite call
	 * checkDoSiteMemberRight first. How memberIds is applied is left to
	 * SiteMemberIdsMan.dowithIds.
	 */
	public void setSiteMembers(WebSite site, int memberType,String memberIds) throws WCMException
	{
		this.assertNotNull(site);
		SiteMemberIdsMan man = new SiteMemberIdsMan(site,memberType);
		man.dowithIds(memberIds);
	}

	/**
	 * Same pattern as addUsersToSite, with the role member type.
	 */
	public void addRolesToSite(String roleIds, WebSite site) throws WCMException {
		this.checkDoSiteMemberRight(site);
		this.setSiteMembers(site, Role.OBJ_TYPE, roleIds);
	}
	/**
	 * Unlike the user and group removals, roles are removed through removeSiteMember by site id,
	 * role type and role id.
	 */
	public void removeRolesFromSite(String memberIds, WebSite site) throws WCMException
	{
		this.checkDoSiteMemberRight(site);
		Roles roles = Roles.findByIds(getLoginUser(), memberIds);
		Role onest = null;
		for (int i = 0; i < roles.size(); i++) {
			onest = (Role) roles.getAt(i);
			if (onest == null)
				continue;
			this.getSiteMemberMgr().removeSiteMember(site.getId(), Role.OBJ_TYPE, onest.getId());
		}
	}
	/**
	 * 清空回收站中的所有文档
	 * @throws WCMException
	 */
	public void emptyRecycleBin(int channelId) throws WCMException
	{
		// An unknown channel id gives 200006; an empty recycle bin returns without calling the
		// document service.
		Channel channel = Channel.findById(channelId);
		this.assertChannelNotFound(channel, channelId);
		Documents docsInRecycle = this.getRecycleDocuments(channel,null);
		if(docsInRecycle.isEmpty())return ;
		// The whole recycled set is handed to the document service together with the channel and
		// true.
		ServiceHelper.createDocumentService().delete(docsInRecycle,channel,true);
	}
	
	/**
	 * 恢复回收站中的所有文档
	 * @param channelId
	 * @throws WCMException
	 */
	public void restoreAllInRecycleBin(int channelId) throws WCMException
	{
		// Unlike emptyRecycleBin, an empty recycle bin is an error here, code 10.
		Channel channel = Channel.findById(channelId);
		this.assertChannelNotFound(channel, channelId);
		Documents docsInRecycle = this.getRecycleDocuments(channel,null);
		if(docsInRecycle.isEmpty())
			throw new WCMException(10,I18NMessage.get(ChannelService.class,
					"ChannelService.label73","指定的频道回收站中没有文档!"));
		// The documents are handed over as an id string together with the channel id.
		ServiceHelper.createDocumentService().restore(docsInRecycle.getIdListAsString(),channelId);
	}
	
	private void assertChannelNotFound(Channel channel,int channelId) throws WCMException
	{
		// Throws code 200006 only when the channel is null, that is, when the id lookup found
		// nothing.
		if(channel == null)
			throw new WCMException(200006,
					I18NMessage.get(ChannelService.class,"ChannelService.label74","没有找到指定的频道![id=")
					+channelId+"].");
	}

}
