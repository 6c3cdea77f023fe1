/*
 * Handles the CHNL_RELATED_ENUM tag for a page whose folder is a channel. It loads a key=value
 * file named by the tag's file attribute and returns the value mapped to the channel's
 * description. parseChnlRelatedEnum finds the file through Loader, decodes its path and passes it,
 * with the tag's encoding, to loadProps, which parses the file into a map. Any failure is logged
 * as a warning and yields null rather than an exception.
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

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InfoviewSpecailTagParseHelper {

	private static final String TAG_ATTR_ENCODING = "encoding";
	private static final String TAG_ATTR_FILE = "file";
	private static final String DEFAULT_ENCODING = "UTF-8";

	private InfoviewSpecailTagParseHelper() {
	}

	private static Logger logger = Logger.getLogger(InfoviewSpecailTagParseHelper.class);

	public static String[] parseChnlRelatedEnum(PublishTagContext tagContext) {
		// A missing context or a non-channel folder returns null at once, without logging.
		if (tagContext == null || !(tagContext.getPageFolder() instanceof PublishFolderChannelImpl))
			return null;
		IPublishFolder folder = tagContext.getPageFolder();
		Channel channel = null;

		try {
			channel = (Channel)folder.getSubstance();
			if (channel == null)
				throw new WCMException(I18NMessage.get(InfoviewSpecailTagParseHelper.class,"InfoviewSpecailTagParseHelper.label1","没有从上下文环境中获取到当前页面的频道对象！")); 

			String sFile = tagContext.getAttribute(TAG_ATTR_FILE);

			if (CMyString.isEmpty(sFile))
				throw new WCMException(I18NMessage.get(InfoviewSpecailTagParseHelper.class,"InfoviewSpecailTagParseHelper.label2","没有解析所需的文件路径！"));

			// The file attribute is a resource name resolved by Loader. Its URL path is decoded
			// later with each '+' first escaped as %2B, so a literal plus survives URLDecoder
			// instead of becoming a space.
			URL url = Loader.getResource(sFile);
			if (url == null)
				throw new WCMException(I18NMessage.get(InfoviewSpecailTagParseHelper.class,"InfoviewSpecailTagParseHelper.label3","指定应用的根目录下用于解析的文件路径[") + sFile + I18NMessage.get(InfoviewSpecailTagParseHelper.class,"InfoviewSpecailTagParseHelper.label4","]不存在！"));

			String sEncoding = tagContext.getAttribute(TAG_ATTR_ENCODING);
			if (CMyString.isEmpty(sEncoding))
				sEncoding = DEFAULT_ENCODING;

			// url.getFile() gives the URL's path part, which is opened as a plain file path, so
			// the resource has to be a file on disk; its URL escapes such as %20 are decoded first.
			Map mapEnum = loadProps(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"), sEncoding);
			String sDesc = channel.getDesc();
			// The channel description must match a key exactly as written in the file. When
			// nothing matches, the result is a one-element array holding null.
			String sResult = (String) mapEnum.get(sDesc);
			return new String[] { sResult };
		} catch (Exception exception) {
			// Every failure, including the WCMExceptions thrown above, ends here and is only
			// logged.
			logger.warn(I18NMessage.get(InfoviewSpecailTagParseHelper.class,"InfoviewSpecailTagParseHelper.label5","解析置标[CHNL_RELATED_ENUM]时出错！") +exception.getMessage());
		}
		return null;
	}

	/**
	 * A simplified properties reader. Each line is trimmed, then blank lines and lines starting
	 * with #, ! or = are skipped, and the rest is split at the first '='. Escapes and continuation
	 * lines are not handled, and spaces around '=' stay in place, so "a = b" maps "a " to " b".
	 * Lines without '=' are dropped, and a repeated key keeps its last value.
	 */
	private static Map loadProps(String sFilePath, String zEncoding) {
		FileInputStream inStream = null;
		BufferedReader reader = null;
		zEncoding = zEncoding == null ? DEFAULT_ENCODING : zEncoding;
		Map mapProps = new HashMap();

		// Open and read failures are swallowed, so the caller receives whatever entries were
		// parsed before the failure, possibly none.
		try {
			inStream = new FileInputStream(sFilePath);
			reader = new BufferedReader(new InputStreamReader(inStream, zEncoding));

			String curReadLine;
			String curLineTrim;
			int nLineLen = 0;

			while ((curReadLine = reader.readLine()) != null) {
				curLineTrim = curReadLine.trim();
				nLineLen = curLineTrim.length();
				if (nLineLen == 0) {
					continue;
				}

				// skip comment lines and lines without a key
				char first = curLineTrim.charAt(0);
				if (first == '#' || first == '!' || first == '=') 
					continue;

				int equalSign = curLineTrim.indexOf("=");
				if (equalSign != -1)
					mapProps.put(curLineTrim.substring(0, equalSign),curLineTrim.substring(equalSign + 1, nLineLen));
			}
		} catch (Exception exception) {

		} finally {
			// Closing the reader also closes the stream it wraps, so the stream is closed directly
			// only when the reader was never created.
			try {
				if (reader != null)
					reader.close();
				else if (inStream != null)
					inStream.close();
			} catch (Exception ignore) {
			}
		}

		return mapProps;
	}
}
