/*
 * Lists the upgrade states handled by AlmeRen. Each state carries a one-byte code that
 * getUpgradeState returns.
 */
package almeRen;

public enum AlmeRenState {

    STATE_IDLE((byte) 0x01),
         
    STATE_START((byte) 0x02),
         
    STATE_ATCHMODE((byte) 0x03),
         
    STATE_HANDING((byte) 0x04),
         
    STATE_SENDHEADDATA((byte) 0x05),
        
    STATE_SENDDATA((byte) 0x06),
         
    STATE_SENDFINISH((byte) 0x07),
         
    STATE_FINISHSEND((byte) 0x08),
        
    STATE_FINISH((byte) 0x09),
    
    STATE_CHECK_VER((byte) 0x0A),
    
    STATE_TRANS_OBD_CMD((byte)0x0C),
         
    STATE_INVALID((byte) 0xFF);

    /**
     * Byte code for the state. Codes run from 0x01 to 0x0A, then 0x0C, with 0xFF for INVALID.
     */
    private final byte upgradeState;

    AlmeRenState(byte state) {
        this.upgradeState = state;
    }
     
    public byte getUpgradeState() {
        return upgradeState;
    }
}
