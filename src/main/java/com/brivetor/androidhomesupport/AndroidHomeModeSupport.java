/*
 * Switches the device to standard Android home mode by writing a one-byte value through an Elo
 * partition utility, then asks an async task to reset the app whitelist. A nested listener
 * receives the partition manager's write and read results and records them in fields of the outer
 * object. On a successful 20-byte read it checks a nine-byte signature and extracts a nine-byte
 * device key as hex.
 */
package com.brivetor.androidhomesupport;

import android.content.Context;
import android.elo.partition.ELOPartitionEventListener;
import android.elo.partition.ELOPartitionManager;
import android.util.Log;

import java.nio.ByteBuffer;

public class AndroidHomeModeSupport {

    private final String TAG = "EloAndroidHomeMode";
    private final Boolean DEBUG = true;

    // USB partition interface used to switch to standard Android mode.
    private PartitionListener mListener = null;
    private EloPartitionUtility mEloPU = null;
    private ELOPartitionManager mEloPM = null;
    private final byte[] mPartitionStdAndroidMode = {0x12 };
    private final byte[] mPartitionStickyStdAndroidMode = {0x24 };
    /**
     * Set only by the listener callbacks; nothing in this class clears them once true.
     */
    private boolean mIsParWriteSuccess = false;
    private boolean mIsParReadSuccess = false;
    private boolean mIsSignatureMatched = false;

    // Expected length of the partition read data.
    private int mEloReadDataSize = 0x14;

    private final byte[] mEloSignatureData = {0x50, 0x41, 0x59, 0x52, 0x45, 0x46, 0x52, 0x45, 0x53}; //'PAYREFRES'
    /**
     * Stays empty until a read callback finds the key marker at byte 10.
     */
    private String mDeviceKey = "";

    // Transform a byte array into a printable string of
    // hexadecimal values
    private String byteArrayToHex(byte[] buffer) {
        // Capacity matches the output: two hex digits per byte.
        StringBuilder stringBuilder = new StringBuilder(buffer.length * 2);
        // For a byte, %02x formats the unsigned value, so {0x0A, (byte)0xFF} becomes "0aff".
        for (byte b : buffer)
            stringBuilder.append(String.format("%02x", b));
        return (stringBuilder.toString());
    }

    private void resetWhiteList(String cmd,Context context) {
        try{
            Log.v(TAG,"Resetting Whitelist app status");
            new AppWhiteListAsyncTask(context).execute("DATA_RESET", cmd);
        }
        catch (Exception E){
            E.printStackTrace();
        }
    }


    /**
     * Each call builds a new utility, manager and listener and registers that listener before
     * writing, so the write-done result can reach it.
     */
    private void writePartitionStdAndroidMode(Context _context, boolean bEnable){
        // To listen partition events.
        mListener = new PartitionListener();
        mEloPU = new EloPartitionUtility();
        mEloPM = mEloPU.init(_context);
        mEloPM.registerListener(mListener);

        // true selects the sticky value, false the plain one; both are written with the same 9 and
        // 1 arguments.
        if (bEnable) {
            mEloPU.partitionWrite(mPartitionStickyStdAndroidMode, 9, 1);
        } else {
            mEloPU.partitionWrite(mPartitionStdAndroidMode, 9, 1);
        }
    }

    // Writes the sticky standard Android mode to the partition and resets the app whitelist.
    public void setAndroidHomeMode(Context mCon){
        // The whitelist reset runs without checking mIsParWriteSuccess, so it proceeds even if the
        // partition write later reports failure.
        writePartitionStdAndroidMode(mCon, true);
        resetWhiteList("Disable",mCon);
    }

    /**
     * Result 0 is the only code that changes state; 1, 2, 3, -1 and any other value are just
     * logged.
     */
    private class PartitionListener extends ELOPartitionEventListener {
        public void onPartition_WriteDone(int result){
            if(DEBUG) Log.d(TAG, "Inside onPartition_WriteDone");
            switch (result) {
                case 0:
                    if (DEBUG) Log.d(TAG, "Write: SUCCESS");
                    mIsParWriteSuccess = true;
                    break;
                case 1:
                    if (DEBUG) Log.w(TAG, "Write: PARTITION_NOT_AVAILABLE");
                    break;
                case 2:
                    if (DEBUG) Log.w(TAG, "Write: GENERIC_FAILURE");
                    break;
                case 3:
                    if (DEBUG) Log.w(TAG, "Write: REQUEST_NOT_SUPPORTED");
                    break;
                case -1:
                    if (DEBUG) Log.w(TAG, "Write: INVALID_RESPONSE");
                    break;
                default:
                    if (DEBUG) Log.e(TAG, "Write: Error; result: " + result);
                    break;
            }
        }

        public void onPartition_ReadDone(int result, final byte[] data) {
            if (DEBUG) Log.d(TAG, "Inside onPartition_ReadDone");
            switch (result) {
                case 0:
                    if (DEBUG) Log.i(TAG, "Read: SUCCESS");

                    // Set as soon as the result is 0, even if the length check below rejects the
                    // data.
                    mIsParReadSuccess = true;
                    // Checks if signature matches.
                    if(data.length == mEloReadDataSize) {
                        boolean isSignatureDifferent = false;
                        // Compares data[0..8] with the nine signature bytes and stops at the first
                        // mismatch, logging its index and value.
                        for (int i = 0; i < mEloSignatureData.length; i++) {
                            if (mEloSignatureData[i] != data[i]) {
                                isSignatureDifferent =true;
                                if (DEBUG) Log.d(TAG, "Read[ " + i + " ]:= " + data[i]);
                                break;
                            }
                        }

                        // The flag is only ever set to true, so a later mismatching read does not
                        // clear an earlier match.
                        if(isSignatureDifferent == false){
                            mIsSignatureMatched = true;
                        }

                        // Read DeviceKey
                        if(data[10] == 55){ // Found Type:Tag
                            byte[] Key = new byte[9];
                            // Offset 11 with length 9 covers data[11..19], ending at the last byte
                            // of the 20-byte buffer.
                            ByteBuffer wrapped = ByteBuffer.wrap(data, 11, 9);
                            wrapped.get(Key);
                            // Nine key bytes become an 18-character lowercase hex string.
                            mDeviceKey = byteArrayToHex(Key);

                            if (DEBUG) Log.i(TAG, "DeviceKey found");
                        }else{
                            // Logged even when DEBUG is off.
                            Log.e(TAG, "DeviceKey not found");
                        }
                    }
                    break;
                case 1:
                    if (DEBUG) Log.w(TAG, "Read: PARTITION_NOT_AVAILABLE");
                    break;
                case 2:
                    if (DEBUG) Log.w(TAG, "Read: GENERIC_FAILURE");
                    break;
                case 3:
                    if (DEBUG) Log.w(TAG, "Read: REQUEST_NOT_SUPPORTED");
                    break;
                case -1:
                    if (DEBUG) Log.w(TAG, "Read: INVALID_RESPONSE");
                    break;
                default:
                    if (DEBUG) Log.e(TAG, "Read: Error; result: " + result);
                    break;
            }
        }
    }
}
