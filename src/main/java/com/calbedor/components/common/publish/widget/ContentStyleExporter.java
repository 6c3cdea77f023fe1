package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 内容风格的导出：风格的XML文件、缩略图和风格项引用的背景图片打包为zip文件。
 * 由DreamFactory以"ContentStyleExporter"创建。
 */
public class ContentStyleExporter {
	private static Logger logger = Logger.getLogger(ContentStyleExporter.class);
	private String m_sXMLEncoding = "utf-8";
	
	/**
	 * 类名以此结尾的风格项的值是背景图片
	 */
	private static final String IMAGE_CLASSNAME_SUFFIX = "_background";

	private IPageStyleMgr m_oPageStyleMgr = null;
	public ContentStyleExporter(){
		// The manager is whatever DreamFactory has registered under "IPageStyleMgr".
		m_oPageStyleMgr = (IPageStyleMgr)DreamFactory.createObjectById("IPageStyleMgr");
	}
	
	/*
	 * 导出ContentStyles(包括样式缩略图,样式背景图片,xml文件),当_nPageStyleId为0或小于0时,导出所有页面样式下的可用的内容样式;
	 * 当指定_nPageStyleId=ID时,导出指定页面样式下的内容样式
	 */
	
	public String export(ContentStyles _currContentStyles,int _nPageStyleId)throws Exception{
		if(_currContentStyles == null)
			throw new WCMException("导出的ContentStyle对象为null!");
		FilesMan filesMan = FilesMan.getFilesMan();
		// The zip is named by FilesMan with prefix ST, and the temp folder is created in the same
		// directory.
		String sZipFile = filesMan.getNextFileName("ST", "zip", null, true);
		CMyZip myZip = new CMyZip();
		myZip.setZipFileName(sZipFile);

		/*生成临时文件夹路径*/
		String sTempFilePath = CMyFile.extractFilePath(sZipFile);
		CMyDateTime nowDateTime = CMyDateTime.now();
		// The date plus current millis keeps parallel exports from sharing a temp folder, for
		// example "2024-01-05_1704412800000_temp".
		String sTempPath = sTempFilePath + nowDateTime.toString("yyyy-MM-dd") +"_"+System.currentTimeMillis() + "_temp";
		//建立临时目录 
		CMyFile.makeDir(sTempPath,true);
		
		try{
			// With a positive id only that page style is exported, and the given styles are
			// written exactly as passed in.
			if(_nPageStyleId>0){//导出指定PageStyle下的内容样式
				PageStyle pageStyle = PageStyle.findById(_nPageStyleId);
				exportContentStylesForOnePageStyle(_currContentStyles, pageStyle, sTempPath);
			}else{// 导出所有PageStyle下的内容样式,"全部导出"
//				将导出的内容样式打包,针对每一个pageStyle导出可用的内容样式文件夹
				PageStyles pageStyles = m_oPageStyleMgr.query(null);
				int nSize = pageStyles.size();
				for(int i=0; i<nSize;i++){
					PageStyle pageStyle = (PageStyle)pageStyles.getAt(i);
				  if(pageStyle != null){
				  	int nPageStyleId = pageStyle.getId();
				  	//符合导出条件的内容样式
        		ContentStyles contentStyles = new ContentStyles(getLoginUser());
        		int nContentStyleSize = _currContentStyles.size();
            for(int j=0; j<nContentStyleSize;j++){
        			ContentStyle resource = (ContentStyle)_currContentStyles.getAt(j);
        			if(resource != null){
        				String sCssFlag = resource.getCssFlag();
        				ContentStyles oSameNameContentStyles = ContentStyles.findSameCssFlagStyles(sCssFlag,nPageStyleId);
        				if(oSameNameContentStyles != null && oSameNameContentStyles.size() != 0){
        					contentStyles.addElement(oSameNameContentStyles.getAt(0));
        				}
        			}
        			
        		}//end of for(int j=0......
            exportContentStylesForOnePageStyle(contentStyles, pageStyle,sTempPath);
		  	}// end of  if(pageStyle != null){
		  	
		 	}// end of for(int i=0;i<nSize......
		}//End of not compare page style
			
			// 压缩文件
			 myZip.setZipWithChildDirPath(true);
			  // Only subdirectories of the temp folder are zipped, so every exported file must sit
			  // inside a per-page-style or per-image-folder directory.
			  FileStore[] files = CMyFile.listSubDirectories(sTempPath);
			  for (int i = 0; i < files.length; i++) {
					FileStore oFile = files[i];
					String sPath = oFile.getAbsolutePath();
					myZip.addToZip(sPath, false);
				}
			  myZip.done();
		}catch (Exception e) {
			logger.error("failed to zip files!", e);
			// On failure the partial zip is deleted and the error is wrapped; the temp folder is
			// removed in finally either way.
			CMyFile.deleteFile(sZipFile);
			throw new WCMException(1100,"压缩文件失败!", e);
		} finally {
			//删除生成临时文件夹
			CMyFile.deleteDir(sTempPath);
		}
		// Only the zip's file name is returned, not its full path.
		return CMyFile.extractFileName(sZipFile);
	}
	
	
	/**
	 * 
	 * @param _contentStyles  当前导出的所有 ContentStyle 列表
	 * @param _oPageStyle 当前的页面样式
	 * @param _sTempPath  当前导出的文件临时保存路径,压缩前保存生成的xml和图片
	 * @throws Exception
	 */
	private void exportContentStylesForOnePageStyle(ContentStyles _contentStyles,PageStyle _oPageStyle, String _sTempPath) throws Exception {
	//产生xml文件
		FilesMan filesMan = FilesMan.getFilesMan();
		// The XML is written to a FilesMan file first, then copied into the page style folder and
		// deleted.
		String sXmlFile = filesMan.getNextFileName("ST", "xml", null, true);
		ContentStyleXmlConverter contentStyleXmlConvertor = new ContentStyleXmlConverter();

		contentStyleXmlConvertor.setXmlEncoding(m_sXMLEncoding);
		contentStyleXmlConvertor.toXMLFile(_contentStyles , sXmlFile);
		
		String sPageStyleName = _oPageStyle.getStyleName();
		// The folder is named after the page style name, and each XML keeps its generated name
		// inside it.
		String sStylePath = _sTempPath + File.separator + sPageStyleName + File.separator;
	
		CMyFile.makeDir(sStylePath, true);
		String sXmlFileName = CMyFile.extractFileName(sXmlFile);
		
		 CMyFile.copyFile(sXmlFile, sStylePath + sXmlFileName);
		 
		//删除生成xml文件
		CMyFile.deleteFile(sXmlFile);
		for(int m=0; m<_contentStyles.size(); m++){
		  ContentStyle oContent = (ContentStyle)_contentStyles.getAt(m);
			if(oContent != null){
				/**添加内容样式的缩略图*/
				String sTempThumbPath = sStylePath + "thumb" + File.separator;
				if(!CMyFile.fileExists(sTempThumbPath))CMyFile.makeDir(sTempThumbPath, true);
				addContentStyleThumbFolder(oContent, sTempThumbPath);
				
				// Background images go under the temp root, not under the page style folder, so
				// images are shared by all page styles in the zip.
				String sStyleCommonDir  = StylePathHelper.getStyleCommonDir();
				/**添加内容样式资源的背景图片*/
				addStyleItemImagesFolder(oContent, sStyleCommonDir,_sTempPath);
			}
		}
	}
	
	
	private void addStyleItemImagesFolder(ContentStyle _currContentStyle, String _sCommonDir,String _sTempPath)throws Exception{
	  if(_currContentStyle == null)
	  	return;
//	添加该内容样式缩略图的路径,StyleImages
		ArrayList thumbAndImageList = getContentStyleItemImages(_currContentStyle,_sCommonDir);
		for(int i=0; i<thumbAndImageList.size();i++){
			String sThumbFilePath = (String)thumbAndImageList.get(i);
			if(!CMyString.isEmpty(sThumbFilePath)){
				FileStore currFile = new FileService(sThumbFilePath);
				if(currFile.exists()){
					String sFileName = currFile.getName();
					String sFilePath = CMyFile.extractFilePath(sThumbFilePath);
					// This drops the trailing separator left by extractFilePath so lastIndexOf
					// finds the parent folder name. With /a/img/x.png the target becomes
					// <temp>/img/resource/x.png.
					sFilePath = sFilePath.substring(0, sFilePath.length()-1);
					int nLastIndex = sFilePath.lastIndexOf(File.separatorChar);
					String  _sTargetTempPath =  CMyString.setStrEndWith(_sTempPath, File.separatorChar);
					String sLastFileName = sFilePath.substring(nLastIndex+1);
					_sTargetTempPath =_sTargetTempPath + sLastFileName +File.separatorChar +"resource"+File.separatorChar;
					if(!CMyFile.fileExists(_sTargetTempPath))
						CMyFile.makeDir(_sTargetTempPath, true);
					CMyFile.copyFile(sThumbFilePath, _sTargetTempPath+sFileName, false);
				}
			}
		}
	}
	
	
	/**
	 * A null style or an empty thumb adds nothing.
	 */
	private void addContentStyleThumbFolder(ContentStyle _currContentStyle, String _sTempPageStylePath)throws Exception {
		//内容样式缩略图
		if(_currContentStyle == null)
			return;
		String sStyleThumb = _currContentStyle.getStyleThumb();
		if(CMyString.isEmpty(sStyleThumb)){
			return;
		}
		FilesMan filesMan = FilesMan.getFilesMan();
		// The stored thumb name is resolved to an absolute path through FilesMan. The copy keeps
		// the bare name, so thumbs land flat in the thumb folder.
		String sContentStyleThumb = filesMan.mapFilePath(sStyleThumb, 0)
				+ sStyleThumb;
		// Unlike the background images, the thumb's existence is not checked before copying, so a
		// copy error fails the whole export.
		CMyFile.copyFile(sContentStyleThumb, _sTempPageStylePath
				+ sStyleThumb);	
	}
	
