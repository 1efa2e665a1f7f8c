/*
 * Holds map display preferences as a Gson-mapped object whose field initializers serve as
 * defaults, and turns them into a map style resource. The active style is the night style while
 * nightModeOn is set and the day style otherwise, and both getMapStyleRes and whiteIconsRequired
 * go through that choice. nightModeEnabled affects nightModeOn only when it is switched off, and
 * toggleNightMode flips nightModeOn without looking at it.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.MapStyle;

public class MapSettings {

    /**
     * The class keeps its implicit no-argument constructor, so Gson runs these initializers and
     * any key missing from the JSON keeps the value shown.
     */
    @SerializedName("mapTraffic")
    private boolean trafficEnabled = false;

    @SerializedName("mapBuildings")
    private boolean buildingEnabled = true;

    @SerializedName("mapPoi")
    private boolean poiEnabled = false;

    @SerializedName("mapType")
    private int mapType = 1;

    @SerializedName("mapStyle")
    private MapStyle mapStyle = MapStyle.NORMAL;

    @SerializedName("mapStyleNight")
    private MapStyle mapStyleNight = MapStyle.NIGHT;

    @SerializedName("nightModeEnabled")
    private boolean nightModeEnabled = false;

    @SerializedName("nightModeOn")
    private boolean nightModeOn = false;

    @SerializedName("nightModeAuto")
    private boolean nightModeAuto = false;

    /**
     * Starts at DEFAULT_DIVIDER_POSITION; the setter accepts any float without a range check.
     */
    @SerializedName("dividerPosition")
    private float dividerPosition = DEFAULT_DIVIDER_POSITION;

    private static final float DEFAULT_DIVIDER_POSITION = 0.66f;

    /**
     * Each style maps to two raw resources, a full one and a no_poi variant, picked by poiEnabled;
     * NORMAL and any other style fall to the default branch. Example: with nightModeOn true, night
     * style AUBERGINE and poiEnabled false, the result is map_style_aubergine_no_poi.
     */
    public int getMapStyleRes(){
        switch (getMapStyle()){
            case NIGHT:
                if(poiEnabled) {
                    return R.raw.map_style_night;
                }
                else{
                    return R.raw.map_style_night_no_poi;
                }
            case AUBERGINE:
                if(poiEnabled) {
                    return R.raw.map_style_aubergine;
                }
                else{
                    return R.raw.map_style_aubergine_no_poi;
                }
            case RETRO:
                if(poiEnabled) {
                    return R.raw.map_style_retro;
                }
                else{
                    return R.raw.map_style_retro_no_poi;
                }
            case CYBER:
                if(poiEnabled) {
                    return R.raw.map_style_cyber;
                }
                else{
                    return R.raw.map_style_cyber_no_poi;
                }
            case COLOR:
                if(poiEnabled) {
                    return R.raw.map_style_color;
                }
                else{
                    return R.raw.map_style_color_no_poi;
                }
            default:
                if(poiEnabled) {
                    return R.raw.map_style_normal;
                }
                else{
                    return R.raw.map_style_normal_no_poi;
                }
        }
    }

    public void setMapType(int mapType) {
        // Values outside 1 to 4 reset to 1 instead of being rejected: 0 or 5 store 1, while 3
        // stores 3. Gson writes the field directly, so deserialized values skip this check.
        if (mapType < 1 || mapType > 4){
            this.mapType = 1;
        }
        else{
            this.mapType = mapType;
        }
    }

    /**
     * Liefert Aktuellen MapStyle
     * @return Aktueller MapStyle, abhängig vom Nachtmodus
     */
    public MapStyle getMapStyle() {
        // Reads nightModeOn, not nightModeEnabled, so the night style applies only while night
        // mode is actually on.
        return nightModeOn ? mapStyleNight : mapStyle;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
    }

    public boolean isBuildingEnabled() {
        return buildingEnabled;
    }

    public void setBuildingEnabled(boolean buildingEnabled) {
        this.buildingEnabled = buildingEnabled;
    }

    public boolean isPoiEnabled() {
        return poiEnabled;
    }

    public void setPoiEnabled(boolean poiEnabled) {
        this.poiEnabled = poiEnabled;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Holt Map Setting für die Tagesansicht
     */
    public MapStyle getMapStyleDay() {
        return mapStyle;
    }

    /**
     * Setzt Map Settings für die Tagesansicht
     */
    public void setMapStyleDay(MapStyle mapStyle) {
        this.mapStyle = mapStyle;
    }


    public MapStyle getMapStyleNight() {
        return mapStyleNight;
    }

    public void setMapStyleNight(MapStyle mapStyleNight) {
        this.mapStyleNight = mapStyleNight;
    }

    public boolean isNightModeEnabled() {
        return nightModeEnabled;
    }

    public void setNightModeEnabled(boolean nightModeEnabled) {
        this.nightModeEnabled = nightModeEnabled;
        // Disabling also clears nightModeOn so the day style returns; enabling leaves nightModeOn
        // as it was.
        if(!nightModeEnabled){
            setNightModeOn(false);
        }
    }

    public boolean isNightModeOn() {
        return nightModeOn;
    }

    public void setNightModeOn(boolean nightModeOn) {
        this.nightModeOn = nightModeOn;
    }

    public boolean isNightModeAuto() {
        // Only stored and returned; nothing in this class reads it.
        return nightModeAuto;
    }

    public void setNightModeAuto(boolean nightModeAuto) {
        this.nightModeAuto = nightModeAuto;
    }

    public void toggleNightMode(){
        // Flips nightModeOn even when nightModeEnabled is false.
        this.nightModeOn = !nightModeOn;
    }

    public float getDividerPosition() {
        return dividerPosition;
    }

    public void setDividerPosition(float dividerPosition) {
        this.dividerPosition = dividerPosition;
    }

    /**
     * Gibt an, ob auf die weißen bzw. grauen Icons gewechselt werden muss, weil ein dunkler Stil
     * oder eine Satellitenansicht aktiv ist.
     *
     * @return true oder false
     */
    public boolean whiteIconsRequired(){
        // Uses the active style from getMapStyle, so the answer can change with night mode; map
        // types 2 and 4 require white icons regardless of style.
        return getMapStyle() == MapStyle.NIGHT
                || getMapStyle() == MapStyle.AUBERGINE
                || getMapStyle() == MapStyle.CYBER
                || getMapType() == 2
                || getMapType() == 4;
    }
}
