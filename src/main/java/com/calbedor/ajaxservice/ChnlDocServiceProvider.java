/*
 * Serves document operations on channel-document relation records: status change, copy, quote,
 * mirror, move, delete, export, publish and search. Each public method reads relation ids and
 * options from the MethodContext, takes the login user from ContextHelper, and checks rights
 * through AuthServer or DocumentAuthServer, where administrators pass channel-level checks. The
 * work itself goes to the shared DocumentMgr, the PublishServer or a DocumentExporter. Copy, quote
 * and mirror share one transmit path, and it and move collect per-item outcomes into a Reports
 * object instead of failing the batch. Search builds a parameterised WHERE clause over the
 * channels or sites the user is allowed to read.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentExporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IDeleteServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.List;

/**
 * 文档管理AJAX服务提供者实现.
 */
public class ChnlDocServiceProvider implements ISelfDefinedServiceProvider,IDeleteServiceProvider{
	/**
	 * Created through DreamFactory by id in the constructor and shared by every call on this
	 * instance; status changes, copies, quotes, mirrors, moves and deletes all go through it.
	 */
	private DocumentMgr m_oDocumentMgr = null;
	/**
	 * Used only by publishDocument to push prepared publish elements.
	 */
	private PublishServer m_oPublishServer=null;
	/**
	 * 构造函数.
	 */
	public ChnlDocServiceProvider() {
		super();
		// Both collaborators are fetched once here, so the service methods never look them up
		// again.
		m_oPublishServer=PublishServer.getInstance();
		m_oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
	}
	
