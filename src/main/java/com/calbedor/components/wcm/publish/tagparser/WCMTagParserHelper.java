/*
 * Static helpers that resolve which channel, site or document a publishing tag applies to.
 * findFolderHost and findFolderHostByOldModal first read and range-check CHILDINDEX, then resolve
 * a base channel or site from the ID attribute through findIdAppointedFolder and
 * makeBaseChannelFromID. After that they either step to the parent, keep the base, or pick a child
 * by index. findFolderHost can instead search upward for a channel of type 1 or 2 through
 * findTopNewsOrPicChannel. A host that cannot be found becomes either a warning plus null or a
 * WCMException, depending on PublishServerConfigMapper.isIgnoreIfHostNotFound.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class WCMTagParserHelper
{
	private static Logger s_logger = Logger.getLogger(WCMTagParserHelper.class);

	/**
	 * 从属性获取子频道的索引号
	 * @param context
	 * @return int
	 * @throws WCMException
	 */
	public static int getChildIndex(PublishTagContext context)
			throws WCMException
	{
		// Defaults to -1. Only -1 and -2 are accepted as negatives; anything below -2 throws error
		// 233.
		int iChild = context.getAttribute("CHILDINDEX", -1);
		if (iChild < -2)
			throw new WCMException(233,
					"Child index " + iChild + " is out of the minimum limitation " + -2);
		return iChild;
	}

	/**
	 * 从属性获取子频道的索引号
	 * @param tagItem
	 * @return int
	 * @throws WCMException
	 */
	public static int getChildIndex(TagItem tagItem) throws WCMException {
		// Same range check as the context variant, but reads the attribute from the tag item.
		int iChild = tagItem.getIntAttribute("CHILDINDEX", -1);
		if (iChild < -2)
			throw new WCMException(233, "Child index " + iChild
					+ " is out of the minimum limitation " + -2);
		return iChild;
	}

	/**
	 * 查找一个标签处理所针对的频道或站点！
	 * @param tagItem -- 当前分析的标签项目
	 * @param context -- 网页上下文环境
	 * @return -- 标签针对的频道或者是站点。!!! （频道或站点被删除 ，将返回null）
	 */
	public static BaseChannel findFolderHost(TagItem tagItem,
			PublishTagContext context, boolean bSiteInvalid) throws WCMException
	{
		// Passes false as the fourth argument, which reaches findIdAppointedFolder as
		// bSiteIsDefault, so an empty or absent ID resolves to the owning channel rather than its
		// site.
		return findFolderHost(tagItem, context, bSiteInvalid, false);
	}

	/**
	 * 查找一个标签处理所针对的频道或站点！
	 * @param tagItem -- 当前分析的标签项目
	 * @param context -- 网页上下文环境
	 * @param bSitIID
	 * @param bIDRequired
	 * @return  -- 标签针对的频道或者是站点。!!! （频道或站点被删除 ，将返回null）
	 */
	public static BaseChannel findFolderHost(TagItem tagItem,
			PublishTagContext context, boolean bSitIID, boolean bIDRequired)
			throws WCMException
	{
		// The child index is validated before the host lookup, so an out-of-range CHILDINDEX fails
		// even when the host exists.
		int iChild = getChildIndex(context);
		BaseChannel channel = findIdAppointedFolder(context, bIDRequired);

		// 频道被删除
		if (channel == null || channel.isDeleted())
			return null;

		// 新闻或者图片频道
		int iChannelType = context.getAttribute("CHANNELTYPE", 0);
		// CHANNELTYPE 1 or 2 bypasses the CHILDINDEX handling entirely.
		if (iChannelType == 1
				|| iChannelType == 2)
		{
			return findTopNewsOrPicChannel(channel, iChannelType);
		}

		// 确定目标频道，如果没有找到，返回null
		BaseChannel finalChannel = null;
		switch(iChild)
		{
			// A site has no parent and throws. A channel whose parent cannot be loaded throws
			// while its parent id is non-zero; a parent id of 0 marks a top-level channel, whose
			// site is used instead.
			case -2: //指向父频道，如果没有，返回其站点
			{
				if (channel.isSite())
					throw new WCMException(235, "Site has no parent!");
				finalChannel = ((Channel) channel).getParent();
				if (finalChannel == null)
				{
					if (((Channel)channel).getParentId() != 0)
						throw new WCMException(235, channel.getInfo() + I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label1", "的父频道没有找到!"));
					else
						finalChannel = channel.getSite();// 是一个一级频道
				}
				break;
			}

			case -1: //指向当前频道
			{
				// In this variant a site host with bSitIID set produces a warning and null rather
				// than an exception.
				if (channel.isSite() && bSitIID)
				{
					//输出warning，告诉当前关联的频道不对
					context.addWarning(com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label2", "置标 ") + tagItem.toString() + com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label3", "的相关对象不是频道"));
					return null;
				}
				finalChannel = channel; // 使用自身
				break;
			}
			default: //取指定的子频道
			{
				// Any other index, which the range check makes non-negative, is looked up with
				// getChildAt; a missing child is logged at debug level and null is returned.
				finalChannel = channel.getChildAt(iChild);
				if (finalChannel == null)
				{
					s_logger.debug("Child " + iChild + " of " + channel.getInfo() + " is not found!");
				}
			}
		} // end switch
		return finalChannel;
	}

	/**
	 * 查找一个标签处理所针对的频道或站点！
	 * 该方法查找父频道时，如果没找到，给出错误。
	 * @param tagItem -- 当前分析的标签项目
	 * @param context -- 网页上下文环境
	 * @param bSitIID
	 * @return -- 标签针对的频道或者是站点。!!! （频道或站点被删除 ，将返回null）
	 * @throws WCMException
	 */
	public static BaseChannel findFolderHostByOldModal(TagItem tagItem,
			PublishTagContext context, boolean bSitIID) throws WCMException
	{
		// Unlike findFolderHost, this variant never consults CHANNELTYPE and always resolves an
		// empty ID to the owning channel.
		int iChild = getChildIndex(context);
		BaseChannel channel = findIdAppointedFolder(context, false);
		if (channel == null)
			return null;

		// 确定目标频道，如果没有找到，返回null
		BaseChannel finalChannel = null;
		switch(iChild)
		{
			case -2: //指向父频道，如果没有，返回其站点
			{
				if (channel.isSite())
					throw new WCMException(235, "Site has no parent!");
				finalChannel = ((Channel) channel).getParent();
				if (finalChannel == null)
				{
					if (((Channel)channel).getParentId() != 0)
						throw new WCMException(235, channel.getInfo() + com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label1", "的父频道没有找到!"));
					else
						finalChannel = channel.getSite();// 是一个一级频道
				}
				break;
			}

			case -1: //指向当前频道
			{
				// Here a site host with bSitIID set is an error, not a warning.
				if (channel.isSite() && bSitIID)
					throw new WCMException(235,
							"Host in tag <" + tagItem.getName()
									+ "> must be channel but not site!");
				finalChannel = channel; // 使用自身
				break;
			}

			default: //取指定的子频道
			{
				finalChannel = channel.getChildAt(iChild);
				if (finalChannel == null)
				{
					s_logger.error("Child " + iChild + " of " + channel.getInfo() + " is not found!");
				}
			}
		} // end switch
		return finalChannel;
	}

	/**
	 * 实现新闻频道和图片频道的扩展类型支持。允许在新闻频道或图片频道的标记上，使用子频道
	 * index=0和index=1来代表所有的文章或者图片。
	 * @param channel -- 初始的频道，比如模板的owner-channel
	 * @return
	 */
	public static BaseChannel findTopNewsOrPicChannel(
			BaseChannel channel, int iChannelType) throws WCMException
	{
		// Examines only the first two children, indexes 0 and 1, counted for the system user, and
		// returns the first whose type equals iChannelType. For example, with children of types 0
		// and 2 and iChannelType 2, child 1 is returned. If neither matches, the search repeats on
		// the host until a site is reached.
		if (channel == null)
			throw new WCMException(com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label4", "没有指定父频道！"));
		BaseChannel tmp = channel;
		int childsize = tmp.getChildrenSize(User.getSystem());
		for (int i = 0; i < childsize && i < 2; i++)
		{
			Channel tmpCh = tmp.getChildAt(i);
			if(tmpCh == null)
				continue;
			if(tmpCh.getType() == iChannelType)
				return tmpCh;
		}
		// A site is the top of the climb, so a miss there throws instead of recursing.
		if (tmp.isSite())
		{
			throw new WCMException(com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label5", "没有找到指定类型[") + iChannelType + com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label6", "]的频道！"));
		}
		return findTopNewsOrPicChannel(tmp.getHost(), iChannelType);
	}

	/**
	 * 由tagItem直接指定计算的频道或站点（通过频道ID直接指定，或则频道名称）
	 * @param context -- 网页上下文信息
	 * @param bSiteIsDefault -- true 如果没有指定频道的话，则默认为上级的站点；否则认为是上级的频道
	 * @return -- 标签针对的频道或者是站点。!!! （频道或站点被删除 ，将返回null）
	 */
	private static BaseChannel findIdAppointedFolder(
			PublishTagContext context, boolean bSiteIsDefault)
			throws WCMException
	{
		// Resolves the ID attribute relative to the upper host and the root folder. A missing or
		// deleted result is logged together with the template and tag, then handled as configured.
		String idAttr = context.getAttribute("ID");
		IPublishElement upperHost = context.getUpperHost();
		IPublishFolder currentFolder = context.getRoot();
		BaseChannel base = makeBaseChannelFromID(idAttr, upperHost,
				currentFolder, bSiteIsDefault);

		if(base != null && !base.isDeleted())
		   return base;

		//如果base为空或者已经被删除，将不继续生成
		String warningMSG = com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label7", "指定的频道 [") + idAttr + com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label8", "]在") + currentFolder.getInfo() + com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label9", "没有找到!");
		s_logger.warn(warningMSG);
		s_logger.warn("========Template Info=========");
		s_logger.warn(context.getPageContext().getTemplate());
		s_logger.warn("========TagItem Info=========");
		s_logger.warn(context.getTagItem());

		// When configured to ignore a missing host, the tag continues with a warning and null;
		// otherwise publishing stops with error 233.
		if (PublishServerConfigMapper.isIgnoreIfHostNotFound())
		{
			//容错，继续执行
			context.addWarning(warningMSG);
			return null;
		}
		else
		{
			//出错，终止执行
			throw new WCMException(233, warningMSG);
		}
	}

	/**
	 * 根据ID属性，获取当前处理的频道或站点
	 * @param idAttr
	 * @param upperHost
	 * @param folder
	 * @param bSiteIsDefault -- true 如果没有指定频道的话，则默认为上级的站点；否则认为是上级的频道
	 * @return
	 * @throws WCMException
	 */
	private static BaseChannel makeBaseChannelFromID(String idAttr,
			IPublishElement upperHost, IPublishFolder folder, boolean bSiteIsDefault) throws WCMException
	{
		// Decides the target from the trimmed ID text. The SITEID: and CHANNELID: prefixes and
		// dotted parent chains return directly; every other case sets iAttrType and is settled by
		// the switch at the end.
		if(upperHost == null)
			throw new WCMException("Upper Host is Null!");
		int iAttrType = 0;
		// These constants are compared with the hashCode of the upper-cased ID, so any ID whose
		// hash equals one of them takes that case.
		final int VALUE_OWNER_SITE = 2545479;
		final int VALUE_OWNER_CHANNEL = 75627155;
		final int VALUE_PARENT = -1942094678;
		if(idAttr != null){
			idAttr = idAttr.trim();
			// A blank ID falls back to the owner: the site when bSiteIsDefault is true, otherwise
			// the channel.
			if(idAttr.length() == 0)
				iAttrType = bSiteIsDefault ? VALUE_OWNER_SITE : VALUE_OWNER_CHANNEL;
			else{
				String upperCaseIDAttr = idAttr.toUpperCase();
				final String SITE_ID_PREFIX = "SITEID:";
				final String CHANNEL_ID_PREFIX = "CHANNELID:";
				// The prefix test is case-insensitive because it uses the upper-cased copy. For
				// example, "siteid:12" returns WebSite.findById(12), while an unparsable or
				// non-positive number falls back to the owner default.
				if (upperCaseIDAttr.startsWith(SITE_ID_PREFIX))
				{
					//两种情况：栏目指定了站点ID，自动使用站点
					int siteId = 0;
					try{siteId = Integer.parseInt(idAttr.substring(SITE_ID_PREFIX.length()));} catch(Exception ex) {}
					if(siteId > 0)
					{
						return WebSite.findById(siteId);
					}
					iAttrType = bSiteIsDefault ? VALUE_OWNER_SITE : VALUE_OWNER_CHANNEL;
				}
				else if (upperCaseIDAttr.startsWith(CHANNEL_ID_PREFIX))
				{
					//两种情况：指定了频道ID，直接返回
					int channelId = 0;
					// Works like the site prefix: a positive number returns Channel.findById, and
					// anything else falls back to the owner default.
					try{ channelId = Integer.parseInt(idAttr.substring(CHANNEL_ID_PREFIX.length()));} catch(Exception ex) {}
					if(channelId > 0)
					{
						return Channel.findById(channelId);
					}
					iAttrType = bSiteIsDefault ? VALUE_OWNER_SITE : VALUE_OWNER_CHANNEL;
				}
				else if (idAttr.indexOf(".") >= 0)
				{
					// Counts the segments only while every trimmed segment hashes to VALUE_PARENT.
					// Any other segment resets the count to 0, and iAttrType then stays 0, so the
					// switch's default looks up the whole dotted text as a channel name.
					int upperChannels = 0; //计算用““.””分隔的字段数目（是上级的级别）
					String[] arrTmp = CMyString.split(upperCaseIDAttr, ".");
					for(String s: arrTmp)
					{
						if(s.trim().hashCode() != VALUE_PARENT)
						{
							upperChannels = 0;
							break;
						}
						upperChannels ++;
					}
					if (upperChannels > 0)
					{
						BaseChannel upperChanOrSite = getCurrChannelOrSite(upperHost);
						if(upperChanOrSite == null)
							return null;
						// A site cannot climb further, so it is returned whatever the requested
						// level.
						if(upperChanOrSite.isSite())
							return upperChanOrSite;
						int level = upperChannels;
						// Climbs one host per segment but stops early at a site. For example,
						// three segments from a channel two levels below its site stop at the site
						// after two steps.
						while(level > 0
							&& upperChanOrSite != null
							&& !upperChanOrSite.isSite())
						{
							upperChanOrSite = upperChanOrSite.getHost();
							level = level - 1;
						}
						return upperChanOrSite;
					} //其他情况，都算是一个子频道名称
				}
				else
				{
					// A non-matching hash falls to the switch's default, where the ID is treated
					// as a channel name.
					iAttrType = upperCaseIDAttr.hashCode();
				}
			}
		}
		else
		{
			iAttrType = bSiteIsDefault ? VALUE_OWNER_SITE : VALUE_OWNER_CHANNEL;
		}
		// The host is resolved only now, after the prefix and dotted-chain cases have returned.
		BaseChannel upperChanOrSite = getCurrChannelOrSite(upperHost);
		if (upperChanOrSite == null)
			return null;
		//按ID属性（大写）的哈希码区分
		switch(iAttrType)
		{
			case VALUE_OWNER_SITE:
				if(!upperChanOrSite.isSite())
					upperChanOrSite = upperChanOrSite.getSite();
				return upperChanOrSite;

			case VALUE_OWNER_CHANNEL:
				return upperChanOrSite;

			// For a channel this is its host; a site is returned unchanged.
			case VALUE_PARENT:
				if(!upperChanOrSite.isSite())
					upperChanOrSite = upperChanOrSite.getHost();
				return upperChanOrSite;

			default:
				// Looks the channel up by name, passing the root folder's id and the trimmed ID in
				// its original case.
				return Channel.findByName(folder.getId(), idAttr);
		}
	}

	/**
	 * 功能说明：得到当前的upperhost是Channel或者Site。
	 */
	private static BaseChannel getCurrChannelOrSite(IPublishElement upperhost)
		throws WCMException
	{
		BaseChannel upperChanOrSite = null;
		try
		{
			// A folder host is converted directly; any other element is converted through its
			// folder. A substance that is not a BaseChannel causes the ClassCastException handled
			// below.
			if (upperhost instanceof IPublishFolder){
				upperChanOrSite = (BaseChannel) upperhost.getSubstance();
			}else{
				upperChanOrSite = (BaseChannel) upperhost.getFolder()
						.getSubstance();
			}
		}catch (ClassCastException ex)
		{
			throw new WCMException(10,
					"Upper host must be a channel or a site!");
		}
		return upperChanOrSite;
	}

	/**
	 * 根据当前处理的环境查找相关的文档！
	 */
	public static Document findDocumentHost(PublishTagContext pageContext)
		throws WCMException
	{
		IPublishElement upperHost = pageContext.getUpperHost();
		// Only a PublishContentDocumentImpl host yields a document; any other host adds a warning
		// and returns null.
		if (!(upperHost instanceof PublishContentDocumentImpl)) {
			pageContext
					.addWarning(com.calbedor.infra.I18NMessage.get(WCMTagParserHelper.class,
							"WCMTagParserHelper.label10", "当前UpperHost不是Document！"));
			return null;
		}
		PublishContentDocumentImpl document = (PublishContentDocumentImpl) upperHost;
		return (Document) document.getSubstance();
	}
}
