/*
 * Lists the type and style subdirectories of a site resource directory and translates their names
 * through an optional config.txt of "directory=display" lines. It also turns display names back
 * into directory paths. Each public method calls loadConfig afresh, so edits to config.txt take
 * effect on the next call. Map [0] turns directory names into display names for listing, and map
 * [1] turns display names into directory names for building paths. The config file is found only
 * when siteResPath already ends with a separator, because its name is appended directly.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.util.HashMap;

/**
 *	按站点资源目录下config.txt中的名称映射, 定位站点类型与站点风格的目录.
 *
 */
public class IntellResLocatorImpl implements IIntellResLocator {

	@Override
	public String[] findSiteKinds(String siteResPath) throws WCMException {
		HashMap[] hms = loadConfig(siteResPath);
		String[] siteFileNames = getFilePathNames(siteResPath);
		String[] siteKinds = new String[siteFileNames.length];
		for(int i = 0; i < siteKinds.length; i++ ){
			//取出映射值
			String siteKind = siteFileNames[i];
			// Names with no entry are returned unchanged. For example, the line "gov=Government"
			// shows directory gov as Government.
			String mappingKind = (String) hms[0].get(siteKind);
			siteKinds[i] = mappingKind==null ? siteFileNames[i] : mappingKind ;
		}
		return siteKinds ;
	}

	private String[] getFilePathNames(String path) throws WCMException {
		File parentFile = new File(path);
		if(!parentFile.exists()){
			throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class,
					"IntellResLocatorImpl.label1","指定的目录[") + path
					+ I18NMessage.get(IntellResLocatorImpl.class,
							"IntellResLocatorImpl.label2","]不存在！"));
		}
		
		//列出当前文件夹下的项目
		//同时跳过名称为web-inf的项目
		File[] fs = parentFile.listFiles(new FilePathFilter());
		// The array is sized for every listed entry, while pos counts only the entries that are
		// kept, so the copy below trims off the slots left by skipped web-inf entries.
		String[] paths = new String[fs.length];
		int pos = 0 ;
		for(int i = 0 ; i < paths.length ; i++){
			if(!"web-inf".equalsIgnoreCase(fs[i].getName()))
				paths[pos++] = fs[i].getName();
		}
		String[] result = new String[pos];
		System.arraycopy(paths, 0, result, 0, pos);
		return result;
	}

	/**
	 * 读取config.txt中的名称映射
	 *
	 * @param siteResPath
	 * @return HashMap[2], [0]为目录名到显示名的映射, [1]为显示名到目录名的映射
	 * @throws WCMException
	 */
	private HashMap[] loadConfig(String siteResPath) throws WCMException {
		String configFilePath = siteResPath + "config.txt";
		if(!CMyFile.fileExists(configFilePath)){
			//没有配置文件时不做名称映射
			HashMap[] hms = new HashMap[2];
			hms[0] = new HashMap();
			hms[1] = new HashMap();
			return hms;
		}else{
			try{
				String content = CMyFile.readFile(configFilePath);
				HashMap[] hms = new HashMap[2];
				hms[0] = new HashMap();
				hms[1] = new HashMap();
				// Splitting on "\n" leaves a trailing "\r" on CRLF lines, and the trim below
				// removes it.
				String[] lines = content.split("\n");
				for ( int i = 0 ; i < lines.length ; i++ ){
					String line = lines[i].trim();
					if ( line.equals("") || line.startsWith("#") ) continue;
					// The line splits at the first '=', so a display name may itself contain '='.
					// When a key appears twice, the later line overwrites the earlier one in each
					// map.
					int pos = line.indexOf("=");
					if ( pos != -1 ){
						String mappingName = line.substring(0, pos).trim();
						String rawName = line.substring(pos + 1).trim();
						hms[0].put(mappingName, rawName);  //目录名->显示名映射
						hms[1].put(rawName, mappingName);  //显示名->目录名映射
					}
				}
				return hms;
			}catch(Exception ex){
				// Any read or parse failure is wrapped, with the file path in the message and the
				// cause kept.
				throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class,
						"IntellResLocatorImpl.label3","读取文件[" )+ configFilePath
						+ I18NMessage.get(IntellResLocatorImpl.class,
							"IntellResLocatorImpl.label4","]失败！"),ex);
			}
		}
	}

	@Override
	public String[] findSiteStylesOfKind(String siteResPath, String siteKind)
			throws WCMException {
		HashMap[] hms = loadConfig(siteResPath);
		// A display name becomes a directory name again here. Names with no mapping are treated as
		// directory names already.
		String mappingKind = (String)hms[1].get(siteKind);
		siteKind = mappingKind==null ? siteKind : mappingKind ;
		
		siteResPath = siteResPath + File.separatorChar + siteKind ;
		String[] siteFileNames = getFilePathNames(siteResPath);

		String[] siteStyles = new String[siteFileNames.length];
		for(int i = 0; i < siteStyles.length; i++ ){
			//取出映射值
			String siteStyle = siteKind+ '.' +siteFileNames[i];
			String mappingStyle = (String) hms[0].get(siteStyle);
			siteStyles[i] = mappingStyle==null ? siteFileNames[i] 
					: mappingStyle.split("\\.")[1] ;
		}
		return siteStyles;
	}

	@Override
	public String getSiteKindPath(String siteResPath, String siteKind)
			throws WCMException {
		HashMap[] hms = loadConfig(siteResPath);
		String mappingKind = (String)hms[1].get(siteKind);
		siteKind = mappingKind==null ? siteKind : mappingKind ;
		return siteResPath + File.separatorChar + siteKind;
	}

	@Override
	public String getSiteKindStylePath(String siteResPath, String siteKind,
			String siteStyle) throws WCMException {
		HashMap[] hms = loadConfig(siteResPath);
		String mappingKind = (String)hms[1].get(siteKind);
		siteKind = mappingKind==null ? siteKind : mappingKind ;
		
		// Map [1] returns the "kind.style" form, and the part after the first dot is the style
		// directory name.
		mappingKind = (String)hms[1].get(siteKind+'.'+siteStyle);
		siteStyle = mappingKind==null ? siteStyle : mappingKind.split("\\.")[1] ;
		
		return siteResPath + File.separatorChar 
				+ siteKind + File.separatorChar + siteStyle;
	}
	
}
