/*
 * Wraps one ELOPartitionManager: init creates it and returns it so the caller can register a
 * listener, and partitionWrite forwards each write to it. Call init before partitionWrite, or the
 * write dereferences null.
 */
package com.brivetor.androidhomesupport;

import android.content.Context;
import android.elo.partition.ELOPartitionManager;

/**
 * Gives access to the device's partition through the ELO partition manager.
 */
public class EloPartitionUtility {

    /**
     * Null until init; each later init replaces the manager that writes go to.
     */
    private ELOPartitionManager mEloPM = null;

    // Returns the manager through which partitionWrite then writes, so that the caller can
    // register its listener on it.
    public ELOPartitionManager init(Context context) {
        mEloPM = new ELOPartitionManager(context);
        return mEloPM;
    }

    // Writes length bytes of data at offset of the partition.
    public void partitionWrite(byte[] data, int offset, int length) {
        mEloPM.partitionWrite(data, offset, length);
    }
}
