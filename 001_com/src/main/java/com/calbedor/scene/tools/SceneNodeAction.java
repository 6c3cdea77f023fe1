/*
 * Lays out a SceneNode tree by filling two lists and then reading them. The constructor collects
 * the leaves depth-first and groups every node by depth breadth-first. It then sets each leaf's X
 * from its place in the leaf list, centres each parent over its outer children from the bottom up,
 * and derives Y from depth alone.
 */
package com.calbedor.scene.tools;

import java.util.ArrayList;

public class SceneNodeAction 
{
	   //所有的叶子节点
	   private ArrayList m_arrLeafNodes = new ArrayList();
	   //所有节点的数组，从上向下，从左向右排列
	   private ArrayList m_arrAllNodes = new ArrayList();
	   
	   public SceneNodeAction(SceneNode _root)
	   {
		   // Order matters: confirmPosition reads both lists, so they must be filled before it
		   // runs.
		   getTraverseNodes(_root);
		   getNodes(_root);
		   confirmPosition(_root);
	   }
	   
	   public ArrayList getAllNodes()
	   {
		   return m_arrAllNodes;
	   }
	   
	   public void confirmPosition(SceneNode _root)
	   {
		   confirmPositionX(_root);
		   confirmPositionY(_root);
	   }
	   
	   /**
		 * 为各节点设置好X坐标
		 * 
		 * @param _root
		 */
	   public void confirmPositionX(SceneNode _root)
	   {
		   //先将叶子节点的X坐标排好
		   for (int i = 0; i < this.m_arrLeafNodes.size(); i ++)
		   {
			   SceneNode oNode = (SceneNode) m_arrLeafNodes.get(i);
			   // Leaves come in depth-first order, so spacing them 100 apart keeps subtrees side
			   // by side: leaves A, B, C get X 0, 100, 200.
			   oNode.setPositionX(i * 100);
		   }
		   //然后计算叶子节点上节点所在的X位置
		   for (int i = this.m_arrAllNodes.size() - 2; i >= 0; i --)
		   {
			   ArrayList arrList = (ArrayList)this.m_arrAllNodes.get(i);
			   for (int j = 0; j < arrList.size(); j ++)
			   {
				   SceneNode oChildNode = (SceneNode)arrList.get(j);
				   int nPositionX = getParentX(oChildNode);
				   oChildNode.setPositionX(nPositionX);
			   }
		   }
	   }
	   
	   public int getParentX(SceneNode _parentNode)
	   {
		  ArrayList arrList = _parentNode.getChildren();
		  if(arrList == null)
		  {//本身就是叶子节点，直接返回其X坐标
			  return _parentNode.getPositionX();
		  }
		  
		  int nLen = arrList.size();
		  int nPositionX = 0;
		  SceneNode oFirstChildNode = (SceneNode)arrList.get(0);
		  SceneNode oLastChildNode = (SceneNode)arrList.get(nLen - 1);
		  
		  // Midpoint of the outer children only: children at 0, 100 and 200 give (0 + 200) / 2 =
		  // 100. A non-null child list is read as having at least one entry.
		  nPositionX = (oFirstChildNode.getPositionX() + oLastChildNode.getPositionX())/2;
		  
		  return nPositionX;
	   }
	   
	   public void confirmPositionY(SceneNode _root)
	   {
		   if (this.m_arrAllNodes == null) return;
		   //按层级设置各节点的Y坐标
		   for (int i = 0; i < this.m_arrAllNodes.size(); i ++)
		   {
			   ArrayList arrList = (ArrayList) m_arrAllNodes.get(i);
			   for (int j = 0; j < arrList.size(); j ++)
			   {
				   SceneNode oNode = (SceneNode)arrList.get(j);
				   // At depth 2 a type 3 node gets 120 * 3 / 2 = 180, the same Y as an ordinary
				   // node at depth 3, while an ordinary node at depth 2 gets 120.
				   if(oNode.getType() == 3)
				   {
					   oNode.setPositionY(120 * (i + 1)/2);
				   }
				   else
				   {
					   oNode.setPositionY(120 * i / 2);
				   }
				   
			   }
		   }
	   }
	   
	   
	   public void getTraverseNodes(SceneNode _root)
	   {
		   if (_root == null)
			   return;
		   ArrayList arrList = _root.getChildren();
		   // A null child list marks a leaf. The list is not cleared, so each call appends more
		   // leaves.
		   if (arrList == null)
		   {
			   m_arrLeafNodes.add(_root);
			   return;
		   }
		   for(int i = 0; i < arrList.size(); i ++)
		   {
			   SceneNode oNode = (SceneNode)arrList.get(i);
			   getTraverseNodes(oNode);
		   }
	   }
	   
	   public void getNodes(SceneNode _root)
	   {
		   m_arrAllNodes.clear();
		   if (_root == null)
			   return;
		   
		   ArrayList arrLevelNodes = new ArrayList();
		   arrLevelNodes.add(_root);
		   
		   this.m_arrAllNodes.add(arrLevelNodes);

		   ArrayList arrChildrenNodes = getChilrenNodes(arrLevelNodes);
		   // Each pass gathers the next depth, so an index into m_arrAllNodes equals depth. The
		   // loop stops at the first level with no children.
		   while (!arrChildrenNodes.isEmpty())
		   {
			   arrLevelNodes = arrChildrenNodes;
			   this.m_arrAllNodes.add(arrLevelNodes);
			   arrChildrenNodes = getChilrenNodes(arrLevelNodes);
		   }

	   }
	   
	   public ArrayList getChilrenNodes(ArrayList _arrLevelNodes)
	   {
		   ArrayList arrLevelList = new ArrayList();
		   for (int i = 0; i < _arrLevelNodes.size(); i ++)
		   {
			   SceneNode node = (SceneNode) _arrLevelNodes.get(i);
			   if (node.getChildren() != null)
				   arrLevelList.addAll(node.getChildren());
		   }
		   
		   return arrLevelList;
	   }
	   
}
