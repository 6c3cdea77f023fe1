/*
 * Case-insensitive registry from names to int values. register, contains and lookup all upper-case
 * the name before using the shared map, so "abc" and "ABC" are one entry and a later register
 * overwrites the earlier value. clear() empties it for IClearable callers, and lookup returns the
 * caller's default for unknown names.
 */
package com.calbedor.infra.util;

import java.util.HashMap;

import org.aton.container.IClearable;

public class NamesRegister implements IClearable
{
	private HashMap m_mapping = new HashMap();
	
	public NamesRegister()
	{
	}
	
	public void clear()
	{
		m_mapping.clear();
	}
	
    public void register(String sName, int nValue)
    {		
        m_mapping.put(sName.toUpperCase(), new Integer(nValue));        
    }
	    
    public boolean contains(String sName)
    {
        return m_mapping.containsKey(sName.toUpperCase());
    }
    
    public int lookup(String sName, int nDefault)
    {
        Integer integer = (Integer)m_mapping.get(sName.toUpperCase());
        
        if (integer == null)
        	return nDefault;        
        
        return integer.intValue();
    }
}
