/*
 * Stand-in for org.aton.container.IClearable of the small container/cache library the code uses,
 * which no registry serves: an object whose cached contents can be dropped.
 */
package org.aton.container;

public interface IClearable {

	/**
	 * Drops everything the object holds, leaving it empty and usable.
	 */
	void clear();
}
