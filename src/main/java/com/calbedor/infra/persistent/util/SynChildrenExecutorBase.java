/*
 * Walks a tree of persistent objects depth-first from a start object and applies a
 * subclass-defined action to each node; subclasses supply how to list an object's children and
 * what to do to one object. The start object is handled first only when the flag allows it, then
 * each child is handled before its own children.
 */
package com.calbedor.infra.persistent.util;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 同步节点数据的基类<br>
 */
public abstract class SynChildrenExecutorBase {
  protected BaseObj m_oStartObj = null;

  protected boolean m_bDoOnStartObj = true;

  public SynChildrenExecutorBase(BaseObj oStartObj) {
    m_oStartObj = oStartObj;
  }

  public SynChildrenExecutorBase(BaseObj oStartObj, boolean bDoOnStartObj) {
    m_oStartObj = oStartObj;
    m_bDoOnStartObj = bDoOnStartObj;
  }

  public void execute(User user) throws WCMException {
    if (m_bDoOnStartObj)
      executeOnlySelf(user, m_oStartObj);
    execute(user, m_oStartObj);
  }

  protected void execute(User user, BaseObj oObj) throws WCMException {
    BaseObjs objsChildren = getChildren(oObj);
    if (objsChildren == null)
      return;
    int nSize = objsChildren.size();
    BaseObj objChild = null;
    for (int j = 0; j < nSize; j++) {
      objChild = objsChildren.getAt(j);
      // Null entries in a child list are skipped rather than ending the walk.
      if (objChild == null) {
        continue;
      }
      // The boolean from executeOnlySelf is ignored here, so a false return does not stop descent
      // into that child's subtree.
      executeOnlySelf(user, objChild);
      execute(user, objChild);
    }
  }

  protected abstract BaseObjs getChildren(BaseObj oBaseObj) throws WCMException;

  protected abstract boolean executeOnlySelf(User user, BaseObj oBaseObj) throws WCMException;
}
