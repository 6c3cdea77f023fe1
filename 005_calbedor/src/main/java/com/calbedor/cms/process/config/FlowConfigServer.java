/*
 * Reads every workflow_config.xml resource that discovery returns and turns its sections into four
 * config arrays: content types, condition handlers, action handlers, and user-creator entries. It
 * also merges each parsed section into one in-memory XML tree. doStart first resets the arrays to
 * empty and then, for each file, runs the section loaders in a fixed order; each loader appends to
 * its array. Lookups that find their array null call startup(), so the first use triggers loading.
 * A file that fails to parse is logged and skipped, but a WCMException raised while building a
 * config propagates out of doStart.
 */
package com.calbedor.cms.process.config;

import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.net.URL;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class FlowConfigServer extends BaseServer
{

	private static Logger logger = Logger.getLogger(FlowConfigServer.class);

	/**
	 * Content-type configs; null means not loaded, and doStart treats a non-null value as "already
	 * started".
	 */
	private FlowContentTypeConfig[] m_pContentTypeConfigs = null;

	private ConditionHandlerConfig[] m_pConditionHandlerConfigs = null;

	private ActionHandlerConfig[] m_pActionHandlerConfigs = null;

	private ToUsersCreatorConfig[] m_pToUsersCreatorConfigs = null;

	/**
	 * Merged content of all loaded workflow_config.xml files
	 */
	private Element m_oConfigFileRootElement = null;

	/**
	 * Clears the four arrays so the next doStart reloads; the merged root is not cleared here, but
	 * doStart replaces it with a fresh element.
	 */
	protected void doShutdown()
	{
		m_pContentTypeConfigs = null;
		m_pConditionHandlerConfigs = null;
		m_pActionHandlerConfigs = null;
		m_pToUsersCreatorConfigs = null;
	}

	protected boolean doStart() throws WCMException
	{
		// Only this array is checked, so a start is skipped once any earlier start or
		// setContentTypeConfigs left it non-null.
		if (m_pContentTypeConfigs != null)
		{
			return true;
		}
		// The arrays start empty rather than null because every add method reads .length of the
		// current array.
		m_pContentTypeConfigs = new FlowContentTypeConfig[0];
		m_pConditionHandlerConfigs = new ConditionHandlerConfig[0];
		m_pActionHandlerConfigs = new ActionHandlerConfig[0];

		m_pToUsersCreatorConfigs = new ToUsersCreatorConfig[0];
		// Fresh merge root for this start; addConfigs adds each file's sections under it.
		m_oConfigFileRootElement = DocumentHelper
				.createElement("workflow-config");

		// Every URL yielded is read in turn and its entries appended, so two files with 3 content
		// types each give an array of 6.
		Iterator itURLs = WCMDiscoveryFactory.getDiscovery()
				.getResources("workflow_config.xml");
		while (itURLs.hasNext())
		{
			URL url = (URL) itURLs.next();
			Document doc = null;
			try
			{
				SAXReader reader = new SAXReader();
				// The reader is told not to resolve external general or parameter entities while
				// parsing.
				reader.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				reader.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				doc = reader.read(url);
			} catch (Exception ex)
			{
				// On a read or parse failure the message is built around the URL, logged with the
				// exception, and the loop moves on to the next file.
				logger.error(
						I18NMessage.get(FlowConfigServer.class,
								"FlowConfigServer.label1", "\u914d\u7f6e\u6587\u4ef6[")
								+ url
								+ I18NMessage.get(FlowConfigServer.class,
										"FlowConfigServer.label2",
										"]\u683c\u5f0f\u6709\u95ee\u9898\uff01\u8bfb\u53d6\u9519\u8bef\uff01"), ex);
				continue;
			}

			Element root = doc.getRootElement();
			loadContentTypesConfig(root);
			loadConditionHandlerConfigs(root);
			loadActionHandlerConfigs(root);
			// Both creator kinds are stored in the same array; the loader adds "s" to form the
			// section name, so these read <tousers-creators> and <initvalue-creators>.
			loadToCreatorConfigs(root, "tousers-creator");
			loadToCreatorConfigs(root, "initvalue-creator");
		}
		return true;
	}

	public ConditionHandlerConfig[] getConditionHandlerConfigs()
	{
		return m_pConditionHandlerConfigs;
	}

	public ActionHandlerConfig[] getActionHandlerConfigs()
	{
		return m_pActionHandlerConfigs;
	}

	public ToUsersCreatorConfig[] getToUsersCreatorConfigs()
	{
		return m_pToUsersCreatorConfigs;
	}

	/**
	 * Delegates with null attributes, so the shared config instance itself is returned, not a
	 * copy.
	 */
	public ToUsersCreatorConfig getToUsersCreatorConfigByName(String sName)
	{
		return getToUsersCreatorConfigByName(sName, null);
	}

	public ToUsersCreatorConfig getToUsersCreatorConfigByName(String sName,
			String sAttributes)
	{
		// Lazy start: the first lookup before any start triggers loading.
		if (m_pToUsersCreatorConfigs == null)
		{
			startup();
		}
		if (sName == null)
		{
			return null;
		}
		// Matching trims the argument and ignores case, so " Dept " matches a creator named
		// "dept"; null or blank names return null.
		sName = sName.trim();
		if (sName.length() == 0)
		{
			return null;
		}
		// Linear scan in load order; the first match wins, so a duplicate name from a later file
		// is never returned.
		for (int i = 0; i < m_pToUsersCreatorConfigs.length; i++)
		{
			ToUsersCreatorConfig creatorConfig = m_pToUsersCreatorConfigs[i];
			if (creatorConfig.getName().equalsIgnoreCase(sName))
			{
				if (sAttributes != null)
				{
					// The attribute string is set on a copy, so the shared config keeps its
					// configured attributes for every other caller of this lookup.
					creatorConfig = creatorConfig.copy();
					creatorConfig.setAttributes(sAttributes);
				}
				return creatorConfig;
			}
		}
		return null;
	}

	public FlowContentTypeConfig[] getContentTypeConfigs()
	{
		if (m_pContentTypeConfigs == null)
		{
			startup();
		}
		return m_pContentTypeConfigs;
	}

	/**
	 * Matches on the integer content type that setClassName read from an instance of the
	 * configured class, not on the configured name; the first match wins.
	 */
	public FlowContentTypeConfig findContentTypeConfig(int nContentType)
	{
		if (m_pContentTypeConfigs == null)
		{
			startup();
		}
		// Covers the case where startup() leaves the array null.
		if (m_pContentTypeConfigs == null)
		{
			return null;
		}
		int nCount = m_pContentTypeConfigs.length;
		for (int i = 0; i < nCount; i++)
		{
			if (m_pContentTypeConfigs[i].getContentType() == nContentType)
			{
				return m_pContentTypeConfigs[i];
			}
		}
		return null;
	}

	/**
	 * Replaces the whole array; passing null makes the next getter call startup(), and it lets
	 * doStart load again.
	 */
	public void setContentTypeConfigs(
			FlowContentTypeConfig[] pContentTypeConfigs)
	{
		m_pContentTypeConfigs = pContentTypeConfigs;
	}

	/**
	 * Copy-on-append: with 2 entries a new array of 3 is made, the 2 are copied, and the new one
	 * goes at index 2. The array must be non-null, as doStart leaves it.
	 */
	public void addContentTypeConfig(FlowContentTypeConfig oTypeConfig)
	{
		int nCount = m_pContentTypeConfigs.length;
		FlowContentTypeConfig arrContentTypeConfigs[] = new FlowContentTypeConfig[nCount + 1];
		if (nCount > 0)
		{
			System.arraycopy(m_pContentTypeConfigs, 0,
					arrContentTypeConfigs, 0, nCount);
		}
		arrContentTypeConfigs[nCount] = oTypeConfig;
		m_pContentTypeConfigs = arrContentTypeConfigs;
	}

	/**
	 * <content-types> <content-type name="XXX" desc="XXXXXX"
	 * class-name="trs.flow.content.XXXX" table-name="FlowTable01"> <field
	 * name="Report" db-name="flowc_report" /> <field name="Report"
	 * db-name="flowc_report" /> </content-type> <content-type .../>
	 * </content-types>
	 */
	private void loadContentTypesConfig(Element root) throws WCMException
	{
		// A file without this section contributes nothing to content types or to the merged tree.
		Element eleConfig = root.element("content-types");
		if (eleConfig == null)
		{
			return;
		}
		Iterator itTypes = eleConfig.elementIterator("content-type");
		if (itTypes == null)
		{
			return;
		}
		while (itTypes.hasNext())
		{
			Element eleType = (Element) itTypes.next();
			FlowContentTypeConfig oTypeConfig = new FlowContentTypeConfig();
			// setClassName loads and instantiates the class and may throw WCMException, which
			// leaves this method and doStart unhandled.
			oTypeConfig.setName(eleType.attributeValue("name"));
			oTypeConfig.setDesc(eleType.attributeValue("desc"));
			oTypeConfig.setDBTableName(eleType.attributeValue("table-name"));
			oTypeConfig.setClassName(eleType.attributeValue("class-name"));

			// fields
			Iterator itFields = eleType.elementIterator("field");
			while (itFields != null && itFields.hasNext())
			{
				Element eleField = (Element) itFields.next();
				FlowContentField contentField = new FlowContentField(
						oTypeConfig);
				contentField.setName(eleField.attributeValue("name"));
				contentField.setDBName(eleField.attributeValue("db-name"));
				oTypeConfig.addContentField(contentField);
			}
			addContentTypeConfig(oTypeConfig);
		}
		// Runs after all entries were built, so a section whose entries threw is never merged.
		addConfigs(eleConfig);
	}

	/**
	 * The first time a section name is seen, the whole element is cloned under the root, wrapped
	 * in whitespace text for indentation. Later sections of that name have each child node, text
	 * and comments included, cloned into the existing one. For example, two files each with an
	 * <action-handlers> of 2 handlers give one merged section holding 4 handlers.
	 */
	private void addConfigs(Element eleConfigs)
	{
		Element eleOldConfigs = m_oConfigFileRootElement.element(eleConfigs
				.getName());
		if (eleOldConfigs == null)
		{
			m_oConfigFileRootElement.add(DocumentHelper.createText("\n    "));
			m_oConfigFileRootElement.add((Element) eleConfigs.clone());
			m_oConfigFileRootElement.add(DocumentHelper.createText("\n"));
			return;
		}

		int nCount = eleConfigs.nodeCount();
		for (int i = 0; i < nCount; i++)
		{
			Node node = eleConfigs.node(i);
			// Cloned because a dom4j node can have only one parent, and the source document still
			// owns the original.
			Node clone = (Node) node.clone();
			eleOldConfigs.add(clone);
		}
	}

	/**
	 * <condition-handlers> <handler class-name="XXXXX" name="XXX" desc="XXXX">
	 * <param name="XXXX" desc="XXX"/> </handler> <handler .../>
	 * </condition-handlers>
	 */
	private void loadConditionHandlerConfigs(Element root) throws WCMException
	{
		Element eleConfig = root.element("condition-handlers");
		if (eleConfig == null)
		{
			return;
		}
		Iterator itTypes = eleConfig.elementIterator("handler");
		if (itTypes == null)
		{
			return;
		}
		while (itTypes.hasNext())
		{
			Element eleType = (Element) itTypes.next();
			ConditionHandlerConfig oHandlerConfig = new ConditionHandlerConfig();
			oHandlerConfig.setName(eleType.attributeValue("name"));
			oHandlerConfig.setDesc(eleType.attributeValue("desc"));
			oHandlerConfig.setClassName(eleType.attributeValue("class-name"));

			// params
			loadParams(eleType, oHandlerConfig);

			addConditionHandlerConfig(oHandlerConfig);
		}
		addConfigs(eleConfig);
	}

	/**
	 * <param name="XXX" desc="XXXXXX" /> <param name="XXX"
	 * desc="XXXXXX"> <operators> <operator name="XXXXXX" value="XXXXXX" />
	 * <operator name="..." value="..." /> </operators> </param>
	 */
	private void loadParams(Element handler, ConditionHandlerConfig oConfig)
	{
		Iterator itParams = handler.elementIterator("param");
		while (itParams.hasNext())
		{
			Element eleParam = (Element) itParams.next();
			ParamConfig oParamConfig = new ParamConfig();
			oParamConfig.setName(eleParam.attributeValue("name"));
			oParamConfig.setDesc(eleParam.attributeValue("desc"));

			// operators
			loadOperators(eleParam, oParamConfig);

			oConfig.addParamConfig(oParamConfig);
		}
	}

	/**
	 * <action-handlers> <handler class-name="XXXXX" name="XXX" desc="XXXX">
	 * <param name="XXXX" desc="XXX"/> </handler> <handler .../>
	 * </action-handlers>
	 */
	private void loadActionHandlerConfigs(Element root) throws WCMException
	{
		Element eleConfig = root.element("action-handlers");
		if (eleConfig == null)
		{
			return;
		}
		Iterator itTypes = eleConfig.elementIterator("handler");
		if (itTypes == null)
		{
			return;
		}
		while (itTypes.hasNext())
		{
			Element eleType = (Element) itTypes.next();
			ActionHandlerConfig oHandlerConfig = new ActionHandlerConfig();
			oHandlerConfig.setName(eleType.attributeValue("name"));
			oHandlerConfig.setDesc(eleType.attributeValue("desc"));
			oHandlerConfig.setClassName(eleType.attributeValue("class-name"));

			// params
			loadParams(eleType, oHandlerConfig);

			addActionHandlerConfig(oHandlerConfig);
		}
		addConfigs(eleConfig);
	}

	/**
	 * <param name="XXX" desc="XXXXXX" /> <param
	 * name="XXXType" desc="XXXXXX"> <values> <value name="XXXXXX"
	 * value="XXXXXX" /> <value name="..." value="..." /> </values>
	 * <default-value>XXX</default-value> </param> <param name="XXXYYY"
	 * desc="XXXXXX" default-value="ddd" />
	 */
	private void loadParams(Element handler, ActionHandlerConfig oConfig)
	{
		// Each <param> gets a name and description, then any values and a default, in document
		// order.
		Iterator itParams = handler.elementIterator("param");
		while (itParams.hasNext())
		{
			Element eleParam = (Element) itParams.next();
			ParamConfig oParamConfig = new ParamConfig();
			oParamConfig.setName(eleParam.attributeValue("name"));
			oParamConfig.setDesc(eleParam.attributeValue("desc"));

			// values
			loadValues(eleParam, oParamConfig);

			// default-value
			loadDefaultValue(eleParam, oParamConfig);

			oConfig.addParamConfig(oParamConfig);
		}
	}

	/**
	 * <param>
	 * <default-value>XXX</default-value>
	 * or
	 * <param default-value="XXX">
	 * </param>
	 */
	private void loadDefaultValue(Element eleParam,
			ParamConfig oParamConfig)
	{
		// The attribute wins over the child element: <param
		// default-value="a"><default-value>b</default-value></param> gives "a". The child's text
		// is trimmed, and if neither is present the ParamConfig is left unchanged.
		String sDefault = eleParam.attributeValue("default-value");
		if (sDefault == null)
		{
			Element eleDefault = eleParam.element("default-value");
			if (eleDefault != null)
			{
				sDefault = eleDefault.getTextTrim();
			}
		}
		if (sDefault != null)
		{
			oParamConfig.setDefaultValue(sDefault);
		}
	}

	private void loadOperators(Element eleParam, ParamConfig oParamConfig)
	{
		// A param without <operators> keeps the empty operator array it was created with.
		Element eleOperators = eleParam.element("operators");
		if (eleOperators == null)
		{
			return;
		}
		Iterator itOperators = eleOperators.elementIterator("operator");
		while (itOperators.hasNext())
		{
			Element eleOperator = (Element) itOperators.next();
			OperatorConfig oOperatorConfig = new OperatorConfig();
			oOperatorConfig.setName(eleOperator.attributeValue("name"));
			oOperatorConfig.setValue(eleOperator.attributeValue("value"));
			oParamConfig.addOperatorConfig(oOperatorConfig);
		}
	}

	private void loadValues(Element eleParam, ParamConfig oParamConfig)
	{
		// A param without <values> keeps its empty value array.
		Element eleValues = eleParam.element("values");
		if (eleValues == null)
		{
			return;
		}
		Iterator itValues = eleValues.elementIterator("value");
		while (itValues.hasNext())
		{
			Element eleValue = (Element) itValues.next();
			ValueConfig oValueConfig = new ValueConfig();
			oValueConfig.setName(eleValue.attributeValue("name"));
			oValueConfig.setDesc(eleValue.attributeValue("value"));
			oParamConfig.addValueConfig(oValueConfig);
		}
	}

	private void addConditionHandlerConfig(ConditionHandlerConfig oHandlerConfig)
	{
		// Same copy-on-append as addContentTypeConfig; it relies on doStart having set the array.
		int nCount = m_pConditionHandlerConfigs.length;
		ConditionHandlerConfig arrHandlerConfigs[] = new ConditionHandlerConfig[nCount + 1];
		if (nCount > 0)
		{
			System.arraycopy(m_pConditionHandlerConfigs, 0,
					arrHandlerConfigs, 0, nCount);
		}
		arrHandlerConfigs[nCount] = oHandlerConfig;
		m_pConditionHandlerConfigs = arrHandlerConfigs;
	}

	private void addActionHandlerConfig(ActionHandlerConfig oHandlerConfig)
	{
		int nCount = m_pActionHandlerConfigs.length;
		ActionHandlerConfig arrHandlerConfigs[] = new ActionHandlerConfig[nCount + 1];
		if (nCount > 0)
		{
			System.arraycopy(m_pActionHandlerConfigs, 0, arrHandlerConfigs,
					0, nCount);
		}
		arrHandlerConfigs[nCount] = oHandlerConfig;
		m_pActionHandlerConfigs = arrHandlerConfigs;
	}

	/**
	 * Returns the live merged element; it is null before any start, and changes made by a caller
	 * appear in later getConfigFileContent output.
	 */
	public Element getConfigFileRootElement()
	{
		return m_oConfigFileRootElement;
	}

	public String getConfigFileContent()
	{
		if (m_oConfigFileRootElement == null)
		{
			startup();
		}
		// Serializes the whole merged tree, including the whitespace text nodes that addConfigs
		// inserted.
		return m_oConfigFileRootElement.asXML();
	}

	private void loadToCreatorConfigs(Element root, String sElementName)
			throws WCMException
	{
		// sElementName plus "s" names the section, and sElementName names each entry in it.
		Element eleConfig = root.element(sElementName + "s");
		if (eleConfig == null)
		{
			return;
		}
		Iterator itTypes = eleConfig.elementIterator(sElementName);
		if (itTypes == null)
		{
			return;
		}
		while (itTypes.hasNext())
		{
			Element eleType = (Element) itTypes.next();
			ToUsersCreatorConfig oHandlerConfig = new ToUsersCreatorConfig();
			// Only name and class-name are trimmed and stored in fields; every other attribute is
			// passed verbatim to setAttribute, which copies made in getToUsersCreatorConfigByName
			// can override.
			for (int i = 0; i < eleType.attributeCount(); i++)
			{
				Attribute oAttr = eleType.attribute(i);
				String sKey = oAttr.getName();
				String sValue = oAttr.getValue();

				if (sKey.equals("name"))
				{
					oHandlerConfig.setName(sValue.trim());
				} else if (sKey.equals("class-name"))
				{
					oHandlerConfig.setClassName(sValue.trim());
				} else
				{
					oHandlerConfig.setAttribute(sKey, sValue);
				}
			}
			addToUsersCreatorConfig(oHandlerConfig);
		}
		addConfigs(eleConfig);
	}

	private void addToUsersCreatorConfig(ToUsersCreatorConfig oCreatorConfig)
	{
		// Same copy-on-append pattern; both creator kinds end up here in load order.
		int nCount = m_pToUsersCreatorConfigs.length;
		ToUsersCreatorConfig arrCreatorConfigs[] = new ToUsersCreatorConfig[nCount + 1];
		if (nCount > 0)
		{
			System.arraycopy(m_pToUsersCreatorConfigs, 0,
					arrCreatorConfigs, 0, nCount);
		}
		arrCreatorConfigs[nCount] = oCreatorConfig;
		m_pToUsersCreatorConfigs = arrCreatorConfigs;
	}
}
