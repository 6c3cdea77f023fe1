/*
 * Resolves a channel-related value for the current page. The tag names a key=value resource file,
 * which is read in the tag's encoding and looked up by the description of the page's channel. Any
 * failure is logged as a warning and yields null, while a missing key yields a one-element array
 * holding null.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Loader;
import com.calbedor.infra.util.store.FileService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InfoviewSpecailTagParseHelper {
	private static final String TAG_ATTR_ENCODING = "encoding";
	private static final String TAG_ATTR_FILE = "file";
	private static final String DEFAULT_ENCODING = "utf-8";
	
	private static Logger logger = Logger.getLogger(InfoviewSpecailTagParseHelper.class);
	/**
	 * The class has only static helpers, so it is never instantiated.
	 */
	private InfoviewSpecailTagParseHelper(){};
	public static String[] parseChnlRelatedEnum(PublishTagContext _context){
		if(_context == null){
			return null;
		}
		// 按当前页面频道的描述，从配置文件中取对应的值
		IPublishFolder folder = _context.getPageFolder();
		// A page whose folder is not a channel has no channel description to look up, so it gets
		// null without a log entry.
		if(folder == null 
				|| !(folder instanceof PublishFolderChannelImpl)){
			return null;
		}
		String result = null;
		try{
			Channel channel = (Channel) folder.getSubstance();
			if(channel == null){
				throw new WCMException(I18NMessage.get(InfoviewSpecailTagParseHelper.class, "InfoviewSpecailTagParseHelper.label1","没有从上下文环境中获取到当前页面的频道对象！"));
			}
			String sConfigFile = _context.getAttribute(TAG_ATTR_FILE);
			if(CMyString.isEmpty(sConfigFile)){
				throw new WCMException(I18NMessage.get(InfoviewSpecailTagParseHelper.class, "InfoviewSpecailTagParseHelper.label2","没有解析所需的文件路径！"));
			}
			// A missing resource is raised as a WCMException, so the catch below logs it together
			// with the requested path.
			URL url = Loader.getResource(sConfigFile);
			if(url == null){
				throw new WCMException(I18NMessage.get(InfoviewSpecailTagParseHelper.class, "InfoviewSpecailTagParseHelper.label3","指定应用的根目录下用于解析的文件路径[")+sConfigFile+I18NMessage.get(InfoviewSpecailTagParseHelper.class, "InfoviewSpecailTagParseHelper.label4","]不存在！"));
			}
			String sEncoding = _context.getAttribute(TAG_ATTR_ENCODING);
			if(CMyString.isEmpty(sEncoding)){
				sEncoding  = DEFAULT_ENCODING;
			}
			// url.getFile() keeps URL escapes such as %20, so the path is decoded before use.
			Map hProps = loadProps(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"), sEncoding);
			result = (String) hProps.get(channel.getDesc());
		}catch( Exception ex){
			logger.warn(I18NMessage.get(InfoviewSpecailTagParseHelper.class, "InfoviewSpecailTagParseHelper.label5","解析置标[CHNL_RELATED_ENUM]时出错！")+ex.getMessage());
			return null;
		}
		return new String[] {result};
	}
	
	/**
	 * Reads the whole file into a new map on each call; the map is not cached between calls.
	 */
	private static Map loadProps(String _sFileName, String _sEncoding){
		InputStream fis = null;
		BufferedReader buffReader = null;
		if(_sEncoding == null){
			_sEncoding = DEFAULT_ENCODING;
		}
		Map result = new HashMap();
		try {
			fis = new FileService(_sFileName).getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(fis,
					_sEncoding));
			String sLine = null;
			while ((sLine = buffReader.readLine()) != null) {
				// Only the ends of the line are trimmed, so text around the "=" keeps its spaces.
				// "News = a,b" gives the key "News " and the value " a,b", which do not match a
				// description "News". Lines with no "=" are dropped, and a repeated key keeps its
				// last value.
				sLine = sLine.trim();
				int len = sLine.length();
				if (len == 0)
					continue;
				/*
				 * 跳过注释行
				 */
				char firstChar = sLine.charAt(0);
				if ((firstChar == '#') || (firstChar == '!')
						|| (firstChar == '='))
					continue;
				// 每行按照第一个"="为分割符，前边为Key,后边为Value
				int nPos = sLine.indexOf("=");
				if (nPos != -1) {
					String key, val;
					key = sLine.substring(0, nPos);
					val = sLine.substring(nPos + 1, len);
					result.put(key, val);
				}
			}
		} catch (Exception e) {
			// 读取出错时返回已解析的部分
		} finally {
			try {
				// Closing the reader also closes the wrapped stream, so the stream is closed
				// directly only when the reader was never built.
				if (buffReader != null) {
					buffReader.close();
				} else if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
}
