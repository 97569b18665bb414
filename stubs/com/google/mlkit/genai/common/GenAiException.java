/* Stand-in for ML Kit GenAI's GenAiException, which no registry serves. */
package com.google.mlkit.genai.common;

/** A GenAI failure with a numeric error code. */
public class GenAiException extends Exception {
    private final int errorCode;

    public GenAiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
