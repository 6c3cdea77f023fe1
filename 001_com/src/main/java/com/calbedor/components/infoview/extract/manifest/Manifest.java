/*
 * Reads a manifest document into lookup structures: package files by name, views by name and in
 * document order, calculated fields by target, schemas by XSD file name, and a new-file caption
 * and template. The build steps share the root element and the package file map, and views and
 * schemas look up their transform or XSD file in that map to copy the viewWidth, rootElement and
 * namespace file properties. The getters hand out the maps and list built here, so build must run
 * before any of them is used.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class Manifest {
    private Element m_oRootElement ;
     private HashMap m_oAllViews;
     private List    m_oAllViewsInOrder;
     private View m_oDefaultView ;
     private HashMap m_oAllFiles;
     private HashMap m_oCalculations;
     private HashMap m_oSchemaMapURI;
     private DocumentSchema m_oRootSchema;
     
    private String m_sFileNewCaption ;
    private String m_sFileNewTemplate ;
    private void prepare(Document document)
    {
        this.m_oRootElement = document.getRootElement();
    }
    public void build(Document document)
    {
        // prepare must come first because every step reads the root element, and buildPackage must
        // come before buildViews and buildDocumentSchemas, which query the file map that it
        // creates.
        prepare(document);
        buildPackage();
        buildViews();
        buildCalculations();
        buildDocumentSchemas();
        buildCaptionTemplate();
    }
    
    /**
     * Requires a views element, package files already read, and a package file for each view's
     * transform; the default attribute must name one of the views, which is then flagged. When two
     * views share a name, only the last one stays in the map, but both stay in the ordered list.
     */
    private void buildViews()
    {
        m_oAllViews = new HashMap();
        m_oAllViewsInOrder = new ArrayList();
        Element elViews = m_oRootElement.element("views");
        String sDefault = elViews.attributeValue("default");
        Iterator itr = elViews.elementIterator("view");
        while(itr.hasNext())
        {
            View view = new View().build((Element)itr.next());
            m_oAllViews.put(view.getName(), view);
            m_oAllViewsInOrder.add(view);
            //看看文件属性
            String filename = view.getTransform();
            PackageFile file = (PackageFile)m_oAllFiles.get(filename);
            FileProperty prop = file.getFileProperty("viewWidth");
            if( prop != null )
            {
                view.setViewWidth(prop.getValue());
            }
        }
        this.m_oDefaultView = (View)m_oAllViews.get(sDefault);
        m_oDefaultView.setDefaultView(true);
    }
    public HashMap getAllViews() {
        return this.m_oAllViews ;
    }
    public List    getAllViewsInOrder()
    {
        return m_oAllViewsInOrder;
    }
    public View getDefaultView()
    {
        return this.m_oDefaultView ;
    }
    private void buildCalculations()
    {
        Element elCalcu = m_oRootElement.element("calculations");
        if( elCalcu == null )
            return ;
        this.m_oCalculations = new HashMap();
        Iterator itr  = elCalcu.elementIterator("calculatedField");
        while( itr.hasNext() )
        {
            Element calculatedField = (Element)itr.next();
            CalculatedField cfield = new CalculatedField().build(calculatedField);
            // Each field is stored under both its full target and its relative target, so
            // "/my:myFields/my:total" and "my:total" both find it; for a target without a leading
            // slash the two keys are the same.
            this.m_oCalculations.put(cfield.getTarget(), cfield);
            this.m_oCalculations.put(cfield.getRelativeTarget(),cfield);
        }
    }
    public CalculatedField getCalculatedField(String sTarget)
    {
        // Returns null when the manifest has no calculations element or when no field matches.
        if( m_oCalculations == null )
            return null ;
        return (CalculatedField)m_oCalculations.get(sTarget);
    }
    
    private void buildPackage()
    {
        Element elPackage  = m_oRootElement.element("package");
        if( elPackage == null ) return ;
        Element elFiles = elPackage.element("files");
        if( elFiles == null )   return ;
        this.m_oAllFiles = new HashMap();
        // Every child of files is read as a package file whatever its element name, keyed by its
        // name attribute, so a later duplicate name replaces the earlier one.
        Iterator itr = elFiles.elementIterator();
        while(itr.hasNext())
        {
            PackageFile file = new PackageFile().build((Element)itr.next());
            this.m_oAllFiles.put(file.getName(), file);
        }
    }
    
    private void buildDocumentSchemas()
    {
        Element elSchemas = m_oRootElement.element("documentSchemas");
        if( elSchemas == null )
            return ;
        // After the loop, schema holds the last entry built, and the single-schema fallback uses
        // it; the map counts distinct XSD file names, so several entries that share one file also
        // pass that check. When several entries are flagged, the last flagged one wins.
        DocumentSchema schema = null ;
        this.m_oSchemaMapURI =  new HashMap();
        Iterator itr = elSchemas.elementIterator();
        while(itr.hasNext())
        {
            Element documentSchema = (Element)itr.next();
            schema = new DocumentSchema().build(documentSchema);
            // Keyed by XSD file name, so two entries that name the same file keep only the last
            // one.
            this.m_oSchemaMapURI.put(schema.getXSDFile(), schema);
            
            //看看是否根XSD
            if( schema.isRootSchema() )
            {
                m_oRootSchema = schema;
            }
            String filename = schema.getXSDFile();
            // Each schema's XSD file must be listed as a package file, and only then are its
            // rootElement and namespace properties copied.
            PackageFile file = (PackageFile)m_oAllFiles.get(filename);
            FileProperty prop = file.getFileProperty("rootElement");
            if( prop != null )
                schema.setRootElement(prop.getValue());
            prop = file.getFileProperty("namespace");
            if( prop != null )
                schema.setNamespace(prop.getValue());
        }
        //如果没有指定rootSchema属性，且唯一，就设其为根XSD
        if( m_oRootSchema == null && m_oSchemaMapURI.size() == 1 )
            m_oRootSchema = schema;
    }
    
    public HashMap getAllSchemas()
    {
        return this.m_oSchemaMapURI ;
    }
    public DocumentSchema getRootSchema()
    {
        return this.m_oRootSchema ;
    }
    public String getRootSchemaURI()
    {
        // Requires a root schema, and getRootSchema is null when no entry is flagged and more than
        // one distinct XSD file exists.
        return this.m_oRootSchema.getXSDURI();
    }
    private void buildCaptionTemplate()
    {
        Element elFileNew = m_oRootElement.element("fileNew");
        if( elFileNew == null ) return ;
        Element elInitial = elFileNew.element("initialXmlDocument");
        if( elInitial == null ) return ;
        // Both stay null when fileNew or its initialXmlDocument child is missing.
        m_sFileNewCaption = elInitial.attributeValue("caption");
        m_sFileNewTemplate = elInitial.attributeValue("href");
    }
    public String getFileNewCaption()
    {
        return this.m_sFileNewCaption ;
    }
    public String getFileNewTemplate()
    {
        return this.m_sFileNewTemplate ;
    }
}
