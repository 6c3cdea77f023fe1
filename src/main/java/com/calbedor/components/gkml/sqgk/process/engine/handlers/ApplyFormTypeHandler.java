/*
 * Stamps an apply form with the numeric type from the action's ApplyType parameter and saves it.
 * execute saves as the post user, or the system user when there is none, or the form's lock holder
 * when the chosen user cannot edit. The class also carries the ${NAME} template expansion used by
 * the mail handlers. That expansion resolves upper-cased names from a lazily created variable map,
 * then from the flow content's substance.
 */
package com.calbedor.components.gkml.sqgk.process.engine.handlers;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.cms.process.engine.handlers.ActionParametersAnalyser;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 将流程中的申请表打上类型的标记
 */
public class ApplyFormTypeHandler implements IActionHandler{
	private Map m_hVarValues = null;
	private static Logger logger = Logger.getLogger(ApplyFormTypeHandler.class);
	
	public boolean execute(ExecuteContext ec, FlowAction action) throws WCMException {
		
		ActionParametersAnalyser aps = new ActionParametersAnalyser(action.getParams());
		
		String applyType = aps.getParameterValue("ApplyType");
		// A missing or blank ApplyType returns true and leaves the form untouched.
		if (applyType == null || (applyType = applyType.trim()).length() == 0) {
			return true;
		}
        // A non-numeric value throws NumberFormatException out of execute.
        int request_type = Integer.parseInt(applyType);
		CMSObj content = ec.getFlowContent().getSubinstance();
		
		// 如果不是申请表类型文档，报错退出
		if (!(content instanceof ApplyForm)) {
	            logger.error("Flow Handler can't dowith the current object![Content=" + content + "]");
				return false;
		}
	    User user = ec.getPostUser();
	    if(user==null){
	      user = User.getSystem();
	    }
	    ApplyForm applyForm = (ApplyForm)content;
		// When the chosen user cannot edit, saving falls back to the user holding the form's lock.
		if(!applyForm.canEdit(user))user=applyForm.getLockerUser();
		
		applyForm.setApplyType(request_type);
		// The type is persisted at once, and true is returned only after the save completes.
		applyForm.save(user);
		return true;
	}
	
	/**
	 * For example, "${Title} x" resolves TITLE from the map, else from the substance. Unresolved
	 * names stay as written; a name without a closing brace within 20 characters is copied
	 * literally. Failures become WCMException 1100.
	 */
	public String doPageVariablesParse(String szPageSource,ExecuteContext ctx) throws WCMException {
	    if(szPageSource==null) return null;

		char[] chSource = null;
		try {
	      chSource = szPageSource.toCharArray();		
	      int nSourceLen = chSource.length; 
	      int nPos = 0;
	      StringBuffer sbParsed = new StringBuffer();
		
	      while (nPos<chSource.length) {
	          char ch = chSource[nPos++];

	          //0,Check "${"
	          if (ch!='$' || nPos>=nSourceLen || (chSource[nPos])!='{') {
	        	  sbParsed.append(ch);
	        	  continue;
	          }

//	          1,Found "${", get variable name
	          StringBuffer sbVarName = new StringBuffer(16);
	          nPos++;

	          int nLoopCount = 0;
	          char chV;
	          boolean bFoundVarEnd = false;
	          // The counter caps the name scan at VAR_MAX_LENGTH characters, the closing brace
	          // included.
	          while (((nLoopCount++)<VAR_MAX_LENGTH) && nPos<nSourceLen) {
	            if ((chV=chSource[nPos++])=='}') {
	              bFoundVarEnd = true;
	              break;
	            }
	            else	{
	              sbVarName.append(chV);
	            }          
	          }
	          // Append variables...
	          Map hVarValues = getVarValues();
	          if(bFoundVarEnd) {
	            // Attention: Here, We only convert the variable to upper case to find in host map.
	            String szVarName = sbVarName.toString().toUpperCase();
	            String szVarValue = (String)hVarValues.get(szVarName);
	            // Null results are cached too, so they are fetched again on the next use of the
	            // same name.
	            if (szVarValue==null) {
	              szVarValue = getSubstanceProperty(szVarName,ctx);
	              hVarValues.put(szVarName,szVarValue);
	            }
	            if (szVarValue != null)	{
	              sbParsed.append(szVarValue);
	            }
	            else	{
	              sbParsed.append("${").append(sbVarName).append('}');			
	            }          
	            continue;
	          }
	          // Append any chars if no PageVar end.
	          else {
	              sbParsed.append("${").append(sbVarName);
	          }      
	      }
	      return sbParsed.toString();
		} catch (Exception exp) {
			throw new WCMException(1100,"解析内容中的变量失败!",exp);
		}
	}	
	
	/**
	 * 返回每一个页面的变量的值
	 */
	public Map getVarValues()	{
		// Created on first use, because execute here never fills the map.
		if (m_hVarValues == null)		{
	    	m_hVarValues = new HashMap(5);
		}
		return m_hVarValues;
	}
    
    private String getSubstanceProperty(String szVarName,ExecuteContext ctx) throws WCMException    {
      if (CMyString.isEmpty(szVarName)) {
        return null;
      }
      return ctx.getFlowContent().getSubstance().getPropertyAsString(szVarName);
    }
    
  /**
    * 字符最大长度
    */
   private static final int VAR_MAX_LENGTH = 20;
	
}
