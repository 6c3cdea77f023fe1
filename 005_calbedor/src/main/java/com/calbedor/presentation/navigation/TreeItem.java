/*
 * Renders a navigation tree as nested HTML for a page whose script holds an array named
 * m_arTRSTrees, with one entry per tree. The constructor links the nodes: each new node appends
 * itself to its parent and takes its depth and sibling position from it, so a tree is built
 * top-down with children in display order. toHTML on a root then walks the tree recursively. For
 * each node it emits indent images, a join or plus/minus toggle, an item icon, an optional
 * checkbox or radio, and a link, and it wraps the children in a div that the open flag shows or
 * hides. Icons come from one static table shared by every tree, and all element ids and script
 * calls combine the tree index with the node id.
 */
package com.calbedor.presentation.navigation;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.presentation.common.PageViewConstants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A node stores none of its rendered state: every toHTML call works out the icons again from
 * depth, flags and sibling position. So the open flag, type and checked flag must be set, and all
 * siblings must exist, before rendering, because isLast reads the parent's current child count.
 */
public class TreeItem {

    /**
     * Static and public, so any change made here, such as a different link target, applies to
     * every tree rendered afterwards in the same JVM. A key with no entry yields null, which
     * string concatenation prints as the text "null" inside the src attribute.
     */
    public static Hashtable m_hTreeRes = new Hashtable(20);
    static{
        // Frame or window name used as the target of every item link.
        m_hTreeRes.put("target", "main");
        m_hTreeRes.put("icon_e", "../images/trstree_empty.gif");
        m_hTreeRes.put("icon_l", "../images/trstree_line.gif");
        // Item icons (flag 4 set) and join slots (flag 2 set) share this key space; for example 36
        // is a root without children and 60 is an open root with children, and both map to the
        // base image.
        m_hTreeRes.put("icon_32", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_36", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_48", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_52", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_56", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_60", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_16", "../images/trstree_folder.gif");
        m_hTreeRes.put("icon_20", "../images/trstree_folder.gif");
        m_hTreeRes.put("icon_24", "../images/trstree_folderopen.gif");
        m_hTreeRes.put("icon_28", "../images/trstree_folderopen.gif");
        m_hTreeRes.put("icon_0", "../images/trstree_page.gif");
        m_hTreeRes.put("icon_4", "../images/trstree_page.gif");
        // Join slots: the odd keys carry the not-last flag 1, so icon_3 draws a join that
        // continues downward while icon_2 closes the line at the bottom corner.
        m_hTreeRes.put("icon_2", "../images/trstree_joinbottom.gif");
        m_hTreeRes.put("icon_3", "../images/trstree_join.gif");

        // Adding 16 for children turns the join into a plus (18, 19), and adding 8 more for an
        // open node turns it into a minus (26, 27); the keys from 34 up repeat this for roots,
        // which only ever produce the even ones.
        m_hTreeRes.put("icon_18", "../images/trstree_plusbottom.gif");
        m_hTreeRes.put("icon_19", "../images/trstree_plus.gif");
        m_hTreeRes.put("icon_26", "../images/trstree_minusbottom.gif");
        m_hTreeRes.put("icon_27", "../images/trstree_minus.gif");
        m_hTreeRes.put("icon_34", "../images/trstree_joinbottom.gif");
        m_hTreeRes.put("icon_35", "../images/trstree_join.gif");
        m_hTreeRes.put("icon_50", "../images/trstree_plusbottom.gif");
        m_hTreeRes.put("icon_51", "../images/trstree_plus.gif");
        m_hTreeRes.put("icon_58", "../images/trstree_minusbottom.gif");
        m_hTreeRes.put("icon_59", "../images/trstree_minus.gif");
    }

    /**
       * 父节点的引用
     */
    private TreeItem m_oParentItem;

    /**
     * 是否有孩子
     */
    private boolean m_bHasChildren;

    /**
     * 节点在同级中的序号
     */
    private int m_nIndex;

    /**
     * 链接到此节点的连接。
     */
    private String m_sHref;

    /**
     * 节点的名字
     */
    private String m_sName;

    /**
     * 节点的提示文字
     */
    private String m_sToolTip;

    /**
     * 节点号
     */
    private String m_sId;

    /**
     * 孩子列表
     */
    private ArrayList m_arChildren;

