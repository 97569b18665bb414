/* Stand-in for ML Kit GenAI Prompt's on-device model, which no registry serves; this plain model echoes its input. */
package com.google.mlkit.genai.prompt;

import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.common.StreamingCallback;
import java.util.Collections;

/** Status 1 (downloadable) until downloaded, then 3 (available). */
public final class GenerativeModel {
    private static final long CHUNK = 1 << 20;
    private volatile int status = 1;

    public int status() {
        return status;
    }

    /** Downloads 4 chunks, reporting cumulative bytes. */
    public void download(DownloadCallback cb) {
        cb.onDownloadStarted(4 * CHUNK);
        for (int i = 1; i <= 4; i++) cb.onDownloadProgress(i * CHUNK);
        status = 3;
        cb.onDownloadCompleted();
    }

    /** Replies with the system and prompt words, cut to maxOutputTokens; streams word by word. */
    public GenerateContentResponse generate(GenerateContentRequest r, StreamingCallback cb)
            throws GenAiException {
        if (status != 3) throw new GenAiException("Model not downloaded", 8);
        String in = (r.system == null ? "" : r.system.getText() + " ") + r.text.getText();
        String[] words = in.trim().isEmpty() ? new String[0] : in.trim().split("\\s+");
        int n = r.maxOutputTokens == null ? words.length : Math.min(words.length, r.maxOutputTokens);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String chunk = (i == 0 ? "" : " ") + words[i];
            out.append(chunk);
            if (cb != null) cb.onNewText(chunk);
        }
        return new GenerateContentResponse(Collections.singletonList(new Candidate(out.toString())));
    }
}
