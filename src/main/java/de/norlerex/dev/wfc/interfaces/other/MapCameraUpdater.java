package de.norlerex.dev.wfc.interfaces.other;

/**
 * Only initCamera is used outside live mode; updateCamera runs only in live mode.
 */
public interface MapCameraUpdater {

    /**
     * Initial setting of location for the active map.
     * For example will center location and zoom be set for the google maps object.
     */
    void initCamera();

    /**
     * Can be used to implement the update for the maps camera position.
     * For example will follow the updated location of the google maps object <br/>
     * *Only called in live mode **
     */
    void updateCamera();
}
