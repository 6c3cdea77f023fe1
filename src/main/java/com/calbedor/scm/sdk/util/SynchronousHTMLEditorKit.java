package com.calbedor.scm.sdk.util;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An HTML editor kit whose documents load synchronously, so a page set into an editor pane is
 * fully laid out (images included) before it is painted into an image.
 */
public class SynchronousHTMLEditorKit extends HTMLEditorKit {

	public Document createDefaultDocument() {
		HTMLDocument oDoc = (HTMLDocument) super.createDefaultDocument();
		// A negative priority makes HTMLDocument load on the calling thread, so the page is
		// complete when setPage returns.
		oDoc.setAsynchronousLoadPriority(-1);
		return oDoc;
	}
}
