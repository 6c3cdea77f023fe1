/*
 * Turns a site or channel object into the XML child elements of a one-way export. getChildElement
 * casts the object to BaseChannel and fills a fixed eight-slot array: the folder publish config,
 * the publish status config and the child channels, plus, depending on flags, extension fields,
 * template employs, templates, template appendixes, and template arguments for non-site channels.
 * Callers set the flags through setWithChildren, setWithExtField and setWithTemp before
 * converting. Templates are exported only after setWithTemp(true, path) has stored a non-empty
 * path. Child channels go back through this same converter, so getFieldList picks the channel or
 * site field list for every nested object.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfigs;
import com.calbedor.components.common.publish.persistent.template.TempAppendixXmlConverter;
import com.calbedor.components.common.publish.persistent.template.TempAppendixes;
import com.calbedor.components.common.publish.persistent.template.TemplateArguments;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.components.common.publish.persistent.template.TemplateXmlConverter;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.components.wcm.publish.WCMPubStatusConfigs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * 
 * ChannelXmlConverter 是站点、栏目、频道单向XML转换器
 */
public class ChannelXmlConverter extends BaseObjToXmlConverter
{
	/**
	 * Field lists that getFieldList returns for Channel and WebSite objects; any other object
	 * falls back to the base class list.
	 */
	private String m_sChannelFieldList = null;
	private String m_sSiteFieldList = null;
	
	private boolean m_bWithChildren = false;
	private boolean m_bWithExtField = false;
	private boolean m_bWithTemp = false;
	/**
	 * Export directory for template appendix files, stored with a trailing separator. It stays
	 * null until setWithTemp(true, ...) succeeds, which keeps isWithTemplates false.
	 */
	private String  m_sTempApdsPath = null;

	private TemplateEmployMgr m_employMgr;
	private ContentExtFieldMgr m_extFieldMgr;
	private TemplateMgr m_templateMgr;
	/**
	 * Every lookup and every new empty collection in this converter is made as the system user set
	 * in the constructor.
	 */
	private User m_currUser;

	/**
	 * 频道单向XML转换器构造函数
	 * 
	 * @param _sSiteFieldList
	 *            站点字段列表
	 * @param _sChannelFieldList
	 *            栏目/频道字段列表
	 */
	public ChannelXmlConverter(String _sSiteFieldList, String _sChannelFieldList)
	{
		m_employMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		m_extFieldMgr = (ContentExtFieldMgr) DreamFactory.createObjectById("ContentExtFieldMgr");
		m_templateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
		m_currUser = User.getSystem();
		m_sChannelFieldList = _sChannelFieldList;
		m_sSiteFieldList = _sSiteFieldList;
	}

	/**
	 * A plain converter, recreated on each getChildElement call, for collections that need no
	 * custom field lists.
	 */
	private ObjToXmlConverter m_converter;
	private ContentExtFieldXmlConverter m_extFieldConverter = new ContentExtFieldXmlConverter();

	@Override
	protected Element[] getChildElement(BaseObj _baseObj) throws WCMException {
		if (_baseObj == null) {
			throw new WCMException(10,
					I18NMessage.get(ChannelXmlConverter.class,
					"ChannelXmlConverter.label1", "\u65e0\u6548\u7684\u5bf9\u8c61[null]!"));
		}//对象为null,抛出异常
		BaseChannel siteOrChnl = (BaseChannel) _baseObj;
		// Slot positions are fixed: 0 template employs, 1 folder publish configs, 2 publish status
		// configs, 3 children, 4 extension fields, 5 templates, 6 template appendixes, 7 template
		// arguments. Slot 4 stays null without extension fields, slots 0, 5 and 6 stay null
		// without templates, and slot 7 is null for a site.
		Element[] childEls = new Element[8];
		m_converter = new ObjToXmlConverter();
		childEls[1] = getFolderPubConfsEl(siteOrChnl);
		childEls[2] = getPubStatusConfsEl(siteOrChnl);
		childEls[3] = getChildrenEl(siteOrChnl);
		// 导出扩展属性
		if(isWithExtField()){
			childEls[4] = getExtFieldsEl(siteOrChnl);
		}
		// 导出模板
		if(isWithTemplates()){
			childEls[0] = getTempEmploysEl(siteOrChnl);
			childEls[5] = getTemplatesEl(siteOrChnl);
			childEls[6] = getTempApdsEl(siteOrChnl);			
		}
		childEls[7] =  getTemplateArgs(siteOrChnl);
		return childEls;
	}

