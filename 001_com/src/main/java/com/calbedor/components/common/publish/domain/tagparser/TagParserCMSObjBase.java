/*
 * Reads one field of the host object, which is the substance of the context's upper host, and
 * renders it as one string per page. parse first picks the field name from the argument, then the
 * FIELD attribute, then getDefaultField, and returns the host id if none is given. It then tries
 * subclass-registered special properties, then _RECURL, then a normal or '#'-prefixed extended
 * attribute formatted by parseProperty. Subclasses supply special-property registration,
 * special-property parsing and the auto-link URL. The special-property register is static and
 * shared by every instance. m_host is set at the start of each parse and read by the later
 * helpers.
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

/**
 * 内容/栏目/模板对应的置标基类 (分发置标按此类处理)
 * 父类中不提供名为 TRS_CMSObj 的置标, 该置标由子类 TagParserCMSObj 支持
 */
public abstract class TagParserCMSObjBase implements ITagParser {
	private static Logger logger = Logger.getLogger(TagParserCMSObjBase.class);

    /**
     * Must be set through setTagItem before parse, because the register keys and the parse error
     * message both read it.
     */
    protected TagItem m_tagItem;

    /**
     * 当前的内容/栏目/模板对象(HOST对象)或其子类.
     */
    protected CMSObj m_host = null;

    /**
     * 属性注册表.
     * 注册表
     */

    private static NamesRegister m_hostSpecialPropertiesRegister = new NamesRegister();

	/**
	 * 设置TAG.
	 */
    public void setTagItem(TagItem _item)
    {
        m_tagItem = _item;
    }

	/**
	 * 清理TagParser
	 */
    public void clear()
    {
        // Both references are dropped so the parser keeps no tag or host between uses.
        if(m_tagItem != null){
            m_tagItem = null;
        }
        if (m_host != null)
        {
            m_host = null;
        }
    }

