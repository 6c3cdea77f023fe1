/*
 * Looks up an advisor record owned by the host channel, optionally narrowed by the tag's "name"
 * attribute, turns it into XML and copies each related attachment into the channel's publish
 * folder. registerHostSpecialProperties maps the name "XML" to id 100, and
 * parseHostSpecialProperty answers that id by running parseToXML. findHost resolves the channel
 * that becomes m_host, which both parseToXML and distributeFile read. getBeanInfo builds the tag
 * description once and keeps it in a static field shared by every instance.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserFolderBase;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.publish.WCMTagParserViewData;
import com.calbedor.components.wcm.advisor.Advisor;
import com.calbedor.components.wcm.advisor.AdvisorXMLMaker;
import com.calbedor.components.wcm.advisor.Advisors;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.util.Iterator;
import java.util.List;

public class WCMTagParserWizard extends TagParserFolderBase {
	
	/**
	 * Id that links the property name "XML" to the switch in parseHostSpecialProperty; both places
	 * must use the same value.
	 */
	private static final int XML = 100;

	/**
	 * Returns null when the channel has no matching advisor; otherwise all related files are
	 * distributed first, so a failed copy throws and the XML is not returned.
	 */
	private String parseToXML(PublishTagContext _context) throws WCMException {

		// m_host is the channel from findHost; its id limits the query to that channel's advisors.
		int nChannelId = m_host.getId();
		String sAdvisorName = _context.getAttribute("name");

		WCMFilter filter = new WCMFilter("", "", "");
		String sWhere = "ChannelId=?";
		// Values bind to the placeholders in the order added: channel id, then advisor name.
		filter.addSearchValues(nChannelId);
		// Without a name only the channel condition applies, and the first advisor row returned is
		// used.
		if (!CMyString.isEmpty(sAdvisorName)) {
			sWhere += " AND ADVISORNAME=?";
			filter.addSearchValues(sAdvisorName);
		}

		filter.setWhere(sWhere);
		// One row is enough, so the query is capped there.
		filter.setMaxRowNumber(1);

		Advisors advisors = Advisors.openWCMObjs(null, filter);

		if (advisors.isEmpty()) {
			return null;
		}

		Advisor advisor = (Advisor) advisors.getAt(0);
		AdvisorXMLMaker oAdvisorXMLMaker = new AdvisorXMLMaker();
		String sXML = oAdvisorXMLMaker.parseToXML(advisor);

		// The related file list is filled while parseToXML runs, so it must be read after that
		// call.
		List lFileNames = oAdvisorXMLMaker.getRelateFiles();

		// Distribution stays off unless the tag sets DisFile.
		boolean bDisFile = _context.getAttribute("DisFile", false);

		for (Iterator sIterator = lFileNames.iterator(); sIterator.hasNext();) {
			String sFileName = (String) sIterator.next();

			// 依次分发每个相关附件
			this.distributeFile(_context, sFileName, bDisFile);
		}
		return sXML;
	}
	// ===============以下是获取标签属性值和对外提供标签信息的方法===============
	protected void registerHostSpecialProperties() {
		// Pairs the property name "XML" with the id handled in parseHostSpecialProperty.
		registerHostSpecialProperty("XML", XML);
	}

	protected String[] parseHostSpecialProperty(int _nPropertyId, PublishTagContext _context) throws WCMException {
		// Ids other than XML return null.
		switch (_nPropertyId) {
		case XML:
			return new String[] { parseToXML(_context) };
		default:
			return null;
		}
	}

	/**
	 * 独立顾问只能属于频道<br>
	 */
	protected CMSObj findHost(PublishTagContext _context) throws WCMException {
		// Fixed at true, so the getSite branch never runs; the result is the channel found, or
		// null.
		boolean bMustBeChannel = true; 
		//	独立顾问只能属于频道，本类重写了findHost方法
		BaseChannel oChannelOrSite = WCMTagParserHelper.findFolderHost(m_tagItem, _context, bMustBeChannel);
		if (!bMustBeChannel && oChannelOrSite != null) {
			return oChannelOrSite.getSite();
		}
		return oChannelOrSite;
	}

	// 用于记录业务标签的说明
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		// Built on the first call and then reused by every instance through the static field.
		if (s_TagBeanInfo == null) {
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_WIZARD");
			tbi.setDesc("产品顾问XML产生器");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			// Attributes and defaults: ID OWNER, CHILDINDEX -1, NUM 0, FIELD XML, AUTOFORMAT
			// false, AUTOFORMATTYPE HTML, TemplateName none.
			TagBeanAttrInfo tbai = null;
			tbai = new TagBeanAttrInfo();
			tbai.setName("ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("OWNER");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("CHILDINDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("-1");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("XML");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMAT");
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMATTYPE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "HTML", "HTMLValue", "JAVASCRIPT", "JS", "XML", "JSON" });
			tbai.setDefaultValue("HTML");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("TemplateName");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	
	/**
	 * 将相关附件分发到发布目录下面
	 */
	private void distributeFile(PublishTagContext _context, String _sFileName, boolean _bDisFile) throws WCMException {
		// Copies one attachment into the host's local path and distributes it when not previewing
		// or when DisFile is set; invalid or missing files only add a level 9 error log so the
		// loop continues.
		String sFileName = _sFileName;

		// 检查是否为有效的WCM文件
		if (!FilesMan.isValidFile(sFileName, "P0") && !FilesMan.isValidFile(sFileName, "W0")) {
			_context.getPageContext().addErrorLog(9,I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label7", "相关附件[") + sFileName + I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label8", "]不是有效的WCM文件！"), m_tagItem.toString());
			return;
		}

		// Source path is the FilesMan mapped directory for the name with the name appended.
		String sAbsoluteFieldName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
		// 判断硬盘上是否存在该附件
		FileStore file = new FileService(sAbsoluteFieldName);
		if (!file.exists()) {
			_context.getPageContext().addErrorLog(9,I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label7", "相关附件[") + sFileName + I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label9", "]不存在！[AbsoluteFile=") + sAbsoluteFieldName + "]", m_tagItem.toString());
			return;
		}

		IPublishFolder oApdOwner = (IPublishFolder) PublishElementFactory.makeElementFrom(m_host);
		PublishPathCompass compass = _context.getPathCompass();

		boolean bPreview = _context.isPreview();
		// 如果需要分发，那么就强制将本地路径定位为发布目录下
		if (_bDisFile)
			bPreview = false;
		// DisFile forces preview off, so the copy lands in the publish location even during
		// preview.
		String sLocalPath = compass.getLocalPath(oApdOwner, bPreview);

		// An existing target file skips both the copy and the distribution.
		if (!CMyFile.fileExists((sLocalPath + sFileName))) {
			// The folder must exist before the copy writes into it.
			PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
			try {
				CMyFile.copyFile(sAbsoluteFieldName, sLocalPath + sFileName);
				// 需要分发或非预览时才分发文件
				if (_bDisFile || !bPreview)
					_context.getFileDistributeShip().distributeFile(sAbsoluteFieldName, oApdOwner, null, true);
			} catch (Exception e) {
				// Copy and distribution failures are wrapped with the upper host's info and the
				// file name.
				throw new WCMException(I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label10", "分发文件失败！[UpperHost=") + _context.getUpperHost().getInfo() + "][FileName=" + sFileName + "]", e);
			}
		}
	}
}
