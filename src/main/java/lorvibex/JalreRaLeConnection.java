/*
 * Manages one Bluetooth LE link to a device chosen by address. connect() registers a broadcast
 * receiver and binds JalreRaLeService, and the ServiceConnection callback then asks the service to
 * connect. When the service broadcasts that GATT services were discovered, startCom() opens
 * receiving and starts two threads: one runs Hud_ReceiveLib, the other drains the shared
 * Hud_ReportLib send ring buffer in packets of at most 20 bytes. disconnect() stops both threads
 * and the link on a background thread, while close() stops the loops and undoes the receiver
 * registration and the binding. The binder callback, the broadcast receiver and the worker threads
 * share state through the service field and the volatile isRunning flag.
 */
package lorvibex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.ExpandableListView;

import hud_Tools.Debug;

import telvatra.Hud_ReceiveLib;
import telvatra.Hud_ReportLib;

import garteria.Hud_MainMsg;

import java.util.ArrayList;
import java.util.Random;

//蓝牙控制
@SuppressLint("NewApi")
public class JalreRaLeConnection {  

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Set in onServiceConnected and set back to null by onServiceDisconnected and by close().
     */
    private JalreRaLeService mBluetoothLeService;  //蓝牙服务
    /**
     * Characteristics indexed first by list group, then by child position, as the click listener
     * reads them.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();//GATT特征值
    private boolean mConnected = false;//连接的flag
    /**
     * Characteristic whose notifications were last turned on by the click listener; it is switched
     * off before a readable characteristic is read.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;  //服务notify通报   测试接收的是  ff04/6
   
    private String mDeviceAddress;
              
    private Thread procRevBufferThread = null;  
    private Thread procSendBufferThread = null;  
    /**
     * Cleared by disconnect() and close(); the send loop checks it on each pass, and volatile
     * makes that change visible across threads.
     */
    private volatile boolean isRunning = false;  
    
    /**
     * Keeps the receiver registered at most once, and stops close() from unregistering a receiver
     * that is not registered, which Android rejects with an exception.
     */
    private boolean isBroadcastReceiverRunning=false;
    
    /**
     * Largest slice of the send buffer passed to SendCommand in one call.
     */
    private static final int PER_PACKAGE_LEN = 20;//发送数据包长度
    /**
     * Milliseconds the send loop sleeps between checks of the buffer pointers.
     */
    private static final int SEND_DATA_DELAY = 10; 
    
    
   
    /**
     * Static, so each new instance replaces the context that every instance uses.
     */
    private static Context mContext = null;//上下文  
    
    
    Debug D = new Debug(true,getClass().getSimpleName());
    /**
     * True while the service binding is held; close() unbinds only when it is set.
     */
    boolean bbindService=false;
               
	//构造    
	public JalreRaLeConnection(Context context)
    {
		mContext=context;
    }  


    // Code to manage Service lifecycle. 
	//连接服务 
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((JalreRaLeService.LocalBinder) service).getService();//服务初始化
            // A failed initialize is only logged; the connect to mDeviceAddress below is still
            // attempted.
            if (!mBluetoothLeService.initialize()) {//初始化失败
                D.log("Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon successful start-up initialization.
            //自动连接设备
            if(!mBluetoothLeService.connect(mDeviceAddress))
            {
              //报错
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_ERROR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service is lost unexpectedly, not on unbindService, so
            // close() clears the field itself.
            mBluetoothLeService = null;
            D.log("onServiceDisconnected");
        }
    };    
          
	//启动连接 
    public boolean connect(String mDAddress)
    {
    	// Stored so onServiceConnected can connect once the binding finishes.
    	mDeviceAddress = mDAddress;
  
    	//注册广播
    	if(!isBroadcastReceiverRunning){
    	// Registered on the application context, the same one close() unregisters from.
    	mContext.getApplicationContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());  
    	isBroadcastReceiverRunning=true;
    	}
    		
         
         // When a service from an earlier binding is still held, the reconnect is requested
         // directly; the bind below is attempted either way.
         if (mBluetoothLeService != null) {  //重新连接
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            D.log("Connect request result=" + result);
            if(!result)
            {
            	 Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_ERROR);
            	//连接失败
            }
         }    
         
