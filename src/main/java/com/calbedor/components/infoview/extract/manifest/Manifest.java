/*
 * Parses a manifest DOM into lookup tables for packaged files, views, calculated fields and
 * document schemas, plus the fileNew caption and template. build must run first, and the maps and
 * values stay null until it does. Packaged files are read before views and schemas because both
 * look up file properties by name in the file map, so that order inside build must be kept. Views
 * take viewWidth from their transform file, and schemas take rootElement and namespace from their
 * XSD file.
 */
package com.calbedor.components.infoview.extract.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Manifest file of extracted form XML Document
 */
public class Manifest {
	private Element m_oRootElement;

	/**
	 * A later view with the same name replaces the earlier map entry, while the ordered list still
	 * keeps both views.
	 */
	private HashMap m_oAllViews; // key: String viewName, value: <View>
	private List m_oAllViewsInOrder;
	private View m_oDefaultView;

	private HashMap m_oAllFiles; // key: String fileName(relative URI), value: <PackageFile>

	private HashMap m_oCalculations; // key: String xpath to target, value: <CalculatedField>

	private HashMap m_oSchemaMapURI; // key: String XSD file name, value: <DocumentSchema>
	private DocumentSchema m_oRootSchema;

	private String m_sFileNewCaption;
	private String m_sFileNewTemplate;


	/**
	 * Must run before any build step, since each of them reads from m_oRootElement.
	 */
	private void prepare(Document dom4jDoc) {
		m_oRootElement = dom4jDoc.getRootElement();
	}

	public void build(Document dom4jDoc) {
		prepare(dom4jDoc);

		buildPackage();
		buildViews();
		buildCalculations();
		buildDocumentSchemas();

		buildCaptionTemplate();
	}

	private void buildViews() {
		m_oAllViews = new HashMap();
		m_oAllViewsInOrder = new ArrayList();

		Element viewsElement = m_oRootElement.element("views");
		String defaultViewName = viewsElement.attributeValue("default");
		// Each view's transform must name an entry of the file map filled by buildPackage, because
		// the file's properties are read right away.
		for (Iterator ite = viewsElement.elementIterator("view"); ite.hasNext();) {
			View view = new View();
			view.build((Element) ite.next());
			m_oAllViews.put(view.getName(), view);
			m_oAllViewsInOrder.add(view);

			String transformURI = view.getTransform();
			PackageFile xslFile = (PackageFile) m_oAllFiles.get(transformURI);
			FileProperty fp = xslFile.getFileProperty("viewWidth");
			if (fp != null)
				view.setViewWidth(fp.getValue());
		}
		// The default attribute must match a view name; only that View object gets the default
		// flag.
		m_oDefaultView = (View) m_oAllViews.get(defaultViewName);
		m_oDefaultView.setDefaultView(true);
	}

	public HashMap getAllViews() {
		return m_oAllViews;
	}

	public List getAllViewsInOrder() {
		return m_oAllViewsInOrder;
	}

	public View getDefaultView() {
		return m_oDefaultView;
	}

	private void buildCalculations() {
		Element calsEle = m_oRootElement.element("calculations");
		if (calsEle == null)
			return;

		m_oCalculations = new HashMap();
		Iterator ite = calsEle.elementIterator("calculatedField");
		while (ite.hasNext()) {
			Element calFieldEle = (Element) ite.next();
			CalculatedField cf = new CalculatedField();
			cf.build(calFieldEle);
			// Each field is stored under both its full and its relative target, so "/root/a" and
			// "a" find the same field. A later field with an equal key replaces the earlier one.
			m_oCalculations.put(cf.getTarget(), cf);
			m_oCalculations.put(cf.getRelativeTarget(), cf);
		}
	}

	public CalculatedField getCalculatedField(String strXPath) {
		if (m_oCalculations == null)
			return null;
		return (CalculatedField) m_oCalculations.get(strXPath);
	}

	private void buildPackage() {
		Element packageEle = m_oRootElement.element("package");
		if (packageEle == null)
			return;
		Element filesEle = packageEle.element("files");
		if (filesEle == null)
			return;

		m_oAllFiles = new HashMap();
		Iterator ite = filesEle.elementIterator();
		while (ite.hasNext()) {
			Element fileEle = (Element) ite.next();
			PackageFile pf = new PackageFile();
			pf.build(fileEle);
			m_oAllFiles.put(pf.getName(), pf);
		}
	}

	private void buildDocumentSchemas() {
		Element schemasEle = m_oRootElement.element("documentSchemas");
		if (schemasEle == null)
			return;

		DocumentSchema ds = null;
		m_oSchemaMapURI = new HashMap();
		Iterator ite = schemasEle.elementIterator();
		while (ite.hasNext()) {
			Element schemaEle = (Element) ite.next();
			ds = new DocumentSchema();
			ds.build(schemaEle);
			// Schemas are keyed by the XSD file name taken from the part of location after the
			// first space. If several are marked as root, the last one wins.
			m_oSchemaMapURI.put(ds.getXSDFile(), ds);
			if (ds.isRootSchema())
				m_oRootSchema = ds;

			String xsdFile = ds.getXSDFile();
			PackageFile xsdFileObject = (PackageFile) m_oAllFiles.get(xsdFile);
			FileProperty fp = xsdFileObject.getFileProperty("rootElement");
			if (fp != null)
				ds.setRootElement(fp.getValue());
			fp = xsdFileObject.getFileProperty("namespace");
			if (fp != null)
				ds.setNamespace(fp.getValue());
		}
		// With no marked root and exactly one schema, that schema becomes the root; ds still
		// points to it because it was the last one built.
		if (m_oRootSchema == null && m_oSchemaMapURI.size() == 1)
			m_oRootSchema = ds;
	}

	public HashMap getAllSchemas() {
		return m_oSchemaMapURI;
	}

	public DocumentSchema getRootSchema() {
		return m_oRootSchema;
	}

	/**
	 * Needs a root schema; the result is the part of its location before the first space.
	 */
	public String getRootSchemaURI() {
		return m_oRootSchema.getXSDURI();
	}

	/**
	 * Reads only fileNew/initialXmlDocument; if either level is missing, caption and template stay
	 * null.
	 */
	private void buildCaptionTemplate() {
		Element ele = m_oRootElement.element("fileNew");
		if (ele == null)
			return;
		ele = ele.element("initialXmlDocument");
		if (ele == null)
			return;

		m_sFileNewCaption = ele.attributeValue("caption");
		m_sFileNewTemplate = ele.attributeValue("href");
	}

	public String getFileNewCaption() {
		return m_sFileNewCaption;
	}

	public String getFileNewTemplate() {
		return m_sFileNewTemplate;
	}
}
