/*
 * Holds one extended field value of a document, its name, database column name and value, mapped
 * to the WCMDOCUMENT table with DOCID as the id field.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.content.CMSObj;

public class ContentExtendValue extends CMSObj {

    public ContentExtendValue() {
        super();
    }

    public ContentExtendValue(int docId, String extendFieldName, 
    		String fieldDBName, String extendFieldValue) {
        super();
        // A failure while setting properties is only printed, leaving a partly filled object
        // instead of throwing.
        try {
            setProperty( "NAME", extendFieldName, false );
            setProperty( "DBNAME", fieldDBName, false );
            setProperty( "VALUE", extendFieldValue, false );
            this.id = docId;
            this.bAddMode = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDbTableName() {
        return "WCMDOCUMENT";
    }

    public String getIdFieldName() {
        return "DOCID";
    }

    public boolean isValid() {
        return false;
    }

    public int getWCMType() {
        return 0;
    }

}
