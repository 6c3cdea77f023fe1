/*
 * Locates the government-information metadata views. Two views share the name GovInfo and differ
 * only in their description, so each finder filters on name and description together. Each returns
 * the first match, or null when none exists. isGovInfoView compares the name alone and so accepts
 * either view.
 */
package com.calbedor.components.govinfo;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class GovInfoViewFinder {

	private final static String ms_ViewDesc = "政府公开信息";

	private final static String ms_ChildViewDesc = "下级公开信息";
	
	private final static String ms_ViewName = "GovInfo";
	
	public static boolean isGovInfoView(MetaView oView){
		
		if(ms_ViewName.equals(oView.getName())){
			return true;
		}
		
		return false;
	}
	
	public static MetaView findMetaViewOfGovInfo(User user) throws WCMException {
		
		// The search values fill the two '?' placeholders in order: name first, then description.
		WCMFilter fltr = new WCMFilter("", "VIEWNAME=? AND VIEWDESC=?", "", "");
		fltr.addSearchValues(ms_ViewName);
		fltr.addSearchValues(ms_ViewDesc);
		MetaViews oViews = MetaViews.openWCMObjs(user,fltr);
		
		if(oViews.size() == 0){
			return null;
		}
		
		return (MetaView)oViews.getAt(0);
	}
	
	public static MetaView findMetaViewOfChildGovInfo(User user) throws WCMException {
		
		WCMFilter fltr = new WCMFilter("", "VIEWNAME=? AND VIEWDESC=?", "", "");
		fltr.addSearchValues(ms_ViewName);
		fltr.addSearchValues(ms_ChildViewDesc);
		MetaViews oViews = MetaViews.openWCMObjs(user,fltr);
		
		if(oViews.size() == 0){
			return null;
		}
		
		return (MetaView)oViews.getAt(0);
	}
}
