/*
 * Adapts the shared document service to WeChat material documents, which only live in a material
 * list and a recycle bin. The status and operation-key hooks return null for every other workflow
 * state. Listing, saving and preview are delegated to the base class after JSON output flags are
 * set. Rights checks let administrators through, then accept a module-level or per-object right.
 * Erase and restore walk the submitted channel-document links one by one, check each link and the
 * user's right, act on it, and record both an editor log and a simple operation log.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.gov.editorcenter.document.enums.MessageTypeEnum;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContents;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;

import org.apache.log4j.Logger;

/**
 * 功能：微信素材文档的控制类，用于操作微信素材文档
 */
public class WXDocumentServiceProvider extends AbstractDocumentServiceProvider{
    private static Logger logger = Logger.getLogger(WXDocumentServiceProvider.class);

    @Override
    int[] getDocStatusOfDaibian() {
        // Drafts for this document type are the material status; the pending-review, pending-sign,
        // signed and timed-publish hooks below all return null.
        return DocumentConstants.DocStatusEnum.SUCAI.value;
    }

    @Override
    int[] getDocStatusOfDaishen() {
        return null;
    }

    @Override
    int[] getDocStatusOfDaiqian() {
        return null;
    }

    @Override
    int[] getDocStatusOfYiqianfa() {
        return null;
    }

    @Override
    int[] getDocStatusOfTimedPublish() {
        return null;
    }

    @Override
    int[] getDocStatusOfRecycled() {
        // The recycle bin is given as a one-element array rather than null, unlike the other
        // unused states.
        return new int[]{-99999};
    }

    @Override
    String getOprTypeOfDaibian() {
        return "weixin.sucai";
    }

    @Override
    String getOprTypeOfDaishen() {
        return null;
    }

    @Override
    String getOprTypeOfDaiqian() {
        return null;
    }

    @Override
    String getOprTypeOfYiqianfa() {
        return null;
    }

    @Override
    String getOprTypeOfTimedPublish() {
        return null;
    }

    @Override
    String getOprTypeOfRecycled() {
        return "weixin.recyclebin";
    }

    @Override
    String getOprKeyOfSongshen() {
        return null;
    }

    @Override
    String getOprKeyOfDaishenSongQian() {
        return null;
    }

    @Override
    String getOprKeyOfDaibianSongQian() {
        return null;
    }

    @Override
    void handleAttachment(MetaViewData oViewData,
            MethodContext _oMethodContext) throws Exception {
        // Attachments are handled only by refreshing the record's thumbnail and attachment fields;
        // the method context is not used.
        m_oGovDocumentMgr.updateThumbAndAttachField(oViewData);
    }
    
