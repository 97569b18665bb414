/*
 * Connects the model's download flow to a callback and a future. Each emitted item is collected by
 * a zzzk built from the callback, and then the completer is resolved.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.DownloadCallback

internal class zzzl(
    private val model: zzzy,
    private val completer: CallbackToFutureAdapter.Completer<Void?>,
    private val callback: DownloadCallback,
) {
    suspend operator fun invoke() {
        try {
            model.download().collect(zzzk(callback))
            // This runs only after collection ends normally, so the future succeeds only once the
            // whole flow has been consumed.
            completer.set(null)
        } catch (e: Exception) {
            // Any exception from download or collection fails the future instead of reaching the
            // caller.
            completer.setException(e)
        }
    }
}
