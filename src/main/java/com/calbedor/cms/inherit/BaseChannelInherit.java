package com.calbedor.cms.inherit;

/**
 * 栏目继承的基类：保存在inherit.properties中配置的位置（父栏目INHERIT值的第pos位）和说明，
 * 子类实现doInherit。
 */
public abstract class BaseChannelInherit implements IChannelInherit {

	/** 在父栏目INHERIT值中的位置（从1开始） */
	private int m_nPos = 0;

	/** 说明 */
	private String m_sDesc = null;

	/**
	 * This stays 0 until setPos is called. Configured positions start at 1.
	 */
	public int getPos() {
		return m_nPos;
	}

	public void setPos(int _nPos) {
		m_nPos = _nPos;
	}

	public String getDesc() {
		return m_sDesc;
	}

	public void setDesc(String _sDesc) {
		m_sDesc = _sDesc;
	}

	public String toString() {
		return getClass().getName() + "[pos=" + m_nPos + "," + m_sDesc + "]";
	}
}
