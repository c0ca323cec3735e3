/*
 * Server reply carrying a nullable integer registration status next to the common result fields.
 */
package com.fenletor.data.response

class RegistrationStatusResponse : NetworkResponse() {
  override val result: String = ""
  override var msg: String? = null
    private set
  override var hasAction: Boolean = false
    private set
  var status: Int? = null
    private set
}
