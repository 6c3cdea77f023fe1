/*
 * Keeps the ISOBJDELETED flag of each FlowDoc that refers to a modified Flowable object in step
 * with that object's own deleted state. If the object cannot be turned into flow content, the
 * listener logs an error and returns without changes.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.Flowable;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

public class FlowableLCListenerAfterModify implements IObjectLCListenerOnModify
{
	private static Logger logger = Logger.getLogger(FlowableLCListenerAfterModify.class );
	public FlowableLCListenerAfterModify()
	{
		
	}

	public void notifyOnModifyObj(final BaseObj pObject, int nEventType)
			throws WCMException {

		if (!(pObject instanceof Flowable))
		{
			return;
		}
		CMSObj oCMSObj = (CMSObj) pObject;
        IFlowContent oFlowContent = null;
        try{
        	oFlowContent = FlowContentFactory.makeFlowContent(oCMSObj);
        }catch(Exception e){
        	logger.error("FlowableLCListenerAfterModify无法监听当前对象[" + pObject.getClass().getName() + "]的修改!");
			return;
		}
		if (oFlowContent == null) {
			logger.error("FlowableLCListenerAfterModify无法监听当前对象[" + pObject.getClass().getName() + "]的修改!");
			return;
		}
		
		// The deleted state comes from the flow content, not from the raw object.
		boolean bObjDeleted = oFlowContent.isDeleted();
		WCMFilter oFilter = new WCMFilter("", "OBJTYPE=? and OBJID=?", "");
		oFilter.addSearchValues(oCMSObj.getWCMType());
		oFilter.addSearchValues(oCMSObj.getId());
		// Finds every FlowDoc for this object by type and ID; a null user is passed to the query.
		FlowDocs oDocs = FlowDocs.openWCMObjs(null, oFilter);
		if (oDocs.size() <= 0)
		{
			return;
		}
		FlowDoc oDoc = null;
		int nCount = oDocs.size();
		for (int i=0; i<nCount; i++)
		{
			oDoc = (FlowDoc) oDocs.getAt(i);
			if (oDoc == null)
				continue;
			// 只在删除标志与源对象状态不一致时更新
			if (oDoc.getPropertyAsBoolean("isObjDeleted", false) != bObjDeleted)
			{
				oDoc.setObjDeleted(bObjDeleted);
				oDoc.save();
			}
		}
	}
	

}
