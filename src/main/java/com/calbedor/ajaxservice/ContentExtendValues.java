/*
 * Collection of ContentExtendValue elements over the WCMDOCUMENT table keyed by DOCID, with page
 * size and index passed on to CMSBaseObjs. addElement builds an element from a document id and
 * field details.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;

public class ContentExtendValues extends CMSBaseObjs {
    public ContentExtendValues(User oLoginUser) {
        super(oLoginUser);
    }

    public ContentExtendValues(User oLoginUser, int nPageSize, int nPageIndex) {
        super(oLoginUser, nPageSize, nPageIndex);
    }

    protected String getDbTableName() {
        return "WCMDOCUMENT";
    }

    public Class getElementClass() {
        return ContentExtendValue.class;
    }

    public String getIdFieldName() {
        return "DOCID";
    }

    public BaseObjs newInstance() throws Exception {
        // The new instance is built without a login user.
        return new ContentExtendValues(null);
    }

    public void addElement(int docId, String extendFieldName, 
    		String fieldDBName, String extendFieldValue) throws WCMException {
        // Null or empty values are skipped, so only fields with content become elements.
        if( extendFieldValue == null || extendFieldValue.length() == 0 ) return;
        this.addElement(new ContentExtendValue(docId, extendFieldName, fieldDBName, extendFieldValue));
    }

}
