/*
 * Manages special objects together with the host channel that each one is published through.
 * Saving a new special creates that channel, and on first use a shared site, along with its
 * templates and rights; delete and restore act on the channel before the special itself.
 * createFrom clones a special by saving a copy without templates, then copying the source host
 * channel's templates, child channels and documents through the export and import classes. A
 * single map from old to new template IDs is shared across that copy. Page styles are read from,
 * and written into, the host channel's default outline template.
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
import com.calbedor.wcag2.HTMLUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *@see com.calbedor.components.special.ISpecialMgr
 *
 * */
public class SpecialMgr implements ISpecialMgr {
	/**
	 * Name looked up in setHost to find the site that holds every new host channel; createSite
	 * uses it as the site name and description when no such site exists.
	 */
	public static final String SPEICAL_SITENAME = "专题库";
	/**
	 * Role name searched for in setSpecialRight; when no role has it, no rights are granted at
	 * all, including the common-role right.
	 */
	public static final String SPEICAL_ROLENAME = "专题维护人员";
	/**
	 * Data path given to the shared site's publish config, only when createSite builds that site.
	 */
	public static final String SPEICAL_SITEDATAPATH = "special";

	private static Logger logger = Logger.getLogger(SpecialServiceProvider.class);

	/**
	 * 删除指定的Special对象及其主持栏目（逻辑删除）
	 */
	public void delete(User user, Special obj) throws WCMException {
		// Passes false, so the host channel and the special are only marked deleted; use the
		// three-argument form for physical removal.
		delete(user, obj, false);
	}

	/**
	 * 保存对象
	 */
	public Special save(User loginUser, Special obj,String strSiteId) throws Throwable {
		// Passes true so that a new special's host channel gets templates built from its masters;
		// createFrom passes false and copies templates instead.
		return this.save(loginUser, obj,strSiteId , true);
	}
	
	/**
	 * 保存对象
	 */
	private Special save(User user, Special obj,String strSiteId , boolean isCreateTemplate) throws Throwable {
		if(obj == null){
			throw new WCMException(20
					, "无效的Special对象，无法保存.");
		}
		// The special is saved as the context login user; the user parameter only travels on to
		// setHost.
		User loginUser = ContextHelper.getLoginUser();
		// In add mode setHost must run before obj.save, because it sets the HostId and HostType
		// that are stored with the special.
		if (obj.isAddMode()) { //如果是添加模式
			//创建主持栏目并设置信息.
		
			this.setHost(user, obj,strSiteId,isCreateTemplate);
			
			//处理缩略图
			String viewThumb = obj.getViewThumb();
			//没有添加图片时，置空
			if(CMyString.isEmpty(viewThumb)){
				obj.setViewThumb("");
			} else {
				// With false, viewThumb is treated as a WCM file name and copied only when its
				// flag is not W0, so a thumbnail that already carries W0 is kept as it is.
				obj.setViewThumb(copyFileIfNeed(viewThumb,false));
			}
		}else { //为编辑的情况时
			// In edit mode the thumbnail is processed only when VIEWTHUMB changed, so an unchanged
			// W0 file is not copied again.
			if(obj.isChangeProperty("VIEWTHUMB")){
				String vThumb = (String)obj.getNewProperty("VIEWTHUMB");
				//没有添加图片时，置空
				if(CMyString.isEmpty(vThumb)){
					obj.setViewThumb("");
				} else {
					obj.setViewThumb(copyFileIfNeed(vThumb,false));
				}
			}
		}
		obj.save(loginUser);
		return obj;
	}

	/**
	 * 将文件复制为W0类型的文件（已是W0类型时不复制），返回新的文件名.
	 */
	private String copyFileIfNeed(String fileName, boolean isLocalFile) throws WCMException {
		// Both branches yield a W0 name: a WCM file is copied only when its flag differs, while a
		// local file is always copied and only the file-name part of the returned path is kept.
		FilesMan filesMan = FilesMan.getFilesMan();
		if (!isLocalFile) {
			String fileFlag = filesMan.getFileFlag(fileName);
			String result = fileName;
			if (!"W0".equals(fileFlag)) {
				result = filesMan.copyWCMFile(fileName, "W0");
			}
			return result;
		}
		return CMyFile.extractFileName(filesMan.copyFile(fileName, "W0", true));
	}

	/**
	 * 查询满足条件的对象集
	 */
	public Specials query(User loginUser, WCMFilter filter) throws WCMException {
		return Specials.openWCMObjs(loginUser, filter);
	}

