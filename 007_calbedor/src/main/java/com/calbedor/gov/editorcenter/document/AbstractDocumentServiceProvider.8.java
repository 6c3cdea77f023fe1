package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.WCMJsonUtil;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightEditorCenterObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.gov.common.mq.GovMQMessage;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.gov.common.mq.enums.MQExchange;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public abstract class AbstractDocumentServiceProvider implements ISelfDefinedServiceProvider {

    protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

    protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

    protected IGovDocumentMgr m_oGovDocumentMgr = (IGovDocumentMgr) DreamFactory.createObjectById("IGovDocumentMgr");

    /**
     * Checks the schedule time of a ChnlDoc against the timing-published copies of its document.
     *
     * @param oChnlDoc
     * @param scheduleTime
     *
     * @throws WCMException
     * @throws ParameterError
     */
    private void validScheduleTime(ChnlDoc oChnlDoc, CMyDateTime scheduleTime) throws WCMException, ParameterError {
        Document document = oChnlDoc.getDocument();

        // modal 1: the schedule time must not be later than that of any timing-published copy
        if ( oChnlDoc.getModal() == 1 ) {
            WCMFilter wcmFilter = new WCMFilter("", " PUBSTATUS = ? ", "");
            wcmFilter.addSearchValues( MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value );
            // Looks up the other ChnlDocs of the same document with the timing-published status,
            // passing this ChnlDoc's channel along with the document id.
            ChnlDocs chnlDocs = m_oDocumentMgr.getChnlDocs( oChnlDoc.getDocId(), 0, wcmFilter, oChnlDoc.getChannelId() );
            for ( int j = 0; j < chnlDocs.size(); j++ ) {
                ChnlDoc otChnlDoc = ( ChnlDoc ) chnlDocs.getAt( j );
                // Null entries in the result are skipped rather than treated as a failure.
                if ( otChnlDoc == null ) {
                    continue;
                }
                // The status is checked again on each row, so a row the filter lets through with
                // another status is ignored.
                if ( MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.matches( otChnlDoc.getPubStatus() ) ) {
                    // A later schedule time than any timing-published copy is rejected; an equal
                    // time passes, because only a strictly positive comparison throws.
                    if ( scheduleTime.compareTo ( otChnlDoc.getDocPubTime() ) > 0 ) {
                        throw new ParameterError(I18NMessageProperties.get(
                                "WebDocumentServiceProvider.invalid.enty.timepublish.scheduleTime",
                                scheduleTime, otChnlDoc.getDocPubTime()));
                    }
                }
            }
        } else {
            // otherwise it must not be earlier than that of the document's own timing-published ChnlDoc
            ChnlDoc nChnlDoc = ChnlDoc.findByDocAndChnl( document.getDocId(), document.getChannelId() );
            // No check applies when the document has no ChnlDoc in its own channel or that ChnlDoc
            // is not timing-published.
            if ( nChnlDoc != null && MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.matches( nChnlDoc.getPubStatus() ) ) {
                // Only a strictly earlier time is rejected, so a schedule time equal to the
                // document's own publish time is accepted.
                if ( scheduleTime.compareTo( nChnlDoc.getDocPubTime() ) < 0 ) {
                    throw new ParameterError(I18NMessageProperties.get(
                            "WebDocumentServiceProvider.invalid.timepublish.scheduleTime",
                            scheduleTime, nChnlDoc.getDocPubTime()));
                }
            }
        }
    }

    /**
     * Changes the publish time of the given documents.
     *
     * @param _methodContext
     * @return Reports
     *
     * @throws WCMException
     * @throws ParameterError
     */
    public Reports modifyPublishTime(MethodContext _methodContext) throws WCMException, ParameterError{
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_methodContext);
        // When no "time" value is given, the default is a new CMyDateTime.
        CMyDateTime scheduleTime = _methodContext.getValue( "time", new CMyDateTime() );

        // The operation type comes from getOprTypeOfTimedPublish, not from each document's status.
        String oprType = getOprTypeOfTimedPublish();
        return timingPublish( chnlDocs, scheduleTime, oprType );
    }

    /**
     * Cancels the timed publishing of the given documents.
     *
     * @param _methodContext
     * @return Reports
     * @throws WCMException
     * @throws ParameterError
     */
    public Reports cancelTimedPublish(MethodContext _methodContext) throws WCMException, ParameterError {
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_methodContext);
        CMyDateTime scheduleTime = _methodContext.getValue( "time", new CMyDateTime() );

        // This uses the same operation type and the same timingPublish call as modifyPublishTime.
        String oprType = getOprTypeOfTimedPublish();
        return timingPublish( chnlDocs, scheduleTime, oprType );
    }

    /**
     * Schedules the given documents for timed publishing.
     * @param _methodContext
     * @return Reports
     * @throws WCMException
     * @throws ParameterError
     */
    public Reports timedPublish(MethodContext _methodContext) throws WCMException, ParameterError {
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_methodContext);

        CMyDateTime scheduleTime = _methodContext.getValue( "time", new CMyDateTime() );
        // An empty selection ends in the ParameterError below rather than in an empty report.
        if ( chnlDocs.size() > 0 ) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt( 0 );
            // the operation key follows the status of the first document
            String oprType = toTimingPublishOprKey( chnlDoc.getStatusId() );
            return timingPublish( chnlDocs, scheduleTime, oprType );
        }
        throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.chnldocs"));
    }

    public String restore( MethodContext _oMethodContext ) throws AuthError, ParameterError, WCMException {
        User loginUser = ContextHelper.getLoginUser();
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
        String systemName = "";
        String docNames = "";
        String docIds = "";
        for ( int i = 0; i < chnlDocs.size(); i++ ) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt( i );
            Document document = chnlDoc.getDocument();
            Channel channel = chnlDoc.getChannel();
            // Only ChnlDocs that are already marked deleted can be restored; one that is still
            // live aborts the whole batch with a ParameterError.
            if ( chnlDoc == null || chnlDoc.isDeleted() == false ) {
                throw new ParameterError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.invalid.chnldoc",
                        chnlDocs.getIdAt( i )) );
            }
            // A negative modal is refused, so such a ChnlDoc cannot be restored through this
            // method.
            if ( chnlDoc.getModal() < 0 ) {
                throw new ParameterError(I18NMessageProperties.get(
                        "DocumentRecycleBinServiceProvider.fail.restore.modal", chnlDoc.getId()));
            }
            // The target channel has to exist and have a non-negative status, otherwise the
            // restore fails with a WCMException instead of a ParameterError.
            if ( chnlDoc.getChannel() == null || chnlDoc.getChannel().getStatus() < 0 ) {
                throw new WCMException(I18NMessageProperties.get(
                        "DocumentRecycleBinServiceProvider.fail.find.channel", Integer.valueOf(chnlDoc.getChannelId())) );
            }
            String oprKey = toRestoreOprKey( chnlDoc.getStatusId() );
            // The navigation path for the summary log is taken from the first document's channel
            // only.
            if ( i == 0 ) {
                systemName = channel.queryChnlNav();
            }
            // Access is granted to an administrator, to a holder of the key on the editor-center
            // module object, or to a holder of the key on the document's own channel; any one is
            // enough.
            boolean bHasRight = loginUser.isAdministrator() || m_oAuthServer.hasRight( loginUser, getModuleRightObj(), oprKey ) || m_oAuthServer.hasRight( loginUser, channel, oprKey );
            // A failed check throws mid-loop, so documents earlier in the batch stay restored and
            // the summary log at the end is never written.
            if ( !bHasRight ) {
                LogAuthUtil.logAuthError( channel, oprKey );
                throw new AuthError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.no.right.restore.chnldoc",
                        chnlDoc.getChannelId()) );
            }
            // The restore happens before the log and the message, so both describe a change that
            // has already been made.
            m_oDocumentMgr.restore( chnlDoc );
            MetaViewData oMetaViewData = MetaViewData.findById(chnlDoc.getDocId());
            addLog(chnlDoc.getChannel(), oprKey, I18NMessageProperties.get("DocumentRecycleBinServiceProvider.restore"), oMetaViewData, null);

            // notify listeners of the status change
            GovMQMessage.sendTopicMessage(MQExchange.DOCSTATUSCHANGE.exchange,
                    MQExchange.DOCSTATUSCHANGE.routingkey, document, channel, MQDocActionType.DOCRESTORE);
            // Titles and ids are joined with a trailing comma that is removed after the loop.
            docNames += document.getTitle() + ",";
            docIds += document.getId() + ",";
        }
        // The trim is guarded, so an empty batch logs empty lists instead of failing on substring.
        if (!docNames.isEmpty())
            docNames = docNames.substring(0, docNames.length()-1);
        if (!docIds.isEmpty())
            docIds = docIds.substring(0, docIds.length()-1);
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "\u7a3f\u4ef6\u8fd8\u539f", "\u8fd8\u539f\u4e86\u7a3f\u4ef6["+docNames+"]["+"\u7a3f\u4ef6ID="+docIds+"]", systemName);
        return I18NMessageProperties.get("DocumentRecycleBinServiceProvider.restore");
    }

    public String erase( MethodContext _oMethodContext ) throws WCMException, ParameterError {
        User loginUser = ContextHelper.getLoginUser();
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
        String systemName = "";
        String docNames = "";
        String docIds = "";
        for ( int i = 0; i < chnlDocs.size(); i++ ) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt( i );
            if ( chnlDoc == null ) {
                throw new ParameterError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.invalid.chnldoc",
                        chnlDocs.getIdAt( i )) );
            }
            Channel channel = chnlDoc.getChannel();
            Document document = chnlDoc.getDocument();
            if ( i == 0 ) {
                systemName = channel.queryChnlNav();
            }
            // The permission key depends on the document's status, so documents in one batch may
            // need different rights.
            String oprKey = toEraseOprKey( chnlDoc.getStatusId() );
            boolean bHasRight = loginUser.isAdministrator() || m_oAuthServer.hasRight( loginUser, getModuleRightObj(), oprKey ) || m_oAuthServer.hasRight( loginUser, channel, oprKey );
            // On a denied right, documents earlier in the batch have already been erased.
            if ( !bHasRight ) {
                LogAuthUtil.logAuthError( channel, oprKey );
                throw new AuthError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.no.right.erase.channel",
                        chnlDoc.getChannelId()) );
            }
            // read the metadata before the document is dropped
            MetaViewData oMetaViewData = MetaViewData.findById(chnlDoc.getDocId());
            // Passing true drops the record for good rather than marking it deleted; the deletion
            // check uses the login user.
            delete( chnlDoc, true );
            // Logging runs after the drop, using the channel and the metadata that were read
            // before it.
            addLog(chnlDoc.getChannel(), oprKey, I18NMessageProperties.get("DocumentRecycleBinServiceProvider.erase"), oMetaViewData, null);
            docNames += document.getTitle() + ",";
            docIds += document.getId() + ",";
        }
        if (!docNames.isEmpty())
            docNames = docNames.substring(0, docNames.length()-1);
        if (!docIds.isEmpty())
            docIds = docIds.substring(0, docIds.length()-1);
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "\u5f7b\u5e95\u5220\u9664", "\u5f7b\u5e95\u5220\u9664\u4e86\u6587\u6863["+docNames+"]["+"\u6587\u6863IDs="+docIds+"]", systemName);
        return I18NMessageProperties.get("DocumentRecycleBinServiceProvider.erase");
    }

    /**
     *
     * @param _currChnlDoc
     *        ChnlDoc to delete
     * @param _bDrop
     *        boolean true to drop it, false to mark it as deleted
     * @throws WCMException
     */
    private void delete( ChnlDoc _currChnlDoc, boolean _bDrop ) throws WCMException {
        // Error code 10 is raised for a null argument.
        if ( _currChnlDoc == null ) {
            throw new WCMException( 10, I18NMessageProperties.get("DocumentRecycleBinServiceProvider.invalid.parameter") );
        }
        User loginUser = ContextHelper.getLoginUser();
        if ( _bDrop ) {
            _currChnlDoc.delete( loginUser );
        } else if ( _currChnlDoc.canEdit( loginUser ) ) {
            _currChnlDoc.setDeleted( true );
            _currChnlDoc.setOperUser( loginUser );
            // The operator and operation time are set before update so the deleted flag is saved
            // together with them.
            _currChnlDoc.setOperTime();
            _currChnlDoc.update( loginUser );
        }
    }

    /**
     * Queries the pushings of a document.
     * @param methodContext
     * @return ChnlDocs
     * @throws ParameterError
     * @throws WCMException
     */
    public ChnlDocs queryPushings(MethodContext methodContext) throws ParameterError, WCMException{
        ChnlDoc chnlDoc = DocumentParameterUtils.getChnlDoc(methodContext);
        Channel channel = chnlDoc.getChannel();
        Document document = chnlDoc.getDocument();
        // The lookup uses the ChnlDoc's channel and document, so the result depends on which
        // channel the ChnlDoc came from.
        ChnlDocs chnlDocs = m_oGovDocumentMgr.queryPushings( channel, document );
        // The JSON output is flagged so the result is written as pushings and distributions;
        // queryDistributions sets the same flag.
        WCMJsonUtil.setJSONSpecial("PUSHINGS_AND_DISTRIBUTIONS", Boolean.TRUE.toString());
        return chnlDocs;
    }

    /**
     * Queries the distributions of a document.
     * @param methodContext
     * @return ChnlDocs
     * @throws ParameterError
     * @throws WCMException
     */
    public ChnlDocs queryDistributions(MethodContext methodContext) throws ParameterError, WCMException{
        ChnlDoc chnlDoc = DocumentParameterUtils.getChnlDoc(methodContext);
        Channel channel = chnlDoc.getChannel();
        Document document = chnlDoc.getDocument();
        ChnlDocs chnlDocs = m_oGovDocumentMgr.queryDistributions( channel, document );
        WCMJsonUtil.setJSONSpecial("PUSHINGS_AND_DISTRIBUTIONS", Boolean.TRUE.toString());
        return chnlDocs;
    }

    /**
     * Returns the object that module rights are checked against.
     *
     * @return CMSObj the editor center right object
     *
     * @throws WCMException
     */
    protected CMSObj getModuleRightObj() throws WCMException {
        // Subclasses may override this to check module rights against a different object; restore
        // and erase both use it.
        return RightEditorCenterObj.createNewInstance();
    }

    public Report lockDoc( MethodContext _methodContext ) throws WCMException, ParameterError{
        // A missing DocID defaults to 0, which normally finds no document and ends in the
        // ParameterError.
        int docId = _methodContext.getValue("DocID",0);
        Document document = Document.findById(docId);
        if(null == document){
            throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.document",docId) );
        }
        Report oReport = new Report(I18NMessageProperties.get("DocumentServiceProvider.lock.document"));
        // lock returns false when the document is already held, and the report then names the
        // current locker.
        boolean isLock = document.lock(ContextHelper.getLoginUser());
        if(!isLock){
            // Type 5 is set only on the failure path; the success path keeps the default type of
            // the Report.
            oReport.setType(5);
            oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.document.has.been.locked",
                    document.getLockerUser().getTrueName()));
        }else{
            oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.lock.document.success"));
        }
        return oReport;
    }

    public Report unLock( MethodContext _methodContext ) throws ParameterError, WCMException{
        Report oReport = new Report(I18NMessageProperties.get("DocumentServiceProvider.unlock.document"));
        User loginUser = ContextHelper.getLoginUser();
        int docId = _methodContext.getValue("DocID",0);
        Document document = Document.findById(docId);
        if(null == document){
            throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.document",docId) );
        }
        User curLockUser = document.getLockerUser();
        // Only the user who holds the lock can release it.
        if ( curLockUser != null ) {
            // When another user holds the lock, the report comes back with no detail and no error
            // type, and the document stays locked.
            if(curLockUser.getId() == loginUser.getId()){
                document.unlock();
                oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.unlock.document.success"));
            }
        }else{
            oReport.setType(5);
            oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.document.has.not.been.locked"));
        }
        return oReport;
    }
}
