/*
 * Stand-in for org.aton.container.ContainerUtil of the small container/cache library the code
 * uses, which no registry serves: helpers for containers.
 */
package org.aton.container;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ContainerUtil {
	/**
	 * Empties a container: the clearable elements (values of a map, items of a collection) are
	 * cleared first, then the container itself; null is ignored.
	 */
	public static void clearContainer(Object _container) {
		if (_container == null)
			return;
		if (_container instanceof Map) {
			Map map = (Map) _container;
			synchronized (map) {
				clearElements(map.values());
				map.clear();
			}
		} else if (_container instanceof Collection) {
			Collection coll = (Collection) _container;
			synchronized (coll) {
				clearElements(coll);
				coll.clear();
			}
		} else if (_container instanceof IClearable) {
			((IClearable) _container).clear();
		}
	}

	private static void clearElements(Collection _elements) {
		for (Iterator itr = _elements.iterator(); itr.hasNext();) {
			Object element = itr.next();
			if (element instanceof IClearable)
				((IClearable) element).clear();
		}
	}
}
