/*
 * Holds one RabbitMQ connection for the whole process, built from application properties for host,
 * port, user name, password and virtual host. doStart opens it when the server starts and
 * doShutdown closes it. getRMQChannel creates a new channel on that connection for each call, and
 * first opens the connection lazily if the field is still null. The connection lives in a static
 * field, so every caller shares it.
 */
package com.calbedor.gov.common.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.support.ApplicationProperties;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 消息队列客户端 此类应该作为常驻类,会长期存在
 *
 */
public class GovMQClient extends BaseServer {
    private static Logger logger = Logger.getLogger(GovMQClient.class);
    private static final String HOST = "rabbitmq.host";
    private static final String PORT = "rabbitmq.port";
    private static final String USER_NAME = "rabbitmq.username";
    private static final String PASS_WORD = "rabbitmq.password";
    private static final String VIRTUAL_HOST = "rabbitmq.virtualhost";
    /**
     * Stays null if the connection attempt fails, because initMQClient logs the error instead of
     * throwing it.
     */
    private static Connection connection;
    /**
     * 初始化client
     */
    private static void initMQClient() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(ApplicationProperties.get(HOST));
        // Integer.parseInt throws NumberFormatException if the port property is missing or not
        // numeric.
        factory.setPort(Integer.parseInt(ApplicationProperties.get(PORT)));
        factory.setUsername(ApplicationProperties.get(USER_NAME));
        factory.setPassword(ApplicationProperties.get(PASS_WORD));
        factory.setVirtualHost(ApplicationProperties.get(VIRTUAL_HOST));
        // 连接使用固定大小的线程池
        ExecutorService es = Executors.newFixedThreadPool(10);
        try {
            connection = factory.newConnection(es);
        } catch (Exception e) {
            logger.error("消息队列服务器连接失败");
        }
    }

    /**
     * 获得Connection
     */
    private static synchronized Connection getConnection() {
        // Synchronized so that concurrent first callers do not each build a connection.
        if (connection == null) {
            initMQClient();
        }
        return connection;
    }

    /**
     * 获得RabbitMQ通道
     */
    public static Channel getRMQChannel() throws IOException {
        if(connection == null){
            getConnection();
        }
        // Each call returns a new channel, which the caller must close, as
        // GovMQMessage.sendMessage does.
        return connection.createChannel();
    }

    /**
     * 关闭RabbitMQ连接
     */
    public static void destroy() {
        try {
            // Skipped when no connection was ever made. The field is not reset after closing.
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            logger.error("消息队列服务器关闭失败");
        }
    }

    /**
     * 关闭服务器
     */
    @Override
    protected void doShutdown() {
        destroy();
    }

    /**
     * 启动服务器，连接RabbitMQ
     */
    @Override
    protected boolean doStart() throws WCMException {
        // Reports success even when the connection failed, since initMQClient does not throw.
        initMQClient();
        return true;
    }
}
