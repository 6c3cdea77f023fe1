/*
 * Serves AJAX requests that count, create and edit channels and adjust a channel property or a
 * template's picture name. Each call reads its inputs from the MethodContext and takes the login
 * user from ContextHelper. Each write checks a right before it changes anything. Creating a
 * channel resolves its parent through getParentChannelOrSite and saves the channel. It then binds
 * default templates, looked up by name from system config, and adds a publish folder config. The
 * two managers are created once in the constructor and shared by every call on the instance.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.service.impl.TemplateService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class NewChannelServiceProvider implements ISaveServiceProvider,ISelfDefinedServiceProvider
{
	/**
	 * Persists channels in savePro and in both branches of save; set once in the constructor.
	 */
	private ChannelMgr m_oChannelMgr = null;
	/**
	 * Persists templates in savepic.
	 */
	private TemplateMgr m_oTemplateMgr = null;

	public NewChannelServiceProvider() {
		m_oChannelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
		m_oTemplateMgr = (TemplateMgr) DreamFactory
		.createObjectById("TemplateMgr");
	}

	private User getLoginUser() {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}

	public int list(MethodContext _sContext) throws Throwable
	{
		
		// ParentId defaults to 0 when absent, so a missing id fails the check below.
		int nParentId = _sContext.getValue("ParentId", 0);		

		if (nParentId <= 0)
		{
			throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label1","当前对象的Id不合法 "));
		}


		// 统计该父节点下的栏目数
		String sWhere = null;
		// ParentType 0 means the id is a site, so top-level channels of that site are counted.
		// Otherwise the id is a channel and its direct children are counted. For example,
		// ParentType=0 with ParentId=5 gives "ParentId=0 and SiteId=5".
		int nParentType = _sContext.getValue("ParentType",0);
		if (nParentType == 0)
		{
			sWhere = "ParentId=0 and SiteId=? ";
		}
		else
		{
			sWhere = "ParentId=?";
		}

		WCMFilter filter = new WCMFilter("",sWhere,"");
		// Each where clause has exactly one placeholder, so the single value at index 0 fills
		// SiteId or ParentId.
		filter.addSearchValues(0,nParentId);
		
		Channels channels = Channels.openWCMObjs(ContextHelper.getLoginUser(), filter);
		// Returns the number of channels the query opens for the login user, not the channels
		// themselves.
		return channels.size();
	}
	
	public int savePro(MethodContext _sContext) throws Throwable
	{
		User loginUser = getLoginUser();

		// The raw Fluencexml value is stored unchanged as the channel's "fluencexml" text
		// property.
		String sProName = _sContext.getValue("Fluencexml");

		int nChannelId = _sContext.getValue("ChannelId", 0);
		Channel channel = null;

		channel = Channel.findById(nChannelId);
		if (channel == null)
		{
			throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label2","指定的栏目不存在![ObjectId=") + nChannelId + "]");
		}
		// 检查修改权限
		int nRightIndex = 13;
		// Right 13 is the modify-channel right, the same one save checks when editing.
		if (!AuthServer.hasRight(loginUser, channel, nRightIndex))
		{
			throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label3","您没有权限修改栏目![ChannelId=") + nChannelId + "][Host=" + channel
					+ "]");
		}


		//更新栏目属性
		channel.setTextProperty("fluencexml",sProName);
		
		m_oChannelMgr.save(channel);
		
		// Returns the channel id on success; every failure is thrown as a WCMException instead.
		return channel.getId();
	}
	public int savepic(MethodContext _sContext) throws Throwable
	{
		User loginUser = getLoginUser();

		int nTempId = _sContext.getValue("tempId", 0);

		Template currTeplate = Template.findById(nTempId);
		if (currTeplate == null)
		{
			throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label4","指定的模板不存在![ObjectId=") + nTempId + "]");
		}
		// 检查修改模板权限：模板的创建者或对模板所属站点/栏目有修改模板权限(23)
		if (!loginUser.getName().equalsIgnoreCase(currTeplate.getCrUserName())
				&& !AuthServer.hasRight(loginUser, currTeplate.getFolder().getSubstance(), 23))
		{
			throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label15","您没有权限修改模板![ObjectId=") + nTempId + "]");
		}

		// Returns 0 for an empty picName and leaves the template unsaved. Otherwise it returns 1
		// after storing the name in the TempPicName attribute.
		String sPiclName = _sContext.getValue("picName");
		
		if("".equals(sPiclName))return 0;
		currTeplate.setAttribute("TempPicName",sPiclName);
		
		m_oTemplateMgr.save(currTeplate,"",false,1);
		
		return 1;
	}
	public int save(MethodContext _sContext) throws Throwable
	{
		User loginUser = getLoginUser();

		String sChannelName = _sContext.getValue("CHNLNAME");

		int nObjectId = _sContext.getValue("ObjectId", 0);
		// ObjectId 0 selects creation: the parent is resolved here only so that its create right
		// can be checked. Any other id selects editing, where the existing channel is the right
		// host.
		Channel channel = (nObjectId > 0) ? Channel.findById(nObjectId) : null;
		BaseChannel parent = (nObjectId == 0) ? getParentChannelOrSite(_sContext) : null;
		// 检查权限：新建栏目(11)或修改栏目(13)
		int nRightIndex = (nObjectId == 0) ? 11
				: 13;
		BaseChannel rightHost = (nObjectId == 0) ? parent : channel;
		if (!AuthServer.hasRight(loginUser, rightHost, nRightIndex))
		{
			throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label5","您没有权限新建或者修改栏目![ObjectId=") + nObjectId + "][Host=" + rightHost
					+ "]");
		}

		// 执行保存动作
		if (nObjectId == 0) // 执行添加动作
		{
			channel = new Channel();
			// Resolved again from the same ParentId and ParentType, so it yields the same parent
			// that passed the rights check.
			parent = getParentChannelOrSite(_sContext);
			
			channel.setName(sChannelName);
			channel.setCanPub(true);
			// A site parent makes a top-level channel: it gets the site id and parent 0 instead of
			// a parent object.
			if(parent.isSite())//如果节点是顶级节点，就设置为站点节点
			{
				channel.setSite(parent.getSiteId());
				channel.setParent(0);
				channel.setProperty("CHNLORDER",-1L);
				channel.setDesc(sChannelName);
				// The channel is saved before any binding, so channel.getId() in the
				// TemplateEmploy and publish config rows refers to the stored channel.
				m_oChannelMgr.save(channel);
				//建立节点的默认模板关联关系（101为栏目类型）
				TemplateEmploy template = new TemplateEmploy();
				template.setEmployer(101,channel.getId());
				// The template name comes from system config key PARENT_INDEX, falling back to
				// scene_entranceHomePage. It is looked up within the parent's site.
				template.setTemplate(new TemplateService().findByName(parent.getSiteId(),ConfigServer.getServer().getSysConfigValue("PARENT_INDEX", "scene_entranceHomePage")));
				template.setDefault(true);
				template.save();
			}else{
				// A channel parent binds three templates: CHILD_INDEX as the default, plus
				// CHILD_OTHER and PARENT_OTHER as non-default.
				channel.setParent(parent);
				channel.setProperty("CHNLORDER",-1L);
				channel.setDesc(sChannelName);
				m_oChannelMgr.save(channel);
				//建立子节点的默认模板关联关系
				TemplateEmploy template = new TemplateEmploy();
				template.setEmployer(101,channel.getId());
				template.setTemplate(new TemplateService().findByName(parent.getSiteId(),ConfigServer.getServer().getSysConfigValue("CHILD_INDEX", "scene_defaultIndex_Flash")));
				template.setDefault(true);
				template.save();
				//子栏目列表模板
				TemplateEmploy template1 = new TemplateEmploy();
				template1.setEmployer(101,channel.getId());
				template1.setTemplate(new TemplateService().findByName(parent.getSiteId(),ConfigServer.getServer().getSysConfigValue("CHILD_OTHER", "scene_documentList")));
				template1.setDefault(false);
				template1.save();
				//父栏目列表模板
				TemplateEmploy template2 = new TemplateEmploy();
				template2.setEmployer(101,channel.getId());
				template2.setTemplate(new TemplateService().findByName(parent.getSiteId(),ConfigServer.getServer().getSysConfigValue("PARENT_OTHER", "scene_serviceProcess_XML")));
				template2.setDefault(false);
				template2.save();
			}
			//详细页模板
			TemplateEmploy template = new TemplateEmploy();
			// Both branches then also bind the GENERAL_DETAIL template, marked default as well.
			template.setEmployer(101,channel.getId());
			template.setTemplate(new TemplateService().findByName(parent.getSiteId(),ConfigServer.getServer().getSysConfigValue("GENERAL_DETAIL", "scene_generalDetail")));
			template.setDefault(true);
			template.save();
			//建立栏目默认的发布路径
			FolderPublishConfig config = new FolderPublishConfig();
			config.setFolder(101,channel.getId());
			// The publish directory is the channel id itself; channel 42 publishes under "42".
			config.setDataPath(String.valueOf(channel.getId()));//以栏目ID为目录名
			config.save();
		}
		else // 执行修改动作
		{
			if (nObjectId <= 0)
			{
				throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label11","非法的栏目号输入[ObjectId=") + nObjectId + "]");
			}
			channel = Channel.findById(nObjectId);
			if (channel == null)
			{
				throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label2","指定的栏目不存在![ObjectId=") + nObjectId + "]");
			}
			// Editing changes only the name, and the description is overwritten to match it.
			channel.setName(sChannelName);
			channel.setDesc(sChannelName);
			m_oChannelMgr.save(channel);
		}
		return channel.getId();
	}
	
	/**
	 * Reads ParentId and ParentType from the context. Type 0 loads a WebSite and any other type
	 * loads a Channel. A non-positive id or a missing object throws, the latter with code 200006.
	 */
	private BaseChannel getParentChannelOrSite(MethodContext _sContext)
	throws WCMException
	{//父级节点Id有效是保存的前提

		int nParentId = _sContext.getValue("ParentId",0);
		if (nParentId <= 0)
		{
			throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label12","当前父类对象的Id不合法 "));
		}

		int nParentType = _sContext.getValue("ParentType",0);
		

		BaseChannel parent = null;
		if (nParentType == 0)
		{
			parent = WebSite.findById(nParentId);
			if (parent == null)
			{
				throw new WCMException(
						200006,I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label13",
										"没有找到指定的站点[ID=")
								+ nParentId + "]!");
			}
		}
		else
		{
			parent = Channel.findById(nParentId);
			if (parent == null)
			{
				throw new WCMException(
						200006,I18NMessage.get(NewChannelServiceProvider.class,"NewChannelServiceProvider.label14",
										"没有找到指定的父栏目[ID=")
								+ nParentId + "]!");
			}
		}
		return parent;
	}

}
