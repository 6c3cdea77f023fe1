/*
 * Holds one node of a flow tree in which start, line and norm nodes alternate. addChildNode picks
 * the child's type from the parent's: a child of a line node (type 3) becomes a norm node (type
 * 2), and a child of any other node becomes a line node. A line node accepts only one child. Child
 * IDs come from a counter on the root node, and code outside the node sets its positions.
 */
package com.calbedor.scene.tools;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;

/**
 * 功能说明：每个<code>SceneNode</code>对象都是一个流程中的节点，保存了该节点的属性
 */

public class SceneNode {
	// 横坐标之间的距离
	public static final int WIDTH = 80;

	// 纵坐标之间的距离
	public static final int HEIGHT = 40;

	// 横坐标间距
	public static final int X_DISTANCE = 20;

	// 纵坐标间距
	public static final int Y_DISTANCE = 80;

	public static final int TYPE_START = 1;

	public static final int TYPE_NORM = 2;

	public static final int TYPE_LINE = 3;

	public SceneNode m_oParentNode = null;

	/**
	 * Set by the first addChildNode call on a node that has none, and copied to each child, so all
	 * nodes of one tree share the root's ID counter.
	 */
	public SceneNode m_oRootNode = null;

	/**
	 * Stays -1 until a layout sets the coordinates.
	 */
	public int m_nX = -1;

	public int m_nY = -1;

	// 所有子节点
	private ArrayList m_arChildren = null;

	// 节点名称
	private String m_sName = null;

	// 节点类型
	private int m_nType = 0;

	// 所在的级别
	private int m_nLevel = 0;

	// TAB 个数
	private int m_nTabCount = 0;

	/**
	 * A root node keeps this default ID; getParentId reports 1 for a node with no parent.
	 */
	private int m_nId = 2; // 因为根节点的ID为1

	public SceneNode(String name, int type) {
		m_sName = name;
		m_nType = type;
	}

	public SceneNode addChildNode(String name, int tabCount) throws WCMException {
		if (m_arChildren == null) {
			m_arChildren = new ArrayList(1);
		}

		// Example: the child of the start node (type 1) is a line node (3), and the child of that
		// line node is a norm node (2).
		int type = m_nType == 3 ? 2 : 3;

		if (type == 2) { // 上一个节点为直线节点，那么此节点只能只有一个分支线
			// A second child under a line node is rejected with a message naming both branches.
			if (!m_arChildren.isEmpty()) {
				SceneNode node = (SceneNode) m_arChildren.get(0);
				throw new WCMException("提供的描述文件有误！[" + m_sName + "]下只能有一个分支，您可能设置了多个分支!"
						+ "分支1：[" + node.m_sName + "]" + "分支2：[" + name + "]");
			}
		}

		SceneNode node = new SceneNode(name, type);
		node.m_oParentNode = this;
		node.m_nTabCount = tabCount;
		// Levels count from 0 at the root, so the start node's first child is at level 1.
		node.m_nLevel = this.m_nLevel + 1;
		node.m_oParentNode = this;
		node.m_nType = type;

		if (m_oRootNode == null) {
			m_oRootNode = this;
		}

		// On a fresh root, getNextId returns 2, so the first child gets ID 3, the next one 4, and
		// so on across the whole tree.
		node.m_nId = m_oRootNode.getNextId() + 1;
		node.m_oRootNode = this.m_oRootNode;
		m_arChildren.add(node);

		return node;
	}

	/**
	 * 功能说明：获得TabCount个数
	 */
	public int getTabCount() {
		return this.m_nTabCount;
	}

	/**
	 * 功能说明：获得节点类型
	 */
	public int getType() {
		return this.m_nType;
	}

	/**
	 * 功能说明：获得该节点所有孩子节点
	 */
	public ArrayList getChildren() {
		return m_arChildren;
	}

	/**
	 * 功能说明：设置Y坐标
	 * @param y Y坐标值
	 */
	public void setPositionY(int y) {
		this.m_nY = y;
	}

	/**
	 * 功能说明：设置X坐标
	 * @param x X坐标值
	 */
	public void setPositionX(int x) {
		this.m_nX = x;
	}

	/**
	 * 功能说明：获得节点横坐标
	 */
	public int getPositionX() {
		return this.m_nX;
	}

	/**
	 * 功能说明：获得节点纵坐标
	 */
	public int getPositionY() {
		return this.m_nY;
	}

	/**
	 * 功能说明：获得该节点的等级
	 */
	public int getLevel() {
		return m_nLevel;
	}

	/**
	 * 功能说明：获得父节点
	 */
	public SceneNode getParentNode() {
		return m_oParentNode;
	}

	/**
	 * 功能说明：获得节点名称
	 */
	public String getName() {
		return m_sName;
	}

	/**
	 * 功能说明：获得节点ID
	 */
	public int getId() {
		return m_nId;
	}

	/**
	 * 功能说明：获得父节点ID
	 */
	public int getParentId() {
		return m_oParentNode == null ? 1 : m_oParentNode.getId();
	}

	/**
	 * 功能说明：获得第一个子节点ID
	 */
	public int getFirstChildId() {
		if (m_arChildren == null || m_arChildren.isEmpty()) {
			// 0 stands for no child.
			return 0;
		}

		return ((SceneNode) m_arChildren.get(0)).getId();
	}

	public String toString() {
		return "节点[" + getName() + "]" + "[ID=" + getId() + ", Type=" + getType()
				+ ", Parent=" + (getParentNode() == null ? null : getParentNode().getName()) + "]";
	}

	/**************************** 功能的实现 *****************************/

	private int m_nNextId = 2; // 节点ID从2开始

	public int getNextId() {
		// Returns the current value and then increments it; addChildNode only ever uses the root's
		// counter.
		return m_nNextId++;
	}

}
