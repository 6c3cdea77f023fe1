/*
 * Builds a highlighted search excerpt around keyword hit points and reads saved search entries
 * from a cookie. The excerpt path encodes the text in the given charset and picks a start and end
 * at characters accepted by isMark. It then walks the hits, appending plain and colored segments,
 * while ignoreImageTagHead and ignoreImageTagTail trim image-tag fragments cut off at the edges.
 * Hit offsets are byte positions in the encoded text, while cutsize and the mark search count
 * characters.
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

/**
 * search的工具类
 * 
 */
public class TRSSearchUtil {
	private static Logger logger = Logger.getLogger(TRSSearchUtil.class);
	/**
	 * 获得TRSHitPoint关联的文章正文或者概述信息。扩展成剪切前后若干字的短文
	 * 像GOOGLE或者天网的效果差不多。
	 * @param value 文章正文或者摘要信息
	 * @param hitPoints 由fid_content获得的关键字命中点
	 * @param cutsize  文章正文或者摘要一共截取的字数
	 * @return 经过处理的正文信息
	 */	
	public static String getStringWithCutsize(String value,TRSHitPoint[] hitPoints,
	                   int cutsize,String strHitColorValue,String charset){
		logger.debug("hitPoints:"+hitPoints);
		logger.debug("cutsize:"+cutsize);
		logger.debug("strHitColorValue:"+strHitColorValue);
		logger.debug("charset:"+charset);
        long timeStart = System.currentTimeMillis();
		StringBuffer sb = null;		
		
		String head = null;
		String tail = null;
		String tempStr = null;
		
		boolean headCut = false;
		boolean tailCut = false;
		
		try{
			int firstIndex = 0;
			int cutBegin = 0;
			int cutEnd = 0;	
			int hitLength = 0;
			byte[] bytesValue = null;			
			
			if(hitPoints == null || hitPoints.length == 0){
				bytesValue = value.getBytes(charset);
				head = "";
				tail = new String(bytesValue,charset);
			}else{
				// Hit offsets index bytesValue; head is the text before the first hit and tail the
				// text after it, with the hit length including iBlank.
				firstIndex = hitPoints[0].iStart;
				hitLength = hitPoints[0].iLength + hitPoints[0].iBlank;
				bytesValue = value.getBytes(charset);
				head = new String(bytesValue, 0, firstIndex,charset);
				tail = new String(bytesValue, firstIndex + hitLength,bytesValue.length - (firstIndex + hitLength),charset);							
			}
			int tailCutsize  = cutsize;	
			//处理头部切分的点		
			if(head.length()> cutsize/2){
				//从头部的左侧截取的index定位在距离头部有效文字为cutsize/2的字后面
				for(int i = head.length() - cutsize/2;i >=0;i--){
					char c = value.charAt(i);
					if(isMark(c)){
						cutBegin = i;
						break;
					}
				}
				//说明切分成功
				if(cutBegin != 0){
					cutBegin = head.substring(0,cutBegin + 1).getBytes(charset).length;
					headCut = true;
					//由于前半段拿出cutsize/2,那么为了保证截取的是cutsize字，tailCutsize如此计算
					tailCutsize = cutsize/2;
				}
				//从头部左侧没有找到可以切分的点，所以cutBegin还是维持原来的0位置。但是这个时候tail需要的blankSize变大了。
				else{
					// No mark was found, so the excerpt starts at byte 0 and the tail gets what is
					// left of the budget, e.g. 20 - 30 = -10, which is clamped to 0 below.
					tailCutsize = cutsize - head.length();
				}								
			}else{
				//说明头部不够理想位置，则使用原来的0值，不用处理。而tail就使用更多的字串来构造。
				cutBegin = 0;
				//那么tialCutsize长度也必须变化，以保证整个截取字串的为cutsize
				tailCutsize = cutsize - head.length();
			}			
						
			//定位尾部切分的点	
			logger.debug("tailCutsize:"+tailCutsize);
			if(tailCutsize < 0) tailCutsize = 0;	
				logger.debug("tail.length():"+tail.length());
				logger.debug("tailCutsize:"+tailCutsize);				
				// Scans right from the tailCutsize-th tail character for a mark, defaulting to the
				// last tail character. That character index becomes an absolute byte end:
				// firstIndex + hitLength + bytes of tail up to and including it, e.g. firstIndex +
				// hitLength + 13 for a mark at tail index 12 in single-byte text.
				if(tail.length() > tailCutsize){	
					//从尾部右侧寻找切分点
					cutEnd = tail.length() - 1;
					for(int i = tailCutsize;i < tail.length();i++){
						char c = tail.charAt(i);
						if(isMark(c)){
							cutEnd = i;
							break;
						}
					}
					cutEnd = firstIndex+hitLength+(tail.substring(0,cutEnd+1)).getBytes(charset).length;
					//说明判断到了切分点success
					if(cutEnd != tail.length()-1){
						tailCut = true;
					}
				}else{
					//尾部不需要切分，截取到末尾
					cutEnd = bytesValue.length;
				}
			logger.debug("cutBegin:"+cutBegin);
			logger.debug("cutEnd:"+cutEnd);					
			/*
			 * cutSize扩容1/5比较合理
			 */
			sb = new StringBuffer((int)(1.2*(cutEnd - cutBegin)));		
			int lastIndex = cutBegin;					
			// Each pass appends the text from lastIndex up to the hit, then the hit in a font tag
			// of the given color. A hit starting past cutEnd ends the loop after filling up to
			// cutEnd. A hit running past cutEnd is appended without the tag and also ends it. Only
			// the first gap, which starts at cutBegin, goes through ignoreImageTagHead.
			for (int i = 0; hitPoints != null && i < hitPoints.length; i++) {
				if(i == 0){
					if(hitPoints[i].iStart > cutEnd){
						sb.append(CMyString.transDisplay(ignoreImageTagHead(new String(bytesValue, lastIndex, cutEnd - lastIndex,charset)),false));
						lastIndex = cutEnd;						
						break;
					}else{
						sb.append(CMyString.transDisplay(ignoreImageTagHead(new String(bytesValue, lastIndex,hitPoints[i].iStart - lastIndex,charset)),false));
					}
				}else{
					if(hitPoints[i].iStart > cutEnd){
						sb.append(CMyString.transDisplay(new String(bytesValue, lastIndex, cutEnd - lastIndex,charset),false));
						lastIndex = cutEnd;						
						break;
					}else{
						sb.append(CMyString.transDisplay(new String(bytesValue, lastIndex,hitPoints[i].iStart - lastIndex,charset),false));
					}
				}
				tempStr =   CMyString.transDisplay(new String(bytesValue, hitPoints[i].iStart,
								hitPoints[i].iLength + hitPoints[i].iBlank,charset),false);				
				//截取后面几个字，封装起来避免大量的循环
				if(hitPoints[i].iStart + hitPoints[i].iLength + hitPoints[i].iBlank > cutEnd){
					sb.append(tempStr);
					lastIndex = hitPoints[i].iStart + hitPoints[i].iLength + hitPoints[i].iBlank;
					break;
				}else{
					sb.append("<font color=\"");
					sb.append(strHitColorValue);
					sb.append("\">");								
					sb.append(tempStr);
					sb.append("</font>");	
					lastIndex = hitPoints[i].iStart + hitPoints[i].iLength + hitPoints[i].iBlank;		
				}	
			}
			// Trailing text up to cutEnd goes through ignoreImageTagTail so that an image tag cut
			// off at the end is dropped.
			if(lastIndex <  cutEnd){
				tempStr = ignoreImageTagTail(new String(bytesValue, lastIndex, cutEnd - lastIndex,charset));
				sb.append(CMyString.transDisplay(tempStr,false));
			}				
		}
		catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		String strReturn = sb.toString();
		if(headCut)strReturn = "..."+strReturn;
		if(tailCut)strReturn = strReturn+"...";
		long timeEnd = System.currentTimeMillis();
        logger.debug(I18NMessage.get(TRSSearchUtil.class,"TRSSearchUtil.label1","getCutSize 耗时:")+(timeEnd - timeStart));		
		return strReturn;
	}
	
	
	/**
	 * Linear scan of MARK_CHARS; these are the only characters where the excerpt may start or end.
	 */
	public static boolean isMark(char pC) {
		char[] chars = MARK_CHARS;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == pC) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Covers ASCII and full-width punctuation, line feed, carriage return, the enumeration comma,
	 * and ASCII and full-width spaces, among others.
	 */
	public static final char[] MARK_CHARS =
		new char[] {
			',',
			'.',
			';',
			'?',
			'!',
			'，',
			'。',
			'；',
			'？',
			'！',
			10,
			13,
			'、',
			' ',
			'　',
			'\ue5d9'};
	
