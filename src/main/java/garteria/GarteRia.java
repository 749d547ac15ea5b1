/*
 * Drives a Bluetooth link to a HUD from one Android Handler. Public static methods post message
 * codes through Hud_MainMsg, and handleMessage carries out search, pairing, connecting,
 * reconnecting, firmware upgrade and OBD queries. Connection state, the active link type (classic
 * or BLE), the connection objects and the timeout flags are static fields shared by those cases.
 * Two Hud_Timer threads post 200ms and 1s ticks back to the handler, whose tick cases turn the
 * flags and counters into timeouts, retries and automatic sending. initBluetoothAdpter must run
 * before open, and results reach the UI as ACTION_* broadcasts.
 */
package garteria;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import debug.LOG;

import almeRen.AlmeRen;
import almeRen.AlmeRenState;

import hud_Tools.Debug;
import hud_Tools.Hud_BroadcastReceiver;
import hud_Tools.Hud_Display;
import hud_Tools.Hud_SmsObserver;
import hud_Tools.Hud_Timer;

import jalrera.JalreRaConnection;
import jalrera.JalreRaScan;

import lorvibex.JalreRaLeConnection;
import lorvibex.JalreRaLeScan;

import telvatra.Hud_ReceiveLib;
import telvatra.Hud_ReportLib;

import garrezo.Hud_Device;

import quareria.Hud_YmodemSendLib;
import quareria.Hud_YmodemUpgrade;
import quareria.Hud_YmodemUpgradeFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * The cases below run one message at a time on the thread of this handler's Looper, which orders
 * their changes to the shared static fields.
 */
public class GarteRia extends Handler {

