/*
 * Runs an OBD firmware upgrade as a static state machine whose state, file buffers and package
 * counters are shared by every method. Callers must call setContext first, then pass each new
 * state to almeRenStateHandle, which stores it and sends the matching command or message. In
 * STATE_ATCHMODE it resets the module, sends the AT command and loads the asset file, splitting a
 * 10-byte head from the body. The head gives the length, flag and checksum sent in
 * STATE_SENDHEADDATA. Each STATE_SENDDATA call then sends one 2048-byte package until the body is
 * used up, after which the version check and finish states close the module.
 */
package almeRen;

import android.content.Context;

import debug.LOG;

import hud_Tools.Hud_Display;
import hud_Tools.Hud_Math;

import telvatra.Hud_ReportLib;

import garteria.Hud_MainMsg;

import java.io.InputStream;

public class AlmeRen {

    /**
     * Set by setContext; if it is still null, getFileFromAssets fails inside its try block and
     * returns false.
     */
    private static Context mcontext;
    /**
     * Holds the file body after the 10 head bytes; package slicing and counting work only on this
     * array.
     */
    public static byte[] upgradeFile = null;
    public static byte[] upgradeFileHead = null;
    /**
     * Whole asset size as reported by available(), head included.
     */
    public static int fileLen = 0;
    public static String OBDBinFilename = "VSTOBD_V1.00.37.bin"; 
    public static String OBDBinVer = "1.00.37";

    /**
     * Index of the next 2048-byte package to send, and the offset base for slicing it.
     */
    private static int currentPackageIndex = 0;

    private static int totalPackageIndex = 0;//总包数

    /**
     * Every is... predicate reads this field, so any state change shows up in them at once.
     */
    public static AlmeRenState upgradeState = AlmeRenState.STATE_IDLE;

    private static int binpackFlag = 0;

    private static int binLength = 0;

    private static int binChecksum = 0;

    static LOG L=new LOG(true,"AlmeRen");
    public static void setContext(Context context) {
        mcontext = context;
    }

    /**
     * Fills upgradeFileHead with the first 10 bytes and upgradeFile with the rest. On any
     * exception it shows a toast and returns false.
     */
    public static boolean getFileFromAssets( String fileName) {

		try (InputStream in = mcontext.getResources().getAssets().open(fileName)) {
			//获取文件的字节数
		    fileLen = in.available(); 
		    //创建byte数组
		    upgradeFileHead = new byte[10];
		    upgradeFile = new byte[fileLen - 10];
		    int len = upgradeFile.length;
		    //将文件中的数据到入到字节数组中
		    in.read(upgradeFileHead, 0, 10);
		    int bit;
			// A single read may return fewer bytes than asked for, so the loop adds each count
			// until the body is full.
			for (bit = 0; bit < len;) {
				bit += in.read(upgradeFile, bit, len - bit);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			
			Hud_Display.toast("读取升级文件失败！");
		}
		return false;
    }
    
    /**
     * Resets counters and buffers for a new upgrade but leaves upgradeState as it is.
     */
    public static void Init_OBDUpgradeModule(){
    	currentPackageIndex = 0;
        totalPackageIndex = 0;
        ClearOBDUpgradeFile();
        Hud_OBDMsgStruct.obdVersion = null;
        Hud_OBDMsgStruct.obdVersion_old = null;
    }
    
    public static void Close_OBDUpgradeModule() {
    	currentPackageIndex = 0;
    	totalPackageIndex = 0;
    	ClearOBDUpgradeFile();
    	upgradeState = AlmeRenState.STATE_INVALID;
    }

    public static boolean isOBDUpgradeFinishState() {
    	return upgradeState == AlmeRenState.STATE_FINISH;
    }
    
    /**
     * True for ATCHMODE, HANDING, SENDHEADDATA, SENDDATA, SENDFINISH, FINISHSEND, FINISH and
     * CHECK_VER.
     */
    public static boolean isOBDUpgrading() {
    	return (upgradeState != AlmeRenState.STATE_IDLE
    			&& upgradeState != AlmeRenState.STATE_START
    			&& upgradeState != AlmeRenState.STATE_TRANS_OBD_CMD
    			&& upgradeState != AlmeRenState.STATE_INVALID);
    }
    
    public static boolean isOBDNeedReceiveString() {
    	return (upgradeState == AlmeRenState.STATE_ATCHMODE
    			|| upgradeState == AlmeRenState.STATE_SENDFINISH 
    			|| upgradeState == AlmeRenState.STATE_FINISHSEND
    			|| upgradeState == AlmeRenState.STATE_FINISH 
    			|| upgradeState == AlmeRenState.STATE_CHECK_VER);
    }
    
    public static boolean isOBDCmdTrasport() {
    	return (upgradeState == AlmeRenState.STATE_TRANS_OBD_CMD);
    }
    
    public static void setOBDUpgradeState(AlmeRenState state) {
    	upgradeState = state;
    }
    
    private static void ClearOBDUpgradeFile() {
    	fileLen = 0;
        upgradeFile = null;
    }
    
    /**
     * The state is stored before the switch, so a branch such as SENDDATA can overwrite it with
     * SENDFINISH within the same call.
     */
    public static void almeRenStateHandle(AlmeRenState state){
        upgradeState = state;
        int len = 0;
    	int percent = 0;
        switch (upgradeState){
            case STATE_START:{
                Hud_ReportLib.SendCmdtoHudChanOBDMode((byte)01);
            }break;
            case STATE_ATCHMODE:{
            	// This reset clears upgradeFile, so it must run before handleOBDBinInfo reloads
            	// the file further down.
            	Init_OBDUpgradeModule();
            	//启动升级
            	
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_STARTED);
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_PROGRESS_CHANGED,0);
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_TOAST_DISP,"OBD升级开始！");
            	
                Hud_OBDMsgStruct.sendATCommand();
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT);
            	
