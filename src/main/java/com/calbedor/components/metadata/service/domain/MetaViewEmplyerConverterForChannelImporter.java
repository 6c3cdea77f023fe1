/*
 * Registers MetaViewEmployer with the XML-to-object converter under the XWCMMETAVIEWEMPLOYER name,
 * so channel import can build those objects; the argument is cast and must be an
 * XmlToObjConverter.
 */
package com.calbedor.components.metadata.service.domain;

import com.calbedor.components.metadata.center.MetaViewEmployer;
import com.calbedor.components.wcm.content.domain.IChannelImporterConverter;
import com.calbedor.infra.persistent.XmlToObjConverter;

public class MetaViewEmplyerConverterForChannelImporter implements
		IChannelImporterConverter {

	@Override
	public void registerConverter(Object converter) {
		((XmlToObjConverter)converter).registPersistentObj("XWCMMETAVIEWEMPLOYER" , MetaViewEmployer.class);
	}

}
