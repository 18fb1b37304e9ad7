package cn.dalbenor.lib.bluetooth.dfu.nordic_dfu_lib.dfu.internal.exception;

import java.io.IOException;

/**
 * Thrown if the hex file size is 0 or the size is not correctly aligned.
 */
public class SizeValidationException extends IOException {
	private static final long serialVersionUID = -6467104024030837875L;

	/**
	 * Extends IOException, so it passes through the same throws clauses as ordinary read errors.
	 */
	public SizeValidationException(final String message) {
		super(message);
	}
}
