package com.calbedor.components.common.publish.domain.template;

import com.calbedor.infra.util.CMyFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 处理模板样式文件（CSS）中引用的资源（url(...)中的图片等）。<br>
 * 模板附件统一保存在根目录的模板附件目录中（不分子目录），因此样式文件中以相对路径引用的资源
 * 被改写为只有文件名的引用，并作为样式文件的关联附件返回（getRelateFiles()）。
 * 绝对地址（http:、https:、//、/开头）和data:地址不处理。
 */
public class CSSResourceProcessor
{
	private static Logger logger = Logger.getLogger(CSSResourceProcessor.class);

	/** url(...)引用：组1为url(及引号，组2为地址，组3为引号及) */
	private static final Pattern URL_PATTERN = Pattern
			.compile("(?i)(url\\(\\s*['\"]?)([^'\"\\)]+?)(['\"]?\\s*\\))");

	private List m_lRelateFiles = new ArrayList();

	public CSSResourceProcessor()
	{
	}

	/**
	 * 处理样式文件内容
	 * 
	 * @param _sContent
	 *            样式文件内容
	 * @param _hLocalFiles
	 *            本次上传的文件：小写文件名 -> 本地完整路径，可为空
	 * @param _sAppendixPath
	 *            模板附件目录
	 * @return 改写后的内容；没有需要处理的资源引用时返回null
	 */
	public String processConent(String _sContent, HashMap _hLocalFiles, String _sAppendixPath)
	{
		// Cleared on every call, so getRelateFiles() reflects only the latest call, even when it
		// returns null.
		m_lRelateFiles.clear();
		if (_sContent == null || _sContent.length() == 0)
			return null;

		Matcher matcher = URL_PATTERN.matcher(_sContent);
		StringBuffer sbResult = new StringBuffer(_sContent.length());
		boolean bFound = false;
		while (matcher.find())
		{
			String sUrl = matcher.group(2).trim();
			if (!isLocalResource(sUrl))
			{
				// quoteReplacement is needed because appendReplacement treats '$' and '\' as group
				// references.
				matcher.appendReplacement(sbResult, Matcher.quoteReplacement(matcher.group(0)));
				continue;
			}

			// The query or fragment is dropped before taking the name. Example: "../img/a.png?v=2"
			// becomes "a.png".
			String sFileName = CMyFile.extractFileName(stripQuery(sUrl));
			if (sFileName == null || sFileName.length() == 0 || !existsFile(sFileName, _hLocalFiles, _sAppendixPath))
			{
				if (logger.isDebugEnabled())
					logger.debug("css resource not found, kept as is: " + sUrl);
				matcher.appendReplacement(sbResult, Matcher.quoteReplacement(matcher.group(0)));
				continue;
			}

			bFound = true;
			// A resource referenced several times is listed once.
			if (!m_lRelateFiles.contains(sFileName))
				m_lRelateFiles.add(sFileName);
			matcher.appendReplacement(sbResult,
					Matcher.quoteReplacement(matcher.group(1) + sFileName + matcher.group(3)));
		}
		// Without a rewritten reference, the buffer is dropped and null tells the caller to keep
		// the content.
		if (!bFound)
			return null;

		matcher.appendTail(sbResult);
		return sbResult.toString();
	}

	/**
	 * 最近一次处理所得到的关联资源文件名
	 */
	public String[] getRelateFiles()
	{
		return (String[]) m_lRelateFiles.toArray(new String[m_lRelateFiles.size()]);
	}

	private boolean isLocalResource(String _sUrl)
	{
		if (_sUrl.length() == 0)
			return false;
		String sLower = _sUrl.toLowerCase();
		return !(sLower.startsWith("http:") || sLower.startsWith("https:") || sLower.startsWith("//")
				|| sLower.startsWith("/") || sLower.startsWith("data:") || sLower.startsWith("#"));
	}

	private String stripQuery(String _sUrl)
	{
		// The '#' position is used only when there is no '?'.
		int nPos = _sUrl.indexOf('?');
		if (nPos < 0)
			nPos = _sUrl.indexOf('#');
		return nPos < 0 ? _sUrl : _sUrl.substring(0, nPos);
	}

	private boolean existsFile(String _sFileName, HashMap _hLocalFiles, String _sAppendixPath)
	{
		if (_hLocalFiles != null && _hLocalFiles.containsKey(_sFileName.toLowerCase()))
			return true;
		// The appendix path is joined to the name directly, so it must end with a separator.
		return _sAppendixPath != null && CMyFile.fileExists(_sAppendixPath + _sFileName);
	}
}