    /**
     * 父类未提供.
     * @return 始终返回null.
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
    {
        return null;
    }

    public String[] parse(PublishTagContext _context)
            throws WCMException
    {
        // When FIELD is empty, the two-argument form reads FIELD again and then falls back to
        // getDefaultField.
        return parse(_context, _context.getAttribute("FIELD"));
    }

    public String[] parse(PublishTagContext _context, String _sFieldName)
            throws WCMException
    {
        // The host is kept in a field because isLinkElement, parseHostNormalProperty and subclass
        // special-property parsers read m_host instead of taking it as an argument. A null host
        // skips all field reading and returns only the DefaultValue attribute.
        m_host = findHost(_context);
        if (m_host == null){
            return filterDefaultValue(_context,null);
        }
        try
        {
        	// A non-empty argument wins over the FIELD attribute.
        	String sFieldName = _sFieldName;
        	if(CMyString.isEmpty(sFieldName)){
        		sFieldName = _context.getAttribute("FIELD");
        	}
            //无指定字段
            if (sFieldName == null
                    || (sFieldName = sFieldName.trim()).length() == 0)
                sFieldName = getDefaultField();

            // With no field from any source, the host id is returned as text, and DefaultValue is
            // not applied. For example, a host with id 42 gives {"42"}.
            if (sFieldName == null
                    || (sFieldName = sFieldName.trim()).length() == 0)
                return new String[]
                { String.valueOf(m_host.getId()) };
            // Later steps receive the upper-case form, so 'title' reaches the register lookup and
            // the property read as 'TITLE'.
            sFieldName = sFieldName.toUpperCase();

            //处理SpecialProperties(little) - 特殊字段如 比如对于稿件, _RECURL表示稿件的访问URL, Title表示标题, 等等...
            int nSpecialProperty = lookupHostSpecialPropertyId(sFieldName);
            // Only ids above zero count as special. The lookup yields -1 for unregistered names,
            // and the 0 marker sits under the bare prefix, which never equals prefix plus a
            // non-empty field. Special results skip parseProperty and only get DefaultValue
            // filling.
            if (nSpecialProperty > 0)
                return filterDefaultValue(_context,parseHostSpecialProperty(nSpecialProperty, _context));

            //处理_RECURL字段 - 返回HOST对象的访问地址
            if (sFieldName.equalsIgnoreCase("_RECURL"))
            {
            	// This branch is reached only when _RECURL is not registered as a special property
            	// by the subclass. The URL becomes relative to the current page unless the host is
            	// a link element or UrlIsAbs is true. DefaultValue is not applied here.
            	String sUrl = getAutoLinkUrl(_context);
            	if(!this.isLinkElement()//不是链接对象
            			&& !_context.getAttribute("UrlIsAbs", false)){
            		sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
            	}
                return new String[]{sUrl };
            }

            //处理NormalProperties(little) - 普通字段比如 对于稿件的普通字段对应了表WCMDocument的字段
            return filterDefaultValue(_context,parseHostNormalProperty(sFieldName, _context));

        }
        catch (Exception ex)
        {
            // Any failure in field resolution, including subclass exceptions that are already
            // wrapped, is rewrapped with code 234 and the tag's text.
            throw new WCMException(234, I18NMessage
                    .get(TagParserCMSObjBase.class,"TagParserCMSObjBase.label1","解析细览置标失败！置标内容为: ")
                    + m_tagItem.toString(), ex);
        }
    }
    
    /**
     * 如果使用默认值
     * <li>若无结果值,仅返回默认值
     * <li>若有值但部分为空，则将空值置为默认值
     * @param _context
     * @param aValue
     * @return
     */
    private String[] filterDefaultValue(PublishTagContext _context,String[] aValue){
    	// A null or empty array becomes {DefaultValue}. Otherwise each element is passed through
    	// showEmpty in place, so the caller's array itself is changed. Following the method's
    	// description, {"a", ""} with DefaultValue "n/a" gives {"a", "n/a"}.
    	String sDefaultValue = _context.getAttribute("DefaultValue");
    	if(aValue != null 
        		&& aValue.length >0){
	    	for(int i=0;i<aValue.length;i++){
	        	aValue[i] = CMyString.showEmpty(aValue[i], sDefaultValue);
	        }
	        return aValue;
    	}
    	return new String[]{sDefaultValue};
    }

    /**
     * Hook for subclasses; null here means a tag without FIELD returns the host id.
     */
    protected String getDefaultField(){
        return null;
    }

    protected CMSObj findHost(PublishTagContext _context) throws WCMException
    {
        // A missing upper host throws instead of returning null, so a null result only comes from
        // an element whose substance is null.
        IPublishElement content = _context.getUpperHost();
        if (content == null)
            //没有找到上层对象
            throw new WCMException(234,
                    "Upper host object required in tag context!");
        return content.getSubstance();
    }

    /**
     * 取HOST对象的普通属性, 以#开头的名称取扩展属性.
     */
    protected String[] parseHostNormalProperty(String _sName, 
            PublishTagContext _context) throws WCMException
    {
    	// A leading '#' reads the extended attribute named by the rest, so '#AUTHOR' reads
    	// attribute 'AUTHOR'. Any other name reads a regular property. parse only calls this with
    	// a trimmed, non-empty name, so charAt(0) exists.
    	Object oValue;
    	if(_sName.charAt(0) == '#')
    		oValue = m_host.getAttributeValue(_sName.substring(1));
    	else
    		oValue = m_host.getProperty(_sName);
        // A missing value returns null, which parse turns into {DefaultValue}.
        if (oValue == null)
            return null;
        return parseProperty(oValue, _context);
    }

