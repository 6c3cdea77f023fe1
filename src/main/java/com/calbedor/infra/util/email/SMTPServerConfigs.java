/*
 * Holds a list of SMTP server configuration entries and the name of a default server, as a config
 * element whose own name is never kept. Callers fill or replace the list through the setters, then
 * read entries back by position through size and get, which casts each element to
 * SMTPServerConfig.
 */
package com.calbedor.infra.util.email;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

/**
 * SMTP服务器配置列表。
 *
 */
public class SMTPServerConfigs implements IConfigElement
{
    private String m_sDefaultSMTPServer;
    /**
     * Raw list; every element must be an SMTPServerConfig, or get fails with a ClassCastException.
     */
    private ArrayList m_arSMTPServerConfigColl = new ArrayList(2);

    /**
     * Name is discarded, so getName returns null whatever was set.
     */
    public void setName(String name)
    {
    }

    public String getName()
    {
        return null;
    }

    public ArrayList getSMTPServerConfigColl()
    {
        return m_arSMTPServerConfigColl;
    }

    public void setSMTPServerConfigColl(ArrayList alColl)
    {
        // Stores the given list itself, so later changes by the caller show through size and get.
        m_arSMTPServerConfigColl = alColl;
    }

    public String getDefaultSMTPServer()
    {
        return m_sDefaultSMTPServer;
    }

    public void setDefaultSMTPServer(String sDefaultSMTPServer)
    {
        m_sDefaultSMTPServer = sDefaultSMTPServer;
    }

    /**
     * 获取SMTP服务器配置列表大小
     * @return int
     */
    public int size()
    {
        return m_arSMTPServerConfigColl.size();
    }

    /**
     * 根据位置取得SMTP服务器配置对象
     * @param iPos int
     * @return SMTPServerConfig
     */
    public SMTPServerConfig get(int iPos)
    {
        // A position outside 0 to size()-1 throws IndexOutOfBoundsException.
        return (SMTPServerConfig) m_arSMTPServerConfigColl.get(iPos);
    }
}
