/*
 * Typed collection of votes stored in the XWCMVOTE table, keyed by VOTEID, whose elements are Vote
 * objects; it hands these details to its CMSBaseObjs parent for the user supplied at construction.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class Votes extends CMSBaseObjs
{
    public Votes(User _currUser)
    {
        super(_currUser);
    }

    public Votes(User _currUser, int _initCapacity, int _incCapacity)
    {
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName()
    {
        return "XWCMVOTE";
    }

    public String getIdFieldName()
    {
        return "VOTEID";
    }

    public Class getElementClass()
    {
        return Vote.class;
    }

    public BaseObjs newInstance()
        throws Exception
    {
        // Returns a fresh collection for the same user, without the capacity settings from the
        // three-argument constructor.
        return new Votes(currUser);
    }
}
