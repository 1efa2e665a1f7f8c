/*
 * Holds one work order mapped from JSON with Gson annotations: install dates, addresses, devices,
 * checklists, measurements and display data, plus logic built on these fields. The consumer
 * address, found by getAddressByType, drives the grouping parameters, the map marker position and
 * snippet used for clustering, and part of the hash. Search works in two steps: contains decides
 * whether an order matches, and getSearchLabel builds the label tree that shows where it matched,
 * each in a variant gated by SearchFlags. Several list getters replace a null field with an empty
 * list, and the color getters normalize the stored hex string in place.
 */
package de.norlerex.dev.wfc.model;

import android.content.Context;
import android.graphics.Color;

import androidx.core.util.Pair;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.gui.other.SearchItem;
import de.norlerex.dev.wfc.gui.other.SearchLabel;
import de.norlerex.dev.wfc.model.grouping.GroupingMethod;
import de.norlerex.dev.wfc.model.maintenance.Comment;
import de.norlerex.dev.wfc.model.maintenance.DynamicChecklist;
import de.norlerex.dev.wfc.model.maintenance.FunctionalLocation;
import de.norlerex.dev.wfc.model.maintenance.Item;
import de.norlerex.dev.wfc.model.maintenance.Remark;
import de.norlerex.dev.wfc.model.maintenance.Resource;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.OrderService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Auftrag fuer TechnikerAuftraege.
 * Speichert benoetigte Auftragsdaten und einen Status des Auftrags.
 * Darueber hinaus gibt es erweiternde Funktionen.
 */
public class Order implements GroupingMethod.Groupable, ClusterItem {

    public static final String BINDING_CLASSNAME = "Order";

    //Allgemeine Daten
    private transient SyncState syncState;
    
    /**
     * The order's identity: equals and equalTo compare only this value, and a color change is sent
     * to the server under it.
     */
    @SerializedName("id")
    private int id;
    private List<Comment> comments;
    private List<Remark> remarks;

    //Status
    private String reason;

    //Installationsdaten
    private FunctionalLocation functionalLocation;

    @SerializedName("no")
    private String no;

    @SerializedName("type")
    private OrderType type;

    @SerializedName("subType")
    private String subType;

    @SerializedName("branch")
    private Branch branch;
    /**
     * Together with endInstallDate this forms the appointment window read by getDateString,
     * getTimeString, getInstallDatesOrNull and hashCode.
     */
    @SerializedName("startInstallDate")
    private Calendar startInstallDate;
    @SerializedName("endInstallDate")
    private Calendar endInstallDate;

    @SerializedName("meterPoint")
    private String meterPoint;
    @SerializedName("measureConcept")
    private String measureConcept;

    private int systemType;

    private String systemTypeName;

    private String systemNo;

    @SerializedName("installSystemInformation")
    private List<InstallSystemInformation> installSystemInformation;

    @SerializedName("addresses")
    private List<Address> addresses;

    //Geraete
    @SerializedName("devices")
    private List<Device> devices = new ArrayList<>();
    private List<DeviceLocation> deviceLocations;

    @SerializedName("installFaults")
    private List<InstallFault> installFaults;

    private InstallationStatus installationStatus;

    private String extOrderNo;

    //Monteursdaten
    @SerializedName("installDate")
    private Calendar installDate;

    @SerializedName("installReason")
    private InstallReason installReason;

    @SerializedName("externKey")
    private String externKey;

    @SerializedName("lastInstallState")
    private String lastInstallState;

    @SerializedName("readingDistrict")
    private String readingDistrict;

    @SerializedName("readingSequence")
    private String readingSequence;

    private String readingReason;

    @SerializedName("documents")
    private String documents;

    @SerializedName("workingTime")
    private Integer workingTime;

    @SerializedName("remarkFromTechnician")
    private String remarkFromTechnician;

    @SerializedName("remarkToTechnician")
    private String remarkToTechnician;

    /**
     * Filled from the JSON key items; it has no initializer, so getMaintenanceItems returns null
     * when nothing was set.
     */
    @SerializedName("items")
    private List<Item> maintenanceItems;

    @SerializedName("checklists")
    private List<Checklist> checklists;

    //Messungen
    private boolean levelMeasurementSuccess = false;

