package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manages which templates are employed by publish elements.
 */
public class TemplateEmployMgr
{
    private final static Logger logger = Logger.getLogger (TemplateEmployMgr.class.getName()) ;
    
    /**
     * Cached lookup of the templates employed by publish elements.
     */
    private ITemplateEmployCacheMgr m_oCacheMgr = (ITemplateEmployCacheMgr) DreamFactory.createObjectById("ITemplateEmployCacheMgr");
    
    /**
     * Returns the template employs of a publish element.
     * @param oPublishFolder                publish element
     * @param nTemplateType                 template type, -1 for all types
     * @return                              TemplateEmploys
     * @throws WCMException                 if the query fails
     */
    public TemplateEmploys getEmploysOf (IPublishElement oPublishFolder, int nTemplateType) throws WCMException 
    {
        if(oPublishFolder == null){
    		throw new WCMException(10,"Valid publish folder required!");
    	}
        return getEmploysOfEmployer(oPublishFolder.getType(), oPublishFolder.getId() , nTemplateType);
    }
    
    /**
     * Returns all template employs of a publish element.
     * @param oPublishFolder                publish element
     * @return                              TemplateEmploys
     * @throws WCMException                 if the query fails
     */
    public TemplateEmploys getEmploysOf (IPublishElement oPublishFolder) throws WCMException 
    {
        return getEmploysOf (oPublishFolder, -1) ;
    }
    
    /**
     * Returns the template employs of an employer.
     * @param nEmployerType                 employer type
     * @param nEmployerId                   employer id
     * @param nTemplateType                 template type, -1 for all types
     * @return                              TemplateEmploys
     * @throws WCMException                 if the query fails
     */
    public TemplateEmploys getEmploysOfEmployer (int nEmployerType , int nEmployerId , int nTemplateType) throws WCMException 
    {
        try 
        {
            StringBuffer oWhere = new StringBuffer();
            oWhere.append("EMPLOYERID=").append(nEmployerId) ;
            oWhere.append(" AND EMPLOYERTYPE=").append (nEmployerType);
            // A value of -1 leaves out the type clause, so employs of every template type are
            // returned.
            if(nTemplateType != -1)
            	oWhere.append(" AND TEMPLATETYPE=").append (nTemplateType) ;
            //the default template comes first
            WCMFilter oFilter = new WCMFilter("" , oWhere.toString() , "ISDEFAULT DESC") ;
            oWhere.setLength (0) ;
            TemplateEmploys oEmploys = new TemplateEmploys (ContextHelper.getLoginUser()) ;
            oEmploys.open(oFilter) ;
            return oEmploys ;
        }
        catch (Exception oEx)
        {
            throw new WCMException (1100, "Failed to query template employs of the specified employer!", oEx) ;
        } 
    }
    
    /**
     * Returns the default template employ of an employer for a template type.
     * @param nEmployerType                 employer type
     * @param nEmployerId                   employer id
     * @param nTemplateType                 template type
     * @return                              the default employ, or null
     * @throws WCMException                 if the query fails
     */
    private TemplateEmploy getDefaultEmployOfEmployer( int nEmployerType , int nEmployerId ,int nTemplateType ) throws WCMException 
    {
        try 
        {
            StringBuffer oWhere = new StringBuffer(64);
            oWhere.append( "EMPLOYERID=?" );
            oWhere.append( " AND EMPLOYERTYPE=?" ) ;
            oWhere.append( " AND TEMPLATETYPE=?" ) ;
            oWhere.append( " AND ISDEFAULT=1" ) ;
            WCMFilter oFilter = new WCMFilter( "" , oWhere.toString() , "" ) ;
            // The values are added in the same order as the three placeholders above: id, type,
            // template type.
            oFilter.addSearchValues(nEmployerId);
            oFilter.addSearchValues(nEmployerType) ;
            oFilter.addSearchValues(nTemplateType); 
            // At most one row is read. If more than one default row exists, which one comes back
            // depends on the database.
            oFilter.setMaxRowNumber(1) ; //there is only one default template
            oWhere.setLength (0) ;
            TemplateEmploys oEmploys = new TemplateEmploys (ContextHelper.getLoginUser()) ;
            oEmploys.open(oFilter) ;
            if(oEmploys.isEmpty()) return null;
            return (TemplateEmploy)oEmploys.getAt (0) ;
        }
        catch ( Exception oEx )
        {
            throw new WCMException ( 1100 , "Failed to query template employs of the specified employer!" , oEx ) ;
        } 
    }
    
