/*
 * Each test calls a plugin method through the helpers inherited from AppTest, then inspects the
 * Android side under Robolectric: audio stream mute flags, the text-to-speech shadow, the window's
 * decor background, or the web view client's responses. The helpers in this class turn that state
 * into strings or objects so each test can check it in one assertion. The Voice tests read the
 * plugin's private tts field by reflection, so they depend on that field name.
 */
package com.galvatix.wowme;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Quiet, Voice, Bars, Store and the ad-blocking client. */
public class PluginsTest extends AppTest {

    /**
     * Gives the music, notification and system mute flags in that order; for example,
     * "true,false,true" means only music and system are muted.
     */
    String muted(AudioManager am) {
        return am.isStreamMute(STREAM_MUSIC) + "," + am.isStreamMute(STREAM_NOTIFICATION) + "," + am.isStreamMute(STREAM_SYSTEM);
    }

    @Test
    public void quietRestoresOnlyWhatItMuted() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        // Mutes the system stream before the plugin runs, so that stream was already muted; the
        // second assert shows that unmute leaves it muted because the plugin did not mute it.
        am.adjustStreamVolume(STREAM_SYSTEM, ADJUST_MUTE, 0);
        ok("Quiet", "mute", "{}");
        assertEquals("true,true,true", muted(am));
        ok("Quiet", "unmute", "{}");
        assertEquals("false,false,true", muted(am));
        // Muting again and then pausing the app must give the same result as unmute: the two
        // streams the plugin muted come back, and the system stream stays muted.
        ok("Quiet", "mute", "{}");
        app.pause();
        assertEquals("false,false,true", muted(am));
    }

    /**
     * The Voice tests need the engine object itself, to fire its init listener and to read what it
     * spoke through the shadow.
     */
    TextToSpeech tts() {
        return ReflectionHelpers.getField(bridge.getPlugin("Voice").getInstance(), "tts");
    }

    @Test
    public void voiceListsSpeaksAndStops() throws Exception {
        // Speaking empty text must succeed even before the engine has reported init.
        ok("Voice", "speak", "{\"text\":\"\"}");
        // One voice works locally; the other needs a network and has the notInstalled feature, and
        // the expected list below shows that only hi-x is kept.
        ShadowTextToSpeech.addVoice(new Voice("hi-x", new Locale("hi", "IN"), 400, 200, false, new HashSet<>()));
        ShadowTextToSpeech.addVoice(new Voice("gone", Locale.US, 400, 200, true, Collections.singleton("notInstalled")));
        // The voices request goes out before init, and its result is awaited only after onInit
        // reports SUCCESS, so the pending call must survive until the engine is ready.
        String voices = send("Voice", "voices", "{}");
        TextToSpeech tts = tts();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[{\"name\":\"hi-x\",\"lang\":\"hi-IN\",\"local\":true}]", await(voices).getJSONObject("data").getString("voices"));

        // The hi-IN lang argument must become the engine's current language; rate and pitch are
        // sent but not checked here.
        ok("Voice", "speak", "{\"text\":\"Namaste\",\"lang\":\"hi-IN\",\"rate\":1.5,\"pitch\":0.8}");
        assertEquals("Namaste", shadowOf(tts).getLastSpokenText());
        assertEquals(new Locale("hi", "IN"), shadowOf(tts).getCurrentLanguage());

        // With the plugin's progress listener removed, the utterance never reports done, so the
        // next speak stays pending until stop resolves it with success.
        tts.setOnUtteranceProgressListener(null); // the engine is still speaking
        String speak = send("Voice", "speak", "{\"text\":\"long\"}");
        ok("Voice", "stop", "{}");
        assertTrue(await(speak).getBoolean("success"));
    }

    @Test
    public void voiceWithoutEngineRejects() {
        // Init is reported as failed twice in a row, and afterwards speak must reject with
        // no_engine.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("no_engine", code("Voice", "speak", "{\"text\":\"hi\"}"));
    }

    /**
     * Draws the decor background into bounds 1 wide and 10 high on a canvas that records each
     * drawRect as top-bottom:colour, such as 0-5:ff112233; other draw calls are not recorded.
     */
    String background() {
        List<String> rects = new ArrayList<>();
        Drawable d = activity.getWindow().getDecorView().getBackground();
        d.setBounds(0, 0, 1, 10);
        d.draw(new Canvas() {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                rects.add((int) t + "-" + (int) b + ":" + Integer.toHexString(p.getColor()));
            }
        });
        return rects.toString();
    }

    @Test
    public void barsSplitDecorBackground() {
        ok("Bars", "setColors", "{\"top\":\"#112233\",\"bottom\":\"#445566\"}");
        // The 10-pixel height splits at 5: the top colour fills 0-5 and the bottom colour fills
        // 5-10, and ff is full alpha added to the six-digit hex.
        assertEquals("[0-5:ff112233, 5-10:ff445566]", background());
        // The call still succeeds, but the top colour blue is not applied, and the bottom #778899
        // is not applied on its own either; both halves keep the previous pair.
        ok("Bars", "setColors", "{\"top\":\"blue\",\"bottom\":\"#778899\"}");
        assertEquals("[0-5:ff112233, 5-10:ff445566]", background());
    }

    @Test
    public void storeAnswersFactsAndRefusesTheRest() {
        // Comparing the whole JSON text means any extra key in the getStore answer also fails.
        assertEquals("{\"store\":\"site\",\"ytBackground\":true}", ok("Store", "getStore", "{}").toString());
        for (String m : new String[] {"openListing", "updateInfo", "startUpdate", "completeUpdate"}) {
            // Passing the method name as the message shows which action failed to reject with
            // unavailable.
            assertEquals(m, "unavailable", code("Store", m, "{}"));
        }
    }

    /**
     * Calls the bridge web view's client directly with a bare GET for url: not the main frame, no
     * redirect, no gesture and no headers. It returns whatever shouldInterceptRequest gives back,
     * with null meaning the request was not intercepted.
     */
    WebResourceResponse load(String url) {
        WebView wv = bridge.getWebView();
        return shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    @Test
    public void adRequestsGetEmpty204RestGoToBridge() throws Exception {
        // Blocked cases: the doubleclick.net host, a subdomain of it, and the YouTube ads stats
        // path with a query string.
        for (String ad : new String[] {"https://doubleclick.net/a", "https://ads.doubleclick.net/a", "https://m.youtube.com/api/stats/ads?x=1"}) {
            WebResourceResponse r = load(ad);
            assertEquals(ad, 204, r.getStatusCode());
            // The body must be empty, so the first read already returns end of stream.
            assertEquals(-1, r.getData().read());
        }
        // Requests to the bridge's local URL are still served by the bridge, for example
        // cordova.js with a JavaScript MIME type.
        assertEquals("application/javascript", load(bridge.getLocalUrl() + "/cordova.js").getMimeType());
        // notdoubleclick.net ends in the same letters but is another host, so matching must
        // respect the dot boundary. An ordinary YouTube page is not blocked either, and both
        // return null.
        for (String other : new String[] {"https://notdoubleclick.net/a", "https://www.youtube.com/watch?v=1"}) {
            assertNull(other, load(other));
        }
    }
}
