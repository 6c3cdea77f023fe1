/*
 * Coordinates key holders and key verifiers, each registered by class, plus one primary holder and
 * one primary verifier. verify finds a key, first through the primary holder and then through the
 * other finders, and passes it to verifyKey. verifyKey prefers the first verifier that claims the
 * key and otherwise tries each verifier until one returns valid info. writeKey parses the code
 * with the primary holder and verifies it before persisting, so a rejected code throws before
 * anything is written. Verifiers must be registered before verify or writeKey, because an empty
 * verifier map throws.
 */
package com.calbedor.dev4.license;

import com.calbedor.dev4.exception.LicenseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerifyManager {

	// 可以有多个
	private Map verifiers = new HashMap();

	/**
	 * Keyed by holder class like verifiers, so a second holder of the same class replaces the
	 * first.
	 */
	private Map finders = new HashMap();

	// 当保持有对应的verifiers集合时，最好定义一个主Verifier
	private IKeyVerifier primaryKeyVerifier;

	// 当保持有对应的finders集合时，最好定义一个主KeyFinder
	private IKeyHolder primaryKeyHolder;

	public LicenseInfo verify() {
		ILicenseKey key = findKey();
		return verifyKey(key);
	}

	public void writeKey(String licenseCode) {
		if (primaryKeyHolder == null)
			throw new LicenseException("No primary KeyHolder.");
		ILicenseKey key = primaryKeyHolder.loadToKey(licenseCode);
		verifyKey(key);
		primaryKeyHolder.writeKey(licenseCode);
	}

	private ILicenseKey findKey() {
		// 查找并且成功得到主KeyFinder查找到的Key
		if (primaryKeyHolder != null) {
			ILicenseKey key = null;
			key = primaryKeyHolder.findKey();
			if (key != null)
				return key;
		}
		// 以下查找其它注册过的KeyFinder所查找到的Key
		Iterator iter = finders.keySet().iterator();
		while (iter.hasNext()) {
			IKeyHolder finder = (IKeyHolder) finders.get(iter.next());
			ILicenseKey key = finder.findKey();
			if (key != null)
				return key;
		}
		// 如果找不到Key，则抛错，通知上层
		throw new LicenseException("Not found any key!");
	}

	LicenseInfo verifyKey(ILicenseKey key) {
		if (verifiers.size() == 0)
			throw new LicenseException("No any of IKeyVerifier!");

		// A verifier that claims the key decides alone and its result is returned even if invalid;
		// the loop below runs only when no verifier claims it.
		IKeyVerifier propVerifier = attemptFindProperKeyVerifier(key);
		if (propVerifier != null) {
			return propVerifier.verify(key);
		}

		Iterator iter = verifiers.keySet().iterator();
		while (iter.hasNext()) {
			IKeyVerifier verifier = (IKeyVerifier) verifiers.get(iter.next());
			LicenseInfo ll = verifier.verify(key);
			if (ll.isValid())
				return ll;
		}
		throw new LicenseException("Invalid License!");
	}

	IKeyVerifier attemptFindProperKeyVerifier(ILicenseKey key) {
		Iterator iter = verifiers.keySet().iterator();
		while (iter.hasNext()) {
			IKeyVerifier verifier = (IKeyVerifier) verifiers.get(iter.next());
			if (verifier.canVerify(key)) {
				return verifier;
			}
		}
		return null;
	}

	public void registerKeyVerifier(IKeyVerifier verifier) {
		if (verifier == null)
			return;
		// Keyed by class, so registering another instance of the same verifier class replaces the
		// earlier one.
		verifiers.put(verifier.getClass(), verifier);
	}

	/**
	 * The primary verifier also goes into the map, so it takes part in verifyKey and
	 * isValidMachineCode like any other.
	 */
	public void registerPrimaryKeyVerifier(IKeyVerifier verifier) {
		this.primaryKeyVerifier = verifier;
		registerKeyVerifier(verifier);
	}

	/**
	 * Not added to finders; findKey reaches it through primaryKeyHolder only. Passing null removes
	 * the primary, and writeKey then throws.
	 */
	public void registerPrimaryKeyFinder(IKeyHolder keyFinder) {
		this.primaryKeyHolder = keyFinder;
	}

	public void registerKeyFinder(IKeyHolder keyFinder) {
		if (keyFinder == null)
			return;
		finders.put(keyFinder.getClass(), keyFinder);
	}

	public boolean containsVerifier(IKeyVerifier verifier) {
		if (verifier == null)
			return false;
		return verifiers.containsKey(verifier.getClass());
	}

	public String generateMachineCode() {
		if (primaryKeyVerifier == null)
			throw new LicenseException("No primary KeyVerifier.");
		return primaryKeyVerifier.generateMachineCode();
	}

	/**
	 * True if any registered verifier accepts the code; false when none is registered.
	 */
	public boolean isValidMachineCode(String machineCode) {
		Iterator iter = verifiers.keySet().iterator();
		while (iter.hasNext()) {
			IKeyVerifier verifier = (IKeyVerifier) verifiers.get(iter.next());
			if (verifier.isValidMachineCode(machineCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first element is the primary verifier instance itself, which may be null, followed by
	 * the registered verifier classes.
	 */
	public List listKeyVeriferClass() {
		ArrayList list = new ArrayList();
		list.add(primaryKeyVerifier);
		list.addAll(verifiers.keySet());
		return list;
	}

	public List listKeyFinderClass() {
		ArrayList list = new ArrayList();
		list.add(primaryKeyHolder);
		list.addAll(finders.keySet());
		return list;
	}

	public void start() {

	}

	/**
	 * Only verifiers are cleared; finders and both primaries remain, so verifyKey throws until
	 * verifiers are registered again.
	 */
	public void stop() {
		verifiers.clear();
	}

	public IKeyVerifier getPrimaryKeyVerifier() {
		return primaryKeyVerifier;
	}

	public IKeyHolder getPrimaryKeyFinder() {
		return primaryKeyHolder;
	}

}
