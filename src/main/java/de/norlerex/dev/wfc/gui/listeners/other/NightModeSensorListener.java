/*
 * Switches the map's night mode from light-sensor readings. A reading below 10 turns it on and a
 * reading above 50 turns it off. Each change is saved through the settings service, and then the
 * map fragment reapplies its settings. The registered flag is only stored here, for the code that
 * registers and unregisters this listener.
 */
package de.norlerex.dev.wfc.gui.listeners.other;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import de.norlerex.dev.wfc.gui.fragments.MapFragment;
import de.norlerex.dev.wfc.model.MapSettings;
import de.norlerex.dev.wfc.services.SettingsService;

public class NightModeSensorListener implements SensorEventListener {

	/**
	 * The gap between the two limits keeps the mode from flipping back and forth near one
	 * threshold. For example, a reading of 30 leaves night mode as it is, whether it is on or off.
	 */
	private static final float LIMIT_NIGHT = 10f;
	private static final float LIMIT_DAY = 50f;

	private boolean registered;
	private final MapFragment mapFragment;

	public NightModeSensorListener(MapFragment mapFragment) {
		this.mapFragment = mapFragment;
		this.registered = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			if (event.values[0] < LIMIT_NIGHT) {
				MapSettings mapSettings = SettingsService.INSTANCE.getMapSettings();
				// Saving and reapplying happen only when the mode actually flips, so a steady dark
				// reading does not write settings on every sensor event.
				if (!mapSettings.isNightModeOn()) {
					mapSettings.setNightModeOn(true);
					SettingsService.INSTANCE.saveMapSettings();
					mapFragment.applyMapSettings();
				}
			}
			if (event.values[0] > LIMIT_DAY) {
				MapSettings mapSettings = SettingsService.INSTANCE.getMapSettings();
				if (mapSettings.isNightModeOn()) {
					mapSettings.setNightModeOn(false);
					SettingsService.INSTANCE.saveMapSettings();
					mapFragment.applyMapSettings();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Nothing to do here
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
}
