/*
 * Imports page styles from a zip package into the current site. The package is unpacked into a
 * "unzip" folder named with the current milliseconds, beside the zip. Its xml files are turned
 * into PageStyle objects that carry style items, resource styles and content styles, and each
 * style is saved with those children and its files. importFromFile validates and resolves the file
 * name and resets the report, then importFromZip converts each xml file and hands it to
 * importPageStyles, which calls importOnePageStyle for every entry. The source-to-new id map, the
 * current unzip directory, the report and the progress session are instance state shared across
 * these calls, so methods that add warnings rely on importFromFile having created m_reports.
 * checkPageStyleNameExists reuses the unpacking and conversion only to list styles whose names
 * already exist.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * PageStyleImporter导入PageStyle的类。</br> 提供从zip格式的文件包中将页面风格数据导入到当前站点中来的功能。</br> 包括对页面风格对象以及相关对象(样式项、资源风格、内容风格)的导入。
 */
public class PageStyleImporter {
    private static Logger s_logger = Logger.getLogger(PageStyleImporter.class);
    /**
     * Built in the constructor with four xml tags registered, and reused by every convertXmlFile
     * call.
     */
    private XmlToObjConverter m_converter = null;
    /**
     * Keys are "objType:sourceId" and values are the Integer id the style has after saving.
     * Entries are added in importOnePageStyle and read by importOneStyleItem to re-parent items.
     * The map is never cleared, so entries from earlier styles imported by this instance remain
     * available.
     */
    private final Map m_PageStyleIds = new HashMap(); // 已经产生页面风格

    private static final String PROPERTY_CRUSER = "CRUSER";

    private static final String PROPERTY_CRTIME = "CRTIME";

    private static final char CHAR_S = 'S';

    /**
     * Child tag names read with getChild from each page style's XmlObject; style items are also
     * read under the resource and content style entries.
     */
    private static final String TAG_STYLE_ITEMS = "XWCMSTYLEITEMS";

    private static final String TAG_CONTENT_STYLES = "XWCMCONTENTSTYLES";

    private static final String TAG_RESOURCE_STYLES = "XWCMRESOURCESTYLES";

    // 当前解压目录
    private String m_sUnzipFilePath = "";
    
    /**
     * Created fresh in importFromFile; the resource, content and style item imports add their
     * warnings here.
     */
    private Reports m_reports ; //导入相关的结果信息
    
    /**
     * An entry is added only when a style has gone through every step up to creating its style
     * file.
     */
    private ArrayList m_successReportList;// 成功导入的风格列表，格式为 "[ 名称=StyleDesc(StyleName) ]"
    
    /**
     * 为支持导入时的进度显示，用于记录session
     */
    private HttpSession hs_session;
    
    //ContextHelper中session参数的索引
    public static final int PAGE_STYLE_INDEX=0x5;
    
    /**
     * Registration must happen before any conversion, otherwise the converter cannot map the style
     * tags to classes.
     */
    public PageStyleImporter() {
        m_converter = new XmlToObjConverter(1);
        registerConverter();
    }

