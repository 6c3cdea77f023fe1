/*
 * Collection over WCMFLOWNODE rows keyed by NODEID and yielding FlowNode elements, created through
 * findByIds, openWCMObjs or createNewInstance. It names its table and id column with literals here
 * rather than constants of the element class.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Description:工作流节点对象迭代器</p>
 */
public class FlowNodes extends CMSBaseObjs {

    public FlowNodes(User user) {
        super(user);
    }

    public FlowNodes(User user, int MaxBufferSize, int nPageSize) {
        super(user, MaxBufferSize, nPageSize);
    }


    @Override
    protected String getDbTableName() {
        return "WCMFLOWNODE";
    }
    @Override
    public String getIdFieldName() {
        return "NODEID";
    }
    @Override
    public Class getElementClass() {
        return FlowNode.class;
    }
	/**
	 * 供BaseObjs底层调用，创建同类的新迭代器实例
	 * @return BaseObjs
	 * @see BaseObjs#newInstance()
	 */
    @Override
	public BaseObjs newInstance() throws Exception {
		// New instances keep only the user; buffer and page sizes from the three-argument
		// constructor are not copied.
		return new FlowNodes(this.currUser);
	} 
   
    public static final FlowNodes findByIds(User user, String sIds) {
      FlowNodes objs = createNewInstance(user);
      // Null or empty id strings give an empty collection without any element added.
      if (sIds == null || sIds.length() <= 0)
         return objs;
      objs.addElement(sIds);
      return objs;
   }
   public static final FlowNodes openWCMObjs(User user, WCMFilter filter) throws WCMException {
       FlowNodes objs = createNewInstance(user);
      objs.open(filter);
      return objs;
   }
   public static FlowNodes createNewInstance(User user) {
      return new FlowNodes(user);
   }
   
}
