/*
 * Resolves site kinds and styles to directories under a resource root, using an optional
 * config.txt that maps directory names to display names. Kinds are the subdirectories of the root
 * and styles are the subdirectories of a kind; each is shown under its configured name or, without
 * one, under its directory name. Lookups go the other way through the reverse map, falling back to
 * the given name as the directory name, and each built path is checked to resolve inside the root
 * before it is returned. The config file is read again on each public call.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class IntellResLocatorImpl implements IIntellResLocator {
	/**
	 * Lists the root's subdirectories and replaces each name with its display name from config.txt
	 * where one is configured, so for a line news=News the directory news is reported as News.
	 */
	public String[] findSiteKinds(String siteResPath) throws WCMException {
        HashMap[] configs = loadConfig(siteResPath);//configs[0]是key为目录名，value为显示名的HashMap；configs[1]是key为显示名，value为目录名的HashMap
        String[] siteKindFilePaths = getFilePathNames(siteResPath);//获取指定目录中所有的文件夹名称
        String[] siteKinds = new String[siteKindFilePaths.length];
        for(int i = 0; i < siteKinds.length; i++){
            String dirName=siteKindFilePaths[i];
            String siteKind = (String) configs[0].get(dirName);
            siteKinds[i] = (siteKind == null ? siteKindFilePaths[i] : siteKind);
        }

        return siteKinds;
    }

    /**
     * Throws when the directory is missing; otherwise returns the bare names of its immediate
     * subdirectories, in the order File.listFiles gives them.
     */
    private String[] getFilePathNames(String siteKindPath) throws WCMException {// 获取指定目录中所有的文件夹名称
        File dir = new File(siteKindPath);
        if (!dir.exists()) throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label1", "指定的目录[") + siteKindPath + I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label2", "]不存在！"));

        File[] dirs = dir.listFiles(new FilePathFilter());

        String[] filePathNames = new String[dirs.length];
        for (int i = 0; i < filePathNames.length; i++) {
            filePathNames[i] = dirs[i].getName();
        }

        return filePathNames;
    }

    private HashMap[] loadConfig(String siteKindPath) throws WCMException {
        // config.txt is appended without a separator, so the resource path has to end in one for
        // the file to be found inside that directory.
        String configPath = siteKindPath + "config.txt";
        if (!CMyFile.fileExists(configPath)) {
            // 没有配置文件时使用空映射，目录名即显示名
            HashMap[] emptyConfigs = new HashMap[2];
            emptyConfigs[0] = new HashMap();
            emptyConfigs[1] = new HashMap();
            return emptyConfigs;
        }

        try {
            String config = CMyFile.readFile(configPath);
            //configs[0]是key为目录名，value为显示名的HashMap
            //configs[1]是key为显示名，value为目录名的HashMap
            HashMap[] configs = new HashMap[2];
            configs[0] = new HashMap();
            configs[1] = new HashMap();
            // Each non-blank line not starting with # is split at its first = and both sides are
            // trimmed; lines with no = are skipped, later duplicates overwrite earlier ones, and
            // trimming also drops a trailing carriage return.
            String[] map = config.split("\n");
            for (int i = 0; i < map.length; i++) {
                map[i] = map[i].trim();
                if (map[i].equals("") || map[i].startsWith("#")) continue;

                int index = map[i].indexOf("=");
                if (index != -1) {

                    String key = map[i].substring(0, index).trim();
                    String value = map[i].substring(index + 1).trim();
                    configs[0].put(key, value);
                    // The reverse map lets callers pass display names back in and get directory
                    // names out.
                    configs[1].put(value, key);
                }
            }

            return configs;
        } catch (Exception e) {
            throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label3", "读取文件[")
                    + configPath + I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label4", "]失败！"), e);
        }
    }

    /**
     * Style keys in config.txt are kindDir.styleDir and their values are kindDir.styleDisplay;
     * with the line news.blue=news.Blue, the directory blue under news is listed as Blue, the part
     * after the dot.
     */
    public String[] findSiteStylesOfKind(String siteResPath, String siteKind) throws WCMException {
        HashMap[] configs = loadConfig(siteResPath);
        String siteKindDirName = (String) configs[1].get(siteKind);
        siteKindDirName = (siteKindDirName == null ? siteKind : siteKindDirName);

        String siteKindPath = ensureInsideResPath(siteResPath, siteResPath + File.separatorChar + siteKindDirName);
        String[] siteStyleFilePaths = getFilePathNames(siteKindPath);
        String[] siteStyles = new String[siteStyleFilePaths.length];
        for (int i = 0; i < siteStyles.length; i++) {
            String key = siteKindDirName + "." + siteStyleFilePaths[i];
            String siteStyle = (String)configs[0].get(key);
            siteStyles[i] = (siteStyle == null ? siteStyleFilePaths[i] : siteStyle.split("\\.")[1]);
        }
        return siteStyles;
    }

    public String getSiteKindPath(String siteResPath, String siteKind) throws WCMException {
        HashMap[] configs = loadConfig(siteResPath);
        String siteKindDirName = (String) configs[1].get(siteKind);
        siteKindDirName = (siteKindDirName == null ? siteKind : siteKindDirName);

        return ensureInsideResPath(siteResPath, siteResPath + File.separatorChar + siteKindDirName);
    }

    /**
     * Compares canonical forms, so .. segments and symbolic links are resolved first; the target
     * must equal the root or start with the root plus a separator, which keeps a sibling such as
     * /res2 from matching /res. The original path, not the canonical one, is returned, and any
     * failure reuses the directory-does-not-exist message.
     */
    private String ensureInsideResPath(String siteResPath, String path) throws WCMException {
        try {
            String base = new File(siteResPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (target.equals(base) || target.startsWith(basePrefix)) {
                return path;
            }
        } catch (IOException e) {
            throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label1", "指定的目录[") + path + I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label2", "]不存在！"), e);
        }
        throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label1", "指定的目录[") + path + I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label2", "]不存在！"));
    }

    /**
     * Finds the style through the reverse map by kindDir.displayStyle and keeps the part after the
     * dot; with news=News and news.blue=news.Blue, the call with News and Blue yields
     * root/news/blue, and unconfigured names are used as directory names as given.
     */
    public String getSiteKindStylePath(String siteResPath, String siteKind, String siteStyle) throws WCMException {
        HashMap[] configs = loadConfig(siteResPath);
        String siteKindDirName = (String) configs[1].get(siteKind);
        siteKindDirName = (siteKindDirName == null ? siteKind : siteKindDirName);

        String siteStyleDirName = (String) configs[1].get(siteKindDirName + "." + siteStyle);
        siteStyleDirName = (siteStyleDirName == null ? siteStyle : siteStyleDirName.split("\\.")[1]);

        return ensureInsideResPath(siteResPath, siteResPath + File.separatorChar + siteKindDirName + File.separatorChar + siteStyleDirName);
    }
}
