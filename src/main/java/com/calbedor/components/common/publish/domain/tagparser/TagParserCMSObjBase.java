/*
 * Abstract base for tag parsers that turn a publishing tag into replacement text read from a host
 * CMS object. parse finds the host from the context's upper host, then picks a field: the FIELD
 * attribute, else getDefaultField, else the host ID. A field registered as a special property goes
 * to the subclass's parseHostSpecialProperty, "_RECURL" yields the auto-link URL, and any other
 * field is read from the host and formatted by parseProperty. setTagItem must run before parse,
 * because special-property keys are built from the tag item's name; m_host is set by parse and
 * later read by isLinkElement and parseHostNormalProperty.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.html.HtmlUtil;

import org.apache.log4j.Logger;

public abstract class TagParserCMSObjBase implements ITagParser{
	private static Logger logger = Logger.getLogger(TagParserCMSObjBase.class);
	
	protected TagItem m_tagItem; //标签项
    protected CMSObj m_host = null;// 标签主体对象
    /**
     * One static register is shared by every parser instance and thread; keys are "TAGNAME.FIELD"
     * mapped to alias IDs, plus a "TAGNAME." key holding 0 that marks the tag name as already
     * registered.
     */
    private static NamesRegister m_hostSpecialPropertiesRegister = new NamesRegister(); //标签主体对象特殊属性的ID与属性名字的映射
    
	public TagParserCMSObjBase(){
		
	}
    
	/**
     * 设置标签项对象
     * 
     * @param tagItem 当前标签项对象
     */
    public void setTagItem(TagItem tagItem) {
        m_tagItem = tagItem;
    }
    
    /**
     * 清除tagparser的运行时数据
     */
    public void clear() {
        // Dropping both references lets the same parser instance be reused for the next tag
        // without carrying over its host.
        if (m_tagItem != null) {
            m_tagItem = null;
        }
        if (m_host != null) {
            m_host = null;
        }
    }

	public TemplateQuote[] analyzeQuotes(IPublishFolder f) {
		return null;
	}
    
    /**
	 * 执行标签解析
	 * 
	 * @param context PublishTagContext
	 * @return 标签解析结果
	 * @throws WCMException
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		 // 检查标签属性中是否有字段名设定，有就优先取这个字段来替换标签
		return parse(context, context.getAttribute("FIELD"));
	}

	public String[] parse(PublishTagContext context, String attrField)
			throws WCMException {
		// 检查标签所主体对象
		m_host = findHost(context);
        // getSubstance returning null is not an error here; the result is then a one-element array
        // holding the DefaultValue attribute, which may itself be null.
        if( m_host == null )
        	return filterDefaultValue(context, null);
		try {
			// An empty attrField falls back to FIELD, so parse(context, "") behaves like
			// parse(context).
			if( CMyString.isEmpty(attrField) ){
				attrField = context.getAttribute("FIELD");
			}
			String field = attrField;
			//未指定标签的解析字段时，取默认解析字段
			if( field == null || (field = field.trim()).length() == 0 ){
				field = getDefaultField();
			}
			//当标签解析字段为空时，返回标签主体对象的ID。
			if( field == null || (field = field.trim()).length() == 0 ){
				// The ID result bypasses filterDefaultValue, so DefaultValue is never applied to
				// it.
				return new String[] { String.valueOf(m_host.getId()) };
			}
			// Special-property lookups use this upper-cased name, so subclasses must register
			// upper-case names for them to match; a "#" attribute name is also passed on
			// upper-cased.
			field = field.toUpperCase();
			// 检查标签主体对象特殊属性
			int specialFieldId = lookupHostSpecialPropertyId(field); 
			// lookup returns -1 for unknown names and 0 is the registration marker, so only alias
			// IDs above zero are treated as special.
			if( specialFieldId > 0 ){
				return filterDefaultValue(context, parseHostSpecialProperty(specialFieldId, context));
			}
			if (field.equalsIgnoreCase("_RECURL")) {

				String autoUrl = getAutoLinkUrl(context);
				// A link element, or UrlIsAbs=true, keeps the URL as returned; otherwise it is
				// made relative to the current page's HTTP path.
				if ((!isLinkElement())
						&& !context.getAttribute("UrlIsAbs", false)) {
					// 非链接类型元素且未要求绝对路径时，转为相对于当前页面的路径
					autoUrl = HtmlUtil.calRelativePath(autoUrl, context
							.getPageHttpPath());
				}
				return new String[] { autoUrl };
			}
			return filterDefaultValue(context, parseHostNormalProperty(field, context));
		} catch (Exception ex) {
			// Every exception, including a WCMException thrown by a subclass, is wrapped with code
			// 234 and the tag's text.
			throw new WCMException(
					234, I18NMessage.get(TagParserCMSObjBase.class,
							"TagParserCMSObjBase.label1",
							"解析细览置标失败！置标内容为: ")
									+ m_tagItem.toString(), ex);
		}
	}
	

    
    /**
     * Each element is passed through CMyString.showEmpty with DefaultValue, and the caller's array
     * is changed in place; a null or zero-length array becomes {DefaultValue}.
     */
    private String[] filterDefaultValue(PublishTagContext context,String[] value){
    	String defaultValue = context.getAttribute("DefaultValue");
    	if(value != null && value.length > 0){
    		for (int i = 0; i < value.length; i++) {
        		value[i] = CMyString.showEmpty(value[i],defaultValue);	
			}
    		return value;
    	}else{
    		return new String[]{defaultValue};
    	}
    }
    /*
     * 返回默认的解析字段；为空时解析结果为标签主体对象的ID。
     */
    protected String getDefaultField() {
        // Returning null here makes a tag with no FIELD resolve to the host ID.
        return null;
    }
    
	/*
	 * 查找标签主体对象
	 * 
	 * @param context PublishTagContext
	 * @return CMSObj 标签主体对象
	 * @throws WCMException
	 */
	protected CMSObj findHost(PublishTagContext context) throws WCMException {
		// 标签的主体对象直接从标签的上级对象得到。
		IPublishElement ipe = context.getUpperHost();
		// A missing upper host throws, unlike a null substance, which parse turns into the default
		// value.
		if (ipe == null)
			throw new WCMException(234, "Upper host object required in tag context!");
		return ipe.getSubstance();
	}


	/**
	 * 解析标签主体对象的基本属性字段, 此方法用于解析所有的CMSField对象和IPublishElement对象的内置属性字段和用户自定义属性字段
	 * 当field参数以#开头时，取用户自定义属性的值，否则取内置属性的值
	 * @param field String 标签的field参数值(待解析字段)
	 * @param context PublishTagContext 标签解析上下文
	 * @throws WCMException
	 */
	protected String[] parseHostNormalProperty(String field, PublishTagContext context) throws WCMException {
		Object property  = null;
		// 检查字段参数是否指定了用户自定义属性
		if ( field.charAt(0) == '#') {
			property = m_host.getAttributeValue(field.substring(1));
		} else {
			property = m_host.getProperty(field);
		}
		
		if( property == null ){
			return null;
		}else{
			return parseProperty(property, context);
		}
	}
	    
    protected String[] parseProperty(Object property,PublishTagContext context) throws WCMException{
		if( property == null )
			return null;
		
		// 以下是对字段的种类进行的判断处理。
		String word;
        if (property instanceof CMyDateTime) {
            CMyDateTime time = ((CMyDateTime) property);
            // With InMillis=true the result is epoch milliseconds; otherwise DATEFORMAT, LOCALE
            // and TIMEZONE shape the text.
            if (context.getAttribute("InMillis", false)) {
                word = String.valueOf(time.getTimeInMillis());
            }else{
            	String local = context.getAttribute("LOCALE");
            	String timezone = context.getAttribute("TIMEZONE");
                word = time.toString(getDateFormat(context),local,timezone);
            }
        } else if( property instanceof String ){
            word = (String) property;
        } else {
            word = property.toString();
        }
        
        if( word == null )
			return null;
		
		// 实现对文本字段"超长转省略"和"加粗高亮"功能。
		String text = TagParseHelper.addSpanStyleIfNeeded(context,TagParseHelper.formatTextIfNeeded(context,
						TagParseHelper.truncateTextIfNeeded(context, word)));
		
		// 在生成的标签替换文本中加上自动链接的A标签元素
		if (mayAutoLink(context)) {
			// The link wraps the truncated and styled text, while rawWord (the unformatted value)
			// is what can become the link title.
			text = addAutoLink(text,word,context);
		} else {
			// A CDBText value with NUM 0 and no auto-link returns early, so ISHTMLCONTENT is not
			// applied; it is split into pages only when the page element is content.
			if( property instanceof CDBText && context.getAttribute("NUM",0) == 0){
				return context.getPageElement() instanceof IPublishContent? TagParseHelper.separatePages(text): new String[]{text} ;
			}
		}
		if(context.getAttribute("ISHTMLCONTENT",false)){
			// The cast requires the upper host to be an IPublishContent when ISHTMLCONTENT is set.
			return TagParseHelper.parseHtmlContent(text,(IPublishContent)context.getUpperHost(),context);
		}
		return new String[]{text}; // 返回标签替换文本
	}
    
    protected boolean mayAutoLink( PublishTagContext context ){
    	return context.getAttribute("AUTOLINK", false);
    }
	
	protected String addAutoLink( String word,String rawWord,PublishTagContext context ) throws WCMException {
        // 在生成的标签替换文本中加上自动链接的A标签元素
		String target = context.getAttribute("TARGET");
		String extra = context.getAttribute("EXTRA");
		String link_text = context.getAttribute("LINKTEXT");
		String link_title = null;
		// With LINKALT absent, the title is the raw value only if the SHOW_LINK_TITLE system
		// setting is "true". With LINKALT true, the title is the trimmed LINKALTTEXT, or the raw
		// value when that is blank. With LINKALT false, no title is set.
		if(context.getAttribute("LINKALT") == null){
			if( ConfigServer.getServer().getSysConfigValue("SHOW_LINK_TITLE","false").
					equalsIgnoreCase("true") ){
				link_title = rawWord;
			}
		}else{
			if (context.getAttribute("LINKALT",false)) {
				link_title = context.getAttribute("LINKALTTEXT");
				if(link_title == null || (link_title = link_title.trim()).length() == 0){
					link_title = rawWord;
				}
			}						
		}
		
		String autoUrl = this.getAutoLinkUrl(context);

		if((!isLinkElement()) && (!context.getAttribute("UrlIsAbs", false))) {
			// 非链接类型元素且未要求绝对路径时，转为相对于当前页面的路径
			autoUrl = HtmlUtil.calRelativePath(autoUrl, context.getPageHttpPath());
		}
		return HtmlUtil.renderLink( autoUrl, target, link_title, extra, word,link_text );
	}

	/**
	 * 判断上级元素是否为链接类型元素
	 * 
	 * @return 是否为链接类型元素
	 */
	private boolean isLinkElement() {
		// With no host, the element counts as a link element, so callers keep the URL unchanged.
		if (m_host == null)
			return true;
		
		try {
			return PublishElementFactory
					.makeElementFrom(m_host).isLink();
		} catch (Exception e) {
			// If the host cannot be made into a publish element, the error is logged and the host
			// is again treated as a link element.
			logger.error("The [" + m_host + "] is not IPublishElement！", e);
		}
		
		return true;
	}
	
	/**
	* 获得自动链接的URL的链接地址
	* (抽象方法， 留给子类实现)
	*
	* @return 链接地址 
	 * @throws WCMException 
	*/
	protected abstract String getAutoLinkUrl( PublishTagContext context ) throws WCMException;
    
	/**
	 * 从标签属性表中获取时间显示的格式
	 * 
	 * @param context
	 *            PublishTagContext
	 * @return 时间格式描述字符串
	 */
	protected String getDateFormat(PublishTagContext context) {
		// 获得时间格式属性
		String format = context.getAttribute("DATEFORMAT");
		// 检查时间格式字符串的合法性
		if (format == null || (format = format.trim()).length() == 0)
			format = "yyyy-MM-dd HH:mm:ss";
		// A blank or missing DATEFORMAT falls back to "yyyy-MM-dd HH:mm:ss" before TagParseHelper
		// converts it.
		return TagParseHelper.parseDateFormat(format);
	}
	
	
	
	/**
	 * 注册主体对象特殊属性(字段)到管理器.
	 * 用以将子类的具有独特属性的字段("特殊属性名称",特殊属性别名ID)映射到名称空间,以便进行相关分析操作
	 * 
	 * @param specialPropertyName
	 *            String 特殊属性的名称
	 * @param specialPropertyAliasId
	 *            int 特殊属性的别名ID
	 **/
	protected void registerHostSpecialProperty(String specialPropertyName,
			int specialPropertyAliasId) {
		// For tag "FOO" and name "TITLE" the key is "FOO.TITLE"; m_tagItem must be set, which
		// holds when this is called from registerHostSpecialProperties during a lookup.
		String key = m_tagItem.getName() + '.' + specialPropertyName;
		m_hostSpecialPropertiesRegister.register(key, specialPropertyAliasId);
	}

	/**
	 * 根据特殊属性字段名称检索名称空间得到该属性别名的ID
	 * 
	 * @param specialPropertyName
	 *            String 特殊属性字段的名称
	 * @return int 特殊属性的别名ID
	 */
	private int lookupHostSpecialPropertyId(String specialPropertyName) {
		// 标签主体对象特殊属性, 包括主体对象属性和与标签主体对象相关联的对象
		String key = m_tagItem.getName() + '.';
		// 查看NamesRegister中是否配置了当前对象，如果没有配置，则等待注册当前对象，然后查询当前对象别名ID
		if (!m_hostSpecialPropertiesRegister.contains(key)) {
			// 如果没有配置过当前对象，做一下同步处理，因为配置操作很少，所以开销不大
			synchronized (m_hostSpecialPropertiesRegister) {
				// The second check inside the lock lets only one thread run
				// registerHostSpecialProperties for a tag name. The 0 marker is written only after
				// that registration, so a thread that sees the marker finds the names already
				// registered.
				if (!m_hostSpecialPropertiesRegister.contains(key)) {
					// 注册主题对象特殊属性
					registerHostSpecialProperties();
					// 写入0值作为当前对象已注册的标记，避免重复注册
					m_hostSpecialPropertiesRegister.register(key, 0);
				}
			}
		}
		// For "FOO" and "TITLE" this looks up "FOO.TITLE" and gives -1 when that name was never
		// registered.
		return m_hostSpecialPropertiesRegister.lookup(key + specialPropertyName,
				-1);
	}
    
    /**
     * 注册本标签解析器支持的主体对象的特殊字段,此方法应该也只在lookupHostSpecialPropertyId方法中被调用.
     * 每个支持本方法的标签解析器应拥有各自的私有成员变量作为解析特殊属性的唯一标识,例如:
     * <pre>
     * private static final int VOTE_HOST_VOTE_ASSOC_ID = 1; //投票解析器用于解析所有投票题目对象的编号
     * private static final int VOTE_HOST_VOTE_TITLES_ASSOC_ID = 2; //投票解析器用于解析投票题目下所有子题目对象的编号
     * </pre>
     * 当有的子类的解析方法会对标签主体对象及相关对象进行合适的分析,支持本方法的实现.
     */
    protected abstract void registerHostSpecialProperties();

    /**
     * 解析标签中的标签主体对象的特殊属性字段,子类同样应该根据标签主体对象及特殊属性字段ID对相关对象进行合适的分析,
     * 再按一定的格式组织生成的结果,最终生成一段符合标签原意的标签替换文本.
     * 
     * @param specialPropertyAliasId
     *            int 特殊属性字段ID,用以标识主体对象及相关对象的特殊属性
     * @param context
     *            PublishTagContext
     * @throws WCMException
     * @return String[]
     */
    protected abstract String[] parseHostSpecialProperty(int specialPropertyAliasId, PublishTagContext context) throws WCMException;
}
