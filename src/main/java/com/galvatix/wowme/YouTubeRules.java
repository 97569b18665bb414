package com.galvatix.wowme;

/** Switches for YouTube ad skipping and background playback. */
final class YouTubeRules {

    /**
     * Both switches start on. Volatile lets changes from any thread be seen by readers.
     */
    static volatile boolean adSkip = true;
    static volatile boolean background = true;

    private YouTubeRules() {}

    public static boolean adBlock() {
        return adSkip;
    }

    public static boolean backgroundPlay() {
        return background;
    }
}
