/*
 * Typed collection of vote options stored in the XWCMVOTEOPTION table, keyed by OPTIONID, whose
 * elements are VoteOption objects; it hands these table, key and element details to its
 * CMSBaseObjs parent and is bound to the user given at construction.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class VoteOptions extends CMSBaseObjs
{
    public VoteOptions(User _currUser)
    {
        super(_currUser);
    }

    public VoteOptions(User _currUser, int _initCapacity, int _incCapacity)
    {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName()
    {
        return "XWCMVOTEOPTION";
    }

    public String getIdFieldName()
    {
        return "OPTIONID";
    }

    public Class getElementClass()
    {
        return VoteOption.class;
    }

    public BaseObjs newInstance()
        throws Exception
    {
        // Any capacity values passed to the three-argument constructor are not carried over; the
        // new collection only reuses the same current user.
        return new VoteOptions(currUser);
    }
}
