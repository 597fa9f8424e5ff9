/*
 * Tests AndroidHomeModeSupport against the partition manager stub. Each case calls
 * setAndroidHomeMode, which writes the partition file and registers a listener. The test then uses
 * reflection to take that listener and the support's private result flags, and feeds the listener
 * result codes and partition bytes by hand. The assertions read the partition file, the log lines
 * under tag EloAndroidHomeMode, the ELO_SECURE preferences and package states.
 */
package com.brivetor.androidhomesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.elo.partition.ELOPartitionEventListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AndroidHomeModeSupportTest {

    private Application context;
    // A support whose mode write is done, and the listener that it registered with the manager.
    private AndroidHomeModeSupport support;
    private ELOPartitionEventListener listener;

    @Before
    public void setUp() {
        // Makes AsyncTask.execute run its background work on the test thread, so work started that
        // way is done before the asserts run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a new support on every call, so a test that calls this several times starts each case
     * with fresh flags and a fresh listener.
     */
    private void setHomeMode() throws Exception {
        support = new AndroidHomeModeSupport();
        support.setAndroidHomeMode(context);
        listener = (ELOPartitionEventListener) recorded("mListener").get(support);
    }

    /** What the listener recorded, in the class's private state. */
    private static Field recorded(String name) throws Exception {
        Field field = AndroidHomeModeSupport.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Matches whole messages only, so "Write: SUCCESS" does not match a longer message that merely
     * contains it.
     */
    private boolean logged(String message) {
        return ShadowLog.getLogsForTag("EloAndroidHomeMode").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void setAndroidHomeModeWritesStickyModeAndResetsWhiteList() throws Exception {
        AppWhiteListAsyncTaskTest.install(context.getPackageManager(), "com.example.blocked", true);

        setHomeMode();

        byte[] partition = Files.readAllBytes(new File(context.getFilesDir(), "elo_partition").toPath());
        // The stub sizes the file to 0x14 bytes and writes at the given offset, and this byte at
        // index 9 must read 0x24.
        assertEquals(0x24, partition[9]);
        // The stub calls onPartition_WriteDone(0) from inside partitionWrite, so the success flag
        // is already set when setAndroidHomeMode returns.
        assertEquals(true, recorded("mIsParWriteSuccess").get(support));
        assertTrue(logged("Write: SUCCESS"));
        // Status Disable and the blocked package enabled again match what DATA_RESET with Disable
        // does in AppWhiteListAsyncTaskTest.
        assertEquals("Disable", context.getSharedPreferences("ELO_SECURE", Context.MODE_PRIVATE)
                .getString("APP_WHITELIST_STATUS", null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getApplicationEnabledSetting("com.example.blocked"));
    }

    @Test
    public void writeResultsOtherThanSuccessAreOnlyLogged() throws Exception {
        setHomeMode();
        // Clears the flag that the real write set, so the later assert shows that none of the
        // codes 1, 2, 3, -1 or 7 sets it.
        recorded("mIsParWriteSuccess").set(support, false);

        // Codes map to log text: 1 PARTITION_NOT_AVAILABLE, 2 GENERIC_FAILURE, 3
        // REQUEST_NOT_SUPPORTED, -1 INVALID_RESPONSE. Any other non-zero code logs "Error; result:
        // n".
        listener.onPartition_WriteDone(1);
        listener.onPartition_WriteDone(2);
        listener.onPartition_WriteDone(3);
        listener.onPartition_WriteDone(-1);
        listener.onPartition_WriteDone(7);

        assertEquals(false, recorded("mIsParWriteSuccess").get(support));
        assertTrue(logged("Write: PARTITION_NOT_AVAILABLE"));
        assertTrue(logged("Write: GENERIC_FAILURE"));
        assertTrue(logged("Write: REQUEST_NOT_SUPPORTED"));
        assertTrue(logged("Write: INVALID_RESPONSE"));
        assertTrue(logged("Write: Error; result: 7"));

        // Only result 0 sets the flag back to true.
        listener.onPartition_WriteDone(0);
        assertEquals(true, recorded("mIsParWriteSuccess").get(support));
    }

    /**
     * Builds a 20-byte read result: "PAYREFRES" at indices 0 to 8, a zero at 9, the tag byte 55 at
     * 10 and nine key bytes at 11 to 19.
     */
    private static byte[] partitionData() {
        byte[] data = new byte[20];
        System.arraycopy("PAYREFRES".getBytes(), 0, data, 0, 9);
        data[10] = 55;
        byte[] key = {0x0a, (byte) 0xff, 0x00, 0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc};
        System.arraycopy(key, 0, data, 11, 9);
        return data;
    }

    @Test
    public void readResultsRecordSignatureAndDeviceKey() throws Exception {
        setHomeMode();
        // The nine key bytes become two lowercase hex digits each, zero-padded: 0x0a gives "0a",
        // (byte) 0xff gives "ff" and 0x00 gives "00", 18 characters in all.
        listener.onPartition_ReadDone(0, partitionData());
        assertEquals(true, recorded("mIsParReadSuccess").get(support));
        assertEquals(true, recorded("mIsSignatureMatched").get(support));
        assertEquals("0aff00123456789abc", recorded("mDeviceKey").get(support));

        setHomeMode();
        byte[] otherSignature = partitionData();
        // Changing one signature letter at index 4 is enough to clear the match flag.
        otherSignature[4] = 'X';
        listener.onPartition_ReadDone(0, otherSignature);
        assertEquals(false, recorded("mIsSignatureMatched").get(support));

        setHomeMode();
        byte[] otherTag = partitionData();
        // With tag 54 instead of 55 the signature still matches, but no key is taken: mDeviceKey
        // stays "" and "DeviceKey not found" is logged.
        otherTag[10] = 54;
        listener.onPartition_ReadDone(0, otherTag);
        assertEquals(true, recorded("mIsSignatureMatched").get(support));
        assertEquals("", recorded("mDeviceKey").get(support));
        assertTrue(logged("DeviceKey not found"));

        setHomeMode();
        // With a 19-byte all-zero buffer, one byte shorter than partitionData's, the read still
        // counts as a success, but neither a signature match nor a key is recorded.
        listener.onPartition_ReadDone(0, new byte[19]);
        assertEquals(true, recorded("mIsParReadSuccess").get(support));
        assertEquals(false, recorded("mIsSignatureMatched").get(support));
        assertEquals("", recorded("mDeviceKey").get(support));

        setHomeMode();
        // Read codes map to the same names as write codes, and 9 falls to the generic "Error;
        // result: n" text. None of these codes sets either flag on the fresh support.
        for (int result : new int[] {1, 2, 3, -1, 9}) {
            listener.onPartition_ReadDone(result, partitionData());
        }
        assertEquals(false, recorded("mIsParReadSuccess").get(support));
        assertEquals(false, recorded("mIsSignatureMatched").get(support));
        assertTrue(logged("Read: PARTITION_NOT_AVAILABLE"));
        assertTrue(logged("Read: GENERIC_FAILURE"));
        assertTrue(logged("Read: REQUEST_NOT_SUPPORTED"));
        assertTrue(logged("Read: INVALID_RESPONSE"));
        assertTrue(logged("Read: Error; result: 9"));
    }
}
