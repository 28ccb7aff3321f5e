/*
 * Wraps one CustomerDeviceData, which defaults to a fresh instance, as a Serializable value.
 */
package com.garreno.readability.tracking

import java.io.Serializable

data class CustomerDeviceModel(
        val device: CustomerDeviceData = CustomerDeviceData()
) : Serializable
