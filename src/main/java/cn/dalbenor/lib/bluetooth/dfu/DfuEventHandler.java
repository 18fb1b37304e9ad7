/*
 * Receives firmware-update progress for one device MAC, with its stage and percentage.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public interface DfuEventHandler
{
    void onDfuProgress(String mac, DfuStatus status, int percent);
}
