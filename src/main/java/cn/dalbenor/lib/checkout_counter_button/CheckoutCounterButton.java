/*
 * Keeps a saved list of paired button MACs and turns the tag callbacks this object receives into
 * button events for a CheckoutCounterButtonEventHandler. init must run first: it sets the context
 * that loading and saving need, loads the list, passes this object to BT.listenTagEvent, and
 * leaves the mode Unknown. A setWorkingMode_ method then sets _workingMode, which decides what
 * onTagScanEvent does. In pairing mode, nearby pairing advertisers join the paired list; in search
 * mode, two lists of advertising buttons grow and shrink. Connect, disconnect and data callbacks
 * are passed on only for MACs in the paired list.
 */
package cn.dalbenor.lib.checkout_counter_button;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;

public final class CheckoutCounterButton implements OnTagEventHandler {
	enum WorkingMode {
		Unknown,  //尚未初始化时的未知工作状态
		Pairing,  //配对模式
		KeepConnection_ListenButtonEvent,  //保持和已经配对的按钮连接, 如果按钮有点击事件, 会触发 onLeftButtonClieked() onRightButtonClicked() 等事件
		SearchButtonWhichAreWaitingPairingOrAreWaitingForConnection,  //搜索正在等待配对或等待连接的按钮, 如果列表有增减, 会触发 onButtonListUpdated_WhichAreWaitingForPairingOrConnecting()
	}
	/**
	 * Starts as Unknown and init resets it to Unknown. onTagScanEvent acts only in Pairing and in
	 * the search mode; in Unknown and KeepConnection_ListenButtonEvent it ignores every event.
	 */
	WorkingMode _workingMode = WorkingMode.Unknown;

	/**
	 * An advertiser is paired only when its new RSSI is strictly above this value: -55 passes,
	 * while -60 and -70 are dropped.
	 */
	public int RSSI_THRESHOLD_FOR_PAIRING = -60;
	
	/** MAC地址 - 本地已维护的, 与本APP绑定的按钮MAC地址列表 */
	ArrayList<String> _myPairedButtonsMacs = new ArrayList<String>();
	/** MAC地址 - 所有正在等待配对的按钮 */
	ArrayList<String> _scannedButtonsMacs_waitingForPairing = new ArrayList<>();
	/** MAC地址 - 所有进入空闲状态, 等待连接的按钮 */
	ArrayList<String> _scannedButtonsMacs_waitingForConnection = new ArrayList<>();
	/**
	 * 获取所有搜索到的正在等待配对的按钮
	 * @return MAC地址列表
	 */
	public ArrayList<String> get_scannedButtonsMacs_waitingForPairing() {
		// Returns a fresh copy, so callers can keep or change it without touching the list that
		// onTagScanEvent updates.
		ArrayList<String> rt = new ArrayList<String>();
		for (String s : _scannedButtonsMacs_waitingForPairing)
			rt.add(s);
		return rt;
	}
	/**
	 * 获取所有搜索到的正在等待连接的按钮
	 * @return MAC地址列表
	 */
	public ArrayList<String> get_scannedButtonsMacs_waitingForConnection() {
		ArrayList<String> rt = new ArrayList<String>();
		for (String s : _scannedButtonsMacs_waitingForConnection)
			rt.add(s);
		return rt;
	}
	
	final String KEY_BUTTON_MAC_LIST = "KEY_BUTTON_MAC_LIST";

	final String DATA_ALERT = "Alert=";

	/**发送data */
	public void callButton(String tagMac, int bgColor_r, int bgColor_g, int bgColor_b, int istrobe, int interval, int period, int duration) {
		// Builds "Alert=" followed by seven chars, each an int argument cast to char, in the order
		// r, g, b, istrobe, interval, period, duration. For example, (255, 0, 0, 1, 5, 10, 30)
		// gives "Alert=" plus chars 255, 0, 0, 1, 5, 10, 30. Values above 65535 lose their high
		// bits in the cast.
		StringBuilder s = new StringBuilder();
		s.append("Alert=");	//"Alert"
		s.append((char)bgColor_r);	//"背景颜色 - Red"
		s.append((char)bgColor_g);	//"背景颜色 - Green"
		s.append((char)bgColor_b);	//"背景颜色 - Blue"
		s.append((char)istrobe);	//"是否闪烁"
		s.append((char)interval);	//"闪烁间隔"
		s.append((char)period);		//"总闪烁时长"
		s.append((char)duration);	//"持续时长"
		
		BT.appendDataToSend(tagMac, s.toString());
	}

	public void callButton_cancel(String tagMac) {
		// Sends "Alert=" followed by a single char 0, seven characters in all.
		StringBuilder s = new StringBuilder();
		s.append("Alert=");	//"Alert"
		s.append((char)0);
		BT.appendDataToSend(tagMac, s.toString());
	}

