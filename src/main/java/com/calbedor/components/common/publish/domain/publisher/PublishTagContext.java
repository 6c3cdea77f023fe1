/*
 * Holds the state of one tag during page publishing: the page context, the host element, the
 * parent tag context, the current tag item, the page's variable-argument map with its key prefix,
 * and the enclosing TRS_TEMPLATE tags. Child contexts built through init copy the parent's page
 * context, list parser, variable map, prefix and nesting state, so nested tags resolve parameters
 * the same way their parent does. getAttribute resolves a tag attribute in a fixed order: it
 * expands literal ${@...} placeholders, reads @-prefixed object properties (PAGE, SITE and PARENT
 * domains), then looks in the variable map, then the nearest TRS_TEMPLATE tag, and finally the
 * parameter default. The upper folder is found lazily by walking up the parent contexts. A missing
 * upper host is filled through the list parser. saveNestTemplateContext and
 * clearNestTemplateeContext work as a save and restore pair.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameter;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用于发布过程中每个具体的发布标签的领域对象，该对象的管理周期为一个发布标签至与销毁.
 */
public class PublishTagContext {

	private static final Logger s_logger = Logger.getLogger(PublishTagContext.class);

	private PublishPageContext m_pageContext;
	private IPublishElement m_upperHost; // 指示当前NativeTagContext所在的对象
	private PublishTagContext m_parent;

	/**
	 * getExtraAttribute upper-cases the name before lookup, so entries are found only if they were
	 * stored under upper-case keys.
	 */
	private Map m_extraAttributes;

	private IPublishFolder m_upperFolder = null; // 与HOST的区别是：这个属性与模板有关，并且其它TAG能够切换上级目录！
	private TagItem m_oCurrTagItem = null; // 当前发布的标签项

	/**
	 * init shares this map by reference with child contexts. Keys are built by
	 * TemplateArgument.makeCacheKey from the prefix and the parameter name. It stays null when no
	 * page arguments were loaded.
	 */
	private HashMap m_mVariableArgument = null; // 保存网页参数
	private String m_sPrefixOfArgument = null; // 指示参数名称的前缀

	private ITagParser4List m_oTagParser4List; // 解决“标签”逻辑化
	/**
	 * This value can be read only while a list parser is set; otherwise getSequenceNumber throws.
	 */
	private int m_iSequenceNumber;

	/**
	 * template name 名称，指的是使用ParamerListNestTempon接口的模板;
	 */
	public static final String ATTRNAME_CURR_NESTTAGITEM = "CURR.NEST.TEMPNAM";

	/**
	 * This constructor leaves the tag item, list parser and variable map null, so getAttribute
	 * throws IllegalStateException until setTagItem is called.
	 */
	public PublishTagContext(IPublishElement element, Map extraAttributes, PublishPageContext pageContext) {
		this(element, extraAttributes, null, pageContext);
	}

	/**
	 * parent must be non-null. Unlike init, this constructor does not copy the parent's variable
	 * map, prefix or list parser.
	 */
	public PublishTagContext(IPublishElement element, Map extraAttributes, PublishTagContext parent) {
		this(element, extraAttributes, parent, parent.getPageContext());
	}

	private PublishTagContext(IPublishElement element, Map extraAttributes, PublishTagContext parent, PublishPageContext pageContext) {
		this.m_extraAttributes = extraAttributes;
		this.m_pageContext = pageContext;
		this.m_parent = parent;
		//
		setUpperHost(element);
	}

