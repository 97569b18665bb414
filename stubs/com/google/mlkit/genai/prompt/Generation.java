/* Stand-in for ML Kit GenAI Prompt's Generation entry point, which no registry serves; the on-device model is a plain stand-in. */
package com.google.mlkit.genai.prompt;

public final class Generation {
    public static final Generation INSTANCE = new Generation();

    private final GenerativeModel model = new GenerativeModel();

    /** Returns the shared on-device model. */
    public GenerativeModel getClient() {
        return model;
    }
}
