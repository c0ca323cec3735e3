/*
 * Moshi JSON qualifier, kept at runtime, for fields, functions and parameters. It picks the
 * adapter method carrying it.
 */
package com.fenletor.model.adapter

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class ColorInt
