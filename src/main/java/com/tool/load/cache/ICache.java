package com.tool.load.cache;

import java.util.Iterator;

/**
 * @param <K>
 * 			  The key type
 * @param <V>
 * 			  The value type
 *   
 */
public interface ICache<K,V>{
	
	/**
	 * Set a new cache capacity
	 * @param capacity
	 * 		  if capacity <= 0 ,it must be ignored
	 */
	void setCacheCapacity(final int capacity);
	
	/**
	 * Retrieve the value of the specified key 
	 * @param key
	 * @return
	 */
	V get(K key);
	
	/**
	 * Add a new entry to the cache
	 * @param key
	 * @param value
	 */
	void put(K key,V value);
	
	/**
	 * Get all keys of cache 
	 * @return
	 */
	Iterator<K> keys();
	
	/**
	 * Clear the cache
	 */
	void clear();
	
	/**
	 * Release the cache
	 */
	void release();
	
	/**
	 * Test the cache is empty or not 
	 * @return
	 */
	public boolean isEmpty();
	
	/**
	 * Remove the specified key from cache
	 * @param key
	 */
	public void remove(K key);
	
	/**
	 * Test whether the specified key has an entry. In LRUWeakCache an entry can outlive its
	 * soft-referenced value, so get may still return null after has returns true.
	 */
	public boolean has(K key);
}
