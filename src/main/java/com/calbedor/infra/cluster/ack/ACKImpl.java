/*
 * Tracks the replies owed for one sent cluster message: the manager feeds each reply into
 * result(Result), and callers block in waitFor until enough replies arrive, a time limit runs out,
 * or the state becomes FINISH or FAIL. All synchronized methods share the object's monitor, so
 * result(Result) wakes waiters with notifyAll, and a state set under the same lock ends their
 * wait. Replies are counted by number, not by sender.
 */
package com.calbedor.infra.cluster.ack;

import com.calbedor.infra.cluster.ACK;
import com.calbedor.infra.cluster.Member;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Template class for {@link ACK}.<br>
 *
 */
public class ACKImpl implements ACK
{
	private List expects;

	private List results;

	private State state;

	private long stateTime;

	/**
	 * Time left in the latest timed wait; it goes below zero once a timed wait has run out, and
	 * result(Result) then marks the ACK as failed.
	 */
	private long waitTime;

	private Throwable tracer;

	public ACKImpl(List expects)
	{
		this.expects = expects;
		this.results = new ArrayList(expects.size());
		state(State.NEW);
	}

	public Iterator expects()
	{
		return expects.iterator();
	}

	public com.calbedor.infra.cluster.ACK.State state()
	{
		return state;
	}

	public void state(State state)
	{
		this.state = state;
		this.stateTime = System.currentTimeMillis();
	}

	public long stateTime()
	{
		return stateTime;
	}

	public Throwable waitTracer()
	{
		return tracer;
	}

	public void waitFor()
	{
		this.waitFor(0, 0);
	}

	public void waitFor(boolean onlyFirst)
	{
		if (onlyFirst)
			this.waitFor(1, 0);
		else
			this.waitFor(0, 0);
	}

	public synchronized boolean waitFor(int responseCount, long maxTimeMillis)
	{
		if (state == State.FINISH)
			return true;
		if (state == State.FAIL)
			return false;
		long start = maxTimeMillis <= 0 ? 0 : System.currentTimeMillis();
		long timeLeft = maxTimeMillis <= 0 ? 0 : maxTimeMillis;
		waitTime = timeLeft;
		int expected = expects.size();
		// The count is capped at the number expected, so asking for 5 of 3 expected replies waits
		// for 3; a count of 0 waits for all of them.
		int countExpected = responseCount > expected ? expected : responseCount;
		if (countExpected > 0 && results.size() >= countExpected)
			return true;
		for (;;)
		{
			try
			{
				// A timeLeft of 0 makes Object.wait block until notified, so a call with no time
				// limit only wakes when a result arrives or the ACK is forced.
				wait(timeLeft);
			} catch (InterruptedException e)
			{ // ignore any interrupted
				// Clears the interrupt flag and keeps waiting; an interrupt never ends the wait.
				Thread.interrupted();
			}
			if (state == State.FINISH)
				return true;
			if (state == State.FAIL)
				return false;

			if (results.size() == expected)
				return true;

			if (countExpected > 0 && results.size() >= countExpected)
				return true;
			if (timeLeft > 0)
			{
				// Recomputes the time left from the start: with a 2000 ms limit and 1200 ms
				// elapsed, timeLeft becomes 800.
				timeLeft = maxTimeMillis - (System.currentTimeMillis() - start);
				waitTime = timeLeft;
				if (timeLeft <= 0)
					return false;
			}
		}
	}

	public synchronized Result result(boolean max_min)
	{
		// Blocks until every reply is in or the state is final; values that are null or not
		// Comparable are then skipped, so null is returned when none qualify.
		this.waitFor(0, 0);
		Result _result = null;
		for (Iterator itr = results.iterator(); itr.hasNext();)
		{
			Object _obj = itr.next();
			Result result = (Result) _obj;
			if (result == null) // result null
				continue;
			Object val = result.getValue();
			if (val == null || (val instanceof Comparable) == false)
				continue;
			Comparable compare = (Comparable) val;
			if (_result == null)
			{
				_result = result;
				continue;
			}
			if (max_min)
			{ // find max
				if (compare.compareTo(_result.getValue()) > 0)
					_result = result;
			} else
			{ // find min
				if (compare.compareTo(_result.getValue()) < 0)
					_result = result;
			}
		} // of for
		return _result;
	}

	public synchronized Result result(int ordinal)
	{
		if (results.size() <= ordinal)
			this.waitFor(ordinal + 1, 0);
		return (Result) results.get(ordinal);
	}

	public synchronized int resultCount()
	{
		if (state == State.NEW)
		{
			throw new IllegalStateException("Message need ACK not send yet.");
		}
		return results.size();
	}

	public synchronized Iterator results()
	{
		if (state == State.NEW)
		{
			throw new IllegalStateException("Message need ACK not send yet.");
		}
		// Iterates over a copy so callers are not disturbed by replies added meanwhile.
		return new ArrayList(results).iterator();
	}

	/**
	 * Called from cluster service. <br>
	 * when result coming, should call this.<br>
	 *
	 * @param result
	 *            all results coming.
	 * @return <b>true</b> if this ACK is finished or failed.<br>
	 */
	public synchronized boolean result(Result result)
	{
		results.add(result);
		notifyAll();
		// A true return tells the manager to drop this ACK from its wait table.
		if (results.size() == expects.size())
		{
			state(State.FINISH);
			return true;
		}
		// if fail;
		if (waitTime < 0)
		{
			state(State.FAIL);
			return true;
		}
		return false;
	}

	public synchronized boolean revokeExpected(Member member)
	{
		boolean expected = false;
		// Scans from the end and stops at the first match; a member that is not expected leaves
		// the ACK untouched.
		for (int i = expects.size() - 1; i >= 0 && !expected; i--)
		{
			Expect expect = (Expect) expects.get(i);
			expected = member.equals(expect.getMember());
		}
		if (expected)
		{
			boolean acked = false;
			for (int i = results.size() - 1; i >= 0 && !acked; i--)
			{
				Result r = (Result) results.get(i);
				acked = member.equals(r.getMember());
			}
			if (acked)
			{
				return false;
			} else
			{
				// A member that already replied is not counted twice; otherwise a result without a
				// value stands in for its reply, so waiters are not held up by a departed member.
				return result(new ACKImplResultImp(member));
			}
		} else
		{
			return false;
		}
	}

}
