/*
 * Handles a tap on a map cluster of orders. It first clears the current order selection, then
 * toggles the cluster marker's info window. If the window is already shown, it is hidden and the
 * click is consumed. Otherwise the title is set to the cluster size, and the snippet to either the
 * largest distance from the cluster centre to a member's consumer address or a single address.
 * Returning false at the end leaves the default marker handling in place, which shows the info
 * window.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.gui.other.OrderClusterRenderer;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.OrderService;

public class OnOrderClusterClickListener implements ClusterManager.OnClusterClickListener<Order> {

    private final OrderClusterRenderer orderClusterRenderer;

    public OnOrderClusterClickListener(OrderClusterRenderer orderClusterRenderer) {
        this.orderClusterRenderer = orderClusterRenderer;
    }

    @Override
    public boolean onClusterClick(Cluster<Order> cluster) {
        Context context = AppService.getInstance().getContext();

        OrderService.getInstance().getOrderAdapter().setSelectedOrder(null);

        Marker marker = orderClusterRenderer.getMarker(cluster);
        // A cluster without a rendered marker is left to the default handling.
        if (marker == null)
            return false;

        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return true;
        }
        String orderString = context.getString(R.string.orders);
        marker.setTitle(cluster.getSize()  + " " + orderString);

        Location orderLocation = new Location("gps");
        Location clusterLocation = new Location("gps");
        clusterLocation.setLatitude(cluster.getPosition().latitude);
        clusterLocation.setLongitude(cluster.getPosition().longitude);

        // distance holds the largest member-to-centre distance in metres. For example, members 40
        // m and 120.7 m from the centre give 120.7, which the int cast shows as 120.
        float distance = 0;
        for (Order order : cluster.getItems()) {
            if (order instanceof Order) {
                LatLng latLng = order.getAddressByType(AddressType.CONSUMER).getLocation().getCoordinates().getAsLatLng();
                orderLocation.setLatitude(latLng.latitude);
                orderLocation.setLongitude(latLng.longitude);
                float tmpDistance = orderLocation.distanceTo(clusterLocation);
                if (tmpDistance > distance)
                    distance = tmpDistance;
            }
        }

        // Zero means every member lies exactly on the cluster centre. In that case the snippet
        // shows the consumer address of the first order the iterator returns, instead of a radius
        // of 0.
        if(distance > 0)
            marker.setSnippet(context.getString(R.string.cluster_radius) + " " + (int) distance + context.getString(R.string.meter));
        else {
            Order order = cluster.getItems().iterator().next();
            marker.setSnippet(order.getAddressByType(AddressType.CONSUMER).getAddressString());
        }

        return false;
    }
}
