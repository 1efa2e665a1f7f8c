/*
 * Starts a directions intent toward the consumer address of the order currently selected in the
 * shared order adapter. If no installed app can handle the intent, the user is told so in a
 * dialog. Any other exception from starting the activity is only logged to Bugfender.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.model.LatLng;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.intents.DirectionsIntent;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;
import de.norlerex.dev.wfc.services.OrderService;

public class DirectionsOnClickListener implements View.OnClickListener {

    private final Context context;

    public DirectionsOnClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Requires a selected order with a consumer address that has coordinates. A null anywhere
        // in this chain throws here, before the try block, so it is not caught below.
        LatLng latLng = OrderService.getInstance().getOrderAdapter().getSelectedOrder().getAddressByType(AddressType.CONSUMER).getLocation().getCoordinates().getAsLatLng();
        DirectionsIntent directionsIntent = new DirectionsIntent(latLng);

        try {
            context.startActivity(directionsIntent);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                String text = "Google Maps ist auf diesem Gerät nicht verfügbar.";
                MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(),  R.string.not_found, text);
            } else
                Bugfender.e(WfcApplicationKt.getTAG(this), Log.getStackTraceString(e));
        }
    }
}
