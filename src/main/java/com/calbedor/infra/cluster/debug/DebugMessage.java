/*
 * Debug probe message with two minor kinds, MINOR_DEBUG for the outgoing probe and MINOR_ACK for
 * the reply, both under major id 7. debugSequence identifies the probe, ackFor echoes it in the
 * reply, and ackTime is stamped locally when the reply arrives.
 */
package com.calbedor.infra.cluster.debug;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.impl.InnerStreamTypes;

import java.io.IOException;

public class DebugMessage extends ClusterMessage {

	public final static int MAJOR_MESSAGE_ID = 7;

	public final static int MINOR_DEBUG = 0;

	public final static int MINOR_ACK = 1;

	private String messageBody;

	public final String getMessageBody() {
		return messageBody;
	}

	public final void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public DebugMessage() {
		setMajorId(MAJOR_MESSAGE_ID);
	}

	public String _guid() {
		return null;
	}

	public StreamType _type() {
		return InnerStreamTypes.DebugMessage;
	}

	public void _load(StreamReader is) throws IOException {
		// Read order must match _save: ackFor, debugSequence, then messageBody; ackTime is not
		// serialized.
		this.ackFor = is.read_int();
		this.debugSequence = is.read_int();
		this.messageBody = is.read_string();
	}

	public void _save(StreamWriter os) throws IOException {
		os.write_int(ackFor);
		os.write_int(debugSequence);
		os.write_string(messageBody);
	}

	private int ackFor;

	public final int getAckFor() {
		return ackFor;
	}

	public final void setAckFor(int ackFor) {
		this.ackFor = ackFor;
	}

	private long ackTime;

	/**
	 * @return the ackTime
	 */
	public final long getAckTime() {
		return ackTime;
	}

	/**
	 * @param ackTime
	 *            the ackTime to set
	 */
	public final void setAckTime(long ackTime) {
		this.ackTime = ackTime;
	}

	public final void setAckTime() {
		this.ackTime = System.currentTimeMillis();
	}

	/**
	 * 在发送此信息开始测试之前，用来指定序列号，用于 MANAGER 中对于比标识本次测试.
	 */
	private int debugSequence;

	public final int getDebugSequence() {
		return debugSequence;
	}

	public final void setDebugSequence(int debugSequence) {
		this.debugSequence = debugSequence;
	}

	public String toString() {
		StringBuffer buff = new StringBuffer(128);
		buff.append("DebugMsg: seq=");
		buff.append(debugSequence);
		buff.append(", sendDelay=");
		// sendDelay is send time minus create time and askDelay is ack time minus send time:
		// created at 1000, sent at 1005, acked at 1030 gives sendDelay=5, askDelay=25. Before an
		// ack arrives ackTime is 0, so askDelay comes out negative.
		long sendTime = getSendTime();
		buff.append(sendTime - getCreateTime());
		buff.append(", askDelay=");
		buff.append(ackTime - sendTime);
		return buff.toString();
	}

}
