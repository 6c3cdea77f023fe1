/*
 * Listens on a JMS queue for user and group change messages and applies them through the agent's
 * servlet actor. init reads every setting from the agent and goes no further when jms.sync is
 * "false". Otherwise it looks up the connection factory and reply destination through JNDI, and
 * opens a connection and session used for replies. The consumer itself is obtained separately from
 * JMSConsumerProvider. Each JSON message is dispatched to an add, remove, update, disable or
 * enable call. When replies are on, the boolean outcome goes back as a JSON message, and destroy
 * closes everything in turn.
 */
package com.calbedor.idm.client.servlet;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.JMSConsumerProvider;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class JMSConsumerServlet extends HttpServlet{

	private IAgent agent;

	private static final long serialVersionUID = 1L;

	//连接对象
	Connection connection = null;
	//接收的目标
	Destination replyDes = null;
	//接收service 
	Session replySession = null;
	//消费者
	MessageConsumer consumer = null;
	private static final Logger logger = Logger.getLogger(JMSConsumerServlet.class);
	//service接口
	private IServletAppActorV2 actor;
	//提供消费者的工厂
	private JMSConsumerProvider jmsConsumerProvider;
	//是否同步回复IDS
	private String jmsReplyOpen;


	@Override
	public void init() throws ServletException {
		this.agent = AgentFactory.getInstance().initAndStart();
		jmsConsumerProvider = new JMSConsumerProvider();
		String jmsOpen = this.agent.getProperty("jms.sync", "false");
		// With jms.sync absent, the default "false" applies and init returns here. Connection,
		// session, consumer and actor all stay null, which destroy handles through its null
		// checks.
		if("false".equals(jmsOpen))
		{
			return;
		}
		String factory = this.agent.getProperty("jms.factory");
		// Only the exact string "true" turns replies on; any other value, or a missing property,
		// leaves them off.
		jmsReplyOpen = this.agent.getProperty("jms.sync.reply");
		String className = this.agent.getProperty("jms.class", "tongtech.jms.jndi.JmsContextFactory");
		String url = this.agent.getProperty("jms.url");
		String queueName = this.agent.getProperty("jms.queuename");
		String replyName = this.agent.getProperty("jms.replyname");
		actor = this.agent.getServletAppActorV2();
		ConnectionFactory connectionFactory = null;
		try {
			Properties pro = new Properties();
			pro.setProperty(Context.INITIAL_CONTEXT_FACTORY, className);
			pro.setProperty(Context.PROVIDER_URL, url);
			// The JNDI context is built from the configured factory class and provider URL. The
			// same class, URL and factory name are passed to JMSConsumerProvider below.
			Context initCtx = new InitialContext(pro);
			connectionFactory = (ConnectionFactory)initCtx.lookup(factory);
			//得到回复消息的目标
			replyDes = (Destination)initCtx.lookup(replyName);
		} catch (NamingException e) {
			logger.error("failed to find connectionFactory by factoryName ["+factory+"].",e);
			return ;
		}
		try {
			// The consumer is not created from this connection. This connection backs only
			// replySession.
			connection = connectionFactory.createConnection();
		} catch (JMSException e) {
			logger.error("failed to createConnection from connectionFactory ["+connectionFactory+"].",e);
			return ;
		}
		try {
			connection.start();
			// The session is non-transacted with AUTO_ACKNOWLEDGE, so a reply goes out when send
			// is called, with no commit step.
			replySession = connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
			System.out.println("succeed to start connection ["+connection+"].");
			logger.debug("succeed to start connection ["+connection+"].");
		} catch (JMSException e) {
			logger.error("failed to start connection ["+connection+"]",e);
			return ;
		}
		consumer = jmsConsumerProvider.createConsumer(factory, className, url, queueName);
		try {
			consumer.setMessageListener(new MessageListener(){
				public void onMessage(Message m) {
					// result starts false and keeps that value if reading or dispatching throws. A
					// failed message therefore still produces a "false" reply when replies are on.
					boolean result = false;
					try {
						System.out.println("Get Message: "+((TextMessage)m).getText());
						logger.debug("Get Message: "+((TextMessage)m).getText());
						String msg = ((TextMessage)m).getText();
						logger.debug("begin to execute command from IDS by msg ["+msg+"].");
						long beginTime = System.currentTimeMillis();
						result =doCommand(msg);
						long endTime = System.currentTimeMillis();
						logger.debug("succed to execute command from IDS , result is ["+result+"]. cost time :"+(endTime - beginTime));
					} catch (JMSException e) {
						logger.error("failed to get message by jms, message ["+m+"]",e);
					} catch(Throwable t){
						// A message that is not a TextMessage fails the cast with
						// ClassCastException and ends up here.
						logger.error("failed to get message by jms, message ["+m+"]",t);
					}
					if("true".equals(jmsReplyOpen)){
						try {
							logger.debug("begin to send result["+result+"] back to IDS.");
							long beginTime = System.currentTimeMillis();
							sendResult(result);
							long endTime = System.currentTimeMillis();
							logger.debug("succed to send result["+result+"] back to IDS. cost time :"+(endTime - beginTime));
						} catch (Throwable e) {
							logger.error("failed to send result ["+result+"] to replyDestination ["+replyDes+"] by replySession ["+
									replySession+"].", e);
						}
					}
				}
				//分发消息，到服务具体的实现方法
				private boolean doCommand(String msg) {
					// Expected layout: top-level ObjType and Command fields, plus either a nested
					// Group object holding groupId or a User object holding userName. Only that
					// one id is copied into the SSOGroup or SSOUser.
					String objType = JSONUtil.getValue(msg, "ObjType");
					String command = JSONUtil.getValue(msg, "Command");
					if("group".equals(objType.toLowerCase())){
						String groupStr = JSONUtil.getValue(msg, "Group");
						String groupId = JSONUtil.getValue(groupStr,"groupId");
						Properties groupProps = new Properties();
						groupProps.put("groupId",groupId);
						SSOGroup ssoGroup = new SSOGroup(groupProps);
						// The tests run as insert, then delete, then update, using substring
						// matching. So "groupupdate" counts as an update, and a command containing
						// both "insert" and "delete" counts as an insert.
						if(isInsert(command)){
							return actor.addGroup(null, null, ssoGroup);
						}
						if(isDelete(command)){
							return actor.delGroup(null, null, ssoGroup);
						}
						if(isUpdate(command)){
							return actor.updateGroup(null, null, ssoGroup);
						}
					}
					// This is reached for any non-group object type. It is also reached for a
					// group message whose command matches none of the three group tests.
					String user = JSONUtil.getValue(msg, "User");
					String userName = JSONUtil.getValue(user,"userName");
					Properties properties = new Properties();
					properties.put("userName",userName);
					SSOUser ssoUser = new SSOUser(properties);
					if(isInsert(command)){
						return actor.addUser(null, null, ssoUser);
					}
					if(isDelete(command)){
						return actor.removeUser(null, null, ssoUser);
					}
					if(isUpdate(command)){
						return actor.updateUser(null, null, ssoUser);
					}
					if(isDisable(command)){
						return actor.disableUser(null, null, ssoUser);
					}
					else{
						// Any command containing none of the keywords, including an empty one,
						// enables the user.
						return actor.enableUser(null, null, ssoUser);
					}
				}
				private boolean isDisable(String command) {
					if (!StringHelper.isEmpty(command) && command.contains("disable")) {
						return true;
					}
					return false;
				}

				private boolean isUpdate(String command) {
					if (!StringHelper.isEmpty(command) && command.contains("update")) {
						return true;
					}
					return false;
				}

				private boolean isDelete(String command) {
					if (!StringHelper.isEmpty(command) && command.contains("delete")) {
						return true;
					}
					return false;
				}

				private boolean isInsert(String command) {
					if (!StringHelper.isEmpty(command) && command.contains("insert")) {
						return true;
					}
					return false;
				}
				//发送结果至IDS
				private void sendResult(boolean result) throws JMSException {
					// A producer is created and closed for every reply. The message is persistent
					// and carries the result along with set SynchronizeID, TargetCoApp and
					// ErrorMsg values.
					Map<String,String> map = new HashMap<String, String>();
					MessageProducer producer = replySession.createProducer(replyDes);
					producer.setDeliveryMode(DeliveryMode.PERSISTENT);
					map.put("SynchronizeID", "abc");
					map.put("TargetCoApp", "3333");
					map.put("Result", String.valueOf(result));
					map.put("ErrorMsg", "No such user and group");
					String returnMsg = JSONUtil.toJSON(map);
					producer.send(replySession.createTextMessage(returnMsg));
					producer.close();
					logger.debug("succeed to send message back to IDS. msg :["+returnMsg+"]");
				}
			});
		} catch (JMSException e) {
			logger.error("failed to set message listener for consumer ["+consumer+"]",e);
		}
	}

	/**
	 * Each resource is closed in its own try block, from the consumer first to the connection
	 * last, so one failure does not leave the rest open. The fields are cleared afterwards.
	 */
	@Override
	public void destroy() {
		//销毁连接等相关对象
		try {
			if (consumer != null) {
				consumer.close();
			}
		} catch (JMSException e) {
			logger.error("failed to close consumer ["+consumer+"]", e);
		}
		try {
			if (jmsConsumerProvider != null) {
				jmsConsumerProvider.close();
			}
		} catch (JMSException e) {
			logger.error("failed to close the consumer's connection", e);
		}
		try {
			if (replySession != null) {
				replySession.close();
			}
		} catch (JMSException e) {
			logger.error("failed to close replySession ["+replySession+"]", e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (JMSException e) {
			logger.error("failed to close connection ["+connection+"]", e);
		}
		consumer = null;
		replySession = null;
		connection = null;
		replyDes = null;
		logger.debug("release all the connection to JMS successfully.");
	}
}
