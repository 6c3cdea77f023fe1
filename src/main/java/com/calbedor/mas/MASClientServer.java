/*
 * Holds one pooled, thread-safe HTTP connection manager for plain http on port 80 and sends GET
 * requests through it. doStart builds the pool from MAX_PER_ROUTE_COUNT. Every client made by
 * getHttpClient shares that pool. getContentFromURL uses such a client to fetch a page as UTF-8
 * text and returns it only on status 200. Startup must come before any request, and doShutdown
 * closes the pool; main fires 1000 concurrent requests to exercise it.
 */
package com.calbedor.mas;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class MASClientServer extends BaseConfigServer {
	private static Logger logger = Logger.getLogger(MASClientServer.class);

	/**
	 * Null until doStart succeeds; every client from getHttpClient shares it, so there is no pool
	 * before startup.
	 */
	private ThreadSafeClientConnManager cm = null;

	/** 以类名登记，使用者（MetaDataLCListenerForMASDocument）按类名查找本服务器 */
	public MASClientServer() {
		m_sAppName = MASClientServer.class.getName();
	}

	@Override
	protected void doShutdown() {
		// The guard covers a shutdown when start never ran or failed before the manager was built.
		if(cm!=null) {
			cm.shutdown();
		}
	}

	@Override
	protected boolean doStart() throws WCMException {
		try {
			//创建和注册支持多个协议的SchemeRegistry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(
			        new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			
            // A non-numeric setting throws here and is wrapped in the WCMException below.
            int nMaxPerRouteCount = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("MAX_PER_ROUTE_COUNT", "100"));
            //限定总的客户端链接情况，最大数目的5倍接连数目
            cm = new ThreadSafeClientConnManager(schemeRegistry);
            // With the default of 100, one host may hold 100 connections and all hosts together
            // 500.
            cm.setMaxTotal(nMaxPerRouteCount * 5);
            cm.setDefaultMaxPerRoute(nMaxPerRouteCount);
			return true;
		} catch(Throwable e) {
			throw new WCMException("Fail to startup MAS Client server", e);
		}
	}

	
	/**
	 * Builds a new client on each call over the shared pool, using HTTP/1.1 and an 8000 ms connect
	 * timeout.
	 */
	public HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		params.setParameter("http.connection.timeout", 8000);
		
		return new DefaultHttpClient(cm,params);
	}
	
	public String getContentFromURL(String _sURL) throws Exception {
        HttpGet method = null;
        try { 
    		HttpClient httpclient = getHttpClient();
            method = new HttpGet(_sURL);

            HttpResponse response = httpclient.execute(method);
            HttpEntity entity = response.getEntity();
            // The body is read before the status check so that the body of a failed response can
            // be logged.
            String sResult = EntityUtils.toString(entity, "UTF-8");
            
            if(response.getStatusLine().getStatusCode() == 200){
                return sResult;
    		} else {
	        	logger.warn("Fail to get URL["+_sURL+"]");
	        	logger.warn(sResult);
                return null;
    		}
        } finally {
	        if (method != null) {
	        	// Runs on every path, including exceptions from execute, so the pooled connection
	        	// is given back.
	        	method.releaseConnection();
	        }
        }
	}
	
	//-------------------------------------------------------
	//测试代码段
	
	private static int nCurrIndex = 0;
	private static MASClientServer server = null;
	
	private static Random r = new Random();
	
	public static void main(String[] args) {
		try {
			server = new MASClientServer();
			server.startup();
			while(nCurrIndex<1000) {
				new Thread(){
					// Set in the constructor on the main thread, so each thread keeps the index it
					// was created with while nCurrIndex keeps rising.
					private int m_nIndex = nCurrIndex;
					public void run(){
						try {
							System.out.println(m_nIndex+"......");
							long lStart = System.currentTimeMillis();
							String sURL = "http://mas.example/mas/openapi/pages.do?method=exQuery&appKey=YOUR_APP_KEY&id=3160,3135";
							// Each request gets a random r parameter from 0 to 4999.
							String sValue = server.getContentFromURL(sURL+"&r="+r.nextInt(5000));
							System.out.println(sValue);
							System.out.println(m_nIndex+" use["+(System.currentTimeMillis()-lStart)+"]ms");
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}.start();
				nCurrIndex = nCurrIndex + 1;
			}
			
			// The threads are not joined; main waits ten minutes, then the finally block shuts the
			// pool down.
			Thread.sleep(10 * 60 * 1000);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if(server != null) {
				server.shutdown();
			}
		}
	}
	
}
