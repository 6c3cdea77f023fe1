/*
 * Keeps a registry from metadata view ids to default-channel maker class names, filled when this
 * config server starts, and uses it to build a default channel for a view. It also returns the
 * channels employing a view, filtered to those the user holds right 31 on. getInstance finds the
 * running instance by SERVICE_ID, so lookups only succeed after doStart has run.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.config.TRSConfigServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 元数据默认栏目构造器中心
 */
public class DefaultChannelMakerCenter extends BaseConfigServer {
	/**
	 * 服务ID
	 */
	public static final String SERVICE_ID = "defaultChannelCenter";

	private static Logger logger = Logger
			.getLogger(DefaultChannelMakerCenter.class);

	/**
	 * { ViewId = 构造器类名 }
	 */
	private Hashtable m_hMakers = new Hashtable();

	/**
	 * m_sAppName ties this instance to SERVICE_ID, the id getInstance later uses to find it.
	 */
	public DefaultChannelMakerCenter() {
		m_sAppName = SERVICE_ID;
	}

	/*
	 * @see com.calbedor.infra.config.BaseConfigServer#doShutdown()
	 */
	protected void doShutdown() {

	}

	/*
	 * @see com.calbedor.infra.config.BaseConfigServer#doStart()
	 */
	protected boolean doStart() {
		// Each discovered implementor class is instantiated once, only to read the view ids it
		// registers. A class that fails is logged and skipped so the others still register, and a
		// later maker for the same view id replaces an earlier one.
		Iterator itCreators = WCMDiscoveryFactory.getDiscovery()
				.getImplementors(IDefaultChannelMaker.class.getName());
		while (itCreators.hasNext()) {
			String sMakerClassName = (String) itCreators.next();
			try {
				IDefaultChannelMaker maker = (IDefaultChannelMaker) Class
						.forName(sMakerClassName).newInstance();
				int[] pViewid = maker.registerViewIds();
				for (int i = 0; i < pViewid.length; i++) {
					m_hMakers.put(new Integer(pViewid[i]), sMakerClassName);
				}
			} catch (Throwable e) {
				logger
						.error(
								I18NMessage.get(DefaultChannelMakerCenter.class,
										"DefaultChannelMakerCenter.label1", "注册默认栏目构造器[ClassName=")
										+ sMakerClassName
										+ I18NMessage
												.get(
														DefaultChannelMakerCenter.class,
														"DefaultChannelMakerCenter.label2",
														"]失败！"), e);
			}
		}
		// Returns true even when some makers failed to register.
		return true;
	}

	/**
	 * 获取并执行某个默认栏目构造器制造默认栏目
	 * 
	 * @param _loginUser
	 *            当前登录用户
	 * @param _nViewId
	 *            元数据集合ID
	 * 
	 * @return 返回null，表示找不到对应的构造器，用户必须选择栏目
	 * 
	 * @throws WCMException
	 */
	public Channel makeDefaultChannel(User _loginUser, int _nViewId)
			throws WCMException {
		// A fresh maker is instantiated on every call; if instantiation fails, the error is logged
		// and null is returned, the same as for an unmapped view.
		String sMakerClassName = (String) m_hMakers.get(new Integer(_nViewId));
		IDefaultChannelMaker maker = null;
		try {
			if (sMakerClassName != null) {
				maker = (IDefaultChannelMaker) Class.forName(sMakerClassName)
						.newInstance();
			}
		} catch (Throwable e) {
			logger
					.error(
							I18NMessage.get(DefaultChannelMakerCenter.class,
									"DefaultChannelMakerCenter.label3",
									"默认栏目构造器[ClassName=")
									+ sMakerClassName
									+ I18NMessage
											.get(
													DefaultChannelMakerCenter.class,
													"DefaultChannelMakerCenter.label4",
													"]实例化失败！"), e);
		}
		if (maker != null) {
			return maker.makeDefaultChannel(_loginUser, _nViewId);
		}
		return null;
	}

	/**
	 * 获取当前登录用户的, 对于指定的视图存在雇用关系的栏目
	 * 
	 * @param _loginUser
	 *            当前登录用户
	 * @param _nViewId
	 *            元数据集合ID
	 * 
	 * @return
	 * @throws WCMException
	 */
	public Channels getAvailableChannels(User _loginUser, int _nViewId)
			throws WCMException {
		// Returns null rather than an empty list when no channel employs the view.
		IMetaViewEmployerMgr oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
		MetaView oMetaView = MetaView.findById(_nViewId);
		Channels oChannels = oMetaViewEmployerMgr.getEmployers(oMetaView, null);
		if (oChannels == null || oChannels.isEmpty()) {
			return null;
		}
		// 过滤掉登录用户不能管理的东西
		Channel oChannel = null;
		// Walks backwards so that removeAt does not shift the indices still to be visited.
		for (int i = oChannels.size() - 1; i >= 0; i--) {
			oChannel = (Channel) oChannels.getAt(i);
			if (oChannel == null) {
				oChannels.removeAt(i, false);
				continue;
			}
			if (!AuthServer.hasRight(_loginUser, oChannel,
					31)) {
				oChannels.removeAt(i, false);
			}
		}
		return oChannels;
	}

	/**
	 * 获取当前默认的运行实例
	 * 
	 * @return
	 */
	public static DefaultChannelMakerCenter getInstance() {
		return (DefaultChannelMakerCenter) TRSConfigServer
				.findConfigServerById(SERVICE_ID);
	}
}
