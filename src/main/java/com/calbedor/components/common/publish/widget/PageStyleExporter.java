/*
 * Packs a PageStyles collection into an XML export, returned either as a string or as a ZIP file
 * name. export converts the collection with PageStyleXmlConverter, then for each style builds a
 * temporary folder of thumbnails and default images, adds it and the style's image directory to
 * the ZIP, and deletes the folder. getPageStyleThumbAndResourceFilePath supplies the two path
 * lists for each style, drawing on the resource style and content style managers and exporters.
 * Call setXMLEncoding before export for it to take effect.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** 
 * <p> Title: 导出WCMPageStyle对象(复合对象)到规定的XML文件(ZIP文件)
 * </p> 
 */

public class PageStyleExporter 
{
	private static Logger logger = Logger.getLogger(PageStyleExporter.class);

	/**
	 * 导出时可指定XML文件的编码
	 */
	private String m_sXMLEncoding = "UTF-8" ;
		
	/** 
	 * 将PageStyles导出到一个ZIP包中
	 * @param onlyReturnString 
	 *        <br>true-将转化后的Xml对象以字符串的形式返回；
	 *        <br>false-将转化后的Xml对象以Zip文件的形式返回
	 * @return 返回导出的Xml对象(文件)所在的ZIP包的文件名(相对路径)
	 * @throws Exception
	 */
	public String export(PageStyles pageStyles, boolean onlyReturnString)
			throws Exception {
		if (pageStyles == null)
			throw new WCMException("导出的PageStyle对象为null!");
		
		String strZipPath = "" ;
		
		FilesMan fileMan = FilesMan.getFilesMan();
		String sXMLFilePath = fileMan.getNextFileName("ST","xml",null,true);
		PageStyleXmlConverter convertor = new PageStyleXmlConverter();
		// 设置了XML文件的编码
		convertor.setXmlEncoding(m_sXMLEncoding) ;
		String returnValue = null;
		
		try{	
			// String mode returns before any ZIP work, but the finally block still runs and
			// deletes the allocated XML file path.
			if (onlyReturnString){
				returnValue = convertor.toXMLString(pageStyles);
				return returnValue;
			}
			// 将WCMPageStyles对象转化为XML形式
			convertor.toXMLFile(pageStyles,sXMLFilePath);
			// 下方代码，将XML文件、关联对象资源文件拷贝到ZIP文件中
			strZipPath = fileMan.getNextFileName("ST","zip",null,true);
			CMyZip zip = new CMyZip();
			try {
				zip.setZipFileName(strZipPath);
				
				// 将xml文件置于顶层
				zip.addToZip(sXMLFilePath, false);
				for (int i = 0; i < pageStyles.size(); ++ i) {
					PageStyle pageStyle = (PageStyle)pageStyles.getAt(i);
					if (pageStyle == null) {
						continue;
					}
					
					//取得根目录地址
					String wcmRootPath = fileMan.getPathConfigValue("W0",0);
					List[] pageStyleThumbPaths = getPageStyleThumbAndResourceFilePath(pageStyle);
					CMyDateTime nowTime = CMyDateTime.now();
					//每个页面风格都新建一个临时文件夹
					String beginFilePath = wcmRootPath+nowTime.toString("yyyy-MM-dd")+"_"+System.currentTimeMillis()+"_temp";
					//以下新建thumb文件夹，用于存放风格自身及其引用到的资源库风格、内容库风格的缩略图
					String thumbPath = beginFilePath+File.separator+"thumb"+File.separator;
					CMyFile.makeDir(thumbPath, true);
					List thumbFileList = pageStyleThumbPaths[0];
					for (int j = 0; j < thumbFileList.size(); ++ j) {    
						String thumbFilePath = (String)thumbFileList.get(j);
						if (thumbFilePath == null || "".equals(thumbFilePath)) {
							continue;
						}
						File file = new File(thumbFilePath);
						if (file.exists()) {					
							CMyFile.copyFile(thumbFilePath, thumbPath+file.getName(), false);
						}
					}
					// The folder flag true is used for directories here, while the single XML file
					// above is added with false.
					zip.addToZip(thumbPath, true);				
					
					//增加用于打包页面风格包中的风格图片
					IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr)DreamFactory.createObjectById("IStyleCenterMgr");
					String compressPackDir = styleCenterMgr.findStyleImageDir(pageStyle);			
					if(compressPackDir!=null && new File(compressPackDir).exists()){
						zip.addToZip(compressPackDir,true);
					}				
					
					//以下新建default文件夹，用于存放风格包引用到的资源库风格及内容库风格用到的图片（默认图片)
					String defaultPath = beginFilePath+File.separator+"default"+File.separator;
					CMyFile.makeDir(defaultPath, true);
					List defaultFileList = pageStyleThumbPaths[1];
					for (int j = 0; j < defaultFileList.size(); ++ j) {    
						String defaultFilePath = (String)defaultFileList.get(j);
						if (defaultFilePath == null || "".equals(defaultFilePath)) {
							continue;
						}
						File file = new File(defaultFilePath);
						if (file.exists()) {	
							// Only images whose parent folder is named "default" (any case) are
							// copied. For "/s/common/default/a.png" the extracted path
							// "/s/common/default/" loses its last character, and the text after
							// the last separator is "default".
							String filePath = CMyFile.extractFilePath(defaultFilePath);
							filePath = filePath.substring(0,filePath.length()-1);
							int markIndex = filePath.lastIndexOf(File.separatorChar);
							filePath =  filePath.substring(markIndex+1);
							if ("default".equalsIgnoreCase(filePath)) {
								CMyFile.copyFile(defaultFilePath, defaultPath+file.getName(), false);								
							}							
						}
					}
					//系统默认图片与资源风格、内容风格引用到的图片在同一个文件夹下，都使用风格的公共目录，所以此处可以直接压缩该文件夹
					zip.addToZip(defaultPath, true);
					// The temporary folder is removed right after its contents are zipped, so it
					// does not outlive the loop iteration.
					CMyFile.deleteDir(beginFilePath);
				}					
				// Finishes the archive only after every style has added its entries.
				zip.done();				
			} catch (CMyException e) {
				// On a zip failure the partial archive is deleted and the error is rethrown with
				// code 1100; the XML file is still removed by the finally block.
				logger.error("failed to zip files!", e);
				CMyFile.deleteFile(strZipPath);
				throw new WCMException(1100, "压缩文件失败!", e);
			}
		}
		finally{
			// 在最后，删除临时生成的PageStyle xml文件
			CMyFile.deleteFile(sXMLFilePath);
		}