    /**
     * 从一个.zip文件（strFileName指定）中拷贝出包含风格描述xml文件，创建相应的风格对象（包括风格文件）。
     */
    public Reports importFromFile(String strFileName, int importResourcePolicy, int iContentImportMode) throws Exception {
        // 1.参数的有效性校验
        checkFile(strFileName);

        // 2.取得Zip文件名，并更改strFileName为包含物理路径的zip文件名
        String strZipFileFull = getFullName(strFileName);
        
        // 3.初始化基本的信息：导入结果数据和成功导入的风格列表
        m_reports = new Reports("");
        // Reset per call so that the report covers only this import.
        m_successReportList = new ArrayList();
        
        // 4.导入风格定义的Zip压缩文件
        return importFromZip(strZipFileFull, importResourcePolicy, iContentImportMode);
    }
    /**
     * 检查导入的PageStyleName是否存在
     * @param strFileName
     * @return 已存在的风格名称提示信息，都不存在时返回null
     * @throws Exception
     */
	public String checkPageStyleNameExists(String strFileName) throws Exception {
		checkFile(strFileName);
		String strZipFileFull = getFullName(strFileName); // 取得Zip文件名
		// For a zip at /data/up/a.zip this gives /data/up/unzip followed by the current
		// milliseconds and a trailing separator.
		String strDir = CMyString.setStrEndWith(CMyFile.extractFilePath(strZipFileFull) + "unzip" + System.currentTimeMillis(), File.separatorChar);
		List listTmp = extractXmlFiles(strZipFileFull, strDir);
		StringBuffer errorPageStyleNames = new StringBuffer("页面风格");
		boolean isNone = true ;
		XmlObject[] xoPageStylesImport = null;
		String sExist=null;
		// One xml file may hold several styles, and the clashing names from all files are joined
		// with commas.
		for (int i = 0; i < listTmp.size(); i++) {
			xoPageStylesImport = convertXmlFile((String) listTmp.get(i), null);
			sExist=checkPageStyleNames(xoPageStylesImport, strDir);
			if(sExist!=null){
				if(!isNone){
					errorPageStyleNames.append(",");
				}
				errorPageStyleNames.append(sExist);
				isNone=false;
			}
		}
		// Returns null when nothing clashes. Otherwise it returns a message such as 页面风格[ 名称=A(a)
		// ],[ 名称=B(b) ]已经存在！ for two clashing styles.
		if(isNone){
			return null;
		}else{
			errorPageStyleNames.append("已经存在！");
			return errorPageStyleNames.toString();
		}
	}
	/**
	 * 校验导入的风格名称是否有同名的风格，并返回相应的名称
	 * @param xoPageStylesImport
	 * @throws Exception
	 */
	private String checkPageStyleNames(XmlObject[] xoPageStylesImport,String strDir) throws Exception {
		XmlObject xoTmp = null;
		BaseObj currObj = null;
		StringBuffer pageStyleNames=new StringBuffer("");
		boolean exist=false;
		boolean isNone = true;
		for (int i = 0; i < xoPageStylesImport.length; i++) {
			xoTmp = xoPageStylesImport[i];//此处进行风格导入的确认
			if (xoTmp == null) {
				continue;
			}
			// A non-PageStyle entry makes validateXmlObject throw, which ends the whole check
			// instead of skipping that entry.
			validateXmlObject(xoTmp);
			currObj = xoTmp.getCurrentObj();
			if (currObj == null) {
				continue;
			}
			PageStyle pagestyle = (PageStyle) currObj;//获取页面风格
			if(pagestyle!=null){
				// Names are compared through a StyleName equality query on the local store.
				exist=existStyleName(pagestyle);//判断在本地库中是否存在
				if(exist){
					if(!isNone){
						pageStyleNames.append(",");
					}
					pageStyleNames.append("[ 名称=" +pagestyle.getStyleDesc() +"("+pagestyle.getStyleName()+") ]");
					isNone=false;
				}
			}
		}
		if (isNone) {
			return null;
		}else{
			return pageStyleNames.toString();
		}
	}
    /**
     * 从zip文件中导入相应的页面风格到站点中来。
     */
    private Reports importFromZip(String strZipFileFull, int importResourcePolicy, int iContentImportMode) throws Exception {
        // 1.解压文件到指定目录，添加时间作为子目录
        String strDir = CMyString.setStrEndWith(CMyFile.extractFilePath(strZipFileFull)+ "unzip" + System.currentTimeMillis(),  File.separatorChar);

        // 2. 提取用于描述模板信息的xml文件
        List listTmp = extractXmlFiles(strZipFileFull, strDir);
        
        // 3.从描述文件中导入数据到系统
        //读取信息描述文件中的风格描述信息
        XmlObject[] xoPageStylesImport = null;
        // Files are processed in list order; a conversion or import exception propagates to the
        // caller.
        for (int i = 0; i < listTmp.size(); i++) {

            xoPageStylesImport = convertXmlFile((String) listTmp.get(i), null);

            importPageStyles(xoPageStylesImport, strDir, importResourcePolicy,iContentImportMode);
        }
        // Removed only after all files are done, because the sub-style importers and the copy
        // steps read from this folder.
        CMyFile.deleteDir(strDir);
        m_reports.setTitle("从Zip文件中导入页面风格");
        m_reports.setExtraData(m_successReportList);
        return m_reports;
    }

