/*
 * Moshi qualifier, kept at runtime: marks Int values that StringToIntAdapter carries as JSON
 * strings.
 */
package com.fenletor.model.adapter

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class IntString
