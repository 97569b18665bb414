/* Stand-in for ML Kit GenAI Prompt's SystemInstruction, which no registry serves. */
package com.google.mlkit.genai.prompt;

public final class SystemInstruction {
    private final String text;

    public SystemInstruction(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
