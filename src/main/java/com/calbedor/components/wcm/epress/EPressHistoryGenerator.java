/*
 * Builds the history outline pages of one channel for a given date. It wraps the channel's publish
 * folder in an EpressFolderWrapper and passes page and task contexts built on it to
 * PageGenerator.generateOutlines. The action flag decides whether a PublishTask is created;
 * without one the task context receives null.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

/**
 * Generates the history outline pages of an e-press channel.
 */
public class EPressHistoryGenerator {
    /**
     * A null channel is rejected only when generate runs.
     */
    private Channel m_oChannel    = null;
    private boolean m_zPubAction  = true;
    public EPressHistoryGenerator(Channel oChl) {
    	// By default a publish task is created.
    	this(oChl,true);
    }
    
    /**
     * 
     * @param oChl e-press channel
     * @param action whether a publish task is created<br>
     */
    public EPressHistoryGenerator(Channel oChl,boolean action) {
        m_oChannel = oChl;
        m_zPubAction = action;
    }

    public void generate() throws WCMException {
    	// Uses the current time as the history date.
    	generate(CMyDateTime.now());
    }

    public void generate(CMyDateTime cdt) throws WCMException {
        if (m_oChannel == null) {
            throw new WCMException(20,
            "\u6ca1\u6709\u6307\u5b9a\u6709\u6548\u7684\u7535\u5b50\u62a5\u9891\u9053,\u4e0d\u80fd\u4ea7\u751f\u5386\u53f2\u6570\u636e!");
        }
        // The context is set up as the system user before any publish element is built.
        ContextHelper.initContext(User.getSystem());
        IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(m_oChannel); 
        // Folders that do not allow outline page tasks are skipped quietly, with no error.
        if(!folder.canDoOutlinePageTask()){
        	return;
        }       
        EpressFolderWrapper efw = new EpressFolderWrapper(folder,cdt);
        PublishTask task = null;
        if(m_zPubAction){
        	task = new PublishTask();
        }
        PublishTaskContext context = new PublishTaskContext(task, efw);
        PublishPageContext ppc = new PublishPageContext(efw,context);
        // A null date passed directly leaves HISTORYDATE unset, while the wrapper still receives
        // null.
        if(cdt!=null){
        	ppc.setExtraAttribute("HISTORYDATE",cdt.toString());
        }
        PageGenerator.generateOutlines(ppc);
    }
    
    /**
     * Manual run for one fixed channel and date; any failure is printed.
     */
    public static void main(String[] args){
        try {
			Channel chl = Channel.findById(510);
			EPressHistoryGenerator epg = new EPressHistoryGenerator(chl);
			CMyDateTime cdt=CMyDateTime.now();
			cdt.setDateWithString("2007-03-04",0);
			epg.generate(cdt);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
