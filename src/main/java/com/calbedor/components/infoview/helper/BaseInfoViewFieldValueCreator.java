/*
 * Base for plug-ins that edit the form data held in a Document's content before the document is
 * saved. The methods depend on a fixed order. First setDocument, then createInfoviewXMLDataUpdator
 * to parse the content into an InfoviewXMLDataUpdator. Then setInfoViewFieldValueBeforeSaveDoc,
 * the subclass hook for adding or changing values. Last, updateDocument writes the updator's
 * result back as the content. registerRelateInfoViews supplies the form ids under which
 * InfoViewFieldValueCreatorFactory files an instance.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.components.infoview.db.InfoviewXMLDataUpdator;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;
import java.util.List;

public abstract class BaseInfoViewFieldValueCreator {
    /**
     * Document whose content is parsed and later overwritten; it is set by setDocument and read by
     * both createInfoviewXMLDataUpdator and updateDocument.
     */
    private Document m_oDocument;
    /**
     * Holds the parsed form data between createInfoviewXMLDataUpdator and updateDocument. Each
     * field accessor delegates to it, and it is null until the create call, so calling an accessor
     * earlier throws NullPointerException.
     */
    private InfoviewXMLDataUpdator m_oUpdator;

    /**
     * 设置关联的Document对象
     * 
     * @param document
     *                Document对象
     */
    public void setDocument(Document document) {
        this.m_oDocument = document;
    }

    /**
     * 获取关联的Document对象
     * 
     * @return Document对象
     */
    public Document getDocument() {
        return this.m_oDocument;
    }

    /**
     * 获取Creator名称
     * 
     * @return Creator名称
     */
    protected abstract String getCreatorName();

    /**
     * 创建表单XML数据的更新器
     */
    public void createInfoviewXMLDataUpdator() throws WCMException {
        //获取Document对象内容
        String sDocumentContent = this.m_oDocument.getContent();
        //创建更新器
        this.m_oUpdator = new InfoviewXMLDataUpdator(sDocumentContent);
    }

    /**
     * 设置表单字段值
     * 
     * @param sFieldName
     *                表单字段名称
     * @param sValue
     *                更改为的新值
     */
    public void setInfoViewFieldValue(String sFieldName, String sValue)
            throws WCMException {
        this.m_oUpdator.setProperty(sFieldName, sValue);
    }

    /**
     * 获取表单字段值
     * 
     * @param sFieldName
     *                表单字段名称
     * @return 表单字段的值列表
     */
    public List getInfoViewFieldValue(String sFieldName) throws WCMException {
        // Returns the updator's list for the field; getRepeatFieldIndex reads its entries in order
        // as the rows of a repeating field.
        return this.m_oUpdator.getFieldValue(sFieldName);
    }

    /**
     * 设置重复字段的某一行的某个字段的值
     * 
     * @param sFieldName
     *                字段名称
     * @param sValue
     *                字段值
     * @param iRepeatId
     *                重复字段的ID
     */
    public void setInfoViewRepeatFieldValue(String sFieldName, String sValue,
            int iRepeatId) throws WCMException {
        // getRepeatFieldIndex returns a RepeatId counted from 1, with 0 meaning not found, so
        // check its result for 0 before passing it here.
        this.m_oUpdator.setRepeatField(sFieldName, sValue, iRepeatId);
    }

    /**
     * 增加一行重复字段数据
     * 
     * @param sGroupName
     *                重复组名称
     * @param data
     *                一行数据
     */
    public void addInfoViewRepeatData(String sGroupName, HashMap data) {
        // The field name is the second "_"-separated part of the group name, e.g. "group_phone"
        // gives "phone" and "a_b_c" gives "b". A name with no "_" throws
        // ArrayIndexOutOfBoundsException.
        String fieldName = sGroupName.split("_")[1];// 取出重复组对应的字段名称
        int count = this.m_oUpdator.getRepeatFieldSize(fieldName);

        // A positive row count means the group already exists, so only a row is appended; with
        // zero rows the whole group is created from the full group name, holding this row.
        if (count > 0) {// 如果已经存在重复字段，则在已有的数据中追加一行数据
            this.m_oUpdator.addRepeatFieldLine(fieldName, data);
        } else {// 如果这个字段为表单的第一个重复字段，则要添加重复字段
            this.m_oUpdator.addRepeatFieldGroup(sGroupName, data);
        }
    }

    /**
     * 添加字段值
     * 
     * @param sFieldName
     *                字段名称
     * @param sFieldValue
     *                字段值
     */
    public void addInfoViewField(String sFieldName, String sFieldValue) {
        this.m_oUpdator.addInfoViewField(sFieldName, sFieldValue);
    }

    /**
     * 重写此方法来设置所需添加/更改的字段值
     */
    public abstract void setInfoViewFieldValueBeforeSaveDoc()
            throws WCMException;

    /**
     * 将更新后的值重写回Document对象的内容中
     */
    public void updateDocument() throws WCMException {
        //将更新后的结果重写回Document对象的内容中
        this.m_oDocument.setContent(this.m_oUpdator.update(null));
    }

    /**
     * 重写此方法来注册当前Creator所需侦听的表单列表
     * 
     * @return 当前Creator需要侦听的表单ID列表
     */
    public abstract int[] registerRelateInfoViews();

    /**
     * 根据重复字段的名称和字段值来获得对应的RepeatId(line num)
     * 
     * @param sRepeatFieldName
     *                重复字段名称
     * @param sValue
     *                重复字段值
     * @return RepeatId，未找到时为0
     */
    public int getRepeatFieldIndex(String sRepeatFieldName, String sValue)
            throws WCMException {
        // Looks the value up by position. For values ["a","b","c"] and sValue "b", the loop
        // matches at i = 1 and returns 2.
        List sFieldValues = this.getInfoViewFieldValue(sRepeatFieldName);
        // A missing list counts as not found and gives the same 0 as an unmatched value.
        if (sFieldValues == null)
            return 0;
        for (int i = 0; i < sFieldValues.size(); i++) {
            // The first match wins, so a value stored in several rows resolves to the earliest of
            // them.
            if (sFieldValues.get(i).equals(sValue))
                return i + 1;
        }
        return 0;
    }

}
