/*
 * Hooks video data into document XML import: the converter passed in, which must be an
 * XmlToDocumentConverter or the cast fails, registers the XVideo class for the XWCMVIDEO_SP2
 * table.
 */
package com.calbedor.components.video.domain;

import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.domain.IDocumentImporterConverter;
import com.calbedor.components.wcm.content.domain.XmlToDocumentConverter;

public class XVideoImportConvertor implements IDocumentImporterConverter {

    public void registerConverter(Object converterObj) {
        XmlToDocumentConverter converter = (XmlToDocumentConverter) converterObj;
        converter.registPersistentObj("XWCMVIDEO_SP2", XVideo.class);
    }
}
