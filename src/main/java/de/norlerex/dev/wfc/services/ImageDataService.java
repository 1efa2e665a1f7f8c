/*
 * Keeps ObjectBox records of image and document files for orders in step with the files on disk.
 * Inserts skip a second record for the same file path, except signatures, which first remove every
 * earlier record with the same order, type and identifier. Deletions remove the file and then
 * every record with that path. Queries filter by order id plus type, identifier or other fields
 * and return lists or the first match. Meter readings are written as text files and then
 * registered through insert, so they follow the same duplicate rules, and a static helper hashes a
 * file's bytes.
 */
package de.norlerex.dev.wfc.services;

import android.content.Context;
import android.util.Base64;

import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.model.persistance.ImageData_;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.bugfender.sdk.Bugfender.e;
import static de.norlerex.dev.wfc.other.WfcApplicationKt.errorLogJava;
import static de.norlerex.dev.wfc.other.WfcApplicationKt.getTAG;
import static de.norlerex.dev.wfc.other.WfcApplicationKt.warnLogJava;
import static de.norlerex.dev.wfc.services.OrderDataServiceKt.findAllAndClose;
import static de.norlerex.dev.wfc.services.OrderDataServiceKt.findFirstAndClose;

/**
 * Der ImageDataService dient zur Abstraktion der Datenbankzugriffe für das Speichern, Abfragen und Löschen der Bilder
 */

@SuppressWarnings("unchecked")
public class ImageDataService {

    /**
     * Eager singleton. Creating it also runs the box initializer below, so the BoxStore of
     * DatabaseService must already exist when this class is first used.
     */
    private static final ImageDataService ourInstance = new ImageDataService();

    /**
     * One box shared by all methods. It is fetched once here, so a BoxStore replaced later is not
     * picked up.
     */
    private final Box<ImageData> box = DatabaseService.INSTANCE.getBoxStore().boxFor(ImageData.class);

    private ImageDataService() {
    }

    public static ImageDataService getInstance() {
        return ourInstance;
    }

    /**
     * Uses the absolute file path as the identity of a record. Signatures use the
     * replace-on-insert rule instead.
     */
    public void insert(ImageData imageData) {
        // Compares the stored type string with the enum's name, so a type saved under any other
        // spelling never takes the signature path.
        if (imageData.getType().equals(DocumentType.SIGNATURE.name())) {
            insertUnique(imageData);
        } else {
            QueryBuilder<ImageData> imageDataByImageFile = box.query(
                    ImageData_.file.equal(imageData.getFile())
            );

            ImageData imageDataInDb = findFirstAndClose(imageDataByImageFile);

            // The existing record wins and the passed object is not stored, so nothing in the
            // database changes on a repeated insert of the same file.
            if (imageDataInDb != null) {
                warnLogJava(getTAG(this), "Dieses Bild existiert bereits in der DB. Ignoriere erneutes anlegen. DB-ID = " + imageData.getId() + ", File = " + imageData.getRawFileName());
            } else {
                System.out.println("Speichere " + imageData.getType() + " in DB. DB-ID = " + imageData.getId() + ", File = " + imageData.getRawFileName());
                box.put(imageData);
            }
        }
    }

    /**
     * Replaces rather than adds. For example, a second signature for the same order and identifier
     * deletes the first record and its file on disk before the new one is put.
     */
    private void insertUnique(ImageData imageData) {
        QueryBuilder<ImageData> imageDataQueryBuilder = box.query(
                ImageData_.orderId.equal(imageData.getOrderId())
                        .and(ImageData_.type.equal(imageData.getType()))
                        .and(ImageData_.identifier.equal(imageData.getIdentifier()))
        );

        List<ImageData> imageDataListInDb = findAllAndClose(imageDataQueryBuilder);

        if (!imageDataListInDb.isEmpty()) {
            for (ImageData imageDataInDb : imageDataListInDb) {
                delete(imageDataInDb);
            }
        }

        box.put(imageData);
    }