    /**
     * Returns all template employs of an employer.
     * @param nEmployerType                 employer type
     * @param nEmployerId                   employer id
     * @return                              TemplateEmploys
     * @throws WCMException                 if the query fails
     */
    public TemplateEmploys getEmploysOfEmployer (int nEmployerType , int nEmployerId) throws WCMException 
    {
        return getEmploysOfEmployer (nEmployerType , nEmployerId , -1) ;
    }
    
    /**
     * Returns the templates employed by a publish element.
     * @param oBaseObj                      publish element
     * @param nTemplateType                 template type, -1 for all types
     * @return                              templates
     * @throws WCMException                 if the query fails
     */
    private Templates getTemplates ( IPublishElement oBaseObj , int nTemplateType ) throws WCMException 
    {
        try 
        {
            StringBuffer oWhere = new StringBuffer();
            oWhere.append("EMPLOYERID=").append(oBaseObj.getId()) ;
            oWhere.append(" AND EMPLOYERTYPE=").append (oBaseObj.getType());
            if(nTemplateType != -1)
            	oWhere.append(" AND TEMPLATETYPE=" + nTemplateType) ;
            //map TEMPLATEID to TEMPID so the templates load from the employ table
            WCMFilter oFilter = new WCMFilter( "WCMTEMPLATEEMPLOY" 
                    , oWhere.toString() , "ISDEFAULT DESC" ,"TEMPLATEID AS TEMPID") ;
            oWhere.setLength (0);
            Templates oTemplates = new Templates (ContextHelper.getLoginUser()) ;
            oTemplates.open(oFilter) ;
            return oTemplates ;
        }
        catch (Exception oEx)
        {
            String sLogDesc = "Failed to fetch the employed templates of the specified employer.";
            logger.fatal( sLogDesc ,oEx) ;
            throw new WCMException (1100, sLogDesc, oEx) ;
        } 
	}
    
    /**
     * Returns the outline templates of a publish folder.
     * @param oBaseObj                      publish folder
     * @return                              templates
     * @throws WCMException                 if the query fails
     */
    public Templates getOutlineTemplates (IPublishFolder oBaseObj) throws WCMException {
        return m_oCacheMgr.getOutlineTemplates(oBaseObj);
    }
    
    /**
     * Returns the non-default outline templates of a publish folder.
     * @param oBaseObj                      publish folder
     * @return                              templates
     * @throws WCMException                 if the query fails
     */
    public Templates getOtherOutlineTemplates (IPublishFolder oBaseObj) throws WCMException {
        //skips the default outline template and does not use the cache
    	StringBuffer oWhere = new StringBuffer();
        oWhere.append("EMPLOYERID=").append(oBaseObj.getId()) ;
        oWhere.append(" AND EMPLOYERTYPE=").append (oBaseObj.getType());
        // Type 1 is the outline type. ISDEFAULT=0 leaves out the default outline template.
        oWhere.append(" AND TEMPLATETYPE="+ 1) ;
        oWhere.append(" AND ");
        oWhere.append("ISDEFAULT=").append(0);
        WCMFilter oFilter = new WCMFilter( "WCMTEMPLATEEMPLOY" 
                , oWhere.toString() , "" ,"TEMPLATEID AS TEMPID") ;
        oWhere.setLength (0);
        Templates oTemplates = new Templates (ContextHelper.getLoginUser()) ;
        oTemplates.open(oFilter) ;
        return oTemplates;
    }
    
    /**
     * Returns the default outline template of a publish folder.
     * @param oFolder                       publish folder
     * @return                              default template
     * @throws WCMException                 if the template cannot be loaded
     */
    public Template getDefaultOutlineTemplate(IPublishFolder oFolder) throws WCMException
    {
        return m_oCacheMgr.getDefaultOutlineTemplate(oFolder) ;
    }

    /**
     * Returns the detail template of a publish element.
     * @param oFolder                       publish element
     * @return                              detail template
     * @throws WCMException                 if the template cannot be loaded
     */
    public Template getDetailTemplate ( IPublishElement oFolder ) throws WCMException
    {
        return m_oCacheMgr.getDetailTemplate (oFolder) ;
    }
    
    /**
     * Returns the detail template of an employer.
     * @param nEmployerType                 employer type
     * @param nEmployerId                   employer id
     * @return                              detail template
     * @throws WCMException                 if the template cannot be loaded
     */
    public Template getDetailTemplate ( int nEmployerType, int nEmployerId) throws WCMException
    {
        return m_oCacheMgr.getDetailTemplate (nEmployerType, nEmployerId);
    }
    
