/*
 * Defines the membership messages under major id 0x04 and encodes them to and from a stream. The
 * minor id, which must be set before _save or _load runs, alone decides which fields travel: each
 * case in _load reads exactly what the same case in _save writes, in the same order. Fields not
 * used by the chosen minor id are left untouched, and the public key field is never written to the
 * stream. An unknown minor id is logged and nothing is read or written.
 */
package com.calbedor.infra.cluster.member;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.impl.InnerStreamTypes;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.security.PublicKey;

import org.apache.log4j.Logger;

public class MemberMessage extends ClusterMessage {
	private static final Logger s_logger = Logger.getLogger(MemberMessage.class);
	public static final int MAJOR_MESSAGE_ID = 0x04;
	/* 发送心跳 */
	public static final int MINOR_HEARTBEAT = 0x01;
	/* 发送欢迎消息 */
	public static final int MINOR_WELCOME = 0x02;
	/* 声明本地节点 */
	public static final int MINOR_DECLARE = 0x03;
	/* 确认加入集群 */
	public static final int MINOR_ACCEPTED = 0x04;
	/* 确认加入集群收到的确认 */
	public static final int MINOR_ACCEPT_ACK = 0x05;
	/* 退出集群 */
	public static final int MINOR_LEFT = 0x06;
	/* 更新属性 */
	public static final int MINOR_ATTRIBUTE = 0x07;
	/* 是否活着 */
	public static final int MINOR_ARE_YOU_OK = 0x08;

	/**
	 * toGUID travels only with WELCOME; fromGUID travels with every minor id except DECLARE and
	 * ACCEPTED, which carry a full member record instead.
	 */
	private String toGUID;
	private String fromGUID;

	/**
	 * Kept only in memory; no case of _save or _load includes it.
	 */
	private PublicKey publicKey;

	/**
	 * 空闲内存
	 */
	private long freeMemory;

	/**
	 * 总内存
	 */
	private long totalMemory;

	/**
	 * 当前时间
	 */
	private long currentTime;

	/**
	 * Listen address and port are encoded only for WELCOME.
	 */
	private InetAddress listenAddress;
	private int listenPort;

	/**
	 * 声明的成员
	 */
	private MemberImpl declareMember;

	/**
	 * 需要确认
	 */
	private boolean needAcceptACK;

	/**
	 * Encoded only for ATTRIBUTE; the value must be Serializable to be written.
	 */
	private String attributeName;
	private Serializable attributeValue;

	/**
	 * Each new instance starts with major id 0x04 and broadcast turned on; the minor id still has
	 * to be set before encoding.
	 */
	public MemberMessage() {
		setMajorId(MAJOR_MESSAGE_ID);
		setBroadcast(true);
	}

	public String _guid() {
		return null;
	}

	public StreamType _type() {
		return InnerStreamTypes.MemberMessage;
	}

	public void _load(StreamReader is) throws IOException {
		// Switches on the minor id already on this message, so it must be set before the body is
		// read.
		switch (getMinorId()) {
		case MINOR_HEARTBEAT:
			freeMemory = is.read_long();
			totalMemory = is.read_long();
			currentTime = is.read_long();
			fromGUID = is.read_string();
			break;
		case MINOR_WELCOME:
			toGUID = is.read_string();
			fromGUID = is.read_string();
			listenPort = is.read_int();
			// If the address class cannot be resolved, listenAddress keeps its prior value, null
			// on a fresh message, and the load still succeeds.
			try {
				listenAddress = (InetAddress) is.read_object();
			} catch (ClassNotFoundException ce) {
			}
			break;
		case MINOR_DECLARE:
			// The member record is decoded by MemberImpl._load, so the new member keeps the guid
			// the sender wrote.
			declareMember = new MemberImpl();
			declareMember._load(is);
			break;
		case MINOR_ACCEPTED:
			declareMember = new MemberImpl();
			// The ack flag precedes the member record, matching the write order in _save.
			needAcceptACK = is.read_boolean();
			declareMember._load(is);
			break;
		case MINOR_ACCEPT_ACK:
			fromGUID = is.read_string();
			break;
		case MINOR_LEFT:
			fromGUID = is.read_string();
			break;
		case MINOR_ATTRIBUTE:
			fromGUID = is.read_string();
			attributeName = is.read_string();
			// Unlike WELCOME, a missing class here fails the load with IllegalStateException, so
			// the message is rejected when the value's class is absent.
			try {
				attributeValue = (Serializable) is.read_object();
			} catch (ClassNotFoundException ce) {
				throw new IllegalStateException(new StringBuffer(
						"Class not found:").append(ce.toString()).toString());
			}
			break;
		case MINOR_ARE_YOU_OK:
			fromGUID = is.read_string();
			break;
		default:
			// Nothing is read for an unknown minor id, so any body bytes are left unconsumed by
			// this method.
			s_logger.error("Unknown minor message id ");
			break;
		}
	}

