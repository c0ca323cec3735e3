/*
 * Shared shape of server replies: a result string, an optional message and an action flag.
 */
package com.fenletor.data.response

abstract class NetworkResponse {
  abstract val result: String
  abstract val msg: String?
  abstract val hasAction: Boolean
}
