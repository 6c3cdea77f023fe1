/*
 * Manages document distribution settings between channels (ChannelSyn) and per-document
 * distribution records (DocumentSyn), for saving, deleting and querying them as the logged-in
 * user. Before a channel setting is saved, a recursive check walks the target channel's own
 * outgoing settings to reject a channel that sends to itself or back to its source. Queries build
 * a WCMFilter on the source or target channel column, merge in the caller's filter, and open a
 * ChannelSyns collection as the login user. getSynSrcChannels and getSynToChannels instead open
 * Channels through a filter on the setting table that selects the opposite column.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.DocumentSyn;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class AutoTransmitMgr {

	private static Logger m_oLogger = Logger.getLogger(AutoDocBakMgr.class);

	/**
	 * Returns the current login user from ContextHelper but throws WCMException 1001 instead of
	 * returning null, so callers can pass the result straight to save, delete and collection
	 * constructors.
	 */
	private User getLoginUser() throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        if (loginUser == null) {
            throw new WCMException(1001,I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label1",
							     "用户未登录或登录超时!"));
        }
        return loginUser;
    }

	/**
	 * Shared null guard: throws WCMException code 10, so later calls are never made on a null
	 * object.
	 */
	private void assertNotNull(BaseObj obj) throws WCMException {
		if (obj == null) {
			throw new WCMException(10, I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label2",
									  "无效的对象[null],无法完成操作!"));
		}
	}

	/**
	 * 保存频道的文档自动分发配置信息
	 * 
	 * @param oChnnelSyn
	 *            文档自动分发配置对象
	 * @return
	 * @throws WCMException
	 */
	public ChannelSyn save(ChannelSyn oChnnelSyn) throws WCMException {
		// Order matters: the setting must pass the loop check in validate before it is persisted,
		// so a rejected setting is never saved.
		assertNotNull(oChnnelSyn);
		validate(oChnnelSyn);
		oChnnelSyn.save(getLoginUser());
		return oChnnelSyn;
	}

	/**
	 * 保存文档分发配置信息
	 * 
	 * @param oDocSyn
	 *            文档分发配置对象
	 * @return
	 * @throws WCMException
	 */
	public DocumentSyn saveDocumentSyn(DocumentSyn oDocSyn) throws WCMException {
		// Unlike save, no loop check is run for document-level settings; only the null check comes
		// before saving.
		assertNotNull(oDocSyn);
		oDocSyn.save(getLoginUser());
		return oDocSyn;
	}

	/**
	 * 删除指定的文档自动分发配置信息
	 * 
	 * @param oChannelSyn
	 * @throws WCMException
	 */
	public void delete(ChannelSyn oChannelSyn) throws WCMException {
		// A null setting is ignored rather than treated as an error.
		if (oChannelSyn == null) {
			return;
		}
		
		// Deletion is refused with code 200006 when canEdit is false for the login user; the
		// message is formatted with getLoginUser().toString() as its only argument.
		if (!oChannelSyn.canEdit(getLoginUser()))
			throw new WCMException(200006,
								   CMyString.format(I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label3",
							          "配置信息暂时被 [{0}] 锁定，无法删除。"),
								   new String[]{ getLoginUser().toString()}));
		
		oChannelSyn.delete(getLoginUser());
	}

	/**
	 * 删除指定的文档分发配置信息
	 * 
	 * @param oDocumentSyn
	 * @throws WCMException
	 */
	public void deleteDocumentSyn(DocumentSyn oDocumentSyn) throws WCMException {
		if (oDocumentSyn == null) {
			return;
		}
		
		// Same edit check and error code as delete, applied to a document-level record.
		if (!oDocumentSyn.canEdit(getLoginUser()))
			throw new WCMException(200006,
								   CMyString.format(I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label4",
								   "TransmittedDoc对象暂时被 [{0}] 锁定，无法删除。"),
								   new String[]{ getLoginUser().toString()}));
		
		oDocumentSyn.delete(getLoginUser());
	}

	/**
	 * 为指定的频道，获取关于此频道的文档自动分发配置信息
	 * 
	 * @param oChannel
	 * @param filter
	 *            过滤频道文档自动分发配置信息的过滤器，如发布类型等
	 * @return 自动分发配置信息的集合
	 * @throws WCMException
	 */
	public ChannelSyns getChannelSyns(Channel oChannel, WCMFilter filter)
			throws WCMException {
		// Delegates with bInverse=false, so the results are settings in which the channel is the
		// source.
		return this.getChannelSyns(oChannel, filter, false);
	}

	/**
	 * 为指定的频道，获取关于此频道的文档自动分发配置信息
	 * 
	 * @param oChannel
	 * @param filter
	 *            过滤频道文档自动分发配置信息的过滤器，如发布类型等
	 * @param bInverse
	 *            是否反向获取,即获取以[oChannel]为分发目标的配置，否则获取以[oChannel]为来源的配置
	 * @return 自动分发配置信息的集合
	 * @throws WCMException
	 */
	public ChannelSyns getChannelSyns(Channel oChannel, WCMFilter filter,
			boolean bInverse) throws WCMException {
		// 断言频道不为空
		assertNotNull(oChannel);

		// 合成过滤器，查询指定频道的文档自动分发配置信息
		WCMFilter oMyFilter = new WCMFilter("",
									(bInverse ? "ToChannel=?" : "SRCCHANNEL=?"),
									"CHANNELSYNID desc");
		// Binds the channel id to the single ? placeholder at index 0, then merges in the caller's
		// filter, which may be null, as validate passes; results are ordered newest id first.
		oMyFilter.addSearchValues(0, oChannel.getId());
		oMyFilter.mergeWith(filter);

		// 获取频道的文档自动分发配置
		ChannelSyns oChannelSyns = new ChannelSyns(getLoginUser());
		// An open failure is logged at debug level and rethrown as code 1100 with the original
		// exception as cause.
		try {
			oChannelSyns.open(oMyFilter);
			return oChannelSyns;
		} catch (WCMException e) {
			m_oLogger.debug(e.getStackTraceText());
			throw new WCMException(1100,
								   I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label5",
								   "获取频道的文档自动分发配置信息失败!"), e);
		}
	}
	
	/**
	 * 为指定的频道，获取以此频道为来源或目标的文档自动分发配置信息
	 * 
	 * @param oChannel
	 * @param filter
	 *            过滤频道文档自动分发配置信息的过滤器，如发布类型等
	 * @return 自动分发配置信息的集合
	 * @throws WCMException
	 */
	public ChannelSyns getRelatedChannelSyns(Channel oChannel, WCMFilter filter)
			throws WCMException {
		// 断言频道不为空
		assertNotNull(oChannel);
		
		// 合成过滤器，查询指定频道的文档自动分发配置信息
		int nChannelId = oChannel.getId();
		// The int id is concatenated into the condition, so for channel 5 it reads SRCCHANNEL=5 OR
		// TOCHANNEL=5 and matches settings in either direction.
		WCMFilter oMyFilter = new WCMFilter("",
											"SRCCHANNEL=" + nChannelId + " OR TOCHANNEL=" + nChannelId,
											"CHANNELSYNID desc");
		oMyFilter.mergeWith(filter);
		
		// 获取频道的文档自动分发配置
		ChannelSyns oChannelSyns = new ChannelSyns(getLoginUser());
		try {
			oChannelSyns.open(oMyFilter);
			return oChannelSyns;
		} catch (WCMException e) {
			m_oLogger.debug(e.getStackTraceText());
			throw new WCMException(1100,
								   I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label5",
								   "获取频道的文档自动分发配置信息失败!"), e);
		}
	}

	/**
	 * 检查指定的发布配置信息是否合法，即要保证分发配置目标频道没有构成回路且不能包含当前频道。
	 * 
	 * @param oChannelSyn
	 * @return
	 * @throws WCMException
	 */
	private boolean validate (ChannelSyn oChannelSyn) throws WCMException {
		// Checks the pair formed by the setting's source channel and target channel.
		assertNotNull(oChannelSyn);
		return validate(oChannelSyn.getSrcChannel(), oChannelSyn.getToChannel());
	}

	/**
	 * 检查指定的频道之间是否构成回路关系
	 * @param oCurrentChannel
	 * @param oToChannel
	 * @return
	 * @throws WCMException
	 */
	private boolean validate(Channel oCurrentChannel, Channel oToChannel) throws WCMException{

		assertNotNull(oCurrentChannel);
		assertNotNull(oToChannel);

		// 断言当前频道和发布目标频道不能为同一频道
		if (oCurrentChannel == oToChannel) {
			// A setting whose source and target are the same object is rejected with code 10.
			throw new WCMException(10, 
								   I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label6",
								   "频道不能分发给自己！"));
		}
		// 断言发布目标频道的分发目标中不包含当前频道
		// 即，不允许频道A分发给B,B分发给A
		ChannelSyns oToSyns = this.getChannelSyns(oToChannel, null);

		// If the target has no outgoing settings, no path can lead back to the current channel, so
		// this branch of the walk ends.
		if (oToSyns == null || oToSyns.isEmpty()) {
			// 目标频道的发布目标也为空，故，不可能再构成回路了
			return true;
		}
		Channel oTempToChannel = null;
		Channel oNextChannel = null;
		// Depth-first walk. For example, with settings A->B and B->C, saving C->A calls
		// validate(C, A), which loads A's targets (B) and compares B with C. It then recurses into
		// validate(C, B), which loads B's targets (C) and compares C with C, throwing code 10 on a
		// match. Each level reloads settings from the store.
		for (int i = 0; i < oToSyns.size(); i++) {
			oTempToChannel = ((ChannelSyn) oToSyns.getAt(i)).getToChannel();
			if (oTempToChannel == oCurrentChannel) {
				throw new WCMException(10, 
						I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label7",
						"操作失败！文档自动分发配置有误，频道构成回路！"));
			}
			// 继续递归检查目标频道的发布关系
			validate(oCurrentChannel, oTempToChannel);
		}
		// The value is always true when nothing was thrown; save ignores it and relies on the
		// exception.
		return true;
	}

	/**
	 * 构造获取与当前频道存在分发关系的频道的过滤器
	 * 
	 * @param currentChannel
	 * @param sConField
	 * @param sRefField
	 * @return
	 */
	private WCMFilter constructSynChannelsFilter(Channel currentChannel,
			String sConField, String sRefField) throws WCMException {
		if (currentChannel == null) {
			throw new WCMException(10, 
					I18NMessage.get(AutoTransmitMgr.class,"AutoTransmitMgr.label8",
					"当前频道无效,无法取得给它分发文档的频道"));
		}
		// Builds a filter on table WCMCHANNELSYN. For channel 7 with (ToChannel, SrcChannel), the
		// condition is WCMCHANNELSYN.ToChannel=7 and the selected field is SrcChannel as
		// CHANNELID, which the Channels query then uses.
		String conField = "WCMCHANNELSYN." + sConField + "="
				+ currentChannel.getId();
		String refField = sRefField + " as " + "CHANNELID";
		WCMFilter filter = new WCMFilter("WCMCHANNELSYN", conField, "",
				refField);
		return filter;
	}

	/**
	 * 获取文档分发给当前频道的来源频道集合,即取得向当前频道发送文档的频道
	 * 
	 * @param currentChannel
	 * @return
	 */
	public Channels getSynSrcChannels(Channel currentChannel)
			throws WCMException {
		WCMFilter filter = constructSynChannelsFilter(currentChannel,
				"ToChannel", "SrcChannel");
		// Calls ContextHelper.getLoginUser() directly, so here a missing login is not turned into
		// code 1001.
		return Channels.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}

	/**
	 * 获取当前频道的文档发布的目标频道，分发目标频道数据
	 * 
	 * @param currentChannel
	 * @return
	 * @throws WCMException
	 */
	public Channels getSynToChannels(Channel currentChannel)
			throws WCMException {
		// Same query with the columns swapped: returns the channels this channel sends to.
		WCMFilter filter = constructSynChannelsFilter(currentChannel,
				"SrcChannel", "ToChannel");
		return Channels.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}
}