	//处理 <image src=""> 非完整性的前后切割
	//后处理，由于文章正文或者摘要，后一段的图片不能有image标签，必须处理掉
	private static String ignoreImageTagTail(String outStr){
		// Text ending in "<image", in any letter case, loses those six characters, so "abc<IMAGE"
		// becomes "abc". Otherwise the last 20 or fewer characters are searched, lowercased, for
		// the last `<image src="`. When found, and the last '>' position in the whole text is
		// below that index, the text is cut where the tag starts.
		if(outStr.length() > "<image".length()
				&& outStr.substring(outStr.length()-"<image".length()).equalsIgnoreCase("<image")){
			outStr = outStr.substring(0,outStr.length()-"<image".length());
		}else if(outStr.length() > "<image src=\"".length()){
			int lastLength = outStr.length();
			if(lastLength > 20)	lastLength = 20;
			String lastExt = outStr.substring(outStr.length() - lastLength).toLowerCase();
			int index = lastExt.lastIndexOf("<image src=\"");
			//因为fid_head截取部分已经处理image的原因，所以这里提交的内容只要没有>就认为是非完整性。
			//如果为了防止影响，最好限制频率保证少量出现在头尾
			//lastIndexOf仅仅保证了按照<image src="xxx.jpg,gif etc."如此格式写的情况下准确。
			//如果否出现图片路径有>之类的非准确写法，则可能不准确，但是这种情况下还得看手动写逻辑。暂时没有办法
			if(index != -1){				
				if(outStr.lastIndexOf('>') < index){
					outStr = outStr.substring(0,outStr.length() - lastExt.length()+index);
				}
			}			
		}		
		return outStr;
	}
	
