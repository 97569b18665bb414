package com.google.mlkit.genai.schema.guided

import kotlin.reflect.KClass

/**
 * Interface for providing guided generable details.
 *
 * @property generableDetail The details of the generable object.
 * @property targetClass The class of the target object.
 */
interface GenerableProvider {
  /**
   * Star-projected, so nothing in the types ties this to targetClass.
   */
  val generableDetail: GenerableDetail<*>
  val targetClass: KClass<*>
}
