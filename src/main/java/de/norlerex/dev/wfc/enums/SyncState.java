package de.norlerex.dev.wfc.enums;

/**
 * Defines the different state of the data sync job.
 */
public enum SyncState {
    /**
     * The sync job is switched off. Unlike the other states, it names neither order nor image
     * data.
     */
    DISABLED,
    /**
     * Order data sync has failed.
     */
    ORDER_DATA_SYNC_FAILED,
    /**
     * While sync an image file error occoured
     */
    IMAGE_DATA_SYNC_FAILED,

    /**
     * Order data sync is running.
     */
    ORDER_DATA_SYNC_RUNNING,
    /**
     * Image data sync is running.
     */
    IMAGE_DATA_SYNC_RUNNING,
}