	public void init(Activity context, CheckoutCounterButtonEventHandler listener) {
		ConvertEx.KEY = "YOUR-CONVERT-KEY";
		// _context is set before loadButtonMacList, which reads preferences through it. listener
		// may be null, because every call on _eventHandler is null-checked.
		this._context = context;
		this._eventHandler = listener;

		//初始化己方内而从磁盘读出来的按钮配对列表
		loadButtonMacList();

		BT.init(context, -1, 60000);
		BT.listenTagEvent(this, true);
		
		// Until a setWorkingMode_ method runs, scan events change nothing.
		_workingMode = WorkingMode.Unknown;
	}

	/** 开始配对 */
	public void setWorkingMode_pair() {
		_workingMode = WorkingMode.Pairing;
		BT.addScanFilter_tagNameEqual(DEV_NAME_PAIRING);
		BT.setScanWindowAndInterval(60000, 0);
		BT.setScanTimeLength(-1);
		BT.forceScanNow();
	}

	/** 和已经配对的按钮保持连接, 如果按钮有点击事件, 会触发 onLeftButtonClieked() onRightButtonClicked() 等事件*/
	public void setWorkingMode_keepConnection_listenButtonEvent() {
		_workingMode = WorkingMode.KeepConnection_ListenButtonEvent;
		BT.setScanTimeLength(0);
		BT.removeScanFilter_tagNameEqual(DEV_NAME_PAIRING);
		BT.addScanFilter_tagNameEqual(DEV_NAME_WORKING);
		BT.appendScanTimeLength(5*60*1000);

		// Goes over the paired list as it stands now and passes true for each MAC; unpair passes
		// false for a MAC it removes.
		for (String btMac : _myPairedButtonsMacs) {
			BT.setNeedConnect(btMac, true);
		}
	}

	/** 搜索正在等待配对或等待连接的按钮, 如果列表有增减, 会触发 onButtonListUpdated_WhichAreWaitingForPairingOrConnecting() */
	public void setWorkingMode_searchButtonsWhichAreWaitingForPairingOrWaitingForConnection() {
		// The waiting lists are not cleared here, so entries from an earlier search stay until a
		// not-scanned event removes them.
		_workingMode = WorkingMode.SearchButtonWhichAreWaitingPairingOrAreWaitingForConnection;
		BT.setScanTimeLength(0);
		BT.addScanFilter_tagNameEqual(DEV_NAME_WORKING);
		BT.addScanFilter_tagNameEqual(DEV_NAME_PAIRING);
		BT.setTagBeaconNotScannedTimeoutTimeLength(30000);
		BT.setScanTimeLength(-1);
	}
	
	/**
	 * 删除一个按钮配对信息
	 * @param btMac
	 */
	public void unpair(String btMac) {
		// ArrayList.remove drops the first equal entry and does nothing if the MAC is absent. Even
		// then the list is still saved and onDeviceUnpaired still fires.
		BT.setNeedConnect(btMac, false);
		_myPairedButtonsMacs.remove(btMac);

		saveButtonMacList();
		
		if (_eventHandler != null)
			_eventHandler.onDeviceUnpaired(btMac);
	}
	
