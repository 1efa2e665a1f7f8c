/*
 * Shows one device as a detailed list row with category, numbers, extended type, service provider,
 * load profile, installed and real power, and the maximum count of identical notifiable devices.
 * It also lets the user choose one of the device's allowed options in a spinner. setDevice must
 * run before setOption, because setOption casts the adapter that setDevice installs.
 * setOptionToDevice copies the chosen option back into the stored Device only when there were
 * options to choose from.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.other.DeviceListElement;
import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Element;
import de.norlerex.dev.wfc.model.Option;
import de.norlerex.dev.wfc.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceListElementView extends ConstraintLayout implements DeviceListElement {

    private Device device;
    /**
     * Placeholder entry at spinner position 0. setOptionToDevice recognises it by identity, so
     * this single instance must be the one placed in the adapter.
     */
    private final Option optionDefault = new Option(new Element(-1, "Bitte auswählen..."));
    /**
     * Set by setDevice. It is false when the device has no allowed options, and setOptionToDevice
     * then leaves the device untouched.
     */
    private boolean option;
    private final Spinner spinnerOption;
    private final TextView tvCategory;
    private final TextView tvNumbers;
    private final TextView tvNoOption;
    private final TextView tvExtendedType;
    private final TextView tvService;
    private final TextView tvLoad;
    private final TextView tvInstalledPower;
    private final TextView tvRealPower;
    private final TextView tvMax;

    public DeviceListElementView(@NonNull Context context) {
        super(context);

        inflate(context, R.layout.component_device_list_element, this);

        spinnerOption = findViewById(R.id.spinner_option);

        tvCategory = findViewById(R.id.tv_type);
        tvNumbers = findViewById(R.id.tv_numbers);
        tvExtendedType = findViewById(R.id.textView11);
        tvService = findViewById(R.id.tv_service);
        tvLoad = findViewById(R.id.tv_load);
        tvInstalledPower = findViewById(R.id.tv_installed_power);
        tvRealPower = findViewById(R.id.tv_real_power);
        tvMax = findViewById(R.id.tv_max);
        tvNoOption = findViewById(R.id.tv_no_option);
    }

    public void setDevice(Device device) {
        this.device = device;

        // Each label is filled only when its value is present. A null value leaves whatever text
        // the label already had.
        if (device.getCategory() != null) {
            tvCategory.setText(device.getCategory());
        }

        if (device.getNo() != null) {
            tvNumbers.setText(device.getNo());
        }

        if (device.getExtendedType() != null) {
            // The resource name comes from the lowercased extended type, e.g. "Meter" becomes
            // "device_list_meter_device". The label text is then taken from the id that Utils
            // finds.
            tvExtendedType.setText(Utils.getResourceId(getContext(), String.format("device_list_%s_device", device.getExtendedType().toLowerCase())));
        }

        if (device.getServiceProvider() != null) {
            tvService.setText(device.getServiceProvider());
        }

        if (device.getLoadProfile() != null) {
            tvLoad.setText(device.getLoadProfile());
        }

        if (device.getInstalledPower() != null) {
            tvInstalledPower.setText(device.getInstalledPower());
        }

        if (device.getRealPower() != null) {
            tvRealPower.setText(device.getRealPower());
        }

        if (device.getMaxIdenticalNotifiableDevices() != null) {
            tvMax.setText(String.valueOf(device.getMaxIdenticalNotifiableDevices()));
        }

        if (device.getAllowedOptions() != null && this.device.getAllowedOptions().size() > 0) {
            option = true;
            // A fresh list holds the placeholder first and then all allowed options, so the
            // device's own list is never modified by the adapter.
            List<Option> values = new ArrayList<>();
            values.add(optionDefault);
            values.addAll(device.getAllowedOptions());
            ArrayAdapter<Option> option = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, values);
            spinnerOption.setAdapter(option);

            if (device.getOption() != null) {
                Option temp = null;

                // Looks for the allowed option whose value equals the stored option string. The
                // first match is taken.
                for (Option t : device.getAllowedOptions()) {
                    if (t.getValue().equals(device.getOption())) {
                        temp = t;
                        break;
                    }
                }

                if (temp != null) {
                    // With a valid stored option, the placeholder is removed from the adapter so
                    // an empty choice can no longer be picked. Every option moves up one position,
                    // and getPosition looks it up after the removal.
                    option.remove(optionDefault);
                    spinnerOption.setSelection(option.getPosition(temp));
                } else {
                    // A stored option that matches no allowed value, or no stored option at all,
                    // leaves the placeholder selected.
                    spinnerOption.setSelection(option.getPosition(optionDefault));
                }

            } else {
                spinnerOption.setSelection(option.getPosition(optionDefault));
            }
            // The row stays visible but read-only when allowed changes equal "NONE".
            spinnerOption.setEnabled(!device.getAllowedChanges().equals("NONE"));
        } else {
            option = false;
            // Without allowed options the spinner is hidden, and a label shows the stored option
            // if it is non-empty.
            spinnerOption.setVisibility(GONE);
            tvNoOption.setVisibility(VISIBLE);

            if (device.getOption() != null && device.getOption().length() > 0) {
                tvNoOption.setText(device.getOption());
            }

        }
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public void setOption(Option option) {
        // Selection goes by the option's position in the adapter, found with equals. An option
        // that is not in the list gives -1.
        spinnerOption.setSelection(((ArrayAdapter<Option>) spinnerOption.getAdapter()).getPosition(option));
    }

    public void setOptionToDevice() {
        if (option) {
            // Writing is skipped while the placeholder is still selected, so an unchosen spinner
            // never overwrites the device's option.
            if (spinnerOption.getSelectedItem() != null && spinnerOption.getSelectedItem() != optionDefault) {
                device.setOption(spinnerOption.getSelectedItem().toString());
            }
        }
    }
}
