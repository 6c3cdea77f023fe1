/*
 * Renders an operation tag in edit mode as a wrapping div whose attributes describe the host
 * object, and in any other mode renders only the tag's children. parse finds the host through the
 * upper host in the tag context, then builds the requested attribute list, always ending with
 * RightValue. Each name is checked against a static register that subclasses fill once per tag
 * name through registerHostSpecialAttributes. Names found there go to the subclass's
 * parseHostSpecialProperty, and all other names are read from the host and formatted by
 * parseProperty. m_tagItem and m_host are set at the start of parse and must be set before any
 * lookup.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfoHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagParserCMSObjBase;
import com.calbedor.components.common.publish.domain.tagparser.TemplateQuoteBaseTagParser;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.database.CDBText;

/**
 * 标签所有的操作标签，都需要经过这个父类来处理
 */
public abstract class WCMTagParserBaseOperation extends TemplateQuoteBaseTagParser
{
	public class TBI extends TagBeanInfo
	{
        @Override
        public void checkSemantic(IPublishFolder pubFolder, TagItem tagItem,
                StringBuffer buffer)
        {
            TagBeanInfoHelper.checkChannelName(pubFolder, tagItem, buffer);
        }
	}

	/**
	 * Tag being parsed; set by parse and used to build the register keys, so lookups must run
	 * after parse sets it.
	 */
	protected TagItem m_tagItem;

	/**
	 * The page's _ParseMode_ extra attribute selects the path: only EDIT builds the div wrapper,
	 * and any other value returns the children's output unchanged.
	 */
	public String[] parse(PublishTagContext tagContext) throws WCMException
	{
		Object parseMode = tagContext.getPageContext().getExtraAttribute("_ParseMode_");
		if("EDIT".equals(parseMode))
		{
			m_host = findHost(tagContext);
			// A tag context whose upper host has no substance renders nothing in edit mode.
			if(m_host == null){
				return null;
			}
            try
			{
				m_tagItem = tagContext.getTagItem();

				String attrs = tagContext.getAttribute("ATTRIBUTES");
				if ((attrs == null) || ((attrs = attrs.trim()).length() == 0))
				{
					// If ATTRIBUTES is blank, the subclass default is used; with the base default
					// of null, only RightValue is emitted.
					attrs =  getDefaultField();
				}
				if ((attrs != null) && ((attrs = attrs.trim()).length() != 0))
				{
					// 保证了登录者权限....
					attrs = attrs + "," + sPreLoadAttribute;
				}
				else
				{
					attrs = sPreLoadAttribute;
				}
				// Names are upper-cased so they match the upper-case keys that subclasses are
				// expected to register; "title,#Color" becomes TITLE,#COLOR,RIGHTVALUE.
				attrs = attrs.toUpperCase();
				int length = attrs.split(",").length;
				String result = "<div ";

		        //只有在IDE的页面里面才进行此属性的增加
		        String extraCls = CMyString.showNull(tagContext.getAttribute("extraCls"));
		        result += "class=\"trs-data-oper " + extraCls + "\" ";
				result = appendDefaultAttribute(result, this.m_host, this.m_tagItem);
				for (int i = 0; i < length; i++)
				{
					String name = attrs.split(",")[i];
					// A positive id means the subclass registered this name for the current tag;
					// -1 (not found) and 0 fall through to a plain host property read.
					int nId = lookupHostSpecialAttributeId(name);
					if (nId > 0)
					{
						result = appendAttribute(result, name, parseHostSpecialProperty(nId, tagContext));
					}
					else
					{
						result = appendAttribute(result, name, parseHostNormalProperty(name, tagContext));
					}
				}
				// Only the first string of the children's parse result is placed inside the div.
				result += (">" + TagParseHelper.parseItems(tagContext.getTagItem().getChildren(), tagContext)[0] + "</div>");
				return new String[] { result };
			} catch (Exception e)
			{
				throw new WCMException(
				        234, 
				        I18NMessage.get( TagParserCMSObjBase.class,"TagParserCMSObjBase.label1","解析细览置标失败！置标内容为: ")
						        + m_tagItem.toString(), e);
			}
		} else
		{
			return TagParseHelper.parseItems(tagContext.getTagItem().getChildren(), tagContext);
		}
	}

	/**
	 * Derives OperTYpe from the tag name between its fifth character and "OPERATION", so the name
	 * must contain that word at position 4 or later; for example TRS_EditOperation gives Edit.
	 */
	private String appendDefaultAttribute(String result, CMSObj host, TagItem tagItem)
	{
		String name = tagItem.getName();
		int index = name.toUpperCase().indexOf("OPERATION");
		name = name.substring(4, index);
		result = result + "OperTYpe=\"" + name + "\"";

		result = result + " ObjId=\"" + host.getId() + "\"";

		result = result + " ObjType=\"" + host.getWCMType() + "\"";
		return result;
	}

	private String appendAttribute(String result, String proName, String value)
	{		
		// The value is passed through an HTML-value filter before it is quoted, so a property
		// value cannot break out of the attribute.
		return result + " " + proName + "=\"" + CMyString.filterForHTMLValue(value) + "\"";
	}

