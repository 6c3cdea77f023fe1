/*
 * Merges two GBK properties files into a third, with entries of the second overriding same-named
 * keys of the first. The output is written as key=value lines in hash map order, so comments,
 * blank lines and the original ordering are not kept.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PropertiesMerger {

	public static void main(String args[]) throws FileNotFoundException, IOException, CMyException {
		// Arguments are the base file, the overriding file and the output file, in that order.
		Map map = read(args[0]);
		map.putAll(read(args[1]));
		write(map, args[2]);
}
	
	
	private static void write(Map map, String fileName) throws IOException, CMyException {
		StringBuffer buff = new StringBuffer();
		for(Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iter.next();
			buff.append(entry.getKey() +"="+entry.getValue());
			buff.append("\n");
		}
		CMyFile.writeFile(fileName, buff.toString(), "GBK");
	}

	private static Map read(String fileName) throws IOException {
		BufferedReader in = null;
		Map map = new HashMap();
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "GBK"));
			String sLine = null;
			while ((sLine = in.readLine()) != null) {
				sLine = sLine.trim();
				// Lines whose first '=' is missing or at position 0 are skipped; the split is at
				// the first '=', so values may contain '='.
				if (sLine.length() == 0 || sLine.startsWith("#") || sLine.indexOf('=') <= 0)
					continue;
				int iIndex = sLine.indexOf('=');
				map.put(sLine.substring(0, iIndex), sLine.substring(iIndex + 1));
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null)
				in.close();
		}	
	}
}
