/*
 * Three methods: one receives a list of ImageData plus a selected item, and two take one ImageData
 * with a requestConfirmation flag.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.persistance.ImageData;

import java.util.List;

public interface GalleryCallback {

    void openGallery(final List<ImageData> gallery, ImageData selectedImage);

    void delete(ImageData image, boolean requestConfirmation);

    void replace(ImageData image, boolean requestConfirmation);

}
