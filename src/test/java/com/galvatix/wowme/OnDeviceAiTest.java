/*
 * Walks the OnDeviceAi plugin from downloadable to available through a download with progress
 * events, then checks plain, system-prefixed and streamed generation.
 */
package com.galvatix.wowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The stand-in model is process-wide, so the steps run in order in one test. */
public class OnDeviceAiTest extends AppTest {

    String status() { return ok("OnDeviceAi", "status", "{}").optString("status"); }

    @Test
    public void downloadsThenGeneratesPlainSystemAndStreamed() throws Exception {
        assertEquals("downloadable", status());
        // Generating before the download fails with device_unavailable.
        assertEquals("device_unavailable", code("OnDeviceAi", "generate", "{\"prompt\":\"hi\"}"));

        String progress = listen("OnDeviceAi", "downloadProgress");
        String dl = send("OnDeviceAi", "download", "{}");
        // The first progress event carries the total; each later one must report strictly more
        // bytes until total is reached.
        long total = await(progress).getJSONObject("data").getLong("total");
        assertTrue(total > 0);
        long bytes = 0;
        while (bytes < total) {
            long b = await(progress).getJSONObject("data").getLong("bytes");
            assertTrue(b > bytes);
            bytes = b;
        }
        assertTrue(await(dl).optBoolean("success"));
        assertEquals("available", status());

        assertEquals("tell me a joke", ok("OnDeviceAi", "generate", "{\"prompt\":\"tell me a joke\"}").optString("text"));
        // With a system text the answer is that text, a space, then the prompt.
        assertEquals("Be brief Hi", ok("OnDeviceAi", "generate", "{\"prompt\":\"Hi\",\"system\":\"Be brief\"}").optString("text"));

        String partial = listen("OnDeviceAi", "partial");
        String gen = send("OnDeviceAi", "generate", "{\"prompt\":\"one two three\",\"stream\":true}");
        // Streaming sends one partial per word, each holding the text so far, before the final
        // answer repeats the whole text.
        for (String text : new String[] {"one", "one two", "one two three"}) {
            assertEquals(text, await(partial).getJSONObject("data").getString("text"));
        }
        JSONObject done = await(gen);
        assertEquals("one two three", done.getJSONObject("data").getString("text"));
    }
}