    /**
     * 对HOST的某个属性进行解析
     * @param oValue 属性值
     * @return String 解析结果
     * @throws WCMException
     */
    protected String[] parseProperty(Object oValue, PublishTagContext _context)
            throws WCMException
    {        
        if(oValue == null){
            return null;
        } 
        
        String sFullValue;
        
        // With InMillis true, dates render as epoch milliseconds. Otherwise they are formatted
        // with DATEFORMAT, falling back to yyyy-MM-dd HH:mm:ss, plus the optional LOCALE and
        // TIMEZONE attributes.
        if(oValue instanceof CMyDateTime){
            CMyDateTime dt = (CMyDateTime)oValue;
            boolean isInMillis = _context.getAttribute("InMillis",false);
            if(isInMillis){
                sFullValue = String.valueOf(dt.getTimeInMillis());
            }else{
                String sLocaleId = _context.getAttribute("LOCALE");
                String sTimeZoneId = _context.getAttribute("TIMEZONE");
                String sFormat = getDateFormat(_context);
                sFullValue = dt.toString(sFormat,sLocaleId,sTimeZoneId);
            }
        }else if(oValue instanceof String){
            sFullValue = (String)oValue;
        }else {
            sFullValue = oValue.toString();
        }
        
        if (sFullValue == null){
            return null;
        }

        // Truncation, formatting and span styling run in that order on the rendered text. The
        // untruncated sFullValue is kept as the default alt text for an auto link.
        String sResult = null;

        //截取、格式化、追加小标记
        sResult = TagParseHelper.truncateTextIfNeeded(_context, sFullValue);
        sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
        sResult = TagParseHelper.addSpanStyleIfNeeded(_context,sResult);

        //添加自动生成链接
        if (mayAutoLink(_context))
        {
            // AUTOLINK wraps the processed text in a link, so a CDBText value with AUTOLINK set is
            // never split into pages.
            sResult = addAutoLink(sResult, sFullValue, _context);
        }else if(oValue instanceof CDBText){
            //为大文本字段时,还需要获取分页?!
            int nMaxLength = _context.getAttribute("NUM" , 0);
            if (nMaxLength == 0){
                if (_context.getPageElement() instanceof IPublishContent)
                {
                    return TagParseHelper.separatePages(sResult);
                }
                return new String[]{sResult};
            }
        }
        
        boolean isHtmlContent = _context.getAttribute("ISHTMLCONTENT", false);
        
        //对于HTML格式的处理
        if (isHtmlContent){
            // This cast requires the upper host to be an IPublishContent.
            return TagParseHelper.parseHtmlContent(sResult, (IPublishContent)_context.getUpperHost(), _context);
        }
        
        return new String[]{sResult};
    }

    /**
     * 当前列的值作为自动链接.
     * @return 置标属性AUTOLINK为TRUE时为TRUE, 否则为FALSE
     */
    protected boolean mayAutoLink(PublishTagContext _context)
    {
        return _context.getAttribute("AUTOLINK", false);
    }

    /**
     * 可自动添加各种链接属性值，添加的方式可自动识别.
     *
     * @param _sValue          源文本
     * @param _sDefaultAltText 替代文本(当用户未提供时使用此值)
     */
    protected String addAutoLink(String _sValue, String _sDefaultAltText,
            PublishTagContext _context) throws WCMException
    {
        String sTarget = _context.getAttribute("TARGET");
        String sExtra = _context.getAttribute("EXTRA");
        String sLinkText = _context.getAttribute("LINKTEXT");
        // If LINKALT is absent, the SHOW_LINK_TITLE system setting decides whether the full value
        // becomes the alt text. If LINKALT is true, LINKALTTEXT is used, or the full value when
        // LINKALTTEXT is blank. If LINKALT is false, there is no alt text.
        String sAltText = null;
        if(_context.getAttribute("LINKALT") == null){
            String sShowLinkTitle = ConfigServer.getServer().
            	getSysConfigValue("SHOW_LINK_TITLE", "false");//默认不显示链接的标题
            if(sShowLinkTitle.equalsIgnoreCase("true")){
            	sAltText = _sDefaultAltText;
            }
        }else if(_context.getAttribute("LINKALT",false)){
            sAltText = _context.getAttribute("LINKALTTEXT");
            if(sAltText == null
                    || (sAltText = sAltText.trim()).length() == 0){
                sAltText = _sDefaultAltText;
            }
        }

        // Same relative-path rule as the _RECURL branch in parse.
        String sUrl = this.getAutoLinkUrl(_context);
        
        if(!this.isLinkElement()//不是链接对象
        		&& !_context.getAttribute("UrlIsAbs", false)){
        	sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
        }
        
        return HtmlUtil.renderLink(sUrl, sTarget, sAltText,sExtra,_sValue,sLinkText);
    }
    /**
     * 判断HOST对象是否为链接对象, 无法判断时视为链接对象.
     * @return
     */
    private boolean isLinkElement(){
    	// A missing host, or a host that cannot be wrapped as a publish element, counts as a link,
    	// so callers leave its URL unchanged.
    	if(m_host == null){  return true; }
    	try {
			IPublishElement element = 
				PublishElementFactory.makeElementFrom(m_host);
			return element.isLink();
		} catch (Exception e) {
			logger.error("The ["+m_host+"] is not IPublishElement！", e);
			return true;
		}
    }

