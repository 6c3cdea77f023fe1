package com.calbedor.idm.util;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Opens a consumer on the queue through which the identity server sends user and group changes;
 * the factory and the queue are looked up by JNDI.
 */
public class JMSConsumerProvider {
	private static final Logger LOG = Logger.getLogger(JMSConsumerProvider.class);

	/**
	 * Only the latest connection is kept; close() closes that one.
	 */
	private Connection connection;

	/**
	 * @return the consumer, or null when the lookup or the connection failed (logged)
	 */
	public MessageConsumer createConsumer(String factoryName, String contextFactoryClass, String providerUrl, String queueName) {
		try {
			Properties env = new Properties();
			env.setProperty(Context.INITIAL_CONTEXT_FACTORY, contextFactoryClass);
			env.setProperty(Context.PROVIDER_URL, providerUrl);
			Context ctx = new InitialContext(env);
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(factoryName);
			Destination queue = (Destination) ctx.lookup(queueName);
			connection = factory.createConnection();
			// Not transacted; with AUTO_ACKNOWLEDGE a message counts as delivered once receive or
			// the listener returns.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(queue);
			// No message is delivered before start().
			connection.start();
			LOG.info("consume queue [" + queueName + "] from [" + providerUrl + "]");
			return consumer;
		} catch (NamingException e) {
			LOG.error("fail to look up [" + factoryName + "] or [" + queueName + "] at [" + providerUrl + "]", e);
		} catch (JMSException e) {
			LOG.error("fail to consume queue [" + queueName + "] at [" + providerUrl + "]", e);
		}
		// A connection opened before a later step failed stays in the field, so close() still
		// closes it.
		return null;
	}

	/**
	 * closes the connection of the consumer made by createConsumer
	 */
	public void close() throws JMSException {
		if (connection != null) {
			connection.close();
			// Cleared so a second close does nothing.
			connection = null;
		}
	}
}
