package com.calbedor.components.common.publish.domain.tagparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aton.container.IClearable;

/**
 * 置标文档：一个模板解析后的结果，是按顺序排列的文本（String）和置标（TagItem）。
 * 由{@link TagDocumentReader#read(String)}生成。
 */
public class TagDocument implements IClearable {

	private List m_lItems = new ArrayList();
	private String m_sSource;

	/**
	 * Package-private, so only TagDocumentReader builds documents.
	 */
	TagDocument(String _sSource) {
		m_sSource = _sSource;
	}

	void addItem(Object _oItem) {
		m_lItems.add(_oItem);
	}

	/**
	 * 顶层的项（String或TagItem）
	 */
	public List getItems() {
		// Returns the live list, not a copy, so changes alter the document.
		return m_lItems;
	}

	public int getItemCount() {
		return m_lItems.size();
	}

	public Object getItemAt(int _nIndex) {
		return m_lItems.get(_nIndex);
	}

	/**
	 * 按深度优先的顺序查找文档中指定名称（不区分大小写，null为全部）的置标
	 */
	public Iterator findItems(String _sName) {
		List lResult = new ArrayList();
		TagItem.collectItems(m_lItems, _sName, lResult);
		return lResult.iterator();
	}

	public synchronized void clear() {
		for (int i = 0; i < m_lItems.size(); i++) {
			Object oItem = m_lItems.get(i);
			if (oItem instanceof TagItem) {
				((TagItem) oItem).clear();
			}
		}
		// m_sSource is kept, so toString still returns the template text after clear.
		m_lItems.clear();
	}

	/**
	 * 模板原文
	 */
	public String toString() {
		return m_sSource;
	}
}
