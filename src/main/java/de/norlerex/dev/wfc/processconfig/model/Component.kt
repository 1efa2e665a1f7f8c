/*
 * Represents one configured element of a process step as a type string plus flat string bindings,
 * and builds the matching IBaseComponent the first time it is requested. Later requests return
 * that cached instance after calling refreshData on it. The type is matched case-insensitively.
 * Two settings flags choose between alternative implementations for image capture and opto. An
 * unknown type throws ProcessConfigException. JSON conversion goes through ComponentSerializer,
 * which flattens the type and the bindings into one object, and setSelectionComponent can put a
 * different instance into the cache.
 */
package de.norlerex.dev.wfc.processconfig.model

import de.norlerex.dev.wfc.gui.components.BarcodeScanComponent
import de.norlerex.dev.wfc.gui.components.CheckboxComponent
import de.norlerex.dev.wfc.gui.components.CounterReadingComponent
import de.norlerex.dev.wfc.gui.components.DateTimeComponent
import de.norlerex.dev.wfc.gui.components.DeviceListComponent
import de.norlerex.dev.wfc.gui.components.DropdownComponent
import de.norlerex.dev.wfc.gui.components.EditTextComponent
import de.norlerex.dev.wfc.gui.components.FilePickerComponent
import de.norlerex.dev.wfc.gui.components.ImageCaptureComponent
import de.norlerex.dev.wfc.gui.components.ImageTextComponent
import de.norlerex.dev.wfc.gui.components.NewImageCaptureComponent
import de.norlerex.dev.wfc.gui.components.NewOptoComponent
import de.norlerex.dev.wfc.gui.components.ObisCodeListComponent
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.components.PrintComponent
import de.norlerex.dev.wfc.gui.components.RadioGroupComponent
import de.norlerex.dev.wfc.gui.components.SignatureComponent
import de.norlerex.dev.wfc.gui.components.TextComponent
import de.norlerex.dev.wfc.gui.components.WarningComponent
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.CheckDeviceNoComponent
import de.norlerex.dev.wfc.processconfig.component.DeviceCryptoResetComponent
import de.norlerex.dev.wfc.processconfig.component.DeviceLocationComponent
import de.norlerex.dev.wfc.processconfig.component.DeviceMeterReadingComponent
import de.norlerex.dev.wfc.processconfig.component.DeviceSignalStrengthComponent
import de.norlerex.dev.wfc.processconfig.component.DynamicChecklistComponent
import de.norlerex.dev.wfc.processconfig.component.GpsComponent
import de.norlerex.dev.wfc.processconfig.component.Headline
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.InfoSwitchComponent
import de.norlerex.dev.wfc.processconfig.component.MaintenanceDetailsComponent
import de.norlerex.dev.wfc.processconfig.component.MeasurePointComponent
import de.norlerex.dev.wfc.processconfig.component.ObjectParameterComponent
import de.norlerex.dev.wfc.processconfig.component.SelectionComponent
import de.norlerex.dev.wfc.processconfig.component.SignalStrengthComponent
import de.norlerex.dev.wfc.processconfig.component.WhcLaunchComponent
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.SettingsService
import kotlinx.serialization.Serializable

@Serializable(with = ComponentSerializer::class)
data class Component(val type: String, val databinding: @Serializable Map<String, String> = mutableMapOf()) {
    /**
     * Built once from databinding when the object is constructed, so every component created here
     * shares this same wrapper.
     */
    private val databindingMap = DatabindingMap(databinding)

    /**
     * Stays null until getComponent succeeds or setSelectionComponent is called. The private
     * setter limits writes to those two paths.
     */
    var component: IBaseComponent? = null
        private set
    /**
     * Nothing here assigns this field, and getComponent uses its own stack parameter instead.
     * Reading the field before something else sets it throws UninitializedPropertyAccessException.
     */
    lateinit var stack: PcObjStack

