/*
 * Decides whether a word is a database keyword by checking it against the keys of a properties
 * file read from disk. The table sits in a static field: it is filled on the first check and
 * replaced on every reload. Lookups trim the word and upper-case it, so keys in the file have to
 * be upper-case to match. A file that is missing or cannot be read raises WCMException.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 类作用描述 数据库关键字
 * 
 */
public class CDBKeyWords {
    
    /**
     * Turned into a full path by CMyFile.mapResouceFullPath before it is opened.
     */
    public static final String DB_KEYWORDS_RESOURCE = "WCMDBKeyWords.properties";

    /**
     * Shared by all callers. It stays null until the first check or reload fills it.
     */
    private static Properties m_oProperties; //数据库关键字

    /** 
     * 重新加载关键字属性文件
     */
    public static final void reloadProperties() throws WCMException {
        loadProperties();
    }
    
    /** 
     * 检查该字符串是否数据库关键字
     */
    public static final boolean isDBKeyWords(String strToBeChecked) throws WCMException {
        // The file loads lazily on the first check, even when the argument is null.
        if (m_oProperties == null) {
            loadProperties();
        }
        if (strToBeChecked != null) {
            strToBeChecked = strToBeChecked.trim();
            if (strToBeChecked.length() != 0) {
                // For example, " select " becomes "SELECT". Only keys are compared, and values in
                // the file are ignored.
                return (m_oProperties.containsKey(strToBeChecked.toUpperCase()));
            }
        }
        // null, empty and all-blank input give false.
        return (false);
    }

    /** 
     * 导入属性文件
     */
    private static final void loadProperties() throws WCMException {
        InputStream oInputStream = null;
        try {
            oInputStream = new FileInputStream(CMyFile.mapResouceFullPath(DB_KEYWORDS_RESOURCE));
            if (oInputStream == null) {
                throw new WCMException(55,
                        I18NMessage.get(CDBKeyWords.class, "CDBKeyWords.label1", "数据库关键字配置文件[") + DB_KEYWORDS_RESOURCE + I18NMessage.get(CDBKeyWords.class, "CDBKeyWords.label2", "]没有找到！"));
            }
        }
        catch (FileNotFoundException fnfe) {
            throw new WCMException(55,
                    I18NMessage.get(CDBKeyWords.class, "CDBKeyWords.label1", "数据库关键字配置文件[") + DB_KEYWORDS_RESOURCE + I18NMessage.get(CDBKeyWords.class, "CDBKeyWords.label2", "]没有找到！"), fnfe);            
        }

        try {
            // The field is replaced before load runs. After an IOException it still holds the new
            // table with whatever had been read, and later checks do not reload it because it is
            // no longer null.
            m_oProperties = new Properties();
            m_oProperties.load(oInputStream);
        }
        catch (IOException ioExp) {
            throw new WCMException(55,
                    I18NMessage.get(CDBKeyWords.class, "CDBKeyWords.label1", "数据库关键字配置文件[") + DB_KEYWORDS_RESOURCE + I18NMessage.get(CDBKeyWords.class, "CDBKeyWords.label2", "]没有找到！"), ioExp);            
        }
        finally {
            // Close failures are ignored because by this point the data is loaded or an exception
            // is already on its way.
            try {
                if (oInputStream != null) {
                    oInputStream.close();
                }
            }
            catch (Exception exp2) {
            }
        }
    }

}
