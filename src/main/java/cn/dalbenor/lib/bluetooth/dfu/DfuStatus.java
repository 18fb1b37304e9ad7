/*
 * Stages a firmware update reports, from start through upload to completion, abort or timeout.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public enum DfuStatus
{
    DfuStartedJustNow,
    Stopped_NoNewVersion,
    FileDownloaded,
    Connecting,
    ProcessStarting,
    EnablingDfuMode,
    UploadingProgressChanged,
    ValidatingFirmware,
    Disconnecting,
    DfuCompleted,
    DfuAborted,
    DfuTimeOut
}
