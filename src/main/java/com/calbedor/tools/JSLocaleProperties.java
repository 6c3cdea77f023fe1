/*
 * Loads, writes and combines resource files in which each entry is a key line, a line of "="
 * characters, a value line and a line of "#" characters. load parses such a file into a map sorted
 * by String.compareTo. store writes any map back in the same layout in the map's order, passing
 * GB2312 as the encoding. merge and findNotExistsKeyToFile each load two files, compare their keys
 * and store the outcome; main picks one of the two from its first argument.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 用于对js用的资源文件进行加载、保存、修改等
 * <br>格式为key\n=====\nvalue\n#################################\n
 * <br>会根据key的自然顺序排列好
 */
public class JSLocaleProperties {

    /**
     * 日志记录器
     */
    private static Logger logger = Logger.getLogger(JSLocaleProperties.class);
    public static final String SEPARATOR_IN_ITEM = "=============";
    public static final String SEPARATOR_BETWEEN_ITEM =
        "#####################################";
    public static final String FILE_ENCODING = "GB2312";

    public static SortedMap load(String sFileFullPath) throws CMyException {
        SortedMap mapSorted = createSortedMap();
        String sFileContent = CMyFile.readFile(sFileFullPath, CharsetDetector.
                detect(sFileFullPath));
        // The separators hold no regex metacharacters, so split cuts at them literally. For
        // "保存\n=============\nSave\n####…", the chunk "保存\n=============\nSave" gives key "保存" and
        // value "Save" after trimming.
        String[] sKeyValues = sFileContent.split(SEPARATOR_BETWEEN_ITEM);
        for (int i = 0; i < sKeyValues.length; i++) {
            if (sKeyValues[i].trim().length() <= 0) {
                continue;
            }
            // Only the text between the first and second inner separator becomes the value, and a
            // chunk with no inner separator gets "". Trimming drops surrounding whitespace from
            // keys and values, and a repeated key keeps the later entry.
            String[] sKeyValue = sKeyValues[i].trim().split(SEPARATOR_IN_ITEM);
            if (sKeyValue.length < 1 || CMyString.isEmpty(sKeyValue[0])) {
                continue;
            }
            mapSorted.put(sKeyValue[0].trim(),
                          sKeyValue.length > 1 ? sKeyValue[1].trim() : "");
        }
        return mapSorted;
    }

    private static SortedMap createSortedMap() {
        SortedMap mapSorted = new TreeMap(new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareTo((String) o2);
            }
        });
        return mapSorted;
    }

    public static void store(String sFileFullPath, Map map) throws CMyException {
        // An empty map writes nothing, so a file already at that path is left unchanged.
        if (map.size() <= 0) {
            return;
        }
        // The capacity is only an initial guess of 100 characters per entry.
        StringBuffer sFileContent = new StringBuffer(map.size() * 100);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            sFileContent.append(entry.getKey());
            sFileContent.append("\n");
            sFileContent.append(SEPARATOR_IN_ITEM);
            sFileContent.append("\n");
            sFileContent.append(CMyString.showNull((String) entry.getValue()));
            sFileContent.append("\n");
            sFileContent.append(SEPARATOR_BETWEEN_ITEM);
            sFileContent.append("\n");
        }
        CMyFile.writeFile(sFileFullPath, sFileContent.toString(),
                          FILE_ENCODING);
    }

    /**
     * 将源文件中目标文件没有的key合并到目标文件的内容中，输出到指定文件
     */
    public static void merge(String sSourceFileFullPath,
                             String sDestFileFullPath,
                             String sOutputFileFullPath) throws CMyException {
        SortedMap mapSource = load(sSourceFileFullPath);
        SortedMap mapDest = load(sDestFileFullPath);
        for (Map.Entry entry : (Set<Map.Entry>) mapSource.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();

            // On a shared key the destination value is kept; a differing source value only
            // produces a warning.
            if (mapDest.containsKey(key) == true) {
                if (value.equals(mapDest.get(key)) == false) {
                    logger.warn(
                            "出现了重复定义的资源变量，key相同：[" + key + "]\n但value不同：\n[" + value +
                            "]\n[" + mapDest.get(key) + "]\n");
                }
                continue;
            }
            mapDest.put(key, entry.getValue());
        }
        // When the output would overwrite the destination, that file is first copied to a ".bak"
        // file beside it.
        if (sOutputFileFullPath.equals(sDestFileFullPath)) {
            CMyFile.copyFile(sDestFileFullPath, sDestFileFullPath + ".bak");
        }
        store(sOutputFileFullPath, mapDest);
    }

    /**
     *
     * @param sSourceFileFullPath      源数据文件
     * @param sExistsFileFullPath      存在key的文件
     * @param sOutputFileFullPath      想要输出到不存在key的文件
     */
    public static void findNotExistsKeyToFile(String sSourceFileFullPath, String sExistsFileFullPath, String
                                              sOutputFileFullPath) throws CMyException {
        SortedMap mapResult = createSortedMap();
        SortedMap mapSource = load(sSourceFileFullPath);
        SortedMap mapDest = load(sExistsFileFullPath);
        for (Map.Entry entry : (Set<Map.Entry>) mapSource.entrySet()) {
            Object key = entry.getKey();
            if (mapDest.containsKey(key) == true) {
                continue;
            }
            // Result entries keep the source values; if every source key already exists, store
            // writes nothing.
            mapResult.put(key, entry.getValue());
        }
        store(sOutputFileFullPath, mapResult);
    }

    /**
     * @param args String[]里面需要包含四个元素
     * <br>[0] 操作的内容, 形如merge,findNotExistsKeyToFile
     * <br>[1] : 要操作的资源文件
     * <br>[2] : 另外一个资源文件
     * <br>[3] : 生成的资源文件路径
     */
    public static void main(String[] args) throws CMyException {
        // With fewer than four arguments only the usage text is logged.
        if (args.length < 4) {
            StringBuffer sMessage = new StringBuffer(200);
            sMessage = sMessage.append("指定的参数不符合要求，需要四个参数\n");
            sMessage = sMessage.append("第一个参数指定对资源文件将进行的操作，如：merge,findNotExistsKeyToFile\n");
            sMessage = sMessage.append("第二个参数指定需要处理的资源文件：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_tmp.properties");
            sMessage = sMessage.append("\n第三个参数已经翻译好的标准资源文件：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en.properties");
            sMessage = sMessage.append("\n第四个参数是前两个资源文件进行某种操作之后的产生的资源文件：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/wcm6-locale/js_en_4_translation.properties");
            logger.error(sMessage);
            return;
        }
        // The comparison ignores case, and any first argument other than merge runs
        // findNotExistsKeyToFile.
        if ("merge".equalsIgnoreCase(args[0])) {
            JSLocaleProperties.merge(args[1], args[2], args[3]);
        } else {
            JSLocaleProperties.findNotExistsKeyToFile(args[1], args[2], args[3]);
        }
    }
}
