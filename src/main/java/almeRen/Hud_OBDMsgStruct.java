/*
 * Runs the framed binary exchange with an OBD unit for firmware upgrade, and parses the `$OBD-...`
 * text replies it sends. Outgoing frames are built by `handshakeRequest`, `sendMsgHeadInfo` and
 * `sendMsgPackage`, and all go through `packageSendData`, which adds the header and trailing
 * checksum. Incoming frames are fed one 4-byte word at a time to `receiveOBDParserData`, which
 * hands the body words to `receiveMsgBodyParser`. Both state machines keep their state in static
 * fields, and `serialNum` is shared by both directions. `parserOBDReceiveString` extracts version,
 * vehicle type, trouble codes, PIDs and voltage into public static fields and advances `AlmeRen`
 * and `vehicle_fragment` states.
 */
package almeRen;

import debug.LOG;

import hud_Tools.Hud_Display;
import hud_Tools.Hud_Math;

import pritevex.vehicle_fragment;

import telvatra.Hud_ReportLib;

import hud_mainactivity.ModelsetActivity;

import garteria.Hud_MainMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Each constant carries a byte and a length, exposed by getLibModem and getLibLen; nothing in this
 * file reads them.
 */
public enum Hud_OBDMsgStruct {
	MSG_HEAD((byte) 0x1, 0x10),
	MSG_BODY((byte) 0x2, 0x1100);
	
	private enum pReportMsg{
		MSG_SIZE,
		MSG_SERIAL,
		MSG_CHANNELID,
		MSG_ERRORCODE,
		MSG_EXERRORCODE,
		MSG_STRING,
		MSG_DATAREPORT
	}
	
	private enum parserMsgState{
		SIGNATURE,
		SIZE,
		SERIAL,
		CHECKSUM,
		MSGDATA,
		CRC
	}
	/**
	 * These are the return codes of both parsers: SUCCESS means a frame or body is complete, FALSE
	 * means it was rejected and the parser reset, and Continue means more words are needed.
	 */
	private static final byte  MinMsgBodyLength = 0x18;
	private static final byte  SUCCESS = 0x1;
	private static final byte  FALSE = 0x0;
	private static final byte  Continue = 0x2;
	
	public static List<String> OBDDTCList = new ArrayList<String>();;
	
	/**
	 * These hold their initial values until a matching report is parsed in parserOBDReceiveString.
	 */
	public static int TotolDtc = -1;
	public static float BVol = -1;
	public static int Valve = -1;
	public static int vSpeed = -1;
	public static int vTemprature = -100;
	
	static LOG L = new LOG(true, "Hud_OBDMsgStruct");
    
    private final byte modem;
    private final int  cmd_len;
    /**
     * The parser state is static and shared, so all incoming words must come from one stream, in
     * order.
     */
    private static parserMsgState psta = parserMsgState.SIGNATURE;
    private static Random r = new Random();
    /**
     * The serial is a random non-negative int, re-drawn after every sent frame and set to 0 by
     * clearVariable.
     */
    private static int serialNum = r.nextInt(0x7FFFFFFF);
    private static long checksumbuf = 0;
    private static int mMsgBodylength = 0;
    private static pReportMsg pReportState = pReportMsg.MSG_SIZE;
    public static int sendDataPackageCmt = 0;
    private static int mMsgBodyRemainlength = 0;
    private static String str = null;
    
    public static String obdVersion=null;
    public static String obdVersion_old=null;
    
    
    Hud_OBDMsgStruct(byte modem, int len){
    	this.modem = modem;
    	cmd_len = len;
    }
    
    public int getLibLen(){
    	return cmd_len;
    }
    
    public byte getLibModem(){
    	return modem;
    }
    
