/*
 * Sends printable lines to a Bluetooth printer over one shared BluetoothServiceV2 connection,
 * picking the byte format from the printer type. printMessages asks the PrinterLayoutManager for
 * its lines and routes them to one writer per type. Each writer sends its bytes and then
 * disconnects. showDeviceList opens DeviceListActivity, and handleActivityResult turns the picked
 * address into a device and calls init on the connection with a callback that can run the stored
 * executer. A static field holds one shared instance, and the nested Types enum maps printer types
 * to the names shown in settings.
 */
package de.norlerex.dev.wfc.services.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stellt Methoden zum Drucken von strukturierten und einfachen Text zur Verfügung.
 */
public class PrinterService {

    /**
     * Request code given to startActivityForResult in showDeviceList; handleActivityResult ignores
     * results with any other code.
     */
    public static final int REQUEST_CONNECT_DEVICE = 4373;

    /**
     * Shared instance read and written through the static accessors; handleActivityResult clears
     * it when resetPrinterService is true.
     */
    private static PrinterService printerService;

    /**
     * Run by the callback passed to btService2.init, but only while useExecuter is true and this
     * is non-null at that moment.
     */
    private Runnable executer = null;
    private boolean useExecuter = false;

    /**
     * Every print path writes through this one connection and ends by calling disconnect on it.
     */
    private final BluetoothServiceV2 btService2 = new BluetoothServiceV2();

    /**
     * @param activity Activity auf der der Drucker-Service benutzt wird.
     */
    public PrinterService(final Activity activity) {
    }

    private void sendDataByte(final byte[] data) {
        btService2.write(data);
    }

    /**
     * Druckt eine beliebige Anzahl von {@link PrinterLine} welche durch den übergebenen
     * {@link PrinterLayoutManager} vorgegeben werden.
     *
     * @param printerLayoutManager Liefert die zu druckenden Zeilen.
     * @param printerType          Drucker-Typ, der die Art der Drucker-Befehle bestimmt.
     */
    public void printMessages(final PrinterLayoutManager printerLayoutManager, final Types printerType) {
        WfcApplicationKt.debugLogJava(this, "Printing with this settings: Layout = " + printerLayoutManager.getLayout() + "; printer = " + printerType.getName());
        // Each of the four Types constants has its own case: ZEBRA and ZEBRA_CPCL send plain
        // string bytes, while MUNBYN and WOOSIM build command bytes through PrinterCommand.
        switch (printerType) {
            case ZEBRA:
                printMessagesZebraLinePrint(printerLayoutManager.getPrinterLines());
                break;
            case ZEBRA_CPCL:
                printMessagesZebraCPCL(printerLayoutManager.getPrinterLines());
                break;
            case MUNBYN:
                printMessagesMunbyn(printerLayoutManager.getPrinterLines());
                break;
            case WOOSIM:
                printMessagesWoosim(printerLayoutManager.getPrinterLines());
                break;
            default:
                throw new IllegalStateException("Druckerauswahl noch nicht implementiert!");
        }
    }

    private void printMessagesZebraLinePrint(final List<PrinterLine> printerLines) {
        for (final PrinterLine line : printerLines) {
            final String preparedLine = line.getLineWithoutSpecialCharacters();
            // A carriage return goes before each line, and two more follow the loop. For lines "A"
            // and "B" the printer gets "\rA", "\rB", then "\r\r".
            final String printLine = "\r" + preparedLine;
            sendDataByte(printLine.getBytes());
            Log.d("PrinterService", "#printMessageZebra - Printer data = " + preparedLine);
        }
        sendDataByte("\r\r".getBytes());
        btService2.disconnect();
    }

    private void printMessagesEscPosPrint(final List<PrinterLine> printerLines) {
        for (final PrinterLine line : printerLines) {
            final String preparedLine = line.getLineWithoutSpecialCharacters();
            final String printLine = "\n" + preparedLine;
            sendDataByte(printLine.getBytes());
            Log.d("PrinterService", "#printMessageZebra - Printer data = " + preparedLine);
        }
        sendDataByte("\n\n".getBytes());
        btService2.disconnect();
    }

