/*
 * Manages special-topic records. Each record is backed by a channel under one shared site, named
 * by SPEICAL_SITENAME, which is created the first time it is needed. Saving a new record goes
 * through setHost. It finds or creates that site, adds a uniquely named top-level channel and
 * stores the channel's id and host type on the record. It can also build templates from the three
 * masters listed in MasterIds, and it grants rights to the role named by SPEICAL_ROLENAME.
 * createFrom clones a record by saving a new one and then copying the original channel's
 * templates, documents and sub-channels into the new channel, sharing one map of old to new
 * template ids across the recursive copy. delete and restore act on the host channel through
 * ChannelMgr before changing the record's status, while setStyle and getStyle work on the
 * TRS_PAGESTYLE tag in the host channel's default outline template.
 */
package com.calbedor.components.special;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.template.ITemplateEmployCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateExporter;
import com.calbedor.components.common.publish.domain.template.TemplateImporter;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.common.publish.widget.IWidgetServer;
import com.calbedor.components.common.publish.widget.Master;
import com.calbedor.components.common.publish.widget.PageStyle;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.DocumentImporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.DocumentFieldConfig;
import com.calbedor.components.wcm.content.persistent.DocumentXmlConverter;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.IdFilterSqlUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.wcag2.HTMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SpecialMgr implements ISpecialMgr {

	/**
	 * Used both to find the shared site, by matching SiteName=? in setHost, and to name that site
	 * when createSite builds it.
	 */
	public static final String SPEICAL_SITENAME = "专题库";
	/**
	 * Looked up by setSpecialRight; if no role carries this name, no rights at all are granted on
	 * new sites or channels.
	 */
	public static final String SPEICAL_ROLENAME = "专题维护人员";
	/**
	 * Data path written into the shared site's publish config by createSite.
	 */
	public static final String SPEICAL_SITEDATAPATH = "special";
	/**
	 * log4j日志记录方式
	 */
	private static Logger logger=Logger.getLogger(SpecialServiceProvider.class);

	

	public SpecialMgr() {
	}

	/**
	 * Soft delete: passes false, so the host channel is not dropped and the record is kept with
	 * status -1 instead of being removed.
	 */
	public void delete(User _currUser, Special _special) throws WCMException {
		this.delete(_currUser,_special,false);
	}

	/**
	 * The public save always asks for default templates; only createFrom calls the private
	 * overload with false, because it copies templates itself afterwards.
	 */
	public Special save(User _curruser,Special _special,String _sSpecialSiteHttp) throws Throwable {
		return save(_curruser,_special,_sSpecialSiteHttp,true);
	}

	private Special save(User _curruser,Special _special,String _sSpecialSiteHttp,boolean _bCreateTemp) throws Throwable {
		if (_special == null)
			throw new WCMException(
					20,"无效的Special对象，无法保存.");
		User loginUser = ContextHelper.getLoginUser();
		// Only a new record gets a host channel, so edits to an existing record never move or
		// recreate its channel.
		if (_special.isAddMode()) {//新增对象
			setHost(_curruser,_special,_sSpecialSiteHttp,_bCreateTemp);//_bCreateTemp, 是否生成默认模版
			//保存图片
			String sPicFileName = _special.getViewThumb();
			// An empty thumbnail is stored as an empty string; otherwise the returned name,
			// possibly a new copy in the W0 space, replaces the submitted one.
			if(CMyString.isEmpty(sPicFileName)){
				_special.setViewThumb("");
			}else{
				_special.setViewThumb(copyFileIfNeed(sPicFileName,false));
			}
		}else if(_special.isChangeProperty("VIEWTHUMB")){//原来已有ViewThumb属性，又修改了
			// Reads the pending new value rather than the stored one, so clearing the thumbnail
			// saves it as empty.
			String sNewPic = (String)_special.getNewProperty("VIEWTHUMB");
			if(CMyString.isEmpty(sNewPic)){
				_special.setViewThumb("");
			}else{
				_special.setViewThumb(copyFileIfNeed(sNewPic,false));
			}
		}

		// The record is saved as the context login user, not as _curruser. For a new record this
		// runs after setHost, so HostId and HostType are already filled in.
		_special.save(loginUser);
		return _special;
	}

	/**
	 * 复制文件或路径到W0空间
	 * @param _sFile 缩略图或路径
	 * @param _isPath true:路径；false:文件
	 * @return
	 * @throws WCMException
	 */
	private String copyFileIfNeed(String _sFile,boolean _isPath) throws WCMException{
		// Only file mode (false) is used in this class.
		FilesMan filesMan = FilesMan.getFilesMan();
		// In file mode the input is returned unchanged when it already lies in W0, so saving the
		// same record again does not copy the file again.
		if(!_isPath){
			String sFileFlag = filesMan.getFileFlag(_sFile);
			String sNewFileName = _sFile;
			if(!"W0".equals(sFileFlag)){//如果不是W0空间中的资源，需要复制到W0
				sNewFileName =  filesMan.copyWCMFile(_sFile, "W0");
			}

			return sNewFileName;
		}
		
		// Path mode copies the path into W0 and returns only the file-name part of the copy.
		return CMyFile.extractFileName(filesMan.copyFile(_sFile, "W0",true));
	}

	/**
	 * MasterIds must hold at least three comma-separated integers, in the order index, outline,
	 * detail. Fewer entries throw ArrayIndexOutOfBoundsException and a non-number throws
	 * NumberFormatException, both before anything is created. For "5,0,7", master 5 must exist,
	 * the outline master is skipped because 0 means none, and detail master 7 is looked up.
	 */
	private void setHost(User _curruser,Special _special,String _sSpecialSiteHttp,boolean _bCreateTemp) throws Throwable{
		String sChannelName = _special.getSpecialName();
		String sMasterId = _special.getMasterIds();
		String[] sMasterIds = sMasterId.split(",");
		int nIndexMasterId = Integer.parseInt(sMasterIds[0]);//首页基准母版ID
		int nOutlineMasterId = Integer.parseInt(sMasterIds[1]);//栏目母版ID
		int nDetailMasterId = Integer.parseInt(sMasterIds[2]);//文档母版ID

		//查找指定的首页基准模板是否存在
		Master oIndexMaster = Master.findById(nIndexMasterId);
		Master oOutlineMaster = null;
		Master oDetailMaster = null;
		if(oIndexMaster == null){
			throw new WCMException("首页基准母版不存在！[ObjectId="+sMasterIds[0]+"]");
		}
		// A non-zero id that finds no master leaves the variable null; setNewTemplate treats that
		// the same as 0.
		if(nOutlineMasterId != 0){
			oOutlineMaster = Master.findById(nOutlineMasterId);
		}
		if(nDetailMasterId != 0){
			oDetailMaster = Master.findById(nDetailMasterId);
		}
		User loginUser = ContextHelper.getLoginUser();

		//查询是否有名称为：专题库：的站点，如有则在该站点下建立新的栏目，没有则创建站点

		int nSiteId = 0;
		// The first site named SPEICAL_SITENAME is reused, so every record shares one site. The
		// caller's _sSpecialSiteHttp only matters when the site has to be created here.
		WCMFilter oFilter = new WCMFilter("WCMWEBSITE","SiteName=?","");
		oFilter.addSearchValues(0,SPEICAL_SITENAME);
		WebSites websites = WebSites.openWCMObjs(loginUser, oFilter);
		WebSite currWebSite = null;
		if(websites != null && websites.size()>0){
			currWebSite = (WebSite)websites.getAt(0);
		}else{

			//创建站点 "专题库"
			currWebSite = createSite(_curruser, _special, _sSpecialSiteHttp);
		}

		nSiteId = currWebSite.getId();

		//在站点下创建栏目
		Channel newChannel = Channel.createNewInstance();
		// Channel names must be unique within the site, so a clash gets a numeric suffix, while
		// the description keeps the plain record name.
		newChannel.setName(getNewChnlName(sChannelName,currWebSite));//保证name唯一
		newChannel.setDesc(sChannelName);
		
		newChannel.setSite(nSiteId);
		// Parent 0 makes this a top-level channel, which the outline-master branch in
		// setNewTemplate requires.
		newChannel.setParent(0);
		newChannel.setCanPub(true);
		newChannel.save();
		//设置栏目专题对应关系
		_special.setHostId(newChannel.getId());
		_special.setHostType(101);

		//给新创建的栏目设置模板
		if(_bCreateTemp){
			setNewTemplate(newChannel, oIndexMaster, oOutlineMaster, oDetailMaster,loginUser);
		}
		// Rights are granted even when templates are skipped; a failure there is only logged, so
		// it does not undo the channel.
		setSpecialRight(newChannel);
	}

	/**
	 * Builds the new channel's publish config from the masters. The index master yields the
	 * template stored as outline template id, and the detail master yields the detail template.
	 * Without a detail template, the site's detail template id is used instead. Any exception
	 * inside is rethrown as a WCMException carrying only the message, and the config is saved only
	 * when every step succeeds.
	 */
	private void setNewTemplate(Channel _oSrcChannel, Master _oIndexMaster,
			Master _oOutlineMaster, Master _oDetailMaster, User _curruser) throws WCMException {

		//给新栏目添加索引模板  
		IPublishElement publishElement = PublishElementFactory.lookupElement(101, _oSrcChannel.getId());
        WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder)publishElement);
        currPublishConfig.setFolderType(101, _oSrcChannel.getId());
        currPublishConfig.setDataPath(_oSrcChannel.getId()+"");
        currPublishConfig.canEdit(_curruser);
		IWidgetServer oWidgetServer = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
		
		try {
		Template indexTemplate = null;
		Template detailTemplate = null;
			// The index, outline and detail masters are passed type codes 1, 2 and 3 respectively.
			indexTemplate = oWidgetServer.createTemplateFromMaster(
				(IPublishFolder) publishElement, _oIndexMaster,
				1);
               if(indexTemplate!=null){
            	   indexTemplate.save(_curruser);
            	   currPublishConfig.setOutlineTemplateId(indexTemplate.getId()+"");
               }
			 //给新栏目添加内容模板（详细模板）
			if(_oDetailMaster != null){
				detailTemplate = oWidgetServer.createTemplateFromMaster((IPublishFolder)publishElement,_oDetailMaster,3);
				if(detailTemplate != null){
					detailTemplate.save(_curruser);
					currPublishConfig.setDetailTemplateId(detailTemplate.getId());
				}
			}
			//如果未指定新母版创建内容引用，则使用默认站点的内容引用
			if(detailTemplate == null){					
					// Covers both a missing detail master and one whose template creation returned
					// null. A site detail id of 0 leaves the detail template unset.
					int nDetailTemplateId = findSiteDetailTemplate(_oSrcChannel);
					if (nDetailTemplateId!=0) {
						currPublishConfig.setDetailTemplateId(nDetailTemplateId);
					}
					
			}
			//如果选择了母版创建内容列表，保存内容列表
			Template outlineTemplate;
			// Applies only to top-level channels; the resulting template is saved into the
			// channel's folder.
			if(_oOutlineMaster != null && _oSrcChannel.getParentId() == 0){				
				outlineTemplate = oWidgetServer.createTemplateFromMaster((IPublishFolder)publishElement, _oOutlineMaster, 2);
				if(outlineTemplate != null){
					outlineTemplate.save(_curruser);
				}
			}
			currPublishConfig.save(_curruser);	
		} catch (Exception e) {			
			throw new WCMException("设置专题栏目模板时产生错误！"+e.getMessage());			
		} 
		
	}
	
	/**
	 * Returns the detail template id configured on the channel's site, looked up with code 103 and
	 * the site id, or 0 for a null channel.
	 */
	private int findSiteDetailTemplate(Channel _oChannel) throws WCMException{
		if(_oChannel == null){
			return 0;
		}
		IPublishElement publishElement = PublishElementFactory.lookupElement(103, _oChannel.getSiteId());
		WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder)publishElement);
		int nDetailTemplateId = currPublishConfig.getDetailTemplateId();
		return nDetailTemplateId;
	}
	
	/**
	 * 创建专题库站点 "专题库".
	 * @param _special
	 * @param _sSpecialSiteHttp 
	 * @return
	 * @throws WCMException 
	 */
	private WebSite createSite(User _curruser, Special _special, String _sSpecialSiteHttp) throws WCMException{

		User loginUser = ContextHelper.getLoginUser();

			//创建站点 "专题库"
			WebSite newSite = WebSite.createNewInstance();
			newSite.setName(SPEICAL_SITENAME);
			newSite.setDesc(SPEICAL_SITENAME);
			
			newSite.setParent(0);
			newSite.save();

			// The site's publish config is built right after the site is saved, because it needs
			// the new id. It gets data path SPEICAL_SITEDATAPATH, the given root domain (null when
			// reached from createFrom), utf-8 pages and the status list "10,1,2" as passed.
			IPublishElement publishElement = PublishElementFactory.lookupElement(103, newSite.getId());
			WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder)publishElement);
			currPublishConfig.setFolderType(103,newSite.getId());  
			currPublishConfig.setDataPath(SPEICAL_SITEDATAPATH);
			currPublishConfig.setRootDomain(_sSpecialSiteHttp);
			currPublishConfig.canEdit(loginUser);
			currPublishConfig.setDefineStatus(true);
			currPublishConfig.setStatusesCanDoPub("10,1,2");
			currPublishConfig.setPageEncoding("utf-8");			
			currPublishConfig.save(loginUser);
			// Grants the maintainer role rights on the site itself, as setHost does for each new
			// channel.
			setSpecialRight(newSite);
		return newSite;
	}
	
	/**
	 * 检查栏目下是否已经存在栏目名称，如果存在则生成新的名称
	 * 
	 * @throws Throwable 
	 */
	private String getNewChnlName(String _sChnlName, BaseChannel _destSiteOrChnl) throws Throwable{
		String sChnlName = _sChnlName;
		if(!existsChnlName(sChnlName,_destSiteOrChnl)){
			return sChnlName;
		}
		// Strips every run of underscore-and-digits groups before numbering, so Expo_3 becomes
		// Expo and suffixes do not pile up on repeated clashes.
		sChnlName = sChnlName.replaceAll("(_\\d+)+", "");
		String sNewChnlName = sChnlName;

		int nPostNumber=0;
			// Numbering starts at the largest channel id in the whole table, not just this site.
			// Trace: Expo_3 clashes and is stripped to Expo; if Expo is free it is returned as is.
			// If Expo is taken and the max id is 57, Expo_57 is tried, then Expo_58, until a free
			// name is found.
			nPostNumber = DBManager.getDBManager().sqlExecuteIntQuery(
					"select max(channelid) from wcmchannel", new int[0]);

		while (existsChnlName(sNewChnlName,_destSiteOrChnl)) {
				sNewChnlName = sChnlName + "_" + nPostNumber;
				nPostNumber++;
			}

		return sNewChnlName;
	}
	/**
	 * 检查栏目名称是否已经存在
	 * @param _sChnlName
	 * @param _destSiteOrChnl
	 * @return
	 */
	private boolean existsChnlName(String _sChnlName, BaseChannel _destSiteOrChnl) {
		// Uses the site id of the given object, so names are unique per site, not per parent
		// channel.
		return (Channel.findByName(_destSiteOrChnl.getSiteId(),_sChnlName)!=null);
	}
	
	/**
	 * 将原栏目的模版复制到新栏目，过程引用了复制模版的代码
	 * @param _oSrcChannel
	 * @param _oMaster
	 * @param _curruser
	 * @throws WCMException
	 */
	private void setTemplate(Channel _oSrcChannel, Master _oMaster, User _curruser, Channel _oDestChannel, HashMap map) throws WCMException {

		// Copies each template owned by _oDestChannel, oldest first, into _oSrcChannel's folder by
		// exporting it to a zip and importing it there. Callers pass the channel being copied from
		// as _oDestChannel and the new channel as _oSrcChannel.
		WCMFilter filter = new WCMFilter("", "", "lastModifiedTime asc");
		//查询当前栏目关联的模版
		filter.setWhere("FolderId = ? and FolderType = 101");
		filter.addSearchValues(0,_oDestChannel.getId());
		Templates templates = Templates.openWCMObjs(_curruser, filter);

		//==================复制索引模板
		IPublishElement publishElement = PublishElementFactory.lookupElement(101, _oSrcChannel.getId());
		WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder)publishElement);
		currPublishConfig.setFolderType(101, _oSrcChannel.getId());  
		currPublishConfig.setDataPath(_oSrcChannel.getId()+"");
		//得到新栏目的索引模板
		Template indexTemplate = makeTemplate(currPublishConfig,1,_oDestChannel);  
		//得到新栏目的内容模板
		Template detailTemplate = makeTemplate(currPublishConfig,2,_oDestChannel);
		//==================复制索引模板结束
		TemplateExporter exporter = new TemplateExporter();
		TemplateImporter importer = new TemplateImporter();
		IPublishFolder sourceFolder = (IPublishFolder)PublishElementFactory.lookupElement(101, _oSrcChannel.getId());
		Templates tempTemplates = null;
		int j = templates.size();
		// Each import is followed by getRealId, which takes the newest template in the new folder
		// as the copy. Export, import and lookup must therefore run one template at a time in this
		// order.
		for(int i = 0; i < j; ++i)
		{
			Template temlate = (Template)templates.getAt(i);
			if(temlate != null)
			{
				tempTemplates = Templates.findByIds(_curruser, temlate.getId()+"");
				try {
	               String sPath = exporter.export(tempTemplates);
				   //正式生成模版
	               importer.importFromZip(sourceFolder, sPath, 3, 3, null);

	            int nId = getRealId(_oSrcChannel, _curruser);
				// Records old id to new id, both as strings, in the shared map that later calls
				// for sub-channels also consult.
				map.put(temlate.getId()+"", nId+"");
				// When the copied template is the one in use as index or detail template, its new
				// id goes straight into the config, and the local is cleared so the map lookup
				// below is skipped.
				if(indexTemplate != null && indexTemplate.getId() == temlate.getId()){
					indexTemplate = null;
					currPublishConfig.setOutlineTemplateId(nId+"");
				}
				if(detailTemplate != null && detailTemplate.getId() == temlate.getId()){
					detailTemplate = null;
					currPublishConfig.setDetailTemplateId(nId);
				}
				} catch (Exception e) {					
					throw new WCMException("设置专题栏目模板时产生错误！",e);					
				}				
			}
		}

		//============设置
		if(indexTemplate != null){
			String sOutLineId = (String)map.get(indexTemplate.getId()+"");
			if(sOutLineId != null && !sOutLineId.trim().equals("")){
				currPublishConfig.setOutlineTemplateId(sOutLineId);
			}
		}
		if(detailTemplate != null){
			String sDetailId = (String)map.get(detailTemplate.getId()+"");
			if(sDetailId != null && !sDetailId.trim().equals("")){
				currPublishConfig.setDetailTemplateId(Integer.parseInt(sDetailId));
			}
		}
		currPublishConfig.canEdit(_curruser);
		currPublishConfig.save(_curruser);
	}
	
    /**
     * Returns the id of the most recently modified template in the channel's folder, or 0 when the
     * folder has none. setTemplate calls it right after an import to learn the new template's id.
     */
    private int getRealId(Channel srcChannel, User _curruser) throws WCMException{
    	WCMFilter filter = new WCMFilter("", "", "lastModifiedTime desc");
		//查询当前栏目关联的模版
		filter.setWhere("FolderId = ? and FolderType = 101");
		filter.addSearchValues(0,srcChannel.getId());
		Templates templates = Templates.openWCMObjs(_curruser, filter);
		int nResult = 0;
		Template temp = null;
		try {
			int k = templates.size();
			for(int i = 0; i< k; i++)
			{
				temp = (Template)templates.getAt(i);
				if(temp != null)
				{
					nResult = temp.getId();
					break;
				}
			}
		} catch (Exception e) {
			throw new WCMException("获取栏目模板ID时产生错误！", e);
		}

	    return nResult;
    }

    /**
     * Type 2 reads destChannel's detail template; any other type reads only the first outline
     * template, so at most one index template per channel is carried over. Returns null when
     * nothing is set. sourceFolder here is the folder of the config, which setTemplate builds for
     * the new channel.
     */
    private Template makeTemplate(WCMFolderPublishConfig currPublishConfig, int templateType,Channel destChannel) throws WCMException {
        User loginUser =  ContextHelper.getLoginUser();
        IPublishFolder destFolder = (IPublishFolder)PublishElementFactory.lookupElement(101, destChannel.getId());
        IPublishElement sourceFolder = PublishElementFactory.lookupElement(101, currPublishConfig.getFolderId());
        
        Template template;
        if(templateType == 2)
        {
            template = destFolder.getDetailTemplate();
        } else
        {
            Templates temps = destFolder.getOutlineTemplates();
            if(temps != null && temps.size() > 0)
            	template = (Template)temps.getAt(0);//目录的索引模板，暂时只支持一个
            else
            	return null;
        }
        if(template == null)
            return null;
        // A template owned by another folder whose folder type is 103 is not copied. The new
        // folder is registered as its default employer and null is returned, so setTemplate leaves
        // that slot to the link.
        if(template.getFolderId() != destFolder.getId() && template.getFolderType() == 103)
        {
            TemplateEmploy employ = new TemplateEmploy();
            employ.setEmployer(sourceFolder);
            employ.setDefault(true);
            employ.setTemplate(template);
            employ.save(loginUser);
            return null;
        }
       
        return template;
    }

	
	/**
	 * Right value with only bit 15 set, built once in the static block and shared by every
	 * setCommonRight call.
	 */
	private static final RightValue COMMON_RIGHT_VALUE;
    static
    {
        COMMON_RIGHT_VALUE = new RightValue();
        COMMON_RIGHT_VALUE.setBit(15, true);
    }

    /**
     * 给角色(Id为2)设置新建栏目的通用权限
     * @param _obj 需要设置权限的对象
     * @throws WCMException 
     */
    private void setCommonRight(CMSObj _obj) throws WCMException {
        Right right1 = null;
        // Looks up the right held by operator type 203 with id 2 on the object and reuses it if
        // present, so repeated calls overwrite the value rather than adding rows. The role found
        // by id 2 is used only when a new right has to be created.
        Role tempRole = Role.findById(2);
            right1 = Right.findBy(_obj.getWCMType(), _obj.getId(), 
                                  203, 2);

            if(right1 == null)
            {
                right1 = Right.createNewInstance();
                right1.setObject(_obj);
                right1.setOperator(tempRole);
            }
            
            right1.setValue(COMMON_RIGHT_VALUE.getValue());
            right1.save(ContextHelper.getLoginUser());       
    }
    
    /**
     * 保存专题对应的新建栏目的权限!!
     * @param _obj 需要设置权限的对象
     * @throws WCMException 
     */
	private void setSpecialRight(CMSObj _obj) throws WCMException {
		User loginUer = ContextHelper.getLoginUser();
		Right right = null;
		try {
	    	WCMFilter filter = new WCMFilter();
	    	filter.setWhere("RoleName = ?");
	    	filter.addSearchValues(0,SPEICAL_ROLENAME);
	    	Roles roles = Roles.openWCMObjs(loginUer, filter);
	    	// Without a role named SPEICAL_ROLENAME the method returns early, skipping the common
	    	// right as well.
	    	if(roles.size()<=0)
	    		return;
	    	Role role = (Role)roles.getAt(0);
	        right = Right.findBy(_obj.getWCMType(), _obj.getId(), 
                    role.getWCMType(), role.getId());

	        if(right == null){
	        	right = Right.createNewInstance();
	        	right.setObject(_obj);
	        	right.setOperator(role);
	        }
	        // Gives the role the administrator right value, replacing any earlier value on an
	        // existing right.
	        right.setValue(RightValue.getAdministratorRightValue());
	        right.save(loginUer);
	        
	        //保存特定的新建栏目专用权限
	    	setCommonRight(_obj);
		} catch (Exception ex) {
			// Errors are only logged, so a failure to grant rights never stops the site, channel
			// or record from being saved.
			logger.error("设置专题栏目与特定角色关联权限时出错:" + ex.getMessage());
		}
	}

	public Specials query(User _curruser, WCMFilter _filter) throws WCMException {
		 return Specials.openWCMObjs(_curruser, _filter);
	}

	/**
	 * Matches the exact name, not a similar one, and excludes the record with _nObjectId;
	 * createFrom passes 0 to check against every record. An empty name returns false without a
	 * query.
	 */
	public boolean existsSimilarName(int _nObjectId, String _specialName) throws Exception {
		if(CMyString.isEmpty(_specialName)){
			return false;
		}
		User loginUser = ContextHelper.getLoginUser();
		
		String sWhere = "SPECIALNAME = ? and SPECIALID != ?";
		
		WCMFilter oFilter = new WCMFilter("XWCMSPECIAL",sWhere,"");
		oFilter.addSearchValues(0,_specialName);
		oFilter.addSearchValues(1,_nObjectId);
		Specials resultSpecials = Specials.openWCMObjs(loginUser,oFilter);
		return (resultSpecials.size()>0);
	}

	/**
	 * 获取专题关联栏目的默认索引模板
	 * @param _special
	 * @return
	 * @throws WCMException
	 */
	private Template getSpecialTemplate(Special _special) throws WCMException {
		// Throws when the host channel no longer exists; otherwise returns the channel folder's
		// default outline template from the template-employ cache manager.
		int nHostId = _special.getHostId();
		Channel channel = Channel.findById(nHostId);
		if(channel == null){
			throw new WCMException("专题关联的栏目不存在！[ObjectId="+nHostId+"]");
		}

		
		//从当前专题栏目处查找默认模板！
		IPublishFolder publishFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);	
		ITemplateEmployCacheMgr templateEmploy =(ITemplateEmployCacheMgr)DreamFactory.createObjectById("ITemplateEmployCacheMgr");
		Template template;
		
		//取默认索引模板
		template = templateEmploy.getDefaultOutlineTemplate(publishFolder);
		
		
		return template;
	}

	public boolean setStyle(Special _special, PageStyle _pageStyle) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		// Returns false without saving when the tag already names a style with the same id.
		// getStyle throws when the template has no TRS_PAGESTYLE tag, so setStyle then fails
		// before saving.
		if(getStyle(_special)!=null&&getStyle(_special).getId()==_pageStyle.getId()){
			return false;
		}

		// The record is saved with the new style name before insertStyleTag rewrites the tag, so a
		// failed insert leaves the record already renamed.
		_special.setStyleName(_pageStyle.getStyleName());
		_special.save(loginUser);
		IWidgetServer oWidgetServer = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
		Template template = getSpecialTemplate(_special);
		try {
			oWidgetServer.insertStyleTag(_special, template);
			return true;
		} catch (WCMException e) {
			throw new WCMException("插入页面置标失败!",e);
		}
	}

	 public PageStyle getStyle(Special _special)  throws Exception{
			Template template = getSpecialTemplate(_special);
			String content = template.getText();
			//从模板内容中提取TRS_PAGESTYLE置标的属性
			String sStyleName = "";
			// Only the first TRS_PAGESTYLE tag is read, and an ID attribute takes precedence over
			// NAME.
			List tags = HTMLUtil.findTagOuterHTML(content,"TRS_PAGESTYLE");
			PageStyle pageStyle = null;
			if(tags.size()>0){//查找到了TRS_PAGESTYLE标签
				int[] pos = (int[]) tags.get(0);
				String temp = HTMLUtil.getEleAttrs(content, pos,"TRS_PAGESTYLE");
				int nIdIndex = temp.toUpperCase().indexOf("ID");
				int nNameIndex = temp.toUpperCase().indexOf("NAME");

				if(nIdIndex >= 0){
					temp = temp.substring(nIdIndex);
					nNameIndex = temp.toUpperCase().indexOf("NAME");
					
					if(nNameIndex >= 1){
						// Cutting at one character before NAME drops the comma that separates the
						// attributes.
						temp = temp.substring(0,nNameIndex-1);//截取ID，NAME没有逗号，因此要去掉ID后面的逗号
					}
					// Drops the four characters of ID=" and the closing quote. Trace: attributes
					// ID="12",NAME="blue" give nNameIndex 8, the cut leaves ID="12", and
					// substring(4, 6) yields 12.
					int nStyleId = (int)Integer.valueOf((temp.substring(4,temp.length()-1)));
					pageStyle = PageStyle.findById(nStyleId);
				}else{

					if(nNameIndex >= 0){
					temp = temp.substring(nNameIndex);
					}
				// Drops the six characters of NAME=" and the closing quote, so NAME="blue" gives
				// blue, which is then looked up by name.
				sStyleName = (temp.substring(6,temp.length()-1));
				pageStyle = PageStyle.findByName(sStyleName);
				}
				return pageStyle;
			}else{
				// A template without the tag is treated as an error rather than giving a null
				// style.
				throw new WCMException("未设置页面风格置标！");
			}
	    }

	//根据栏目ID查找专题数据
	public Special findSpecialByChnlId(User _oUser, int _nChnlId) throws WCMException {
		  // Returns the first record hosted by the channel, or null; the filter does not exclude
		  // records with status -1.
		  WCMFilter filter = new WCMFilter("" , "HostId=?","","");
		  filter.addSearchValues(_nChnlId);
		  Specials _oSpecials = Specials.openWCMObjs(_oUser,filter);
		  if (!_oSpecials.isEmpty()){
			  return (Special)_oSpecials.getAt(0);
		  }else{
			  return null;
		  }
	}
	//根据栏目ID查找专题数据
	public Specials findSpecialsByChnlIds(User _oUser, String _sChnlIds) throws WCMException {
		  // Builds a HOSTID condition from the id list. Unlike a query, this returns null rather
		  // than an empty collection when nothing matches, so callers must check for null.
		  String sWhere=IdFilterSqlUtil.makeAsString("HOSTID", _sChnlIds);
		 
		  WCMFilter filter = new WCMFilter("" ,sWhere,"","");
		  Specials _oSpecials = Specials.openWCMObjs(_oUser,filter);
		  if (!_oSpecials.isEmpty()){
			  return _oSpecials;
		  }else{
			  return null;
		  }
	}
	

	/**
	 * 根据已有的专题对象创建新专题，自动生成栏目及内容
	 */
	public boolean createFrom(Special _special) throws Throwable {
		User currUser = ContextHelper.getLoginUser();
		//新创建一个专题
		Special newSpecial = new Special();

		// Only these properties are copied; the name is generated below and HostId is set by save.
		String[] pLogicFields = new String[] {
			"SpecialDesc","ViewThumb","MasterId","MasterIds","StyleName"
		};
		int j = pLogicFields.length;
		for(int i = 0; i < j; ++i){
			newSpecial.setProperty(pLogicFields[i], _special.getProperty(pLogicFields[i]));
		}
		//生成不重复的专题名称
		
	    int nPostNumber=0;
			// Suffix numbering starts at the highest record id, and suffixes accumulate on
			// clashes. Trace: with max id 12, Expo_12 is tried; if taken, it becomes Expo_12_12,
			// then Expo_12_12_13.
			nPostNumber = DBManager.getDBManager().sqlExecuteIntQuery(
					"select max(specialId) from xwcmspecial", new int[0]);
		String sSpecialName = _special.getSpecialName()+ "_" + nPostNumber;
		while (existsSimilarName(0, sSpecialName)) {
				sSpecialName = sSpecialName + "_" + nPostNumber;
				nPostNumber++;
			}
		
		newSpecial.setSpecialName(sSpecialName);
		//保存并建立关联栏目，false为不生成默认模板
		save(currUser, newSpecial, null,false);
		//开始拷贝该栏目和信息
		Channel srcChannel = Channel.findById(newSpecial.getHostId());
		if(srcChannel == null){
			throw new WCMException("指定的栏目不存在！[ObjectId="+newSpecial.getHostId()+"]");
		}
		Channel destChannel = Channel.findById(_special.getHostId());
		if(destChannel == null){
			throw new WCMException("指定的栏目不存在！[ObjectId="+_special.getHostId()+"]");
		}
		

		// Maps original template ids to copied ids, both as strings, and is shared by every
		// setTemplate call in the recursive copy.
		HashMap map = new HashMap();
		setTemplate(srcChannel,null,currUser,destChannel,map);
		likeCopyChannel(srcChannel,destChannel,currUser,map);


		return true;
	}
	
    /**
     * Copies destChannel's documents into srcChannel. Then each live sub-channel of destChannel
     * (Status>=0) is exported and imported under srcChannel and gets its templates copied. Finally
     * the copy either recurses into that sub-channel's children or copies its documents.
     */
    private void likeCopyChannel(Channel srcChannel, Channel destChannel, User currUser, HashMap map) throws WCMException
    {
        DocumentImporter docImporter = (DocumentImporter)DreamFactory.createObjectById("DocumentImporter");
        
        WCMFilter oSelectFieldsFilter = new WCMFilter("", "", "", getExportFields());
        //将原栏目下的文档导出到临时的xml文件中去
        String sTempXmlFile = likeCopyDocuments(srcChannel, destChannel, oSelectFieldsFilter);
        //把文档导入新栏目中去
        docImporter.importFromFile(sTempXmlFile, srcChannel, null, false, true);
        //查询出原栏目下的子栏目
        WCMFilter filter = new WCMFilter();
		filter.setWhere("Parentid = ? and Status>=0");
		filter.addSearchValues(0,destChannel.getId());
		Channels channels = Channels.openWCMObjs(currUser, filter);
		
        if(channels.size() <= 0)
            return;
        ChannelExporter exporter = (ChannelExporter)DreamFactory.createObjectById("ChannelExporter");
        ChannelImporter importer = (ChannelImporter)DreamFactory.createObjectById("ChannelImporter");
        int j = channels.size();
        for(int i = 0; i < j; ++i)
        {
            Channel channel = (Channel)channels.getAt(i);
            if(channel != null)
                try
                {
                	//将子栏目导出到指定的xml文件中去
                    String sXmlFile = exporter.export(channel, false, true);
                    //从指定的XML文件中将栏目导入到系统中去
                    Reports reports = importer.importFromFile(sXmlFile, null, srcChannel);
                    // The first id in the import report is taken as the new sub-channel; an empty
                    // report throws inside the try and is wrapped below.
                    int nSrcId = reports.getResultIds()[0];
                    Channel temp = Channel.findById(nSrcId);
                    if(temp == null)
                		throw new WCMException("指定的栏目不存在！[ObjectId="+nSrcId+"]");

                    setTemplate(temp,null,currUser,channel,map);
                    //判断是否有子栏目，如果有则递归复制
                    int nChildNum = DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from wcmchannel where Parentid=? and Status>=0", new int[]{channel.getId()});
                    if(nChildNum>0){
                    	likeCopyChannel(temp,channel,currUser,map);
                    }else{
                    	//没子栏目才自己拷贝文档
                    	sTempXmlFile = likeCopyDocuments(temp, channel, oSelectFieldsFilter);
                    	docImporter.importFromFile(sTempXmlFile,temp,null,false,true);
                    }

                }
                catch(Exception e)
                {
                    // A failure on any sub-channel aborts the whole copy with code 1100; channels
                    // and documents already imported are kept.
                    throw new WCMException(1100, "从栏目[" + channel.getDesc() + "]类似创建到[" + srcChannel.getDesc() + "失败!", e);
                }
        }

    }

    /**
     * Writes the documents of the second argument, with appendices and only the export fields, to
     * a new temporary xml file named by FilesMan with prefix ST, and returns that name for
     * DocumentImporter.
     */
    private String likeCopyDocuments(Channel srcChannel, Channel destChannel, WCMFilter selectFieldsFilter) throws WCMException
    {
        DocumentMgr m_oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");

        Documents documents = m_oDocumentMgr.getDocuments(destChannel, selectFieldsFilter);
        
        FilesMan filesMan = FilesMan.getFilesMan();
        String sTempXmlFile = filesMan.getNextFileName("ST", "xml", null, true);

        //将documents中的document全部导出到临时生成的xml文件中去
        DocumentXmlConverter m_docconverter = new DocumentXmlConverter();
        m_docconverter.setWithAppendix(true);
        m_docconverter.toXMLFile(documents, sTempXmlFile, null,getExportFields());
        return sTempXmlFile;
    }

    /**
     * Joins with commas the field names of DocumentFieldConfig entries whose type is 1 or 4; null
     * entries and every other type are left out. Entries X (type 1), Y (type 3) and Z (type 4)
     * give X,Z.
     */
    private String getExportFields()
    {
    	List list = XMLConfigServer.getInstance().getConfigObjects(DocumentFieldConfig.class);
        StringBuffer sbSelected = new StringBuffer();
        DocumentFieldConfig currDocumentFieldConfig = null;
        for(Iterator it = list.iterator(); it.hasNext();)
        {
        	currDocumentFieldConfig=(DocumentFieldConfig)it.next();
            if(currDocumentFieldConfig == null 
            		|| currDocumentFieldConfig.getType() == 3)
                continue;
            if(currDocumentFieldConfig.getType() != 1 
            		&& currDocumentFieldConfig.getType() != 4)
            {
                if(currDocumentFieldConfig.getType() == 3 
                		&& currDocumentFieldConfig.getFields().toUpperCase().equals("DOCORDER"))
                    if(sbSelected.length() == 0)
                        sbSelected.append(currDocumentFieldConfig.getFields());
                    else
                        sbSelected.append(",").append(currDocumentFieldConfig.getFields());
            } 
            else
            if(sbSelected.length() == 0)
                sbSelected.append(currDocumentFieldConfig.getFields());
            else
                sbSelected.append(",").append(currDocumentFieldConfig.getFields());
        }

        return sbSelected.toString();
    }

	/**
	 * Checks the lock before touching anything. The host channel is deleted first through
	 * ChannelMgr with the same drop flag. The record is then removed when _bDrop is true, or
	 * otherwise marked status -1, which restore sets back to 0.
	 */
	public void delete(User _currUser, Special _special, boolean _bDrop)
			throws WCMException {
		if (_special == null)
			throw new WCMException(
					20,"无效的Special对象，无法删除.");
		if (!_special.canEdit(_currUser)) {
			throw new WCMException(1013,"对象已被[" + _special.getLockerUser()+ "锁定,用户[" + _currUser.getName()+ "]无法对锁定对象进行操作!");
		}
		Channel currChannel = Channel.findById(_special.getHostId());
		// A missing host channel stops the delete and leaves the record unchanged.
		if(currChannel == null){
			throw new WCMException("未找到Id为" + _special.getHostId()+ "的栏目!");
		}
		ChannelMgr m_oChannelMgr = (ChannelMgr)DreamFactory.createObjectById("ChannelMgr");
		m_oChannelMgr.delete(currChannel, _bDrop);

		if(_bDrop){
			_special.delete(_currUser);
		}else{
			_special.setStatus(-1);
			_special.save(_currUser);
		}


	}
	/**
	 * 恢复单个专题
	 */
	public void restore(User _currUser,Special _special) throws WCMException{
		// Mirrors delete: checks the lock, restores the host channel first, then sets status 0; a
		// missing channel throws before anything changes.
		if (_special == null)
			throw new WCMException(
					20,"无效的Special对象，无法删除.");
		if (!_special.canEdit(_currUser)) {
			throw new WCMException(1013,"对象已被[" + _special.getLockerUser()+ "锁定,用户[" + _currUser.getName()+ "]无法对锁定对象进行操作!");
		}
		//恢复对应的栏目
		Channel currChannel = Channel.findById(_special.getHostId());
		if(currChannel == null){
			throw new WCMException("未找到专题对应的Id为" + _special.getHostId()+ "的栏目!["+_special+"]不能恢复");
		}
		ChannelMgr m_oChannelMgr = (ChannelMgr)DreamFactory.createObjectById("ChannelMgr");
		m_oChannelMgr.restore(currChannel);
		//如果正常则恢复

		_special.setStatus(0);
		_special.save(_currUser);
	}

}
