/*
 * Base parser for tags that point at a site or channel. It keeps the tag item, resolves the host
 * folder at publish time through WCMTagParserHelper, and in analyzeQuotes works out the
 * TemplateQuote that records which folder a template depends on. Subclasses supply only the quote
 * type. setTagItem must be called first, since both findHost and analyzeQuotes read the stored
 * tag.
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
 * <CMSTAGNAME/>的解析类，如果指定数据源id不存在，抛出异常
 */
public abstract class WCMTagParser4FolderHostBase implements ITagParser {
	private static Logger logger = Logger.getLogger(WCMTagParser4FolderHostBase.class.getName());
	
	protected TagItem m_tagItem;

	@Override
	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}

	/**
	 * The value each subclass returns is written into every quote that analyzeQuotes builds.
	 */
	protected abstract int getQuoteType();

	/**
	 * 根据置标属性确定目标主容器对象。
	 * 如果子类有特别情况，修改本方法逻辑。
	 * @param _context
	 * @param _bMustBeChannel
	 * @return
	 * @throws WCMException
	 */
	protected BaseChannel findHost(PublishTagContext _context, boolean _bMustBeChannel) throws WCMException {
		// Delegates host resolution to the helper using the stored tag; subclasses may override it
		// for special cases.
		return WCMTagParserHelper.findFolderHost(m_tagItem, _context, _bMustBeChannel);
	}

	protected BaseChannel findHost(PublishTagContext _context, boolean _bMustBeChannel,boolean _bIsFromAllCata) throws WCMException {
		return WCMTagParserHelper.findFolderHost(m_tagItem, _context, _bMustBeChannel,_bIsFromAllCata);
	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
		// analyzeQuotes returns null whenever no static dependency can be derived from the tag.
		int nFamilyIndex = WCMTagParserHelper.getChildIndex(m_tagItem);//解析引用的家族代数
		int nChannelType = m_tagItem.getIntAttribute("CHANNELTYPE", 0);
		Channel channel = null;
		WebSite site = null;
		String sChannelName = m_tagItem.getAttributeTrim("ID");//获取标签中引用栏目名称
		// A variable ID can only be resolved during publishing, so no quote is produced for it.
		if (TagItem.isVariableParameter(sChannelName)) {
			return null;
		}
		if (sChannelName != null && sChannelName.length() > 0) {
			String sKey = "SITEID:";
			if (sChannelName.toUpperCase().startsWith(sKey)) {
				return null;
			}
			if (sChannelName.toUpperCase().startsWith("CHANNELID:")) {
				int nChannelId = 0;
				try {
					// "CHANNELID:15" yields 15. Unparsable or non-positive numbers leave channel
					// null, and processing continues with the later checks.
					nChannelId = Integer.parseInt(sChannelName.substring("CHANNELID:".length()));
				} catch (Exception e) {}
				if (nChannelId > 0) {
					channel = Channel.findById(nChannelId);
				}
			} else {
				// Other names are matched by the hash of their upper-cased form. Names matching
				// none of the cases are looked up as a channel name within the root site.
				switch (sChannelName.toUpperCase().hashCode()) {
					case 75627155:		//"OWNER"
						break;
					case 2545479:		//"SITE"
						// In this case a quote is produced only when the family index is positive
						// or CHANNELTYPE is 1 or 2, and the root's substance is then used as the
						// site.
						if (nFamilyIndex <= 0 && nChannelType != 1 && nChannelType != 2) { //channelType有效时会将channel覆盖
							return null;
						}
						site = (WebSite) _root.getSubstance();
						break;
					case -1942094678:	//"PARENT"
						// Returns no quote when the family index is non-negative, unless
						// CHANNELTYPE is 1 or 2; otherwise the index is forced to -2.
						if (nFamilyIndex >= 0 && nChannelType != 1  && nChannelType != 2) {	 //channelType有效时将nFamilyIndex重新赋值为-2
							return null;
						}
						nFamilyIndex = -2;
						break;
					default:
						channel = Channel.findByName(_root.getId(), sChannelName);
						if (null == channel) {
							// An unknown channel name is always logged. The publish config then
							// decides whether to return no quote or to throw.
							String sMsg =  I18NMessage.get(WCMTagParser4FolderHostBase.class, "WCMTagParser4FolderHostBase.label1", "指定站点中没有名称为 [") + sChannelName
									+ "] in " + _root.getInfo() + I18NMessage.get(WCMTagParser4FolderHostBase.class, "WCMTagParser4FolderHostBase.label2", "的频道! 置标内容:")
									+ m_tagItem.toString();
							logger.error(sMsg);
							if (PublishServerConfigMapper.isIgnoreIfHostNotFound()) {
								return null;
							} else {
								throw new WCMException(233, sMsg);
							}
						}
				}
			}
		} 
		// For CHANNELTYPE 1 or 2 the channel is replaced by the helper's result. With no named
		// channel it is looked up from the root site, and a failure there leaves it null;
		// otherwise it is looked up relative to the named channel.
		if (nChannelType == 1 || nChannelType == 2){
			if (channel == null) {
				//如果没有通过ID指定频道,则按系统复合频道的设置类取
				try{
					channel = (Channel)WCMTagParserHelper.findTopNewsOrPicChannel((WebSite)_root.getSubstance(), nChannelType);
				}catch(Exception ex){
					channel = null;
				}
			} else {
				channel = (Channel)WCMTagParserHelper.findTopNewsOrPicChannel(channel, nChannelType);
			}
		}
		// No channel and a family index of -1 give nothing to depend on, so no quote is returned.
		if (channel == null && nFamilyIndex == -1)
			return null;

		TemplateQuote aQuote = new TemplateQuote();
		aQuote.setQuoteType(getQuoteType());
		// The quoted folder is the channel when there is one, else the site, else 0,0, which
		// carries only the family index.
		if (channel == null && site != null) {
			aQuote.setQuotedFolder(site.getWCMType(), site.getId(), nFamilyIndex);
		} else if(channel == null) {
			aQuote.setQuotedFolder(0, 0, nFamilyIndex);
		} else {
			aQuote.setQuotedFolder(channel.getWCMType(), channel.getId(), nFamilyIndex);
		}
		return new TemplateQuote[] { aQuote };
	}
	
}
