/*
 * Lists the device calendars passed in and lets the user pick one through a radio button on each
 * row, keeping one selected index. The constructor derives the starting index from the current
 * calendar. onBindViewHolder sets each row's radio state from that index. A click in a view holder
 * moves the index, redraws the previously checked row and hands the chosen calendar to the
 * registered listener.
 */
package de.norlerex.dev.wfc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.norlerex.R;
import de.norlerex.dev.wfc.model.CalendarHelper;
import de.norlerex.dev.wfc.services.AppService;

import java.util.ArrayList;

public class CalendarItemAdapter extends RecyclerView.Adapter<CalendarItemAdapter.CalendarViewHolder> {
    private final ArrayList<CalendarHelper> calendarsOnDevice;
    /**
     * Index into calendarsOnDevice of the checked row, or -1 when nothing is selected. It is the
     * only selection state, so rows take their checked state from it on every bind.
     */
    private int selectedCalendarPosition;
    private OnCalendarClickListener itemClickListener;

    public CalendarItemAdapter(final ArrayList<CalendarHelper> calendarsOnDevice, final CalendarHelper currentSelectedCalendar) {
        this.calendarsOnDevice = calendarsOnDevice;
        // indexOf relies on CalendarHelper equality. It also yields -1 when the current calendar
        // is not in the list, so an unlisted calendar starts with no row checked.
        this.selectedCalendarPosition = (currentSelectedCalendar == null) ? -1 : calendarsOnDevice.indexOf(currentSelectedCalendar);
    }

    @Override
    public CalendarItemAdapter.CalendarViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_calendar, parent, false);

        return new CalendarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CalendarItemAdapter.CalendarViewHolder holder, final int position) {
        holder.bind(this.calendarsOnDevice.get(position));

        // Situations to handle
        // 1. position == selectedCalendarPosition -> set checked to true
        // 2. position != selectedCalendarPosition -> set checked to false
        if (position != this.selectedCalendarPosition && this.selectedCalendarPosition != -1) {
            holder.calendarRadioButton.setChecked(false);
        } else if (position == this.selectedCalendarPosition && this.selectedCalendarPosition != -1) {
            holder.calendarRadioButton.setChecked(true);
        }
    }

    @Override
    public int getItemCount() {
        return this.calendarsOnDevice.size();
    }

    public void setOnCalendarClickListener(final OnCalendarClickListener newItemClickListener) {
        this.itemClickListener = newItemClickListener;
    }

    class CalendarViewHolder extends RecyclerView.ViewHolder {
        private final TextView calendarDisplayTextView;
        private final TextView calendarAccountTextView;
        private final RadioButton calendarRadioButton;

        CalendarViewHolder(final View itemView) {
            super(itemView);
            this.calendarDisplayTextView = itemView.findViewById(R.id.displayTextView);
            this.calendarAccountTextView = itemView.findViewById(R.id.accountTextView);
            this.calendarRadioButton = itemView.findViewById(R.id.selectedRadioButton);
            // The click handler, not the adapter, updates the selection, so it reads and writes
            // the enclosing adapter's fields through CalendarItemAdapter.this.
            this.calendarRadioButton.setOnClickListener(view -> {
               final int oldSelectedPosition = CalendarItemAdapter.this.selectedCalendarPosition;
               // getAdapterPosition gives the holder's current position in the adapter, which
               // stays correct after rows move, unlike the position passed to onBindViewHolder.
               CalendarItemAdapter.this.selectedCalendarPosition = this.getAdapterPosition();

                if (oldSelectedPosition == CalendarItemAdapter.this.selectedCalendarPosition) {
                    // The user clicked on the last selected calendar -> do nothing
                    return;
                }

                // Only the old row is redrawn, so onBindViewHolder unchecks it, while the clicked
                // radio button has already checked itself. For example, with old 2 and new 5, row
                // 2 rebinds to false and row 5 keeps its click.
                if (CalendarItemAdapter.this.selectedCalendarPosition != -1) {
                    CalendarItemAdapter.this.notifyItemChanged(oldSelectedPosition);
                }

                // Notify callback about the newly selected calendar
                if (CalendarItemAdapter.this.itemClickListener != null) {
                    // The listener receives the calendar at the new index, looked up after the
                    // field was updated.
                    CalendarItemAdapter.this.itemClickListener.onItemClick(CalendarItemAdapter.this.calendarsOnDevice.get(CalendarItemAdapter.this.selectedCalendarPosition));
                }
            });
        }

        void bind(final CalendarHelper calendarOnDevice) {
            // Both strings are formatted with the context from the AppService singleton rather
            // than the item view's context.
            final Context context = AppService.getInstance().getContext();
            this.calendarDisplayTextView.setText(context.getString(R.string.calendar_picker_dialog_display_name, calendarOnDevice.getDisplayName()));
            this.calendarAccountTextView.setText(context.getString(R.string.calendar_picker_dialog_account_name, calendarOnDevice.getAccountName()));
        }
    }

    public interface OnCalendarClickListener {
        void onItemClick(final CalendarHelper clickedCalendar);
    }
}
