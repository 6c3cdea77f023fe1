/*
 * Loads an extracted form package, whose files are looked up by name in a map, and builds a model
 * of it. build parses manifest.xsf, builds data types from the root schema, then parses each
 * view's XSL transform in manifest order. For each view it runs an XSLTViewBuilder, and every
 * builder fills the same group and type lists. build must run first, because reform,
 * reformTemplateXml and the getters all read the state it sets. reform writes image-rewritten
 * copies of the view XSLs, and reformTemplateXml marks the template.xml elements that no field
 * binds to.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.InfoViewConfig;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.extract.manifest.Manifest;
import com.calbedor.components.infoview.extract.manifest.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class InfoPathFileData
{
	/**
	 * Destination directory; after build it always ends with a separator, so output names can be
	 * appended directly.
	 */
	private String              m_sDiretory;
	/**
	 * Maps a package file name to its path on disk; buildDocument resolves names through it, and
	 * reformImageSource uses it to decide which image references are packaged files.
	 */
	private HashMap             m_oMapFiles;
	private Manifest            m_oManifest;
	/**
	 * The group, type and view lists are created afresh by each build; the first two are shared by
	 * every view builder and accumulate across views.
	 */
	private ArrayList           m_oGroupList;
	private ArrayList           m_oTypeList;
	private ArrayList           m_oViewList;
	private HashMap             m_oViewMaps;

	/**
	 * Reads the whole file as UTF-8 in 2048-char chunks. Closing the buffered reader also closes
	 * the stream, so the stream is nulled to keep finally from closing it twice; on an exception,
	 * finally closes the raw stream instead.
	 */
	public static final String getFileContent( String sFileName )
		throws IOException
	{
		InputStreamReader oInputReader = null;
		FileInputStream oInputStream = null;

		try
		{
			char cChars[] = new char[2048];
			int iRead = 0;
			oInputStream = new FileInputStream( sFileName );
			oInputReader = new InputStreamReader( oInputStream, "UTF-8" );
			BufferedReader oBufferReader = new BufferedReader( oInputReader );
			StringBuffer oBuffer = new StringBuffer( 4096 );

			while ( ( iRead = oBufferReader.read( cChars ) ) != -1 )
			{
				oBuffer.append( cChars, 0, iRead );
			}

			oBufferReader.close();
			oInputStream = null;
			return oBuffer.toString();
		}
		finally
		{
			if ( oInputStream != null )
				try
				{
					oInputStream.close();
				}
				catch ( Exception other )
				{
				}
		}
	}

	public void build( String sDiretory, HashMap mapFiles, InfoViewConfig oConfig )
		throws Exception
	{
		if ( sDiretory == null )
			throw new NullPointerException( "sDiretory is null" );

		if ( mapFiles == null )
			throw new NullPointerException( "mapFiles is null" );

		// For example, "/tmp/x" becomes "/tmp/x/", so later concatenations such as directory +
		// "template.xml" form a valid path.
		if ( !sDiretory.endsWith( File.separator ) )
			sDiretory = sDiretory + File.separator;

		m_sDiretory = sDiretory;
		m_oMapFiles = mapFiles;
		
		m_oManifest = new Manifest();
		// The manifest must be parsed before the schema, because getSchemaFile and
		// getSchemaRootElement read its root schema.
		Document oManifestDoc = buildDocument( "manifest.xsf" );
		m_oManifest.build( oManifestDoc );
		
		DataTypeBuilder oTypeBuilder = new DataTypeBuilder();
		Document oSchemaDoc = buildDocument( getSchemaFile() );
		oTypeBuilder.build( oSchemaDoc );
		// The type of the schema's root element is handed to every view builder.
		DataType oRootDataType = oTypeBuilder.getSchema( getSchemaRootElement() );
		
		m_oGroupList = new ArrayList();
		m_oTypeList = new ArrayList();
 		m_oViewList = new ArrayList();
		m_oViewMaps = m_oManifest.getAllViews();
		List oAllViews = m_oManifest.getAllViewsInOrder();
		for ( int i = 0; i < oAllViews.size(); ++i )
		{
			View oView= (View) oAllViews.get( i );
			// The parsed transform is kept on the view so that reform can later rewrite it in
			// memory and write it out.
			oView.setDOM4JDocument( buildDocument( oView.getTransform() ) );
			m_oViewList.add( oView );
			
			// Each view gets a new builder, but all builders receive the same group and type
			// lists, so results from every view collect in them.
			XSLTViewBuilder oBuilder = new XSLTViewBuilder();
			oBuilder.init( oConfig, m_oManifest, m_oGroupList, oRootDataType, m_oTypeList );
			oBuilder.build( oView );
		}
	}	
	
	/**
	 * Requires build. For each view it rewrites the packaged image references, then writes the DOM
	 * to the view's new transform name under the directory.
	 */
	public void reform(int nInfoViewId) throws Exception{
		
		for( int k=0;k<m_oViewList.size(); k++)
		{
			View oView = (View)m_oViewList.get( k );
			
			reformImageSource( oView, nInfoViewId );
			
			String sFileXSL = m_sDiretory + oView.getNewTransform();
			InfoViewHelper.writeDOM4JDocument( oView.getDOM4JDocument(), sFileXSL );
		}
	}
	
	/**
	 * Requires build. Collects the bind names of all fields as map keys, then walks each child of
	 * the template root so its unbound elements get marked, and writes template.xml back in place.
	 */
	public void reformTemplateXml() throws Exception{
		
		Document oTplDoc = buildDocument( "template.xml" );
		List lsFieldList = getFieldList();
		HashMap map = new HashMap();
		DataType oType = null;
		String sBindName = null;
		for ( int i=0; i<lsFieldList.size(); i++)
		{
			oType = (DataType)lsFieldList.get( i );
			sBindName = oType.getBindName();
			if( sBindName==null )
				continue;
			
			// The value "" is non-null, so the later map.get(...) != null test acts as a presence
			// check.
			map.put( sBindName, "" );
		}
		
		for( Iterator it=oTplDoc.getRootElement().elementIterator(); it.hasNext();)
		{
			Element oChild = (Element)it.next();
			// Paths start at the root's children and omit the root itself; a grandchild's path is,
			// for example, "my:a/my:b".
			doTemplateXmlElement( oChild, "", map );
		}
		
		InfoViewHelper.writeDOM4JDocument( oTplDoc, m_sDiretory + "template.xml" );
	}
	
	// Marks elements whose path is not bound to any field; every child is visited
	private boolean doTemplateXmlElement( Element oParent, String sParent, HashMap map )
	{
		Element oChild = null;
		boolean bContainsFieds = false;
		for( Iterator it=oParent.elementIterator(); it.hasNext();)
		{
			oChild = (Element)it.next();
			if( doTemplateXmlElement( oChild, sParent+getElementPathName(oParent)+"/", map ) )
				bContainsFieds = true;
		}
		
		if( bContainsFieds )
			return true;
		
		bContainsFieds = (map.get( sParent+getElementPathName(oParent) )!=null);		
		if( !bContainsFieds )
			oParent.addAttribute( "trs_field_unuse", "1" );
			
		return bContainsFieds;
	}
	
	/**
	 * Returns "prefix:name", for example "my:field", or the bare name when the element has no
	 * prefix.
	 */
	private String getElementPathName( Element oElement )
	{
		String sName = oElement.getName();
		String sPrefix = oElement.getNamespacePrefix();
		if( sPrefix==null || sPrefix.length()==0 )
			return sName;
		
		return sPrefix+":"+sName;
	}
	
	/**
	 * With id 7, a packaged "logo.gif" becomes "infoview_get_image.jsp?InfoViewId=7&src=logo.gif",
	 * and the original value is kept in an old_src attribute on the element. Values that are not
	 * keys of the file map are left unchanged.
	 */
	private void reformImageSource(View oView, int nInfoViewId ) throws Exception
	{
		StringBuffer srcBuf = new StringBuffer(128);
		srcBuf.append("infoview_get_image.jsp?InfoViewId=");
		srcBuf.append(nInfoViewId).append("&src=");
		String sImgPrefix = srcBuf.toString();
		
		Attribute oAttrSrc = null;
		List lsAttr = null;
		String sSrc = null;
		Document oDoc = oView.getDOM4JDocument();
		// Only the first body background match is considered.
		oAttrSrc = (Attribute)oDoc.selectSingleNode("//body/@background");
		if( oAttrSrc!=null )
		{
			sSrc = oAttrSrc.getValue();
			if( m_oMapFiles.get( sSrc )!=null ){
				oAttrSrc.setValue(sImgPrefix+sSrc);
				oAttrSrc.getParent().addAttribute( "old_src", sSrc ); 	
			}
		}

		lsAttr = oDoc.selectNodes("//img/@src");
		if( lsAttr==null ) return;
		for( int i=0; i<lsAttr.size(); i++)
		{
			oAttrSrc = (Attribute)lsAttr.get(i);
			Element oInput = oAttrSrc.getParent();
			// Images that carry a CtrlId attribute are left untouched.
			if( oInput.attribute("CtrlId")!=null )
				continue;
			
			sSrc = oAttrSrc.getValue();
			if( m_oMapFiles.get( sSrc )!=null ){
				oAttrSrc.setValue(sImgPrefix+sSrc);
				oInput.addAttribute( "old_src", sSrc); 
			}
		}	
	}

	/**
	 * Resolves the name through the file map and parses it with the reader set to UTF-8. Any
	 * failure is held until the reader is closed and is then rethrown. A name missing from the map
	 * gives a null path, and that failure is rethrown as well.
	 */
	private Document buildDocument(String sFileName)
		throws Exception
	{
		Document oResult = null;
		Exception oException = null;
		String sFile = getFilePath( sFileName );
		FileInputStream fin = null; 
		InputStreamReader in = null;
		try
		{
			fin = new FileInputStream(sFile);
			in = new InputStreamReader(fin, "UTF-8");
			SAXReader saxReader = new SAXReader();
			// extracted files are untrusted, so external entities and DTDs are not resolved
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			oResult = saxReader.read( in );
		}
		catch(Exception err )
		{
			oException = err;
		}
		finally
		{
			if (in != null) try{ in.close(); }catch (Exception other){}
		}
		if( oException!=null )
			throw oException;
		return oResult;
	}

	private String getFilePath( String sFileName )
	{
		return (String)m_oMapFiles.get( sFileName );
	}

	/**
	 * Joins the package file names with ":" in HashMap iteration order, for example
	 * "manifest.xsf:view1.xsl". An empty map gives "".
	 */
	public String getAllFileList(){
		StringBuffer oFilesBuf = new StringBuffer(m_oMapFiles.size()*15);

		Object key = null;
		Set keys = m_oMapFiles.keySet();
		for(Iterator it = keys.iterator(); it.hasNext();){
			
			key = it.next();
			if( oFilesBuf.length()>0 )
				oFilesBuf.append(":");
			oFilesBuf.append(key);
		}	
		
		
		return new String( oFilesBuf.toString() );	
	}

	/**
	 * These schema getters need build to have run, since they read the manifest's root schema.
	 */
	public String getSchemaFile(){
		return m_oManifest.getRootSchema().getXSDFile();
	}

	public String getSchemaRootElement(){
		return m_oManifest.getRootSchema().getRootElement();
	}


	public String getSchemaURI(){
		return m_oManifest.getRootSchema().getXSDURI();
	}

	public String getTemplateFile() {

		return m_oManifest.getFileNewTemplate();
	}

	/**
	 * The getters return the internal collections themselves, so changes made by callers show up
	 * in this object.
	 */
	public ArrayList getViewList() {
		return m_oViewList;
	}

	public ArrayList getGroupList() {
		return m_oGroupList;
	}

	public ArrayList getFieldList() {
		return m_oTypeList;
	}
	
	public HashMap getViewMaps(){
		return m_oViewMaps;
	}
}
