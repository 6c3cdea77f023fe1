/*
 * Contract for a field type descriptor: a unique id used as the registry key, a key, a label, a
 * JSP path, a handler method name, and a sort order.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;

public interface IFieldTypesCreator
{
  public int getTypeId() throws WCMException;

  public String getTypeDesc() throws WCMException;

  public String getTypeKey() throws WCMException;

  public String getTypeJspName() throws WCMException;

  public String getTypeMethodName() throws WCMException;

  public int getTypeOrder() throws WCMException;
}
