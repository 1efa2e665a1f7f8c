/*
 * Carries one setting's value as text; its serial name "StringSetting" identifies it among Setting
 * subtypes.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("StringSetting")
@Serializable
class StringSetting(
    val settingId: SettingType,
    val value: String
) : Setting