    /**
     * Initialized here, but the setter can store null, which getLevelMeasurements repairs on read.
     */
    private List<LevelMeasurement> levelMeasurements = new ArrayList<>();

    //Antenneninformationen
    @SerializedName("signalStrength")
    private String signalStrength;

    @SerializedName("hasPlugTerminal")
    private Boolean hasPlugTerminal;

    @SerializedName("functionTestSuccessful")
    private Boolean functionTestSuccessful;

    //Faelle
    @Deprecated
    @SerializedName("positiveCaseProcessId")
    private Integer positiveCaseProcessId;

    @Deprecated
    @SerializedName("negativeCaseProcessId")
    private Integer negativeCaseProcessId;

    private List<DynamicChecklist> dynamicChecklists;
    private String objectClass;
    private String originType;
    private String ratingCode;
    private Resource resource;

    //ClusterItem
    private transient Cluster<Order> cluster;
    @SerializedName("planningDate")
    private Calendar planningDate;

    //Novchecklist
    @SerializedName("montageLastMnt")
    private String montageLastMnt;

    @SerializedName("gridLevel")
    private String gridLevel;

    @SerializedName("meteringLevel")
    private String meteringLevel;

    @SerializedName("requirementType")
    private String requirementType;

    @SerializedName("readingGroup")
    private String readingGroup;

    private Calendar modifiedInstallDate;

    private String inspector;

    private Calendar inspectionDate;

    private String meterReader;

    private Balance balance;

    private String blockingPreventionReason;

    private boolean calcTravelCosts;

    private boolean isFixedInstallDate;

    /**
     * Boxed, so null means not given; getInstallDatesOrNull treats only true as required.
     */
    private Boolean installDateRequired;

    private Boolean isExternalAntennaInstalled;

    /**
     * Mapped from the JSON key fromPool and read through isFromPool.
     */
    @SerializedName("fromPool")
    private boolean isFromPool;

    private String pcCacheOne;

    /**
     * When set, setDateToDevices uses this date instead of the current time and also overwrites
     * dates that devices already have.
     */
    private Calendar pcCacheDeviceDate;

    /**
     * Mapped from the JSON key color; it may be stored with or without a leading #, and the color
     * getters add the # and clear black in place.
     */
    @SerializedName("color")
    private String hexColor;
    private String fixAssemblyDateColor;

    @Deprecated
    private boolean hasDeviceLocation;

    public InstallationStatus getInstallationStatus() {
        return installationStatus;
    }

    public boolean isLevelMeasurementSuccess() {
        return levelMeasurementSuccess;
    }

    public void setLevelMeasurementSuccess(boolean levelMeasurementSuccess) {
        this.levelMeasurementSuccess = levelMeasurementSuccess;
    }

    /**
     * Creates and stores an empty list when the field is null, so items added to the returned list
     * stay on the order.
     */
    public List<LevelMeasurement> getLevelMeasurements() {
        if(levelMeasurements == null) {
            levelMeasurements = new ArrayList<>();
        }

        return levelMeasurements;
    }

    public void setLevelMeasurements(List<LevelMeasurement> levelMeasurements) {
        this.levelMeasurements = levelMeasurements;
    }

    /**
     * Unlike getDevices or getAddresses, a null field yields a new empty list that is not stored,
     * so adding to it does not change the order; call setDynamicChecklists to attach a list.
     */
    public List<DynamicChecklist> getDynamicChecklists() {
        return dynamicChecklists == null ? new ArrayList<>() : dynamicChecklists;
    }

