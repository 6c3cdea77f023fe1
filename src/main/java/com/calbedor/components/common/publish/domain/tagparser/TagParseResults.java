/*
 * Accumulates a page's output as one StringBuffer per page. A single string is appended to every
 * page, while a multi-page result splits the output and copies the earlier text into each new
 * page. toStrArray returns the pages, and clear empties the buffers so the object can be reused.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

import org.aton.container.IClearable;

public class TagParseResults implements IClearable
{

    private List m_buffers = new ArrayList();

    public int size()
    {
        return m_buffers.size();
    }

    public String get(int _index)
    {
        // An index past the end returns null and does not throw.
        if (_index >= m_buffers.size())
            return null;
        return ((StringBuffer) m_buffers.get(_index)).toString();
    }

    public void clear()
    {
        int nTotal = m_buffers.size();
        if (nTotal == 0)
            return;

        for (int i = 0; i < m_buffers.size(); i++)
            ((StringBuffer) m_buffers.get(i)).setLength(0);
        m_buffers.clear();

    }

    /**
     * 将结果集合转化成字符串数组
     * 
     * @return String[]
     */
    public String[] toStrArray()
    {
        int nTotal = m_buffers.size();
        // An empty result is always {""}, never an empty array. This covers no buffers at all and
        // one empty buffer.
        if (nTotal == 0 || (nTotal == 1 && ((StringBuffer) m_buffers.get(0)).length() == 0))
            return new String[]
            { "" };
        String[] results = new String[nTotal];
        for (int i = 0; i < nTotal; i++)
        {
            StringBuffer buff = (StringBuffer) m_buffers.get(i);
            results[i] = buff.toString();
        }
        return results;
    }

    /**
     * 对缓冲区进行追加单页内容
     * 
     * @param _sResult
     * @return TagParseResults
     */
    public TagParseResults append(String _sResult)
    {
        // Null or empty text is ignored, so no empty first page is created. Text goes to every
        // page, so pages {"A1","A2"} plus "x" give {"A1x","A2x"}.
        if (_sResult == null || _sResult.length() == 0)
            return this;
        int nTotal = m_buffers.size();
        StringBuffer buff = null;
        if (nTotal == 0){
            buff = new StringBuffer(_sResult);
            m_buffers.add(buff);
        }
        else
            for (int i = 0; i < nTotal; i++)
            {
                buff = (StringBuffer) m_buffers.get(i);
                buff.append(_sResult);
            }
        return this;
    }

    /**
     * 对缓冲区进行追加分页内容
     * 
     * @param _results
     * @return TagParseResults
     * @throws WCMException
     */
    public TagParseResults append(String[] _results) throws WCMException
    {

        if (_results ==  null)
            return this;
        int nCurrNum = m_buffers.size();
        int nResultNum = _results.length;
        // One page meeting one result simply appends, skipping a null result.
        if (nCurrNum == 1 && nResultNum == 1)
        {
            String sResult = _results[0];
            if (sResult != null){
                ((StringBuffer) m_buffers.get(0)).append(sResult);
            }
            return this;
        }
        // 两者都存在分页符错误
        if (nCurrNum > 1 && nResultNum > 1)
            throw new WCMException(232, "Only one pagination tag is allowed in one page!");
        
        // A one-element result is appended to every existing page; an empty array changes nothing.
        if (nResultNum == 1)
            append(_results[0]);
        else{
            // The first page's text is captured before appending, so each new page starts with it.
            // For example, {"H"} plus {"p1","p2","p3"} gives {"Hp1","Hp2","Hp3"}.
            String sOldResult = null;
            if(nCurrNum > 0){
                sOldResult = ((StringBuffer) m_buffers.get(0)).toString();
            }
            for (int i = 0; i < nResultNum; i++)
            {
                StringBuffer buff;
                if (i < nCurrNum)
                    buff = (StringBuffer) m_buffers.get(i);
                else
                {
                    buff = new StringBuffer();
                    if(null != sOldResult){
                        buff.append(sOldResult);
                    }
                    m_buffers.add(buff);
                }
                buff.append(_results[i]);
            }
        }
        return this;
    }
}
