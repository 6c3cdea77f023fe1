/*
 * Exposes previewing, publishing and removal of published pages for sites, channels and documents,
 * plus control of queued publish tasks. Most requests are null-checked, checked against a numeric
 * right of the logged-in user through AuthServer, turned into folder or content elements by
 * PublishElementFactory, and handed to the PublishServer obtained from getInstance. Failures are
 * rethrown as WCMException or WCMDatainvalidException with codes such as 10, 1002 and 1100.
 * Collection overloads either loop into the single-item methods or check every item first and then
 * make one batch server call. Task actions look tasks up by id for the login user and allow only
 * the task creator or an administrator, while task listings go through a separate task manager.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskMgr;
import com.calbedor.components.common.publish.domain.taskdispatch.PublishTaskRuntime;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.service.IPublishService;

import java.util.Iterator;

public class PublishService implements IPublishService {
	
	/**
	 * Set once in the constructor and shared by every preview, publish, delete and task-control
	 * call of this instance.
	 */
	private PublishServer m_oPublishServer = null;
	
	/**
	 * Created by DreamFactory under the id IPublishTaskMgr; only the two task listing methods use
	 * it, while task actions go through the publish server.
	 */
	private IPublishTaskMgr m_oPublishTaskMgr = null;
	
	public PublishService() {
		m_oPublishServer = PublishServer.getInstance();
		m_oPublishTaskMgr = (IPublishTaskMgr)DreamFactory.createObjectById("IPublishTaskMgr");
	}
	
	/**
	 * Most right and ownership checks read the user through this method; the task lookups by id
	 * call ContextHelper directly instead.
	 */
	public User getLoginUser() {
		return  ContextHelper.getLoginUser();
	}
	
	public String[] preview(BaseChannel channel, String []templateIds) throws WCMException {
		if (channel == null) {
			throw new WCMDatainvalidException(10, I18NMessage.get(PublishService.class, "PublishService.label1", "指定站点/频道对象为空！"));
		}

		// A site needs right 3 and any other channel needs right 15, held on the channel itself.
		int nRightId = channel.isSite() ? 3 : 15;
		if (!AuthServer.hasRight(getLoginUser(), channel, nRightId)) {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label2", "您没有权限预览") + getSiteOrChannelMsg(channel));
		}
		
		// The channel becomes a publish folder, and the server renders it with the given template
		// ids; its result array is returned as is.
		try {
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			return m_oPublishServer.previewFolder(oFolder, templateIds);
		} catch (WCMDatainvalidException e) {
			// Data errors are rethrown with the server's detail text from getMyMessage appended;
			// any other WCMException is wrapped with code 10 and a message naming site or channel.
			throw new WCMDatainvalidException(I18NMessage.get(PublishService.class, "PublishService.label3", "预览[")+channel+I18NMessage.get(PublishService.class, "PublishService.label4", "]失败——数据有误：\n")+e.getMyMessage()); 
		} catch (WCMException e) {
			throw new WCMException(10, 
					I18NMessage.get(PublishService.class, "PublishService.label5", "预览") + (channel.isSite() ? I18NMessage.get(PublishService.class, "PublishService.label6", "站点") : I18NMessage.get(PublishService.class, "PublishService.label7", "频道")) + I18NMessage.get(PublishService.class, "PublishService.label8", "失败"), 
					e);
		}
	}
	
	/**
	 * Builds the object part of denial messages; for example, a channel named News with id 12
	 * gives 频道[News](ID=12), and a site gives the same text with 站点.
	 */
	private String getSiteOrChannelMsg(BaseChannel channel) {
		return (channel.isSite() ? I18NMessage.get(PublishService.class, "PublishService.label6", "站点") : I18NMessage.get(PublishService.class, "PublishService.label7", "频道")) + "[" + channel.getName() + "](ID="+channel.getId()+")";
	}

	public String preview(Document document, String []templateIds) throws WCMException {
		if (document == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label9", "指定文档对象为空！"));
		}

		Channel channel = document.getChannel(); // 选择主站点/主频道
		return preview(document, channel, templateIds);
	}
	
	public String preview(Document document, Channel channel, String []templateIds) throws WCMException {
		if (document == null) {
			throw new WCMDatainvalidException(10, I18NMessage.get(PublishService.class, "PublishService.label9", "指定文档对象为空！"));
		}
		// Right 38 is checked on the document, not on the channel; the channel appears only in the
		// denial text.
		if (!AuthServer.hasRight(getLoginUser(), document, 38)) {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label2", "您没有权限预览") + getSiteOrChannelMsg(channel) + I18NMessage.get(PublishService.class, "PublishService.label10", "中的文档"));
		}
		
		try {
			IPublishContent oContent = (IPublishContent)PublishElementFactory.makeElementFrom(document);
			
			// Attaching the folder makes the preview render the document as placed in the given
			// channel, which need not be its own channel.
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			oContent.setFolder(oFolder);
			
			return m_oPublishServer.previewContent(oContent, templateIds);			
		} catch (WCMDatainvalidException e) {
			throw new WCMDatainvalidException(I18NMessage.get(PublishService.class, "PublishService.label3", "预览[")+document+I18NMessage.get(PublishService.class, "PublishService.label11", "]失败-数据有误：")+e.getMyMessage(), e); 
		} catch (Exception e) {
			// Every other exception, including unchecked ones, becomes code 1100 with the cause
			// kept.
			throw new WCMException(1100, "Failed to preview the document!", e);
		}
	}

	/**
	 * 使用指定的打印模板预览文档
	 * @param document
	 * @param channel
	 * @param templateIds
	 * @param printtemplate 打印模板ID
	 * @return
	 * @throws WCMException
	 */
	public String previewInfoviewPrint(Document document, Channel channel, String []templateIds,final int printtemplate) throws WCMException {
		if (document == null) {
			throw new WCMDatainvalidException(10, I18NMessage.get(PublishService.class, "PublishService.label9", "指定文档对象为空！"));
		}
		if (!AuthServer.hasRight(getLoginUser(), document, 38)) {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label2", "您没有权限预览") + getSiteOrChannelMsg(channel) + I18NMessage.get(PublishService.class, "PublishService.label10", "中的文档"));
		}
		
		try {
			IPublishContent oContent = (IPublishContent)PublishElementFactory.makeElementFrom(document);
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			oContent.setFolder(oFolder);
			Template template=null;
			// The print template is looked up by its numeric id and passed to the server beside
			// the ordinary template ids; everything else matches the plain document preview.
			template=Template.findById(printtemplate);
			return m_oPublishServer.previewContent(oContent, templateIds,template);			
		} catch (WCMDatainvalidException e) {
			throw new WCMDatainvalidException(I18NMessage.get(PublishService.class, "PublishService.label3", "预览[")+document+I18NMessage.get(PublishService.class, "PublishService.label11", "]失败-数据有误：")+e.getMyMessage(), e); 
		} catch (Exception e) {
			throw new WCMException(1100, "Failed to preview the document!", e);
		}
	}

	public void publish(BaseChannel channel, int nModal) throws WCMException {
		//判断当前登录用户是否有发布权限
		if (channel == null) {
			throw new WCMDatainvalidException(10, 
					I18NMessage.get(PublishService.class, "PublishService.label1", "指定站点/频道对象为空！"));
		}
		
		// nModal 2 selects right 4 for a site and 16 for a channel, and the denial text calls it
		// full publishing; every other mode selects 5 or 17. For example, a channel with nModal 1
		// needs right 17.
		int nRightId = 0;
		if (channel.isSite()) {
			nRightId = nModal == 2 ? 4 : 5;
		} else { // 频道发布权限—>对应站点的频道发布权限
			nRightId = nModal == 2 ? 16 : 17;
		}
		if (!AuthServer.hasRight(getLoginUser(), channel, nRightId)) {
			throw new WCMDatainvalidException(1002, 
					I18NMessage.get(PublishService.class, "PublishService.label12", "您没有权限")+ (nModal == 2 ? 
							I18NMessage.get(PublishService.class, "PublishService.label13", "完全"):I18NMessage.get(PublishService.class, "PublishService.label14", "快速"))+I18NMessage.get(PublishService.class, "PublishService.label15", "发布")+	getSiteOrChannelMsg(channel));
		}
		try {
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			// The server receives the mode unchanged; only the right chosen above depends on it.
			m_oPublishServer.publishFolder(oFolder, nModal);
		} catch (WCMDatainvalidException e) {
			// Both failure branches rethrow as WCMDatainvalidException with code 1100: data errors
			// carry the detail from getMyMessage, others only the channel and a generic text.
			throw new WCMDatainvalidException(1100, 
					I18NMessage.get(PublishService.class, "PublishService.label16", "发布[")+channel+I18NMessage.get(PublishService.class, "PublishService.label4", "]失败——数据有误：\n")+e.getMyMessage(), e);
		} catch (WCMException e) {
			throw new WCMDatainvalidException(1100, 
					I18NMessage.get(PublishService.class, "PublishService.label16", "发布[")+channel+I18NMessage.get(PublishService.class, "PublishService.label17", "]运行中出现异常！"), e);
		}
	}

	public void delete(BaseChannel channel) throws WCMException {
		if (channel == null) {
			throw new WCMDatainvalidException(I18NMessage.get(PublishService.class, "PublishService.label1", "指定站点/频道对象为空！"));
		}
		
		// Removing published pages needs the same right as non-full publishing, 5 for a site and
		// 17 for a channel.
		int nRightId = 0;
		if (channel.isSite()) {
			nRightId = 5;
		} else { // 频道发布权限—>对应站点的频道发布权限
			nRightId = 17;
		}
		if (!AuthServer.hasRight(getLoginUser(), channel, nRightId)) { // 采用快速发布的权限
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label18", "您没有权限发布") + getSiteOrChannelMsg(channel));
		}
		
		try {		
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			m_oPublishServer.deleteFolder(oFolder);
		} catch (Exception e) {
			// Any failure, checked or not, is reported as code 1100 naming site or channel, with
			// the cause attached.
			throw new WCMException(1100, "Failed to delete the " + (channel.isSite() ? "site" : "channel") + " publish pages!", e);
		}
	}

	public void publish(com.calbedor.components.wcm.content.persistent.Document document, int nModal) throws Exception {
		if (document == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label9", "指定文档对象为空！"));
		}
		// If the document yields no channel, the next method rejects it with the null-channel
		// message.
		Channel channel = document.getChannel(); //选择主站点/主频道
		publish(document, channel, nModal);
	}
	
	public void publish(com.calbedor.components.wcm.content.persistent.Document document, Channel channel, int nModal) throws Exception {
		if (document == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label9", "指定文档对象为空！"));
		}
		if(channel == null)
		{
			throw new WCMException(10,I18NMessage.get(PublishService.class,"PublishService.label19", "指定频道对象为空！"));
		}
		// Right 39 is checked on the document; the channel must be non-null because it becomes the
		// target folder.
		if (!AuthServer.hasRight(getLoginUser(), document, 39)) {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label18","您没有权限发布") + getSiteOrChannelMsg(channel) + I18NMessage.get(PublishService.class, "PublishService.label20","上的文档"));
		}
		
		try {
			IPublishContent oContent = (IPublishContent)PublishElementFactory.makeElementFrom(document);
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			oContent.setFolder(oFolder);
			
			m_oPublishServer.publishContent(oContent, nModal);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(PublishService.class, "PublishService.label21","发布文档失败!"), e);
		}
	}

	public void publish(Documents documents, int nModal) throws Exception {
		if (documents == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label22", "指定文档集合为null"));
		}
		
		if (documents.isEmpty()) {
			return;
		}
		
		Document doc = null;
		ChnlDoc relation = null;
		// Each document is published on its own main channel through publish(Document, int), so
		// rights are checked one at a time, and a denial or failure midway leaves earlier
		// documents already published. Null entries are skipped, and an empty collection returns
		// without work.
		for (int i = 0; i < documents.size(); i++) {
			doc = (Document)documents.getAt(i);
			if (doc == null) continue;
			
			publish(doc, nModal);
		}
	}

	public void publish(Documents documents, Channel channel,
			int nModal) throws Exception {
		// 撤销发布模式
		if (nModal == 7) {
			// Mode 7 is tested before the null checks, so delete(Documents, Channel) applies its
			// own null and empty handling instead.
			delete(documents, channel);
			return;
		}
		if (documents == null) {
			throw new WCMException(10, 
					I18NMessage.get(PublishService.class, "PublishService.label22", "指定文档集合为null"));
		}
		
		if(channel == null){
			throw new WCMException(10,
					I18NMessage.get(PublishService.class,"PublishService.label19", "指定频道对象为空！"));
		}
		
		if (documents.isEmpty()) {
			return;
		}
		
		// Rights for every document are checked before anything is published, so one denied
		// document stops the whole batch with nothing sent.
		User user = getLoginUser();
		for (int i = 0; i < documents.size(); i++) {
			Document doc = (Document)documents.getAt(i);
			if (doc == null) continue;
			
			if (!AuthServer.hasRight(user, doc, 39)) {
				throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label18","您没有权限发布") + getSiteOrChannelMsg(channel) + I18NMessage.get(PublishService.class, "PublishService.label20","上的文档"));
			}
		}
		
		try {
			// Unlike the single-document overload, the batch goes to the server in one
			// publishContents call with the shared channel as folder.
			IPublishElements oContents = PublishElementFactory.makeElementsFrom(documents);
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			m_oPublishServer.publishContents(oContents, oFolder, nModal);
		} catch (Exception e) {
			throw new WCMException(1100, "Failed to publish the contents collection!", e);
		}
	}

	public void delete(com.calbedor.components.wcm.content.persistent.Document document) throws WCMException {
		if (document == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label9", "指定文档对象为空！"));
		}
		
		// Removes the pages from the document's own channel; a null channel there is rejected by
		// the two-argument form.
		delete(document, document.getChannel());
	}
	
	public void delete(com.calbedor.components.wcm.content.persistent.Document document, Channel channel) throws WCMException {
		if (document == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label9", "指定文档对象为空！"));
		}
		if(channel == null){
			throw new WCMException(10,I18NMessage.get(PublishService.class,"PublishService.label19", "指定频道对象为空！"));
		}
		// Right 33 on the document is required to remove its published pages from the channel.
		if (!AuthServer.hasRight(getLoginUser(), document, 33)) {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label23", "您没有权限删除") + getSiteOrChannelMsg(channel) + I18NMessage.get(PublishService.class, "PublishService.label24", "上已发布的文档页面"));
		}
		
		try {
			IPublishContent oContent = (IPublishContent)PublishElementFactory.makeElementFrom(document);
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			oContent.setFolder(oFolder);
			m_oPublishServer.deleteContent(oContent);
		} catch (Exception e) {
			throw new WCMException(1100, "Failed to delete the published content!", e);
		}
	}

	public void delete(Documents documents) throws WCMException {
		if (documents == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label22", "指定文档集合为null"));
		}
		
		if (documents.isEmpty()) {
			return;
		}
		
		Document doc = null;
		ChnlDoc relation = null;
		// Each entry is removed from its own channel via delete(Document), so a denial or failure
		// stops the loop after earlier documents were already removed.
		for (int i = 0; i < documents.size(); i++) {
			doc = (Document)documents.getAt(i);
			if (doc == null) continue;
			
			delete(doc);
		}
	}

	public void delete(Documents documents, Channel channel) throws WCMException {
		if (documents == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label22", "指定文档集合为null"));
		}
		
		if(channel == null){
			throw new WCMException(10,I18NMessage.get(PublishService.class,"PublishService.label19", "指定频道对象为空！"));
		}
		
		if (documents.isEmpty()) {
			return;
		}
		
		ChnlDoc relation;
		Channel relChannel ;
		Channels relChannels = null;
		Document doc;
		// Created once before the loop and used only to look up quoted channels.
		DocumentMgr documentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		User user = getLoginUser();
		for (int i = 0; i < documents.size(); i++) {
			doc = (Document)documents.getAt(i);
			if (doc == null) continue;
			
			// Rights are checked in the same loop that collects channels, so a denial throws
			// before any server call.
			if (!AuthServer.hasRight(user, doc, 33)) {
				throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label23", "您没有权限删除") + getSiteOrChannelMsg(channel) + I18NMessage.get(PublishService.class, "PublishService.label24", "上已发布的文档页面"));
			}
			
			// Documents with no ChnlDoc link to this channel add no quoted channels, but they stay
			// in the collection sent to the server below.
			relation = ChnlDoc.findByDocAndChnl(doc, channel);
			if (relation == null) continue;
			
			// 仅模式为1的关系需要收集引用频道
			switch (relation.getModal()) {
				case 1: {
					// For modal 1, the channels quoting the document are fetched with the
					// arguments 2 and null. A null result moves on to the next document, because
					// continue inside the switch applies to the loop.
					Channels quotedChannels = documentMgr.getQutoedChannels(doc,2,null);
					if (quotedChannels == null) continue;
					// The first non-null result becomes the accumulator and later results are
					// appended with addElements, so relChannels stays null when no document
					// contributed.
					if (relChannels == null) {
						relChannels = quotedChannels;
					} else {
						relChannels.addElements(quotedChannels);
					}
					break;
				}
				default:
					break;
				}
		}
		
		try {
			IPublishElements oContents = PublishElementFactory.makeElementsFrom(documents);
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			IPublishElements relElements = PublishElementFactory.makeElementsFrom(relChannels);
			// The server gets the documents, the target folder and the quoted channels together in
			// one deleteContents call.
			m_oPublishServer.deleteContents(oContents, oFolder, relElements);
		} catch (Exception e) {
			throw new WCMException(1100, "Failed to delete the published contents!", e);
		}
	}

	/**
	 * Both listings pass the caller's filter to the task manager; getAllTasks calls getTasks
	 * instead of getMyTasks, and neither applies a right check here.
	 */
	public PublishTasks getMyTasks(WCMFilter filter) throws WCMException {
		return m_oPublishTaskMgr.getMyTasks(filter);
	}
	
	public PublishTasks getAllTasks(WCMFilter filter) throws WCMException {
		return m_oPublishTaskMgr.getTasks(filter);
	}

	public void deleteTasks(String ids) throws WCMException {
		// Ids are resolved for the current user and null entries are skipped; each task is checked
		// and deleted in turn, so a task the user may not touch stops the loop after earlier ones
		// were deleted.
		PublishTasks tasks = PublishTasks.findByIds(ContextHelper.getLoginUser(), ids);
		
		PublishTask task;
		for (int i = 0; i < tasks.size(); i ++) {
			task = (PublishTask)tasks.getAt(i);
			if (task == null) continue;
			
			delete(task);
		}
	}
	
	private void delete(PublishTask task) throws WCMException {
		if (task == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label25", "指定发布任务为null"));
		}
		
		User user = getLoginUser();
		// Only the task's creator, compared by user name, or an administrator may delete it; the
		// empty branch means the call is allowed.
		if (user.nameIs(task.getCrUserName()) || user.isAdministrator()) {
			
		} else {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label26", "对不起，您没有权限取消该发布任务！"));
		}
		
		try {
			m_oPublishServer.deleteTask(task);
		} catch (Exception e) {
			throw new WCMException(1100, "Failed to cancel the specified publish task!", e);
		}
	}
	
	private void redo(PublishTask task) throws WCMException {
		if (task == null) {
			throw new WCMException(10, I18NMessage.get(PublishService.class, "PublishService.label25", "指定发布任务为null"));
		}
		
		User user = getLoginUser();
		// Same ownership rule as deletion: the creator by name or an administrator.
		if (!user.nameIs(task.getCrUserName()) && !user.isAdministrator()) {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label27", "对不起，您没有权限重新执行该发布任务！"));
		} 
		
		try {
			m_oPublishServer.redoTask(task);
		} catch (Exception e) {
			throw new WCMException(1100, "Failed to cancel the specified publish task!", e);
		}
	}
	
	public void redoTasks(String ids) throws WCMException {
		PublishTasks tasks = PublishTasks.findByIds(ContextHelper.getLoginUser(), ids);
		
		PublishTask task;
		for (int i = 0; i < tasks.size(); i ++) {
			task = (PublishTask)tasks.getAt(i);
			if (task == null) continue;
			
			redo(task);
		}
	}

	public void publish(ChnlDocs chnlDocs, int nModal) throws Exception {
		// Unlike the Documents overloads, an empty collection is an error here, reported with the
		// same code 10 as null.
		if (chnlDocs == null || chnlDocs.isEmpty()) {
			throw new WCMDatainvalidException(10, I18NMessage.get(PublishService.class, "PublishService.label28", "指定频道文档集合为null"));
		}
		
		ChnlDoc chnlDoc = null;
		for (int i = 0; i < chnlDocs.size(); i++) {
			chnlDoc = (ChnlDoc)chnlDocs.getAt(i);
			if (chnlDoc == null) continue;
			
			// Each link publishes its document into the link's channel through publish(Document,
			// Channel, int), which applies right 39 per document.
			publish(chnlDoc.getDocument(), chnlDoc.getChannel(), nModal);
		}
	}
	
	private void assertTaskRight(PublishTask task) throws WCMException {
		if (task == null) {
			throw new WCMException(10, 
					I18NMessage.get(PublishService.class, "PublishService.label25", "指定发布任务为null"));
		}
		
		User user = getLoginUser();
		// Shared by cancel, pause and resume: it passes for the task creator by name or an
		// administrator and otherwise throws code 1002.
		if (user.nameIs(task.getCrUserName()) || user.isAdministrator()) {
			
		} else {
			throw new WCMException(1002, I18NMessage.get(PublishService.class, "PublishService.label26", "对不起，您没有权限取消该发布任务！"));
		}
	}

	public void cancelTasks(String ids) throws WCMException {
		PublishTasks tasks = PublishTasks.findByIds(ContextHelper.getLoginUser(), ids);
		
		PublishTask task;
		for (int i = 0; i < tasks.size(); i ++) {
			task = (PublishTask)tasks.getAt(i);
			if (task == null) continue;
			
			// The check runs before each server call, so a denied task throws after earlier tasks
			// in the list were already cancelled.
			assertTaskRight(task);
			m_oPublishServer.cancelTask(task);
		}
	}
	
	public void pauseTask(String ids) throws WCMException {
		PublishTasks tasks = PublishTasks.findByIds(ContextHelper.getLoginUser(), ids);
		
		PublishTask task;
		for (int i = 0; i < tasks.size(); i ++) {
			task = (PublishTask)tasks.getAt(i);
			if (task == null) continue;
			
			assertTaskRight(task);
			m_oPublishServer.pauseTask(task);
		}
	}
	
	/**
	 * 恢复终止的发布任务的执行
	 * @param ids
	 */
	public void resumeTask(String ids) throws WCMException {
		PublishTasks tasks = PublishTasks.findByIds(ContextHelper.getLoginUser(), ids);
		
		PublishTask task;
		for (int i = 0; i < tasks.size(); i ++) {
			task = (PublishTask)tasks.getAt(i);
			if (task == null) continue;
			
			assertTaskRight(task);
			// Same per-task order as cancel and pause: check, then act, stopping at the first
			// denied task.
			m_oPublishServer.resumeTask(task);
		}
	}

	/**
	 * These three read the server's live task state directly, without any right check.
	 */
	public PublishTaskRuntime getTaskRuntime(int nTaskId) {
		return m_oPublishServer.getTaskRuntime(nTaskId);
	}
	
	public PublishTask getRunningTask(int nTaskId) {
		return m_oPublishServer.getRunningTask(nTaskId);
	}
	
	public Iterator getRunningTasks() {
		return m_oPublishServer.getRunningTasks();
	}

	/**
	 * 发布文档(内容)到指定的频道(Channel)
	 * @param nDocId 文档ID
	 * @param channelIds 目标频道ID集合，用逗号分隔
	 * @throws WCMException
	 */
	public void publishForcibly(int nDocId, String channelIds) throws WCMException {
		User user = getLoginUser();
		Document document = Document.findById(nDocId);
		
		Channels channels = null;
		// Blank or whitespace-only ids count as no target, which falls back to the document's
		// channels from the document manager.
		boolean hasTargetIds = (channelIds != null && channelIds.trim().length() > 0);
			
		if (hasTargetIds) {
			channels = Channels.findByIds(user, channelIds);
			// 补上ID主文档ID
			int nMainChannelId = document.getChannelId();
			if (channels.indexOf(nMainChannelId) < 0) {
				channels.addElement(nMainChannelId);
			}
		} else {
			DocumentMgr documentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
			// With no explicit targets, the manager supplies the document's channels using the
			// arguments 0 and null.
			channels = documentMgr.getChannels(document,0,null);
		}
		// 权限判断，剔除没有发布权限的频道
		if (!user.isAdministrator()) {
			int nRightId = 39;
			Channel channel = null;
			int nIndex = channels.size();
			// Walking from the end keeps removals from shifting unvisited entries; with three
			// channels, removing index 2 and then 1 leaves index 0 pointing at the same channel.
			while (--nIndex >= 0) {
				channel = (Channel)channels.getAt(nIndex);
				if (channel == null) continue;

				if (!AuthServer.hasRight(user, channel, nRightId)) {
					channels.removeAt(nIndex, false);
				}
			}
		}
		// If lookup or filtering leaves no channel, nothing is published and no error is raised.
		if (channels.isEmpty()) return; // 无对应的频道
		
		IPublishContent oContent = (IPublishContent)PublishElementFactory.makeElementFrom(document);
		// The content is placed in its original home folder, and the kept channels go separately
		// to publishContent as related elements.
		IPublishFolder oFolder = oContent.getOriginalHome();
		oContent.setFolder(oFolder);

		IPublishElements oRelElements = PublishElementFactory.makeElementsFrom(channels);
		m_oPublishServer.publishContent(oContent, oRelElements);
	}

	/**
	 * 确认发布指定站点/频道下的文件
	 * @param channel
	 * @param src
	 * @param tar
	 * @param option
	 * @throws WCMException
	 */
	public void publishConfirm(BaseChannel channel, String src, String tar, String option) throws WCMException{
		if(channel == null)
			throw new WCMException(10,
					I18NMessage.get(PublishService.class,"PublishService.label19", "指定频道对象为空！"));
		if(src == null)
			throw new WCMException(10,
					I18NMessage.get(PublishService.class,"PublishService.label29", "指定的源文件为空！"));
		
		boolean bRight = false;
		User user = getLoginUser();
		if(channel.isSite()){
			// Either right of the pair is enough: 4 or 5 on a site, 16 or 17 on a channel, the
			// same rights used for full and non-full publishing.
			bRight = AuthServer.hasRight(user, channel, 4) || AuthServer.hasRight(user, channel, 5);
		}else{
			bRight = AuthServer.hasRight(user, channel, 16) || AuthServer.hasRight(user, channel, 17);
		}
		if(!bRight)
			throw new WCMDatainvalidException(1002,
				 I18NMessage.get(PublishService.class,"PublishService.label30", "您没有权限确认发布：")+getSiteOrChannelMsg(channel));
		
		try{
			IPublishFolder oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			// Only channel and src are null-checked; tar and option reach the server as given, and
			// any failure becomes code 1100.
			m_oPublishServer.publishConfirm(oFolder,src,tar,option);
		}catch (Exception e) {
			throw new WCMException(1100, 
					I18NMessage.get(PublishService.class, "PublishService.label31","确认发布失败!"),e);
		}
	}

	@Override
	public String preview(Document document, Channel channel,
			String[] templateIds, Template template) throws WCMException {
		return null;
	}
}
