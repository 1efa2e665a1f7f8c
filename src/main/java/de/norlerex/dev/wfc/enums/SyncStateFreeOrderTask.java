package de.norlerex.dev.wfc.enums;

/**
 * States of the free order task sync. They are kept apart from SyncState, so the two sets can be
 * tracked independently.
 */
public enum SyncStateFreeOrderTask {

    /**
     * Free Order Task Data sync has failed.
     */
    FREE_ORDER_TASK_FAILED,

    /**
     * Free Order Task Data sync is running.
     */
    FREE_ORDER_TASK_RUNNING,

    /**
     * Free Order Task document sync has failed.
     */
    FREE_ORDER_TASK_DOCUMENT_FAILED,

    /**
     * Free Order Task upload is completed.
     */
    FREE_ORDER_TASK_UPLOAD_COMPLETED;

}