    /**
     * Converts little-endian words into an int array that always has 16 slots: 16 words (0x40
     * bytes) in STATE_HANDING, 11 words (0x2C/4) in STATE_SENDDATA. The slots it does not fill
     * stay 0, and in any other state all of them are 0.
     */
    public static int[] changeEndianFrormbuffer(byte[] bytes){
    	byte[] tempbuffers = new byte[4];
    	int i=0;
    	int[] destbuffers = new int[16];
    	if(AlmeRen.upgradeState==AlmeRenState.STATE_HANDING){
    		for(i=0;i<0x40;i+=4){
    			System.arraycopy(bytes, i, tempbuffers, 0, 4);
    			destbuffers[i/4] = Hud_Math.byteToIntlendian(tempbuffers, 0);
    		}
    		return destbuffers;
    	}else if(AlmeRen.upgradeState==AlmeRenState.STATE_SENDDATA){
    		for(i=0;i<0x2C;i+=4){
    			System.arraycopy(bytes, i, tempbuffers, 0, 4);
    			destbuffers[i/4] = Hud_Math.byteToIntlendian(tempbuffers, 0);
    		}
    		return destbuffers;
    	}
		return destbuffers;
    }
    
    /**
     * Reverses byte order, so 0x11223344 becomes 0x44332211. The unsigned shift keeps the top byte
     * from sign-extending.
     */
    public static int normalToLendian(int data){
    	return ((data&0x000000FF)<<24)|((data&0x0000FF00)<<8)|((data&0x00FF0000)>>8)|((data&0xFF000000)>>>24);
    }
    
    /**
     * Consumes one 4-byte little-endian word per call. Frame order is signature, size, serial,
     * header checksum, then body words, then one trailing word.
     */
    public static byte receiveOBDParserData(byte[] bytes){
    	int tempData = Hud_Math.byteToIntlendian(bytes, 0);
    	switch(psta){
    	case SIGNATURE:
    		// Every new frame starts by wiping the running checksum, body counters and body-parser
    		// state.
    		clearVariable();
    		if((tempData&0xFFFFFFFF)==0xAAAA5555){
    			psta = parserMsgState.SIZE;
    			checksumbuf+=(tempData&0xFFFFFFFF);
    		}else{
    			L.w("not 0xaaaa5555");
				return FALSE;
    		}
    		break;
    	case SIZE:
    		if((tempData&0xFFFFFFFF)<20){
    			psta = parserMsgState.SIGNATURE;
    			L.w("size err");
    			return FALSE;
    		}else{
    			psta = parserMsgState.SERIAL;
    			// The size counts the 20 framing bytes, so a size of 44 leaves a 24-byte body.
    			mMsgBodylength = (tempData&0xFFFFFFFF)-20;
    			mMsgBodyRemainlength = mMsgBodylength;
    			checksumbuf+=(tempData&0xFFFFFFFF);
    		}
    		break;
    	case SERIAL:
    		psta = parserMsgState.CHECKSUM;
    		checksumbuf+=(tempData&0xFFFFFFFF);
    		break;
    	case CHECKSUM:
    		// The expected value is the running sum of signature, size and serial accumulated in
    		// checksumbuf.
    		if((tempData&0xFFFFFFFF)!=checksumbuf){
    			psta = parserMsgState.SIGNATURE;
    			L.w("Checksum err");
    			return FALSE;
    		}else{
    			psta = parserMsgState.MSGDATA;
    		}
    		break;
    	case MSGDATA:
    		// Stays in MSGDATA while the body parser returns Continue.
    		byte ret = receiveMsgBodyParser(tempData);
    		if(ret==SUCCESS){
    			psta = parserMsgState.CRC;
    		}else if(ret == FALSE){
    			psta = parserMsgState.SIGNATURE;
    			L.w("msg data NG");
				return FALSE;
    		}
    		break;
    	case CRC:
    		// The trailing word is consumed without being compared to anything, and the frame is
    		// reported complete.
    		psta = parserMsgState.SIGNATURE;
    		L.w("CRC");
			return SUCCESS;
    	}
		return Continue;
    }
    
    private static void clearVariable(){
    	mMsgBodyRemainlength =0;
    	mMsgBodylength =0;
    	checksumbuf =0;
    	// Resetting the serial here means frames sent before the next packageSendData carry serial
    	// 0.
    	serialNum =0;
    	str =null;
    	pReportState = pReportMsg.MSG_SIZE;
    }
    
