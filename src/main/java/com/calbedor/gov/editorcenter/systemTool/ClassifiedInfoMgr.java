/*
 * Reports true when a ClassInfo with the given id exists, false when findById returns null.
 */
package com.calbedor.gov.editorcenter.systemTool;

import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.infra.common.WCMException;

public class ClassifiedInfoMgr implements IClassifiedInfoMgr{
	
	@Override
	public boolean hasChildren(int parentId) throws WCMException{
		ClassInfo classInfo = ClassInfo.findById(parentId);
		return (classInfo != null);
	}
}
