package cn.dalbenor.lib.bluetooth.dfu.nordic_dfu_lib.dfu.internal.exception;

/**
 * Thrown when the device has disconnected but it was not expected (i.e. it was not send by the application that is doing the Dfu operation).
 */
public class DeviceDisconnectedException extends Exception {
	private static final long serialVersionUID = -6901728550661937942L;

	/**
	 * A checked exception, so every caller must catch it or declare it in its throws clause.
	 */
	public DeviceDisconnectedException(final String message) {
		super(message);
	}
}
