/*
 * Turns the first product-filter record stored under the host channel into XML for a publishing
 * tag, optionally narrowed by the tag's name attribute. registerHostSpecialProperties maps the
 * name XML to run mode 100, and parseHostSpecialProperty turns that mode into a call to
 * parseToXML. parseToXML queries one record, converts it with FilterXMLMaker, and hands each
 * related file the maker reports to distributeFile. distributeFile copies the file into the local
 * publish path of the folder built from m_host. getBeanInfo describes the TRS_FILTER tag's
 * attributes once and caches them in a static field.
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
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.filter.Filter;
import com.calbedor.components.wcm.filter.FilterXMLMaker;
import com.calbedor.components.wcm.filter.Filters;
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

public class WCMTagParserFilter extends TagParserFolderBase {
	/**
	 * Run-mode code that registerHostSpecialProperties binds to the property name XML and that
	 * parseHostSpecialProperty matches.
	 */
	private static final int XML = 100;

	/**
	 * Returns null when no filter matches. Related files are copied before the XML is returned, so
	 * a failed copy throws and the XML is lost.
	 */
	private String parseToXML(PublishTagContext tagContext) throws WCMException {
		int nFolderId = m_host.getId();
		String sName = tagContext.getAttribute("name");

		WCMFilter fltFilters = new WCMFilter("", "", "");
		// The clause and the search values grow in the same order, so each ? binds to its value;
		// for host id 12 and name "a" this gives "ChannelId=? AND FILTERNAME=?" bound to 12 and
		// "a". An empty or missing name leaves only the channel condition.
		String sWhere = "ChannelId=?";
		fltFilters.addSearchValues(nFolderId);
		if (!CMyString.isEmpty(sName)) {
			sWhere += " AND FILTERNAME=?";
			fltFilters.addSearchValues(sName);
		}

		fltFilters.setWhere(sWhere);
		// Only one row is read, so with several filters on the channel and no name, whichever row
		// the query yields first is used.
		fltFilters.setMaxRowNumber(1);
		Filters wcmfilters = Filters.openWCMObjs(null, fltFilters);
		if (wcmfilters.isEmpty())
			return null;

		Filter filter = (Filter) wcmfilters.getAt(0);
		FilterXMLMaker maker = new FilterXMLMaker();
		String xml = maker.parseToXML(filter);
		List relateFiles = maker.getRelateFiles();

		// DisFile defaults to false; when true, each file goes to the non-preview path even during
		// preview.
		boolean disFile = tagContext.getAttribute("DisFile", false);
		for(Iterator iter=relateFiles.iterator(); iter.hasNext();){
			String file = (String)iter.next();
			distributeFile(tagContext, file, disFile);
		}
		return xml;
	}

	/**
	 * A source file that fails both validity checks or is missing on disk is logged on the page
	 * context and skipped instead of thrown, so the remaining related files are still processed.
	 */
	private void distributeFile(PublishTagContext tagContext, String sFileName, boolean bForceHtml) throws WCMException{
		String sRelativueFile=sFileName;
		if (!FilesMan.isValidFile(sRelativueFile,"P0")&&!FilesMan.isValidFile(sRelativueFile,"W0")){
			tagContext.getPageContext().addErrorLog(9,
				I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label7","相关附件[")+sRelativueFile +
				I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label8","]不是有效的WCM文件！"), m_tagItem.toString());
			return;
		}
		// The absolute source path is the mapped root for this name followed by the relative name
		// itself.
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
		// Forcing HTML makes the copy target the non-preview local path.
		if (bForceHtml)
			preview = false;
		String sLocalPath = compass.getLocalPath(owner,preview);
		String sDestFile = sLocalPath+sRelativueFile;
		// A destination that already exists is neither overwritten nor distributed again.
		if (!CMyFile.fileExists(sDestFile)){
			PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
			try{
				CMyFile.copyFile(sAbsoluteFile, sDestFile);
				// Because preview was cleared when bForceHtml is set, distribution through the
				// file ship happens only for non-preview output; preview copies stay local.
				if (bForceHtml || !preview) {
					tagContext.getFileDistributeShip().distributeFile(sAbsoluteFile,owner, null, true);
				}
			}catch(Exception e){
				// Any failure in the copy or the distribution is rethrown with the upper host info
				// and the relative file name.
				throw new WCMException(I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label10","分发文件失败！[UpperHost=") + tagContext.getUpperHost().getInfo()+"][FileName="+sRelativueFile+"]",e);
			}
		}
	}
	/**
	 * Run modes other than XML yield null. The XML mode yields a one-element array whose element
	 * is null when no filter was found.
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

	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("XML", XML);
	}

	/**
	 * Looks up the host channel through WCMTagParserHelper with bChannelFirst set. Since that flag
	 * is true here, the channel itself is returned, and it may be null.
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
	 * Built on the first getBeanInfo call and then shared by every instance.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Describes the TRS_FILTER tag: its body is ignored, and it has seven attributes with their
	 * types, defaults and allowed values.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = new TagBeanInfo();
			beanInfo.setName("TRS_FILTER");
			beanInfo.setDesc("产品过滤器XML产生器");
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

			// Stored only after every attribute has been added.
			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

}