	/**
	 * Loads the template arguments whose employer matches this channel; the WCM type and then the
	 * id are bound to the two placeholders in that order. A site gets no element.
	 */
	private Element getTemplateArgs(BaseChannel siteOrChnl) throws WCMException {
		if (siteOrChnl.isSite()) return null;
		TemplateArguments args = new TemplateArguments(null);
		WCMFilter filter = new WCMFilter("", "employertype=? and employerid=?", "");
		filter.addSearchValues(siteOrChnl.getWCMType());
		filter.addSearchValues(siteOrChnl.getId());
		args.open(filter);
		return m_converter.toXmlElement(args, null);
	}

	private Element getTempEmploysEl(BaseChannel _siteOrChnl) throws WCMException {
		TemplateEmploys employs = m_employMgr.getEmploysOfEmployer(_siteOrChnl.getWCMType(), _siteOrChnl.getId());
		return m_converter.toXmlElement(employs, null);
	}

	/**
	 * Yields a publish config collection that holds the object's single config if one exists and
	 * is empty otherwise, so the XML keeps the same shape either way.
	 */
	private Element getFolderPubConfsEl(BaseChannel _siteOrChnl) throws WCMException {
		FolderPublishConfig pubConf = FolderPublishConfig.findOf(_siteOrChnl.getWCMType(), _siteOrChnl.getId());
		FolderPublishConfigs pubConfs = FolderPublishConfigs.createNewInstance(m_currUser);
		if (pubConf != null) {
			pubConfs.addElement(pubConf);
		}
		return m_converter.toXmlElement(pubConfs, null);
	}

	/**
	 * Same pattern as the folder publish configs: at most one status config, wrapped in a
	 * collection that may be empty.
	 */
	private Element getPubStatusConfsEl(BaseChannel _siteOrChnl) throws WCMException {
		WCMPubStatusConfig pubStatusConf = WCMPubStatusConfig.findOf(_siteOrChnl.getWCMType(), _siteOrChnl.getId());
		WCMPubStatusConfigs pubStatusConfs = WCMPubStatusConfigs.createNewInstance(m_currUser);
		if (pubStatusConf != null) {
			pubStatusConfs.addElement(pubStatusConf);
		}
		return m_converter.toXmlElement(pubStatusConfs, null);
	}

	/**
	 * With children enabled, the direct children are wrapped in a Channels collection and
	 * converted by this converter rather than m_converter. Each child therefore passes through
	 * getChildElement and getFieldList again, and its own children are exported as well. Without
	 * children, an empty Channels element is produced.
	 */
	private Element getChildrenEl(BaseChannel _siteOrChnl) throws WCMException {
		if (isWithChildren()) {
			List children = _siteOrChnl.getChildren(m_currUser);
			Channels oChildren = Channels.createNewInstance(m_currUser);
			// A null children list leaves the collection empty.
			for (int i = 0; children != null && i < children.size(); i++)
				oChildren.addElement((BaseObj) children.get(i));
			return toXmlElement(oChildren, null);
		}
		return m_converter.toXmlElement(Channels.createNewInstance(m_currUser), null);
	}

	private Element getExtFieldsEl(BaseChannel _siteOrChnl) throws WCMException {
		ContentExtFields extFields = null;
		if (isWithExtField()) {
			extFields = m_extFieldMgr.getExtFields(_siteOrChnl, null);
		} else {
			extFields = ContentExtFields.createNewInstance(m_currUser);
		}
		return m_extFieldConverter.toXmlElement(extFields, null);
	}

