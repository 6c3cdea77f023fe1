/*
 * Packs resource styles into one zip, grouped by page style. Each page style gets a folder holding
 * an XML description written by ResourceStyleXmlConverter and a thumb subfolder of style
 * thumbnails. Background images from the styles' image style items are copied into separate
 * top-level folders under the same temporary directory. The subdirectories of that directory are
 * then zipped. The temporary directory is always removed afterwards, and the zip is deleted on
 * failure. The XML encoding field is shared state: set it with setXMLEncoding before calling
 * export.
 */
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

public class ResourceStyleExporter {
	private static Logger logger = Logger.getLogger(ResourceStyleExporter.class);
	/**
	 * Passed to the XML converter for every page style folder; change it with setXMLEncoding
	 * before export.
	 */
	private String m_sXMLEncoding = "utf-8";
	
	/**
	 * Style item class names treated as background images, compared case-insensitively in
	 * isImageStyleItem; items with other class names contribute no files.
	 */
	private String[] m_aImageClassNameStyleItems = new String[]{
		"p_w_head_background",
		"p_w_more_background",
		"p_w_body_background",
		"p_w_body_bg_background",
		"p_w_foot_background",
		"p_w_foot_bg_background",
		"p_w_content_background",
	};

	private IPageStyleMgr m_oPageStyleMgr = null;
	public ResourceStyleExporter(){
		m_oPageStyleMgr = (IPageStyleMgr)DreamFactory.createObjectById("IPageStyleMgr");
	}
	
	/*
	 * 导出ResourceStyles(包括样式缩略图,样式背景图片,xml文件),当_nPageStyleId为0或小于0时,导出所有页面样式下的可用的内容样式;
	 * 当指定_nPageStyleId=ID时,导出指定页面样式下的内容样式
	 */
	
