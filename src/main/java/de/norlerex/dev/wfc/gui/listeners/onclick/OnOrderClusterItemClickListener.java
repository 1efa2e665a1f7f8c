/*
 * Makes a tap on a single order marker toggle that order's selection in the shared order adapter.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.Collection;

public class OnOrderClusterItemClickListener implements ClusterManager.OnClusterItemClickListener<Order> {

    private final ClusterManager<Order> clusterManager;

    public OnOrderClusterItemClickListener( ClusterManager<Order> clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public boolean onClusterItemClick(Order order) {
        OrderAdapter orderAdapter = OrderService.getInstance().getOrderAdapter();
        // Tapping the order that is already selected clears the selection and hides the info
        // window of every marker in the collection. It returns true to consume the click, so the
        // map does not open the window again.
        if (orderAdapter.getSelectedOrder() != null && orderAdapter.getSelectedOrder().equals(order)) {
            orderAdapter.setSelectedOrder(null);
            Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
            for (Marker marker : markers)
                marker.hideInfoWindow();
            return true;
        }

        // Any other tap selects the order and returns false, so the default marker handling still
        // runs.
        orderAdapter.setSelectedOrder(order);
        return false;
    }
}
