/*
 * Maps class names to integer object types read from the properties file wcmtypes.ini, loaded
 * lazily on the first lookup. insureLoaded reads the file once while holding a lock on the map and
 * parses each value as an integer; a value that fails to parse is logged and skipped.
 * lookupByClassName returns 0 for a name with no entry and -1 if loading throws, logging both
 * cases.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.util.CMyFile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class ObjTypeLookupImpl implements IObjTypeLookup
{

  /**
   * Not final: the name is resolved through CMyFile.mapResouceFullPath at load time, so changing
   * it before the first lookup changes which file is read.
   */
  public static String CONFIG_FILE = "wcmtypes.ini";
  private static final Logger logger = Logger
      .getLogger(ObjTypeLookupImpl.class.getName());

  private HashMap m_types = new HashMap();
  /**
   * Set only after the whole file has been parsed. If loading fails it stays false and the next
   * lookup tries again.
   */
  private boolean m_bLoaded = false;
  public ObjTypeLookupImpl()
  {
  }

  public int lookupByClassName(String sClassName)
  {
    try
    {
      insureLoaded();

      Object value = m_types.get(sClassName);
      if (value == null)
      {
        logger.error("Type for class "+sClassName+" is required in "+CONFIG_FILE);
        // A missing entry yields 0, which callers can tell apart from the -1 returned when loading
        // fails.
        return 0;
      }

      return ((Integer)value).intValue();
    }
    catch (Exception e)
    {
      logger.error("Failed to lookup the object type of "+sClassName, e);
      return -1;
    }
  }

  private void insureLoaded() throws Exception
  {
    if (m_bLoaded)
    {
      return;
    }

    // The flag is checked again inside the lock, so a thread that waited while another thread
    // loaded the file does not load it a second time.
    synchronized (m_types)
    {
      if (m_bLoaded)
      {
        return;
      }

      logger.debug("to load "+CONFIG_FILE+" ...");
      String sPath = CMyFile.mapResouceFullPath(CONFIG_FILE);
      InputStream is = null;
      Properties properties = null;
      try
      {
        is = new FileInputStream(sPath);
        properties = new Properties();
        properties.load(is);
      }
      finally
      {
        // The stream is closed even if reading throws. The exception then reaches
        // lookupByClassName, which returns -1.
        if (is != null)
        {
          is.close();
        }
      }

      logger.debug("to parse "+CONFIG_FILE+" ...");
      Set entries = properties.entrySet();
      Iterator iterator = entries.iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();

        try
        {
          // An entry such as "a.b.C=103" is stored as a.b.C → 103. An entry such as "x=abc" is
          // logged and skipped, and parsing continues with the rest.
          int nType = Integer.parseInt((String)entry.getValue());
          m_types.put(entry.getKey(), new Integer(nType));
        }
        catch(Exception e)
        {
          logger.error("Integer value is required: "+entry.getKey()+"="+entry.getValue());
        }
      }

      logger.debug(CONFIG_FILE + " has been loaded successfully!");
      m_bLoaded = true;
    }
  }
}
