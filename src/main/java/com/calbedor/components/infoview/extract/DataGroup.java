/*
 * Holds one form binding: a slash-separated bind path, the dom4j element it is bound to and the
 * View that owns it. getName derives a flat name from the path, and the two setters write
 * attributes onto the bound element.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.extract.manifest.View;

import org.dom4j.Element;

/**
 * 表单数据模型
 *
 */
public class DataGroup {
    /** 绑定名称 */
    private String m_sBindname;

    /** 绑定到的XML节点 */
    private Element m_oBindElement;

    /** 属于哪一个View */
    private View m_oOwnerView;

    DataGroup(String sBindName, Element oBindElement, View oOwnerView) {
        m_sBindname = sBindName;
        m_oOwnerView = oOwnerView;
        m_oBindElement = oBindElement;
    }

    public String getName() {
        // Each path step loses everything up to its first colon, and the steps are joined with
        // '_', so "ns:a/ns:b" gives "a_b". A step with no colon has indexOf -1 and is kept whole.
        String[] aElementName = m_sBindname.split("/");
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < aElementName.length; i++) {
            if (i != 0)
                temp.append('_');
            int iIndex = aElementName[i].indexOf(':');
            String elementName = aElementName[i].substring(iIndex + 1);
            temp.append(elementName);
        }

        return temp.toString();
    }
    public String getBindname() {
        return m_sBindname;
    }

    public int getViewID() {
        // Gives 0 when no owning view was supplied.
        return m_oOwnerView==null?0:m_oOwnerView.getViewID();
    }

    public void setTRSObjectID(int iTRSObjectID) {
        String sTRSObjectID = String.valueOf(iTRSObjectID);
        // dom4j addAttribute replaces any earlier value of this attribute, so repeated calls keep
        // only the last id.
        m_oBindElement.addAttribute("trs_obj_id", sTRSObjectID);
    }

    public void enablePublish(boolean bEnable) {
        // Stored as "1" or "0" on the bound element.
        String sEnable = bEnable ? "1" : "0";
        m_oBindElement.addAttribute("trs_obj_publish", sEnable);
    }
}
