/*
 * Serves the message center through the glue service interface, always on behalf of the logged-in
 * user. Each method resolves that user through ContextHelper and hands the work to MessageServer:
 * deleting, finding, querying, sending, marking as read and emptying the inbox or outbox. query
 * first builds a WCMFilter from the request's message types and extra filter. save always throws
 * error 1103.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.common.message.Messages;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 消息中心操作的Service Provider
 * 
 * @see Message
 * @see MessageServer
 */
public class MessageServiceProvider implements IGlueServiceProvider
{
	/**
	 * 删除指定的消息列表<br>
	 * 
	 * 方法接收参数:<br>
	*  {Array[int]} ObjectId:待删除的消息对象ID列表
	 * @see IGlueServiceProvider#delete(MethodContext)
	 * @see MessageServer#delete(User,int[])
	 */
	@Override
	public void delete(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		MessageServer.delete(loginUser, _methodContext.getObjectIds());
	}

	/**
	 * 查询登陆用户的消息列表。<br>
	 * 
	 * 方法接收的参数: <br>
	 *  {int} ReadFlag: 读取标记，默认为1<br>
	 *  {String} MsgTypes: 消息类型列表（ID), 多个以","分割开
	 * 
	 * @see IGlueServiceProvider#query(MethodContext)
	 */
	@Override
	public Object query(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		// 读取标记
		int nReadFlag = _methodContext.getValue("ReadFlag", 1);
		// 消息类型列表（ID)
		String sMsgTypes = _methodContext.getValue("MsgTypes");
		// splitToInt turns the comma list into ints; when it returns null, no type condition is
		// added and only the SendType condition applies.
		int[] pMsgType = CMyString.splitToInt(sMsgTypes, ",");
		WCMFilter filter = new WCMFilter();
		StringBuffer sbSQL = new StringBuffer(128);
		// Keeps only messages whose SendType contains "message" in any letter case.
		sbSQL.append("lower(SendType) like '%message%'");
		
		// 如果设置了类型过滤
		if( pMsgType != null )
		{
			// The first type is added before the loop so that the or-joined list sits inside a
			// single pair of brackets, with each search value at the same index as its
			// placeholder. E.g. MsgTypes "2,5" yields "lower(SendType) like '%message%' and
			// (MsgType=? or MsgType=?)" with 2 at index 0 and 5 at index 1.
			sbSQL.append(" and (");
			// 先添加一个，主要是用于表示括弧
			sbSQL.append("MsgType=?");
			filter.addSearchValues(0, pMsgType[0]);
			int len = pMsgType.length;
			for(int i=1;i<len;i++)
			{
				sbSQL.append(" or ");
				sbSQL.append("MsgType=?");
				filter.addSearchValues(i, pMsgType[i]);
			}
			sbSQL.append(")");
		}
		
		// The where clause is set only once it is complete; the request's extra filter is merged
		// in afterwards.
		filter.setWhere(sbSQL.toString());
		// 附加的过滤条件
		WCMFilter extraFilter = _methodContext.getExtraWCMFilter();
		if( extraFilter != null )
		{
			filter.mergeWith(extraFilter);
		}
		filter.mergeWith(_methodContext.getExtraWCMFilter());
		return MessageServer.getMessages(nReadFlag, loginUser, filter);
	}

	/**
	 * 消息中心不支持保存<br>
	 * 需要通过sendMessage来操作，本方法将抛出WCMException
	 * 
	 * @see MessageServer#send(Message)
	 * @see IGlueServiceProvider#save(MethodContext)
	 */
	@Override
	public int save(MethodContext _methodContext) throws Throwable
	{
		throw new WCMException(1103,
                I18NMessage.get(MessageServiceProvider.class, "MessageServiceProvider.label1", "\u6d88\u606f\u4e2d\u5fc3\u4e0d\u652f\u6301\u4fdd\u5b58\u64cd\u4f5c!"));
	}

