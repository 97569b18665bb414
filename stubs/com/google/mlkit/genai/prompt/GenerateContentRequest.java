/* Stand-in for ML Kit GenAI Prompt's GenerateContentRequest, which no registry serves. */
package com.google.mlkit.genai.prompt;

public final class GenerateContentRequest {
    final SystemInstruction system;
    final TextPart text;
    final Integer maxOutputTokens;

    private GenerateContentRequest(Builder b) {
        system = b.system;
        text = b.text;
        maxOutputTokens = b.maxOutputTokens;
    }

    public static final class Builder {
        private final SystemInstruction system;
        private final TextPart text;
        private Integer maxOutputTokens;

        public Builder(TextPart text) {
            this(null, text);
        }

        public Builder(SystemInstruction system, TextPart text) {
            this.system = system;
            this.text = text;
        }

        /** Accepted for the API's sake; the plain model does not sample. */
        public Builder setTemperature(Float temperature) {
            return this;
        }

        public Builder setMaxOutputTokens(Integer maxOutputTokens) {
            this.maxOutputTokens = maxOutputTokens;
            return this;
        }

        public GenerateContentRequest build() {
            return new GenerateContentRequest(this);
        }
    }
}