    /**
     * 把多个页面风格XmlObject对象转换为真正的对象，并保存到数据库。
     * 
     * @param xoPageStylesImport
     * @param strDir
     * @param importResourcePolicy
     * @throws Exception
     */
    private void importPageStyles(XmlObject[] xoPageStylesImport, String strDir, int importResourcePolicy,int iContentImportMode) throws Exception {
        BaseObj obj = null;
        // Indexed like the input array, so a style that was skipped or null leaves 0. For example,
        // three styles with the second ignored give {id1, 0, id3}.
        int[] pageStyleIds = new int[xoPageStylesImport.length];
        
        for (int i = 0; i < xoPageStylesImport.length; i++) {
            obj = importOnePageStyle(xoPageStylesImport[i], strDir, importResourcePolicy,iContentImportMode);
            
            if (obj != null) {
            	pageStyleIds[i] = obj.getId();
            } 
        }
        
        //复制default默认风格的CSS文件
		String xs = StylePathHelper.getStyleCommonDir() + "default";
		// The target folder is created first so that copyFileDir has a destination.
		if (!CMyFile.fileExists(xs)) {
			CMyFile.makeDir(xs,true);
		}
		// Copies the package's "default" folder into the common style directory, outside the
		// per-style loop.
		String xsDefault=CMyString.setStrEndWith(strDir,File.separatorChar) +"default";
		CMyFile.copyFileDir(xsDefault, xs,false);
        
        m_reports.setResultIds(pageStyleIds);
    }

