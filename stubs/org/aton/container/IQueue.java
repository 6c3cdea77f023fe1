/*
 * Stand-in for org.aton.container.IQueue of the small container/cache library the code uses,
 * which no registry serves: a first-in first-out queue of objects.
 */
package org.aton.container;

public interface IQueue {
	/** Adds an object at the tail. */
	void push(Object _obj);

	/** Takes the object at the head; null when the queue is empty. */
	Object pop();

	/** Removes an object wherever it stands; false when it is not queued. */
	boolean remove(Object _obj);

	int size();

	boolean isEmpty();

	void clear();
}