    /**
     * Returns the default template of a publish element for a template type.
     * @param oFolder                       publish element
     * @param nTemplateType                 template type
     * @return                              default template of that type
     * @throws WCMException                 if the query fails
     */
    public Template getDetailTemplate ( IPublishElement oFolder , int nTemplateType ) throws WCMException 
    {
        //detail templates come from the cache
    	if(nTemplateType == 2)
    		return m_oCacheMgr.getDetailTemplate (oFolder);
    	return getDefaultTemplate (oFolder , nTemplateType);
    }
    
    /**
     * Returns the default template of a publish element for a template type.
     * @param oBaseObj                      publish element
     * @param nTemplateType                 template type
     * @return                              default template of that type
     * @throws WCMException                 if the query fails
     */
    private Template getDefaultTemplate ( IPublishElement oBaseObj , int nTemplateType ) throws WCMException 
    {
        Templates oTemplates = null ;
        try 
        {
            StringBuffer oWhere = new StringBuffer();
            oWhere.append("EMPLOYERID=").append(oBaseObj.getId()) ;
            oWhere.append(" AND EMPLOYERTYPE=").append (oBaseObj.getType());
            oWhere.append(" AND TEMPLATETYPE=").append (nTemplateType);
            oWhere.append(" AND ISDEFAULT=1") ;
            WCMFilter oFilter = new WCMFilter( "WCMTEMPLATEEMPLOY" 
                    , oWhere.toString() , null ,"TEMPLATEID AS TEMPID") ;
            oFilter.setMaxRowNumber(1) ;
            oWhere.setLength (0) ;
            // The collection is cleared in the finally block after the first element has been
            // taken. The returned Template is still the reference read before the clear.
            oTemplates = Templates.openWCMObjs(ContextHelper.getLoginUser() , oFilter) ;
            if(oTemplates.isEmpty ()) 
            	return null ;
            return (Template)oTemplates.getAt (0) ;
        }
        catch (Exception oEx)
        {
            throw new WCMException (1100, 
                    "Failed to fetch the default employed template of the specified employer." , oEx) ;
        } 
        finally
        {
        	if(oTemplates != null) 
        		oTemplates.clear() ;
        }
    }
    
    /**
     * Sets the outline templates of a publish folder from a comma separated id list.
     * The first id is the default template; 0 means no default template.
     * @param oFolder                       publish folder
     * @param sTemplateIds                  template id list
     * @param bResetChildren                whether to cascade to the child folders
     * @throws WCMException                 if setting fails
     */
	public void setOutlineTemplates (IPublishFolder oFolder , String sTemplateIds , boolean bResetChildren) throws WCMException 
    {
		 // Trims in place, so a list of blanks counts as empty and is rejected before any query
		 // runs.
		 if(sTemplateIds == null ||(sTemplateIds = sTemplateIds.trim ()).length () == 0){
			 throw new WCMException(10,"Template id list required!");
		 }
		
		 User oLoginUser = ContextHelper.getLoginUser() ;
		 try 
        {
             // An id of 0 in the first position means no default outline template (see
             // setDefaultOutline).
             int[] nTemplateIds = CMyString.splitToInt(sTemplateIds,",");
            // A non-empty string that splits to no ints is rejected here. The exception is then
            // wrapped by the catch below as a 1100 error.
            if(nTemplateIds.length < 1)
        	     throw new WCMDatainvalidException(I18NMessage.get(TemplateEmployMgr.class,"TemplateEmployMgr.label1", "\u4f20\u5165\u7684\u6982\u89c8\u6a21\u677f\u5e8f\u5217\u6709\u8bef!"));
            //the first id is the default template
            setDefaultOutline(oFolder, nTemplateIds[0]);
            //remove the other outline employs that are no longer listed
            deleteUnuseEmploys (oLoginUser , oFolder, nTemplateIds);
            //add the other outline templates that are not employed yet
            dowthNewOtherOutlineEmploys(oLoginUser, oFolder, nTemplateIds);
        } 
        catch (Exception oEx)
        {
            throw new WCMException (1100, "Failed to set the folder outline templates!", oEx) ;
        } 
        // The cascade runs outside the try, so a failure in a child folder surfaces with the
        // child's own message rather than this one.
        if(bResetChildren)
        	resetChildern(oFolder , sTemplateIds , true) ;
    }