    /**
     * Returns null for a null entry, a missing object, or a same-name style under policy 2. In
     * every other case it returns the style object, even when a later step threw, because the
     * catch only records the stack trace in the session.
     */
    private BaseObj importOnePageStyle(XmlObject xoPageStyleImport, String strDir, int importResourcePolicy,int iContentImportMode)
            throws Exception {
        // Stored in an instance field so the resource and content style importers and thumbnail
        // copying can read the unzip directory of this import.
        m_sUnzipFilePath= strDir;
        
        if (xoPageStyleImport == null) {
            return null;
        }

        // 1.校验xml文件
        validateXmlObject(xoPageStyleImport);

        // 2.取得页面风格对象
        PageStyle pagestyle = (PageStyle) xoPageStyleImport.getCurrentObj();
        if (pagestyle == null) {
            return null;
        }

		String strStyleDesc = (String) pagestyle.getProperty("STYLEDESC");
		// Progress text is written to the session attribute "currentPageStyle"; when no session is
		// registered at this index it goes to the log instead.
		hs_session=(HttpSession) ContextHelper.getArg(PageStyleImporter.PAGE_STYLE_INDEX);
		String strStatus = "保存页面风格【"+strStyleDesc+"】，";
		if(null!=hs_session)
		{
			hs_session.setAttribute("currentPageStyle", new String(strStatus));
		}else
		{
			s_logger.info("正在保存页面风格【"+strStyleDesc+"】！");
		}
        try
        {
        	// Captured before the overwrite branch removes PAGESTYLEID. The source id is the key
        	// that the style items use to find their new parent.
        	String strSrcPageStyle_Id = pagestyle.getPropertyAsString(PageStyle.DB_ID_NAME); // 记录源pageStyleId
        	boolean bOverWrite = false;
        	// 3.查找有没有相同的对象
        	PageStyle aPageStyleSameName = getSameNamePageStyle(pagestyle);
        	
        	// Read before the overwrite branch swaps pagestyle for the existing object, which has
        	// its own thumbnail value.
        	String strPreviousThumbFileName = pagestyle.getStyleThumb();
        	
        	// For a policy other than 1 or 2, bOverWrite is still true, but pagestyle stays the
        	// imported object and setNextId is not called.
        	if (aPageStyleSameName != null) {
				bOverWrite = true; //发现名称相同的对象
				// 有同名的，根据importResourcePolicy的值处理

				switch (importResourcePolicy) {
				case 2: // 忽略的方式
					return null;
				case 1: // 覆盖的方式
					// 3.1 删除该页面风格的所有风格项
					deletePageStyleBasicInfos(getLoginUser(), aPageStyleSameName); // 删除原有页面风格信息
					
					// Package properties are copied onto the existing record. Removing the id
					// keeps the stored style's id, and the thumbnail is set separately below.
					Hashtable ht = pagestyle.getAllProperty();
					// 3.2 删除风格ID和缩略图属性，保留原有风格的ID
					ht.remove(PageStyle.DB_ID_NAME);
					ht.remove("STYLETHUMB");
					pagestyle = aPageStyleSameName;// 老的用于复写

					// 把xml包中的信息重新投递到页面风格对象
					pagestyle.setNewProperties(ht);

					break;
				default:
					break;
			}
		} else {// 如果不存在相同页面风格名称的现在需要生成id，存在相同的则使用原有id
			// Only a style with no name clash gets a freshly generated id.
			pagestyle.setNextId();
		}
        
        // 4.重置一些信息
        pagestyle.setIsPublish(0); // 未发布过

		// Creator and creation time are always replaced with the current user and now, whatever
		// the package held.
		pagestyle.setProperty(PROPERTY_CRUSER, getLoginUser().getName());
		pagestyle.setProperty(PROPERTY_CRTIME, CMyDateTime.now());

		pagestyle.setStyleThumb(strPreviousThumbFileName);
		if (!CMyString.isEmpty(strPreviousThumbFileName)) // 如果提供了缩略图，直接将缩略图复制到对应的风格目录
		{
			String srcThumbFileName = m_sUnzipFilePath + "thumb" + File.separator + strPreviousThumbFileName;
			// The file is copied only if its canonical path stays inside the unzip thumb folder
			// and exists; a name such as ../a.gif resolves outside it and is skipped. When the
			// file is skipped, the property keeps the package's file name.
			if (isInsideDir(m_sUnzipFilePath + "thumb", srcThumbFileName) && new File(srcThumbFileName).exists()) {
				// With true, copyFileIfNeed copies the file under a new name and returns only that
				// file name, which becomes the stored thumbnail.
				String destThumbFileName = copyFileIfNeed(srcThumbFileName, true);
				pagestyle.setStyleThumb(destThumbFileName);
			}
		}

		// 5.保存页面风格
		IPageStyleMgr pagestylemgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
		pagestylemgr.save(getLoginUser(), pagestyle);

		// 6.记录当前风格Id到Map,供样式项使用
		m_PageStyleIds.put(makePageStyleIdMapKey(PageStyle.OBJ_TYPE, strSrcPageStyle_Id), new Integer(pagestyle.getId()));

        // 7.保存样式项
		importStyleItems(xoPageStyleImport.getChild(TAG_STYLE_ITEMS), m_PageStyleIds,importResourcePolicy, bOverWrite);

        // 8.保存页面风格下的对应的资源风格集合,所有ResourceStyle对象
		importPageResourceStyles(xoPageStyleImport.getChild(TAG_RESOURCE_STYLES), pagestyle.getId(),iContentImportMode);
		// 导入页面风格下的内容风格
        importPageContentStyles(xoPageStyleImport.getChild(TAG_CONTENT_STYLES), pagestyle.getId(),iContentImportMode);

        // 9. 把解压目录下该风格的文件复制到style目录下
        copyThumbCustomFiles(pagestyle, strDir);
        
        // 10. 保存风格文件
        IStyleCenterMgr stylecentermgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
        // Runs after the items, sub-styles and copied files are in place.
        stylecentermgr.createStyleFile(getLoginUser(), pagestyle);
        
        m_successReportList.add("[ 名称=" +pagestyle.getStyleDesc() +"("+pagestyle.getStyleName()+") ]");
        }catch(Exception e)
        {
        	//进度显示
        	if(null!=hs_session)
        	{
        		// Stores the StackTraceElement array under "ErrorInfo", while the sub-style
        		// imports store a message string there.
        		hs_session.setAttribute("ErrorInfo", e.getStackTrace());
        	}
        }
        return pagestyle;
    }

    /**
     * 校验xml文件，判断是否为页面风格xml文件
     */
    private void validateXmlObject(XmlObject xoComponent) throws WCMException {
        // 1.校验xoStyle对象为不可以为空
        BaseObj obj = xoComponent.getCurrentObj();
        // Code 20 is used when the entry converted to no object.
        if (obj == null) {
            throw new WCMException(20, "无效的页面风格描述xml文件.");
        }

        // 2.校验xoStyle对象的类型必须为PageStyle
        if (!(obj instanceof PageStyle)) {
            throw new WCMException("对象不是[curr" + "Obj" + obj.getClass().getName() + "]不是PageStyle对象类型！");
        }
    }

