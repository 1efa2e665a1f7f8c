/*
 * Edits the map's display settings in a full-screen dialog and applies them to a MapFragment. The
 * constructor loads the MapSettings object from SettingsService into the switches and radio
 * groups. It then adds listeners that keep the controls consistent: style choices and night mode
 * only apply to the normal map type, and automatic night mode needs a light sensor. Nothing is
 * written until the done button calls save. save copies every control back into the same
 * MapSettings object, persists it, asks the fragment to apply it and closes the dialog. The close
 * button goes to DialogCloseOnClickListener and does not call save.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.MapStyle;
import de.norlerex.dev.wfc.gui.fragments.MapFragment;
import de.norlerex.dev.wfc.gui.listeners.onclick.DialogCloseOnClickListener;
import de.norlerex.dev.wfc.model.MapSettings;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.SettingsService;

import java.util.List;

public class MapSettingsDialog {
    private final Dialog dialog;
    private final MapFragment mapFragment;
    private final Switch switchTraffic;
    private final Switch switchBuildings;
    private final Switch switchPoi;
    private final Switch switchNightModeEnabled;
    private final Switch switcheNightModeAuto;
    private final RadioGroup radioGroupMapType;
    private final RadioGroup radioGroupMapStyle;
    private final RadioGroup getRadioGroupMapStyleNight;
    private final View tvNoSensor;
    /**
     * The same object SettingsService returns; save changes it in place before saveMapSettings
     * persists it.
     */
    private final MapSettings mapSettings;
    /**
     * The touchable children of the day and night style groups, collected once in the constructor
     * so that all style buttons of a group can be enabled or disabled together.
     */
    private final List<View> styleButtons;
    private final List<View> styleButtonsNight;

    /**
     * Read once from the fragment; every place that enables the automatic night mode switch gates
     * it on this value.
     */
    private final boolean lightSensorAvailable;

    public MapSettingsDialog(MapFragment mapFragment) {
        final Context context = AppService.getInstance().getContext();
        dialog = new Dialog(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.dialog_map_settings, null);

        view.findViewById(R.id.button_settings_close).setOnClickListener(new DialogCloseOnClickListener(dialog));
        view.findViewById(R.id.button_setting_done).setOnClickListener(view1 -> save());

        this.mapFragment = mapFragment;
        switchTraffic = view.findViewById(R.id.switch_traffic);
        switchBuildings = view.findViewById(R.id.switch_building);
        switchPoi = view.findViewById(R.id.switch_poi);
        switchNightModeEnabled = view.findViewById(R.id.switch_night_mode_enabled);
        switcheNightModeAuto = view.findViewById(R.id.switch_night_mode_auto);
        radioGroupMapType = view.findViewById(R.id.rg_map_type);
        radioGroupMapStyle = view.findViewById(R.id.rg_map_style);
        getRadioGroupMapStyleNight = view.findViewById(R.id.rg_map_style_night);
        tvNoSensor = view.findViewById(R.id.tv_no_light_sensor);

        mapSettings = SettingsService.INSTANCE.getMapSettings();

        // Controls are filled before any listener is attached further down, so these initial
        // values trigger none of the listener logic.
        switchTraffic.setChecked(mapSettings.isTrafficEnabled());
        switchBuildings.setChecked(mapSettings.isBuildingEnabled());
        switchPoi.setChecked(mapSettings.isPoiEnabled());
        switchNightModeEnabled.setChecked(mapSettings.isNightModeEnabled());
        switcheNightModeAuto.setChecked(mapSettings.isNightModeAuto());

        styleButtons = radioGroupMapStyle.getTouchables();
        styleButtonsNight = getRadioGroupMapStyleNight.getTouchables();

        lightSensorAvailable = mapFragment.isLightSensorAvailable();

        // The map type is checked first. For a type other than normal, disableStyleSettings resets
        // the day style to normal, unchecks and locks both night switches, and disables all style
        // buttons.
        setMapTypeToRadioGroup();
        if (mapSettings.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            setMapStyleDayToRadioGroup();
            setMapStyleNightToRadioGroup();
        } else {
            disableStyleSettings();
        }


        // Night style buttons are usable only while night mode is on; the switch listener below
        // toggles them afterwards.
        if (!mapSettings.isNightModeEnabled())
            enableStyleButtonsNight(false);

        if (lightSensorAvailable)
            tvNoSensor.setVisibility(View.GONE);
        else
            tvNoSensor.setVisibility(View.VISIBLE);

        // This step only narrows the enabled state. If disableStyleSettings already disabled the
        // switch for a non-normal map type, it stays disabled even when a sensor exists.
        if (switcheNightModeAuto.isEnabled())
            switcheNightModeAuto.setEnabled(lightSensorAvailable);

        // Turning night mode off also unchecks and locks automatic mode. Turning it on re-enables
        // automatic mode only if a light sensor exists.
        switchNightModeEnabled.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                enableStyleButtonsNight(true);
                switcheNightModeAuto.setEnabled(lightSensorAvailable);
            } else {
                enableStyleButtonsNight(false);
                switcheNightModeAuto.setChecked(false);
                switcheNightModeAuto.setEnabled(false);
            }
        });

        // Choosing normal re-enables the day style buttons and the night switch, and enables the
        // auto switch when a sensor exists. The night style buttons stay disabled until night mode
        // is switched on. Any other type calls disableStyleSettings.
        radioGroupMapType.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.radioButton_normal) {
                enableStyleButtons(true);
                switchNightModeEnabled.setEnabled(true);
                switcheNightModeAuto.setEnabled(lightSensorAvailable);
            } else {
                disableStyleSettings();
            }
        });

        dialog.setContentView(view);
    }

    /**
     * A stored type outside the three named cases falls to the default and shows as normal.
     */
    private void setMapTypeToRadioGroup() {
        switch (mapSettings.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                radioGroupMapType.check(R.id.radioButton_satelite);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                radioGroupMapType.check(R.id.radioButton_terrain);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                radioGroupMapType.check(R.id.radioButton_hybrid);
                break;
            default:
                radioGroupMapType.check(R.id.radioButton_normal);
                break;
        }
    }

    /**
     * A day style without its own case, NORMAL included, selects the standard style button.
     */
    private void setMapStyleDayToRadioGroup() {
        switch (mapSettings.getMapStyleDay()) {
            case CYBER:
                radioGroupMapStyle.check(R.id.radioButton_cyber);
                break;
            case NIGHT:
                radioGroupMapStyle.check(R.id.radioButton_style_night);
                break;
            case RETRO:
                radioGroupMapStyle.check(R.id.radioButton_retro);
                break;
            case AUBERGINE:
                radioGroupMapStyle.check(R.id.radioButton_aubergine);
                break;
            case COLOR:
                radioGroupMapStyle.check(R.id.radioButton_color);
                break;
            default:
                radioGroupMapStyle.check(R.id.radioButton_style_normal);
                break;
        }
    }

    /**
     * Only three night buttons exist, so any stored value other than CYBER or AUBERGINE, NIGHT
     * among them, selects the night button.
     */
    private void setMapStyleNightToRadioGroup() {
        switch (mapSettings.getMapStyleNight()) {
            case CYBER:
                getRadioGroupMapStyleNight.check(R.id.radioButton_cyber_night);
                break;
            case AUBERGINE:
                getRadioGroupMapStyleNight.check(R.id.radioButton_aubergine_night);
                break;
            default:
                getRadioGroupMapStyleNight.check(R.id.radioButton_style_night_night);
                break;
        }
    }

    /**
     * When called after the listeners are attached, unchecking the night switch here also fires
     * its listener, which repeats the night-button and auto-switch changes.
     */
    private void disableStyleSettings() {
        radioGroupMapStyle.check(R.id.radioButton_style_normal);
        enableStyleButtons(false);
        enableStyleButtonsNight(false);
        switchNightModeEnabled.setChecked(false);
        switcheNightModeAuto.setChecked(false);
        switchNightModeEnabled.setEnabled(false);
        switcheNightModeAuto.setEnabled(false);
    }

    private void enableStyleButtons(boolean enable) {
        for (View view : styleButtons) {
            view.setEnabled(enable);
        }
    }

    private void enableStyleButtonsNight(boolean enable) {
        for (View view : styleButtonsNight) {
            view.setEnabled(enable);
        }
    }

    /**
     * Reads only the controls, including disabled ones. For a non-normal map type this saves day
     * style NORMAL and both night switches off, as disableStyleSettings left them.
     */
    private void save() {
        final SettingsService settingsService = SettingsService.INSTANCE;
        mapSettings.setTrafficEnabled(switchTraffic.isChecked());
        mapSettings.setBuildingEnabled(switchBuildings.isChecked());
        mapSettings.setPoiEnabled(switchPoi.isChecked());
        mapSettings.setNightModeEnabled(switchNightModeEnabled.isChecked());
        mapSettings.setNightModeAuto(switcheNightModeAuto.isChecked());

        int mapType;
        // Any id other than the three named buttons, including -1 when nothing is checked, saves
        // MAP_TYPE_NORMAL.
        switch (radioGroupMapType.getCheckedRadioButtonId()) {
            case R.id.radioButton_terrain:
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case R.id.radioButton_hybrid:
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case R.id.radioButton_satelite:
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            default:
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }
        mapSettings.setMapType(mapType);

        switch (radioGroupMapStyle.getCheckedRadioButtonId()) {
            case R.id.radioButton_retro:
                mapSettings.setMapStyleDay(MapStyle.RETRO);
                break;
            case R.id.radioButton_style_night:
                mapSettings.setMapStyleDay(MapStyle.NIGHT);
                break;
            case R.id.radioButton_aubergine:
                mapSettings.setMapStyleDay(MapStyle.AUBERGINE);
                break;
            case R.id.radioButton_cyber:
                mapSettings.setMapStyleDay(MapStyle.CYBER);
                break;
            case R.id.radioButton_color:
                mapSettings.setMapStyleDay(MapStyle.COLOR);
                break;
            default:
                mapSettings.setMapStyleDay(MapStyle.NORMAL);
                break;
        }

        // Matching setMapStyleNightToRadioGroup, anything but the aubergine and cyber night
        // buttons saves NIGHT.
        switch (getRadioGroupMapStyleNight.getCheckedRadioButtonId()) {
            case R.id.radioButton_aubergine_night:
                mapSettings.setMapStyleNight(MapStyle.AUBERGINE);
                break;
            case R.id.radioButton_cyber_night:
                mapSettings.setMapStyleNight(MapStyle.CYBER);
                break;
            default:
                mapSettings.setMapStyleNight(MapStyle.NIGHT);
                break;
        }

        // The settings are persisted first, then the fragment applies the updated object, and only
        // then does the dialog close.
        settingsService.saveMapSettings();
        mapFragment.applyMapSettings();
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
        // The window size is set after show so the dialog fills the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
