/*
 * Keeps the latest 20 progress lines in a fixed ring of reusable records. info overwrites the slot
 * at m_iInfoIndex and advances the index, wrapping to 0. buffer walks all 20 slots from that same
 * index, so lines come out oldest first. Each line is a timestamp plus the text, built on first
 * read and cached until its slot is rewritten.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class ProgressMonitorImpl implements IPublishProgressMonitor
{
	/**
	 * 环形缓冲区中保留的最新信息条数
	 */
    private final static int BUFFER_LIMIT = 20;

    private class Rec
    {

        private void setInfo(String info)
        {
            m_tTime = System.currentTimeMillis();
            m_sInfo = info;
            // Clearing the cached text forces getMessage to rebuild it with the new time and info.
            m_sMssg = null;
        }

        private String getMessage()
        {
            if (m_sMssg == null)
            {
                StringBuffer sb = new StringBuffer();
                sb.append(m_oDateFormat.format(new Date(m_tTime)));
                sb.append(' ');
                sb.append(m_sInfo);
                m_sMssg = sb.toString();
            }
            return m_sMssg;
        }

        private long m_tTime;
        private String m_sInfo;
        private String m_sMssg;
    }

    public ProgressMonitorImpl()
    {
        m_oInfoArray = new Rec[BUFFER_LIMIT];
        m_iInfoIndex = 0;
        
    }

    public String getId()
    {
        return m_sThreadName;
    }
    
    public Iterator buffer()
    {
        return new Iterator()
        {
            private int m_iCount = 0;

            // Starting at the next write slot puts the oldest entry first; after 23 info calls the
            // index is 3, so slots 3–19 (calls 4–20) are read, then slots 0–2 (calls 21–23).
            private int m_iIndex = m_iInfoIndex;
            
            private Rec m_objRec = null;

            public boolean hasNext()
            {
                // hasNext preloads the next non-null record; next consumes it and, once none is
                // left, returns null instead of throwing.
                if (m_objRec == null)
                {
                    if (!findNext())
                        return false;
                }
                return true;
            }

            public Object next()
            {
                if (m_objRec == null)
                {
                    if (!findNext())
                        return null;
                }
                String sMssg = m_objRec.getMessage();
                m_objRec = null;
                return sMssg;
            }

            private boolean findNext()
            {
                // m_iCount limits the scan to one full lap, so empty slots are skipped and no slot
                // is read twice.
                while (m_iCount < BUFFER_LIMIT)
                {
                    ++m_iCount;
                    m_objRec = m_oInfoArray[m_iIndex++];
                    if (m_iIndex >= BUFFER_LIMIT)
                    {
                        m_iIndex = 0;
                    }
                    if (m_objRec != null)
                        return true;
                }
                return false;
            }

            public void remove()
            {
            }
        };
    }

    public void info(String info)
    {
        // getId reports the thread that made the first info call and stays null until then.
        if (m_sThreadName == null)
        {
            m_sThreadName = Thread.currentThread().getName();
        }
        Rec rec = m_oInfoArray[m_iInfoIndex];
        if (rec == null)
        {
            rec = new Rec();
            m_oInfoArray[m_iInfoIndex] = rec;
        }
        rec.setInfo(info);

        ++m_iInfoIndex;
        if (m_iInfoIndex >= BUFFER_LIMIT)
            m_iInfoIndex = 0;
    }

    private Rec m_oInfoArray[];

    private int m_iInfoIndex;

    private String m_sThreadName;

    private DateFormat m_oDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

    @Override
    public void clear()
    {
        // Empties the slots but keeps m_iInfoIndex and the thread name, so writing carries on from
        // the same position.
        for (int i=0; i<BUFFER_LIMIT; i++)
            m_oInfoArray[i] = null;
    }

}
