/*
 * Serves message-center requests carried in a MethodContext. Each operation except save resolves
 * the logged-in user through getLoginUser and delegates to MessageServer to delete, query, look
 * up, send, mark or empty messages. query turns the ReadFlag and MsgTypes values into a
 * parameterized WCMFilter before fetching, and sendMessage fills a new Message from the request
 * and its receiver id lists. save is always rejected with an exception, and findById reports a
 * missing message the same way.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Role;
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
 * 提供与消息(Message)对象相关的Service Provider实现
 *
 */ 
public class MessageServiceProvider implements IGlueServiceProvider
{
  /**
   * 删除消息对象。
   *
   */ 
  public void delete(MethodContext ctx) throws Throwable{
    User loginUser = getLoginUser();
    MessageServer.delete(loginUser, ctx.getObjectIds()); //取当前操作对应的ID值
  }
  
  /** 查询(消息)接口，返回类型为Messages
   * @param ctx 查询操作对应的方法参数值，支持的参数值包括:
   *  <ol>
   *    <li>ReadFlag, 读标志，缺省为1
   *    <li>MsgTypes, 要显示的消息类型，以逗号分隔,如MsgTypes=0,1 <br>
   *        缺省显示所有类型消息
   *  </ol>
   *
   */
  public Object query(MethodContext ctx) throws Throwable
  {
    User loginUser = getLoginUser();
    
    int readflag = ctx.getValue("ReadFlag", 1); //读标志，缺省为1
    // If this is null, no type clause is added below and messages of every type match.
    int[] msgTypes =  CMyString.splitToInt(ctx.getValue("MsgTypes"), ","); //取消息类型
    
    //构造Message查询条件
    WCMFilter filter = new WCMFilter();
    StringBuffer buf = new StringBuffer(128);
    // Base condition: only rows whose lower-cased SendType contains message.
    buf.append("lower(SendType) like '%message%'");

    if(msgTypes != null) 
    {
      buf.append(" and (");
      //构造where字句
      buf.append("MsgType=?" );
      // Search value i binds the i-th ? in order, so MsgTypes=0,1 adds and (MsgType=? or
      // MsgType=?) with values 0 and 1.
      filter.addSearchValues(0, msgTypes[0]);
      for(int i=1, len=msgTypes.length; i<len; i++) {
        buf.append(" or ");
        buf.append("MsgType=?" );
        filter.addSearchValues(i, msgTypes[i]);
      }
      
      buf.append(")");
    }
    
    //添加其它过滤条件
    filter.setWhere(buf.toString());
    // Extra conditions supplied with the request are merged in only after the where clause has
    // been set on the filter.
    WCMFilter extraFilter = ctx.getExtraWCMFilter();
    if(extraFilter != null) {
      filter.mergeWith(extraFilter);
    }
    
    //调用消息中心组件，获取消息
    return MessageServer.getMessages(readflag, loginUser, filter);
  }
  
  /**
   * 保存消息对象 (not supported!)
   *
   */ 
  public int save(MethodContext ctx) throws Throwable{
    // Always throws error 1103, whatever the context holds.
    throw new WCMException(1103, I18NMessage.get(MessageServiceProvider.class,"MessageServiceProvider.label1","消息中心不支持保存操作!"));
  }

  /**
   * 查找指定的消息对象。
   *
   */ 
  public Object findById(MethodContext ctx) throws Throwable
  {
    User loginUser = getLoginUser();
    
    int id = ctx.getObjectId(); //取当前操作对应的ID值
    Message msg = MessageServer.findById(loginUser, id);
    // A missing message is reported as error 1100 with its id in the text, so callers never
    // receive null.
    if(msg == null) {
      throw new WCMException(1100, I18NMessage.get(MessageServiceProvider.class,"MessageServiceProvider.label2","指定的消息对象[Id=")+id+I18NMessage.get(MessageServiceProvider.class,"MessageServiceProvider.label3","]没有找到!"));
    }

    return msg;
  }

  /**
   * 根据ID值获取指定的消息对象集合。
   *
   */ 
  public Object findByIds(MethodContext ctx) throws Throwable
  {
    User loginUser = getLoginUser();
    
    return MessageServer.findByIds(loginUser, ctx.getObjectIds()); //取当前操作对应的ID值
  }
  
  public boolean hasUnreadMessage(MethodContext ctx) throws Throwable
  {
    User loginUser = getLoginUser();
    int[] msgTypes =  CMyString.splitToInt(ctx.getValue("MsgTypes"), ","); //取消息类型
    return MessageServer.hasUnreadMessage(loginUser, msgTypes);
  }
  
  public int sendMessage(MethodContext ctx) throws Throwable
  {
    User loginUser = getLoginUser();
    
    Message mMsg = Message.createNewInstance();
    // Request values are copied onto the new message first, and then receivers are set per object
    // type from the UserIds, GroupIds and RoleIds values.
    WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, ctx, mMsg, null);
    mMsg.setReceivers(User.OBJ_TYPE, ctx.getValue("UserIds"));
    mMsg.setReceivers(Group.OBJ_TYPE, ctx.getValue("GroupIds"));
    mMsg.setReceivers(Role.OBJ_TYPE, ctx.getValue("RoleIds"));
    
    MessageServer.send(mMsg);
    
    return mMsg.getId();
  }
  
  public void setReadFlag(MethodContext ctx) throws Throwable
  {
    User loginUser = getLoginUser();
    
    // Readed defaults to true, so a request without it marks the messages as read.
    boolean readed = ctx.getValue("Readed", true); 
    Messages msgs = MessageServer.findByIds(loginUser, ctx.getObjectIds());//获取操作对应的目标ID值
    
    int size = msgs.size();
    for(int i = 0; i<size; i++)
    {
      Message msg = (Message)msgs.getAt(i);
      // Null entries in the result are skipped rather than passed to setMessageReaded.
      if(msg == null)
        continue;
    
      MessageServer.setMessageReaded(msg, loginUser, readed);
    }
  }
  
  public void clearInbox() throws WCMException
  {
    User loginUser = getLoginUser();
    MessageServer.emptyInbox(loginUser);
  }
  
  public void clearOutbox() throws WCMException
  {
    User loginUser = getLoginUser();
    MessageServer.emptyOutbox(loginUser);
  }
  
  
  /*==============================================================================*
   * Private methods
   *==============================================================================*/
  private User getLoginUser()
  {
    // The single user lookup used by every operation except save.
    return ContextHelper.getLoginUser();
  }
}
