/*
 * Decorator base that holds one IPublishElement and forwards the element calls to it, except
 * isCanDoSave, so subclasses can override selected methods and keep plain delegation for the rest.
 * The delegate is set at construction, where null is rejected, and can be swapped later through
 * setElement. Each forwarding method reads m_oElement at call time, so a swap takes effect at
 * once.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;

/**
 * 标题: PublishElementWrapper 描述: 提供对IPublishElement对象的带修饰的简单实现。
 */

public class PublishElementWrapper implements IPublishElement
{

	/**
	 * Protected so subclasses such as PublishFolderWrapper can read and cast it directly.
	 */
	protected IPublishElement m_oElement = null;

	public PublishElementWrapper(IPublishElement _oElement)
	{
		if (_oElement == null)
			throw new IllegalArgumentException("Element cannot be null");
		m_oElement = _oElement;
	}

	public IPublishElement getElement()
	{
		return m_oElement;
	}

	public void setElement(IPublishElement _oElement)
	{
		m_oElement = _oElement;
	}

	public boolean canDoPreview()
	{
		return m_oElement.canDoPreview();
	}

	public boolean equals(Object object)
	{
		// Equality is decided entirely by the wrapped element, so the wrapper compares as that
		// element would against the given object.
		return m_oElement.equals(object);
	}

	public String getEncoding() throws WCMException
	{
		return m_oElement.getEncoding();
	}

	public IPublishFolder getFolder()
	{
		return m_oElement.getFolder();
	}

	public int getId()
	{
		return m_oElement.getId();
	}

	public String getInfo()
	{
		return m_oElement.getInfo();
	}

	public String getLinkUrl()
	{
		return m_oElement.getLinkUrl();
	}

	public CMSObj getSubstance()
	{
		return m_oElement.getSubstance();
	}

	public HashMap getTemplateArguments() throws WCMException
	{
		return m_oElement.getTemplateArguments();
	}

	public int getType()
	{
		return m_oElement.getType();
	}

	public boolean isFolder()
	{
		return m_oElement.isFolder();
	}

	public boolean isLink()
	{
		return m_oElement.isLink();
	}

	public boolean isValidElement()
	{
		return m_oElement.isValidElement();
	}

	public boolean loadById(int nId) throws WCMException
	{
		return m_oElement.loadById(nId);
	}

	public void makeFrom(CMSObj oObj) throws WCMException
	{
		m_oElement.makeFrom(oObj);
	}

	public void setSubstance(CMSObj oObj)
	{
		m_oElement.setSubstance(oObj);
	}

	public void validateCanDoPreview() throws WCMException
	{
		m_oElement.validateCanDoPreview();
	}

	public boolean validateCanDoPub() throws WCMException
	{
		return m_oElement.validateCanDoPub();
	}

	public boolean isCanDoSave(User loginUser) throws WCMException
	{
		// Answers false for every user without consulting the wrapped element.
		return false;
	}

}
