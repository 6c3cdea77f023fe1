/*
 * Loads workflow configuration from every workflow_config.xml found by resource discovery and from
 * the other .xml files in the classpath workflow directory. Each file is parsed with dom4j into
 * arrays of content-type, condition-handler, action-handler and user-creator configs. Each parsed
 * section is also cloned into one in-memory workflow-config element, so getConfigFileContent
 * returns the merged XML of all files. doStart fills everything once, and the getters for content
 * types, creators and the merged text call startup() while their data is still null. Arrays grow
 * by one copied slot per entry, so their order follows the order in which files and elements were
 * read.
 */
package com.calbedor.cms.process.config;

import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 流程配置文件管理类
 * 
 */
public class FlowConfigServer extends BaseServer {

	private static Logger logger = Logger.getLogger(FlowConfigServer.class);

	/**
	 * Null before start and after doShutdown; doStart uses it as the marker that loading already
	 * happened.
	 */
	private FlowContentTypeConfig[] m_pContentTypeConfigs = null;

	private ConditionHandlerConfig[] m_pConditionHandlerConfigs = null;

	private ActionHandlerConfig[] m_pActionHandlerConfigs = null;

	private ToUsersCreatorConfig[] m_pToUsersCreatorConfigs = null;

	/**
	 * 存储合并后的整个配置文件内容
	 */
	private Element m_oConfigFileRootElement = null;

	public FlowConfigServer() {
	}

	/**
	 * The merged root element is not cleared, so getConfigFileContent keeps returning the old XML
	 * after shutdown; doStart replaces it on the next start.
	 */
	protected void doShutdown() {
		m_pContentTypeConfigs = null;
		m_pConditionHandlerConfigs = null;
		m_pActionHandlerConfigs = null;
		m_pToUsersCreatorConfigs = null;
	}