	/**
	 * 更改文档的状态.
	 * <ul>
	 *   <li>StatusId : <int>, 目标文档状态的ID.</li>
	 *   <li>Object Id(s) : <String>, 需要更改状态的文档ID列表.</li>
	 * </ul>
	 * @param context 服务对象的方法执行上下文
	 * 
	 * @see com.calbedor.components.wcm.content.domain.DocumentMgr#changeStatus(int,ChnlDoc)
	 */
	public void changeStatus(MethodContext context) throws Throwable {		
		//得到当前的登录用户
		User loginUser = getLoginUser();
		//得到目标状态
		Status status = Status.findById(context.getValue("StatusId",0));
		// Status.findById gives null for an unknown id; an absent StatusId falls back to 0 and
		// ends here unless a status with id 0 exists.
		if(status == null ){
			throw new WCMException(1100,I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label1","指定的文档状态不存在！"));
		}
		//验证是否具有更改文档状态的权限（ChnlDoc）
		validateRight(loginUser, context.getObjectIds(),status.getRightIndex(), I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label2","改变文档状态为[") + status.getDisp() + "]");
		//查找符合条件的文档
		ChnlDocs docs = ChnlDocs.findByIds(loginUser,context.getObjectIds());
		//执行状态改变，不考虑是否执行成功
		for(int i=0,size=docs.size();i<size;i++){
			// The rights of all affected channels were checked before this loop, so one missing
			// right aborts the batch with nothing changed; after that, entries getAt cannot load
			// are skipped silently and no per-document result is kept.
			ChnlDoc doc = (ChnlDoc)docs.getAt(i);
			if(doc == null)continue;
			//设置文档状态
			m_oDocumentMgr.changeStatus(status.getId(), doc);
		}
	}
	/**
	 * These codes pick both the DocumentMgr call in transmit(Channel,Document,Channel,int,Reports)
	 * and the report verb in makeTransmitDesc.
	 */
	private static final int TRANSMIT_COPY = 1;
	private static final int TRANSMIT_QUOTE = 2;
	private static final int TRANSMIT_MIRROR = 3;
	
	/**
	 * 复制文档.
	 * <ul>
	 *   <li>ToChannelIds : <String>, 复制到的目标栏目列表.</li>
	 * </ul>
	 * @param context 服务对象的方法执行上下文
	 * @return 操作报告
	 * @see com.calbedor.components.wcm.content.domain.DocumentMgr#copyDocument(Document,Channel,Channel)
	 */
	public Reports copy(MethodContext context) throws Throwable{
		//得到当前的登录用户
		User loginUser = getLoginUser();
		
		//查找出目标栏目列表
		Channels channels = Channels.findByIds(loginUser,context.getValue("ToChannelIds"));
		//执行复制，返回复制的结果报告对象并返回之
		return transmit(loginUser,ChnlDocs.findByIds(loginUser,context.getObjectIds()),channels,TRANSMIT_COPY);
	}
	
	/**
	 * 引用文档.
	 * <ul>
	 *   <li>ToChannelIds : <String>, 引用到的目标栏目列表.</li>
	 * </ul>
	 * @param context 服务对象的方法执行上下文
	 * @return 操作报告
	 * @see com.calbedor.components.wcm.content.domain.DocumentMgr#quoteTo(Document,Channel)
	 */
	public Reports quote(MethodContext context) throws Throwable{
		//得到当前的登录用户
		User loginUser = getLoginUser();
		//查找出目标栏目列表
		Channels channels = Channels.findByIds(loginUser,context.getValue("ToChannelIds"));
		//执行引用，返回引用的结果报告对象并返回之
		return transmit(loginUser,ChnlDocs.findByIds(loginUser,context.getObjectIds()),channels,TRANSMIT_QUOTE);
	}

	/**
	 * 镜像文档.
	 * <ul>
	 *   <li>ToChannelIds : <String>, 镜像到的目标栏目列表.</li>
	 * </ul>
	 * @param context 服务对象的方法执行上下文
	 * @return 操作报告
	 * @see com.calbedor.components.wcm.content.domain.DocumentMgr#mirrorTo(Document,Channel)
	 */
	public Reports mirror(MethodContext context) throws Throwable{
		//得到当前的登录用户
		User loginUser = getLoginUser();
		//查找出目标栏目列表
		Channels channels = Channels.findByIds(loginUser,context.getValue("ToChannelIds"));
		//执行镜像，返回镜像的结果报告对象并返回之
		return transmit(loginUser,ChnlDocs.findByIds(loginUser,context.getObjectIds()),channels,TRANSMIT_MIRROR);
	}
	
	/**
	 * 移动文档.
	 * <ul>
	 *   <li>ToChannelId : <int>, 移动到的目标栏目.</li>
	 * </ul>
	 * @param context 服务对象的方法执行上下文
	 * @return 操作报告
	 * @see com.calbedor.components.wcm.content.domain.DocumentMgr#moveTo(Document,Channel,Channel)
	 */
	public Reports move(MethodContext context) throws Throwable{
		//得到当前的登录用户
		User loginUser = getLoginUser();
		//查找出目标栏目
		Channel channel = findChannelById(context.getValue("ToChannelId",0));
		//检查是否有在该栏目上添加文档的权限
		if(!hasRight(loginUser,channel,31)){
			// findChannelById has already thrown for a missing channel, so channel is non-null
			// here; the target right is checked once, before any document is touched, and
			// administrators pass through hasRight's shortcut.
			throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label3","移动失败:没有权限在目标栏目下创建文档[ID=") + channel.getId() + ",Name=" + channel.getDispDesc() + "]!",null);
		}
		//执行移动，返回移动的结果报告对象并返回之
		return move(loginUser,ChnlDocs.findByIds(loginUser,context.getObjectIds()),channel);
	}
	
	/**
	 * 删除文档.
	 * @param context 服务对象的方法执行上下文
	 * @see com.calbedor.components.wcm.content.domain.DocumentMgr#delete(Document,Channel,boolean)
	 */
	public void delete(MethodContext context) throws Throwable{
		//得到当前的登录用户
		User loginUser = getLoginUser();
		
		// Defaults to false when absent and is passed unchanged to DocumentMgr.delete for every
		// relation.
		boolean drop = context.getValue("Drop",false);
		//检查是否有删除的权限
		validateRight(loginUser, context.getObjectIds(),33, I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label4","删除"));
		
		//查找符合条件的文档
		ChnlDocs docs = ChnlDocs.findByIds(loginUser,context.getObjectIds());
		// Unlike transmit and move, no report is built: relations, channels or documents that come
		// back null are skipped silently, and an exception from DocumentMgr.delete propagates and
		// stops the remaining deletions.
		for(int i=0,size=docs.size();i<size;i++){
			ChnlDoc chnlDoc = (ChnlDoc)docs.getAt(i);
			if(chnlDoc == null)continue;
			
			//查找出文档所在栏目
			Channel channel = chnlDoc.getChannel();
			if(channel == null){
				continue;
			}
			
			//查找出文档，查不到时跳过而不抛异常
			Document document = chnlDoc.getDocument();
			if(document == null){
				continue;
			}
			//删除文档
			m_oDocumentMgr.delete(document,channel,drop);
		}
	}

	/**
	 * 导出文档.
	 * <ul>
	 *   <li>ExportFields : <String>, 需要导出的文档字段.</li>
	 *   <li>ExportAppendix : <boolean>, 是否导出文档的附件.</li>
	 * </ul>
	 * @param context 服务对象的方法执行上下文
	 * @return 导出的文件的路径
	 * @see com.calbedor.components.wcm.content.domain.DocumentExporter#export(Documents,String,boolean)
	 */
	public String export(MethodContext context) throws Throwable{
		//得到当前的登录用户
		User loginUser = getLoginUser();
		//查找符合条件的文档
		Documents documents = findDocumentsByChnlDocIds(loginUser,context.getObjectIds());
		// The same string both becomes the select list of the filter, after checkFields, and goes
		// raw to the exporter; null passes checkFields unchanged.
		String exportFields = context.getValue("ExportFields");
		
		// Defaults to false, so attachments are left out unless the caller asks.
		boolean exportAppendix = context.getValue("ExportAppendix",false);
		
		//设置需要查找的文档字段
		String selectColumn = checkFields(exportFields);
		// checkFields runs first, so only letters, digits, underscores, dots, commas and
		// whitespace reach the filter string.
		documents.setFilter(new WCMFilter("","","",selectColumn));//只查出来要导出的字段
		
		//进行权限判断
		validateRight(loginUser,null,documents,34,I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label5","导出文档"));
		
		//得到导出器，并进行导出操作
		DocumentExporter exp = (DocumentExporter)DreamFactory.createObjectById("DocumentExporter");
		// The exporter works on the filtered Documents that passed the per-document right check;
		// the URL it returns is the method result.
		String exportFileURL = exp.export(documents,exportFields,exportAppendix);
		// Reached only when export returned without throwing.
		context.setContentTypeIsHTML();
		//导出完成，返回文件路径
		return exportFileURL;
	}
	
	/**
	 * 发布文档.
	 * <ul>
	 *   <li>PublishType : <int>, 发布类型.</li>
	 * </ul>
	 * @param context 服务对象的方法执行上下文
	 * @see com.calbedor.components.common.publish.domain.PublishServer#publishContent(IPublishContent,int)
	 */
	public void publish(MethodContext context) throws Throwable{
		//得到当前的登录用户
		User loginUser = getLoginUser();
		
		//查找符合条件的关系对象
		ChnlDocs docs = ChnlDocs.findByIds(loginUser,context.getObjectIds());
		//得到需要的发布类型
   		int publishType = context.getValue("PublishType",8);
		// Relations that fail to load or lack a channel or document are skipped; publishDocument's
		// boolean is ignored, so documents without the publish right are skipped without any
		// report.
		for(int i=0,size=docs.size();i<size;i++){
			ChnlDoc relation = (ChnlDoc)docs.getAt(i);
			if(relation == null)continue;
			//查找出栏目
			Channel channel = relation.getChannel();
			if(channel == null){
				continue;
			}
			//查找出文档
			Document document = relation.getDocument();
			if(document == null){
				continue;
			}
			//真正的发布
			publishDocument(loginUser,channel,document,publishType);
		}
	}

	
	/**
	 * Checks right 39 through DocumentAuthServer and returns false without publishing when it is
	 * missing; otherwise wraps channel and document as publish elements, links the content to its
	 * folder, then hands it to the PublishServer with the requested type.
	 */
	private boolean publishDocument(User user,Channel channel,Document document,int nPublishType)throws WCMException{
		//检查发布权限
		if(!hasRight(user,channel,document,39)){
			return false;
		}
		//获得在发布渠道中的栏目对象
		IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
		//获得在发布渠道中的文档对象
		IPublishContent content = (IPublishContent)PublishElementFactory.makeElementFrom(document);
		//设置一下栏目对象
		content.setFolder(folder);
		//发布文档
		m_oPublishServer.publishContent(content,nPublishType);
		// True only after publishContent returned; its exceptions propagate to publish().
		return true;
	}
	
	/**
	 * 传输栏目列表中的文档列表传输到目标栏目列表去.
	 * @param user 操作用户
	 * @param docs 文档对象列表
	 * @param channels 目标栏目列表
	 * @param transmitType 传输的类型
	 * 
	 * @return 文档传输的结果报表
	 */
	private Reports transmit(User user,ChnlDocs docs,Channels channels,int transmitType)throws WCMException{
		// Used both as the report title prefix and as the prefix of each failure message.
		String report_desc = makeTransmitDesc(transmitType);
		Reports reports = new Reports(report_desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label6","文档"));
		//如果是administrator,则不进行权限检查，否则检查列表中的栏目是否有在下面添加文档的权限
		if(!user.isAdministrator()){			
			// Walks backwards because removeAt shifts later entries down; e.g. [A, null, B]: i=2
			// keeps B, i=1 removes null giving [A, B], i=0 keeps A. Walking forwards would skip
			// the entry after each removal. Administrators skip this loop entirely.
			for(int i=channels.size()-1;i>=0;i--){
				Channel channel = (Channel)channels.getAt(i);
				if(channel == null){
					reports.addFailedReport(
						report_desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label7","失败:栏目[ID=") + channels.getIdAt(i) + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"),
						null
					);
					channels.removeAt(i,false);
				}else if(!AuthServer.hasRight(user,channel,31)){
					reports.addFailedReport(
						report_desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label9","失败:没有权限在栏目下创建文档[ID=") + channels.getIdAt(i) + ",Name=" + channel.getDispDesc() + "]!",
						null
					);
					channels.removeAt(i,false);
				}
			}
		}
	
		// Reassigned for each relation; kept outside the loop only as scratch variables.
		Channel channel = null;
		Document document = null;
		// Each failure adds one report entry and moves on, so one bad relation never stops the
		// others.
		for(int i=0,counter = docs.size();i<counter;i++){
			//查找出栏目
			ChnlDoc chnlDoc = (ChnlDoc)docs.getAt(i);
			if(chnlDoc == null){
				reports.addFailedReport(
					report_desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label10","失败:文档[ID=") + docs.getIdAt(i) + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"),
					null
				);
				continue;
			}
			channel = chnlDoc.getChannel();
			if(channel == null){
				reports.addFailedReport(
					report_desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label11","失败:文档的栏目[Id=") + chnlDoc.getChannelId()+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"),
					null
				);
				continue;
			}
			//查找出文档
			document = chnlDoc.getDocument();
			if(document == null){
				reports.addFailedReport(
					report_desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label13","失败:文档[Id=") + chnlDoc.getDocId()+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"),
					null
				);
				continue;
			}
			//检查是否有浏览文档的权限
			if(!hasRight(user,channel,document,34)){
				reports.addFailedReport(
					I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label14","引用失败:没有权限浏览文档[Id=") + document.getId() + ",Title=" + document.getTitle()+ "]!",
					null
				);
				continue;
			}
			// Every readable document goes to every remaining target, so 2 documents and 3 targets
			// give up to 6 entries; null targets only reach this point for administrators, whose
			// list was not filtered above, and are then reported once per document.
			for(int j=0,size=channels.size();j<size;j++){
				Channel toChannel = (Channel) channels.getAt(j);
				if(toChannel==null){
					reports.addFailedReport(
						report_desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label7","失败:栏目[ID=") + channels.getIdAt(j) + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"),
						null
					);
				}else{
					// The overload catches everything, so a failure at one target does not stop
					// the rest.
					transmit(channel,document,toChannel,transmitType,reports);
				}
			}
		}
		return reports;

	}

	/**
	 * 传输方法的具体实现
	 * @param channel 源栏目
	 * @param document 要操作的文档对象.
	 * @param toChannel 目标栏目.
	 * @param transmitType 传输类型
	 * @param reports 报告
	 */
	private void transmit(Channel channel,Document document,Channel toChannel,int transmitType,Reports reports){
		// Recomputed per call because virtual targets override the verb; the manager call below
		// still follows transmitType.
		String transmitTypeDesc = makeTransmitDesc(transmitType);

		if(toChannel.isVirtual()){ // 虚拟栏目按引用报告
			transmitTypeDesc =I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label15","引用");
		}

		try{
			switch(transmitType){
				case TRANSMIT_COPY:
					m_oDocumentMgr.copyDocument(document,channel,toChannel);
					break;
				case TRANSMIT_QUOTE:
					m_oDocumentMgr.quoteTo(document,toChannel);
					break;
				case TRANSMIT_MIRROR:
					m_oDocumentMgr.mirrorTo(document,toChannel);
					break;
			}
			// Built only after the manager call returned; the catch turns any Throwable, errors
			// included, into a failed entry that carries the exception.
			reports.addSucessedReport(
				I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label16","成功") + transmitTypeDesc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label17","文档[") + document.getTitle() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label18","]到栏目[") + toChannel.getDispDesc() + "]！"
			);
		}catch(Throwable _e){
			reports.addFailedReport(
				transmitTypeDesc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label17","文档[") + document.getTitle() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label18","]到栏目[") + toChannel.getDispDesc() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label19","]失败！"),
				_e
			);
		}
	}

	/**
	 * 通过操作类型获得报告中的操作描述.
	 * @param transmitType 操作类型
	 * @return 操作描述
	 */
	private  String makeTransmitDesc(int transmitType){
		// Stays null for any value other than the three transmit codes.
		String transmitTypeDesc = null;
		switch(transmitType){
			case TRANSMIT_COPY:
				transmitTypeDesc = I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label20","复制");
				break;
			case TRANSMIT_QUOTE:
				transmitTypeDesc = I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label15","引用");
				break;
			case TRANSMIT_MIRROR:
				transmitTypeDesc = I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label21","镜像");
				break;
		}
		return transmitTypeDesc;
	} 
	
	/**
	 * 将文档列表从栏目列表中移动到目标栏目上.
	 * @param user   操作用户
	 * @param docs   移动的文档对象列表
	 * @param target 目标栏目
	 * @return 操作报告
	 */
	private Reports move(User user,ChnlDocs docs,Channel target)throws WCMException{
		// The target right was already checked by the caller; here each document is checked
		// against its own source channel with right 33.
		Reports reports = new Reports(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label22","移动文档"));
		for(int i=0,cnt=docs.size();i<cnt;i++){
			ChnlDoc chnlDoc = (ChnlDoc)docs.getAt(i);
			if(chnlDoc == null){
				reports.addFailedReport(
					I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label23","移动失败:文档[ID=") + docs.getIdAt(i) + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"),
					null
				);
				continue;
			}
			//查找出栏目
			Channel channel = chnlDoc.getChannel();
			if(channel == null){
				reports.addFailedReport(
					I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label24","移动失败:待复制的文档的栏目[Id=") +  chnlDoc.getChannelId() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"),
					null
				);
				continue;
			}
			//查找出文档
			Document document = chnlDoc.getDocument();
			if(document == null){
				reports.addFailedReport(
					I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label25","移动失败:待复制的文档[Id=") + chnlDoc.getDocId()+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"),
					null
				);
				continue;
			}
			//检查是否有从源栏目删除文档的权限
			if(!hasRight(user,channel,document,33)){
				reports.addFailedReport(
					I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label26","移动失败:没有权限浏览文档[Id=") + document.getId() + ",Title=" + document.getTitle()+ "]!",
					null
				);
				continue;
			}
			//移动文档
			try{
				// moveTo returns its own report, which is merged in; an exception becomes a failed
				// entry, so the remaining documents are still moved.
				reports.addReport(m_oDocumentMgr.moveTo(document,channel,target));
			}catch(Throwable _e){
				reports.addFailedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label27","移动文档[") + document.getTitle() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label18","]到栏目[") + target.getDispDesc() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label19","]失败！"),_e);
			}
		}
		return reports;
	}
	
	/**
	 * 按指定的条件检索文档列表.
	 * <ul>
	 *   <li>FromTable : <String>, 传入的文档对象ID列表是属于那个表的.</li>
	 *   <li>SiteIds : <String>, 指定需要检索的目标站点ID列表.</li>
	 *   <li>ChannelIds : <String>, 指定需要检索的目标栏目ID列表（如果有此值，则上面的SiteIds属性不被使用.</li>
	 *   <li>CrTimeInterval : <int>, 文档创建时间间隔.</li>
	 *   <li>PubTimeInterval : <int>, 文档发布时间间隔.</li>
	 *   <li>ContainsChildren : <boolean>, 是否包含指定栏目的所有子栏目.</li>
	 * </ul>
	 * CrTimeInterval和PubTimeInterval含义：<li>值为5、6、7：表示最近的一段时间<li>其他值：表示不对该查询条件进行约束.
	 * @param context 服务对象的方法执行上下文
	 * @return 文档查找的结果集
	 */
	public ChnlDocs search(MethodContext context) throws WCMException{
		//获得当前登录用户
		User loginUser = getLoginUser();
		// Holds websites in site mode and channels in channel mode; both are read as BaseChannel
		// when the clause is built.
		CMSBaseObjs parents = null;
		// 0 searches by channel ids, 1 by site ids.
		int chnlDocs_search_type = 0;
		String start = null;
		String end="";
		
		String channelIds = context.getValue("ChannelIds");
		String siteIds = context.getValue("SiteIds");
		String fromTable = context.getValue("FromTable");
		// True only when FromTable has a comma after its first character; e.g.
		// "WCMChnlDoc,WCMDocument" gives true and adds the join condition, while ",X" gives false
		// because indexOf returns 0.
		boolean joinDocuments =fromTable !=null && fromTable.indexOf(',') > 0; 
		
		// ChannelIds wins; SiteIds is only read when ChannelIds is empty, and both empty throws.
		if(channelIds == null || channelIds.length() <= 0 ){
			chnlDocs_search_type = 1;
			if(siteIds == null || siteIds.length() <= 0){
				throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label28","没有指定检索的栏目[ChannelIds]或者检索的站点[SiteIds]！"));
			}
			parents = WebSites.findByIds(loginUser,siteIds);
		}else{
			parents = Channels.findByIds(loginUser,channelIds);
		}
		//判断是否查找子栏目下文档
		if(chnlDocs_search_type==0&&context.getValue("ContainsChildren",false)){
			Channel chnl;
			for(int i =0,size=parents.size() ;i<size;i++){
				chnl = (Channel)parents.getAt(i);
				if(chnl == null){
					continue;
				}
				_getChildChannel((Channels)parents,chnl);
				
			}
		}
		
		// Example: channel mode without join, rights on ids 5 and 7, gives "WCMChnlDoc.DocStatus>0
		// and WCMChnlDoc.ChnlId in(?,?)" bound to 5 and 7; site mode instead wraps the ids in an
		// exists subquery on WCMChannel rows with Status>=0.
		start = (joinDocuments ? "WCMDocument.DocId=WCMChnlDoc.DocId and WCMDocument.DocChannel>0 and " : "") + "WCMChnlDoc.DocStatus>0 and ";
		end = "";		
		if(chnlDocs_search_type==0){
			start += "WCMChnlDoc.ChnlId in(";
			end = ")";
		}else{
			start += "exists(Select ChannelId from WCMChannel where Status>=0 and SiteId in(";
			end = ") and WCMChannel.ChannelId=WCMChnlDoc.ChnlId)";
		}
		
		// Only an initial capacity hint; the buffer grows as needed.
		StringBuffer buff = new StringBuffer(start.length() + parents.size() * 2 + end.length() + 4);
		buff.append(start);
		// Stays true until the first id is written, so it drives comma placement and also signals
		// that no parent was accepted.
		boolean _b = true;
		WCMFilter extraFilter = new WCMFilter();
		for(int i=0,size=parents.size();i<size;i++){
			BaseChannel channel = (BaseChannel)parents.getAt(i);
			if(channel == null){
				continue;
			}
			// Parents without right 30 are dropped silently instead of failing the search.
			if(!isValidateRight(loginUser,channel,30)){
				continue;
			}
			if(!_b){
				buff.append(',');
			}else{
				_b = false;
			}
			// Ids are bound as search values, not concatenated, so their text never reaches the
			// SQL.
			buff.append('?');
			extraFilter.addSearchValues(channel.getId());
		}
		//没有任何有权限的栏目或站点时，查询不返回任何记录
		if(_b){
			// Gives "in(NULL)", which matches no row because a comparison with NULL is never true.
			buff.append("NULL");
		}
		buff.append(end);
		extraFilter.setWhere(buff.toString());
		// The caller's extra filter and the two time filters are merged on top of the id clause.
		extraFilter.mergeWith(context.getExtraWCMFilter());
		extraFilter.mergeWith(makeTimeFilterByType(context.getValue("CrTimeInterval",0),"WCMChnlDoc.CrTime"));
		extraFilter.mergeWith(makeTimeFilterByType(context.getValue("PubTimeInterval",0),"WCMChnlDoc.DocPubTime"));
		
		return ChnlDocs.openWCMObjs(loginUser,extraFilter);
	}
	/**
	 * 判断用户对文档是否具备某权限
	 *@param user  用户
	 *@param document 文档
	 *@param channel  栏目(若无则传null)
	 *@param rightIndex 权限判断
	 *@return true 具备，false：不具备
	 *@throws WCMException
	 */
	private boolean hasRight(User user,Channel channel ,Document document,int rightIndex)throws WCMException{
		// No administrator shortcut here, unlike the channel-only overload; that decision is left
		// to DocumentAuthServer.
		return DocumentAuthServer.hasRight(user, channel,document,rightIndex);
	}

	/**
	 * 判断用户是否在栏目上拥有权限.
	 * @param user 用户
	 * @param channel 栏目
	 * @param rightIndex 权限索引
	 * @return 判断的结果.
	 */
	private boolean hasRight(User user,Channel channel,int rightIndex) throws WCMException{
		// Administrators pass every channel right without consulting AuthServer.
		if(user.isAdministrator()){
			return true;
		}
		return AuthServer.hasRight(user,channel,rightIndex);
	}
	

	/**
	 * 通过查询串查找相关的栏目列表.
	 * @param user 当前的登录用户
	 * @param objectIds 文档关系对象ID列表
	 * 
	 * @return 关系栏目列表
	 * @throws WCMException
	 */
	private Channels findChannelsByChnlDocIds(User user,String objectIds) throws WCMException{
		// The checked RecId list is concatenated into the WHERE clause; ChnlId is renamed to
		// ChannelId for Channels.openWCMObjs.
		return Channels.openWCMObjs(user,new WCMFilter("WCMChnlDoc","RecId in(" + checkIds(objectIds) + ")","","ChnlId As ChannelId"));
	}
	
	
	/**
	 * 通过关联关系IDS查找文档对象列表.
	 * @param user 当前的登录用户
	 * @param objectIds 文档关系对象ID列表
	 * 
	 * @return 关系文档列表
	 * @throws WCMException
	 */
	private Documents findDocumentsByChnlDocIds(User user,String objectIds) throws WCMException{
		// Same lookup as findChannelsByChnlDocIds but selects DocId, so export receives documents
		// instead of channels.
		return Documents.openWCMObjs(user,
				new WCMFilter("WCMChnlDoc","RecId in(" + checkIds(objectIds) + ")","","DocId"));
	}

	/**
	 * 检查ID列表只包含数字、逗号、负号和空白，防止拼接到SQL中时被注入.
	 * @param objectIds ID列表
	 * @return 原ID列表
	 * @throws WCMException ID列表包含其他字符时
	 */
	private String checkIds(String objectIds) throws WCMException{
		// Digits, whitespace, commas and minus signs only: "12, 34,-5" passes, "1)or(1" throws;
		// null and the empty string are returned unchanged.
		if(objectIds != null && !objectIds.matches("[\\d\\s,\\-]*")){
			throw new WCMException("非法的ID列表[" + objectIds + "]！");
		}
		return objectIds;
	}

	/**
	 * 检查字段列表只包含字段名（字母、数字、下划线、点）、逗号和空白.
	 * @param fields 字段列表
	 * @return 原字段列表
	 * @throws WCMException 字段列表包含其他字符时
	 */
	private String checkFields(String fields) throws WCMException{
		// \w covers letters, digits and underscore, so "Title,WCMDocument.DocId" passes and
		// "Title;x" throws; null passes.
		if(fields != null && !fields.matches("[\\w\\s,.]*")){
			throw new WCMException("非法的字段列表[" + fields + "]！");
		}
		return fields;
	}

	/**
	 * 验证用户是否在关系对象指示的栏目上都拥有某权限.
	 * @param user 当前的登录用户
	 * @param objectIds 文档关系对象列表
	 * @param rightIndex 需要验证的权限索引
	 * @param desc 权限描述
	 *  
	 * @throws WCMException
	 * @see #findChannelsByChnlDocIds(User,String)
	 */
	private void validateRight(User user,String objectIds,int rightIndex,String desc) throws WCMException{
		//如果是管理员,直接返回
		if(user.isAdministrator())
			return;
		// The channels come from the relation rows; the first channel lacking the right throws,
		// and because callers run this before changing anything, a refusal leaves every document
		// untouched.
		Channels channels = findChannelsByChnlDocIds(user,objectIds);
		
		for(int i=0,size=channels.size();i<size;i++){
			Channel channel = (Channel)channels.getAt(i);
			if(channel == null)continue;
			if(!AuthServer.hasRight(user,channel,rightIndex)){
				throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label29","对不起，您[") + user.getName() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label30","]没有权限在(") + channel + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label31",")上执行[") + desc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label32","]操作！"));
			}
		}
	}
	/**
	 * 验证用户是否在对文档指定的栏目上拥有某权限.
	 * @param user 当前的登录用户
	 * @param channel 指定的栏目
	 * @param documents 文档对象列表
	 * @param rightIndex 需要验证的权限索引
	 * @param desc 权限描述
	 *  
	 * @throws WCMException
	 */
	private void validateRight(User user,Channel channel,Documents documents,int rightIndex,String desc) throws WCMException{
		// Throws on the first document lacking the right; export passes a null channel, so only
		// the document is judged.
		int size = documents.size();
		Document doc = null;
		for(int i=0;i<size;i++){
			doc = (Document)documents.getAt(i);
			if(doc==null)continue;
			validateRight(user,channel,doc,rightIndex,desc);
		}
	}
	