	/**
	 * Only a site exports real templates, namely those managed in its root publish folder. A
	 * channel gets an empty Templates collection, and null comes back when templates are off.
	 */
	private Element getTemplatesEl(BaseChannel _siteOrChnl) throws WCMException {
		Templates templates = null;
		TemplateXmlConverter tempConverter = new TemplateXmlConverter();
		if (isWithTemplates()) {
			if (_siteOrChnl.isSite()) {
				// 针对站点根下的模板
				IPublishFolder folder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(_siteOrChnl);
				templates = m_templateMgr.getManagedTemplates(folder, -1, null, true);
			} else {
				templates = Templates.createNewInstance(m_currUser);
			}			
		}else{
			return null;
		}
		return tempConverter.toXmlElement(templates, null);
	}

	/**
	 * Appendixes in a site root go through a converter that is initialised with the site type, the
	 * id and the export path. In every other case an empty collection is converted with the plain
	 * converter.
	 */
	private Element getTempApdsEl(BaseChannel _siteOrChnl) throws WCMException {
		TempAppendixes appendixes = null;
		if (isWithTemplates() && _siteOrChnl.isSite()) {
			// 导出站点根下的模板附件
			appendixes = m_templateMgr.getTempAppendixesInRoot(_siteOrChnl.getWCMType(), _siteOrChnl.getId(), null);
			TempAppendixXmlConverter tempApdConverter = new TempAppendixXmlConverter();
			tempApdConverter.initConverter(_siteOrChnl.getWCMType(),_siteOrChnl.getId(), m_sTempApdsPath);
			return tempApdConverter.toXmlElement(appendixes, null);
		}else{
			appendixes = TempAppendixes.createNewInstance(m_currUser);
			return m_converter.toXmlElement(appendixes, null);
		}
	}
	public boolean isWithChildren() {
		return m_bWithChildren;
	}

	/**
	 * 是否处理子栏目
	 * 
	 * @param _bWwithChildren
	 *            表示为true处理子栏目，否则为false
	 */
	public void setWithChildren(boolean _bWwithChildren) {
		this.m_bWithChildren = _bWwithChildren;
	}

	public boolean isWithExtField() {
		return m_bWithExtField;
	}

	/**
	 * 设置是否处理扩展属性
	 * 
	 * @param _bWithExtField
	 *            表示为true处理扩展属性，否则为false
	 */
	public void setWithExtField(boolean _bWithExtField){
		this.m_bWithExtField = _bWithExtField;
	}

	/**
	 * Needs both the flag and a stored path. For example, setWithTemp(true, null) sets the flag
	 * but then throws before storing a path, so this still returns false.
	 */
	public boolean isWithTemplates() {
		return m_bWithTemp && (m_sTempApdsPath!=null);
	}

	/**
	 * 设置是否处理模板
	 * 
	 * @param _bWithTemp
	 *            表示为true处理模板，否则为false
	 * @param _sTempApdPath
	 *            表示要导出的模板文件的路径，导出的模板相关联的文件也存入该路径下
	 * @throws WCMException
	 *             路径不合法时,抛出此异常
	 */
	public void setWithTemp(boolean _bWithTemp, String _sTempApdPath) throws WCMException {		
		this.m_bWithTemp = _bWithTemp;
		// Passing false keeps any earlier path, but clearing the flag is enough to turn templates
		// off.
		if(_bWithTemp){
			assertNotEmptyPath(_sTempApdPath);
			// The path is stored after CMyString.setStrEndWith with the platform separator
			// character, and it is handed in that form to the appendix converter in getTempApdsEl.
			m_sTempApdsPath = CMyString.setStrEndWith(_sTempApdPath,File.separatorChar);
		}
	}
	
	private void assertNotEmptyPath(String _sPath) throws WCMException {
		// A null path or one that is only whitespace is rejected with error code 10.
		if (_sPath == null || _sPath.trim().length() == 0) {
			throw new WCMException(10, I18NMessage.get(ChannelXmlConverter.class, "ChannelXmlConverter.label2", "\u65e0\u6548\u7684\u8def\u5f84!"));
		}
	}

	@Override
	protected String getFieldList(BaseObj _currObj) {
		// Channel is checked before WebSite; any other object gets the field list from the base
		// class.
		if(_currObj instanceof Channel){
			return m_sChannelFieldList;
		}else if(_currObj instanceof WebSite){
			return m_sSiteFieldList;
		}
		return super.getFieldList(_currObj);
	}
}
