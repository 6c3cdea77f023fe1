/*
 * Reads and writes the parameter values of widget instances. getParameters merges the widget's
 * declared parameter defaults with the stored instance values into a map keyed by upper-case name.
 * saveParameters walks the declared parameters and, for each one, finds or creates the instance
 * record and chooses a value: the supplied one, else the stored one, else the default. It passes
 * values of HTML field types through template attachment processing and saves each record. Every
 * query goes through getWidgetInstParameters, which always restricts results to the given
 * instance's id.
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

/**
 * 资源块实例参数对象
 *
 */
public class WidgetInstParameterMgr implements IWidgetInstParameterMgr {

    /**
     * The parameter-definition manager is looked up through DreamFactory once, when this manager
     * is created.
     */
    IWidgetParameterMgr m_oWidgetParameterMgr = (IWidgetParameterMgr) DreamFactory.createObjectById("IWidgetParameterMgr");
    
    public WidgetInstParameterMgr() {
    }
    
    /*
     * 查询出指定资源块实例的所有参数
     */
    public Map getParameters(WidgetInstance oInst) throws WCMException {
        WidgetInstParameters oInstParameters = getWidgetInstParameters(oInst,null);
        //返回资源参数，包括资源参数的默认值以及实例参数中的具体值
        WidgetParameters oParameters = m_oWidgetParameterMgr.query(oInst.getWidget());
        // Keys are upper-case names, matching how saveParameters later looks values up.
        Map mapResults = new HashMap();
        //初始化返回结果集：存放默认值
        for (int i=0,len=oParameters.size();i<len;i++){
        	WidgetParameter oParameter = (WidgetParameter)oParameters.getAt(i);
        	if(oParameter==null) 
        		continue;
    		// Defaults are put in first so that stored instance values overwrite them under the
    		// same key. For example, a default COUNT=5 and a stored count=8 give COUNT→8.
    		mapResults.put(oParameter.getWidgetParamName().toUpperCase(), CMyString.showNull(oParameter.getDefaultValue()));
        }
        
        //累加实例参数及其参数值
        for (int i=0,len=oInstParameters.size();i<len;i++){
        	WidgetInstParameter oInstParameter = (WidgetInstParameter)oInstParameters.getAt(i);
        	if(oInstParameter==null) 
        		continue;
    		// Stored values are added even for names the widget no longer declares.
    		mapResults.put(oInstParameter.getParamName().toUpperCase(), oInstParameter.getParamValue());
        }
        // The instance id is added last under "#WIDGETINSTID" as a string, so it overwrites any
        // parameter stored under that key.
        mapResults.put("#WIDGETINSTID", String.valueOf(oInst.getId()));
        return mapResults;
    }
    
    /*
     * 返回指定的参数名（暂不支持含参数默认值处理）
     */
    public Map getParameters(WidgetInstance oInst,String sParamNames)throws WCMException{
        // Wrapping in commas restricts matches to whole names. For example, "A,B" becomes ",A,B,",
        // so "A" matches but "AB" does not. A space after a comma, as in "A, B", stops "B" from
        // matching. A null sParamNames throws NullPointerException.
        String sFilter = ","+sParamNames.toUpperCase()+",";
    	WidgetInstParameters oInstParameters = getWidgetInstParameters(oInst,null);
        Map mapResults = new HashMap();
        WidgetInstParameter oInstParameter;
        //累加实例参数及其参数值
        for (int i=0,len=oInstParameters.size();i<len;i++){
        	oInstParameter = (WidgetInstParameter)oInstParameters.getAt(i);
        	if(oInstParameter==null) 
        		continue;
        	String sParamName = oInstParameter.getParamName().toUpperCase();
        	if(sFilter.indexOf(","+sParamName+",")>=0)
        		mapResults.put(sParamName, oInstParameter.getParamValue());
        }
        return mapResults;
    }
    
    /*
     * 取得指定过滤条件的实例参数
     */
    public WidgetInstParameters getWidgetInstParameters(WidgetInstance oInst,WCMFilter filter) throws WCMException{
    	
        // The instance-id condition is always present, and the caller's filter only narrows it
        // further.
        WCMFilter oFilter = new WCMFilter(null, "WidgetInstId=?", null);
        oFilter.addSearchValues(oInst.getId());
        oFilter = oFilter.mergeWith(filter);
        
        return WidgetInstParameters.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
    }
    
    /*
     * 取得指定名称的实例参数对象（暂不考虑该资源块下参数名重复现象）
     */
    public WidgetInstParameter getWidgetInstParameter(WidgetInstance oInst,String sInstParamName) throws WCMException{
    	
        // The name is compared as given. saveParameter passes it upper-cased, which matches the
        // names isValid stores.
        WCMFilter oFilter = new WCMFilter(null, "ParamName=?", null);
        oFilter.addSearchValues(sInstParamName);
        WidgetInstParameters oInstParameters = getWidgetInstParameters(oInst,oFilter);
        WidgetInstParameter oInstParameter;
        //返回第一个有效的实例参数
        for (int i=0,len=oInstParameters.size();i<len;i++){
        	oInstParameter = (WidgetInstParameter)oInstParameters.getAt(i);
        	if(oInstParameter==null) 
        		continue;
        	// When several records share the name, the first non-null one in the loaded order is
        	// returned.
        	return oInstParameter;
        }
        return null;
    }
    
