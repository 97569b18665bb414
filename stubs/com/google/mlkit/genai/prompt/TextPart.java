/* Stand-in for ML Kit GenAI Prompt's TextPart, which no registry serves. */
package com.google.mlkit.genai.prompt;

public final class TextPart {
    private final String text;

    public TextPart(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
