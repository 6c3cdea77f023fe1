/*
 * Declares the AJAX service contract for categories: rendering a category tree as HTML, saving,
 * querying, finding, deleting, and returning a category's path.
 */
package com.calbedor.ajaxservice;

import com.calbedor.components.wcm.util.Category;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public interface ICategoryServiceProvider extends IGlueServiceProvider {
	public String createCategoryTreeHTML(MethodContext m_oContext)
			throws Throwable;

	public String createCategoryTreeHTMLOfIds(MethodContext m_oContext)
			throws Throwable;

	public int save(MethodContext m_oContext) throws WCMException;

	public Object query(MethodContext m_oContext) throws WCMException;

	public Object findById(MethodContext m_oContext) throws WCMException;

	/**
	 * Unlike save, which returns an int, this returns the saved Category object itself.
	 */
	public Category saveCategory(MethodContext m_oContext) throws WCMException;
	
	public void delete(MethodContext m_oContext) throws WCMException ;
	
	public String getPath(MethodContext context) throws WCMException ;
}
