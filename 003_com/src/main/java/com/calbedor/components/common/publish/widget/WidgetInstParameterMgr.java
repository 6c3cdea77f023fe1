/*
 * Reads and writes the parameter values of one widget instance. It combines the widget's parameter
 * definitions, got from an IWidgetParameterMgr, with the WidgetInstParameter rows found by
 * instance id and parameter name. Reads build a map from upper-cased parameter name to value.
 * Writes walk the definitions and take each value from the submitted map, falling back to the
 * stored value and then the default. Editor-type values pass through the instance's template, and
 * each row is saved as the login user from ContextHelper.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

public class WidgetInstParameterMgr implements IWidgetInstParameterMgr 
{
	IWidgetParameterMgr m_oWidgetParameterMgr = null;
	public WidgetInstParameterMgr( )
	{
            // Created once per manager through DreamFactory by id and used by getParameters and
            // saveParameters to list a widget's definitions.
            m_oWidgetParameterMgr = (IWidgetParameterMgr)DreamFactory.createObjectById("IWidgetParameterMgr");
	}
        @Override
	public Map getParameters(WidgetInstance widgetInstance) throws WCMException 
	{
            // Defaults go in first and stored values then overwrite them under the same
            // upper-cased key. The instance id is put last, so it replaces any parameter named
            // #WIDGETINSTID. Example: a WHEIGHT default of auto and a stored WHEIGHT of 300 give
            // 300.
            WidgetInstParameters widgetInstParameters = this.getWidgetInstParameters(widgetInstance, null);
		
            WidgetParameters oWidgetParameters = m_oWidgetParameterMgr.query( widgetInstance.getWidget() );

            Map parameters=new HashMap();
            int nSize = oWidgetParameters.size();
            for (int i = 0; i < nSize; i ++ )
            {
                WidgetParameter oWidgetParam = (WidgetParameter) oWidgetParameters.getAt(i);
                if( oWidgetParam == null ) continue;
			
                String sParamName = oWidgetParam.getWidgetParamName().toUpperCase();
                parameters.put(sParamName,CMyString.showNull(oWidgetParam.getDefaultValue()));
            }
            //以上先填上默认值		
            nSize = widgetInstParameters.size();
            for (int i = 0; i < nSize; i ++ )
            {
                WidgetInstParameter widgetInstParameter = (WidgetInstParameter) widgetInstParameters.getAt(i);
                if( widgetInstParameter == null ) continue;
			
                String sParamName = widgetInstParameter.getParamName().toUpperCase();
			
                parameters.put(sParamName,widgetInstParameter.getParamValue());
            }
            
            //资源 URL 中自动填充资源实例内码
            parameters.put(WidgetConstants.WIDGET_PARAM_WIDGET_INSTANCE_ID, String.valueOf(widgetInstance.getId()));
            return parameters;
	}

	public Map getParameters(WidgetInstance widgetInstance,String selectFields) throws WCMException {
            //两端的逗号不能漏
            String sTargetSelectFields = new StringBuilder().append( ",").append(selectFields.toUpperCase()).append(",").toString();
			
            // Only stored instance values are returned here, with no defaults filled in; a null
            // selectFields throws NullPointerException before this point.
            WidgetInstParameters widgetInstParameters = getWidgetInstParameters(widgetInstance,null);

            Map parameters=new HashMap();
            int nSize = widgetInstParameters.size();
            for (int i = 0; i < nSize; i ++ )
            {
                WidgetInstParameter widgetInstParameter = (WidgetInstParameter) widgetInstParameters.getAt(i);
                if( widgetInstParameter == null ) continue;
			
                // The test below looks for the name anywhere in the comma-wrapped list, so with
                // selectFields "WHEIGHT" a parameter named HEIGHT is also returned.
                String sParamName = widgetInstParameter.getParamName().toUpperCase();
                //包含关系，而不是比较关系
                if( sTargetSelectFields.indexOf(sParamName) >= 0 )
                {
                    parameters.put(sParamName,widgetInstParameter.getParamValue());
                }
            }
            return parameters;
	}

	public WidgetInstParameters getWidgetInstParameters(WidgetInstance widgetInstance,WCMFilter filter) throws WCMException {
		// The instance-id condition is always applied; a caller's extra filter, passed as null by
		// several methods here, is combined through mergeWith.
		WCMFilter oFilter = new WCMFilter(null,"WidgetInstId=?",null);
		oFilter.addSearchValues(widgetInstance.getId());
		oFilter = oFilter.mergeWith(filter);
		
		return WidgetInstParameters.openWCMObjs( ContextHelper.getLoginUser(), oFilter);
	}
	public WidgetInstParameter getWidgetInstParameter(WidgetInstance widgetInstance,String paraName) throws WCMException {
    	// Narrows the instance's rows by ParamName and returns the first non-null element, or null
    	// when none exists.
    	WCMFilter oFilter = new WCMFilter(null,"ParamName=?",null);
        oFilter.addSearchValues(paraName);
        WidgetInstParameters widgetInstParameters = getWidgetInstParameters(widgetInstance,oFilter);

        int nSize = widgetInstParameters.size();
        for (int i = 0; i < nSize; i++) {
        	WidgetInstParameter oWidgetInstParameter = (WidgetInstParameter)widgetInstParameters.getAt(i);
            if( oWidgetInstParameter == null ) continue;
   
            return oWidgetInstParameter;
        }
        return null;
	}	
	public WidgetInstParameters saveParameters(WidgetInstance oWidgetInstance,Map parameters) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		
		// Collects one saved row per parameter definition. Map keys that match no definition are
		// ignored. A definition with no key gets null, which saveParameter replaces with the
		// stored value or the default.
		WidgetInstParameters oWidgetInstParameters = WidgetInstParameters.createNewInstance(loginUser);
		
		Widget oWidget = oWidgetInstance.getWidget();
		
		WidgetParameters oWidgetParameters = m_oWidgetParameterMgr.query( oWidget );
		
        int nSize = oWidgetParameters.size();
        for (int i = 0; i < nSize; i ++ )
        {
            WidgetParameter oWidgetParameter = (WidgetParameter) oWidgetParameters.getAt(i);
            if( oWidgetParameter == null ) continue;
			
			String sParaName = oWidgetParameter.getWidgetParamName();
			String sParamValue = (String)parameters.get(sParaName.toUpperCase());
			WidgetInstParameter oWidgetInstParameter = saveParameter( oWidgetInstance,oWidgetParameter,sParamValue);
			oWidgetInstParameters.addElement(oWidgetInstParameter);
        }
        return oWidgetInstParameters;
	}
	
	private String renderHtmlValue(Template template, WidgetParameter oWidgetParameter, String sHtmlValue)
            throws WCMException {
        // Without a template the value only goes through unfilterForHTMLValue, whatever its field
        // type; with one, only the HTML and HTML_CHAR types are processed.
        if( template == null ) return CMyString.unfilterForHTMLValue(sHtmlValue);
        int nType = oWidgetParameter.getWidgetParamType();
        if(nType != WidgetConstants.FIELD_TYPE_HTML
            && nType != WidgetConstants.FIELD_TYPE_HTML_CHAR)
        {
            return sHtmlValue;
        }
        
        //处理大字段
        TemplateMgr oTemplateMgr = (TemplateMgr)DreamFactory.createObjectById("TemplateMgr");
        try
        {
            // Template appendixes in the value are processed first, with mode 2, and the result
            // then goes through getTextWithImgFilter. A failure in either step is rethrown as a
            // WCMException wrapping the cause.
            String sHtml = oTemplateMgr.processTemplateAppendixes(template,sHtmlValue, 2);
            return oTemplateMgr.getTextWithImgFilter(template, sHtml , false);
        }
        catch (Exception e)
        {
            throw new WCMException("处理大字段的模板附件时出现错误",e);
        }
    }
	
	/**
	 * 增加
	 * @param oWidgetInstance
	 * @param parameters
	 * @return
	 * @throws WCMException
	 */
	public WidgetInstParameters addParameters(WidgetInstance oWidgetInstance,Map parameters) throws WCMException
	{	
		// Same as saveParameters, so rows that already exist for the instance are updated rather
		// than added again.
		return saveParameters(oWidgetInstance,parameters);
	}

	/**
	 * 保存，根据是可以新增，也可以更新
	 * @param oWidgetInstance
	 * @param oWidgetParameter
	 * @param sParamValue
	 * @return
	 * @throws WCMException
	 */
	public WidgetInstParameter saveParameter(WidgetInstance oWidgetInstance,
			WidgetParameter oWidgetParameter, String sParamValue)
			throws WCMException {
		// A stored row with the same name is reused; only when none is found is a new row created
		// for this instance.
		WidgetInstParameter oWidgetInstParameter = this.getWidgetInstParameter(oWidgetInstance, oWidgetParameter.getWidgetParamName() );
		if( oWidgetInstParameter == null)
		{
			oWidgetInstParameter = WidgetInstParameter.createNewInstance();
			oWidgetInstParameter.setWidgetInstId( oWidgetInstance.getId());
			String sParaName = oWidgetParameter.getWidgetParamName();
			oWidgetInstParameter.setParamName(sParaName);
			
			sParamValue = CMyString.showNull(sParamValue, oWidgetParameter.getDefaultValue());
		}else{
			//提交的前台值优先级最高，替换原有的默认值，如果前台提交为null，默认值是db中的值
			sParamValue = CMyString.showNull(sParamValue, oWidgetInstParameter.getParamValue());
			
			// An existing row must pass validCanEditAndLock for the login user; this runs after
			// the value is chosen and before anything is saved.
			oWidgetInstParameter.validCanEditAndLock(ContextHelper.getLoginUser());
		}
		//如果资源实例参数值为null或空字符串，则用资源默认值
		sParamValue = CMyString.showNull(sParamValue, oWidgetParameter.getDefaultValue());
		//处理大字段
		Template template = Template.findById(oWidgetInstance.getTemplateId());
		sParamValue = renderHtmlValue(template, oWidgetParameter, sParamValue);
		oWidgetInstParameter.setParamValue( sParamValue );
		oWidgetInstParameter.save(ContextHelper.getLoginUser());
		
		return oWidgetInstParameter;
	}
	
	/**
	 * 删除所有的参数值对象
	 * @param oWidgetInstance
	 * @throws WCMException
	 */
	public void delete(WidgetInstance oWidgetInstance)	throws WCMException
	{
		// Removes only the instance's parameter rows, each deleted as the login user; the instance
		// itself is not deleted here.
		User loginUser = ContextHelper.getLoginUser();					

		//删除所有的参数值对象
		WidgetInstParameters oParameters = getWidgetInstParameters(oWidgetInstance, null);
	
		int nSize = oParameters.size();
	
		for (int i = 0; i < nSize; i ++ )
		{
			WidgetInstParameter oParameter = (WidgetInstParameter) oParameters.getAt(i);
			if (oParameter == null) continue;
			oParameter.delete(loginUser);
		}	
	}
}
