/* Stand-in for ML Kit GenAI Prompt's GenerateContentResponse, which no registry serves. */
package com.google.mlkit.genai.prompt;

import java.util.List;

public final class GenerateContentResponse {
    private final List<Candidate> candidates;

    GenerateContentResponse(List<Candidate> candidates) {
        this.candidates = candidates;
    }

    public List<Candidate> getCandidates() {
        return candidates;
    }
}