    @Override
    void rightOnFindDocument(User loginUser, ChnlDoc chnlDoc, Channel channel,
            Document document) throws Exception {
        // Viewing a material needs the same key as the draft list, held either on the module right
        // object or on this channel-document link.
        String oprKey = "weixin.sucai";
        if (loginUser.isAdministrator()) {
            return;
        } else if (!m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
                oprKey)
                && !m_oAuthServer.hasRight(loginUser, chnlDoc, oprKey)) {
            LogAuthUtil.logAuthError(chnlDoc, oprKey);
            // The error names the channel and the document title, so both objects must be loaded
            // before this check.
            throw new AuthError(I18NMessageProperties.get("WXDocumentServiceProvider.no.right.browse.document.of.channel" , 
                    channel.getName(), document.getTitle()));
        }
    }

    @Override
    void rightOnRemoveDocument(User loginUser, ChnlDoc chnlDoc,
            Document document, Channel channel) throws Exception {
        // Removal passes when the user holds the remove key on either the module or the link;
        // administrators return at once.
        String oprKey = "weixin.sucai.remove";
        if (loginUser.isAdministrator()) {
            return;
        } else if (!m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
                oprKey)
                && !m_oAuthServer.hasRight(loginUser, chnlDoc, oprKey)) {
            LogAuthUtil.logAuthError(chnlDoc, oprKey);
            throw new AuthError(I18NMessageProperties.get("WXDocumentServiceProvider.no.right.delete.document" , 
                    chnlDoc.getChannelId()));
        } else {
            // 删除素材文档之前，验证素材文档是否已被引用。
            WCMFilter filter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXDOCID = ?", "");
            filter.addSearchValues(chnlDoc.getDocId());
            WXMessageContents  wxMessageContent = WXMessageContents.openWCMObjs(loginUser, filter);
            if (wxMessageContent != null && wxMessageContent.size() > 0) {
                throw new AuthError(I18NMessageProperties.get("WXDocumentServiceProvider.fail.delete.sucai.already.zuban" , document.getTitle()));
            }
        }
    }

    @Override
    protected String getDocDispName() {
        return MessageTypeEnum.SUCAI.desc;
    }

    public CMSBaseObjs queryDocumentsInSucai(MethodContext _oMethodContext)
            throws Exception {
        // The ISUSED, cover-picture and operation-timestamp flags are set before delegating to the
        // base query with the material statuses and the material operation type.
        WCMJSONHelper.setJSONSpecial("ISUSED", Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial("DocCoverPic", Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE.toString());
        return queryDocuments(_oMethodContext, DocumentConstants.DocStatusEnum.SUCAI.value, "weixin.sucai");
    }
    
    @Override
    public CMSBaseObjs queryDocumentsInRecycleBin(MethodContext _oMethodContext)
            throws Exception {
        // The recycle-bin listing sets the same usage and timestamp flags but not the
        // cover-picture flag, then uses the inherited query unchanged.
        WCMJSONHelper.setJSONSpecial("ISUSED", Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP,
                Boolean.TRUE.toString());
        return super.queryDocumentsInRecycleBin(_oMethodContext);
    }

    public ApiResult saveDocumentInWeixin(MethodContext _oMethodContext) throws Exception {
        MetaViewData oMetaViewData = saveDocument(_oMethodContext);
        // The saved metadata record is returned as the data of an API result rather than as a bare
        // object.
        return new ApiResult().data(oMetaViewData);
    }
    
    @Override
    public String erase(MethodContext _oMethodContext) throws ParameterError, WCMException {
        User loginUser = ContextHelper.getLoginUser();
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
        // Links are processed in order with no rollback, so an invalid link or a missing right
        // part-way through throws after the earlier links have already been erased and logged.
        for (int i = 0; i < chnlDocs.size(); i++) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
            if (chnlDoc == null) {
                throw new ParameterError(I18NMessageProperties.get("WXDocumentServiceProvider.invalid.chnldoc", chnlDocs.getIdAt(i)));
            }
            Channel channel = chnlDoc.getChannel();
            String oprKey = "weixin.recyclebin.erasesucai";
            if (loginUser.isAdministrator()) {
            } else if (!m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
                    && !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
                LogAuthUtil.logAuthError(chnlDoc, oprKey);
                throw new AuthError(I18NMessageProperties.get("WXDocumentServiceProvider.no.right.erase.channel", chnlDoc.getChannelId()));
            }
            // 删除前先取出元数据，供记录日志使用
            MetaViewData oMetaViewData = MetaViewData.findById(chnlDoc.getDocId());  
            // Passing true makes delete remove the link outright instead of only marking it
            // deleted.
            delete(chnlDoc, true, loginUser);
            addLog(chnlDoc.getChannel(), oprKey, I18NMessageProperties.get("WXDocumentServiceProvider.erase"),
                    oMetaViewData, "");
            SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
                    LogUserUtil.getLogUser(), "彻底删除素材", "彻底删除了素材[" + chnlDoc.getDocument().getTitle() + "][素材ID=" + chnlDoc.getId() + "]",
                    channel.queryChnlNav());
        }
        // The same message is returned whether zero or many links were erased.
        return I18NMessageProperties.get("WXDocumentServiceProvider.erase");
    }
    
    /**
     * Rejects a null link with error code 10. With _bDrop false it only flags the link as deleted,
     * and only when the user can edit it; otherwise it returns silently without changing anything.
     */
    private void delete(ChnlDoc _currChnlDoc,boolean _bDrop, User _loginUser) throws WCMException{
        if (_currChnlDoc == null) {
            throw new WCMException(10, 
                    I18NMessageProperties.get("WXDocumentServiceProvider.invalid.parameter"));
        }
        if(_bDrop){
            _currChnlDoc.delete(_loginUser);           
        }else{
            if(_currChnlDoc.canEdit(_loginUser)){
                _currChnlDoc.setDeleted(true);
                _currChnlDoc.setOperUser(_loginUser);
                _currChnlDoc.setOperTime();
                _currChnlDoc.update(_loginUser);
            }
        }
    }

    @Override
    public String restore(MethodContext _oMethodContext) throws AuthError,
            ParameterError, WCMException {
        User loginUser = ContextHelper.getLoginUser();
        ChnlDocs chnlDocs=DocumentParameterUtils.getChnlDocs(_oMethodContext);
        for(int i=0;i<chnlDocs.size();i++){
            ChnlDoc chnlDoc=(ChnlDoc)chnlDocs.getAt(i);
            //文档不合法
            if(chnlDoc==null||!chnlDoc.isDeleted()){
                throw new ParameterError(I18NMessageProperties.get("WXDocumentRecycleBinServiceProvider.invalid.chnldoc",chnlDocs.getIdAt(i)));
            }
            // Links with a negative modal value are refused before any channel or rights check.
            if (chnlDoc.getModal() < 0) {
                throw new ParameterError(
                        I18NMessageProperties.get("WXDocumentRecycleBinServiceProvider.fail.restore.modal",chnlDoc.getId()));
            }
            // A missing channel or a channel with negative status stops the restore with a general
            // WCMException rather than a parameter error.
            if (chnlDoc.getChannel() == null || chnlDoc.getChannel().getStatus() < 0) {
                throw new WCMException(I18NMessageProperties.get("WXDocumentRecycleBinServiceProvider.fail.find.channel", 
                        chnlDoc.getChannelId()));
            }
            Channel channel = chnlDoc.getChannel();
            String oprKey = "weixin.recyclebin.restoresucai";
            // The checks run in order: administrator, then the module-level restore key, then the
            // restore key on the channel. Only the last failure logs and throws, and it logs
            // against the channel rather than the link.
            if (loginUser.isAdministrator()) {//情况1，检验系统管理员
                
            } else if (m_oAuthServer.hasRight(loginUser, this.getModuleRightObj(),
                    oprKey)) {//情况2，检验当前模块的用户是否有“还原”右键
                
            } else if (!m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
                //情况3，检验当前登录用户在栏目上是否拥有“还原”右键
                LogAuthUtil.logAuthError(channel, oprKey);
                throw new AuthError(I18NMessageProperties.get("WXDocumentRecycleBinServiceProvider.no.right.restore.chnldoc", 
                        chnlDoc.getChannelId()));
            }
            m_oDocumentMgr.restore(chnlDoc);
            // The metadata is reloaded after restoring so the log records the restored state.
            MetaViewData oMetaViewData = MetaViewData.findById(chnlDoc.getDocId());  
            addLog(channel,oprKey, I18NMessageProperties.get("WXDocumentRecycleBinServiceProvider.restore"),
                    oMetaViewData,"");
            SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
                    LogUserUtil.getLogUser(), "还原素材", "还原了素材[" + chnlDoc.getDocument().getTitle() + "][素材ID=" + chnlDoc.getId() + "]",
                    chnlDoc.getChannel().queryChnlNav());
        }
        return I18NMessageProperties.get("WXDocumentRecycleBinServiceProvider.restore");
    } 
    
    /*****
     * 功能：在web页面预览微信素材。
     */
    public String previewMaterialOnWeb(MethodContext _oMethodContext) throws Throwable {  
        // Missing DocId or ChannelId parameters default to 0, and the link is located by the pair
        // of ids.
        int nDocId = _oMethodContext.getValue("DocId", 0);
        int nChannelId = _oMethodContext.getValue("ChannelId", 0);
        ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(nDocId, nChannelId);
        Document document = Document.findById(chnlDoc.getDocId());
        // The link id is stored as RecID in the context because the inherited preview reads the
        // record from there; the operation is logged only after preview returns.
        _oMethodContext.setValue("RecID", chnlDoc.getId());
        String result = preview(_oMethodContext);
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
                LogUserUtil.getLogUser(), "预览微信素材", "预览了素材[" + document.getTitle() + "][素材ID=" + document.getId() + "]",
                chnlDoc.getChannel().queryChnlNav());
        return result;
    } 
    
}