	/**
	 * Returns the absolute paths of background images that exist for this style's items; the list
	 * may be empty but is never null.
	 */
	public ArrayList getContentStyleItemImages(ContentStyle _currContentStyle, String _sConmmonDir)throws WCMException{
	if(_currContentStyle == null)
		throw new WCMException("传入的内容样式对象为null！");
	if(_sConmmonDir == null)
		throw new WCMException("请传入当前内容样式缩略图存放的路径！");
	ArrayList thumbFilesList = new ArrayList();
	// Style items are matched by this style's WCM type and id, so only items belonging to this
	// exact ContentStyle are collected.
	WCMFilter aFilter = new WCMFilter("", "StyleObjType=? and StyleObjId=?", "");
	aFilter.addSearchValues(0, _currContentStyle.getWCMType());
	aFilter.addSearchValues(1, _currContentStyle.getId());
//	获取该内容样式下的全部内容样式项StyleItem		
	 StyleItems allStyleItems = StyleItems.openWCMObjs(getLoginUser(), aFilter);
		
  // The empty check runs only after the query; null was already rejected above.
  if(CMyString.isEmpty(_sConmmonDir)){
		throw new WCMException("获取内容风格[Id="+_currContentStyle.getId()+"]的styleItem的路径失败！");
	}
	for(int i=0; i<allStyleItems.size(); i++){
		StyleItem aStyleItem = (StyleItem)allStyleItems.getAt(i);
		// Only items whose class name is in the background list (case-insensitive) are treated as
		// images, and only files that exist are returned.
		if(aStyleItem != null && isImageStyleItem(aStyleItem)){
			// The class value holds the image path that is mapped into the common dir.
			String sItemClassValue = aStyleItem.getClassValue();
			if(!CMyString.isEmpty(sItemClassValue)){
				String sImageAbsolutePath = calculteStyleItemImage(_sConmmonDir,sItemClassValue);
	 			if(!CMyString.isEmpty(sImageAbsolutePath)&&CMyFile.fileExists(sImageAbsolutePath))
					thumbFilesList.add(sImageAbsolutePath);	
 		 }
  	}	
  }
  return thumbFilesList;
}
	