    private void printMessagesZebraCPCL(final List<PrinterLine> printerLines) {
        for (final PrinterLine line : printerLines) {
            // CPCL lines are sent exactly as getLine returns them, with no separator and no umlaut
            // replacement, so any line breaks or commands must already be in the text.
            sendDataByte(line.getLine().getBytes());
        }
        btService2.disconnect();
    }

    /**
     * Druckt alle Objekte der Liste mit {@link PrinterCommand#prepareDataToTextPrint(String text, Options FormatOptions)} als Drucker Befehle.
     *
     * @param printerLines Liste die gedruckt werden soll.
     */
    private void printMessagesMunbyn(final List<PrinterLine> printerLines) {
        for (final PrinterLine line : printerLines) {
            Log.d("PrinterService", "#printMessagesMunbyn - Printer data = " + line.getLine());
            // The alignment command is sent before every line, so each line can carry its own
            // alignment from its FormatOptions.
            sendDataByte(PrinterCommand.POS_S_Align(line.getFormatOptions().getFormatAlign()));
            // Umlauts are replaced before encoding, so "Grüße" is sent as "Gruesse".
            sendDataByte(PrinterCommand.prepareDataToTextPrint(replaceSpecialCharacters(line.getPrepairedLine()), line.getFormatOptions()));
        }
        // Two blank lines with default formatting pad the end of the text before the feed and cut
        // commands.
        sendDataByte(PrinterCommand.prepareDataToTextPrint("\n\n", Options.getDefaultOptions()));
        finishPrintCommands();
    }

    private void printMessagesWoosim(final List<PrinterLine> printerLines) {
        for (final PrinterLine line : printerLines) {
            final String preparedLine = replaceSpecialCharacters(line.getPrepairedLine());
            Log.d("PrinterService", "#printMessagesWoosim - Printer data = " + line.getLine());
            // Woosim uses its own encoder and gets no separate alignment command, so any
            // formatting travels inside these bytes.
            sendDataByte(PrinterCommand.prepareDataToTextPrintWoosim(preparedLine, line.getFormatOptions()));
        }
        sendDataByte(PrinterCommand.prepareDataToTextPrintWoosim("\n\n", Options.getDefaultOptions()));
        finishPrintCommands();
    }

    private void finishPrintCommands() {
        // Feeds paper, cuts and re-initialises the printer, then closes the connection; both the
        // Munbyn and the Woosim paths end here.
        sendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(50));
        sendDataByte(PrinterCommand.POS_Set_Cut(1));
        sendDataByte(PrinterCommand.POS_Set_PrtInit());

