package com.calbedor.infra.cache;

import java.util.List;
import java.util.Set;

/**
 * A key-value cache shared by the cache managers (beans "cache" and "lruCache"): plain values,
 * lists and hashes under string keys, each key with an optional time to live.
 */
public interface Cache {
	public boolean exists(String _sKey);

	/**
	 * Null when the key is absent or its time to live has passed.
	 */
	public Object get(String _sKey);

	public void set(String _sKey, Object _value);

	/** Removes the key with whatever it holds. */
	public void clear(String _sKey);

	/** The most keys kept (least recently used dropped first); 0 without limit. */
	public void setMaxSize(int _nMaxSize);

	public int getMaxSize();

	/**
	 * The number of keys held.
	 */
	public int size();

	/** Lets the key expire after the given milliseconds; false when the key does not exist. */
	public boolean pexpire(String _sKey, long _lMillis);

	/** Appends to the list under the key and gives the new length. */
	public long rpush(String _sKey, Object _value);

	/** The list items from start to end (inclusive; negative counts from the end, -1 the last). */
	public List<Object> lrange(String _sKey, long _lStart, long _lEnd);

	/** Removes items equal to the value: count 0 all, positive from the head, negative from the tail. */
	public long lrem(String _sKey, long _lCount, Object _value);

	/**
	 * Null when the key or the field is absent.
	 */
	public Object hget(String _sKey, Object _field);

	public void hset(String _sKey, Object _field, Object _value);

	public boolean hexists(String _sKey, Object _field);

	/**
	 * The field names of the hash under the key; empty when the key is absent.
	 */
	public Set<Object> hkeys(String _sKey);
}
