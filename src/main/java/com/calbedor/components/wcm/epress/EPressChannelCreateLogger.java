/*
 * Records a log entry for creating an e-press channel. The logged folder is the parent channel
 * named by ParentId or, when ParentId is not positive, the site named by SiteId.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class EPressChannelCreateLogger extends AbstractLogger {
    public int startLog(MethodConfig methodConfig, MethodContext methodcon) {
    	// Returns 0 without logging when the site or a requested parent is missing or deleted, or
    	// when any exception occurs; otherwise it returns the result of log().
    	int siteId = methodcon.getValue("SiteId", 0);
    	int parentId = methodcon.getValue("ParentId", 0);
    	try {
	    	BaseChannel oParentFolder = null;
	    	WebSite site = WebSite.findById(siteId);
	    	if (site == null || site.isDeleted()) {
	    		return 0;
	    	}
	    	Channel channel = null;
	    	if (parentId > 0) {
	    		channel = Channel.findById(parentId);
	    		if (channel == null || channel.isDeleted()) {
	    			return 0;
	    		} else {
	    			oParentFolder = channel;
	    		}
	    	}
	    	if (oParentFolder == null) {
	    		oParentFolder = site;
	    	}
	    	String title = "创建电子报栏目";
	    	return log(methodConfig, title, oParentFolder);
    	} catch (Exception ex) {
    		return 0;
    	}
    }
}
