/*
 * Holds one or more count maps, each from a key string to an Integer, together with the list of
 * major object keys they describe. Lookups pick a map by a 1-based index and build multi-part keys
 * through the IKeyMaker. Filtering and sorting work on the major object list, while the count maps
 * are shared with any filtered copy.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IStatResult 接口的实现。
 * @see IStatResult
 */
public class StatResult implements IStatResult {
	private List majorObjects;

	/**
	 * Count maps in order; index 1 in the public methods is element 0 here.
	 */
	private List results;

	private IKeyMaker keyMaker;

	public StatResult(List _majorObjects, List _results, IKeyMaker _keyMaker) {
		majorObjects = _majorObjects;
		results = _results;
		keyMaker = _keyMaker;
	}

	@Override
	public int getResult(String[] keys) {
		return getResult(1, keys);
	}

	@Override
	public int getResult(int index, String[] keys) {
		String sKey = keyMaker.makeKey(keys);
		return getResult(index, sKey);
	}

	@Override
	public int getResult(int index, String key) {
		Map result = (Map) results.get(index - 1);
		Integer dataCount = (Integer) result.get(key);
		// A key with no entry counts as 0.
		return dataCount != null ? dataCount.intValue() : 0;
	}

	@Override
	public int getResult(String key) {
		return getResult(1, key);
	}

	@Override
	public IStatResult filter(IStatResultFilter resultFilter) {

		// 查出结果并做出过滤
		List list = list();

		List newMajorObjects = new ArrayList(list.size());

		for (int i = 0, length = list.size(); i < length; i++) {
			String sKey = (String) list.get(i);
			if (resultFilter.accept(sKey, this)) {
				newMajorObjects.add(sKey);
			}
		}
		// The new result shares the same count maps and key maker; only the major object list is
		// new.
		IStatResult statResult = new StatResult(newMajorObjects, results,
				keyMaker);
		return statResult;
	}

	@Override
	public List sort(boolean sortDesc) throws WCMException {
		return sortWithSQLIndex(1, sortDesc);
	}

	@Override
	public List sort(int index, int keyIndex, String keyValue, boolean sortDesc)
			throws WCMException {
		return majorObjects;
	}

	@Override
	public List sort(int index, String keyValue, boolean sortDesc)
			throws WCMException {
		return majorObjects;
	}

	@Override
	public List sortByMajorObject(boolean sortDesc) {
		return majorObjects;
	}

	@Override
	public List sortWithSQLIndex(int index, boolean sortDesc)
			throws WCMException {

		final Map result = (Map) results.get(index - 1);

		// 只检查第一个键的字段数
		Iterator itr = result.keySet().iterator();
		// Only the first key is checked: a key that splits into two or more fields rejects this
		// sort.
		if (itr.hasNext()) {
			String sKey = (String) itr.next();
			if (keyMaker.makeFields(sKey).length >= 2) {
				throw new WCMException("该接口仅对select字段为两个字段时有效");
			}
		}

		// 对结果进行排序
		Collections.sort(majorObjects, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				// Major objects are looked up directly as keys of the chosen map, and a missing
				// count is taken as 0; with counts a=3 and b=7, descending order gives b then a.
				Integer value1 = (Integer) result.get(o1);
				Integer value2 = (Integer) result.get(o2);

				// A missing value counts as 0, as in getResult.
				if (value1 == null) {
					value1 = Integer.valueOf(0);
				}
				if (value2 == null) {
					value2 = Integer.valueOf(0);
				}

				if (sortDesc) {
					return value2.intValue() - value1.intValue();
				} else {
					return value1.intValue() - value2.intValue();
				}
			}
		});
		// majorObjects was sorted in place, so the list earlier returned by list() is reordered as
		// well, and that same list comes back.
		return majorObjects;
	}

	@Override
	public List list() {
		return majorObjects;
	}
}
