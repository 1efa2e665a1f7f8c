/*
 * Paired methods: one receives an ImageData, and the other takes no arguments.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.persistance.ImageData;

public interface ImageCapturedCallback {

    void onImageCaptureSuccess(ImageData imageData);

    void onImageCaptureFailure();
}
