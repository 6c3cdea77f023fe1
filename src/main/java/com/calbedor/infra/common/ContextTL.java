package com.calbedor.infra.common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 应用系统共享辅助工具<br>
 * 需要一个统一的处理临时变量的工具类，这里提供数组访问模式保存相应的
 * 变量或参数
 */
public class ContextTL extends ThreadLocal {
	
	/**
	 * 在ContextTL中，相应栈中的元素共10个
	 */
	private static final int MAX_THREADLOCAL_LENGTH = 10;
	
	/**
	 * 为每个线程初始化变量数组
	 */
	@Override
	protected Object initialValue() {
		// Each thread starts with 10 null slots; getArg and setArg only touch this array.
		return new Object[MAX_THREADLOCAL_LENGTH];
	}
    
	public ArrayList getArgs() {
		// A copy of this thread's slots; changing the list does not change the slots.
		return new ArrayList(Arrays.asList((Object[]) (super.get())));
	}

	/**
	 * 全新设置存放在ThreadLocal实例的变量 
	 * @param args 存放变量的数组
	 */
	public void setArgs(ArrayList args) {
		super.set(args.toArray(new Object[MAX_THREADLOCAL_LENGTH]));
	}
	
	/**
	 * 取出Object型的变量
	 * @param nIndex 该变量在ThreadLocal的位置
	 * @return 取出的对象
	 */
	public Object getArg(int nIndex) {
		Object obj = null;
		// Negative indexes are not checked here; only indexes of 10 or more return null.
		if (nIndex < MAX_THREADLOCAL_LENGTH) {
			obj = ((Object[]) (super.get()))[nIndex];
		}
		return obj;
	}

	/**
	 * 根据指定的索引，在每一个线程中，添加相应的变量
	 * @param nIndex 设定的索引
	 * @param argObj 添加的变量
	 * @return 成功返回对应进去的索引，失败返回-1
	 */
	public int setArg(int nIndex, Object argObj) {
		// Out-of-range indexes do not throw; they return -1 and store nothing.
		if (nIndex < 0 || nIndex >= MAX_THREADLOCAL_LENGTH) {
			return -1;
		}
		else {
			((Object[]) (super.get()))[nIndex] = argObj;
			return nIndex;
		}
	}

	public void clear() {
		Object[] objs = (Object[]) (super.get());
		for (int nIndex = 0; nIndex < objs.length; nIndex++) {
			if (objs[nIndex] != null) {
				objs[nIndex] = null;
			}
		}
	}


}