    /**
     * 如有需要自动链接时此属性用于获取当前内容/栏目/模板对象的URL
     * @return String
     */
    protected abstract String getAutoLinkUrl(PublishTagContext _context)
    		throws WCMException;

    /**
     * 取日期时间的格式.
     * <p>如果用户没有提供日期的格式则采用最通用格式显示!</p>
     * @return String 日期/时间的显示格式
     */
    protected String getDateFormat(PublishTagContext _context)
    {
        // The chosen pattern, given or default, always passes through parseDateFormat before use.
        String sDateFormat = _context.getAttribute("DATEFORMAT");
        if ((sDateFormat == null)
                || ((sDateFormat = sDateFormat.trim()).length() == 0))
            //如果用户没有提供日期的格式则采用最通用格式显示
            sDateFormat = "yyyy-MM-dd HH:mm:ss";
        return TagParseHelper.parseDateFormat(sDateFormat);
    }
    
    /**
     * 注册特殊属性
     *
     * @param _sName String
     * @param _nId   int
     */
    protected void registerHostSpecialProperty(String _sName, int _nId)
    {
        // Keys are scoped by tag name, so parsers for different tags share the static register
        // without clashing. For example, a tag named DETAIL and field Title give 'DETAIL.Title'.
        String key = m_tagItem.getName() + '.' + _sName;
        m_hostSpecialPropertiesRegister.register(key, _nId);
    }

    /**
     * 根据特殊属性名称查找ID, 如果不在注册表中则返回-1.
     *
     * @param _sName String
     * @return int
     */
    private int lookupHostSpecialPropertyId(String _sName)
    {
        // Registration runs lazily, once per tag-name prefix in the static register, and is marked
        // done by storing the bare prefix with id 0.
        String sPrefix = m_tagItem.getName() + '.';
        //0. 检查是否已注册(暂时这样处理,未注册则需要先注册先)!
        if (!m_hostSpecialPropertiesRegister.contains(sPrefix))
        {
            synchronized (m_hostSpecialPropertiesRegister)
            {
                // The check is repeated inside the lock so that threads arriving together register
                // the subclass properties only once.
                if (!m_hostSpecialPropertiesRegister.contains(sPrefix))
                {
                    //注册
                    registerHostSpecialProperties();
                    //注册完毕后, 往注册表里写个标志
                    m_hostSpecialPropertiesRegister.register(sPrefix,0);
                }
            }
        }
        //1. 查看注册表并返回
        return m_hostSpecialPropertiesRegister
                .lookup(sPrefix + _sName, -1);
    }


    /**
     * 注册属性, 具体的子类使用.
     * <p>若没有注册任何属性, 则所有属性都作为普通属性!</p>
     *
     */
    protected abstract void registerHostSpecialProperties();

    /**
     * 解析特殊属性, 具体的子类实现.
     */
    protected abstract String[] parseHostSpecialProperty(int _nPropertyId,
            PublishTagContext _context) throws WCMException;

}
