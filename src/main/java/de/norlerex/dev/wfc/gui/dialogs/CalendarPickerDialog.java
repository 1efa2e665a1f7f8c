/*
 * Shows a list of calendars in a modal dialog and reports the user's choice through
 * CalendarDialogCallback. onCreateDialog builds the AlertDialog and wires up a
 * CalendarItemAdapter. The adapter's click listener stores the chosen calendar in selectedCalendar
 * and enables the confirm button. onStart runs after the dialog exists; it fetches that button and
 * disables it while nothing is selected. Confirm passes selectedCalendar to positiveButtonClicked.
 * The cancel button and a cancellation by back press or outside tap both end in
 * negativeButtonClicked.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.CalendarItemAdapter;
import de.norlerex.dev.wfc.model.CalendarHelper;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.util.ArrayList;

public class CalendarPickerDialog extends DialogFragment {

    private final ArrayList<CalendarHelper> calendars;
    /**
     * Starts as the preselected calendar, which may be null, and is replaced on each list click.
     * The confirm listener reads it when the button is pressed, not when the dialog is built.
     */
    private CalendarHelper selectedCalendar;
    private final CalendarDialogCallback calendarCallback;
    /**
     * Assigned in onStart, because an AlertDialog's buttons can only be fetched once the dialog
     * has been shown.
     */
    private Button positiveButton;

    public CalendarPickerDialog(ArrayList<CalendarHelper> calendars, @Nullable CalendarHelper selectedCalendar, CalendarDialogCallback calendarCallback) {
        this.calendars = calendars;
        this.selectedCalendar = selectedCalendar;
        this.calendarCallback = calendarCallback;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        // getDialog returns null when the fragment is used without a dialog. In that case only a
        // debug log is written and the button state is left as is.
        if (d == null) {
            Bugfender.d(WfcApplicationKt.getTAG(this), "CalendarPickerDialog#onStart: dialog is null");
            return;
        }
        positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        // With a preselected calendar the confirm button stays enabled, so the user can confirm
        // without tapping a row.
        if (selectedCalendar == null) {
            positiveButton.setEnabled(false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogLayout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_calendar_picker, null);

        builder.setView(dialogLayout)
                .setTitle("Welchen Kalender möchten Sie nutzen?")
                .setNegativeButton("Abbrechen", (dialogInterface, which) -> calendarCallback.negativeButtonClicked())
                .setPositiveButton("Bestätigen", (dialogInterface, which) ->
                        calendarCallback.positiveButtonClicked(selectedCalendar));

        RecyclerView calendarRV = dialogLayout.findViewById(R.id.dialogRecyclerView);
        CalendarItemAdapter calendarAdapter = new CalendarItemAdapter(calendars, selectedCalendar);

        calendarRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        calendarRV.setAdapter(calendarAdapter);

        // The lambda parameter shadows the field, which is why the assignment writes through
        // this.selectedCalendar.
        calendarAdapter.setOnCalendarClickListener(selectedCalendar -> {
            positiveButton.setEnabled(true);
            this.selectedCalendar = selectedCalendar;
        });

        return builder.create();
    }

    /**
     * A cancellation by back press or outside touch is reported like the cancel button, so the
     * caller receives negativeButtonClicked in both cases.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        calendarCallback.negativeButtonClicked();
    }

    public interface CalendarDialogCallback {
        void positiveButtonClicked(CalendarHelper selectedCalendar);
        void negativeButtonClicked();
    }
}
