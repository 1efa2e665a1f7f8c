/*
 * One method that hands an android.location.Location to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import android.location.Location;

public interface LocationChangedCallback {
    void onLocationChanged(Location location);
}