	/**
	 * 查找指定ID的消息对象 <br>
	 * 方法接收到参数： ObjectId {int}
	 * 返回：Message 消息对象 
	 * 抛出: 查询失败异常 
	 * @see IGlueServiceProvider#findById(MethodContext)
	 * @see MessageServer#findById(com.calbedor.cms.auth.persistent.User,int)
	 */
	@Override
	public Object findById(MethodContext _methodContext) throws Throwable 
	{
		User loginUser = getLoginUser();
		int nObjectId = _methodContext.getObjectId();
		Message message = MessageServer.findById(loginUser, nObjectId);
		// A missing message becomes error 1100, whose text embeds the requested id between the two
		// localized parts.
		if (message == null)
			throw new WCMException(	1100,
					I18NMessage.get(MessageServiceProvider.class, "MessageServiceProvider.label2", "\u6307\u5b9a\u7684\u6d88\u606f\u5bf9\u8c61[Id=")+ nObjectId + I18NMessage.get(MessageServiceProvider.class, "MessageServiceProvider.label3", "]\u6ca1\u6709\u627e\u5230!"));
		return message;
	}

	/**
	 * 查找 指定IDs的消息对象 方法接收到参数： ObjectIds {Array}
	 *
	 * @see IGlueServiceProvider#findByIds(MethodContext)
	 * @see MessageServer#findByIds(com.calbedor.cms.auth.persistent.User,int[])
	 */
	@Override
	public Object findByIds(MethodContext _methodContext) throws Throwable 
	{
		User loginUser = getLoginUser();
		return MessageServer.findByIds(loginUser, _methodContext.getObjectIds());
	}
	
	/**
	 * 是否拥有指定类型的未读消息
	 * @param _methodContext MsgTypes{String}消息类型列表，多个以","分割开
	 * @return boolean 存在符合类型的未读站内消息时返回true
	 */
	public boolean hasUnreadMessage(MethodContext _methodContext)throws Throwable
	{
		User loginUser = getLoginUser();
		String sMsgTypes = _methodContext.getValue("MsgTypes");
		int[] pMsgType = CMyString.splitToInt(sMsgTypes, ",");
		return MessageServer.hasUnreadMessage(loginUser,pMsgType);
	}

	/**
	 * 发送一条站内消息
	 * @param _methodContext 参数对象
	 * @return int 成功则返回站内消息ID
	 * @see Message
	 */
	public int sendMessage(MethodContext _methodContext)throws Throwable
	{
		User loginUser = getLoginUser();
		Message message = Message.createNewInstance();
		// Message fields are copied from the request parameters before any receivers are attached.
		WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, message, null);
		// 设置接收者：用户、用户组、角色
		message.setReceivers(204, _methodContext.getValue("UserIds"));
		message.setReceivers(201, _methodContext.getValue("GroupIds"));
		message.setReceivers(203, _methodContext.getValue("RoleIds"));
		// 发送
		MessageServer.send(message);
		// The id is read after MessageServer.send, so the returned value is the one the message
		// holds after sending.
		return message.getId();
	}
	
	/**
	 * 设置指定ID消息的读的状态
	 * @param _methodContext 参数对象
	 */
	public void setReadFlag(MethodContext _methodContext)throws Throwable
	{
		User loginUser = getLoginUser();
		// 读取状态: 真或假
		boolean bReaded = _methodContext.getValue("Readed", true);
		// 待处理的消息列表
		Messages messages = MessageServer.findByIds(loginUser, _methodContext.getObjectIds());
		// 循环处理
		int nSize = messages.size();
		for(int i=0;i < nSize;i++)
		{
			Message message = (Message)messages.getAt(i);
			if( message != null )
				MessageServer.setMessageReaded(message, loginUser,bReaded);
		}
	}
	
	/**
	 * 清空收件箱的数据
	 */
	public void clearInbox() throws WCMException
	{
		User loginUser = getLoginUser();
		// Only the current login user's inbox is emptied.
		MessageServer.emptyInbox(loginUser);
	}
	
	/**
	 * 清空发件箱的数据
	 */
	public void clearOutbox() throws WCMException
	{
		User loginUser = getLoginUser();
		MessageServer.emptyOutbox(loginUser);
	}
	
	/**
	 * 得到当前的登录用户
	 * @return  {@link User}
	 */
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}
}
