/*
 * Turns the first product-advisor record stored under the host channel into XML for a publishing
 * tag, optionally narrowed by the tag's name attribute. The run mode registered under XML leads
 * parseHostSpecialProperty to parseToXML. parseToXML reads one advisor, converts it with
 * AdvisorXMLMaker, and passes each related file the maker lists to distributeFile. distributeFile
 * copies the file into the local publish path of the folder built from m_host. The TRS_WIZARD tag
 * description is built once by getBeanInfo and held in a static field.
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

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class WCMTagParserWizard extends TagParserFolderBase {
	/**
	 * Run-mode code that registerHostSpecialProperties binds to the property name XML and that
	 * parseHostSpecialProperty matches.
	 */
	private static final int XML = 100;

	/**
	 * Returns null when no advisor matches. Related files are distributed before the XML is
	 * returned, so a failed copy throws and the XML is never returned.
	 */
	private String parseToXML(PublishTagContext tagContext) throws WCMException {
		int nFolderId = m_host.getId();
		String sName = tagContext.getAttribute("name");

		WCMFilter fltFilters = new WCMFilter("", "", "");
		// Conditions and bound values are appended in step, so each ? lines up with its value;
		// channel 7 and name "b" give "ChannelId=? AND ADVISORNAME=?" bound to 7 and "b". With no
		// name, every advisor on the channel qualifies.
		String sWhere = "ChannelId=?";
		fltFilters.addSearchValues(nFolderId);
		if (!CMyString.isEmpty(sName)) {
			sWhere += " AND ADVISORNAME=?";
			fltFilters.addSearchValues(sName);
		}
		
		fltFilters.setWhere(sWhere);
		// Only one row is fetched, so when several advisors qualify, whichever the query yields
		// first wins.
		fltFilters.setMaxRowNumber(1);
		Advisors wcmAdvisors = Advisors.openWCMObjs(null, fltFilters);
		if (wcmAdvisors.isEmpty())
			return null;

		Advisor advisor = (Advisor) wcmAdvisors.getAt(0);
		AdvisorXMLMaker maker = new AdvisorXMLMaker();
		String xml = maker.parseToXML(advisor);
		List relateFiles = maker.getRelateFiles();

		// DisFile defaults to false; when true, files are placed under the non-preview path even
		// while previewing.
		boolean disFile = tagContext.getAttribute("DisFile", false);
		for(Iterator iter=relateFiles.iterator(); iter.hasNext();){
			String file = (String)iter.next();
			distributeFile(tagContext, file, disFile);
		}
		return xml;
	}

	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("XML", XML);
	}

	/**
	 * Run modes other than XML return null. The XML mode returns a one-element array whose element
	 * may be null.
	 */
	protected String[] parseHostSpecialProperty(int runMode, PublishTagContext tagContext)
			throws WCMException {
		switch (runMode) {
		case XML:
			return new String[]{parseToXML(tagContext)};
		default:
			return null;
		}
	}

	/**
	 * Finds the host channel through WCMTagParserHelper with bChannelFirst set. With that flag
	 * true, the channel, possibly null, is returned directly.
	 */
	@Override
	protected CMSObj findHost(PublishTagContext tagContext) throws WCMException {
		boolean bChannelFirst = true;
		BaseChannel channel = WCMTagParserHelper.findFolderHost(m_tagItem, tagContext, bChannelFirst);
		if(bChannelFirst)
			return channel;
		return (channel != null) ? channel.getSite() : channel;
	}

	/**
	 * Built lazily by getBeanInfo and reused by every instance afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Describes the TRS_WIZARD tag: its body is ignored, and it has seven attributes with their
	 * types, defaults and allowed values.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = new TagBeanInfo();
			beanInfo.setName("TRS_WIZARD");
			beanInfo.setDesc("产品顾问XML产生器");
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
			TagBeanAttrInfo attrInfo = null;
			TagBeanAttrInfo attrEnumInfo;

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ID");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("OWNER");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CHILDINDEX");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setDefaultValue("-1");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NUM");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setDefaultValue("0");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FIELD");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("XML");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOFORMAT");
			// Only true and false are listed, with false as the default.
			attrInfo.setEnumValue(new String[]{"true","false"});
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);
			
			attrEnumInfo = new TagBeanAttrInfo();
			attrEnumInfo.setName("AUTOFORMATTYPE");
			attrEnumInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrEnumInfo
					.setEnumValue(new String[] { "HTML", "HTMLValue","JAVASCRIPT","JS", "XML", "JSON" });
			attrEnumInfo.setDefaultValue("HTML");
			beanInfo.addAttrInfo(attrEnumInfo);

			attrInfo = new TagBeanAttrInfo();
			// TemplateName is the only attribute left without a default value.
			attrInfo.setName("TemplateName");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);
			
			// Assigned only once the description is complete.
			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * A related file that fails both validity checks or does not exist on disk is logged and
	 * skipped rather than thrown, so the other files still get distributed.
	 */
	private void distributeFile(PublishTagContext tagContext, String sFileName, boolean bForceHtml) throws WCMException{
		String sRelativueFile=sFileName;
		if (!FilesMan.isValidFile(sRelativueFile,"P0")&&!FilesMan.isValidFile(sRelativueFile,"W0")){
			tagContext.getPageContext().addErrorLog(9,
				I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label7","相关附件[")+sRelativueFile +
				I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label8","]不是有效的WCM文件！"), m_tagItem.toString());
			return;
		}
		// The absolute source path is the mapped root for the name followed by the relative name.
		String sAbsoluteFile = FilesMan.getFilesMan().mapFilePath(sRelativueFile, 0)+sRelativueFile;
		File file = new File(sAbsoluteFile);
		if (!file.exists()){
			tagContext.getPageContext().addErrorLog(9,
				I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label7","相关附件[")+ sRelativueFile
				+ I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label9","]不存在！[AbsoluteFile=")+sAbsoluteFile
				+ "]", m_tagItem.toString());
			return;
		}
		IPublishFolder owner=(IPublishFolder) PublishElementFactory.makeElementFrom(m_host);
		PublishPathCompass compass= tagContext.getPathCompass();
		boolean preview = tagContext.isPreview();
		// Forcing HTML sends the copy to the non-preview local path.
		if (bForceHtml)
			preview = false;
		String sLocalPath = compass.getLocalPath(owner,preview);
		String sDestFile = sLocalPath+sRelativueFile;
		// An existing destination file is kept as is and not distributed again.
		if (!CMyFile.fileExists(sDestFile)){
			PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
			try{
				CMyFile.copyFile(sAbsoluteFile, sDestFile);
				// Because preview is cleared when bForceHtml is set, the file ship distributes
				// only non-preview output; preview copies remain local.
				if (bForceHtml || !preview) {
					tagContext.getFileDistributeShip().distributeFile(sAbsoluteFile,owner, null, true);
				}
			}catch(Exception e){
				// A failed copy or distribution surfaces with the upper host info and the relative
				// file name, and the cause is kept.
				throw new WCMException(I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label10","分发文件失败！[UpperHost=") + tagContext.getUpperHost().getInfo()+"][FileName="+sRelativueFile+"]",e);
			}
		}
	}
}
