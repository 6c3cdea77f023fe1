/*
 * Package-private twin of the XML character filter. It silently skips bytes below 32 other than
 * tab, line feed and carriage return, and it passes -1 so end of stream ends the skip loop.
 */
package com.calbedor.infra.util;

import java.io.IOException;
import java.io.InputStream;

class XmlFilterInputStream extends InputStream
{
  private InputStream m_in;

  public XmlFilterInputStream(InputStream in)
  {
    this.m_in = in;
  }

  public int read()
    throws IOException
  {
    int i = this.m_in.read();
    if (isValid(i))
      return i;
    do
    {
      i = this.m_in.read();
	  if (isValid(i))
		  break;
    }
    while (true);
    return i;
  }

  private boolean isValid(int ch){
	  if ((ch < 32)) {
		  return (ch == 9) || (ch == 10) || (ch == 13) || (ch == -1);
	  }
	  return true;
  }
}
