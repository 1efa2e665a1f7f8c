/*
 * Paired methods: one receives an ImageData, the other takes no arguments at all.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.persistance.ImageData;

public interface FilePickedCallback {

    void onFilePicked(ImageData imageData);

    void onPickingFailed();

}
