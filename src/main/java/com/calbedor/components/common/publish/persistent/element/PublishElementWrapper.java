/*
 * Holds an IPublishElement and forwards interface calls to it, so behaviour can be layered on an
 * element while its identity is kept. The delegate can be changed through setElement, and each
 * call goes to whichever element is current at that moment.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;

public class PublishElementWrapper implements IPublishElement {
	protected IPublishElement m_oElement = null;
	public PublishElementWrapper(IPublishElement element) {
		// The constructor refuses null, so forwarded calls have a target from the start.
		if(element == null) throw new IllegalArgumentException("Element cannot be null");
		m_oElement = element;
	}
	public IPublishElement getElement() {
		return m_oElement;
	}
	public void setElement(IPublishElement element) {
		m_oElement = element;
	}
	public boolean canDoPreview() {
		return m_oElement.canDoPreview();
	}
	public boolean equals(Object obj) {
		// Delegates to the wrapped element's equals, so wrapper.equals(x) gives the same answer as
		// element.equals(x).
		return m_oElement.equals(obj);
	}
	public String getEncoding() throws WCMException {
		return m_oElement.getEncoding();
	}
	public IPublishFolder getFolder() {
		return m_oElement.getFolder();
	}
	public int getId() {
		return m_oElement.getId();
	}
	public String getInfo() {
		return m_oElement.getInfo();
	}
	public String getLinkUrl() {
		return m_oElement.getLinkUrl();
	}
	public CMSObj getSubstance() {
		return m_oElement.getSubstance();
	}
	public HashMap getTemplateArguments() throws WCMException {
		return m_oElement.getTemplateArguments();
	}
	public int getType() {
		return m_oElement.getType();
	}
	public boolean isFolder() {
		return m_oElement.isFolder();
	}
	public boolean isLink() {
		return m_oElement.isLink();
	}
	public boolean isValidElement() {
		return m_oElement.isValidElement();
	}
	public boolean loadById(int id) throws WCMException {
		return m_oElement.loadById(id);
	}
	public void makeFrom(CMSObj obj) throws WCMException {
		m_oElement.makeFrom(obj);
	}
	public void setSubstance(CMSObj obj) {
		m_oElement.setSubstance(obj);
	}
	public void validateCanDoPreview() throws WCMException {
		m_oElement.validateCanDoPreview();
	}
	public boolean validateCanDoPub() throws WCMException {
		return m_oElement.validateCanDoPub();
	}
	/**
	 * Answers false for every user without consulting the wrapped element.
	 */
	public boolean isCanDoSave(User user) throws WCMException {
		//XXX temp solution!!!!!
		return false;
	}
}
