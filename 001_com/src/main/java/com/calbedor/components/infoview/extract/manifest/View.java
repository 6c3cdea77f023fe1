/*
 * Holds one view read from a manifest view element: its name, caption and transform file, plus
 * context menus arranged so that a bound item can be mapped to the buttons shown for it. build
 * fills one map from each editable item path, stripped of its first step, to its xmlToEdit name,
 * and a second map from xmlToEdit name to the buttons of the structural editing context menu.
 * getContextMenuForBinding chains the two lookups. Width, default flag, document, prefix and
 * object id are set by callers through the setters.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 一个视图的基本信息
 */
public class View {
    private String  m_sName ;
    private String  m_sCaption ;
    private String  m_sTransform ;
    private String  m_sXSLPrefix ;
    
    private MenuArea    m_oContextMenuArea ;
    private HashMap     m_oContextMenuMap ;
    private HashMap     m_oBind2EditIDMap ;
    private String      m_sViewWidth ;
    private boolean     m_zDefaultView ;
    
    private String      m_sNewTransform ;
    
    private Document    m_oDOM4JDocument;
    
    private int         m_iTRSObjectID ;
    
    /*
     *     <view name="urn:schemas-microsoft-com:office:infopath:View1:-my-template"
                caption="修改" default="yes">
                <mainpane transform="View1.xsl"/>
                <editing>
                    <xmlToEdit name="fishField" item="/my:templateFields/my:fishField"/>
                    <xmlToEdit name="welkinField" item="/my:templateFields/my:welkinField"/>
                </editing>
                <menuArea name="msoStructuralEditingContextMenu">
                    <button action="urn:schemas-microsoft-com:office:cross#splitCell" caption="拆分单元格(&amp;E)..." xmlToEdit="dfn"/>
                    <button action="urn:schemas-microsoft-com:office:cross#splitCell" caption="拆分单元格_FORM(&amp;F)..." xmlToEdit="dfn"/>
                </menuArea>
            </view>
     */
    View build( Element element )
    {
        m_sName = element.attributeValue("name");
        m_sCaption = element.attributeValue("caption");
        // The view element must have a mainpane child.
        m_sTransform = element.element("mainpane").attributeValue("transform");
        
        //editing
        Element elEditing = element.element("editing");
        if( elEditing == null ) 
        {
            // With no editing element the method stops here, so menu areas are never read, the
            // binding map stays null and every context menu lookup returns null.
            return this ;
        }
        m_oBind2EditIDMap   = new HashMap();
        Iterator itrXMLToEdit = elEditing.elementIterator("xmlToEdit");
        while( itrXMLToEdit.hasNext() )
        {
            Element elXMLToEdit = (Element)itrXMLToEdit.next();
            String name = elXMLToEdit.attributeValue("name");
            String item = elXMLToEdit.attributeValue("item");
            //去掉前缀
            if( item.charAt(0) == '/')
            {
                // Strips the item the same way a calculated field's relative target is formed, so
                // "/my:templateFields/my:fishField" becomes "my:fishField" and an item without a
                // second slash is kept whole; the item attribute must be present and non-empty.
                int index = item.indexOf('/', 1);
                if( index > 0 )
                    item = item.substring(index+1);
            }
            // Maps the stripped item to its editing name, for example "my:fishField" to
            // "fishField"; a repeated item keeps the last name.
            m_oBind2EditIDMap.put(item, name);
        }
        
        //构造menuArea
        Iterator itrMenuArea = element.elementIterator("menuArea");
        while( itrMenuArea.hasNext() )
        {
            MenuArea menuarea = new MenuArea();
            menuarea.build((Element)itrMenuArea.next());
            this.addMenuArea(menuarea);
        }
        return this ;
    }
    public String getCaption() {
        return m_sCaption;
    }
    public void setCaption(String caption) {
        m_sCaption = caption;
    }
    public String getName() {
        return m_sName;
    }
    public void setName(String name) {
        m_sName = name;
    }
    public String getTransform() {
        return m_sTransform;
    }
    public void setTransform(String transform) {
        m_sTransform = transform;
    }
    public void addMenuArea( MenuArea menuarea )
    {
        if( menuarea == null )
            return ;
        
        // Only the area with this exact name is kept and every other area is dropped; a second
        // matching area replaces the stored area but adds its buttons to the same map.
        if( "msoStructuralEditingContextMenu".equals(menuarea.getName()) )
        {
            m_oContextMenuArea = menuarea;
            initContextMenuMap(menuarea);
        }
    }
    private void initContextMenuMap(MenuArea menuarea)
    {
        ArrayList list = menuarea.getButton();
        if( list == null || list.size() <= 0 ) return ;
        if( m_oContextMenuMap == null )
            m_oContextMenuMap = new HashMap();
        MenuButton button = null ;
        ArrayList subList = null ;
        // Buttons are walked from last to first, so each list holds them in reverse document
        // order: buttons A then B, both with xmlToEdit "dfn", give "dfn" mapped to [B, A]. Buttons
        // without xmlToEdit share the null key.
        for( int i=list.size()-1; i>=0; i-- )
        {
            button = (MenuButton)list.get(i);
            subList = (ArrayList)m_oContextMenuMap.get(button.getXMLToEdit());
            if( subList == null )
            {
                subList = new ArrayList();
                m_oContextMenuMap.put(button.getXMLToEdit(), subList);
            }
            subList.add(button);
        }
    }
    
