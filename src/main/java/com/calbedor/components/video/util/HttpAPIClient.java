/*
 * HTTP helpers that fetch a URL's body by GET or send a POST body, recording each attempt's
 * outcome as an HttpLog row through HttpLogMgr unless inUnitTest is set. getURLContent and
 * getConnectionWithPost both apply caller headers through iteratorMap. getConnectionWithPost does
 * the POST and its logging; requestWithPost and getResponseTextWithPost then read the status or
 * body from the connection it returns and disconnect it. urlEncode and iteratorUrlMap build
 * URL-encoded query strings with the JVM default encoding.
 */
package com.calbedor.components.video.util;

import com.calbedor.components.video.domain.HttpLogMgr;
import com.calbedor.components.video.persistent.HttpLog;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HttpAPIClient {
	    private static final Logger LOG = Logger
	            .getLogger(HttpAPIClient.class);
	    private static final String HTTP_HEADER_USER_AGENT = "user-agent";
	    private static final String HTTP_HEADER_WCM_JVMDEFENCODING = "wcm-defEncoding";
	    private static final String HTTP_HEADER_X_TRSHTTPCLIENT_VERSION = "x-trshttpclient-version";
	    private static final String UA_TRSHTTPCLIENT = "TRSHttpClient";
	    static boolean inUnitTest = false; // 是否处于单元测试，如果是则不向数据库写入连接情况
	
	    
	    /**
	     * Caller headers are applied before connect, so they go out with the request. A failure
	     * while opening or connecting records a failed attempt and throws CMyException 111 with
	     * the URL in its message. A failure while reading records a failure and throws
	     * CMyException 50, and only a fully read body is recorded as a success.
	     */
	    public static String getURLContent(Map header, String url)
		throws Exception {
	    	
	    	
	    java.net.URL oUrl = new URL(url);
	
	    InputStream is = null;
	
	    DataInputStream dis = null;
	
	    byte[] buff = (byte[]) null;
	
	    StringBuffer sb = new StringBuffer();
	    String key = null;
	    String value = null; 
	    try {
	    	URLConnection conn = oUrl.openConnection();
		    if (header != null) {
				iteratorMap(header, key, value, conn);
		    }
		    conn.connect();
		    is = conn.getInputStream();
	    } catch (Exception e) {
	    	insert(url, false); // 记录该连接一次失败的情况
	    	
	    	
	      if (is != null) {
	    	try {
		      is.close();
	    	} catch (Exception ex) {
	    		;
	        }
	    }
	
	      throw new CMyException(
		          111,
		          new StringBuffer(I18NMessage.get(HttpAPIClient.class, "HttpAPIClient.label1", "获取网络资源失败(")).append(url).append(
		              I18NMessage.get(HttpAPIClient.class, "HttpAPIClient.label2", ")请检查与MAS的连接")).toString(), e);
	    }
	
	    try {
	      dis = new DataInputStream(is);
	
	      int length = 0;
	
	      buff = new byte[2048];
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
	      while ((length = dis.read(buff, 0, buff.length)) != -1) {
		        // The 2048-byte chunks are collected as bytes and decoded once with the platform
		        // charset after the whole body is read.
		        bos.write(buff, 0, length);
		      }
	      sb.append(new String(bos.toByteArray()));
	    } catch (Exception e) {
	    	insert(url, false); // 记录该连接一次失败的情况
	      throw new CMyException(50, I18NMessage.get(HttpAPIClient.class, "HttpAPIClient.label3", "保存文件失败(HttpUtil.getURLContent)"), e);
	    } finally {
	    	if (is != null) {
		    	try {
			      is.close();
		    	} catch (Exception e) {
		    		;
		    	}
		    }
	
		    if (dis != null)
		    	try {
		        dis.close();
		      } catch (Exception closeException) {
		      }
		}
	    insert(url, true); // 记录该连接一次成功的情况
	    return sb.toString();
	  }
	
	
	/**
	 * Opens a POST connection with the caller headers plus fixed client headers, writes postData
	 * as platform-default-charset bytes, then reads the status code to log it. Any response code
	 * counts as a successful attempt in HttpLog; only a thrown error records a failure and makes
	 * the method return null instead of a connection. The returned connection is still open, and
	 * the caller must disconnect it.
	 */
	private static HttpURLConnection getConnectionWithPost(Map header,
            String urlString, String postData) throws WCMException {
		HttpURLConnection connection = null;
		String key = null;
		String value = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			if (header != null) {
				iteratorMap(header, key, value, connection);
			}
			// These are set after the caller headers, so they replace any caller value under the
			// same header names.
			connection.setRequestProperty(HTTP_HEADER_USER_AGENT, UA_TRSHTTPCLIENT);
			connection.setRequestProperty(HTTP_HEADER_WCM_JVMDEFENCODING, getJVMEncoding());
			connection.setRequestProperty(HTTP_HEADER_X_TRSHTTPCLIENT_VERSION, "1.0");
			connection.setUseCaches(false);  // 禁用HTTP缓存
			connection.connect();

			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(postData.getBytes());
			outputStream.flush();
			outputStream.close();
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				LOG.info(new StringBuffer()
						.append("request ok: [").append(urlString).append("]")
						.append(" responseCode=").append(
								responseCode)
						.append(", contentLength=").append(
								connection.getContentLength())
						.append(", [").append(connection.getRequestMethod())
						.append(" ").append(connection.getURL()).append("]")
						.toString());

			} else {//当response code不是200时，记录警告
				LOG.warn(new StringBuffer()
						.append("request not ok: [").append(urlString).append(
								"]").append(" responseCode=").append(
								responseCode)
						.append(", contentLength=").append(
								connection.getContentLength())
						.append(", [").append(connection.getRequestMethod())
						.append(" ").append(connection.getURL()).append("]")
						.toString());
			}
			// 记录一下所有response的header，以便排错
			LOG.info(new StringBuffer().append(
					"all response headers: ").append(
					connection.getHeaderFields()).toString());
			// responseCode/100 picks the class of the code: 404 gives 4 and 503 gives 5, while 200
			// or 302 give 2 or 3 and skip reading the error body.
			if( responseCode/100 == 4 || responseCode/100 == 5 )
			{
				InputStream errStream = connection.getErrorStream();
				if( errStream !=null )
				{
					BufferedReader reader =new BufferedReader( 
							new InputStreamReader( errStream, "ISO8859-1" ) );
					StringBuffer sbErr = new StringBuffer();
					String str = reader.readLine();
					while( str!=null )
					{
						sbErr.append( str );
						str = reader.readLine();
					}
					reader.close();
					errStream.close();
					LOG.info(new StringBuffer().append(
							"responseCode=").append(responseCode)
							.append(" and errorStream string is: [").append(sbErr).append("]").toString());
				}
				else
				{
					LOG.warn(new StringBuffer().append(
							"responseCode=").append(responseCode)
							.append(" and getErrorStream() is null.").toString());
				}
			}
			//记录该URL请求成功，供管理员查看
			insert(urlString, true);
		} catch (Throwable e) {
			LOG.error(new StringBuffer()
					.append("post data to URL failed: [").append(urlString)
					.append("] postData=[").append(postData).append("]").toString(), e);
			//记录该URL请求失败，供管理员查看
			insert(urlString,  false);
			// Callers test for null to tell a failed send from a received response.
			connection = null;
		}
		return connection;
    }
	
	
    /**
	 * 获取JVM默认的编码
	 * 
	 * @return
	 */
    private static String getJVMEncoding() {
		return System.getProperty("file.encoding");
    }
	
    /**
	 * 使用POST方法发送数据，并判断响应码是否为200
	 * 
	 * @param header
	 * @param urlString
	 * @param postData
	 * @return
	 * @throws WCMException
	 */
    public static boolean requestWithPost(Map header, String urlString, String postData) throws WCMException {
		HttpURLConnection connection =  getConnectionWithPost(header, urlString,
		postData);
		
		if (connection == null) {
		    return false;
		}
		
		boolean re = false;
		try {
			// The response was already read in getConnectionWithPost, so this returns the same
			// code. Any code other than 200, including 201 or 204, gives false.
			int responseCode = connection.getResponseCode();
		    re = (responseCode == HttpURLConnection.HTTP_OK);
		    if( !re )
		    {
		    	LOG.error(new StringBuffer().append("request not ok [").append(urlString).append("]")
					.append(" responseCode=")
					.append(responseCode).append(", contentLength=").append(
							connection.getContentLength()).toString());
		    }
		} catch (Throwable e) {
			LOG.error(
					new StringBuffer().append("request MAS failed, URL: [")
							.append(urlString).append("] ").toString(), e);
			re = false;
		} finally {
		    // Runs for every non-null connection, whether the status read succeeded or threw.
		    connection.disconnect();
		}
		
		return re;
    }

    /**
     * URL编码
     * 
     * @param origin
     * @return
     */
    public static String urlEncode(String origin) {
		try 
		{
			// A null origin encodes to "". If the JVM default encoding is unsupported, the error
			// is logged and origin is returned unchanged.
			if( origin!=null )
			{
				return URLEncoder.encode(origin, getJVMEncoding());
			}
			else
			{
				return "";
			}
		}
		catch (UnsupportedEncodingException e) 
		{
			LOG.error(new StringBuffer().append("Unsupported encoding: (")
					.append(getJVMEncoding()).append(")").toString());
		}
		return origin;
    } 
    
    
    
	/**
	 * Posts without caller headers and returns the body only for a 200 reply, with line breaks
	 * dropped and bytes decoded in the platform charset. A failed send, a non-200 code, an error
	 * while reading and an empty body all return null.
	 */
	public static String getResponseTextWithPost(String urlString, String postData) throws WCMException {
		HttpURLConnection connection = getConnectionWithPost(null, urlString, postData);
		StringBuffer sb = new StringBuffer();
		if(connection != null) {
			try {
				
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream));
					String str = null;
					while((str = reader.readLine()) != null) {
						sb.append(str);
					}
					
					reader.close();
					inputStream.close();
				}
				
			} catch (Throwable e) {
				LOG.error(
						new StringBuffer().append("getResponseTextWithPost from URL: [").append(urlString).append("] fail!").toString(), e);
			} finally {
				// close
				connection.disconnect();
			}
		}
		
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	/**
	 * 保存远程请求到数据库，供管理员查看
	 * 
	 * @param url
	 * @param isSuccess
	 */
	private static void insert(String url, boolean isSuccess) {
		if (inUnitTest) {
			return;
		}

		// Any failure while saving is logged and swallowed, so recording an outcome never changes
		// what the caller sees.
		try {
			HttpLog log = new HttpLog(url, isSuccess);
			HttpLogMgr logMgr = new HttpLogMgr();
			
			logMgr.insert(log);
		} catch (Throwable e) {
			LOG.error(new StringBuffer().append(
					"fail to save HttpLog to DB, url=").append(url)
					.append(", isSuccess=").append(isSuccess).toString(), e);
		}
	}
	
	/**
	 * Keys and values are cast to String, so other types throw ClassCastException. Assignments to
	 * key and value stay local to this method, and an empty map sets nothing.
	 */
	private static void iteratorMap(Map header, String key, String value,
			URLConnection conn) {
		if (header != null && header.size() > 0) {
			Iterator iter = header.entrySet().iterator();
			Map.Entry entry;
			while (iter.hasNext()) {
				entry = (Map.Entry) iter.next();
				key = (String) entry.getKey();
				value = (String) entry.getValue();
				conn.setRequestProperty(key, value);
			}
		}else{
			return ;
		}
	}
	/**
	 * 对参数值做URL编码，解决参数包含中文的乱码问题
	 * @return
	 */
	static String iteratorUrlMap(Map params){
		

			// Replaces each value in the caller's params with its URL-encoded form and joins the
			// pairs as key=value with "&". A put on an existing key updates the entry being
			// iterated, so the encoded value is what gets appended: {name="a b"} gives "name=a+b".
			// A null value becomes "name=", a null params throws, and an empty map gives "".
			Iterator iter = params.entrySet().iterator();
			Map.Entry entry;
			StringBuffer sb = new StringBuffer();
			while (iter.hasNext()) {
				entry =  (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				String values = urlEncode(value);
   				params.put(key,values);
   				sb.append(entry.getKey()+"="+entry.getValue());
   				sb.append("&");
			}
			
			String s = sb.toString();
		
				// Drops the single trailing "&" added after the last pair.
				if (s.endsWith("&")) {
					s = StringUtils.substringBeforeLast(s, "&");
					
					}
				return s;
			
			
	}
}
