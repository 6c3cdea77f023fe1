/*
 * Looks up extension attribute rows in the WCMEXTATTRIBUTE table that belong to one content
 * object, matched by the object's id and WCM type. One lookup also narrows by attribute name. Both
 * read with the current login user from ContextHelper.
 */
package com.calbedor.gov.common;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.common.persistent.ExtAttribute;
import com.calbedor.gov.common.persistent.ExtAttributes;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class GovExtAttributeMgr implements IGovExtAttributeMgr
{
    @Override
    public ExtAttribute findExtAttributeByObjAndName(CMSObj cmsObj, String attributeName)
            throws WCMException
    {
        // The placeholders bind in the order the values are added below: name, then id, then type.
        // Reordering the addSearchValues calls would compare the wrong columns.
        WCMFilter wcmFilter = new WCMFilter("WCMEXTATTRIBUTE",
                " ATTRIBUTENAME = ? AND OBJID = ? AND OBJTYPE = ? ", "");
        wcmFilter.addSearchValues(attributeName);
        wcmFilter.addSearchValues(cmsObj.getId());
        wcmFilter.addSearchValues(cmsObj.getWCMType());
        ExtAttributes extAttributes = ExtAttributes.openWCMObjs(
                ContextHelper.getLoginUser(), wcmFilter);
        // Returns null when nothing matches. If several rows match, only the first in the result
        // list is returned.
        return extAttributes.isEmpty() ? null
                : (ExtAttribute) extAttributes.getAt(0);
    }

    @Override
    public ExtAttributes findExtAttributeByObj(CMSObj cmsObj)
            throws WCMException
    {
        WCMFilter wcmFilter = new WCMFilter("WCMEXTATTRIBUTE",
                " OBJID = ? AND OBJTYPE = ? ", "");
        wcmFilter.addSearchValues(cmsObj.getId());
        wcmFilter.addSearchValues(cmsObj.getWCMType());
        return ExtAttributes.openWCMObjs(ContextHelper.getLoginUser(),
                wcmFilter);
    }
}
