/*
 * Collection over XWCMFLOWNODEFIELD rows yielding FlowNodeField elements, using that class's table
 * and id constants. Besides the generic id-list and filter factories, findOf loads every field
 * record belonging to one node.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Description:流程节点属性迭代器</p>
 */
public class FlowNodeFields extends CMSBaseObjs {

    public FlowNodeFields(User user) {
        super(user);
    }

    public FlowNodeFields(User user, int nMaxBufferSize, int nPageSize) {
        super(user, nMaxBufferSize, nPageSize);
    }


    protected String getDbTableName() {
        return FlowNodeField.DB_TABLE_NAME;
    }
    
    public String getIdFieldName() {
        return FlowNodeField.DB_ID_NAME;
    }
    
    public Class getElementClass() {
        return FlowNodeField.class;
    }
   
    public static final FlowNodeFields findByIds(User user, String sIds) {
      FlowNodeFields objs = createNewInstance(user);
      // A null or empty id list yields an empty collection.
      if (sIds == null || sIds.length() <= 0)
         return objs;
      objs.addElement(sIds);
      return objs;
   }

   public static final FlowNodeFields openWCMObjs(User user, WCMFilter filter) throws WCMException {
       FlowNodeFields objs = createNewInstance(user);
      objs.open(filter);
      return objs;
   }

   public static FlowNodeFields createNewInstance(User user) {
      return new FlowNodeFields(user);
   }
   
	/**
	 * 供BaseObjs底层调用，创建同类的新迭代器实例
	 * @return FlowNodeFields
	 * @see BaseObjs#newInstance()
	 */
	public BaseObjs newInstance() throws Exception {
		// Carries over only the user, not buffer or page sizes.
		return new FlowNodeFields(this.currUser);
	}	
	
    /**
     * 获取节点的所有属性
     * @param user
     * @param node
     * @throws WCMException
     */
    public static FlowNodeFields findOf(User user, FlowNode node) throws WCMException {
		   String sql = "NodeId=?";
		   // The node id is bound as the search value for the placeholder rather than concatenated
		   // into the condition; node must be non-null because getId is called on it, and no sort
		   // order is given.
		   WCMFilter filter = new WCMFilter("",sql,""); //$NON-NLS-1$
		   filter.addSearchValues(node.getId());
		   return FlowNodeFields.openWCMObjs(user, filter);
    }

}