    /**
     * 是否展开
     */
    public boolean m_bOpened = false;

    /**
     * 节点所属树的序号
     */
    private int m_nTreeIndex;

    /**
     * Number of ancestors: 0 for a root, the parent's depth plus 1 otherwise. It sets how many
     * indent columns getNodeImgHTML draws and decides the root cases in getIcon and getTypeHTML.
     */
    private int m_nDepth;

    /**
     * Selects the control drawn before the link: 0 none, 1 checkbox, 2 radio button; any other
     * value also draws none. Roots never get a control whatever this holds.
     */
    public int m_nType = 0;

    /**
     * Read only when m_nType is 1 or 2, where it adds the checked attribute to the control.
     */
    public boolean m_bChecked;

    /**
     * The parent's depth and list are read right after linking, so the parent must already be
     * constructed. bHasChildren is taken as given and is not checked against children added later.
     */
    public TreeItem(int nTreeIndex, String szName, String szId,String szToolTip, String szHref, TreeItem pParentItem, boolean bHasChildren) {
        this.m_nTreeIndex = nTreeIndex;
        this.m_sName = szName;
        this.m_sId = szId;
        this.m_sToolTip = szToolTip;
        this.m_sHref = szHref;
        this.m_oParentItem = pParentItem;
        this.m_bHasChildren = bHasChildren;

        // Order matters: addChild must run before the index is computed, since the index is the
        // list size after appending minus 1. For example, the third child sees a size of 3 and
        // gets index 2; computed before the append, it would get 1, the same as its elder sibling.
        if (this.m_oParentItem != null) {
            this.m_oParentItem.addChild(this);
            this.m_nDepth = m_oParentItem.m_nDepth + 1;
            this.m_nIndex = (this.m_oParentItem.m_arChildren.size() - 1);
        } else
            this.m_nDepth = 0;
    }

    /**
     * 添加一个孩子。
     * @param oChild 被添加的一个子节点。
     */
    public void addChild(TreeItem oChild) {
        // The list is created lazily, so a node that never got a child keeps null here, which
        // toHTML and clear treat as no children.
        if (this.m_arChildren == null)
            this.m_arChildren = new ArrayList();

        // Only appends, with no duplicate check; the child's parent, depth and index are not
        // touched, since those come only from the child's constructor.
        this.m_arChildren.add(oChild);
    }


    /**
     * 清除所有孩子节点
     */
    public void clear() {
        // Depth-first: each child empties its own subtree before this list is emptied, which
        // breaks every parent and child link below this node.
        if (this.m_arChildren != null) {
            for (int i = 0; i < this.m_arChildren.size(); i++) {
                TreeItem item = (TreeItem) this.m_arChildren.get(i);
                item.clear();
            }
            this.m_arChildren.clear();
        }
        // After clearing, the node acts as a detached leaf, and a later addChild starts a new
        // list. Its depth and index keep their old values, and its former parent still lists it,
        // since nothing here removes it from there.
        this.m_arChildren = null;
        this.m_oParentItem = null;
    }

    /**
     * 是否是同级中的最后一个。
     */
    public boolean isLast() {
        // A root has no siblings and is never reported as last, so in getNodeImgHTML the root's
        // column always gets a vertical line.
        if (m_oParentItem == null)
            return false;
        // Compares the index fixed at construction with the parent's current list, so the answer
        // changes as later siblings are added. For example, the first of three children has index
        // 0 while size minus 1 is 2, so it is not last.
        return m_nIndex == (m_oParentItem.m_arChildren.size() - 1);
    }

    /**
     * Id of the outer span that wraps this node and its children; like the other element ids, it
     * stays distinct on a page only while each pair of tree index and node id is distinct.
     */
    private String getItemSpanId() {
        return "i_Span" + m_nTreeIndex + "_" + m_sId;
    }

    /**
     * Name attribute of the toggle image drawn for a node with children; a leaf's join image gets
     * no name.
     */
    private String getNodeFlagImgName() {
        return "j_img" + m_nTreeIndex + "_" + m_sId;
    }