	/** 将保存在磁盘上的, 己方曾经与本APP配对的按钮MAC地址列表読到内存中 */
	void loadButtonMacList() {
		// Clearing first makes a reload replace the list rather than append to it.
		_myPairedButtonsMacs.clear();
		
		/* 读公共配置文件 */
		String allMacs = PreferenceManager.getDefaultSharedPreferences(_context).getString(KEY_BUTTON_MAC_LIST, "");
		
		// Splitting "AA;BB;AA" gives AA, BB, AA, and the loop keeps AA and BB. An empty stored
		// value splits to one empty string, which the isEmpty check skips, so the list stays
		// empty.
		String[] macs = allMacs.split(";");
		for (String s : macs) {
			if (s != null && !s.isEmpty() && _myPairedButtonsMacs.contains(s) == false)
				_myPairedButtonsMacs.add(s);
		}
	}
	/** 将内存中的, 己方曾经与本APP配对的按钮MAC地址列表, 保存到磁盘中去 */
	void saveButtonMacList() {
		// Joins with ";" and trims the last separator, the form that loadButtonMacList splits. For
		// example, [AA, BB] becomes "AA;BB;" and then "AA;BB"; an empty list stores the empty
		// string.
		String allMacs = "";
		for (String s : _myPairedButtonsMacs) {
			allMacs += s+";";
		}
		// 去掉末尾的分隔符
		if (!allMacs.isEmpty())
			allMacs = allMacs.substring(0, allMacs.length() - 1);
		
		Context cxt = _context;
		/* 写配置文件 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_BUTTON_MAC_LIST, allMacs);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
	
	CheckoutCounterButtonEventHandler _eventHandler;
	Context _context;

	// 己方内部的 广播包中的不同设备类型识别码 - 配对阶段
	final String DEV_NAME_PAIRING = "JWCCB-P";
	// 己方内部的 广播包中的不同设备类型识别码 - 工作阶段, 本服务器已经和按钮配对, 并期待检测按钮被按下的事件
	final String DEV_NAME_WORKING = "JWCCB-W";

	final String DATA_LEFT_BUTTON_CLICK = "LBC";
	final String DATA_RIGHT_BUTTON_CLICK = "RBC";

	/**
	 * In pairing mode only scanned events count. For example, a "jwccb-p" advertiser at -50 with a
	 * new MAC is added, saved and reported through onDevicePaired; a later event for the same MAC
	 * returns early.
	 */
	@Override
	public void onTagScanEvent(TagScanEvent event) {
		// 如果处于配对模式
		if (_workingMode == WorkingMode.Pairing) {
			// 如果是按钮主动发出的广播消息
			if (event.isScanned == true) {
				//且信号太微弱, 就不处理
				if (event.tag.getRssiNew() <= RSSI_THRESHOLD_FOR_PAIRING)
					return;
				//且不是配对中的按钮, 就不处理
				if (event.tag.getDeviceAdvertisingName().equalsIgnoreCase(DEV_NAME_PAIRING) == false)
					return;
				//且己方内存中已经存在同一MAC地址的按钮配对信息, 就不处理
				if (_myPairedButtonsMacs.contains(event.tagMac))
					return;
				_myPairedButtonsMacs.add(event.tagMac);

				saveButtonMacList();

				if (_eventHandler != null)
					_eventHandler.onDevicePaired(event.tagMac);
			}
		}
		// 如果处于搜索未工作设备模式
		else if (_workingMode == WorkingMode.SearchButtonWhichAreWaitingPairingOrAreWaitingForConnection) {
			// The name is read for both scanned and lost events, so the lost branch can tell which
			// list the MAC belongs to.
			String deviceName = event.tag.getDeviceAdvertisingName();
			// 如果是按钮主动发出的广播消息 且它的设备名字 是本服务器约定定义的等待配对设备
			if (event.isScanned) {
				if (deviceName.equalsIgnoreCase(DEV_NAME_PAIRING)) {
					if (_scannedButtonsMacs_waitingForPairing.contains(event.tagMac))
						return;
					_scannedButtonsMacs_waitingForPairing.add(event.tagMac);
				}
				else if (deviceName.equalsIgnoreCase(DEV_NAME_WORKING)) {
					if (_scannedButtonsMacs_waitingForConnection.contains(event.tagMac))
						return;
					_scannedButtonsMacs_waitingForConnection.add(event.tagMac);
				}
				else
					return;
			}
			// 如果是按钮消失，例如30秒内没收到广播包，则移除己方搜索到的未工作设备MAC地址列表中的这个MAC地址
			else {
				// remove runs even for a MAC that was never added, and the method still goes on to
				// the list-updated callback.
				if (deviceName.equalsIgnoreCase(DEV_NAME_PAIRING))
					_scannedButtonsMacs_waitingForPairing.remove(event.tagMac);
				else if (deviceName.equalsIgnoreCase(DEV_NAME_WORKING))
					_scannedButtonsMacs_waitingForConnection.remove(event.tagMac);
				else
					return;
			}
			
			// Reached only when the name matched one of the two names. A repeat scan of a MAC
			// already listed returns earlier without a callback.
			if (_eventHandler != null) {
				_eventHandler.onButtonListUpdated_WhichAreWaitingForPairingOrConnecting();
			}
		}
	}

	@Override
	public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
		// Only Connected and Disconnected are passed on, and only for paired MACs; any other
		// status is dropped.
		if (_eventHandler == null)
			return;
		//如果 这个按钮是己方已经配对好的按钮
		if (_myPairedButtonsMacs.contains(tagMac) == false)
			return;

		if (newStatus == TagConnectStatus.Connected) {
			_eventHandler.onDeviceConnected(tagMac);
		}
		else if (newStatus == TagConnectStatus.Disconnected) {
			_eventHandler.onDeviceDisconnected(tagMac);
		}
	}

	/**
	 * Sent-data and RSSI callbacks are not acted on by this class.
	 */
	@Override
	public void onDataSentToTag(String tagMac, byte[] bytesSent, String sentString) {
		
	}

	@Override
	public void onTagData(String tagMac, byte[] receivedBytes, String receiveString) {
		// Only receiveString is used. The match ignores case, so "lbc" counts as a left click, and
		// any other text is dropped.
		if (receiveString == null || _eventHandler == null)
			return;	
		//如果 这个按钮是己方已经配对好的按钮
		if (_myPairedButtonsMacs.contains(tagMac) == false)
			return;
			
		if (receiveString.equalsIgnoreCase(DATA_LEFT_BUTTON_CLICK)) {
			_eventHandler.onLeftButtonClieked(tagMac);
		}
		else if (receiveString.equalsIgnoreCase(DATA_RIGHT_BUTTON_CLICK)) {
			_eventHandler.onRightButtonClicked(tagMac);
		}
	}

	@Override
	public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi) {
		
	}

}