	/**
	 * 根据filter信息判断Special对象的Specia名字是否相同.
	 * 参数Specialid 与传入的非同一对象.
	 * @return True -> 已存在类似名称的Special对象；False -> 不存在相同的.
	 */
	public boolean existsSimilarName(int targetId, String specialName)
			throws Exception {
		// An empty name never counts as a duplicate, so this check does not reject blank names.
		if(CMyString.isEmpty(specialName)){
			return false;
		}
		User loginUser = ContextHelper.getLoginUser();
		// SPECIALID != ? excludes the special being edited; createFrom passes 0, so every existing
		// special is compared.
		WCMFilter filter = new WCMFilter("XWCMSPECIAL", "SPECIALNAME = ? and SPECIALID != ?", "");
		filter.addSearchValues(0, specialName);
		filter.addSearchValues(1, targetId);
		//查询符合条件的Special对象
		Specials specials = Specials.openWCMObjs(loginUser,filter);
		return specials.size() > 0;
	}

	/**
	 * 获取专题栏目主持的模版对象信息
	 * 目前 -> 主持栏目，获取当前栏目使用的外观模板；
	 * 将来 -> 可能主持多个栏目，或分片.(目前只读取主持栏目的模版信息)
	 */
	private Template getSpecialTemplate(Special obj) throws WCMException{
		//根据Special对象的HostId获取栏目对象
		int hostId = obj.getHostId();
		// Throws when HostId matches no channel, so getStyle and setStyle fail instead of
		// returning a result for such a special.
		Channel channel = Channel.findById(hostId);
		if(channel == null){
			throw new WCMException("专题关联的栏目不存在！[ObjectId=" + hostId + "]");
		}
		//将栏目封装为发布元素.
		IPublishFolder employer = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
		//使用TemplateEmployMgr的getDefaultOutlineTemplate方法，获取栏目外观模版信息.
		ITemplateEmployCacheMgr employMgr = (ITemplateEmployCacheMgr)DreamFactory.createObjectById("ITemplateEmployCacheMgr");
		// The outline template resolved here is the one that getStyle parses and setStyle writes
		// the style tag into.
		return employMgr.getDefaultOutlineTemplate(employer);
	}


	/**
	 * 专题应用页面风格。
	 * < !-- TRS_PAGESTYLE.External(id="4", name="文化风格1") -- >
	 * (此标识应在模板中进行)
	 */
	public boolean setStyle(Special obj, PageStyle style) throws Exception {
//		1.修改Special对象的StyleName属性信息
//		2.插入页面风格
		User loginUser = ContextHelper.getLoginUser();
		// Styles are compared by ID; a return of false means nothing was saved or inserted.
		// Because getStyle throws when the template has no style tag, a style can only be applied
		// to a template that already carries one.
		PageStyle sourceStyle = getStyle(obj);
		if(sourceStyle != null && sourceStyle.getId() == style.getId()){
			return false;
		}
		// StyleName is saved before the tag is inserted and is not reverted if the insertion
		// throws.
		obj.setStyleName(style.getStyleName());
		obj.save(loginUser);
		IWidgetServer server = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
		Template template = getSpecialTemplate(obj);
		try {
			//将页面风格置标插入模板
			server.insertStyleTag(obj, template);
		} catch (WCMException e) {
			throw new WCMException("插入页面置标失败!",e);
		}

		return true;
	}
	
	/**
	 * 获取当前专题应用的页面风格信息
	 */
	@SuppressWarnings("unchecked")
	public PageStyle getStyle(Special obj) throws Exception {
		Template template = getSpecialTemplate(obj);
		String tempText = template.getText();
		PageStyle style = null;
		String szStyleName = "";
		// Only the first page-style tag in the template text is used; each int[] locates a tag and
		// is handed back to getEleAttrs.
		List<int[]> images = HTMLUtil.findTagOuterHTML(tempText,"TRS_PAGESTYLE");
		if(images.size()>0){
			int[] image = null;
			image = images.get(0);
			szStyleName = HTMLUtil.getEleAttrs(tempText, image, "TRS_PAGESTYLE");
			// 此处可能是ID 也可能为 NAME
			int idIndex = szStyleName.toUpperCase().indexOf("ID");
			int nameIndex = szStyleName.toUpperCase().indexOf("NAME");
			if (idIndex >= 0) { //存在该值
				String temp = szStyleName.substring(idIndex);
				nameIndex = temp.toUpperCase().indexOf("NAME");
				if(nameIndex >= 1){ //存在名称，去掉名称部分
					// Cuts the ID part one character before where NAME starts in the text
					// from ID on.
					temp = temp.substring(0, nameIndex - 1);
				}
				// The first four characters and the last one are dropped, which fits text shaped
				// like ID="4" and leaves 4 to parse. Other spacing or quoting makes valueOf throw
				// NumberFormatException.
				style = PageStyle.findById(Integer.valueOf(temp.substring(4,temp.length() - 1)));
			} else { //不存在ID 使用NAME
				if(nameIndex >= 0){
					szStyleName = szStyleName.substring(nameIndex); //去名称中多余
				}
				// Six leading characters and the last one are dropped, which fits NAME="..." text;
				// when NAME is absent, the whole attribute string is cut the same way.
				szStyleName = szStyleName.substring(6, szStyleName.length() - 1);
				style = PageStyle.findByName(szStyleName);
			}
			return style;
		}
		// A template with no style tag is an error, not a null result; a tag that is present
		// returns whatever findById or findByName yields.
		throw new WCMException("未设置页面风格置标！");
	}

