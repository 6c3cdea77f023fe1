/*
 * Plain holder pairing a name with a class name, set through the two-argument constructor or the
 * setters; toString prints both, e.g. "Name: doc, ClassName: com.x.Doc".
 */
package com.calbedor.infra.persistent.listener;

public class ObjectMonitored {

	private String m_sName;
	private String m_sClassNsme;

	public ObjectMonitored() {
	}

	public ObjectMonitored(String _sName, String _sClassName) {
		this.setName(_sName);
		setClassNsme(_sClassName);
	}

	public String getClassNsme() {
		return m_sClassNsme;
	}

	public void setClassNsme(String classNsme) {
		this.m_sClassNsme = classNsme;
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		this.m_sName = name;
	}

	@Override
	public String toString() {
		return "Name: " + getName() + ", ClassName: " + getClassNsme();
	}
}
