/*
 * Keeps the last 20 progress messages in a fixed ring buffer, each stamped with the time it was
 * recorded. info writes to the next slot and wraps to slot 0, reusing the record object already in
 * that slot. buffer returns an iterator that walks the ring once from the current write position,
 * so messages come out oldest first and empty slots are skipped. The monitor id is the name of the
 * first thread that calls info.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * Task Progress Monitor of Publish
 */
public class ProgressMonitorImpl implements IPublishProgressMonitor
{
	/** * 历史记录    */	private class Rec
	{
		/**
		 * Cached formatted text; setInfo resets it to null so getMessage rebuilds it for the new
		 * content.
		 */
		private String m_sMssg;
		private String m_sInfo;
		private long m_tTime;

		private	void setInfo(String _sInfo)
		{
			// The timestamp is taken when the message is recorded, not when it is read.
			m_tTime = System.currentTimeMillis();
			m_sInfo = _sInfo;
			m_sMssg = null;
		}

		private String getMessage()
		{
			if (m_sMssg == null)
			{
				StringBuffer oBuff = new StringBuffer();
				// Uses the outer monitor's shared format: two-digit year, date and time, then a
				// space and the message text.
				oBuff.append(m_oDateFormat.format(new Date(m_tTime)));
				oBuff.append(' ');
				oBuff.append(m_sInfo);
				m_sMssg = oBuff.toString();
			}
			return m_sMssg;
		}
	}

	/**
	 * Ring capacity; once 20 messages are recorded, the 21st overwrites the oldest.
	 */
	private static final int BUFFER_LIMIT = 20;

	private Rec[] m_oInfoArray;
	/**
	 * Next slot to write; once the ring has wrapped, this is also the slot of the oldest message.
	 */
	private int m_iInfoIndex;
	private String m_sThreadName;
	private DateFormat m_oDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

	/**	 * Construct the monitor instance	 */	public ProgressMonitorImpl()
	{
		m_oInfoArray = new Rec[BUFFER_LIMIT];
		m_iInfoIndex = 0;
	}

	/**	 * @see IPublishProgressMonitor#getId()	 */	public String getId()
	{
		return m_sThreadName;
	}

	/**	 * @see IPublishProgressMonitor#buffer()	 */	public Iterator buffer()
	{
		Iterator itr = new Iterator()
		{
			private int m_iCount = 0;
			// Starting at the write position yields oldest to newest, e.g. after 23 info calls the
			// index is 3, so slots 3..19 and then 0..2 are returned.
			private int m_iIndex = m_iInfoIndex;
			private Rec m_objRec = null;

			/**	 * @see Iterator#hasNext()	 */	public boolean hasNext()
			{
				if (m_objRec != null)
				{
					return true;
				}
				if (findNext())
				{
					return true;
				}
				return false;
			}

			/**	 * @see Iterator#next()	 */	public Object next()
			{
				if (m_objRec != null)
				{
					String sMssg = m_objRec.getMessage();
					m_objRec = null;
					return sMssg;
				}
				if (findNext())
				{
					String sMssg = m_objRec.getMessage();
					m_objRec = null;
					return sMssg;
				}
				return null;
			}

			private boolean findNext()
			{
				// m_iCount caps the visits at BUFFER_LIMIT for the iterator's whole life, so each
				// slot is read at most once even across repeated hasNext calls.
				while (m_iCount < BUFFER_LIMIT)
				{
					m_iCount++;
					m_objRec = m_oInfoArray[m_iIndex++];
					if (m_iIndex >= BUFFER_LIMIT) m_iIndex = 0;
						if (m_objRec != null)
							return true;
				}
				return false;
			}

			/**	 * @see Iterator#remove()	 */	public void remove()
			{
			}
		};
		return itr;
	}

	/**	 * @see IPublishProgressMonitor#info(String)	 */	public void info(String sMssg)
	{
		// The id is fixed by the first caller and not updated by later callers.
		if (m_sThreadName == null)
		{
			m_sThreadName = Thread.currentThread().getName();
		}
		// An existing record is overwritten in place, so once every slot is filled no new objects
		// are created.
		Rec objRec = m_oInfoArray[m_iInfoIndex];
		if (objRec == null)
		{
			m_oInfoArray[m_iInfoIndex] = objRec = new Rec();
		}
		objRec.setInfo(sMssg);
		m_iInfoIndex ++;
		if (m_iInfoIndex >= BUFFER_LIMIT)
		{
			m_iInfoIndex = 0;
		}
	}

	/**	 * Clears the buffered records.	 */	public void clear()
	{
		// Only the slots are emptied; m_iInfoIndex is kept, so the next info continues from the
		// same position with a fresh record.
		for (int i=0; i<BUFFER_LIMIT; i++)
		{
			m_oInfoArray[i] = null;
		}
	}
}
