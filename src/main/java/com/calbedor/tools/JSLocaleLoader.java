/*
 * Reads JavaScript locale files under the configured root folders into two in-memory maps: CJK
 * text to label, and label to English text. loadLocales walks each root through loadLocalesInDir,
 * which filters with isAccept and passes accepted files to loadLocalesInFile. There isCN picks the
 * target map and toMap parses the file line by line. getLableByCN and getENByLabel only read these
 * maps, so loadLocales must run first; a later file overwrites an earlier one on a repeated key.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class JSLocaleLoader {

    private static Logger logger = Logger.getLogger(JSLocaleLoader.class);
    /**
     * Maps CJK text to label, filled from files that isCN classifies as CJK.
     */
    private Map m_mapCNLocales;

    // The folders read are a setting (system property JSLocaleLoader.paths, comma-separated); the
    // default is the two written here.
    private String[] m_sRootPaths = System.getProperty("JSLocaleLoader.paths",
        "D:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app,"
        + "D:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/wcm_locales").split(",");

    public static void main(String[] args) throws Exception {
        JSLocaleLoader loader = new JSLocaleLoader();
        loader.loadLocales();
    }

    public JSLocaleLoader() {
        m_mapCNLocales = new HashMap();
        m_mapENLocales = new HashMap();
    }

    public void loadLocales() throws CMyException {
        for (int i = 0; i < m_sRootPaths.length; i++) {
            loadLocalesInDir(new File(m_sRootPaths[i]));
        }
    }

    private void loadLocalesInDir(File fileOrDir) throws CMyException {
        if (isAccept(fileOrDir) == false) {
            return;
        }
        if (fileOrDir.isFile()) {
            loadLocalesInFile(fileOrDir);
            return;
        }
        File[] files = fileOrDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            loadLocalesInDir(files[i]);
        }
    }

    /**
     * 判断本文件是否可接受
     */
    private boolean isAccept(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            return true;
        }
        String sFileName = fileOrDir.getAbsolutePath();
        // 只接受js文件
        if (sFileName.endsWith(".js") == false) {
            return false;
        }
        // 忽略localeimg.js
        if (sFileName.endsWith("localeimg.js")) {
            return false;
        }
        // These tests use the absolute path, so "lang" in any ancestor folder name accepts every
        // .js file below it. The "\locale" test looks for a backslash, the separator in Windows
        // paths.
        if (sFileName.indexOf("\\locale") >= 0) {
            return true;
        }
        if (sFileName.indexOf("lang") >= 0) {
            return true;
        }
        // Any remaining file is accepted only if its name ends with cn.js or en.js, which covers
        // _cn.js and _en.js.
        if (sFileName.endsWith("cn.js") == false && sFileName.endsWith("en.js") == false) {
            return false;
        }
        return true;
    }

    private void loadLocalesInFile(File fileOrDir) throws CMyException {
        logger.info("loader加载文件:" + fileOrDir.getAbsolutePath());
        boolean blnIsCN = isCN(fileOrDir);
        Map mapTmp = (blnIsCN ? m_mapCNLocales : m_mapENLocales);
        toMap(fileOrDir.getAbsolutePath(), mapTmp, blnIsCN);
    }

    /**
     * 判断本文件是否为中文文件
     */
    private boolean isCN(File fileOrDir) {
        String sFileName = fileOrDir.getAbsolutePath();
        // For example, "msg_cn.js" is read as CJK and "msg_en.js" as English. A file with neither
        // ending is English when its path contains wcm_locales and CJK otherwise.
        if (sFileName.endsWith("cn.js")) {
            return true;
        } else if (sFileName.endsWith("en.js")) {
            return false;
        } else if (sFileName.indexOf("wcm_locales") >= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 将指定的文件转化为map，可识别的格式
     * <br>name : 'value',
     * <br>以+开头的行是上一个值的续行
     * <br>以*或者//开头的行是注释
     */
    private Map toMap(String sFileName, Map mapTmp, boolean blnIsCN) throws CMyException {
        FileReader fileReader = null;
        FileInputStream in = null;
        BufferedReader reader = null;
        String sEncoding = CharsetDetector.detect(sFileName);
        try {
            in = new FileInputStream(sFileName);
            reader = new BufferedReader(new InputStreamReader(in, sEncoding));

            String sLine = null;
            String sKey = "";
            String sValue = "";
            while ((sLine = reader.readLine()) != null) {
                String sRawLine = sLine;
                sLine = sLine.trim();
                // 如果是+开头，同时属性名存在，则将本行所有内容都当作属性值
                if (sLine.startsWith("+") && sKey.length() > 0) {
                    sValue = sValue + "\n" + sRawLine;
                    mapTmp.put(sKey, sValue);
                    continue;
                }
                // 一般情况，遇到第一个:就中断
                int iPos = sLine.indexOf(':');
                if (iPos < 0) {
                    // 跳过这行内容
                    continue;
                }
                // 忽略js中的注释
                if (sLine.startsWith("*") || sLine.startsWith("//")) {
                    continue;
                }
                // 冒号后没有内容的行（如case标签）跳过
                if (sLine.substring(iPos + 1).trim().length() == 0) {
                    continue;
                }
                sKey = sLine.substring(0, iPos).trim();
                // The value's first character is dropped as its opening quote. For "  SAVE :
                // '保存',", the key is "SAVE", and once the closing "'," is cut below, the value is
                // "保存".
                sValue = sLine.substring(iPos + 1).trim().substring(1);
                // 去掉值末尾的引号以及逗号
                try {
                    if (sValue.endsWith("',") || sValue.endsWith("\",")) {
                        sValue = sValue.substring(0, sValue.length() - 2);
                    } else {
                        // Without a trailing comma, one closing character is removed. For "a: 1",
                        // substring(1) leaves "", so substring(0, -1) throws and the file name is
                        // printed before the error is wrapped.
                        sValue = sValue.substring(0, sValue.length() - 1);
                    }
                } catch (Exception ex) {
                    System.out.println("------------" + sFileName);
                    throw new CMyException("读取js文件中的行信息失败", ex);
                }
                // 中文文件以中文为key，label为value
                if (blnIsCN) {
                    // CJK files are stored reversed, text to label, so getLableByCN can look up
                    // the text found in scanned scripts. English files map label to text for
                    // getENByLabel.
                    mapTmp.put(sValue, sKey);
                } else {
                    mapTmp.put(sKey, sValue);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is rethrown with code 55 and a read error with code 53; failures
            // while closing in finally are ignored.
            throw new CMyException(55, "要读取得文件没有找到", e);
        } catch (IOException e) {
            throw new CMyException(53, "读文件时错误", e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }

                if (reader != null) {
                    reader.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return mapTmp;
    }

    public String getLableByCN(String sCN) {
        return (String) m_mapCNLocales.get(sCN);
    }

    /**
     * 用于存放key为wcmlocale值，value为对应的英文
     */
    private Map m_mapENLocales;

    /**
     * 根据label获取对应的英文
     */
    public String getENByLabel(String sLbl) {
        return (String) m_mapENLocales.get(sLbl);
    }
}
