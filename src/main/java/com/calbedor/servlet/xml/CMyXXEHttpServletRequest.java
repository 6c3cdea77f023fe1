/*
 * Request wrapper that rejects XML bodies and parameters containing a "<!doctype" or "<!entity"
 * construct, in any case. getInputStream reads the whole body once, checks it under three
 * decodings and caches the bytes in a ServletInputStreamWrapper, so later calls return the same
 * stream. getParameter and getParameterValues check each value before returning it. Every check
 * goes through assertNoXXE, which throws an unchecked exception on a match.
 */
package com.calbedor.servlet.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/**
 * 为了消除XXE安全隐患：（防止客户传递XXE语法的xml内容，防止恶意用户利用XXE语法的漏洞攻击WCM服务器）
 * 通过过滤是否存在DOCTYPE 和 ENTITY 关键词来决定是否需要拒绝用户的请求
 */
public class CMyXXEHttpServletRequest extends HttpServletRequestWrapper {
	private static Logger logger = Logger.getLogger(CMyXXEHttpServletRequest.class);
	
	private ServletInputStream sis;
	private final static String DOCTYPE = "Doctype";
	
	public CMyXXEHttpServletRequest(HttpServletRequest request) {
		super(request);
	}
	
	@Override
	public String getContentType(){
		return super.getContentType();
	}
	
	@Override
	public ServletInputStream getInputStream() throws IOException{
		// Only the first call reads the underlying stream; later calls return the same cached
		// wrapper.
		if(sis == null){
			InputStream is = super.getInputStream();
			// The entire body is buffered in memory before any check runs.
			byte[] data = readFromInputStream(is);
			// Decoded with the platform default charset and with both UTF-16 byte orders, so the
			// keywords are found in single-byte and UTF-16 bodies alike.
			assertNoXXE(new String(data));
			assertNoXXE(new String(data, "UTF-16BE"));
			assertNoXXE(new String(data, "UTF-16LE"));
			// The stream is cached only after all three checks pass; when one throws, nothing is
			// stored.
			sis = new ServletInputStreamWrapper(new ByteArrayInputStream(data));
		}
		return sis;
	}
	
    @Override
    public String getParameter(String name) {
        String sValue = super.getParameter(name);
        assertNoXXE(sValue);
        return sValue;
    } 
    
    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
            	assertNoXXE(values[i]);
            }
        }
        return (values);
    }
    
	private final static int DOCTYPE_LENGTH = DOCTYPE.length();
	private final static String ENTITY = "entity";
	private final static int ENTITY_LENGTH = ENTITY.length();
	
    /**
     * For each '<' directly followed by '!', compares the next 7 characters with "Doctype" and the
     * next 6 with "entity", ignoring case. Example: "<!DOCTYPE x>" at i=0 gives substring(2,9)
     * "DOCTYPE", a match; "<!ENTITY" gives substring(2,8) "ENTITY".
     */
    private void assertNoXXE(String sContent){
		if(sContent == null)
			return;
		
		boolean bFind = false;
		
		//只要content中存在 <!doctype 或者 <!entity 这样的语法结构就会被认为是非法的
		int length = sContent.length();
		for(int i = 0 ; i < length ; i++){
			if(sContent.charAt(i) != '<')
				continue;
			
			//发现一个<符号
			int nextIndex = i + 1;
			// A '<' as the last character cannot start a construct, so the scan ends.
			if(nextIndex >= length) //超出范围 这个<之后不存在任何内容 不用再继续了
				break;
			
			//查看<后面是否是！符号
			if(sContent.charAt(nextIndex) != '!')
				continue;
			
			int nDoctypeStartIndex = nextIndex + 1;
			int nDoctypeEndIndex = nDoctypeStartIndex + DOCTYPE_LENGTH;
			// Text too short for "Doctype" can still hold the shorter "entity", so the entity
			// check still runs.
			if(nDoctypeEndIndex > length){//查看这组Doctype if判断
				//do nothing;
			}else{
				//是当前安全隐患
				String sTmp = sContent.substring(nDoctypeStartIndex, nDoctypeEndIndex);
				if(DOCTYPE.equalsIgnoreCase(sTmp)){
					bFind = true;
					break;
				}
			}
			
			int nEntityStartIndex = nextIndex + 1;
			int nEntityEndIndex = nEntityStartIndex + ENTITY_LENGTH;
			if(nEntityEndIndex > length){//查看这组Entity if判断
				//do nothing;
			}else{
				//是当前安全隐患
				String sTmp = sContent.substring(nEntityStartIndex,nEntityEndIndex);
				if(ENTITY.equalsIgnoreCase(sTmp)){
					bFind = true;
					break;
				}
			}
		}
		
		if(bFind){
			// This exception is unchecked, which is why getParameter and the other callers declare
			// nothing for it.
			throw new com.sun.star.uno.RuntimeException("input string cannot contain doctype or entity flag, only for xxe sercurity");
		}
	}
	
	private static byte[] readFromInputStream(InputStream _is)
			throws IOException {
		logger.debug("readFromInputStream.........");
		byte[] buffer = new byte[1024];
		int nLen = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
		// Reading stops when read returns 0 or -1.
		while((nLen = _is.read(buffer)) > 0) {
			logger.debug("readFromInputStream["+nLen+"].........");
			bos.write(buffer, 0, nLen);
		}
		logger.debug("readFromInputStream end!");
		return bos.toByteArray();
	}
}