        btService2.disconnect();
    }

    /**
     * Ergaenzt die Messasge um zwei neue Linien (wenn nicht schon enthalten) für bessere Druckbarkeit.
     *
     * @param message File welche gedruckt werden soll.
     * @return Eine angepasste messasge die gedruckt werden soll.
     */
    private String prepareMessage(String message) {
        if (message.endsWith("\n\n")) {
            return replaceSpecialCharacters(message);
        }
        return message + "\n\n";
    }

    /**
     * Ersatzt Umlaute in einem String.
     *
     * @param message String in dem nach den Umlauten gesucht werden soll.
     * @return Modifizierter String.
     */
    public static String replaceSpecialCharacters(String message) {
        // Only the listed characters are replaced; lowercase umlauts and ß are handled first and
        // uppercase umlauts on the next line, so "Äpfel größer" becomes "Aepfel groesser".
        message = message.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        message = message.replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue");
        return message;
    }

    public static String getDividingLineFromChar(final char dividingChar) {
        // A char argument widens to int and only sets the initial capacity, so the builder starts
        // empty.
        final StringBuilder builder = new StringBuilder(dividingChar);
        // Thirty-two appends give a 32-character line; for '-' the result is 32 dashes.
        for (int i = 0; i < 32; i++) {
            builder.append(dividingChar);
        }
        return builder.toString();
    }

    public void showDeviceList(final Activity activity) {
        // The chosen device comes back through the activity's result with REQUEST_CONNECT_DEVICE.
        activity.startActivityForResult(new Intent(activity, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
    }

    public static void handleActivityResult(final PrinterService printerService, final int requestCode, final int resultCode, final Intent data, final boolean useExecuter, final boolean resetPrinterService, final Activity activity) {
        if (requestCode == REQUEST_CONNECT_DEVICE) {
            // Without an instance there is nothing to connect, so only an internal-error dialog is
            // shown.
            if (printerService == null) {
                Bugfender.e("PrinterService", "PrinterService#handleActivity - PrinterService is null!");
                MessageServiceV2Kt.showDialog("PrinterService", activity, R.string.error, R.string.internal_error);
            } else {
                Bugfender.d("PrinterService", "PrinterService#handleActivityResult - Printer result");
                // Only RESULT_OK with extras goes on; cancelled results and OK results without
                // extras show the printer error dialog.
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                    final BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
                    final String address = data.getExtras().getString(DeviceListActivity.Intent.EXTRA_DEVICE_ADDRESS);
                    // An invalid or missing address is dropped silently: no connection is made and
                    // no dialog is shown.
                    if (BluetoothAdapter.checkBluetoothAddress(address)) {
                        final BluetoothDevice btDevice = btAdapter.getRemoteDevice(address);
                        // useExecuter is stored before init, so the callback sees the value passed
                        // in this call.
                        printerService.setUseExecuter(useExecuter);
                        printerService.btService2.init(btDevice, btAdapter, () -> {
                            // The flag and the executer are read when the callback runs, not when
                            // it is created, so setExecuter can still be called after init.
                            if(printerService.isUseExecuter() && printerService.executer != null) {
                                printerService.executer.run();
                            }
                            return null;
                        });
                        // This clears only the static reference; the callback keeps its own
                        // captured instance and can still run the executer.
                        if(resetPrinterService) {
                            setPrinterService(null);
                        }
                    }
                } else {
                    MessageServiceV2Kt.showDialog(printerService, activity, R.string.error, R.string.error_bt_printer_activity_result);
                }
            }
        }
    }

    public void setExecuter(Runnable executer) {
        this.executer = executer;
    }

    public void setUseExecuter(boolean useExecuter) {
        this.useExecuter = useExecuter;
    }

    public boolean isUseExecuter() {
        return useExecuter;
    }

    public static PrinterService getPrinterService() {
        return printerService;
    }

    public static void setPrinterService(final PrinterService printerService) {
        PrinterService.printerService = printerService;
    }

    /**
     * Liste der Drucker welche App-Intern verwendet werden.
     * Jeder Drucker Typ benötigt hier einen Intern verwendeten Identifier und einen Namen,
     * dieser wird in den Drucker einstellungen der App angezeigt.
     */
    public enum Types {
        /**
         * These names appear in the settings and are matched exactly by getTypeFromNameOrDefault.
         * Changing one means a stored old name no longer matches and falls back to ZEBRA.
         */
        ZEBRA("Zebra LP"),
        ZEBRA_CPCL("Zebra CPCL"),
        MUNBYN("Munbyn/Bixolon"),
        WOOSIM("Woosim");

        private final String name;

        Types(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public static List<String> getNames() {
            // Names come in declaration order, so list positions match the order of values().
            final List<String> names = new ArrayList<>();
            for (final Types type : Types.values()) {
                names.add(type.name);
            }
            return names;
        }

        public static Types getTypeFromNameOrDefault(final String name) {
            for (final Types type : Types.values()) {
                // Comparing on type.name means a null argument matches nothing instead of
                // throwing.
                if (type.name.equals(name)) {
                    return type;
                }
            }
            // Any unknown or null name falls back to ZEBRA, so callers always get a type.
            return ZEBRA;
        }
    }
}
