/*
 * Contract for mapping a class name to an integer object type.
 */
package com.calbedor.infra.persistent;

public interface IObjTypeLookup
{
  public int lookupByClassName(String sClassName);
}