	public String export(ResourceStyles _currResourceStyles,int _nPageStyleId)throws Exception{
		if(_currResourceStyles == null)
			throw new WCMException("导出的ResourceStyle对象为null!");
		FilesMan filesMan = FilesMan.getFilesMan();
		// The zip's directory also hosts the temporary working folder built below.
		String sZipFile = filesMan.getNextFileName("ST", "zip", null, true);
		CMyZip myZip = new CMyZip();
		myZip.setZipFileName(sZipFile);

		/*生成临时文件夹路径*/
		String sTempFilePath = CMyFile.extractFilePath(sZipFile);
		CMyDateTime nowDateTime = CMyDateTime.now();
		// Combines the date with the current milliseconds so separate exports get distinct working
		// folders, e.g. <dir>2024-..._<millis>_temp.
		String sTempPath = sTempFilePath + nowDateTime.toString("yyyy-MM-dd") +"_"+System.currentTimeMillis() + "_temp";
		//建立临时目录 
		CMyFile.makeDir(sTempPath,true);
		
		try{
			// With a positive id, the given list is exported unchanged under that single page
			// style.
			if(_nPageStyleId>0){//导出指定PageStyle下的内容样式
				PageStyle pageStyle = PageStyle.findById(_nPageStyleId);
				exportResourceStylesForOnePageStyle(_currResourceStyles, pageStyle, sTempPath);
			}else{// 导出所有PageStyle下的内容样式,"全部导出"
//				将导出的资源样式打包,针对每一个pageStyle导出可用的资源样式文件夹
				PageStyles pageStyles = m_oPageStyleMgr.query(null);
				int nSize = pageStyles.size();
				for(int i=0; i<nSize;i++){
					PageStyle pageStyle = (PageStyle)pageStyles.getAt(i);
				  if(pageStyle != null){
				  	int nPageStyleId = pageStyle.getId();
				  	//符合导出条件的资源样式
        		ResourceStyles resourceStyles = new ResourceStyles(getLoginUser());
        		int nResourceStyleSize = _currResourceStyles.size();
            for(int j=0; j<nResourceStyleSize;j++){
        			ResourceStyle resource = (ResourceStyle)_currResourceStyles.getAt(j);
        			if(resource != null){
        				String sCssFlag = resource.getCssFlag();
        				ResourceStyles oSameNameResorcestyles = ResourceStyles.findSameCssFlagStyles(sCssFlag,nPageStyleId);
        				if(oSameNameResorcestyles != null && oSameNameResorcestyles.size() != 0){
        					resourceStyles.addElement(oSameNameResorcestyles.getAt(0));
        				}
        			}
        			
        		}//end of for(int j=0......
            exportResourceStylesForOnePageStyle(resourceStyles, pageStyle,sTempPath);
		  	}// end of  if(pageStyle != null){
		  	
		 	}// end of for(int i=0;i<nSize......
		}//End of not compare page style
			
			// 压缩文件
			 myZip.setZipWithChildDirPath(true);
			  // Only subdirectories of the working folder are zipped; every file written here sits
			  // inside one.
			  FileStore[] files = CMyFile.listSubDirectories(sTempPath);
			  for (int i = 0; i < files.length; i++) {
					FileStore oFile = files[i];
					String sPath = oFile.getAbsolutePath();
					myZip.addToZip(sPath, false);
				}
			  myZip.done();
		}catch (Exception e) {
			logger.error("failed to zip files!", e);
			// A failure at any step removes the partial zip and rethrows as code 1100; the finally
			// block clears the working folder on both paths.
			CMyFile.deleteFile(sZipFile);
			throw new WCMException(1100,"压缩文件失败!", e);
		} finally {
			//删除生成临时文件夹
			CMyFile.deleteDir(sTempPath);
		}
		// Returns only the file name; callers resolve its location through FilesMan.
		return CMyFile.extractFileName(sZipFile);
	}
	
	
	/**
	 * 
	 * @param _resourceStyles  当前导出的所有 ResourceStyle 列表
	 * @param _oPageStyle 当前的页面样式
	 * @param _sTempPath  当前导出的文件临时保存路径,压缩前保存生成的xml和图片
	 * @throws Exception
	 */
	private void exportResourceStylesForOnePageStyle(ResourceStyles _resourceStyles,PageStyle _oPageStyle, String _sTempPath) throws Exception {
	//产生xml文件
		FilesMan filesMan = FilesMan.getFilesMan();
		// The XML is first written to a FilesMan-generated file, then copied into the page style
		// folder and deleted.
		String sXmlFile = filesMan.getNextFileName("ST", "xml", null, true);
		ResourceStyleXmlConverter resourceStyleXmlConvertor = new ResourceStyleXmlConverter();

		resourceStyleXmlConvertor.setXmlEncoding(m_sXMLEncoding);
		resourceStyleXmlConvertor.toXMLFile(_resourceStyles , sXmlFile);
		
		String sPageStyleName = _oPageStyle.getStyleName();
		// The folder is named after the page style name, so the archive shows page styles by name
		// rather than id.
		String sStylePath = _sTempPath + File.separator + sPageStyleName + File.separator;
	
		CMyFile.makeDir(sStylePath, true);
		String sXmlFileName = CMyFile.extractFileName(sXmlFile);
		
		 CMyFile.copyFile(sXmlFile, sStylePath + sXmlFileName);
		 
		//删除生成xml文件
		CMyFile.deleteFile(sXmlFile);
		for(int m=0; m<_resourceStyles.size(); m++){
		  ResourceStyle oResource = (ResourceStyle)_resourceStyles.getAt(m);
			if(oResource != null){
				/**添加内容样式的缩略图*/
				String sTempThumbPath = sStylePath + "thumb" + File.separator;
				// Created on the first style that reaches this point; later styles reuse it.
				if(!CMyFile.fileExists(sTempThumbPath))CMyFile.makeDir(sTempThumbPath, true);
				addResourceStyleThumbFolder(oResource, sTempThumbPath);
				
				String sStyleCommonDir  = StylePathHelper.getStyleCommonDir();
				/**添加内容样式资源的背景图片*/
				addStyleItemImagesFolder(oResource, sStyleCommonDir,_sTempPath);
			}
		}
	}
	
	
	private void addStyleItemImagesFolder(ResourceStyle _currResourceStyle, String _sCommonDir,String _sTempPath)throws Exception{
	  if(_currResourceStyle == null)
	  	return;
//	添加该资源样式缩略图的路径,StyleImages
		ArrayList thumbAndImageList = getResourceStyleItemImages(_currResourceStyle,_sCommonDir);
		for(int i=0; i<thumbAndImageList.size();i++){
			String sThumbFilePath = (String)thumbAndImageList.get(i);
			if(!CMyString.isEmpty(sThumbFilePath)){
				FileStore currFile = new FileService(sThumbFilePath);
				if(currFile.exists()){
					String sFileName = currFile.getName();
					String sFilePath = CMyFile.extractFilePath(sThumbFilePath);
					// Drops the trailing separator left by extractFilePath, so lastIndexOf finds
					// the separator before the parent folder name.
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
	
	
	private void addResourceStyleThumbFolder(ResourceStyle _currResourceStyle, String _sTempPageStylePath)throws Exception {
		//内容样式缩略图
		if(_currResourceStyle == null)
			return;
		String sStyleThumb = _currResourceStyle.getStyleThumb();
		if(CMyString.isEmpty(sStyleThumb)){
			return;
		}
		FilesMan filesMan = FilesMan.getFilesMan();
		// mapFilePath supplies the directory prefix for the stored thumbnail name. The file is
		// copied into the thumb folder under that same name.
		String sResourceStyleThumb = filesMan.mapFilePath(sStyleThumb, 0)
				+ sStyleThumb;
		CMyFile.copyFile(sResourceStyleThumb, _sTempPageStylePath
				+ sStyleThumb);	
	}
	
	/**
	 * Selects the StyleItems whose StyleObjType and StyleObjId match this style's WCM type and id.
	 * It keeps the absolute paths of those with image class names whose mapped file exists on
	 * disk, and returns an empty list when none qualify.
	 */
	public ArrayList getResourceStyleItemImages(ResourceStyle _currResourceStyle, String _sConmmonDir)throws WCMException{
	if(_currResourceStyle == null)
		throw new WCMException("传入的内容样式对象为null！");
	if(_sConmmonDir == null)
		throw new WCMException("请传入当前内容样式缩略图存放的路径！");
	ArrayList thumbFilesList = new ArrayList();
	WCMFilter aFilter = new WCMFilter("", "StyleObjType=? and StyleObjId=?", "");
	aFilter.addSearchValues(0, _currResourceStyle.getWCMType());
	aFilter.addSearchValues(1, _currResourceStyle.getId());
//	获取该资源样式下的全部资源样式项StyleItem		
	 StyleItems allStyleItems = StyleItems.openWCMObjs(getLoginUser(), aFilter);
		
  // This runs after the query, so an empty directory still costs one lookup before failing.
  if(CMyString.isEmpty(_sConmmonDir)){
		throw new WCMException("获取资源风格[Id="+_currResourceStyle.getId()+"]的styleItem的路径失败！");
	}
	for(int i=0; i<allStyleItems.size(); i++){
		StyleItem aStyleItem = (StyleItem)allStyleItems.getAt(i);
		if(aStyleItem != null && isImageStyleItem(aStyleItem)){
			String sItemClassValue = aStyleItem.getClassValue();
			if(!CMyString.isEmpty(sItemClassValue)){
				// The mapped path may be null when the class value cannot be resolved; the
				// emptiness check below skips those.
				String sImageAbsolutePath = calculteStyleItemImage(_sConmmonDir,sItemClassValue);
	 			if(!CMyString.isEmpty(sImageAbsolutePath)&&CMyFile.fileExists(sImageAbsolutePath))
					thumbFilesList.add(sImageAbsolutePath);	
 		 }
  	}	
  }
  return thumbFilesList;
}
	
	private String calculteStyleItemImage(String _sStyleItemImagePath, String _sItemClassValue){
		if(CMyString.isEmpty(_sStyleItemImagePath) || CMyString.isEmpty(_sItemClassValue)){
			return null;
		}
		// Both slash styles are turned into the platform separator so the path helpers split
		// values written either way.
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
	
	
	
	
	private boolean isImageStyleItem(StyleItem _styleItm){
		if(_styleItm==null) return false;
	  for(int i=0; i<m_aImageClassNameStyleItems.length;i++){
			// Comparing from the fixed name side means an item with a null class name simply does
			// not match.
			if( m_aImageClassNameStyleItems[i].equalsIgnoreCase(_styleItm.getClassName()) )
				return true;
		}
		return false;
	}
	
	public void setXMLEncoding(String _sXMLEncoding)
	{
		this.m_sXMLEncoding = _sXMLEncoding;
	}

	/**
	 * The current context user; its query context is used for the style item lookup and for the
	 * per-page-style lists.
	 */
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * Initializes a context user, exports two styles by id across all page styles (page style id
	 * 0) and prints the resulting zip file name.
	 */
	public static void main(String[] args)throws Exception {
		ContextHelper.initContext(User.findByName("admin"));
		ResourceStyleExporter export = new ResourceStyleExporter();
		ResourceStyles styles = ResourceStyles.findByIds(ContextHelper.getLoginUser(), "20065,20067");
		String spath = export.export(styles,0);
		System.out.println("------------"+spath);
	}
}