    /**
     * Removes the file before the record. A file that cannot be deleted is only printed, and the
     * record removal still runs.
     */
    public void delete(ImageData imageData) {
        deleteFile(imageData);

        Query<ImageData> imageDataQuery = box.query(
                ImageData_.file.equal(imageData.getFile())
        ).build();

        // Zero or several records with this path only produce an error log. The removal below
        // still runs and deletes every match.
        if (imageDataQuery.count() != 1) {
            errorLogJava(this, "Fehler beim löschen des Bildes. Es gibt mehr als einen oder keinen Treffer?!");
        }

        imageDataQuery.remove();
        imageDataQuery.close();
    }

    /**
     * Lösch nur den Datenbank-Eintrag und nicht das hinterlegte Bild
     * !! Etwas mit Vorsicht zu genießen :/ !!
     */
    public void deleteOnlyDatabaseEntry(ImageData imageData) {
        // Same matching and removal as delete, but the file stays on disk, so the caller becomes
        // responsible for it.
        Query<ImageData> imageDataQuery = box.query(
                ImageData_.file.equal(imageData.getFile())
        ).build();

        if (imageDataQuery.count() != 1) {
            errorLogJava(this, "Fehler beim löschen des Bildes. Es gibt mehr als einen oder keinen Treffer?!");
        }

        imageDataQuery.remove();
        imageDataQuery.close();
    }

    /**
     * Deletes every stored file first, while the records still hold the paths, and then empties
     * the box.
     */
    public void clear() {
        for (ImageData imageData : box.getAll()) {
            deleteFile(imageData);
        }

        box.removeAll();
    }

    public List<ImageData> getAll() {
        return box.getAll();
    }

    /**
     * Any exception, including one from a null order, is logged, and the caller gets an empty list
     * instead.
     */
    public List<ImageData> getByOrder(Order order) {
        try {
            QueryBuilder<ImageData> imageDataQuery = box.query(
                    ImageData_.orderId.equal(order.getId())
            );

            return findAllAndClose(imageDataQuery);
        } catch (Exception e) {
            e(getTAG(this), "ImageDataService#getByOrder - Fehler beim Abfragen der Bilder zu einem Auftrag -> Leere Liste wird returnt.");
            return new ArrayList<>();
        }
    }

    public List<ImageData> getByComponent(Long orderId, Integer processId, Integer stepId, Integer deviceId, String identifier) {
        QueryBuilder<ImageData> imageDatasQuery = box.query(
                ImageData_.orderId.equal(orderId)
                        .and(ImageData_.processId.equal(processId)
                                .and(ImageData_.componentId.equal(identifier)
                                        .and(ImageData_.stepId.equal(stepId)
                                                .and(ImageData_.identifier.equal(identifier)))
                                )
                        )
        );

        return findAllAndClose(imageDatasQuery);
    }

    /**
     * A blank identifier, such as "" or "  ", is searched as "0". A null identifier throws when
     * isBlank is called.
     */
    public List<ImageData> getByUniqueIdentifier(long id, String uniqueIdentifier) {
        QueryBuilder<ImageData> imageDatasQuery = box.query(
                ImageData_.orderId.equal(id)
                        .and(ImageData_.identifier.equal(uniqueIdentifier.isBlank() ? "0" : uniqueIdentifier))
        );

        return findAllAndClose(imageDatasQuery);
    }

    public List<ImageData> getByUniqueDevice(Order order, Device device) {
        // Uses the device number as the identifier. When it is null, the device id is used as
        // text, for example id 17 gives "17".
        return getByUniqueIdentifier(order.getId(), device.getNo() == null ? String.valueOf(device.getId()) : device.getNo());
    }


    public List<ImageData> getByType(Order order, DocumentType documentType) {
        QueryBuilder<ImageData> imageDatasQuery = box.query(
                ImageData_.orderId.equal(order.getId())
                        .and(ImageData_.type.equal(documentType.name()))
        );

        return findAllAndClose(imageDatasQuery);
    }

