/* Stand-in for ML Kit GenAI Prompt's Candidate, which no registry serves. */
package com.google.mlkit.genai.prompt;

public final class Candidate {
    private final String text;

    Candidate(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
