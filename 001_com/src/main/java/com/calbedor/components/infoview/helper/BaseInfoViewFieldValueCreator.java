/*
 * Base for per-view converters that rewrite the XML stored as a document's content. A caller sets
 * the document and calls createInfoviewXMLDataUpdator to parse that content into an
 * InfoviewXMLDataUpdator. It then applies field and repeat-group changes through the wrapper
 * methods and finishes with updateDocument, which writes the regenerated XML back. Subclasses name
 * the view ids they serve, which InfoViewFieldValueCreatorFactory uses to register them, and fill
 * in values before a document is saved.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.components.infoview.db.InfoviewXMLDataUpdator;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;
import java.util.List;

public abstract class BaseInfoViewFieldValueCreator{
	private Document m_oDocument;
	/**
	 * Assigned only by createInfoviewXMLDataUpdator; every field method below dereferences it, so
	 * calling one of them first throws NullPointerException.
	 */
	private InfoviewXMLDataUpdator m_oUpdator;
	public void setDocument(Document _document)
	{
		this.m_oDocument = _document;
	}	
	public Document getDocument()
	{
		return this.m_oDocument;
	}
	
	public void createInfoviewXMLDataUpdator()throws WCMException
	{
		// Requires setDocument to have been called first; edits made through the updator reach the
		// document only when updateDocument runs.
		String sDocContent = this.m_oDocument.getContent();
		m_oUpdator = new InfoviewXMLDataUpdator(sDocContent);
	}
    /**
     * <p>Title: </p>
     * <p>Description: 设置频道视图中指定字段的值</p>
     * @param _sFieldName
     * @param _sValue
     * @throws WCMException 
     */
    public void setInfoViewFieldValue(String _sFieldName,String _sValue) throws WCMException{
    	m_oUpdator.setProperty(_sFieldName, _sValue);
    }
    
    public List getInfoViewFieldValue(String sFieldName)throws WCMException {
    	return m_oUpdator.getFieldValue(sFieldName);
    }

	// _sFieldName:"testvideofile_testqiyi"
    public void setInfoViewRepeatFieldValue(String _sFieldName, String _sValue,int index) throws WCMException{
    	m_oUpdator.setRepeatField(_sFieldName, _sValue, index);
    }
	// _sFieldName:"testvideofile_testqiyi"
    public void addInfoViewRepeatData(String _sFieldName,HashMap _hValue){
    	// The part after the first underscore is the field's own name, so "testvideofile_testqiyi"
    	// yields "testqiyi"; a name with no underscore throws ArrayIndexOutOfBoundsException.
    	String sSelfFieldName = _sFieldName.split("_")[1];
    	//判断是否能获取到RepeatFieldSize
    	int nSize = m_oUpdator.getRepeatFieldSize(sSelfFieldName);
    	// An existing repeat group (size above zero) gets a new line keyed by the short name;
    	// otherwise a new group is created under the full name.
    	if(nSize > 0){
    		m_oUpdator.addRepeatFieldLine(sSelfFieldName, _hValue);
    	}else{
    		m_oUpdator.addRepeatFieldGroup(_sFieldName, _hValue);
    	}
    }
    /**
     * <p>Title: </p>
     * <p>Description: 将XML中对应字段更换为数据表结构对应的字段值</p>
     * @param _sFieldName XML中字段名称
     * @param _sValue	数据表中对应字段值
     */
    public void addInfoViewField(String _sFieldName,String _sValue) {
		m_oUpdator.addInfoViewField(_sFieldName, _sValue);
    }
    
    /**
     * 保存生成XML串到Document
     * @throws WCMException
     */
    public void updateDocument() throws WCMException {
    	// Passes null to update and stores the returned XML as the document content; the document
    	// itself is not persisted by this method.
    	this.m_oDocument.setContent(m_oUpdator.update(null));
    }
    
    /**
     * <p>Title: getRepeatFieldIndex</p>
     * <p>Description:得到 重复组字段的位置索引</p>
     * @param _sFieldName
     * @param _sFieldValue
     * @return
     * @throws WCMException 
     */
    public int getRepeatFieldIndex(String _sFieldName,String _sFieldValue) throws WCMException{
        // Returns a 1-based position: if the field's values are [a, b] and _sFieldValue is b, the
        // result is 2. A result of 0 means there are no values or no match, and equals is called
        // on each element, so a null element throws.
        List valueList = this.getInfoViewFieldValue(_sFieldName);
        if(valueList == null)
            return 0;
        for(int i = 0; i < valueList.size();++i){
            if(valueList.get(i).equals(_sFieldValue))
                    return i + 1;
        }
        return 0;
    }
    
    /**
     * getCreatorName
     * @return
     */
    protected abstract String getCreatorName();
    /**
     * <p>Title: </p>
     * <p>Description: 获取与本Convertor相关联的频道视图ID</p>
     * @return
     */
    public abstract int[] registerRelateInfoViews();

    /**
     * <p>Title: </p>
     * <p>Description: 生成新增稿件时的FieldValue信息</p>
     * @throws WCMException
     */
    public abstract void setInfoViewFieldValueBeforeSaveDoc() throws WCMException;

}
