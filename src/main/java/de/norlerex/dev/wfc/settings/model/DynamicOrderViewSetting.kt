/*
 * Setting that holds a list of DynamicOrderViewLine rows under the serial name
 * DynamicOrderViewSetting.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("DynamicOrderViewSetting")
class DynamicOrderViewSetting(val values: List<DynamicOrderViewLine>) : Setting
