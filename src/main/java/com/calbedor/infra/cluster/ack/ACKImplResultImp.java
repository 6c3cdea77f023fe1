package com.calbedor.infra.cluster.ack;

import com.calbedor.infra.cluster.ACK;
import com.calbedor.infra.cluster.Member;

/**
 *
 * Template class for {@link com.calbedor.infra.cluster.ACK.Result}.<br>
 *
 */
class ACKImplResultImp implements ACK.Result
{
	private final Member member;

	private Object value;

	private long time;

	public ACKImplResultImp(Member member)
	{
		this.member = member;
	}

	/**
	 * @return the member
	 */
	public final Member getMember()
	{
		return member;
	}

	/**
	 * @return the value
	 */
	public final Object getValue()
	{
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	final void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * @return the time
	 */
	public final long getTime()
	{
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	final void setTime(long time)
	{
		this.time = time;
	}
}