    /**
     * Diese Funktion liefert das Komponenten Objekt zurück. Ist eins gespeichert wird zusätzlich
     * ein Refreshdata Event auslöst um veraltete Daten zurückzusetzen.
     */
    fun getComponent(activity: ProcessConfigurationActivityV2, stack: PcObjStack): IBaseComponent {
        // Copying the value to a local lets the compiler smart-cast the mutable property to
        // non-null.
        val existing = component
        if (existing != null) {
            // On a repeat call the activity and stack arguments are ignored. The cached instance
            // only gets refreshData, so it drops stale values but keeps the activity and stack it
            // was built with.
            existing.refreshData()
            return existing
        }
        // Lowercasing means "EditText" and "edittext" both match. Several keys are aliases:
        // "edittext"/"textbox" and "barcodescanner"/"barcodescan" build the same class.
        val created: IBaseComponent = when (type.lowercase()) {
            "headline" -> Headline(activity, stack, databindingMap)
            "label" -> TextComponent(activity, stack, databindingMap)
            "imagetext" -> ImageTextComponent(activity, stack, databindingMap)
            "edittext" -> EditTextComponent(activity, stack, databindingMap)
            "textbox" -> EditTextComponent(activity, stack, databindingMap)
            "radiogroup" -> RadioGroupComponent(activity, stack, databindingMap)
            "dropdown" -> DropdownComponent(activity, stack, databindingMap)
            "checkbox" -> CheckboxComponent(activity, stack, databindingMap)
            "imagecapture" -> if (SettingsService.settings.useNewCamera)
                // The camera flag is read only when the instance is created. Changing the setting
                // later does not replace a component that is already cached.
                NewImageCaptureComponent(activity, stack, databindingMap)
            else ImageCaptureComponent(activity, stack, databindingMap)

            "signature" -> SignatureComponent(activity, stack, databindingMap)
            "counterreading" -> CounterReadingComponent(activity, stack, databindingMap)
            "filepicker" -> FilePickerComponent(activity, stack, databindingMap)
            "devicelist" -> DeviceListComponent(activity, stack, databindingMap)
            "obis" -> ObisCodeListComponent(activity, stack, databindingMap)
            "datetimepicker" -> DateTimeComponent(activity, stack, databindingMap)
            "infoswitch" -> InfoSwitchComponent(activity, stack, databindingMap)
            "maintenancedetails" -> MaintenanceDetailsComponent(activity, stack, databindingMap)
            "objectparameter" -> ObjectParameterComponent(activity, stack, databindingMap)
            "measurepoint" -> MeasurePointComponent(activity, stack, databindingMap)
            "devicemeterreading" -> DeviceMeterReadingComponent(activity, stack, databindingMap)
            "whclauncher" -> WhcLaunchComponent(activity, stack, databindingMap)
            "printer" -> PrintComponent(activity, stack, databindingMap)
            "signalstrength" -> SignalStrengthComponent(activity, stack, databindingMap)
            "warning" -> WarningComponent(activity, stack, databindingMap)
            "devicecryptoreset" -> DeviceCryptoResetComponent(activity, stack, databindingMap)
            "dynamicchecklist" -> DynamicChecklistComponent(activity, stack, databindingMap)
            "devicesignalstrength" -> DeviceSignalStrengthComponent(activity, stack, databindingMap)
            "gps" -> GpsComponent(activity, stack, databindingMap)
            "opto" -> if (SettingsService.settings.experimentalFeatures)
                // Like the camera choice, the experimentalFeatures flag is checked only at
                // creation. A cached opto component keeps whichever implementation it started
                // with.
                NewOptoComponent(activity, stack, databindingMap)
            else OptoComponent(activity, stack, databindingMap)
            "devicelocation" -> DeviceLocationComponent(activity, stack, databindingMap)

            "checkdeviceno" -> CheckDeviceNoComponent(activity, stack, databindingMap)

            "barcodescanner" -> BarcodeScanComponent(activity, stack, databindingMap)
            "barcodescan" -> BarcodeScanComponent(activity, stack, databindingMap)
            else -> {
                // Nothing is cached on this path, so every later call with the same type repeats
                // the lookup and throws again.
                throw ProcessConfigException("Komponente existiert nicht in dieser Version -> " + type)
            }
        }
        // The cache is written only after construction succeeds, so a constructor that throws
        // leaves component null.
        component = created
        return created
    }

    /**
     * This replaces any cached instance. Later getComponent calls return this SelectionComponent
     * whatever the type string says.
     */
    fun setSelectionComponent(component: SelectionComponent) {
        this.component = component
    }
}
