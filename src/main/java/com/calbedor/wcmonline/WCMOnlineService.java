/*
 * Service methods that manage interview channels and report on them, mostly returning status
 * strings ("true", "false" or a message) rather than throwing. A channel is tied to an interview
 * through its VipId and SysUrl attributes. createVip writes them, updateVisitUrl rewrites SysUrl,
 * and importPost and canPub find a channel by scanning channels whose attribute text contains
 * "SysUrl" for a matching VipId. getSiteTree and loadTree produce XML and HTML fragments for
 * choosing a site or channel, and checkExists tests name uniqueness. Most public methods first put
 * the system user into ContextHelper.
 */
package com.calbedor.wcmonline;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class WCMOnlineService {
	/**
	 * Returns "true" when the channel is saved, or otherwise a message naming the failed check. A
	 * non-numeric site id is swallowed, leaves site null and yields "site not found".
	 */
	public String createVip(String vipId, String channelName, String sysUrl, String _siteId, String _parentId) {
		User user = User.getSystem();
		// 向ContextHelper中添加User
		ContextHelper.initContext(user);
		
		int siteId = 0;
		WebSite site = null;
		try {
			siteId = Integer.parseInt(_siteId);
			site = WebSite.findById(siteId);
		}
		catch (Exception e) {}
		
		//site not found
		if ( site == null) {
			return "site not found[Id="+_siteId+"]";
		}
		
		// A parent id of zero, a negative id or an unparseable one ("abc" becomes 0) skips the
		// parent checks, and the channel is created with that id as its parent.
		int parentId = 0; 
		Channel parent = null;
		try {
			parentId = Integer.parseInt(_parentId);
			parent = Channel.findById(parentId);
		}
		catch (Exception e){}
		
		//check channel
		if ( parentId > 0) {
			if ( parent == null ) {
				return "parent channel not found[Id="+parentId+"]";
			}
			
			// A positive parent id must name an existing channel that belongs to the same site.
			if ( parent.getSiteId() != siteId) {
				return "parent channel " + parent+ " not in site " + site;
			}
		}

		//exists channel
		Channel channel = Channel.findByName(siteId, channelName);
		if ( channel != null) {
			return "channel name[" + channelName+"] exists";
		}
		
		try {
			channel = new com.calbedor.components.wcm.content.persistent.Channel();
			channel.setName(channelName);
			channel.setDesc(channelName);
			channel.setType(0);
			channel.setParent(parentId);
			channel.setSite(siteId);
			
			// These attributes are what the tag parser and the VipId lookups in this class read
			// back.
			channel.setAttribute("VipId", vipId);
			channel.setAttribute("SysUrl", sysUrl);
			channel.setCanPub(true);
			
			channel.save(user);
			return "true";
		}
		catch ( Exception e) {
			return "save channel fail:"+e;
		}
	}

	/**
	 * Probes whether the site object accepts a SITETYPE property by setting it on a throwaway
	 * instance. Only error number 1101 turns the site-type filter off, and any other outcome keeps
	 * it on.
	 */
	public String getSiteTree() {
		boolean containsSiteType = true;
		try{
			new WebSite().setProperty("SITETYPE", 0L);
		} 
		catch ( WCMException e) {
			if ( e.getErrNo() == 1101 ){
				containsSiteType = false;
			}
		}
		
		try{
			WebSites sites = new WebSites(null);
			WCMFilter filter = new WCMFilter("WCMWEBSITE", "", "");
			filter.setSelect("SITEID,SITEDESC");
			if ( containsSiteType ){
				// The configured value, "0" by default, is pasted as is into the SQL IN list.
				String s = ConfigServer.getServer().getSysConfigValue("CREATE_INTERVIEW_FOR_SITETYPE", "0");
				filter.setWhere("Status=0 and SiteType in (" + s + ")");
			}else{
				filter.setWhere("Status=0");
			}
			
			sites.open(filter);
			
			// Presizes the buffer at 128 characters per site. Descriptions go inside CDATA so they
			// are not escaped, and null entries are skipped.
			StringBuffer o = new StringBuffer(128 * sites.size());
			o.append("<SITES>");
			WebSite site = null;
			for(int ii=0,
					len=sites.size(); ii<len; ii++){
				site = (WebSite) sites.getAt(ii);
				if ( site == null ) continue;
				o.append("<SITE><PROPERTIES>");
				o.append("<SITEID>").append(site.getId()).append("</SITEID>");
				o.append("<SITEDESC><![CDATA[").append(site.getDesc()).append("]]></SITEDESC>");
				o.append("</PROPERTIES></SITE>");
			}
			o.append("</SITES>");
			return o.toString();
		}
		catch ( Exception e) {
			return "get site from wcm fail:"+e;
		}
	}
	
	/**
	 * Sets SysUrl on every channel whose attribute text contains "SysUrl", updating each as the
	 * system user. Any failure propagates as an exception.
	 */
	public void updateVisitUrl(String sysUrl) throws Exception {
		Channels s = new Channels(null);
		s.open(new WCMFilter("WCMCHANNEL", "Attribute like '%SysUrl%'", ""));
		User loginUser = User.getSystem();
		Channel channel = null;
		for ( int ii=0, len=s.size(); ii<len; ii++) {
			channel = (Channel) s.getAt(ii);
			if ( channel == null ) continue;
			channel.canEdit(loginUser);
			channel.setAttribute("SysUrl", sysUrl);
			channel.update(loginUser);
		}
	}
	
	/**
	 * The id must parse to a non-zero int ("abc" or "0" returns the not-found message), yet the
	 * match below compares it as a string against each channel's VipId.
	 */
	public String importPost(String vipId, String title, String content) throws Exception {
		//check exists
		int channelId = 0;
		try {
			channelId = Integer.parseInt(vipId);
		}
		catch (Exception e) {
			//转换失败,不是一个有效id
		}
		if ( channelId == 0) {
			return "访谈对应的栏目不存在!";
		}
		
		User system = User.getSystem();
		ContextHelper.initContext(system);
		
		Channels s = new Channels(null);
		s.open(new WCMFilter("WCMCHANNEL", "Attribute like '%SysUrl%'", ""));
		Channel ebClass = null;
		boolean exists = false;
		// The loop stops after the iteration that sets exists. channelId is overwritten on every
		// pass, so once a match is found it holds that channel's id.
		for ( int ii=0, len=s.size();ii<len && ! exists; ii++) {
			ebClass = (Channel) s.getAt(ii);
			if ( ebClass == null ) continue;
			
			exists = vipId.equals(ebClass.getAttributeValue("VipId"));
			channelId = ebClass.getId();
		}
		if ( ! exists ) {
			return "访谈对应的栏目不存在!";
		}
		
		try {
			Document doc = new Document();
			doc.setChannel(channelId);
			doc.setTitle(title);
			doc.setHtmlContent(content);
			
			// The word count is the content's character count, and a null content would throw
			// inside the try and be returned as text.
			doc.setProperty("DOCWORDSCOUNT", content.length());
			doc.setType(20);
			
			DocumentMgr docManager = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
			docManager.save(doc);
			return "true";
		}
		catch (Exception e) {
			LOG.error("fail", e);
			return String.valueOf(e);
		}
	}
	/**
	 * A non-zero channelId lists that channel's children. Otherwise siteId is parsed and the
	 * site's top-level channels are listed. Each child becomes a div carrying its escaped
	 * description, id and path, plus an empty ul when it has children of its own.
	 */
	public String loadTree(String channelId, String siteId) throws Exception {
		StringBuffer str = new StringBuffer(256);
		User user = User.getSystem();
		// 向ContextHelper中添加User
		ContextHelper.initContext(user);
		
		int id = 0;
		try { id = Integer.parseInt(channelId); }
		catch (Exception e) {}
		BaseChannel channel = null;
		if ( id == 0 ) {
			try { id = Integer.parseInt(siteId); }
			catch (Exception e) {}
			channel = WebSite.findById(id);
		} 
		else  channel = Channel.findById(id);
		
		List children = channel.getChildren(user, 0);
		Channel ebClass = null;
		
		for (int i = 0, len = children.size(); i < len; i++) {
			ebClass = (Channel) children.get(i);
			if (ebClass == null) {
				continue;
			}
			//title
			str.append("<div title='")
					.append(CMyString.filterForHTMLValue(ebClass.getDesc()))
					.append("' SValue='").append(ebClass.getId()).append("'");
			//path
			str.append(" path='").append(getPath(ebClass)).append("'");
			
			str.append(" id='chnl").append('_')
					.append(ebClass.getId()).append("'>")
					.append("<a href='#'>")
					.append(CMyString.filterForHTMLValue(ebClass.getDesc()))
					.append("</a>").append("</div>");

			if (hasChildren(ebClass.getId())) {// 加一个空的ul表示有子结点
				str.append("<ul></ul>");
			}
		}
		return str.toString();
	}

	/**
	 * Prepends each ancestor's description with "&gt;&gt;" between them, so a leaf C under B under
	 * A gives "A>>B>>C", then HTML-escapes the result. Any exception while walking parents yields
	 * "".
	 */
	private Object getPath(Channel channel) {
		StringBuffer sb = new StringBuffer(64);
		sb.insert(0, channel.getDesc());
		try {
			channel = channel.getParent();
			while (channel != null) {
				sb.insert(0, ">>");
				sb.insert(0, channel.getDesc());
				channel = channel.getParent();
			}
			return CMyString.filterForHTMLValue(sb.toString());
		} catch (Exception e) {}
		return "";
	}

	/**
	 * Counts direct children with status 0 and channel type 0. A query failure returns false, and
	 * the finally block closes the result and statement and hands the connection back through
	 * freeConnection.
	 */
	private boolean hasChildren(int channelId) {
		String strSQL = "select count(channelid) from wcmchannel where status=0 and chnltype=0 and parentid=?";
		DBManager dbManager = DBManager.getDBManager();
		Connection connection = null;
		PreparedStatement statement = null;

		ResultSet resultset = null;
		try {
			connection = dbManager.getConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setInt(1, channelId);
			resultset = statement.executeQuery();
			boolean flag = false;
			if (resultset.next()) {
				flag = resultset.getInt(1) > 0;
			}
			return flag;
		} catch (Exception exp) {}
		finally {
			if (resultset != null)
				try {
					resultset.close();
				} catch (Exception _ex) {}
			if (statement != null)
				try {
					statement.close();
				} catch (Exception _ex) {}
			if (connection != null)
				try {
					dbManager.freeConnection(connection);
				} catch (Exception _ex) {}
		}
		return false;
	}
	
	/**
	 * Returns "true" or "false" for whether the name is taken in the site, or the site-not-found
	 * message.
	 */
	public String checkExists(String channelName, String siteId) {
		User user = User.getSystem();
		// 向ContextHelper中添加User
		ContextHelper.initContext(user);
		
		int id = 0;
		WebSite site = null;
		try {
			id = Integer.parseInt(siteId);
			site = WebSite.findById(id);
		}
		catch (Exception e) {}
		
		//site not found
		if ( site == null) {
			return "site not found[Id="+siteId+"]";
		}

		//exists channel
		Channel channel = Channel.findByName(id, channelName);
		if ( channel == null) {
			return "false";
		}
		return "true";
	}
	
	/**
	 * Uses the same id check and channel scan as importPost. It returns the first matching
	 * channel's isCanPub value as "true" or "false", or the not-found message.
	 */
	public String canPub(String vipId) throws Exception {
		//check exists
		int channelId = 0;
		try {
			channelId = Integer.parseInt(vipId);
		}
		catch (Exception e) {
			//转换失败,不是一个有效id
		}
		if ( channelId == 0) {
			return "访谈对应的栏目不存在!";
		}
		
		User system = User.getSystem();
		ContextHelper.initContext(system);
		
		Channels channels = new Channels(null);
		channels.open(new WCMFilter("WCMCHANNEL", "Attribute like '%SysUrl%'", ""));
		Channel channel = null;
		for ( int ii=0, len=channels.size(); ii<len; ii++) {
			channel = (Channel) channels.getAt(ii);
			if ( channel == null ) continue;
			
			if ( vipId.equals(channel.getAttributeValue("VipId") )) {
				return String.valueOf(channel.isCanPub());
			}
		}
		return "访谈对应的栏目不存在!";
	}

	private static final Logger LOG = Logger.getLogger(WCMOnlineService.class);
}
