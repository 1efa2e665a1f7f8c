/*
 * Keeps only orders whose consumer address lies within a radius of the device's last known
 * position, replacing the list's contents.
 */
package de.norlerex.dev.wfc.filters;

import android.location.Location;

import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.LocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for a radius.
 */
public class RadiusFilter extends Filter {
    private final int radius;

    public RadiusFilter(int radius) {
        super.setFilterType(FilterType.RADIUS);
        this.radius = radius;
    }

    @Override
    public void filter(List<Order> orders) {
        List<Order> filteredOrders = new ArrayList<>();
        // Without a last known position, the loop is skipped and the list ends up empty.
        Location gpsLocation = LocationService.getInstance().getLastLocation();

        if (gpsLocation != null) {
            for (Order order : orders) {
                // Location.distanceTo returns meters and the bound is inclusive: with radius 500,
                // an order 500 m away stays and one at 501 m goes.
                if (gpsLocation.distanceTo(order.getAddressByType(AddressType.CONSUMER).getLocation().getCoordinates().getAsLocation()) <= radius) {
                    filteredOrders.add(order);
                }
            }
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public int getRadius() {
        return radius;
    }
}