            	handleOBDBinInfo();
            	
            }break;
            case STATE_HANDING:{
                Hud_OBDMsgStruct.handshakeRequest();
                Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT);
                currentPackageIndex = 0;
            }break;
            case STATE_SENDHEADDATA:{
            	int[] info = {
            			binLength & 0xffffffff,
            			binpackFlag & 0xffffffff,
            			binChecksum & 0xffffffff };
            	Hud_OBDMsgStruct.sendMsgHeadInfo(info);
            }break;
            case STATE_SENDDATA:{
            	// For a 5000-byte body, totalPackageIndex is 3. Indices 0 and 1 send 2048 bytes
            	// and index 2 sends 904. Progress is reported as 33% before index 1 and 66% before
            	// index 2.
            	if(currentPackageIndex < totalPackageIndex){
            		
            		
            		// No progress message or timeout cancel is sent for the first package.
            		if(currentPackageIndex != 0){
            			percent = 100;
            			if (totalPackageIndex > 0) {
            				percent = 100 * currentPackageIndex / totalPackageIndex;
            			}
            			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT);
            			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_PROGRESS_CHANGED,percent);
            		}
            		
                    if (currentPackageIndex == (totalPackageIndex - 1)) {
                        len = upgradeFile.length - currentPackageIndex * 2048;
                    } else {
                        len = 2048;
                    }
                   
                    // getUpgradeFilePackage slices by currentPackageIndex, so this call must come
                    // before the increment.
                    Hud_OBDMsgStruct.sendMsgPackage(getUpgradeFilePackage(), currentPackageIndex, len, binLength);
                    currentPackageIndex++;
                    // After the last package is sent, the state moves to SENDFINISH in this call,
                    // with no further SENDDATA needed.
                    if (currentPackageIndex == totalPackageIndex) {
                        upgradeState = AlmeRenState.STATE_SENDFINISH;
                        L.w("upgrade file send finish");
                    }
                    L.w("PackageIndex = ",currentPackageIndex);
                    L.w("PackageSize = ",len);
                } else {
                    upgradeState = AlmeRenState.STATE_SENDFINISH;
                    L.w("upgrade file send finish");
                }
            }break;
            case STATE_FINISHSEND:{
            	Hud_OBDMsgStruct.checkOBDVerCommand("AT+VER");
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT);
            }break;
            case STATE_FINISH:{
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_FINISH);
            	Hud_Display.toast("升级OBD成功！版本号为："+Hud_OBDMsgStruct.obdVersion);
            	L.w("升级OBD成功！版本号为："+Hud_OBDMsgStruct.obdVersion);
            	Close_OBDUpgradeModule();
            	Hud_ReportLib.SendCmdtoHudChanOBDMode((byte)00);

            }break;
            // There is no break here, but the case falls into default, which only breaks.
            case STATE_CHECK_VER:{
            	Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT);
	           	Hud_ReportLib.SendOBDCmdToHud("AT+VER\r\n");
	          	
            }
            default:
                break;
        }
    }
    
    /**
     * Head layout: the flag comes from offset 0 via Hud_Math.byteToInt, the big-endian length from
     * bytes 4–7 and the big-endian checksum from bytes 8–9.
     */
    private static void parserBinHeadInfo(){
        if (upgradeFile != null){
            binpackFlag = Hud_Math.byteToInt(upgradeFileHead, 0);
            binLength = byteArrayToInt(upgradeFileHead, 4, 4) & 0xffffffff;
            binChecksum = byteArrayToInt(upgradeFileHead, 8, 2)  & 0xffffffff;
        }
    }

    /**
     * Big-endian decode of 4 bytes, or of 2 bytes for any other num. For example, bytes 0x01 0x02
     * give 258.
     */
    private static int byteArrayToInt(byte[] bytes,int offfset, final int num){
        byte[] buffer = new byte[num];
        int value = 0;
        System.arraycopy(bytes, offfset, buffer, 0, num);

        if(num == 4){
        	value =  buffer[3] & 0xff |
                    (buffer[2] << 8 & 0xff00) |
                    (buffer[1] << 16 & 0xff0000) |
                    (buffer[0] << 24 & 0xff000000);
        }else{
        	value =  buffer[1] & 0xff |
                    (buffer[0] << 8 & 0xff00);
        }
        return value;
    }
    
    /**
     * Reverses the byte order within each whole 4-byte word in place, so 01 02 03 04 becomes 04 03
     * 02 01. Trailing bytes beyond a multiple of four are left unchanged.
     */
    private static void binSwap2Lendian() {
        int i, j;
        byte tempbuf[] = new byte[4];
        for (i = 1; i <= (upgradeFile.length/4); i++) {
            for (j = 0; j <= 3; j++) {
                tempbuf[j] = upgradeFile[i * 4 - j - 1];
            }
            System.arraycopy(tempbuf, 0, upgradeFile, (i -1) * 4, 4);
        }
    }
    
    public static boolean startReadOBDFileFromAssert(){
    	
    	return getFileFromAssets(OBDBinFilename);
    }
    
    /**
     * Returns a copy of the current package. The last one is shorter when the body length is not a
     * multiple of 2048. The method returns null if the copy throws.
     */
    private static byte[] getUpgradeFilePackage(){

        byte [] tempbuff = null;
        try{
            if ( (currentPackageIndex + 1) == totalPackageIndex && (upgradeFile.length%2048) != 0){
            	tempbuff = new byte[upgradeFile.length - currentPackageIndex*2048];
                System.arraycopy(upgradeFile, currentPackageIndex*2048, tempbuff, 0, (upgradeFile.length - currentPackageIndex*2048));
            }else {
            	tempbuff = new byte[2048];
            	System.arraycopy(upgradeFile, currentPackageIndex*2048, tempbuff, 0, 2048);
            }
        }catch (Exception e){
        	System.out.println("getUpgradeFilePackage"+e);
        	tempbuff = null;
        }
        
        return tempbuff;
    }
    
    /**
     * Package count is the ceiling of body length over 2048: 4096 gives 2 and 4097 gives 3.
     */
    private static void handleOBDBinInfo() {
        if (startReadOBDFileFromAssert()) {
        	
            parserBinHeadInfo();
            currentPackageIndex = 0;
            if(upgradeFile.length % 2048 != 0){
                totalPackageIndex = upgradeFile.length/2048 + 1;
            }else{
                totalPackageIndex = upgradeFile.length/2048;
            }
            
        }
    }

}