		// Returns only the file name of the archive, not its directory.
		return CMyFile.extractFileName(strZipPath);
	}
	
	//取得风格及引用对象的缩略图的路径
	private List[]  getPageStyleThumbAndResourceFilePath(PageStyle pageStyle) throws WCMException{
		if (pageStyle == null) {
			throw new WCMException("传入的页面样式对象为null！");
		}
		
		List [] results = new List[2];
		List thumbPathList = new ArrayList();
		List defaultPathList = new ArrayList();
		FilesMan fileMan = FilesMan.getFilesMan();
		
		//拿到本身的缩略图
		String pageThumbPath = pageStyle.getStyleThumb();			
		if (!CMyString.isEmpty(pageThumbPath)) {
			// mapFilePath yields the directory for the stored thumbnail name, and concatenation
			// gives the full path.
			String pathFlag = fileMan.mapFilePath(pageThumbPath,0);
			thumbPathList.add(pathFlag+pageThumbPath);
		}
		
		//处理资源库风格/内容库风格的缩略图
		IResourceStyleMgr resourceStyleMgr = (IResourceStyleMgr)DreamFactory.createObjectById("IResourceStyleMgr");
		ResourceStyles resourceStyles = resourceStyleMgr.query(pageStyle,null);
		ResourceStyle resourceStyle = null;
		ResourceStyleExporter resourceStyleExporter = (ResourceStyleExporter)DreamFactory.createObjectById("ResourceStyleExporter");
		String commonStylePath = StylePathHelper.getStyleCommonDir();
		for(int j=0;j<resourceStyles.size();j++){
			resourceStyle = (ResourceStyle)resourceStyles.getAt(j);
			if(resourceStyle==null)continue;
			String rsThumbPath = resourceStyle.getStyleThumb();
			if (!CMyString.isEmpty(rsThumbPath)){
				// 拼装出一个完整的文件路径
				String thumbPathFlag = fileMan.mapFilePath(rsThumbPath,0);
				thumbPathList.add(thumbPathFlag+rsThumbPath);
				defaultPathList.addAll(resourceStyleExporter.getResourceStyleItemImages(resourceStyle,commonStylePath));				
			}
		}
		
		IContentStyleMgr contentStyleMgr = (IContentStyleMgr)DreamFactory.createObjectById("IContentStyleMgr");		
		ContentStyles contentStyles = contentStyleMgr.query(pageStyle,null);
		ContentStyle contentStyle = null;
		ContentStyleExporter contentStyleExporter = (ContentStyleExporter)DreamFactory.createObjectById("ContentStyleExporter");
		for(int j=0;j<contentStyles.size();j++){
			contentStyle = (ContentStyle)contentStyles.getAt(j);
			if(contentStyle==null)continue;
			String csThumbPath = contentStyle.getStyleThumb();
			if (!CMyString.isEmpty(csThumbPath)){
				// 拼装出一个完整的文件路径
				String thumbPathFlag = fileMan.mapFilePath(csThumbPath,0);
				thumbPathList.add(thumbPathFlag+csThumbPath);
				defaultPathList.addAll(contentStyleExporter.getContentStyleItemImages(contentStyle,commonStylePath));
			}
		}
		results[0] = thumbPathList;
		results[1] = defaultPathList;
		return results;
	}
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 导出文件时，XML文件导出的XML格式的编码可以由开发人员指定
	 * @param xmlEncoding
	 */
	public void setXMLEncoding(String xmlEncoding) {
		m_sXMLEncoding = xmlEncoding ;		
	}


	/**
	 * Manual entry point: sets up the context for the user named "admin", exports page style id
	 * "69" as a ZIP, and prints the returned file name.
	 */
	public static void main(String[] args) throws Exception {
		ContextHelper.initContext(User.findByName("admin"));
		PageStyleExporter exporter = new PageStyleExporter();
		PageStyles pageStyles = PageStyles.findByIds(ContextHelper.getLoginUser(),"69");
		String result = exporter.export(pageStyles,false);		
		System.out.println("------------"+ result);
	}
}
