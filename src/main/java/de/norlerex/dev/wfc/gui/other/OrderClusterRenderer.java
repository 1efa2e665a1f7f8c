/*
 * Draws orders on a Google map as single markers or numbered cluster bubbles, and marks the
 * currently selected order. onClustersChanged reads the selected order from the order adapter and
 * stamps every order with the cluster it landed in; onClusterRendered and updateSelection later
 * read that stamp through getCluster. A selected order drawn on its own gets the selected icon and
 * an open info window. A selected order inside a cluster puts its number, consumer address and
 * count of other orders on the cluster marker instead. updateSelection moves this highlight when
 * the selection changes, and selectedMarker and selectedCluster record where it currently sits.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.gui.fragments.MapFragment;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.Set;

public class OrderClusterRenderer extends ClearCacheClusterRenderer<Order> {

    // Draw :
    private final static int[] CLUSTER_COLORS = {
            Color.parseColor("#33691E"), Color.parseColor("#1B5E20"),
            Color.parseColor("#004D40"), Color.parseColor("#01579B"),
            Color.parseColor("#1A237E"), Color.parseColor("#4A148C"), Color.parseColor("#880E4F"),
            Color.parseColor("#BF360C"), Color.parseColor("#FF6F00")
    };
    /**
     * Cap for both bucket and label: every cluster of 10000 or more orders shares one bucket and
     * shows the cluster_max_label text instead of a number.
     */
    private static final int MAX_CLUSTER = 10000;

    /**
     * 0.5 on both axes centres the order icon on the order's position.
     */
    private static final float ICON_ANCHOR = 0.5f;

    /**
     * Supplies the normal and selected order icons, the current zoom and the map refresh.
     */
    private final MapFragment mapFragment;

    // Selection:
    private Marker selectedMarker;
    /**
     * Re-read from the order adapter on every onClustersChanged, so between changes it can lag
     * behind the adapter.
     */
    private Order selectedOrder;
    /**
     * Non-null only while the selection is shown on a cluster marker, which keeps its bubble icon;
     * updateSelection uses null to mean the old marker needs its normal order icon restored.
     */
    private Cluster<Order> selectedCluster;

    // Cluster:
    private int lastCount;
    /**
     * Count and zoom from the previous onClustersChanged, compared there to detect zooming out.
     * Both start at 0.
     */
    private float lastZoom;

    public OrderClusterRenderer(Context context, GoogleMap map, ClusterManager<Order> clusterManager, MapFragment mapFragment) {
        super(context, map, clusterManager);
        this.mapFragment = mapFragment;
    }

    @Override
    protected void onBeforeClusterItemRendered(@NonNull Order order, @NonNull MarkerOptions markerOptions) {
        // Draw single Orders
        if (selectedOrder != null && selectedOrder.equals(order)) {
            // The icon is chosen before the marker exists, so a re-rendered selected order comes
            // back already highlighted.
            markerOptions.icon(mapFragment.getSelectedOrderDrawable()).anchor(ICON_ANCHOR, ICON_ANCHOR);
        } else {
            markerOptions.icon(mapFragment.getOrderDrawable()).anchor(ICON_ANCHOR, ICON_ANCHOR);
        }
        super.onBeforeClusterItemRendered(order, markerOptions);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Order> cluster, MarkerOptions markerOptions) {
        // Draw clusters (Bubbles)
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(@NonNull Order order, Marker marker) {
        // Draw single Orders (after before cluster)
        super.onClusterItemRendered(order, marker);
        // The info window can only open once the marker exists, so this waits until after the
        // render.
        if (marker != null && selectedOrder != null && selectedOrder.equals(order)) {
            marker.showInfoWindow();
        }
    }

    @Override
    protected void onClusterRendered(Cluster<Order> cluster, Marker marker) {
        super.onClusterRendered(cluster, marker);
        // Only the cluster that contains the selected order is labelled, and only after
        // onClustersChanged has stamped that order with a cluster, because the snippet reads its
        // size.
        if (marker != null && selectedOrder != null && cluster != null && cluster.getItems().contains(selectedOrder) && selectedOrder.getCluster() != null) {
            selectedCluster = cluster;
            marker.setTitle(selectedOrder.getNo());
            // The size minus one counts the other orders. Example: a cluster of 5 gives "+ 4"
            // followed by the more_orders text.
            marker.setSnippet(selectedOrder.getAddressByType(AddressType.CONSUMER).getAddressString() + "\n\n + " + (selectedOrder.getCluster().getSize() - 1) + AppService.getInstance().getContext().getString(R.string.more_orders));
            marker.showInfoWindow();
            selectedMarker = marker;
        }
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<Order>> clusters) {
        super.onClustersChanged(clusters);
        selectedOrder = OrderService.getInstance().getOrderAdapter().getSelectedOrder();
        // Cleared because the clusters were just rebuilt; onClusterRendered sets it again for the
        // cluster that holds the selection.
        selectedCluster = null;
        int cnt = 0;
        for (Cluster<Order> c : clusters) {
            for (Order o : c.getItems()) {
                // Singletons are stamped too, as clusters of size 1, so getCluster is set on every
                // order passed in.
                o.setCluster(c);
            }
            // cnt sums only orders inside multi-order clusters. Example: clusters of sizes 3, 1
            // and 2 give 5.
            if (c.getItems().size() > 1) { // only real clusters
                cnt += c.getItems().size();
            }
        }

        float zoom = mapFragment.getZoom();
        // The map is refreshed only when the user zoomed out and more orders ended up clustered.
        // Example: lastZoom 14 with lastCount 5, now zoom 12 with cnt 8, calls updateMap.
        if (zoom < lastZoom && cnt > lastCount) {
            mapFragment.updateMap();
        }
        lastCount = cnt;
        lastZoom = zoom;
    }

    @Override
    public void clear() {
        // The selected marker is forgotten before the markers are cleared, so a later
        // updateSelection won't hide or re-icon a marker from before the clear.
        selectedMarker = null;
        super.clear();
    }

    /**
     * Moves the highlight to order, or removes it when order is null. The old highlight is undone
     * first. The order's own marker then gets the selected icon, and its cluster marker, if one
     * exists, is labelled. When both are found, the cluster marker ends up as selectedMarker.
     */
    public void updateSelection(Order order) {
        if (order != null) {
            Marker marker = super.getMarker(order);
            Marker clusterMarker = super.getMarker(order.getCluster());
            // A previous cluster marker only loses its info window; a previous single marker also
            // gets the normal icon back.
            if (selectedMarker != null) {
                selectedMarker.hideInfoWindow();
                if (selectedCluster == null) {
                    try {
                        selectedMarker.setIcon(mapFragment.getOrderDrawable());
                    } catch (Exception e) {
                        Bugfender.e(WfcApplicationKt.getTAG(this), "OrderClusterRenderer#updateSelection, ex=" + e);
                    }
                }
            } else if (selectedOrder != null && super.getMarker(selectedOrder) != null) {
                try {
                    super.getMarker(selectedOrder).setIcon(mapFragment.getOrderDrawable());
                } catch (Exception e) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "OrderClusterRenderer#updateSelection, ex=" + e);
                }
            }
            // Non-null when the order is currently drawn on its own rather than inside a cluster.
            if (marker != null) {
                try {
                    marker.setIcon(mapFragment.getSelectedOrderDrawable());
                } catch (Exception e) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "OrderClusterRenderer#updateSelection, ex=" + e);
                }
                marker.showInfoWindow();
                selectedMarker = marker;
                selectedCluster = null;
            }
            // The snippet is built the same way as in onClusterRendered.
            if (clusterMarker != null) {
                clusterMarker.setTitle(order.getNo());
                clusterMarker.setSnippet(order.getAddressByType(AddressType.CONSUMER).getAddressString() + "\n\n + " + (order.getCluster().getSize() - 1) + AppService.getInstance().getContext().getString(R.string.more_orders));
                clusterMarker.showInfoWindow();
                selectedMarker = clusterMarker;
                selectedCluster = order.getCluster();
            }
        } else if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            if (selectedCluster == null) {
                try {
                    selectedMarker.setIcon(mapFragment.getOrderDrawable());
                } catch (Exception e) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "OrderClusterRenderer#updateSelection, ex=" + e);
                }
            }
            selectedMarker = null;
            selectedCluster = null;
            selectedOrder = null;
        }
    }

    /**
     * Size thresholds map onto the nine colours. Example: a size of 7 falls below 10 and gets
     * index 1; 1000 or more gets index 8.
     */
    @Override
    public int getColor(int clusterSize) {
        if (clusterSize < 5) {
            return CLUSTER_COLORS[0];
        } else if (clusterSize < 10) {
            return CLUSTER_COLORS[1];
        } else if (clusterSize < 20) {
            return CLUSTER_COLORS[2];
        } else if (clusterSize < 50) {
            return CLUSTER_COLORS[3];
        } else if (clusterSize < 100) {
            return CLUSTER_COLORS[4];
        } else if (clusterSize < 200) {
            return CLUSTER_COLORS[5];
        } else if (clusterSize < 500) {
            return CLUSTER_COLORS[6];
        } else if (clusterSize < 1000) {
            return CLUSTER_COLORS[7];
        } else {
            return CLUSTER_COLORS[8];
        }
    }

    @Override
    protected String getClusterText(int bucket) {
        if (bucket >= MAX_CLUSTER) {
            return AppService.getInstance().getContext().getString(R.string.cluster_max_label);
        }
        return String.valueOf(bucket);
    }

    @Override
    protected int getBucket(Cluster<Order> cluster) {
        // Example: a cluster of 12000 orders gets bucket 10000, which getClusterText shows as the
        // max label.
        return Math.min(cluster.getSize(), MAX_CLUSTER);
    }

}
