/*
 * Static helpers that build WCM URLs and file paths and turn request parameters into filters. The
 * base URL comes from host.path in application.properties, falls back to the WCM_URL system
 * setting, and is given a trailing slash. The domain, file and image URL builders all append to
 * it. File mapping goes through FilesMan, with mode 0 used for local paths and mode 1 for web
 * paths. makeExtraWCMFilter checks every requested field name against the table's fields before
 * using it in SQL, and binds the search text as parameters.
 */
package com.calbedor.infra;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.common.BaseContextHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.ImgFileHelperForReadImg;
import com.calbedor.infra.util.Loader;
import com.calbedor.webframework.context.MethodContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 帮助方法
 */

public class WCMServiceHelper {

	private static Logger logger = Logger.getLogger(WCMServiceHelper.class);
	/**
	 * Context argument slot, reserved once at class load, from which getReadImgURL reads a session
	 * id.
	 */
	static public final int CONTEXT_INDEX_MLFAPP_SESSION_ID = BaseContextHelper.getNextIndex();

	public static String getDomainHost() throws WCMException{
    	String sWCMURL=getWCMURL();//http://localhost/wcm/v6/
    	int nPos = sWCMURL.lastIndexOf('/',sWCMURL.length()-2);
    	if(nPos <= 0) throw new WCMException("Who set WCM_URL config!!!");
    	return sWCMURL.substring(0,nPos); //http://localhost
	}
	