	/**
	 * Employs the templates listed after the first id as non-default outline templates,
	 * unless the folder already employs them.
	 */
	private void dowthNewOtherOutlineEmploys(User oLoginUser,
			IPublishFolder oFolder, int[] nTemplateIds) throws WCMException {
		// With a single id there are no other outline templates to add. The stale ones were
		// already removed by deleteUnuseEmploys.
		if(nTemplateIds.length==1) return ; // only a default template was given
		Template oDefaultOutLineEmploy = m_oCacheMgr.getDefaultOutlineTemplate (oFolder);
		Templates oOtherTemplates = m_oCacheMgr.getOutlineTemplates (oFolder); // default and other outline templates
		// Set to 1 only when the cached outline list starts with the default template. The loop
		// below then treats an id as already employed only when it is found at or after that
		// index. Example: the list is [7,9], 7 is the default, the ids are "7,9,12". Then 9 is at
		// index 1 and is skipped, and 12 is at index -1 and gets a new employ.
		int nDefaultTemp = 0;
		if (oDefaultOutLineEmploy != null
				&& oOtherTemplates.getIdAt(0) == oDefaultOutLineEmploy.getId()) {
			nDefaultTemp = 1;
		}
		// Starts at index 1 because index 0 is the default id, which setDefaultOutline has already
		// handled.
		for (int nArray = 1; nArray < nTemplateIds.length; nArray++) {
			int nTbTemplateId = nTemplateIds[nArray];
			// When there is no default (nDefaultTemp is 0), only ids missing from the list (index
			// -1) are added.
			if (oOtherTemplates.indexOf(nTbTemplateId) < nDefaultTemp) {
				TemplateEmploy oNewEmploy = new TemplateEmploy();
				oNewEmploy.setEmployer(oFolder);
				oNewEmploy.setDefault(false);
				oNewEmploy.setTemplate(1,
						nTbTemplateId);
				oNewEmploy.save(oLoginUser);
			}
		}
	}
    
    /**
     * Removes the non-default outline employs whose templates are not listed after the first id.
     * @param oLoginUser
     * @param oFolder
     * @param nTemplateIds
     * @throws WCMException
     */
	private void deleteUnuseEmploys(User oLoginUser, IPublishFolder oFolder,
			int[] nTemplateIds) throws WCMException {
		// Only non-default employs are touched, so the default outline employ kept by
		// setDefaultOutline survives. The filter also has no TEMPLATETYPE clause, so it matches
		// every template type.
		String sTemplateIdString = "ISDEFAULT=0 and EmployerType=? and EmployerId=?";
		// With only the default id given, the NOT IN clause is left out, so every non-default
		// employ of the folder is removed. Example: for "5", all of them go; for "5,8,9",
		// everything except 8 and 9 goes.
		if (nTemplateIds.length > 1) {
			// The ids are ints from splitToInt, so joining them into the SQL text produces only
			// digits and commas.
			String sFilterStr = String.valueOf(nTemplateIds[1]);
			for (int i = 2; i < nTemplateIds.length; i++) {
				sFilterStr += ","
						+ nTemplateIds[i];
			}
			sTemplateIdString = sTemplateIdString + " and TemplateId not in("
					+ sFilterStr + ")";
		}
		WCMFilter oWcmFilter = new WCMFilter("", sTemplateIdString, "");
		// The positions match the two placeholders: type first, then id. This is the reverse of
		// the order used by the EMPLOYERID-first filters elsewhere.
		oWcmFilter.addSearchValues(0, oFolder.getType());
		oWcmFilter.addSearchValues(1, oFolder.getId());
		TemplateEmploys.openWCMObjs(oLoginUser, oWcmFilter).removeAll(true);
	}

	/**
     * Sets the default outline template of a publish folder.
     * @param oFolder                       publish folder
     * @param nTemplateId                   template id; 0 removes the default outline template
     * @throws WCMException               
     */
    public void setDefaultOutline(IPublishFolder oFolder, int nTemplateId) throws WCMException
    {
        // A value of 0 removes the current default employ. If the cache already has no default,
        // nothing is queried.
        if (nTemplateId == 0) {
            if (m_oCacheMgr.getDefaultOutlineTemplate(oFolder) == null) {
                return;
            }
            TemplateEmploy oEmploy = this.getDefaultEmployOfEmployer(oFolder.getType(), oFolder.getId(), 1);
            if (oEmploy != null) {
                oEmploy.delete(ContextHelper.getLoginUser());
            }
        } else {
            Template oDefaultLine = m_oCacheMgr.getDefaultOutlineTemplate(oFolder);
            // Treats a missing default as id 0. Because this branch only runs for nonzero ids, an
            // equal id means the same template is already the default, so nothing is saved.
            int nNewId = oDefaultLine == null ? 0 : oDefaultLine.getId();
            if (nNewId == nTemplateId) {
                return;
            }
            TemplateEmploy oEmploy = this.getDefaultEmployOfEmployer(oFolder.getType(), oFolder.getId(), 1);
            if (oEmploy != null) {
                // The result of canEdit is not checked here. The existing employ is saved either
                // way.
                oEmploy.canEdit(ContextHelper.getLoginUser());
            } else {
                oEmploy = new TemplateEmploy();
                oEmploy.setEmployer(oFolder);
                oEmploy.setDefault(true);
            }

            // Type 1 is the outline template type used throughout this class.
            oEmploy.setTemplate(1, nTemplateId);
            oEmploy.save(ContextHelper.getLoginUser());
        }
    }

