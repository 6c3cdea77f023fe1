/*
 * Logs creating a site modelled on an existing one, appending the source site given by SrcSiteId
 * after the method's description.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class SiteCreateFromLogger extends AbstractLogger
{
    public SiteCreateFromLogger()
    {
    }

    public int startLog(MethodConfig methodconfig, MethodContext methodcontext)
    {
        int nResult = 0;
        try
        {
            StringBuffer stringbuffer = new StringBuffer(64);
            stringbuffer.append(methodconfig.getDesc());
            // SrcSiteId defaults to 0 when absent; the site found, possibly null, is both appended
            // and passed as the subject.
            WebSite website = WebSite.findById(methodcontext.getValue("SrcSiteId", 0));
            stringbuffer.append(website);
            nResult = log(methodconfig, stringbuffer.toString(), website);
        }
        catch(Exception e) { }
        // Any exception leaves nResult at 0.
        return nResult;
    }

    public String getClassDesc()
    {
        return "类似创建站点";
    }
}
