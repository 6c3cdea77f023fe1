/*
 * Converts a SceneNode tree into an FDGraphModel XML string using dom4j. toXML adds fixed Diagram
 * and Layer entries, then walks the tree twice through createNodeXMLNode. The first pass writes
 * only Connector elements and the second writes only Rect and Shape elements, so every connector
 * comes before every vertex in the output. format pretty-prints the element, and main runs parse,
 * position and convert for each file in a folder.
 */
package com.calbedor.scene.tools;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 将场景式服务节点转换为FDGraphModel格式的XML
 * 
 *
 */
public class SceneNodeToXML {

	/**
	 * 将场景式服务节点转换为FDGraphModel格式的XML
	 * 
	 * @param rootNode
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static String toXML(SceneNode rootNode) throws Exception {
		Element modelEl = DocumentHelper.createElement("FDGraphModel");
		Element rootEl = modelEl.addElement("root");

		// Diagram (id 0) and Layer (id 1) are added first because every later FDCell names parent
		// 1, the layer, and the layer's own cell points to the diagram.
		addDefaultContent(rootEl);

		// 创建连线
		createNodeXMLNode(rootEl, rootNode, false);
		// 创建节点
		createNodeXMLNode(rootEl, rootNode, true);

		return format(modelEl);
	}

	/**
	 * 递归创建XML元素
	 * 
	 * @param rootEl
	 * @param rootNode
	 * @param isCreateLine 为true时创建节点（Rect、Shape），为false时创建连线（Connector）
	 * @throws Exception 
	 */
	private static void createNodeXMLNode(Element rootEl, SceneNode rootNode, boolean isCreateLine) throws Exception {
		// A node's children are connector nodes, and a connector's first child is the node it
		// leads to, so the recursion alternates node, connector, node. With the flag true, a node
		// that has children becomes a Rect and a node without children becomes a Shape; with the
		// flag false, only each child connector is written.
		ArrayList children = rootNode.getChildren();
		if (children != null && !children.isEmpty()) {
			if (isCreateLine) { // 创建节点
				createOnlyRect(rootEl, rootNode);
			}				

			int size = children.size();
			for (int i = 0; i < size; i++) {
				SceneNode child = (SceneNode) children.get(i);
				
				if (!isCreateLine) { // 创建连线
					createOnlyConnector(rootEl, child);
				}

				ArrayList childList = child.getChildren();
				if (childList != null && !childList.isEmpty()) {
					// Only the first child of each connector is followed, so a connector leads to
					// exactly one next node.
					SceneNode childChild = (SceneNode) childList.get(0);
					createNodeXMLNode(rootEl, childChild, isCreateLine);
				}
			}
		} else { // 结束节点
			if (isCreateLine) { // 创建结束节点
				createOnlyShape(rootEl, rootNode);
			}
		}
	}

	/**
	 * 只创建Connector(连线)
	 * 
	 * @param rootEl
	 * @param rootNode
	 * @throws Exception
	 */
	private static void createOnlyConnector(Element rootEl, SceneNode rootNode) throws Exception {
		if (rootNode == null) {
			return;
		}
		
		// Type 3 marks a connector; any other child type throws and aborts the whole conversion.
		if (rootNode.getType() != 3) {
			throw new Exception("指定的节点[" + rootNode + "]不是连线");
		}
		
		Element connerEl = rootEl.addElement("Connector");
		connerEl.addAttribute("label", rootNode.getName());
		connerEl.addAttribute("id", String.valueOf(rootNode.getId()));
		connerEl.addAttribute("condition", "");

		Element cellEl = connerEl.addElement("FDCell");
		cellEl.addAttribute("edge", "1");
		cellEl.addAttribute("parent", "1");
		
		// The source and target ids match the ids written on the Rect and Shape elements, which is
		// how the edge attaches to its end vertices.
		cellEl.addAttribute("source", String.valueOf(rootNode.getParentId()));
		
		int firstChildId = rootNode.getFirstChildId();
		if (firstChildId > 0) {
			cellEl.addAttribute("target", String.valueOf(rootNode.getFirstChildId()));
		}

		Element geometryEl = cellEl.addElement("FDGeometry");
		geometryEl.addAttribute("relative", "1");
		geometryEl.addAttribute("as", "geometry");

		// When firstChildId is 0 or less, no target attribute is written; the edge instead ends at
		// an FDPoint placed at the connector's own position, given as targetPoint.
		if (firstChildId <= 0) { // 没有子节点时，用坐标指定连线终点
			Element pointEl = geometryEl.addElement("FDPoint");
			pointEl.addAttribute("x", String.valueOf(rootNode.getPositionX()));
			pointEl.addAttribute("y", String.valueOf(rootNode.getPositionY()));
			pointEl.addAttribute("as", "targetPoint");
		}

	}