	protected String parseHostNormalProperty(String proName, PublishTagContext tagContext)
			throws WCMException
	{
		Object value = null;
		// A leading '#' reads a named attribute value of the host instead of a property; #COLOR
		// looks up COLOR.
		if (proName.charAt(0) == '#')
		{
			value = m_host.getAttributeValue(proName.substring(1));
		}
		else
		{
			value = m_host.getProperty(proName);
		}
		if (value != null)
		{
			return parseProperty(value, tagContext);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Dates use the tag's DATEFORMAT, LOCALE and TIMEZONE; all values then pass through
	 * truncation, formatting and span styling, in that order.
	 */
	protected String parseProperty(Object value, PublishTagContext tagContext)
			throws WCMException
	{
		String ret;
		if (value instanceof CMyDateTime)
		{
			CMyDateTime datetime = (CMyDateTime) value;
			String locale = tagContext.getAttribute("LOCALE");
			String timeZone = tagContext.getAttribute("TIMEZONE");
			ret = datetime.toString(getDateFormat(tagContext), locale, timeZone);
		}
		else if (value instanceof String)
		{
			ret = (String) value;
		}
		else
		{
			ret = value.toString();
		}
		if (ret == null)
		{
			return null;
		}
		ret = TagParseHelper.truncateTextIfNeeded(tagContext, ret);
		ret = TagParseHelper.formatTextIfNeeded(tagContext, ret);
		ret = TagParseHelper.addSpanStyleIfNeeded(tagContext, ret);
		// Text-type values with no NUM limit are blanked on content pages but kept elsewhere.
		if ((value instanceof CDBText && tagContext.getAttribute("NUM", 0) == 0))
		{
			if (tagContext.getPageElement() instanceof IPublishContent)
			{
				return "";
			}
			return ret;
		}
		// 当内容是HTML内容时，不在页面初始化时转换
		if(tagContext.getAttribute("ISHTMLCONTENT", false)){
			return "";
		}
		return ret;
	}

	protected String getDateFormat(PublishTagContext tagContext)
	{
		String strDateFormat = tagContext.getAttribute("DATEFORMAT");
		if (strDateFormat == null
				|| (strDateFormat = strDateFormat.trim()).length() == 0)
		{
			// Used when DATEFORMAT is missing or only whitespace.
			strDateFormat = "yyyy-MM-dd HH:mm:ss";
		}
		return TagParseHelper.parseDateFormat(strDateFormat);
	}

	protected CMSObj findHost(PublishTagContext tagContext) throws WCMException
	{
		IPublishElement upperHost = tagContext.getUpperHost();
		if (upperHost == null)
		{
			throw new WCMException(
			        234,
			        "Upper host object required in tag context!");
		}
		return upperHost.getSubstance();
	}
	/**
	 * Keys are stored as tagName.attrName, so the same attribute name can map to different ids
	 * under different tags.
	 */
	protected void registerHostSpecialAttribute(String attrName, int id)
	{
		String name = m_tagItem.getName() + '.' + attrName;
		m_hostSpecialAttributesRegister.register(name, id);
	}

	private int lookupHostSpecialAttributeId(String attrName)
	{
		// The key "tagName." with value 0 marks that this tag's subclass attributes are already
		// registered; the double check under the lock lets only one thread run the registration.
		String name = m_tagItem.getName() + '.';
		if (!m_hostSpecialAttributesRegister.contains(name))
		{
			synchronized (m_hostSpecialAttributesRegister)
			{
				if (!m_hostSpecialAttributesRegister.contains(name))
				{
					registerHostSpecialAttributes();
					m_hostSpecialAttributesRegister.register(name, 0);
				}
			}
		}
		return m_hostSpecialAttributesRegister.lookup(name + attrName, -1);
	}

	protected abstract void registerHostSpecialAttributes();

	protected abstract String parseHostSpecialProperty(int nId,
			PublishTagContext tagContext) throws WCMException;

	protected String getDefaultField()
	{
		return null;
	}

	/**
	 * Administrators and the channel's creator get administrator rights; other users get the
	 * channel's computed rights only if they can operate on it.
	 */
	public RightValue getChannelRightValue(User loginUser, BaseChannel channel) throws WCMException{
		RightValue value = new RightValue();
		IObjectMemberMgr objectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");
		if (!loginUser.isAdministrator()&& !loginUser.getName().equals(channel.getCrUserName())){
			if(objectMemberMgr.canOperate(loginUser, channel.getWCMType(), channel.getId())){
				value = AuthServer.getRightValue(channel, loginUser);
			}else {
				new RightValue(NO_VALUE);
			}
		} else {
			value = ADMIN_RIGHTVALUE;
		}
		return value;
	}
	
	public BaseChannel getDefaultChannel() throws WCMException{
		int nDefaultChannelId = 0;
		// The system config value SPECIAL_DEFAULT_CHANNELID is read, and a value that is not a
		// number leaves the id at 0.
		String sDefaultChannelId = ConfigServer.getServer().getSysConfigValue("SPECIAL_DEFAULT_CHANNELID", String.valueOf(0));
		try {
			nDefaultChannelId = Integer.parseInt(sDefaultChannelId);
		} catch (Exception e) {
		}
		return Channel.findById(nDefaultChannelId);
	}
	
	
	private static final RightValue ADMIN_RIGHTVALUE = RightValue.getAdministratorRightValue();
	private static final String NO_VALUE = "0";
	
	/**
	 * Static, so registrations are shared by every instance and thread of every subclass.
	 */
	private static NamesRegister m_hostSpecialAttributesRegister = new NamesRegister();
	protected CMSObj m_host = null;
	
	private static final String sPreLoadAttribute = "RightValue";

}
