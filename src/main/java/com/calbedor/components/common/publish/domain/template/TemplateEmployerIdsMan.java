package com.calbedor.components.common.publish.domain.template;

import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.infra.common.BaseIdsMan;
import com.calbedor.infra.common.WCMException;

/**
 * Maintains the template employs of a publish element as a list of ids.
 */
public class TemplateEmployerIdsMan extends BaseIdsMan
{
    /**
     * Existing template employs
     */
	private TemplateEmploys m_employees = null;

     /**
     * Employing publish element
     */
    private IPublishElement m_element = null;

    /**
     * Template type of the employs
     */
    private int m_nTemplateType = 1 ;

	/**
	 * @param oElement                      employing publish element
	 * @param oTemplateEmployMgr            manager used to load the existing employs
	 * @param nTemplateType                 template type of the employs
	 */
    public TemplateEmployerIdsMan (IPublishElement oElement, TemplateEmployMgr oTemplateEmployMgr , int nTemplateType) throws WCMException 
    {
        m_element = oElement;
        m_nTemplateType = nTemplateType ;
        // Loaded once, here. The id methods below index into this snapshot, and deleteExists
        // removes from it.
        m_employees = oTemplateEmployMgr.getEmploysOf(oElement,nTemplateType);
    }

    protected int getExistsSize() 
    {
        return m_employees.size();
    }

    protected int getExistsIdAt(int nIndex) 
    {
        TemplateEmploy oEmploy = (TemplateEmploy)m_employees.getAt(nIndex);
        // Returns the id of the template, the same id that addRelation takes.
        return oEmploy.getTemplateId();
    }

    protected void deleteExists(int nIndex) throws WCMException 
    {
       m_employees.removeAt(nIndex,true);
    }

    /**
     * nObjIdValue is the template id stored in the new employ.
     */
    protected void addRelation(int nObjIdValue) throws WCMException 
    {
    	TemplateEmploy oEmploy = new TemplateEmploy();
    	oEmploy.setEmployer(m_element);
    	oEmploy.setTemplate(m_nTemplateType,nObjIdValue) ;
    	//detail templates are always the default
    	if(m_nTemplateType == 2)
    		oEmploy.setDefault(true);
    	// Insert is called without a user, unlike the manager's methods.
    	oEmploy.insert();
    }
}
