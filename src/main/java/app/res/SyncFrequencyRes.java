/*
 * Holds one fixed integer identifier for sync_frequency as a compile-time constant.
 */
package app.res;

public final class SyncFrequencyRes {
    public static final int sync_frequency = 2131427352;
}
