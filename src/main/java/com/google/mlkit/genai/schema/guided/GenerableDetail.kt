package com.google.mlkit.genai.schema.guided

import kotlin.reflect.KClass

/**
 * Details of a generable object.
 *
 * @property description the description of the object
 * @property guideDetails The list of guide details for properties of the object.
 */
data class GenerableDetail<T : Any>(
  val description: String,
  val guideDetails: List<GuideDetail>
) {
  /**
   * Guide details of the object property.
   *
   * @property name The name of the property.
   * @property type The class type of the property.
   * @property nullable Whether the property can be null.
   * @property description The description of the property.
   * @property maxItems The maximum number of items in a list property.
   * @property minItems The minimum number of items in a list property.
   * @property maximum The maximum value of a numeric property.
   * @property minimum The minimum value of a numeric property.
   * @property enumValues The enumeration values of a property.
   * @property isList Whether the property is a list.
   * @property listItemType The class type of the list items. Null if not a list.
   */
  data class GuideDetail(
    val name: String,
    val type: KClass<*>,
    val nullable: Boolean,
    val description: String?,
    val maxItems: Int?,
    val minItems: Int?,
    val maximum: Double?,
    val minimum: Double?,
    val enumValues: Array<String>?,
    val isList: Boolean,
    val listItemType: KClass<*>?
  )
}
