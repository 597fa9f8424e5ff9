/*
 * Stand-in for the device framework's partition manager, which the Android host lacks. The
 * device's partition of 0x14 bytes is a file under the Context's files folder; a write stores its
 * bytes there and reports the result to the registered listener.
 */
package android.elo.partition;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ELOPartitionManager {

    private static final int PARTITION_SIZE = 0x14;
    private static final String PARTITION_FILE = "elo_partition";

    private final File mPartition;
    private ELOPartitionEventListener mListener;

    public ELOPartitionManager(Context context) {
        mPartition = new File(context.getFilesDir(), PARTITION_FILE);
    }

    public void registerListener(ELOPartitionEventListener listener) {
        mListener = listener;
    }

    /** Writes length bytes of data at offset of the partition. */
    public void partitionWrite(byte[] data, int offset, int length) {
        int result = 0; // SUCCESS
        mPartition.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(mPartition, "rw")) {
            file.setLength(PARTITION_SIZE);
            file.seek(offset);
            file.write(data, 0, length);
        } catch (IOException e) {
            result = 2; // GENERIC_FAILURE
        }
        if (mListener != null) {
            mListener.onPartition_WriteDone(result);
        }
    }
}
