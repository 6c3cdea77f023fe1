/*
 * Resolves tag attributes and the site or channel that a publishing tag points at. Every attribute
 * read goes through the String getAttribute, which turns a variable parameter into the element's
 * template argument or the parameter's default; the int helpers parse its result. findFolderHost
 * reads CHILDINDEX, ID and CHANNELTYPE. It asks findIdAppointedFolder for the base site or
 * channel, then moves on to a news or picture channel, to the parent, or to a child. getChannel
 * reads the same attributes straight from the tag and returns null in many cases where the tag
 * alone does not fix a channel.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameter;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class AnalyerTool {
	
	private static Logger logger = Logger.getLogger(AnalyerTool.class);

	/**
	 * 获取指定的数值类型的属性值. <BR>
	 * 
	 * @param tagItem
	 *            TRS_XXX对象.
	 * @param attrName
	 *            属性名.
	 * @param defaultValue
	 *            默认属性值.
	 * @return 数值类型的属性值.
	 */
	public static int getAttribute(IPublishElement pElement, TagItem tagItem,
			String attrName, int defaultValue) throws WCMException {
		// The value is resolved with a null field name before it is parsed, so variable parameters
		// are handled as in the String overload.
		String attrValue = AnalyerTool.getAttribute(pElement, null, attrName,
				tagItem);
		// A missing attribute and an empty value both give defaultValue. For example, an absent
		// CHANNELTYPE gives 0 in findFolderHost.
		if (attrValue == null || attrValue.length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(attrValue);
		} catch (Exception ex) {
			// Text such as "abc" or "1.5" becomes a WCMException with code 2, and the parse error
			// is kept as its cause.
			throw new WCMException(2, "Value ["
					+ attrValue + "] of attribute [" + attrName
					+ "] is not integer!", ex);
		}
	}

	/**
	 * Returns the trimmed attribute text. When that text is a variable parameter, it returns the
	 * element's matching template argument instead, falling back to the parameter's default. The
	 * raw text is returned unchanged when the tag has no parameter object, when the parameter name
	 * starts with '@', or when reading the arguments throws.
	 */
	public static String getAttribute(IPublishElement pElement, String sFieldName, String sAttrName, TagItem tagItem) {
        String sValue = tagItem.getAttributeTrim(sAttrName);
        if(sValue == null) return null;
        if (!TagItem.isVariableParameter(sValue))
            return sValue;
        TemplateParameter tmplParam = tagItem.getVariableParameter(sAttrName);
        if (tmplParam == null)
            return sValue;
        String sParamName = tmplParam.getParameterName();
        // The parameter name must be non-empty, because charAt(0) is read without a length check.
        if(sParamName.charAt(0)=='@')//是数据源中的字段变量
        	return sValue;
        HashMap hmTemplArgument = null;
        try{
        	// A null map means the element carries no arguments, so the declared default is
        	// returned. An exception while reading the map returns the raw variable text instead.
        	hmTemplArgument = pElement.getTemplateArguments();
        	if(hmTemplArgument == null )
                return tmplParam.getParameterDefaultValue();
        }catch(Exception e){
        	return sValue;
        }
        // The lookup key combines the field name and the parameter name through
        // TemplateArgument.makeCacheKey. A missing entry falls through to the default value.
        String sArgKey = TemplateArgument.makeCacheKey(sFieldName, sParamName);
        sValue = (String)hmTemplArgument.get(sArgKey);
        if (sValue != null)
            return sValue;
        return tmplParam.getParameterDefaultValue();
    }

	/**
	 * 根据标签找到发布对象所在目录的宿主对象:可能是站点或者频道. <BR>
	 * CHANNELTYPE为1或2时查找新闻或图片频道，此时忽略CHILDINDEX；CHILDINDEX默认为-1.
	 * 
	 * @param tagItem
	 *            置标内容
	 * @param oTrsObj
	 *            WCM对象
	 * @return BaseChannel 站点或频道
	 * @exception WCMException
	 */
	public static BaseChannel findFolderHost(TagItem tagItem,
			IPublishFolder oTrsObj) throws WCMException {
		// -1 selects the host itself and stays so when CHILDINDEX is absent or empty. A
		// non-numeric value escapes from parseInt as NumberFormatException.
		int iChildIndex = -1;
		String sValue = AnalyerTool.getAttribute(oTrsObj, null, "CHILDINDEX",
				tagItem);
		if (!CMyString.isEmpty(sValue)) {
			iChildIndex = Integer.parseInt(sValue);
		}
		String sIDValue = AnalyerTool
				.getAttribute(oTrsObj, null, "ID", tagItem);
		// A null host ends the method with null before CHANNELTYPE is read.
		BaseChannel oHost = AnalyerTool.findIdAppointedFolder(sIDValue,
				oTrsObj);
		if (oHost == null) {
			return null;
		}

		// 新闻和图片频道
		int iChannelType = AnalyerTool.getAttribute(oTrsObj, tagItem,
				"CHANNELTYPE", 0);
		if (iChannelType == 1 || iChannelType == 2) {
			// The search result is returned directly. findTopNewsOrPicChannel throws instead of
			// returning null, so this branch yields either a channel or an exception.
			BaseChannel topHost = AnalyerTool.findTopNewsOrPicChannel(oHost,
					iChannelType);
			return topHost;
		}

		// Example: CHILDINDEX=-2 on a channel whose parent id is 0 returns that channel's site. If
		// the parent id is 5 but no parent object is found, it throws 235.
		switch (iChildIndex) {
		case -2: // 显式声明父对象: 如果oHost是站点，抛出异常
			if (oHost.isSite()) {
				throw new WCMException(235, "Site has no parent!");
			} else {
				BaseChannel pHost = ((Channel) oHost).getParent();
				if (pHost == null) {
					if (((Channel) oHost).getParentId() != 0)
						throw new WCMException(235, oHost.getInfo()
								+ "的父频道没有找到!");
					else
						pHost = (BaseChannel) oHost.getSite();
				}
				return pHost;
			}
		case -1: // 显式声明当前对象: 无须进一步取子对象 (隐式或显式声明)
			return oHost;
		default: // 有意义的子对象
		}

		// Any other index, including negatives such as -3, goes straight to getChildAt. A null
		// child is logged and gives a null result rather than an exception.
		BaseChannel oChild = (BaseChannel) oHost.getChildAt(iChildIndex);
		if (oChild == null) {
			logger.error("Child " + iChildIndex + " of " + oHost.getInfo()
					+ " is not found!");
			return null;
		}
		return oChild;
	}

	/**
	 * 根据标签中的ID属性值，确定站点或者频道对象. ID的形式: 1. “SITEID:n”:表示id是n的站点 2.
	 * “CHANNELID:n”:表示id是n的频道 3. “SITE”:当前对象所在的站点 4. “PARENT”:当前对象的父对象 5.
	 * “OWNER”或不指定:当前对象 6. 其他:当前站点下名字匹配的频道
	 * 
	 * @param sIDValue
	 *            标签中的ID属性值
	 * @param oTrsObj
	 *            WCM对象
	 * @return oHost 站点或者频道
	 * @exception WCMException
	 */
	public static BaseChannel findIdAppointedFolder(String sIDValue,
			IPublishFolder oTrsObj) throws WCMException {
		String TOKEN_SITEID = "SITEID:"; // PRE: ID由"SITEID:"开始
		String TOKEN_CHANNELID = "CHANNELID:"; // PRE: ID由"CHANNELID:"开始

		// The keyword branches work from the publish object itself, while the name lookup in the
		// default branch searches under the root folder.
		IPublishElement oPublishObj = oTrsObj;
		IPublishFolder oFolder = oTrsObj.getRoot();

		// The value is trimmed in place and its prefix is compared case-insensitively, so "
		// siteid:12 " finds site 12. The number after the prefix must parse or
		// NumberFormatException escapes. An id of zero or less falls through to the switch below
		// with the whole string.
		if (sIDValue != null && ((sIDValue = sIDValue.trim()).length() != 0)) {
			if (sIDValue.toUpperCase().startsWith(TOKEN_SITEID)) {
				int iPartSiteID = Integer.parseInt(sIDValue
						.substring(TOKEN_SITEID.length()));
				if (iPartSiteID > 0)
					return WebSite.findById(iPartSiteID);
			} else if (sIDValue.toUpperCase().startsWith(TOKEN_CHANNELID)) {
				int iPartChannelID = Integer.parseInt(sIDValue
						.substring(TOKEN_CHANNELID.length()));
				if (iPartChannelID > 0)
					return Channel.findById(iPartChannelID);
			}

		} else { // 未指定时取当前对象
			sIDValue = "OWNER";
		}

		BaseChannel oHost;
		// Keywords are matched on the upper-cased text, so "site", "Site" and "SITE" all take the
		// same branch.
		switch (sIDValue.toUpperCase().hashCode()) {
		case 2545479: // "SITE"
			if (oPublishObj == null) {
				throw new WCMException("Upper Host is Null!");
			}
			try {
				// A folder's own substance is used; for content, its folder's substance is used. A
				// substance that is not a BaseChannel becomes WCMException code 10.
				BaseChannel parent = oPublishObj instanceof IPublishFolder ? (BaseChannel) oPublishObj
						.getSubstance()
						: (BaseChannel) oPublishObj.getFolder().getSubstance();
				// A site resolves to itself, and a channel resolves to its site.
				oHost = parent.isSite() ? parent : parent.getSite();
			} catch (ClassCastException ex) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
			break;
		case 75627155: // "OWNER"
			if (oPublishObj == null) {
				throw new WCMException("Upper Host is Null!");
			}
			try {
				oHost = oPublishObj instanceof IPublishFolder ? (BaseChannel) oPublishObj
						.getSubstance()
						: (BaseChannel) oPublishObj.getFolder().getSubstance();
			} catch (ClassCastException ex) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
			break;
		case -1942094678: // "PARENT"
			if (oPublishObj == null) {
				throw new WCMException("Upper Host is Null!");
			}
			try {
				BaseChannel parent = oPublishObj instanceof IPublishFolder ? (BaseChannel) oPublishObj
						.getSubstance()
						: (BaseChannel) oPublishObj.getFolder().getSubstance();
				// PARENT of a site is the site itself; for a channel it is the channel's host.
				oHost = parent.isSite() ? parent : parent.getHost();
			} catch (ClassCastException ex) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
			break;
		default:
			// Any other text is treated as a channel name under the root folder's id, including a
			// SITEID or CHANNELID value whose number is not positive. A miss is logged and throws
			// 233.
			oHost = Channel.findByName(oFolder.getId(), sIDValue);

			if (oHost == null) {
				String sMessage = "指定的频道 [" + sIDValue + "]在"
						+ oFolder.getInfo() + "没有找到!";
				logger.error(sMessage);
				throw new WCMException(233, sMessage);
			}
			break;
		}
		return oHost;
	}

	/**
	 * 找到对象pHost中的一个指定的(新闻或者图片)频道 . <BR>
	 * 
	 * @param pHost
	 *            对象
	 * @param iType
	 *            频道类型(新闻或图片).
	 * @return 频道对象.
	 */
	public static BaseChannel findTopNewsOrPicChannel(BaseChannel pHost,
			int iType) throws WCMException {
		if (pHost == null) {
			throw new WCMException("没有指定父频道！");
		}
		// Only the first two children of each level are checked. With five children, indices 0 and
		// 1 are examined; with one child, only index 0.
		final int SEARCH_CHILD_COUNT = 2;
		int iChildCount = pHost.getChildrenSize(User.getSystem());

		for (int i = 0, iEndIndex = iChildCount > SEARCH_CHILD_COUNT ? SEARCH_CHILD_COUNT
				: iChildCount; i < iEndIndex; i++) {
			Channel oChannel = pHost.getChildAt(i);
			if (oChannel != null && oChannel.getType() == iType) {
				return oChannel;
			}
		}

		// 前两个子频道中没有找到时，到上级对象中查找
		if (pHost.isSite()) {
			throw new WCMException("没有找到指定类型[" + iType + "]的频道！");
		}

		// The search climbs one host at a time until a child matches. The method never returns
		// null: a site without a match throws, and a null host throws at the top of the next call.
		BaseChannel oResultChannel = AnalyerTool.findTopNewsOrPicChannel(
				pHost.getHost(), iType);
		return oResultChannel;
	}

	/**
	 * 获取标签中属性名为strAttrName的整数属性值.
	 * 如果标签中没有该属性值则返回默认值. <BR>
	 * 
	 * @param tagItem
	 *            置标对象.
	 * @param strAttrName
	 *            属性名
	 * @param iDefaultAttrIndex
	 *            默认属性值
	 * @return 属性值
	 */
	public static int getValueOfTag(IPublishElement pElement, TagItem tagItem,
			String strAttrName, int iDefaultAttrIndex) {

		// Unlike the int getAttribute, a non-numeric value escapes here as NumberFormatException
		// instead of WCMException.
		int value = iDefaultAttrIndex;

		String strAttrValue = AnalyerTool.getAttribute(pElement, null,
				strAttrName, tagItem);

		if (!CMyString.isEmpty(strAttrValue)) {
			value = Integer.parseInt(strAttrValue);
		}

		return value;
	}

	public static Channel getChannel(IPublishFolder parent,
			TagItem tagItem) throws WCMException {

		Channel channel = null;

		int classIndex = WCMTagParserHelper.getChildIndex(tagItem);

		// CHANNELTYPE and ID are read from the tag's own text without template argument
		// resolution, so a variable ID returns null at once.
		int classType = tagItem.getIntAttribute("CHANNELTYPE", 0);

		String idAttrValue = tagItem.getAttributeTrim("ID");

		if (TagItem.isVariableParameter(idAttrValue)) {
			return null;
		}

		// SITEID values yield null. CHANNELID is parsed after the prefix, and an unparsable or
		// non-positive id leaves channel null without a lookup.
		if (idAttrValue != null && idAttrValue.length() > 0) {
			if (idAttrValue.toUpperCase().startsWith("SITEID:")) {
				return null;
			}
			else if (idAttrValue.toUpperCase().startsWith("CHANNELID:")) {
				int iPartChannelID = 0;
				try {
					iPartChannelID = Integer.parseInt(idAttrValue
							.substring("CHANNELID:".length()));
				} catch (Exception e) {

				}
				if (iPartChannelID > 0)
					channel = Channel.findById(iPartChannelID);
			} else {
				// OWNER leaves channel null. PARENT and SITE return null unless CHILDINDEX or
				// CHANNELTYPE ask for more. For example, PARENT with CHILDINDEX 0 and CHANNELTYPE
				// 0 returns null, while SITE with CHILDINDEX 2 goes on to take the parent's
				// substance.
				switch (idAttrValue.toUpperCase().hashCode()) {
				case 75627155: // "OWNER"
					break;
				case -1942094678: // "PARENT"
					if (classIndex >= 0 && classType != 1 && classType != 2) {
						return null;
					}
					classIndex = -2;
					break;
				case 2545479: // "SITE"
					if (classIndex <= 0 && classType != 1 && classType != 2) {
						return null;
					}
					channel = (Channel) parent.getSubstance();
					break;
				default:
					// Any other ID is a channel name under the parent's id. On a miss,
					// PublishServerConfigMapper.isIgnoreIfHostNotFound decides between returning
					// null and throwing 233.
					channel = Channel.findByName(parent.getId(), idAttrValue);
					if (channel == null) {
						String errMessage = I18NMessage
								.get(WCMTagParser4FolderHostBase.class,
										"WCMTagParser4FolderHostBase.label1",
										"指定站点中没有名称为 [")
								+ idAttrValue
								+ "] in "
								+ parent.getInfo()
								+ I18NMessage
										.get(WCMTagParser4FolderHostBase.class,
												"WCMTagParser4FolderHostBase.label2",
												"的频道! 置标内容:")
								+ tagItem.toString();
						logger.error(errMessage);
						if(PublishServerConfigMapper.isIgnoreIfHostNotFound())
							return null;
						throw new WCMException(233,
								errMessage);
					}
					break;
				}
			}
		}

		// For types 1 and 2 with no channel yet, the search starts from the parent's substance
		// taken as a WebSite, and any failure there becomes null. With a channel already found,
		// the search starts from that channel and its exceptions propagate.
		if (classType == 1 || classType == 2) {
			if (channel == null) {
				try {
					channel = (Channel) WCMTagParserHelper
							.findTopNewsOrPicChannel(
									(WebSite) parent.getSubstance(), classType);
				} catch (Exception e) {
					channel = null;
				}
			} else {
				channel = (Channel) WCMTagParserHelper.findTopNewsOrPicChannel(
						channel, classType);
			}
		}

		if (channel == null) {
			if (classIndex == -1) {
				return null;
			}
		}

		return channel;
	}
}
