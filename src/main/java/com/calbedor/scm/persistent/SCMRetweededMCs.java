/*
 * Holds a user-scoped set of SCMRetweededMC records and ties the generic collection base to that
 * record's table, id column and element class. Sets come from the static factories: findByIds
 * fills one from an id string, openWCMObjs from a filter, and newInstance builds an empty set for
 * the same user.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class SCMRetweededMCs extends CMSBaseObjs
{
  public SCMRetweededMCs( User _currUser )
  {
    super( _currUser );
  }

  public SCMRetweededMCs( User _currUser, int _initCapacity, int _incCapacity )
  {
    super( _currUser, _initCapacity, _incCapacity );
  }

  protected String getDbTableName() { return SCMRetweededMC.DB_TABLE_NAME; }

  public String getIdFieldName() { return SCMRetweededMC.DB_ID_NAME; }

  public Class getElementClass() { return SCMRetweededMC.class; }

  public static final SCMRetweededMCs findByIds(User _currUser, String _sIds)
  {
    SCMRetweededMCs currSCMRetweededMCs = createNewInstance( _currUser );
    // A null or empty id string skips addElement, so the caller gets an empty set rather than an
    // error.
    if( _sIds != null && _sIds.length() > 0 )
    {
      currSCMRetweededMCs.addElement( _sIds);
    }
    return currSCMRetweededMCs;
  }

  public static final SCMRetweededMCs openWCMObjs(User _currUser, WCMFilter _filter)
    throws WCMException
  {
    SCMRetweededMCs currSCMRetweededMCs = createNewInstance( _currUser );
    currSCMRetweededMCs.open( _filter );
    return currSCMRetweededMCs;
  }

  public static SCMRetweededMCs createNewInstance(User _currUser)
  {
    return new SCMRetweededMCs( _currUser );
  }

  public BaseObjs newInstance()
    throws Exception
  {
    return new SCMRetweededMCs( this.currUser );
  }
}