    /*
     * 存储指定资源块实例的所有参数
     */
    public WidgetInstParameters saveParameters(WidgetInstance oInst, Map sParams) throws WCMException {
    	// Only parameters the widget declares are saved, in declaration order. Map entries for
    	// other names are ignored.
    	WidgetInstParameters oResults = WidgetInstParameters.createNewInstance(ContextHelper.getLoginUser());
        // 查询出当前资源块模板中的所有参数
        Widget oWidget = oInst.getWidget();
        WidgetParameters oWidgetParameters = m_oWidgetParameterMgr.query(oWidget);
        //依次对参数集进行存储
        for (int i=0,len=oWidgetParameters.size();i<len;i++){
        	WidgetParameter oParam = (WidgetParameter)oWidgetParameters.getAt(i);
        	if(oParam==null)
        		continue;
        	oResults.addElement(saveParameter(oInst,oParam,
        			(String)sParams.get(oParam.getWidgetParamName().toUpperCase())));
        }
        return oResults;
    }
    
    /**
     * 对参数值进行特定处理
     * @param sParamValue
     * @return
     * @throws WCMException 
     */
	private String renderHtmlValue(Template oTemplate,WidgetParameter oWidgetParameter ,
            String sParamValue) throws WCMException {
		// Without a template, every value, whatever its type, goes through unfilterForHTMLValue.
		if (oTemplate == null)
			return CMyString.unfilterForHTMLValue(sParamValue);
		// With a template, only FIELD_TYPE_HTML (12) and FIELD_TYPE_HTML_CHAR (16) values are
		// processed. All other types are returned unchanged.
		int nWidgetParamType = oWidgetParameter.getWidgetParamType();
		// 仅大文本、编辑器类型需处理模板附件
		if (nWidgetParamType != WidgetConstants.FIELD_TYPE_HTML
				&& nWidgetParamType != WidgetConstants.FIELD_TYPE_HTML_CHAR)
			return sParamValue;

		TemplateMgr oTemplateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
		// Any failure during attachment or image processing is rethrown as a WCMException that
		// keeps the cause.
		try {
			// 以输入过滤方式处理模板附件
			sParamValue = oTemplateMgr.processTemplateAppendixes(oTemplate,
					sParamValue, 2);
			return oTemplateMgr.getTextWithImgFilter(oTemplate, sParamValue,
					false);
		} catch (Exception ex) {
			throw new WCMException("处理大字段的模板附件时出现错误", ex);
		}
	}
    
    /*
     * 添加指定资源块实例的所有参数
     */
    public WidgetInstParameters addParameters(WidgetInstance oInst, Map sParams) throws WCMException {
    	// Behaves exactly like saveParameters, including updating records that already exist.
    	return saveParameters(oInst,sParams);
    }
    
    /**
     * 保存实例的一个指定参数
     * @param oInst Widget实例
     * @param oParam 资源参数
     * @param sParamValue 资源参数值（由前台模板中提供，如果无支持默认值）
     * @return
     * @throws WCMException
     */
    private WidgetInstParameter saveParameter(WidgetInstance oInst , WidgetParameter oParam ,String sParamValue) throws WCMException{
    	//新参数：如果有传入，则处理之，没有则使用默认值
        WidgetInstParameter oInstParameter = getWidgetInstParameter(oInst,oParam.getWidgetParamName().toUpperCase());
        // A new record takes the supplied value or the widget default. An existing record takes
        // the supplied value or keeps its stored value.
        if (oInstParameter == null) {
            oInstParameter = WidgetInstParameter.createNewInstance();
            oInstParameter.setWidgetInstId(oInst.getId());
            oInstParameter.setParamName(oParam.getWidgetParamName());
            sParamValue = CMyString.showNull(sParamValue, oParam.getDefaultValue());
        }
	        // 已经存在的参数：没有传入则保留原值
        else{
        	sParamValue = CMyString.showNull(sParamValue,oInstParameter.getParamValue());
        }
        // The default is applied again, so an existing record with no stored value and no supplied
        // value also ends up with the default.
        String finalValue = CMyString.showNull(sParamValue, oParam.getDefaultValue());

		// 处理参数值的变化
        Template oTemplate = Template.findById(oInst.getTemplateId());
        finalValue = renderHtmlValue(oTemplate,oParam,finalValue);
        
        // setParamValue decides between the short column and the CLOB by byte length.
        oInstParameter.setParamValue(finalValue);

        // Each parameter is saved on its own as it is processed.
        oInstParameter.save(ContextHelper.getLoginUser());
        
        return oInstParameter;
    }
    
    /*
     * 删除指定的资源块实例参数
     */
    public void delete(WidgetInstance oInst) throws WCMException{
    	User oUser = ContextHelper.getLoginUser();
    	// Each record is loaded and deleted one at a time, skipping null entries.
    	WidgetInstParameters oInstParameters = getWidgetInstParameters(oInst,null);
    	WidgetInstParameter oInstParameter;
        //依次删除实例参数
        for (int i=0,len=oInstParameters.size();i<len;i++){
        	oInstParameter = (WidgetInstParameter)oInstParameters.getAt(i);
        	if(oInstParameter==null) 
        		continue;        	
        	oInstParameter.delete(oUser);
        }
    }
}
