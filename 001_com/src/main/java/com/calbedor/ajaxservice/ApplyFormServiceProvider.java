/*
 * Handles apply-form requests made through a method context: it starts a form in its workflow,
 * saves the form's attachment list from submitted XML, and counts how many forms sit at each
 * workflow stage. Every public operation acts as the logged-in user taken from ContextHelper.
 * Attachments of a form are stored with the negated form id as their document id, plus a type
 * flag. Saving first deletes the stored attachments of that form and type that the XML no longer
 * lists, then saves each parsed attachment. getFlowingStat builds a stage map with
 * parseFlowingPath, fills counts with fillFromRecords and renders them as nested XML nodes.
 */
package com.calbedor.ajaxservice;

import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.Flow;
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

public class ApplyFormServiceProvider implements ISelfDefinedServiceProvider
{
    /**
     * 获取当前登录用户
     * @return User
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }
    
    /**
     * Loads the form named by the context's object id and throws if it is absent or the user lacks
     * right 32 on it; only then is the workflow helper called.
     */
    public void startDocumentInFlow(MethodContext _methodContext) throws Throwable
    {
        User loginUser = getLoginUser();
        ApplyForm applyForm = ApplyForm.findById(_methodContext.getObjectId());
        if(applyForm == null)
        {
            throw new WCMException("指定的依申请不存在![ObjectId="
                            + _methodContext.getObjectId() + "]");
        }

        // 当前用户需要拥有权限32，才能进行流转操作
        if(!AuthServer.hasRight(loginUser, applyForm, 32))
        {
            throw new WCMException("您没有权限让依申请[" + applyForm.toString()
                            + "]流转！");
        }

        WCMApplyFormProcessServiceHelper.startApplyFormInFlow(loginUser,
                        applyForm, true);
    }
    
    public void saveAppendixes(MethodContext _methodContext) throws Throwable
    {
        User loginUser = getLoginUser();
        // AppendixType defaults to 60 and ApplyFormId to 0 when the request omits them; the type
        // also scopes the delete below, so other attachment types of the same form are left alone.
        int nAppendixType = _methodContext.getValue("AppendixType", 60);
        int nApplyFormId = _methodContext.getValue("ApplyFormId", 0);
        ApplyForm applyForm = ApplyForm.findById(nApplyFormId);

        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        // A positive FlowDocId routes the permission check through the workflow helper instead of
        // the plain right 32 check.
        if (nFlowDocId > 0)
        {
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, applyForm,
                            nFlowDocId, 0, "保存附件");
        }
        else if(!AuthServer.hasRight(loginUser, applyForm, 32))
        {
            throw new WCMException(1002,
                            "您不能进行[保存附件]操作！");
        }
        
        XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new Appendix());
        xmlToCMSObj.parse(_methodContext.getValue("AppendixesXML"));

        // 删除被删除的附件记录
        String sUseingIds = xmlToCMSObj.getObjectIds();
        if (!CMyString.isEmpty(sUseingIds))
        {
            // Each id is re-parsed as an integer, so a non-numeric id throws here before any row
            // is deleted.
            sUseingIds = toIdList(sUseingIds);
        }
        // Tested again because toIdList can return an empty string, e.g. for " , ", and then the
        // else branch deletes every attachment of this form and type.
        if (!CMyString.isEmpty(sUseingIds))
        {
            // Example: form 15, type 60, kept ids "3,7" deletes rows with AppDocId -15 and AppFlag
            // 60 whose id is neither 3 nor 7.
            DBManager.getDBManager().sqlExecuteUpdate(
                            "delete from WCMAppendix where AppDocId="
                                            + (-nApplyFormId) + " and AppFlag="
                                            + nAppendixType
                                            + " and APPENDIXID not in ("
                                            + sUseingIds + ")");
        }
        else
        {
            DBManager.getDBManager().sqlExecuteUpdate(
                            "delete from WCMAppendix where AppDocId="
                                            + (-nApplyFormId) + " and AppFlag="
                                            + nAppendixType);
        }

        // Stays true unless every attachment saves; on any exception the finally block calls
        // cancelUpdate on the parsed objects and the exception still propagates.
        boolean bException = true;
        try
        { // 将Appendix记录逐个更新到数据库中
            Appendix appendix = null;
            int nSize = xmlToCMSObj.getCMSObjs().length;
            for (int i = 0; i < nSize; i++)
            {
                appendix = (Appendix) xmlToCMSObj.getCMSObjs()[i];
                if (appendix == null)
                    continue;

                // 重新设置排序号
                appendix.setSerialNo((i + 1));

                // Only new attachments get a flag, a document id and a file move; existing ones
                // are just renumbered and saved.
                if (appendix.isAddMode())
                {
                    // 设置正确的附件类型
                    appendix.setFlag(nAppendixType);
                    // 设置对应的文档ID为负数的申请ID
                    appendix.setDocId(-nApplyFormId);
                    // 移动附件文件
                    moveAppendixFile(appendix);
                }
                // 保存文件
                appendix.save();
            }

            bException = false;
        }
        finally
        {
            if (bException)
            {
                xmlToCMSObj.cancelUpdate();
            }
        }

    }
    
    /**
     * 将逗号分隔的ID串逐个解析为整数后重新组合。
     * 
     * @param _sIds
     * @return 以逗号分隔的整数ID串
     * @throws WCMException
     */
    private String toIdList(String _sIds) throws WCMException
    {
        // Example: " 3, ,7 " yields "3,7"; blank parts are dropped and a part such as "3a" throws
        // a WCMException.
        String[] parts = _sIds.split(",");
        StringBuffer sb = new StringBuffer(_sIds.length());
        for (int i = 0; i < parts.length; i++)
        {
            String sId = parts[i].trim();
            if (sId.length() == 0)
            {
                continue;
            }
            int nId;
            try
            {
                nId = Integer.parseInt(sId);
            }
            catch (NumberFormatException e)
            {
                throw new WCMException("无效的附件ID[" + sId + "]");
            }
            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(nId);
        }
        return sb.toString();
    }
    
    /**
     * 将当前的附件文件从现在的临时位置移动到正式的位置（W0或P0目录），并且
     * 修改附件FileExt/File成员。
     * 
     * @param _currAppendix
     * @throws WCMException
     */
    private void moveAppendixFile(Appendix _currAppendix) throws WCMException
    {
        // Reads the flag set by saveAppendixes, so the caller must set it first.
        int nApdFlag = _currAppendix.getFlag();
        String sNewFileName = _currAppendix.getFile();
        // sNewFileName为空或附件类型为40时，无需处理
        if (sNewFileName == null || nApdFlag == 40)
        {
            return;
        }
        // A name containing '/' is left as is, and FileExt and File are not reset for it.
        if (sNewFileName.indexOf('/') < 0)
        { // 非服务器上绝对路径
            FilesMan aFilesMan = FilesMan.getFilesMan();
            String sFileFlag = aFilesMan.getFileFlag(sNewFileName);
            boolean bNotProcessed = (sFileFlag != "W0" && sFileFlag != "P0");
            if (bNotProcessed)
            {
                try
                { // 将其从临时目录移动到正式目录
                    // Flag 10 moves the file into P0; every other flag moves it into W0.
                    if (10 == nApdFlag)
                    {
                        sNewFileName = aFilesMan.moveWCMFile(sNewFileName,
                                        "P0", false);
                    }
                    else
                    {
                        sNewFileName = aFilesMan.moveWCMFile(sNewFileName,
                                        "W0", false);
                    }
                }
                catch (Exception e)
                {
                    // The message holds the name from before the move, since the assignment did
                    // not happen.
                    throw new WCMException("移动附件文件失败![File="
                                    + sNewFileName + "]" + e.getMessage());
                }
            }
            // Runs whether or not a move happened, splitting the final name into extension and
            // file name.
            _currAppendix.setFileExt(CMyFile.extractFileExt(sNewFileName));
            _currAppendix.setFile(CMyFile.extractFileName(sNewFileName));
        }
    }
    
    /**
     * 取得所有的文档在流程中的分布情况。
     * 
     * @param _context
     * @return 当前流程各阶段对应的计数情况组成的XML
     */
    
    public String getFlowingStat(MethodContext _context) throws Throwable
    {
        // A WCMException is turned into an errmsg XML node rather than thrown; other throwables
        // still propagate.
        try
        {
            Flow currFlow = WCMApplyFormProcessServiceHelper.getFlow();
            Map hFlowingPath = parseFlowingPath(currFlow
                            .getPropertyAsString("OperationMarkEnum"));
            // Returns null when the flow path has no stages between its first and last node.
            if ((hFlowingPath == null) || (hFlowingPath.isEmpty()))
            {
                return null;
            }

            // 填充XML记录
            fillFromRecords(hFlowingPath, _context);

            // 逐个转换成XML
            StringBuffer sb = new StringBuffer();
            Iterator entries = hFlowingPath.entrySet().iterator();
            while (entries.hasNext())
            {
                Map.Entry entry = (Map.Entry) entries.next();
                Object key = entry.getKey();
                Integer value = (Integer) entry.getValue();
                // Stages that no form reached still hold the null put by parseFlowingPath and are
                // skipped, so they are absent from the XML instead of showing 0; order follows
                // HashMap iteration, not the path.
                if (key == null || value == null)
                {
                    continue;
                }
                // <Stage></Stage>
                String sContent = WCMProcessServiceHelper
                                .makeXMLNode("StageName", key.toString());
                sContent += WCMProcessServiceHelper.makeXMLNode("StageCounter",
                                String.valueOf(value.intValue()));
                // Example: a stage B counted 2 becomes a Stage node wrapping a StageName node with
                // B and a StageCounter node with 2.
                sb.append(WCMProcessServiceHelper.makeXMLNode("Stage", sContent,
                                false));
            }
            // <Stages></Stages>
            String result = WCMProcessServiceHelper.makeXMLNode("Stages", sb
                            .toString(), false);
            sb.setLength(0);

            return result;
        }
        catch (WCMException ex)
        {
            return WCMProcessServiceHelper.makeXMLNode("errmsg", ex
                            .getMessage());
        }
    }

    /**
     * 从实际数据库表中填充流转记录数。
     * 
     * @param hRaw
     *            填充数据的源MAP
     * @param _context
     * @return 填充数据的MAP
     * @throws Throwable
     */
    private Map fillFromRecords(Map hRaw, MethodContext _context)
                    throws Throwable
    {
        ApplyForms applyForms = ApplyForms.createNewInstance(getLoginUser());
        // Only the forms passing the context's extra filter are counted.
        applyForms.open(_context.getExtraWCMFilter());
        if (applyForms != null && applyForms.size() > 0)
        {
            ApplyForm applyForm = null;
            CPager currPager = new CPager(-1);
            int nDataSize = applyForms.size();
            currPager.setItemCount(nDataSize);

            // The range comes from a pager whose item count is the full result size; the first
            // index is lowered by one before use with getAt.
            for (int i = currPager.getFirstItemIndex() - 1; i < currPager
                            .getLastItemIndex(); i++)
            {
                applyForm = (ApplyForm) applyForms.getAt(i);
                if (applyForm == null)
                {
                    continue;
                }
                String opt = applyForm
                                .getPropertyAsString("FLOWOPERATIONMARK");
                if (CMyString.isEmpty(opt))
                {
                    continue;
                }
                // A missing or null count starts at 0, so a mark seen on two forms ends at 2.
                Integer counter = (Integer) hRaw.get(opt);
                if (counter == null)
                {
                    counter = new Integer(0);
                }

                hRaw.put(opt, new Integer(counter.intValue() + 1));
            }
            return hRaw;
        }
        // With no matching forms the map is left as parsed and null is returned.
        return null;
    }

    /**
     * 解析流转路径（去掉括号后以逗号分隔的节点列表）
     * 
     * @param _sPath
     * @return 如果不存在路径，则返回空MAP
     */
    public Map parseFlowingPath(String _sPath)
    {
        // Example: "{[Start,A,B,End]}" loses its braces and brackets, splits into Start, A, B,
        // End, and yields keys A and B, each with a null value.
        Map result = new HashMap(5);

        String sPath = _sPath;
        if (CMyString.isEmpty(sPath))
        {
            return result;
        }

        sPath = sPath.replaceAll("(\\{|\\}|\\[|\\])", "");
        String[] parts = sPath.split(",");
        /*
         * 头尾节点去掉
         */
        if (parts.length <= 2)
        {
            // Two or fewer nodes hold only head and tail, so the result is empty.
            return result;
        }

        /*
         * 除去第一个和最后一个节点，其余全部取出
         */
        for (int i = 1; i < parts.length - 1; i++)
        {
            // Names are not trimmed, so " A" keeps its leading space, and a repeated name
            // collapses into one key.
            String sName = parts[i];
            if (CMyString.isEmpty(sName))
            {
                continue;
            }
            result.put(sName, null);
        }
        return result;
    }
}