    private String getNodeImgHTML() {
        // The initial capacity is only an estimate from the depth; the buffer grows if the images
        // need more.
        StringBuffer sb = new StringBuffer(m_nDepth * 120 + 200);
        // Starts at the parent, not at this node, because this node's own join comes after the
        // loop. Worked example: at depth 2, under a parent that is the root's last child, the
        // first step inserts a blank for the parent and the second inserts a line for the root in
        // front, giving line, blank, then the join.
        TreeItem item = m_oParentItem;
        // Walks up from the parent, one ancestor per level. Each ancestor that is the last of its
        // siblings contributes blank space, otherwise a vertical line, so lines continue only
        // where more siblings follow. Each image goes in front, so the columns run from the root.
        for (int i = m_nDepth; i > 0; i--) {
            String szIconKey = item.isLast() ? "icon_e" : "icon_l";
            sb.insert(0, "<img src=\"" + m_hTreeRes.get(szIconKey) + "\" " +
                            "border=0 align=absbottom>");
            // After m_nDepth steps this reaches above the root and is null, and the loop count
            // keeps it from being used then; for a root the loop never runs.
            item = item.m_oParentItem;
        }

        // A leaf gets a plain join image and no clickable one, as it has nothing to open.
        if (!m_bHasChildren)
            return sb.append("<img src=\"" + getIcon(true) +
                      "\" border=0 align=absbottom>").toString();

        // For a node with children, the toggle is a link that calls open with this node's id on
        // the tree object at m_nTreeIndex in the page array. getIcon(true) picks plus or minus
        // from m_bOpened at render time.
        sb.append("<a href='javascript:m_arTRSTrees[" + m_nTreeIndex +
                  "].open(\"" + m_sId + "\");' " +
                  " >" +
                  "<img src=\"" + getIcon(true) + "\" border=0 align=absbottom name=\"" + getNodeFlagImgName() + "\">" +
                  "</a>");

        return sb.toString();
    }

    /**
     * Item icon variant: flag 4 instead of 2, and never the not-last flag.
     */
    private String getIcon() {
        return getIcon(false);
    }

    /**
     * Builds the key into m_hTreeRes by adding flags: 32 for a root, 16 for a node with children,
     * 8 when it also is open, 2 for the expand/join slot or 4 for the item icon, and 1 for a join
     * slot of a child that is not the last sibling. For example, an open root's item icon is 32+16+8+4 = 60,
     * and a closed child with children that has later siblings gets join slot 16+2+1 = 19.
     */
    private String getIcon(boolean bNode){
        // Worked example for a leaf at depth 1 that is not the last child: its join is 0 + 2 + 1 =
        // 3, the plain join, and its item icon is 0 + 4 = 4, the page image. A leaf root adds 32
        // instead, so its join is 34.
        int nType = 0;
        // A non-root adds nothing here; only depth 0 sets the root flag.
        if(m_nDepth > 0) nType += 0;
        else nType += 32;// 根节点
        if(m_bHasChildren) nType += 16;
        // The open flag counts only together with children, so a leaf marked open still gets the
        // leaf icons.
        if(m_bHasChildren && m_bOpened) nType += 8;
        if(bNode) nType +=2;
        else nType += 4;
        // Only the join slot differs: the last sibling (and a root) keeps the bottom-corner variant
        // that closes the vertical line. Item icons ignore isLast.
        if(bNode && m_nDepth > 0 && !isLast()) nType += 1;
        // Every key these flags can build has an entry in m_hTreeRes.
        return (String) m_hTreeRes.get("icon_"+nType);
    }

    /**
     * Id of the div that holds the children; toHTML emits that div only when m_bHasChildren is
     * set.
     */
    private String getItemDivId() {
        return "i_div" + m_nTreeIndex + "_" + m_sId;
    }

