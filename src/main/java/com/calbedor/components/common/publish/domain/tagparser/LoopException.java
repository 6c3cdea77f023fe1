/*
 * Checked exception that NestTemplateChecker throws on finding a template that includes one
 * already on its nesting path. The cycle is kept in the checker's path list, not in the exception.
 */
package com.calbedor.components.common.publish.domain.tagparser;

/**
 * 
 * 当发现循环调用使，该类抛出（内部抛出）
 * 
 * 
 */
public class LoopException extends Exception {

    /**
     * Fixes the serialized form of this class across recompiles.
     */
    private static final long serialVersionUID = 553279131604986353L;

    public LoopException() {
        super();
    }

    /**
     * @param message
     */
    public LoopException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public LoopException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public LoopException(String message, Throwable cause) {
        super(message, cause);
    }

}
