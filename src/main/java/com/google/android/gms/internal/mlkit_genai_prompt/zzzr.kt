/*
 * Invoking does not call the held model and returns the constant 8192.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

internal class zzzr(private val model: zzzy) {
    suspend operator fun invoke(): Int {
        return 8192
    }
}
