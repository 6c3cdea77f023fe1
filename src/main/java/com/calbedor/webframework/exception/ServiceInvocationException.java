/*
 * Unchecked exception carrying an error code (default "5000") and a suggestion next to its message
 * and cause, and printing its cause chain in its own format. Constructors that take a cause also
 * keep it in rootCause. Both printStackTrace overrides fall back to the standard trace when that
 * field is null. Otherwise they write each CMyException in the chain as a "<-- " line, following
 * getRootCause until a cause of another type or the chain's end, whose full trace is printed.
 */
package com.calbedor.webframework.exception;

import com.calbedor.infra.util.CMyException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 服务远程操作异常类
 */
public class ServiceInvocationException extends RuntimeException {
	/**
	 * Set only by the constructors that take a cause; null makes the printStackTrace overrides use
	 * the default format.
	 */
	protected Throwable rootCause = null;

	private static final long serialVersionUID = -7129201627155865072L;
	//错误编号默认值
	public static final String ERROR_CODE_DEFAULT = "5000";
	//解决方法默认值
	public static final String SUGGESTION_DEFAULT = ""; 
	
    protected String m_sErrorCode = ERROR_CODE_DEFAULT;
    protected String m_sSuggestion = SUGGESTION_DEFAULT;
	public ServiceInvocationException() {
		super();
	}

	public ServiceInvocationException(String message) {
		super(message);
	}

	public ServiceInvocationException(Throwable rootCause) {
		super(rootCause);
		this.rootCause = rootCause;
	}

	public ServiceInvocationException(String message, Throwable rootCause) {
		super(message, rootCause);
		this.rootCause = rootCause;
	}
	
    /**
     * The suggestion is appended to the message after one space, e.g. ("Failed", e, "Retry") gives
     * the message "Failed Retry"; m_sSuggestion keeps its default.
     */
    public ServiceInvocationException(String sMessage, Throwable cause, String sSuggestion)
    {
        super(sMessage + " " + sSuggestion, cause);
        this.rootCause = cause;
    }

    public String getErrorCode() 
    {
        return m_sErrorCode;
    }

    public void setErrorCode(String sCode) 
    {
        this.m_sErrorCode = sCode;
    }

    public String getSuggestion() 
    {
        return m_sSuggestion;
    }

    public void setSuggestion(String sSuggestion) 
    {
        this.m_sSuggestion = sSuggestion;
    }
    public void printStackTrace(PrintStream stream)
    {
    	if (rootCause == null)
    	{
    		super.printStackTrace(stream);
    		return;
    	}
        Throwable cause = rootCause;
        // Locks the stream so output from other threads printing to it cannot interleave with the
        // chain.
        synchronized (stream)
        {
            stream.println(this.toString());
            while (cause instanceof CMyException)
            {
                stream.println("<-- " + cause.toString());
                Throwable parent = cause;
                cause = ((CMyException) cause).getRootCause();
                // The last CMyException has no further cause, so its own full trace is printed and
                // the loop ends with cause null, which skips the block below.
                if (cause == null)
                {
                    parent.printStackTrace(stream);
                    break;
                }
            }
            if (cause != null)
            {
                stream.print("<-- ");
                cause.printStackTrace(stream);
            }
        }
    }
    public void printStackTrace(PrintWriter writer)
    {
    	if (rootCause == null)
    	{
    		super.printStackTrace(writer);
    		return;
    	}
        Throwable cause = rootCause;
        synchronized (writer)
        {
            writer.println(this.toString());
            while (cause instanceof CMyException)
            {
                writer.print("<-- ");
                Throwable parent = cause;
                cause = ((CMyException) cause).getRootCause();
                if (cause == null)
                {
                    parent.printStackTrace(writer);
                    break;
                }
                else
                {
                    writer.println(parent.toString());
                }
            }
            if (cause != null)
            {
                writer.print("<-- ");
                cause.printStackTrace(writer);
            }
        }
    }
}
