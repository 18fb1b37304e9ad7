package cn.dalbenor.lib.bluetooth.dfu.nordic_dfu_lib.dfu.internal.exception;

/**
 * Thrown when the uploading was aborted.
 */
public class UploadAbortedException extends Exception {
	/**
	 * Only the implicit no-argument constructor exists, so getMessage() returns null.
	 */
	private static final long serialVersionUID = -6901728550661937942L;
}
