package cn.dalbenor.lib.bluetooth.dfu.nordic_dfu_lib.dfu.internal.scanner;

/**
 * A simple class that helps to scan for devices in DFU Bootloader mode. Such devices advertise with address equal to device address incremented by 1.
 */
public interface BootloaderScanner {
	/**
	 * Interface fields are implicitly public static final, so every implementation shares these
	 * values.
	 */
	int ADDRESS_DIFF = 1;
	long TIMEOUT = 5000; // 5 sec

	/**
	 * Returns the address of the device in DFU Bootloader mode.
	 * @param address the original address of the device
	 * @return the new address
	 */
	String searchFor(String address);
}
