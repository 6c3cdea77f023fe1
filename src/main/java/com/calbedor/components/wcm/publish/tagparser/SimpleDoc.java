/*
 * Pairs a document key with its release time in milliseconds, for re-sorting related documents.
 */
package com.calbedor.components.wcm.publish.tagparser;

/**
 * 只用于根据相关时间重排序的轻量级对象
 * 
 */
class SimpleDoc {
	public SimpleDoc(Object key,long reltime){
		_key = key;
		_reltime = reltime;
	}
	public Object _key;
	
	public long _reltime;
}