	/**
	 * 只创建Rect节点
	 * 
	 * @param rootEl
	 * @param rootNode
	 */
	private static void createOnlyRect(Element rootEl, SceneNode rootNode) {
		Element rectEl = rootEl.addElement("Rect");
		rectEl.addAttribute("label", rootNode.getName());
		rectEl.addAttribute("id", String.valueOf(rootNode.getId()));

		Element cellEl = rectEl.addElement("FDCell");
		cellEl.addAttribute("vertex", "1");
		cellEl.addAttribute("parent", "1");

		Element geometryEl = cellEl.addElement("FDGeometry");
		geometryEl.addAttribute("x", String.valueOf(rootNode.getPositionX()));
		geometryEl.addAttribute("y", String.valueOf(rootNode.getPositionY()));
		// Rect vertices get a fixed 80 by 40 size at the node's position, while end Shapes are 60
		// by 60 double ellipses.
		geometryEl.addAttribute("width", String.valueOf(80));
		geometryEl.addAttribute("height", String.valueOf(40));
		geometryEl.addAttribute("as", "geometry");

	}

	/**
	 * 创建放在连线一侧的结束节点
	 * 
	 * @param rootEl
	 * @param rootNode
	 */
	private static void createOnlyShape(Element rootEl, SceneNode rootNode) {
		Element shapeEl = rootEl.addElement("Shape");
		shapeEl.addAttribute("label", rootNode.getName());
		shapeEl.addAttribute("id", String.valueOf(rootNode.getId()));

		Element cellEl = shapeEl.addElement("FDCell");
		cellEl.addAttribute("style", "doubleEllipse");
		cellEl.addAttribute("vertex", "1");
		cellEl.addAttribute("parent", "1");

		Element geometryEl = cellEl.addElement("FDGeometry");
		geometryEl.addAttribute("x", String.valueOf(rootNode.getPositionX()));
		geometryEl.addAttribute("y", String.valueOf(rootNode.getPositionY()));
		geometryEl.addAttribute("width", "60");
		geometryEl.addAttribute("height", "60");
		geometryEl.addAttribute("as", "geometry");

	}

	/**
	 * 
	 * 创建默认设置XML
	 * 
	 * @param rootEl
	 */
	private static void addDefaultContent(Element rootEl) {
		Element diagramEl = rootEl.addElement("Diagram");
		diagramEl.addAttribute("label", "自动产生Diagram");
		diagramEl.addAttribute("id", "0");
		diagramEl.addElement("FDCell");

		Element layerEl = rootEl.addElement("Layer");
		layerEl.addAttribute("label", "自动产生Layer");
		layerEl.addAttribute("id", "1");
		layerEl.addElement("FDCell").addAttribute("parent", "0");
	}

	/**
	 * 格式化XML信息
	 * 
	 * @param rootEl
	 * @return
	 */
	public static String format(Element rootEl) {
		StringWriter writer = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		// The output goes to a StringWriter, which holds characters, so GBK only appears in the
		// XML declaration of the returned string.
		format.setEncoding("GBK");
		XMLWriter xmlWriter = new XMLWriter(writer, format);
		try {
			// If writing fails, the stack trace is printed and whatever was already written,
			// possibly nothing, is returned.
			xmlWriter.write(rootEl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * 示例
	 * @param args
	 */
	public static void main(String[] args) {
		// The folder is the first argument; the default is the one written here.
		String path = args.length > 0 ? args[0] : "c:\\场景式服务批量创建\\";
		try {
			File parentFolder = new File(path);
			File[] files = parentFolder.listFiles();
			// The catch is outside the loop, so an exception on one file stops the processing of
			// all remaining files.
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String fileName = file.getName();
				// 只处理带扩展名的文件
				if (fileName.indexOf('.', fileName.lastIndexOf(File.separatorChar)) >= 0) {
					SceneNode sceneNode = new SceneNodeParser().importFormFileByName(file.getAbsolutePath());
					// This runs on the parsed tree before toXML, which reads the positions from
					// the nodes.
					new SceneNodeAction(sceneNode).confirmPosition(sceneNode);
					String xml = SceneNodeToXML.toXML(sceneNode);
					System.out.println(xml);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