	/**
	 * Each call accounts for 4 body bytes. The body is five fixed words (size, serial, channel,
	 * error code, extended error code), then either one data-report word or string words until the
	 * body runs out.
	 */
	private static byte receiveMsgBodyParser(int data){
		mMsgBodyRemainlength-=4;
		switch(pReportState){
    	case MSG_SIZE:
    		pReportState = pReportMsg.MSG_SERIAL;
    		break;
    	case MSG_SERIAL:
    		pReportState = pReportMsg.MSG_CHANNELID;
    		break;
    	case MSG_CHANNELID:
    		// The channel word must be all ones, matching what packageMsgBody and
    		// requestpackageData send.
    		if((data&0xFFFFFFFF)!=0xFFFFFFFF){
    			pReportState = pReportMsg.MSG_SIZE;
    			return FALSE;
    		}
    		pReportState = pReportMsg.MSG_ERRORCODE;
    		break;
    	case MSG_ERRORCODE:
    		if((data&0xFFFFFFFF)<260){
    			pReportState = pReportMsg.MSG_EXERRORCODE;
    		}else{
    			pReportState = pReportMsg.MSG_SIZE;
    			return FALSE;
    		}
    		break;
    	case MSG_EXERRORCODE:
    		if((data&0xFFFFFFFF)!=0){
    			pReportState = pReportMsg.MSG_SIZE;
    			return FALSE;
    		}
    		// A 24-byte body is exactly the five fixed words plus one data word. For example,
    		// after five words remaining is 4, and the sixth word goes to MSG_DATAREPORT.
    		if(mMsgBodylength ==24){
    			pReportState = pReportMsg.MSG_DATAREPORT;
    		}else{
    			pReportState = pReportMsg.MSG_STRING;
    		}
    		break;
    	case MSG_STRING:
    		// Each word becomes 4 characters in little-endian byte order, appended until remaining
    		// reaches 0.
    		byte[] bytes = Hud_Math.intToBytelendian(data);
    		String strl = new String(bytes);
    		if(str==null){
    			str = strl;
    		}else{
    			str+=strl;
    		}
    		if(mMsgBodyRemainlength==0){
    			L.w("str: "+str);
    			// This needs at least 17 accumulated characters, otherwise substring throws.
    			if(str.substring(0, 17).equals("VEHISEN:SAE J2534")){
    				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_SENDHEADDATA);
    			}else{
    				// This value is overwritten anyway, because the outer parser returns to
    				// SIGNATURE and clearVariable resets it to MSG_SIZE.
    				pReportState = pReportMsg.MSG_SERIAL;
    				L.w("not equal VEHISEN:SAE J2534");
    				return FALSE;
    			}
    			return SUCCESS;
    		}
    		break;
    	case MSG_DATAREPORT:
    		Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT);
    		if(AlmeRen.upgradeState==AlmeRenState.STATE_SENDHEADDATA)
    			AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_SENDDATA);
    		// The data word is stored as the package count reported by the unit.
    		sendDataPackageCmt = (data&0xFFFFFFFF);
    		return SUCCESS;
    	}
		return Continue;
	}
	
	/**
	 * Wraps a payload into a frame of Recelength+20 bytes: a 16-byte little-endian header, the
	 * payload, then a 4-byte checksum from pub_Crc32c over the payload. For example, a 44-byte
	 * handshake becomes a 64-byte frame with size field 64.
	 */
	private static boolean packageSendData(byte[] data,int Recelength){
		int[] bufer = new int[5];
		int totallength = Recelength;
		
		if(data==null){
			return false;
		}
		bufer[0] = 0xAAAA5555;
		bufer[1] = Recelength+20;
		bufer[2] = serialNum;
		// header checksum: signature + size + serial
		bufer[3] = bufer[0]+bufer[1]+bufer[2];
		bufer[4] = Hud_OBDErrorCode.pub_Crc32c(0, data, totallength);
		
		byte[] SendCmdBuff = new byte[totallength+20];
		
		byte[] TempBuff = toByteArray(bufer, 4);
		System.arraycopy(TempBuff, 0, SendCmdBuff, 0, 16);
		System.arraycopy(data, 0, SendCmdBuff, 16, totallength);
		byte[] tempbuff = inttoByteArray(bufer[4]);
		System.arraycopy(tempbuff, 0, SendCmdBuff, totallength+16, 4);
		
		Hud_ReportLib.addSendBuffer(SendCmdBuff, SendCmdBuff.length);
		// A fresh serial is drawn after queueing, so each frame gets its own serial.
		serialNum = r.nextInt(0x7FFFFFFF);
		return true;
	}
	
	/**
	 * Writes the first iArrayLen ints least-significant byte first. For example, 44 becomes the
	 * bytes 2C 00 00 00.
	 */
	private static byte[] toByteArray(int[] iSource, int iArrayLen) {  
	    byte[] bLocalArr = new byte[iArrayLen*4];
	    for( int i = 0; i < iArrayLen*4; i++ ) {  
	        bLocalArr[i] = (byte)( iSource[i/4]>>(i%4*8) & 0xFF );  
	    }
	    return bLocalArr;  
	} 
	
		 
	private static byte[] inttoByteArray(int iSource) {    
	    byte[] bLocalArr = new byte[4];
	    for( int i = 0; i < 4; i++ ) {  
	        bLocalArr[i] = (byte)( iSource>>(i%4*8) & 0xFF );  
	    }
	    return bLocalArr;  
	} 
	
	/**
	 * Builds the 44-byte handshake body: five words (length 44, serial, all-ones channel, 0, 0),
	 * then a 20-character ASCII tag zero-padded to 24 bytes.
	 */
	private static byte[] requestpackageData(){
		byte[] srtbyte = "J2534-1:VEHISEN SLGR".getBytes();
		int[] bufer = new int[5];
		byte[] tempbuffer = new byte[44];
		bufer[0] = 44;
		bufer[1] = (serialNum)&0xFFFFFFFF;
		bufer[2] = 0xFFFFFFFF;
		bufer[3] = 0;
		bufer[4] = 0;
		byte[] TempBuff = toByteArray(bufer, 5);
		System.arraycopy(TempBuff, 0, tempbuffer, 0, 20);
		System.out.println(Arrays.toString(bufer));
		System.arraycopy(srtbyte, 0, tempbuffer, 20, srtbyte.length);
		// A new byte array is already zeroed, so this loop only writes zeros again.
		if(srtbyte.length<24){
			for(int i=0;i<24-srtbyte.length;i++){
				tempbuffer[20+srtbyte.length+i]=0;
			}
			return tempbuffer;
		}
		return tempbuffer;
	}
	
	/**
	 * Body layout: a 20-byte packageMsgBody header, then 16 bytes (1, total length, chunk length,
	 * chunk number), then the chunk at offset 0x24. A 512-byte chunk gives a 548-byte body and a
	 * 568-byte frame. data must hold at least CurrentSendDatalength bytes, or arraycopy throws.
	 */
	public static void sendMsgPackage(byte[] data, int num, int CurrentSendDatalength, int totallength){
		if(data==null){
			return ;
		}
		byte[] tempbuffer = new byte[36+CurrentSendDatalength];
		int[] tempbuffer1 = packageMsgBody(CurrentSendDatalength);
		byte[] tembytes = toByteArray(tempbuffer1, 5);
		System.arraycopy(tembytes, 0, tempbuffer, 0, 20);
		int[] tempbuffer2 = new int[4];
		tempbuffer2[0] = 0x1;
		tempbuffer2[1] = totallength&0xFFFFFFFF;
		tempbuffer2[2] = CurrentSendDatalength&0xFFFFFFFF;
		tempbuffer2[3] = num&0xFFFFFFFF;
		tembytes = toByteArray(tempbuffer2, 4);
		System.arraycopy(tembytes, 0, tempbuffer, 0x14, 0x10);
		System.arraycopy(data, 0, tempbuffer, 0x24, CurrentSendDatalength);
		packageSendData(tempbuffer,tempbuffer.length);
	}
	
	/**
	 * The first three words mirror what receiveMsgBodyParser checks: body size (0x24 plus data),
	 * serial and an all-ones channel.
	 */
	private static int[] packageMsgBody(int CurrentSendDatalength){
		int[] buffer = new int[5];
		buffer[0] = 0x24+CurrentSendDatalength;
		buffer[1] = serialNum&0xFFFFFFFF;
		buffer[2] = 0xFFFFFFFF;
		buffer[3] = 0x2;
		buffer[4] = 0x00010002;
		return buffer;
	}
	
	/**
	 * Sends a 36-byte body with no chunk data. Marker 0 is followed by the first three entries of
	 * Btf, so Btf needs at least three elements.
	 */
	public static void sendMsgHeadInfo(int[] Btf){
		byte[] tempbuffer = new byte[36];
		int[] tempbuffer1 = packageMsgBody(0);
		byte[] tembytes = toByteArray(tempbuffer1, 5);
		System.arraycopy(tembytes, 0, tempbuffer, 0, 20);
		int[] tempbuffer2 = new int[4];
		tempbuffer2[0] = 0;
		tempbuffer2[1] = Btf[0]&0xFFFFFFFF;
		tempbuffer2[2] = Btf[1]&0xFFFFFFFF;
		tempbuffer2[3] = Btf[2]&0xFFFFFFFF;
		tembytes = toByteArray(tempbuffer2, 4);
		System.arraycopy(tembytes, 0, tempbuffer, 0x14, 0x10);
		packageSendData(tempbuffer,tempbuffer.length);
	}
	
	public static void handshakeRequest(){
		byte[] tempbuffer = requestpackageData();
		packageSendData(tempbuffer,tempbuffer.length);
	}
	
	/**
	 * Sends plain text ending in CR LF, without the binary framing used by packageSendData.
	 */
	public static void sendATCommand(){
		byte[] tempbuf = "AT+UPDATE".getBytes();
		byte[] databuff = new byte[tempbuf.length+2];
		System.arraycopy(tempbuf, 0, databuff, 0, tempbuf.length);
		databuff[databuff.length-2] = 0x0D;
		databuff[databuff.length-1] = 0x0A;
		Hud_ReportLib.addSendBuffer(databuff, databuff.length);
	}
	
	public static void checkOBDVerCommand(String cmd){
		if(cmd == null)
			return;
		byte[] tempbuf = cmd.getBytes();
		byte[] databuff = new byte[tempbuf.length+2];
		System.arraycopy(tempbuf, 0, databuff, 0, tempbuf.length);
		databuff[databuff.length-2] = 0x0D;
		databuff[databuff.length-1] = 0x0A;
		Hud_ReportLib.addSendBuffer(databuff, databuff.length);
	}
	
	/**
	 * Each tag check is independent, so one string can update several fields. Offsets are fixed
	 * character counts from the tag start, and a string too short for them throws
	 * StringIndexOutOfBoundsException, except inside the PID block, which catches it.
	 */
	public static void parserOBDReceiveString(String str){
		int index;
		//upg
		if(str.indexOf("$OBD-VER=")!= -1){
			L.w("-------------rece OBD-VER");
			
			if(AlmeRen.upgradeState==AlmeRenState.STATE_FINISHSEND){
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT);
				index = str.indexOf("$OBD-VER=");
				// The 7-character version starts 31 characters after the tag start, which is 22
				// characters past the equals sign.
				obdVersion = str.substring(index+31, index+31+7);
				L.w("obdVersion :"+obdVersion);
				AlmeRen.almeRenStateHandle(AlmeRenState.STATE_FINISH);
			}else if(AlmeRen.upgradeState == AlmeRenState.STATE_CHECK_VER){
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT);
				index = str.indexOf("$OBD-VER=");
				obdVersion_old = str.substring(index+31, index+31+7);
				L.w("obdVersion_OLD:"+obdVersion_old);
				// The old version is compared with AlmeRen.OBDBinVer, and a match closes the
				// upgrade module.
				if(obdVersion_old.equals(AlmeRen.OBDBinVer)){   //不需要更新
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_OBDUPGRADE_FW_SAME);
					AlmeRen.Close_OBDUpgradeModule();
				}else{
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_OBDUPGRADE_FW_FOUND);   //需要更新	
				}
			}
		}
		
		
		//car
		if(str.indexOf("$OBD-VTYPE=")!= -1){
			int Temp;
			index = str.indexOf("$OBD-VTYPE=");
			Temp = index;
			// Takes the 4 characters right after the 11-character tag.
			ModelsetActivity.carIDFromOBD = str.substring(Temp+11, Temp+15);
			if(ModelsetActivity.carID.indexOf(ModelsetActivity.carIDFromOBD)!= -1){
				ModelsetActivity.carIDFromOBD = str.substring(Temp+11, Temp+15);
			}
			L.w("OBD-----"+ModelsetActivity.carIDFromOBD);
			L.w(ModelsetActivity.carID.substring(2));
			// The reported type is compared with carID from index 2, both trimmed. Either outcome
			// returns the upgrade state to idle and shows a toast.
			if(ModelsetActivity.carIDFromOBD.trim().equals(ModelsetActivity.carID.substring(2).trim())){
				L.w("car id set success!");
		        Hud_Display.toast("车型设置成功！");
		        AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
		        Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_TOAST_DISP, "车型设置成功！");
	        }else{
	        	L.w("car id set faile！");
		        Hud_Display.toast("车型设置失败！");
	            AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
	            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_TOAST_DISP, "车型设置失败！");
	            
	        }
		} 
		if(str.indexOf("$OBD-GETVTYPE=")!= -1){
			int Temp;
			index = str.indexOf("$OBD-GETVTYPE=");
			Temp = index;
			ModelsetActivity.carIDFromOBD = str.substring(Temp+14, Temp+18);
			// The command is sent only when carID does not already contain the reported
			// 4-character type. It sends characters 2 to 5 of carID.
			if(ModelsetActivity.carID.indexOf(ModelsetActivity.carIDFromOBD)== -1){
				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
				Hud_ReportLib.SendOBDCmdToHud("AT+VTYPE"+ModelsetActivity.carID.substring(2, 6)+"\r\n");
			}else{
				L.w("车型已设置，无需重复设置！");
		        Hud_Display.toast("车型已设置，无需重复设置！");
	            AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
	            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_TOAST_DISP, "车型已设置，无需重复设置！");
			}
			
		}
		//dtc
		if(str.indexOf("$OBD-GETDTC=")!= -1){
			int Len = str.length();
			int index_comma;
			String DTC;
			index = str.indexOf("$OBD-GETDTC=");
			// The count is the text between the 12-character tag and the next comma. If there is
			// no comma, or the count is not numeric, the count becomes 0.
			index_comma = str.indexOf(",", index+12);
			String StrTemp = null;
			
			if(index_comma > 0){
				try{
					TotolDtc = Integer.parseInt(str.substring(index+12, index_comma));
				}catch(NumberFormatException e){
					TotolDtc = 0;
				}
				StrTemp = str.substring(index_comma+1, Len);
			}else{
				TotolDtc = 0;
			}
			
			L.w("Len : "+Len+"index : "+index+"index_comma : "+index_comma+"Totol : "+TotolDtc);
			// The previous codes are dropped even when the new count is 0.
			OBDDTCList.clear();
			
			// Takes comma-separated codes up to the count. The last code without a trailing comma
			// is cut to its first 4 characters, and a remainder shorter than 4 ends the loop. For
			// example, "2,0133,4123" yields 0133 and 4123 before translation.
			for(int i=0; i<TotolDtc && StrTemp != null; i++){
				
				int CurLen = StrTemp.length();
				index_comma = StrTemp.indexOf(",");
				
				if(index_comma > 0){
					DTC = StrTemp.substring(0, index_comma);
					StrTemp = StrTemp.substring(index_comma+1, CurLen);
					
				}else if(CurLen >= 4){
					DTC = StrTemp.substring(0, 4);
					StrTemp = null;
				}else{
					break;
				}
				String TranslatedDTC = TranslateDTC(DTC);
				OBDDTCList.add(TranslatedDTC);
				
			}
			// This releases a waiting diagnostic step, and frees the OBD command state only if a
			// command transport was active.
			if(vehicle_fragment.DetectAllStep == vehicle_fragment.STEP_WAITING_DTC){
				if(AlmeRen.isOBDCmdTrasport())
    				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
				vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_DETECTED_DTC;
			}
		}
		//PID
		if(str.indexOf("$OBD-PID")!= -1){
			L.w("PID"+str);
			int PidX;
			index = str.indexOf("$OBD-PID");
			// The PID number lies between the 8-character tag and the first '=' in the string, and
			// the value runs to the first CR LF.
			int EqualIndex = str.indexOf("=");
			int End = str.indexOf("\r\n");
			
			try{
				PidX = Integer.parseInt(str.substring(index+8, EqualIndex));
				if(PidX == 5){    //temp
					// The raw value is offset by 40, so 130 becomes 90.
					vTemprature = Integer.parseInt(str.substring(EqualIndex+1, End))-40;
					if(vehicle_fragment.DetectAllStep == vehicle_fragment.STEP_WAITING_COOLING){
						if(AlmeRen.isOBDCmdTrasport())
		    				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
						vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_DETECTED_COOLING;
					}
				}else if(PidX == 13){   //speed
					vSpeed = Integer.parseInt(str.substring(EqualIndex+1, End));
				}else if(PidX == 17){
					// Integer division, so 456 becomes 45.
					Valve = Integer.parseInt(str.substring(EqualIndex+1, End))/10;
					if(vehicle_fragment.DetectAllStep == vehicle_fragment.STEP_WAITING_AIRINTAKE){
						if(AlmeRen.isOBDCmdTrasport())
		    				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
						vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_DETECTED_AIRINTAKE;
					}
				}
			}catch(Exception e){
				L.w("PID Index : "+index+"Equal Index : "+EqualIndex+"End : "+End);
			}
			
			
		}
		
		//Power voltage
		if(str.indexOf("$OBD-VOLT=")!= -1){
			index = str.indexOf("$OBD-VOLT=");
			int End = str.indexOf("\r\n");
			L.w("Vol Index : "+index+"End : "+End);
			// There is no try here, so a malformed value propagates a NumberFormatException to the
			// caller. "12650" becomes 12.65.
			String VolStr = str.substring(index+10, End);
			BVol = Float.parseFloat(VolStr)/1000;
			L.w("电瓶电压:"+BVol);	
			if(vehicle_fragment.DetectAllStep == vehicle_fragment.STEP_WAITING_POWER){
				if(AlmeRen.isOBDCmdTrasport())
    				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
				vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_DETECTED_POWER;
			}
		}
		
	}
	
	/**
	 * Picks the letter from the range of the parsed value. In the P range it appends the original
	 * text unchanged. In the other ranges it subtracts the range base and writes 4 upper-case hex
	 * digits, so a value of 0x4123 gives "C0123". A value outside 0 to 0xFFFF yields an empty
	 * string.
	 */
	private static String TranslateDTC(String str){
		int dtc_hex = Hud_Math.String2Hex(str);
		StringBuilder sb = new StringBuilder();
		
		if(dtc_hex <= 0x3FFF){
			char[] src;
			sb.append("P");
			src = str.toCharArray();
			for(int i=0; i<src.length; i++){
				sb.append(src[i]);
			}
		}else if(dtc_hex >= 0x4000 && dtc_hex <= 0x7FFF){
			sb.append("C");
			dtc_hex -= 0x4000;
			char[] src;
			String tempstr = Integer.toHexString(dtc_hex).toUpperCase();
			src = tempstr.toCharArray();
			for(int i=0; i<(4-src.length); i++){
				sb.append("0");
			}
			for(int i=0; i<src.length; i++){
				sb.append(src[i]);
			}
		}else if(dtc_hex >= 0x8000 && dtc_hex <= 0xBFFF){
			sb.append("B");
			dtc_hex -= 0x8000;
			char[] src;
			String tempstr = Integer.toHexString(dtc_hex).toUpperCase();
			src = tempstr.toCharArray();
			for(int i=0; i<(4-src.length); i++){
				sb.append("0");
			}
			for(int i=0; i<src.length; i++){
				sb.append(src[i]);
			}
		}else if(dtc_hex >= 0xC000 && dtc_hex <= 0xFFFF){
			char[] src;
			sb.append("U");
			String tempstr = Integer.toHexString(dtc_hex-0xC000).toUpperCase();
			src = tempstr.toCharArray();
			for(int i=0; i<(4-src.length); i++){
				sb.append("0");
			}
			for(int i=0; i<src.length; i++){
				sb.append(src[i]);
			}
		}
		return sb.toString();
	}
}