    /**
     * Matches order, identifier and type together, the same key insertUnique uses to keep
     * signatures unique.
     */
    public List<ImageData> getByUnique(Order order, DocumentType documentType, String uniqueIdentifier) {
        QueryBuilder<ImageData> imageDatasQuery = box.query(
                ImageData_.orderId.equal(order.getId())
                        .and(ImageData_.identifier.equal(uniqueIdentifier)
                                .and(ImageData_.type.equal(documentType.name()))
                        )
        );

        return findAllAndClose(imageDatasQuery);
    }

    /**
     * Null arguments are logged and return null rather than throwing. Otherwise the result is the
     * first match, or null when there is none.
     */
    public ImageData getUnique(Order order, DocumentType documentType, String uniqueIdentifier) {
        if (order == null || documentType == null || uniqueIdentifier == null) {
            errorLogJava(this, "Eines der Felder ist null. Vermutlich ist die Gerätenummer wieder null...");
            return null;
        }

        QueryBuilder<ImageData> imageDatasQuery = box.query(
                ImageData_.orderId.equal(order.getId())
                        .and(ImageData_.identifier.equal(uniqueIdentifier)
                                .and(ImageData_.type.equal(documentType.name()))
                        )
        );

        return findFirstAndClose(imageDatasQuery);
    }

    /**
     * True as soon as one record exists for the order. Only the first match is fetched.
     */
    public boolean hasImageData(Order order) {
        QueryBuilder<ImageData> imageDataQueryBuilder = box.query(
                ImageData_.orderId.equal(order.getId())
        );

        ImageData imageDataInDb = findFirstAndClose(imageDataQueryBuilder);

        return imageDataInDb != null;
    }

    /**
     * File.delete returns false instead of throwing when the file is missing or cannot be removed,
     * and that result is only printed.
     */
    private void deleteFile(ImageData imageData) {
        File file = new File(imageData.getFile());
        boolean deleted = file.delete();

        System.out.println("ImageDataService#deleteFile - file " + imageData.getRawFileName() + " deleted: " + deleted);
    }

    public void deleteByOrder(Order order) {
        // Iterates over a copy, so the records deleted one by one through delete do not affect the
        // list being looped over.
        List<ImageData> tempList = new ArrayList<>(getByOrder(order));
        for (ImageData imageData : tempList) {
            delete(imageData);
        }
    }

    public void saveMeterReading(Order order, String data, DocumentType documentType, String uniqueIdentifier) {
        Context context = AppService.getInstance().getContext();

        // The timestamp has 17 digits down to milliseconds, which keeps file names distinct for
        // repeated readings of the same order, type and identifier.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.GERMANY);
        String filename = order.getNo() + "_" + documentType.name() + "_" + uniqueIdentifier + "_" + dateFormat.format(Calendar.getInstance().getTime());

        // Files go to the app-specific external directory MeterReading, named order number, type,
        // identifier and timestamp joined by underscores, plus ".txt".
        File meterReadingsDirectory = context.getExternalFilesDir("MeterReading");
        File newFile = new File(meterReadingsDirectory, filename + ".txt");

        // Try-with-resources closes the writer and the stream, including when writing fails.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(newFile))) {
            outputStreamWriter.write(data);
            outputStreamWriter.flush();

            // The record is inserted only after the text was written and flushed. On an
            // IOException the error is logged and no record is created.
            insert(new ImageData(order.getId(), newFile.getAbsolutePath(), documentType, uniqueIdentifier));
        } catch (IOException e) {
            e(getTAG(this), "ImageDataService#saveMeterReading, ex=" + e);
        }
    }

    /**
     * Returns the MD5 digest of the file's contents as Base64 without padding or line breaks, so
     * the 16 hash bytes become 22 characters. A missing MD5 provider or a read error is thrown to
     * the caller.
     */
    public static String getMd5TransactionCode(String filePath) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");

        try (InputStream is = new FileInputStream(filePath)) {
            DigestInputStream dis = new DigestInputStream(is, messageDigest);
            byte[] buffer = new byte[8192];
            int read;
            // Reads 8 KB chunks and feeds each one to the digest until read returns -1 at the end
            // of the file.
            while ((read = is.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, read);
            }
        }

        byte[] hash = messageDigest.digest();
        return Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
