/* Stand-in for ML Kit GenAI Prompt's GenerativeModelFutures, which no registry serves; the on-device model is a plain stand-in. */
package com.google.mlkit.genai.prompt.java;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.common.StreamingCallback;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.GenerativeModel;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Future-returning wrapper; downloads run on a background thread. */
public final class GenerativeModelFutures {
    private static final Executor DOWNLOADS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "model-download");
        t.setDaemon(true);
        return t;
    });

    private final GenerativeModel model;

    private GenerativeModelFutures(GenerativeModel model) {
        this.model = model;
    }

    public static GenerativeModelFutures from(GenerativeModel client) {
        return new GenerativeModelFutures(client);
    }

    public ListenableFuture<Integer> checkStatus() {
        return future(model::status);
    }

    public ListenableFuture<Boolean> isSystemPromptAvailable() {
        return future(() -> true);
    }

    public ListenableFuture<GenerateContentResponse> generateContent(GenerateContentRequest r) {
        return future(() -> model.generate(r, null));
    }

    public ListenableFuture<GenerateContentResponse> generateContent(GenerateContentRequest r, StreamingCallback cb) {
        return future(() -> model.generate(r, cb));
    }

    public ListenableFuture<Void> download(DownloadCallback cb) {
        return CallbackToFutureAdapter.getFuture(c -> {
            DOWNLOADS.execute(() -> {
                try {
                    model.download(cb);
                    c.set(null);
                } catch (RuntimeException e) {
                    GenAiException g = new GenAiException(String.valueOf(e.getMessage()), 0);
                    cb.onDownloadFailed(g);
                    c.setException(g);
                }
            });
            return "download";
        });
    }

    private interface Call<T> {
        T run() throws GenAiException;
    }

    private static <T> ListenableFuture<T> future(Call<T> call) {
        return CallbackToFutureAdapter.getFuture(c -> {
            try {
                c.set(call.run());
            } catch (GenAiException e) {
                c.setException(e);
            }
            return "call";
        });
    }
}
