/*
 * Keeps a ten-slot Object array per thread and gives index-checked access to it. The named
 * constants and the get0/set0-style shortcuts fix which slot holds what. A plain get(int) clears
 * the slot after reading, so a value stored with set is consumed by one read. get(index, true)
 * reads without clearing.
 */
package com.calbedor.infra.common;

/**
 * 线程内的“内置参数”，为了更方便的访问它们，并防止“记不住参数所放的位置”的问题，
 * 提供了此Helper。
 * 共10个。
 */
public class ContextParameters {

	/** 最大的有效下标（不包括本值） */
	private static final int MAX_PARAMETERS = 10;

    /** 当前保存的 object id */
    public static final int SAVED_OBJID = 6;

    /** 存放当前时间定时发布的task */
    public static final int SCHEDULE_PUBTASK = 7;
    
    /** 保存模板在发布过程中从属的模板记录 */
    public static final int NESTED_TEMPLATE = 8;
    
    /** 发布，编辑，导入时，文件的编码 */
    public static final int FILE_ENCODING = 9;
    
	/** 将args放于ThreadLocal中 */ 
	private static final ThreadLocal s_tls = new ThreadLocal() {
		/** override method to return initial value.
		 * @return initial value.
		 */		
		protected Object initialValue () {
			// Each thread gets a fresh array of ten nulls on its first access, so threads never
			// see each other's slots.
			return new Object[ContextParameters.MAX_PARAMETERS];
		}
	};
	
	/**
	 * 获取“参数数据”缓存
	 * @return 数据缓存
	 */	
	private static final Object[] getTLS()
	{
		return (Object[])s_tls.get();
	}
	
	/**
	 * 验证输入的index参数是否在有效值域中
	 * @param index 输入的索引值 
	 */
	private static final void assertIndex( int index )
	{
		// Valid indexes are 0 to 9. An index of 10 or -1 throws ArrayIndexOutOfBoundsException
		// rather than returning null.
		if ( index < 0 || index >= MAX_PARAMETERS )
		{
			String s = index + " out of 0-" + MAX_PARAMETERS+"]";
			throw new ArrayIndexOutOfBoundsException( s );
		}
	}
	
	/**
	 * 取得参数的个数，即最大有效索引，小于本方法返回值的才是有效索引。
	 * @return 参数的个数，最大有效索引
	 */
	public static final int getMaxIndex() {
		return MAX_PARAMETERS;
	}

	/**
	 * 获取指定位置的"参数值"
	 * @param index 参数位置索引
	 * @return 参数值
	 */
	public static final Object get( int index )
	{
		return get(index,false);
	}
	
	public static final Object get( int index, boolean bKeep )
	{
		assertIndex(index);
		Object[] aData = getTLS();	
		Object pTmp = aData[index];
		
		// Example: set(6, id) then get(6) returns id and leaves slot 6 null, so a second get(6)
		// returns null. get(6, true) would have left id in place.
		if( !bKeep )
		{
			aData[index] = null;
		}
		
		return  pTmp;
	}
	
	public static final Object set( int index, Object pValue )
	{
		assertIndex(index);
		Object[] aData = getTLS();
		// Returns whatever the slot held before, or null if it was empty.
		Object old_value =  aData[index];
		aData[index] = pValue;
		
		return old_value;
	}

	/**
	 * Shortcuts for slots 0 to 2; like get(int), each getter clears its slot.
	 */
	public static final Object get0()
	{
		return get(0);
	}
	
	public static final void set0( Object pValue )
	{
		set(0,pValue);
	}
	
	public static final Object get1()
	{
		return get(1);
	}
	
	public static final void set1( Object pValue )
	{
		set(1,pValue);
	}

	public static final Object get2()
	{
		return get(2);
	}
	
	public static final void set2( Object pValue )
	{
		set(2,pValue);
	}

}
