package de.norlerex.dev.wfc.gui.listeners.onclick

import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import de.norlerex.dev.wfc.gui.dialogs.OrderSelectionDialog
import de.norlerex.dev.wfc.model.Order

/**
 * Auf den Klick auf eine Cluster-InfoWindow in der Karte
 *
 * Wird durch Klick auf cluster.InfoWindow ausgelöst
 */
class ClusterInfoWindowOnClickListener : ClusterManager.OnClusterInfoWindowClickListener<Order> {

    override fun onClusterInfoWindowClick(cluster: Cluster<Order>) {
        // A new mutable copy of the cluster's items is handed to the dialog, separate from the
        // cluster's own collection.
        val orders = cluster.items.toMutableList()
        OrderSelectionDialog(orders).show()
    }
}
