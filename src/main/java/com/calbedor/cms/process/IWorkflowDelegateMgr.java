package com.calbedor.cms.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.engine.WorkflowDelegate;

/**
 * Manages workflow delegation, meaning the users a given user has authorised to act for them.
 */
public interface IWorkflowDelegateMgr { 
    
    
    /**
     * 获取设置委托的所有用户对象
     *
     * @param users
     * @param bIncludeDefaultDelegate 空时是否，包括默认用户的委托
     * @return
     * @throws Throwable
     */
    public Users getDelegateUsers(Users users, boolean bIncludeDefaultDelegate) throws Throwable;
    
    /**
     * 获取指定用户委托的所有授权用户
     *
     * @param user
     * @param bIncludeDefaultDelegate 如果此用户的委托中用户集为空时，是否引用默认用户委托中的用户；true：引用，false：不引用
     * @return
     * @throws Throwable
     */
    public Users getDelegateUsers(User user, boolean bIncludeDefaultDelegate) throws Throwable;
    
    /**
     * 保存
     *
     * @param delegate
     * @return
     * @throws Throwable
     */
    public WorkflowDelegate save(WorkflowDelegate delegate) throws Throwable;
    
    /**
     * 删除一个委托
     *
     * @param user
     * @throws Throwable
     */
    public void delete(User user)throws Throwable;
    
    /**
     * 通过请求人，获取“委托人信息”
     *
     * @param user
     * @return
     * @throws Throwable
     */
    public WorkflowDelegate getDelegateByUser(User user) throws Throwable;
}
