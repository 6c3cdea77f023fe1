/*
 * Contract for per-type object loggers: ObjSysLogger registers implementations by getLogObjType
 * and turns their LogInfo results into saved records.
 */
package com.calbedor.cms.logger;

import com.calbedor.infra.persistent.BaseObj;

public abstract interface IObjLogger
{
  public abstract LogInfo makeLogOnAdd(BaseObj opobj);

  public abstract LogInfo makeLogOnModify(BaseObj opobj);

  public abstract LogInfo makeLogOnDel(BaseObj opobj);

  public abstract int getLogObjType();

  public abstract String getClassDesc();
}
