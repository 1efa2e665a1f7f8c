/*
 * Lets the user choose which order fields and address types the search covers, using sixteen
 * checkboxes on an alert dialog whose apply button is handled by onClick. The boxes are filled
 * from the SearchDialog's current flags. On apply, the choice goes back through
 * SearchDialog.setSearchFlags, which stores it and runs the search again. All boxes checked is
 * sent as null rather than as a flags object.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.model.SearchFlags;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.services.AppService;

public class SearchFlagsDialog implements DialogInterface.OnClickListener {

    private final CheckBox cbOrderNo;
    private final CheckBox cbOrderType;
    private final CheckBox cbBranch;
    private final CheckBox cbStreet;
    private final CheckBox cbStreetNo;
    private final CheckBox cbCity;
    private final CheckBox cbZipCode;
    private final CheckBox cbFirstName;
    private final CheckBox cbLastName;
    private final CheckBox cbDeviceNo;
    private final CheckBox cbAddressTypeConsumer;
    private final CheckBox cbAddressTypeContract;
    private final CheckBox cbAddressTypeBill;
    private final CheckBox cbAddressTypePlumber;
    private final CheckBox cbAddressTypeCustomer;
    private final CheckBox cbAddressTypeDevice;
    private final Dialog dialog;
    private final SearchDialog searchDialog;

    /**
     * Takes its context from AppService, not from the SearchDialog's activity.
     */
    public SearchFlagsDialog(final SearchDialog searchDialog) {
        final Context context = AppService.getInstance().getContext();
        this.searchDialog = searchDialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_search_flags, null);
        builder.setView(view);
        builder.setTitle(R.string.search_in);
        builder.setPositiveButton(R.string.apply, this);
        dialog = builder.create();
        dialog.setContentView(view);
        cbOrderNo = view.findViewById(R.id.cb_search_flag_order_no);
        cbOrderType = view.findViewById(R.id.cb_search_flag_order_type);
        cbBranch = view.findViewById(R.id.cb_search_flag_branch);
        cbStreet = view.findViewById(R.id.cb_search_flag_street);
        cbStreetNo = view.findViewById(R.id.cb_search_flag_street_no);
        cbCity = view.findViewById(R.id.cb_search_flag_city);
        cbZipCode = view.findViewById(R.id.cb_search_flag_zip_code);
        cbFirstName = view.findViewById(R.id.cb_search_flag_first_name);
        cbLastName = view.findViewById(R.id.cb_search_flag_last_name);
        cbDeviceNo = view.findViewById(R.id.cb_search_flag_device_no);
        cbAddressTypeConsumer = view.findViewById(R.id.cb_search_flag_address_consumer);
        cbAddressTypeContract = view.findViewById(R.id.cb_search_flag_address_contract);
        cbAddressTypeBill = view.findViewById(R.id.cb_search_flag_address_bill);
        cbAddressTypePlumber = view.findViewById(R.id.cb_search_flag_address_plumber);
        cbAddressTypeCustomer = view.findViewById(R.id.cb_search_flag_address_customer);
        cbAddressTypeDevice = view.findViewById(R.id.cb_search_flag_address_device);
        // With null flags nothing here runs, so each box keeps the checked state from the layout.
        // Otherwise the field boxes copy their flags and all six address boxes are cleared first,
        // so only types in the required list end up checked.
        final SearchFlags searchFlags = searchDialog.getSearchFlags();
        if (searchFlags != null) {
            cbOrderNo.setChecked(searchFlags.isOrderNoRequired());
            cbOrderType.setChecked(searchFlags.isOrderTypeRequired());
            cbBranch.setChecked(searchFlags.isBranchRequired());
            cbStreet.setChecked(searchFlags.isStreetRequired());
            cbStreetNo.setChecked(searchFlags.isStreetNoRequired());
            cbCity.setChecked(searchFlags.isCityRequired());
            cbZipCode.setChecked(searchFlags.isZipCodeRequired());
            cbFirstName.setChecked(searchFlags.isFirstNameRequired());
            cbLastName.setChecked(searchFlags.isLastNameRequired());
            cbDeviceNo.setChecked(searchFlags.isDeviceNoRequired());
            cbAddressTypeConsumer.setChecked(false);
            cbAddressTypeContract.setChecked(false);
            cbAddressTypeBill.setChecked(false);
            cbAddressTypePlumber.setChecked(false);
            cbAddressTypeCustomer.setChecked(false);
            cbAddressTypeDevice.setChecked(false);
            // A type without a case below checks no box.
            for (final AddressType addressType : searchFlags.getRequiredAddressTypes()) {
                switch (addressType) {
                    case CONSUMER:
                        cbAddressTypeConsumer.setChecked(true);
                        break;
                    case CONTRACT:
                        cbAddressTypeContract.setChecked(true);
                        break;
                    case BILL:
                        cbAddressTypeBill.setChecked(true);
                        break;
                    case PLUMBER:
                        cbAddressTypePlumber.setChecked(true);
                        break;
                    case CUSTOMER:
                        cbAddressTypeCustomer.setChecked(true);
                        break;
                    case DEVICE:
                        cbAddressTypeDevice.setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Once shown, the window is stretched to full size; with no window there is only a warning.
     */
    public void show() {
        dialog.show();
        final Window window = Utils.checkForNullAndWarn(dialog.getWindow(), "SearchDialog#show", "Fehler beim laden aller ben\u00f6tigten Dialog-Daten.");
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Handles the apply button. Every box checked maps to null, which SearchDialog treats as a
     * search without flags. Any other mix becomes a SearchFlags whose sixteen arguments are passed
     * in this order: the ten field boxes, then the six address type boxes.
     */
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        if (cbOrderNo.isChecked()
                && cbOrderType.isChecked()
                && cbBranch.isChecked()
                && cbStreet.isChecked()
                && cbStreetNo.isChecked()
                && cbCity.isChecked()
                && cbZipCode.isChecked()
                && cbFirstName.isChecked()
                && cbLastName.isChecked()
                && cbDeviceNo.isChecked()
                && cbAddressTypeConsumer.isChecked()
                && cbAddressTypeContract.isChecked()
                && cbAddressTypeBill.isChecked()
                && cbAddressTypePlumber.isChecked()
                && cbAddressTypeCustomer.isChecked()
                && cbAddressTypeDevice.isChecked()) {
            searchDialog.setSearchFlags(null);
        } else {
            searchDialog.setSearchFlags(new SearchFlags(
                    cbOrderNo.isChecked(),
                    cbOrderType.isChecked(),
                    cbBranch.isChecked(),
                    cbStreet.isChecked(),
                    cbStreetNo.isChecked(),
                    cbCity.isChecked(),
                    cbZipCode.isChecked(),
                    cbFirstName.isChecked(),
                    cbLastName.isChecked(),
                    cbDeviceNo.isChecked(),
                    cbAddressTypeConsumer.isChecked(),
                    cbAddressTypeContract.isChecked(),
                    cbAddressTypeBill.isChecked(),
                    cbAddressTypePlumber.isChecked(),
                    cbAddressTypeCustomer.isChecked(),
                    cbAddressTypeDevice.isChecked()
            ));
        }
        // Closes the dialog once the flags have been handed back.
        dialog.dismiss();

    }
}
