package de.norlerex.dev.wfc.plugin.funk.multifunk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import bayern.kickner.kotlin_extensions_android.inflate

import com.bugfender.sdk.Bugfender

import de.quavatra.hydrometer.HydroMeterTelegram
import de.norlerex.R
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.multiFunk.getUsernameOrMeterNumber
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.funk.tryToDecryptWithDefaults
import de.norlerex.dev.wfc.services.OrderDataService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

import kotnexlib.crossContains
import kotnexlib.isNotNullOrBlank
import kotnexlib.move

class MultiFunkViewModel: ViewModel() {
	var loadingMessage: String? by mutableStateOf(null)

	val deviceList = mutableStateListOf<FunkMeterStatus>()
	var infoDialogOption: InfoDialogOption? by mutableStateOf(null)

	var searchQuery by mutableStateOf("")

	val existingOrders = mutableListOf<ExistingOrder>()

	var multiFunkMeterReading: MultiFunkMeterReading? by mutableStateOf(null)
		private set
	var multiFunkSelectionDialog: FunkMeterStatus? by mutableStateOf(null)


	private var currentJob: Job? = null

	context(Activity)
	fun initOrders()
	{
		// Devices without a number are skipped because matching is done only by meter number.
		OrderDataService.getDoneOrders().forEach { order ->
			order.devices.filter { it.no.isNotNullOrBlank() }.forEach {
				existingOrders.add(it.toExistingOrder(order, true))
			}
		}
		OrderDataService.getOpenOrders().forEach { order ->
			order.devices.filter { it.no.isNotNullOrBlank() }.forEach {
				existingOrders.add(it.toExistingOrder(order, false))
			}
		}
	}

	private fun Device.toExistingOrder(order: Order, finished: Boolean): ExistingOrder =
		ExistingOrder(order.no, finished, getUsernameOrMeterNumber(), this.password ?: "")

	context(Activity)
	fun runMultiFunkSearch()
	{
		// A second start while a reading is running is ignored, so two readings never feed the
		// same list.
		if (multiFunkMeterReading != null && multiFunkMeterReading?.running == true)
		{
			Bugfender.i(getTAG(this), "Multi-Funk-Search läuft bereits. Wird ignoriert.")
			return
		}

		multiFunkMeterReading = MultiFunkMeterReading(this@Activity)

		// Telegrams are read on the IO dispatcher and handed to the main thread, where the screen
		// reads deviceList; checkAndAddTelegram is synchronized as well.
		deviceList.clear()
		currentJob = viewModelScope.launch(Dispatchers.IO) {
			multiFunkMeterReading?.runAsync({ ( telegram, rssi ) ->
				launch(Dispatchers.Main) { checkAndAddTelegram(telegram, rssi) }
			}, { error ->
				Bugfender.e(getTAG(this), error.toString())
			})
		}
	}

	/**
	 * Adds the received telegram to the device list, or updates the existing entry
	 * for the same meter and moves it to the top.
	 *
	 * @param telegram The telegram received from the multi function meter.
	 * @param rssi The signal strength of the received telegram.
	 */
	@Synchronized
	private fun checkAndAddTelegram(telegram: HydroMeterTelegram, rssi: Int)
	{
		// check if telegram is already in deviceList
		val finding = deviceList.find { it.meter.meterNumber == telegram.meterNumber }
		if (finding != null)
		{
			finding.update(telegram, rssi)

			if (deviceList.isNotEmpty())
				// Moving an existing entry to the top keeps the most recently heard meter first,
				// the same place new entries are inserted.
				deviceList.move(finding, 0)
		}
		else
			deviceList.add(0, manageStatusImage(telegram, rssi))
	}

	private fun manageStatusImage(telegram: HydroMeterTelegram, rssi: Int): FunkMeterStatus
	{
		// A telegram with no matching order still gets an entry, with a null order and NOT_FOUND
		// status.
		val (order, status) = searchOrder(telegram.meterNumber.toString()) ?: (null to Status.NOT_FOUND)
		return FunkMeterStatus(status, telegram, order, rssi)
	}

