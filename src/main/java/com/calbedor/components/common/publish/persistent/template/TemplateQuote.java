/*
 * Persists a reference from a template (given by id and type) to a quoted folder (given by type
 * and id), together with a family index and a quote type. The quoted folder can be set directly,
 * or through two helpers that leave type and id at zero and mark the case in the family index
 * alone. Validation and insertion follow the same pattern as TemplateEmploy: required properties
 * in add mode, an error for an unchanged existing object, and an insert only for a new, modified
 * object.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class TemplateQuote extends CMSObj{
    public static final int OBJ_TYPE = 954;
    public static final String DB_TABLE_NAME = "WCMTEMPLATEQUOTE";
    public static final String DB_ID_NAME = "TEMPLATEQUOTEID";

    public String getDbTableName() { return DB_TABLE_NAME; }
    public String getIdFieldName() { return DB_ID_NAME; }
    public int getWCMType() { return OBJ_TYPE; }

    public int getTemplateId() {
        return getPropertyAsInt("TEMPLATEID", 0);
    }

    public int getTemplateType() {
        return getPropertyAsInt("TEMPLATETYPE", 0);
    }

    /**
     * The id comes first, then the type, the reverse of TemplateEmploy.setTemplate; swapping the
     * arguments writes each value into the other's column. The type is written only if the id
     * write returned true.
     */
    public boolean setTemplate(int iTemplateId, int iTemplateType) throws WCMException{
        return setProperty("TEMPLATEID", iTemplateId) &&
                setProperty("TEMPLATETYPE", iTemplateType);
    }

    public int getQuotedFolderType() {
        return getPropertyAsInt("QUOTEDFOLDERTYPE", 0);
    }

    public int getQuotedFolderId() {
        return getPropertyAsInt("QUOTEDFOLDERID", 0);
    }

    /**
     * The two-argument form stores -1 as the family index.
     */
    public boolean setQuotedFolder(int iQuotedFolderType, int iQuotedFolderId) throws WCMException{
        return setQuotedFolder(iQuotedFolderType, iQuotedFolderId, -1);
    }

    /**
     * Stores type 0 and id 0, so only the family index of -2 tells this apart from
     * setQuotedFolder(0, 0), which stores -1.
     */
    public boolean setQuotedFolderWithParent()throws WCMException{
        return setQuotedFolder(0, 0, -2);
    }

    /**
     * The folder id goes into the family index, and QUOTEDFOLDERID is set to 0; e.g. 42 stores
     * type 0, id 0 and index 42.
     */
    public boolean setQuotedFolderWithChild(int iFolderId)throws WCMException{
        return setQuotedFolder(0, 0, iFolderId);
    }

    /**
     * Writes stop at the first setProperty that returns false, leaving the later properties as
     * they were.
     */
    public boolean setQuotedFolder(int iQuotedFolderType, int iQuotedFolderId, int iFamilyIndex) throws WCMException{
        return setProperty("QUOTEDFOLDERTYPE", iQuotedFolderType) &&
                setProperty("QUOTEDFOLDERID", iQuotedFolderId) &&
                setProperty("FAMILYINDEX", iFamilyIndex);
    }

    /**
     * Uses 0 as its fallback, a value distinct from the -1 and -2 that the setters write.
     */
    public int getFamilyIndex() {
        return getPropertyAsInt("FAMILYINDEX", 0);
    }

    public int getQuoteType() {
        return getPropertyAsInt("QUOTETYPE", 0);
    }

    public boolean setQuoteType(int iQuoteType) throws WCMException{
        return setProperty("QUOTETYPE", iQuoteType);
    }


    /**
     * Five properties are required when adding, checked in order, with code 1106 for the first
     * missing one; FAMILYINDEX is not among them. Outside add mode an unmodified object fails with
     * code 1107.
     */
    public boolean isValid() throws WCMException{
        if(isAddMode()){
			if (getProperty("TEMPLATEID") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateQuote.class,"TemplateQuote.label1", "属性TemplateId没有设置"));
			if (getProperty("TEMPLATETYPE") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateQuote.class,"TemplateQuote.label2", "属性TemplateType没有设置"));
			if (getProperty("QUOTEDFOLDERTYPE") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateQuote.class,"TemplateQuote.label3", "属性QuotedFolderType没有设置"));
			if (getProperty("QUOTEDFOLDERID") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateQuote.class,"TemplateQuote.label4", "属性QuotedFolderId没有设置"));
			if (getProperty("QUOTETYPE") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateQuote.class,"TemplateQuote.label5", "属性QuoteType没有设置"));
        }else if ( !isModified())
			throw new WCMException(1107, I18NMessage.get(TemplateQuote.class,"TemplateQuote.label6", "对象属性没有更改"));

	return true;
    }

    /**
     * Does nothing, without error, unless the object is new and modified.
     */
    public void insert(User currUser) throws WCMException{
    if (isAddMode() && isModified()) super.insert(currUser);
        }

    /**
     * The value is looked up as a TemplateQuote id; non-positive values return null without a
     * query.
     */
    public static final TemplateQuote findById(int iTemplateId) throws WCMException {

        if (iTemplateId <= 0)
        return null;
        return (TemplateQuote) BaseObj.findById(TemplateQuote.class, iTemplateId);
        }

    public static final TemplateQuote createNewInstance() throws WCMException {
        return (TemplateQuote) BaseObj.createNewInstance(TemplateQuote.class);
        }

    public static final TemplateQuote findByKey(Object chlValue) throws WCMException {
        return (TemplateQuote) BaseObj.findByKey(TemplateQuote.class, chlValue);
    }
}
