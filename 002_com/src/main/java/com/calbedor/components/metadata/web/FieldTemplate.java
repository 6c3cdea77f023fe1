/*
 * Loads and caches the HTML snippet used to render a metadata field, with subclasses supplying the
 * template directory through getTemplatePath. A static table maps field-type keys to template file
 * base names. makeKey turns a field into such a key, and getTemplateContent resolves that key to a
 * file under the WCM_PATH init property, falling back to the data type's key and then
 * default.html. It reads the file with a detected or configured encoding and caches the text per
 * instance under the same key.
 */
package com.calbedor.components.metadata.web;

import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.MetaDataType;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.web.impl.AddEditFieldTemplate;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;

import java.io.File;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Title: FieldTemplate
 * Description:
 * 字段模板工具类
 */
public abstract class FieldTemplate {
    //日志对象
    private static final Logger logger = Logger.getLogger(FieldTemplate.class);
    //模板类型键值
    public static final int otherTableFieldType = -100;

    //类型键值对应关系
    protected static Map fieldTypeKeys = new HashMap();

    static {
        // Integer keys match what makeKey returns for fields whose type is not 1, plus the -100
        // key it returns for non-main-table fields in AddEditFieldTemplate; the values are file
        // base names without the .html suffix.
        fieldTypeKeys.put(new Integer(otherTableFieldType), "othertable");
        fieldTypeKeys.put(new Integer(-1), "enum");
        fieldTypeKeys.put(new Integer(8), "appendix");
        fieldTypeKeys.put(new Integer(10), "classinfo");
        fieldTypeKeys.put(new Integer(12), "editor");
        fieldTypeKeys.put(new Integer(14), "relateddoc");
        fieldTypeKeys.put(new Integer(15), "inputselect");
        fieldTypeKeys.put(new Integer(16), "simpleeditor");
        fieldTypeKeys.put(new Integer(17), "suggestion");
        fieldTypeKeys.put(new Integer(6), "radio");
        fieldTypeKeys.put(new Integer(7), "select");
        fieldTypeKeys.put(new Integer(9), "checkbox");
        fieldTypeKeys.put(new Integer(3), "normaltext");
        fieldTypeKeys.put(new Integer(2), "password");
        fieldTypeKeys.put(new Integer(4), "multitext");
        fieldTypeKeys.put(new Integer(5), "trueorfalse");
        fieldTypeKeys.put(new Integer(1), "selfdefine");
        fieldTypeKeys.put(new Integer(11), "timestamp");
        fieldTypeKeys.put(new Integer(18), "link");
        fieldTypeKeys.put(new Integer(19), "bigfile");
        fieldTypeKeys.put(new Integer(20), "masvideo"); //拖拽上传视频
        fieldTypeKeys.put(new Integer(21), "maslive"); // 视频直播
        fieldTypeKeys.put(new Integer(22), "googlemap");
        fieldTypeKeys.put(new Integer(24), "baidumap");
        fieldTypeKeys.put(new Integer(23), "channeltree");

        // Type 1 fields are keyed by their JDBC type, so these string keys must keep the exact
        // form makeKey builds: a type-1 field with Types.VARCHAR (12) gives "1_12", which maps to
        // normaltext.
        fieldTypeKeys.put("1_" + Types.INTEGER + "", "integer");
        fieldTypeKeys.put("1_" + Types.FLOAT + "", "float");
        fieldTypeKeys.put("1_" + Types.DOUBLE + "", "double");
        fieldTypeKeys.put("1_" + Types.VARCHAR + "", "normaltext");
        fieldTypeKeys.put("1_" + Types.TIMESTAMP + "", "timestamp");
        fieldTypeKeys.put("1_" + Types.CLOB + "", "editor");
    }

    //缓存
    private Map fieldTypeContents = new HashMap();

    /**
     * 取指定字段类型的模板
     *
     * @param oViewField 字段对象
     * @return 字段模板
     * @throws WCMException
     */
    public String getTemplateContent(MetaViewField oViewField) throws WCMException {
        Object oFieldType = makeKey(oViewField);
        // The cache uses the same key object as the static table, so Integer and String keys never
        // collide; a stored null does not count as a hit, so a failed read is attempted again on
        // the next call.
        String sContent = (String) this.fieldTypeContents.get(oFieldType);
        if (sContent != null)
            return sContent;

        String sWcmPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        sWcmPath = CMyString.setStrEndWith(sWcmPath, File.separatorChar);

        String sPath = this.getTemplatePath();
        sPath = CMyString.setStrEndWith(sPath, File.separatorChar);

        // For a key absent from the table sFileName is null, and concatenation then yields a file
        // named null.html, which sends the lookup into the fallback below unless a file of that
        // name exists.
        String sFileName = (String) fieldTypeKeys.get(oFieldType);
        String sFullFileName = sWcmPath + sPath + sFileName + ".html";

        if (logger.isDebugEnabled()) {
            logger.debug("sFullFileName1:" + sFullFileName);
        }
        try {
            // Fallback order: the mapped name, then the key of the field's data type looked up by
            // its type id, then default.html in the same directory, whose existence is not
            // checked.
            if (!new FileService(sFullFileName).exists()) {
                MetaDataType dataType = MetaDataConstants.DATA_TYPES.getDataTypeById(oViewField.getType());
                sFileName = dataType.getKey();
                sFullFileName = sWcmPath + sPath + sFileName + ".html";
                if (logger.isDebugEnabled()) {
                    logger.debug("sFullFileName2:" + sFullFileName);
                }
                if (!new FileService(sFullFileName).exists()) {
                    sFullFileName = sWcmPath + sPath + "default.html";
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("sFullFileName3:" + sFullFileName);
                }
            }

            String sFileEncoding = CharsetDetector.detect(sFullFileName);
            // A METADATA_TEMPLATE_ENCODING system setting, when present, overrides the detected
            // charset for every template.
            Config config = ConfigServer.getServer().getSysConfig("METADATA_TEMPLATE_ENCODING");
            if (config != null) {
                sFileEncoding = config.getValue();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("sFullFileName:" + sFullFileName + ";sFileEncoding:" + sFileEncoding);
            }
            sContent = CMyFile.readFile(sFullFileName, sFileEncoding);
        } catch (CMyException e) {
            e.printStackTrace();
        }

        this.fieldTypeContents.put(oFieldType, sContent);

        return sContent;
    }

    /**
     * 将字段对象转换为键值对象
     *
     * @param oViewField 字段
     * @return 字段键值
     */
    protected Object makeKey(MetaViewField oViewField) {
        // Fields from other tables share the othertable template only when rendering through
        // AddEditFieldTemplate; other subclasses key them by type like any field.
        if (this instanceof AddEditFieldTemplate && !oViewField.isFromMainTable()) {
            return new Integer(otherTableFieldType);
        }
        int nFieldType = oViewField.getType();
        // Example: a field of type 7 gives Integer 7, which maps to select, while type 1 gives a
        // string such as "1_" followed by its DB type.
        if (nFieldType != 1)
            return new Integer(nFieldType);
        return nFieldType + "_" + oViewField.getDBType();
    }

    /**
     * 取模板路径
     *
     * @return 模板路径
     */
    protected abstract String getTemplatePath();

}
