package com.calbedor.infra.cluster.ack;

import com.calbedor.infra.cluster.ACK;
import com.calbedor.infra.cluster.util.EmptyIterator;

import java.util.Iterator;

/**
 *
 * <DL>
 * There is no any effects when ACK to follow methods, or other any method.
 * <DD>waitFor()</DD>
 * <DD>waitFor(int count, long maxTimeMillis)</DD>
 * </DL>
 * <b>state() return {@link ACK.State#FINISH}</b> always.<br>
 * <b>expects() return empty {@link Iterator}</b> always.<br>
 * <b>results() return empty {@link Iterator}</b> always.<br>
 * <b>result() return null</b> always.<br>
 * <b>resultCount()</b> return 0 always.<br>
 *
 */
public class NULLACK implements ACK
{
	/**
	 * This is a shared instance, and ACKManagerImpl compares against it by identity.
	 */
	static final ACK INSTANCE = new NULLACK();

	public Iterator expects()
	{
		return EmptyIterator.INSTANCE;
	}

	public State state()
	{
		return State.FINISH;
	}

	/**
	 * The state is fixed at FINISH, so forceACK and other state changes have no effect here.
	 */
	public void state(State state)
	{}

	public long stateTime()
	{
		return 0L;
	}

	public Throwable waitTracer()
	{
		return null;
	}

	public void waitFor()
	{}

	public void waitFor(boolean onlyFirst)
	{}

	/**
	 * The ACK always counts as complete, so callers never block.
	 */
	public boolean waitFor(int count, long maxTimeMillis)
	{
		return true;
	}

	public Result result(boolean max_min)
	{
		return null;
	}

	
	public Result result(int ordinal)
	{
		return null;
	}
	
	public int resultCount()
	{
		return 0;
	}

	public Iterator results()
	{
		return EmptyIterator.INSTANCE;
	}

}
