package com.google.mlkit.genai.schema.annotations

/**
 * Marks a class as a schema object that can be used in structured output.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.TYPEALIAS)
annotation class Generable(val description: String = "")
