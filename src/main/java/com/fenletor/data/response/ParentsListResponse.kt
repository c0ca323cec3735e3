/*
 * Server reply carrying district, shop and panel lists next to the common result fields. Each list
 * stays null unless the payload fills it, since the private setters block assignment from outside
 * the class.
 */
package com.fenletor.data.response

import com.fenletor.registration.data.SignageDistrict
import com.fenletor.registration.data.SignagePanel
import com.fenletor.registration.data.SignageShop

class ParentsListResponse : NetworkResponse() {
  override val result: String = ""
  override var msg: String? = null
    private set
  override var hasAction: Boolean = false
    private set
  var districts: List<SignageDistrict>? = null
    private set
  var shops: List<SignageShop>? = null
    private set
  var panels: List<SignagePanel>? = null
    private set
}
