/*
 * Converts groups to XML through BaseObjToXmlConverter. For each group it adds one element listing
 * its users' UserId and UserName. When withChildren is set, it adds a second element with the
 * group's child groups. The children are converted by this same instance, so the flag holds at
 * every level and the whole subtree is written.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

/**
 * 为用户组转换XML定义的类, 在函数
 * getChildElement加入了对其所属用户的转换输出.
 */
public class GroupXmlConverter extends BaseObjToXmlConverter 
{
    /**
     * 是否需要输出递归输出其子对象.
     */
    private boolean m_bWithChildren = false; 

	/**
	 * Created through DreamFactory once per converter and used to look up each group's users.
	 */
	private GroupMgr m_groupmgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
    
    /**
     * 重载父类的函数，在此添加用户数据。
     * 
     * @param _baseObj 输出的对象
     * @return 返回对应的元素数组
     */
    protected Element[] getChildElement(BaseObj _baseObj) throws WCMException
    {
        // The returned array always puts the users element first, followed by the children element
        // when recursion is on.
        Group group = (Group) _baseObj;
        ObjToXmlConverter converter1 = new ObjToXmlConverter();
        Users users = m_groupmgr.getUsers(group,null);
        Element userelement = converter1.toXmlElement(users, "UserId,UserName");
        /*
        以下是递归输出的代码
         */
        if (isWithChildren())
        {
            // Children are fetched as the system user, whatever user the output is for.
            Groups tempChildren = group.getChildren(User.getSystem());
            Element childelement = this.toXmlElement(tempChildren,null);
            return new Element[] { userelement,childelement };
        }
        else
        {
            return new Element[] { userelement };
        }
    }

    /**
     * 获取是否递归输出的标志
     *
     * @return boolean 递归输出的标志
     */
    public boolean isWithChildren()
    {
        return m_bWithChildren;
    }
    /**
     * 设置是否递归输出
     *
     * @param _bWithChildren
     */
    public void setWithChildren(boolean _bWithChildren)
    {
        m_bWithChildren = _bWithChildren;
    }	    
}
