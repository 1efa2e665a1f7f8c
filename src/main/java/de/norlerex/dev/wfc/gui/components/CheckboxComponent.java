/*
 * Builds a list of checkable rows from a databinding configuration and writes the user's choices
 * back into the process object stack. refreshData decides where the rows come from: a catalog
 * (filtered by id and by the order's branch and type), the stack's first checklist, or a
 * pipe-separated label string. It then inflates one expandable row per element and preselects rows
 * from the stored "data" value. Depending on the element kind, each row gets an extra input
 * (yes/no radio group, date picker, text field or dropdown), whose contents retrieveData copies
 * into the model object. The row map, the catalog type and the checklist flag are shared by
 * validate, retrieveData and the change callbacks, so refreshData must run before any of them,
 * which the constructor ensures.
 */
package de.norlerex.dev.wfc.gui.components;

import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.enums.DataType;
import de.norlerex.dev.wfc.enums.DisplayType;
import de.norlerex.dev.wfc.gui.listeners.onclick.ExpandChecklistItemListener;
import de.norlerex.dev.wfc.gui.listeners.onclick.ExpandOnCheckedChangeListener;
import de.norlerex.dev.wfc.interfaces.callbacks.OnChecklistItemChangeCallback;
import de.norlerex.dev.wfc.model.Branch;
import de.norlerex.dev.wfc.model.Catalog;
import de.norlerex.dev.wfc.model.Checklist;
import de.norlerex.dev.wfc.model.ChecklistElement;
import de.norlerex.dev.wfc.model.ChecklistItem;
import de.norlerex.dev.wfc.model.ChecklistItemElement;
import de.norlerex.dev.wfc.model.Element;
import de.norlerex.dev.wfc.model.InstallFault;
import de.norlerex.dev.wfc.model.InstallReason;
import de.norlerex.dev.wfc.model.InstallSystemInformation;
import de.norlerex.dev.wfc.model.InstallType;
import de.norlerex.dev.wfc.model.Option;
import de.norlerex.dev.wfc.model.OptionItem;
import de.norlerex.dev.wfc.model.OrderType;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent;
import de.norlerex.dev.wfc.processconfig.component.ValidationResult;
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap;
import de.norlerex.dev.wfc.processconfig.model.PcObjStack;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CheckboxComponent implements IBaseComponent, OnChecklistItemChangeCallback {

    private static final String DATABINDING_KEY_ELEMENTS = "elements";
    private static final String DATABINDING_KEY_CHECK_REQUIRED = "check_required";
    private static final String DATABINDING_KEY_FILTER = "filter";
    private static final String DATABINDING_KEY_EXPANDABLE_TEXT = "expandable_text";
    private static final String DATABINDING_KEY_DATA = "data";
    private static final String DATABINDING_KEY_LABEL_EXPANDABLE_TEXT = "expandable_text_label";
    private static final String DATABINDING_KEY_LABEL = "label";
    private static final String UNIT_SEPARATOR = "[";
    /**
     * Separators are tried in this order, and only the first one found in the filter string is
     * used to split it.
     */
    private static final String[] FILTER_SEPARATORS = {",", ";", "|"};

    private final View rootView;
    private final LinearLayout checkBoxLayout;
    /**
     * Holds the row view for each element, keyed by the element itself (a catalog model object, a
     * checklist item or a plain string). The free-text row is not in this map, so loops over it
     * skip that row. Equal elements share one key, so for labels "A|A" both rows are shown but
     * only the second is tracked.
     */
    private final Map<Object, View> checkboxes;
    private final TextView tv;


    private final PcObjStack stack;
    private final DatabindingMap databinding;
    private final ProcessConfigurationActivityV2 activityV2;

    private CompoundButton.OnCheckedChangeListener singleSelectionListener;
    /**
     * Read once from expandable_text in the constructor and forced to false by initCatalogs, so
     * catalog-backed lists never get the free-text row.
     */
    private boolean optionalFreeText;
    private EditText optionalEditText;
    private CheckBox optionalCheckbox;
    /**
     * Set true when the elements come from a Checklist. Nothing here resets it, and it switches
     * retrieveData and validate into per-item checklist handling.
     */
    private boolean isOrderCheckList;
    /**
     * Stays null for non-catalog lists; otherwise it picks how rows are prepared and how values
     * are written back.
     */
    private CatalogType catalogType;
    private final boolean enabled;

    /**
     * Catalog ids parsed from the filter key; an empty list means no filtering.
     */
    private final List<Integer> filter;
    /**
     * The rows to show, rebuilt by every refreshData.
     */
    private final List<Object> elements;

    public CheckboxComponent(ProcessConfigurationActivityV2 activityV2, PcObjStack stack, DatabindingMap databinding) {
        this.activityV2 = activityV2;
        this.stack = stack;
        this.databinding = databinding;

        this.rootView = LayoutInflater.from(activityV2).inflate(R.layout.component_checkbox, null);
        this.checkBoxLayout = rootView.findViewById(R.id.checkbox_layout);
        this.checkboxes = new HashMap<>();
        this.tv = rootView.findViewById(R.id.tv_label);
        this.enabled = true;
        this.filter = new ArrayList<>();
        this.elements = new ArrayList<>();
        // Read before refreshData so the free-text row can be added at the end of the first build.
        this.optionalFreeText = databinding.getAsBoolean(DATABINDING_KEY_EXPANDABLE_TEXT, false);

        // Builds everything immediately, so a constructed component is ready for getView and
        // validate.
        refreshData();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void refreshData() {

        // Clears prior state so that repeated refreshes neither duplicate rows nor leave stale map
        // entries.
        checkboxes.clear();
        elements.clear();
        checkBoxLayout.removeAllViews();

        // A label resolved through the stack wins; when that resolves to null, the raw databinding
        // value is shown as literal text.
        Object labelObj = stack.getForJava(databinding, DATABINDING_KEY_LABEL, false) == null ? databinding.get(DATABINDING_KEY_LABEL) : stack.getForJava(databinding, DATABINDING_KEY_LABEL, false);

        if (labelObj != null) {
            tv.setText(labelObj.toString());
        } else {
            tv.setText("");
        }

        // A fresh listener is created on each refresh, but it is only attached to rows of
        // INSTALL_REASON catalogs.
        prepareSingleSelection();

        String elementsRequired = databinding.getRequired(DATABINDING_KEY_ELEMENTS);

        // A value starting with "catalog." (in any case) names a catalog. Anything else is the
        // checklist keyword, a stack path or a literal list of labels.
        if (elementsRequired.toLowerCase().startsWith("catalog.")) {

            Catalog catalog = databinding.getAsCatalogRequired(elementsRequired);

            initCatalogs(catalog);

        } else {

            // The keyword "checklist" (in any case) takes the stack's first checklist; otherwise
            // the value is resolved as a path on the stack.
            Object objects = databinding.get(DATABINDING_KEY_ELEMENTS) != null && databinding.get(DATABINDING_KEY_ELEMENTS).equalsIgnoreCase("checklist") ? stack.getFirstChecklist() : stack.getForJava(databinding, DATABINDING_KEY_ELEMENTS, false);

            if (objects instanceof Checklist) {
                isOrderCheckList = true;
                elements.addAll(((Checklist) objects).getElements());
            } else {
                // When the value does not resolve to a Checklist, the raw string is treated as
                // labels, so "Roof|Wall|Floor" gives three plain String rows.
                elements.addAll(Arrays.asList(elementsRequired.split("\\|")));
            }
        }

        List<Object> advancedUserInputs = new ArrayList<>();

        // Preselect entries from the previously stored data
        Object data = stack.getForJava(databinding, DATABINDING_KEY_DATA, true);
        // A single InstallReason is wrapped into a one-element list; any other non-null value is
        // taken as the list of previously chosen elements.
        if (data != null) {
            if (data.getClass().equals(InstallReason.class)) {
                advancedUserInputs = new ArrayList<>();
                advancedUserInputs.add(data);
            } else {
                advancedUserInputs = (List<Object>) data;
            }
        }

        int counter = 0;
        for (Object element : elements) {

            View v = LayoutInflater.from(activityV2).inflate(R.layout.component_checkbox_expandable, null);
            CheckBox checkbox = v.findViewById(R.id.check_cb);

            if (element instanceof ChecklistItem) {
                ChecklistItem checklistItem = (ChecklistItem) element;
                checkbox.setText(checklistItem.getDisplayText());
            } else {
                checkbox.setText(element.toString());
            }
            // Catalog info items get a typed input, and checklist items get typed inputs plus live
            // validation. Everything else is preselected by equals against the stored values.
            if (catalogType == CatalogType.INSTALL_SYSTEM_INFORMATION) {
                prepareCatalogItem(element, advancedUserInputs, v, checkbox);
            } else if (isOrderCheckList) {
                prepareCheckListItem(element, v, checkbox);
            } else {
                for (Object i : advancedUserInputs) {
                    if (i.equals(element)) {
                        checkbox.setChecked(true);
                    }
                }

                // Install reasons allow only one choice, so their rows share the listener that
                // unchecks all the others.
                if (this.catalogType == CatalogType.INSTALL_REASON) {
                    checkbox.setOnCheckedChangeListener(this.singleSelectionListener);
                }
            }
            // Row ids are positions: 0 for the first element, 1 for the second, and so on.
            v.setId(counter++);
            this.checkboxes.put(element, v);
            this.checkBoxLayout.addView(v);
        }
        // Added after all element rows, so the free-text row always appears last.
        if (this.optionalFreeText) prepareNonCatalogExpand();
    }

    /**
     * Dispatches on the info item's data type; any type other than BOOLEAN, LONG and OPTION uses a
     * text field.
     */
    private void prepareCatalogItem(Object element, List<Object> advancedUserInputs, View v, CheckBox checkbox) {
        InstallSystemInformation catalogItem = (InstallSystemInformation) element;
        switch (catalogItem.getDataType()) {
            case BOOLEAN:
                prepareExpandBoolean(catalogItem, advancedUserInputs, v, checkbox);
                break;
            case LONG:
                prepareExpandLong(catalogItem, advancedUserInputs, v, checkbox);
                break;
            case OPTION:
                prepareExpandOptions(catalogItem, advancedUserInputs, v, checkbox);
                break;
            default:
                prepareExpandDefault(catalogItem, advancedUserInputs, v, checkbox);
                break;
        }
    }

    private void prepareCheckListItem(Object element, View v, CheckBox checkbox) {
        ChecklistItem checklistItem = (ChecklistItem) element;

        // Flags a required item that has no stored value yet. The next step removes that flag
        // again when check_required is off, so markers only show when checking is enabled.
        if (checklistItem.isRequired() && checklistItem.getValue() == null) {
            checkbox.setError("");
        }

        if (!isCheckRequired()) {
            checkbox.setError(null);
        }
        // The LIST display type always uses the dropdown fed by the item element's options,
        // whatever the data type.
        if (checklistItem.getDisplayType() == DisplayType.LIST) {
            prepareDisplayTypeList(checklistItem, v, checkbox);
        } else {
            switch (checklistItem.getDataType()) {
                case BOOLEAN:
                    prepareExpandBoolean(checklistItem, v, checkbox);
                    break;
                case LONG:
                    prepareExpandLong(checklistItem, v, checkbox);
                    break;
                case OPTION:
                    prepareExpandOptions(checklistItem, v, checkbox);
                    break;
                default:
                    prepareExpandDefault(checklistItem, v, checkbox);
                    break;
            }
        }
    }

    /**
     * Fills filter from the "filter" databinding string. For example, "3, 5" contains "," so it
     * splits into "3" and " 5", which trim to 3 and 5; "7" has no separator and gives just 7.
     * Tokens that don't parse as integers are logged and skipped, so "3,x" leaves only 3.
     */
    private void readFilter() {
        filter.clear(); // just in case

        String filterStr = databinding.get(DATABINDING_KEY_FILTER);

        // A null or empty filter leaves the list empty, which lets every element pass.
        if (filterStr != null && filterStr.length() > 0) {

            String detectedSeparator = null;

            for (String separator : FILTER_SEPARATORS) {

                if (filterStr.contains(separator)) {
                    detectedSeparator = separator;
                    break;
                }
            }

            String[] filterStrArray;
            if (detectedSeparator != null) {
                // Pattern.quote is needed because split takes a regex, and "|" on its own would
                // split between every character.
                filterStrArray = filterStr.split(Pattern.quote(detectedSeparator));
            } else {
                filterStrArray = new String[]{filterStr};
            }

            for (String str : filterStrArray) {
                try {
                    filter.add(Integer.valueOf(str.trim()));
                } catch (Exception ex) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "CheckboxComponent#readFilter, ex=" + ex);
                }
            }
        }

    }

    /**
     * Turns catalog elements into typed model objects for the catalog's type. When a filter is
     * set, only elements whose catId is in it are kept.
     */
    private void initCatalogs(Catalog catalog) {

        this.optionalFreeText = false; // should be false always for cat

        this.catalogType = catalog.getType();
        this.elements.clear();

        readFilter();

        // Both ids are read before the switch, so the stack must hold an order with a branch and a
        // type even for catalog types that don't use them.
        int branchId = stack.getOrder().getBranch().getId();
        int orderTypeId = stack.getOrder().getType().getId();

        switch (this.catalogType) {

            // Branch, order type and checklist catalogs take all elements, with only the id filter
            // applied.
            case BRANCH:
                for (Element e : catalog.getElements()) {

                    if (filter.size() != 0 && !filter.contains(e.getCatId())) continue;
                    elements.add(new Branch(e));
                }
                break;
            case ORDER_TYPE:
                for (Element e : catalog.getElements()) {

                    if (filter.size() != 0 && !filter.contains(e.getCatId())) continue;
                    elements.add(new OrderType(e));
                }
                break;
            case INSTALL_SYSTEM_INFORMATION:
                // These types ask the catalog for the elements matching the order's branch and
                // order type.
                for (Element e : catalog.getElements(branchId, orderTypeId)) {

                    if (filter.size() != 0 && !filter.contains(e.getCatId())) continue;
                    elements.add(new InstallSystemInformation(e));
                }
                break;
            case INSTALL_FAULT:
                for (Element e : catalog.getElements(branchId, orderTypeId)) {
                    if (filter.size() != 0 && !filter.contains(e.getCatId())) continue;
                    elements.add(new InstallFault(e));
                }
                break;
            case OPTION:
                for (Element e : catalog.getElements(branchId, orderTypeId)) {

                    if (filter.size() != 0 && !filter.contains(e.getCatId())) continue;
                    elements.add(new Option(e));
                }
                break;
            case INSTALL_REASON:
                for (Element e : catalog.getElements()) {
                    // Install reasons and types check availability per element and then apply the
                    // id filter, so with filter [2] only an available element with catId 2 is
                    // kept.
                    if (e.availableFor(branchId, orderTypeId)) {
                        if (filter.size() == 0 || filter.contains(e.getCatId())) {
                            elements.add(new InstallReason(e));
                        }
                    }

                }
                break;
            case INSTALL_TYPE:
                for (Element e : catalog.getElements()) {
                    if (e.availableFor(branchId, orderTypeId)) {
                        if (filter.size() == 0 || filter.contains(e.getCatId())) {
                            elements.add(new InstallType(e));
                        }
                    }
                }
                break;

            case CHECKLIST:
                for (Element e : catalog.getElements()) {

                    if (filter.size() != 0 && !filter.contains(e.getCatId())) continue;
                    elements.add(new ChecklistElement(e));
                }
                break;

            case CHECKLIST_ITEM:
                for (Element e : catalog.getElements()) {

                    if (filter.size() != 0 && !filter.contains(e.getCatId())) continue;
                    elements.add(new ChecklistItemElement(e));
                }
                break;
        }

    }

    /**
     * The listener only reacts to a box becoming checked, and then it unchecks every other row.
     * Those unchecks fire the listener again with false, which does nothing, so there is no
     * cascade.
     */
    private void prepareSingleSelection() {
        this.singleSelectionListener = (compoundButton, ischecked) -> {
            if (ischecked) {
                for (Map.Entry<Object, View> entry : checkboxes.entrySet()) {
                    CheckBox cb = entry.getValue().findViewById(R.id.check_cb);
                    if (!compoundButton.equals(cb)) {
                        cb.setChecked(false);
                    }
                }
            }
        };
    }

    /**
     * Finds the stored input with the same id as this catalog item, checks its row, shows the
     * radio group and selects true or false. parseBoolean yields true only for "true" in any case,
     * so "yes" or null selects the false button.
     */
    private void prepareExpandBoolean(InstallSystemInformation catalogItem, List<Object> advancedUserInputs, View v, CheckBox checkbox) {
        RadioGroup radioGroup = v.findViewById(R.id.check_rg);
        for (InstallSystemInformation i : (List<InstallSystemInformation>) (List) advancedUserInputs) {
            if (i.getId().equals(catalogItem.getId())) {
                checkbox.setChecked(true);
                radioGroup.setVisibility(View.VISIBLE);
                try {
                    if (Boolean.parseBoolean(i.getValue())) {
                        radioGroup.check(R.id.check_rb_true);
                    } else {
                        radioGroup.check(R.id.check_rb_false);
                    }
                } catch (Exception e) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "CheckboxComponent#prepareExpandBoolean, ex=" + e);
                }
            }
        }
        // Wires the box to the radio group through ExpandOnCheckedChangeListener, so the input
        // follows the checkbox.
        checkbox.setOnCheckedChangeListener(new ExpandOnCheckedChangeListener(radioGroup));
    }

    /**
     * In the checklist variant, a non-null stored value alone marks the item as checked.
     */
    private void prepareExpandBoolean(ChecklistItem i, View v, CheckBox checkbox) {
        RadioGroup radioGroup = v.findViewById(R.id.check_rg);
        if (i.getValue() != null) {
            checkbox.setChecked(true);
            radioGroup.setVisibility(View.VISIBLE);
            try {
                if (Boolean.parseBoolean(i.getValue())) {
                    radioGroup.check(R.id.check_rb_true);
                } else {
                    radioGroup.check(R.id.check_rb_false);
                }
            } catch (Exception e) {
                Bugfender.e(WfcApplicationKt.getTAG(this), "CheckboxComponent#prepareExpandBoolean, ex=" + e);
            }
        }
        // Both the box and the radio choice report back through onChecklistItemChanged, so the
        // item's error marker is refreshed after each change.
        checkbox.setOnCheckedChangeListener(new ExpandChecklistItemListener(radioGroup, i, this));
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onChecklistItemChanged(i));

    }

    /**
     * Date values are epoch-millisecond strings. The shown text uses dd.MM.yyyy, while the tag
     * keeps the millis, which is what retrieveData writes back.
     */
    private void prepareExpandLong(InstallSystemInformation catalogItem, List<Object> advancedUserInputs, View v, CheckBox checkbox) {
        TextView tVDate = v.findViewById(R.id.check_tv_date);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();

        for (InstallSystemInformation i : (List<InstallSystemInformation>) (List) advancedUserInputs) {
            if (i.getId().equals(catalogItem.getId())) {
                checkbox.setChecked(true);
                tVDate.setVisibility(View.VISIBLE);
                try {
                    // A value that isn't a number is logged; the date view is then visible but
                    // keeps no text or tag.
                    calendar.setTimeInMillis(Long.parseLong(i.getValue()));
                    tVDate.setText(sdf.format(calendar.getTime()));
                    tVDate.setTag(calendar.getTimeInMillis());
                } catch (Exception ex) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "CheckboxComponent#prepareExpandLong, ex=" + ex);
                }
            }
        }

        // The calendar is shared with the click handler below, so the picker opens at the stored
        // or last picked date, or at today when there is none. Only year, month and day are
        // replaced; the time of day stays as the calendar had it.
        DatePickerDialog.OnDateSetListener date = (view1, year, monthOfYear, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            tVDate.setText(sdf.format(calendar.getTime()));
            tVDate.setTag(calendar.getTimeInMillis());
        };
        tVDate.setOnClickListener(view -> new DatePickerDialog(activityV2, R.style.DatePickerDialogTheme, date, calendar.get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());

        checkbox.setOnCheckedChangeListener(new ExpandOnCheckedChangeListener(tVDate));
    }

    private void prepareExpandLong(ChecklistItem i, View v, CheckBox checkbox) {
        TextView tVDate = v.findViewById(R.id.check_tv_date);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        if (i.getValue() != null) {
            checkbox.setChecked(true);
            tVDate.setVisibility(View.VISIBLE);
            try {
                calendar.setTimeInMillis(Long.parseLong(i.getValue()));
                tVDate.setText(sdf.format(calendar.getTime()));
                tVDate.setTag(calendar.getTimeInMillis());
            } catch (Exception ex) {
                Bugfender.e(WfcApplicationKt.getTAG(this), "CheckboxComponent#prepareExpandLong, ex=" + ex);
            }
        }

        // Works as in the catalog variant, except that picking a date also revalidates the item.
        DatePickerDialog.OnDateSetListener date = (view1, year, monthOfYear, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            tVDate.setText(sdf.format(calendar.getTime()));
            tVDate.setTag(calendar.getTimeInMillis());
            onChecklistItemChanged(i);
        };

        tVDate.setOnClickListener(view -> new DatePickerDialog(activityV2, R.style.DatePickerDialogTheme, date, calendar.get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());

        checkbox.setOnCheckedChangeListener(new ExpandChecklistItemListener(tVDate, i, this));
    }

    private void prepareExpandDefault(InstallSystemInformation catalogItem, List<Object> advancedUserInputs, View v, CheckBox checkbox) {
        EditText et = v.findViewById(R.id.check_et);

        // DOUBLE gets a decimal number keyboard; all other types get sentence-capitalized text.
        if (catalogItem.getDataType() == DataType.DOUBLE) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        for (InstallSystemInformation i : (List<InstallSystemInformation>) (List) advancedUserInputs) {
            if (i.getId().equals(catalogItem.getId())) {
                checkbox.setChecked(true);
                et.setText(i.getValue());
                et.setVisibility(View.VISIBLE);
            }
        }

        checkbox.setOnCheckedChangeListener(new ExpandOnCheckedChangeListener(et));
    }

    private void prepareExpandDefault(ChecklistItem i, View v, CheckBox checkbox) {
        EditText et = v.findViewById(R.id.check_et);
        if (i.getDataType() == DataType.DOUBLE) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        if (i.getValue() != null) {
            checkbox.setChecked(true);
            et.setText(i.getValue());
            et.setVisibility(View.VISIBLE);
        }

        checkbox.setOnCheckedChangeListener(new ExpandChecklistItemListener(et, i, this));

        // Revalidates after every edit, so the error marker follows the text as it is typed.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onChecklistItemChanged(i);
            }
        });
    }

    /**
     * The dropdown lists the item's option entries. The stored value is mapped to its OptionItem
     * through getSelectedOption and selected by its position in the adapter.
     */
    private void prepareExpandOptions(InstallSystemInformation catalogItem, List<Object> advancedUserInputs, View v, CheckBox checkbox) {
        Spinner options = v.findViewById(R.id.check_dd);
        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<>(activityV2, R.layout.component_dropdown_item_left, catalogItem.getOption().getOptions());
        options.setAdapter(adapter);

        for (InstallSystemInformation i : (List<InstallSystemInformation>) (List) advancedUserInputs) {
            if (i.getId().equals(catalogItem.getId())) {
                checkbox.setChecked(true);
                options.setSelection(adapter.getPosition(catalogItem.getSelectedOption(i.getValue())));
                options.setVisibility(View.VISIBLE);
            }
        }

        checkbox.setOnCheckedChangeListener(new ExpandOnCheckedChangeListener(options));
    }

    private void prepareExpandOptions(ChecklistItem i, View v, CheckBox checkbox) {
        Spinner options = v.findViewById(R.id.check_dd);
        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<>(activityV2, R.layout.component_dropdown_item_left, i.getOption().getOptions());
        options.setAdapter(adapter);

        if (i.getValue() != null) {
            checkbox.setChecked(true);
            options.setSelection(adapter.getPosition(i.getSelectedOption(i.getValue())));
            options.setVisibility(View.VISIBLE);
        }

        checkbox.setOnCheckedChangeListener(new ExpandChecklistItemListener(options, i, this));
    }

    /**
     * Takes the options from the checklist item's element. The stored value selects the option
     * with the same value, or the first option when none matches: with values "A" and "B", a
     * stored "B" selects position 1 and "X" selects position 0.
     */
    private void prepareDisplayTypeList(ChecklistItem i, View v, CheckBox checkbox) {
        Spinner dropdown = v.findViewById(R.id.check_dd);

        List<OptionItem> list = i.getChecklistItemElement().getOption().getOptions();
        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<>(activityV2, R.layout.component_dropdown_item_left, list);

        dropdown.setAdapter(adapter);

        // The emptiness check is needed because orElse(list.get(0)) is evaluated even when a match
        // exists, and it would fail on an empty list.
        if (i.getValue() != null && !list.isEmpty()) {
            checkbox.setChecked(true);
            dropdown.setSelection(adapter.getPosition(list.stream().filter(o -> o.getValue().equals(i.getValue())).findFirst().orElse(list.get(0))));
            dropdown.setVisibility(View.VISIBLE);
        }

        checkbox.setOnCheckedChangeListener(new ExpandChecklistItemListener(dropdown, i, this));
    }

    /**
     * Adds the "other" row with a text field, labelled from expandable_text_label or a default
     * string resource. It is kept outside the checkboxes map, so only retrieveData reads it, and
     * only for a String target.
     */
    private void prepareNonCatalogExpand() {
        View v = LayoutInflater.from(activityV2).inflate(R.layout.component_checkbox_expandable, null);
        optionalCheckbox = v.findViewById(R.id.check_cb);

        Object expandedlabelObj = stack.getForJava(databinding, DATABINDING_KEY_LABEL_EXPANDABLE_TEXT, false);

        if (expandedlabelObj != null) {
            optionalCheckbox.setText(expandedlabelObj.toString());
        } else {
            optionalCheckbox.setText(R.string.checkbox_other_default);
        }

        optionalEditText = v.findViewById(R.id.check_et);
        optionalCheckbox.setOnCheckedChangeListener(new ExpandOnCheckedChangeListener(optionalEditText));

        this.checkBoxLayout.addView(v);
    }


    /**
     * Copies each checked row's input into its model object, collects the checked elements into a
     * list, then stores the result in the "data" target in a form chosen by that target's type. It
     * always returns true, and nothing is stored when no data key is configured or its type can't
     * be determined.
     */
    @Override
    public boolean retrieveData() {

        // The order follows HashMap iteration, not the on-screen order.
        List<Object> checked = new ArrayList<>();

        for (Map.Entry<Object, View> entry : checkboxes.entrySet()) {
            CheckBox cb = entry.getValue().findViewById(R.id.check_cb);
            if (cb.isChecked()) {

                // Only checked rows get their values copied; unchecked model objects keep whatever
                // value they had.
                if (catalogType == CatalogType.INSTALL_SYSTEM_INFORMATION) {
                    setDataToInstallSystemInformation(entry.getKey(), entry.getValue());
                }

                if (isOrderCheckList) {
                    setDataToCheckListItem(entry.getKey(), entry.getValue());
                }

                checked.add(entry.getKey());
            }
        }

        boolean hasDatabindingMap = databinding.get(DATABINDING_KEY_DATA) != null;
        Class<?> forJavaType = hasDatabindingMap ? stack.getDataTypeOnly(databinding, DATABINDING_KEY_DATA) : null;

        if (forJavaType != null) {

            if (forJavaType.equals(String.class)) {

                // The free text joins the checked list only for a String target, so with "Roof"
                // checked and "Shed" typed the stored string is "[Roof, Shed]". With nothing
                // checked it is "[]".
                if (optionalFreeText && optionalCheckbox.isChecked()) {
                    checked.add(optionalEditText.getText().toString());
                }

                // A single value is stored as is, several values as the list's string form
                if (checked.size() == 1) {
                    stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, checked.get(0).toString());
                } else {
                    stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, checked.toString());
                }
            } else if (forJavaType.equals(InstallReason.class)) {
                // With single selection at most one reason is checked. When none is, the target is
                // left untouched and a message is logged.
                if (!checked.isEmpty()) {
                    stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, checked.get(0));
                } else {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "CheckBoxComponent#retrieveData - VORSICHT: Montagegrund ist nicht vorhanden! Um eine Exception zu vermeiden, wird das DatabindingSet nicht ausgeführt.");
                }
            } else {
                // Other target types receive the list of checked elements as it is.
                stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, checked);
            }
        }
        return true;
    }

    /**
     * Writes the row's input into the info item according to its data type.
     */
    private void setDataToInstallSystemInformation(Object element, View v) {

        InstallSystemInformation i = (InstallSystemInformation) element;

        switch (i.getDataType()) {
            case BOOLEAN:
                // When neither radio button is selected, the value is left as it was.
                if (((RadioGroup) v.findViewById(R.id.check_rg)).getCheckedRadioButtonId() == R.id.check_rb_true) {
                    i.setValue("true");
                }
                if (((RadioGroup) v.findViewById(R.id.check_rg)).getCheckedRadioButtonId() == R.id.check_rb_false) {
                    i.setValue("false");
                }
                break;
            case LONG:
                // The date view's tag holds the millis set at load time or by the picker.
                i.setValue(String.valueOf(v.findViewById(R.id.check_tv_date).getTag()));
                break;
            case OPTION:
                // Stores the value of the selected OptionItem, not its display text.
                i.setValue(((OptionItem) ((Spinner) v.findViewById(R.id.check_dd)).getSelectedItem()).getValue());
                break;
            default:
                i.setValue(((EditText) v.findViewById(R.id.check_et)).getText().toString());
                break;
        }
    }

    /**
     * Performs the same write-back for checklist items, except that the LIST display type reads
     * the dropdown first, whatever the data type.
     */
    private void setDataToCheckListItem(Object element, View v) {

        ChecklistItem i = (ChecklistItem) element;

        if (i.getDisplayType() == DisplayType.LIST) {
            i.setValue(((OptionItem) ((Spinner) v.findViewById(R.id.check_dd)).getSelectedItem()).getValue());
        } else {
            switch (i.getDataType()) {
                case BOOLEAN:
                    if (((RadioGroup) v.findViewById(R.id.check_rg)).getCheckedRadioButtonId() == R.id.check_rb_true) {
                        i.setValue("true");
                    }
                    if (((RadioGroup) v.findViewById(R.id.check_rg)).getCheckedRadioButtonId() == R.id.check_rb_false) {
                        i.setValue("false");
                    }
                    break;
                case LONG:
                    i.setValue(String.valueOf(v.findViewById(R.id.check_tv_date).getTag()));
                    break;
                case OPTION:
                    i.setValue(((OptionItem) ((Spinner) v.findViewById(R.id.check_dd)).getSelectedItem()).getValue());
                    break;
                default:
                    i.setValue(((EditText) v.findViewById(R.id.check_et)).getText().toString());
                    break;
            }
        }
    }


    /**
     * Defaults to false when check_required is not configured.
     */
    private boolean isCheckRequired() {
        return databinding.getAsBoolean(DATABINDING_KEY_CHECK_REQUIRED, false);
    }

    /**
     * Clears the label's error first. When check_required is set, plain and catalog lists need at
     * least one checked row, so an empty list fails. Checklists need every required item to pass
     * validateChecklistItem. Without check_required, everything passes.
     */
    @Override
    public ValidationResult validate() {
        tv.setError(null);

        if (!isOrderCheckList) {
            if (isCheckRequired()) {
                boolean selectedAny = false;

                // Mindestens Ein selektiert
                for (Map.Entry<Object, View> entry : checkboxes.entrySet()) {
                    CheckBox cb = entry.getValue().findViewById(R.id.check_cb);
                    if (cb.isChecked()) {
                        selectedAny = true;
                    }
                }

                if (selectedAny) return ValidationResult.Success.INSTANCE;
                else {
                    // An empty error text on the label marks the failure.
                    tv.setError("");
                    return new ValidationResult.Failed();
                }

            } else return ValidationResult.Success.INSTANCE;
        } else {
            // Rows of a checklist are keyed by ChecklistItem, which the cast below relies on.
            if (isCheckRequired()) {
                for (Map.Entry<Object, View> entry : checkboxes.entrySet()) {

                    ChecklistItem i = (ChecklistItem) entry.getKey();

                    boolean isItemCorrect = validateChecklistItem(i);
                    if (i.isRequired() && !isItemCorrect) return new ValidationResult.Failed();
                }
                return ValidationResult.Success.INSTANCE;
            }
            return ValidationResult.Success.INSTANCE;
        }
    }

    private boolean validateChecklistItems() {

        for (Map.Entry<Object, View> entry : checkboxes.entrySet()) {

            ChecklistItem i = (ChecklistItem) entry.getKey();

            boolean isItemCorrect = validateChecklistItem(i);
            if (i.isRequired() && !isItemCorrect) return false;
        }
        return true;
    }

    /**
     * Non-required items always pass, and required ones must be checked. A checked required item
     * also needs its input filled: a dropdown selection for LIST, a radio choice for BOOLEAN, a
     * date tag for LONG, or non-empty text for DOUBLE or STRING. Other types pass once checked.
     */
    private boolean validateChecklistItem(ChecklistItem checklistItem) {

        if (checklistItem.isRequired()) {
            View checklistItemView = checkboxes.get(checklistItem);
            CheckBox cb = checklistItemView.findViewById(R.id.check_cb);
            if (cb.isChecked()) {
                if (checklistItem.getDisplayType() == DisplayType.LIST) {
                    return ((Spinner) checklistItemView.findViewById(R.id.check_dd)).getSelectedItem() != null;
                } else {
                    switch (checklistItem.getDataType()) {
                        case BOOLEAN:
                            int selectedId = ((RadioGroup) checklistItemView.findViewById(R.id.check_rg)).getCheckedRadioButtonId();
                            return (selectedId == R.id.check_rb_true) || (selectedId == R.id.check_rb_false);
                        case LONG:
                            return checklistItemView.findViewById(R.id.check_tv_date).getTag() != null;
                        case DOUBLE:
                        case STRING:
                            return ((TextView) checklistItemView.findViewById(R.id.check_et)).getText().length() > 0;
                        default:
                            return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean hideThisComponent() {
        return false;
    }

    /**
     * Called back from the checklist listeners and from this class's input watchers to refresh one
     * row's error marker. The item must be a key in checkboxes, so it has to come from the current
     * build.
     */
    @Override
    public void onChecklistItemChanged(ChecklistItem item) {
        View view = checkboxes.get(item);
        CheckBox checkBoxView = view.findViewById(R.id.check_cb);
        if (validateChecklistItem(item)) {
            checkBoxView.setError(null);
        } else {
            checkBoxView.setError("");
        }
    }
}
