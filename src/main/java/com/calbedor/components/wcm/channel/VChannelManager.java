/*
 * Saves a parsed VChannel tree as sites and channels, walking it depth first. Three save overloads
 * cover nodes under a system object (which become WebSites), under a WebSite and under a Channel.
 * A node with empty properties is not stored; its children are saved under the same parent
 * instead. Each stored node is inserted, then its children are saved, then savePubConf writes a
 * folder publish config whose data path comes from getDatapath, plus a publish status config for
 * sites. A name clash adds _id, using an id reserved with setNextId.
 */
package com.calbedor.components.wcm.channel;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.PinyinHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class VChannelManager {

	/**
	 * Default pages indexed by site type, so the type must be 0 to 4; only indexes 0 and 1 have
	 * pages, and 2 to 4 are empty.
	 */
	private static final String[] ADDEDIT_PAGES = { "../document/document_addedit.jsp", // 新建编辑页面
			"../photo/photo_upload.jsp", // 新建编辑页面
			"", // 新建编辑页面
			"", // 新建编辑页面
			"", // 新建编辑页面
	};

	private static final String[] LIST_PAGES = { "../document/document_list.html", // 列表页面
			"../photo/photo_thumb.html", // 列表页面
			"", // 列表页面
			"", // 列表页面
			"", // 列表页面
	};

	private static final String[] SHOW_PAGES = { "../document/document_detail.jsp", // 显示页面
			"../photo/photo_show.jsp", // 显示页面
			"", // 显示页面
			"", // 显示页面
			"", // 显示页面
	};

	/**
	 * 站点与根结点的保存。该方法是站点与站点下面子结点的对应
	 * @param wsite 与VChannel的根结点对应
	 * @param vc
	 */
	public void save(WebSite wsite, VChannel vc) throws WCMException {
		//过滤不可用的结点
		if(!vc.getProperties().isEmpty()) {
			// A node with properties becomes a top-level channel of the site: parent 0, order 1,
			// type 0, can be published.
			Channel channel = new Channel();
			
			channel.setDesc(vc.getDesc());
			channel.setCanPub(true);
			channel.setType(0);
			channel.setSite(wsite.getId());
			channel.setOrder(1);
			channel.setParent(0);

			int siteType = wsite.getType();
			channel.setProperty("CONTENTADDEDITPAGE", ADDEDIT_PAGES[siteType]);//缺省的新建编辑页面设置
			channel.setProperty("CONTENTLISTPAGE", LIST_PAGES[siteType]);//缺省的列表页面设置
			channel.setProperty("CONTENTSHOWPAGE", SHOW_PAGES[siteType]);//缺省的显示页面设置
		
			String vcname = vc.getName();
			// The clash check is by name within the site; for example, a second News with reserved
			// id 57 becomes News_57.
			if(Channel.findByName(wsite.getSiteId(), vcname) != null)//如果是重名,则通过后加id来区分
			{
				channel.setNextId();
				vcname = vcname + "_" + channel.getId();
			}
			channel.setName(vcname);
			// Inserted before its children, so channel.getId is set when they use it as their
			// parent id.
			channel.insert(ContextHelper.getLoginUser());
			List children = vc.getChildren();
			for (int i = 0, n = children.size(); i < n; i++) {
				VChannel svc = (VChannel) children.get(i);
				save(channel,svc);
			}
			// The publish config is written after the whole subtree and uses the name with any
			// suffix.
			savePubConf(channel,vcname);
		}else{//该栏目的添加，只添加它的子孙结点.比如Jdk_home
			// A skipped node's children are attached straight to the site.
			List children = vc.getChildren();
			for (int i = 0, n = children.size(); i < n; i++) {
				VChannel svc = (VChannel) children.get(i);
				save(wsite,svc);
			}
		}
	}

	/**
	 * 栏目的保存，是栏目与栏目结点的对应
	 * @param parent
	 * @param vc
	 */
	public void save(Channel parent, VChannel vc) throws WCMException {
		if(!vc.getProperties().isEmpty()) {
			Channel channel = new Channel();
			
			channel.setDesc(vc.getDesc());
			channel.setCanPub(true);
			channel.setType(0);
			channel.setOrder(1);
			channel.setSite(parent.getSiteId());
			// The child channel takes the parent's site and points to the parent.
			channel.setParent(parent.getId());

			int siteType = parent.getSite().getType();
			channel.setProperty("CONTENTADDEDITPAGE", ADDEDIT_PAGES[siteType]);//缺省的新建编辑页面设置
			channel.setProperty("CONTENTLISTPAGE", LIST_PAGES[siteType]);//缺省的列表页面设置
			channel.setProperty("CONTENTSHOWPAGE", SHOW_PAGES[siteType]);//缺省的显示页面设置
			
			String vcname = vc.getName();
			// The clash check searches the whole site, not only the siblings, so a name used
			// anywhere in the site gets the suffix.
			if(Channel.findByName(parent.getSiteId(), vcname) != null) {
				channel.setNextId();
				vcname = vcname + "_" + channel.getId();
			}
			channel.setName(vcname);
			channel.insert(ContextHelper.getLoginUser());
			List children = vc.getChildren();
			for (int i = 0, n = children.size(); i < n; i++) {
				VChannel svc = (VChannel) children.get(i);
				save(channel, svc);
			}
			
			savePubConf(channel, vcname);
		}else{
			List children = vc.getChildren();
			for (int i = 0, n = children.size(); i < n; i++) {
				VChannel svc = (VChannel) children.get(i);
				// A skipped node's children are attached straight to the parent channel.
				save(parent,svc);
			}
		}
	}

	/**
	 * 进行发布目录的保存
	 * @param channel
	 * @throws WCMException
	 */
	private void savePubConf(BaseChannel channel, String name) throws WCMException {
		// The data path is worked out before setFolder and save, because getDatapath checks it
		// against configs already stored.
		FolderPublishConfig conf = new FolderPublishConfig();
		// 获取文件名拼音首字母去除非文字和非数字字符，发布文件夹名称不能有这些字符
		// 获取文件名的拼音首字母
		conf.setDataPath(getDatapath(channel, name));
		conf.setFolder(channel.getWCMType(), channel.getId());
		// Sites also get UTF-8 page encoding, site language 8 and a root domain.
		if(channel.isSite()){
		      conf.setPageEncoding("UTF-8");
		      conf.setSiteLanguage(8);
		      String rootDomain = "";
		      try{
		        // The root domain is context parameter 1, then /pub/, then the data path; if
		        // reading the parameter throws, the domain stays empty.
		        rootDomain =  (String)ContextParameters.get(1, true);
		      	rootDomain += "/pub/" + conf.getDataPath();
		      }catch (Exception ex){
		      }
		      conf.setRootDomain(rootDomain);
		}
	    User loginUser = ContextHelper.getLoginUser();
		conf.save(loginUser);
		
		//	 说明是网站，需要创建发布状态配置
		if(channel.isSite()){
			// Only sites get a status config; it is saved after the folder config, with status
			// list 16,10 and status 1 after a change.
			WCMPubStatusConfig pubConfig = new WCMPubStatusConfig();
			pubConfig.setFolderType(channel);
		    pubConfig.setStatusesCanDoPub("16,10");
		    pubConfig.setStatusIdAfterModify(1);
		    pubConfig.save(loginUser);
		}
	}
	
	private String getDatapath(BaseChannel channel, String name) throws WCMException {
	    // Takes the pinyin first letters of the name and removes non-word characters; if nothing
	    // is left, channel 57 gets _57.
	    String fn = PinyinHelper.getFirstLetter(name, true);
	    fn = fn.replaceAll("[^\\w]", "");
	    if(CMyString.isEmpty(fn)) {
	        fn = "_" + channel.getId();
	    }
	    List params = new ArrayList(2);
	    params.add(new Integer(channel.getWCMType()));
	    params.add(fn);
	    String sql = "select FOLDERPUBLISHCONFIGID from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=? and DATAPATH=?";
	    // For channels the clash check counts only configs of channels under the same parent, and
	    // for top-level ones also in the same site; for sites, any site config with the path
	    // counts.
	    if(!channel.isSite()) {
	        sql += " and exists(select CHANNELID from WCMCHANNEL where PARENTID=? and channelid=WCMFOLDERPUBLISHCONFIG.FOLDERID and WCMFOLDERPUBLISHCONFIG.FOLDERTYPE=101";
	        int parentId = channel.getParentId();
	        params.add(new Integer(parentId));
	        if(parentId == 0) { // 顶级栏目,还要过滤siteId
	            sql += " and SITEID=?";
	            params.add(new Integer(channel.getSiteId()));
	        }
	        sql += ")";
	    }
	    // On a clash every run of _digits is removed and the node's own id is added, so news_12
	    // for channel 57 becomes news_57.
	    if(DBManager.getDBManager().sqlExecuteIntQuery(sql, params) >= 1) {
	        fn = fn.replaceAll("(_\\d+)+", ""); // 去掉所有类似_12_13_事样数字后面，再重新计算
	        fn = fn + "_" + channel.getId();
	    }
	    return fn;
	}
	

	//站点根结点的保存
	public void save(WCMSystemObject mainSite,VChannel vc) throws WCMException {
		// Nodes with properties become root sites. The system object's id is stored as the site
		// type, which later indexes the page arrays.
		if(!vc.getProperties().isEmpty()) {
			WebSite wsite = new WebSite();
			wsite.setDesc(vc.getDesc());
			wsite.setOrder(1);
			wsite.setType(mainSite.getId());
			wsite.setParent(0);//0表示根
			String siteName = vc.getName();
			//判断是否有重名
			if(existSite(siteName))
			{
				// setNextId gives the site an id before insert, so it can be used in the suffix.
				wsite.setNextId();
				siteName = siteName + "_" + wsite.getId();
			}
			wsite.setName(siteName);
			wsite.insert(ContextHelper.getLoginUser());
			List children = vc.getChildren();
			for (int i = 0, n = children.size(); i < n; i++) {
				VChannel svc = (VChannel) children.get(i);
				save(wsite,svc);
			}
			savePubConf(wsite, siteName);
		}else{
			List children = vc.getChildren();
			for (int i = 0, n = children.size(); i < n; i++) {
				VChannel svc = (VChannel) children.get(i);
				save(mainSite,svc);
			}
		}
	}

	/**
	 * 对于保存站点来说，直接根据sitename来判断就行了，不需要推获取所有的站点实例的
	 * @param siteName
	 * @return
	 */
	private boolean existSite(String siteName){
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Site names are checked across all sites with one direct query.
		String strSql = "select SITEID from WCMWEBSITE where SITENAME=?";
		DBManager dbManager = DBManager.getDBManager();
		try{
			conn = dbManager.getConnection();
			ps = conn.prepareStatement(strSql);
			ps.setString(1, siteName);
			rs = ps.executeQuery();
			// Any query error counts as a name clash, so the site just gets an id suffix instead
			// of failing.
			return rs.next() && rs.getInt(1) > 0;
		}catch(Exception e){
			return true;
		}finally{
			// Closes the result set, statement and connection in that order; each close has its
			// own guard, so one failure does not stop the others.
			try{ if(rs != null) rs.close(); }catch(Exception e){}
			try{ if(ps != null) ps.close(); }catch(Exception e){}
			try{ if(conn != null) conn.close(); }catch(Exception e){}
		}
	}
}