	/**
	 * Keeps only the last folder and the file name of the class value and joins them to the common
	 * dir. Example: dir "/styles" and "images\bg\a.png" give "/styles/bg/a.png". A value with one
	 * folder level, such as "bg/a.png", or none, gives null.
	 */
	private String calculteStyleItemImage(String _sStyleItemImagePath, String _sItemClassValue){
		if(CMyString.isEmpty(_sStyleItemImagePath) || CMyString.isEmpty(_sItemClassValue)){
			return null;
		}
		_sItemClassValue = _sItemClassValue.replace('\\', File.separatorChar);
		_sItemClassValue = _sItemClassValue.replace('/', File.separatorChar);
		String sFileName = CMyFile.extractFileName(_sItemClassValue);
		String sFilePath = CMyFile.extractFilePath(_sItemClassValue);
		if(CMyString.isEmpty(sFilePath)){
			return null;
		}
		sFilePath = sFilePath.substring(0, sFilePath.length()-1);
		int nLastIndex = sFilePath.lastIndexOf(File.separatorChar);
		if(nLastIndex>=0 && nLastIndex+1<_sItemClassValue.length()){
			String sLastFileName = sFilePath.substring(nLastIndex+1);
			return CMyString.setStrEndWith(_sStyleItemImagePath, File.separatorChar) +
			sLastFileName+File.separatorChar+sFileName;
		}
		return null;
	}
	
	
	
	
	/**
	 * The class name is lowercased first, so "Title_Background" also counts; a null class name
	 * does not.
	 */
	private boolean isImageStyleItem(StyleItem _styleItm){
		if(_styleItm==null || _styleItm.getClassName()==null) return false;
		return _styleItm.getClassName().toLowerCase().endsWith(IMAGE_CLASSNAME_SUFFIX);
	}
	
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
