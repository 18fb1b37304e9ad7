package cn.dalbenor.lib.checkout_counter_button;

/**
 * 「结账」按钮事件接口定义。
 */
public interface CheckoutCounterButtonEventHandler {
	/**
	 * 当有新的按钮配对时。
	 * @param buttonMac
	 */
	void onDevicePaired(String buttonMac);
	
	/**
	 * 当有新的按钮取消配对时。
	 * @param buttonMac
	 */
	void onDeviceUnpaired(String buttonMac);
	
	/**
	 * 当一个按钮连接上时。
	 * @param buttonMac
	 */
	void onDeviceConnected(String buttonMac);
	
	/**
	 * 当一个按钮断开连接时。
	 * @param buttonMac
	 */
	void onDeviceDisconnected(String buttonMac);
	
	/**
	 * 当左侧按钮被点击时。
	 * @param buttonMac
	 */
	void onLeftButtonClieked(String buttonMac);
	
	/**
	 * 当右侧按钮被点击时。
	 * @param buttonMac
	 */
	void onRightButtonClicked(String buttonMac);
	
	/**
	 * 当搜索到的等待配对或等待连接的按钮列表变化时。
	 */
	void onButtonListUpdated_WhichAreWaitingForPairingOrConnecting();
}
