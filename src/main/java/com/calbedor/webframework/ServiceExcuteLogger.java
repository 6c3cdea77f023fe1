/*
 * Contract for wrapping a service method call: startLog opens a record and returns its id, which
 * endLog or endLogWithFaliure then closes.
 */
package com.calbedor.webframework;

import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public interface ServiceExcuteLogger{

    public int startLog(MethodConfig _methodConfig , MethodContext _excuteContext);
    
    public void endLog(int logId);
    
    public void endLogWithFaliure(int logId, Throwable t);
    
    public String getClassDesc();
    
    public boolean isLogEnable();

}
