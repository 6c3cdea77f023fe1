/*
 * Removes a photo document's image files from storage when that document is deleted, keeping any
 * file that other content still points to. The factory-built image-library manager supplies the
 * documents that quote the photo. Their HTML and the photo's related attachments are scanned to
 * build a comma-joined list of file names still in use. Only files missing from that list are
 * passed to FilesMan for deletion. Any failure is logged as a warning and never rethrown.
 */
package com.calbedor.wcm.photo;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import org.apache.log4j.Logger;

public class DocumentLCLisenterForPhoto implements IObjectLCListenerOnDel {
    private IImageLibMgr m_libManager = null;

    private static Logger s_logger = Logger.getLogger(DocumentLCLisenterForPhoto.class);

    /**
     * 构造函数
     */
    public DocumentLCLisenterForPhoto() {
        // The manager is created once per listener instance and is later used only to find the
        // documents that quote a photo.
        m_libManager = (IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
    }

    /**
     * 删除的时候把各种形态的图片文件删除清除
     * 
     * @param _oObjDeleted BaseObj
     * @param _nEventType int
     */
    public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) {
        // Deletions of objects other than documents are ignored, and so are documents whose
        // channel's site type is not 1.
        if (_oObjDeleted instanceof Document) {
            try {
                // 删除与该稿件相关的关系稿件的图片引用
                Document doc = (Document) _oObjDeleted;
                if (doc.getChannel().getSite().getType() == 1) { // 如果是在图片目录中进行删除，则需要检查关联稿件的内容
                    // Set when any quoting document links to the photo through an href. It then
                    // keeps the source file (SRCFILE) from being deleted.
                    boolean bUsed4PhotoSelf = false; // 文件是否被自己使用了
                    int nPhotoDocId = doc.getId();
                    Documents docs = m_libManager.getDocumentsQuoteImage(nPhotoDocId);
                    // 被引用的路径
                    Document tempDoc = null;
                    // Accumulates file names with a trailing comma each, e.g. "p1.jpg,p2.jpg,",
                    // and is later searched to decide which files survive.
                    String sUsedUrl = "";

                    for (int i = 0, size = docs.size(); i < size; i++) {
                        tempDoc = (Document) docs.getAt(i);
                        if (tempDoc != null) {
                            HtmlElementFinder finder = new HtmlElementFinder(tempDoc.getHtmlContent());
                            HtmlElement photo = null;
                            String photourl = null;
                            while ((photo = finder.findNextElement("img")) != null) {
                                // Only img tags marked fromphoto="1" count as references to
                                // library photos, and only the file-name part of their src is
                                // recorded.
                                if ("1".equals(photo.getAttributeValue("fromphoto"))) {
                                    photourl = getWebPic(photo.getAttributeValue("src"));
                                    if (!photourl.equals("")) {
                                        sUsedUrl += photourl + ",";
                                    }
                                    if (photo.getAttributeValue("href") != null) {
                                        bUsed4PhotoSelf = true;
                                    }
                                }
                            }
                        }
                    }

                    // 获取该稿件相关的图片稿件附件
                    String sWhere = "RelatePhotoIds = ? AND APPFLAG = 20";
                    WCMFilter filter = new WCMFilter("WCMAPPENDIX", sWhere, "");
                    filter.addSearchValues(nPhotoDocId);
                    Appendixes appendixs = Appendixes.openWCMObjs(null, filter);
                    Appendix tempAppendix = null;
                    for (int i = 0, size1 = appendixs.size(); i < size1; i++) {
                        tempAppendix = (Appendix) appendixs.getAt(i);
                        if (tempAppendix == null) {
                            continue;
                        }
                        if (tempAppendix.getFile() != null) {
                            sUsedUrl += tempAppendix.getFile() + ",";

                            // 删除各种形态图片引用
                            tempAppendix.removeProperty("RelatePhotoIds");
                            // Each detached attachment is saved as the current login user. A save
                            // failure jumps to the catch block, so no image files are deleted.
                            tempAppendix.save(ContextHelper.getLoginUser());
                        }
                    }

                    String pics = doc.getRelateWords();
                    if (!CMyString.isEmpty(pics)) {
                        // The related words hold the photo's file names for every size,
                        // comma-separated.
                        String[] temp = pics.split(",");
                        // 删除图片文件
                        FilesMan fileMan = FilesMan.getFilesMan();
                        for (int i = 0, len = temp.length; i < len; i++) {
                            // A file is kept when its name occurs anywhere in sUsedUrl as a
                            // substring, and deleted otherwise.
                            if (sUsedUrl.indexOf(temp[i]) < 0) {
                                fileMan.deleteFile(temp[i]);
                            }
                        }
                        // 删除原图
                        pics = doc.getAttributeValue("SRCFILE");
                        if (!CMyString.isEmpty(pics)) {
                            if (!bUsed4PhotoSelf) {
                                fileMan.deleteFile(pics);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Files not yet reached stay on disk when an exception occurs.
                s_logger.warn("fail to delete the relate files!", e);
            }
        }

    }

    /**
     * Reduces an img src to a bare file name: "a/b/p.jpg" gives "p.jpg". A value with no slash is
     * kept whole only if it starts with "W0". Otherwise, including null, the result is "", which
     * callers skip.
     */
    private String getWebPic(String attributeValue) {
        String sResult = "";
        if (attributeValue != null) {
            int nIndex = attributeValue.lastIndexOf('/');
            if (nIndex >= 0) {
                sResult = attributeValue.substring(nIndex + 1);
            } else if (attributeValue.startsWith("W0")) {
                sResult = attributeValue;
            }
        }
        return sResult;
    }

}
