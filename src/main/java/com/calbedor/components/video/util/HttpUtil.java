/*
 * Plain HTTP helpers without HttpLog recording. downloadTo copies a URL's body into a file, and
 * getURLContent returns the body as a string. The POST pair send postData through
 * getConnectionWithPost, then read either the status or the body before disconnecting. main runs
 * downloadTo from the command line. Failures in the POST path are logged and turned into null or
 * false, while the download and GET paths throw.
 */
package com.calbedor.components.video.util;

import com.calbedor.dl.util.CloseUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

	public class HttpUtil
	{
		private static final Logger LOG= Logger.getLogger(HttpUtil.class);
		
		/**
		 * 请求方法时，添加的http头部标识：代表使用TRS HttpClient请求
		 */
		private static final String HTTP_HEADER_USER_AGENT = "user-agent";
		private static final String HTTP_HEADER_X_TRSHTTPCLIENT_VERSION = "x-trshttpclient-version";
		
		/**
		 * 请求时http头部User-Agent字段的值
		 */
		private static final String UA_TRSHTTPCLIENT = "TRSHttpClient";
		
		/**
		 * Copies the URL's body in 4 KB blocks into sDest, creating or overwriting that file, and
		 * returns it. If the URL cannot be opened, the IOException is rethrown before any file is
		 * created.
		 */
		public static File downloadTo(String sUrl, String sDest) throws IOException 
		{
			URL url = null;
			InputStream is = null;
			try {
				url = new URL(sUrl);
				is = url.openStream();
			} catch (IOException e) {
				throw e;
			}
			File fDest = new File(sDest);
			// The buffered wrapper exists before the output file is opened, so the finally block
			// can close it even when FileOutputStream throws.
			BufferedInputStream bis = new BufferedInputStream(is, 1024 * 4);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fDest);
				byte[] buff = new byte[1024*4];
				int nLen = 0;
				while((nLen = bis.read(buff)) != -1) {
					fos.write(buff, 0, nLen);
				}
			} catch (IOException e) {
				throw e;
			} finally {
				CloseUtil.closeInputStream(bis);
				CloseUtil.closeOutputStream(fos);
			}
			return fDest;
		}
		
		/**
		 * 使用POST方法向服务器发送数据，并获取响应正文内容
		 * 
		 * @param urlString
		 * @return
		 */
		public static String getResponseTextWithPost(String urlString, String postData) {
			// Line breaks are dropped as lines are concatenated. Null comes back when the send
			// failed, the code was not 200, reading failed, or the body was empty.
			HttpURLConnection connection = getConnectionWithPost(urlString, postData);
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
					
				} catch (IOException e) {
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
		 * 使用POST方法向服务器发送数据，并判断是否成功
		 * 
		 * @param urlString
		 * @return
		 */
		public static boolean requestWithPost(String urlString, String postData) {
			HttpURLConnection connection = getConnectionWithPost(urlString, postData);
			boolean re = false;
			if(connection != null) {
				try {
					// Only status 200 counts; a failed send leaves connection null and re false.
					re = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
				} catch (IOException e) {
					LOG.error(
							new StringBuffer().append("isPostSuccess failed, URL: [").append(urlString).append("] ").toString(), e);
				} finally {
					// close
					connection.disconnect();
				}
			}
			
			return re;
		}
		
		/**
		 * getOutputStream opens the connection itself, so no explicit connect is needed. The body
		 * is written as platform-default-charset bytes and the stream closed, leaving the response
		 * for the caller to read and the connection for it to disconnect. An IOException is logged
		 * and null returned.
		 */
		private static HttpURLConnection getConnectionWithPost(String urlString, String postData) {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty(HTTP_HEADER_USER_AGENT, UA_TRSHTTPCLIENT);
				connection.setRequestProperty(HTTP_HEADER_X_TRSHTTPCLIENT_VERSION, "1.0");
				
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(postData.getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				LOG.error(
						new StringBuffer().append("post data to URL: [").append(urlString).append("] fail!").toString(), e);
				connection = null;
			}
			return connection;
		}
		
		public static String getURLContent(String url) throws Exception
		{
            // Fetches without custom headers or HttpLog records. An open failure throws
            // CMyException 111 naming the URL, a read failure throws CMyException 50, and the
            // bytes are decoded with the platform default charset.
            java.net.URL oUrl = new URL(url);

            InputStream is = null;
            DataInputStream dis = null;
            byte[] buff = (byte[]) null;

            StringBuffer sb = new StringBuffer();
            try
            {
                is = oUrl.openStream();
            }
            catch (Exception e)
            {
                if (is != null) 
                {
                	try
                    {
                        is.close();
                    }
                    catch (Exception ex)             //捕获异常
                    {
                    	;
                    }
                }

                throw new CMyException(111,
                                       new StringBuffer(
                                    		   I18NMessage.get(HttpUtil.class, "HttpUtil.label1", "获取网络资源失败(")).append(url).append(I18NMessage.get(HttpUtil.class, "HttpUtil.label2", ")请检查与MAS的连接")).
                                               toString(), e);
            }

            try
            {
                dis = new DataInputStream(is);
                buff = new byte[2048];

                int length = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ( (length = dis.read(buff, 0, buff.length)) != -1) 
                {
                    // Chunks are collected as bytes and decoded once after the whole body is
                    // read.
                    bos.write(buff, 0, length);
                }
                sb.append(new String(bos.toByteArray()));
            }
            catch (Exception e)
            {
                throw new CMyException(50,
                							I18NMessage.get(HttpUtil.class, "HttpUtil.label3", "保存文件失败(HttpUtil.getURLContent)"),
                                       e); //抛出异常
            }
            finally
            {
                // Both the DataInputStream and its underlying stream are closed. Close errors are
                // ignored so they cannot hide the result or an earlier exception.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } 
                    catch (Exception e)             //捕获异常
                    {
                    	;
                    }
                }

                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception e)
                    {
                    	;
                    }
                }
            }

            return sb.toString();
        }
		
		public static void main(String[] args)
		{
			// With fewer than two arguments it prints usage and returns; extra arguments are
			// ignored, and a download failure prints the stack trace.
			if(args.length < 2)
			{
				System.out.println("Usage:\njava " + HttpUtil.class.getName() +
									" <sUrl> <sDest>");
				return;
			}
			String sUrl = args[0];
			String sDest = args[1];
			try
			{
				downloadTo(sUrl, sDest);
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
