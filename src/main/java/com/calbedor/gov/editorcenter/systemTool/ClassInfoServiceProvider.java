/*
 * Serves one ClassInfo by the request's object id and switches on the hasChildren JSON flag that
 * SpecialJsonPropertyForClassInfo checks before expanding child classes.
 */
package com.calbedor.gov.editorcenter.systemTool;

import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class ClassInfoServiceProvider implements ISelfDefinedServiceProvider{

	public static final String HASCHILDREN = "hasChildren";
	
	public ClassInfo getCompleteClassInfo(MethodContext methodContext) throws Throwable {
		
		ClassInfo classInfo = null;
		int objectId = methodContext.getObjectId();
		// Ids of zero or below leave the result null, yet the flag is still set.
		if(objectId>0){
			classInfo = ClassInfo.findById(objectId);
		}
		WCMJSONHelper.setJSONSpecial(HASCHILDREN, Boolean.TRUE.toString());
		return classInfo;
	}
	
}
