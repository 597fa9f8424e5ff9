/*
 * Stand-in for the device framework's partition event listener, which the Android host lacks:
 * the partition manager reports the results of its requests through it.
 */
package android.elo.partition;

public abstract class ELOPartitionEventListener {

    public abstract void onPartition_WriteDone(int result);

    public abstract void onPartition_ReadDone(int result, byte[] data);
}