    /**
     * Replaces the five HTML-significant characters with entities. For example, a<b becomes
     * a&lt;b. A null input returns null.
     */
    private static String escapeHTML(String sText) {
        // Null passes through, so toHTML prints the text "null" for a null name.
        if (sText == null) return null;
        // Gives 16 extra characters of room for entities; the buffer grows beyond that as needed.
        StringBuffer sb = new StringBuffer(sText.length() + 16);
        for (int i = 0; i < sText.length(); i++) {
            char c = sText.charAt(i);
            // Each character is looked at once; anything outside these five, including non-ASCII
            // text, is copied unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 获得此Node的Type
     * @return <code>String</code>
     */
    private String getTypeHTML() {
        // Roots never get a control whatever the type, and type 0 means none; both return an empty
        // string so toHTML can concatenate the result directly.
        if (m_nType == 0 || m_nDepth == 0) return "";
        if (m_nType == 1) {
            StringBuffer sbHTML = new StringBuffer();
            // Every control in every tree uses the same name and carries the node id as its value,
            // so a submitted form gets one TRSTreeNode value per checked box. For radios, the
            // shared name makes all of them in one form a single group, so only one can be
            // checked.
            sbHTML.append("<input type=checkbox name=\"TRSTreeNode\" value=\"").append(m_sId).append("\" ").
                        append(m_bChecked ? "checked" : "").
                        append(" onclick='m_arTRSTrees[").append(m_nTreeIndex).append("].onClickCheckBox(this);'>");
            return sbHTML.toString();
        } else if (m_nType == 2) {
            StringBuffer sbHTML = new StringBuffer();
            sbHTML.append("<input type=radio name=\"TRSTreeNode\" value=\"").append(m_sId).append("\" ").
                         append(m_bChecked ? "checked" : "").
                         append(" onclick='m_arTRSTrees[").append(m_nTreeIndex).append("].onClickRadio(this);'>");
            return sbHTML.toString();
        }

        return "";
    }
    /**
     * 获得此Node的onmouseover，onmouseout事件
     * @return <code>String</code>
     *
     */
    private String getPublicEventHTML(){
        // Both handlers pass the node id to the tree object at m_nTreeIndex; toHTML adds them only
        // to nodes that have a link.
        StringBuffer sbHTML = new StringBuffer();
        sbHTML.append("onmouseover='m_arTRSTrees[" + m_nTreeIndex + "].onMouseOver(\"" + m_sId + "\");' ").
                        append("onmouseout='m_arTRSTrees[" + m_nTreeIndex + "].onMouseOut(\"" + m_sId + "\");'");
        return sbHTML.toString();
    }
    /**
     * 获得该节点的HTML代码。
     * @return <code>java.lang.String</code> 返回此节点的HTML代码。
     */
    public String toHTML() {

        // Children are rendered first, recursively and in list order, so the subtree's markup is
        // ready before this row is built. The string is placed only when m_bHasChildren is set, so
        // children under a node without the flag are built but left out.
        String szChild = "";
        if (m_arChildren != null) {
            szChild = szChild + "\n";
            for (int i = 0; i < m_arChildren.size(); i++) {
                TreeItem item = (TreeItem) m_arChildren.get(i);
                szChild = szChild + item.toHTML();
            }
            szChild = szChild + "\n";
        }

        // The row runs left to right: indent columns and toggle, item icon, optional control, then
        // the link text, all in a one-row table. A non-empty href gives a link that calls select
        // on click, follows the href into the target unless select returns false, and calls open
        // on double-click. A null or empty href gives an inert anchor with no id or mouse
        // handlers. The children div is displayed inline when open and hidden otherwise.
        String szHTML = "<span id=\"" + getItemSpanId() + "\">" +
                        "<table cellpadding=0 cellspacing=0 border=0>" +
                        "<tr><td nowrap>" + getNodeImgHTML() +
                        "<img src=\"" + getIcon() + "\" " +
                        "border=0 align=absbottom name=\"i_img" + m_nTreeIndex + "_" + m_sId + "\"" +
                        " class=\"t" + m_nTreeIndex + "im\">" +
                        getTypeHTML() +
                        ((m_sHref != null && m_sHref.length() != 0) ?
                        "<a href=\"" + m_sHref + "\" target=\"" + m_hTreeRes.get("target") + "\" " +
                        " onclick='return m_arTRSTrees[" + m_nTreeIndex + "].select(\"" + m_sId + "\");'" +
                        " ondblclick='m_arTRSTrees[" + m_nTreeIndex + "].open(\"" + m_sId + "\");' " +
                        getPublicEventHTML() +
                        " class=\"t" + m_nTreeIndex + "i\" id=\"i_txt" + m_nTreeIndex + "_" + m_sId + "\">"
                        : "<a onclick=\"return false;\">") +
                        escapeHTML(m_sName) + "</a>" +
                        "</td>" +
                        "</tr>" +
                        "</table>\n" +
                        (m_bHasChildren ?
                         "<div id=\"" + getItemDivId() + "\" style=\"display:" + (m_bOpened ? "inline" : "none") + "\">" +
                         szChild +
                         "</div>" : "") +
                        "</span>";
        return szHTML;
    }

    /**
     * 获得站点根节点的链接的URL。
     * @return <code>java.lang.String</code> 此节点的链接的URL。
     */
    public static String getRootHref(int nId, int nType) throws WCMException {
        // Builds a site root's link from the operation URL for nType plus its id as SiteId; for
        // example, nId 2 gives that URL followed by ?SiteId=2. Any WCMException from the URL
        // lookup passes to the caller.
        return PageViewConstants.getOperRootURL(nType) + "?SiteId=" + nId;
    }

    /**
     * Same as getRootHref but with a ChannelId parameter, for example ?ChannelId=62 for nId 62.
     */
    public static String getNodeHref(int nId, int nType) throws WCMException {
        return PageViewConstants.getOperRootURL(nType) + "?ChannelId=" + nId;
    }


    /**
     * Demo that builds several sample trees, all with tree index 0, prints each tree's HTML, then
     * prints the time the run took. Labels come from I18NMessage with a key and a default text.
     */
    public static void main(String[] args) {

        // The timer covers building, rendering and printing every tree.
        DebugTimer m_oTimer = new DebugTimer();
        m_oTimer.start();


            // 测试代码开始
            for (int i = 0; i < 1; i++) {
               // One try covers the whole iteration: the first exception, such as a WCMException
               // from a URL lookup, stops building the remaining trees and is printed, and the
               // timer still reports.
               try{
                   // Root of the first tree: the flag is true and m_bOpened is set, so its
                   // children div is shown and its toggle draws the open minus (58).
                   TreeItem m_oRootItem = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label1","WCM演示站点") , "S2",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label2", "站点[WCM演示站点]") , getRootHref(2, 1), null, true);
                    m_oRootItem.m_bOpened = true;

                    // Each call links a child to the root through the constructor alone, so the
                    // object needs no variable. Each child is closed with children, so it gets
                    // plus 19, except the last one, built at 364, which gets the bottom plus 18.
                    new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label3","每日要闻") , "62",I18NMessage.get(TreeItem.class,"TreeItem.label4","频道[每日要闻]") , getNodeHref(62, 1),
                                        m_oRootItem, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label5","滚动新闻") , "32",I18NMessage.get(TreeItem.class,"TreeItem.label6","频道[滚动新闻]") ,
                                        getNodeHref(32, 1), m_oRootItem,
                                        true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label7","文章推荐") , "66",I18NMessage.get(TreeItem.class,"TreeItem.label8","频道[文章推荐]") , getNodeHref(66, 1),
                                        m_oRootItem, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label9","网上公告") , "64",I18NMessage.get(TreeItem.class,"TreeItem.label10","频道[网上公告]") , getNodeHref(64, 1),
                                        m_oRootItem, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label11","新闻中心") , "31",I18NMessage.get(TreeItem.class,"TreeItem.label12","频道[新闻中心]") , getNodeHref(31, 1),
                                        m_oRootItem, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label13","政务大厅") , "33",I18NMessage.get(TreeItem.class,"TreeItem.label14","频道[政务大厅]") , getNodeHref(33, 1),
                                        m_oRootItem, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label15","演示说明") , "63",I18NMessage.get(TreeItem.class,"TreeItem.label16","频道[演示说明]") , getNodeHref(63, 1),
                                        m_oRootItem, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label17","友情链接") , "67",I18NMessage.get(TreeItem.class,"TreeItem.label18","频道[友情链接]") , getNodeHref(67, 1),
                                        m_oRootItem, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label19","网上调查") , "34",I18NMessage.get(TreeItem.class,"TreeItem.label20","频道[网上调查]") , getNodeHref(34, 1),
                                        m_oRootItem, true);



                    // 获得节点的HTML代码
                    String szHTML =  m_oRootItem.toHTML();
                    System.out.println(szHTML);

                    TreeItem m_oRootItem1 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label21","示例用户A测试") , "S3",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label22", "站点[示例用户A测试]") , getRootHref(3, 1), null, true);
                    m_oRootItem1.m_bOpened = true;

