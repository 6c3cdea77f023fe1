/*
 * Exposes channel operations to AJAX callers. Each public method reads its parameters from a
 * MethodContext, gets the logged-in user from ContextHelper, and checks a right index with
 * AuthServer before handing the work to the shared ChannelMgr or to helpers that DreamFactory
 * creates by id. Channels or sites are resolved by findBaseChannel, which reads prefixed parameter
 * names, and by findChannelById, which throws on unknown ids. Listing and export reuse
 * getChildren, batch creation exports one source channel once and imports it under each
 * destination, and special-topic channels are saved through save before a publish config with
 * inherited templates is attached.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.special.ISpecialMgr;
import com.calbedor.components.special.Special;
import com.calbedor.components.wcm.channel.IVChannelParser;
import com.calbedor.components.wcm.channel.VChannel;
import com.calbedor.components.wcm.channel.VChannelManager;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelServiceProvider implements IGlueServiceProvider {

	/**
	 * Shared manager that performs the persistent delete, save, move, restore and recycle queries;
	 * it is built once per provider instance and used by every mutating method.
	 */
	private ChannelMgr m_oChannelMgr = null;

	public ChannelServiceProvider() {
		// The manager is looked up by the id string, so the factory decides which concrete
		// ChannelMgr class is used.
		m_oChannelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
	}

	@Override
	public void delete(MethodContext _methContext) throws Throwable {
		// Right index 12 is checked against the whole set in one call before the loop, so if any
		// channel fails the check none of them are deleted.
		User loginUser = getLoginUser();
		Channels channels = Channels.findByIds(loginUser, _methContext.getObjectIds());
	    // Drop defaults to false and is passed unchanged to ChannelMgr.delete for every channel;
	    // clearRecycle passes true instead.
	    boolean bDrop = _methContext.getValue("Drop", false);
	    int nRightIndex = 12;
	    if(!AuthServer.hasRightInObjects(loginUser, channels, nRightIndex))
	    	throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
	    			"ChannelServiceProvider.label1", "您没有权限删除这些栏目[ID=")+channels.getIdListAsString() + "].");
		int nSize = channels.size();
		for(int i = 0; i < nSize; i++) {
		    Channel channel = (Channel) channels.getAt(i);
		    // findByIds can leave null slots, which are skipped rather than treated as errors.
		    if (channel != null) {
		        m_oChannelMgr.delete(channel, bDrop);
		    } 
		}
	}
		
		
	/**
	 * 获取父对象（栏目或站点）下的子栏目
	 */
	@Override
	public Object query(MethodContext _methContext) throws Throwable {
		// Picks one of three modes. A positive SiblingChannelId lists the children of that
		// channel's host. Having neither ChannelId nor SiteId runs an unrestricted filtered query.
		// Otherwise the children of the channel or site named by ChannelId or SiteId are listed.
		User loginUser = getLoginUser();
		int nSiblingChannelId = _methContext.getValue("SiblingChannelId", 0);
		BaseChannel parent = null;
		if (nSiblingChannelId > 0) {
			Channel channel = findChannelById(nSiblingChannelId);
			// findChannelById has already thrown if the sibling id is unknown, so only a missing
			// host can reach the check below.
			parent = channel.getHost();
			if (parent == null)
				throw new WCMException(101100, 
						I18NMessage.get(ChannelServiceProvider.class, 
						"ChannelServiceProvider.label2", "指定栏目[Id=")+nSiblingChannelId + I18NMessage.get(ChannelServiceProvider.class, 
								"ChannelServiceProvider.label3", "]的父栏目或者站点不存在！"));
		} else if (_methContext.getValue("ChannelId", 0) == 0
				&& _methContext.getValue("SiteId", 0) == 0) {
			// 如果没有指定父ChannelId或SiteId，查询满足条件的栏目
			return filterChannels(_methContext);
		}else
			parent = findBaseChannel(_methContext, "");

		// The sibling and explicit-parent modes both end here, so both get the type 1 and type 2
		// reordering done by getChildren.
		return getChildren(_methContext, loginUser, parent);
	}

	// 获取子栏目
	private Channels getChildren(MethodContext _methContext, User _loginUser,
			BaseChannel _parent) throws WCMException {
        // The caller's extra filter narrows the children returned by ChannelHelper, before the
        // type 1 and type 2 channels are pulled out and optionally put back at the front.
        WCMFilter extraFilter = _methContext.getExtraWCMFilter();
        Channels channels = ChannelHelper.getChildren(_loginUser, _parent, extraFilter);
		// 移除头条栏目或者图片新闻栏目
        Channel [] pTopOrPicChannel = new Channel [] {null, null};
        // Walking backwards keeps the indexes of unvisited entries stable while removeAt shifts
        // the tail. For example, children [A(0), B(2), C(1), D(0)] become [A, D] with B in slot 0
        // and C in slot 1.
        for (int i = channels.size() - 1; i >= 0; i--) {
            Channel channel = (Channel) channels.getAt(i);
            if (channel != null
                    && (channel.getType() == 2
                            || channel.getType() == 1)) {
                channels.removeAt(i, false);
                pTopOrPicChannel[channel.getType() == 2 ? 0
                        : 1] = channel;
            }
        }
		// 如果ExcludeTopOrPic为false,则将头条栏目和图片新闻栏目添加到栏目最前面的位置
        if(!_methContext.getValue("ExcludeTopOrPic" , false)) 
        {
        	// Continuing the example, B is inserted at 0 and C at 1, giving [B, C, A, D]. A
        	// missing slot is skipped without leaving a gap, because nIndex only advances on
        	// insert.
        	int nIndex = 0;
            for(int i = 0;i < pTopOrPicChannel.length;i++)
            	if(pTopOrPicChannel[i] != null)
            		channels.addElement(pTopOrPicChannel[i] ,nIndex++);
        }
		return channels;
	}

	/**
	 * 新建或者修改栏目
	 */
	@Override
	public int save(MethodContext _methodContext) throws Throwable {
		// ObjectId 0 means create a new channel under the parent from ParentId or SiteId; any
		// other id edits an existing channel and throws if it is not found.
		User loginUser = getLoginUser();
		Channel channel = null;
		BaseChannel parent = null;
		int nObjectId = _methodContext.getObjectId();
		if (nObjectId == 0) {
			// 新建模式
			channel = new Channel();
			parent = getParentChannelOrSite(_methodContext);
		} else {
			channel = Channel.findById(nObjectId);
			if (channel == null) {
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
						"ChannelServiceProvider.label4", "指定的栏目不存在![ObjectId=")+ _methodContext.getObjectId() + "]");
			}
		}
		
		// Creation is checked with index 11 on the parent, and editing with index 13 on the
		// channel itself.
		int nRightIndex = nObjectId == 0 ? 11 
				: 13;
		BaseChannel rightHost = nObjectId == 0 ? parent : channel;
		if (!AuthServer.hasRight(loginUser, rightHost, nRightIndex)) {
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label5", "您没有权限新建或者修改栏目![ObjectId=") + _methodContext.getObjectId() 
					+ "][Host="+ rightHost + "]");
		}

		// ObjectId is named as a logic field to setWCMObjectProperties, alongside the request
		// values copied onto the channel.
		String[] pLogicFields = new String[] { "ObjectId" };
		channel = (Channel) WCMAJAXServiceHelper.setWCMObjectProperties(
				loginUser, _methodContext, channel, pLogicFields);
		
		// Only a new channel gets its site set here; in that mode parent was resolved above, or
		// getParentChannelOrSite would already have thrown.
		if (channel.isAddMode())
			channel.setSite(parent.getSiteId());
		// Each flag is written only when its parameter is present, so an edit that omits a flag
		// keeps the stored value instead of taking the default shown.
		if (_methodContext.containsParameter("OnlySearch"))
			channel.setOnlySearch(_methodContext.getValue("OnlySearch", false));
		if (_methodContext.containsParameter("OnlyManager"))
			channel.setOnlyManager(_methodContext.getValue("OnlyManager", false));
		if (_methodContext.containsParameter("CanPub"))
			channel.setCanPub(_methodContext.getValue("CanPub", true));
		if (_methodContext.containsParameter("DoDeptFilter"))
			channel.setDoDeptFilter(_methodContext.getValue("DoDeptFilter", true));

		// The id returned after saving is the one saveForSpecial uses to reload the channel.
		m_oChannelMgr.save(channel);
		return channel.getId();
	}
	/**
	 * 获取指定上级栏目
	 * @param _methodContext
	 * @return
	 * @throws WCMException
	 */
	private BaseChannel getParentChannelOrSite(MethodContext _methodContext)
			throws WCMException {
		// A nonzero ParentId takes precedence, and SiteId is consulted only when ParentId is 0.
		// For example, ParentId=0 and SiteId=5 resolves site 5, while ParentId=0 and SiteId=0
		// throws.
		int nParentId = _methodContext.getValue("ParentId", 0);
		BaseChannel parent;
		if (nParentId == 0) {
			int nSiteId = _methodContext.getValue("SiteId", 0);
			if (nSiteId <= 0) {
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
								"ChannelServiceProvider.label6", "没有指定ParentId或者SiteId    "));
			}
			parent = WebSite.findById(nSiteId);
			if (parent == null)
				throw new WCMException(200006, 
						I18NMessage.makeObjectNotFound(new String[] {
						String.valueOf(nSiteId), 
						WCMTypes.getLowerObjName(103) }));
		} else {
			parent = Channel.findById(nParentId);
			if (parent == null)
				throw new WCMException(200006,I18NMessage.makeObjectNotFound(new String[] {
						String.valueOf(nParentId),
						WCMTypes.getLowerObjName(101) }));
		}
		return parent;
	}
	
	/**
	 * 获取指定栏目
	 */
	@Override
	public Object findById(MethodContext _context) throws Throwable {
        // ObjectId 0 returns an unsaved channel prefilled for a creation form, and no right check
        // is done on that path. Any other id must exist and pass right index 64.
        User loginUser = getLoginUser();
		if (_context.getObjectId() == 0) {
			Channel newChannel = new Channel();
			int nParentId = _context.getValue("ParentId", 0);
			int nSiteId = _context.getValue("SiteId", 0);
			// ParentId wins over SiteId, and the site is copied from the parent channel so the two
			// never disagree.
			if (nParentId > 0) {
				newChannel.setParent(nParentId);
				Channel parent = findChannelById(nParentId);
				newChannel.setSite(parent.getSiteId());
			} else if (nSiteId > 0) {
				newChannel.setSite(_context.getValue("SiteId", 0));
			}
			// ChnlType defaults to 0 when absent.
			newChannel.setType(_context.getValue("ChnlType", 0));
			newChannel.setCrUser(loginUser);

			return newChannel;
		}

		Channel channel = findChannelById(_context.getObjectId());
		int nRightIndex = 64;
        if (!AuthServer.hasRight(loginUser, channel, nRightIndex))
            throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
            		"ChannelServiceProvider.label9", "您[")
                    + loginUser.getName()
                    + I18NMessage.get(ChannelServiceProvider.class, 
                    		"ChannelServiceProvider.label10", "]没有权限访问栏目[Id=") + channel.getId() + "]！");
        
		return channel;
	}
	
	public Object filterChannels(MethodContext _context) throws Throwable {
        User loginUser = getLoginUser();
	    // No parent restriction is applied here; the result is whatever the extra filter selects
	    // for this user.
	    WCMFilter extraFilter = _context.getExtraWCMFilter();
        Channels oChannels = Channels.openWCMObjs(loginUser, extraFilter);
        
        return oChannels;
    }
    @Override
    public Object findByIds(MethodContext _context) throws Throwable {
	    User loginUser = getLoginUser();
        Channels channels = Channels.findByIds(loginUser, _context.getObjectIds());
        // Channels lacking right 64 are removed in place, so the caller may get fewer channels
        // than ids requested.
        ChannelHelper.removeNoRightChannel(loginUser, channels, 64);
        return channels;
    }
	public PageOperators getOperators(MethodContext _methContext)
			throws Throwable {
		// A positive ObjectId wins. Otherwise ObjectIds is used: one match yields single-object
		// operators under the key channel, and several yield set operators under the key channels.
		User loginUser = getLoginUser();
		int nObjectId = _methContext.getObjectId();
		if (nObjectId > 0) {
			Channel channel = findChannelById(nObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "channel", channel);
		}

		String sObjectIds = _methContext.getObjectIds();
		if (sObjectIds != null && sObjectIds.length() > 0) {
			Channels channels = Channels.findByIds(loginUser, sObjectIds);
			// An id list that matches nothing is reported as an error rather than returning an
			// empty operator set.
			if (channels.isEmpty())
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
						"ChannelServiceProvider.label11", "没有找到指定的栏目[ObjectIds=") + sObjectIds + "]！");

			if (channels.size() == 1) {
				return PageOperatorsForServiceHelper.makeCMSObjOpertators(
						loginUser, "channel", (CMSObj) channels.getAt(0));
			} else
				return PageOperatorsForServiceHelper
						.makeCMSBaseObjsOpertators(loginUser, "channels",
								channels);
		}
		// Reached only when ObjectId is not positive and ObjectIds is null or empty.
		throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
				"ChannelServiceProvider.label12", "不支持的操作获取方式！"));
	}

	/**
	 * 根据栏目ID获取栏目下的操作按钮
	 */
	public PageOperators getDocumentOperators(MethodContext _methContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int nObjectId = _methContext.getObjectId();
		// Only a positive ObjectId is supported; the operators are built under the key
		// documentInChannel for that channel.
		if (nObjectId > 0) {
			Channel channel = findChannelById(nObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "documentInChannel", channel);
		}
		throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
						"ChannelServiceProvider.label12", "不支持的操作获取方式！"));
	}

	/**
	 * 栏目下文档列表中操作按钮
	 */
	public PageOperators getOperatorsInChannel(MethodContext _methContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int nObjectId = _methContext.getObjectId();
		// Like getDocumentOperators, but the operators come from the key ChannelHost.
		if (nObjectId > 0) {
			Channel channel = findChannelById(nObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "ChannelHost", channel);
		}

		throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
				"ChannelServiceProvider.label12", "不支持的操作获取方式！"));
	}

	public String export(MethodContext _MethodContext) throws Throwable {
		User loginUser = getLoginUser();
		BaseChannel parent = null;
		// A parent is resolved only if either Parent-prefixed id is positive; otherwise the
		// channels come from ObjectIds.
		if(_MethodContext.getValue("ParentChannelId", 0) > 0 
		   || _MethodContext.getValue("ParentSiteId", 0) > 0)
			parent = findBaseChannel(_MethodContext, "Parent");

		boolean bContainsChildren = _MethodContext.getValue(
				"ContainsChildren", true);
		boolean bContainsRelated = _MethodContext.getValue(
				"ContainsRelated", false);
		
		Channels channels = null;
		// With a parent, the export list is the parent's children, including the ExcludeTopOrPic
		// reordering and the extra filter. Without one, the ids are kept only where right 13
		// holds.
		if (parent != null)
			channels = getChildren(_MethodContext, loginUser, parent);
		else {
			channels = Channels.findByIds(loginUser, _MethodContext.getObjectIds());
			ChannelHelper.removeNoRightChannel(loginUser, channels, 13);
		}
		// An empty selection returns this fixed marker string instead of an exported document, and
		// the content type is left unchanged.
		if (channels.isEmpty())
			return "no-available-channels";

		ChannelExporter exporter = (ChannelExporter) DreamFactory
				.createObjectById("ChannelExporter");
		// The content type is switched to HTML before the exporter's string result is returned to
		// the caller.
		_MethodContext.setContentTypeIsHTML();
		// ContainsChildren defaults to true and ContainsRelated to false; the remaining two
		// arguments are fixed for this entry point.
		return exporter.export(channels, bContainsChildren, bContainsRelated, false, true);
	}

	/**
	 * 导入栏目
	 * @param _MethodContext
	 * @return 导入结果报告
	 * @throws Throwable
	 */
	public String importChannels(MethodContext _MethodContext) throws Throwable {
		User loginUser = getLoginUser();
		// The destination comes from DstChannelId or DstSiteId; both file names are validated
		// before the right check on the destination.
		BaseChannel dstSiteOrChannel = findDstBaseChannel(_MethodContext);
		String sImportFile = _MethodContext.getValue("ImportFile");
		WCMAJAXServiceHelper.validateFile(sImportFile);
		String sImportXSLFile = _MethodContext.getValue("ImportXSLFile");
		WCMAJAXServiceHelper.validateFile(sImportXSLFile);

		if (!AuthServer.hasRight(loginUser, dstSiteOrChannel,
				11))
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label13", "对不起，您[")
					+ loginUser.getName()
					+ I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label14", "]没有权限在[") + dstSiteOrChannel + I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label15", "]导入栏目！"));

		ChannelImporter importer = (ChannelImporter) DreamFactory
				.createObjectById("ChannelImporter");
		// The importer returns a report collection, which is turned into the JSON/XML string sent
		// back.
		return importer.importFromFile(sImportFile, sImportXSLFile, dstSiteOrChannel).toJSONXML();
	}
	
	private BaseChannel findDstBaseChannel(MethodContext _MethodContext)
			throws WCMException {
		// Uses the Dst prefix, so it reads DstChannelId and DstSiteId.
		return findBaseChannel(_MethodContext, "Dst") ;
	}
	
    private BaseChannel findBaseChannel(MethodContext _MethodContext,String _sParamPre) throws WCMException
    {
        // The prefix selects the parameter pair: "" reads ChannelId and SiteId, and Parent reads
        // ParentChannelId and ParentSiteId. A positive channel id wins when both are given, and an
        // unknown id throws from the lookup helpers.
        int nChannelId = _MethodContext.getValue(_sParamPre + "ChannelId",0);
        int nSiteId = _MethodContext.getValue(_sParamPre + "SiteId",0);

        BaseChannel dstSiteOrChannel = null;
        if (nChannelId > 0)
            dstSiteOrChannel = findChannelById(nChannelId);
        else if (nSiteId > 0)
            dstSiteOrChannel = findSiteById(nSiteId);
        else
            throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
            		"ChannelServiceProvider.label16", "没有指定") + _sParamPre +I18NMessage.get(ChannelServiceProvider.class, 
            				"ChannelServiceProvider.label17", "ChannelId或者") + _sParamPre + "SiteId！");
        return dstSiteOrChannel ;  
    }
    
    /**
     * The values are comma-style id lists, not single numbers; channel ids take precedence, and
     * site ids are read only when no channel ids are given.
     */
    private List findDstBaseChannels(MethodContext _MethodContext) throws WCMException {
		String nChannelIds = _MethodContext.getValue("DstChannelId");
		String nSiteIds = _MethodContext.getValue("DstSiteId");

		List dstSitesOrChannels = new ArrayList();
        if (nChannelIds != null && nChannelIds.length() > 0) {
			Channels _chs = Channels.findByIds(ContextHelper.getLoginUser(), nChannelIds);
			for(int i = 0; i < _chs.size(); i++) {
				// Ids that do not resolve leave null slots, which are skipped, so the list may be
				// shorter than the id string.
				if(_chs.getAt(i) != null)
                    dstSitesOrChannels.add(_chs.getAt(i));
            }
		}
        else if (nSiteIds != null && nSiteIds.length() > 0) {
            WebSites _sites = WebSites.findByIds(ContextHelper.getLoginUser(), nSiteIds);
            for(int i = 0; i < _sites.size(); i++) {
                if(_sites.getAt(i) != null)
                    dstSitesOrChannels.add(_sites.getAt(i));
            }
        }
        else
            throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
            		"ChannelServiceProvider.label16", "没有指定") + "Dst" + I18NMessage.get(ChannelServiceProvider.class, 
            				"ChannelServiceProvider.label17", "ChannelId或者") + "DstSiteId！");
        return dstSitesOrChannels;
		
	}
	
	/**
	 * 栏目批量类似创建
	 * @param _MethodContext
	 * @return
	 * @throws Throwable
	 */
	public String createFrom(MethodContext _MethodContext) throws Throwable {

        User loginUser = getLoginUser();
        // Destinations come from findDstBaseChannels and the source from SrcChannelId, which must
        // resolve to a channel whose status is not negative.
        List dstSitesOrChannels = findDstBaseChannels(_MethodContext) ;
        int nSrcChannelId = _MethodContext.getValue("SrcChannelId" , 0) ;
        Channel srcChannel = findChannelById(nSrcChannelId) ;
        if(srcChannel.getStatus() < 0)
            throw new WCMException(200006,I18NMessage.makeObjectNotFound(
                    new String[]{String.valueOf(nSrcChannelId),WCMTypes.getLowerObjName(101)}));
        ChannelExporter exporter = (ChannelExporter) DreamFactory
            .createObjectById("ChannelExporter");
        ChannelImporter importer = (ChannelImporter) DreamFactory
            .createObjectById("ChannelImporter");
        // The source is exported once, and the same result is imported under every destination
        // inside the loop.
        String sXmlFile = exporter.export(srcChannel, true, true);
        
        BaseChannel oHost = null ;
        Reports resultReports = new Reports("类似创建栏目");
        // ids records every destination in order, including those that fail a right check.
        int [] ids = new int[dstSitesOrChannels.size()];
        for(int i = 0; i < dstSitesOrChannels.size() ; i++){
            oHost = (BaseChannel) dstSitesOrChannels.get(i);
            ids[i] = oHost.getId();
            // A failed right check on a destination (index 11) or on the source (index 13) adds a
            // failure report and moves on to the next destination instead of throwing.
            if (!AuthServer.hasRight(loginUser, oHost, 11)) {                
                String sTitle =I18NMessage.get(ChannelServiceProvider.class, 
                		"ChannelServiceProvider.label13", "对不起，您[") + loginUser.getName()
                        +I18NMessage.get(ChannelServiceProvider.class, 
                        		"ChannelServiceProvider.label45", "]没有权限")
                        +CMyString.format(I18NMessage.get(ChannelServiceProvider.class, 
                        		"ChannelServiceProvider.label47", "在[{1}]上进行 类似创建."), new Object[]{oHost});
                resultReports.getFailedReporter().add(new Report(sTitle));                
            }else if(!AuthServer.hasRight(loginUser, srcChannel, 13)){
                String sTitle =I18NMessage.get(ChannelServiceProvider.class, 
                		"ChannelServiceProvider.label13", "对不起，您[") + loginUser.getName()
                        +I18NMessage.get(ChannelServiceProvider.class, 
                        		"ChannelServiceProvider.label45", "]没有权限")
                        + CMyString.format(I18NMessage.get(ChannelServiceProvider.class, 
                        		"ChannelServiceProvider.label46", "从栏目[{0}]类似创建到[{1}]."), 
                        		 new Object[]{srcChannel.getDispDesc(), oHost});
                resultReports.getFailedReporter().add(new Report(sTitle));
            }else{
                try {
                    // No XSL file is used for the copy. The import is scored as failed if it
                    // reported any failure, and as succeeded only if it reported successes with no
                    // failures.
                    Reports reports = importer.importFromFile(sXmlFile, null, oHost);
                    List fails = reports.getFailedReporter();
                    List succs = reports.getSucessedReporter();
                    if (fails != null && fails.size() > 0) {
                        String sTitle = CMyString.format(
                        		I18NMessage.get(ChannelServiceProvider.class, 
                        		"ChannelServiceProvider.label44", "从栏目[{0}]类似创建到[{1}]失败！"), 
                        		 new Object[]{srcChannel.getDispDesc(), oHost});
                        resultReports.getFailedReporter().add(new Report(sTitle));
                    } else if (succs != null && succs.size() > 0) {
                        String sTitle = CMyString.format(
                        		I18NMessage.get(ChannelServiceProvider.class, 
                        		"ChannelServiceProvider.label43", "从栏目[{0}]类似创建到[{1}]成功！"),
                                new Object[]{srcChannel.getDispDesc(), oHost});
                        resultReports.getSucessedReporter().add(new Report(sTitle));
                    }
                } catch (WCMException e) {
                    // A WCMException from any import stops the whole loop and is rethrown with
                    // code 1100, so later destinations are not processed.
                    throw new WCMException(1100,I18NMessage.get(ChannelServiceProvider.class, 
                    		"ChannelServiceProvider.label25", "类似创建栏目失败!"), e);
                }
            }
        }
        resultReports.setResultIds(ids);
        // The result ids are also stored in the context under reports, besides being part of the
        // returned JSON/XML.
        _MethodContext.setValue("reports", resultReports.getResultIds());
        return resultReports.toJSONXML();
		
	}
	
	/**
	 * 移动栏目
	 */
	public void moveAsChild(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		// The destination right (index 11) is checked once, before any source is looked at.
		BaseChannel dstSiteOrChannel = findDstBaseChannel(_methodContext);
		if (!AuthServer.hasRight(loginUser, dstSiteOrChannel,
				11))
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label13", "对不起，您[")
					+ loginUser.getName()
					+ I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label14", "]没有权限在[")
					+ dstSiteOrChannel+ I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label26", "]下新增栏目！"));
		int nSrcChannelId = _methodContext.getValue("SrcChannelId", 0);
		// A positive SrcChannelId moves just that channel; only when it is absent is the
		// SrcChannelIds list used.
		if (nSrcChannelId > 0) {
			Channel srcChannel = findChannelById(nSrcChannelId);
			moveAsChild(loginUser, srcChannel, dstSiteOrChannel);
			return;
		}

		String sSrcChannelIds = _methodContext.getValue("SrcChannelIds");
		Channels channels = Channels.findByIds(loginUser, sSrcChannelIds);
		int nSize = channels.size();
		for(int i = 0; i < nSize; i++) {
			Channel srcChannel = (Channel) channels.getAt(i);
            // Each source is checked separately in the helper, and a failure throws and stops the
            // loop, so channels moved earlier stay moved.
            if (srcChannel != null)
            	moveAsChild(loginUser, srcChannel, dstSiteOrChannel);    
		}
	}

	private void moveAsChild(User _loginUser, Channel _srcChannel,
			BaseChannel _dstSiteOrChannel) throws WCMException {
		// Moving a channel needs index 12 on the source itself, in addition to the destination
		// check done by the caller.
		if (!AuthServer.hasRight(_loginUser, _srcChannel, 12))
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label13", "对不起，您[")
					+ _loginUser.getName()
					+ I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label27", "]没有权限移动栏目[") + _srcChannel.getDispDesc() + "]！");

		// The move mode passed to the manager is always 1 from this provider.
		m_oChannelMgr
				.moveTo(_srcChannel, _dstSiteOrChannel,
						1);
	}

	/**
	 * 改变兄弟栏目的排序
	 */
	public void changeOrder(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		int nSrcChannelId = _methodContext.getValue("SrcChannelId", 0);
		// The source must exist. A DstChannelId of 0 leaves dstChannel null, which isToFirst
		// treats as placing the source first.
		Channel srcChannel = findChannelById(nSrcChannelId);
		int nDstChannelId = _methodContext.getValue("DstChannelId", 0);
		// 如果nDstChannelId == 0则放到第一个
		Channel dstChannel = null;
		if (nDstChannelId > 0)
			dstChannel = findChannelById(nDstChannelId);

		if (!AuthServer.hasRight(loginUser, srcChannel,
				13))
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label13", "对不起，您[")
					+ loginUser.getName()
					+ I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label28", "]没有权限改变栏目[")
					+ srcChannel.getDispDesc() + I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label29", "]的顺序！"));

		// Besides the right check, a channel that canEdit rejects cannot be reordered; the error
		// names the locking user.
		if (!srcChannel.canEdit(loginUser))
			throw new WCMException(srcChannel + I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label30", "已经被[")
					+srcChannel.getLockerUserName()
					+ I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label31", "]锁定，您不能做任何移动操作！"));

		// The new order is -1 when there is no target or the target is type 1 or 2; otherwise the
		// source takes the target's order value. For example, dropping onto a type 0 channel with
		// order 7 saves the source with order 7.
		int nNewOrder = isToFirst(dstChannel) ? -1 : dstChannel.getOrder();
		srcChannel.setOrder(nNewOrder);
		m_oChannelMgr.save(srcChannel);
	}

	public Channels getRecycleChannels(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		BaseChannel oSiteOrChannel = findBaseChannel(_methodContext, "");
		// The query filter from the request is wrapped and passed to the recycle lookup under the
		// site or channel from ChannelId or SiteId.
		WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
		Channels channels = m_oChannelMgr.getRecycleChannels(oSiteOrChannel,
				filter);
		// Administrators get the full list; everyone else keeps only channels on which they hold
		// right 12.
		if (loginUser.isAdministrator())
			return channels;

		// Iterating from the end keeps indexes stable while removeAt removes entries.
		for (int i = channels.size() - 1; i >= 0; i--) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel == null
					|| !AuthServer.hasRight(loginUser, channel,
							12))
				channels.removeAt(i, false);
		}
		return channels;
	}

	public void restoreChannels(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		BaseChannel oSiteOrChannel = findBaseChannel(_methodContext, "");
		// With RestoreAll every recycled channel under the host is restored, and ObjectIds is then
		// ignored.
		boolean bRestoreAll = _methodContext.getValue("RestoreAll", false);
		Channels channels = null;
		if (bRestoreAll)
			channels = m_oChannelMgr.getRecycleChannels(oSiteOrChannel, null);
		else
			channels = Channels.findByIds(loginUser, _methodContext.getObjectIds());

		// An empty selection throws, while channels that fail the right check are skipped
		// silently, so a call can succeed without restoring anything.
		if (channels.size() == 0)
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label36", "栏目回收站中没有任何可以还原的栏目！"));
		int nSize = channels.size();
		for(int i = 0; i < nSize; i++) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel == null
					|| !AuthServer.hasRight(loginUser, channel,
							12))
				continue;
			m_oChannelMgr.restore(channel);
		}
	}

	public void clearRecycle(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		BaseChannel oSiteOrChannel = findBaseChannel(_methodContext, "");
		// Every recycled channel under the host is permanently deleted (drop = true), skipping
		// null entries and channels without right 12.
		Channels channels = m_oChannelMgr.getRecycleChannels(oSiteOrChannel,
				null);
		if (channels.size() == 0)
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label38", "栏目回收站中没有任何可以删除的栏目！"));
		int nSize = channels.size();
		for(int i = 0; i < nSize; i++) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel == null
					|| !AuthServer.hasRight(loginUser, channel,
							12))
				continue;

			m_oChannelMgr.delete(channel, true);
		}
	}

	/**
	 * 同一站点下是否存在相同栏目名称的栏目
	 */
	public boolean existsSimilarName(MethodContext _methodContext)
			throws Throwable {
		// Without SiteId, the site is taken from the channel being edited. For a new channel
		// (ObjectId 0) with no SiteId, the query searches site 0.
		int nSiteId = _methodContext.getValue("SiteId", 0);
		int nObjectid = _methodContext.getObjectId() ;
		if(nSiteId == 0)
		{
			Channel channel = Channel.findById(nObjectid) ;
			if(channel != null)
			{
				nSiteId = channel.getSiteId();
			}
		}
		// The query counts other channels in the site with this name, excluding the channel itself
		// through ChannelId<>?, and any positive result counts as a duplicate.
		WCMFilter aFilter = new WCMFilter("WCMCHANNEL" ,
				"SiteId=? and ChnlName=? and ChannelId<>?" ,"" ,"ChannelId") ;
		aFilter.addSearchValues(0,nSiteId) ;
		aFilter.addSearchValues(1,_methodContext.getValue("ChannelName")) ;
		aFilter.addSearchValues(2,nObjectid) ;
		return DBManager.getDBManager().sqlExecuteIntQuery(aFilter) > 0;
	}

	/**
	 * 同一级栏目下是否存在栏目发布路径
	 */
	public Object existsSimilarDataPath(MethodContext _methodContext) throws Throwable {
		// Looks for a sibling under the same site and parent, other than the channel itself, whose
		// publish config has the requested DataPath.
		WCMFilter aFilter = new WCMFilter("WCMCHANNEL" ,
				"SiteId=? and ParentId=? and ChannelId<>? and exists(select FolderId from WCMFolderPublishConfig where FolderType=101 and FolderId=WCMChannel.ChannelId and DataPath=?)" ,"" ,"ChannelId") ;
		int nSiteId = _methodContext.getValue("SiteId" , 0),
			nParentId = _methodContext.getValue("ParentId" , 0),
			nChnlId = _methodContext.getObjectId() ;
		// 修改栏目时若未传SiteId，则从栏目本身取SiteId和ParentId
		if(nSiteId == 0 && nChnlId != 0) 
		{
			Channel chnl = Channel.findById(nChnlId);
			
			if(chnl == null)
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
						"ChannelServiceProvider.label39", "无法获取到[ID=") + nChnlId + I18NMessage.get(ChannelServiceProvider.class, 
								"ChannelServiceProvider.label40", "]的栏目!"));
			nSiteId =  chnl.getSiteId() ;
			nParentId =  chnl.getParentId();
		}
		// Values are added in the order of the four placeholders in the where clause, so this
		// order must match it.
		aFilter.addSearchValues(nSiteId) ;
		aFilter.addSearchValues(nParentId) ;
		aFilter.addSearchValues(nChnlId) ;
		aFilter.addSearchValues(_methodContext.getValue("DataPath")) ;
		int nTheChnlId = DBManager.getDBManager().sqlExecuteIntQuery(aFilter) ;
		// A hit is returned as the channel description and id joined by a hyphen, for example
		// Sports-42. No hit, or an id that cannot be reloaded, returns an empty string.
		if(nTheChnlId > 0) {
			// 返回栏目名称和栏目ID
			Channel theChnl = Channel.findById(nTheChnlId) ;
			if(theChnl == null) 
				return "" ;
			return theChnl.getDesc() + "-" + theChnl.getId();
		}
		return "";
	}

	/**
     * @deprecated
     */
    @Deprecated
    public String checkSQLValid(MethodContext _context) throws WCMException {
	    // The two parameters are read but not used; the reply is always the fixed map serialised
	    // as JSON.
	    _context.getValue("queryby");
	    _context.getValue("orderby");
        HashMap result = new HashMap(2);
        result.put("sql","Deprecated");
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
    }
	
	private Channel findChannelById(int _nObjectId) throws WCMException {
		// Non-positive ids return null instead of throwing, so callers that pass a missing
		// parameter get null. Any positive id that is unknown throws with code 200006.
		if (_nObjectId <= 0)
			return null;
		Channel channel = Channel.findById(_nObjectId);
		if (channel == null)
			throw new WCMException(200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(_nObjectId),
							WCMTypes.getLowerObjName(101) }));
		return channel;
	}

	private WebSite findSiteById(int _nObjectId) throws WCMException {
		// Unlike findChannelById, there is no guard for non-positive ids; the lookup result alone
		// decides whether it throws.
		WebSite site = WebSite.findById(_nObjectId);
		if (site == null)
			throw new WCMException(200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(_nObjectId),
							WCMTypes.getLowerObjName(103) }));

		return site;
	}

    private User getLoginUser() {
        User loginUser = ContextHelper.getLoginUser();
        return loginUser;
    }
	
	private boolean isToFirst(Channel _dstChannel) {
		// A null target and types 1 and 2 both mean the moved channel goes to the first position,
		// so nothing can be placed between those channels and the front.
		if (_dstChannel == null)
			return true;

		// 头条栏目和图片新闻栏目
		switch (_dstChannel.getType()) {
		case 1:
		case 2:
			return true;
		default:
			return false;
		}
	}
	
	public void createFromFile(MethodContext _methodContext) throws WCMException {
		User loginUser = getLoginUser();
		// The file name is mapped to a storage directory, and the two are joined into the full
		// path that is checked next.
		String sImportFile = _methodContext.getValue("ImportFile") ;
		String sImportDir = FilesMan.getFilesMan().mapFilePath(sImportFile,0);
		sImportFile = sImportDir + sImportFile;
		// The path check runs before the destination lookup and before the right check, so an
		// out-of-folder path fails first.
		checkFileInFolder(sImportDir, sImportFile);
		BaseChannel parent = findDstBaseChannel(_methodContext);
		if (!AuthServer.hasRight(loginUser, parent, 11))
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label5", "您没有权限新建或者修改栏目![ObjectId=") + _methodContext.getObjectId() 
					+ "][Host="+ parent + "]");
		IVChannelParser parser = (IVChannelParser) DreamFactory.createObjectById("IVChannelParser");
		// The file is parsed into a VChannel before anything is saved, so a parse failure leaves
		// nothing written.
		VChannel vchannel = parser.parse(sImportFile);
		
		VChannelManager manager = (VChannelManager) DreamFactory.createObjectById("VChannelManager");
		StringBuffer url = _methodContext.getServiceContext().getRequest().getRequestURL();
		String uri = _methodContext.getServiceContext().getRequest().getRequestURI();
		// 去掉请求路径，只保留协议、主机和端口
		url.replace(url.indexOf(uri), url.length(), "");
		ContextParameters.set1(url.toString());
		// The parent's isSite flag selects which save overload receives the parsed channel tree.
		if (parent.isSite())
			manager.save((WebSite) parent, vchannel);
		else
			manager.save((Channel) parent, vchannel);
		ContextParameters.get1();
	}
	
	private static void checkFileInFolder(String _sDir, String _sFilePath) throws WCMException {
		try {
			// Both paths are canonicalised so that .. segments and links are resolved before
			// comparing them; a null directory is treated as an empty path.
			String sBase = new File(_sDir == null ? "" : _sDir).getCanonicalPath();
			// The trailing separator stops a sibling folder with the same prefix from passing. For
			// example, base /data/up becomes /data/up/, so /data/upload/x fails the startsWith
			// check.
			if (!sBase.endsWith(File.separator))
				sBase = sBase + File.separator;
			String sPath = new File(_sFilePath).getCanonicalPath();
			if (!sPath.startsWith(sBase))
				throw new WCMException("Invalid file [" + _sFilePath + "]");
		} catch (IOException e) {
			// An IOException while resolving either path is reported as an invalid file, with code
			// 1100.
			throw new WCMException(1100, "Invalid file [" + _sFilePath + "]", e);
		}
	}

	/**
	 * 获取指定栏目下的子栏目树型结构
	 * @param _methodContext
	 * @return 子栏目节点的HTML
	 * @throws WCMException
	 */
	public String createChannelTreeHTMLOfIds(MethodContext _methodContext)throws WCMException{
		User loginUser = getLoginUser();
		// Only direct children are rendered, with no extra filter; nested levels get an empty list
		// that a later request can fill.
		int nChannelId = _methodContext.getValue("ChannelId",0);
		Channel channel = Channel.findById(nChannelId);
		if (channel == null)
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
					"ChannelServiceProvider.label39", "无法获取到[ID=") + nChannelId + I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label40", "]的栏目!"));
		StringBuffer sbResult = new StringBuffer(4096);
		Channels childChannels = ChannelHelper.getChildren(loginUser, channel, new WCMFilter());
		// A channel with no visible children yields an empty string rather than an empty
		// container.
		if (childChannels.size() <= 0)
			return "";
		//开始创建树结构
		int nSize = childChannels.size();
		for(int i = 0; i < nSize; i++) {
			Channel _oChannel = (Channel) childChannels.getAt(i);
			if (_oChannel != null) {
				makeChannelHTML(sbResult, _oChannel);
			}
		}	
		return sbResult.toString();
	}
	
	
	/**
	 * 生成一个栏目节点，有子栏目时追加空的子列表
	 * @param _sbResult
	 * @param _channel
	 */
	private void makeChannelHTML(StringBuffer _sbResult,Channel _channel)throws WCMException{
		// A positive result from the child query adds an empty ul after the node, marking it as
		// expandable.
		if(_channel == null) return;
		appendOneChannelHTML(_sbResult,_channel);
		//查询数据库
		final String SQL_QUERY_CHILD = "Select ChannelId from WCMChannel Where ParentId=?";
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_CHILD,new int[]{_channel.getId()});
		if(nId > 0){
			_sbResult.append("<ul></ul>\n");
		}	
	}
	
	
	/**
	 * 生成单个栏目节点的HTML
	 * @param _sbResult
	 * @param _channel
	 */
	private void appendOneChannelHTML(StringBuffer _sbResult ,Channel _channel)throws WCMException{
		//查询数据库
		final String SQL_QUERY_CHILD = "Select ChannelId from WCMChannel Where ParentId=?";
		// The same child query as makeChannelHTML is repeated here; a positive result adds the
		// onlyNode attribute to the div.
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_CHILD,new int[]{_channel.getId()});
		
		boolean bHasChild = false;
		if(nId > 0){
			bHasChild = true;
		}
		_sbResult.append("<div objectId=");
		_sbResult.append("'");
		_sbResult.append(_channel.getId());
		_sbResult.append("'");
		_sbResult.append(" id=");
		_sbResult.append("'");
		_sbResult.append("node_");
		_sbResult.append(_channel.getId());
		_sbResult.append("'");
		if(bHasChild){
			_sbResult.append(" onlyNode='true'");
		}
		_sbResult.append(" title=");
		_sbResult.append("'");
		_sbResult.append("ID:");		
		_sbResult.append(_channel.getId());
		_sbResult.append("'");
		_sbResult.append(" chnlOrder=");
		_sbResult.append("'");
		_sbResult.append(_channel.getOrder());
		_sbResult.append("'");
		_sbResult.append(">");
		_sbResult.append("<a href=#>");
		// Only the description goes through transDisplay; the id and order are numeric values
		// appended directly.
		_sbResult.append(CMyString.transDisplay(_channel.getDesc()));
		_sbResult.append("</a></div>");
	}
	
	
	
    public int saveForSpecial(MethodContext _methContext) throws Throwable {
        
        //自动去除栏目名称最后的数字，如创建者_1234 ,
        int nParentId = Integer.valueOf(_methContext.getValue("PARENTID"));
        BaseChannel destHost = null ;
        if(nParentId != 0) {
            destHost = (BaseChannel)BaseChannel.findById(101 ,nParentId);
            if(destHost == null) 
                throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,"ChannelServiceProvider.label4", "指定的栏目不存在![ObjectId=") + nParentId + "]");
        }
        else {
            WCMFilter filter = new WCMFilter();
            // 没有父栏目时放到专题库站点下
            filter.setWhere("SiteName = ?");
            // Only the first site with that exact name is used; if none exists, destHost stays
            // null and the name is not deduplicated.
            filter.addSearchValues(0, "专题库");
            
            WebSites websites = WebSites.openWCMObjs(ContextHelper.getLoginUser(), filter);
            if (websites.size() > 0)
                destHost = (WebSite) websites.getAt(0);
        }
        
        if(destHost != null) {
            String _ChnlName =(String) _methContext.getValue("CHNLNAME");
            // Stores the deduplicated name back into the context so that save picks it up through
            // setWCMObjectProperties.
            _methContext.setValue("CHNLNAME", this.getNewChnlName(_ChnlName,destHost));
        }
        
        // The channel is created or updated through the regular save path, with the same right
        // checks, and then reloaded by its id.
        int nChannelId = this.save(_methContext) ;
        Channel channel = Channel.findById(nChannelId);
        if (channel == null) {
            throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,"ChannelServiceProvider.label4","指定的栏目不存在![ObjectId=") + nChannelId + "]");
        }
        Special special = null ;
        // 以下代码是为了适应栏目添加操作的参数中没有包含专题ID(SPECIALID)的情况，从专题当前的栏目获取专题ID(SPECIALID)
        int nSpeicalId=_methContext.getValue("SPECIALID",0);
        boolean bDataOper4Chnl = _methContext.getValue("bDataOper4Chnl",false);
        // With bDataOper4Chnl, the special is found from the parent channel instead of SPECIALID.
        // If none is found, the method returns early and no publish config is written.
        if (bDataOper4Chnl) {
			ISpecialMgr specialMgr = (ISpecialMgr) DreamFactory.createObjectById("ISpecialMgr");
			Special currSpecial = specialMgr.findSpecialByChnlId(getLoginUser(), nParentId);
			if (currSpecial == null)
			{
				return nChannelId;
			} 
			nSpeicalId=currSpecial.getId();
		}
		special = Special.findById(nSpeicalId);
        if (special == null)
            throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,"ChannelServiceProvider.label4","指定的专题不存在![ObjectId=") + nSpeicalId + "]");

        // The publish config of the new channel uses its own id as the data path, for example
        // channel 315 publishes under 315.
        IPublishElement publishElement = PublishElementFactory.lookupElement(101, nChannelId);
        WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder)publishElement);
        currPublishConfig.setFolderType(101, nChannelId);
        currPublishConfig.setDataPath(nChannelId+"");
        currPublishConfig.canEdit(getLoginUser()) ;
        // Templates are copied in before the config is saved, so the saved config already carries
        // them.
        this.setTemplate(channel,currPublishConfig);
        currPublishConfig.save(getLoginUser());
        return nChannelId;
    }
    
    /**
     * 根据_oChannel的父栏目设置_oChannel的模板ID
     * @param _oChannel 当前栏目
     * @param _currPublishConfig 当前发布配置
     * @throws WCMException
     */
    private void setTemplate(Channel _oChannel,WCMFolderPublishConfig _currPublishConfig) throws WCMException {
        // Without a parent channel, for example a channel placed directly under a site, no
        // templates are set.
        Channel oParentChannel = _oChannel.getParent();
        if(oParentChannel == null)
            return;
        // A parent whose own ParentId is 0 is a top-level channel; in that case the outline
        // template is searched among the parent's managed templates instead of taken from its
        // default.
        boolean isSpecialChannel = (oParentChannel.getParentId() == 0);
        int nParentChannelId = oParentChannel.getId();
        IPublishElement oParentChnlElement = PublishElementFactory.lookupElement(101, nParentChannelId);
        WCMFolderPublishConfig oParentChnlPublishConfig = new WCMFolderPublishConfig((IPublishFolder)oParentChnlElement);
        int nOutlineTemplateId = 0;
        if(isSpecialChannel) {
            TemplateMgr m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
            String sWhere = "VISUAL=1 and TEMPNAME like '分类首页模板%'";
            WCMFilter aFilter = new WCMFilter("", sWhere, "CRTIME asc");
            // The where clause and CRTIME ascending order mean the oldest matching template is
            // taken first; the loop stops at the first non-null entry.
            Templates oOutlineTemplates = m_oTemplateMgr.getManagedTemplates((IPublishFolder)oParentChnlElement, 1, aFilter, false);
            int size = oOutlineTemplates.size();
            for(int i=0; i < size; i++) {
                Template currOutlineTemplate = ((Template) oOutlineTemplates.getAt(i));
                if(currOutlineTemplate != null) {
                    nOutlineTemplateId = currOutlineTemplate.getId();
                    break;
                }
            }
            if(nOutlineTemplateId == 0)
                nOutlineTemplateId = this.findTemplateOfSite(_oChannel,1);
        }
        else {
            nOutlineTemplateId = oParentChnlPublishConfig.getDefaultOutlineTemplateId();
            if(nOutlineTemplateId == 0)
                nOutlineTemplateId = this.findTemplateOfSite(_oChannel,1);
        }
        // A result of 0 means no template was found in the parent or the site, and the config
        // keeps its current value.
        if(nOutlineTemplateId != 0)
            _currPublishConfig.setOutlineTemplateId(nOutlineTemplateId+"");
        
        int nDetailTemplateId = 0;
        // The detail template comes from the parent's config, falling back to the site's detail
        // template when it is 0.
        nDetailTemplateId = oParentChnlPublishConfig.getDetailTemplateId();
        if(nDetailTemplateId == 0)
            nDetailTemplateId = findTemplateOfSite(_oChannel,2);
        if(nDetailTemplateId != 0)
            _currPublishConfig.setDetailTemplateId(nDetailTemplateId);
    }
    
    /**
     * 从栏目所在站点中找一个模板
     * @param _oChannel 当前栏目
     * @param _nTempalteType 模板类型：1为概览模板，2为细览模板
     * @return 第一个模板，如果找不到返回0
     * @throws WCMException
     */
    private int findTemplateOfSite(Channel _oChannel,int _nTempalteType) throws WCMException {
        if(_oChannel == null)
        	return 0;
    	// The lookup is made on the channel's site (type 103), not on the channel or its parent.
    	IPublishElement publishElement = PublishElementFactory.lookupElement(103, _oChannel.getSiteId());
        TemplateEmployMgr templateEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
        if (_nTempalteType == 1) {
			Templates templats = templateEmployMgr.getOtherOutlineTemplates((IPublishFolder) publishElement);
			// For outline templates only the first entry is used; an empty list or an unknown type
			// falls through to 0.
			if (templats.size() > 0) {
				Template oOutlineTemplate = (Template) templats.getAt(0);
				return oOutlineTemplate.getId();
			}
		}
		else if (_nTempalteType == 2) {
			Template oDetailTemplate = templateEmployMgr.getDetailTemplate((IPublishFolder) publishElement);
			if (oDetailTemplate != null)
				return oDetailTemplate.getId();
		}
        return 0;
    }

    private String getNewChnlName(String _sChnlName ,BaseChannel _destSiteOrChnl) throws Throwable {
        String sChnlName = _sChnlName;
        // An unused name is returned unchanged.
        if(!this.existsChnlName(sChnlName,_destSiteOrChnl)) //栏目名称不重复，即允许添加    
            return sChnlName ;
        // Any run of _digits groups is removed from the name before new suffixes are tried. For
        // example, News_12_3 becomes News.
        sChnlName = sChnlName.replaceAll("(_\\d+)+","");
        String sNewChnlName = sChnlName ;
        // Suffixes start at the current maximum channel id and count up. For example, with a
        // maximum of 540, the loop tries News, then News_540, News_541, and so on until one is
        // free.
        int nPostNumber = DBManager.getDBManager().sqlExecuteIntQuery("select max(channelid) from wcmchannel", new int[0]);
        while(this.existsChnlName(sNewChnlName,_destSiteOrChnl)) {
            sNewChnlName = sChnlName + "_" + nPostNumber++;
        }
        return sNewChnlName;
    }
    /**
     * 判断栏目名称在相应站点下是否重复
     * @param _sChnlName
     * @param _destSiteOrChnl
     * @return
     */
    private boolean existsChnlName(String _sChnlName ,BaseChannel _destSiteOrChnl) {
        // Names are compared per site, not per parent: a channel host contributes its site id and
        // a site host its own id. Any other host type reports no clash.
        if(_destSiteOrChnl instanceof Channel)
            return Channel.findByName(_destSiteOrChnl.getSiteId(),_sChnlName) != null;
        else if(_destSiteOrChnl instanceof WebSite)
            return Channel.findByName(_destSiteOrChnl.getId(),_sChnlName) != null;
        return false;
    }
    
    public Object findChannelByPath(MethodContext _context) throws Throwable {
        User loginUser = this.getLoginUser();
        String sChnlPath = _context.getValue("ChnlPath");
        // An unknown path returns null without a right check; a channel that is found must pass
        // right index 64, or an exception is thrown.
        Channel oChannel = m_oChannelMgr.getChannelByPath(sChnlPath);
        if(oChannel == null)
        	return oChannel;
        int nRightIndex = 64;
        if (!AuthServer.hasRight(loginUser, oChannel, nRightIndex))
            throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, 
            		"ChannelServiceProvider.label9", "您[")
                    + loginUser.getName()
                    + I18NMessage.get(ChannelServiceProvider.class, 
                    		"ChannelServiceProvider.label10", "]没有权限访问栏目[Id=") + oChannel.getId() + "]！");
        
		return oChannel;
    }
}
