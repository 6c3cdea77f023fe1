/*
 * Collection over WCMFLOWBRANCH rows that yields FlowNodeBranch elements, reusing that class's
 * table and id-column constants so both refer to one table. Instances are bound to a user and
 * filled either from an id list with findByIds or from a query with openWCMObjs.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Description:节点分支迭代器处理逻辑</p>
 */
public class FlowNodeBranchs extends CMSBaseObjs {

    public FlowNodeBranchs(User user) {
        super(user);
    }

    public FlowNodeBranchs(User user, int nMaxBufferSize, int nPageSize) {
        super(user, nMaxBufferSize, nPageSize);
    }


    protected String getDbTableName() {
        return FlowNodeBranch.DB_TABLE_NAME;
    }
    
    public String getIdFieldName() {
        return FlowNodeBranch.DB_ID_NAME;
    }
    
    public Class getElementClass() {
        return FlowNodeBranch.class;
    }
    
    /**
     * 供BaseObjs底层调用，创建同类的新迭代器实例
     * @return BaseObjs
     * @see BaseObjs#newInstance()
     */
    public BaseObjs newInstance() throws Exception {
        // Only the user is carried over; the buffer and page sizes given to the three-argument
        // constructor are not passed on.
        return new FlowNodeBranchs(this.currUser);
    }
    
    public static final FlowNodeBranchs findByIds(User user, String sIds) {
      FlowNodeBranchs objs = createNewInstance(user);
      // A null or empty id list returns an empty collection instead of adding anything.
      if (sIds == null || sIds.length() <= 0)
         return objs;
      objs.addElement(sIds);
      return objs;
   }

   public static final FlowNodeBranchs openWCMObjs(User user, WCMFilter filter) throws WCMException {
       FlowNodeBranchs objs = createNewInstance(user);
      objs.open(filter);
      return objs;
   }

   public static FlowNodeBranchs createNewInstance(User user) {
      return new FlowNodeBranchs(user);
   }
   
  

}