                    new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label23","测试Channel") , "175",I18NMessage.get(TreeItem.class,"TreeItem.label24","频道[测试Channel]") , getNodeHref(175, 1),
                                        m_oRootItem1, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label25","文档备份测试") , "134",I18NMessage.get(TreeItem.class,"TreeItem.label26","频道[文档备份测试]") ,
                                        getNodeHref(134, 1), m_oRootItem1,
                                        true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label27","版本测试") , "120",I18NMessage.get(TreeItem.class,"TreeItem.label28","频道[版本测试]") , getNodeHref(120, 1),
                                        m_oRootItem1, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label29","测试Document") , "110",I18NMessage.get(TreeItem.class,"TreeItem.label30","频道[测试Document]") , getNodeHref(110, 1),
                                        m_oRootItem1, true);

                    // Rendered only after all four children exist, so isLast sees the final
                    // sibling count.
                    String szHTML1 =  m_oRootItem1.toHTML();
                    System.out.println(szHTML1);

                    TreeItem m_oRootItem2 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label31","示例用户B测试") , "S4",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label32", "站点[示例用户B测试]") , getRootHref(4, 1), null, true);
                    m_oRootItem2.m_bOpened = true;

                    new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label33","不能删除的栏目3") , "141",I18NMessage.get(TreeItem.class,"TreeItem.label34","频道[不能删除的栏目3]") , getNodeHref(141, 1),
                                        m_oRootItem2, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label35","不能删除的栏目2") , "140",I18NMessage.get(TreeItem.class,"TreeItem.label36","频道[不能删除的栏目2]") ,
                                        getNodeHref(140, 1), m_oRootItem2,
                                        true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label37","不能删除的栏目") , "139",I18NMessage.get(TreeItem.class,"TreeItem.label38","频道[不能删除的栏目]") , getNodeHref(139, 1),
                                        m_oRootItem2, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label39","测试导入") , "113",I18NMessage.get(TreeItem.class,"TreeItem.label40","频道[测试导入]") , getNodeHref(113, 1),
                                        m_oRootItem2, true);

                    String szHTML2 =  m_oRootItem2.toHTML();
                    System.out.println(szHTML2);

                    TreeItem m_oRootItem3 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label41","示例用户C测试") , "S5",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label42", "站点[示例用户C测试]") , getRootHref(5, 1), null, true);
                    m_oRootItem3.m_bOpened = true;

                    // Some child names here are plain strings, while their tooltips are still
                    // looked up.
                    new TreeItem(0,"test" , "172",I18NMessage.get(TreeItem.class,"TreeItem.label43","频道[test]") , getNodeHref(172, 1),
                                        m_oRootItem3, true);
                    new TreeItem(0,
                                        "restore" , "170",I18NMessage.get(TreeItem.class,"TreeItem.label44","频道[restore]") ,
                                        getNodeHref(170, 1), m_oRootItem3,
                                        true);
                    new TreeItem(0,
                                        "delch" , "155",I18NMessage.get(TreeItem.class,"TreeItem.label45","频道[delch]") , getNodeHref(155, 1),
                                        m_oRootItem3, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label46","获取模板测试") , "137",I18NMessage.get(TreeItem.class,"TreeItem.label47","频道[获取模板测试]") , getNodeHref(137, 1),
                                        m_oRootItem3, true);
                    new TreeItem(0,
                                        "delDoc" , "133",I18NMessage.get(TreeItem.class,"TreeItem.label48","频道[delDoc]") , getNodeHref(133, 1),
                                        m_oRootItem3, true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label49","新稿发布") , "131",I18NMessage.get(TreeItem.class,"TreeItem.label50","频道[新稿发布]") , getNodeHref(131, 1),
                                        m_oRootItem3, true);
                    new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label51","跨站点相关文档测试") , "129",I18NMessage.get(TreeItem.class,"TreeItem.label52","频道[跨站点相关文档测试]") , getNodeHref(129, 1),
                                        m_oRootItem3, true);

                    String szHTML3 =  m_oRootItem3.toHTML();
                    System.out.println(szHTML3);

                    // This root is not opened, so its children sit in a hidden div and its toggle
                    // shows the closed plus (50).
                    TreeItem m_oRootItem4 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label53","获取测试") , "S9",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label54", "站点[获取测试]") , getRootHref(9, 1), null,
                                                       true);

                    new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label55","获取接口测试") , "159",I18NMessage.get(TreeItem.class,"TreeItem.label56","频道[获取接口测试]") ,
                                        getNodeHref(159, 1), m_oRootItem4,
                                        true);
                    new TreeItem(0,
                                        I18NMessage.get(TreeItem.class,"TreeItem.label57","频道文档的获取测试") , "158",I18NMessage.get(TreeItem.class,"TreeItem.label58","频道[频道文档的获取测试]") ,
                                        getNodeHref(158, 1), m_oRootItem4,
                                        true);

                    String szHTML4 =  m_oRootItem4.toHTML();
                    System.out.println(szHTML4);

                    // Same pattern, with the site name given as a literal string.
                    TreeItem m_oRootItem5 = new TreeItem(0,"moveChannelFrom" , "S16",I18NMessage.get(TreeItem.class,"TreeItem.label59","站点[moveChannelFrom]") , getRootHref(16, 1),
                                                       null, true);
                    m_oRootItem5.m_bOpened = true;

                    new TreeItem(0,"moveFrom" , "241",I18NMessage.get(TreeItem.class,"TreeItem.label60","频道[moveFrom]") , getNodeHref(241, 1),
                                        m_oRootItem5, true);

                    String szHTML5 =  m_oRootItem5.toHTML();
                    System.out.println(szHTML5);

                    TreeItem m_oRootItem6 = new TreeItem(0,"moveChannelTo" , "S17",I18NMessage.get(TreeItem.class,"TreeItem.label61","站点[moveChannelTo]") , getRootHref(17, 1),
                                                       null, true);
                    m_oRootItem6.m_bOpened = true;

                    new TreeItem(0,"moveTo" , "242",I18NMessage.get(TreeItem.class,"TreeItem.label62","频道[moveTo]") , getNodeHref(242, 1),
                                        m_oRootItem6, true);

                    String szHTML6 =  m_oRootItem6.toHTML();
                    System.out.println(szHTML6);


                    // Roots built without children get no toggle link, only the join image (34)
                    // and the base item icon (36), and no div.
                    TreeItem m_oRootItem7 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label63","新建站点20041210221518") , "S58",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label64", "站点[新建站点20041210221518]") , getRootHref(58, 1), null,false);

                    String szHTML7 =  m_oRootItem7.toHTML();
                    System.out.println(szHTML7);

                    TreeItem m_oRootItem8 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label65","新建站点20041211090403") , "S59",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label66", "站点[新建站点20041211090403]") , getRootHref(59, 1), null,false);

                    String szHTML8 =  m_oRootItem8.toHTML();
                    System.out.println(szHTML8);

                    TreeItem m_oRootItem9 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label67","新建站点20041211120749") , "S60",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label68", "站点[新建站点20041211120749]") , getRootHref(60, 1), null,false);

                    String szHTML9 =  m_oRootItem9.toHTML();
                    System.out.println(szHTML9);

                    TreeItem m_oRootItem10 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label69","新建站点20041211172311") , "S61",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label70", "站点[新建站点20041211172311]") , getRootHref(61, 1), null,false);

                    String szHTML10 =  m_oRootItem10.toHTML();
                    System.out.println(szHTML10);

                    TreeItem m_oRootItem11 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label71","新建站点20041212090330") , "S62",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label72", "站点[新建站点20041212090330]") , getRootHref(62, 1), null,false);

                    String szHTML11 =  m_oRootItem11.toHTML();
                    System.out.println(szHTML11);

                    TreeItem m_oRootItem12 = new TreeItem(0,I18NMessage.get(TreeItem.class,"TreeItem.label73","新建站点20041212120819") , "S63",
                                                       I18NMessage.get(TreeItem.class,"TreeItem.label74", "站点[新建站点20041212120819]") , getRootHref(63, 1), null,false);

                    String szHTML12 =  m_oRootItem12.toHTML();
                    System.out.println(szHTML12);

                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // 测试代码结束

              m_oTimer.stop();
              // Prints the elapsed time from the timer between two localized text parts.
              System.out.println(I18NMessage.get(TreeItem.class,"TreeItem.label75","构造2000个节点所用时间为[") + m_oTimer.getTime() + I18NMessage.get(TreeItem.class,"TreeItem.label76","]毫秒"));


    }

}
