/*
 * Intent that starts turn-by-turn navigation to a LatLng, addressed with the google.navigation URI
 * scheme.
 */
package de.norlerex.dev.wfc.intents

import android.content.Intent
import android.net.Uri
import com.google.android.gms.maps.model.LatLng

/**
 * Starts the navigation of Google Maps to [destination].
 */
class DirectionsIntent(destination: LatLng) :
    Intent(ACTION_VIEW, Uri.parse("google.navigation:q=${destination.latitude},${destination.longitude}")) {
    init {
        // Only the Maps app may handle it.
        setPackage(GOOGLE_MAPS_PACKAGE)
    }

    companion object {
        private const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"
    }
}