	protected boolean doStart() throws WCMException {
		// A second start returns at once, keeping the loaded arrays until doShutdown nulls them.
		if (m_pContentTypeConfigs != null)
			return true;

		// Empty arrays are set before any file is read because each add method reads the current
		// length to grow its array.
		m_pContentTypeConfigs = new FlowContentTypeConfig[0];
		m_pConditionHandlerConfigs = new ConditionHandlerConfig[0];
		m_pActionHandlerConfigs = new ActionHandlerConfig[0];
		m_pToUsersCreatorConfigs = new ToUsersCreatorConfig[0];
		m_oConfigFileRootElement = DocumentHelper
				.createElement("workflow-config");

		// 加载所有 workflow_config.xml 配置文件
		Iterator iresources = WCMDiscoveryFactory.getDiscovery().getResources("workflow_config.xml");
		// Files are read one after another into the same arrays, so entries from a later file are
		// appended after those of earlier ones.
		while (iresources.hasNext()) {
			loadConfig((URL) iresources.next());
		}

		// The directory is made under ConfigConstants.getConfigRootPath(), while the files below
		// are found through the class loader's workflow resource.
		createWorkflowCustomConfigDirIFNeed();

		// 加载 workflow 目录下的自定义流程配置文件
		URL urlWorkflowDir = getClass().getClassLoader().getResource("workflow");
		if (urlWorkflowDir != null) {
			// The URL is converted through its URI so that escaped characters such as spaces are
			// decoded; URL.getFile is used only when the URL cannot be converted.
			File workflowDir;
			try {
				workflowDir = new File(urlWorkflowDir.toURI());
			} catch (Exception e) {
				workflowDir = new File(urlWorkflowDir.getFile());
			}
			File[] workflowConfigFiles = workflowDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					// Names are compared in lower case, so Leave.XML is accepted, while
					// workflow_config.xml in any case and non-.xml files such as readme.txt are
					// skipped.
					String fileName = pathname.getName().toLowerCase();
					if (fileName.equals("workflow_config.xml")) {
						return false;
					}
					
					if (fileName.endsWith(".xml")) {
						return true;
					}
					
					return false;
				}
			});
			// listFiles returns null when the path is not a readable directory, so that case loads
			// nothing. Its order is not defined, so custom files may load in any order.
			if (workflowConfigFiles != null && workflowConfigFiles.length > 0) {
			    for(int i = 0; i < workflowConfigFiles.length; i++){
			        File sFileName=workflowConfigFiles[i];
	                URL pUrl = null;
	                try {
	                    pUrl = sFileName.toURL();
	                } catch (MalformedURLException e) {
	                    // A file whose URL cannot be built is logged and skipped; the rest still
	                    // load.
	                    logger.error("e" + sFileName.getName() + "]"+ " a malformed URL has occurred", e);
	                    continue;
	                }
	                if(pUrl!=null){
	                    loadConfig(pUrl);
	                }
	            }
			}
		}
		return true;
	}

	/**
	 * 在配置根目录下创建 workflow 自定义配置目录
	 */
	private void createWorkflowCustomConfigDirIFNeed() {
		String sWebInfConfigDir = ConfigConstants.getConfigRootPath();
		String workflowConfigDir = CMyString.setStrEndWith(sWebInfConfigDir,
				File.separatorChar)
				+ "workflow";
		File workflowDir = new File(workflowConfigDir);
		// mkdir creates only the last level, so the directory is made only if the configuration
		// root already exists, and a failure is not reported.
		if(!workflowDir.exists())
		    workflowDir.mkdir();
	}

	private void loadConfig(URL pUrl) throws WCMException {
		Document document = null;
		try {
			SAXReader saxReader = new SAXReader();
			document = saxReader.read(pUrl);
		} catch (Exception e) {
			// A file that cannot be read or parsed is logged and skipped, and loading of other
			// files continues.
			logger.error(
					I18NMessage.get(FlowConfigServer.class,
							"FlowConfigServer.label1", "配置文件[") + pUrl
							+ I18NMessage.get(FlowConfigServer.class,
									"FlowConfigServer.label2",
									"]格式有问题！读取错误！"), e);
		}
		if (document == null)
			return;
		// Sections are read in a fixed order. Both creator kinds, tousers-creator and
		// initvalue-creator, go into the same m_pToUsersCreatorConfigs array.
		Element rootElement = document.getRootElement();

		// 加载内容对象类型及字段配置
		loadContentTypesConfig(rootElement);
		// 加载条件处理类配置
		loadConditionHandlerConfigs(rootElement);
		// 加载动作处理类配置
		loadActionHandlerConfigs(rootElement);
		// 加载处理人生成器配置
		loadToCreatorConfigs(rootElement, "tousers-creator");
		// 加载工作流初始数据模型值生成器配置
		loadToCreatorConfigs(rootElement, "initvalue-creator");
	}

	/**
	 * 获得所有的条件处理类
	 * 
	 * @return
	 */
	public ConditionHandlerConfig[] getConditionHandlerConfigs() {
		// Returns the field as is, with no startup() call, so it is null before doStart and after
		// doShutdown.
		return m_pConditionHandlerConfigs;
	}

	/**
	 * 获得所有的动作处理类
	 * 
	 * @return
	 */
	public ActionHandlerConfig[] getActionHandlerConfigs() {
		return m_pActionHandlerConfigs;
	}

	/**
	 * 获得所有处理人生成器
	 * 
	 * @return
	 */
	public ToUsersCreatorConfig[] getToUsersCreatorConfigs() {
		return m_pToUsersCreatorConfigs;
	}

	/**
	 * 根据名称查找处理人生成器
	 * 
	 * @param sName
	 * @return
	 */
	public ToUsersCreatorConfig getToUsersCreatorConfigByName(String sName) {
		return getToUsersCreatorConfigByName(sName, null);
	}

	/**
	 * 根据名称查找处理人生成器，并用指定的属性列表来初始化属性
	 * 
	 * @param sName
	 * @param sAttrs
	 * @return
	 */
	public ToUsersCreatorConfig getToUsersCreatorConfigByName(String sName,
			String sAttrs) {
		// When nothing is loaded yet, startup() runs before the name check, so even a blank name
		// triggers loading.
		if (m_pToUsersCreatorConfigs == null) {
			startup();
		}
		if (sName == null || (sName = sName.trim()).length() == 0) {
			return null;
		}

		ToUsersCreatorConfig pToUsersCreatorConfig = null;
		for (int nCount = 0; nCount < m_pToUsersCreatorConfigs.length; nCount++) {
			pToUsersCreatorConfig = m_pToUsersCreatorConfigs[nCount];
			// Names match after trimming and ignoring case, so ' Dept ' finds a config named dept.
			// The first match in load order wins, so a duplicate name from a later file is never
			// returned.
			if (pToUsersCreatorConfig.getName().equalsIgnoreCase(sName)) {
				if (sAttrs != null) {
					// The attributes are set on a copy, so the shared config keeps its configured
					// attributes for every other caller of this name.
					pToUsersCreatorConfig = pToUsersCreatorConfig.copy();
					pToUsersCreatorConfig.setAttributes(sAttrs);
				}
				return pToUsersCreatorConfig;
			}
		}
		return null;
	}

	/**
	 * 返回流程内容对象类型配置数组
	 * 
	 * @return FlowContentTypeConfig[]
	 */
	public FlowContentTypeConfig[] getContentTypeConfigs() {
		if (m_pContentTypeConfigs == null) {
			startup();
		}
		return m_pContentTypeConfigs;
	}

	/**
	 * 根据内容对象类型获得该内容对象类型对应的流程配置信息
	 * 
	 * @param nContentType
	 * @return FlowContentTypeConfig
	 */
	public FlowContentTypeConfig findContentTypeConfig(int nContentType) {
		if (m_pContentTypeConfigs == null) {
			startup();
		}
		// Guards the loop in case startup() did not fill the array.
		if (m_pContentTypeConfigs == null) {
			return null;
		}
		for (int index = 0; index < m_pContentTypeConfigs.length; index++) {
			FlowContentTypeConfig pContentTypeConfig = m_pContentTypeConfigs[index];
			// A linear scan returns the first config for the type, so a type defined twice
			// resolves to the one loaded first.
			if (pContentTypeConfig.getContentType() == nContentType) {
				return pContentTypeConfig;
			}
		}
		return null;
	}

	/**
	 * @param contentTypeConfigs
	 *            The m_pContentTypeConfigs to set.
	 */
	public void setContentTypeConfigs(
			FlowContentTypeConfig[] contentTypeConfigs) {
		// Setting null makes the next content-type getter call startup() again.
		this.m_pContentTypeConfigs = contentTypeConfigs;
	}

	public void addContentTypeConfig(FlowContentTypeConfig config) {
		// Needs a non-null array, so it works only after doStart or setContentTypeConfigs. For
		// length 2, a length-3 array is built and the config is placed at index 2.
		int nLen = m_pContentTypeConfigs.length;
		FlowContentTypeConfig[] configs = new FlowContentTypeConfig[nLen + 1];
		if (nLen > 0)
			System
					.arraycopy(m_pContentTypeConfigs, 0, configs, 0,
							m_pContentTypeConfigs.length);
		configs[nLen] = config;

		m_pContentTypeConfigs = configs;
	}

	/***************************************************************************
	 * 加载流程内容对象类型配置信息
	 * 
	 * @param rootElement
	 * @throws WCMException
	 */
	private void loadContentTypesConfig(Element rootElement)
			throws WCMException {
		Element eContentTypes = rootElement.element("content-types");
		if (eContentTypes == null)
			return;
		Iterator iter = eContentTypes.elementIterator("content-type");
		if (iter == null)
			return;
		while (iter.hasNext()) {
			Element contentTypeElement = (Element) iter.next();
			FlowContentTypeConfig pContentTypeConfig = new FlowContentTypeConfig();
			// attributeValue gives null for an absent attribute, so a content type without
			// table-name keeps a null table name.
			pContentTypeConfig.setName(contentTypeElement
					.attributeValue("name"));
			pContentTypeConfig.setDesc(contentTypeElement
					.attributeValue("desc"));
			pContentTypeConfig.setDBTableName(contentTypeElement
					.attributeValue("table-name"));
			pContentTypeConfig.setClassName(contentTypeElement
					.attributeValue("class-name"));

			Iterator iterInner = contentTypeElement.elementIterator("field");
			while (iterInner != null && iterInner.hasNext()) {
				// contentTypeElement is reused for each field element; it is not read again after
				// this loop.
				contentTypeElement = (Element) iterInner.next();
				FlowContentField flowEntFiled = new FlowContentField(
						pContentTypeConfig);
				flowEntFiled.setName(contentTypeElement.attributeValue("name"));
				flowEntFiled.setDBName(contentTypeElement
						.attributeValue("db-name"));

				pContentTypeConfig.addContentField(flowEntFiled);
			}

			this.addContentTypeConfig(pContentTypeConfig);
		}

		// The whole content-types section is merged only after all its entries are parsed.
		addConfigs(eContentTypes);
	}

	/**
	 * 将配置节点合并保存到内存中的配置根节点
	 * 
	 * @param rootElement
	 */
	private void addConfigs(Element rootElement) {
		// element finds the first child with that name, so the merged tree keeps one section per
		// name.
		Element node = m_oConfigFileRootElement.element(rootElement.getName());
		if (node == null) {
			// The first file with this section gets a clone of the whole element, framed by
			// whitespace text for indentation in the asXML output.
			m_oConfigFileRootElement
					.add(DocumentHelper.createText("\n    "));
			Element eNew = (Element)rootElement.clone();
			m_oConfigFileRootElement.add(eNew);
			m_oConfigFileRootElement.add(DocumentHelper.createText("\n"));
			return;
		}

		// Later files append clones of every child node, including whitespace text and comments,
		// into the existing section. Cloning is needed because dom4j refuses to add a node that
		// still has a parent. For two files that each have action-handlers, the second file's
		// handlers end up inside the first file's element.
		for (int i = 0, nSize = rootElement.nodeCount(); i < nSize; i++) {
			node.add((Node) rootElement.node(i).clone());
		}
	}

	/***************************************************************************
	 * 加载条件处理类配置信息
	 * 
	 * @param rootElement
	 * @throws WCMException
	 */
	private void loadConditionHandlerConfigs(Element rootElement)
			throws WCMException {
		Element eHandlers = rootElement.element("condition-handlers");
		if (eHandlers == null)
			return;
		Iterator iter = eHandlers.elementIterator("handler");
		if (iter == null)
			return;
		while (iter.hasNext()) {
			Element handlerElement = (Element) iter.next();
			ConditionHandlerConfig pConditionHandlerConfig = new ConditionHandlerConfig();
			pConditionHandlerConfig.setName(handlerElement
					.attributeValue("name"));
			pConditionHandlerConfig
					.setDesc(handlerElement.attributeValue("desc"));
			pConditionHandlerConfig.setClassName(handlerElement
					.attributeValue("class-name"));

			// 加载参数配置
			loadParams(handlerElement, pConditionHandlerConfig);

			this.addConditionHandlerConfig(pConditionHandlerConfig);
		}

		addConfigs(eHandlers);
	}

	/**
	 * 加载参数配置信息
	 * 
	 * @param handlerElement
	 * @param pConditionHandlerConfig
	 */
	private void loadParams(Element handlerElement,
			ConditionHandlerConfig pConditionHandlerConfig) {
		// Each param gets its name and desc, then the operators nested under it; the
		// handlerElement variable is reused to hold the param element.
		Iterator iterParam = handlerElement.elementIterator("param");
		while (iterParam.hasNext()) {
			handlerElement = (Element) iterParam.next();
			ParamConfig pParamConfig = new ParamConfig();
			pParamConfig.setName(handlerElement.attributeValue("name"));
			pParamConfig.setDesc(handlerElement.attributeValue("desc"));

			// 加载操作符配置
			loadOperators(handlerElement, pParamConfig);

			pConditionHandlerConfig.addParamConfig(pParamConfig);
		}
	}

	/**
	 * 加载参数配置信息
	 * 
	 * @param handlerElement
	 * @param pActionHandlerConfig
	 */
	private void loadParams(Element handlerElement,
			ActionHandlerConfig pActionHandlerConfig) {
		Iterator iterParam = handlerElement.elementIterator("param");
		while (iterParam.hasNext()) {
			handlerElement = (Element) iterParam.next();
			ParamConfig pParamConfig = new ParamConfig();
			pParamConfig.setName(handlerElement.attributeValue("name"));
			pParamConfig.setDesc(handlerElement.attributeValue("desc"));

			// 加载值配置
			loadValues(handlerElement, pParamConfig);
			// 加载默认值配置
			loadDefaultValue(handlerElement, pParamConfig);

			pActionHandlerConfig.addParamConfig(pParamConfig);
		}
	}

	/**
	 * 加载默认值配置信息
	 * 
	 * @param eParam
	 * @param pParamConfig
	 */
	private void loadDefaultValue(Element eParam, ParamConfig pParamConfig) {
		// The default-value attribute wins over a default-value child element. Only the child's
		// text is trimmed, so a child holding ' 10 ' gives '10'.
		String sDefaultValue = eParam.attributeValue("default-value");
		if (sDefaultValue == null) {
			Element eDefaultValue = eParam.element("default-value");
			if (eDefaultValue != null) {
				sDefaultValue = eDefaultValue.getTextTrim();
			}
		}
		// With neither form present, setDefaultValue is not called and the param keeps its own
		// default.
		if (sDefaultValue != null) {
			pParamConfig.setDefaultValue(sDefaultValue);
		}
	}

	/**
	 * 加载操作符配置信息
	 * 
	 * @param eParam
	 * @param pParamConfig
	 * @return void
	 */
	private void loadOperators(Element eParam, ParamConfig pParamConfig) {
		eParam = eParam.element("operators");
		// A param without an operators element simply gets no operator configs.
		if (eParam == null)
			return;
		Iterator iterOperator = eParam.elementIterator("operator");
		while (iterOperator.hasNext()) {
			eParam = (Element) iterOperator.next();
			OperatorConfig pOperatorConfig = new OperatorConfig();
			pOperatorConfig.setName(eParam.attributeValue("name"));
			pOperatorConfig.setValue(eParam.attributeValue("value"));
			pParamConfig.addOperatorConfig(pOperatorConfig);
		}
	}

	/**
	 * 加载值配置信息
	 * 
	 * @param eParam
	 * @param pParamConfig
	 */
	private void loadValues(Element eParam, ParamConfig pParamConfig) {
		eParam = eParam.element("values");
		if (eParam == null)
			return;
		Iterator iterValue = eParam.elementIterator("value");
		while (iterValue.hasNext()) {
			eParam = (Element) iterValue.next();
			ValueConfig pValueConfig = new ValueConfig();
			pValueConfig.setName(eParam.attributeValue("name"));
			// The value attribute is stored through setDesc, while name goes to setName.
			pValueConfig.setDesc(eParam.attributeValue("value"));
			pParamConfig.addValueConfig(pValueConfig);
		}
	}

	private void addConditionHandlerConfig(
			ConditionHandlerConfig pConditionHandlerConfig) {
		// Uses the same grow-by-one copy as addContentTypeConfig; the new handler goes last.
		int nLen = m_pConditionHandlerConfigs.length;
		ConditionHandlerConfig[] configs = new ConditionHandlerConfig[nLen + 1];
		if (nLen > 0)
			System.arraycopy(m_pConditionHandlerConfigs, 0, configs, 0,
					m_pConditionHandlerConfigs.length);
		configs[nLen] = pConditionHandlerConfig;

		m_pConditionHandlerConfigs = configs;
	}

	/***************************************************************************
	 * 加载动作处理类配置信息
	 * 
	 * @param rootElement
	 * @throws WCMException
	 */
	private void loadActionHandlerConfigs(Element rootElement)
			throws WCMException {
		Element eHandlers = rootElement.element("action-handlers");
		if (eHandlers == null)
			return;
		Iterator iter = eHandlers.elementIterator("handler");
		if (iter == null)
			return;
		while (iter.hasNext()) {
			Element handlerElement = (Element) iter.next();
			ActionHandlerConfig pActionHandlerConfig = new ActionHandlerConfig();
			pActionHandlerConfig.setName(handlerElement.attributeValue("name"));
			pActionHandlerConfig.setDesc(handlerElement.attributeValue("desc"));
			pActionHandlerConfig.setClassName(handlerElement
					.attributeValue("class-name"));

			// 加载参数配置
			loadParams(handlerElement, pActionHandlerConfig);

			this.addActionHandlerConfig(pActionHandlerConfig);
		}

		this.addConfigs(eHandlers);
	}

	private void addActionHandlerConfig(
			ActionHandlerConfig actionHandlerConfig) {
		int nLen = m_pActionHandlerConfigs.length;
		ActionHandlerConfig[] configs = new ActionHandlerConfig[nLen + 1];
		if (nLen > 0)
			System.arraycopy(m_pActionHandlerConfigs, 0, configs, 0,
					m_pActionHandlerConfigs.length);
		configs[nLen] = actionHandlerConfig;

		m_pActionHandlerConfigs = configs;
	}

	/**
	 * 获取流程配置信息根节点
	 * 
	 * @return Element
	 */
	public Element getConfigFileRootElement() {
		// Returns the live merged element, so changes made by a caller alter what
		// getConfigFileContent serializes; no startup() call is made here.
		return this.m_oConfigFileRootElement;
	}

	/**
	 * 获取流程配置信息内容
	 * 
	 * @return String
	 */
	public String getConfigFileContent() {
		if (m_oConfigFileRootElement == null) {
			startup();
		}
		// asXML serializes the merged tree together with the indentation text that addConfigs
		// inserted.
		return m_oConfigFileRootElement.asXML();
	}

	/***************************************************************************
	 * 加载处理人生成器
	 * 
	 * @param rootElement
	 * @throws WCMException
	 */
	private void loadToCreatorConfigs(Element rootElement, String sType)
			throws WCMException {
		// The wrapper element is the type name plus s, so tousers-creator entries sit under
		// tousers-creators.
		Element eCreators = rootElement.element(sType + "s");
		if (eCreators == null) {
			return;
		}

		Iterator iter = eCreators.elementIterator(sType);
		if (iter == null)
			return;
		while (iter.hasNext()) {
			Element creatorElement = (Element) iter.next();
			ToUsersCreatorConfig pToUsersCreatorConfig = new ToUsersCreatorConfig();
			Attribute attribute;
			String sName, sText;
			// name and class-name are trimmed into their own setters, and every other attribute is
			// kept untrimmed through setAttribute under its own name.
			for (int nCount = 0; nCount < creatorElement.attributeCount(); nCount++) {
				attribute = creatorElement.attribute(nCount);
				sName = attribute.getName();
				sText = attribute.getValue();
				if (sName.equals("name")) {
					pToUsersCreatorConfig.setName(sText.trim());
				}
				else if (sName.equals("class-name")) {
					pToUsersCreatorConfig.setClassName(sText.trim());
				}
				else {
					pToUsersCreatorConfig.setAttribute(sName, sText);
				}
			}
			addToUsersCreatorConfig(pToUsersCreatorConfig);
		}
		addConfigs(eCreators);
	}

	private void addToUsersCreatorConfig(
			ToUsersCreatorConfig pToUsersCreatorConfig) {
		// Appends at the end, keeping the load order that getToUsersCreatorConfigByName relies on
		// for its first match.
		int nLen = m_pToUsersCreatorConfigs.length;
		ToUsersCreatorConfig[] configs = new ToUsersCreatorConfig[nLen + 1];
		if (nLen > 0)
			System.arraycopy(m_pToUsersCreatorConfigs, 0, configs, 0,
					m_pToUsersCreatorConfigs.length);
		configs[nLen] = pToUsersCreatorConfig;

		m_pToUsersCreatorConfigs = configs;
	}
}
