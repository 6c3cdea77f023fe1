/*
 * Carries a reply to a cluster message: ackFor holds the sequence of the message being
 * acknowledged and value an optional result, and ACKManagerImpl accepts it by major id 1 and hands
 * it to the matching pending ACK.
 */
package com.calbedor.infra.cluster.ack;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.impl.InnerStreamTypes;

import java.io.IOException;
import java.io.Serializable;

/**
 *
 * Message to ACK to a message.<br>
 *
 */
public class ACKMessage extends ClusterMessage
{
	public static final int MAJOR_MESSAGE_ID = 1;

	private int ackFor;

	private Member ackMember;

	private Serializable value;

	public final int getAckFor()
	{
		return ackFor;
	}

	public final void setAckFor(int ackFor)
	{
		this.ackFor = ackFor;
	}

	public final Member getAckMember()
	{
		return ackMember;
	}

	public final void setAckMember(Member ackMember)
	{
		this.ackMember = ackMember;
	}

	public final Serializable getValue()
	{
		return value;
	}

	public final void setValue(Serializable value)
	{
		this.value = value;
	}

	public ACKMessage()
	{
		setMajorId(MAJOR_MESSAGE_ID);
	}

	public String _guid()
	{
		return null;
	}

	public StreamType _type()
	{
		return InnerStreamTypes.ACKMessage;
	}

	/**
	 * Fields are read in the order _save writes them: ackFor as an int, then value as an object;
	 * ackMember is not on the wire. If the value's class cannot be loaded, value is left as it was
	 * and loading goes on.
	 */
	public void _load(StreamReader is) throws IOException
	{
		ackFor = is.read_int();
		try
		{
			value = (Serializable) is.read_object();
		} catch (ClassNotFoundException e)
		{}
	}

	public void _save(StreamWriter os) throws IOException
	{
		os.write_int(ackFor);
		os.write_object(value);
	}

}
