package com.calbedor.idm.model.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a failed validation, one per checked property.
 */
public class ActionMessages {

	private List messages = new ArrayList();

	public void add(String property, String message) {
		// Stored as "property: message", for example "name: is empty". toString lists the messages
		// in the order they were added.
		messages.add(property + ": " + message);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public String toString() {
		return messages.toString();
	}
}
