/*
 * Keeps WeChat custom-menu sub-channels set up. When such a channel on a WeChat site is added or
 * modified, it assigns the text or image-text view and templates; on modify it also republishes
 * the nearest custom-menu ancestor. isWxsubMenu filters both callbacks.
 * setChannelMetaViewAndTempalte picks the template set from the WXMenuChnlType attribute, reading
 * the stored value on add and the pending new value on modify. Modifications that touch the
 * METASYNFIELDS property are ignored entirely.
 */
package com.calbedor.components.wechat.listener;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Set;

/**
 * @see 栏目的监听
 */
public class ChannelLCListener4WeChatMenu implements IObjectLCListenerOnAdd,IObjectLCListenerOnModify{
	private static final Logger log=Logger.getLogger(ChannelLCListener4WeChatMenu.class);
	
	private IWeChatMgr m_WeChatMgr=(IWeChatMgr)DreamFactory.createObjectById("IWeChatMgr");
	/**
	 * These two modes decide whether setChannelMetaViewAndTempalte reads the stored attribute or
	 * the pending new one.
	 */
	private final int iAddMode = 0;
	private final int iModifyMode = 1;
	
	@Override
	public void notifyOnAddObj(BaseObj oObj) throws WCMException {
		log.debug("on modified");
		if(!isWxsubMenu(oObj)){
			return;
		}
		Channel oChnl=(Channel)oObj;
		log.debug("发布微信自定义菜单栏目"+oChnl.getName());
		setChannelMetaViewAndTempalte(oChnl,iAddMode);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void notifyOnModifyObj(BaseObj oObjAfter, int nEventType)
			throws WCMException {
		if(!isWxsubMenu(oObjAfter)){
			return;
		}
		// Any changed key equal to METASYNFIELDS, ignoring case, ends processing, so such edits
		// neither reset templates nor publish.
		Set set = oObjAfter.getNewProperties().keySet();
		@SuppressWarnings("unchecked")
		Iterator iterator = set.iterator();
		log.debug("all changed properites");

		while (iterator.hasNext()) {
			String currentKey = (String) iterator.next();
			log.debug(currentKey);
			if ("METASYNFIELDS".equalsIgnoreCase(currentKey))
			{
				return;
			}
		}
		// Checks the same property again through isChangeProperty, under three casings of its
		// name.
		if ((oObjAfter.isChangeProperty("MetaSynFields"))||
				(oObjAfter.isChangeProperty("METASYNFIELDS"))||
				(oObjAfter.isChangeProperty("metasynfields")))
		{
			return;
		}
		log.debug("on modified");
		Channel oChnl=(Channel)oObjAfter;
		// Templates are reset only for channels with non-negative status whose chnlType or
		// attribute changed. The menu publish that follows runs regardless of status.
		if ( oChnl.getStatus() >= 0 )
		{
			if ( (oObjAfter.isChangeProperty("chnlType"))||
					(oObjAfter.isChangeProperty("attribute")))
			{
				setChannelMetaViewAndTempalte(oChnl,iModifyMode);
			}
			log.debug("发布微信自定义菜单栏目"+oChnl.getName());
		}
		//发布最近一级的微信自定义菜单栏目
		publishWXCustomMenu(oChnl);		
	}
	
	
	/**判断是否是微信二级子栏目
	 * @param oObj
	 * @return
	 * @throws WCMException 
	 */
	private boolean isWxsubMenu(BaseObj oObj) throws WCMException {
		if(!(oObj instanceof Channel)){
			return false;
		}
		
		Channel oChnl=(Channel)oObj;
		log.debug("修改的栏目是"+oChnl.getName());
		WebSite site=oChnl.getSite();
		if(!m_WeChatMgr.isWXSite(site)){
			return false;
		}
		if(!m_WeChatMgr.isWXCustomSubMenu(oChnl)){
			return false;
		}
		return true;
	}
	
	
	/**
	 * 向上查找并发布微信自定义菜单栏目
	 * @throws WCMException 
	 */
	private  void publishWXCustomMenu(Channel currChannel) throws WCMException {
		
			// Walks upward from the channel itself; the first channel the manager reports as a
			// custom menu is published with mode 8 and the walk stops, while reaching a null
			// parent ends it without publishing. Example: sub-channel C under menu M: C is not a
			// menu, M is, so M is published.
			while (null != currChannel)
			{
				if (m_WeChatMgr.isWXCustomMenu(currChannel))
				{
					IPublishFolder o = (IPublishFolder) PublishElementFactory
							.makeElementFrom(currChannel);
					PublishServer.getInstance().publishFolder(
							o, 8);
					break;
				}
				currChannel = currChannel.getParent();
			}
		
	}
	
	
	/**
	 * 设置微信文章的显示视图和模板
	 * @param oChnl
	 * @param mode
	 * @throws WCMException
	 */
	private void setChannelMetaViewAndTempalte(Channel oChnl, int mode)
			throws WCMException {
		String chnlType = null;
		// Any other mode leaves chnlType null, which falls through to the type check.
		if (mode == iAddMode) {
			chnlType =  oChnl.getAttributeValue("WXMenuChnlType");
		} else if (mode == iModifyMode) {
			chnlType = oChnl.getNewAttributeValue("WXMenuChnlType");
		}

		// "WB" in any case selects the text set; otherwise only channels of type 0 get the
		// image-text set, and other types stay unchanged.
		if("WB".equalsIgnoreCase(chnlType)){
			setWBMetaViewAndTemplate(oChnl);
		}else if(oChnl.getType()==0){
			setTWMetaViewAndTempalte(oChnl);
		}
				
	}
	
	
	/**
	 * 设置图文栏目的相关视图和模板
	 * 
	 * @param oChnl
	 * @throws WCMException
	 */
	private void setTWMetaViewAndTempalte(Channel oChnl) throws WCMException{
		// The view is set first, then the detail and outline templates, each by name through the
		// manager.
		m_WeChatMgr.setMetaView(oChnl,"微信图文");
		m_WeChatMgr.setTemplate(oChnl,"微信图文细览");
		m_WeChatMgr.setTemplate(oChnl,"微信图文概览");
	}
	
	/**
	 * 设置文本栏目的相关视图和模板
	 * 
	 * @param oChnl
	 * @throws WCMException
	 */
	private void setWBMetaViewAndTemplate(Channel oChnl) throws WCMException{
		m_WeChatMgr.setMetaView(oChnl,"微信文本");
		m_WeChatMgr.setTemplate(oChnl,"微信文本细览");
		m_WeChatMgr.setTemplate(oChnl,"微信文本概览");
	}
	
}
