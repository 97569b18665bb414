/*
 * Invoking suspends and passes the given DownloadCallback to the held receiver's downloadFeatures.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback

internal class zzzj(
    private val receiver: zzyd,
) {
    suspend operator fun invoke(callback: DownloadCallback) = receiver.downloadFeatures(callback)
}
