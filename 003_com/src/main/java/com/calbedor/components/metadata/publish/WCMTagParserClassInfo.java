/*
 * Resolves a classification (ClassInfo) as the host of a publish tag and renders two special
 * properties for it: the number of documents filed under it and an HTML breadcrumb of its ancestor
 * chain. findHost chooses the host, and parseHostSpecialProperty sends the indexes registered in
 * registerHostSpecialProperties to queryDataCount or getFullPath. getFullPath starts from the URL
 * built by getAutoLinkUrl and trims it one level per ancestor with subtractURL. Counts go through
 * a cache object stored in the publish task context, so later tags in the same task reuse it.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserFolderBase;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

//针对WCMClassInfo的标签解析器
public class WCMTagParserClassInfo extends TagParserFolderBase
{
	/**
	 * The logger is keyed on the base class, so these messages appear under TagParserFolderBase's
	 * category.
	 */
	private static Logger logger=Logger.getLogger(TagParserFolderBase.class);
	/**
	 * These indexes must match the values passed in registerHostSpecialProperties.
	 */
	private static final int DATA_COUNT = 1;
	private static final int FULL_PATH = 2;
	protected String[] parseHostSpecialProperty(int nIndex, PublishTagContext pptx)
	{
		// Null is returned for a non-classification host and for any unregistered index.
		if (m_host == null || !(m_host instanceof ClassInfo))
			return null;
		switch (nIndex)
		{
		case DATA_COUNT: // WCMPROP::DATACOUNT
			return queryDataCount(pptx);
		case FULL_PATH:// 获取全路径，支持自动连接
			return getFullPath(pptx);
		}
		return null;
	}
	/**
	 * 获取全路径，支持自动连接
	 * @param pptx
	 * @return
	 */
	private String[] getFullPath(PublishTagContext pptx)
	{
		// The local variable shadows the field, so walking up the parents below never changes the
		// parser's own host.
		ClassInfo m_host =(ClassInfo)this.m_host;
		String sClass = CMyString.showNull(pptx.getAttribute("class"));
		String sTarget = CMyString.showNull(pptx.getAttribute("target"), "_self");
		String sDELIM = CMyString.showNull(pptx.getAttribute("DELIM"), "&nbsp;&gt;&nbsp;");
		boolean autolink = pptx.getAttribute("autolink", true);
		StringBuffer allPath = new StringBuffer(100);
		try
		{
			// The URL is built once, for the starting classification; each ancestor's URL is
			// derived from it by subtractURL.
			String sUrl = getAutoLinkUrl(pptx);
			while(m_host!=null)
			{
				StringBuffer currPath = new StringBuffer(50);
				if(autolink)
				{
					currPath.append("<span class='");
					currPath.append(sClass);
					currPath.append("'>");
					
					currPath.append("<a href='");
					currPath.append(sUrl);
					currPath.append("' target='");
					currPath.append(sTarget);
					currPath.append("'>");
					currPath.append(m_host.getName());
					currPath.append("</a>");
					currPath.append("</span>");
				}else
				{
					currPath.append("<span class='");
					currPath.append(sClass);
					currPath.append("'>");
					currPath.append(m_host.getName());
					currPath.append("</span>");
				}
				if(allPath.length()>0)
				{
					allPath.insert(0, sDELIM);
				}
				// Segments are inserted at the front, so the result reads root first: for host C
				// with parent B and root A it becomes A, DELIM, B, DELIM, C.
				allPath.insert(0, currPath);
				sUrl = subtractURL(sUrl);
				// The loop stops when findById yields null for the parent id.
				m_host = ClassInfo.findById(m_host.getParentId());
			}
		}catch (Exception e)
		{
			// On failure the segments inserted so far are still returned.
			logger.error(I18NMessage.get(WCMTagParserClassInfo.class,"WCMTagParserClassInfo.label1","获取指定分类的路径发生异常！"),e);
		}
		return new String[]{allPath.toString()};
	}
	/**
	 * 获取url的上级Url
	 * @param url
	 * @return
	 */
	private String subtractURL(String url)
	{
		// Drops the second-to-last path segment but keeps the file name: "/a/b/c/index_5.html"
		// becomes "/a/b/index_5.html". With fewer than two slashes the URL is returned unchanged.
		if(url==null)return null;
		int index = url.lastIndexOf("/");
		if(index<0)return url;
		index = url.lastIndexOf("/",index-1);
		if(index<0)return url;
		return url.substring(0,index)+url.substring(url.lastIndexOf("/"));
	}
	/**
	 * 查询分类的文档数目
	 * 
	 * @param pptx
	 * @return
	 */
	private String[] queryDataCount(PublishTagContext pptx)
	{
		ClassInfo m_host =(ClassInfo)this.m_host;
		IPublishElement upperHost = pptx.getUpperHost();
		// 分类发布元素取其宿主
		if(upperHost instanceof PublishFolderClassImpl){
			upperHost = ((PublishFolderClassImpl)upperHost).getHost();
		}
		CMSObj host = upperHost.getSubstance();
		int nSiteId = 0;
		// Despite its name, nSiteId holds a channel id here; zero means there is no channel
		// context.
		if (host instanceof Channel)
		{
			Channel channelHost = (Channel) host;
			nSiteId = channelHost.getId();
		}
		try
		{
			// One cache instance per publish task, created on first use and shared through the
			// task context.
			String selectedCacheClass = "IClassInfoCountCacheForPublish";
			IClassInfoCountCacheForPublish cache = (IClassInfoCountCacheForPublish)pptx.getPageContext().getTaskContext().
				getCachObject(selectedCacheClass);
			if(cache==null){
				cache = (IClassInfoCountCacheForPublish)DreamFactory.
					createObjectById(selectedCacheClass);
				pptx.getPageContext().getTaskContext().putInCache(selectedCacheClass,cache);
			}
			int count = 0;
			// 无栏目上下文时按站点统计，可用 where="CHNLID:xx" 限定栏目
			if(nSiteId == 0){
				String where = pptx.getAttribute("where");
				if(CMyString.isEmpty(pptx.getAttribute("where"))){
					count = cache.getClassInfoDataCountOfSite(pptx.getRoot().getId(),m_host.getId());
				}else{
					// For where="CHNLID:12" the key is matched case-insensitively and the
					// site-wide count is limited to channel 12. Any other key or shape leaves
					// count at 0. A non-numeric id throws, and the outer catch turns that into a
					// null result.
					String[] arr = where.split(":");
					if(arr.length==2&&"CHNLID".equals(arr[0].toUpperCase())){
						try{
							count = cache.getClassInfoDataCountOfSite(pptx.getRoot().getId(),m_host.getId(),Integer.parseInt(arr[1]));
						}catch(Exception e){
							throw new WCMException(I18NMessage.get(WCMTagParserClassInfo.class,"WCMTagParserClassInfo.label5","获取指定栏目ID不是数字组成!"));
						}
					}
				}
			}else{// 有栏目上下文时按栏目统计，可用 where="SITEID:xx" 改为按站点统计
				if(CMyString.isEmpty(pptx.getAttribute("where"))){
					count = cache.getClassInfoDataCountOfChannel(nSiteId,m_host.getId());
				}else{
					String where = pptx.getAttribute("where");
					String[] arr = where.split(":");
					// where="SITEID:3" counts within site 3 instead of the current channel.
					if(arr.length==2&&"SITEID".equals(arr[0].toUpperCase())){
						try{
							count = cache.getClassInfoDataCountOfSite(Integer.parseInt(arr[1]),m_host.getId());
						}catch(Exception e){
							throw new WCMException(I18NMessage.get(WCMTagParserClassInfo.class,"WCMTagParserClassInfo.label5","获取指定站点ID不是数字组成!"));
						}
					}
				}
			}
			return new String[]{String.valueOf(count)};
		}catch (Exception e)
		{
			logger.error(I18NMessage.get(WCMTagParserClassInfo.class,"WCMTagParserClassInfo.label2","获取指定分类的文档数目发生异常！"),e);
		}
		// Null signals any failure, including a bad where value.
		return null;
	}

	protected void registerHostSpecialProperties()
	{
		registerHostSpecialProperty("DATACOUNT", DATA_COUNT);
		registerHostSpecialProperty("FullPath", FULL_PATH);
	}

	public TagBeanInfo getBeanInfo()
	{
		return null;
	}

	/**
	 * 重载 父类的findHost方法 , 在此方法中获取 WCMClassInfo 对象
	 */
	protected CMSObj findHost(PublishTagContext ptcx) throws WCMException
	{
		CMSObj host = null;
		// An ID takes precedence over ClassInfoName, which takes precedence over the host from the
		// tag context. In the first two branches and for a ClassInfo host, parent="true" (any
		// case) yields the parent classification.
		int nID = ptcx.getAttribute("ID",0);
		String parent = ptcx.getAttribute("parent");
		if(nID>0)//如果ID有效则直接通过实例化ClassInfo对象
		{
			ClassInfo classinfo = ClassInfo.findById(nID);
			if(!CMyString.isEmpty(parent) && parent.equalsIgnoreCase("true"))
			{
				host = classinfo.getParent();
			}else
			{
				host = classinfo;
			}
			return host;
		}
		String sName = ptcx.getAttribute("ClassInfoName");
		if(!CMyString.isEmpty(sName))
		{
			ClassInfo classinfo = ClassInfo.findByName(sName);
			if(!CMyString.isEmpty(parent) && parent.equalsIgnoreCase("true"))
			{
				host = classinfo.getParent();
			}else
			{
				host = classinfo;
			}
			return host;
		}
		host = super.findHost(ptcx);
		if (host instanceof ClassInfo)
		{
			if(!CMyString.isEmpty(parent) && parent.equalsIgnoreCase("true"))
			{
				return ((ClassInfo)host).getParent();
			}else
			{
				return host;
			}
		}else if (host instanceof MetaViewField)
		{
			MetaViewField field = (MetaViewField) host;
			ClassInfo classinfo = ClassInfo.findById(field.getClassId());
			if (classinfo == null) throw new WCMException(I18NMessage.get(WCMTagParserClassInfo.class,"WCMTagParserClassInfo.label3","指定的分类法不存在！[ClassId=")
					+ field.getClassId() + "]");
			return classinfo;
		}else
		{
			// Any other kind of host is rejected.
			throw new WCMException(I18NMessage.get(WCMTagParserClassInfo.class,"WCMTagParserClassInfo.label4","不支持的使用场景！[Class=")
					+ host.getClass() + "]");
		}
	}
	
	protected String getAutoLinkUrl(PublishTagContext ptcx)throws WCMException
	{
		// Wraps the current classification as a folder element so that its link status and output
		// path can be computed.
		PublishFolderClassImpl folderInfo = (PublishFolderClassImpl)PublishElementFactory.makeElementFrom(m_host);
		folderInfo.setRoot(ptcx.getRoot());
		IPublishElement upperHost = ptcx.getUpperHost();
		// 分类发布元素取其宿主
		if(upperHost instanceof PublishFolderClassImpl){
			upperHost = ((PublishFolderClassImpl)upperHost).getHost();
		}
		folderInfo.setHost(upperHost);
		// Link-type classifications use their own link URL, and no template is applied.
		if (folderInfo.isLink())return folderInfo.getLinkUrl();
		//获取指定的模板
		String sTemplate = ptcx.getAttributeTrim("TemplateName");
		Template template = null;
		if (sTemplate != null && sTemplate.length() > 0)
		{
			TemplateCacheMgr cacheMgr = (TemplateCacheMgr)DreamFactory.createObjectById("TemplateCacheMgr");
			template = cacheMgr.lookupByName(folderInfo.getRoot(), sTemplate);
		}
		// If no template is found by name, the current page's template is used, but only when the
		// page itself is a classification folder.
		if (template == null && ptcx.getPageElement() instanceof PublishFolderClassImpl)
			template = ptcx.getPageContext().getTemplate();
		// With no template the URL ends at the folder path followed by '/'.
		String sName = "";
		if (template != null)
		{
			sName = template.getOutputFileName();
			boolean bNameByTemplateFile = ConfigServer.getServer().getSysConfigValue("NAME_BY_TEMPLATE_FILE", "false").equalsIgnoreCase("true");
			// The template id is appended unless OnlyTemplateName is "true" or
			// NAME_BY_TEMPLATE_FILE is set; for example, output name "index", id 5 and extension
			// "html" give "index_5.html".
			if(!"true".equalsIgnoreCase(ptcx.getAttribute("OnlyTemplateName"))&&!bNameByTemplateFile){
				sName += "_" + template.getId(); 
			}
			sName += "." + template.getOutputFileExt();
		}
		// The trailing '/' is forced so the file name joins the folder path cleanly.
		return CMyString.setStrEndWith(ptcx.getPathCompass().getAbsoluteHttpPath(folderInfo),'/')+ sName;
	}
}