    public ArrayList getContextMenuForBinding(String sBinding)
    {
        if( sBinding == null || this.m_oBind2EditIDMap == null )
            return null;
        // For example, binding "my:fishField" gives "fishField", and that name's button list is
        // returned; the result is null at any step that finds nothing.
        String sXMLToEdit = (String)m_oBind2EditIDMap.get(sBinding);
        if( sXMLToEdit == null )
            return null ;
        return getContextMenuForXMLToEdit( sXMLToEdit );
    }
    
    public ArrayList getContextMenuForXMLToEdit(String sXMLToEdit)
    {
        if( sXMLToEdit == null || m_oContextMenuMap==null )
            return null ;
        else
            return (ArrayList)m_oContextMenuMap.get(sXMLToEdit);
    }
    
    public MenuArea getContextMenuArea() {
        return m_oContextMenuArea;
    }
    public void setContextMenuArea(MenuArea contextMenuArea) {
        m_oContextMenuArea = contextMenuArea;
    }
    public HashMap getContextMenuMap() {
        return m_oContextMenuMap;
    }
    public void setContextMenuMap(HashMap contextMenuMap) {
        m_oContextMenuMap = contextMenuMap;
    }
    public String getViewWidth() {
        return m_sViewWidth;
    }
    public void setViewWidth(String viewWidth) {
        m_sViewWidth = viewWidth;
    }
    public boolean isDefaultView() {
        return m_zDefaultView;
    }
    public void setDefaultView(boolean zDefaultView) {
        m_zDefaultView = zDefaultView;
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("View::name=").append(this.m_sName);
        buf.append(",caption=").append(this.m_sCaption);
        buf.append(",transform=").append(this.m_sTransform);
        return buf.toString();
    }
    public String getNewTransform() {
        // Built once, from the current time in milliseconds followed by the transform, so
        // "View1.xsl" gains a numeric prefix that then stays fixed; setting it to null makes the
        // next call build a new one.
        if( m_sNewTransform == null )
        {
            m_sNewTransform = System.currentTimeMillis()+this.m_sTransform ;
        }
        return m_sNewTransform;
    }
    public void setNewTransform(String newTransform) {
        m_sNewTransform = newTransform;
    }
    
    public Document getDOM4JDocument()
    {
        return this.m_oDOM4JDocument ;
    }
    public void setDOM4JDocument(Document document)
    {
        m_oDOM4JDocument = document ;
    }
    public int getViewID()
    {
        // Returns the value passed to setTRSObjectID, or 0 if it was never set.
        return this.m_iTRSObjectID ;
    }
    public void setTRSObjectID( int id)
    {
        this.m_iTRSObjectID = id ;
    }
    public String getXSLPrefix() {
        return m_sXSLPrefix;
    }
    public void setXSLPrefix(String _prefix) {
        m_sXSLPrefix = _prefix;
    }
}
