/*
 * Static lookup that uses the class name's String hashCode as its object type, so equal names give
 * equal numbers.
 */
package com.calbedor.infra.persistent;

public class ObjTypeLookupHelper
{

  private ObjTypeLookupHelper()
  {
    // Nothing to do
  }

  public static int lookupByClassName(String sClassName)
  {
    return sClassName.hashCode();
  }

  public static void main(String[] args)
  {
  }
}
