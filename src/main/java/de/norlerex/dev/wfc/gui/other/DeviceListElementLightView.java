/*
 * Shows one device as a compact list row and lets the user pick one of the device's allowed
 * options in a spinner. setDevice must run first. It stores the device, fills the labels and
 * builds the spinner adapter, which setOption later reads back through a cast. setOptionToDevice
 * then writes the current spinner choice back into that same Device object.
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

public class DeviceListElementLightView extends ConstraintLayout implements DeviceListElement {

    private Device device;
    /**
     * Placeholder entry at the top of the spinner. The check in setOptionToDevice compares against
     * this exact instance, not by equals.
     */
    private final Option optionDefault = new Option(new Element(-1, "Bitte auswählen..."));
    /**
     * True only when setDevice found a non-empty list of allowed options. It decides whether
     * setOptionToDevice writes anything.
     */
    private boolean option;
    private final Spinner spinnerOption;
    private final TextView tvCategory;
    private final TextView tvNumbers;
    private final TextView tvNoOption;
    private final TextView tvExtendedType;

    public DeviceListElementLightView(@NonNull Context context) {
        super(context);

        inflate(context, R.layout.component_device_list_element_light, this);

        spinnerOption = findViewById(R.id.spinner_option);

        tvCategory = findViewById(R.id.tv_type);
        tvNumbers = findViewById(R.id.tv_numbers);
        tvNoOption = findViewById(R.id.tv_no_option);
        tvExtendedType = findViewById(R.id.textView11);
    }

    public void setDevice(Device device) {
        this.device = device;

        if (device.getCategory() != null) {
            tvCategory.setText(device.getCategory());
        }

        if (device.getNo() != null) {
            tvNumbers.setText(device.getNo());
        }

        if (device.getExtendedType() != null) {
            // Builds a resource name from the lowercased extended type and sets the text from the
            // id found. For example, "Pump" gives "device_list_pump_device".
            tvExtendedType.setText(Utils.getResourceId(getContext(), String.format("device_list_%s_device", device.getExtendedType().toLowerCase())));
        }

        if (device.getAllowedOptions() != null && this.device.getAllowedOptions().size() > 0) {
            option = true;
            // The allowed options are copied, so inserting the placeholder at index 0 leaves the
            // device's own list unchanged.
            List<Option> values = new ArrayList<>(device.getAllowedOptions());
            values.add(0, optionDefault);
            ArrayAdapter<Option> option = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, values);
            spinnerOption.setAdapter(option);

            if (device.getOption() != null) {
                Option temp = null;

                for (Option t : device.getAllowedOptions()) {
                    if (t.getValue().equals(device.getOption())) {
                        temp = t;
                        break;
                    }
                }

                if (temp != null) {
                    // A stored option that matches an allowed value drops the placeholder from the
                    // adapter, so the user cannot go back to an empty choice. getPosition then
                    // finds the match in the shortened list.
                    option.remove(optionDefault);
                    spinnerOption.setSelection(option.getPosition(temp));
                } else {
                    spinnerOption.setSelection(option.getPosition(optionDefault));
                }

            } else {
                spinnerOption.setSelection(option.getPosition(optionDefault));
            }
            // The spinner stays visible but cannot be changed when allowed changes equal "NONE".
            spinnerOption.setEnabled(!device.getAllowedChanges().equals("NONE"));
        } else {
            option = false;
            // Without allowed options, a plain label replaces the spinner and shows the stored
            // option if it has any text.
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
        // getPosition uses equals on the adapter's list and gives -1 for an option that is not in
        // it.
        spinnerOption.setSelection(((ArrayAdapter<Option>) spinnerOption.getAdapter()).getPosition(option));
    }

    public void setOptionToDevice() {
        if (option) {
            // Nothing is written while the placeholder or no item is selected, so the device keeps
            // its previous option.
            if (spinnerOption.getSelectedItem() != null && spinnerOption.getSelectedItem() != optionDefault) {
                device.setOption(spinnerOption.getSelectedItem().toString());
            }
        }
    }
}
