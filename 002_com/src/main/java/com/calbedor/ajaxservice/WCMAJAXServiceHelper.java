/*
 * Copies request parameters from a method context onto a CMS object's properties. It skips the
 * object's id field, any caller-listed logic fields, and names that are not columns of the
 * object's database table. For an object not in add mode, an "attribute" parameter is merged into
 * the stored attributes instead of replacing them. If any step throws, the object's pending update
 * is cancelled before the exception propagates. A second helper checks that an import file exists,
 * either at the given name or under the path the file manager maps it to.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class WCMAJAXServiceHelper {
    
    private static Logger logger = Logger.getLogger(WCMAJAXServiceHelper.class);
   
    /**
     * 此方法用于设置WCMObject的属性。
     * @param _loginUser the login user
     * @param _methodContext the MethodContext
     * @param _oCMSObj the WCMObject
     * @param _pLogicFields the logic fields
     * @return the WCMObject with its properties set
     * @throws WCMException 抛出异常
     */
    public static CMSObj setWCMObjectProperties(User _loginUser, MethodContext _methodContext, CMSObj _oCMSObj, String[] _pLogicFields) throws WCMException {
        
        // Objects in add mode skip the edit check; only existing objects must be editable by the
        // login user, otherwise an AuthError names the locking user.
        if(!_oCMSObj.isAddMode() && !_oCMSObj.canEdit(_loginUser)){
            throw new AuthError("对象[" + _oCMSObj + "]被其它用户[" + _oCMSObj.getLockerUserName() + "]锁定，不能被修改！");
        }
        // The flag stays false if anything in the try block throws, which lets the finally block
        // roll back the partial update.
        boolean bSuccess = false;
        try{
            TableInfo currTableInfo = DBManager.getDBManager().getTableInfo(_oCMSObj.getDbTableName());
            Iterator params = _methodContext.getParams().keySet().iterator();
            String sParamName = null, sParamValue = null;
            while(params.hasNext()){
                sParamName = (String)params.next();
                // Both comparisons ignore case, so the id field can never be overwritten from
                // request parameters, whatever its spelling.
                if(sParamName.equalsIgnoreCase(_oCMSObj.getIdFieldName())|| isContainsStr(_pLogicFields, sParamName)){
                    continue;
                }   
                // A parameter that matches no column of the object's table is logged as a warning
                // and ignored, rather than failing the whole update.
                if(currTableInfo.getFieldInfo(sParamName)==null){
                    logger.warn(I18NMessage.get(WCMAJAXServiceHelper.class,"WCMAJAXServiceHelper.label4","更新对象[")+_oCMSObj+I18NMessage.get(WCMAJAXServiceHelper.class,"WCMAJAXServiceHelper.label5","]时候，由于字段[")+sParamName+I18NMessage.get(WCMAJAXServiceHelper.class,"WCMAJAXServiceHelper.label6","]在表[")+_oCMSObj.getDbTableName()+I18NMessage.get(WCMAJAXServiceHelper.class,"WCMAJAXServiceHelper.label7","]中不存在，忽略数据！"));
                    continue;
                }
                sParamValue = _methodContext.getValue(sParamName);
                if(!_oCMSObj.isAddMode()){
                    // Every name in the new attribute string overwrites or adds to the old set,
                    // and old names absent from the new value keep their stored values. The merged
                    // string is then what gets written.
                    if("attribute".equals(sParamName.toLowerCase())){
                        AttributesString oldattrs = _oCMSObj.getAttributesString();
                        AttributesString newattrs = new AttributesString(sParamValue);
                        List arNames = newattrs.getNameList();
                        int nSize = arNames.size();
                        for(int i=0;i<nSize; i++){
                            String sName = (String) arNames.get(i);
                            oldattrs.putAttributeValue(sName,newattrs.getAttributeValue(sName));
                        }
                        sParamValue = oldattrs.getAttributes();
                    }
                }
                _oCMSObj.setPropertyWithString(sParamName, sParamValue);
            }
            bSuccess = true;
        }finally{
            // The update is cancelled only on failure; on success the object is returned with its
            // changes still pending.
            if(!bSuccess){
                _oCMSObj.cancelUpdate(_loginUser);
            }
            
        }
        return _oCMSObj;
    }
    
    private static boolean isContainsStr(String[] _pSearchStr, String _sContainsStr){
        // A null list excludes nothing, so only the id field is skipped.
        if(_pSearchStr == null){
            return false;
        }
        for(int i=0; i < _pSearchStr.length; i++){
            if(_sContainsStr.equalsIgnoreCase(_pSearchStr[i])){
                return true;
            }
        }
        return false;
    }
    
    /**
     * 验证文件是否存在
     * @param _sImportFile 文件名
     * @throws WCMException 抛出异常
     */
    public static void validateFile(String _sImportFile) throws WCMException {
        // A null name counts as nothing to validate and passes silently.
        if(_sImportFile == null){return;}
        if(!CMyFile.fileExists(_sImportFile)){
            String sFilePath = FilesMan.getFilesMan().mapFilePath(_sImportFile,0);
            // The second check joins the mapped directory and the file name directly, so the
            // mapped path must already end in a separator.
            if(!CMyFile.fileExists(sFilePath+_sImportFile)){
                throw new WCMException(I18NMessage.get(WCMAJAXServiceHelper.class,"WCMAJAXServiceHelper.label8","指定的文件[")+_sImportFile+I18NMessage.get(WCMAJAXServiceHelper.class,"WCMAJAXServiceHelper.label9","]在服务器中不存在！"));
            }
        }
    }   
}
