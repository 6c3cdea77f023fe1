/*
 * Base for per-type object loggers. The add, delete and modify hooks check a per-class switch in
 * LoggerSwitchMgr, build a display name with makeName, and return a LogInfo that ObjSysLogger
 * saves, or null to suppress the record. Subclasses supply the name through getObjName and, for
 * modifications, a map from property name to label; each changed entry in that map is written as
 * an old --> new line.
 */
package com.calbedor.cms.logger;

import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Iterator;
import java.util.Map;

public abstract class ObjLoggerBase
  implements IObjLogger
{
  protected static final int LINE_MAX_LEN = 100;

  public LogInfo makeLogOnAdd(BaseObj opobj)
  {
    // The switch is keyed by the concrete subclass name, so each logger can be turned off on its
    // own; null here means nothing is saved.
    if( !LoggerSwitchMgr.getInstance().checkLoggerState( this.getClass( ).getName( ) ) ){
    	return null;
    }
    String oname = makeName(opobj);

    return new LogInfo(getAddOpType(opobj), oname, "\u65b0\u5efa" + oname);
  }

  protected String makeName(BaseObj opobj)
  {
    String name = getObjName(opobj);
    if (name == null) {
      name = opobj.toString();
    }
    // A bracket is taken to mean the name already carries identifying text; otherwise a suffix is
    // added, e.g. name News, type label Channel and id 12 give News [Channel-12].
    if (name.indexOf('[') == -1) {
      String typeName = WCMTypes.getObjName(opobj.getWCMType(), true);
      // If the registry's type name is the escaped literal or unknown in any case, the class name
      // from getClassName(false) is used instead.
      if (("\u672a\u77e5".equals(typeName)) || ("unknown".equals(typeName.toLowerCase())))
      {
        typeName = opobj.getClassName(false);
      }
      name = name + " [" + typeName + "-" + opobj.getId() + "]";
    }
    return name;
  }

  public LogInfo makeLogOnDel(BaseObj opobj)
  {
    if( !LoggerSwitchMgr.getInstance().checkLoggerState( this.getClass( ).getName( ) ) ){
    	return null;
    }
    String oname = makeName(opobj);
    return new LogInfo(getDeleteOpType(opobj), oname, "\u5220\u9664" + oname);
  }

  public LogInfo makeLogOnModify(BaseObj opobj)
  { 
    if( !LoggerSwitchMgr.getInstance().checkLoggerState( this.getClass( ).getName( ) ) ){
    	return null;
    }
	
	String oname = makeName(opobj);
	
    StringBuffer desc = new StringBuffer(128);
    desc.append("\u4fee\u6539").append(oname);

    //--对需要主要记录的字段进行特殊处理
    desc.append(",\u4e3b\u8981\u5c5e\u6027\u4fee\u6539\u60c5\u51b5\u5982\u4e0b:\n");
    Map majorKeys = getMajorKeys();
   
    // With no major keys, the record is always written with only the header line; with keys, it is
    // written only when at least one listed property changed, and otherwise null suppresses it.
    if ((majorKeys != null) && (!(majorKeys.isEmpty()))) {
      boolean isChanged = false;
      Iterator itr = majorKeys.entrySet().iterator();
      Map.Entry e = null;
      while (itr.hasNext()) {
        e = (Map.Entry)itr.next();
        if (e == null)
          continue;
        String prop = (String)e.getKey();
        if (opobj.isChangeProperty(prop))
        {
          desc.append(e.getValue()).append(":");
          desc.append(format(opobj.getPropertyAsString(prop, "")));
          desc.append(" --> ");
          desc.append(format(opobj.getNewPropertyAsString(prop)));
          desc.append('\n');
          isChanged = true;
        }
      }

      if (!(isChanged)) {
        return null;
      }
    }

    return new LogInfo(getModifyOpType(opobj), oname, desc.toString());
  }

  protected String format(String s)
  {
    // Breaks long values into 100-character pieces joined by a newline and tab: 250 characters
    // give pieces of 100, 100 and 50, and exactly 200 give two pieces with no trailing break. Null
    // becomes empty.
    String format = s;

    if (s == null) {
      format = "";
    }
    else if (s.length() > 100) {
      StringBuffer content = new StringBuffer(s.length() + 20);
      while (s.length() > 100) {
        String temp = s.substring(0, 100);
        content.append(temp);

        s = s.substring(100);

        content.append("\n\t");
      }
      if (s.length() > 0) {
        content.append(s);
      }
      format = content.toString();
    }
    return format;
  }

  protected abstract Map getMajorKeys();

  protected abstract String getObjName(BaseObj opobj);

  protected int getAddOpType(BaseObj opobj) {
    return OperTypeHelper.getAddOp(opobj);
  }

  protected int getModifyOpType(BaseObj opobj) {
    return OperTypeHelper.getModifyOp(opobj);
  }

  protected int getDeleteOpType(BaseObj opobj) {
    return OperTypeHelper.getDeleteOp(opobj);
  }

  public abstract int getLogObjType();
}
