package de.norlerex.dev.wfc.settings.model

/**
 * Sealed, so a `when` over Config must cover all six kinds. All but Validation carry `editable`,
 * which defaults to true.
 */
sealed class Config {
    data class Validation(
        val catId: CatSettingID,
        val actions: List<Action>?
    ) : Config()

    data class CheckBox(
        val catId: CatSettingID,
        val state: Boolean,
        val editable: Boolean = true
    ) : Config()

    data class DropDown(
        val catId: CatSettingID,
        val selected: String,
        val options: List<Entries>,
        val editable: Boolean = true
    ) : Config()

    data class Mapping(
        val catId: CatSettingID,
        val config: List<ObisConfig>,
        val editable: Boolean = true
    ) : Config()

    data class Text(
        val catId: CatSettingID,
        val value: String,
        val editable: Boolean = true
    ) : Config()

    data class Number(
        val catId: CatSettingID,
        val value: Int,
        val editable: Boolean = true
    ) : Config()
}
