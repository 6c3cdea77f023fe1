/*
 * Adds child-tree data to ClassInfo objects during JSON conversion, but only while the hasChildren
 * special flag holds "true". For each converted object it asks the manager whether the id resolves
 * to a ClassInfo, then loads rows whose PARENTID equals that id and stores them under Children
 * with a hasChildren boolean.
 */
package com.calbedor.gov.editorcenter.systemTool;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJsonPropertyForClassInfo implements ISpecialJSONPropertyParser{
	
	private static Logger logger = Logger.getLogger(SpecialJsonPropertyForClassInfo.class);
	/**
	 * Built by DreamFactory under the id IClassifiedInfoMgr and cast to the concrete class.
	 */
	private ClassifiedInfoMgr classInfoMgr = (ClassifiedInfoMgr)DreamFactory.createObjectById("IClassifiedInfoMgr");
	
	@Override
	public void transformSpecialPropertyMap(BaseObj obj,Map<String, Object> hProperties) {
		doWithClassInfoTree(obj, hProperties);
	}
	
	private void doWithClassInfoTree(BaseObj obj,Map<String, Object> hProperties){
		if(!isSpecialJsonOpen(ClassInfoServiceProvider.HASCHILDREN))
			return;
		
		try {
			if(this.classInfoMgr.hasChildren(obj.getId())){
				WCMFilter filter = new WCMFilter();
				filter.setWhere("PARENTID = ?");
				// Children come back with the highest CLASSORDER first.
				filter.setOrder("CLASSORDER desc");
				filter.addSearchValues(obj.getId());
				ClassInfos classInfos =ClassInfos.openWCMObjs(ContextHelper.getLoginUser(), filter);
				if(classInfos != null && classInfos.size() > 0){
					// Keeps the flag set to true while Children is stored.
					WCMJSONHelper.setJSONSpecial(ClassInfoServiceProvider.HASCHILDREN, Boolean.TRUE.toString());
					hProperties.put("Children", classInfos);
					hProperties.put(ClassInfoServiceProvider.HASCHILDREN, true);
				}else{
					hProperties.put(ClassInfoServiceProvider.HASCHILDREN, false);
				}
			}else{
				hProperties.put(ClassInfoServiceProvider.HASCHILDREN, false);
			}
		} catch (WCMException e) {
			// A lookup failure is only logged, leaving hProperties without a hasChildren entry.
			logger.error(e.getMessage(),e);
		}
	}
	
	private boolean isSpecialJsonOpen(String _sKey ){
		// An unset flag gives null, which equalsIgnoreCase treats as false.
		return Boolean.TRUE.toString().equalsIgnoreCase((String)WCMJSONHelper.getJSONSpecial(_sKey));
	}
	@Override
	public String[] registerClassNames() {
		return new String[]{ClassInfo.class.getName()};
	}
}
