/*
 * Stand-in for org.aton.container.IClearable of the small container/cache library no registry
 * serves: an object whose cached content can be dropped.
 */
package org.aton.container;

public interface IClearable {
	public void clear();
}
