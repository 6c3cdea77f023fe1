/*
 * Carries one session-replication event between cluster members. The constructor fixes the major
 * id. The caller chooses the minor id, and `_save` and `_load` both switch on it to decide which
 * fields travel and in what order, so both sides must agree on it before either call. Several
 * fields are shared slots. `sessionCount` holds a level, a max inactive interval or a session
 * count. `attributeName` holds either an attribute name or a user name. The paired accessors
 * therefore alias one another.
 */
package com.calbedor.infra.cluster.session;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.impl.InnerStreamTypes;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class SessionMessage extends ClusterMessage {
	private static final Logger s_logger = Logger
			.getLogger(SessionMessage.class);
	/**
	 * Every instance gets this major id from the constructor; the minor ids below select the wire
	 * layout within it.
	 */
	public static final int MAJOR_MESSAGE_ID = 5;

	public static final int MINOR_CREATE = 1;

	public static final int MINOR_DELETE = 2;

	public static final int MINOR_UPDATE = 3;

	public static final int MINOR_CALLOVER = 4;

	public static final int MINOR_CALLOVER_RESPONSE = 5;

	public static final int MINOR_LEVEL = 6;

	public static final int MINOR_USERNAME = 7;

	public static final int MINOR_MAXINACTIVEINTERVAL = 8;

	public static final int MINOR_ATTRIBUTE = 9;

	public static final int MINOR_INVALIDATE = 10;

	public static final int MINOR_EXPIRE = 11;

	public static final int MINOR_SYNC_BROADCAST = 12;

	public static final int MINOR_SYNC_RESPONSE = 13;

	public static final int MINOR_SYNC_REQUEST = 14;

	public static final int MINOR_SYNC_TRANSFERS = 15;

	/**
	 * Written first by every minor id that names a single session, except `MINOR_CREATE`, which
	 * writes the whole session object instead.
	 */
	private String sessionId;

	/**
	 * Shared int slot: the level for `MINOR_LEVEL`, the max inactive interval for
	 * `MINOR_MAXINACTIVEINTERVAL` and the count for `MINOR_SYNC_RESPONSE`.
	 */
	private int sessionCount;

	private ClusterSessionImpl sessionObject;

	/**
	 * Also holds the user name for `MINOR_USERNAME`, through `getSessionUserName` and
	 * `setSessionUserName`.
	 */
	private String attributeName;

	/**
	 * Only `MINOR_ATTRIBUTE` serializes this, as an object after the session id and name, so the
	 * receiver needs the value's class to read it back.
	 */
	private Serializable attributeValue;

	/**
	 * Only `MINOR_CALLOVER_RESPONSE` carries this, as a long written after the session id.
	 */
	private long thatAccessTime; // 保存对方最后访问时间

	/**
	 * The minor id is left for the caller to set, and it must be set before `_save` or `_load`
	 * because both branch on it.
	 */
	public SessionMessage() {
		setMajorId(MAJOR_MESSAGE_ID);
	}

	@Override
	public String _guid() {
		return null;
	}

	@Override
	public StreamType _type() {
		return InnerStreamTypes.SessionMessage;
	}

	/**
	 * Reads fields in the same order `_save` writes them for the same minor id; for example,
	 * `MINOR_LEVEL` reads a string and then an int, and any other order would misread the stream.
	 */
	@Override
	public void _load(StreamReader is) throws IOException {
		switch (getMinorId()) {
		case MINOR_CREATE:
			// A fresh session object fills itself from the stream; `sessionId` stays unset for
			// this minor id.
			ClusterSessionImpl csi = new ClusterSessionImpl();
			csi._load(is);
			this.sessionObject = csi;
			break;
		case MINOR_DELETE:
			this.sessionId = is.read_string();
			break;
		case MINOR_UPDATE:
			this.sessionId = is.read_string();
			break;
		case MINOR_CALLOVER:
			this.sessionId = is.read_string();
			break;
		case MINOR_LEVEL:
			this.sessionId = is.read_string();
			this.sessionCount = is.read_int();
			break;
		case MINOR_CALLOVER_RESPONSE:
			this.sessionId = is.read_string();
			this.thatAccessTime = is.read_long();
			break;
		case MINOR_ATTRIBUTE:
			this.sessionId = is.read_string();
			this.attributeName = is.read_string();
			// `ClassNotFoundException` is rethrown unchecked because the method declares only
			// `IOException`.
			try {
				this.attributeValue = (Serializable) is.read_object();
			} catch (java.lang.ClassNotFoundException e) {
				throw new IllegalStateException("Class not found:"
						+ e.toString());
			}
			break;
		case MINOR_USERNAME:
			this.sessionId = is.read_string();
			this.attributeName = is.read_string();
			break;
		case MINOR_MAXINACTIVEINTERVAL:
			this.sessionId = is.read_string();
			this.sessionCount = is.read_int();
			break;
		case MINOR_INVALIDATE:
			this.sessionId = is.read_string();
			break;
		case MINOR_EXPIRE:
			this.sessionId = is.read_string();
			break;
		// The three sync control messages have no payload, so only the minor id is meaningful.
		case MINOR_SYNC_BROADCAST:
			break;
		case MINOR_SYNC_REQUEST:
			break;
		case MINOR_SYNC_TRANSFERS:
			break;
		case MINOR_SYNC_RESPONSE:
			this.sessionCount = is.read_int();
			break;
		// An unrecognised minor id reads nothing and only logs.
		default:
			s_logger.error("Unknown minor message id ");
			break;
		}
	}

	/**
	 * Mirrors `_load` case by case; for `MINOR_CREATE` the `sessionObject` must already be set.
	 */
	@Override
	public void _save(StreamWriter os) throws IOException {
		switch (getMinorId()) {
		case MINOR_CREATE:
			sessionObject._save(os);
			break;
		case MINOR_DELETE:
			os.write_string(this.sessionId);
			break;
		case MINOR_UPDATE:
			os.write_string(this.sessionId);
			break;
		case MINOR_CALLOVER:
			os.write_string(this.sessionId);
			break;
		case MINOR_CALLOVER_RESPONSE:
			os.write_string(this.sessionId);
			os.write_long(thatAccessTime);
			break;
		case MINOR_LEVEL:
			os.write_string(this.sessionId);
			os.write_int(this.sessionCount);
			break;
		case MINOR_USERNAME:
			os.write_string(this.sessionId);
			os.write_string(this.attributeName);
			break;
		case MINOR_MAXINACTIVEINTERVAL:
			os.write_string(this.sessionId);
			os.write_int(this.sessionCount);
			break;
		case MINOR_ATTRIBUTE:
			os.write_string(this.sessionId);
			os.write_string(this.attributeName);
			os.write_object(this.attributeValue);
			break;
		case MINOR_INVALIDATE:
			os.write_string(this.sessionId);
			break;
		case MINOR_EXPIRE:
			os.write_string(this.sessionId);
			break;
		case MINOR_SYNC_BROADCAST:
			break;
		case MINOR_SYNC_REQUEST:
			break;
		case MINOR_SYNC_TRANSFERS:
			break;
		case MINOR_SYNC_RESPONSE:
			os.write_int(this.sessionCount);
			break;
		default:
			os.write_string(this.sessionId);
			os.write_int(this.sessionCount);
			s_logger.error("Unknown minor message id ");
			break;
		}
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public final ClusterSessionImpl getSessionObject() {
		return sessionObject;
	}

	public final void setSessionObject(ClusterSessionImpl sessionObject) {
		this.sessionObject = sessionObject;
	}

	public final long getThatAccessTime() {
		return this.thatAccessTime;
	}

	public final void setThatAccessTime(long thisAccessTime) {
		this.thatAccessTime = thisAccessTime;
	}

	/**
	 * Level, max inactive interval and session count all read and write `sessionCount`, so setting
	 * any one changes the others.
	 */
	public final int getSessionLevel() {
		return sessionCount;
	}

	public final void setSessionLevel(int sessionLevel) {
		this.sessionCount = sessionLevel;
	}

	/**
	 * The user name shares `attributeName` with the attribute accessors.
	 */
	public final String getSessionUserName() {
		return this.attributeName;
	}

	public final void setSessionUserName(String userName) {
		this.attributeName = userName;
	}

	public int getMaxInactiveInterval() {
		return sessionCount;
	}

	public void setMaxInactiveInterval(int maxInactiveInterval) {
		this.sessionCount = maxInactiveInterval;
	}

	public final String getAttributeName() {
		return attributeName;
	}

	public final void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public final Serializable getAttributeValue() {
		return attributeValue;
	}

	public final void setAttributeValue(Serializable attributeValue) {
		this.attributeValue = attributeValue;
	}

	public final int getSessionCount() {
		return sessionCount;
	}

	public final void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

}
