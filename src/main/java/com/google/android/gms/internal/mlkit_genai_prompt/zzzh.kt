/*
 * Invoking suspends and returns the held model's countTokens result for the held request.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest

internal class zzzh(
    private val model: zzzy,
    private val request: GenerateContentRequest,
) {
    suspend operator fun invoke() = model.countTokens(request)
}