	/**
	 * Root context for a page: the host is the page element, and variables come from its template
	 * arguments. If reading those arguments throws, the error is logged and the map stays null, so
	 * lookups fall back to the nested template or to defaults.
	 */
	public PublishTagContext(PublishPageContext context) {
		this.m_oCurrTagItem = null;
		this.m_parent = null;
		//
		this.m_pageContext = context;
		this.m_upperHost = context.getPageElement();
		// 使用页面的模板参数初始化变量
		try {
			m_mVariableArgument = m_upperHost.getTemplateArguments();
		} catch (Exception e) {
			s_logger.error(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label1", "获取发布对象的模板参数值列表失败"), e);
		}
		m_sPrefixOfArgument = null;
	}

	// 用于生成子标签时的构造
	public PublishTagContext(PublishTagContext parent, TagItem tagItem) {
		init(parent, tagItem, null);
	}

	// 用于生成子标签并需要使用TagParser4List作为解析器
	public PublishTagContext(PublishTagContext parent, TagItem tagItem, ITagParser4List oTagParser4List) {
		// Assigned after init because init copies the parent's parser; this replaces that parser.
		init(parent, tagItem, null);
		this.m_oTagParser4List = oTagParser4List;
	}

	public PublishTagContext(PublishTagContext parent, TagItem tagItem, IPublishElement host) {
		init(parent, tagItem, host);
	}

	/**
	 * The host passed in may be null, as from the two constructors above; getUpperHost then asks
	 * the list parser to fill it.
	 */
	private void init(PublishTagContext parent, TagItem tagItem, IPublishElement host) {
		this.m_parent = parent;
		this.m_oCurrTagItem = tagItem;
		this.m_upperHost = host;

		// 填进去当前Context所在的上下文参数！
		m_pageContext = parent.getPageContext();

		m_oTagParser4List = parent.getTagParser4List();
		m_mVariableArgument = parent.m_mVariableArgument;
		m_sPrefixOfArgument = parent.m_sPrefixOfArgument;
		m_oCurrNestTemplateTagItem = parent.m_oCurrNestTemplateTagItem;
		// Both fields take the parent's current nested template. A clearNestTemplateeContext on
		// this child without a prior save therefore keeps the parent's template.
		m_oPreNestTemplateTagItem = parent.m_oCurrNestTemplateTagItem;
	}

	public ITagParser4List getTagParser4List() {
		return m_oTagParser4List;
	}

	/**
	 * When no host is set and a list parser exists, substantiateContext(this) is called and
	 * whatever m_upperHost holds afterwards is returned, which may still be null. A failure is
	 * logged, not thrown.
	 */
	public IPublishElement getUpperHost() {
		if (m_upperHost != null) {
			return m_upperHost;
		}
		if (m_oTagParser4List != null) {
			try {
				m_oTagParser4List.substantiateContext(this);
			} catch (Exception e) {
				s_logger.error(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label2", "使用[") + m_oTagParser4List
						+ I18NMessage.get(PublishTagContext.class, "PublishTagContext.label3", "]实体化[")
						+ this
						+ I18NMessage.get(PublishTagContext.class, "PublishTagContext.label4", "]时发生错误"),
						e);
			}
		}
		return m_upperHost;
	}

	public void setUpperHost(IPublishElement element) {
		m_upperHost = element;
	}

	public PublishTagContext getParent() {
		return m_parent;
	}

	public void setParent(PublishTagContext parent) {
		this.m_parent = parent;
	}

	public PublishPageContext getPageContext() {
		return m_pageContext;
	}

	/**
	 * 获取在发布过程中由外部步骤添加的参数列表，以便在实际发布标签执行时使用！
	 */
	public Map getExtraAttributes() {
		return m_extraAttributes;
	}

	public String getExtraAttribute(String name) {
		if (m_extraAttributes == null) {
			return null;
		}
		// name is upper-cased, so it must not be null.
		return (String) m_extraAttributes.get(name.toUpperCase());
	}

	/**
	 * After trimming, a null or blank value gives defValue; otherwise only "true" in any case
	 * gives true. For example " TRUE " gives true and "yes" gives false.
	 */
	public boolean getBooleanExtraAttribute(String name, boolean defValue) {
		String value = getExtraAttribute(name);
		if (value == null) {
			return defValue;
		}
		value = value.trim();
		if (value.length() == 0) {
			return defValue;
		}
		return value.equalsIgnoreCase("true");
	}

	public void setExtraAttributes(Map extraAttributes) {
		this.m_extraAttributes = extraAttributes;
	}

	public boolean isPreview() {
		return m_pageContext.isPreview();
	}

	public IPublishFolder getPageFolder() {
		return m_pageContext.getPageFolder();
	}

	public IPublishElement getPageElement() {
		return m_pageContext.getPageElement();
	}

	public String getPageHttpPath() throws WCMException {
		return m_pageContext.getPageHttpPath();
	}

	public IPublishFolder getRoot() throws WCMException {
		return m_pageContext.getRoot();
	}

	public void addWarning(String message, int errorType, String errorMessage) throws WCMException {
		m_pageContext.addWarning(message, errorType, errorMessage);
	}

	public void addWarning(String message) throws WCMException {
		m_pageContext.addWarning(message);
	}

	public PublishPathCompass getPathCompass() {
		return m_pageContext.getPathCompass();
	}

	public FileDistributeShip getFileDistributeShip() {
		return m_pageContext.getFileDistributeShip();
	}

	/**
	 * The first lookup result is stored in m_upperFolder, so later folder changes in parent
	 * contexts are not seen here.
	 */
	public IPublishFolder getUpperFolder() {
		if (m_upperFolder == null) {
			// 尝试从上级CONTEXT寻找
			m_upperFolder = findNearestUpperFolder();
		}
		return m_upperFolder;
	}

	public void setUpperFolder(IPublishFolder upperFolder) {
		m_upperFolder = upperFolder;
		if (s_logger.isDebugEnabled()) {
			s_logger.debug(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label5", "切换发布对象的目录到:") + m_upperFolder);
		}
	}

	/**
	 * Walks from this context through its parents, and the first non-null m_upperFolder wins. If a
	 * child and its parent have none and the grandparent has folder F, F is returned; if no
	 * context has one, the page folder is returned.
	 */
	private IPublishFolder findNearestUpperFolder() {
		PublishTagContext oUpperContext = this;
		do {
			if (oUpperContext.m_upperFolder != null) {
				return oUpperContext.m_upperFolder;
			}
			oUpperContext = oUpperContext.getParent();
		} while (oUpperContext != null);
		return m_pageContext.getPageFolder();
	}

	/**
	 * 记录发布的日志信息
	 */
	public void log2Monitor(String sMessage) {
		// Unlike the other delegating methods, this one tolerates a missing page context.
		if (m_pageContext != null) {
			m_pageContext.log2Monitor(sMessage);
		}
	}

	public TagItem getTagItem() {
		return m_oCurrTagItem;
	}

	public void setTagItem(TagItem tagItem) {
		m_oCurrTagItem = tagItem;
	}

	public HashMap getAttributes() {
		assertCurrTagItemNotNull();
		return m_oCurrTagItem.getAttributes();
	}

	/**
	 * Steps: a literal value gets ${@...} expansion; a variable value with no matching template
	 * parameter is returned as is; an '@' parameter name reads an object property; otherwise the
	 * variable map, then the nested template, then the parameter default are tried.
	 */
	public String getAttribute(String name) {
		assertCurrTagItemNotNull();
		
		String value = m_oCurrTagItem.getAttribute(name);
		if (value == null) {
			// 如果获取到的值是null，则直接返回
			return null;
		}
		// 如果value不是变量，则对value再次解析，处理TEMPONER生成的标签属性值！
		if (TagItem.isVariableParameter(value) == false) {
			// A failed expansion is logged and gives null rather than an exception.
			try {
				return parsePageVariables(value);
			} catch (Exception e) {
				s_logger.error(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label6", "再次解析置标属性失败！[Value=") + value + "]", e);
				return null;
			}
		}
		// 这个Name对应的是《模板属性名称》
		TemplateParameter parameter = m_oCurrTagItem.getVariableParameter(name);
		if (parameter == null) {
			// 如果没有对应的模板参数，说明是明确的字面值
			return value;
		}
		// 这个Value对应的是《模板参数名称》
		value = parameter.getParameterName();

		// For example, the parameter name "@PAGE.TITLE" passes "PAGE.TITLE" to getTagObjAttribute.
		// Errors are logged and give null.
		if (value.charAt(0) == '@') {
			// 如果是SITE,PARENT使用特殊的方式获取变量属性信息，总是返回当前对象的内容
			try {
				return getTagObjAttribute(this, value.substring(1));
			} catch (Exception e) {
				s_logger.error(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label7", "获取置标变量的值失败！[Name=") + value + "]", e);
			}
			return null;
		}

		// 对于一般的变量，如果在【页面】上不存在对应的名称对，再使用父标签的变量数据进行尝试
		if (m_mVariableArgument == null) {
			if (m_oCurrNestTemplateTagItem == null) {
				// 如果没有则使用默认的值
				return parameter.getParameterDefaultValue();
			} else {
				// 找到最近的［NEST_TEMPLATE］的参数内容，如果获取了一个空，仍旧是可以使用的！但这个还与实际的值是"" or null有关！
				return m_oCurrNestTemplateTagItem.getAttribute(value);
			}
		}

		// 在平铺的变量组内（包含了页面参数,选定的模板参数,某标签内模板参数）查找
		// 获取“模板参数”在【网页内】的值
		String key = TemplateArgument.makeCacheKey(m_sPrefixOfArgument, value);
		String sValue = (String) m_mVariableArgument.get(key);
		if (sValue != null) {
			return sValue;
		}

		// 直接从m_oCurrNestTemplateTagItem得到
		if (m_oCurrNestTemplateTagItem != null) {
			// 找到最近的［NEST_TEMPLATE］的参数内容
			sValue = m_oCurrNestTemplateTagItem.getAttribute(value);
			if (sValue != null) {
				return sValue;
			}
		}

		// 使用默认的值，不能从页面上找到！
		return parameter.getParameterDefaultValue();
	}

	/**
	 * 实际获取标签属性值时，必须确保m_oCurrTagItem不为null!
	 */
	private final void assertCurrTagItemNotNull() {
		if (m_oCurrTagItem == null) {
			throw new IllegalStateException("no tag on TagContext");
		}
	}

	public String getAttributeTrim(String name) {
		String value = getAttribute(name);
		return (value == null) ? null : value.trim();
	}

	/**
	 * For example, " 12 " gives 12, an empty or missing value gives defValue, and "abc" raises
	 * WCMException with code 2.
	 */
	public int getAttribute(String name, int defValue) throws WCMException {
		String value = getAttributeTrim(name);
		if ((value == null) || (value.length() == 0)) {
			return defValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			throw new WCMException(2,
					"Value [" + value + "] of attribute [" + name + "] is not integer!", e);
		}
	}

	/**
	 * Only "true" in any case or "1" give true; for example "yes" gives false.
	 */
	public boolean getAttribute(String name, boolean defValue) {
		String sValue = getAttributeTrim(name);
		if ((sValue == null) || (sValue.length() == 0)) {
			return defValue;
		}
		return (sValue.equalsIgnoreCase("true") || sValue.equals("1"));
	}

	/**
	 * 获取前缀，该前缀确定哪一个页面模板产生的参数
	 */
	public String getPrefixOfArgument() {
		return m_sPrefixOfArgument;
	}

	/**
	 * 设置获取模板参数的前缀名称
	 */
	public void setPrefixOfArgument(String sPrefixOfArgument) {
		// 如果前缀名为空字符串，则将其设置成null
		if ((sPrefixOfArgument != null) && (sPrefixOfArgument.length() <= 0)) {
			// An empty prefix is treated as null.
			sPrefixOfArgument = null;
		}
		// A non-null prefix is taken only when none is set, while null always clears it. For
		// example, with "A" set, "B" is ignored, null clears the prefix, and then "B" is accepted.
		if ((m_sPrefixOfArgument == null) || (sPrefixOfArgument == null)) {
			m_sPrefixOfArgument = sPrefixOfArgument;
		}
	}

	public int getSequenceNumber() throws WCMException {
		if (m_oTagParser4List != null) {
			return m_iSequenceNumber;
		}
		// Thrown with an empty message whenever no list parser is attached.
		throw new WCMException("");
	}

	public void setSequenceNumber(int iSequenceNumber) {
		m_iSequenceNumber = iSequenceNumber;
	}

	// 嵌套模板标签的上下文
	private TagItem m_oPreNestTemplateTagItem = null;
	private TagItem m_oCurrNestTemplateTagItem = null;

	/**
	 * 当前标签为TRS_TEMPLATE时保存相关模板的数据内容
	 */
	public void saveNestTemplateContext() {
		// m_oCurrTagItem must be set. Tags other than TRS_TEMPLATE (any case) leave the state
		// unchanged.
		if (m_oCurrTagItem.getName().equalsIgnoreCase("TRS_TEMPLATE") == false) {
			return;
		}
		// 保存完成后需要调用clearNestTemplateeContext方法才能恢复原来的数据内容
		String sPrefixOfArgument = m_oCurrTagItem.getAttribute("IDENTITY");
		// The IDENTITY attribute becomes the key prefix, subject to the rule that an existing
		// prefix is not replaced.
		setPrefixOfArgument(sPrefixOfArgument);
		m_oPreNestTemplateTagItem = m_oCurrNestTemplateTagItem;
		m_oCurrNestTemplateTagItem = m_oCurrTagItem;
	}

	/**
	 * 恢复之前保存的嵌套模板数据内容，并清除参数前缀
	 */
	public void clearNestTemplateeContext() {
		m_oCurrNestTemplateTagItem = m_oPreNestTemplateTagItem;
		// The prefix is cleared to null rather than restored to any outer prefix.
		setPrefixOfArgument(null);
	}

	/**
	 * 获取发布@XXX标签属性的值
	 */
	private String getTagObjAttribute(PublishTagContext oContext, String sName) throws WCMException {
		String sDomain = null;
		String sKey = null;
		// 首先判断是否存在“.”，如果存在则可以取出sDomain的值，例如：PAGE
		int iPosition = sName.indexOf('.');
		// The split is at the first dot only, so "PARENT.PARENT.NAME" gives domain PARENT and key
		// "PARENT.NAME".
		if (iPosition >= 0) {
			sDomain = sName.substring(0, iPosition);
			// sName原来的值有“.”，需要去掉前缀得到真实的sName值
			sKey = sName.substring(iPosition + 1);
		} else {
			// 如果不含有符号“.”，则sKey的值为原始的sName，并且得到的sDomain值为空
			sKey = sName;
		}

		// 对sDomain值进行分解，获取不用的领域属性内容
		if (sDomain != null && sDomain.length() > 0) {
			if ("PAGE".equalsIgnoreCase(sDomain)) {
				// 如果是获取页面属性，需要将context转化为page的上下文，并调用页面属性的获取过程
				return getPageObjAttribute(oContext.getPageContext(), sKey);
			} else if ("SITE".equalsIgnoreCase(sDomain)) {
				// 获取根目录的属性信息并且进行返回
				return oContext.getRoot().getSubstance().getPropertyAsString(sKey);
			} else if ("PARENT".equalsIgnoreCase(sDomain)) {
				IPublishFolder parentFolder = null;
				// 如果是多渠道的情况下，我们获取的父对象并不一定是当前网站，有可能是网站文章的父栏目，也有可能是栏目的父栏目
				IPublishElement oPublishElement = oContext.getUpperHost();
				if (oPublishElement instanceof IPublishFolder) {
					parentFolder = ((IPublishFolder) oPublishElement).getParent();
				} else {
					parentFolder = oPublishElement.getFolder();
				}
				return getFolderObjAttribute(parentFolder, sKey);
			} else {
				throw new WCMException(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label8",
						"错误的领域名称，只支持[PAGE,SITE,PARENT]"));
			}
		}
		// 如果没有取出分隔符，如果是在列表的情况下，则取得当前行的属性，这样方便于类似的列表引用（列表引列表）
		return oContext.getUpperHost().getSubstance().getPropertyAsString(sKey);
	}

	/**
	 * 获取发布@XXX标签属性的值(专门用于页面属性的解析)
	 */
	private String getPageObjAttribute(PublishPageContext oContext, String sName) throws WCMException {
		String sDomain = null;
		String sKey = null;
		// 首先判断是否存在“.”，如果存在则可以取出sDomain的值，例如：SITE
		int iPosition = sName.indexOf('.');
		if (iPosition >= 0) {
			sDomain = sName.substring(0, iPosition);
			// sName原来的值有“.”，需要去掉前缀得到真实的sName值
			sKey = sName.substring(iPosition + 1);
		} else {
			// 如果不含有符号"."，则sKey的值为原始的sName，并且得到的sDomain值为空
			sKey = sName;
		}

		// 对sDomain值进行分解，获取不用的领域属性内容
		if (sDomain != null && sDomain.length() > 0) {
			// PAGE is not accepted here, so "PAGE.PAGE.X" throws WCMException.
			if ("SITE".equalsIgnoreCase(sDomain)) {
				// 获取根目录的属性信息并且进行返回
				return oContext.getRoot().getSubstance().getPropertyAsString(sKey);
			} else if ("PARENT".equalsIgnoreCase(sDomain)) {
				IPublishFolder parentFolder = null;
				// 如果是多渠道的情况下，我们获取的父对象并不一定是当前网站，有可能是网站文章的父栏目，也有可能是栏目的父栏目
				IPublishElement oPublishElement = oContext.getPageElement();
				if (oPublishElement instanceof IPublishFolder) {
					parentFolder = ((IPublishFolder) oPublishElement).getParent();
				} else {
					parentFolder = oPublishElement.getFolder();
				}
				return getFolderObjAttribute(parentFolder, sKey);
			} else {
				throw new WCMException(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label9",
						"错误的领域名称，只支持[SITE,PARENT]"));
			}
		}
		// 对与页面发布对象，如果没有取出分隔符，则取得当前页面发布对象的属性
		return oContext.getPageElement().getSubstance().getPropertyAsString(sKey);
	}

	/**
	 * 获取发布@XXX标签属性的值(专门用于栏目发布对象的属性获取)
	 */
	private String getFolderObjAttribute(IPublishFolder parentFolder, String sName) throws WCMException {
		// 为空的话，说明是错误的前置条件
		if (parentFolder == null) {
			// This is reached, for example, when a PARENT chain climbs past the top folder.
			throw new WCMException(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label10", "错误的使用场景，已经不存在父目录"));
		}

		String sDomain = null;
		String sKey = null;
		// 首先判断是否存在“.”，如果存在则可以取出sDomain的值，例如：PARENT
		int iPosition = sName.indexOf('.');
		if (iPosition >= 0) {
			sDomain = sName.substring(0, iPosition);
			// sName原来的值有“.”，需要去掉前缀得到真实的sName值
			sKey = sName.substring(iPosition + 1);
		} else {
			// 如果不含有符号"."，则sKey的值为原始的sName，并且得到的sDomain值为空
			sKey = sName;
		}

		// 对sDomain值进行分解，获取不用的领域属性内容
		if (sDomain != null && sDomain.length() > 0) {
			if ("PARENT".equalsIgnoreCase(sDomain)) {
				// 这个递归方法可能需要获取到顶层
				return getFolderObjAttribute(parentFolder.getParent(), sKey);
			} else {
				throw new WCMException(I18NMessage.get(PublishTagContext.class, "PublishTagContext.label11",
						"错误的领域名称，只支持[PARENT]"));
			}
		}
		// 对与栏目发布对象，如果没有取出分隔符，则取得该栏目对应的属性信息
		return parentFolder.getSubstance().getPropertyAsString(sKey);
	}

	/**
	 * 解析${@XXX}格式的变量属性，
	 * 注意：不是页面参数，因为页面参数没有@，例如：${@SITE},${@PAGE},${@PARENT}
	 * 
	 * @param sValue
	 * @return 返回解析之后的内容
	 */
	public String parsePageVariables(String sValue) throws WCMException {
		// 如果内容本身就不存在，则直接返回
		if (sValue == null)
			return null;

		// 需要解析的字符序列
		char[] chars = null;
		// Scans the value once. For example, "a${@site.name}b" becomes "a" followed by the root
		// folder's NAME and then "b". Exceptions from a lookup, such as an unknown domain, are
		// passed to the caller.
		int len = 0;
		int next = 0; // 当前需要解析字符
		StringBuffer out = new StringBuffer();
		chars = sValue.toCharArray();
		len = chars.length;

		// 遍历当前待解析的字符串
		while (next < chars.length) {
			char ch = chars[next++];

			// 如果是${@XXX}的格式，则需要对变量进行进一步的解析变量过程
			if (ch == '$' && next + 1 < len && chars[next] == '{' && chars[next + 1] == '@') {
				// 先忽略“${@”
				StringBuffer key = new StringBuffer(16);
				next++;
				next++;
				String value = null;
				int k = 0;
				boolean foundEnd = false;
				// 当前循环最多处理20轮
				while ((k++ < 20) && (next < len)) {
					// 得到当前需要处理的字符chars[next]
					ch = chars[next++];
					// 如果遇到"}"则说明当前变量的名称已经解析完毕，可以获取变量值的过程
					if (ch == '}') {
						foundEnd = true;
						break;
					}
					key.append(ch);
				}
				// 如果已经找到了一个前置名称对，开始尝试着获取变量的具体内容
				if (foundEnd) {
					// 获取该变量名对应的内容信息，例如：${@name}就取name对应的值
					value = getTagObjAttribute(this, key.toString().toUpperCase());
					
					// 如果获取的内容存在并不为null，则记录这个内容信息
					if (value != null) {
						out.append(value);
					} else {
						// 否则，不对过滤，原样记录该变量内容信息
						out.append("${@").append(key).append('}');
					}
				} else {
					// 否则不是变量的过程，不对过滤，原封不动的取出字符结果
					out.append("${@").append(key);
				}
			} else {
				// 普通的字符内容
				out.append(ch);
			}
		}
		return out.toString();
	}
	
}