    /**
     * startDiscovery sets STATE_SEARCHING. MSG_CONNECTION_CONNECT_DEVICE sets STATE_PAIRING or
     * STATE_CONNECTING, and MSG_CONNECTION_START_COM sets STATE_CONNECTED. A user disconnect or a
     * dropped established link sets STATE_DISCONNECTING. isConnecting counts PAIRING as connecting
     * too.
     */
    private enum Hud_Connection_State{
        STATE_NON,
        STATE_SEARCHING,
        STATE_PAIRING,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCONNECTING
    }
    /**
     * Holds at most one device, the remembered paired HUD, at index 0. showPairedDevices refills
     * it and the connect-error retry in MSG_CONNECTION_CONNECT_ERROR reads it.
     */
    private static ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
    private static Context mContext = null;
    private static BluetoothAdapter mBtAdapter = null;
    /**
     * True only when initBluetoothAdpter found API 18 or later with the BLE feature. It gates
     * creating BleConnection in open and every BLE scan or connect, and close resets it.
     */
    private static boolean isBleSupported = false;
    /**
     * Chosen in MSG_CONNECTION_CONNECT_DEVICE from the target device: true means BleConnection
     * carries the link, false means BtConnection. The disconnect, pair-failure and connect-error
     * cases pick the connection object by it.
     */
    private static boolean isBleState = false;
    /**
     * Set only once a connection reaches STATE_CONNECTED in MSG_CONNECTION_START_COM, and cleared by a user disconnect
     * or a new search. It decides whether a drop triggers auto-reconnect and whether a connect
     * error retries other devices.
     */
    private static String connected_device_address = null;
    /**
     * Set when the first device turns up during a search. The 1s tick then connects once its
     * counter passes CONTINUE_SEARCHING_TIMEOUT.
     */
    private static boolean foundDeviceflag = false;
    /**
     * While true, each 200ms tick sends the timer's counter to the HUD as a distance value.
     */
    private static boolean autoSendFlag = false;
    private static boolean autoReconnectFlag = false;
    /**
     * upgradeTimeoutFlag, hudVersionTimeoutFlag and bleConnectingTimeoutFlag each arm one timeout,
     * which a tick case checks against its timer's counter and clears when it fires. The first two
     * share the 200ms counter with auto-send and the OBD timeout, so any reset of it by one of
     * them restarts the others' windows.
     */
    private static boolean upgradeTimeoutFlag = false;
    private static boolean hudVersionTimeoutFlag = false;
    private static boolean bleConnectingTimeoutFlag = false;
    private boolean isBroadcastReceiverRunning = false;
    private static BroadcastReceiver btReceiver = null;
    private static Hud_SmsObserver smsObserver = null;
    private static Hud_Timer timer_200ms = null;
    private static Hud_Timer timer_1s = null;
    private static Thread timer_200ms_Thread = null;
    private static Thread timer_1s_Thread = null;
    private static JalreRaConnection BtConnection = null;
    private static JalreRaLeConnection BleConnection = null;
    private static String TAG = "ADAYO HUD";
    private static String ADAYO_HUD_NAME = "ADAYO HUD";
    private static String PIONEER_HUD_NAME = "PIONEER HUD";
    private static String DOSTYLE_HUD_NAME = "DOSTYLE HUD";
    /**
     * Compared with characters 9 to 16 of a device address, its last three octets, and a match
     * marks the device as BLE. For "00:11:22:83:15:00", substring(9) is "83:15:00", so setDevice
     * gets true.
     */
    private static String BLE_DEVICE_ADDRESS = "83:15:00";
    private static Hud_Connection_State connectionState = Hud_Connection_State.STATE_NON;
    Debug D = new Debug(true, getClass().getSimpleName());
    /**
     * Counts of the 1s counter allowed after the first found device before the search ends in a
     * connect. The check is time > 5, so it fires when the counter reads 6.
     */
    private static final int CONTINUE_SEARCHING_TIMEOUT = 5;
    public static final String ACTION_HUD_VERSION_FOUND     = "garteria.ACTION_SHOW_HUD_TITLE";
    public static final String ACTION_HUD_FW_SAME           = "garteria.ACTION_HUD_FW_SAME";
    public static final String ACTION_HUD_NEW_FW_FOUND      = "garteria.ACTION_HUD_NEW_FW_FOUND";
    public static final String ACTION_HUD_FW_MODEL_ERR      = "garteria.ACTION_HUD_FW_MODEL_ERR";
    public static final String ACTION_QUARERIA_STARTED   = "garteria.ACTION_QUARERIA_STARTED";
    public static final String ACTION_QUARERIA_FINISH    = "garteria.ACTION_QUARERIA_FINISH";
    public static final String ACTION_QUARERIA_ERROR     = "garteria.ACTION_QUARERIA_ERROR";
    public static final String ACTION_OBD_NEW_FW_FOUND      = "garteria.ACTION_OBD_NEW_FW_FOUND";
    public static final String ACTION_OBD_FW_SAME           = "garteria.ACTION_OBD_FW_SAME";
    public static final String ACTION_OBD_DETECT_START      = "garteria.ACTION_OBD_DETECT_START";
    public static final String ACTION_OBD_DETECT_FINISH     = "garteria.ACTION_OBD_DETECT_FINISH";
    public static final String ACTION_OBD_DETECTED_POWER    = "garteria.ACTION_OBD_DETECTED_POWER";
    public static final String ACTION_OBD_DETECTED_DTC      = "garteria.ACTION_OBD_DETECTED_DTC";
    public static final String ACTION_OBD_DETECTED_AIRINTAKE= "garteria.ACTION_OBD_DETECTED_AIRINTAKE";
    public static final String ACTION_OBD_DETECTED_COOLING  = "garteria.ACTION_OBD_DETECTED_COOLING";
    public static final String ACTION_OBD_UPGRADE_ERR       = "garteria.ACTION_OBD_UPGRADE_ERR";
    public static final String ACTION_HUD_PROGRESS_CHANGED  = "garteria.ACTION_HUD_PROGRESS_CHANGED";
    public static final String ACTION_HUD_CONNECTION_STATE_CHANGED = "garteria.ACTION_HUD_CONNECTION_STATE_CHANGED";
    public static final String EXTRA_DATA                   = "garteria.EXTRA_DATA";
    /**
     * The broadcast has no extras, so listeners learn the new state by calling the static is*
     * queries.
     */
    private void changeConnectionState(Hud_Connection_State state){
        Intent intent = new Intent(ACTION_HUD_CONNECTION_STATE_CHANGED);
        mContext.sendBroadcast(intent);
        connectionState = state;
    }
    /**
     * Lets outside code arm or cancel the reconnect that the 1s tick performs. The tick acts on it
     * only while connected_device_address is set and no search is running.
     */
    public static void SetautoReconnectFlag(Boolean flag){
    	GarteRia.autoReconnectFlag = flag;
    }
    private void updateBroadcast(String action){
        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }
    /**
     * The percent goes in EXTRA_DATA as an int. MSG_UPGRADE_PROGRESS_CHANGED is the only caller.
     */
    private void updateBroadcast(String action, int percent){
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, percent);
        mContext.sendBroadcast(intent);
    }
    /**
     * Must follow initBluetoothAdpter. isBleSupported is set there, and BleConnection is only
     * created here when it is true. Receivers are made and registered once per instance, timers are
     * restarted on every call (the earlier ones closed), and existing connection objects are kept.
     */
    public void open(Context con, BluetoothAdapter adapter) {
        try {
            mContext = con;
            mBtAdapter = adapter;
            Hud_Display.set(mContext);
            if(!isBroadcastReceiverRunning){
                btReceiver = new Hud_BroadcastReceiver();
                smsObserver = new Hud_SmsObserver(mContext,this);
                registerBroadcast();
                registerObserver();
                isBroadcastReceiverRunning = true;
            }
            // Makes this instance the target of Hud_MainMsg.sendMsg, which the static request
            // methods and the cases below use to queue work.
            Hud_MainMsg.setHandler(this);
            AlmeRen.setContext(con);
            // Opening a timer closes the previous one first, so repeated open calls leave one live
            // timer of each kind.
            openTimer_1s();
            openTimer_200ms();
            // The classic connection object survives across open calls. Only disConnect sets it to
            // null, after which the next open creates a new one.
            if(BtConnection == null)
            	BtConnection = new JalreRaConnection(mContext, mBtAdapter);
            if(isBleSupported){
            	if(BleConnection == null){
            		BleConnection = new JalreRaLeConnection(mContext);
            	}
            	else
            		D.log("BLEConnection has exst!");
            }
        } catch (Exception e) {
            D.log( "open.Excption: " + e);
        }
    }
        
    private JalreRaScan BtScaning = null;
    private JalreRaLeScan BleScaning = null;
    public static boolean mflag = false;
    static LOG L = new LOG(true,"GarteRia");
    /**
     * True when showPairedDevices found the remembered HUD among bonded devices.
     * MSG_CONNECTION_CONNECT_ERROR retries that device only while it is set, and both disconnect
     * cases clear it.
     */
    private boolean Flag = false;
    /**
     * Default shared preferences. The key "deviceAddress" holds the last HUD address, written on
     * each version request and removed when the connect-error retries run out.
     */
    SharedPreferences lastDevice = null;
    /**
     * Counts retries of the remembered device after connect errors. It is capped at 3 in
     * MSG_CONNECTION_CONNECT_ERROR and reset by both disconnect cases.
     */
    private int num = 0;
    /**
     * The BluetoothManager and BLE feature check need API level 18, so older systems get the
     * default adapter and classic Bluetooth only. This also loads the preferences holding the
     * remembered address; MSG_CONNECTION_START_SEARCH, MSG_COMMUNICATION_REQUEST_HUD_VERSION and
     * MSG_CONNECTION_CONNECT_ERROR read lastDevice and need this to have run first.
     */
    @SuppressLint("NewApi")
	public BluetoothAdapter initBluetoothAdpter(Context context){
        int sdk = Build.VERSION.SDK_INT;
        lastDevice = PreferenceManager.getDefaultSharedPreferences(context);
        if(sdk >= 18){
        	if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
        		L.d("-------->Use BLE");
        		Hud_Device.UseBle();
        		isBleSupported = true;
        	}
            else{
            	L.d("-------->SDK>18 Not Use BLE");
                Hud_Device.NotUseBle();
                isBleSupported = false;
            }
        	
        	// On API 18 and later the adapter comes from BluetoothManager, whatever the BLE answer
        	// was. open stores the adapter it is given into the same static mBtAdapter, so passing
        	// this return value keeps the two the same.
        	final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = bluetoothManager.getAdapter();
        }
        else{
        	L.d("-------->SDK<=18 Not Use BLE");
            Hud_Device.NotUseBle();
            isBleSupported = false;
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBtAdapter;
    }
    
    /**
     * Only phone-state changes are subscribed here. The receiver is registered on the application
     * context, and unregisterBroadcast removes it through the same context.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mContext.getApplicationContext().registerReceiver(btReceiver, filter);
    }

    private void unregisterBroadcast() {
        mContext.getApplicationContext().unregisterReceiver(btReceiver);
    }

    private void registerObserver() {
    	// Unregistering first keeps the same observer from being registered twice on the SMS
    	// content URI. The true argument also delivers changes for URIs below it.
    	unregisterObserver();
    	mContext.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver); 
    }

    /**
     * Errors while unregistering are logged and swallowed, so close goes on with its other steps.
     */
    private synchronized void unregisterObserver() {  
    	try{
    		if(smsObserver!=null){  
        	  	mContext.getContentResolver().unregisterContentObserver(smsObserver);
            }
    	}
    	catch(Exception e){
    		D.log("unregisterObserver fail");
    	}
    } 
   
    /**
     * Receivers are removed first, then a running search is stopped, then disConnect ends the link
     * and timers, and the target device and upgrade state are cleared. Because isBleSupported goes
     * back to false, the next open creates no BleConnection unless initBluetoothAdpter runs again.
     * Exceptions are printed, not rethrown.
     */
    public void close() {
        try {
            if(isBroadcastReceiverRunning){
                unregisterBroadcast();
                unregisterObserver();
                isBroadcastReceiverRunning = false;
            }
            if(isSearching()){
                cancelDiscovery();
            }
            disConnect();
            Hud_Device.clearDevice();
            Hud_YmodemUpgrade.close_YmodemUpgrade();
            isBleSupported = false;
        } catch (Exception e) {
            System.out.println("Handler close :" + e);
        }
    }
    /**
     * These queries read the static connectionState, so they answer for the shared link whichever
     * instance changed it.
     */
    public static boolean isConnected(){
        return (connectionState == Hud_Connection_State.STATE_CONNECTED);
    }
    public static boolean isSearching(){
        return (connectionState == Hud_Connection_State.STATE_SEARCHING);
    }
    public static boolean isConnecting(){
        return (connectionState == Hud_Connection_State.STATE_CONNECTING || connectionState == Hud_Connection_State.STATE_PAIRING);
    }
    public static boolean isDisconnecting(){
        return (connectionState == Hud_Connection_State.STATE_DISCONNECTING);
    }
    public static boolean isIdleState(){
        return (connectionState == Hud_Connection_State.STATE_NON);
    }
    /**
     * Outside STATE_CONNECTED this reports false without asking Hud_YmodemUpgrade.
     */
    public static boolean isUpgrading(){
        return isConnected() ? Hud_YmodemUpgrade.isUpgrading() : false;
    }
    public static boolean isBleState(){
    	return isBleState;
    }
    /**
     * Each of these posts a message code and returns at once. The work runs later in the matching
     * handleMessage case.
     */
    public static void startSearchAndConnect() {
        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_START_SEARCH);
    }
    public static void cancelSearch() {
        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CANCEL_SEARCH);
    }
    public static void disconnectDevice() {
        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_DISCONNECT_DEVICE);
    }
    public static void requestHudVersion(){
        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_REQUEST_HUD_VERSION);
    }
    public static void requestHudModel(){
    	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_REQUEST_HUD_MODEL);
    }
    public static void startHudUpgrade(){
        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START);
    }
    public static void autoSendCommand(){
        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_AUTO_SEND_COMMAND);
    }
    /**
     * Being static, this can be called without an instance. It stops both timers before touching
     * the link, and because both tick cases check for a null timer, no tick-driven timeout or
     * reconnect runs until open restarts them.
     */
    public static void disConnect(){
        closeTimer_200ms();
        closeTimer_1s();
        // A connected link is disconnected before it is closed; otherwise the connection object of
        // the current link type is only closed. Either way that object is set to null, and the
        // other type's object is left as is.
        if(isConnected()){
        	if(!isBleState){
        		if(BtConnection != null){
        			BtConnection.disconnect();
        			BtConnection.close();
        			BtConnection = null;
        		}
        	}
        	else{
        		if(BleConnection != null){
        			BleConnection.disconnect();
        			BleConnection.close();
        			BleConnection = null;
        		}
        	}
        }
        else{
        	if(!isBleState){
        		if(BtConnection != null){
        			BtConnection.close();
        			BtConnection = null;
        		}
        	}
        	else{
        		if(BleConnection != null){
        			BleConnection.close();
        			BleConnection = null;
        		}
        	}
        }
        AlmeRen.Close_OBDUpgradeModule();
        // The state is set directly rather than through changeConnectionState, so no state-change
        // broadcast goes out here.
        connectionState = Hud_Connection_State.STATE_NON;
    }
    /**
     * Refills list from the bonded devices. When the remembered address is among the HUD-named
     * devices, it becomes the Hud_Device target with its BLE marker taken from the address, and
     * only then does the method return true. With no remembered address nothing matches and the
     * result is false. Any exception is logged and yields false.
     */
    private Boolean showPairedDevices()
    {
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        System.out.println("配对的蓝牙设备个数： " + pairedDevices.size());
        list.clear();
        Flag = false;
        try{
            if(pairedDevices.size()>0){
                // This is null when nothing has been saved yet, or after
                // MSG_CONNECTION_CONNECT_ERROR removed the address.
                String lastDeviceAddress = lastDevice.getString("deviceAddress", null);
                // only the remembered HUD is taken from the paired devices
                for(BluetoothDevice device : pairedDevices){
                    if(device.getName().matches(".*"+ADAYO_HUD_NAME+".*") || device.getName().matches(".*"+PIONEER_HUD_NAME+".*") || device.getName().matches(".*"+DOSTYLE_HUD_NAME+".*")){
                        if(lastDeviceAddress != null && device.getAddress().matches(lastDeviceAddress)){
                        	D.log("记忆连接");
                            list.add(0, device);
                            Flag = true;
                        }
                    }
                }
                if(list.isEmpty()){
                	D.log("无ADAYO配对");
                	return false;
                }
                if(Flag){
                	// substring(9) keeps the last eight characters of the usual 17-character
                	// address. "AA:BB:CC:83:15:00" is set as BLE with true, and any other ending
                	// with false.
                	if(!list.get(0).getAddress().substring(9).equals(BLE_DEVICE_ADDRESS)){
                		Hud_Device.setDevice(list.get(0), 0, false);
                	}
                	else{
                		Hud_Device.setDevice(list.get(0), 0, true);
                	}
                	return true;
                }
            }
        }
        catch(Exception e){
        	D.log("showPairedDevices.Exception:" + e);
        }
        return false;
    }

    /**
     * Clearing the target first stops a device chosen earlier from being connected by a later
     * MSG_CONNECTION_SEARCH_FINISH. Classic discovery runs every time, and BLE scanning is added
     * when supported. Resetting foundDeviceflag and the 1s counter starts the continue-searching
     * window afresh.
     */
    private void startDiscovery()
    {
        changeConnectionState(Hud_Connection_State.STATE_SEARCHING);
        Hud_Device.clearDevice();
        if(BtScaning == null)
        	BtScaning = new JalreRaScan(mContext);
        BtScaning.initial();
        mBtAdapter.startDiscovery();
        if(isBleSupported){
        	if(BleScaning == null)
        		BleScaning = new JalreRaLeScan(this, mBtAdapter);
        	BleScaning.scanLeDevice(true);
        }
        foundDeviceflag = false;
        timer_1s.setCouter(0);
    }

    /**
     * Always leaves the state at STATE_NON, even when nothing was scanning. MSG_CONNECTION_CONNECT_DEVICE relies on this
     * before setting its own state.
     */
    public void cancelDiscovery()
    {
        // A non-null BtScaning stands for a classic search started by startDiscovery. Adapter
        // discovery is cancelled only if it is still running, then the scanner is closed and
        // dropped so the next search creates a new one.
        if(BtScaning != null){
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            BtScaning.close();
            BtScaning = null;
        }
        // The BLE scan is stopped and the scanner dropped, and only when BLE is supported.
        if(isBleSupported && BleScaning != null){
        	BleScaning.scanLeDevice(false);
        	BleScaning = null;
        }
        changeConnectionState(Hud_Connection_State.STATE_NON);
    }
    
    /**
     * The id given to Hud_Timer matches the handleMessage case that handles its ticks: MSG_TIMER_TICK_200MS
     * here, MSG_TIMER_TICK_1S for the 1s timer.
     */
    private static void openTimer_200ms(){
        // Closing first leaves any older timer closed and interrupted before the new thread
        // starts.
        closeTimer_200ms();
        timer_200ms = new Hud_Timer(Hud_MainMsg.MSG_TIMER_TICK_200MS);
        timer_200ms_Thread = new Thread(timer_200ms);
        timer_200ms_Thread.start();
    }

    /**
     * The timer is told to close and its thread is interrupted, so a thread waiting in sleep or
     * wait wakes at once. Both references are then cleared, and the tick cases test for that null
     * before reading a counter.
     */
    private static void closeTimer_200ms(){
        if(timer_200ms_Thread != null){
            if(timer_200ms != null){
                timer_200ms.close();
            }
            timer_200ms_Thread.interrupt();
            timer_200ms_Thread = null;
            timer_200ms = null;
        }
    }

    private static void openTimer_1s(){
        closeTimer_1s();
        timer_1s = new Hud_Timer(Hud_MainMsg.MSG_TIMER_TICK_1S);
        timer_1s_Thread = new Thread(timer_1s);
        timer_1s_Thread.start();
    }

    private static void closeTimer_1s(){
        if(timer_1s_Thread != null){
            if(timer_1s != null){
                timer_1s.close();
            }
            timer_1s_Thread.interrupt();
            timer_1s_Thread = null;
            timer_1s = null;
        }
    }
    
    /**
     * Loads the named asset into the static Hud_YmodemUpgradeFile buffer for the upgrade sender to
     * use, sizing it from available() and filling it with one read call. On any exception it shows
     * a toast and returns false, which MSG_UPGRADE_START turns into ACTION_QUARERIA_ERROR.
     * try-with-resources closes the stream either way.
     */
    private boolean getFileFromAssets(String fileName) { 
        boolean loaded = false; 
        try (InputStream in = mContext.getResources().getAssets().open(fileName)) {
            Hud_YmodemUpgradeFile.fileLen = in.available();
            Hud_YmodemUpgradeFile.upgradeFile = new byte[Hud_YmodemUpgradeFile.fileLen];
	        in.read(Hud_YmodemUpgradeFile.upgradeFile);
            loaded = true;
        }
        catch (Exception e) {
        	e.printStackTrace();
            Hud_Display.toast("读取升级文件失败，取消升级");
        }
        return loaded;
    }
    /**
     * The OBD counterpart of upgradeTimeoutFlag. Its limit is 30 counts instead of 20, and the
     * recovery is chosen by AlmeRen's upgrade state.
     */
    private static boolean upgradeOBDTimeoutFlag = false;
    /**
     * Each case handles one Hud_MainMsg code. Next steps are mostly posted as new codes, so a
     * chain such as search, connect and start-communication runs as separate messages in queue
     * order.
     */
    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        case Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND:
            D.log("MSG_COMMUNICATION_SEND_COMMAND:" + msg.getData().getString("msgstr"));
            Hud_Display.toast(msg.getData().getString("msgstr"));
            break;
        case Hud_MainMsg.MSG_COMMUNICATION_RECEIVE_COMMAND:
            D.log("MSG_COMMUNICATION_RECEIVE_COMMAND:" + msg.getData().getString("msgstr"));
            break;
        case Hud_MainMsg.MSG_COMMUNICATION_SHOW_HUD_TITLE:{
            D.log("MSG_COMMUNICATION_SHOW_HUD_TITLE");
            updateBroadcast(ACTION_HUD_VERSION_FOUND);
            // Clears both the version timeout and the upgrade timeout, so the 200ms tick does not
            // run upgradeHudCheck once the title is shown.
            if(timer_200ms != null){
                timer_200ms.setCouter(0);
                hudVersionTimeoutFlag = false;
                upgradeTimeoutFlag = false;
            }
            break;
        }
        case Hud_MainMsg.MSG_COMMUNICATION_REQUEST_HUD_VERSION:
        {
            D.log("MSG_COMMUNICATION_REQUEST_HUD_VERSION");
            D.log("---------->连接上的设备:" + Hud_Device.getDevice().getName() + "\n" + Hud_Device.getDevice().getAddress());
            //save connected device information to preference
            SharedPreferences.Editor editor = lastDevice.edit();
            editor.putString("deviceAddress", Hud_Device.getDevice().getAddress());
            editor.commit();
            // Version and model are requested only while no version is stored; MSG_CONNECTION_START_COM clears it on
            // each new connection.
            if(!Hud_ReceiveLib.hudVersionExist()){
                Hud_ReportLib.RequestHUDVersion();
                Hud_ReportLib.RequestHUDModel();
                if(timer_200ms != null){
                    timer_200ms.setCouter(0);
                    hudVersionTimeoutFlag = true;
                }
            }
            break;
        }
        case Hud_MainMsg.MSG_COMMUNICATION_REQUEST_HUD_MODEL:
        	L.w("MSG_COMMUNICATION_REQUEST_HUD_MODEL");
        	updateBroadcast(ACTION_HUD_VERSION_FOUND);
	        // The version-found broadcast goes out every time. The model request and its timeout
	        // are armed only when no model is stored.
	        if(!Hud_ReceiveLib.hudModelExist()){
	            Hud_ReportLib.RequestHUDModel();
	            if(timer_200ms != null){
	                timer_200ms.setCouter(0);
	                hudVersionTimeoutFlag = true;
	            }
	        }
	        break;
        // Each MSG_COMMUNICATION_AUTO_SEND_COMMAND toggles automatic sending on or off.
        case Hud_MainMsg.MSG_COMMUNICATION_AUTO_SEND_COMMAND:
            D.log("MSG_COMMUNICATION_AUTO_SEND_COMMAND");
            if(autoSendFlag){
                autoSendFlag = false;
            }
            else{
                // Turning auto-send on needs the 200ms timer, and without one the flag stays off.
                // The counter reset makes the sent values start from 0.
                if(timer_200ms != null){
                    timer_200ms.setCouter(0);
                    autoSendFlag = true;
                }
            }
            break;
        // Clearing connected_device_address and autoReconnectFlag first makes this a fresh
        // attempt, so a later connect error walks the retry list instead of waiting for a
        // reconnect.
        case Hud_MainMsg.MSG_CONNECTION_START_SEARCH:{
            D.log("MSG_CONNECTION_START_SEARCH");
            try {
                connected_device_address = null;
                autoReconnectFlag = false;
                // enable is called only when the remembered HUD was found, because && stops at a
                // false first operand. Otherwise a target left from an earlier scan is connected,
                // and with no target a new search begins.
                if(showPairedDevices()&&mBtAdapter.enable()){
                	D.log("从记忆列表里面去连接");
                    Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
                }
                else if(Hud_Device.getDevice() != null){
                    Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
                }
                else{
                	D.log("无配对的HUD，开始搜索");
                    startDiscovery();
                }
            }
            catch (Exception e) {
                System.out.println("Hud_MainMsg MSG_CONNECTION_START_SEARCH:" + e);
            }
            break;
        }
        // Cancelling drops the target as well, so a following MSG_CONNECTION_SEARCH_FINISH sends
        // no connect.
        case Hud_MainMsg.MSG_CONNECTION_CANCEL_SEARCH:
            D.log("MSG_CONNECTION_CANCEL_SEARCH");
            cancelDiscovery();
            Hud_Device.clearDevice();
            Hud_Display.toast("取消搜索");
            break;
        case Hud_MainMsg.MSG_CONNECTION_SEARCH_STARTED:
            D.log("MSG_CONNECTION_SEARCH_STARTED");
            Hud_Display.toast("开始搜索设备");
            break;
        case Hud_MainMsg.MSG_CONNECTION_SHOW_NEW_DEVICE:
            D.log("MSG_CONNECTION_SHOW_NEW_DEVICE");
            // Only the first new device restarts the 1s counter. Later ones leave the window
            // running, so the search ends CONTINUE_SEARCHING_TIMEOUT counts after the first find.
            if(!foundDeviceflag){
                if(timer_1s != null){
                    timer_1s.setCouter(0);
                    foundDeviceflag = true;
                }
            }
            break;
        case Hud_MainMsg.MSG_CONNECTION_SEARCH_FINISH:
            D.log("MSG_CONNECTION_SEARCH_FINISH \n" + Hud_Device.device_list.toString());
            // Only a search still running is ended here. The connect below is sent whenever a
            // target exists, whether or not a search was running.
            if(isSearching()){
                cancelDiscovery();
                foundDeviceflag = false;
                if(timer_1s != null)
                    timer_1s.setCouter(0);
                if(Hud_Device.getDevice() == null)
                    Hud_Display.toast("搜索完成，未找到HUD");
            }
            if(Hud_Device.getDevice() != null){
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
            }
            break;
        // Per-connection state is reset first: the retry count, the found list and any HUD or OBD
        // upgrade. A set connected_device_address means the link had reached STATE_CONNECTED, so
        // it is torn down and the 1s tick is armed to reconnect. The closed connection objects
        // stay referenced, and MSG_CONNECTION_CONNECT_DEVICE uses them again.
        case Hud_MainMsg.MSG_CONNECTION_DEVICE_DISCONNECTED:{
            D.log("MSG_CONNECTION_DEVICE_DISCONNECTED");
            Hud_Display.toast("HUD已断开连接！");
            num = 0;
            Flag = false;
            Hud_Device.device_list.clear();
            hudVersionTimeoutFlag = false;
            upgradeTimeoutFlag = false;
            Hud_YmodemUpgrade.close_YmodemUpgrade();
            AlmeRen.Close_OBDUpgradeModule();
            if(connected_device_address != null){
            	D.log("MSG_CONNECTION_DEVICE_DISCONNECTED connected_device_address != null");
                connectionState = Hud_Connection_State.STATE_DISCONNECTING;
                if(!isBleState){
                	if(BtConnection != null)
                		BtConnection.disconnect();
                }
                else{
                	if(BleConnection != null)
                		BleConnection.disconnect();
                }
                autoReconnectFlag = true;
            }
            // Reached both from the branch above and when MSG_CONNECTION_DISCONNECT_DEVICE left the state at
            // STATE_DISCONNECTING.
            if(isDisconnecting()){
            	if(!isBleState){
                	if(BtConnection != null)
                		BtConnection.close();
                }
                else{
                	if(BleConnection != null)
                		BleConnection.close();
                }
            }
            // Every path ends in STATE_NON. Because the state is no longer searching, the 1s tick
            // can reach its reconnect branch.
            changeConnectionState(Hud_Connection_State.STATE_NON);
            break;
        }
        // Stops any scan, which leaves the state at STATE_NON, then chooses a path from the
        // target. An unbonded classic device is paired first and a bonded one is connected. A BLE
        // device is connected through BleConnection, and only if BLE is supported.
        case Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE:{
            D.log("MSG_CONNECTION_CONNECT_DEVICE");
            cancelDiscovery();
            if(Hud_Device.getDevice() != null){
            	L.w("Hud_Device.isBleDevice():"+Hud_Device.isBleDevice());
            	L.w("Hud_Device.getDevice().getBondState() :"+Hud_Device.getDevice().getBondState());
            	L.w("Hud_Device.getDevice().getname() :"+Hud_Device.getDevice().getName());
            	L.w("Hud_Device.getDevice().getAddress() :"+Hud_Device.getDevice().getAddress());
            	L.w("BtScaning :"+BtScaning);
            	L.w("mBtAdapter.isDiscovering() :"+mBtAdapter.isDiscovering());
            	if(!Hud_Device.isBleDevice()){
            		isBleState = false;
	                if(Hud_Device.getDevice().getBondState() != BluetoothDevice.BOND_BONDED){
	                    changeConnectionState(Hud_Connection_State.STATE_PAIRING);
	                    BtConnection.pairDevice(Hud_Device.getDevice());
	                }
	                else{
	                    changeConnectionState(Hud_Connection_State.STATE_CONNECTING);
	                    if(BtConnection.connectDevice(Hud_Device.getDevice())){
	                        Hud_Display.toast("请稍候，正在连接:"+Hud_Device.getDevice().getName()+"\n"+Hud_Device.getDevice().getAddress());
	                    }
	                }
            	}
            	else{
            		if(isBleSupported){
            			isBleState = true;
                		changeConnectionState(Hud_Connection_State.STATE_CONNECTING);
                		// Arms the BLE connect timeout. The 1s tick sends MSG_CONNECTION_CONNECT_ERROR once the counter
                		// exceeds 5 while still connecting.
                		bleConnectingTimeoutFlag = true;
                        timer_1s.setCouter(0);
                		// The toast needs connect to return true. On false the state stays at
                		// STATE_CONNECTING, and the armed 1s timeout later posts
                		// MSG_CONNECTION_CONNECT_ERROR.
                		if(BleConnection.connect(Hud_Device.getDevice().getAddress())){
                			Hud_Display.toast("请稍候，正在连接:"+Hud_Device.getDevice().getName()+"\n"+Hud_Device.getDevice().getAddress());
                			D.log("请稍候，正在连接:"+Hud_Device.getDevice().getName()+"\n"+Hud_Device.getDevice().getAddress());
                		}
            		}
            		else{
                       	Hud_Display.toast("您的手机不支持蓝牙4.0，请重试");
                    }
            	}
            }
            else{
            	Hud_Display.toast("未找到目标HUD地址，请重试");
            }
            break;
        }
        case Hud_MainMsg.MSG_CONNECTION_CONNECTED:
            D.log("MSG_CONNECTION_CONNECTED==>:" + BtConnection);
            // This case handles the classic link only: BtConnection stops its connect attempt and
            // starts communication.
            if(BtConnection != null){
            	BtConnection.stopconnectDevice();
            	BtConnection.startCom();
            }
            else
            	System.exit(0);
            break;
        case Hud_MainMsg.MSG_CONNECTION_START_COM:{
            D.log("MSG_CONNECTION_START_COM");
            // A MSG_CONNECTION_START_COM arriving in any other state, for example after a cancel, is ignored.
            if(Hud_Device.getDevice() != null && connectionState == Hud_Connection_State.STATE_CONNECTING){
                changeConnectionState(Hud_Connection_State.STATE_CONNECTED);
                // Recording the address marks the link as established. From here a drop leads to
                // auto-reconnect, and a connect error no longer walks the retry list.
                connected_device_address = Hud_Device.getDevice().getAddress();
                Hud_ReceiveLib.ClearExistFlg();
                Hud_ReceiveLib.clearHudVersion();
                Hud_Display.toast("已连接 ： " + Hud_Device.getDevice().getName());
                Hud_YmodemUpgrade.init_YmodemUpgrade();
                // Arms the version check. Unless MSG_COMMUNICATION_SHOW_HUD_TITLE clears it first, the 200ms tick runs
                // upgradeHudCheck after more than 10 ticks.
                hudVersionTimeoutFlag = true;
                // Clearing bleConnectingTimeoutFlag and autoReconnectFlag cancels any pending
                // connect timeout or reconnect. Both counters restart, so the version timeout
                // counts from this moment.
                upgradeTimeoutFlag = false;
                bleConnectingTimeoutFlag = false;
                autoReconnectFlag = false;
                timer_200ms.setCouter(0);
                timer_1s.setCouter(0);
            }
            else Log.e(TAG,"device : " + (Hud_Device.getDevice() == null) + " State : " + connectionState);
            break;
        }
        // Clearing connected_device_address and autoReconnectFlag keeps the following MSG_CONNECTION_DEVICE_DISCONNECTED from
        // reconnecting. The BLE path goes to STATE_NON at once. The classic path stays in
        // STATE_DISCONNECTING so that MSG_CONNECTION_DEVICE_DISCONNECTED closes BtConnection.
        case Hud_MainMsg.MSG_CONNECTION_DISCONNECT_DEVICE:
            D.log("MSG_CONNECTION_DISCONNECT_DEVICE");
            num = 0;
            Flag = false;
            Hud_Device.device_list.clear();
            changeConnectionState(Hud_Connection_State.STATE_DISCONNECTING);
            Hud_Display.toast("断开连接......");
            if(!isBleState){
            	BtConnection.disconnect();
            }
            else{
            	BleConnection.disconnect();
            	changeConnectionState(Hud_Connection_State.STATE_NON);
            }
            connected_device_address = null;
            autoReconnectFlag = false;
            break;
        // The failed attempt is disconnected and a fresh search replaces it, which also clears the
        // current target.
        case Hud_MainMsg.MSG_CONNECTION_PAIR_FAILED:
            D.log("MSG_CONNECTION_PAIR_FAILED");
            if(!isBleState){
            	if(BtConnection != null){
            		BtConnection.disconnect();
            	}
            }
            else{
            	if(BleConnection != null){
            		BleConnection.disconnect();
            	}
            }
            startDiscovery();
            break;
        case Hud_MainMsg.MSG_CONNECTION_CONNECT_ERROR:{
            D.log("MSG_CONNECTION_CONNECT_ERROR 连接过程出现错误  "+connectionState+"Flag "+Flag);
            if(BtConnection == null && BleConnection == null){
            	System.exit(0);
            	break;
            }
            // The failed attempt is disconnected. Further recovery runs only while
            // connected_device_address is null, that is, for a link that has not reached
            // STATE_CONNECTED since the last search or user disconnect.
            if(!isBleState)
            	BtConnection.disconnect();
            else
            	BleConnection.disconnect();
            if(connected_device_address == null){
            	D.log("Flag ==>:"+Flag+"num==>:"+num+"list.size()==>"+list.size());
                // The remembered HUD gets three more attempts. num goes 0, 1, 2 on the first three
                // errors and each re-sends the connect; the fourth error finds num at 3 and falls
                // through to the found list.
                if(Flag && num < 3 && list.size()>0){
                	D.log("优先级为1");
                	if(!list.get(0).getAddress().substring(9).equals(BLE_DEVICE_ADDRESS)){
                		Hud_Device.setDevice(list.get(0), 0,false);
                	}
                	else{
                		Hud_Device.setDevice(list.get(0), 0,true);
                	}
                    num++;
                    Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
                }
                else{
                	D.log("优先级2： size = "+Hud_Device.device_list.size());
                	// Found devices are tried one per error by taking and removing the head of
                	// device_list, so each is attempted once. When the list is empty the
                	// remembered address is removed (a null value for putString acts as remove)
                	// and a new search starts.
                	if(Hud_Device.device_list.size()>0){
	                	Hud_Device.Device_Note note = Hud_Device.device_list.get(0);
	                	Hud_Device.device_list.remove(0);
	                	if(!note.getDevice().getAddress().substring(9).equals(BLE_DEVICE_ADDRESS)){
	                		Hud_Device.setDevice(note.getDevice(), 0,false);
	                	}
	                	else{
	                		Hud_Device.setDevice(note.getDevice(), 0,true);
	                	}
	                	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
	                	break;
                	}
                	SharedPreferences.Editor editor = lastDevice .edit();
                    editor.putString("deviceAddress", null);
                	editor.commit();
                    startDiscovery();
                }
            }
            break;
        }
        // The upgrade file name comes from Hud_YmodemUpgrade. A null name or a failed asset load
        // both end in ACTION_QUARERIA_ERROR, and only a loaded image leads to the start request to
        // the HUD.
        case Hud_MainMsg.MSG_UPGRADE_START:{
            D.log("MSG_UPGRADE_START");
            String fileName = Hud_YmodemUpgrade.getUpgradeFile().getFileName();
            if(fileName != null){
                if(getFileFromAssets(fileName)){
                    Hud_YmodemUpgrade.SendStartUpgradeToHud();
                }
                else updateBroadcast(ACTION_QUARERIA_ERROR);
            }
            else {
                updateBroadcast(ACTION_QUARERIA_ERROR);
            }
            break;
        }
        case Hud_MainMsg.MSG_UPGRADE_STARTED:
            D.log("MSG_UPGRADE_STARTED");
            updateBroadcast(ACTION_QUARERIA_STARTED);
            break;
        case Hud_MainMsg.MSG_UPGRADE_FINISH:
            D.log("MSG_UPGRADE_FINISH");
            updateBroadcast(ACTION_QUARERIA_FINISH);
            break;
        case Hud_MainMsg.MSG_UPGRADE_ERROR:
            D.log("MSG_UPGRADE_ERROR");
            updateBroadcast(ACTION_QUARERIA_ERROR);
            break;
        // The same message arms the OBD timeout while an OBD upgrade or OBD command transfer is in
        // progress, and the HUD upgrade timeout otherwise. The counter restarts in both cases.
        case Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT:
            D.log("MSG_UPGRADE_START_TIMEOUT");
            if(timer_200ms != null){
                timer_200ms.setCouter(0);
                if(!AlmeRen.isOBDUpgrading() && !AlmeRen.isOBDCmdTrasport()){
                	upgradeTimeoutFlag = true;
                }
                else upgradeOBDTimeoutFlag = true;
            }
            break;
        // Mirrors MSG_UPGRADE_START_TIMEOUT, clearing whichever timeout the OBD state selects.
        case Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT:
            D.log("MSG_UPGRADE_CANCEL_TIMEOUT");
            if(timer_200ms != null){
                timer_200ms.setCouter(0);
                if(!AlmeRen.isOBDUpgrading() && !AlmeRen.isOBDCmdTrasport()){
                	upgradeTimeoutFlag = false;
                }
                else upgradeOBDTimeoutFlag = false;
            }
            break;
        case Hud_MainMsg.MSG_UPGRADE_PROGRESS_CHANGED:{
            D.log("UPGRADE_SET_PROGRESS");
            // msgarg must hold a decimal integer for parseInt. Each progress report restarts the
            // 200ms counter and re-arms a timeout, so a timeout fires only when progress stalls:
            // past 20 counts for the HUD, past 30 for OBD. Unlike the start timeout, only
            // isOBDUpgrading selects the OBD flag here.
            int percent = Integer.parseInt(msg.getData().getString("msgarg"));
            updateBroadcast(ACTION_HUD_PROGRESS_CHANGED,percent);
            if(timer_200ms != null){
                timer_200ms.setCouter(0);
                if(AlmeRen.isOBDUpgrading()){
                	upgradeOBDTimeoutFlag = true;
                }
                else upgradeTimeoutFlag = true;
            }
            break;
        }
        case Hud_MainMsg.MSG_UPGRADE_FW_SAME:
        	updateBroadcast(ACTION_HUD_FW_SAME);
        	break;
        case Hud_MainMsg.MSG_UPGRADE_FW_FOUND:
        	updateBroadcast(ACTION_HUD_NEW_FW_FOUND);
        	break;
        case Hud_MainMsg.MSG_UPGRADE_FW_MODEL_ERR:
        	updateBroadcast(ACTION_HUD_FW_MODEL_ERR);
        	break;
        case Hud_MainMsg.MSG_OBDUPGRADE_FW_SAME:
        	updateBroadcast(ACTION_OBD_FW_SAME);
        	break;
        case Hud_MainMsg.MSG_OBDUPGRADE_FW_FOUND:
        	updateBroadcast(ACTION_OBD_NEW_FW_FOUND);
        	break;
        case Hud_MainMsg.MSG_TOAST_DISP:{
            Hud_Display.toast(msg.getData().getString("msgstr"));
            break;
        }
        // Four checks read one counter value taken at the top: auto-send and three timeouts. A
        // check that fires resets the counter, which restarts the others' windows too.
        case Hud_MainMsg.MSG_TIMER_TICK_200MS:
            if(timer_200ms != null){
                int counter = timer_200ms.getCounter();
                if(autoSendFlag){
                    D.log("MSG_TIMER_TICK_200MS.autoSend");
                    // Counter values below 1000 are sent. At 1000 or more nothing is sent and the
                    // counter is set back to 0, so the sequence repeats.
                    if(counter<1000)
                        Hud_ReportLib.SendCamDistanceToHud(counter);
                    else timer_200ms.setCouter(0);
                }
                // After more than 20 counts with no progress or cancel, the Ymodem parser gets
                // MODEM_TIMEOUT and the stored version is cleared. The flag is cleared, so this
                // fires once until something re-arms it.
                if(upgradeTimeoutFlag && counter > 20){
                    D.log("MSG_TIMER_TICK_200MS.upgradeTimeout");
                    upgradeTimeoutFlag = false;
                    Hud_YmodemUpgrade.sendModemParser(Hud_YmodemSendLib.MODEM_TIMEOUT,null);
                    Hud_ReceiveLib.clearHudVersion();
                    timer_200ms.setCouter(0);
                }
                if(upgradeOBDTimeoutFlag && counter > 30){
                	L.w("MSG_TIMER_TICK_200MS.upgradeOBDTimeout");
                	upgradeOBDTimeoutFlag = false;
                	// The OBD timeout recovers by upgrade state. STATE_START and STATE_HANDING
                	// close the upgrade and report failure, STATE_SENDFINISH moves to
                	// STATE_FINISHSEND, and STATE_CHECK_VER goes back to STATE_START. Any other
                	// upgrading state moves to STATE_HANDING. The flag was cleared first, so
                	// another timeout needs a new arming message.
                	if(AlmeRen.upgradeState == AlmeRenState.STATE_START){
                		AlmeRen.Close_OBDUpgradeModule();
                		Hud_Display.toast("OBD 升级失败！");
                		updateBroadcast(ACTION_OBD_UPGRADE_ERR);
                	}
                	else if(AlmeRen.upgradeState == AlmeRenState.STATE_SENDFINISH){
                		AlmeRen.almeRenStateHandle(AlmeRenState.STATE_FINISHSEND);
                		L.w("MSG_TIMER_TICK_200MS.STATE_START --> STATE_FINISHSEND");
                	}
                	else if(AlmeRen.upgradeState == AlmeRenState.STATE_CHECK_VER){
                		AlmeRen.almeRenStateHandle(AlmeRenState.STATE_START);
                		L.w("MSG_TIMER_TICK_200MS.STATE_START --> STATE_ATCHMODE");
                	}
                	else if(AlmeRen.upgradeState == AlmeRenState.STATE_HANDING){
                		AlmeRen.Close_OBDUpgradeModule();
	            		Hud_Display.toast("OBD 升级失败！");
	                	updateBroadcast(ACTION_OBD_UPGRADE_ERR);
	            		L.w("MSG_TIMER_TICK_200MS.STATE_HANDING --> close");
	            	}
                	else if(AlmeRen.isOBDUpgrading()){
                		AlmeRen.almeRenStateHandle(AlmeRenState.STATE_HANDING);
                		L.w("MSG_TIMER_TICK_200MS.OBDUpgrading --> STATE_HANDING");
	            	}
                	timer_200ms.setCouter(0);
                }
                if(hudVersionTimeoutFlag && counter > 10){
                    D.log("MSG_TIMER_TICK_200MS.hudVersionTimeout");
                    hudVersionTimeoutFlag = false;
                    // The check gets the model, the device name (null without a target) and
                    // whatever version has arrived. A true result is broadcast as new HUD
                    // firmware.
                    if(Hud_YmodemUpgrade.upgradeHudCheck(Hud_ReceiveLib.GetHudMode(), Hud_Device.getDevice() != null ? Hud_Device.getDevice().getName() : null, Hud_ReceiveLib.GetHudVersion())){
                    	updateBroadcast(ACTION_HUD_NEW_FW_FOUND);
                    }
                    timer_200ms.setCouter(0);
                }
            }
            break;
        // The three branches exclude each other in this order. While searching, only the
        // continue-searching window counts, and a pending reconnect hides the BLE connect timeout
        // until it has been sent.
        case Hud_MainMsg.MSG_TIMER_TICK_1S:
            if(timer_1s != null){
                int time = timer_1s.getCounter();
                if(isSearching()){
                    // For example, a device found at counter 0 leads to the connect on the tick
                    // where the counter reads 6.
                    if(foundDeviceflag && time > CONTINUE_SEARCHING_TIMEOUT){
                        D.log("MSG_TIMER_TICK_1S.AutoConnect");
                        foundDeviceflag = false;
                        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
                        timer_1s.setCouter(0);
                    }
                }
                else if(autoReconnectFlag){
                    // The reconnect waits for the counter to be a multiple of 10 below 3600, such
                    // as 0, 10 or 20, so it can come on the first tick if the counter already is
                    // one. It is sent once and the flag cleared.
                    if(connected_device_address != null && time%10==0 && time <3600){
                        D.log("MSG_TIMER_TICK_1S.Reconnect");
                        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
                        autoReconnectFlag = false;
                        timer_1s.setCouter(0);
                    }
                }
                else if(bleConnectingTimeoutFlag){
                	if(isConnecting()&&time > 5){
                		D.log("MSG_TIMER_TICK_1S.Connecting");
                		Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_ERROR);
                		bleConnectingTimeoutFlag = false;
                		timer_1s.setCouter(0);
                	}
                }
            }
            break;
        case Hud_MainMsg.MSG_DETECT_START:
        	L.d("Detecting...");
        	updateBroadcast(ACTION_OBD_DETECT_START);
        	break;
        // Each request case sets the OBD state to STATE_TRANS_OBD_CMD and then sends one AT
        // command ending in CR LF. The matching MSG_DETECTED_* case only broadcasts its action,
        // with no data attached.
        case Hud_MainMsg.MSG_REQUEST_DTC:
        	 L.d("Request dtc...");
        	 AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
             Hud_ReportLib.SendOBDCmdToHud("AT+GETDTC\r\n");
             break;
        case Hud_MainMsg.MSG_DETECTED_DTC:
        	L.d("Detected dtc...");
        	updateBroadcast(ACTION_OBD_DETECTED_DTC);
            break;
        case Hud_MainMsg.MSG_REQUEST_POWER:
        	L.d("Request Battery Power...");
        	AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
        	Hud_ReportLib.SendOBDCmdToHud("AT+VOLT\r\n");
        	break;
        case Hud_MainMsg.MSG_DETECTED_POWER:
        	L.d("Detected Battery Power...");
        	updateBroadcast(ACTION_OBD_DETECTED_POWER);
            break;
        case Hud_MainMsg.MSG_REQUEST_AIRINTAKE:
        	L.d("Request Air In Take...");
        	AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
        	Hud_ReportLib.SendOBDCmdToHud("AT+PID17\r\n");
        	break;
        case Hud_MainMsg.MSG_DETECTED_AIRINTAKE:
        	L.d("Detected Air In Take...");
        	updateBroadcast(ACTION_OBD_DETECTED_AIRINTAKE);
            break;
        case Hud_MainMsg.MSG_REQUEST_COOLING:
        	L.d("Request Cooling...");
        	AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
        	Hud_ReportLib.SendOBDCmdToHud("AT+PID4\r\n");
        	break;
        case Hud_MainMsg.MSG_DETECTED_COOLING:
        	L.d("Detecting Cooling...");
        	updateBroadcast(ACTION_OBD_DETECTED_COOLING);
            break;
        case Hud_MainMsg.MSG_DETECT_FINISHED:
        	L.d("Finished...");
        	updateBroadcast(ACTION_OBD_DETECT_FINISH);
        	break;
        default:
            break;
        }
    }
}
