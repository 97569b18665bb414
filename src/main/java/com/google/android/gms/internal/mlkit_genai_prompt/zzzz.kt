/*
 * Declares a class with no members whose only constructor is private.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

class zzzz private constructor()