    /**
     * Replaces the non-default outline templates of a publish folder with the given comma separated ids.
     */
    public void setOtherOutlines(User oLoginUser, IPublishFolder oFolder, String sTemplateIds) throws WCMException {
        //first remove the non-default employs that are not listed
        String sTemplateIdString = "ISDEFAULT=0 and EmployerType=? and EmployerId=?";
        // With a null or empty list, no NOT IN clause is added, so every non-default employ of the
        // folder is removed.
        if(sTemplateIds!=null&&sTemplateIds.length()>0) {
            int[] nExcludeIds = CMyString.splitToInt(sTemplateIds,",");
            StringBuffer oExclude = new StringBuffer();
            for (int k = 0; k < nExcludeIds.length; k++) {
                if (k > 0) oExclude.append(",");
                oExclude.append(nExcludeIds[k]);
            }
            sTemplateIdString+= " and TemplateId not in("+oExclude+")";
        }
        String sWhereStr = sTemplateIdString;
        WCMFilter oWcmFilter = new WCMFilter("", sWhereStr, "");
        oWcmFilter.addSearchValues(0, oFolder.getType());
        oWcmFilter.addSearchValues(1, oFolder.getId());
        TemplateEmploys.openWCMObjs(oLoginUser,oWcmFilter).removeAll(true);
        
        //then employ the listed templates that are not employed yet
        sTemplateIdString = "exists(select WCMTemplateEmploy.TemplateId from WCMTemplateEmploy "+
        "where ISDEFAULT=0 and EmployerType=? and EmployerId=? and WCMTemplateEmploy.TemplateId=WCMTemplate.TempId)";
        sWhereStr = sTemplateIdString;
        oWcmFilter.setWhere(sWhereStr);
        Templates oRequireOtherTemplates = Templates.openWCMObjs(oLoginUser,oWcmFilter);
        // splitToInt is called on sTemplateIds even when that string was null or empty in the
        // check above.
        int[] nSeqs = CMyString.splitToInt(sTemplateIds,",");
		for(int nOtherId =0;nOtherId<nSeqs.length;nOtherId++){
			int nRequireId = nSeqs[nOtherId];
			// An id is added only when the folder has no non-default employ for it after the
			// deletion above. Repeated ids in the list are compared against the same loaded set,
			// so each repeat is saved again.
			if (oRequireOtherTemplates.indexOf(nRequireId)<0){
				TemplateEmploy oNewEmploy = new TemplateEmploy();
				oNewEmploy.setEmployer(oFolder);
				oNewEmploy.setDefault(false);
				oNewEmploy.setTemplate(1 , nRequireId) ;
				oNewEmploy.save (oLoginUser) ;
			}
		}	
	}


