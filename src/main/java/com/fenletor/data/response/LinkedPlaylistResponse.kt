/*
 * Server reply that carries a playlist string next to the shared result, message and action flag.
 */
package com.fenletor.data.response

class LinkedPlaylistResponse : NetworkResponse() {
  override val result: String = ""
  override var msg: String? = null
    private set
  override var hasAction: Boolean = false
    private set
  var playlist: String? = null
    private set
}