	//处理 <image src=""> 非完整性的前后切割
	//没有处理 ">与" 与 "<image src=" 部分出现在首段的情况，即只处理从.jpg(gif etc.)标签出的情况。
	//前处理，由于文章正文或者摘要，前一段的图片必须是整个正确的组合。
	private static String ignoreImageTagHead(String outStr){
		int index = 0;
		// A leading "src=" means the text starts inside a tag, so everything through the first '>'
		// is dropped. Otherwise the first six or fewer characters are checked for `">` preceded by
		// a listed image extension, so `jpg">Hello` becomes "Hello"; anything else is returned
		// unchanged.
		if(outStr.length() > "src=".length()
				&& outStr.substring(0, "src=".length()).equalsIgnoreCase("src=")
				&& (index=outStr.indexOf(">")) != -1){
			outStr = outStr.substring(index+1);
		}else if(outStr.length() > "jpg\">".length()){
			int firstLength = outStr.length();
			if(firstLength > 6) firstLength = 6;
			String picExt = outStr.substring(0,firstLength);
			index = picExt.indexOf("\">");
			//说明如果存在图片标签，认为正确，否则不处理
			if(index != -1){
				picExt = picExt.substring(0, index).toLowerCase();
				if("jpg".equals(picExt) || 
				   "gif".equals(picExt) || 
				   "bmp".equals(picExt) ||
				   "png".equals(picExt) ||
				   "jpeg".equals(picExt) ||
				   "jpe".equals(picExt)||
				   "jfif".equals(picExt)||
				   "tif".equals(picExt)||
				   "tiff".equals(picExt)||
				   "ico".equals(picExt)){
					outStr = outStr.substring(index+"\">".length());
				}
			}
		}
		return outStr;
	}
	
	/**
	 * 取得收藏夹内容
	 * @param request  HttpServletRequest实例
	 * @return  收藏的内容
	 */
	public static HashMap getFavorite(HttpServletRequest request) throws Exception{		
		HashMap retHashMap = new HashMap();
		Cookie[] oCookies = request.getCookies();			
		if(oCookies != null) {							//存在Cookie
			for(int i = 0;i < oCookies.length; i++) {		
				Cookie aCookie = oCookies[i];			//取得一个Cookie;
				// Only the first cookie named favPortalSearch, in any letter case, is read,
				// because the break skips later ones. Its value is URL-decoded as UTF-8, split on
				// "|" into items, and each item is split on "$" into a key and a value; with no
				// cookies the map is empty.
				if(aCookie.getName().equalsIgnoreCase("favPortalSearch")) {
					String sCookieValue = URLDecoder.decode(aCookie.getValue(), "utf-8");
					String[] sCookieItems = CMyString.split(sCookieValue, "|");
					if((sCookieItems != null)) {		//有效的Cookie值
						for(int j = 0; j < sCookieItems.length; j++) {
							String[] aCookieItemInfo = CMyString.split(sCookieItems[j], "$");
							if((aCookieItemInfo != null) && (aCookieItemInfo.length > 0)) {	 //有效items内容
								
								String sItemName = aCookieItemInfo[0];
								// An item whose "$" split yields one piece maps its name to an
								// empty string, and a repeated name keeps the last value put.
								String sItemValue = (aCookieItemInfo.length > 1) ? aCookieItemInfo[1] : "";
								if (sItemValue == null) {
									sItemValue = "";
								}
								retHashMap.put(sItemName, sItemValue);
							}
						}
					}
					break;
				}
			}
		}	
		return retHashMap;
	}
}
