/*
 * Serializable setting that holds an on/off value for one setting type and is tagged
 * "BooleanSetting".
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BooleanSetting")
class BooleanSetting(
    val settingId: SettingType,
    val value: Boolean
) : Setting
