package com.calbedor.cms.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

/**
 * <p>
 * Title: 工作流可接口
 * </p>
 * <p>
 * Description: 定义所有工作流内容的接口
 * </p>
 */
public interface IFlowContent extends ICMSObjSubstanceContent {
	/**
	 * Check whether a particular user can edit the flow content.
	 * 
	 * @param user
	 *            A particular user.
	 *            
	 * @return If can edit then return true, otherwise return false;
	 * @throws WCMException  
	 * 			  
	 * 
	 */
	public boolean canEdit(User user) throws WCMException;

	/**
	 * 获取工作流内容所属的流程
	 * 
	 * @return Flow 流程
	 * @throws WCMException  
	 */
	public Flow getOwnerFlow() throws WCMException;

	/**
	 * 有关该工作流内容的描述
	 * 
	 * @return String 描述
	 * @throws WCMException  
	 */
	public String getDesc() throws WCMException;

	/**
	 * 当前工作流内容的类型
	 * 
	 * @return int 返回文档类型
	 */	
	public int getContentType();

	/**
	 * 附加对象的id
	 * 
	 * @return
	 * @throws WCMException  
	 */
	public int getSubinstanceId() throws WCMException;

	/**
	 * 根据附加对象id设置附加对象
	 * 
	 * @param subinstanceId
	 * @throws WCMException  
	 */
	public void setSubinstance(int subinstanceId) throws WCMException;

	/**
	 * 设置附加对象
	 * 
	 * @param subinstance
	 * @throws WCMException  
	 */
	public void setSubinstance(CMSObj subinstance) throws WCMException;

	/**
	 * 获取附加对象
	 * 
	 * @return CMSObj 附加对象
	 * @throws WCMException  
	 */
	public CMSObj getSubinstance() throws WCMException;

	/**
	 * 根据status 对该IFlowContent 进行更新
	 * 
	 * @param user
	 * @param status
	 * @throws WCMException  
	 */
	public void updateStatus(User user, int status) throws WCMException;
	
	/**
	 * 保留，工作流对当前文档进行临时锁定之后，撤回文档进行取消文档锁定
	 * @param currentUser
	 * @throws WCMException
	 */
	public void cancelUpdate(User currentUser) throws WCMException;

	/**
	 * 获取创建该对象的User对象
	 * 
	 * @return User
	 * @throws WCMException  
	 */
	public User getCrUser() throws WCMException;

	/**
	 * 当前工作流内容状态
	 * 
	 * @return
	 * @throws WCMException  
	 */
	public int getStatusId() throws WCMException;

	/**
	 * 当前工作流内容的状态描述
	 * 
	 * @return
	 * @throws WCMException  
	 */
	public String getStatusDesc() throws WCMException;

	/**
	 * 获得用于查看该对象的内容界面
	 * 
	 * @return String
	 * @throws WCMException  
	 */
	public String getContentShowPage() throws WCMException;

	/**
	 * 获得用于删除该对象的界面
	 * 
	 * @return String
	 * @throws WCMException  
	 */
	public String getDeletePage() throws WCMException;

	/**
	 * 获得用于发布该对象的界面
	 * 
	 * @return
	 * @throws WCMException  
	 */	
	public String getPublishPage() throws WCMException;

	/**
	 * 获得用于添加/修改该对象的界面
	 * 
	 * @return
	 * @throws WCMException  
	 */	
	public String getContentAddEditPage() throws WCMException;
	
	/**
	 * 设置工作流内容当前的流转文档
	 * @param flowdoc
	 */	
	public void setFlowDoc(FlowDoc flowdoc);
	
	/**
	 * 获得工作流内容当前的流转文档
	 * @return FlowDoc 当前的流转文档
	 */	
	public FlowDoc getFlowDoc();
	
	/**
	 *获得属性值
	 */
	public String getProperty(String sProperty) throws WCMException;
	
	/**
	 *设置工作事项的开始时间
	 */
	public void setStartTime(CMyDateTime startTime);
	
	/**
	 * 获取流转开始时间
	 */
	public CMyDateTime getStartTime() ;

	/**
	 * 设置工作流内容编号
	 */
	public void setSerialNum(long serialNum);
	
	/**
	 * 获取工作流内容编号
	 * @return
	 */
	public long getSerialNum();
	
	/**
	 * 获取当前呈现是否被打入回收站
	 * @return
	 */
	public boolean isDeleted();
	
	/**
	 * 设置有效的流程
	 * @param flow
	 */
	public void setFlow(Flow flow);
}
