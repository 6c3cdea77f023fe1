/*
 * Keeps a registry from view id to the class name of an IDefaultChannelMaker, filled at start from
 * implementors found through WCMDiscoveryFactory. doStart instantiates each implementor only to
 * ask which view ids it handles. makeDefaultChannel then creates a fresh instance of the
 * registered class on every call and delegates to it. getAvailableChannels lists the channels
 * employing a view that the user holds right 31 on. The instance is reached through
 * TRSConfigServer by SERVICE_ID.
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
 * 集中管理“默认栏目构造器”实例；
 * 
 */
public class DefaultChannelMakerCenter extends BaseConfigServer {
	
	public static final String SERVICE_ID = "defaultChannelCenter";
	
	private static Logger logger = Logger.getLogger(DefaultChannelMakerCenter.class);
	
	/**
	 * Maps Integer view id to implementor class name, not to an instance; when two makers register
	 * the same id, the one discovered later wins.
	 */
	private Hashtable m_hMakers = new Hashtable();

	public DefaultChannelMakerCenter(){
		super();
		m_sAppName = DefaultChannelMakerCenter.SERVICE_ID;
	}
	
	protected void doShutdown() {
		
	}

	protected boolean doStart() {
		Iterator<String> it = WCMDiscoveryFactory.getDiscovery().getImplementors(IDefaultChannelMaker.class.getName());
		while(it.hasNext()){
			String className = it.next();
			// A maker that fails to load, instantiate or report ids is logged and skipped; start
			// still returns true.
			try{
				IDefaultChannelMaker maker = (IDefaultChannelMaker)Class.forName(className).newInstance();
				int viewIds[] = maker.registerViewIds();
				for(int i=0;i<viewIds.length;i++){
					m_hMakers.put(new Integer(viewIds[i]), className);
				}
			}catch(Throwable e){
				logger.error(I18NMessage.get(DefaultChannelMakerCenter.class, "DefaultChannelMakerCenter.label1","注册默认栏目构造器[ClassName=")+className+I18NMessage.get(DefaultChannelMakerCenter.class, "DefaultChannelMakerCenter.label2","]失败！"), e);
			}
		}
		return true;
	}
	
	/**
	 * 为指定的业务栏目构建缺省的默认栏目
	 * @param loginUser
	 * @param viewId
	 * @return
	 */
	public Channel makeDefaultChannel(User loginUser,int viewId) throws WCMException
	{
		// An unregistered view id or a failed instantiation returns null rather than throwing;
		// exceptions raised by the maker itself propagate.
		String makerStr = (String)m_hMakers.get(new Integer(viewId));
		IDefaultChannelMaker maker = null;
		try{
			if(makerStr!=null)
				maker = (IDefaultChannelMaker)Class.forName(makerStr).newInstance();
		}catch(Throwable e){
			logger.error(I18NMessage.get(DefaultChannelMakerCenter.class, "DefaultChannelMakerCenter.label3","默认栏目构造器[ClassName=")+makerStr+I18NMessage.get(DefaultChannelMakerCenter.class, "DefaultChannelMakerCenter.label4","]实例化失败！"), e);
		}
		
		return (maker!=null)?maker.makeDefaultChannel(loginUser, viewId):null;
	}
	
	public Channels getAvailableChannels(User loginUser,int viewId) throws WCMException
	{
		IMetaViewEmployerMgr viewEmployerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
		Channels channels = viewEmployerMgr.getEmployers(MetaView.findById(viewId), null);
		// Returns null, not an empty collection, when no channel employs the view.
		if(channels==null || channels.isEmpty())return null;
		Channel channel = null;
		// Iterates backwards so removeAt does not shift indexes still to be visited; null entries
		// and channels without right 31 are removed from the returned collection.
		for(int i=channels.size()-1;i>=0;i--){
			channel = (Channel)channels.getAt(i);
			if(channel==null){
				channels.removeAt(i, false);
				continue;
			}
			if(!AuthServer.hasRight(loginUser, channel, 31))
				channels.removeAt(i, false);
		}
		return channels;
	}
	/**
	 * 获得默认栏目构造器中心的唯一实例
	 * @return
	 */
	public static DefaultChannelMakerCenter getInstance(){
		return (DefaultChannelMakerCenter)TRSConfigServer.findConfigServerById(DefaultChannelMakerCenter.SERVICE_ID);
	}
}
