/*
 * Runs after a service call on a channel of a WeChat site and copies the parent's WXINHERITCHNL
 * attribute into the child when the child has none. If the channel's folder publish config then
 * has neither an outline nor a detail template, it applies the image-text set when the parent
 * value is "1" and the text set otherwise. Any throwable is printed and swallowed, so the
 * service's own result is unaffected.
 */
package com.calbedor.components.wechat.listener;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.PublishServiceProvider;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

/**
 * 监听栏目服务，如果为公号体系站点，则从父栏目同步继承属性；如果模板未设置，则设定默认视图与模板
 */
public class WXChannelServiceListenerForChannelMetaViewAndTemplateSyn implements IServiceListener{
	
	private static Logger log = Logger.getLogger(WechatThirdAppAuthInfoPublish.class);
	private static IWeChatMgr oWeChatMgr=(IWeChatMgr)DreamFactory.createObjectById("IWeChatMgr");
	/**
	 * Each array holds a view name followed by the outline and detail template names, in the order
	 * used below.
	 */
	private static String[] TWHF = new String[] { "微信图文", "微信图文概览", "微信图文细览" };
	private static String[] WBHF = new String[] { "微信文本", "微信文本概览", "微信文本细览" };
	
	@Override
    public void afterServiceExecuted(ServiceListenerConfig serviceListenerConfig, MethodContext methodContext, Object returnObject) {
		// ObjectType defaults to 0 when absent and is compared with Channel.OBJ_TYPE.
		int nObjType = methodContext.getValue("ObjectType", 0);
		int nObjId = methodContext.getObjectId();
		if(nObjType!=Channel.OBJ_TYPE){
			return;
		}
		 try {
			Channel oChnl = Channel.findById(nObjId);
			if(!oWeChatMgr.isWXSite(oChnl.getSite())){
				return;
			}
			Channel oPChnl = oChnl.getParent();
			if(oPChnl==null){
				return;
			}
			// Channels whose parent has no inheritance value are left unchanged.
			String strPNHF = oPChnl.getAttributeValue("WXINHERITCHNL");
			if(CMyString.isEmpty(strPNHF)){
				return;
			}
			String strCNHF = oChnl.getAttributeValue("WXINHERITCHNL");
			if(CMyString.isEmpty(strCNHF)){
				oChnl.setAttribute("WXINHERITCHNL", strPNHF);
				// The save is made as the logged-in user, falling back to the system user when
				// there is no login.
				User oUser = ContextHelper.getLoginUser();
				if(oUser==null){
					oUser = User.getSystem();
				}
				oChnl.save(oUser);
			}
			PublishServiceProvider oPubSP = new PublishServiceProvider();
			WCMFolderPublishConfig oFolderCfg=
				(WCMFolderPublishConfig)oPubSP.getPublishConfig(methodContext);
			int nListTPL = oFolderCfg.getDefaultOutlineTemplateId();
			int nDetailTPL = oFolderCfg.getDetailTemplateId();
			// If either template is already set, the channel counts as configured and nothing more
			// changes.
			if(nListTPL!=0||nDetailTPL!=0){
				return;
			}
			String[] strHFArr = null;
			// The parent's value chooses the set even when the child already had its own value.
			// Example: parent "1" gives the 微信图文 view with its outline and detail templates; any
			// other value gives the 微信文本 set.
			if(strPNHF.equals("1")){
				strHFArr = TWHF;
			}else{
				strHFArr = WBHF;
			}
			//同步视图与模板
			oWeChatMgr.setMetaView(oChnl, strHFArr[0]);
			if(!CMyString.isEmpty(strHFArr[1])){
				oWeChatMgr.setTemplate(oChnl, strHFArr[1]);
			}
			if(!CMyString.isEmpty(strHFArr[2])){
				oWeChatMgr.setTemplate(oChnl, strHFArr[2]);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
}
