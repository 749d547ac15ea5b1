/*
 * Steps of the HUD transfer, in the order Hud_YmodemUpgrade moves through them from IDLE to FIN;
 * the numeric codes follow that order.
 */
package quareria;

/**
 * 升级时Modem通信状态
 */
public enum Hud_YmodemUpgradeState {
	
	// 升级状态定义
	MODEM_STATE_IDLE(0x00),
	MODEM_STATE_START(0x01),
	MODEM_STATE_SOH(0x02),
	MODEM_STATE_SOH_END(0x03),
	MODEM_STATE_STX(0x04),
	MODEM_STATE_EOT(0x05),
	MODEM_STATE_EOT_END(0x06),
	MODEM_STATE_SOH_FIN(0x07),
	MODEM_STATE_FIN(0x08),
	;
	
	private final int upgrade_state;
	
	private Hud_YmodemUpgradeState(int state) {
		this.upgrade_state = state;
	}
	
	public int getState() {
		return upgrade_state;
	}
}
