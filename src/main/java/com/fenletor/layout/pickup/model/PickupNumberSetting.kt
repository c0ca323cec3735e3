package com.fenletor.layout.pickup.model

/**
 * Every field except direction defaults to zero, false or null, so an instance can be created
 * empty and filled in field by field afterwards.
 */
class PickupNumberSetting
/**
 * Instantiates a new pickup number setting.
 *
 * @param direction major index direction
 * @param numOfRow number of rows
 * @param numOfCol number of columns
 * @param numberLength length of number
 * @param title window title
 */
(
    /**
     * major index direction
     */
    var direction: String = "N",
    /**
     * Number of rows
     */
    var numOfRow: Int = 0,
    /**
     * Number of columns
     */
    var numOfCol: Int = 0,
    /**
     * Length of number
     */
    var numberLength: Int = 0,
    /**
     * Window title
     */
    var title: String? = null, var titleFontSize: Int = 0, var queueFontSize: Int = 0, var callNumber: Boolean = false, var multiplePanel: Boolean = false)