    public void setDynamicChecklists(List<DynamicChecklist> dynamicChecklists) {
        this.dynamicChecklists = dynamicChecklists;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public String getOriginType() {
        return originType;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public String getRatingCode() {
        return ratingCode;
    }

    public void setRatingCode(String ratingCode) {
        this.ratingCode = ratingCode;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public FunctionalLocation getFunctionalLocation() {
        return functionalLocation;
    }

    public void setFunctionalLocation(FunctionalLocation functionalLocation) {
        this.functionalLocation = functionalLocation;
    }

    /**
     * May return null, because the field has no initializer and no null replacement.
     */
    public List<Item> getMaintenanceItems() {
        return maintenanceItems;
    }

    public void setMaintenanceItems(List<Item> maintenanceItems) {
        this.maintenanceItems = maintenanceItems;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public List<Remark> getRemarks() {
        return remarks;
    }

    public void setRemarks(List<Remark> remarks) {
        this.remarks = remarks;
    }

    /**
     * syncState is transient, so Gson never fills it; after deserialization it stays null and
     * reads as DISABLED until setSyncState is called.
     */
    public SyncState getSyncState() {
        return Objects.requireNonNullElse(syncState, SyncState.DISABLED);
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    /**
     * Returns the appointment day as dd.MM.yyyy with day and month padded to two digits, or the
     * fixed text Kein Termin when no start date is set; the end date is not consulted.
     */
    public String getDateString() {
        if(startInstallDate == null) {
            return "Kein Termin";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        return simpleDateFormat.format(startInstallDate.getTime());
    }

    /**
     * Returns the time window as HH:mm - HH:mm. For example, a start at 8:00 and an end at 10:30
     * give 08:00 - 10:30. The result is empty when either bound is missing.
     */
    public String getTimeString() {
        if(startInstallDate == null || endInstallDate == null) return "";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        return simpleDateFormat.format(startInstallDate.getTime()) + " - " + simpleDateFormat.format(endInstallDate.getTime());
    }

    /**
     * Linear scan that returns the first address of the given type, or null. With duplicate types
     * only the first in list order counts. It goes through getAddresses, so a null list is
     * replaced rather than failing.
     */
    public Address getAddressByType(AddressType addressType) {
        for(Address address : getAddresses()) {
            if (address.getType() == addressType) {
                return address;
            }
        }

        return null;
    }

    /**
     * Gibt Parameter zurueck, nach denen der Auftrag gruppiert werden soll.
     * Gibt derzeit alle bereits definierten Parameter zurueck.
     * 0 - Ort
     * 1 - Strasse
     * 2 - Hausnummer + Hausnummernzusatz
     * 3 - Ablesebezirk
     * 4 - Ablesereihenfolge
     *
     * @return String[]
     */
    @Override
    public String[] getGroupingParameters() {
        Address address = getAddressByType(AddressType.CONSUMER);

        // Without a consumer address all five entries are empty strings, even if readingDistrict
        // and readingSequence are set.
        if(address == null) return new String[] { "", "", "", "", "" };

        String[] parameters = new String[5];

        parameters[0] = address.getLocation().getName();
        parameters[1] = address.getLocation().getStreet().getName();
        // House number and suffix are joined with no separator. For example, 12 and a give 12a.
        parameters[2] = address.getLocation().getStreet().getNo() + address.getLocation().getStreet().getOption();
        parameters[3] = readingDistrict;
        parameters[4] = readingSequence;

        //if none are set these can be null
        if(parameters[3] == null) parameters[3] = "";
        if(parameters[4] == null) parameters[4] = "";

        return parameters;
    }

    /**
     * Ueberprueft ob zwei Groupable-Objekte gleich sind.
     * Wird derzeit anhand der Order-ID bestimmt.
     *
     * @param other Zu ueberpruefendes Groupable-Objekt.
     * @return Wenn die Order-IDs gleich sind => true;
     */
    @Override
    public boolean equalTo(GroupingMethod.Groupable other) {
        // Precondition: other must be an Order, because it is cast without a check. Equality here
        // is by id alone.
        return this.id == ((Order) other).id;
    }

    /**
     * Prueft, ob irgendein suchrelevantes Attribut mit dem Suchstring uebereinstimmt.
     *
     * @param s Suchstring
     * @return true, wenn der Suchstring in einem Attribut vorkommt
     */
    public boolean contains(String s) {
        // no, branch and type are dereferenced without null checks, so they must be set before
        // searching. The order number is lowercased but s is not, so s must already be lower case
        // to match there. The first hit among number, branch, type, functional location, devices
        // and addresses returns true.
        if (no.toLowerCase().contains(s)
                || branch.contains(s)
                || type.contains(s)) return true;

        if(functionalLocation != null && functionalLocation.getNo().toLowerCase().contains(s.toLowerCase())) return true;

        for(Device device : getDevices()) {
            if(device.contains(s)) return true;
        }

        for(Address address : getAddresses()) {
            if(address.contains(s)) return true;
        }

        return false;
    }

    public boolean contains(String s, SearchFlags flags) {
        // Each field is tested only when its flag asks for it, in the same order as
        // contains(String).
        if(flags.isOrderNoRequired() && no.toLowerCase().contains(s)) return true;

        if(flags.isBranchRequired() && branch.contains(s)) return true;

        if(flags.isOrderTypeRequired() && type.contains(s)) return true;

        // The functional location number is tested regardless of flags and compared
        // case-insensitively.
        if(functionalLocation != null && functionalLocation.getNo().toLowerCase().contains(s.toLowerCase())) return true;

        if(flags.isDeviceNoRequired()) {
            for (Device device : getDevices()) {
                if (device.contains(s)) return true;
            }
        }

        if(flags.isAddressRequired()) {
            for (Address address : getAddresses()) {
                // An address counts only if its type is enabled in flags and it matches under the
                // same flags.
                if(flags.isAdressTypeRequired(address.getType()) && address.contains(s, flags)) return true;
            }
        }

        return false;
    }

    public SearchLabel getSearchLabel(String searchString, Context context) {
        // Builds a bold root label that shows the upper-cased query in quotes followed by the
        // localized found-in text, then attaches one child label per matching field.
        SearchLabel superLabel = new SearchLabel("\"" + searchString.toUpperCase() + "\" " + context.getString(R.string.found_in_lower), context);
        superLabel.bold(true);

        if(no.toLowerCase().contains(searchString)) {
            // The child item shows the full order number, not only the matched part.
            SearchLabel orderNoSuperLabel = new SearchLabel(R.string.search_flag_order_no, context);
            SearchItem orderNoSearchItem = new SearchItem(no, context);
            orderNoSuperLabel.addItem(orderNoSearchItem);

            superLabel.addLabel(orderNoSuperLabel);
        }

        if(branch.contains(searchString)) {
            SearchLabel branchSuperLabel = new SearchLabel(R.string.search_flag_branch, context);
            SearchItem branchSearchItem = new SearchItem(branch.getValue(), context);
            branchSuperLabel.addItem(branchSearchItem);

            superLabel.addLabel(branchSuperLabel);
        }
        if(type.contains(searchString)) {
            SearchLabel orderTypeSuperLabel = new SearchLabel(R.string.search_flag_order_type, context);
            SearchItem orderTypeSearchItem = new SearchItem(type.getValue(), context);
            orderTypeSuperLabel.addItem(orderTypeSearchItem);

            superLabel.addLabel(orderTypeSuperLabel);
        }

        // The device label is created up front but attached only if at least one device returned a
        // search item, so an order with no matching devices gets no empty device section.
        boolean found = false;
        SearchLabel deviceNoSuperLabel = new SearchLabel(R.string.search_flag_device_no, context);
        for (Device device : getDevices()) {
            // Each device decides whether it matches and returns null when it does not.
            SearchItem deviceNoSearchItem = device.getSearchItem(searchString, context);

            if(deviceNoSearchItem != null) {
                found = true;
                deviceNoSuperLabel.addItem(deviceNoSearchItem);
            }
        }

        if(found) superLabel.addLabel(deviceNoSuperLabel);

        // Each address builds its own label, and null means that address had no match, so it is
        // skipped.
        for (Address address : getAddresses()) {
            SearchLabel searchLabel = address.getSearchLabel(searchString, context);

            if(searchLabel != null) superLabel.addLabel(searchLabel);
        }

        return superLabel;
    }

    /**
     * Builds the same tree as getSearchLabel(String, Context), but each section only when its flag
     * is on, and addresses use the flag-aware label variant.
     */
    public SearchLabel getSearchLabel(String searchString, SearchFlags flags, Context context) {
        SearchLabel superLabel = new SearchLabel("\"" + searchString.toUpperCase() + "\" " + context.getString(R.string.found_in_lower), context);
        superLabel.bold(true);

        if(flags.isOrderNoRequired() && no.toLowerCase().contains(searchString)) {
            SearchLabel orderNoSuperLabel = new SearchLabel(R.string.search_flag_order_no, context);
            SearchItem orderNoSearchItem = new SearchItem(no, context);
            orderNoSuperLabel.addItem(orderNoSearchItem);

            superLabel.addLabel(orderNoSuperLabel);
        }

        if(flags.isBranchRequired() && branch.contains(searchString)) {
            SearchLabel branchSuperLabel = new SearchLabel(R.string.search_flag_branch, context);
            SearchItem branchSearchItem = new SearchItem(branch.getValue(), context);
            branchSuperLabel.addItem(branchSearchItem);

            superLabel.addLabel(branchSuperLabel);
        }
        if(flags.isOrderTypeRequired() && type.contains(searchString)) {
            SearchLabel orderTypeSuperLabel = new SearchLabel(R.string.search_flag_order_type, context);
            SearchItem orderTypeSearchItem = new SearchItem(type.getValue(), context);
            orderTypeSuperLabel.addItem(orderTypeSearchItem);

            superLabel.addLabel(orderTypeSuperLabel);
        }

        if(flags.isDeviceNoRequired()) {
            boolean found = false;
            SearchLabel deviceNoSuperLabel = new SearchLabel(R.string.search_flag_device_no, context);
            for (Device device : getDevices()) {
                SearchItem deviceNoSearchItem = device.getSearchItem(searchString, context);

                if (deviceNoSearchItem != null) {
                    found = true;
                    deviceNoSuperLabel.addItem(deviceNoSearchItem);
                }
            }

            if (found) superLabel.addLabel(deviceNoSuperLabel);
        }

        if(flags.isAddressRequired()) {
            for (Address address : getAddresses()) {
                SearchLabel searchLabel = address.getSearchLabel(searchString, flags, context);

                if(searchLabel != null) superLabel.addLabel(searchLabel);
            }
        }

        return superLabel;
    }

    //Setzt das Ausbautdatum in alle Geräte welche noch keins gesetzt haben.
    public void setDateToDevices() {
        // Falls back to the current time only when no cached device date exists.
        Calendar dateToBeAssigned = pcCacheDeviceDate == null ? Calendar.getInstance() : pcCacheDeviceDate;
        for(Device device : getDevices()) {
            // A device gets the date when it has an action other than Keine Aktion and either has
            // no date yet or a cached date is present, in which case an existing date is
            // overwritten. Devices with a null option are left undated.
            if(device.getOption() != null && !device.getOption().equals("Keine Aktion") && (device.getDate() == null || pcCacheDeviceDate != null)) {
                device.setDate(dateToBeAssigned);
            }

            // Regardless of the device action, every code with no selection is marked selected.
            // Codes already set to false stay false.
            for(Code code : device.getCodes()) {
                if(code.getSelected() == null) code.setSelected(true);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a subclass instance never equals an Order;
        // after that only ids are compared.
        if (o == null || !getClass().equals(o.getClass())) return false;

        Order other = (Order) o;

        return id == other.getId();
    }

    public String getNo() {
        return no;
    }

    public OrderType getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Branch getBranch() {
        return branch;
    }

    public Calendar getStartInstallDate() {
        return startInstallDate;
    }

    public String getSubType() {
        return subType;
    }

    public Calendar getEndInstallDate() {
        return endInstallDate;
    }

    public String getMeasureConcept() {
        return measureConcept;
    }

    public String getMeterPoint() {
        return meterPoint;
    }

    /**
     * Stores an empty list when the field is null, so callers can add to the result and the
     * additions stay on the order.
     */
    public List<InstallSystemInformation> getInstallSystemInformation() {
        if(installSystemInformation == null) installSystemInformation = new ArrayList<>();
        return installSystemInformation;
    }

    /**
     * Stores an empty list when null, so the search and lookup loops can iterate without checks
     * and additions persist.
     */
    public List<Address> getAddresses() {
        if(addresses == null) addresses = new ArrayList<>();
        return addresses;
    }

    /**
     * Stores an empty list when null; setDateToDevices and both search paths rely on this to
     * iterate safely.
     */
    public List<Device> getDevices() {
        if(devices == null) devices = new ArrayList<>();
        return devices;
    }

    /**
     * Never null: a missing remark reads as the empty string, unlike getRemarkToTechnician.
     */
    public String getRemarkFromTechnician() {
        return remarkFromTechnician == null ? "" : remarkFromTechnician;
    }

    public void setRemarkFromTechnician(String remarkFromTechnician) {
        this.remarkFromTechnician = remarkFromTechnician;
    }

    public String getRemarkToTechnician() {
        return remarkToTechnician;
    }

    public void setRemarkToTechnician(String remarkToTechnician) {
        this.remarkToTechnician = remarkToTechnician;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public void setStartInstallDate(Calendar startInstallDate) {
        this.startInstallDate = startInstallDate;
    }

    public void setEndInstallDate(Calendar endInstallDate) {
        this.endInstallDate = endInstallDate;
    }

    public void setMeterPoint(String meterPoint) {
        this.meterPoint = meterPoint;
    }

    public void setMeasureConcept(String measureConcept) {
        this.measureConcept = measureConcept;
    }

    public void setInstallSystemInformation(List<InstallSystemInformation> installSystemInformation) {
        this.installSystemInformation = installSystemInformation;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Same null replacement as getDevices, so the returned list is always the stored one.
     */
    public List<InstallFault> getInstallFaults() {
        if(installFaults == null) installFaults = new ArrayList<>();
        return installFaults;
    }

    public void setInstallFaults(List<InstallFault> installFaults) {
        this.installFaults = installFaults;
    }

    public Calendar getInstallDate() {
        return installDate;
    }

    public void setInstallDate(Calendar installDate) {
        this.installDate = installDate;
    }

    public InstallReason getInstallReason() {
        return installReason;
    }

    public void setInstallReason(InstallReason installReason) {
        this.installReason = installReason;
    }

    public String getExternKey() {
        return externKey;
    }

    public void setExternKey(String externKey) {
        this.externKey = externKey;
    }

    public String getLastInstallState() {
        return lastInstallState;
    }

    public void setLastInstallState(String lastInstallState) {
        this.lastInstallState = lastInstallState;
    }

    public String getReadingDistrict() {
        return readingDistrict;
    }

    public void setReadingDistrict(String readingDistrict) {
        this.readingDistrict = readingDistrict;
    }

    public String getReadingSequence() {
        return readingSequence;
    }

    public void setReadingSequence(String readingSequence) {
        this.readingSequence = readingSequence;
    }

    public String getDocuments() {
        return documents;
    }

    public void setDocuments(String documents) {
        this.documents = documents;
    }

    public Integer getWorkingTime() {
        return workingTime;
    }

    public void setWorkingTime(Integer workingTime) {
        this.workingTime = workingTime;
    }

    /**
     * May return null, because checklists gets no default.
     */
    public List<Checklist> getChecklists() {
        return checklists;
    }

    public void setChecklists(List<Checklist> checklists) {
        this.checklists = checklists;
    }

    public String getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(String signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Boolean getHasPlugTerminal() {
        return hasPlugTerminal;
    }

    public void setHasPlugTerminal(Boolean hasPlugTerminal) {
        this.hasPlugTerminal = hasPlugTerminal;
    }

    public Boolean getFunctionTestSuccessful() {
        return functionTestSuccessful;
    }

    public void setFunctionTestSuccessful(Boolean functionTestSuccessful) {
        this.functionTestSuccessful = functionTestSuccessful;
    }

    public Integer getPositiveCaseProcessId() {
        return positiveCaseProcessId;
    }

    public Integer getNegativeCaseProcessId() {
        return negativeCaseProcessId;
    }

    @Override
    public LatLng getPosition() {
        // The marker position comes from the consumer address coordinates; without a consumer
        // address the marker is placed at the fixed point 1,1.
        Address address = getAddressByType(AddressType.CONSUMER);

        if(address == null) return new LatLng(1, 1);

        return address.getLocation().getCoordinates().getAsLatLng();
    }

    @Override
    public String getTitle() {
        // The marker title is the order number.
        return no;
    }

    @Override
    public String getSnippet() {
        Address address = getAddressByType(AddressType.CONSUMER);

        // Without a consumer address the snippet shows the fixed text Keine Verbrauchsstelle.
        if(address == null) return "Keine Verbrauchsstelle";

        return address.getAddressString();
    }

    /**
     * The cluster field is transient, so the assignment is never serialized and is null after
     * deserialization until setCluster runs.
     */
    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public Calendar getPlanningDate() {
        return planningDate;
    }

    public void setPlanningDate(Calendar planningDate) {
        this.planningDate = planningDate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }



    public String getMontageLastMnt() {
        return montageLastMnt;
    }

    public void setMontageLastMnt(String montageLastMnt) {
        this.montageLastMnt = montageLastMnt;
    }

    @Override
    public Float getZIndex() {
        // No z-index is supplied for the marker.
        return null;
    }

    public String getGridLevel() {
        return gridLevel;
    }

    public void setGridLevel(String gridLevel) {
        this.gridLevel = gridLevel;
    }

    public String getMeteringLevel() {
        return meteringLevel;
    }

    public void setMeteringLevel(String meteringLevel) {
        this.meteringLevel = meteringLevel;
    }

    public String getRequirementType() {
        return requirementType;
    }

    public void setRequirementType(String requirementType) {
        this.requirementType = requirementType;
    }

    public String getReadingGroup() {
        return readingGroup;
    }

    public void setReadingGroup(String readingGroup) {
        this.readingGroup = readingGroup;
    }

    public Calendar getModifiedInstallDate() {
        return modifiedInstallDate;
    }

    public void setModifiedInstallDate(Calendar modifiedInstallDate) {
        // Every assignment is logged, including null.
        WfcApplicationKt.infoLogJava(this, "ModifiedInstallDate gesetzt.");
        this.modifiedInstallDate = modifiedInstallDate;
    }

    @Override
    public int hashCode() {
        // The hash covers number, both install dates and branch value, plus the consumer address
        // and consumer strings when a consumer address exists. branch.getValue is called without a
        // null check, so branch must be set.
        Address address = getAddressByType(AddressType.CONSUMER);

        if(address == null) {
            return Objects.hash(no, startInstallDate, endInstallDate, branch.getValue());
        }

        else {
            return Objects.hash(no, startInstallDate, endInstallDate, branch.getValue(), address.getAddressString(), getAddressByType(AddressType.CONSUMER).getConsumerString());
        }
    }

    public Long getReadingGroupAsInt() {
        try {
            // Trims before parsing, so " 42 " gives 42. A null or non-numeric value lands in the
            // catch, is logged as an error through Bugfender and yields null, so callers must
            // handle null.
            return Long.parseLong(readingGroup.trim());
        }catch (Exception ex) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "Order#getReadingGroupAsInt - readingGroup is not a number! readingGroup = " + readingGroup + ", ex=" + ex );
            return null;
        }

    }

    public String getExtOrderNo() {
        return extOrderNo;
    }

    public void setExtOrderNo(String extOrderNo) {
        this.extOrderNo = extOrderNo;
    }

    public String getMeterReader() {
        return meterReader;
    }

    public void setMeterReader(String meterReader) {
        this.meterReader = meterReader;
    }

    public String getInspector() {
        return inspector;
    }

    public void setInspector(String inspector) {
        this.inspector = inspector;
    }

    public Calendar getInspectionDate() {
        return inspectionDate;
    }

    public void setInspectionDate(Calendar inspectionDate) {
        this.inspectionDate = inspectionDate;
    }

    public String getReadingReason() {
        return readingReason;
    }

    public void setReadingReason(String readingReason) {
        this.readingReason = readingReason;
    }

    /**
     * Returns the Balance typed as Object, so callers need a cast.
     */
    public Object getBalance() {
        return this.balance;
    }

    public void setBalance(Balance balance) {
        this.balance = balance;
    }

    public String getBlockingPreventionReason() {
        return blockingPreventionReason;
    }

    public void setBlockingPreventionReason(String blockingPreventionReason) {
        this.blockingPreventionReason = blockingPreventionReason;
    }

    public int getSystemType() {
        return systemType;
    }

    public void setSystemType(int systemType) {
        this.systemType = systemType;
    }

    public String getSystemTypeName() {
        return systemTypeName;
    }

    public void setSystemTypeName(String systemTypeName) {
        this.systemTypeName = systemTypeName;
    }

    public String getSystemNo() {
        return systemNo;
    }

    public void setSystemNo(String systemNo) {
        this.systemNo = systemNo;
    }

    public boolean isCalcTravelCosts() {
        return calcTravelCosts;
    }

    public void setCalcTravelCosts(boolean calcTravelCosts) {
        this.calcTravelCosts = calcTravelCosts;
    }

    public boolean isFixedInstallDate() { return isFixedInstallDate; }

    public void setFixedInstallDate(boolean fixedInstallDate) { isFixedInstallDate = fixedInstallDate; }

    public Pair<Calendar,Calendar> getInstallDatesOrNull() {

        // Returns a pair only when both dates exist, otherwise null. A warning is logged when
        // installDateRequired is true.
        if(startInstallDate !=null && endInstallDate!=null) {
            return new Pair<>(startInstallDate, endInstallDate);
        }else {
            if(installDateRequired!=null && installDateRequired == true) {
                WfcApplicationKt.warnLogJava(this,"InstallDateRequired aber start oder end ist null!?");
            }
            return null;
        }
    }

    public Boolean getIsExternalAntennaInstalled() {
        return isExternalAntennaInstalled;
    }

    public void setIsExternalAntennaInstalled(Boolean externalAntennaInstalled) {
        isExternalAntennaInstalled = externalAntennaInstalled;
    }

    public String getHexColor() {
        // Normalizes the stored field itself: a missing # is prefixed, so 3366FF becomes #3366FF.
        if(hexColor !=null && !hexColor.contains("#")) {
            hexColor = "#" + hexColor;
        }

        //Schwarz wird als "keine Farbe" behandelt
        if(hexColor!=null && hexColor.contains("000000")) {
            // Any value containing 000000, such as #000000, is cleared from the field itself, so
            // later reads also see no color.
            hexColor=null;
        }

        return hexColor;
    }

    /**
     * Applies the same normalization as getHexColor but returns 0 when there is no color or the
     * color is black, so callers read 0 as no color.
     */
    public int getHexColorAsInt() {
        if(hexColor !=null && !hexColor.contains("#")) {
            hexColor = "#" + hexColor;
        }

        if(hexColor == null) {
            return 0;
        }

        //Schwarz wird als "keine Farbe" behandelt
        if(hexColor.contains("000000")) {
            hexColor=null;
            return 0;
        }

        // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for
        // other shapes.
        return Color.parseColor(hexColor);

    }

    /**
     * Setzt die Farbe und sendet sie an den Server.
     * @param s Farbe als Hex-String
     */
    public void setHexColorAndSendToServer(String s) {
        // The raw string is stored and sent as given; the # prefix and black clearing happen only
        // later, when a getter reads the field.
        this.hexColor = s;

        // Sends the order id and color through the OrderService singleton after the local field
        // has already been updated.
        OrderService.getInstance().sendOrderColor(this.id,s);
    }

    /**
     * Setzt die Farbe, ohne sie an den Server zu senden.
     */
    public void setHexColor(String s) {
        this.hexColor = s;

    }

    public void setHexColor(int i) {
        // Keeps only the low 24 RGB bits and drops alpha, so 0xFF3366FF becomes #3366FF. Black
        // input gives #000000, which the getters then read as no color.
        this.hexColor = String.format("#%06X", (0xFFFFFF & i));
    }

    public String getFixAssemblyDateColor() {
        return fixAssemblyDateColor;
    }

    /**
     * May return null, because deviceLocations has no default.
     */
    public List<DeviceLocation> getDeviceLocations() {
        return deviceLocations;
    }

    public void setDeviceLocations(List<DeviceLocation> deviceLocations) {
        this.deviceLocations = deviceLocations;
    }

    public boolean isHasDeviceLocation() {
        return hasDeviceLocation;
    }

    public void setHasDeviceLocation(boolean hasDeviceLocation) {
        this.hasDeviceLocation = hasDeviceLocation;
    }

    public Boolean getInstallDateRequired() {
        return installDateRequired;
    }

    public void setInstallDateRequired(Boolean installDateRequired) {
        this.installDateRequired = installDateRequired;
    }

    public boolean isFromPool() {
        return isFromPool;
    }

    public void setFromPool(boolean fromPool) {
        isFromPool = fromPool;
    }

    public String getPcCacheOne() {
        return pcCacheOne;
    }

    public void setPcCacheOne(String pcCacheOne) {
        this.pcCacheOne = pcCacheOne;
    }

    public Calendar getPcCacheDeviceDate() {
        return pcCacheDeviceDate;
    }

    public void setPcCacheDeviceDate(Calendar pcCacheDeviceDate) {
        // Setting this changes both the date that setDateToDevices assigns and whether it
        // overwrites existing device dates.
        this.pcCacheDeviceDate = pcCacheDeviceDate;
    }
}
