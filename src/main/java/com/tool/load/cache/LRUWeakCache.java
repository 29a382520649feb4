/*
 * Keeps a fixed number of values in least-recently-used order, holding each value through a
 * SoftReference. A HashMap finds each key's Node, and the Nodes form a doubly linked list between
 * two sentinels, with the most recently used entry just after mHead and the oldest just before
 * mTail. put and get move entries to the front. A new key that pushes the size past mCapacity
 * evicts from the tail. get also drops an entry whose value the garbage collector has cleared.
 */
package com.tool.load.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

public class LRUWeakCache<K, V> implements ICache<K, V> {

	private HashMap<K, Node> mMap = new HashMap<K, Node>();
	private int mCapacity;
	private final Node mHead;
	private final Node mTail;

	/**
	 * The default capacity of cache
	 */
	public static final int DEFAULT_CAPACITY = 16;

	/**
	 * The value is soft reference
	 * 
	 * @param capacity
	 *            - the capacity must be great than one.
	 */
	public LRUWeakCache(final int capacity) {
		// A capacity of 1 or less throws; the smallest accepted value is 2.
		if (capacity <= 1)
			throw new IllegalArgumentException("capacity must be great than one");
		mCapacity = capacity;
		// The sentinels mean attach and detach never have to handle a missing neighbour at either
		// end.
		mHead = new Node();
		mTail = new Node();
		mHead.next = mTail;
		mTail.prev = mHead;
	}

	/**
	 * Use default capacity
	 */
	public LRUWeakCache() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Clears prev and next so that other methods can treat a null link as meaning the node is no
	 * longer in the list.
	 */
	private void detach(final Node node) {
		node.prev.next = node.next;
		node.next.prev = node.prev;
		node.next = null;
		node.prev = null;
	}
	
	/**
	 * Inserts node directly after head, which is the most-recent position.
	 */
	private void attach(final Node head,Node node)
	{
		node.prev = head;
		node.next = head.next;
		node.next.prev = node;
		head.next = node;
	}

	private void enqueue(final Node node) {
		attach(mHead, node);
		// Evict the least recently used entry once the capacity is exceeded
		if (mMap.size() > mCapacity) {
			// mMap already contains the new key, so its size includes it: with capacity 16, adding
			// the 17th key removes the single entry before mTail.
			if (mTail.prev != mHead) {
				mMap.remove(mTail.prev.key);
				detach(mTail.prev);
			}
		}
	}

	@Override
	public void setCacheCapacity(int capacity) {
		if (capacity > 0)
			mCapacity = capacity;

	}

	@Override
	public V get(K key) {
		if (mMap == null || mMap.isEmpty())
			return null;
		Node node = mMap.get(key);
		if (node == null)
			return null;
		// A cleared soft reference is treated like a missing key: the entry is unlinked and
		// removed, and null is returned.
		V data = node.ref.get();
		if (data == null) {
			mMap.remove(key);
			if (node.prev != null && node.next != null) {
				detach(node);
			}
		} else {
			if (node.prev != null && node.next != null) {
				// A node that is already first stays where it is.
				if (node.prev != mHead) {
					detach(node);
					attach(mHead, node);
				}
			}
		}
		return data;
	}

	@Override
	public void put(K key, V value) {
		if (key == null || value == null)
			return;
		Node node = mMap.get(key);
		if (node == null) {
			node = new Node();
			node.key = key;
			node.ref = new SoftReference<V>(value);
			mMap.put(key, node);
			enqueue(node);
		} else {
			V data = node.ref.get();
			// Putting the same instance again keeps the existing reference; an existing key is
			// only moved to the front and never causes an eviction.
			if (value != data) {
				node.ref = new SoftReference<V>(value);
			}
			node.key = key;
			if (node.prev != null && node.next != null) {
				if (node.prev != mHead) {
					detach(node);
					attach(mHead, node);
				}
			}
		}

	}

	@Override
	public void clear() {
		mMap.clear();
		mHead.next = mTail;
		mTail.prev = mHead;
	}

	@Override
	public void release() {

	}

	/**
	 * Evicts from the oldest end until at most memoryLeval entries remain, so 20 entries with
	 * shrink(5) drop the 15 oldest; zero or a negative value empties the cache.
	 */
	public void shrink(int memoryLeval) {
		if (memoryLeval > 0) {
			while (mMap.size() > memoryLeval) {
				if (mTail.prev != mHead) {
					mMap.remove(mTail.prev.key);
					detach(mTail.prev);
				} else {
					break;
				}
			}
		} else {
			mMap.clear();
			 mHead.next = mTail;
			 mTail.prev = mHead;
		}
	}

	class Node {
		K key;
		SoftReference<V> ref;
		Node prev;
		Node next;
	}
	
	public Iterator<K> keys()
	{
		// An empty cache gives null rather than an empty iterator, and HashMap key order does not
		// follow recency.
		return !mMap.isEmpty() ? mMap.keySet().iterator() : null;
	}
	
	public boolean isEmpty()
	{
		return mMap == null || mMap.isEmpty();
	}
	
	public void remove(K key)
	{
		if(mMap != null)
		{
			Node node = mMap.remove(key);
			if (node != null && node.prev != null && node.next != null)
				detach(node);
		}
	}
	
	public boolean has(K key)
	{
		return mMap == null || mMap.containsKey(key);
	}

}
