/*
 * Service entry points for changing templates in bulk, open only to administrators. Each method
 * builds the query filter on WCMTEMPLATE. When isUseTemplate is "1" it joins WCMTEMPLATEEMPLOY and
 * puts the join condition in front of any caller condition, then passes the filter to a
 * TemplateAddAnalyseMgr obtained from DreamFactory by id.
 */
package com.calbedor.template.analyse;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TemplateAddAnalyseServiceProvder implements ISelfDefinedServiceProvider {
    private static Logger logger = Logger.getLogger(TemplateAddAnalyseServiceProvder.class);

    public Map<String, List<String>> modifyTemplate(MethodContext methodContext) throws WCMException {
        User user = ContextHelper.getLoginUser();
        // The administrator check runs before the filter is touched, so a non-admin call leaves no
        // changes behind.
        if (!user.isAdministrator())
            throw new WCMException("您不是管理员，不能进行批量模板修改");
        String analyseCode = methodContext.getValue("analyseCode");
        WCMFilter filter = methodContext.getExtraWCMFilter();
        String isUseTemplate=methodContext.getValue("isUseTemplate");
        // Overwrites any table list the caller's extra filter had, so the query always starts from
        // WCMTEMPLATE alone.
        filter.setFrom("WCMTEMPLATE");
        if("1".equalsIgnoreCase(isUseTemplate)){
        	filter.setFrom("WCMTEMPLATEEMPLOY,WCMTEMPLATE");
        	String where="WCMTEMPLATEEMPLOY.TEMPLATEID=WCMTEMPLATE.TEMPID";
        	// Example: the caller's where "WCMTEMPLATE.FOLDERID=5" becomes
        	// "WCMTEMPLATEEMPLOY.TEMPLATEID=WCMTEMPLATE.TEMPID AND WCMTEMPLATE.FOLDERID=5". An
        	// empty where leaves only the join condition.
        	if(!CMyString.isEmpty(filter.getWhere())){
        		where+=" AND "+filter.getWhere();
        	}
        	filter.setWhere(where);
        }
        return ((TemplateAddAnalyseMgr) DreamFactory.createObjectById("TemplateAddAnalyseMgr")).addAnalyseCode(filter, analyseCode);
    }

    public Map<String, List<String>> rollBackModifiedTemplate(MethodContext methodContext) throws Throwable {
        User user = ContextHelper.getLoginUser();
        if (!user.isAdministrator())
            throw new WCMException("您不是管理员，不能进行批量模板修改");
        WCMFilter filter = methodContext.getExtraWCMFilter();
        String isUseTemplate=methodContext.getValue("isUseTemplate");
        // Builds the same filter as modifyTemplate, so a rollback can target exactly the templates
        // that were changed, given the same parameters.
        filter.setFrom("WCMTEMPLATE");
        if("1".equalsIgnoreCase(isUseTemplate)){
        	filter.setFrom("WCMTEMPLATEEMPLOY,WCMTEMPLATE");
        	String where="WCMTEMPLATEEMPLOY.TEMPLATEID=WCMTEMPLATE.TEMPID";
        	if(!CMyString.isEmpty(filter.getWhere())){
        		where+=" AND "+filter.getWhere();
        	}
        	filter.setWhere(where);
        }
        return ((TemplateAddAnalyseMgr) DreamFactory.createObjectById("TemplateAddAnalyseMgr")).rollBackTemplate(filter);
    }

}