	/**
	 * 根据专题HostId查询对应专题信息
	 * @param loginUser
	 * @param nHostId
	 * @return Special 专题信息
	 */
	public Special findSpecialByChnlId(User loginUser,int nHostId) throws WCMException{
		//创建filter对象
		WCMFilter filter = new WCMFilter("", "HostId=?", "", "");
		// Only the first special hosted by this channel is returned, or null when there is none.
		filter.addSearchValues(nHostId);
		//查询符合条件的Special对象
		Specials specials = Specials.openWCMObjs(loginUser,filter);
		if (!specials.isEmpty())
		{
			//获取Special对象
			return (Special) specials.getAt(0);
		}
		return null;
	}

	/**
	 * 根据多个专题HostId查询对应专题信息
	 * @param loginUser
	 * @param strHostIds
	 * @return Specials 多个专题信息
	 */
	public Specials findSpecialsByChnlIds(User loginUser,String strHostIds) throws WCMException{
		// IdFilterSqlUtil turns the ID list into a HOSTID condition. An empty result gives null
		// rather than an empty collection, so callers must check for null.
		String strWhere = IdFilterSqlUtil.makeAsString("HOSTID", strHostIds);
		//创建filter对象
		WCMFilter filter = new WCMFilter("", strWhere, "", "");
		//查询符合条件的Special对象
		Specials specials = Specials.openWCMObjs(loginUser,filter);
		if (!specials.isEmpty()){
			return specials;
		}
		return null;
	}


