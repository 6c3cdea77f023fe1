package com.calbedor.gov.sysmgmt.chnlmgmt;

/**
 * 提供发布任务的可变常量字段对象，如属性名...
 * 
 * 
 */
public class PublishTaskConstants
{
    /**
     * 发布任务相关属性名
     * 
     * 
     */
	public static class FieldName
	{
		/**
		 * 对应objectid的对象名称
		 */
		public static final String OBJNAME = "OBJNAME";
	}
}
