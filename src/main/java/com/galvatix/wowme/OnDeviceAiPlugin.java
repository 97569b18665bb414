/*
 * Exposes on-device text generation to the web layer as three calls: status reports whether the
 * model can run, download fetches it while emitting downloadProgress events, and generate runs a
 * prompt, optionally emitting partial events while it streams. Status and generate do their
 * blocking future waits on the single worker thread, which also creates the shared model on first
 * use and caches whether system instructions are supported. Each failure is reduced to a short
 * reason string by errorCode, which status returns in its result and download and generate pass as
 * the rejection code.
 */
package com.galvatix.wowme;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.Generation;
import com.google.mlkit.genai.prompt.SystemInstruction;
import com.google.mlkit.genai.prompt.TextPart;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WowMe on-device AI: text generation through the ML Kit GenAI Prompt API,
 * run locally on the device.
 */
@CapacitorPlugin(name = "OnDeviceAi")
public class OnDeviceAiPlugin extends Plugin {

    // One long-lived thread: the model is created lazily and reused.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created on the first call to model() and then reused by every method; null until then.
     */
    private GenerativeModelFutures model;
    /**
     * Null means not yet probed; once set it is kept for the plugin's life, so a failed probe
     * makes every later generate fold the system text into the prompt.
     */
    private Boolean systemPromptOk = null;

    private GenerativeModelFutures model() {
        if (model == null) {
            model = GenerativeModelFutures.from(Generation.INSTANCE.getClient());
        }
        return model;
    }

    private static String statusName(int s) {
        // Feature status codes: 1 downloadable, 2 downloading, 3 available, anything else unavailable
        if (s == 3) return "available";
        if (s == 2) return "downloading";
        if (s == 1) return "downloadable";
        return "unavailable";
    }

    /**
     * Futures wrap the real failure, so one ExecutionException layer is peeled off before mapping.
     * Anything that is not a GenAiException, such as an InterruptedException, becomes
     * device_unavailable, and GenAiException codes not listed below become upstream.
     */
    private static String errorCode(Throwable t) {
        if (t instanceof ExecutionException && t.getCause() != null) {
            t = t.getCause();
        }
        if (!(t instanceof GenAiException)) return "device_unavailable";
        int code = ((GenAiException) t).getErrorCode();
        if (code == 30) return "background";
        if (code == 27 || code == 9) return "rate_limited";
        if (code == 12) return "too_large";
        if (code == -101
                || code == 16
                || code == 501
                || code == 604
                || code == 8) return "device_unavailable";
        if (code == 7) return "cancelled";
        return "upstream";
    }

    @PluginMethod
    public void status(PluginCall call) {
        worker.execute(() -> {
            JSObject out = new JSObject();
            try {
                Integer s = model().checkStatus().get();
                out.put("status", statusName(s));
            } catch (Throwable t) {
                out.put("status", "unavailable");
                out.put("reason", errorCode(t));
            }
            call.resolve(out);
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        try {
            // Runs on the calling thread. The callbacks settle the call later, while exceptions
            // thrown synchronously here are caught below.
            model().download(new DownloadCallback() {
                @Override
                public void onDownloadStarted(long bytesToDownload) {
                    // The first event carries only total and later ones only bytes downloaded so
                    // far, so a listener must remember total to compute a fraction.
                    JSObject p = new JSObject();
                    p.put("total", bytesToDownload);
                    notifyListeners("downloadProgress", p);
                }

                @Override
                public void onDownloadProgress(long totalBytesDownloaded) {
                    JSObject p = new JSObject();
                    p.put("bytes", totalBytesDownloaded);
                    notifyListeners("downloadProgress", p);
                }

                @Override
                public void onDownloadCompleted() {
                    call.resolve();
                }

                @Override
                public void onDownloadFailed(GenAiException e) {
                    call.reject("Download failed", errorCode(e));
                }
            });
        } catch (Throwable t) {
            call.reject("Download failed", errorCode(t));
        }
    }

    @PluginMethod
    public void generate(PluginCall call) {
        // Defaults are an empty prompt, no system text, temperature 0.5 and 256 output tokens;
        // stream is true only for an explicit true.
        final String prompt = call.getString("prompt", "");
        final String system = call.getString("system", null);
        final Float temperature = call.getFloat("temperature", 0.5f);
        final Integer maxTokens = call.getInt("maxTokens", 256);
        final boolean stream = Boolean.TRUE.equals(call.getBoolean("stream", false));

        worker.execute(() -> {
            try {
                // Support is probed once, lazily, on the worker, and the cached flag is only read
                // and written inside worker tasks.
                if (systemPromptOk == null) {
                    try {
                        systemPromptOk = model().isSystemPromptAvailable().get();
                    } catch (Throwable t) {
                        systemPromptOk = false;
                    }
                }
                // Example: system "Be brief" and prompt "Hi" without system support become one
                // text, "Be brief", a blank line, then "Hi"; with support they stay separate
                // parts. An empty system string is ignored either way.
                boolean useSys = system != null && !system.isEmpty() && Boolean.TRUE.equals(systemPromptOk);
                String finalPrompt = prompt;
                if (system != null && !system.isEmpty() && !useSys) {
                    finalPrompt = system + "\n\n" + prompt;
                }

                GenerateContentRequest.Builder b = useSys
                        ? new GenerateContentRequest.Builder(new SystemInstruction(system), new TextPart(finalPrompt))
                        : new GenerateContentRequest.Builder(new TextPart(finalPrompt));
                b.setTemperature(temperature);
                b.setMaxOutputTokens(maxTokens);

                GenerateContentResponse r;
                if (stream) {
                    final StringBuilder acc = new StringBuilder();
                    // Each partial event carries the whole text so far, not the new chunk: chunks
                    // "Hel" then "lo" emit "Hel" then "Hello".
                    r = model().generateContent(b.build(), chunk -> {
                        acc.append(chunk);
                        JSObject ev = new JSObject();
                        ev.put("text", acc.toString());
                        notifyListeners("partial", ev);
                    }).get();
                } else {
                    r = model().generateContent(b.build()).get();
                }

                // Only the first candidate is used; no candidates or a null text both resolve with
                // an empty string.
                String text = r.getCandidates().isEmpty() ? "" : r.getCandidates().get(0).getText();
                JSObject out = new JSObject();
                out.put("text", text != null ? text : "");
                call.resolve(out);
            } catch (Throwable t) {
                // A null exception message becomes the literal string "null".
                call.reject(String.valueOf(t.getMessage()), errorCode(t));
            }
        });
    }

    /** The worker thread ends with the bridge that owns this plugin. */
    @Override
    protected void handleOnDestroy() {
        // shutdown lets an already queued status or generate task finish but refuses new ones.
        worker.shutdown();
    }
}
