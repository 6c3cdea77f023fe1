/*
 * Handles page-style operations for callers that pass a MethodContext. Most public methods first
 * check the login user's right on a style through SpecialAuthServer, using a numeric right code,
 * and then delegate to one of three managers created once in the constructor. saveBaseStyle,
 * saveCustomStyle and savePageOtherStyle always save their data first and then rebuild the preview
 * style file, and a WCMException from that rebuild is only logged. The list methods drop every
 * style the user lacks right 4 on, walking backwards so each removal keeps the remaining indices
 * valid. The image methods work directly on the files in the directory that the style-center
 * manager reports for a style.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PageStyleServiceProvider implements IPageStyleServiceProvider 
{
    /**
     * Used only to record preview-file generation errors that the save methods catch and do not
     * rethrow.
     */
    private static transient Logger mLogger = Logger.getLogger(PageStyleServiceProvider.class);
    /**
     * Resolved once per instance in the constructor and reused by every call; the two image-file
     * methods near the end obtain their own IStyleCenterMgr from the factory instead.
     */
    private IPageStyleMgr m_oPageStyleMgr = null;
    private IStyleCenterMgr m_oStyleCenterMgr = null;
    private IStyleItemMgr m_oStyleItemMgr = null;
    

    /**
     * Looks up each manager by its interface id; a cast throws ClassCastException if the factory
     * returns an object of another type.
     */
    public PageStyleServiceProvider() 
    {
        m_oPageStyleMgr = (IPageStyleMgr)DreamFactory.createObjectById("IPageStyleMgr");
        m_oStyleCenterMgr = (IStyleCenterMgr)DreamFactory.createObjectById("IStyleCenterMgr");
        m_oStyleItemMgr = (IStyleItemMgr)DreamFactory.createObjectById("IStyleItemMgr");
    }

    /**
     * Fetched anew on each call rather than cached in a field, so the provider keeps no per-user
     * state between calls.
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }
    
    /**
     * Deletes the styles whose ids the context carries, one at a time in list order.
     */
    public void delete(MethodContext context) throws Throwable 
    {
        User oLoginUser = getLoginUser();
        // The lookup receives the login user together with the ids.
        PageStyles oStyles = PageStyles.findByIds(oLoginUser,context.getObjectIds());
        PageStyle oOnePageStyle = null;
        for (int i=0; i<oStyles.size(); i++) 
        {
            oOnePageStyle = (PageStyle)oStyles.getAt(i);
            // A null entry in the found list is skipped rather than failing the whole delete.
            if (oOnePageStyle == null) continue;
            

            // Right 13 is checked per style, and the method throws on the first style that fails;
            // delete calls already made for earlier styles are not undone here. For example, with
            // ids [3, 5, 8] where only 5 lacks the right, 3 is deleted and the throw comes before
            // 8.
            if (!SpecialAuthServer.hasRight(oLoginUser, oOnePageStyle, 13))
            {
                throw new WCMException("您没有权限删除风格【" + oOnePageStyle.getStyleDesc() + "】！");
            } 
            m_oPageStyleMgr.delete(oLoginUser, oOnePageStyle);
        }
    }
    
    /**
     * Runs the caller's filter through the manager and returns only the styles the user holds
     * right 4 on.
     */
    public Object query(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        WCMFilter oFilter = new WCMFilter(context.getQueryFilter());
        PageStyles oNewStyles = m_oPageStyleMgr.query(oFilter);
        PageStyle oOnePageStyle = null;
        // Walking from the last index down means removeAt shifts only entries already checked:
        // with A, B, C, removing B at index 1 moves only C, which index 2 has already visited.
        for (int i=oNewStyles.size()-1; i>=0; i--)
        {
            oOnePageStyle = (PageStyle)oNewStyles.getAt(i);
            if (oOnePageStyle == null) continue;
            if (!SpecialAuthServer.hasRight(oLoginUser, oOnePageStyle, 4))
            {
                oNewStyles.removeAt(i, false);
            }
        }
        return oNewStyles;
    }

    /**
     * Creates a style when the context id is not positive and updates the stored one otherwise,
     * returning the saved style's id.
     */
    public int save(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        PageStyle oPageStyle = null;
        // A positive id must match a stored style or the method throws before any right check.
        if (nPageStyleId > 0)
        {
            oPageStyle = PageStyle.findById(nPageStyleId); 
            if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        }
        else
        {
            oPageStyle = new PageStyle();
        }
        
        // Right 12 guards an update and right 11 a creation; for creation the check runs on the
        // new, still-unsaved instance.
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, nPageStyleId > 0 ? 12 : 11))
        {
            throw new WCMException("您没有权限" + (nPageStyleId > 0 ? ("修改风格【" + oPageStyle.getStyleDesc() + "】！"):"新建风格！")); 
        }
        
        // The attribute-name list handed to the property helper; an update adds StyleName to it
        // alongside ObjectId.
        String[] attrNames = new String[] { "ObjectId" };
        if (nPageStyleId > 0)
        {
            attrNames = new String[] { "ObjectId", "StyleName" };
        }
        // Copies request values onto the style; the helper's return value replaces oPageStyle, so
        // the save and later steps use whatever object it returns.
        oPageStyle = (PageStyle)WCMAJAXServiceHelper.setWCMObjectProperties(
            oLoginUser, context, oPageStyle, attrNames);
        m_oPageStyleMgr.save(getLoginUser(), oPageStyle);

        //新建风格时，还需要创建风格的预览目录和文件
        if (nPageStyleId == 0)
        {
            // These steps run after the manager has saved the style, so each receives the saved
            // object; they run only when the context id is exactly 0. An exception from any of
            // them propagates after the style itself has already been saved.
            m_oStyleCenterMgr.createImgesDir(oPageStyle);
           
            //拷贝系统风格预览目录到新建风格的目录下
            m_oStyleCenterMgr.copySystemStyle(oLoginUser, oPageStyle);

            //预置默认风格元素
            StyleItem oOneStyleItem = new StyleItem();
            // Each style created here starts with one item that sets template_box_width to 950px,
            // saved under the new style through the item manager.
            oOneStyleItem.setClassName("template_box_width");
            oOneStyleItem.setClassValue("950px");
            m_oStyleItemMgr.save(oLoginUser, oPageStyle, oOneStyleItem);

            //创建风格预览文件
            m_oStyleCenterMgr.createStyleFile(getLoginUser(), oPageStyle);
        }
        //返回风格ID
        return oPageStyle.getId();
    }

    /**
     * Brings the style's items in line with the StyleItemXML value, requiring right 12, and then
     * regenerates the preview file.
     */
    public int saveBaseStyle(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 12))
        {
            throw new WCMException("您没有权限修改风格【" + oPageStyle.getStyleDesc() + "】！");
        }
        
        // 将XML的属性直接转换成对象
        XMLToCMSObj oXMLToCMSObj = new XMLToCMSObj(oLoginUser, new StyleItem());
        oXMLToCMSObj.parse(context.getValue("StyleItemXML"));
        // The parsed object ids go to the manager before any item is saved; this call sits outside
        // the try, so the finally below does not cover a failure here.
        m_oStyleItemMgr.deleteUnuseStyleItems(oPageStyle, oXMLToCMSObj.getObjectIds());
        // Starts true and is cleared only after every item is saved; if any save throws, the
        // finally calls cancelUpdate on the parser, and the exception still reaches the caller.
        boolean bCancelUpdate = true;
        try {
            StyleItem oOneItem = null;
            for (int i = 0, nCnt = oXMLToCMSObj.getCMSObjs().length; i < nCnt; i++) 
            {
                oOneItem = (StyleItem)oXMLToCMSObj.getCMSObjs()[i]; 
                if (oOneItem == null) continue;
                m_oStyleItemMgr.save(oLoginUser, oPageStyle, oOneItem);
            }
            bCancelUpdate = false;
        }
        finally
        {
            if (bCancelUpdate)
            {
                oXMLToCMSObj.cancelUpdate(); 
            }
        }
        
        //创建风格预览文件
        try
        {
            // A WCMException here is logged and not rethrown, so the saved items stay and the id
            // is still returned; other exception types propagate.
            m_oStyleCenterMgr.createStyleFile(getLoginUser(), oPageStyle);
        }
        catch (WCMException e)
        {
            mLogger.error("自动生成样式文件出错：" + e);
        }
        //返回风格ID
        return oPageStyle.getId();
    }
    
    /**
     * Stores the CustomStyle value on the style after right 12, then rebuilds the preview file
     * with the same log-only error handling as saveBaseStyle.
     */
    public int saveCustomStyle(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        String sCustomStyle = context.getValue("CustomStyle");
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 12))
        {
            throw new WCMException("您没有权限修改风格【" + oPageStyle.getStyleDesc() + "】！"); 
        }
        
        oPageStyle.setCustomStyle(sCustomStyle);
        m_oPageStyleMgr.save(getLoginUser(), oPageStyle);
         //创建风格预览文件
        try
        {
            m_oStyleCenterMgr.createStyleFile(getLoginUser(), oPageStyle);
        }
        catch (WCMException e)
        {
            mLogger.error("自动生成样式文件出错：" + e);
        }
        //返回风格ID
        return oPageStyle.getId();
    }
    
    /**
     * Saves StyleThumb on the style and then passes the same value to the style-center manager;
     * unlike the other edits, it does not rebuild the preview file.
     */
    public int saveStyleThumb(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        String sStyleThumb = context.getValue("StyleThumb");
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 12))
        {
            throw new WCMException("您没有权限修改风格【" + oPageStyle.getStyleDesc() + "】！"); 
        }
        
        oPageStyle.setStyleThumb(sStyleThumb);
        m_oPageStyleMgr.save(getLoginUser(), oPageStyle);
        m_oStyleCenterMgr.saveStyleThumb(sStyleThumb);
        //返回风格ID
        return oPageStyle.getId();
    }
    
    
    /**
     * Returns the lookup result directly, null for an unknown id included, with no right check and
     * without the login user that findByIds passes.
     */
    public Object findById(MethodContext context) throws Throwable
    {
        return PageStyle.findById(context.getObjectId());
    }
    
    public Object findByIds(MethodContext context) throws Throwable
    {
        return PageStyles.findByIds(getLoginUser(), context.getObjectIds());
    }
    
    
    /**
     * Requires right 4 and returns the string the manager's export produces.
     */
    public String exportCssFile(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 4))
            throw new WCMException("您没有权限导出风格【" + oPageStyle.getStyleDesc() + "】！"); 
        String sCssFileTarget = m_oStyleCenterMgr.export(oPageStyle);
        return sCssFileTarget;
    }
    
    /**
     * 导出多 风格的Zip 文件
     */
    public String exportPageStyleZip(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        PageStyles oStyles = PageStyles.findByIds(oLoginUser, context.getObjectIds());
        PageStyle oOnePageStyle = null;
        // Styles lacking right 4 are dropped before export, walking backwards for stable indices;
        // if every style is dropped, the exporter receives an empty list.
        for (int i=oStyles.size()-1; i>=0; i--)
        {
            oOnePageStyle = (PageStyle)oStyles.getAt(i);
            if (oOnePageStyle == null) continue;
            if (!SpecialAuthServer.hasRight(oLoginUser, oOnePageStyle, 4))
            {
                oStyles.removeAt(i, false); 
            }
        }
        // A new exporter is obtained from the factory on each call rather than kept as a field.
        String sPageStyleZipFile = ((PageStyleExporter)DreamFactory.createObjectById(
            "PageStyleExporter")).export(oStyles,false);
        return sPageStyleZipFile;
    }

    /**
     * 导入页面风格的Zip文件
     */
    public String importPageStyleZip(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        String sPageStyleZipFile = context.getValue("PageStyleZipFile");
        // ImportMode and SubStyleImportMode default to 1 when absent, and both go unchanged to the
        // importer.
        int nImportMode = context.getValue("ImportMode", 1);
        int nSubStyleImportMode = context.getValue("SubStyleImportMode", 1);
        if (sPageStyleZipFile == null)
        {
            throw new WCMException("要导入的文件为null!");   
        }

        // No specific style exists yet, so right 11 is checked against a fresh, unsaved instance;
        // a failure carries error code 1002.
        if(!SpecialAuthServer.hasRight(oLoginUser,PageStyle.createNewInstance(), 11)) {
    		throw new WCMException(1002, "您没有新建风格的权限，不能导入风格");
    	}

        PageStyleImporter importer = (PageStyleImporter)DreamFactory.createObjectById("PageStyleImporter");
        Reports oReports = importer.importFromFile(sPageStyleZipFile, nImportMode, nSubStyleImportMode);
        
        if(oReports==null) {
        	return null;
        }

		// A null report, a null message list or an empty one all make the method return null.
		ArrayList<String> errorList = oReports.getExtraData();
		if(errorList==null || errorList.size()==0) {
			return null;
		}

		// Joins the non-empty messages with commas, so ["a", null, "", "b"] gives "a,b"; isFirst
		// stays true when every entry was null or empty, and that case also returns null.
		StringBuffer sb = new StringBuffer();
		String next = null;
		boolean isFirst = true;
		for(int i=0; i<errorList.size(); i++){
			next = errorList.get(i);
			if(next == null || "".equals(next))
				continue;
			if(isFirst==false){
				sb.append(",");
			}
			sb.append(next);
			isFirst = false;
		}
		
		if(isFirst==true){//没有错误信息
			return null;
		}
		return sb.toString();
    }
    
    /**
     * 根据风格名称的唯一性，判断普通风格是否已经存在
     */
    public String checkExistPageStyle(MethodContext context) throws Throwable
    {
        // No right check is made here; the file value goes straight to the importer, and the name
        // it returns is passed back unchanged.
        String sPageStyleZipFile = context.getValue("PageStyleZipFile");
        if (sPageStyleZipFile == null)
        {
            throw new WCMException("要导入的文件为null!");   
        }
        PageStyleImporter importer = (PageStyleImporter)DreamFactory.createObjectById("PageStyleImporter");
        String sStyleName = importer.checkPageStyleNameExists(sPageStyleZipFile);
        return sStyleName;
    }
    
    public void importCssFile(MethodContext context) throws Throwable
    {
        // Loads the style, requires right 12, and hands the uploaded CSS file value to the
        // style-center manager.
        int nPageStyleId = context.getObjectId();
        String sCssFile = context.getValue("UploadCssFile");
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(getLoginUser(), oPageStyle, 12))
        {
            throw new WCMException("您没有权限修改风格【" + oPageStyle.getStyleDesc() + "】！");
        }
        m_oStyleCenterMgr.importCssFile(oPageStyle, sCssFile);
    }
    
    //创建风格预览CSS文件
    public String makeCssFile(MethodContext context) throws Throwable
    {
        // Requires right 14 and returns the string createStyleFile produces, which the save
        // methods discard.
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 14))
            throw new WCMException("您没有权限预览风格【" + oPageStyle.getStyleDesc() + "】！"); 
        return m_oStyleCenterMgr.createStyleFile(getLoginUser(), oPageStyle);
    }
    
    //复制一个风格
    public int copy(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        // SourcePageStyleId defaults to -1 when absent; that value goes to findById, and the
        // method throws whenever no style matches.
        int nSourcePageStyleId = context.getValue("SourcePageStyleId", -1);
        String sStyleName = context.getValue("StyleName");
        String sStyleDesc = context.getValue("StyleDesc");
        PageStyle oSourcePageStyle = PageStyle.findById(nSourcePageStyleId); 
        if (oSourcePageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nSourcePageStyleId + "]"); 
        
        // Only the thumbnail is taken from the source here; a blank thumbnail is not set on the
        // new style.
        String sStyleThumb =  oSourcePageStyle.getStyleThumb();
        //创建一个新的风格
        PageStyle oPageStyle = new PageStyle();
        oPageStyle.setStyleName(sStyleName);
        oPageStyle.setStyleDesc(sStyleDesc);
        if (!CMyString.isEmpty(sStyleThumb))
        {
            oPageStyle.setStyleThumb(sStyleThumb);
        }
        // Right 11 is checked on the new, unsaved style, which already carries the requested name
        // and description.
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 11))
        {
            throw new WCMException("您没有权限类似创建风格【" + oPageStyle.getStyleDesc() + "】！"); 
        }
        
        // The manager returns the stored copy, whose id is the result; the login user is fetched
        // again rather than reusing oLoginUser.
        oPageStyle = m_oPageStyleMgr.copy(getLoginUser(), oSourcePageStyle, oPageStyle);
        
        return oPageStyle.getId();
    }
    
    /**
     * Returns true when another style already uses the given StyleName; an empty or null name
     * throws.
     */
    public boolean checkStyleName(MethodContext context) throws WCMException
    {
        String sStyleName = context.getValue("StyleName");
        if (CMyString.isEmpty(sStyleName))
            throw new WCMException("必须传入参数风格名称【StyleName】！"); 
        
        int nPageStyleId = context.getObjectId();
        WCMFilter oFilter = new WCMFilter("XWCMPAGESTYLE", "","", "PageStyleId");
        StringBuffer sWhere = new StringBuffer();
        sWhere.append("StyleName=?");
        // For an existing style its own record is excluded, so keeping its current name is no
        // clash: id 7 gives "StyleName=? and PageStyleId not in (7)". The name is bound as a
        // search value, while the int id is concatenated into the text.
        if (nPageStyleId > 0)
        {
            sWhere.append(" and PageStyleId not in (" + nPageStyleId + ")"); 
        }
        oFilter.addSearchValues(sStyleName);
        oFilter.setWhere(sWhere.toString());
        // Any positive count means the name is already taken.
        int nCount = DBManager.getDBManager().sqlExecuteIntQuery(oFilter);
        return nCount > 0;
    }
    
    public boolean checkStyleDesc(MethodContext context) throws WCMException
    {
        String sStyleDesc = context.getValue("StyleDesc");
        if (CMyString.isEmpty(sStyleDesc))
            throw new WCMException("必须传入参数风格名称【StyleDesc】！"); 
        
        int nPageStyleId = context.getObjectId();
        WCMFilter oFilter = new WCMFilter("XWCMPAGESTYLE", "","", "PageStyleId");
        StringBuffer sWhere = new StringBuffer();
        sWhere.append("StyleDesc=?");
        if (nPageStyleId > 0)
        {
            sWhere.append(" and PageStyleId not in (" + nPageStyleId + ")"); 
        }
        oFilter.addSearchValues(sStyleDesc);
        oFilter.setWhere(sWhere.toString());
        int nCount = DBManager.getDBManager().sqlExecuteIntQuery(oFilter);
        return nCount > 0;
    }
    
 
    public String findStyleImageDir(MethodContext context) throws WCMException
    {
        int nPageStyleId = context.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        // A non-positive id lets a null style reach the manager; only a positive id with no stored
        // style throws.
        if (nPageStyleId > 0 && oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        String sImageDir = m_oStyleCenterMgr.findStyleImageDir(oPageStyle);
        return sImageDir;
    }

    /**
     * Requires right 14 and returns the base style content the page-style manager builds for the
     * stored style.
     */
    public String makePreviewCssContent(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 14))
            throw new WCMException("您没有权限预览风格【" + oPageStyle.getStyleDesc() + "】！"); 
        
        return m_oPageStyleMgr.makeBaseStyleContent(oPageStyle);
    }

    /**
     * Builds an in-memory item list from the posted XML and asks the manager to render a preview;
     * no item goes through the item manager's save.
     */
    public String previewStyle(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 14))
            throw new WCMException("您没有权限预览风格【" + oPageStyle.getStyleDesc() + "】！"); 

        // 将XML属性转换为对象
        XMLToCMSObj oXMLToCMSObj = new XMLToCMSObj(oLoginUser, new StyleItem());
        oXMLToCMSObj.parse(context.getValue("StyleItemXML"));
        StyleItems oItems = StyleItems.createNewInstance(oLoginUser);
        for (int i = 0, nCnt = oXMLToCMSObj.getCMSObjs().length; i < nCnt; i++) 
        {
            StyleItem oOneItem = (StyleItem) oXMLToCMSObj.getCMSObjs()[i];
            if (oOneItem == null) continue;
            // Parsed items carry no stored ids, so each gets its array position plus one: the
            // third slot gets id 3, and skipped null slots leave gaps. AddMode false and the owner
            // id and type tie each item to this style for the preview.
            oOneItem.setId(i + 1);//必须设置一个ID，虚拟的ID
            oOneItem.setAddMode(false);
            oOneItem.setStyleObjId(nPageStyleId);
            oOneItem.setStyleObjType(PageStyle.OBJ_TYPE);
            oItems.addElement(oOneItem);
        }
        return m_oPageStyleMgr.previewStyle(oPageStyle, oItems);
    }
    
    
    /**
     * Works like query but uses a fixed PageStyleId!=0 condition instead of the caller's filter,
     * then applies the same right-4 filtering.
     */
    public PageStyles queryPageStyles(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();
        WCMFilter oFilter = new WCMFilter("", "PageStyleId!=0", "", "");
        PageStyles oNewStyles = m_oPageStyleMgr.query(oFilter);
        PageStyle oOnePageStyle = null;
        for (int i=oNewStyles.size()-1; i>=0; i--)
        {
            oOnePageStyle = (PageStyle)oNewStyles.getAt(i);
            if (oOnePageStyle == null) continue;
            if (!SpecialAuthServer.hasRight(oLoginUser, oOnePageStyle, 4))
            {
                oNewStyles.removeAt(i, false);
            }
        }
        return oNewStyles;
    }
    /**
     * 保存页面其他风格
     * @param context 
     * @return 风格对应的id
     * @throws Throwable
     */
    public int savePageOtherStyle(MethodContext context) throws Throwable 
    {
        // Follows the same order as saveBaseStyle, using the page-other-style variants of the
        // delete and save calls. The unused-item deletion again sits outside the try, and
        // preview-file errors are only logged.
        User oLoginUser = getLoginUser();
        int nPageStyleId = context.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId); 
        if (oPageStyle == null) throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]"); 
        
        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 12))
        {
            throw new WCMException("您没有权限修改风格【" + oPageStyle.getStyleDesc() + "】！");
        }
        
        // 将XML的属性直接转换成对象
        XMLToCMSObj oXMLToCMSObj = new XMLToCMSObj(oLoginUser, new StyleItem());
        oXMLToCMSObj.parse(context.getValue("StyleItemXML"));
        m_oStyleItemMgr.deleteUnusePageOtherStyleItems(oPageStyle, oXMLToCMSObj.getObjectIds());
        boolean bCancelUpdate = true;
        try {
            StyleItem oOneItem = null;
            for (int i = 0, nCnt = oXMLToCMSObj.getCMSObjs().length; i < nCnt; i++) 
            {
                oOneItem = (StyleItem)oXMLToCMSObj.getCMSObjs()[i]; 
                if (oOneItem == null) continue;
                m_oStyleItemMgr.savePageOtherStyleItem(oLoginUser, oPageStyle, oOneItem);
            }
            bCancelUpdate = false;
        }
        finally
        {
            if (bCancelUpdate)
            {
                oXMLToCMSObj.cancelUpdate(); 
            }
        }
        
        //创建风格预览文件
        try
        {
            m_oStyleCenterMgr.createStyleFile(getLoginUser(), oPageStyle);
        }
        catch (WCMException e)
        {
            mLogger.error("自动生成样式文件出错：" + e);
        }
        //返回风格ID
        return oPageStyle.getId();
    }
    
    /**
     * 获取指定样式目录下图片列表
     * 
     * @throws Throwable
     */
    public ArrayList queryUploadImageFileList(MethodContext oContext) throws Throwable 
    {
        // Requires right 14 and lists the plain files directly inside the style's image directory;
        // subdirectories are neither returned nor searched.
        User oLoginUser = getLoginUser();
        int nPageStyleId = oContext.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId);
        if (oPageStyle == null) 
        {
            throw new WCMException("页面风格[PageStyleId=" + nPageStyleId + "]不存在！");
        }

        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 14))
        {
            throw new WCMException("您没有权限查看属于风格【" + oPageStyle.getStyleDesc() + "】的图片！");
        }

        // 允许的文件扩展名列表
        String sFilterExts = oContext.getValue("FilterExts");
        ArrayList<File> alInfos = new ArrayList<File>();
        IStyleCenterMgr oMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
        String sStyleDir = oMgr.findStyleImageDir(oPageStyle);

        // A null directory path gives an empty list.
        if (sStyleDir == null) 
        {
            return alInfos;
        }

        File oStyleDir = new File(sStyleDir);
        if (oStyleDir == null) 
        {
            return alInfos;
        }

        // listFiles returns null when the path cannot be listed, and the list is then returned
        // empty.
        File[] files = oStyleDir.listFiles();
        if (files != null) 
        {
            for (int i = 0; i < files.length; i++) 
            {
                File file = files[i];
                if (file == null || file.isDirectory()) 
                {
                    continue;
                }

                // Without FilterExts every file is kept; with it, ignoreFile decides.
                if (sFilterExts != null && ignoreFile(file, sFilterExts)) 
                {
                    continue;
                }
                alInfos.add(file);
            }
        }

        return alInfos;
    }
    
    /**
     * Returns true when the file should be left out: a null argument, no dot, a trailing dot, or
     * an extension absent from the comma list. Wrapping the list in commas makes matches
     * whole-token: with "png,gif", "a.png" finds ",png," inside ",png,gif," and is kept, while
     * "a.pn" is left out.
     */
    private boolean ignoreFile(File f, String sFilterExts) 
    {
        if(f==null || sFilterExts==null)return true;
        String sFilterExtList = "," + sFilterExts + ",";
        String name = f.getName();
        int nPos = name.indexOf(".");
        if(nPos < 0 || name.endsWith("."))return true;
        // The extension starts after the first dot, so "logo.min.png" yields "min.png", and the
        // match is case-sensitive, so "A.PNG" does not match "png".
        String sExt = name.substring(nPos + 1);
        if(sFilterExtList.indexOf("," + sExt + ",") < 0) return true;
        return false;
    }
    
    public void deleteUploadImages(MethodContext oContext) throws Throwable 
    {
        // Requires right 13, then deletes the files in the style's image directory whose names
        // appear in the comma-separated DeleteImgNames value; a null path or a missing directory
        // throws.
        User oLoginUser = getLoginUser();
        int nPageStyleId = oContext.getObjectId();
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId);
        if (oPageStyle == null) 
        {
            throw new WCMException("页面风格[PageStyleId=" + nPageStyleId + "]不存在！");
        }

        if (!SpecialAuthServer.hasRight(oLoginUser, oPageStyle, 13))
            throw new WCMException("您没有权限删除属于风格【" + oPageStyle.getStyleDesc() + "】的图片！");
        
        String sDeleteImgNames = oContext.getValue("DeleteImgNames");
        
        IStyleCenterMgr oMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
        String sStyleDir = oMgr.findStyleImageDir(oPageStyle);
        if (sStyleDir == null) 
        {
            throw new WCMException("获取页面风格[Id=" + nPageStyleId + "]的上传文件路径为null！");
        }

        File oStyleDir = new File(sStyleDir);
        if (oStyleDir == null || !oStyleDir.exists()) 
        {
            throw new WCMException("页面风格[Id=" + nPageStyleId + "]所对应的上传文件路径[" + sStyleDir + "]不存在！");
        }

        File[] files = oStyleDir.listFiles();
        File file = null;
        // Commas on both ends make each name match only whole: with "a.png,b.gif", file "a.png"
        // finds ",a.png," while "xa.png" finds nothing.
        sDeleteImgNames = "," + sDeleteImgNames + ",";
        for (int i = 0; i < files.length; i++) 
        {
            file = files[i];
            if (file == null || file.isDirectory()) 
            {
                continue;
            }
            
            if (sDeleteImgNames.indexOf("," + file.getName() + ",") >= 0)
            {
                // The boolean from File.delete is not checked, so a file that cannot be removed is
                // passed over without an error.
                file.delete();
            }
        }
    }          
}
