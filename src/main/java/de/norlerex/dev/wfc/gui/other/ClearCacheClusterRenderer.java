/*
 * Adds a reset to the map cluster renderer. clear() reaches private fields of
 * DefaultClusterRenderer by name through reflection. It empties the marker collection and both
 * marker caches, then sets the remembered clusters to null. Call it together with clearing the
 * map, so the next clustering pass draws every marker again. A failure, such as no field of that
 * name, is only logged, and the steps done before it stay done.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * DefaultClusterRenderer that can forget the markers it has drawn. After GoogleMap#clear() the
 * renderer would still hold the removed markers in its caches and skip drawing them again; clear()
 * empties those caches so the next clustering pass draws every marker anew.
 */
public class ClearCacheClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

    public ClearCacheClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Empties the marker caches of DefaultClusterRenderer (they are private there, so they are
     * reached by reflection) and forgets the last rendered clusters, so the next pass is not
     * skipped as unchanged.
     */
    public void clear() {
        try {
            clearCollectionField("mMarkers");
            clearMarkerCache("mMarkerCache");
            clearMarkerCache("mClusterMarkerCache");
            Field clusters = DefaultClusterRenderer.class.getDeclaredField("mClusters");
            clusters.setAccessible(true);
            clusters.set(this, null);
        } catch (Exception e) {
            // The error is logged and not rethrown, so clearing can never crash the map screen;
            // the fields not yet reached keep their contents.
            Bugfender.e(WfcApplicationKt.getTAG(this), "ClearCacheClusterRenderer#clear, ex=" + e);
        }
    }

    private void clearCollectionField(String name) throws ReflectiveOperationException {
        // getDeclaredField on DefaultClusterRenderer.class and not getClass(), because the fields
        // are declared there and getDeclaredField does not search superclasses.
        Field field = DefaultClusterRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(this);
        // instanceof is also false for null, so a null field, or a value that is no collection, is
        // left alone.
        if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        }
    }

    /**
     * A MarkerCache keeps two maps (object to marker and back); both are emptied.
     */
    private void clearMarkerCache(String name) throws ReflectiveOperationException {
        Field field = DefaultClusterRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        Object cache = field.get(this);
        if (cache == null) return;
        // Every Map-typed field of the cache is emptied, whatever its name, so both directions of
        // the mapping are cleared at once.
        for (Field mapField : cache.getClass().getDeclaredFields()) {
            if (Map.class.isAssignableFrom(mapField.getType())) {
                mapField.setAccessible(true);
                Object map = mapField.get(cache);
                if (map != null) {
                    ((Map<?, ?>) map).clear();
                }
            }
        }
    }
}
