/*
 * Ajax service methods for apply forms: starting a form's workflow after a right check, saving its
 * attachment list from submitted XML, and counting forms per workflow stage. Attachments of a form
 * are stored with the negated form id as their document id. The stage count parses stage names
 * from the flow's OperationMarkEnum property, fills the counts from the form records and renders
 * them as XML.
 */
package com.calbedor.ajaxservice;

import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForms;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/*
 * @describe:依申请ajax服务提供类
 */
public class ApplyFormServiceProvider implements ISelfDefinedServiceProvider{

	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * @describe: 发起一个依申请工作流
	 **/
	public void startDocumentInFlow(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		// A missing form is reported with its id before any right check runs.
		ApplyForm applyForm = ApplyForm.findById(context.getObjectId());
		if (applyForm == null)
			throw new WCMException("指定的依申请不存在![ObjectId=" + context.getObjectId() + "]");
		//权限判断
		if( !AuthServer.hasRight(loginUser, applyForm, 32) ){
			throw new WCMException("您没有权限让依申请[" + applyForm.toString() + "]流转！");
		}
	    WCMApplyFormProcessServiceHelper.startApplyFormInFlow(loginUser,applyForm,true);
	}
	
	/**
	 * @describe:依申请附件处理存储接口
	 * @param context
	 * @throws Throwable
	 */
	@SuppressWarnings("unchecked")
	public void saveAppendixes(MethodContext context) throws Throwable{
		User loginUser = getLoginUser();
		int appendixType = context.getValue("AppendixType", 50);//50为附件
		int applyFormID = context.getValue("ApplyFormId", 0);
		ApplyForm applyForm = ApplyForm.findById(applyFormID);
		int nFlowDocID = context.getValue("FlowDocId", 0);
		// With a positive FlowDocId, the right is checked through the workflow helper for that
		// flow document; otherwise the user needs right 32 on the form itself.
		if(nFlowDocID > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser,applyForm,
					nFlowDocID,0, "保存附件");
		}else if( !AuthServer.hasRight(loginUser, applyForm, 32) ){
			throw new WCMException(1002, "您不能进行[保存附件]操作！");
		}
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser,new Appendix());
		xmlToCMSObj.parse(context.getValue("AppendixesXML"));
		String strObjectIds = toIdList(xmlToCMSObj.getObjectIds());
		if(!CMyString.isEmpty(strObjectIds)){
			// Rows of this type whose ids were not submitted are deleted first; when no ids come
			// back at all, every row of this type for the form is removed.
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMAppendix where AppDocId="+(-applyFormID)+" and AppFlag="+appendixType+" and APPENDIXID not in ("+strObjectIds+")");
		}else{
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMAppendix where AppDocId="+(-applyFormID)+" and AppFlag="+appendixType);
		}
		// This stays true if any save throws, so the finally block calls cancelUpdate on the
		// parsed objects.
		boolean bCancelUpdate = true;
		try{
			int nAppendixCount = xmlToCMSObj.getCMSObjs().length;
			for(int i = 0; i < nAppendixCount; i ++){
				Appendix appendix = (Appendix)xmlToCMSObj.getCMSObjs()[i];
				if(appendix == null) continue;
				// Serial numbers follow each entry's position in the XML, starting at 1, so a
				// skipped null still uses up a number.
				appendix.setSerialNo(i+1);
				//如果是新增附件
				if (appendix.isAddMode()){
					appendix.setFlag(appendixType);
					appendix.setDocId(-applyFormID);
					//处理文件移动
					moveAppendixFile(appendix);
				}
				appendix.save();
			}
			bCancelUpdate = false;
		}finally{	
			if (bCancelUpdate){
				xmlToCMSObj.cancelUpdate();
			}		
		}
	}
	
	/**
	 * Rebuilds the id list from parsed integers only and drops blank parts. For example "3, 12,,7"
	 * becomes "3,12,7", while "3,a" throws a WCMException. Null or empty input is returned
	 * unchanged.
	 */
	private String toIdList(String strIds) throws WCMException {
		if (CMyString.isEmpty(strIds)) return strIds;
		String[] ids = strIds.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			String strId = ids[i].trim();
			if (strId.length() == 0) continue;
			int nId;
			try {
				nId = Integer.parseInt(strId);
			} catch (NumberFormatException e) {
				throw new WCMException("无效的附件ID[" + strId + "]");
			}
			if (sb.length() > 0) sb.append(',');
			sb.append(nId);
		}
		return sb.toString();
	}
	
	/**
	 * @describe:处理附件文件临时文件移动 
	 * @param appendix
	 */
	private void moveAppendixFile(Appendix appendix) throws WCMException{
		int nAppFlag = appendix.getFlag();
		String appendxiFilePath = appendix.getFile();
		if (appendxiFilePath == null) return; 
		//标记不为40且文件名中不含路径时才处理
		if (nAppFlag != 40
				&& (appendxiFilePath.indexOf('/') < 0)) {
			FilesMan filesMan = FilesMan.getFilesMan();
			String strFlag = filesMan.getFileFlag(appendxiFilePath);
			boolean bNeedMove = (strFlag != "W0") && 
				(strFlag != "P0");
			if (bNeedMove) {
				try {
					// Flag 10 moves the file with target flag P0 and any other flag uses W0; the
					// path returned by the move replaces the old one.
					if (10 == nAppFlag) {
						appendxiFilePath = filesMan.moveWCMFile(
							appendxiFilePath, "P0", false);
					} else {
						appendxiFilePath = filesMan.moveWCMFile(
							appendxiFilePath, "W0", false);
					}
				} catch (Exception exception) {
					throw new WCMException("移动附件文件失败![File="
							+ appendxiFilePath + "]" + exception.getMessage());
				}
			}
			// Extension and name are taken from the path after any move, so the attachment records
			// the final file.
			String fExt = CMyFile.extractFileExt(appendxiFilePath);
			appendix.setFileExt(fExt);
			String fName = CMyFile.extractFileName(appendxiFilePath);
			appendix.setFile(fName);
		}
	}
	
	/**
	 * @describe:获取依申请各流转状态的统计
	 * 需要在流程中定义OperationMarkEnum属性
	 * @param context
	 * @return 统计结果xml表示
	 * @throws Throwable
	 */
	public String getFlowingStat(MethodContext context) throws Throwable {
		try{
			// An empty stage list returns null rather than an empty Stages node.
			Map<String,Integer> flowDialogDocIds = parseFlowingPath(WCMApplyFormProcessServiceHelper.getFlow().getPropertyAsString("OperationMarkEnum"));
			if(flowDialogDocIds == null || flowDialogDocIds.isEmpty())return null;
			//从数据库中填充
			fillFromRecords(flowDialogDocIds,context);
			StringBuffer xmlBuilder = new StringBuffer();
			String oprMarkEnum = null;
			Integer tempCount = null;
			// Iteration follows HashMap order, not the order of stages in the flow, and stages
			// still mapped to null had no matching forms and are left out.
			for (Iterator<Entry<String, Integer>> iterator = flowDialogDocIds.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, Integer> entry = iterator.next();
				oprMarkEnum = entry.getKey();
				tempCount = entry.getValue();
				if(oprMarkEnum == null || tempCount == null)	continue;
				xmlBuilder.append(
					WCMProcessServiceHelper.makeXMLNode(
						"Stage", 
						WCMProcessServiceHelper.makeXMLNode("StageName", oprMarkEnum.toString()) + WCMProcessServiceHelper.makeXMLNode("StageCounter", String.valueOf(tempCount.intValue())),false));
			}
			String retXML = WCMProcessServiceHelper.makeXMLNode("Stages",xmlBuilder.toString(),false);
			xmlBuilder.setLength(0);
			return retXML;
		}catch(WCMException wcmex){
			// Only WCMException is turned into an errmsg node; other failures reach the caller.
			return WCMProcessServiceHelper.makeXMLNode("errmsg", wcmex.getMessage());
		}
	}
	
	/**@describe:根据数据库中的记录统计各个流转状态的数量，写到map里面
	 * @param context
	 * @throws Throwable*/
    @SuppressWarnings("unchecked")
    private Map fillFromRecords(Map flowDialogDocIds, MethodContext context)
            throws Throwable {
        // Counts the forms visible to the login user under the request's extra filter, grouped by
        // their FLOWOPERATIONMARK value. A mark that is not yet a key is added with its own count,
        // so marks outside the parsed stages also appear in the result.
        ApplyForms oApplyForms = ApplyForms.createNewInstance(getLoginUser());
        oApplyForms.open(context.getExtraWCMFilter());// open后本表的数据就拿出来了
        if (oApplyForms == null || oApplyForms.size() <= 0)
        {
            return null;
        }
        ApplyForm tempApplyForm = null;
        String tempOprMarkEnum = null;
        Integer tempCount = null;
        CPager pager = new CPager(-1);
        pager.setItemCount(oApplyForms.size());// 全部
        // 统计
        for (int i = pager.getFirstItemIndex() - 1; i < pager.getLastItemIndex(); i++) {
            tempApplyForm = (ApplyForm) oApplyForms.getAt(i);
            if (tempApplyForm == null) {
                continue;
            }
            tempOprMarkEnum = tempApplyForm.getPropertyAsString("FLOWOPERATIONMARK");
            if (CMyString.isEmpty(tempOprMarkEnum)) continue;//空的状态舍弃
            tempCount = (Integer) flowDialogDocIds.get(tempOprMarkEnum);
            if (tempCount == null) {
                tempCount = new Integer(0);
            }
            // Example: marks A, A and B on three forms with the map {A=null, B=null} give {A=2,
            // B=1}.
            flowDialogDocIds.put(tempOprMarkEnum, new Integer(
                    tempCount.intValue() + 1));
        }
        return flowDialogDocIds;
    }
	
	/**
	 * @describe 将流程模板文件中的用{}包围的字符串变为map中的key
	 * @param flowingPath
	 * @return*/
    public Map parseFlowingPath(String flowingPath) {
        Map flowDialogDocIds = new HashMap(5);
        String flowTempPath = flowingPath;
        if (CMyString.isEmpty(flowTempPath)) {
            return flowDialogDocIds;
        }
        // Example: "{[Start],[Review],[Approve],[End]}" loses its braces and brackets and becomes
        // "Start,Review,Approve,End"; the first and last parts are dropped, leaving keys Review
        // and Approve mapped to null. Parts are not trimmed, so a space after a comma stays in the
        // key.
        flowTempPath = flowTempPath.replaceAll("(\\{|\\}|\\[|\\])", "");
        String[] flowPathNodes = flowTempPath.split(",");
        // Two parts or fewer leave no middle stage, so the map stays empty.
        if (flowPathNodes.length <= 2)
        {
            return flowDialogDocIds;
        }
        // 从第二个开始，倒数第二个即可
        for (int i = 1; i < flowPathNodes.length - 1; i++)// 排除首尾两个"节点"，并判空
        {
            if (!CMyString.isEmpty(flowPathNodes[i])) {
                flowDialogDocIds.put(flowPathNodes[i], null);// 初始赋予空值
            }
        }
        return flowDialogDocIds;
    }
}
