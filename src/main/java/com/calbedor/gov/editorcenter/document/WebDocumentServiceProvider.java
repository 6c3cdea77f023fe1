/*
 * Serves document operations for the web editor center on top of AbstractDocumentServiceProvider.
 * Its overrides supply the status code arrays, operation-type strings and right object the base
 * class requires, and its public methods handle save, field listing, lookup and preview requests.
 * An open-data save runs through initMetaViewData, which calls makeViewData and then
 * setMetaViewDataProperties to copy request values and process special fields; then come a status
 * check, a rights check, viewData.save, attachment and other-publish handling, and finally logging
 * and saveDocVersion. checkSpecialField decides which field types count as special, and their
 * type-to-column map is attached to the MetaViewData under SPECIALHANDLE.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.RightEditorCenterObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class WebDocumentServiceProvider extends AbstractDocumentServiceProvider{

    /**
     * Key of the ext property on MetaViewData that holds the map from special field type (as text)
     * to its DB column name; written by setMetaViewDataProperties and by the six-argument
     * rightOnFindDocument.
     */
    public final static String SPECIALHANDLE = "SPECIALHANDLE";

	private static Logger logger = Logger.getLogger(WebDocumentServiceProvider.class);

	@Override
    int [] getDocStatusOfDaibian() {
		return DocumentConstants.DocStatusEnum.DAIBIAN.value;
	}

	@Override
	int [] getDocStatusOfDaishen() {
		return DocumentConstants.DocStatusEnum.DAISHEN.value;
	}

	@Override
	int [] getDocStatusOfDaiqian(){
		return DocumentConstants.DocStatusEnum.DAIQIAN.value;
	}

	@Override
	int [] getDocStatusOfYiqianfa() {
		return DocumentConstants.DocStatusEnum.YIQIANFA.value;
	}

	/**
	 * Unlike the four status getters above, which return enum values, this one and
	 * getDocStatusOfRecycled build a new single-element array on every call.
	 */
	@Override
    int [] getDocStatusOfTimedPublish() {
		return new int[]{88888};
	}

	@Override
    int [] getDocStatusOfRecycled() {
		return new int[]{-99999};
	}

	@Override
	String getOprTypeOfDaibian(){
		return "web.daibian";
	}

	@Override
    String getOprTypeOfRecycled(){
		return "web.recyclebin";
	}

	@Override
	String getOprTypeOfDaishen() {
		return "web.daishen";
	}

	@Override
	String getOprTypeOfDaiqian() {
		return "web.daiqian";
	}

	@Override
	String getOprTypeOfYiqianfa() {
		return "web.yifa";
	}

	@Override
	String getOprKeyOfDaibianSongQian() {
		return "web.daibian.songqian";
	}

	@Override
	String getOprKeyOfDaishenSongQian() {
		return "web.daishen.songqian";
	}

	/**
	 * Processes picture, file and video appendixes under the view's related-field names, then
	 * related news and other publish. The thumbnail/attach field sync comes after all five steps
	 * so it sees their combined result, and the JSON flags that follow make the output include
	 * appendixes, related news and other publish.
	 */
	@Override
    void handleAttachment(MetaViewData viewData,MethodContext _oMethodContext) throws Exception {
		//附加图片附件
		dowithDocAppendix(viewData, _oMethodContext, "DocRelPic", 20);

		//附加文件附件
		dowithDocAppendix(viewData, _oMethodContext, "DocRelFile", 10);

		//附加视频附件
		dowithDocAppendix(viewData, _oMethodContext, "DocRelVideo", 50);

		//相关新闻
		dowithDocRelNews(viewData, _oMethodContext);

		//其它发布
		dowithOtherPublish(viewData, _oMethodContext);

		//同步相关新闻附加到控件
		m_oGovDocumentMgr.updateThumbAndAttachField(viewData);

		//设置JSONResult的配置
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.ALLAPPENDIX, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OTHERPUBLISH, Boolean.TRUE.toString());
	}

	/**
	 * Open-data counterpart covering only the three appendix kinds, keyed by the same
	 * DOCATTACH*FIELD names that setMetaViewDataProperties appends as logic fields. It does no
	 * related news, other publish or field sync, so saveDocumentInOpenData performs those itself.
	 */
	void handleAttachmentBlock(MetaViewData viewData, MethodContext _oMethodContext) throws Exception {
		//附加图片附件
		dowithDocAppendix(viewData, _oMethodContext, "DOCATTACHPICFIELD", 20);

		//附加文件附件
		dowithDocAppendix(viewData, _oMethodContext, "DOCATTACHFILEFIELD", 10);

		//附加视频附件
		dowithDocAppendix(viewData, _oMethodContext, "DOCATTACHVIDEOFIELD", 50);

		//设置JSONResult的配置
		WCMJSONHelper.setJSONSpecial("DOCATTACHFIELD", Boolean.TRUE.toString());
	}

    /**
     * Module-level right object. Every rights check in this class tests the user against it first
     * and only then against the individual record, so a module grant alone is enough.
     */
    @Override
    protected CMSObj getModuleRightObj()
            throws WCMException {
        return RightEditorCenterObj.createNewInstance();
    }

    /**
     * Rights are checked before status, so a user without rights gets the rights error even for a
     * document that could not be removed anyway. Administrators skip the rights test.
     */
    @Override
    void rightOnRemoveDocument(User loginUser, ChnlDoc chnlDoc, Document document, Channel channel) throws Exception {
        // 待编"单篇删除"
        String oprKey = "web.daibian.remove";

        // 判断权限
        if ((!loginUser.isAdministrator()) && (!(m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)))
                && (!(m_oAuthServer.hasRight(loginUser, chnlDoc, oprKey)))) {
            LogAuthUtil.logAuthError(chnlDoc, oprKey);
            throw new AuthError(I18NMessageProperties.get("WebDocumentServiceProvider.no.right.remove.document",
                    chnlDoc.getChannelId()));
        }
        // 仅未发布状态的文档可以删除
        int nStatusId = chnlDoc.getStatusId();
        // This status test sits outside the administrator branch, so even an administrator is
        // refused when isDocStatusNotPub rejects the ChnlDoc's status.
        boolean docStatus = isDocStatusNotPub(nStatusId);
        if (!docStatus) {
            throw new AuthError(I18NMessageProperties.get("WebDocumentServiceProvider.fail.remove.document",
                    document.getTitle()));
        }
    }

    /**
     * The operation type comes from toOprType on the ChnlDoc status, so the right needed to view a
     * document changes with its workflow status. On success it sets JSON flags for appendixes,
     * related news with titles, and other publish.
     */
    @Override
    void rightOnFindDocument(User loginUser, ChnlDoc chnlDoc, Channel channel, Document document) throws Exception {
        String sOprType = toOprType(chnlDoc.getStatusId());
        if (!loginUser.isAdministrator()) {
            if ((!m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprType))
                    && (!m_oAuthServer.hasRight(loginUser, chnlDoc, sOprType))) {
                LogAuthUtil.logAuthError(chnlDoc, sOprType);
                throw new AuthError(
                        I18NMessageProperties.get(
                                "DocumentServiceProvider.no.right.browse.document.of.channel",
                                channel.getName(), document.getTitle()));
            }
        }
        WCMJSONHelper.setJSONResultContainsPageInfo(false);
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.ALLAPPENDIX, Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS, Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS_RELDOCTITLE, Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OTHERPUBLISH, Boolean.TRUE.toString());
    }

    /**
     * Open-data variant that uses the OPENDATA* JSON flags. metaViewData may be null, but it is
     * dereferenced only when specialfield has entries, and findOpenDataDocumentById passes a null
     * map whenever metaViewData is null, so setExtProperty is never reached with a null target.
     */
    void rightOnFindDocument(User loginUser, ChnlDoc chnlDoc, Channel channel, Document document, MetaViewData metaViewData, HashMap<String, Object> specialfield) throws Exception {
        String sOprType = toOprType(chnlDoc.getStatusId());
        if (!loginUser.isAdministrator()) {
            if ((!m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprType))
                    && (!m_oAuthServer.hasRight(loginUser, chnlDoc, sOprType))) {
                LogAuthUtil.logAuthError(chnlDoc, sOprType);
                throw new AuthError(
                        I18NMessageProperties.get(
                                "DocumentServiceProvider.no.right.browse.document.of.channel",
                                channel.getName(), document.getTitle()));
            }
        }
        if (specialfield != null && !specialfield.isEmpty()) {
            metaViewData.setExtProperty(SPECIALHANDLE, specialfield);
        }
        WCMJSONHelper.setJSONResultContainsPageInfo(false);
        WCMJSONHelper.setJSONSpecial("OPENDATAALLAPPENDIX", Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial("OPENDATAALLRELATIONNEWS", Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS_RELDOCTITLE, Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OTHERPUBLISH, Boolean.TRUE.toString());
    }

	@Override
	String getOprTypeOfTimedPublish() {
		return "web.daishen.timingpublish";
	}

	@Override
	String getOprKeyOfSongshen() {
		return "web.daibian.songshen";
	}

	/**
	 * Delegates the whole save to the inherited saveDocument and wraps the resulting MetaViewData
	 * in an ApiResult.
	 */
	public ApiResult saveDocumentInWeb(MethodContext _oMethodContext) throws Exception {
		MetaViewData oMetaViewData=saveDocument(_oMethodContext);
		return new ApiResult().data(oMetaViewData);
	}

    public ApiResult saveDocumentInOpenData(MethodContext methodContext) throws Exception {

        User loginUser = ContextHelper.getLoginUser();

        //（1）参数处理
        //获取元数据ID
        int metaDataId = methodContext.getValue("MetaDataId", 0);
        //获取栏目id
        int channelId = methodContext.getValue("ChannelID", 0);

        //（2）参数校验

        ChnlDoc chnlDoc = null;

        String title = titleforSaving(metaDataId);

        // 创建MetaViewData对象viewData
        MetaViewData viewData = initMetaViewData(chnlDoc,methodContext,metaDataId,channelId);

        // ------- 权限处理和相关检测 --------
        int nStatusId = 0;
        //修改时检测文档是否已发
        if(metaDataId > 0){
            // Only edits reach this check. For a new document nStatusId stays 0, which toAddOprKey
            // ignores.
            nStatusId = viewData.getDocument().getStatusId();
            if(DocumentConstants.DocStatusEnum.YIQIANFA.matches(nStatusId)){
               // 该文档已发，不可修改
               throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.fail.saveDocument.document.isYiqianfa",
                      viewData.getDocumentId()));
            }
        }
        // A new document uses the key "web.daibian.create", built from the Daibian type and the
        // suffix with a "." between. An edit uses the status-dependent type plus ".modify".
        String sOprKey = (metaDataId == 0) ? this.toAddOprKey():this.toEditOprKey(nStatusId);
        // 如果不是管理员,则
        if (!loginUser.isAdministrator()) {
            // Non-administrators need the key either on the module right object or on the view
            // data being saved.
            if ((!m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprKey))
                  && (!m_oAuthServer.hasRight(loginUser, viewData, sOprKey))) {
               LogAuthUtil.logAuthError(chnlDoc, sOprKey);
               throw new AuthError(I18NMessageProperties.get(
                      "DocumentServiceProvider.no.right.savedocument"));
            }
        }

        // -------处理附件 --------
        viewData.save(loginUser); //保存到数据库中
        // Attachments, other publish and the field sync run only after viewData.save succeeds, so
        // a refused rights check or a failed save leaves them unprocessed.
        handleAttachmentBlock(viewData,methodContext);
        handleSpeicalAttachment();
        //处理其它发布
        String sOtherPublish = methodContext.getValue("OtherPublish");
        // Other publish is processed only when the request carries a non-empty OtherPublish value.
        if(!CMyString.isEmpty(sOtherPublish)){
            dowithOtherPublish(viewData, methodContext);
        }
        //同步相关新闻附加到控件
        m_oGovDocumentMgr.updateThumbAndAttachField(viewData);

        Channel channel = viewData.getChannel();
        // The MetaDataLog returned here is passed on to saveDocVersion at the end, so this log
        // entry is written before the version.
        MetaDataLog oMetaDataLog = addLog(channel, sOprKey, title, viewData, null);

        //日志记录。编辑----新建日志记录
        if(metaDataId > 0){
            SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),"修改文档","修改了文档[" + viewData.getDocument().getTitle()+ "][文档ID="+viewData.getDocument().getId()+"]", channel.queryChnlNav());
        }else{
            SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),"新建文档", "新建了文档[" + viewData.getDocument().getTitle()+ "][文档ID="+viewData.getDocument().getId()+"]", channel.queryChnlNav());
        }
        // Receives the same metaDataId that chose between the edit and create log messages above.
        saveDocVersion(viewData, oMetaDataLog, metaDataId);
        return new ApiResult().data(viewData);
    }

    /**
     * For an edit, the ChnlDoc must exist for the document/channel pair and carry the same
     * document id, and the host channel comes from its DocChannel property rather than the
     * requested channel. For a new document, the requested channel itself must exist. Request
     * fields are applied last, after the ChnlDoc properties.
     */
    private MetaViewData initMetaViewData(ChnlDoc chnlDoc, MethodContext methodContext, int metaDataId, int channelId) throws WCMException, ParameterError {
        Channel hostChannel;
        if(metaDataId > 0){
            chnlDoc = ChnlDoc.findByDocAndChnl(metaDataId, channelId);
            if ((chnlDoc == null) || (chnlDoc.getDocId() != metaDataId)) {
               throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc",
                     metaDataId));
            }
            int nDocChannelId = 0;
            // A missing DocChannel property leaves 0, which is then passed to Channel.findById.
            nDocChannelId = chnlDoc.getPropertyAsInt("DocChannel", nDocChannelId);
            hostChannel = Channel.findById(nDocChannelId);
        }else{
            Channel currChannel = Channel.findById(channelId);
            if (currChannel == null) {
                throw new ParameterError(I18NMessageProperties.get(
                        "DocumentServiceProvider.fail.find.channel", channelId));
            }
            hostChannel = currChannel;
        }
        // 新建时ID为0，按栏目的视图创建viewData
        MetaViewData viewData = makeViewData(metaDataId, hostChannel);

        // chnlDoc is non-null only on the edit path, so the ChnlDoc properties are copied in and
        // DOCRELTIME is set to the current time on every edit.
        if (chnlDoc != null) {
           viewData.putAllChnlDocProperty(chnlDoc.getProperties());
           CMyDateTime docRelTime = CMyDateTime.now();
           viewData.setProperty("DOCRELTIME", docRelTime.toString());
        }

        // 把请求中的字段及特殊字段更新到viewData
        setMetaViewDataProperties(viewData,methodContext);
        return viewData;
    }

    /**
     * Builds the same type-to-column map as setMetaViewDataProperties without touching request
     * data, for use when a stored document is read back.
     */
    private HashMap<String, Object> handleSpecialField(MetaViewData viewData) throws ParameterError, WCMException {
           User loginUser = ContextHelper.getLoginUser();
           WCMFilter filter = new WCMFilter();

           filter.setWhere("TableName = ? and viewID = ?");
           String dbTableName = viewData.getDbTableName();
           // Drops the first 12 characters (the length of "WCMMetaTable"), e.g. "WCMMetaTableNews"
           // becomes "News"; together with the view id this selects only this view's fields of
           // that table.
           filter.addSearchValues(dbTableName.substring("WCMMetaTable".length(), dbTableName.length()));
           filter.addSearchValues(viewData.getMetaView().getId());

           // 表单
           MetaViewFields  metaViewFields = MetaViewFields.openWCMObjs(loginUser, filter);
           // A view with no field definitions is rejected rather than returning an empty map.
           if (metaViewFields.isEmpty()) {
              throw new ParameterError(I18NMessageProperties.get("WebDocumentServiceProvider.fail.find.metaviewfield"));
           }

           HashMap<String,Object> specialHandle = new HashMap<String,Object>();

           MetaViewFields tempMetaViewFields = new MetaViewFields(loginUser);

           for(int i = 0;i < metaViewFields.size();i++)
           {
              MetaViewField item  = (MetaViewField)metaViewFields.getAt(i);
              if(this.checkSpecialField(item.getType()))
              {
                 switch (item.getType()){
                     default:
                         // Keys are the type number as text, so two fields of the same type
                         // collapse into one entry and the later field's column wins; e.g. type 8
                         // on FJ and type 31 on XGXW give {"8":"FJ","31":"XGXW"}.
                         specialHandle.put(String.valueOf(item.getType()),item.getDBName());
                         tempMetaViewFields.addElement(item);
                         break;
                 }

              }
           }

           return specialHandle;
    }

    /**
     * Loads the view's field definitions, records special fields, builds the logic-field list,
     * copies request values into viewData through WCMAJAXServiceHelper, then runs the open-data
     * attachment handling for each special field.
     */
    private void setMetaViewDataProperties(MetaViewData viewData,MethodContext methodContext) throws WCMException, ParameterError {
               User loginUser = ContextHelper.getLoginUser();
               WCMFilter filter = new WCMFilter();

               filter.setWhere("TableName = ? and viewID = ?");
               String dbTableName = viewData.getDbTableName();
               filter.addSearchValues(dbTableName.substring("WCMMetaTable".length(), dbTableName.length()));
               filter.addSearchValues(viewData.getMetaView().getId());

               // 表单
               MetaViewFields  metaViewFields = MetaViewFields.openWCMObjs(loginUser, filter);
               if (metaViewFields.isEmpty()) {
                  throw new ParameterError(I18NMessageProperties.get("WebDocumentServiceProvider.fail.find.metaviewfield"));
               }

               HashMap<String,Object> specialHandle = new HashMap<String,Object>();

               MetaViewFields tempMetaViewFields = new MetaViewFields(loginUser);

               ArrayList tempLogicFields = new ArrayList();

               for(int i = 0;i < metaViewFields.size();i++)
               {
                  MetaViewField item  = (MetaViewField)metaViewFields.getAt(i);
                  if(this.checkSpecialField(item.getType()))
                  {
                     specialHandle.put(String.valueOf(item.getType()),item.getDBName());
                     tempMetaViewFields.addElement(item);
                     // Types 10 and 23 are recorded as special but kept out of the logic-field
                     // list. E.g. type 8 on FJ and type 10 on FL give the logic fields FJ plus the
                     // three attachment names appended below.
                     switch (item.getType()){
                         case 23:
                         case 10:  //分类
                             break;
                         default:
                             tempLogicFields.add(item.getDBName());
                             break;
                     }
                  }
               }

        //附件控件字段同样作为逻辑字段传入
        tempLogicFields.add("DOCATTACHPICFIELD");
        tempLogicFields.add("DOCATTACHVIDEOFIELD");
        tempLogicFields.add("DOCATTACHFILEFIELD");
        String []  pLogicFields  = (String[])tempLogicFields.toArray(new String[0]) ;
               // 把所有字段更新到viewData
                viewData= (MetaViewData) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
                       methodContext, viewData , pLogicFields);

                //新的相关逻辑处理
                for(int i = 0;i < tempMetaViewFields.size();i++)
                {
                    MetaViewField item  = (MetaViewField)tempMetaViewFields.getAt(i);
                    this.handleOpenDataAttachment(viewData, methodContext, item.getType(), item.getDBName());
                }

               // Attached only when at least one special field exists, so views without special
               // fields carry no SPECIALHANDLE property.
               if(!specialHandle.isEmpty())
               {
                   viewData.setExtProperty(SPECIALHANDLE,specialHandle);
               }
    }

    /**
     * Sets the open-data JSON flags, which differ from the ALLAPPENDIX and DOCRELNEWS flags set by
     * handleAttachment.
     */
    private void handleSpeicalAttachment() throws Exception {
        WCMJSONHelper.setJSONResultContainsPageInfo(false);
        WCMJSONHelper.setJSONSpecial("OPENDATAALLAPPENDIX", Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial("OPENDATAALLRELATIONNEWS", Boolean.TRUE.toString());
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OTHERPUBLISH, Boolean.TRUE.toString());
    }

    /**
     * Returns true for field types 8, 10, 23, 31, 32 and 33 and false for every other type; this
     * set decides which fields enter the special map.
     */
    private boolean checkSpecialField(int fieldType) throws WCMException {
       boolean result = false;
       switch(fieldType){
           case 8:    //附件
               result = true;
               break;
           case 10:   //分类
               result = true;
               break;
           case 23:
               result = true;
               break;
           case 31:   //相关新闻
               result = true;
               break;
           case 32:   //附件
               result = true;
               break;
           case 33:   //附件
               result = true;
               break;
           default:
               break;
       }
       return result;
    }


    /**
     * The view comes from the channel's employer and must exist. An edit loads every column of the
     * record ("*"), while a new record starts empty apart from its ChannelId.
     */
    private MetaViewData makeViewData(int metaDataId, Channel hostChannel) throws ParameterError, WCMException {
        MetaView view = m_oEmployerMgr.getViewOfEmployer(hostChannel);

        if (view == null)
        {
            throw new ParameterError("栏目没有设置视图！[" + hostChannel + "]");
        }
        //创建viewdata 实例
        MetaViewData oViewData = new MetaViewData(view);

        if (metaDataId > 0)
        {
            // 准备修改文档
            oViewData.loadById(metaDataId, "*");

        }else{
            oViewData.setProperty("ChannelId", hostChannel.getId());
        }
        return oViewData;
    }

    /**
     * The status is not needed here: creation always uses the Daibian operation type.
     */
    private String toAddOprKey() throws ParameterError {
		return getOprTypeOfDaibian() + "." + "create";
	}

	private String toEditOprKey(int statusId) throws ParameterError {
		return toOprKey(statusId, "modify");
	}

    /**
     * Joins the status-dependent type from toOprType and the suffix with a dot, e.g. the type
     * followed by ".modify" for an edit.
     */
    private String toOprKey(int statusId,String oprSuffix ) throws ParameterError {
		return toOprType(statusId)+ "." + oprSuffix;
	}


    /**
     * Builds throwaway view data for a new record only to learn the table name behind the
     * channel's view, then lists that table's fields with their types and initial values.
     */
    public ApiResult queryFieldForOpenData(MethodContext methodContext) throws WCMException, ParameterError {
        User loginUser = ContextHelper.getLoginUser();
        // 定义数据库中TableName的值
        String tableName = "";
        // 根据参数获取栏目 channel
        int channelId = methodContext.getValue("ChannelID", 0);
        // 标记为0 表示为新建，
        int metaDataId = 0;
        Channel channel = Channel.findById(channelId);
        // 栏目没有设置视图时，创建MetaViewData会抛出异常
        MetaViewData viewData = makeViewData(metaDataId, channel);

        tableName = viewData.getDbTableName();
        // 定义返回数据类型
        HashMap<String, Object> result = new HashMap();

        tableName = tableName.substring("WCMMetaTable".length(),
                           tableName.length());
        // 检索对象
        WCMFilter filter = new WCMFilter();
        // filter 设置相关查询字段及查询内容
        filter.setWhere("TABLENAME = ?");
        filter.addSearchValues(tableName);

        // 根据查询条件，查询表单字段对象
        MetaViewFields  metaViewFields = MetaViewFields.openWCMObjs(loginUser, filter);

        if (metaViewFields == null) {
           throw new BizError(I18NMessageProperties.get("WebDocumentServiceProvider.fail.find.metaviewfieldinfo"));
        }

        //将表字段名 以及 类型 放入到result 中
        for (int i = 0; i < metaViewFields.size(); i++)
        {
           MetaViewField metaViewField = (MetaViewField) metaViewFields.getAt(i);
           // Each field contributes two entries: its column name mapped to its type, and
           // column_INIT mapped to its default value. A type-15 field with a non-empty enum value,
           // or a type-10 field with a non-zero class id, replaces that default; e.g. a type-10
           // field FL with class id 7 yields "FL"→10 and "FL_INIT"→7.
           result.put(metaViewField.getDBName(), metaViewField.getType());

           result.put(metaViewField.getDBName() + "_INIT",
                  CMyString.showNull(metaViewField.getDefaultValue()));

           if (metaViewField.getType() == 15 && !CMyString.isEmpty(metaViewField.getEnmValue())) {
               result.put(metaViewField.getDBName() + "_INIT", metaViewField.getEnmValue());
           }
             // 分类字段取分类ID
           else if (metaViewField.getType() == 10 && metaViewField.getClassId() != 0) {
               result.put(metaViewField.getDBName() + "_INIT", metaViewField.getClassId());
           }
        }
        return new ApiResult().data(result);
    }

    /**
     * Validates the document, the channel and their link in that order, each with its own
     * ParameterError. The DocKind column then serves as the view id that decides how the record is
     * queried.
     */
    public ApiResult findOpenDataDocumentById(MethodContext methodContext) throws Exception {
        // 准备工作
        User loginUser = ContextHelper.getLoginUser();

        int nDocId = methodContext.getValue("DocID", 0);
        // Only the DocId, DocKind and DocChannel columns are loaded.
        Document document = Document.findById(nDocId, "DocId,DocKind,DocChannel");
        if (document == null) {
           throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.document", nDocId));
        }

        int nChannelId = methodContext.getValue("ChannelID", 0);
        Channel channel = Channel.findById(nChannelId);
        if (channel == null) {
           throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.channel", nChannelId));
        }

        ChnlDoc chnlDoc = m_oDocumentMgr.findChnlDoc(document, channel);

        // 检测文档与栏目的关系
        if (chnlDoc == null) {
           throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.doc.vs.channel",
                 nDocId, nChannelId));
        }
        WCMJSONHelper.setJSONSpecial("DOCATTACHFIELD", Boolean.TRUE.toString());

        int nViewId = document.getPropertyAsInt("DocKind", 0);
        // 若视图为0，即无视图
        if (nViewId > 0) {
            MetaView view = MetaView.findById(nViewId);
            // Only the first record returned by queryDatas is used.
            MetaViewData metaViewData =  (MetaViewData)m_oGovDocumentMgr.queryDatas(view,chnlDoc).getAt(0);
            HashMap<String,Object> specialHandle = null;
            if(metaViewData != null)
            {
               specialHandle = handleSpecialField(metaViewData);
            }
            // Rights are checked after the data is queried but before anything is returned, so a
            // refused user gets an AuthError and no data.
            this.rightOnFindDocument(loginUser, chnlDoc, channel, document,metaViewData,specialHandle);
            return new ApiResult().data(metaViewData);
        }

        // 如果该文档无视图处理, JSON结果数据中不包含页面信息

        this.rightOnFindDocument(loginUser, chnlDoc, channel, document,null,null);
        return new ApiResult().data(m_oGovDocumentMgr.queryDatas(chnlDoc).getAt(0));
    }

    /**
     * Field types 8, 32 and 33 go to appendix handling and type 31 to related-news handling; any
     * other type is ignored.
     */
    private void handleOpenDataAttachment(MetaViewData viewData,MethodContext _oMethodContext, int type, String dBName) throws WCMException {
              switch(type)
              {
                  case 8:    //附件
                      dowithDocAppendixForOpenData(viewData, _oMethodContext,
                            dBName);
                      break;
                  case 31:   //相关新闻
                      dowithDocRelNewsForOpenData(viewData, _oMethodContext,dBName);
                      break;
                  case 32:   //附件
                      dowithDocAppendixForOpenData(viewData, _oMethodContext,
                            dBName);
                      break;
                  case 33:   //附件
                      dowithDocAppendixForOpenData(viewData, _oMethodContext,
                            dBName);
                      break;
                  default:
                      break;
              }
    }

    /**
     * The log entry is written only after super.preview returns, so a failing preview leaves no
     * entry.
     */
    @Override
    public String preview(MethodContext _methodContext) throws Throwable {
        int nRecId=_methodContext.getValue("RecID",0);
        ChnlDoc chnlDoc = ChnlDoc.findById(nRecId);
        Document document = Document.findById(chnlDoc.getDocId());
        String result = super.preview(_methodContext);
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),"预览文档","预览了文档[" + document.getTitle()+ "][文档ID="+document.getId()+"]", chnlDoc.getChannel().queryChnlNav());
        return result;
    }

}
