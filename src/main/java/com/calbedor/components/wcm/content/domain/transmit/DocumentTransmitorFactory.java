/*
 * Chooses a transmitor per document: a positive DocKind property selects MetaViewDataTransmitor,
 * and anything else selects DefaultTransmitor.
 */
package com.calbedor.components.wcm.content.domain.transmit;

import com.calbedor.components.wcm.content.persistent.Document;

public class DocumentTransmitorFactory implements IDocumentTransmitorFactory {
	public IDocumentTransmitor getTransmitor(Document doc) {
		if (doc.getPropertyAsInt("DocKind", 0) > 0) {
			return new MetaViewDataTransmitor();
		} else {
			return new DefaultTransmitor();
		}
	}
}
