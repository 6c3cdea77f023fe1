/*
 * Loads the HTML template used to render a metadata field, choosing it by the field's type. The
 * static fieldTypeKeys table maps a key to a template name. The key is the Integer field type, or
 * the string "1_<db type>" for type 1, or -100 for add/edit fields taken from another table.
 * makeKey builds that key from the field. getTemplateContent turns the name into a file under
 * WCM_PATH plus the subclass's getTemplatePath. Content that loads is kept in fieldTypeContents,
 * so each key is read from disk once.
 */
package com.calbedor.components.metadata.web;

import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.web.impl.AddEditFieldTemplate;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class FieldTemplate {
  /**
   * Key that makeKey returns for fields outside the main table when used by the add/edit template.
   */
  public final static int otherTableFieldType = -100;
  protected static Map fieldTypeKeys = new HashMap();
  /**
   * Per-instance cache using the same keys as fieldTypeKeys, so each instance, with its own
   * getTemplatePath, keeps its own content.
   */
  private Map fieldTypeContents = new HashMap();

  static {
    fieldTypeKeys.put(new Integer(otherTableFieldType), "othertable");
    fieldTypeKeys.put(new Integer(-1), "enum");

    fieldTypeKeys.put(new Integer(8), "appendix");
    fieldTypeKeys.put(new Integer(10),
    		"classinfo");
    fieldTypeKeys.put(new Integer(12), "editor");
    fieldTypeKeys.put(new Integer(14), "relateddoc");
    fieldTypeKeys
		.put(new Integer(15), "inputselect");
    fieldTypeKeys.put(new Integer(16),
    		"simpleeditor");
    fieldTypeKeys.put(new Integer(17), "suggestion");
    fieldTypeKeys.put(new Integer(6), "radio");
    fieldTypeKeys.put(new Integer(7), "select");
    fieldTypeKeys.put(new Integer(9), "checkbox");
    fieldTypeKeys.put(new Integer(3),
    		"normaltext");
    fieldTypeKeys.put(new Integer(2), "password");
    fieldTypeKeys.put(new Integer(4), "multitext");
    fieldTypeKeys.put(new Integer(5),
    		"trueorfalse");
    fieldTypeKeys.put(new Integer(1),
    		"selfdefine");
    fieldTypeKeys.put(new Integer(11), "timestamp");
    fieldTypeKeys.put(new Integer(18), "link");
    fieldTypeKeys.put(new Integer(19), "bigfile");
    fieldTypeKeys.put(new Integer(20), "masvideo");
    fieldTypeKeys.put(new Integer(21), "maslive");
    fieldTypeKeys.put(new Integer(22),
    		"googlemap");
    fieldTypeKeys
			.put(new Integer(24), "baidumap");
	fieldTypeKeys.put(new Integer(23),
			"channeltree");

    // 自定义字段按 "字段类型_数据库类型" 区分模板
    fieldTypeKeys.put("1_4", "integer");
    // makeKey gives these String keys for type 1 fields; e.g. type 1 with database type 6 gives
    // "1_6" and the template float.html.
    fieldTypeKeys.put("1_6", "float");
    fieldTypeKeys.put("1_8", "double");
    fieldTypeKeys.put("1_12", "normaltext");
    fieldTypeKeys.put("1_93", "timestamp");
    
    fieldTypeKeys.put("1_2005", "editor");
  }

  public String getTemplateContent(MetaViewField field) throws WCMException {
    Object key = makeKey(field);
    String sContent = (String) this.fieldTypeContents.get(key);
    // A stored null is treated as a miss, so after a failed read the file is read again on the
    // next call.
    if (sContent != null) return sContent;

    String filesRoot = ConfigServer.getServer().getInitProperty("WCM_PATH");
    filesRoot = CMyString.setStrEndWith(filesRoot, File.separatorChar);

    String sTemplatePath = getTemplatePath();
    sTemplatePath = CMyString.setStrEndWith(sTemplatePath, File.separatorChar);

    // A key with no entry gives null, so the file name becomes "null.html"; when that file is
    // missing, default.html is used.
    String sFieldTemplate = (String) fieldTypeKeys.get(key);
    String sTemplateFile = filesRoot + sTemplatePath + sFieldTemplate + ".html";
    try {
      File usefulFile = new File(sTemplateFile);
      // If the type's own file is missing, default.html in the same folder is used; that file is
      // not checked before reading.
      if (!usefulFile.exists()) {
        sTemplateFile = filesRoot + sTemplatePath + "default" + ".html";
      }
      String sCharset = CharsetDetector.detect(sTemplateFile);
      sContent = CMyFile.readFile(sTemplateFile, sCharset);
    } catch (CMyException e) {
      // On a read failure the error is printed and null is stored and returned.
      e.printStackTrace();
    }
    this.fieldTypeContents.put(key, sContent);
    return sContent;
  }

  protected Object makeKey(MetaViewField field) {
    // In the add/edit template every field outside the main table shares the othertable template,
    // whatever its type.
    if (this instanceof AddEditFieldTemplate
		&& !field.isFromMainTable()) {
      return new Integer(otherTableFieldType);
    }
    int iFieldType = field.getType();
    // 非自定义字段只按字段类型区分
    if (iFieldType != 1)
      return new Integer(iFieldType);
    else {
      // Type 1 fields are told apart by database type, e.g. type 1 with database type 93 gives
      // "1_93" and the template timestamp.html.
      return iFieldType + "_" + field.getDBType();
    }

  }

  protected abstract String getTemplatePath();
}