	/**
     * Sets the detail template of a publish element.
     * @param oBaseObj                             publish element
     * @param nTemplateId                          template id; 0 removes the detail template
     * @param bResetChildren                       whether to cascade to the child folders
     * @throws WCMException                        if setting fails
     */
    public void setDetailTemplate(IPublishElement oBaseObj, int nTemplateId, boolean bResetChildren ) throws WCMException
    {
        // Only the first row is read. The filter has no ISDEFAULT clause, so any type-2 employ of
        // the element is updated.
        WCMFilter oFilter = new WCMFilter( "" , "EMPLOYERID=? and EMPLOYERTYPE=? and TEMPLATETYPE=?" , null );
        oFilter.addSearchValues(oBaseObj.getId());
        oFilter.addSearchValues(oBaseObj.getType());
        oFilter.addSearchValues(2);
        oFilter.setMaxRowNumber(1) ;
        User oLoginUser = ContextHelper.getLoginUser() ;
        // The extra arguments of 1 are passed to the TemplateEmploys constructor as shown.
        TemplateEmploys oEmploys = new TemplateEmploys(oLoginUser , 1 , 1);
        oEmploys.open(oFilter);
        // A value of 0 removes the detail employ. The cascade below still passes "0" down, which
        // clears the detail template in the children too.
        if(nTemplateId == 0)
        {
            oEmploys.removeAll(true);
        }
        else
        {
            try 
            {
                TemplateEmploy oEmploy = null;
                if ( oEmploys.isEmpty() )
                {
                    oEmploy = new TemplateEmploy( ) ;
                    oEmploy.setEmployer( oBaseObj ) ;
                    oEmploy.setTemplate(2,nTemplateId) ;
                    //a detail template is always the default
                    oEmploy.setDefault(true) ;
                    oEmploy.insert(oLoginUser) ;
                }
                else 
                {
                	oEmploy = (TemplateEmploy)oEmploys.getAt ( 0 ) ;
                    // When canEdit returns false, the existing employ is left unchanged and no
                    // exception is raised here.
                    if ( oEmploy.canEdit( oLoginUser ) )
                    {
                        oEmploy.setTemplate(2,nTemplateId) ;
                        oEmploy.setEmployer(oBaseObj) ;
                        //a detail template is always the default
                        oEmploy.setDefault(true) ;
                        oEmploy.update(oLoginUser);
                    }
                }
            }
            catch (Exception oEx)
            {
                throw new WCMException( 1100 , "Failed to set the employer detail template!", oEx) ;
            } 
            finally
            {
                if(oEmploys != null) oEmploys.clear();
            }
        }
        // Only folders have children, so other publish elements never cascade.
        if(bResetChildren && (oBaseObj instanceof IPublishFolder)){
        	IPublishFolder tempPublishFolder = (IPublishFolder)oBaseObj;
            // The cascade carries a single id string. resetChildern parses it back with
            // Integer.parseInt.
            String sTemplateIds = nTemplateId == 0 ? "0" : String.valueOf(nTemplateId);
			resetChildern( tempPublishFolder , sTemplateIds, false) ;
        }
    }

    /**
     * Sets the default template of a publish element for a template type.
	 * @param oBaseObj                             publish element
     * @param nTemplateId                          template id; 0 removes the template
	 * @param bResetChildren                       whether to cascade to the child folders
	 * @param nTemplateType                        template type
   	 */
	public void setDetailTemplate(IPublishElement oBaseObj, int nTemplateId, boolean bResetChildren ,int nTemplateType) throws WCMException
   	{
        // Same logic as the type-2 overload, but for any template type. The cascade still calls
        // the type-2 overload, so children receive a detail template for any nTemplateType passed
        // here.
        WCMFilter oFilter = new WCMFilter( "" , "EMPLOYERID=? and EMPLOYERTYPE=? and TEMPLATETYPE=?" , null );
        oFilter.addSearchValues(oBaseObj.getId());
        oFilter.addSearchValues(oBaseObj.getType());
        oFilter.addSearchValues(nTemplateType);
        oFilter.setMaxRowNumber(1) ;
        User oLoginUser = ContextHelper.getLoginUser() ;
        TemplateEmploys oEmploys = new TemplateEmploys(oLoginUser , 1 , 1);
        oEmploys.open(oFilter);
        
        if(nTemplateId == 0)
        {
            oEmploys.removeAll(true);
        }
        else
        {
            try 
            {
                TemplateEmploy oEmploy = null;
                if ( oEmploys.isEmpty() )
                {
                    oEmploy = new TemplateEmploy( ) ;
                    oEmploy.setEmployer( oBaseObj ) ;
                    oEmploy.setTemplate(nTemplateType,nTemplateId) ;
                    oEmploy.setDefault(true);
                    oEmploy.insert(oLoginUser) ;
                }
                else 
                {
                	oEmploy = (TemplateEmploy)oEmploys.getAt ( 0 ) ;
                    if ( oEmploy.canEdit( oLoginUser ) )
                    {
                        oEmploy.setTemplate(nTemplateType,nTemplateId) ;
                        oEmploy.setEmployer(oBaseObj) ;
                        // setTemplate is called a second time after setEmployer with the same
                        // arguments.
                        oEmploy.setTemplate(nTemplateType,nTemplateId) ;
                        oEmploy.setDefault(true);
                        oEmploy.update(oLoginUser);
                    }
                }
            }
            catch (Exception oEx)
            {
                throw new WCMException( 1100 , "Failed to set the employer detail template!", oEx) ;
            } 
            finally
            {
                if(oEmploys != null) 
                	oEmploys.clear();
            }
        }
        if(bResetChildren && (oBaseObj instanceof IPublishFolder)){
        	IPublishFolder oFolder = (IPublishFolder)(oBaseObj) ;
            String sTemplateIds = nTemplateId == 0 ? "0" : String.valueOf(nTemplateId);
         	resetChildern( oFolder , sTemplateIds ,false) ;
        }
   	}
    
