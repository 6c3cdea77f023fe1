/*
 * Serves classification management calls: save (create or update), query by type and name, and
 * delete, each reading its inputs from the MethodContext. Save and delete map the classification
 * type to a media type, turn that into a permission key through determineOprKeyByMediaType, and
 * let administrators or holders of that right on the system-management object proceed. Save checks
 * that the name is unique within its type in setValue before persisting, and delete refuses while
 * any classification objects still reference the id. Successful saves and deletes are written to
 * the operation log.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.enums.ClassificationTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObjs;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classifications;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 网站分类接口
 */
public class ClassificationServiceProvider implements ISelfDefinedServiceProvider {

    private static Logger logger = org.apache.log4j.Logger.getLogger(ClassificationServiceProvider.class);

    /**
     * Looked up from DreamFactory by id in the constructor and shared by every permission check in
     * this provider.
     */
    protected IAuthServer m_oAuthServer;

    /**
     * Default for missing integer parameters; a CLASSIFICATIONID of 0 routes saveClassification to
     * the create branch.
     */
    private static final int EMPTY = 0;

    public ClassificationServiceProvider(){
        m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");
    }

    /**
     * 请求参数集合
     */
    public static class Parameters {
        /**
         * 移动站点分类id
         */
        public static final String CLASSIFICATIONID = "CLASSIFICATIONID";
        /**
         * 移动站点分类名称
         */
        public static final String CNAME = "CNAME";
        /**
         * 移动站点分类短名
         */
        public static final String CSHORTNAME = "CSHORTNAME";

        /**
         * 分类类型
         */
        public static final String CTYPE = "CTYPE";

    }


