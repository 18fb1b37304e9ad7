/*
 * Delivers the firmware publish info returned by a server request.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public interface RequestFirmwareVersionInfoFromServerCallback
{
    void onFirmwareVersionInfoRequestResult(FirmwarePublishInfo publishInfo);
}
