/*
 * Supplies a ViewPager2 with one ImageFragment per image, each wired to the same gallery callback.
 * The image list is copied at construction, so later changes to the caller's list do not change
 * the page count or order. Fragments are remembered per position and handed back when the pager
 * asks for that position again.
 */
package de.norlerex.dev.wfc.gui.other;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import de.norlerex.dev.wfc.gui.fragments.ImageFragment;
import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GalleryPagerAdapter extends FragmentStateAdapter {

    private final List<ImageData> imageDatas;
    private final GalleryCallback galleryCallback;
    /**
     * Fragments created so far, keyed by page position. Entries are only ever added, never
     * removed.
     */
    private final SimpleArrayMap<Integer, Fragment> cachedFragments;

    public GalleryPagerAdapter(ProcessConfigurationActivityV2 fa, List<ImageData> imageDatas, GalleryCallback galleryCallback) {
        super(fa);
        this.imageDatas = new ArrayList<>();
        this.imageDatas.addAll(imageDatas);
        this.galleryCallback = galleryCallback;

        cachedFragments = new SimpleArrayMap<>();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the fragment made earlier for this position instead of building a new one, so
        // each position gets one fragment for the adapter's lifetime.
        if (cachedFragments.containsKey(position) && cachedFragments.get(position) != null) {
            return Objects.requireNonNull(cachedFragments.get(position));
        }
        ImageFragment imageFragment = new ImageFragment();
        imageFragment.setGalleryCallback(galleryCallback);
        imageFragment.setImageData(imageDatas.get(position));
        cachedFragments.put(position, imageFragment);
        return imageFragment;
    }

    public int getItemPosition(ImageData imageData) {
        // Finds an image's page by equals in the copied list. It gives -1 when the image is not
        // there.
        return imageDatas.indexOf(imageData);
    }

    @Override
    public int getItemCount() {
        return imageDatas.size();
    }
}
