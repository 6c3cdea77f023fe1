/*
 * Keeps the output of a tag parse as a list of parallel page buffers, one StringBuffer per page.
 * Appending a single string adds it to every page. Appending an array with several entries splits
 * the output into that many pages, and each new page starts with the text the first page held
 * before the split. A second split on output that is already split is rejected. Callers read pages
 * by index or all at once as a String array.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

import org.aton.container.IClearable;

/**
 * 解析结果，一般来说为StringBuffer
 * 
 */

public class TagParseResults implements IClearable
{
	private List m_buffers = new ArrayList();

	public TagParseResults()
	{
		// nothing to do
	}

	/**
	 * @return Returns the size.
	 */
	public int size()
	{
		return m_buffers.size();
	}

	public String get(int nIndex)
	{
		if (nIndex >= this.m_buffers.size())
			return null;
		return ((StringBuffer) this.m_buffers.get(nIndex)).toString();
	}

	public void clear()
	{
		if (m_buffers.size() == 0)
			return;
		for (int i = 0; i < m_buffers.size(); i++)
			((StringBuffer) m_buffers.get(i)).setLength(0);
		m_buffers.clear();
	}

	/**
	 * 转化成String数组 - 
	 * @return
	 */
	public String[] toStrArray()
	{
		int size = m_buffers.size();
		// An empty result and a single empty page both give a one-element array holding an empty
		// string, so callers never get a zero-length array.
		if (size == 0 || (size == 1 && ((StringBuffer) this.m_buffers.get(0)).length() == 0))
			return new String[] { "" };

		String[] strs = new String[size];
		for (int i = 0; i < size; i++)
			strs[i] = ((StringBuffer) m_buffers.get(i)).toString();
		
		return strs;
	}

	/**
	 * 将一个子结果合并到自身中来
	 * @param subStr - 
	 * @return
	 */
	public TagParseResults append(String subStr)
	{
		if (subStr == null || subStr.length() == 0)
			return this;
		
		int size = m_buffers.size();
		if (size == 0) //第一次添加时候, 新建一个
		{
			StringBuffer buffer = new StringBuffer(subStr);
			m_buffers.add(buffer);
			return this;
		}

		// The text goes to every page, so pages ["Ax","Ay"] plus "z" become ["Axz","Ayz"].
		for (int i = 0; i < size; i++)
			((StringBuffer) m_buffers.get(i)).append(subStr);

		return this;
	}

	/**
	 * 一次性append多个子结果.
	 * @param subStrArray
	 * @return 返回自身
	 * @throws WCMException
	 */
	public TagParseResults append(String[] subStrArray) throws WCMException
	{
		if(subStrArray == null)
			return this;
		
		int size = m_buffers.size();
		int subSize = subStrArray.length;

		if ((size == 1 && subSize == 1)) //最简单的情况, 一段加一段
		{
			String subStr = subStrArray[0];
			if (subStr != null)
				((StringBuffer) m_buffers.get(0)).append(subStr);
			return this;
		}

		// Two multi-page sources would need a cross product of pages, which is reported as error
		// 232 instead.
		if (size > 1 && subSize > 1)
			throw new WCMException(232, "Only one pagination tag is allowed in one page!");

		if (subSize == 1)
			append(subStrArray[0]);
		else
		{
			StringBuffer buffer;
			String preAppendContent = null;
			// Page 0 is copied before this append adds to it, so new pages get only the shared
			// prefix. For example, page "A" plus {"x","y"} gives {"Ax","Ay"}.
			if (size > 0)
				preAppendContent = ((StringBuffer) m_buffers.get(0)).toString();

			for (int i = 0; i < subSize; i++)
			{
				if (i < size)
					buffer = (StringBuffer) m_buffers.get(i);
				else
				{
					buffer = new StringBuffer();
					if (preAppendContent != null)
						buffer.append(preAppendContent);
					m_buffers.add(buffer);
				}
				buffer.append(subStrArray[i]);
			}
		}
		
		return this;
	}
}
