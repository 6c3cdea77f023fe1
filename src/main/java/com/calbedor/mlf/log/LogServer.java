/*
 * Writes each log event as a single log4j info line whose fields are separated by " @ ". Every
 * public entry point passes a numeric type code with the same value as the matching TYPE_ constant
 * of the interface. The call then falls through a chain of private log overloads that fill
 * defaults: empty media name, time -1 and no exception. The last overload assembles type, user,
 * time, login IP, media, a display form of the key, description, elapsed time, caller location,
 * escaped stack trace and department. getCallMeInfo reads the current stack to locate the caller,
 * and makeException flattens a trace so it cannot break the one-line format.
 */
package com.calbedor.mlf.log;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Logger 提供日志记录功能。
 */
public class LogServer  implements ILogServer 
{
    private static Logger logger = Logger.getLogger(LogServer.class);
    private static final String SPERATOR_FOR_LOG = " @ ";
    
    public LogServer() {
    } 

    /**
     * 记录操作日志。
     * @param _oOper    操作用户
     * @param _dtOpr    操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     * @param _sMediaName 媒体名称
     */
    public void operation(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
                          String _sOprDesc, String _sMediaName)
    {
        log(2, _oOper, _dtOpr, _sOprKey, _sOprDesc, _sMediaName);
    }  

    /**
     * 记录安全日志。
     * @param _oOper    操作用户
     * @param _dtOpr    操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     */
    public void security(User _oOper, CMyDateTime _dtOpr, String _sOprKey, String _sOprDesc){
    	log(5, _oOper, _dtOpr, _sOprKey, _sOprDesc, "");
    }
    
    /**
     * 记录调试日志。
     * @param _oOper    操作用户
     * @param _dtOpr    操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     */
    public void debug(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
                      String _sOprDesc)
    {
        log(1, _oOper, _dtOpr, _sOprKey, _sOprDesc, "");    
    }

    /**
     * 记录错误日志。
     * @param _oOper     操作用户
     * @param _dtOpr     错误发生时间
     * @param _nErrorType  错误类型
     * @param _sErrorDesc  错误关键字
     * @param _e           错误细节
     */
    public void error(User _oOper, CMyDateTime _dtOpr, int _nErrorType, String _sErrorDesc, Exception _e)
    {
    	String sMediaName = "";
        int nUseTime = -1;
        // The key becomes the error type in brackets before the description, e.g. type 1 and "db"
        // give "[1]db", while the plain description fills the description field; time -1 leaves
        // the elapsed field empty.
        log(3, _oOper, _dtOpr,"[" + _nErrorType + "]" + _sErrorDesc, _sErrorDesc, sMediaName,nUseTime, _e);    
    }  

    /**
     * 记录耗时操作日志。
     * @param _oOper     操作用户
     * @param _dtOpr     操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     * @param _nTime    耗时（ms）
     */
    public void elapsed(User _oOper, CMyDateTime _dtOpr, String _sOprKey, String _sOprDesc, int _nTime)
    {
        log(4, _oOper, _dtOpr, _sOprKey, _sOprDesc, "", _nTime);    
    }

    /**
     * 获得方法的调用者信息。
     * <p>
     * 返回值格式为“[包名.类名].[方法名]([文件名] [行号])”。例如：
     * <pre>
     * com.calbedor.logger.LoggerServerImpl.getCallMeInfo(LoggerServerImpl.java 325)
     * </pre>
     * <p>
     * @param _nDepth  追溯深度，0 为当前方法，超出调用栈深度时取最外层。
     */
    public static String getCallMeInfo(int _nDepth) {
          // Frame 0 of a fresh Throwable's trace is this method itself, so depth 1 is its direct
          // caller.
          StackTraceElement[]  pStackTraceElements = 
                                   new Throwable().getStackTrace();

          int                  nDepth = _nDepth;
          // A depth past the end of the stack is clamped to the outermost frame instead of
          // throwing.
          if( nDepth >= pStackTraceElements.length ) {
              nDepth = pStackTraceElements.length -1;
          }

          StackTraceElement   oStackTraceElement = pStackTraceElements[nDepth];

          return oStackTraceElement.getClassName() + "."
                 + oStackTraceElement.getMethodName() + "("
                 + oStackTraceElement.getFileName() + " "
                 + oStackTraceElement.getLineNumber() + ")";
    }
    
    private void log(int _nLogType, User _oOper, CMyDateTime _dtOpr, 
            String _sOprKey, String _sOprDesc, String _sMediaName)
    {
        log(_nLogType, _oOper, _dtOpr, _sOprKey, _sOprDesc, _sMediaName, -1);
    }  
    
    private void log(int _nLogType, User _oOper, CMyDateTime _dtOpr, 
            String _sOprKey, String _sOprDesc, String _sMediaName, 
            int _nTime)
    {
          log(_nLogType, _oOper, _dtOpr, _sOprKey, _sOprDesc, _sMediaName, _nTime, null);
    }
    