	/**
	 * 验证用户是否在对文档指定的栏目上拥有某权限.
	 * @param user 当前的登录用户
	 * @param channel 指定的栏目
	 * @param doc 文档对象
	 * @param rightIndex 需要验证的权限索引
	 * @param desc 权限描述
	 *  
	 * @throws WCMException
	 */
	private void validateRight(User user,Channel channel,Document doc,int rightIndex,String desc) throws WCMException{
		// The message embeds the document's toString and the operation text passed in by the
		// caller.
		if(!hasRight(user,channel,doc,rightIndex)){
			throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label29","对不起，您[") + user.getName() + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label33","]没有权限") + desc + ":" + doc + "！");
		}
	}
	

	/**
	 * 根据栏目的Id获取栏目对象.
	 * @param channel_id 指定的栏目Id
	 * 
	 * @return 栏目对象
	 * @throws WCMException
	 * @see com.calbedor.components.wcm.content.persistent.Channel#findById(int)
	 */
	private Channel findChannelById(int channel_id) throws WCMException{
		// Failing fast here means move never works with a null target.
		Channel channel = Channel.findById(channel_id);
		if(channel == null){
			throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label34","没有找到指定的栏目[ID=") + channel_id + "]！");
		}
		return channel;
	}
	/**
	 * 取得当前用户
	 *@return 当前登录用户
	 */
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}

	/**
	 * 获得指定栏目的所有子栏目.
	 * @param parents 所有子栏目列表的容器
	 * @param parent  指定的栏目
	 */
	private void _getChildChannel(Channels parents,Channel parent) throws WCMException{
		// getChildren(null) gives the direct children; recursion depth follows the depth of the
		// channel tree.
		List childs = parent.getChildren(null);
		if(childs == null || childs.isEmpty()){
			return;
		}
		int size = childs.size();
	
		Channel channel= null;
		for(int i=0;i<size;i++){
			channel = (Channel)childs.get(i);
			if(channel == null){
				continue;
			}
			// Appended before recursing, so each parent precedes its descendants in the list.
			parents.addElement(channel);
			_getChildChannel(parents,channel);
		}
	}

    /**
     * 根据时间间隔类型和属性表字段名构造过滤器.
     * @param TimeIntervalType: 时间间隔类型, 可选5、6、7
     * @param tableFieldName : 表字段名.
     * 
     * @return WCMFilter: 构造的过滤器, 若TimeIntervalType不是5、6、7则返回null
     * @throws WCMException 
     */
    private WCMFilter makeTimeFilterByType(int TimeIntervalType,String tableFieldName)throws WCMException{
        // The field name is concatenated; only the cut-off time is bound through the placeholder.
        WCMFilter filter = new WCMFilter("",tableFieldName + ">=?","");
        try{
	        // Types 5, 6 and 7 each subtract a different amount from the current time; any other
	        // value returns null, which the search javadoc treats as no time constraint.
	        switch(TimeIntervalType){         
		        case 5:filter.addSearchValues(0,CMyDateTime.now().dateAdd(3, -3));
		            break;
		        case 6:filter.addSearchValues(0,CMyDateTime.now().dateAdd(12,-1));
	                break;
		        case 7:filter.addSearchValues(0,CMyDateTime.now().dateAdd(2,-1));
		            break;
		        default:
		        	return null;
	        }
        }catch(Exception e){
        	// Wraps any failure of the date arithmetic so callers see only WCMException.
        	throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label35","构造时间过滤器失败!"),e);
        }
        return filter;
    }
	/**
	 * Same rule as hasRight(User,Channel,int), but it takes a BaseChannel so that search can check
	 * websites and channels alike.
	 */
	private boolean isValidateRight(User user,BaseChannel channel,int rightIndex)throws WCMException{
		if(user.isAdministrator()){
			return true;
		}
		return AuthServer.hasRight(user,channel,rightIndex);
	}

}