	/**
	 * 根据指定专题类似创建新专题（复制主持栏目的模板、子栏目和文档）.
	 * **/
	public boolean createFrom(Special obj) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		//1.创建新Special并复制如下属性
		//Specialdesc,viewthumb,masterId,MasterIds,StyleName
		Special newSpecial = new Special();
		// Only these five properties are copied. The name is regenerated below, and HostId is set
		// when save creates a fresh host channel.
		String[] properties={"SpecialDesc", "ViewThumb", "MasterId", "MasterIds", "StyleName"};
		int length=properties.length;
		for(int i=0;i<length;i++){
			newSpecial.setProperty(properties[i], obj.getProperty(properties[i]));
		}
		//设置不重复的名称
		int specialId = DBManager.getDBManager().sqlExecuteIntQuery("select max(specialId) from xwcmspecial",new int[]{});
		String specialName = obj.getSpecialName()+"_"+specialId;
		while(this.existsSimilarName(0, specialName)){
			specialName += "_"+specialId;
			specialId++;
		}
		newSpecial.setSpecialName(specialName);
		//2.保存专题
		this.save(loginUser, newSpecial,null,false); //栏目将关联创建
		//3.为Special创建主持栏目的栏目结构
		//3.1 查询新栏目信息
		Channel newChannel = Channel.findById(newSpecial.getHostId());
		// newSpecial was saved with isCreateTemplate false, so its host channel starts without
		// templates, and everything below fills it from the source channel.
		if(newChannel == null){
			throw new WCMException(
					"指定的栏目不存在！[ObjectId=" + newSpecial.getHostId() 	+ "]");
		}
		//查询原来的栏目信息
		Channel oldChannel = Channel.findById(obj.getHostId());
		if( oldChannel == null ){
			throw new WCMException(
					"指定的栏目不存在！[ObjectId=" + obj.getHostId()	+ "]");
		}
		// Shared by every setTemplate call in this copy, keyed by source template ID with the new
		// ID as value, both as strings. It lets a channel reuse a template that was copied earlier
		// for another channel.
		HashMap map = new HashMap();
		//4.同步专题栏目模板，不使用主模板
		this.setTemplate(newChannel, null, loginUser,oldChannel,map);
		//5.递归复制子栏目和文档
		this.likeCopyChannel(newChannel, oldChannel, loginUser,map);
		return true;
	}

	/**
	 * Copies newSource's documents into newTarget. Then, for each child of newSource, it exports
	 * the child and re-imports it under newTarget, copies its templates, and either recurses or
	 * copies its documents. A failure on any child is wrapped and stops the whole copy, and
	 * children imported before it remain.
	 */
	private void likeCopyChannel(Channel newTarget, Channel newSource, User loginUser,HashMap map)
	throws WCMException {
		//1.复制上级栏目中的文档

		//1.1拷贝文档到当前栏目.
		DocumentImporter  documentImporter = (DocumentImporter) DreamFactory
		.createObjectById("DocumentImporter");
		// Limits exported document columns to getExportFields; the same filter is reused for every
		// child channel.
		WCMFilter filter = new WCMFilter("", "", "", getExportFields());
		String filename = likeCopyDocuments(newTarget, newSource, filter);
		documentImporter.importFromFile(filename, newTarget, null, false, true);

		//2.查询下级栏目信息;
		//查询源栏目的子栏目
		WCMFilter fileterChannel = new WCMFilter();
		// Status>=0 skips child channels with a negative status.
		fileterChannel.setWhere("Parentid = ? and Status>=0");
		fileterChannel.addSearchValues(0, newSource.getId());
		Channels channels = Channels.openWCMObjs(loginUser, fileterChannel);
		if(channels.size() <=0){
			return;
		}
		//2.1复制栏目结构.
		ChannelExporter channelExporterMgr = (ChannelExporter) DreamFactory
				.createObjectById("ChannelExporter");
		ChannelImporter channelImporterMgr = (ChannelImporter) DreamFactory
				.createObjectById("ChannelImporter");
		int size = channels.size();
		for (int i = 0; i < size; i++) {
			Channel curChannelNew = (Channel) channels.getAt(i);
			if(curChannelNew == null){
				continue;
			}
			try {
				//将当前栏目导出成文件，导入为newTarget的下级栏目.
				String funame =channelExporterMgr.export(curChannelNew,false,true);
				//获取栏目对象(执行导入操作后,返回的结果集用来产生对应栏目).
				int chnlId = channelImporterMgr.importFromFile(funame, null, newTarget).getResultIds()[0];
				Channel resultChannel = Channel.findById(chnlId);
				if(resultChannel == null){
					throw new WCMException("指定的栏目不存在！[ObjectId=" + chnlId + "]");
				}
				//4.设置栏目模板
				this.setTemplate(resultChannel, null, loginUser, curChannelNew, map);
				//判断此栏目下是否还有栏目,如果有需要递归处理.
				int childCount = DBManager.getDBManager().sqlExecuteIntQuery(
						"select count(*) from wcmchannel where Parentid=? and Status>=0",
						new int[] { curChannelNew.getId() });
				if (childCount > 0) {
					likeCopyChannel(resultChannel, curChannelNew, loginUser,map);
				} else {
					//没有子栏目,导入当前栏目信息中的文档.
					documentImporter.importFromFile(likeCopyDocuments(resultChannel, curChannelNew, filter),
							resultChannel, null, false, true);
				}
			} catch (Exception e) {
				throw new WCMException(1100,
						"从栏目[" + curChannelNew.getDesc() + "]类似创建到["
								+ newTarget.getDesc() + "失败!", e);
			}
		}
	}

	/**
	 * 导出源栏目中的文档数据，相关的导入过程者需要自行处理.
	 * **/
	private String likeCopyDocuments(Channel newTargetChannel,
			Channel newSourceChannel, WCMFilter filter) throws WCMException {
		DocumentMgr documentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		// Reads the source channel's documents through the given filter and writes them to a new
		// ST-prefixed XML file whose name is returned for the caller to import.
		Documents documents = documentMgr.getDocuments(newSourceChannel, filter);
		String filename = FilesMan.getFilesMan().getNextFileName("ST", "xml",
				null, true);
		DocumentXmlConverter imxc = new DocumentXmlConverter();
		// Appendices are included in the XML so that imported copies keep them.
		imxc.setWithAppendix(true);
		imxc.toXMLFile(documents, filename, null, getExportFields());
		return filename;
	}

	/**
	 * 设置导出者需要导出的字段.
	 * **/
	private String getExportFields() {
		// Builds a comma-separated field list, in config order, from each DocumentFieldConfig
		// whose type is 1 or 4; null entries and every other type are left out. For example, type
		// 1 with A, type 2 with B and type 4 with C give A,C.
		XMLConfigServer xmlConfigServer = XMLConfigServer.getInstance();
		List dfcs = xmlConfigServer.getConfigObjects(DocumentFieldConfig.class);

		StringBuffer keyWord = new StringBuffer();
		DocumentFieldConfig dfc = null;
		for (DocumentFieldConfig config : (List<DocumentFieldConfig>) dfcs) {
			dfc = config;
			if (dfc != null && dfc.getType() != 3) {
				if (dfc.getType() == 1 || dfc.getType() == 4) {
					if (keyWord.length() == 0) {
						keyWord.append(dfc.getFields());
					} else {
						keyWord.append(",").append(dfc.getFields());
					}
					continue;
				}
				if (dfc.getType() == 3) {
					if (dfc.getFields().toUpperCase().equals("DOCORDER")) {
						if (keyWord.length() == 0) {
							keyWord.append(dfc.getFields());
						} else {
							keyWord.append(",").append(dfc.getFields());
						}
						continue;
					}
				}
			}
		}
		return keyWord.toString();
	}

	/**
	 * 删除专题及其主持栏目；deleteType为true时物理删除，否则逻辑删除.
	 */
	public void delete(User loginUser, Special obj, boolean deleteType)
	throws WCMException {
		if(obj == null){
			throw new WCMException(20, "无效的Special对象，无法删除.");
		}
		//判断是否可用.
		if(!obj.canEdit(loginUser)){
			throw new WCMException(1013,
                    "对象已被[" + obj.getLockerUser() + "锁定,用户[" + loginUser.getName() + "]无法对锁定对象进行操作!");
        }
		//获取当前专题主持栏目
		Channel chnlHost = Channel.findById(obj.getHostId());

		// The host channel must exist, otherwise the special cannot be deleted this way.
		if(chnlHost==null){
			throw new WCMException("未找到Id为" + obj.getHostId() + "的栏目!");
		}
		//先删除栏目,后删除Special对象自身.
		ChannelMgr channelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
		// The same deleteType reaches ChannelMgr, so the channel and the special are deleted the
		// same way; if the channel deletion throws, the special is left untouched.
		channelMgr.delete(chnlHost, deleteType);

		// Logical deletion keeps the row with status -1, which restore resets to 0; physical
		// deletion removes it.
		if (deleteType) {
			//物理删除
			obj.delete(loginUser);
		} else {
			//逻辑删除
			obj.setStatus(-1);
            obj.save(loginUser);
		}
	}
	
	/**
	 * Reverses a logical delete: it checks the lock, restores the host channel through ChannelMgr,
	 * then sets the status to 0 and saves. The host channel must still exist for the restore to
	 * proceed.
	 */
	public void restore(User loginUser, Special special)
			throws WCMException {
		if(special == null){
			throw new WCMException(20, "无效的Special对象，无法删除.");
		}
		//判断是否可用.
		if(!special.canEdit(loginUser)){
			throw new WCMException(1013,
                    "对象已被[" + special.getLockerUser() + "锁定,用户[" + loginUser.getName() + "]无法对锁定对象进行操作!");
        }
		//获取当前专题主持栏目
		Channel chnlHost = Channel.findById(special.getHostId());
		if(chnlHost == null){
			throw new WCMException("未找到专题对应的Id为" + special.getHostId() + "的栏目![" + special + "]不能恢复");
		}
		//先还原栏目,后还原Special对象自身
		ChannelMgr  channelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
		channelMgr.restore(chnlHost);
		
		//special还原
		special.setStatus(0);
		special.save(loginUser);
	}
	
	/**
	 * 将源栏目的模板复制到目标栏目，并设置目标栏目的概览页和详细页模板.
	 * map记录原模板ID到新模板ID的对应关系.**/
	private void setTemplate(Channel newTargetChannel, Master master, User loginUser,
			Channel newSourceChannel,HashMap map) throws WCMException {
		// Source templates are read oldest-modified first, and each is exported and imported into
		// the target on its own, so after each import getRealId can take the target's most
		// recently modified template as the copy just made.
		WCMFilter filter = new WCMFilter("", "", "lastModifiedTime asc");
		filter.setWhere("FolderId = ? and FolderType = 101");
		filter.addSearchValues(0, newSourceChannel.getId());
		Templates templates = Templates.openWCMObjs(loginUser, filter);
		//栏目所使用的模板
		IPublishElement newTemplateElement = PublishElementFactory.lookupElement(
				Channel.OBJ_TYPE, newTargetChannel.getId());

		WCMFolderPublishConfig folderPublishConfig = new WCMFolderPublishConfig(
				(IPublishFolder) newTemplateElement);
		folderPublishConfig.setFolderType(Channel.OBJ_TYPE, newTargetChannel
				.getId());
		// The target's data path is its own channel ID as text.
		folderPublishConfig.setDataPath(newTargetChannel.getId()+"");
		/**源栏目当前使用的概览页和详细页模板*/
		Template outLineTemp=makeTemplate(folderPublishConfig, 1,newSourceChannel);

		Template detailTemp=makeTemplate(folderPublishConfig, 2,newSourceChannel);

		//使用导入导出机制完成模板的同步
		TemplateExporter templateExporter = new TemplateExporter();
		TemplateImporter templateImporter = new TemplateImporter();
		IPublishFolder employer = (IPublishFolder)PublishElementFactory.lookupElement(Channel.OBJ_TYPE,newTargetChannel.getId());
		int tSize=templates.size();
		for (int k = 0; k < tSize; k++) {
			Template temp = (Template) templates.getAt(k);
			if(temp == null){
				continue;
			}
			Templates tempstemplate = Templates.findByIds(loginUser, temp.getId()+"");
			try {
				String tAddress = templateExporter.export(tempstemplate);
				templateImporter.importFromZip(employer, tAddress, 3, 3, null);
				// Relies on the import just done being the most recently modified template in the
				// target channel.
				int outId = getRealId(newTargetChannel, loginUser);
				//存贮关联关系原ID-现模板ID<id,id>
				map.put(temp.getId()+ "", outId+"");
				// When the copied template is the source's current outline or detail template, its
				// copy is assigned to the target and the local is cleared, so the fallback below
				// is skipped. The outline ID is passed as a string and the detail ID as an int.
				if(outLineTemp!=null&&outLineTemp.getId()==temp.getId()){
					outLineTemp=null;
					folderPublishConfig.setOutlineTemplateId(outId+"");
				}
				if(detailTemp!=null&&detailTemp.getId()==temp.getId()){
					detailTemp=null;
					folderPublishConfig.setDetailTemplateId(outId);
				}
			} catch (Exception e) {
				throw new WCMException("设置专题栏目模板时产生错误！", e);
			}
		}
		//重置outLineTemplate和detailTemplate
		if(outLineTemp!=null){
			String outId=(String)map.get(outLineTemp.getId()+"");
			if(outId!=null&&!outId.trim().equals("")){
				folderPublishConfig.setOutlineTemplateId(outId);
			}
		}
		if(detailTemp!=null){
			String detailId=(String)map.get(detailTemp.getId()+"");
			if(detailId!=null&&!detailId.trim().equals("")){
				folderPublishConfig.setDetailTemplateId(Integer.parseInt(detailId));
			}
		}
	    folderPublishConfig.canEdit(loginUser);
		folderPublishConfig.save(loginUser);
	}
	/**
	 * 获取指定栏目中最近修改的模板ID，没有时返回0.
	 * **/
	private int getRealId(Channel newChannel ,User loginUser)  throws WCMException{
		// Orders by lastModifiedTime descending and returns the first non-null template's ID, or 0
		// when the channel has none.
		WCMFilter filter = new WCMFilter("", "", "lastModifiedTime desc");
		filter.setWhere("FolderId = ? and FolderType = 101");
		filter.addSearchValues(0, newChannel.getId());
		Templates templates = Templates.openWCMObjs(loginUser, filter);
		int tId=0;
		Template temp = null;
		try {
			int tSize=templates.size();
			for (int i = 0; i < tSize; i++) {
				temp = (Template)templates.getAt(i);
				if(temp == null){
					continue;
				}
				return temp.getId();
			}
		} catch (Exception we) {
			throw new WCMException("获取栏目模板ID时产生错误！", we);
		}
	    return tId;
	}

	private Template makeTemplate(WCMFolderPublishConfig folderPublishConfig, int templateStyle,Channel newSourceChannel) throws WCMException{
		User loginUser = ContextHelper.getLoginUser();
		IPublishFolder templateSource = (IPublishFolder)PublishElementFactory.lookupElement(Channel.OBJ_TYPE, newSourceChannel.getId());
		IPublishElement templateEmployer =  PublishElementFactory.lookupElement(Channel.OBJ_TYPE, folderPublishConfig.getFolderId());
		Template temp = null;
		// Style 2 selects the source's detail template; any other value takes the first outline
		// template. Returns null when the source has no such template.
		if(templateStyle == 2) {
			temp = templateSource.getDetailTemplate();
		}else{
		//大纲页只须获取第一个即可
			Templates outlineTemps = templateSource.getOutlineTemplates();
			if (outlineTemps == null || outlineTemps.size() <= 0) {
				return null;
			}
			temp = (Template) outlineTemps.getAt(0);
		}
		if (temp == null) {
			return null;
		}
		//模板来自站点时不复制，改为由目标栏目引用该模板
		if (temp.getFolderId() != templateSource.getId() && temp.getFolderType() == WebSite.OBJ_TYPE) {
			TemplateEmploy employ = new TemplateEmploy();
			employ.setEmployer(templateEmployer);
			employ.setDefault(true);
			employ.setTemplate(temp);
			employ.save(loginUser);
			temp = null;
		}
		return temp;
	}
	/**
	 * 为专题设置与专题维护人员角色的权限
	 */
	private void setSpecialRight(CMSObj obj) throws WCMException{
		// Grants the named role the administrator right value on obj, then sets the common right.
		// Any exception, including one from setCommonRight, is only logged, so rights failures
		// never abort saving a special.
		User loginUser = ContextHelper.getLoginUser();
		Role role = null;
		try {
			WCMFilter filter = new WCMFilter();
			filter.setWhere("RoleName = ?");
			filter.addSearchValues(0, SPEICAL_ROLENAME);
			Roles roles = Roles.openWCMObjs(loginUser, filter);
			if (roles.size() <= 0) {
				return;
			}
			role = (Role) roles.getAt(0);
			// An existing right for this object and role is updated rather than duplicated.
			Right right = Right.findBy(obj.getWCMType(),obj.getId(),role.getWCMType(),role.getId());
			if(right == null) {
				right = Right.createNewInstance();
				right.setObject(obj);
				right.setOperator(role);
			}
			right.setValue(RightValue.getAdministratorRightValue());
			right.save(loginUser);
			setCommonRight(obj);
		}catch(Exception e) {
			logger.error("设置专题栏目与特定角色关联权限时出错:" + e.getMessage());
		}
	}

	/**
	 * 为专题设置一般用户角色的权限
	 */
	private void setCommonRight(CMSObj obj) throws WCMException{
			// Works on the role with ID 2. As in setSpecialRight, an existing right for the pair
			// is reused, and its value is overwritten with COMMON_RIGHT_VALUE.
			Role role = null;
			role = Role.findById(2);
			
			Right right = Right.findBy(obj.getWCMType(),obj.getId(),Role.OBJ_TYPE,2);
			if(right == null) {
				right = Right.createNewInstance();
				right.setObject(obj);
				right.setOperator(role);
			}
			RightValue rv = COMMON_RIGHT_VALUE;
			right.setValue(rv.getValue());
			right.save(ContextHelper.getLoginUser());
	}
	/**
	 * Built once in the static block with only bit 15 set; setCommonRight stores its value.
	 */
	private static final RightValue COMMON_RIGHT_VALUE = new RightValue();
	static {
		COMMON_RIGHT_VALUE.setBit(15, true);
	}

	/**
	 * Creates the shared site at top level and sets up its publishing: the data path from
	 * SPEICAL_SITEDATAPATH, strSiteId as root domain, UTF-8 pages and the listed publishable
	 * statuses, then rights. createFrom passes a null strSiteId, which reaches setRootDomain only
	 * if the site is created here.
	 */
	private WebSite createSite(User user, Special special,String strSiteId)throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		WebSite site = WebSite.createNewInstance();
		site.setName(SPEICAL_SITENAME);
		site.setDesc(SPEICAL_SITENAME);
		site.setParent(0);
		site.save();
		IPublishElement siteElement = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, site.getId());
		WCMFolderPublishConfig folderConfig = new WCMFolderPublishConfig((IPublishFolder)siteElement);
		folderConfig.setFolderType(WebSite.OBJ_TYPE,site.getId());
		folderConfig.setDataPath(SPEICAL_SITEDATAPATH);
		folderConfig.setRootDomain(strSiteId);
		folderConfig.canEdit(loginUser);
        folderConfig.setDefineStatus(true);
        folderConfig.setStatusesCanDoPub("10,1,2");
        folderConfig.setPageEncoding("UTF-8");
		folderConfig.save(loginUser);
		setSpecialRight(site);
		return site;
	}

	private void setHost(User user, Special obj,String strSiteId , boolean isCreateTemplate) throws Throwable {

		// masterIds must hold at least three comma-separated integers. The first must name an
		// existing master, and the second and third may be 0 to skip them. Fewer parts or
		// non-numbers throw before anything is created.
		String specialName = obj.getSpecialName();
		String masterIds = obj.getMasterIds();
		String[] temps = masterIds.split(",");
		int masterId = Integer.parseInt(temps[0]);
		int masterId1 = Integer.parseInt(temps[1]);
		int masterId2 = Integer.parseInt(temps[2]);
		Master  master = Master.findById(masterId);
		Master master1 = null;
		Master master2 = null;
		// 如果所传递的masterId无法取得的话，就抛异常
		if (master == null) {
			throw new WCMException("首页基准母板不存在！[ObjectId="+temps[0]+"]");
		}
		if(masterId1!=0){
			master1 = Master.findById(masterId1);
		}
		if(masterId2!=0){
			master2 = Master.findById(masterId2);
		}

		User loginUser = ContextHelper.getLoginUser();
		WCMFilter filter = new WCMFilter("WCMWEBSITE", "SiteName=?", "");
		filter.addSearchValues(0, SPEICAL_SITENAME);
		WebSites sites = WebSites.openWCMObjs(loginUser,filter);
		WebSite website = null;
		// The first site named SPEICAL_SITENAME is reused; a new one is created only when none is
		// found.
		if (sites != null && sites.size() > 0) {
			website = (WebSite) sites.getAt(0);
		} else {
			website = createSite(user,  obj,strSiteId);
		}
		int siteId = website.getId();
		Channel newChannel = Channel.createNewInstance();
		// The channel name is made unique within the site, while the description keeps the
		// special's name unchanged.
		newChannel.setName(this.getNewChnlName(specialName, website));
		newChannel.setDesc(specialName);
		newChannel.setSite(siteId);
		// Parent 0 makes the host a top-level channel, which setNewTemplate requires before it
		// builds a template from the second master.
		newChannel.setParent(0);
		newChannel.setCanPub(true);
		newChannel.save();

		// HostId and HostType are set on obj here, but they are stored by the caller's obj.save.
		obj.setHostId(newChannel.getId()); //主持栏目的Id
		obj.setHostType(Channel.OBJ_TYPE);

		if(isCreateTemplate){
			this.setNewTemplate(newChannel, master, master1, master2,loginUser);
		}
		setSpecialRight(newChannel);
	}


	/**
	 *为新建的专题栏目设置默认模板(包括大纲页、详细页和板块页)
	 * **/
	private void setNewTemplate(Channel newChannel, Master master, Master master1, Master master2, User loginUser)
	throws WCMException {
		// The first master gives the outline template with style 1 and the third gives the detail
		// template with style 3. The second gives a style 2 template that is saved but not set in
		// the publish config.
		IPublishElement newTemplateElement = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, newChannel.getId());
		WCMFolderPublishConfig folderPublishConfig = new WCMFolderPublishConfig((IPublishFolder) newTemplateElement);
		folderPublishConfig.setFolderType(Channel.OBJ_TYPE, newChannel.getId());
		folderPublishConfig.setDataPath(newChannel.getId() + "");
		folderPublishConfig.canEdit(loginUser);

		IWidgetServer iWidgetMgr = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
		try {
			Template temp=null;
			Template temp1=iWidgetMgr.createTemplateFromMaster((IPublishFolder) newTemplateElement, master,
					1);
			//保存动态模板，并设置相应的文档输出信息模板信息.
			if (temp1 != null) {
				temp1.save(loginUser);
				folderPublishConfig.setOutlineTemplateId(temp1.getId() + "");
			}
			if(master2 != null){
				//根据设定的母板生成模板信息.
				temp = iWidgetMgr.createTemplateFromMaster((IPublishFolder) newTemplateElement, master2, 3);
				//保存动态模板，并设置相应的文档输出信息模板信息.
				if (temp != null) {
					temp.save(loginUser);
					folderPublishConfig.setDetailTemplateId(temp.getId());
				}
			}
			/**
			 * 如果新栏目还是没有detail模板，就使用所属站点的详细页模板.
			 * **/
			if (temp == null) {
				int detailId = findSiteDetailTemplate(newChannel);
				if (detailId != 0) {
					folderPublishConfig.setDetailTemplateId(detailId);
				}
			}
			// temp1 is reused here after its ID was already stored as the outline ID, so the
			// outline setting is unaffected.
			if( master1 != null && newChannel.getParentId() == 0 ){
				temp1 = iWidgetMgr.createTemplateFromMaster((IPublishFolder) newTemplateElement, master1, 2);
				//保存板块模板。
				if (temp1 != null) {
					temp1.save(loginUser);
				}
			}
			folderPublishConfig.save(loginUser);
		} catch (Exception e) {
			// Only the cause's message is kept; the original exception is not attached.
			throw new WCMException("设置专题栏目模板时产生错误！" + e.getMessage());
		}
	}

	/**
	 * 找到指定栏目所属站点设置的详细页模板.
	 * 如果设置了，返回模板ID
	 * 如果没有找到，返回0.
	 * **/
	private int findSiteDetailTemplate(Channel channel) throws WCMException {
		if(channel == null){
			return 0;
		}
		// Reads the detail template ID from the publish config of the channel's site; 0 means none
		// is set.
		IPublishElement siteElement = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, channel.getSiteId());
		WCMFolderPublishConfig temp = new WCMFolderPublishConfig((IPublishFolder)siteElement);
		int detailId = temp.getDetailTemplateId();
		return detailId;
	}

	/**
	 * 得到指定在指定站点中不重复的新名称.
	 * */
	private String getNewChnlName(String channelName,BaseChannel site ) throws Throwable{
		boolean hasSame = existsChnlName(channelName,site);
		String tmpName = channelName;
		if(!hasSame){
			return tmpName;
		}else{
			// On a clash, every run of _number groups is removed, and the bare name is tried
			// first, then numbered from the current largest channel ID. For example, with News_3
			// taken and a maximum channel ID of 40, News is tried, then News_40, News_41 and so on
			// until one is free.
			tmpName = tmpName.replaceAll("(_\\d+)+","");
			int sort1 = DBManager.getDBManager().sqlExecuteIntQuery("select max(channelid) from wcmchannel",new int[]{});
			String tName = tmpName;
			while(existsChnlName(tName,site)){
				tName = tmpName+"_"+sort1;
				sort1++;
			}
			return tName;
		}
	}

	/**
	 * 验证此站点下是否存在该名字的栏目.
	 * **/
	private boolean existsChnlName(String chnlName,BaseChannel parent) {
		// The lookup uses parent's site ID, so names are unique per site rather than per parent
		// channel.
		Channel channelMgr = Channel.findByName(parent.getSiteId(),chnlName);
		return channelMgr != null;
	}
}