         //绑定服务
         Intent gattServiceIntent = new Intent(mContext, JalreRaLeService.class);
          // BIND_AUTO_CREATE creates the service if needed; a false result means no binding was
          // made, so an error message is posted and false is returned.
          bbindService = mContext.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
      if(!bbindService)
      {
    	  D.log("connect errer");
    	  Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_ERROR);
    	  return  false;
      }
        return true;
    }
   
    //通信是否运行
    public boolean isComRunning() {
    	// True only while both worker threads exist, isRunning is set and the receive library
    	// itself reports running; otherwise startCom() will start a fresh pair of threads.
    	if ( procRevBufferThread != null && procSendBufferThread != null && isRunning ) 
    		return Hud_ReceiveLib.isRunning();
    	else
    		return false;
    }    
    
	//开始通信
    private void startCom() {
    	
    	
    	// Runs on every services-discovered broadcast; if receiving cannot be started, an error
    	// message is posted, but the threads below are still started.
    	if(!mBluetoothLeService.StartReceive())
    	{
    		Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_ERROR);
    		//打开接收失败
    	}
    	
    	
		// Keeps a second pair of threads from starting when services are discovered again while
		// communication is already running.
		if (!isComRunning()) {
			// Set before the threads start, so a disconnect that comes first is not undone by them.
			isRunning = true;
			//接收子程序
			procRevBufferThread = new Thread() {
				public void run() {

					// The receive library's loop runs on this thread.
					Hud_ReceiveLib.run();
				}
			};
			procRevBufferThread.start(); // 开启收信进程
			
			//发送子程序  
			procSendBufferThread = new Thread() {  
		        public void run() {  
		        	int p;//头指针
		        	int len;//读取长度
		        	int endIndex;//发送成功后的指针
		        	   
		        	// Both pointers are reset when the loop starts, so the buffer begins empty;
		        	// unsent data runs from sendProcPointer up to sendAddPointer.
		        	Hud_ReportLib.sendAddPointer = 0;  
					Hud_ReportLib.sendProcPointer = 0;  
					
		            // Polls every SEND_DATA_DELAY ms; disconnect() interrupts the sleep, and the
		            // loop then exits when it sees isRunning cleared.
		            while (isRunning) {//运行标志  
		                try {  
		                    Thread.sleep(SEND_DATA_DELAY);//延迟
		                } catch (InterruptedException e) {  
		                    e.printStackTrace();  
		                }  
		                //发送指针不相同
		                if (Hud_ReportLib.sendProcPointer != Hud_ReportLib.sendAddPointer) {  
		                    p = Hud_ReportLib.sendProcPointer;  
		                    					                   
		                    // 长度
		                    if (Hud_ReportLib.sendProcPointer > Hud_ReportLib.sendAddPointer) {  
		                    	if(Hud_ReportLib.MAX_SEND_BUFFER_LEN-Hud_ReportLib.sendProcPointer<PER_PACKAGE_LEN){
		                    		len = Hud_ReportLib.MAX_SEND_BUFFER_LEN - Hud_ReportLib.sendProcPointer;
		                    		endIndex = 0;
		                    	}else{
		                    		len = PER_PACKAGE_LEN;
		                    		endIndex = Hud_ReportLib.sendProcPointer + len;  
		                    	}
		                    } else {
		                    	// Otherwise the data is contiguous and at most 20 bytes are sent:
		                    	// pointers 5 and 12 give len 7 and endIndex 12, while 5 and 40
		                    	// give len 20 and endIndex 25.
		                    	if((Hud_ReportLib.sendAddPointer - Hud_ReportLib.sendProcPointer)<PER_PACKAGE_LEN){
		                    		len = Hud_ReportLib.sendAddPointer - Hud_ReportLib.sendProcPointer;  
		                    		endIndex = Hud_ReportLib.sendAddPointer;  
		                    	}else{
		                    		len = PER_PACKAGE_LEN;
		                    		endIndex = Hud_ReportLib.sendProcPointer + len;  
		                    	}
		                    }  
		                    
		                    byte[] sendPackage = new byte[len];  
		                    // Copies the slice out of the shared buffer into a packet of exactly
		                    // len bytes.
		                    System.arraycopy(Hud_ReportLib.sendBuffer, p, sendPackage, 0, len);  
		              
		                    //发送，成功后才移动指针
		                    JalreRaLeService service = mBluetoothLeService;
		                    if(service != null && service.SendCommand(sendPackage))
		                    {
		                    	// The pointer advances only after a successful send, so a failed
		                    	// packet is retried unchanged on the next pass.
		                    	Hud_ReportLib.sendProcPointer = endIndex;
		                    }
		                    
		                }  
		            }  
		        }  
			};  
			procSendBufferThread.start();  
			// Posted only when new threads were started, not when communication was already
			// running.
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_START_COM);
		}    	    	   	
    }
    
     
    public void disconnect(){
    	
    	// Stopping runs on its own thread, so the caller does not wait on the receive library or
    	// the service. The service is taken now, as close() may unbind it right after this call.
    	final JalreRaLeService service = mBluetoothLeService;
    	new Thread(){
			@Override
			public void run() {
				// 停止收信进程
				if (Hud_ReceiveLib.isRunning()) {
					Hud_ReceiveLib.stop();
				}

				// 停止发送子程序
				if (isRunning) {
					isRunning = false;
				}
	
				// The interrupt wakes the send thread from its sleep; the references are dropped
				// so isComRunning() reports false and a later startCom() creates new threads.
				if (procRevBufferThread != null) {
					procRevBufferThread.interrupt(); // 停止收信进程
					procRevBufferThread = null;
				}
				if (procSendBufferThread != null) {
					procSendBufferThread.interrupt(); // 停止发送子程序
					procSendBufferThread = null;
				}
				
				if (service != null) {
					// The link itself is dropped last, after the threads have been told to stop.
					service.disconnect();
				}
			}
		}.start();

    }
    
    /**
     * Synchronized so two concurrent calls cannot both unregister or unbind; the flags let a
     * repeated call skip both steps.
     */
    public synchronized void close(){
    	// The send and receive loops end with the service they use.
    	isRunning = false;
    	Hud_ReceiveLib.stop();
    	//注销广播   
    	if(isBroadcastReceiverRunning){
    	mContext.getApplicationContext().unregisterReceiver(mGattUpdateReceiver); 
    	isBroadcastReceiverRunning=false;
    	}
		//取消绑定       
    	if(bbindService){
    	mContext.getApplicationContext().unbindService(mServiceConnection);  
    	// Unbinding does not trigger onServiceDisconnected, so the field is cleared here by hand.
    	mBluetoothLeService=null;
    	bbindService=false;
    	}
    }

	
   // BroadcastReceiver 广播接收者
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Android delivers these broadcasts on the main thread; the actions are the ones added
            // in makeGattUpdateIntentFilter().
            final String action = intent.getAction();  //建立连接
          
            
            if ("lorvibex.ACTION_GATT_CONNECTED".equals(action)) { 
                // mConnected is set only here and in the disconnected branch.
                mConnected = true;
                D.log("ACTION_GATT_CONNECTED");
                
                //是否需要设置状态码或者返回结果
                
            } else if ("lorvibex.ACTION_GATT_DISCONNECTED".equals(action)) {//断开连接
                mConnected = false;
                 D.log("ACTION_GATT_DISCONNECTED");
            } else if ("lorvibex.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {//服务读取       		  
                D.log("ACTION_GATT_SERVICES_DISCOVERED");
                // Communication starts on service discovery rather than on the connected event.
                startCom();
            } else if ("lorvibex.ACTION_DATA_AVAILABLE".equals(action)) {//数据读取
                
            }
        }
    };
   
    // 服务列表点击监听器
    private final ExpandableListView.OnChildClickListener servicesListClickListner = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            // Takes the characteristic by group and child position and writes a value chosen by
            // its UUID; several of these checks can apply to one characteristic, since only the
            // fff5 check and the read branch are joined by else.
            if (mGattCharacteristics != null) {//GATT特征值非空按钮
                final BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(groupPosition).get(childPosition);
                final int charaProp = characteristic.getProperties();//获取特征值
                System.out.println("charaProp = " + charaProp + ",UUID = " + characteristic.getUuid().toString());
                Random r1 = new Random();//随机数
               
                
                if(characteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")){
               	 	int p;
               	 	do{
               	 		// Repeats until p is non-zero, so p is 1 to 8; the text is p, then 1, then
               	 		// five commas, e.g. 3 gives "3,1,,,,,".
               	 		p=r1.nextInt(9);
               	 	}while(p<=0);
               	 	
               	 
               	 	String data=p+","+1+","+","+","+","+",";
               		characteristic.setValue(data.getBytes());
               		mBluetoothLeService.wirteCharacteristic(characteristic);
               		}
                 
                 
                   
                if(characteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")){
               	 	int a,r,g,b;
               	 	// a, r and g fall in 0 to 254 and b in 0 to 99; the text is padded with commas
               	 	// to 18 characters, e.g. "10,200,5,7" (10 characters) gets 8 more commas.
               	 	a=r1.nextInt(255);
		       		r=r1.nextInt(255);
		       		g=r1.nextInt(255);
		       		b=r1.nextInt(100);
		       		String data=a+","+r+","+g+","+b;
		       		while(data.length()<18){
		       			data=data+",";
		       		}
		       		System.out.println(data);
		       		characteristic.setValue(data.getBytes());
		       		mBluetoothLeService.wirteCharacteristic(characteristic);
                }  
                
                
                if(characteristic.getUuid().toString().equals("0000fff3-0000-1000-8000-00805f9b34fb")){
                	int a,r,g,b;
               	 	a=r1.nextInt(255);
		       		r=r1.nextInt(255);
		       		g=r1.nextInt(255);
		       		b=r1.nextInt(100);
		       		String data=a+","+r+","+g+","+b;
		       		while(data.length()<18){
		       			data=data+",";
		       		}
		       		System.out.println("RT");
               	 	// For this UUID the bytes of "RT" are written.
               	 	characteristic.setValue("RT".getBytes());
               		mBluetoothLeService.wirteCharacteristic(characteristic);
                }
                
                
               if(characteristic.getUuid().toString().equals("0000fff5-0000-1000-8000-00805f9b34fb")){
               	 
               		// Because the read branch is the else of this check, a characteristic with
               		// this UUID is written but never read here.
               		characteristic.setValue("S".getBytes());
               		mBluetoothLeService.wirteCharacteristic(characteristic);
               		System.out.println("send S");
                } 
                
                //获取特征值开关
                else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    // If there is an active notification on a characteristic, clear it first.
                    //GATT特征值是否更新
                    if (mNotifyCharacteristic != null) {
                        // Any notification enabled earlier is switched off and forgotten before a
                        // readable characteristic is read.
                        mBluetoothLeService.setCharacteristicNotification(
                                mNotifyCharacteristic, false);
                        mNotifyCharacteristic = null;
                    }
                    //读取GATT特征值
                    mBluetoothLeService.readCharacteristic(characteristic);
                }
                //Notification
                if(( charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) >0 ){
		               	 
		               	// Notification is turned on only for these two UUIDs, even if other
		               	// characteristics have the notify property; the chosen one is remembered
		               	// so a later read click can switch it off.
		               	if( characteristic.getUuid().toString().equals("0000fff6-0000-1000-8000-00805f9b34fb")||                			   
		               			characteristic.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb")){
		               		System.out.println("enable notification");
		               		mNotifyCharacteristic = characteristic;    
		                    mBluetoothLeService.setCharacteristicNotification(characteristic, true);
		                     
		                 }
               }
                
                // True marks the click as handled; false is returned only when the characteristic
                // list is null.
                return true;
            }
            return false;
        }
    };  
    
    //广播
    private IntentFilter makeGattUpdateIntentFilter() {  
    // onReceive compares against these same literals, so an action renamed here must be renamed
    // there too.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("lorvibex.ACTION_GATT_CONNECTED");
    intentFilter.addAction("lorvibex.ACTION_GATT_DISCONNECTED");
    intentFilter.addAction("lorvibex.ACTION_GATT_SERVICES_DISCOVERED");
    intentFilter.addAction("lorvibex.ACTION_DATA_AVAILABLE");
    return intentFilter; 	
    }  
    
    
}
