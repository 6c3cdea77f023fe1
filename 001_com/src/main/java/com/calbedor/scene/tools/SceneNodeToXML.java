/*
 * Turns a laid-out SceneNode tree into an FDGraphModel XML string. toXML writes a fixed Diagram
 * cell (id 0) and Layer cell (id 1), then runs the same recursion twice: first to emit Connectors,
 * then to emit a Rect for each visited node with children and a Shape for each visited leaf. Every
 * Connector therefore precedes every Rect and Shape in the output. Coordinates are read from the
 * nodes, so SceneNodeAction must set them first. main chains the steps for a folder of files:
 * parse, lay out, print.
 */
package com.calbedor.scene.tools;

import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class SceneNodeToXML 
{
	public static String toXML(SceneNode _rootSceneNode) throws Exception
	{
		Element graphModel = DocumentHelper.createElement("FDGraphModel");
		Element root = graphModel.addElement("root");
		//1.增加默认数据
		addDefaultContent(root);
		//2.创建连线
		createNodeXMLNode(root, _rootSceneNode, false);
		//3.创建矩形
		createNodeXMLNode(root, _rootSceneNode, true);
		
		return format(graphModel);
	}
	
	
	/**
	 * The tree is read as node, connector, node: a node's children are treated as connectors, and
	 * only the first child of each connector is followed. _bIsNode selects which pass this is.
	 */
	private static void createNodeXMLNode(Element _rootXMLNode, SceneNode _sceneNode, boolean _bIsNode) throws Exception
	{
		ArrayList arChildrenSceneNode = _sceneNode.getChildren();
		// A node with no children is a leaf: it becomes a Shape in the shape pass and produces
		// nothing in the connector pass.
		if (arChildrenSceneNode == null || arChildrenSceneNode.isEmpty())
		{
			if (_bIsNode)
				createOnlyShape(_rootXMLNode, _sceneNode);
			return;
		}
		
		if (_bIsNode)//只为节点生成代码
		{
			createOnlyRect(_rootXMLNode, _sceneNode);
		}
		
		int nSize = arChildrenSceneNode.size();
		for (int i = 0; i < nSize; i ++)
		{
			SceneNode sceneNode = (SceneNode) arChildrenSceneNode.get(i);
			if (!_bIsNode)//只为连线生成代码
			{
				createOnlyConnector(_rootXMLNode, sceneNode);
			}
			ArrayList arChildren = sceneNode.getChildren();
			//只递归处理连线下的第一个节点
			if (arChildren != null && !arChildren.isEmpty())
			{
				createNodeXMLNode(_rootXMLNode, (SceneNode)arChildren.get(0), _bIsNode);
			}
		}
	}
	
	private static void createOnlyConnector(Element _rootXMLNode, SceneNode _sceneNode) throws Exception
	{
		if (_sceneNode == null) return;
		
		// Only type 3 nodes can become Connectors. Anything else reached here aborts the whole
		// export.
		if (_sceneNode.getType() != 3)
			throw new Exception("指定的节点[" + _sceneNode + "]不是连线");
		Element connector = _rootXMLNode.addElement("Connector");
		connector.addAttribute("label", _sceneNode.getName());
		connector.addAttribute("id", String.valueOf(_sceneNode.getId())); 
		connector.addAttribute("condition", ""); 
		
		Element cell = connector.addElement("FDCell");
		cell.addAttribute("edge", "1");
		// parent 1 ties the edge to the Layer from addDefaultContent. source and target are the
		// ids of the nodes on either side of the connector.
		cell.addAttribute("parent", "1");
		cell.addAttribute("source", String.valueOf(_sceneNode.getParentId()));
		int nFirstChildId = _sceneNode.getFirstChildId();
		// A non-positive id is read as no child, so target is left out.
		if (nFirstChildId > 0)
			cell.addAttribute("target", String.valueOf(_sceneNode.getFirstChildId()));
		
		Element geometry = cell.addElement("FDGeometry");
		geometry.addAttribute("relative", "1");
		geometry.addAttribute("as", "geometry");
		
		// Without a target the edge ends at a free point taken from the connector's own position.
		if(nFirstChildId <= 0)
		{//没有子节点时
			Element point = geometry.addElement("FDPoint");
			point.addAttribute("x", String.valueOf(_sceneNode.getPositionX()));
			point.addAttribute("y", String.valueOf(_sceneNode.getPositionY()));
			point.addAttribute("as", "targetPoint"); 
		}

	}
	
	private static void createOnlyRect(Element _rootXMLNode, SceneNode _sceneNode)
	{
		Element rect = _rootXMLNode.addElement("Rect");
		rect.addAttribute("label", _sceneNode.getName());
		rect.addAttribute("id", String.valueOf(_sceneNode.getId())); 
		
		Element cell = rect.addElement("FDCell");
		cell.addAttribute("vertex", "1");
		// Like every shape and connector, the Rect's cell has the Layer (id 1) as its parent.
		cell.addAttribute("parent", "1");
		
		Element geometry = cell.addElement("FDGeometry");
		geometry.addAttribute("x", String.valueOf(_sceneNode.getPositionX()));
		geometry.addAttribute("y", String.valueOf(_sceneNode.getPositionY()));
		geometry.addAttribute("width", String.valueOf(RECT_WIDTH));
		geometry.addAttribute("height", String.valueOf(RECT_HEIGHT));
		geometry.addAttribute("as", "geometry");
	}
	
	private static void createOnlyShape(Element _rootXMLNode, SceneNode _sceneNode)
	{
		Element rect = _rootXMLNode.addElement("Shape");
		rect.addAttribute("label", _sceneNode.getName());
		rect.addAttribute("id", String.valueOf(_sceneNode.getId())); 
		
		Element cell = rect.addElement("FDCell");
		// Leaves are drawn as 60 by 60 double ellipses, smaller than the 80 by 40 Rects.
		cell.addAttribute("style", "doubleEllipse");
		cell.addAttribute("vertex", "1");
		cell.addAttribute("parent", "1");
		
		Element geometry = cell.addElement("FDGeometry");
		geometry.addAttribute("x", String.valueOf(_sceneNode.getPositionX()));
		geometry.addAttribute("y", String.valueOf(_sceneNode.getPositionY()));
		geometry.addAttribute("width", "60");
		geometry.addAttribute("height", "60");
		geometry.addAttribute("as", "geometry");
	}
	
	private static void addDefaultContent(Element _root)
	{
		Element diargram = _root.addElement("Diagram");
		diargram.addAttribute("label", "自动产生Diagram");
		// Ids 0 and 1 are fixed here. The Layer's cell names the Diagram as its parent, and all
		// emitted cells name the Layer.
		diargram.addAttribute("id", "0"); 
		diargram.addElement("FDCell");
		
		Element layer = _root.addElement("Layer");
		layer.addAttribute("label", "自动产生Layer");
		layer.addAttribute("id", "1"); 
		Element cell = layer.addElement("FDCell");
		cell.addAttribute("parent", "0"); 
	}
	
	/**
	 * Size of every Rect, in the same units as the coordinates SceneNodeAction assigns.
	 */
	private static final int RECT_WIDTH = 80;
	private static final int RECT_HEIGHT = 40;
	
	public static String format(Element element)
	{
	        StringWriter writer = new StringWriter();
	    
	        // Pretty-printed. If writing fails, the trace is printed and whatever reached the
	        // writer so far is returned.
	        OutputFormat format = OutputFormat.createPrettyPrint();
	        format.setEncoding("GBK");
	        // 创建文档对象的XML写入
	        XMLWriter xmlwriter = new XMLWriter(writer, format);
	        try
	        {
	            // 把文档对象写入字符串
	        	xmlwriter.write(element);
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
	    
	        return writer.toString();
	}

	public static void main(String[] args)
	{
		String sPath = "c:\\场景式服务批量创建\\";
        try
        {
        	FileStore filePath = new FileService(sPath);
            FileStore[] pFiles = filePath.listFiles();
            for (int i = 0; i < pFiles.length; i ++)
            {
            	FileStore file = pFiles[i];
            	String sFileName = file.getName();
            	int nStartPos = sFileName.lastIndexOf(File.separatorChar);
                int nEndPos = sFileName.indexOf('.', nStartPos);
                if(nEndPos >= 0)
                {
                    SceneNodeParser util = new SceneNodeParser();
                    //1.导入文件解析成树结构！
                    SceneNode rootNode = util.importFormFileByName(file.getAbsolutePath());
                    //2.各节点赋坐标X、Y
                    SceneNodeAction nodeAction = new SceneNodeAction(rootNode);
                    // The constructor has already run confirmPosition. This repeat sets the same
                    // values, because leaf X, parent midpoints and depth-based Y depend only on
                    // the unchanged lists.
                    nodeAction.confirmPosition(rootNode);
                    
                    // Any exception ends the loop over the remaining files through the catch
                    // below.
                    System.out.println(SceneNodeToXML.toXML(rootNode));
                }
            }
		} 
        catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