	public void _save(StreamWriter os) throws IOException {
		// Mirrors _load field for field; changing the order or content of any case here needs the
		// same change there.
		switch (getMinorId()) {
		case MINOR_HEARTBEAT:
			os.write_long(freeMemory);
			os.write_long(totalMemory);
			os.write_long(currentTime);
			os.write_string(fromGUID);
			break;
		case MINOR_WELCOME:
			os.write_string(toGUID);
			os.write_string(fromGUID);
			os.write_int(listenPort);
			os.write_object(listenAddress);
			break;
		case MINOR_DECLARE:
			// declareMember must be set for DECLARE and ACCEPTED, since it is dereferenced to
			// write the record.
			declareMember._save(os);
			break;
		case MINOR_ACCEPTED:
			os.write_boolean(needAcceptACK);
			declareMember._save(os);
			break;
		case MINOR_ACCEPT_ACK:
			os.write_string(fromGUID);
			break;
		case MINOR_LEFT:
			os.write_string(fromGUID);
			break;
		case MINOR_ATTRIBUTE:
			os.write_string(fromGUID);
			os.write_string(attributeName);
			os.write_object(attributeValue);
			break;
		case MINOR_ARE_YOU_OK:
			os.write_string(fromGUID);
			break;
		default:
			s_logger.error(new StringBuffer(
					"Unknown minor message id: ").append(getMinorId())
					.toString());
			break;
		}
	}

	/**
	 * @return the toGUID
	 */
	public final String getToGUID() {
		return toGUID;
	}

	/**
	 * @param toGUID
	 *            the toGUID to set
	 */
	public final void setToGUID(String toGUID) {
		this.toGUID = toGUID;
	}

	/**
	 * @return the fromGUID
	 */
	public final String getFromGUID() {
		return fromGUID;
	}

	/**
	 * @param fromGUID
	 *            the fromGUID to set
	 */
	public final void setFromGUID(String fromGUID) {
		this.fromGUID = fromGUID;
	}
	/**
	 * @return the freeMemory
	 */
	public final long getFreeMemory() {
		return freeMemory;
	}

	/**
	 * @return the publicKey
	 */
	public final PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * @param publicKey
	 *            the publicKey to set
	 */
	public final void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}
	/**
	 * @param freeMemory
	 *            the freeMemory to set
	 */
	public final void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	/**
	 * @return the totalMemory
	 */
	public final long getTotalMemory() {
		return totalMemory;
	}

	/**
	 * @param totalMemory
	 *            the totalMemory to set
	 */
	public final void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	/**
	 * @return the currentTime
	 */
	public final long getCurrentTime() {
		return currentTime;
	}
	
	/**
	 * @param currentTime
	 *            the currentTime to set
	 */
	public final void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	/**
	 * @return the listenAddress
	 */
	public final InetAddress getListenAddress() {
		return listenAddress;
	}

	/**
	 * @param listenAddress
	 *            the listenAddress to set
	 */
	public final void setListenAddress(InetAddress listenAddress) {
		this.listenAddress = listenAddress;
	}

	/**
	 * @return the listenPort
	 */
	public final int getListenPort() {
		return listenPort;
	}

	/**
	 * @param listenPort
	 *            the listenPort to set
	 */
	public final void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	/**
	 * @return the declareMember
	 */
	public final MemberImpl getDeclareMember() {
		return declareMember;
	}

	/**
	 * @param declareMember
	 *            the declareMember to set
	 */
	public final void setDeclareMember(MemberImpl declareMember) {
		this.declareMember = declareMember;
	}

	/**
	 * @return the needAcceptACK
	 */
	public final boolean isNeedAcceptACK() {
		return needAcceptACK;
	}

	/**
	 * @param needAcceptACK
	 *            the needAcceptACK to set
	 */
	public final void setNeedAcceptACK(boolean needAcceptACK) {
		this.needAcceptACK = needAcceptACK;
	}

	/**
	 * @return the attributeName
	 */
	public final String getAttributeName() {
		return attributeName;
	}

	/**
	 * @param attributeName
	 *            the attributeName to set
	 */
	public final void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * @return the attributeValue
	 */
	public final Serializable getAttributeValue() {
		return attributeValue;
	}

	/**
	 * @param attributeValue
	 *            the attributeValue to set
	 */
	public final void setAttributeValue(Serializable attributeValue) {
		this.attributeValue = attributeValue;
	}
}