    /**
     * Returns the employers that use a template.
     * @param oTemplate                     template
     * @param ResultFilter                  additional filter, null for all employers
     * @return                              employer list
     * @throws WCMException                 if the query fails
    */
    public List getEmployers (Template oTemplate, WCMFilter ResultFilter) throws WCMException 
    {
    	if(oTemplate == null)
    		throw new WCMException(10,"Valid template required!");
        TemplateEmploys oEmploys = null ;
        try 
        {
        	oEmploys = getTemplateEmployers(oTemplate, ResultFilter);
            List oList = new ArrayList( )  ;
            for (int nEmploys = 0; nEmploys < oEmploys.size(); nEmploys++)
            {
                TemplateEmploy oEmploy = (TemplateEmploy)oEmploys.getAt (nEmploys);
                // Null entries are skipped, so the list may be shorter than the employ count.
                if (oEmploy != null)
                    oList.add (oEmploy.getEmployer());
            }
            return oList;
        }
        catch (Exception oEx)
        {
            throw new WCMException (1100, "Failed to fetch the folders who use the specified template.", oEx) ;
        } 
        finally
        {
        	if(oEmploys != null) 
        		oEmploys.clear() ;
        }
    }

     /**
      * Returns the employs of a template.
      * @param oTemplate                     template
      * @param ResultFilter                  additional filter, null for all employs
      * @return                              TemplateEmploys
      * @throws WCMException                 if the query fails
     */
     public TemplateEmploys getTemplateEmployers(Template oTemplate, WCMFilter ResultFilter) throws WCMException
     {
    	 WCMFilter oFilter = new WCMFilter( "" , "TEMPLATEID=?" , "" );
         oFilter.addSearchValues(0 , oTemplate.getId());
         if(ResultFilter!=null)
         {
             // The extra filter is merged into the TEMPLATEID filter, so its conditions narrow the
             // result. Its search values join those of this filter.
             oFilter.mergeWith(ResultFilter);
         }
         TemplateEmploys oEmploys = new TemplateEmploys(ContextHelper.getLoginUser());
         oEmploys.open(oFilter);
         return oEmploys;
     }

     /**
      * Returns the employers of a given type that use a template.
      * @param oTemplate                     template
      * @param nEmployerType                 employer type
      * @return                              employer list
      * @throws WCMException                 if the query fails
     */
     public List getEmployers( Template oTemplate , int nEmployerType) throws WCMException 
     {
         WCMFilter oFilter = new WCMFilter( "" , "EMPLOYERTYPE=?" , "" );
         // Index 0 is this filter's only placeholder. getTemplateEmployers then merges it after
         // TEMPLATEID=?.
         oFilter.addSearchValues(0 , nEmployerType);
         return getEmployers(oTemplate , oFilter) ;
     }

     /**
      * Removes all template employs of a publish element.
      * @param oPublishFolder    publish element
      * @return                  number of removed employs
      * @throws WCMException     if the removal fails
      */
    public int clearEmploysOfEmployer (IPublishElement oPublishFolder) throws WCMException 
    {
		 if(oPublishFolder == null)
			 throw new WCMException(10,"Valid publish element required!");
		 return clearEmploysOfEmployer (oPublishFolder.getType() , oPublishFolder.getId()) ;
	}
	   

