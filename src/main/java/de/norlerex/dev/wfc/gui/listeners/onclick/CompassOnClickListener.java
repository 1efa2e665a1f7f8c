/*
 * Forwards each click on the attached view to initCamera of the MapCameraUpdater given at
 * construction; the listener holds no other state.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;

import de.norlerex.dev.wfc.interfaces.other.MapCameraUpdater;

public class CompassOnClickListener implements View.OnClickListener {

    private final MapCameraUpdater mapCameraUpdater;

    public CompassOnClickListener(final MapCameraUpdater mapCameraUpdater) {
        this.mapCameraUpdater = mapCameraUpdater;
    }

    @Override
    public void onClick(View v) {
        mapCameraUpdater.initCamera();
    }
}
