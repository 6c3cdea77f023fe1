package com.calbedor.dl.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改类路径上的properties配置文件：先用modifyProperty记下要改的项，saveModifies时写回文件，
 * 保留原文件的注释和行序，文件中没有的项追加到末尾。
 */
public class ConfigFileModifier {

	private String m_sResourceName;

	/**
	 * Insertion order decides the order of keys appended at the end. Setting the same key again
	 * keeps the latest value.
	 */
	private Map<String, String> m_mModifies = new LinkedHashMap<String, String>();

	/**
	 * @param _sResourceName 类路径上的资源名，如"/trswcmx-video.properties"
	 */
	public ConfigFileModifier(String _sResourceName) {
		m_sResourceName = _sResourceName;
	}

	public void modifyProperty(String _sKey, String _sValue) {
		m_mModifies.put(_sKey, _sValue == null ? "" : _sValue);
	}

	/**
	 * 把记下的修改写回配置文件
	 * 
	 * @throws IOException 文件不存在、不是本地文件或读写失败时
	 */
	public synchronized void saveModifies() throws IOException {
		// The resource is resolved through this class. A file inside a jar has no File form, so
		// File throws and this is reported as IOException.
		URL fileUrl = ConfigFileModifier.class.getResource(m_sResourceName);
		if (fileUrl == null) {
			throw new IOException("config file not found: " + m_sResourceName);
		}
		File file;
		try {
			file = new File(fileUrl.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("not a file: " + fileUrl, e);
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		List<String> out = new ArrayList<String>(lines.size() + m_mModifies.size());
		Map<String, String> left = new LinkedHashMap<String, String>(m_mModifies);
		for (Iterator<String> it = lines.iterator(); it.hasNext();) {
			String sLine = it.next();
			String sTrimmed = sLine.trim();
			int nSep = indexOfSeparator(sTrimmed);
			// Comment lines (# or !), blank lines and lines without '=' or ':' after the first
			// character are copied unchanged.
			if (sTrimmed.length() > 0 && !sTrimmed.startsWith("#") && !sTrimmed.startsWith("!") && nSep > 0) {
				String sKey = sTrimmed.substring(0, nSep).trim();
				// Only the first line with a key is rewritten, because the key is then removed
				// from left. The rewritten line loses its original spacing and separator.
				if (left.containsKey(sKey)) {
					sLine = sKey + "=" + escape(left.remove(sKey));
				}
			}
			out.add(sLine);
		}
		for (Iterator<Map.Entry<String, String>> it = left.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			out.add(entry.getKey() + "=" + escape(entry.getValue()));
		}
		Files.write(file.toPath(), out, StandardCharsets.ISO_8859_1);
		// Pending changes are cleared only after a successful write. If reading or writing throws,
		// they stay and can be saved again.
		m_mModifies.clear();
	}

	/**
	 * Only '=' and ':' count as separators, so a "key value" line separated by whitespace is never
	 * matched.
	 */
	private static int indexOfSeparator(String _sLine) {
		for (int i = 0; i < _sLine.length(); i++) {
			char c = _sLine.charAt(i);
			if (c == '=' || c == ':') {
				return i;
			}
		}
		return -1;
	}

	/** 非ISO-8859-1字符写成\\uXXXX，反斜杠写成\\\\，与Properties.load的读法一致 */
	private static String escape(String _sValue) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _sValue.length(); i++) {
			char c = _sValue.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c > 0xff) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