    /**
     * 保存移动站点分类
     *
     * @param methodContext
     * @return
     * @throws ParameterError
     * @throws WCMException
     */
    public ApiResult saveClassification(MethodContext methodContext) throws ParameterError, WCMException {
        Classification oClassification = null;
        User loginUser = ContextHelper.getLoginUser();
        int nClassificationId = methodContext.getValue(Parameters.CLASSIFICATIONID, EMPTY);

        String oprKey;   //权限关键字
        int cType = methodContext.getValue(Parameters.CTYPE, EMPTY);
        int mediaType = ClassificationTypeEnum.cTypeToMediaType(cType);
        // A positive id means update, anything else means create; an id that finds no row, or a
        // row with another id, is rejected before any permission check.
        if(nClassificationId > 0){
            oClassification = Classification.findById(nClassificationId);
            if(oClassification == null || oClassification.getID()!=nClassificationId){
                throw new ParameterError(I18NMessageProperties.get("ClassServiceProvider.invalid.classificationId",nClassificationId));
            }
            // The right is first checked against the stored type, so moving a classification to
            // another type needs the modify right on both the old and the new media type.
            String storedOprKey = determineOprKeyByMediaType(ClassificationTypeEnum.cTypeToMediaType(oClassification.getType()),".modify");
            if(!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), storedOprKey)) {
                throw new AuthError(I18NMessageProperties.get("ClassServiceProvider.no.right.save.websiteclass"));
            }
            oprKey = determineOprKeyByMediaType(mediaType,".modify");
        }else{
            oClassification = Classification.createNewInstance();
            oprKey = determineOprKeyByMediaType(mediaType,".create");
        }

        // For updates this checks the right on the requested type; for creates it is the only
        // check and needs the create right, e.g. a website type gives
        // "webmgmt.websiteclassification.create".
        if(!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)) {
            throw new AuthError(I18NMessageProperties.get("ClassServiceProvider.no.right.save.websiteclass"));
        }

        // Validation and field copying happen only after both permission checks, so a user without
        // rights never triggers the duplicate-name query.
        oClassification = setValue(oClassification, methodContext);
        oClassification.save(loginUser);
        // Logging follows save so the message carries the id the saved object reports.
        if(nClassificationId >0){
            SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc , LogUserUtil.getLogUser() , "修改站点分类" , "修改了站点分类["+oClassification.getName()+"][站点ID="+oClassification.getId()+"]" ,"");
        }else{
            SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc , LogUserUtil.getLogUser() , "新建站点分类" , "新建了站点分类["+oClassification.getName()+"][站点ID="+oClassification.getId()+"]" ,"");
        }
        return new ApiResult().data(oClassification);
    }

    /**
     * 设置分类对象
     * @param classification
     * @param methodContext
     * @return
     * @throws ParameterError
     * @throws WCMException
     */
    private  Classification setValue(Classification classification, MethodContext methodContext) throws ParameterError, WCMException {
        User loginUser = ContextHelper.getLoginUser();

        // The same CLASSIFICATIONID is reread here and written back with setID, so a new object
        // keeps id 0 until save assigns one.
        int classificationID = methodContext.getValue(Parameters.CLASSIFICATIONID, EMPTY);
        String cName = methodContext.getValue(Parameters.CNAME);
        String cShortName = methodContext.getValue(Parameters.CSHORTNAME);
        int cType = methodContext.getValue(Parameters.CTYPE,EMPTY);

        //判断名称是否重复
        WCMFilter _oFilter = new WCMFilter();
        _oFilter.setFrom("WCMCLASSIFICATION");
        // Excluding the object's own id lets an update keep its current name; for a create the id
        // is 0, so any existing row with this type and name blocks it.
        _oFilter.setWhere("CTYPE=? and CNAME=? and CLASSIFICATIONID <> ?");
        _oFilter.addSearchValues(cType);
        _oFilter.addSearchValues(cName);
        _oFilter.addSearchValues(classificationID);

        Classifications classifications = Classifications.openWCMObjs(loginUser, _oFilter);
        if(!classifications.isEmpty()){
            throw new ParameterError(I18NMessageProperties.get("ClassificationServiceProvider.duplicate.name"));
        }

        classification.setID(classificationID);
        classification.setName(cName);
        // A missing short name is stored as an empty string rather than null.
        classification.setShortName(cShortName == null? "":cShortName);
        classification.setType(cType);

        return classification;
    }

    /**
     * 移动站点分类查询
     *
     * @param _MethodContext
     * @return
     * @throws WCMException
     */
    public ApiResult queryClassifications(MethodContext _MethodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String cName = _MethodContext.getValue(Parameters.CNAME);//分类名称
        String cType = _MethodContext.getValue(Parameters.CTYPE);//分类类型
        WCMFilter _oFilter = new WCMFilter();
        _oFilter.setFrom("WCMCLASSIFICATION");
        // Without a name every classification of the type is returned; with one, it matches as a
        // substring, e.g. "news" becomes "%news%".
        if (!CMyString.isEmpty(cName)) {
            _oFilter.setWhere("CTYPE = ? and CNAME like ?");
            _oFilter.addSearchValues(cType);
            _oFilter.addSearchValues("%" + cName + "%");
        } else {
            _oFilter.setWhere("CTYPE = ?");
            _oFilter.addSearchValues(cType);
        }

        Classifications classifications = Classifications.openWCMObjs(loginUser, _oFilter);
        // An empty result is replaced by a fresh ArrayList so the response carries an empty list.
        return new ApiResult().data(classifications.size() == 0 ? new ArrayList<>() : classifications);
    }

    /**
     * 移动站点分类删除
     *
     * @param _MethodContext
     * @return
     * @throws WCMException
     * @throws ParameterError
     */
    public ApiResult removeClassification(MethodContext _MethodContext) throws WCMException, ParameterError {
        User loginUser = ContextHelper.getLoginUser();
        int classificationId = _MethodContext.getValue(Parameters.CLASSIFICATIONID, EMPTY);

        //判断接口分类下是否有剩余对象，删除的分类下有对象，则不能被删除。
        WCMFilter _oFilter = new WCMFilter();
        _oFilter.setWhere("CLASSIFICATIONID = ?");
        _oFilter.addSearchValues(classificationId);
        ClassificationObjs classificationObjs = ClassificationObjs.openWCMObjs(loginUser,_oFilter);
        if (classificationObjs.size() != 0) {
            throw new ParameterError(I18NMessageProperties.get("ClassServiceProvider.delete.remainentity"));
        }

        Classification oClassification = Classification.findById(classificationId);
        if(oClassification == null){
            throw new ParameterError(I18NMessageProperties.get("ClassServiceProvider.invalid.classificationId",classificationId));
        }

        //权限验证
        int cType = oClassification.getType();
        int mediaType = ClassificationTypeEnum.cTypeToMediaType(cType);

        String operKey = determineOprKeyByMediaType(mediaType,".remove");

        if(!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), operKey)) {
            throw new AuthError(I18NMessageProperties.get("ClassServiceProvider.no.right.remove.websiteclass"));
        }

        oClassification.delete(loginUser);
        // The name and id come from the in-memory object, which still holds them after the row is
        // deleted.
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc , LogUserUtil.getLogUser() , "删除站点分类" , "删除了站点["+oClassification.getName()+"][站点ID="+oClassification.getId()+"]分类信息" , "");
        return new ApiResult(I18NMessageProperties.get("ClassServiceProvider.removewebsiteclass"));
    }




    /**
     * 根据业务类型（mediatypeenum）和操作类型创建权限关键
     * @param mediaType
     * @param oprKeySuffix
     * @return
     * @throws WCMException
     */
    private String determineOprKeyByMediaType(int mediaType,String oprKeySuffix) throws WCMException{
        // Media types without a case, or a null enum, leave the prefix empty, so the result is
        // just the suffix, e.g. ".remove".
        String oprKey = "";
        MediaTypeEnum mediaTypeEnum = MediaTypeEnum.valueToEnum(mediaType);
        if(mediaTypeEnum!=null){
            switch (mediaTypeEnum){
                case WEBSITE:
                    oprKey = "webmgmt.websiteclassification";
                    break;
                case APP:
                    oprKey = "appmgmt.websiteclassification";
                    break;
                case WEIXIN:
                    oprKey = "weixinmgmt.accountclassification";
                    break;
                default:
                    break;
            }
        }

        // A null suffix is treated as empty, so the bare prefix such as
        // "appmgmt.websiteclassification" is returned.
        return oprKey+(oprKeySuffix!=null?oprKeySuffix:"");
    }

    /**
     * 获取权限作用对象
     *
     * @return
     * @throws WCMException
     */
    protected CMSObj getModuleRightObj() throws WCMException {
        // Every check in this provider targets a new system-management right object; being
        // protected, a subclass can point the checks at another object.
        return RightSysMgmtObj.createNewInstance();
    }
}
