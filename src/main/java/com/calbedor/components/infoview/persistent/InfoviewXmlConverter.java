/*
 * Converts form objects to XML through the base converter, adding no child elements because
 * getChildElement returns null.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import org.dom4j.Element;

public class InfoviewXmlConverter extends BaseObjToXmlConverter {

	protected Element[] getChildElement(BaseObj baseobj) throws WCMException {
		return null;
	}

}