    /**
     * 导入页面风格所有的资源风格，建立页面风格和资源风格的对应关系
     * @param xoResourceStyleImport 资源风格对象
     * @param iPageStyleId 页面风格ID
     * @param importResourcePolicy 导入策略
     * @throws WCMException
     */
    private void importPageResourceStyles(XmlObject[] xoResourceStyleImport, int iPageStyleId,int importResourcePolicy)
            throws WCMException {
        // Nothing to do when the package has no resource styles for this page or no page style id
        // was given.
        if (xoResourceStyleImport == null || iPageStyleId == 0) {
            return;
        }

        XmlObject xo = null;
        BaseObj obj = null;

        // 检查xml文件中是否存在子对象风格对象
        for (int i = 0; i < xoResourceStyleImport.length; i++) {
            xo = xoResourceStyleImport[i];
            if (xo == null) {
                continue;
            }

            obj = xo.getCurrentObj();
            if (obj != null) {
                // 循环生成资源风格
            	ResourceStyle aResourceStyle = (ResourceStyle)obj;
                String ResourceStyleName = aResourceStyle.getStyleName();
                // The page style is reloaded by id for each child, only to get its description for
                // the progress text.
                String strStyleDesc = (String) PageStyle.findById(iPageStyleId).getProperty("STYLEDESC");
				hs_session=(HttpSession) ContextHelper.getArg(PageStyleImporter.PAGE_STYLE_INDEX);
				String strStatus = "保存页面风格【"+strStyleDesc+"】下的资源风格【"+ResourceStyleName+"】，";
				if(null!=hs_session)
				{
					hs_session.setAttribute("currentPageStyle", new String(strStatus));
				}else
				{
					s_logger.info("正在保存页面风格【"+strStyleDesc+"】下的资源风格【"+ResourceStyleName+"】！");
				}
                ResourceStyleImporter rsi = (ResourceStyleImporter) DreamFactory.createObjectById("ResourceStyleImporter");
                // A failing resource style is caught as Throwable and recorded as a warning, and
                // the loop goes on with the next one.
                try {
					rsi.importResourceStyleToPageStyle(aResourceStyle,
							xo.getChild(TAG_STYLE_ITEMS), importResourcePolicy,
							m_sUnzipFilePath, iPageStyleId);
				} 
		        catch (Throwable e) 
		        {
		        	String strErrMsg = "导入ResourceStyle对象关系失败";
		        	if(null!=hs_session)
	        		{
	        			hs_session.setAttribute("ErrorInfo", strErrMsg);
	        		}
					s_logger.debug(strErrMsg, e);
		            m_reports.addWarnedReport(strErrMsg, e);
		        }
            } 
        }
    }

    /**
     * 导入所有的内容风格，建立页面风格和内容风格的对应关系
     * 
     * @param xoContentStyleImport
     *            内容风格对象
     * @param iPageStyleId
     *            页面风格ID
     * @param iContentImportMode
     *            导入策略
     * @throws WCMException
     */
    private void importPageContentStyles(XmlObject[] xoContentStyleImport, int iPageStyleId, int iContentImportMode) throws WCMException {
        // Mirrors the resource style import: null children or id 0 return at once, and each
        // failure becomes a warning without stopping the loop.
        if (xoContentStyleImport == null || iPageStyleId == 0) {
            return;
        }

        XmlObject xo = null;
        BaseObj obj = null;

        // 检查xml文件中是否存在子对象风格对象
        for (int i = 0; i < xoContentStyleImport.length; i++) {
            xo = xoContentStyleImport[i];
            if (xo == null) {
                continue;
            }

			obj = xo.getCurrentObj();
			if (obj != null) {
				ContentStyle aContentStyle = (ContentStyle) obj;
				//进度显示
				// 循环生成内容风格
				String strStyleDesc = (String) PageStyle.findById(
						iPageStyleId).getProperty(
						"STYLEDESC");
				String ContentStyleName = aContentStyle.getStyleName();
				hs_session=(HttpSession) ContextHelper.getArg(PageStyleImporter.PAGE_STYLE_INDEX);
				String strStatus = "保存页面风格【"+strStyleDesc+"】下的内容风格【"+ContentStyleName+"】，";
				if(null!=hs_session)
				{
					hs_session.setAttribute("currentPageStyle", new String(strStatus));
				}else
				{
					s_logger.info("正在保存页面风格【"+strStyleDesc+"】下的内容风格【"+ContentStyleName+"】！");
				}
				ContentStyleImporter csi = (ContentStyleImporter) DreamFactory
						.createObjectById("ContentStyleImporter");
				try
				{
				csi.importContentStyleToPageStyle(aContentStyle, xo
						.getChild(TAG_STYLE_ITEMS), iContentImportMode, m_sUnzipFilePath, iPageStyleId);
				} catch(Throwable e){
		        	String strErrMsg = "导入ContentStyle对象关系失败";
        			if(null!=hs_session)
            		{
            			hs_session.setAttribute("ErrorInfo", strErrMsg);
            		}
					s_logger.debug(strErrMsg, e);
		            m_reports.addWarnedReport(strErrMsg, e);
		        }				
			}
        }
    }

