/*
 * Acts as a Kotlin no-argument function whose invoke returns the application context from
 * MlKitContext.getInstance().
 */
package com.google.mlkit.genai.prompt;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import kotlin.jvm.functions.Function0;

/** Supplies the ML Kit application context. */
final class zze implements Function0 {
    static final zze zza = new zze();

    @Override
    public final Object invoke() {
        ImagePart.Companion companion = ImagePart.Companion;
        return MlKitContext.getInstance().getApplicationContext();
    }

    /**
     * Private, so zza is the only instance.
     */
    private zze() {
    }
}
