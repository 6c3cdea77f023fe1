/*
 * Returns one shared FieldTemplate per template type name, creating it on first request and
 * keeping it in a static map.
 */
package com.calbedor.components.metadata.web.impl;

import com.calbedor.components.metadata.web.FieldTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Title: FieldTemplateFactory
 * Description: 字段模版工厂类
 */
public class FieldTemplateFactory {
    //添加/编辑模版
    public static final int TEMPLATE_TYPE_ADDEDIT = -1148080597;
    //查看模版
    public static final int TEMPLATE_TYPE_VIEW = 3619493;
    //列表模板
    public static final int TEMPLATE_TYPE_LSIT = 3322014;
    //字段模板对象
    private static Map fieldTemplates = new HashMap();


    /**
     * 取字段模板对象
     *
     * @param sTemplateType 模板类型
     * @return 字段模板对象
     */
    public static FieldTemplate getFieldTemplate(String sTemplateType) {
        // Lowercasing makes the name case-insensitive for both the cache key and the hash compared
        // below.
        sTemplateType = sTemplateType.toLowerCase();
        FieldTemplate fieldTemplate = (FieldTemplate) fieldTemplates.get(sTemplateType);
        if (fieldTemplate != null) {
            return fieldTemplate;
        }

        // The lowercased name is matched by its String.hashCode against the three constants; a
        // name whose hash matches none leaves fieldTemplate null, and that null is stored and
        // returned.
        switch (sTemplateType.hashCode()) {
            case TEMPLATE_TYPE_ADDEDIT: {
                fieldTemplate = new AddEditFieldTemplate();
                break;
            }
            case TEMPLATE_TYPE_VIEW: {
                fieldTemplate = new ViewFieldTemplate();
                break;
            }
            case TEMPLATE_TYPE_LSIT: {
                fieldTemplate = new ListFieldTemplate();
                break;
            }

        }

        fieldTemplates.put(sTemplateType, fieldTemplate);

        return fieldTemplate;
    }
}