    /**
     * 导入页面风格所有的样式项
     */
    private void importStyleItems(XmlObject[] xoStyleItemImport, Map ids, int importResourcePolicy, boolean bExistSameStyleDesc)
            throws WCMException {
        // Each item is handled on its own; failures inside importOneStyleItem become warnings
        // rather than exceptions.
        for (int i = 0; i < xoStyleItemImport.length; i++) {
            importOneStyleItem(xoStyleItemImport[i], ids, importResourcePolicy, bExistSameStyleDesc);
        }
    }

    /**
     * 导入一个样式项
     * 
     * @param xoStyleItem
     * @param importResourcePolicy
     * @param bExistSameStyleDesc
     * @throws WCMException
     */
    private void importOneStyleItem(XmlObject xoStyleItem, Map ids, int importResourcePolicy, boolean bExistSameStyleDesc)
            throws WCMException {
        if (xoStyleItem == null) {
            return;
        }

        // Thrown before the try, so it reaches the caller instead of becoming a warning.
        if (ids == null) {
            throw new WCMException("传入的ids映射关系map为null！");
        }

        // 本地库中已经有同名风格并且选择忽略的方式，则不导入风格项
        if (bExistSameStyleDesc && importResourcePolicy == 2) {
            return;
        }

        StyleItem aStyleItem = null;
        int iSourceStyleItemID = 0;
        try {

            aStyleItem = (StyleItem) xoStyleItem.getCurrentObj();
            iSourceStyleItemID = aStyleItem.getPropertyAsInt("STYLEITEMID", 0);

            // An item resolves only if its parent style was saved earlier by this importer
            // instance and added to the map under the same "type:id" key.
            String key = makePageStyleIdMapKey(aStyleItem.getStyleObjType(), String.valueOf(aStyleItem.getStyleObjId()));

            // 3.根据key值找到对应的目标端对应的风格ID
            Integer iStyleId = (Integer) ids.get(key);
            if (iStyleId == null) {
                throw new WCMException("Map中[key=" + key + "]对应的风格id不存在！");
            }

            // The item is re-pointed to the new parent and given a new id, so that saving inserts
            // a new row instead of reusing the source id.
            aStyleItem.setStyleObjId(iStyleId.intValue());
            aStyleItem.setNextId();

            // 新增时没有的属性
            aStyleItem.removeProperty(PROPERTY_CRTIME);
            aStyleItem.removeProperty(PROPERTY_CRUSER);
            aStyleItem.save(getLoginUser());
        } catch (Throwable e) {
            String strErrMsg = "导入StyleItem对象关系失败";
            if (aStyleItem != null) {
                strErrMsg += "[源Id=" + iSourceStyleItemID + "]！";
            }
            s_logger.debug(strErrMsg, e);

            m_reports.addWarnedReport(strErrMsg, e);
        }
    }

