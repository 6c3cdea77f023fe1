/*
 * Builds HTML search-result snippets. getStringWithCutsize cuts a window of text around the first
 * hit and trims it at punctuation found by isMark. It escapes each piece through
 * CMyString.transDisplay, wraps hits in coloured font tags and adds "..." where text was dropped.
 * The two image-tag helpers strip partial image markup at the window's edges. getFavorite
 * separately turns the favourites cookie into a key/value map.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.eprobiti.trs.TRSHitPoint;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TRSSearchUtil {
	private static Logger logger = Logger.getLogger(TRSSearchUtil.class);

	/**
	 * Hit iStart and iLength+iBlank are used as byte offsets into strAllText encoded with charset.
	 * Hits are consumed in array order, so they are expected ascending and non-overlapping.
	 */
	public static String getStringWithCutsize(String strAllText,
			TRSHitPoint[] hitPoints, int cutsize, String strHitColorValue,
			String charset) {
		logger.debug("hitPoints:" + hitPoints);
		logger.debug("cutsize:" + cutsize);
		logger.debug("strHitColorValue:" + strHitColorValue);
		logger.debug("charset:" + charset);
		long startTime = System.currentTimeMillis();
		StringBuffer buffer = null;
		String strHead = null;
		String strMid = null;
		String strTail = null;

		boolean bHead = false;
		boolean bTail = false;
		try {
			int leftSize = 0;
			int rightSize = 0;
			int iStart = 0;
			int iBeginPoint = 0;
			int iEndPoint = 0;
			int nHitLen = 0;
			byte bBuffer[] = null;
			// With no hits the head is empty, so the window starts at byte 0, the tail is the
			// whole text and rightSize equals cutsize.
			if ((hitPoints == null) || (hitPoints.length == 0)) {
				iBeginPoint = 0;
				nHitLen = 0;
				bBuffer = strAllText.getBytes(charset);
				strHead = "";
				strTail = new String(bBuffer, nHitLen + iBeginPoint, bBuffer.length - (nHitLen + iBeginPoint), charset);
				leftSize = 0;
				rightSize = cutsize - strHead.length();
			}else{
				iBeginPoint = hitPoints[0].iStart;
				nHitLen = hitPoints[0].iLength + hitPoints[0].iBlank;
				bBuffer = strAllText.getBytes(charset);
				strHead = new String(bBuffer, 0, iBeginPoint, charset);
				strTail = new String(bBuffer, nHitLen + iBeginPoint, bBuffer.length - (nHitLen + iBeginPoint), charset);
				leftSize = 0;
				rightSize = cutsize - strHead.length();
			}
			// Example: with cutsize 100 and an 80-char head, the search runs backwards from index
			// 30 for a mark. A mark at index 25 makes the window start after it, with 50 chars
			// allowed on the right.
			if (strHead.length() > cutsize / 2) {
				int nLineFeedChar = 0;
				int iBeginPoint2 = strHead.length() - cutsize/2;
				for(int i = iBeginPoint2;i>=0;i--){
					char ch = strAllText.charAt(i);
					if(isMark(ch)){
						nLineFeedChar = i;
						break;
					}
				}
				// Zero means no mark was found (or one only at index 0), so the full head is kept
				// and no leading "..." is added.
				if(nLineFeedChar != 0){
					String str = strHead.substring(0,nLineFeedChar+1);
					int iLeftBegin = str.getBytes(charset).length;
					leftSize = iLeftBegin;
					rightSize = cutsize/2;
					bHead = true;
				}else{
					leftSize = 0;
					rightSize = cutsize - strHead.length();
				}
				
			}
			logger.debug("tailCutsize:" + rightSize);
			// A head longer than cutsize makes rightSize negative; clamping keeps the tail search
			// index valid.
			if (rightSize < 0){
				rightSize = 0;
			}

			logger.debug("tail.length():" + strTail.length());
			logger.debug("tailCutsize:" + rightSize);
			// Searches forward from rightSize for a mark. If none is found, nLineFeedChar2 stays
			// at the tail's last index and the window takes the whole tail. Example: with
			// rightSize 50 and a mark at 57, the window ends after the bytes of tail[0..57],
			// counted from the hit's end.
			if((strTail.length() > rightSize)){
				int nLineFeedChar2 = strTail.length()-1;
				for(int i = rightSize;i<strTail.length();i++){
					char ch = strTail.charAt(i);
					if(isMark(ch)){
						nLineFeedChar2 = i;
						break;
					}
				}
				String str = strTail.substring(0,nLineFeedChar2+1);
				int iLeftBegin = str.getBytes(charset).length;
				iEndPoint = nHitLen + iBeginPoint + iLeftBegin;
				if(iEndPoint != strTail.length()-1){
					bTail = true;
				}
			}else{
				// The tail fits, so the window runs to the end of the encoded text.
				iEndPoint = bBuffer.length;
			}

			logger.debug("cutBegin:" + leftSize);
			logger.debug("cutEnd:" + iEndPoint);
			buffer = new StringBuffer(
					(int) (1.2*(iEndPoint-leftSize)));
			// j is the byte offset up to which text has already been appended.
			int j = leftSize;
			for (int i = 0; (hitPoints != null) && (i < hitPoints.length); i++) {
				if (i == 0) {
					// Text before the first hit passes through ignoreImageTagHead because the
					// window start may fall inside an image tag. A first hit beyond the window end
					// means only plain text is shown.
					if(hitPoints[i].iStart > iEndPoint){
						String fragment = new String(bBuffer, j, iEndPoint - j, charset);
						String fragment2 = CMyString.transDisplay(ignoreImageTagHead(fragment), false);
						buffer.append(fragment2);
						j = iEndPoint;
						break;
					}
					String fragment = new String(bBuffer, j, hitPoints[i].iStart - j, charset);
					strMid = CMyString.transDisplay(ignoreImageTagHead(fragment), false);
					buffer.append(strMid);
				} else {
					if(hitPoints[i].iStart > iEndPoint){
						String fragment = new String(bBuffer, j, iEndPoint - j, charset);
						String fragment2 = CMyString.transDisplay(fragment, false);
						buffer.append(fragment2);
						j = iEndPoint;
						break;
					}
					String fragment = new String(bBuffer, j, hitPoints[i].iStart - j, charset);
					strMid = CMyString.transDisplay(fragment, false);
					buffer.append(strMid);
				}
				String strHitResult = new String(bBuffer, hitPoints[i].iStart,
						hitPoints[i].iLength + hitPoints[i].iBlank, charset);
				strHitResult = CMyString.transDisplay(strHitResult, false);
				// A hit crossing the window end is appended without highlighting and ends the
				// loop.
				if ((hitPoints[i].iStart + hitPoints[i].iLength + hitPoints[i].iBlank) > iEndPoint) {
					buffer.append(strHitResult);
					j = hitPoints[i].iStart
							+ (hitPoints[i].iLength + hitPoints[i].iBlank);
					break;
				}
				
				buffer.append("<font color=\"");
				buffer.append(strHitColorValue);
				buffer.append("\">");
				buffer.append(strHitResult);
				buffer.append("</font>");

				j = hitPoints[i].iStart
						+ (hitPoints[i].iLength + hitPoints[i].iBlank);
			}
			// Appends the text after the last hit up to the window end; ignoreImageTagTail drops
			// an image tag cut off by that end.
			if(j<iEndPoint){
				String str = new String(bBuffer, j, iEndPoint - j, charset);
				buffer.append(CMyString.transDisplay(ignoreImageTagTail(str),
						false));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String result = buffer.toString();
		// bHead and bTail add ellipses showing that text was cut before or after the window.
		if(bHead){
			result = ("...")+result;
		}
		if(bTail){
			result = (result+"...");
		}

		long endTime = System.currentTimeMillis();
		logger.debug(I18NMessage.get(TRSSearchUtil.class,
				"TRSSearchUtil.label1", "getCutSize 耗时:")
				+ (endTime - startTime));
		return result;
	}

	/**
	 * Linear scan of MARK_CHARS; these characters are the points where a snippet may be cut.
	 */
	public static boolean isMark(char ch) {
		char[] handled = MARK_CHARS;

		for (int i = 0; i < handled.length; i++) {
			if (handled[i] == ch) {
				return true;
			}
		}

		return false;
	}

	public static final char[] MARK_CHARS = { ',', '.', ';', '?', '!', '，',
		'。', '；', '？', '！', '\n', '\r', '、', ' ', 12288, (char)58853, };

	/**
	 * Example: "abc<image" becomes "abc". An opening `<image src="` among the last 20 chars is
	 * also cut away when no '>' follows it.
	 */
	private static String ignoreImageTagTail(String str) {
    	if(str.length()>"<image".length()&&str.substring(str.length()-"<image".length()).equalsIgnoreCase("<image")){
    		str = str.substring(0,str.length()-"<image".length());
    	}else if(str.length()>"<image src=\"".length()){  
    		//如果不超过"<image src=\""的长度，就不可能有img；
    		int len = str.length();
    		if(len>20) len = 20;//最长的图片格式的后缀也就是4或5， "\">".length() = 2；所以预设一个阈值
    		String tailStr = str.substring(str.length()-len).toLowerCase();
    		int idx = tailStr.lastIndexOf("<image src=\"");
    		// 62 is the char code of '>'. The cut happens when the last '>' in str lies before the
    		// tag's position within tailStr.
    		if(idx!=-1&&str.lastIndexOf(62)<idx){//包含一个没有查找到结束标识的开始标识
    			str = str.substring(0,str.length()-tailStr.length()+idx);
    		}
		}
		return str;
	}

	/**
	 * Example: `src="a.jpg">text` becomes "text", and `gif">text` becomes "text" because the first
	 * six chars hold a known image suffix before `">`.
	 */
	private static String ignoreImageTagHead(String str) {
		int idx;
    	if(str.length()>"src=".length()&&str.substring(0,"src=".length()).equalsIgnoreCase("src=")
    			&&(idx = str.indexOf(">"))!=-1){
    		//前n个字符是“src=”且有>标识，去除所有>之前的内容
    		str = str.substring(idx+1);
    	}else if(str.length()>"jpg\">".length()){//否则进行检查前一点点内容，看看是否就是去除"src=..."的结尾；如果不超过"jpg\">".length()就不可能有“src=..."
    		int len = str.length();
    		if(len>6) len = 6;
    		String hittedStr = str.substring(0,len);
    		idx = hittedStr.indexOf("\">");
    		if(idx!=-1){
    			String hitWord = hittedStr.substring(0,idx).toLowerCase();
    			if("jpg".equals(hitWord)||"gif".equals(hitWord)||"bmp".equals(hitWord)||
    					"png".equals(hitWord)||"jpeg".equals(hitWord)||"jpe".equals(hitWord)||
    					"jfif".equals(hitWord)||"tif".equals(hitWord)||"tiff".equals(hitWord)||
    					"ico".equals(hitWord)){
    				str = str.substring(idx + "\">".length());
    			}
    		}
		}
		return str;
	}
	
	/**
	 * Returns an empty map when the request has no cookies or no cookie named favPortalSearch.
	 */
	public static HashMap getFavorite(HttpServletRequest request) throws Exception { 
		HashMap result = new HashMap();
		Cookie aCookies[] = request.getCookies();
		if (aCookies != null) {
			for (int i = 0; i < aCookies.length; i++) {
				Cookie iterCookie = aCookies[i];
				String strCookieName = iterCookie.getName();
				if (strCookieName.equalsIgnoreCase("favPortalSearch")) {
					String strCookieValue = iterCookie.getValue();
					// The cookie value is URL-encoded as UTF-8. Entries are separated by "|", and
					// each entry is split on "$" into key and value.
					strCookieValue = URLDecoder.decode(strCookieValue, "UTF-8");
					String aValues[] = CMyString.split(strCookieValue, "|");
					if (aValues != null) {
						for (int nCount = 0; nCount < aValues.length; nCount++) {
							String aSingleValue[] = CMyString.split(aValues[nCount], "$");
							if (aSingleValue != null && aSingleValue.length > 0) {
								String strKey = aSingleValue[0];
								// A missing value becomes an empty string; a later entry with the
								// same key replaces an earlier one.
								String strValue = aSingleValue.length > 1 ? aSingleValue[1]: "";
								if (strValue == null) strValue = "";
								result.put(strKey, strValue);
							}
						}
					}
					// Only the first matching cookie is read.
					return result;
				}
			}
		}
		return result;
	}
	

}
