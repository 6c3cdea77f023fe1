/*
 * Resolves one attachment entry of a metadata view-data list into a published URL, a formatted
 * file size or a status string. It reads fileName, originalFileName and viewData from the list
 * item. It then makes the view data the upper host, so paths and URLs are computed for it, and
 * puts the original host back in finally. The file is checked by type, resolved to an absolute
 * path, copied into the host's local publish folder if missing, and distributed outside preview.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.publish.tagparser.WCMAppendixGenerator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcm.publish.ImgFileParserHelper;

import java.io.File;

/**
 * 针对元数据追加过来的视图数据的附件的TagParser
 * 
 */
public class WCMTagParserViewDataAppendix extends TagParserContentBase{
	
	public WCMTagParserViewDataAppendix() {
		
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		IPublishElement oUpperHost = null;
		try
		{
			CMSObj oCMSObj = context.getUpperHost().getSubstance();
			String sFileName = oCMSObj.getPropertyAsString("fileName");
			String sOriginalFileName = oCMSObj.getPropertyAsString("originalFileName");
			// FIELD=DESC returns the original name before the host is swapped, so nothing needs
			// restoring.
			if("DESC".equals(context.getAttributeTrim("FIELD"))){
				return new String[] { sOriginalFileName };
			}
			MetaViewData oViewData = (MetaViewData)(oCMSObj.getProperty("viewData"));
			// The previous host is saved before the swap. The finally block restores it only when
			// this assignment has run.
			oUpperHost = context.getUpperHost();
			context.setUpperHost(PublishElementFactory.makeElementFrom(oViewData));
			if( CMyString.isEmpty( sFileName ) )
			{
				// An empty stored file name yields an empty string, not an error.
				return new String[]{ "" };
			}

			// 只取文件名部分
			String sRealFileName = CMyFile.extractFileName(sFileName);
			
			//判断文件类型是否合法
			if ( ( !FilesMan.isValidFile(sRealFileName,"P0")) &&(!FilesMan.isValidFile(sRealFileName,"W0")))
            {
			    // Only P0 and W0 file types are accepted. Other names are logged and replaced by
			    // the marker NotValidFileName.
			    context.getPageContext().addErrorLog(
						9,I18NMessage.get(WCMTagParserViewDataAppendix.class,
						"WCMTagParserViewData.label7", "相关附件[")+sRealFileName + I18NMessage.get(WCMTagParserViewDataAppendix.class,
						"WCMTagParserViewData.label8", "]不是有效的WCM文件！"), m_tagItem.toString());
                return new String[]{"NotValidFileName"};
            }
			
			
			//根据系统参数,判断是否生成缩略图,是,就根据InWidth生成规定大小(像素)的缩略图;不是就拷贝源文件
			String sAbsoluteFilePath = "";
			ConfigServer oConfigServer = ConfigServer.getServer();
			// Image_Convert_Quality set to true routes through ImgFileParserHelper. Otherwise
			// FileHelper resolves the path using the InWidth attribute, which defaults to 0.
			String sQuality =  oConfigServer.getSysConfigValue("Image_Convert_Quality","false").trim();
			if (sQuality.equalsIgnoreCase("true")) {
				sAbsoluteFilePath = ImgFileParserHelper.makeAbsoluteFilePathAndConvert(sRealFileName, context);
			} else {
				sAbsoluteFilePath = FileHelper
						.makeAbsoluteFilePathOfImage(sRealFileName,
								context.getAttribute("InWidth",0));
			}
			
			String sAbsoluteFileName = CMyFile.extractFileName(sAbsoluteFilePath);
			
			File oFile = new File( sAbsoluteFilePath );
			if( !oFile.exists() )
			{
				// In preview a missing file is not logged, but the NotExistFile marker is still
				// returned.
				if(!context.isPreview()){
					context.getPageContext().addErrorLog(
							9,
							I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label7","相关附件[")+sAbsoluteFileName
							+I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label9","]不存在！[AbsoluteFile=")+sAbsoluteFilePath+"]",
							m_tagItem.toString());
				}
				return new String[]{ "NotExistFile" };
			}
			// ReturnFileSize returns the size formatted by FileHelper.convertFileSize instead of a
			// URL, and nothing is copied.
			if(context.getAttribute("ReturnFileSize",false)){
				return new String[]{FileHelper.convertFileSize(oFile.length())};
			}
			// This upper host is the view-data element set above, so the target folder and the URL
			// belong to the view data, not to the list item.
			IPublishContent oUpper = (IPublishContent)context.getUpperHost();
			PublishPathCompass	oPathCompass = context.getPathCompass();
			boolean isPreview = context.isPreview();
			String sTargetPath = oPathCompass.getLocalPath(oUpper, isPreview);
			// Copying is skipped when a file of that name is already in the target folder, so
			// distribution runs only alongside a fresh copy.
			if(!CMyFile.fileExists(sTargetPath+sAbsoluteFileName)){
				PublishSyncGlobalTuner.insureLocalPathExists(sTargetPath);
				try {
					CMyFile.copyFile(sAbsoluteFilePath,sTargetPath+sAbsoluteFileName);
					if( !isPreview ){ // 分发文件
						context.getFileDistributeShip().distributeFile(
								sAbsoluteFilePath, oUpper, null, true );
					}
				} catch (Exception oE) {
					// Copy and distribution failures are wrapped with the host info and the file
					// name.
					throw new WCMException(I18NMessage.get(WCMTagParserViewData.class,
							"WCMTagParserViewDataAppendix.label10", "分发文件失败！[UpperHost=")+context.getUpperHost().getInfo()
							+"][FileName="+sAbsoluteFileName+"]",oE);
				}
			}
	
			String sURL = WCMAppendixGenerator.makeAppendixURL(context,oUpper,sAbsoluteFileName);

			return new String[]{ sURL };
		}
		finally
		{
			if(oUpperHost != null)
			{
				context.setUpperHost(oUpperHost);
			}
		}
	}
	/**
	 * The remaining hooks are empty: no host-specific properties are handled and no bean info is
	 * given.
	 */
	protected String[] parseHostSpecialProperty(int nHostProperty,PublishTagContext context)
			throws WCMException {
		return null;
	}
	protected void registerHostSpecialProperties() {}
	public TagBeanInfo getBeanInfo(){
		return null;
	}

}
