/*
 * Lets the user fetch the device's current location with one button and stores it in the order's
 * consumer address. The click listener checks location permission, shows a loading dialog and asks
 * the fused location client for a high-accuracy fix. When that task completes, it either shows
 * latitude, longitude and accuracy or reports the error. The last fix is kept in latestLat and
 * latestLon, where -1.0 means none yet. validate and retrieveData both read those fields, and the
 * databinding built in the constructor supplies the required flag and the saving target.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.Manifest
import android.location.Location
import androidx.activity.ComponentActivity
import com.bugfender.sdk.Bugfender
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.gui.components.util.GpsDatabinding
import de.norlerex.dev.wfc.gui.components.util.GpsView
import de.norlerex.dev.wfc.gui.components.util.SaveAt
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.kotlin.hasPermission
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.showErrorDialogJ
import kotlin.math.roundToInt

class GpsComponent(val activityV2: ProcessConfigurationActivityV2, private val stack: PcObjStack, databindingMap: DatabindingMap)
    : KotlinComponentV2<GpsView, GpsDatabinding>(GpsView(activityV2), GpsDatabinding(databindingMap, stack)) {

    // ########## VARIABLES ##########

    private var fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activityV2)
    /**
     * -1.0 marks that no fix has been taken yet; validate and retrieveData test both coordinates
     * against it.
     */
    private var latestLat: Double = -1.0
    private var latestLon: Double = -1.0

    // ########## INITIALISATION ##########

    init {
        viewHolder.btn.setOnClickListener {
            if (activityV2.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                val waitingDialog = LoadingDialog(activityV2)
                val waitingDialogView = waitingDialog.show("Bitte warten, Standort wird ermittelt.")

                // No cancellation token is passed; the completion listener below runs whether the
                // task succeeds or fails.
                val currentLocation = fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)

                currentLocation.addOnCompleteListener { location ->
                    if (location.isSuccessful && location.result != null) {
                        val locationResult: Location = location.result

                        // Accuracy is optional on a Location. For example, 12.6 m is shown rounded
                        // as 13 meters, and a missing value gets its own sentence.
                        val accuracy: Float? = if (locationResult.hasAccuracy()) locationResult.accuracy else null
                        val latitude: Double = locationResult.latitude
                        val longitude: Double = locationResult.longitude

                        val latLonString = StringBuilder().apply {
                            if (accuracy != null) {
                                append("Der Standort konnte auf rund ${accuracy.roundToInt()} Meter genau bestimmt werden.")
                            } else {
                                append("Es liegen keine Informationen über die Genauigkeit des Standorts vor.")
                            }
                            append("\nBreitengrad: $latitude°\nLängengrad: $longitude°")
                        }.toString()

                        viewHolder.tvLocationInfo.text = latLonString

                        // Stored only on success, so a failed attempt leaves any earlier fix in
                        // place.
                        latestLat = latitude
                        latestLon = longitude
                    } else {
                        viewHolder.tvError.text = "Fehler beim Ermitteln des aktuellen Standorts."
                        location.exception?.let {
                            Bugfender.e(getTAG(this), it.message)
                        }

                        showErrorDialogJ(activityV2, "Fehler", "Fehler beim Ermitteln des aktuellen Standorts.\n${location.exception?.message ?: ""}")
                    }
                    // Runs after both branches, so the loading dialog closes whatever the outcome.
                    waitingDialogView.hide()
                }
            } else {
                showErrorDialogJ(activityV2, "Fehlende Berechtigung", "Für diese Funktion wird die Standort-Berechtigung benötigt. Bitte geben Sie diese in den Einstellungen frei.")
            }
        }

        refreshData()
    }

    /**
     * Empty because the databinding is built once in the constructor and nothing else needs
     * reloading.
     */
    override fun refreshData() { }

    override fun validate(): ValidationResult {
        // Passes when the field is not required, or when both coordinates hold a fix; for example,
        // a required field with no button press fails.
        return (!databinding.required || (latestLat != -1.0 && latestLon != -1.0)).toValidationResult()
    }

    override fun retrieveData(): Boolean {

        // Without a fix nothing is written, and the call still returns true.
        if (latestLat != -1.0 && latestLon != -1.0) {
            when (databinding.saveAt) {
                SaveAt.Verbrauchsstelle -> {
                    val consumerAddress = stack.order.getAddressByType(AddressType.CONSUMER)

                    if (consumerAddress != null) {
                        consumerAddress.location.coordinates.latitude = latestLat
                        consumerAddress.location.coordinates.longitude = latestLon
                    } else {
                        showErrorDialogJ(activityV2, "Adresse fehlt", "Die Adresse für die Verbrauchsstelle existiert nicht. GPS-Daten können nicht gespeichert werden.")
                        // Returning false reports that the data could not be saved, after the
                        // dialog has told the user why.
                        return false
                    }
                }
            }
        }

        return true
    }
}
