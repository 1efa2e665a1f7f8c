/*
 * Pairs a setting type with an integer value, serialized under the name "IntSetting".
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("IntSetting")
class IntSetting(val settingId: SettingType, val value: Int) : Setting