	public static String getWCMURL() throws WCMException{
		String sWCMURL = getOriginalWCMURL();
		sWCMURL = CMyString.setStrEndWith(sWCMURL,'/');
		return sWCMURL;
	}
	public static String getOriginalWCMURL() throws WCMException{
		String sWCMURL = getPropertyValue("application.properties", "host.path");
		if(sWCMURL==null||sWCMURL.trim().length()==0){
			sWCMURL = ConfigServer.getServer().getSysConfigValue("WCM_URL", "http://localhost:8080/wcm/");
		}
		return sWCMURL;
	}
	
	
    private static String getPropertyValue(String _sPropertyFile,String _sKey) throws WCMException{
    	InputStream is = null;
        try {
            Properties m_oConfigProperties = new Properties();
            is = Loader.getResource(_sPropertyFile).openStream();
            m_oConfigProperties.load(is);
            return m_oConfigProperties.getProperty(_sKey);
        } catch (IOException e) {
            throw new WCMException("读取配置文件发生异常", e);
        } finally{
        	if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
				}
        }
    }
	
    /**
     * 返回一个文件的Web访问URL。filename是相对路径。
     *
     * @param _sFileName
     * @return
     */
    public static String mapWebURLOfFile(String _sFileName) throws WCMException {
        FilesMan oFilesMan = FilesMan.getFilesMan();
        String sHttpPath = oFilesMan.mapFilePath(_sFileName, 1);
        // The leading slash is dropped because the base URL already ends with one.
        if (sHttpPath.charAt(0) == '/') sHttpPath = sHttpPath.substring(1); //去除"/"
        return getWCMURL() + sHttpPath + _sFileName;
    }

    /**
     * 返回一个文件的绝对路径。filename是相对路径。
     *
     * @param _sFileName
     * @return
     */
    public static String mapAbsolutFilePath(String _sFileName) throws WCMException {
        FilesMan oFilesMan = FilesMan.getFilesMan();
        String sLocalPath = oFilesMan.mapFilePath(_sFileName, 0);
        return sLocalPath + _sFileName;
    }

    /**
     * 返回读取图片的url
	 * @param _sImgName -- 图片的名称--相对路径
	 * @param _nWidth   -- 需要缩放的宽度
	 * 			返回的URL如果包含 jsessionid，表示当前上下文中存在会话标识并已加入访问图片的路径中。
     */
	public static String getReadImgURL(String _sImgName, int _nWidth) throws WCMException {
        //规则：如果文件已经存在，请页面直接访问这个图片文件。
        //如果尚未存在，请调用程序生成这个图片；

		FilesMan oFilesMan = FilesMan.getFilesMan();
        String sAbsolutPath = oFilesMan.mapFilePath(_sImgName, 0); //绝对地址
		String  sNewAbsoluteFileName = ImgFileHelperForReadImg.makeNewAbsolutFileName(sAbsolutPath + _sImgName,_nWidth); //注意：sAbsolutPath已经包含斜杠
		// An existing scaled file is served as a static URL. Otherwise the openapi/readimg
		// endpoint is asked to produce it; for example, width 200 and "a.jpg" give
		// ".../openapi/readimg?ScaleWidth=200&FileName=a.jpg".
		if(ImgFileHelperForReadImg.isValidFile(sNewAbsoluteFileName)){
			//磁盘已经存在这样的图片，直接返回路径即可
        	String sHttpPath = oFilesMan.mapFilePath(_sImgName, 1);
        	if (sHttpPath.charAt(0) == '/') sHttpPath = sHttpPath.substring(1); //去除"/"
			return getWCMURL() + sHttpPath + ImgFileHelperForReadImg.makeNewFileName(_sImgName,_nWidth);
		}
		else{
			//调用读取方法
			String sJsessionId="";
			Object jsessionId = ContextHelper.getArg(CONTEXT_INDEX_MLFAPP_SESSION_ID);
			// A non-empty session id from the context goes into the path as a ;JSESSIONID segment
			// before the query string.
			if(jsessionId != null && !CMyString.isEmpty(jsessionId.toString())){
				sJsessionId = ";JSESSIONID=" + jsessionId.toString();
			}
			return getWCMURL() + "openapi/readimg"+sJsessionId+"?ScaleWidth=" + _nWidth + "&FileName=" + _sImgName;
		}
	}

	public static WCMFilter makeExtraWCMFilter(MethodContext _methodContext, String _sTableName) throws Exception{
		//支持额外的筛选条件
		WCMFilter oExtraFilter = _methodContext.getExtraWCMFilter();
		String sExtSelectFields = _methodContext.getValue("ExtSelectFields");
		// Each comma-separated field, trimmed, must be a known field of the table; an unknown one
		// is logged and rejected before it can reach the select list.
		if(!CMyString.isEmpty(sExtSelectFields)){
			DBManager selectDbMgr = DBManager.getDBManager();
			String[] pExtSelectFields = CMyString.split(sExtSelectFields, ",");
			for(String sExtSelectField:pExtSelectFields){
				sExtSelectField = sExtSelectField.trim();
				if(selectDbMgr.getFieldInfo(_sTableName, sExtSelectField) == null){
					logger.error("SQL Inject by ExtSelectFields? [TableName=" +_sTableName+ "][ExtSelectFields="+sExtSelectFields+"]");
					throw new ParameterError("参数错误[Field="+sExtSelectField+"][ExtSelectFields="+sExtSelectFields+"]");
				}
			}
		}
		oExtraFilter.setExtSelect(sExtSelectFields);

		//Make search
		String sSearchValue = _methodContext.getValue("SearchValue");
		if(!CMyString.isEmpty(sSearchValue)){
			String sSearchFields = _methodContext.getValue("SearchFields");

			//文档表中的MetaDataId映射为docid
	    	if("WCMDOCUMENT".equals(_sTableName)){
	    		// Case-insensitive. MetaDataId matches only as a whole word bounded by non-letters
	    		// or the string's ends, and those neighbours are kept, so "Title,metadataid"
	    		// becomes "Title,docid".
	    		String sDocIdReg = "(?i)(^|[^a-zA-Z]+)(MetaDataId)([^a-zA-Z]+|$)";
	    		sSearchFields = sSearchFields.replaceAll(sDocIdReg, "$1docid$3");
	    	}

			String[] pSearchFields = CMyString.split(sSearchFields, ",");
			WCMFilter filter = new WCMFilter(_sTableName, null, null);
			StringBuffer sbWhere = new StringBuffer(pSearchFields.length * 15);

			//高风险点检测
			DBManager dbMgr = DBManager.getDBManager();
			for(String sSearchField:pSearchFields){
				sSearchField = sSearchField.trim();
				if(dbMgr.getFieldInfo(_sTableName, sSearchField) == null){
					logger.error("SQL Inject by SearchFields? [TableName=" +_sTableName+ "][SearchFields="+sSearchFields+"]");
					throw new ParameterError("参数错误[Field="+sSearchField+"][SearchFields="+sSearchFields+"]");
				}
				// Each field adds "Table.Field like ?  or " and one "%value%" parameter, so
				// placeholders and values keep the same order and count.
				sbWhere.append(_sTableName + "."+sSearchField);
				sbWhere.append(" like ? ");
				sbWhere.append(" or ");
				filter.addSearchValues("%" + sSearchValue + "%");
			}
			// Drops the trailing " or ". With fields Title and Author on WCMDOCUMENT, the clause
			// ends as "WCMDOCUMENT.Title like ?  or WCMDOCUMENT.Author like ? ".
			sbWhere.setLength(sbWhere.length() - 4);//最后一个or
			filter.setWhere(sbWhere.toString());
			// The search clause is merged into the extra filter; a request without SearchValue
			// adds no condition.
			oExtraFilter.mergeWith(filter);
		}

		oExtraFilter.setCurrPage(_methodContext.getPageIndex());
		oExtraFilter.setPageSize(_methodContext.getPageSize());
		return oExtraFilter;
	}
}
