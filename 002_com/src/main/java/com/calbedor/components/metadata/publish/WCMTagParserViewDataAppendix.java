/*
 * Resolves one attachment field of a view-data detail page tag into a single string. That string
 * is the original file name, a formatted size, a marker string on failure, or a URL for the copied
 * file. The host object supplies the fileName, originalFileName and viewData properties. For the
 * rest of parsing, the context's upper host is swapped to an element built from the view data, and
 * the finally block puts the old host back. A valid existing file is copied into that element's
 * local publish path, sent to the distribution ship outside preview, and given a URL by the
 * appendix generator.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.wcm.publish.ImgFileParserHelper;

/**
 * t:wcmviewdata标签适用于内容详细页，解析置标附件字段，此处仅仅限于解析一个附件；
 *
 *
 */
public class WCMTagParserViewDataAppendix extends TagParserContentBase{

	/*
	 * 置标附件字段的解析：
	 * 传入当前内容的上下文，通过将上下文的位置指向置标对象；交给公共标签的解析机制解决即可；<br>
	 * 解析结束后（包括出现异常时），需要将上下文的upperhost恢复为原来的对象;
	 *
	 */
	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		// Stays null until the host is swapped, so the finally block restores the host only when a
		// swap really happened.
		IPublishElement originalUpperHost = null;
		try{
			CMSObj upperHost = _context.getUpperHost().getSubstance();
			
			String sFileName = upperHost.getPropertyAsString("fileName");
			String sOriginalFileName = upperHost.getPropertyAsString("originalFileName");
			
			// 如果置标附件字段为“DESC”，就解析描述（原来的文件名）
			if ("DESC".equals(_context.getAttributeTrim("FIELD"))) {
				// This returns before the swap, so nothing needs restoring on this path.
				return new String[] { sOriginalFileName };
			}
			
			MetaViewData viewData = (MetaViewData)upperHost.getProperty("viewData");
			originalUpperHost = _context.getUpperHost();
			//将上下文中的upperhost暂时指向置标对象，利用公共逻辑解析完后记得将指针归回！
			_context.setUpperHost(PublishElementFactory.makeElementFrom(viewData));
			
			if(CMyString.isEmpty(sFileName)){
				//落版时增加一个保护机制：如果置标附件字段为空，则返回空，而非配置文件的缺省值；
				return new String[]{""};
			}
			//去掉前面的系统文件目录
			sFileName = CMyFile.extractFileName(sFileName);
			// Only names accepted by the "P0" or "W0" file rules go on. Any other name logs an
			// error at level 9 and yields the fixed "NotValidFileName" marker instead of throwing.
			if(!(FilesMan.isValidFile(sFileName, "P0") || FilesMan.isValidFile(sFileName, "W0"))){
				_context.getPageContext().addErrorLog(9, I18NMessage.get(WCMTagParserViewDataAppendix.class,"WCMTagParserViewData.label7", "相关附件[" )  + sFileName + I18NMessage.get(WCMTagParserViewDataAppendix.class,"WCMTagParserViewData.label8", "]不是有效的WCM文件！"), m_tagItem.toString());
                return new String[]{"NotValidFileName"};

			}
			String sAbsoluteFieldName = "";
			//根据配置选项决定是否对图片文件进行转换处理
			if (ConfigServer.getServer().getSysConfigValue("Image_Convert_Quality", "false").trim().equalsIgnoreCase("true")) {
				sAbsoluteFieldName = ImgFileParserHelper.makeAbsoluteFilePathAndConvert(sFileName, _context);
			} else {
				sAbsoluteFieldName = FileHelper.makeAbsoluteFilePathOfImage(sFileName, _context.getAttribute("InWidth", 0));
			}
			
			// The resolved path may name a different file than the stored one, so the copy and the
			// URL use the name taken from it.
			sFileName = CMyFile.extractFileName(sAbsoluteFieldName);
			FileStore file = new FileService(sAbsoluteFieldName);
			if (!file.exists()) {
				// A missing file is logged only in real publishing; in preview it just yields
				// "NotExistFile".
				if (!_context.isPreview()){
					_context.getPageContext().addErrorLog(9, I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label7", "相关附件[" )  + sFileName + 
							I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewData.label9", "]不存在！[AbsoluteFile=") + sAbsoluteFieldName +"]", m_tagItem.toString());
				}
                return new String[]{"NotExistFile"};
			}
			//returnFileSize字段
			if(_context.getAttribute("ReturnFileSize",false))
				return new String[]{FileHelper.convertFileSize(file.length())};
			/*
			 * 解析规则：<br>
			 * 1.附件如果不存在，返回“NotExistFile”<br>
			 * 2.附件如果存在，则将原文件分发至目标目录；返回结果为相对路径（可直接访问）<br>
			 * 	 目录和名称：结果：设备发布点目录+主对象服务访问url+FileName<br>
			 * 			   文件名不变，说明此时已有目录层次结构的规划：如：（全部）目标目录\content\主对象服务路径\FileName<br>
			 *             或（分页）目标目录\content\主对象服务路径\pagexx\FileName
			 */
			IPublishContent oApdOwner = (IPublishContent)_context.getUpperHost();
			// The owner here is the element built from the view data, so paths and the URL are
			// worked out for it and not for the original host.
			PublishPathCompass compass = _context.getPathCompass();
			boolean bPreview = _context.isPreview();
			String sLocalPath = compass.getLocalPath(oApdOwner, bPreview);
			// Copying and distribution run only when the target name is not already in the local
			// path, so a second tag for the same file reuses the earlier copy.
			if(!CMyFile.fileExists(sLocalPath + sFileName)){
				PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
				try {
					CMyFile.copyFile(sAbsoluteFieldName, sLocalPath + sFileName);
					// Preview output stays local; only real publishing sends the source file to
					// the distribution targets.
					if (!bPreview) {
						_context.getFileDistributeShip().distributeFile(
								sAbsoluteFieldName, oApdOwner, null, true);
					}
				} catch (Exception e) {
					// Any copy or distribution failure becomes a WCMException naming the current
					// host, which here is the swapped element, and the file name.
					throw new WCMException(I18NMessage.get(WCMTagParserViewData.class,"WCMTagParserViewDataAppendix.label10", "分发文件失败！[UpperHost=" ) + _context.getUpperHost().getInfo() +
							"][FileName=" + sFileName + "]", e);
				}
			}
			String sResult = WCMAppendixGenerator.makeAppendixURL(_context,
					oApdOwner, sFileName);
			return new String[]{sResult};

		}finally{
			if(originalUpperHost != null) //解析结束后（包括出现异常时）对上下文做还原处理！
				_context.setUpperHost(originalUpperHost);
		}
	}

	@Override
	protected String[] parseHostSpecialProperty(int propertyId, PublishTagContext _context) throws WCMException {
		// No host-specific properties are registered, so there is nothing to resolve here.
		return null;
	}

	@Override
	protected void registerHostSpecialProperties() {
		
	}

	@Override
	public TagBeanInfo getBeanInfo() {
		return null;
	}

}
