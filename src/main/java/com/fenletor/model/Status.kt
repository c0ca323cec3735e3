/*
 * Carries a single flag telling whether the queuing quota was exceeded.
 */
package com.fenletor.model

data class Status(val queuingQuotaExceed: Boolean)