    /**
     * 根据页面风格查找同名的页面风格集合
     */
    private PageStyles querySameNamePageStyles(PageStyle pagestyle) throws WCMException {
        if (pagestyle == null) {
            return null;
        }

        // 所有同名的风格对象
        IPageStyleMgr pagestylemgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
        WCMFilter filter = new WCMFilter("", "StyleName=?", "", "PageStyleId");
        filter.addSearchValues(pagestyle.getStyleName());
        PageStyles pageStyleList = pagestylemgr.query(filter);
        // An empty result is turned into null; callers still also test the size.
        if (pageStyleList.isEmpty()) {
            return null;
        } else {
            return pageStyleList;
        }
    }

    /**
     * 获取同名页面风格
     * 
     * @param pagestyle
     * @return
     * @throws WCMException
     */
    private PageStyle getSameNamePageStyle(PageStyle pagestyle) throws WCMException {
    	PageStyles pageStyleList =  querySameNamePageStyles(pagestyle);
		if (pageStyleList == null || pageStyleList.size() == 0) {
			return null;
		}
		// When several stored styles share the name, the first query result is used.
		return (PageStyle) pageStyleList.getAt(0);
	}

    /**
     * 本地库中是否已经存在同名的风格对象
     * 
     * @param pagestyle
     * @return
     * @throws WCMException
     */
    private boolean existStyleName(PageStyle pagestyle) throws WCMException {
        PageStyles pageStyleList = querySameNamePageStyles(pagestyle);
        if (pageStyleList != null && pageStyleList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取导入文件的物理路径
     *
     * @param fileName 导入文件的名称
     * @return 导入文件包含物理路径的名称
     * @throws WCMException
     */
    private String getFullName(String fileName) throws WCMException {
        FilesMan filesMan = FilesMan.getFilesMan();
        // A name that does not exist as given is treated as a managed upload name and prefixed
        // with the path from mapFilePath(fileName, 0).
        if (!CMyFile.fileExists(fileName)) //窗口直接导入
            fileName = filesMan.mapFilePath(fileName, 0) + fileName;
        return fileName;
    }

    /**
     *将zip文件中的xml文件转换成XmlObject对象
     *
     * @param fileName xml文件名
     * @return 解析xml生成的Object[]对象
     * @throws WCMException 解析或转换失败时抛出异常
     */
    private XmlObject[] convertXmlFile(String fileName, String sourceEncoding) throws WCMException {
        try {
            // Every call site passes null as the source encoding.
            return m_converter.convertXml(fileName, sourceEncoding, null);
        } catch (Throwable e) {
        	s_logger.debug("failed to convert xml to object!", e);
            throw new WCMException("转换XML文件失败!不是一个有效的页面风格描述xml文件" , e);
        }
    }

    private void registerConverter() {
        m_converter.registPersistentObj("XWCMPAGESTYLE", PageStyle.class);
        m_converter.registPersistentObj("XWCMRESOURCESTYLE", ResourceStyle.class);
        m_converter.registPersistentObj("XWCMCONTENTSTYLE", ContentStyle.class);
        m_converter.registPersistentObj("XWCMSTYLEITEM", StyleItem.class);
    }

    /**
     * 生成页面风格导入后id对应关系map的key值
     * 
     * @param typeId
     * @param id
     * @return
     */
    private String makePageStyleIdMapKey(int typeId, String id) {
        // Example: type 368170809 and id "12" give "368170809:12".
        return typeId + ":" + id;
    }

    /**
     * 拷贝导入的缩略图和自定义内容风格
     * 
     * @param pagestyle
     * @param strUnzipFilePath：
     *            拷贝文件的源目录
     * @throws Exception
     */
    private void copyThumbCustomFiles(PageStyle pagestyle, String strUnzipFilePath) throws Exception {
        if (pagestyle == null || strUnzipFilePath == null || "".equals(strUnzipFilePath)) {
            return;
        }
        String strDir = CMyString.setStrEndWith(strUnzipFilePath, File.separatorChar);
        String strSrcDir = strDir + pagestyle.getStyleName();
        // The style name from the package is used as a folder name. One that resolves outside the
        // unzip folder, such as ../x, is rejected, and importOnePageStyle's catch receives the
        // exception.
        if (!isInsideDir(strDir, strSrcDir)) {
            throw new WCMException("页面风格名称[" + pagestyle.getStyleName() + "]无效！");
        }
        CMyFile.copyFileDir(CMyString.setStrEndWith(strSrcDir, File.separatorChar), CMyString
                .setStrEndWith(StylePathHelper.getStyleCommonDir(), File.separatorChar), true);
    }

    /**
     * 判断指定路径是否位于基准目录之内
     */
    private static boolean isInsideDir(String sBaseDir, String sPath) throws IOException {
        String sBase = new File(sBaseDir).getCanonicalPath();
        String sTarget = new File(sPath).getCanonicalPath();
        // Canonical paths resolve ".." before the comparison. The separator is appended so that
        // /tmp/u2/x does not count as inside /tmp/u.
        return sTarget.equals(sBase) || sTarget.startsWith(CMyString.setStrEndWith(sBase, File.separatorChar));
    }


    /**
     * 校验导入的文件信息是否合法：不能为空,文件类型.
     * @throws WCMException
     */
    private void checkFile(String strFileName) throws WCMException {
        if (strFileName == null || strFileName.length() == 0) {
            throw new WCMException("传入的文件名无效！");
        }

        // The extension is compared ignoring case, so A.ZIP is accepted.
        if (!"zip".equalsIgnoreCase(CMyFile.extractFileExt(strFileName))) {
            throw new WCMException("只支持从ZIP文件中导入!");
        }
    }

    /**
     * 解压缩文件并提取出所有需要的xml文件
     *
     * @param zipfile 压缩文件全名路径
     * @param unzipDir 目标目录
     * @return 所有需要解压出的xml文件
     */
    private List extractXmlFiles(String zipfile, String unzipDir) throws WCMException {
        CMyUnZipFile fileUnZip = new CMyUnZipFile(zipfile, unzipDir);
        
        // The xml filter decides which extracted files getFilteredFiles returns.
        fileUnZip.addFileExtFilters("xml");
        //执行解压缩操作
        try {
            fileUnZip.doUnZipAnd();
        } catch (CMyException e) {
        	s_logger.error("failed to unzip the file!", e);
            throw new WCMException(200, "解压缩文件[" + zipfile + "]失败!", e);
        }
        //检查是否存在模版风格描述文件
        ArrayList files = fileUnZip.getFilteredFiles();
        // Only null is rejected; an empty list passes, and the import then processes no styles.
        if (files == null) {
            throw new WCMException(10, "导入的zip包中没有有效的描述页面风格信息的xml文件!");
        }
        return files;
    }

    /**
     * 删除页面风格的所有StyleItem
     * 
     * @param pagestyle
     * @throws WCMException
     */
    private void deletePageStyleBasicInfos(User loginUser, PageStyle pagestyle) throws WCMException {
        if (pagestyle == null) {
            return;
        }

        //删除所有的样式项
        StyleItemMgr styleitemmgr = (StyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
        // Under overwrite, the existing style's items are deleted before the package's items are
        // added for the same id.
        styleitemmgr.delete(loginUser, pagestyle); 
    }
	
    /**
     * 拷贝导入文件到目标目录
     * 
     * @param srcFullFileName：
     *                文件名
     * @param bIfExistNewName：
     *                如果存在，是否产生一个新的名称
     * @return 复制后的文件名
     * @throws WCMException
     */
    private String copyFileIfNeed(String srcFullFileName, boolean bIfExistNewName) throws WCMException {
    	FilesMan filesMan = FilesMan.getFilesMan();
		String destFileName;
		// With false, the file is copied through copyWCMFile unless its flag is already "W0", in
		// which case the source path itself is returned. This class calls the method only with
		// true.
		if (!bIfExistNewName) {//如果存在相同名字就不重新命名    
			String retStyleFileName = filesMan.getFileFlag(srcFullFileName);
			if (!"W0".equals(retStyleFileName)) {
				destFileName = filesMan.copyWCMFile(srcFullFileName, "W0");

			} else {
				destFileName = srcFullFileName;
			}

		} else {
			destFileName = filesMan.copyFile(srcFullFileName, "W0", true);
			// Only the bare file name of the new copy is returned, not its full path.
			destFileName = CMyFile.extractFileName(destFileName);
		}
		return destFileName;
    }
    
	private User getLoginUser(){
		// Every save in an import uses the login user taken from the current context.
		return ContextHelper.getLoginUser();
	}
	
}