    /**
     * Fields are appended in a fixed order so the line can be split back on the separator; the
     * user must be non-null because its names, id and attributes are read directly.
     */
    private void log(int _nLogType, User _oOper, CMyDateTime _dtOpr, 
            String _sOprKey, String _sOprDesc, String _sMediaName, 
            int _nTime, Exception _e)
    {
    	StringBuffer sbLogInfo = new StringBuffer(256);
        sbLogInfo.append(_nLogType);
        sbLogInfo.append(SPERATOR_FOR_LOG);
        sbLogInfo.append(_oOper.getTrueName() + "(" +  _oOper.getName() + "-" + _oOper.getId() +")");
        sbLogInfo.append(SPERATOR_FOR_LOG);
        sbLogInfo.append(_dtOpr.toString("yyyy-MM-dd HH:mm:ss"));
        sbLogInfo.append(SPERATOR_FOR_LOG);
        sbLogInfo.append(_oOper.getAttributeValue("LoginIP"));                      //登录IP
        sbLogInfo.append(SPERATOR_FOR_LOG);
        sbLogInfo.append(_sMediaName);                                              //多媒体名称
        sbLogInfo.append(SPERATOR_FOR_LOG);

        String sDispName = "";
        // A key containing @ is split on @ and its first two parts are shown as first(second), so
        // "login@security" gives "login(security)".
        if (_sOprKey.contains("@")) {
			String[] operDesc = CMyString.split(_sOprKey, "@");
			sbLogInfo.append(operDesc[0] + "("+ operDesc[1]+")");
		}else if(getSubNumber(_sOprKey, "\\.")<1){
			sbLogInfo.append(_sOprKey);
		}else {
			sDispName = _sOprKey;
			sbLogInfo.append(sDispName + "("+ _sOprKey+")");
		}
       
        sbLogInfo.append(SPERATOR_FOR_LOG);
        sbLogInfo.append(_sOprDesc);
        sbLogInfo.append(SPERATOR_FOR_LOG);
        // Only a non-negative time is printed, e.g. 120 gives "执行耗时[120]ms"; the -1 default leaves
        // the field empty.
        sbLogInfo.append(_nTime >= 0 ? "执行耗时[" + _nTime + "]ms" : "");   
        sbLogInfo.append(SPERATOR_FOR_LOG);
        // Depth 3 counts getCallMeInfo and the log overloads, so the frame named depends on the
        // entry path: from elapsed the frames are getCallMeInfo, this method, the seven-argument
        // log, then elapsed, which is the one recorded.
        sbLogInfo.append(getCallMeInfo(3));
        sbLogInfo.append(SPERATOR_FOR_LOG);
        sbLogInfo.append(makeException(_e));
        sbLogInfo.append(SPERATOR_FOR_LOG);
        String sDept = _oOper.getAttributeValue("GroupPath");
        // A non-empty group path loses its last two characters before being written; an empty one
        // is written unchanged.
        if (!CMyString.isEmpty(sDept)) {
        	sDept = sDept.substring(0, sDept.length()-2);
		}
        sbLogInfo.append(sDept);
        sbLogInfo.append(SPERATOR_FOR_LOG);
        
        logger.info(sbLogInfo);
    }
    
    /**
     * 将异常信息记录到log文件中
     * 异常文本内容需要将换行，回车，制表进行转义。
     * @param _e
     * @return
     */
    public String makeException(Exception _e) {
    	// No exception yields an empty field rather than a null.
    	if (_e == null) {
			return "";
		}
    	String sResult = CMyException.getStackTraceText(_e);    	
    	// Each newline, carriage return and tab becomes a literal backslash pair such as
    	// backslash-n, keeping the whole stack trace inside one log line.
    	sResult = sResult.replaceAll("\n", "\\\\n");
    	sResult = sResult.replaceAll("\r", "\\\\r");
    	sResult = sResult.replaceAll("\t", "\\\\t");
    	return sResult;
    }
    
    public static void my0() {
    	// Prints the caller info for depths 0 to 3; reached from main through my2 and my1, these
    	// are getCallMeInfo, my0, my1 and my2.
    	for(int i=0;i<4;i++){
    		System.out.println("============="+i+"===========");
        System.out.println(getCallMeInfo(i));
    	} 
   }
    
    public static void my1() {
    	my0();
    }
    
    public static void my2() {
    	my1();
    }
    
    /**
     * Runs the escaping steps of makeException on a sample string, printing it before and after,
     * then prints a stack walk through my2.
     */
    public static void main(String[] args) {    
    	String sResult = "mytest \n dafdf \n dfdsafsd";
    	System.err.println(sResult);
    	
    	sResult = sResult.replaceAll("\n", "\\\\n");
    	sResult = sResult.replaceAll("\r", "\\\\r");
    	sResult = sResult.replaceAll("\t", "\\\\t");
    	System.err.println("==========================");
    	System.err.println(sResult);
    	my2();
   }
    
    /**
     * Counts non-overlapping matches of the regex reg in des; with the escaped dot pattern it
     * counts literal dots.
     */
    private static int getSubNumber(String des, String reg){
	    Pattern p = Pattern.compile(reg);
	    Matcher m = p.matcher(des);
	    int count=0;
	    while(m.find()){
	     count++;
	    }
	    return count;
	   }
}
