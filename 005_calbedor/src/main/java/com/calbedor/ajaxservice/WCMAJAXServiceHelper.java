/*
 * Copies the parameters of an AJAX request onto a CMS object and checks that files exist on the
 * server. setWCMObjectProperties first checks that an existing object may be edited by the login
 * user. It then writes each request parameter that names a column of the object's table, skipping
 * the id field and any listed clear fields. In edit mode it merges an "attribute" value into the
 * attributes the object already holds. If the copy does not finish, it calls cancelUpdate on the
 * object. validateFile accepts a path when it exists as given or under a prefix mapped by
 * FilesMan.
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

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class WCMAJAXServiceHelper {
    private static Logger logger = Logger.getLogger(WCMAJAXServiceHelper.class);

    public static CMSObj setWCMObjectProperties(User loginUser,
            MethodContext context, CMSObj obj, String[] clearFields)
            throws WCMException {
        // Objects in add mode skip the edit-right check; an existing object needs canEdit for the
        // login user, and the error names the user who holds its lock.
        if (!obj.isAddMode() && (!obj.canEdit(loginUser))) {
            throw new WCMException(I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label1", "对象[")
                    + obj + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label2", "]被其它用户[")
                    + obj.getLockerUserName() + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label3", "]锁定，不能被修改！"));
        } 

        // bSaved becomes true only after every parameter has been applied, so an exception in the
        // loop makes the finally block call cancelUpdate before the exception propagates.
        boolean bSaved = false;
        try {
            TableInfo tableInfo = DBManager.getDBManager().getTableInfo(
                    obj.getDbTableName());

            // Walks every parameter key of the request; the raw Set and Iterator make each key a
            // cast to String.
            Set keys = context.getParams().keySet();
            for (Iterator it = keys.iterator(); it.hasNext();) {
                String key = (String) it.next();
                // The id field is compared case-insensitively and never set from the request, so a
                // request cannot change the object's primary key.
                if (key.equalsIgnoreCase(obj.getIdFieldName())) {
                    continue;
                }

                if (isContainsStr(clearFields, key)) {
                    continue;
                }

                // A parameter with no matching column in the object's table is logged as a warning
                // and dropped instead of failing the whole update.
                if (null == tableInfo.getFieldInfo(key)) {
                    logger.warn(I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label4", "更新对象[")
                            + obj + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label5", "]时候，由于字段[")
                            + key + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label6", "]在表[")
                            + obj.getDbTableName() + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label7", "]中不存在，忽略数据！"));
                    continue;
                }

                String value = context.getValue(key);
               
                // 修改时将新的扩展属性合并到原有属性中
                if(!obj.isAddMode() && "attribute".equals(key.toLowerCase())){
                	AttributesString tempOldAttr = obj.getAttributesString();
                	AttributesString tempNewAttr = new AttributesString(value);
                	List names = tempNewAttr.getNameList();
                	for(int i=0,count=names.size();i<count;i++){
                		String name = (String)names.get(i);
                		String valuet = tempNewAttr.getAttributeValue(name);
                		tempOldAttr.putAttributeValue(name, valuet);
                	}
                	value = tempOldAttr.getAttributes();
                }
                obj.setPropertyWithString(key, value);
             }

            bSaved = true;
        } finally {
            if (!bSaved){
                obj.cancelUpdate(loginUser);
            }
        }// end try
        // Returns the same instance that was passed in, now carrying the new property values.
        return obj;
    }

    /**
     * A null array matches nothing, and names are compared case-insensitively, so "UserName"
     * matches "username".
     */
    private static boolean isContainsStr(String[] clearFields, String key) {
        if(clearFields == null){
            return false;
        }
        int len = clearFields.length;
        for (int i = 0; i < len; i++) {
            if (key.equalsIgnoreCase(clearFields[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>
     * Title: 验证文件是否存在。
     * </p>
     * <p>
     * Description:
     * 先按给定路径查找，找不到时再到映射的文件目录下查找，都不存在时抛出异常。
     * </p>
     * 
     * @param filePath
     *            要验证的文件路径，为null时不做验证。
     * 
     */
    public static void validateFile(String filePath) throws WCMException {
        if (filePath == null) {
            return;
        }
        // The path is first checked exactly as given; only if that fails is the prefix from
        // mapFilePath (second argument 0) joined in front of it and checked again. The exception
        // is thrown only when both checks fail.
        if (!CMyFile.fileExists(filePath)) {
            String TRS_HOME = FilesMan.getFilesMan().mapFilePath(filePath,
                    0);
            if (!CMyFile.fileExists(TRS_HOME + filePath)) {
                throw new WCMException(I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label8", "指定的文件[")
                        + filePath + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label9", "]在服务器中不存在！"));
            }
        }
    }

}
