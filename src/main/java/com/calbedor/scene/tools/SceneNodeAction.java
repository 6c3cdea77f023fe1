/*
 * Lays out a SceneNode tree for drawing, writing the coordinates into the nodes themselves. The
 * constructor collects the leaves in depth-first order and groups all nodes by depth. It then
 * assigns X from the leaves upward and Y by depth and node type. getNodes must run before the
 * position methods, which read its per-level lists.
 */
package com.calbedor.scene.tools;

import java.util.ArrayList;

public class SceneNodeAction {
	/**
	 * Leaves in left-to-right depth-first order; a leaf's index decides its X.
	 */
	private ArrayList m_arrLeafNodes = new ArrayList(); // 叶子节点
	/**
	 * One list per depth, with index 0 holding only the root.
	 */
	private ArrayList m_arrAllNodes = new ArrayList(); // 所有的节点

	public SceneNodeAction(SceneNode node) {
		getTraverseNodes(node); // 遍历该节点下所有的叶子节点
		getNodes(node); // 遍历该节点下所有节点，为每个节点归属级别
		confirmPosition(node);
	}

	/**
	 * 功能说明：获得该对象所有节点
	 */
	public ArrayList getAllNodes() {
		return m_arrAllNodes;
	}

	/**
	 * 功能说明：确定节点的坐标值
	 * @param node 根节点
	 */
	public void confirmPosition(SceneNode node) {
		confirmPositionX(node);
		confirmPositionY(node);
	}

	/**
	 * 功能说明：为每个节点设置X坐标值
	 * @param node 需要设置的根节点
	 */
	public void confirmPositionX(SceneNode node) {
		// x 的值从0开始，每个间隔100px
		for (int x = 0; x < m_arrLeafNodes.size(); x++) {
			SceneNode leafNode = (SceneNode) m_arrLeafNodes.get(x);
			// Leaves sit 100 apart, so the first is at 0 and the third at 200.
			leafNode.setPositionX(x * (SceneNode.WIDTH + 20));
		}

		// 从最小等级开始向上为节点设置坐标值
		for (int i = m_arrAllNodes.size() - 2; i >= 0; i--) {
			ArrayList levelNodes = (ArrayList) m_arrAllNodes.get(i);
			for (int j = 0; j < levelNodes.size(); j++) {
				SceneNode levelNode = (SceneNode) levelNodes.get(j);
				levelNode.setPositionX(getParentX(levelNode));
			}
		}
	}

	/**
	 * 功能说明：获得父节点的坐标
	 * @param node 父节点，通过所有孩子节点的坐标求得
	 */
	public int getParentX(SceneNode node) {
		ArrayList children = node.getChildren();
		if (children == null) {
			// A node with no children keeps the X it got as a leaf.
			return node.getPositionX();
		} else {
			// Children at 0, 100 and 200 put the parent at (0+200)/2 = 100; middle children do not
			// affect the result.
			int nSize = children.size();
			//获得第一个孩子节点
			SceneNode firstNode = (SceneNode) children.get(0);

			//获得最后一个孩子节点
			SceneNode lastNode = (SceneNode) children.get(nSize - 1);

			// 返回第一个和最后一个孩子节点横坐标的平均
			return (firstNode.getPositionX() + lastNode.getPositionX()) / 2;
		}
	}

	/**
	 * 功能说明：设置Y坐标值
	 * @param node 根节点
	 */
	public void confirmPositionY(SceneNode node) {
		if (m_arrAllNodes == null) {
			return;
		}
		for (int i = 0; i < m_arrAllNodes.size(); i++) {
			ArrayList nodes = (ArrayList) m_arrAllNodes.get(i); 
			for (int j = 0; j < nodes.size(); j++) {
				SceneNode n = (SceneNode) nodes.get(j);
				// Line nodes at depth i get 120*(i+1)/2 and all other nodes 120*i/2. So a line
				// node at depth 1 and the norm node below it at depth 2 both sit at Y 120, and the
				// root sits at 0.
				if (n.getType() == 3) {	
					n.setPositionY((SceneNode.HEIGHT + 80) * (i + 1) / 2);				
				} else {
					n.setPositionY((SceneNode.HEIGHT + 80) * i / 2);
				}
			}
		}
	}

	/**
	 * 功能说明：遍历所有的叶子节点
	 */
	public void getTraverseNodes(SceneNode node) {
		if (node == null) {
			return;
		}

		ArrayList children = node.getChildren();
		if (children == null) { // 没有孩子节点认为是叶子节点
			m_arrLeafNodes.add(node);
		} else {
			for (int i = 0; i < children.size(); i++) {
				SceneNode n = (SceneNode) children.get(i);
				getTraverseNodes(n);
			}
		}
	}

	/**
	 * 功能说明：将所有的节点按照等级保存在类属性m_arrAllNodes中。
	 * @param node 需要保存的所有节点的跟节点
	 */
	public void getNodes(SceneNode node) {
		// The list is cleared first, so a repeated call rebuilds the levels rather than appending
		// to them.
		m_arrAllNodes.clear();
		if (node == null) {
			return;
		}

		// 用一个集合保存所有同一级别的节点
		ArrayList nodes = new ArrayList();
		nodes.add(node);
		
		// 将根节点保存到所有节点集合中
		m_arrAllNodes.add(nodes);
		
		// 将节点的孩子节点保存到另外一个集合中，并依次遍历该集合的所有节点
		nodes = getChilrenNodes(nodes);
		
		// 当前一个集合孩子节点为空时，循环结束
		while (!nodes.isEmpty()) {
			// 添加到所有节点集合中
			m_arrAllNodes.add(nodes);
			
			// 获得前一个集合的孩子节点集合，再次遍历
			nodes = getChilrenNodes(nodes);
		}
	}

	/**
	 * 功能说明：获得一个集合的所有孩子节点
	 * @param parents 父节点
	 * @return ArrayList 孩子节点集合
	 */
	public ArrayList getChilrenNodes(ArrayList parents) {
		// Children are appended in the order of their parents, so siblings stay in left-to-right
		// order within each level.
		ArrayList children = new ArrayList();
		
		// 遍历父节点集合，对所有的父节点求其孩子节点，并保存到孩子节点集合中
		for (int i = 0; i < parents.size(); i++) {
			SceneNode n = (SceneNode) parents.get(i);
			if (n.getChildren() != null) {
				children.addAll(n.getChildren());
			}
		}
		return children;
	}
}
