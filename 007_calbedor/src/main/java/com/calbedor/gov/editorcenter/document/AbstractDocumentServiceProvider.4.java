package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitor;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitorFactory;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.gov.common.mq.GovMQMessage;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.gov.common.mq.enums.MQExchange;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovChannelMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovMemoMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.enums.ActionTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memo;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unchecked")
public abstract class AbstractDocumentServiceProvider implements
		ISelfDefinedServiceProvider {

	protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");

	protected IDocumentTransmitorFactory m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory) DreamFactory
			.createObjectById("IDocumentTransmitorFactory");
	protected IGovChannelMgr govChannelMgr = (IGovChannelMgr) DreamFactory.createObjectById("IGovChannelMgr");
	protected IGovMemoMgr govMemoMgr = (IGovMemoMgr) DreamFactory.createObjectById("IGovMemoMgr");

	/**
	 * 将所选文档推送或分发到目标栏目
	 */
	private Reports pushOrDistribute(MethodContext methodContext, ChnlDocActionTypeEnum chnlDocActionTypeEnum) throws WCMException, ParameterError {
		User loginUser = ContextHelper.getLoginUser();
		String recIds = methodContext.getValue("RecIDs");
		String toChannelIds = methodContext.getValue("DestChannelIds");
		ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, recIds);
		Channels toChannels = Channels.findByIds(loginUser, toChannelIds);
		if (toChannels.isEmpty())
			throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.fail.find.channel", toChannelIds));
		
		Reports reports = govChannelMgr.removeNotAllowPushAndDsb(toChannels, chnlDocActionTypeEnum);
		String systemName = "";
		String toChannelNames = "";
		String docNames = "";
		String docIds = "";
		for (int i = 0; i < chnlDocs.size(); i++) {
			ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
			if (chnlDoc == null) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.invalid.chnldoc", chnlDocs
								.getIdAt(i)), null);
				continue;
			}
			Channel fromChannel = chnlDoc.getChannel();
			Document fromDocument = chnlDoc.getDocument();
			String operKey = getOprKeyDocAction(chnlDocActionTypeEnum, chnlDoc.getStatusId());
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser,
							getModuleRightObj(), operKey)
					&& !m_oAuthServer.hasRight(loginUser, fromChannel,
							operKey)) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.no.right.pushOrDistribute.document",
						fromDocument.getId(),
						fromDocument.getTitle()), null);
				LogAuthUtil.logAuthError(fromChannel,
						operKey);
				continue;
			}
			if (fromDocument.isDeleted()) {
 				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.document.is.deleted"),null);
 				continue;
			}
			IDocumentTransmitor transmitor = this.m_oDocumentTransmitorFactory
					.getTransmitor(fromDocument);
			for (int j = 0; j < toChannels.size(); j++) {
				Channel toChannel = (Channel) toChannels.getAt(j);
				if (toChannel == null) {
					reports.addFailedReport(I18NMessageProperties.get(
							"DocumentServiceProvider.fail.find.channel",
							toChannels.getIdAt(j)), null);
					continue;
				}
				String addOprKey = toAddOprKey();
				if (!loginUser.isAdministrator()
						&& !m_oAuthServer.hasRight(loginUser,
								getModuleRightObj(), addOprKey)
						&& !m_oAuthServer.hasRight(loginUser, toChannel,
								addOprKey)) {
					reports
							.addFailedReport(
									I18NMessageProperties
											.get(
													"DocumentServiceProvider.no.right.pushOrDistribute.document",
													fromDocument.getId(),
													fromDocument.getTitle()),
									null);
					LogAuthUtil.logAuthError(toChannel,
							addOprKey);
					continue;
				}
				Report report = transmitor.copy(fromChannel, fromDocument,
						toChannel, chnlDocActionTypeEnum);
				reports.addReport(report);
				MQDocActionType mqDocActionType;
				if(chnlDocActionTypeEnum.matches(ChnlDocActionTypeEnum.PUSH.value)){
					mqDocActionType = MQDocActionType.DOCPUSHTO;
				}else{
					mqDocActionType = MQDocActionType.DOCDISTRIBUTETO;
				}
				Object object = report.getRelateObject();
				Document copyDocment = null;
				if(object != null && object instanceof Document){
					copyDocment = (Document) object;
				}
				GovMQMessage.sendTopicMessage(MQExchange.CREATEORMODIFY.exchange,
						MQExchange.CREATEORMODIFY.routingkey, copyDocment == null ? fromDocument : copyDocment, 
								toChannel, mqDocActionType);
				if(i==0){
					toChannelNames += toChannel.getDesc() +",";
				}
			}
			docNames += fromDocument.getTitle() + ",";
			docIds +=  fromDocument.getId() + ",";
		}
		if(chnlDocs.size() > 0){			
			systemName = ((ChnlDoc) chnlDocs.getAt(0)).getChannel().queryChnlNav();
		   }
		   if(!toChannelNames.isEmpty()){
			   toChannelNames = toChannelNames.substring(0,toChannelNames.length()-1);
		   }
	       if(!docNames.isEmpty()){
	    	   docNames = docNames.substring(0, docNames.length()-1);
	       }
	       if(!docIds.isEmpty()){
	    	   docIds = docIds.substring(0, docIds.length()-1);
	       }
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
				chnlDocActionTypeEnum.desc,"从["+systemName+"]将文档["+docNames+"][文档IDs="+docIds+"]"+chnlDocActionTypeEnum.desc+"到["+toChannelNames+"]",
				systemName);
		if(toChannels.size() > 0){
			addPushOrDistributeMemo(chnlDocActionTypeEnum, reports);			
		}
		return reports;
	}
    
    private void addPushOrDistributeMemo(ChnlDocActionTypeEnum chnlDocActionTypeEnum, Reports reports) throws WCMException {
    	int actionType;
    	if(ChnlDocActionTypeEnum.PUSH.matches(chnlDocActionTypeEnum.value)){
    		actionType = ActionTypeEnum.PUSHCHOOSE.value;
    	}else{
    		actionType = ActionTypeEnum.DISTRIBUTECHOOSE.value;
    	}
		Memo memo = Memo.createNewInstance();
		memo.setActionType(actionType);
		memo.setObjIds(arrIntToStr(reports.getResultIds()));
		memo.setObjType(101);
		govMemoMgr.saveMemo(memo);
    }
    
    private String arrIntToStr(int[] resultIds){
    	StringBuilder stringBuilder = new StringBuilder("");
    	for(int id:resultIds){
    		stringBuilder.append(id).append(",");
    	}
    	if(stringBuilder.length()>0){
    		stringBuilder.deleteCharAt(stringBuilder.length()-1);
    	}
    	return stringBuilder.toString();
    }
    
    public Reports pushTo(MethodContext methodContext) throws WCMException, ParameterError {
		return pushOrDistribute(methodContext, ChnlDocActionTypeEnum.PUSH);
	}
    
    public Reports distributeTo(MethodContext methodContext) throws WCMException, ParameterError {
		return pushOrDistribute(methodContext, ChnlDocActionTypeEnum.DISTRIBUTE);
	}

	public Reports quoteTo(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.quoteTo");
		return transmit(methodContext, 2, sTransmitDesc); 
	}
 
	 public Reports quoteToForSubscribe(MethodContext methodContext) throws WCMException, ParameterError{
		 String sTransmitDesc = I18NMessageProperties.get("DocumentServiceProvider.quoteTo");
		 return transmitForSubscribe(methodContext, 2, sTransmitDesc);
	 }

	public Reports mirrorTo(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.mirrorTo");
		return transmit(methodContext, 3, sTransmitDesc);
	}
	 
	 public Reports mirrorToForSubscribe(MethodContext methodContext) throws WCMException,
	ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.mirrorTo");
	return transmitForSubscribe(methodContext, 3, sTransmitDesc);
}
 
	 public Reports copyTo(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.copyTo");
		return transmit(methodContext, 1, sTransmitDesc);
	} 
	 
	 public Reports copyToForSubscribe(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.copyTo");
		return transmitForSubscribe(methodContext, 1, sTransmitDesc);
	}
	
	private Reports transmit(MethodContext methodContext, int nTransmitType,
			String sTransmitDesc) throws WCMException, ParameterError {
		User loginUser = ContextHelper.getLoginUser();
		String sToChannelIds = methodContext.getValue("DestChannelIds");
		int isImmediatelyPublish = methodContext.getValue("isImmediatelyPublish", 0);
		String sEntryName = I18NMessageProperties.get("DocumentServiceProvider.transmit.document.name");
		Reports reports = new Reports(sTransmitDesc + sEntryName);

		Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(methodContext);
		
		chnlDocs = removeNoAuthChnlDoc(chnlDocs, loginUser, reports, nTransmitType);
	   
		return transmit(chnlDocs, toChannels, nTransmitType, reports,sTransmitDesc,isImmediatelyPublish);
	}
	
	private Reports transmitForSubscribe(MethodContext methodContext, int nTransmitType,
			String sTransmitDesc) throws WCMException, ParameterError {
		User loginUser = ContextHelper.getLoginUser();
		String sToChannelIds = methodContext.getValue("DestChannelIds");
		int isImmediatelyPublish = methodContext.getValue("isImmediatelyPublish", 0);
		String sEntryName = I18NMessageProperties.get("DocumentServiceProvider.transmit.document.name");
		Reports reports = new Reports(sTransmitDesc + sEntryName);

		Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(methodContext);
		
		return transmit(chnlDocs, toChannels, nTransmitType, reports,sTransmitDesc,isImmediatelyPublish);
	}
	
	private ChnlDocs removeNoAuthChnlDoc(ChnlDocs chnlDocs,
			User loginUser, Reports reports,int nTransmitType) throws WCMException, ParameterError {
		for (int i = chnlDocs.size() - 1; i >= 0; i--) {
			ChnlDoc chnldoc = (ChnlDoc) chnlDocs.getAt(i);
			if (chnldoc == null) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.invalid.chnldoc", chnlDocs
								.getIdAt(i)), null);
				chnlDocs.removeAt(i, false);
				continue;
			}
			Channel fromChannel = chnldoc.getChannel();
			if(fromChannel == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.channel", chnldoc.getChannelId()),null);
				chnlDocs.removeAt(i, false);
				continue;
			}
			Document fromDocument = chnldoc.getDocument();
			if(fromDocument == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.document", chnldoc.getDocId()),null);
				chnlDocs.removeAt(i, false);
				continue;
			}
			String copyOprKey = getOprKey(nTransmitType, chnldoc.getStatusId());
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser,
							getModuleRightObj(), copyOprKey)
					&& !m_oAuthServer.hasRight(loginUser, fromChannel,
							copyOprKey)) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.no.right.transmit.document",
						fromDocument.getId(),fromDocument.getTitle()), null);
				LogAuthUtil.logAuthError(fromChannel,copyOprKey);
				chnlDocs.removeAt(i, false);
				continue;
			}
		}
		return chnlDocs;
	}
	
	private Reports transmit(ChnlDocs chnlDocs, Channels toChannels,
			int nTransmitType, Reports reports,String sTransmitDesc,int isImmediatelyPublish) throws ParameterError, WCMException {
		User loginUser = ContextHelper.getLoginUser();
		List<ChnlDoc> tempChnlDocs = sortChnlDocs(chnlDocs);
		removeNoAuthToChnl(loginUser, toChannels, reports,sTransmitDesc);
	    String systemName = "";
	    int fromChannelId = 0;
	    String docNames = "";
	    String docIds = "";
	    String toChannelNames = "";
	    String toChannelIds = "";
		for (int i = 0; i < tempChnlDocs.size(); i++) {
			ChnlDoc chnldoc = (ChnlDoc) tempChnlDocs.get(i);
			if (chnldoc == null) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.invalid.chnldoc",
						((ChnlDoc) tempChnlDocs.get(i)).getId()), null);
				continue;
			}
			Channel fromChannel = chnldoc.getChannel();
			if(fromChannel == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.channel", chnldoc.getChannelId()),null);
				continue;
			}
			Document fromDocument = chnldoc.getDocument();
			if(fromDocument == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.document", chnldoc.getDocId()),null);
				continue;
			}
			if(fromDocument.isDeleted()){
				throw new BizError(I18NMessageProperties.get(
						"DocumentServiceProvider.document.is.deleted", chnldoc.getDocId()));
			}
			int nChannelCount = toChannels.size();
			for (int j = 0; j < nChannelCount; j++) {
				Channel toChannel = (Channel) toChannels.getAt(j);
				if (toChannel == null) {
					reports.addFailedReport(I18NMessageProperties.get(
							"DocumentServiceProvider.fail.find.channel",
							toChannels.getIdAt(j)), null);
					continue;
				}
				transmit(fromChannel, fromDocument, toChannel, nTransmitType,
						reports,sTransmitDesc,isImmediatelyPublish);
				
				if(i==0){
					toChannelNames += toChannel.getDesc() + ",";
					toChannelIds += toChannel.getId() + ",";
					fromChannelId = fromChannel.getId();
				}	
				
			}
			docNames += fromDocument.getTitle() + ",";
			docIds +=  fromDocument.getId() + ",";
		}
		if(!docNames.isEmpty()){
			docNames = docNames.substring(0, docNames.length()-1);
	       }
		if(!docIds.isEmpty()){
			docIds = docIds.substring(0, docIds.length()-1);
	       }
		if(!toChannelIds.isEmpty()){
			toChannelIds = toChannelIds.substring(0, toChannelIds.length()-1);
		}
		if(!toChannelNames.isEmpty()){
			toChannelNames = toChannelNames.substring(0, toChannelNames.length()-1);
	       }
		String resultInfo = "";
		int count = 0;
		List successedList = reports.getSucessedReporter();
		for(int i=0;i<successedList.size();i++){
			count++;
			resultInfo = resultInfo + count + "、" + ((Report)successedList.get(i)).getRportTitle() + "\n";
		}
		List warnList = reports.getWarnedReporter();
		for(int i=0;i<warnList.size();i++){
			count++;
			resultInfo = resultInfo + count + "、" + ((Report)warnList.get(i)).getRportTitle() + "\n";
		}
		List failedList = reports.getFailedReporter();
		for(int i=0;i<failedList.size();i++){
			count++;
			resultInfo = resultInfo + count + "、" + ((Report)failedList.get(i)).getRportTitle() + "\n";
		}
	       
   if (nTransmitType == 2){
    	SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
    			"链接引用","从栏目["+systemName+"][栏目ID="+fromChannelId+"]"+"将文档["+docNames+"][文档IDs="+docIds+"]"+
	    		"链接引用到栏目["+toChannelNames+"][栏目IDs="+toChannelIds+"]"+"\n"+resultInfo,systemName);
    }else if (nTransmitType == 1)
    {
    	SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
    			"复制引用","从栏目["+systemName+"][栏目ID="+fromChannelId+"]"+"将文档["+docNames+"][文档IDs="+docIds+"]"+
	    		"复制引用到栏目["+toChannelNames+"][栏目IDs="+toChannelIds+"]"+"\n"+resultInfo,systemName);
    }else
    {
    	SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
    			"镜像引用","从栏目["+systemName+"][栏目ID="+fromChannelId+"]"+"将文档["+docNames+"][文档IDs="+docIds+"]"+
	    		"镜像引用到栏目["+toChannelNames+"][栏目IDs="+toChannelIds+"]"+"\n"+resultInfo,systemName);
     }
		return reports;
	}

	
	private Channels removeNoAuthToChnl(User loginUser, Channels toChannels,Reports reports,String sTransmitDesc) throws WCMException, ParameterError{
		if (!loginUser.isAdministrator()) {
			for (int j = toChannels.size() - 1; j >= 0; j--) {
				Channel toChannel = (Channel) toChannels.getAt(j);
				if (toChannel == null) {
					reports.addFailedReport(I18NMessageProperties.get(
							"DocumentServiceProvider.fail.find.channel",
							toChannels.getIdAt(j)), null);
				    toChannels.removeAt(j, false);
			    	continue;
			}
			if(toChannel.isCluster()){
				continue;
			}
			String addOprKey = toAddOprKey();
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), addOprKey)
					&& !m_oAuthServer.hasRight(loginUser, toChannel,addOprKey)) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.no.right.transmit.document",
						sTransmitDesc, toChannel),null);
				LogAuthUtil.logAuthError(toChannel, addOprKey);
				toChannels.removeAt(j, false);
				continue;
				}
			}
		}
		return toChannels;
	}
	
	private List<ChnlDoc> sortChnlDocs(ChnlDocs chnlDocs){
		List<ChnlDoc> list = new ArrayList<ChnlDoc>();
		for (int i = 0; i < chnlDocs.size(); i++) {
			list.add((ChnlDoc) chnlDocs.getAt(i));
		}

		Collections.sort(list, new Comparator<ChnlDoc>(){
			public int compare(ChnlDoc o1, ChnlDoc o2) {
				long value1 = (o1.getOperTime().compareTo(o2.getOperTime()));
				if(value1 == 0){
					int value2 = o1.getDocOrder() - o2.getDocOrder();
					if(value2 == 0){
						int value3 = o1.getId() - o2.getId();
						return (value3 > 0 ? 1 :-1);
					}else{
						return (value2 < 0 ? 1 :-1);
					}
				}else{
					return (value1 > 0 ? 1 :-1);
				}
			}
		});
		return list;
	}

}
