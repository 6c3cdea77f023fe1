/*
 * Resolves the folder that a folder-hosted tag points at, so that template dependencies can be
 * recorded, and supplies shared host-lookup helpers to subclasses. The tag item must be set
 * through setTagItem before findHost or analyzeQuotes is called, because both read it.
 * analyzeQuotes reads the tag's ID, CHANNELTYPE and child index, maps them to a channel, a site or
 * neither, and wraps the result in a single TemplateQuote whose type comes from the subclass.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 对于以文件夹为容器的基类
 */
public abstract class WCMTagParser4FolderHostBase implements ITagParser
{
	private static Logger logger = Logger
			.getLogger(WCMTagParser4FolderHostBase.class.getName());
	// TagItem对象
	protected TagItem m_tagItem;
	
	/**
	 * 设置TagItem
	 * @param newItem
	 */
	public void setTagItem(TagItem newItem)
	{
		m_tagItem = newItem;
	}	

	/**
	 * 返回引用类型
	 */
	protected abstract int getQuoteType();
	// 获取TagContext的宿主对象
	protected BaseChannel findHost(PublishTagContext current,boolean allowChild) throws WCMException
	{
		// Both overloads pass the stored tag item to WCMTagParserHelper.findFolderHost, so the
		// host found depends on the current tag item.
		return WCMTagParserHelper.findFolderHost(m_tagItem,current,allowChild);
	}
	protected BaseChannel findHost(PublishTagContext current,boolean allowSelf,boolean allowChild) throws WCMException
	{
		return WCMTagParserHelper.findFolderHost(m_tagItem,current,allowSelf,allowChild);
	}
	/**
	 * 分析置标所引用的文件夹
	 * @param target 当前文件夹
	 * @return 引用列表，无法确定时返回null
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder target) throws WCMException
	{
		// ID may be empty, a CHANNELID: number, SITE, PARENT, OWNER or a channel name; each case
		// below changes ref, site or childIndex, or returns null.
		int childIndex = WCMTagParserHelper.getChildIndex(m_tagItem);
		int channeltype = m_tagItem.getIntAttribute("CHANNELTYPE",0);
		Channel ref = null ;
		WebSite site = null;
		String refName = m_tagItem.getAttributeTrim("ID");
		// A parameterized ID is only known at parse time, so no dependency can be recorded.
		if(TagItem.isVariableParameter(refName)) return null;//参数化，不能确定依赖哪个文件夹
		if(refName != null && refName.length()>0)
		{
			if(refName.toUpperCase().startsWith("SITEID:")) return null;
			if(refName.toUpperCase().startsWith("CHANNELID:"))
			{
				int id = 0;
				try
				{
					// For example, "CHANNELID:12" gives id 12; "CHANNELID:abc" fails to parse and
					// leaves id at 0, so ref stays null.
					id = Integer.parseInt(refName.substring("CHANNELID:".length()));
				}
				catch(Exception t)
				{
					id = 0;
				}
				if(id > 0) ref = Channel.findById(id);
			}
			else
			{
				switch(refName.toUpperCase())
				{
					case "SITE":
						// SITE yields a quote only when the child index is positive or CHANNELTYPE
						// is 1 or 2, and it takes the target's substance as the WebSite.
						if(childIndex <= 0 && channeltype!=1&&channeltype!=2) return null;
						site = (WebSite)target.getSubstance();
						break;
					case "PARENT":
						// PARENT needs a negative child index unless CHANNELTYPE is 1 or 2, and it
						// is then recorded as child index -2.
						if(childIndex >= 0 && channeltype!=1&&channeltype!=2) return null;
						childIndex = -2;
						break;
					case "OWNER":
						break;
					default:
						ref = Channel.findByName(target.getId(),refName);
						if(ref == null)
						{
							String message =I18NMessage.get(WCMTagParser4FolderHostBase.class,"WCMTagParser4FolderHostBase.label1","指定站点中没有名称为 [")
								+ refName + "] in " + target.getInfo() + I18NMessage.get(WCMTagParser4FolderHostBase.class,"WCMTagParser4FolderHostBase.label2","的频道! 置标内容:") + m_tagItem.toString();
							logger.error(message);
							// The server config decides whether a missing named channel drops the
							// dependency or aborts with error 233.
							if(PublishServerConfigMapper.isIgnoreIfHostNotFound()) return null;
							throw new WCMException(233,message);
						}
						break ;
				}
			}
		}
		// CHANNELTYPE 1 or 2 replaces ref with the helper's top channel of that type, searched
		// from the site when no channel was named, or from the named channel otherwise. A failure
		// in the site search leaves ref null.
		if(channeltype ==1 || channeltype==2)
		{		
			if(ref == null)
			{
				try{
					ref =  (Channel)WCMTagParserHelper.findTopNewsOrPicChannel((WebSite)target.getSubstance(),channeltype);
				}catch(Exception _ex){
					ref = null;
				}
			}
			else
			{
				ref = (Channel)WCMTagParserHelper.findTopNewsOrPicChannel(ref,channeltype);			
			}
		}
		// With no channel and child index -1, there is nothing to depend on.
		if(ref == null && childIndex == -1) return null;
		TemplateQuote quote = new TemplateQuote();
		quote.setQuoteType(getQuoteType());
		// The quoted folder is the channel when one was found, else the site, else type 0 and id 0
		// with only the child index.
		if(ref == null && site != null)
			quote.setQuotedFolder(site.getWCMType(),site.getId(),childIndex);
		else if(ref == null)
			quote.setQuotedFolder(0,0,childIndex);
		else
			quote.setQuotedFolder(ref.getWCMType(),ref.getId(),childIndex);
		return new TemplateQuote[]{quote};
	}
	
}
