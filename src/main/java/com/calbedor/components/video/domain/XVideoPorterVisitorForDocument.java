/*
 * Exports and imports the video records linked to a document while documents are ported. On export
 * it looks up the document's videos, turns the whole list into one XML element and appends it
 * under the parent element given in the parameter array. On import it reads the child objects
 * under a fixed tag, points each one at the importing document's id and saves it. Only Document
 * objects are handled, which registerTargetClassName declares; any other object returns at once.
 */
package com.calbedor.components.video.domain;

import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.service.portervisitors.IPorterVisitor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.XmlObject;

import java.util.List;

import org.dom4j.Element;

public class XVideoPorterVisitorForDocument implements IPorterVisitor {
    public XVideoPorterVisitorForDocument() {
    }

    public void doExport(BaseObj bo, Object oParm) throws Exception {
        if (!(bo instanceof Document))
            return;

        Document currDoc = (Document) bo;
        XVideoMgr videoMgr = WCMContextHelper.getXVideoMgr();

        List list = null;
        try {
            list = videoMgr.findXVideos(currDoc);
        } catch (WCMException e) {
            e.printStackTrace();
        }

        // A failed lookup is only printed, so it falls through with a null list and the export is
        // skipped the same way as when the document has no videos.
        if (list == null || list.size() <= 0) return;

        Element[] elements = new Element[1];
        elements[0] = new ObjToXmlConverter().toXmlElement(list,
                null);

        // oParm must be an array holding the converter at index 0 and the parent element at index
        // 1; any other shape fails on these casts.
        Object[] oParms = (Object[]) oParm;
        BaseObjToXmlConverter converter = (BaseObjToXmlConverter) oParms[0];
        converter.addChildElements((Element) oParms[1], elements);
    }

    public void doImport(BaseObj bo, XmlObject xmlo, Object oParm)
            throws Exception {
        if (!(bo instanceof Document))
            return;
        Document currDoc = (Document) bo;

        XmlObject[] children = xmlo.getChild("XWCMVIDEO_SP2S");

        if (children == null || children.length <= 0)
            return;
        for (int i = 0; i < children.length; i++) {
            XVideo xvideo = (XVideo) children[i].getCurrentObj();
            // Each imported video is re-pointed at the current document's id before saving, so the
            // document id carried in the XML is not kept.
            xvideo.setDocId(currDoc.getDocId());
            xvideo.save();
        }
    }

    public String[] registerTargetClassName() {
        return new String[]{Document.class.getName()};
    }
}
