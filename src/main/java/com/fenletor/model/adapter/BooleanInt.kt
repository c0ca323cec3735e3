/*
 * Moshi qualifier, kept at runtime: marks Boolean values that IntToBooleanAdapter converts to and
 * from 0/1.
 */
package com.fenletor.model.adapter

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class BooleanInt
