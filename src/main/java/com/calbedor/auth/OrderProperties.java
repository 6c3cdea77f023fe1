package com.calbedor.auth;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 保持配置项在文件中先后顺序的Properties：keys、keySet、propertyNames按读入（put）的顺序返回，
 * 用于按配置文件顺序列出权限分类。
 */
public class OrderProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * This set mirrors the table's keys in insertion order. Every mutating override must update it
	 * together with super, or keys() will drift from the actual contents.
	 */
	private final LinkedHashSet<Object> m_setKeys = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object _oKey, Object _oValue) {
		m_setKeys.add(_oKey);
		return super.put(_oKey, _oValue);
	}

	@Override
	public synchronized Object remove(Object _oKey) {
		m_setKeys.remove(_oKey);
		return super.remove(_oKey);
	}

	@Override
	public synchronized void clear() {
		m_setKeys.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// The enumeration runs over a copy, so a caller can keep iterating while other threads
		// change the properties.
		return Collections.enumeration(new LinkedHashSet<Object>(m_setKeys));
	}

	@Override
	public synchronized Set<Object> keySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(m_setKeys));
	}

	@Override
	public Enumeration<?> propertyNames() {
		return keys();
	}
}
