/*
 * Static wrappers around one ContextTL, whose ThreadLocal gives each thread its own ten-slot
 * array. getNextIndex hands out slot numbers counted across all threads, and it clears the new
 * slot only in the calling thread.
 */
package com.calbedor.infra.common;

import com.calbedor.infra.I18NMessage;

/**
 * 共享辅助工具，定义一些辅助函数：
 * 提供对ContextTL实例的包装访问。
 */
public class BaseContextHelper {
	
	private static ContextTL s_oContextTL = null;
	private static int m_nNextIndex = 0;
	
	/**
	 * 从上下文中取出对象。
	 * @param nIndex 在ContextTL中保存时，分配的位置
	 * @return 所读取的对象，没有找到返回null
	 */
	public static Object getArg(int nIndex){
		return getContextTL().getArg(nIndex);
	}
	
	/**
	 * 将对象保存在上下文相关ThreadLocal实例中，
     * 成功时返回保存的位置，返回-1表示失败。
	 */
	public static int setArg(int nIndex, Object obj) {
		return getContextTL().setArg(nIndex, obj);
	}
	
	/**
	 * 获取新的变量索引, 最多只能有10个
	 * @return int
	 */
	public static synchronized int getNextIndex() {
		int nNextIndex = m_nNextIndex;
		// m_nNextIndex starts at 0, so successive calls return 1, 2, … 9. Once 9 has been
		// returned, the next call throws, so slot 0 is never handed out here.
		if( nNextIndex == 9 ) {
			throw new RuntimeException(I18NMessage.get(BaseContextHelper.class,"BaseContextHelper.label1","fatal of ThreadLocal:系统只可以容纳最多十个变量!"));
		}
		getContextTL().setArg(++nNextIndex, null); 
		return m_nNextIndex = nNextIndex;
	}
	
	/**
	 * 工厂方法，返回ContextTL对象。如果s_oContextTL没有初始化，则初始化它，然后再返回。
	 * @return 返回ContextTL的一个实例。
	 */
	private static ContextTL getContextTL() {
		// The single ContextTL is built on first use and then shared by every caller.
		if (s_oContextTL == null) {
			s_oContextTL = new ContextTL();
		}
		return s_oContextTL;
	}

	public static void clear() {
		getContextTL().clear();
	}

}