	/**
	 * Search for an order with the given meter number.
	 *
	 * @param meterNo The meter number to search for.
	 * @return A pair containing the order and its match status, or null if no order is found.
	 */
	private fun searchOrder(meterNo: String): Pair<ExistingOrder, Status>? =
		(existingOrders.filter { it.meterNo == meterNo } + existingOrders).firstNotNullOfOrNull { order ->
			when
			{
				// An exact meter number match is checked before the partial match, and orders that
				// match exactly are placed at the front of the searched list, so an exact match always
				// wins over a partial one. firstNotNullOfOrNull returns the first order that yields a
				// pair, so list order decides the rest: done orders were added before open ones and
				// win when both match.
				order.meterNo == meterNo    ->
					if(order.finished)
						order to Status.CLEARLY_DONE
					else
					order to Status.CLEARLY_FOUND
				// Blank order numbers are skipped so an empty meter number cannot count as a
				// partial match for every telegram.
				order.meterNo.isNotBlank() && order.meterNo.crossContains(meterNo, true) -> {
					if(order.finished)
						order to Status.SIMILAR_DONE
					else
						order to Status.SIMILAR_FOUND
				}
				else        -> null
			}
		}

	fun stopMultiFunkSearch(onStopped: (() -> Unit)? = null)
	{
		viewModelScope.launch {
			loadingMessage = "Stoppe Suche. Bitte warten"

			multiFunkMeterReading?.stop()
			multiFunkMeterReading = null

			// The reading is stopped before the job is cancelled and awaited, so no new telegram
			// callback arrives after the job is gone; the loading message stays visible until both
			// have finished.
			currentJob?.cancelAndJoin()
			currentJob = null

			loadingMessage = null
			onStopped?.invoke()
		}
	}

	fun handleSelectedTelegram(activity: MultiFunkActivity, order: ExistingOrder?)
	{
		loadingMessage = "Daten werden verarbeitet"

		// This must only be called while a meter is selected in the selection dialog; otherwise
		// the non-null assertion throws.
		val statusImage = multiFunkSelectionDialog!!

		if (statusImage.meter.isEncrypted)
		{
			Bugfender.d(getTAG(this), "Zähler ist verschlüsselt. Daten werden entschlüsselt...")
			// Decryption tries the defaults plus the password of the matched order, if there is
			// one; on failure the activity stays open and an error dialog is shown.
			if (!tryToDecryptWithDefaults(statusImage.meter, statusImage.existingOrder?.password))
			{
				loadingMessage = null

				infoDialogOption = InfoDialogOption(
					"Fehler beim Entschlüsseln",
					"Daten konnten nicht entschlüsselt werden.",
					"OK" to { infoDialogOption = null }
				)
				return
			}
			Bugfender.d(getTAG(this), "Daten erfolgreich entschlüsselt.")
		}

		val meterData = statusImage.meter.meterValues.joinToString("\n") { value ->
			Bugfender.d(getTAG(this), "${value.obisId} - ${value.meterValue} - ${value.unitOfMeasure}")
			value.toString()
		}.trim()

		val data = ReturnMultiFunkData(
			order?.orderNo,
			order?.meterNo,
			statusImage.meter.meterNumber.toString(),
			meterData,
			order == null
		)

		loadingMessage = "Daten werden gespeichert"

		val intent = Intent()
		intent.putExtra("returnData", data)

		activity.setResult(Activity.RESULT_OK, intent)
		loadingMessage = null
		activity.finish()
	}

	context(Activity)
	fun showHelperDialog()
	{
		AlertDialog.Builder(this@Activity)
			.setView(this@Activity.inflate(R.layout.multi_funk_help_dialog))
			.setPositiveButton("OK", null)
			.show()
	}
}
