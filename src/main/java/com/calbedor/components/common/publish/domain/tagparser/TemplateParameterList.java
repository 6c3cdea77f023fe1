/*
 * Collects template parameters in one of two modes, fixed by the constructor. In single mode, a
 * name map gives lookup by name and a list keeps insertion order. In batch mode, it holds other
 * parameter lists. addParameter only works in single mode and addParameterList only in batch mode;
 * each throws IllegalStateException in the wrong mode. parameters() and size() flatten the nested
 * lists of a batch, recursing into any nested batches.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TemplateParameterList {
	/**
	 * Non-null only in single mode; together with m_oParaList, it holds one entry per distinct
	 * parameter name.
	 */
	private HashMap m_oNameMaps;
	private ArrayList m_oParaList;

	/**
	 * Non-null only in batch mode. It may hold nested batch lists.
	 */
	private ArrayList m_oBatchList;

	/**
	 * Stored for callers; nothing in this class reads it.
	 */
	private boolean m_zNestParsed;

	public TemplateParameterList() {
		this(false);
	}

	public TemplateParameterList(boolean zBatchMode) {
		if (zBatchMode) {
			m_oNameMaps = null;
			m_oParaList = null;
			m_oBatchList = new ArrayList();
		} else {
			m_oNameMaps = new HashMap();
			m_oParaList = new ArrayList();
			m_oBatchList = null;
		}
	}

	public HashMap getNameMaps() {
		return m_oNameMaps;
	}

	public TemplateParameter getParameter(String szAttributeName) {
		// Batch mode always returns null; nested lists are not searched.
		if (m_oNameMaps == null || szAttributeName == null) {
			return null;
		}
		return (TemplateParameter) m_oNameMaps.get(szAttributeName);
	}

	public synchronized void addParameter(TemplateParameter para) {
		if (m_oNameMaps == null) {
			throw new IllegalStateException("In batch mode.");
		}
		TemplateParameter oOldP = (TemplateParameter) m_oNameMaps.get(para.getParameterName());
		// On a duplicate name, the first declaration stays stored and the new one is only linked
		// to it. Adding "title" twice leaves size() at 1.
		if (oOldP != null) {
			para.setPreDeclared(oOldP);
		} else {
			m_oNameMaps.put(para.getParameterName(), para);
			m_oParaList.add(para);
		}
	}

	public synchronized void addParameterList(TemplateParameterList pl) {
		if (m_oBatchList == null) {
			throw new IllegalStateException("Not in batch mode.");
		}
		// A null list is skipped silently.
		if (pl != null) {
			m_oBatchList.add(pl);
		}
	}

	public boolean getNestParsed() {
		return m_zNestParsed;
	}

	public void setNestParsed(boolean zNestParsed) {
		this.m_zNestParsed = zNestParsed;
	}

	public Iterator parameters() {
		if (m_oParaList != null) {
			return m_oParaList.iterator();
		}
		// In batch mode, walk the parameters of every nested list in turn
		return new Iterator() {
			Iterator m_oCurrList = null;
			int m_iCurrIndex = 0;
			Object m_oCurrObject = null;

			public boolean hasNext() {
				if (m_oCurrObject != null) {
					return true;
				}
				return findNext();
			}

			public Object next() {
				// When exhausted, returns null rather than throwing NoSuchElementException.
				if (m_oCurrObject == null && (!findNext())) {
					return null;
				}
				Object oTemp = m_oCurrObject;
				m_oCurrObject = null;
				return oTemp;
			}

			// Removal is ignored in batch mode.
			public void remove() {
			}

			// An index of -1 marks the end of iteration. Otherwise the current nested iterator is
			// drained first, then the loop moves to the next non-null list and recurses, which
			// passes over empty lists. Batch [A(2), null, B(0), C(1)] yields A's two parameters,
			// then C's one. The size of m_oBatchList is read on each call, so lists added during
			// iteration are still reached.
			private boolean findNext() {
				if (m_iCurrIndex == -1) {
					return false;
				}
				if (m_oCurrList != null && m_oCurrList.hasNext()) {
					m_oCurrObject = m_oCurrList.next();
					return true;
				}

				TemplateParameterList pl = null;
				while (m_iCurrIndex < m_oBatchList.size()) {
					pl = (TemplateParameterList) m_oBatchList.get(m_iCurrIndex++);
					if (pl != null) {
						m_oCurrList = pl.parameters();
						return findNext();
					}
				}

				m_iCurrIndex = -1;
				return false;
			}
		};
	}

	public int size() {
		if (m_oParaList != null) {
			return m_oParaList.size();
		}
		int iRet = 0;
		// Sums recursively while skipping nulls. For nested lists of sizes 2, 0 and 1, the result
		// is 3.
		for (int i = 0; i < m_oBatchList.size(); i++) {
			TemplateParameterList pl = (TemplateParameterList) m_oBatchList.get(i);
			if (pl != null) {
				iRet += pl.size();
			}
		}
		return iRet;
	}
}
