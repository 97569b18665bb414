/*
 * Runs the model's warmup and reports the outcome through the completer. On success it sets null,
 * and on failure it sets the thrown exception, which is not rethrown.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter

internal class zzzx(
    private val model: zzzy,
    private val completer: CallbackToFutureAdapter.Completer<Void?>,
) {
    suspend operator fun invoke() {
        try {
            model.warmup()
            completer.set(null)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
