/*
 * Runs JSLocaleCollector over a directory and translates each collected CJK string in two lookups
 * through JSLocaleLoader: text to label from the CJK locale files, then label to English from the
 * English files. Strings with both lookups resolved go to one sorted map with their English text;
 * the rest go to another with empty values, and each map is written by JSLocaleProperties.store.
 * The constructor loads all locale files, so they are ready before analyze runs. The collector
 * first stores its raw keys to the same path as the resolved file, and the bridge writes that path
 * again only when at least one string was resolved.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 用于连接JSLocaleLoader和JSLocaleCollector
 *
 */
public class JSLocaleCollectorBridge {
    private static Logger logger = Logger.getLogger(JSLocaleCollectorBridge.class);
    private JSLocaleCollector collector;
    private JSLocaleLoader loader;
    private String m_sOutputFileWithLocale;
    private String m_sOutputFileNoLocale;
    private Map m_mapLocaleResult;
    private Map m_mapNoLocaleResult;

    public JSLocaleCollectorBridge(String sPath, String sOutputFileWithLocale,
            String sOutputFileNoLocale) throws CMyException {
        // Both result maps sort keys by String.compareTo so the files come out ordered. They are
        // fields that are never cleared, so a second analyze call adds to the first.
        m_mapLocaleResult = new TreeMap(new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareTo((String) o2);
            }
        });

        m_mapNoLocaleResult = new TreeMap(new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareTo((String) o2);
            }
        });

        collector = new JSLocaleCollector(sPath, sOutputFileWithLocale);
        this.loader = new JSLocaleLoader();
        loader.loadLocales();
        m_sOutputFileWithLocale = sOutputFileWithLocale;
        m_sOutputFileNoLocale = sOutputFileNoLocale;
    }

    /**
     * 通过汉字获取其对应的英文
     * 这个过程分为几步：
     * 1、通过汉字找到对应的外部绑定名
     * 2、再通过外部绑定名称找到对应的英文
     */
    private String getENByCN(String sCn) {
        // Returns null when the text has no label or the label has no English entry.
        String sLabel = loader.getLableByCN(sCn);
        if (sLabel == null) {
            return null;
        } else {
            return loader.getENByLabel(sLabel);
        }
    }

    /**
     * 用于获得中文对应的label名称
     */
    private String getLabelByCN(String sCn) {
        return loader.getLableByCN(sCn);
    }

    /**
     * 输出到两个文件，一个是找到对应英文的，另外一个是对应不了的
     *
     * @throws CMyException
     *
     */
    public void analyze() throws CMyException {
        Map mapResult = collector.analyze();
        int iCount = 0;
        for (Map.Entry entry : (Set<Map.Entry>) mapResult.entrySet()) {
            String sCN = (String) entry.getKey();
            String sEN = getENByCN(sCN);
            // iCount counts only unresolved strings, numbering their log lines.
            if (sEN == null) {
                logger.error(++iCount + ":中文不存在对应的英文:["
                        + sCN + "],label为：[" + getLabelByCN(sCN) + "]");
                m_mapNoLocaleResult.put(sCN, "");
                continue;
            }
            m_mapLocaleResult.put(sCN, sEN);
        }
        JSLocaleProperties.store(m_sOutputFileWithLocale, m_mapLocaleResult);
        JSLocaleProperties.store(m_sOutputFileNoLocale, m_mapNoLocaleResult);
    }

    /**
     * @param args
     *            [0]: 需要处理的目录
     * <br>[1]: 有对应英文的资源文件路径
     * <br>[2]: 没有对应英文的资源文件路径
     */
    public static void main(String[] args) throws CMyException {
        // With fewer than three arguments only the usage text is logged.
        if (args.length < 3) {
            StringBuffer sMessage = new StringBuffer(200);
            sMessage = sMessage.append("指定的参数不符合要求，需要三个参数\n");
            sMessage = sMessage.append("第一个参数指定需要处理的目录：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app");
            sMessage = sMessage.append("\n第二个参数指定生成的资源文件全路径：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/WEB-INF/wcm6-locale/js_en_translated.properties");
            sMessage = sMessage.append("\n第三个参数指定生成的资源文件全路径：\n");
            sMessage = sMessage.append("\t\t如：\n");
            sMessage.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/WEB-INF/wcm6-locale/js_en_4_translation.properties");
            logger.error(sMessage);
            return;
        }
        JSLocaleCollectorBridge jlcb = new JSLocaleCollectorBridge(
                args[0], args[1], args[2]);
        jlcb.analyze();
    }
}
