/*
 * Maps each component kind to a fixed integer id and the class that implements it, so
 * configuration data can name a component by number and code can reach the matching class. Each
 * kind is a singleton data object in a sealed hierarchy, so a `when` over Components can cover
 * every case without an else branch. The type parameter ties each object's `_class` to its
 * concrete component type, which must implement IBaseComponent.
 */
package de.norlerex.dev.wfc.settings.model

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
import de.norlerex.dev.wfc.gui.components.ObisCodeListComponent
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.components.PrintComponent
import de.norlerex.dev.wfc.gui.components.RadioGroupComponent
import de.norlerex.dev.wfc.gui.components.SignatureComponent
import de.norlerex.dev.wfc.gui.components.TextComponent
import de.norlerex.dev.wfc.gui.components.WarningComponent
import de.norlerex.dev.wfc.processconfig.component.CheckDeviceNoComponent
import de.norlerex.dev.wfc.processconfig.component.DeviceLocationComponent
import de.norlerex.dev.wfc.processconfig.component.DynamicChecklistComponent
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.MaintenanceDetailsComponent
import de.norlerex.dev.wfc.processconfig.component.MeasurePointComponent
import de.norlerex.dev.wfc.processconfig.component.ObjectParameterComponent

sealed class Components<out T : IBaseComponent>(val id: Int, val _class: Class<@UnsafeVariance T>) {
    /**
     * Ids are assigned by hand and are not checked for uniqueness. Adding a new object means
     * choosing an id no other object uses. The numbering starts at 0 here.
     */
    data object Label : Components<TextComponent>(0, TextComponent::class.java)
    data object TextBox : Components<EditTextComponent>(1, EditTextComponent::class.java)
    data object MeterReader : Components<CounterReadingComponent>(2, CounterReadingComponent::class.java)
    data object ImageText : Components<ImageTextComponent>(3, ImageTextComponent::class.java)
    data object Dropdown : Components<DropdownComponent>(4, DropdownComponent::class.java)
    data object RadioGroup : Components<RadioGroupComponent>(5, RadioGroupComponent::class.java)
    data object Checkbox : Components<CheckboxComponent>(6, CheckboxComponent::class.java)
    data object ImageCapture : Components<ImageCaptureComponent>(7, ImageCaptureComponent::class.java)
    data object BarcodeScanner : Components<BarcodeScanComponent>(8, BarcodeScanComponent::class.java)
    data object Printer : Components<PrintComponent>(9, PrintComponent::class.java)
    data object DeviceList : Components<DeviceListComponent>(10, DeviceListComponent::class.java)
    data object Signature : Components<SignatureComponent>(11, SignatureComponent::class.java)
    data object OptoCoupler : Components<OptoComponent>(12, OptoComponent::class.java)
    /**
     * No object uses id 13, so the ids are not contiguous and no code should map a number to an
     * object by its position. For example, Warning is the thirteenth object counting from zero,
     * yet its id is 14.
     */
    data object Warning : Components<WarningComponent>(14, WarningComponent::class.java)
    data object Codelist : Components<ObisCodeListComponent>(15, ObisCodeListComponent::class.java)
    data object DatePicker : Components<DateTimeComponent>(16, DateTimeComponent::class.java)
    data object FilePicker : Components<FilePickerComponent>(17, FilePickerComponent::class.java)
    /**
     * From here on, ids 18 through 23 refer to classes from the processconfig.component package
     * rather than gui.components.
     */
    data object DynamicChecklist : Components<DynamicChecklistComponent>(18, DynamicChecklistComponent::class.java)
    data object DeviceLocation : Components<DeviceLocationComponent>(19, DeviceLocationComponent::class.java)
    data object CheckDeviceNo : Components<CheckDeviceNoComponent>(20, CheckDeviceNoComponent::class.java)
    data object MaintenanceDetails : Components<MaintenanceDetailsComponent>(21, MaintenanceDetailsComponent::class.java)
    data object MeasurePoint : Components<MeasurePointComponent>(22, MeasurePointComponent::class.java)
    data object ObjectParameter : Components<ObjectParameterComponent>(23, ObjectParameterComponent::class.java)
}