    /**
     * Removes all template employs of an employer.
     * @param nEmployerType     employer type
     * @param nEmployerId       employer id
     * @return                  number of removed employs
     * @throws WCMException     if the removal fails
     */
	public int clearEmploysOfEmployer(int nEmployerType , int nEmployerId) throws WCMException 
    {
          WCMFilter oFilter = new WCMFilter("" , "EMPLOYERID=? AND EMPLOYERTYPE=?" , "");
          oFilter.addSearchValues(0 , nEmployerId) ;
          oFilter.addSearchValues(1 , nEmployerType) ;
          TemplateEmploys oEmploysSet = TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser() , oFilter) ;
          // The size is read before removal. removeAll empties the set, so the count would
          // otherwise be lost.
          int nSize = oEmploysSet.size() ;
          oEmploysSet.removeAll(true) ;
          return nSize ;
    }
	
	/**
	 * Removes all employs of a template.
	 * @param oTemplate
	 * @return number of removed employs
	 * @throws WCMException
	 */
	public int clearEmploysOfTemplate(Template oTemplate) throws WCMException 
    {
		if(oTemplate == null)
			throw new WCMException(10,"Valid template required!");
		return clearEmploysOfTemplate (oTemplate.getId()) ;
	}
	
	
	/**
	 * Removes all employs of a template.
     * @param nTemplateId       template id
     * @return                  number of removed employs
     * @throws WCMException     if the removal fails
     */
    public int clearEmploysOfTemplate (int nTemplateId) throws WCMException 
    {
		 WCMFilter oFilter = new WCMFilter("" , "TEMPLATEID=?" , "");
         oFilter.addSearchValues(0 , nTemplateId) ;
         TemplateEmploys oEmployersSet = TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser() , oFilter) ;
         // Counted before removal for the same reason as in clearEmploysOfEmployer.
         int nSize = oEmployersSet.size() ;
         oEmployersSet.removeAll(true) ;
         return nSize ;
	}
	    
	    /**
	     * Applies the given templates to the child folders of a publish folder, cascading.
	     * @param oFolder               publish folder
	     * @param sTemplateIds          template id list (outline) or a single template id (detail)
	     * @param  bOutlineEmploys      whether the ids are outline templates
	     * @throws WCMException         if setting fails
	     */
	    public void resetChildern (IPublishFolder oFolder , String sTemplateIds , boolean bOutlineEmploys) throws WCMException 
	    {
	         IPublishElements oChildren =  oFolder.getChildren();
	         // A folder with no children ends the cascade.
	         if(oChildren == null) return ;
	         IPublishFolder oPublishFolder = null;
	         for ( int i = 0; i < oChildren.size() ; i++){
	             try {
	            	 // A child that is not an IPublishFolder fails the cast and aborts the whole
	            	 // cascade with error 1100.
	            	 oPublishFolder = (IPublishFolder)oChildren.get(i);
	             } catch (Exception e) {
	                 throw new WCMException(1100,I18NMessage.get(TemplateEmployMgr.class,"TemplateEmployMgr.label2", "\u83b7\u53d6\u5b50folder\u53d1\u751f\u5f02\u5e38!"), e);
	             }
	             if(oPublishFolder != null) {
	            	 CMSObj oSubstance = null;
	                 //skip channels of these types
	                 if ((oSubstance = oPublishFolder.getSubstance ()) != null && oSubstance instanceof Channel) {
	                	int nSubType = ((Channel)oSubstance).getType ();
	                	// Channels of these types keep their own templates, and their subtrees are
	                	// not visited.
	                	if(nSubType == 2 || nSubType==1 || nSubType ==11)
	                		continue;
	                 }
	                 if(bOutlineEmploys) {
	                	 // Passing true makes each child cascade to its own children, so the whole
	                	 // subtree is reset recursively.
	                	 setOutlineTemplates(oPublishFolder , sTemplateIds , true);
	                 }
	                 else {
	                	 // Here sTemplateIds must be a single int, or parseInt throws
	                	 // NumberFormatException.
	                	 setDetailTemplate(oPublishFolder , Integer.parseInt(sTemplateIds) , true) ;
	                 }
	             }
	         }
	    }
	    
   /**
    * Applies the detail and outline templates of a publish folder to all its child folders.
    * @param oFolder
    * @throws WCMException
    */
	public void resetChildern(IPublishFolder oFolder) throws WCMException {
		// With no detail template, "0" is passed so the children have theirs removed.
		Template oDefaultTemplate = getDetailTemplate(oFolder);
		String sIds = "0";
		if (oDefaultTemplate != null) {
			sIds = String.valueOf(oDefaultTemplate.getId());
		}

		resetChildern(oFolder, sIds, false);
		// The outline lookups are skipped when there are no children to apply them to.
		if(oFolder.getChildren()==null)
		{
			return;
		}
		Templates oDefaultOutLineTemplates = this.getOutlineTemplates(oFolder);
		String sOutlineTemplateIds = "0";
		if (!oDefaultOutLineTemplates.isEmpty()) {
			sOutlineTemplateIds = oDefaultOutLineTemplates.getIdListAsString();
		}
		//without a default outline template the list starts with 0
		if (this.getDefaultOutlineTemplate(oFolder) == null
				&& !sOutlineTemplateIds.equals("0")) {
			sOutlineTemplateIds = "0," + sOutlineTemplateIds;
		}
		resetChildern(oFolder, sOutlineTemplateIds, true);
	}
}
