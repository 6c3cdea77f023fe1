package com.calbedor.idm.util;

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
 * Changes values in a properties file in place, keeping its comments and the order of its lines;
 * keys not in the file are appended.
 */
public class ConfigFileModifier {

	private URL fileUrl;
	/**
	 * Pending changes by key in insertion order, so keys not in the file are appended in the order
	 * they were given.
	 */
	private Map modifies = new LinkedHashMap();

	public ConfigFileModifier(URL fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void modifyProperty(String key, Object value) {
		// Stored as text; a null value becomes "null".
		modifies.put(key, String.valueOf(value));
	}

	public void modifyProperties(Map properties) {
		for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			modifyProperty(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	public void saveModifies() throws IOException {
		if (fileUrl == null) {
			throw new IOException("config file not found");
		}
		File file;
		try {
			file = new File(fileUrl.toURI());
		} catch (URISyntaxException e) {
			throw new IOException("not a file: " + fileUrl, e);
		} catch (IllegalArgumentException e) {
			throw new IOException("not a file: " + fileUrl, e);
		}
		// ISO-8859-1 is the encoding java.util.Properties uses for files, so reading and writing
		// with it keeps every byte.
		List lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		List out = new ArrayList(lines.size() + modifies.size());
		// A copy: keys found in the file are removed from it, and what is left is appended after
		// the last line.
		Map left = new LinkedHashMap(modifies);
		for (Iterator it = lines.iterator(); it.hasNext();) {
			String line = (String) it.next();
			String trimmed = line.trim();
			int sep = indexOfSeparator(trimmed);
			// Blank lines, comments (# or !), lines starting with a separator and lines with
			// neither = nor : are kept as they are.
			if (trimmed.length() > 0 && !trimmed.startsWith("#") && !trimmed.startsWith("!") && sep > 0) {
				String key = trimmed.substring(0, sep).trim();
				if (left.containsKey(key)) {
					// The rewritten line loses its spacing and separator, e.g. "a : 1" becomes
					// "a=2". Only the first line with a key changes; later duplicates stay as they
					// are.
					line = key + "=" + escapeValue(left.remove(key));
				}
			}
			out.add(line);
		}
		for (Iterator it = left.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			out.add(entry.getKey() + "=" + escapeValue(entry.getValue()));
		}
		Files.write(file.toPath(), out, StandardCharsets.ISO_8859_1);
		// Cleared only after the write succeeds, so a failed save keeps the changes for another
		// try.
		modifies.clear();
	}

	private static String escapeValue(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c > 0xFF) {
				sb.append(String.format("\\u%04x", Integer.valueOf(c)));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static int indexOfSeparator(String line) {
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '=' || c == ':') {
				return i;
			}
		}
		return -1;
	}
}
