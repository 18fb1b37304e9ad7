package cn.dalbenor.lib.bluetooth.dfu.nordic_dfu_lib.dfu.internal.exception;

import java.io.IOException;

/**
 * Thrown if the hex file was corrupted.
 */
public class HexFileValidationException extends IOException {
	private static final long serialVersionUID = -6467104024030837875L;

	/**
	 * Extends IOException, so existing IOException handlers also receive it.
	 */
	public HexFileValidationException(final String message) {
		super(message);
	}
}
