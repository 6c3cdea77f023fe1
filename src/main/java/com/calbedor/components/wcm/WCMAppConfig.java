/*
 * Holds application settings, and each setter other than the one for the name also writes the
 * matching static field on Document, so a setting takes effect for all Document code at once.
 */
package com.calbedor.components.wcm;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.config.persistent.IConfigElement;
import com.calbedor.infra.util.CMyString;

import java.util.HashSet;
import java.util.Set;

public class WCMAppConfig implements IConfigElement {
	String m_sName;
	boolean m_bDocumentSynChnlDoc;
	boolean m_bDocumentsGetOptimize;
	String m_sDocumentSynChnlDocFields;
	
	@Override
	public void setName(String name) {
		m_sName = name;
	}

	@Override
	public String getName() {
		return m_sName;
	}

	public boolean isDocumentsGetOptimize() {
		return m_bDocumentsGetOptimize;
	}

	public void setDocumentsGetOptimize(boolean documentsGetOptimize) {
		m_bDocumentsGetOptimize = documentsGetOptimize;
		
		Document.DOCUMENTS_GET_OPTIMIZE = documentsGetOptimize;
	}

	public boolean isDocumentSynChnlDoc() {
		return m_bDocumentSynChnlDoc;
	}

	public void setDocumentSynChnlDoc(boolean documentSynChnlDoc) {
		m_bDocumentSynChnlDoc = documentSynChnlDoc;

		Document.SYNCHRONIZE_PROPERTIES_TO_CHNLDOC = documentSynChnlDoc;
	}

	public String getDocumentSynChnlDocFields() {
		return m_sDocumentSynChnlDocFields;
	}

	public void setDocumentSynChnlDocFields(String fields) {
		if (CMyString.isEmpty(fields)) {
			Document.SYNCHRONIZED_FIELDS = new String[0];
			m_sDocumentSynChnlDocFields = "";
		}
		else {
			// Fields are upper-cased, trimmed, stripped of empty entries and deduplicated, so "
			// title, Body,TITLE ,," is stored as TITLE,BODY.
			String[] sa = CMyString.split(fields.toUpperCase(), ",");
			
			Set<String> es = new HashSet<String>();
			StringBuffer normalized = new StringBuffer(128);
			
			for(String item : sa) {
				item = item.trim();
				
				if (item.length() > 0 && !es.contains(item)) {
					es.add(item);
					normalized.append(',').append(item);
				}
			}
			
			// The array takes HashSet order, which need not match the order in the stored text.
			Document.SYNCHRONIZED_FIELDS = new String[es.size()];
			es.toArray(Document.SYNCHRONIZED_FIELDS);
			
			// Drops the leading comma that is added before every item; if every entry was empty,
			// the text becomes empty.
			m_sDocumentSynChnlDocFields = normalized.length() > 0 ? normalized.substring(1) : "";
		}
	}

}
