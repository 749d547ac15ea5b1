package telvatra;

/**
 * Each value is the single payload byte sent by SendTurnAdviseToHud. The name string is never sent
 * and is only exposed through getNmae. Codes run without gaps from 0x01 to 0x23, and 0xFF marks an
 * invalid turn parameter.
 */
public enum Hud_TurnAdvise {
	//0x01(1: 掉头)
	TURN_ADVISE_TURN_BACK((byte) 0x01,            "turn_back"),
	//0x02(2: ?中间)
	TURN_ADVISE_BRANCH_CENTER((byte) 0x02,        "turn_branch_center"),
	//0x03(3: ?左侧直)
	TURN_ADVISE_BRANCH_LEFT_STRAIGHT((byte) 0x03, "turn_branch_left_straight"),
	//0x04(4: ?左侧)
	TURN_ADVISE_BRANCH_LEFT((byte) 0x04,          "turn_branch_left"),
	//0x05(5: ?右侧直)
	TURN_ADVISE_BRANCH_RIGHT_STRAIGHT((byte) 0x05,"turn_branch_right_straight"),
	//0x06(6: ?右侧)
	TURN_ADVISE_BRANCH_RIGHT((byte) 0x06,         "turn_branch_right"),
	//0x07(7: 到达目的地)
	TURN_ADVISE_DEST((byte) 0x07,                 "turn_dest"),
	//0x08(8: 直行)
	TURN_ADVISE_FRONT((byte) 0x08,                "turn_front"),
	//0x09(9: 左后转)
	TURN_ADVISE_LEFT_BACK((byte) 0x09,            "turn_left_back"),
	//0x0A(10: 左前半圈)
	TURN_ADVISE_LEFT_FRONT((byte) 0x0a,           "turn_left_front"),
	//0x0B(11: 左侧IC)
	TURN_ADVISE_LEFT_SIDE_IC((byte) 0x0b,         "turn_left_side_ic"),
	//0x0C(12: 左侧the main road)
	TURN_ADVISE_LEFT_SIDE_MAIN((byte) 0x0c,       "turn_left_side_main"),
	//0x0D(13: 左侧)
	TURN_ADVISE_LEFT_SIDE((byte) 0x0d,            "turn_left_side"),
	//0x0E(14: 左转)
	TURN_ADVISE_LEFT((byte) 0x0e,                 "turn_left"),
	//0x0F(15: 右后转)
	TURN_ADVISE_RIGHT_BACK((byte) 0x0f,           "turn_right_back"),
	//0x10(16: 右前半圈)
	TURN_ADVISE_RIGHT_FRONT((byte) 0x10,          "turn_right_front"),
	//0x11(17: 右侧IC)
	TURN_ADVISE_RIGHT_SIDE_IC((byte) 0x11,        "turn_right_side_ic"),
	//0x12(18: 右侧the main road)
	TURN_ADVISE_RIGHT_SIDE_MAIN((byte) 0x12,      "turn_right_side_main"),
	//0x13(19: 右侧)
	TURN_ADVISE_RIGHT_SIDE((byte) 0x13,           "turn_right_side"),
	//0x14(20: 右转)
	TURN_ADVISE_RIGHT((byte) 0x14,                "turn_right"),
	//0x15(21: 出环岛)
	TURN_ADVISE_RING_OUT((byte) 0x15,             "turn_ring_out"),
	//0x16(22: 进入环岛)
	TURN_ADVISE_RING((byte) 0x16,                 "turn_ring"),
	//0x17(23: 起点)
	TURN_ADVISE_START((byte) 0x17,                "turn_start"),
	//0x18(24: 转到收费站)
	TURN_ADVISE_TOLLGATE((byte) 0x18,             "turn_tollgate"),
	//0x19(25: 渡船)
	TURN_ADVISE_OUTFERRY((byte) 0x19,             "turn_inferry"),
	//0x1A(26: 分支2:左转)
	TURN_ADVISE_LF_2BRANCH_LEFT((byte) 0x1a,      "turn_lf_2branch_left"),
	//0x1B(27: 分支2:右转)
	TURN_ADVISE_LF_2BRANCH_RIGHT((byte) 0x1b,     "turn_lf_2branch_right"),
	//0x1C(28: 分支3:左转)
	TURN_ADVISE_LEFT_3BRANCH_LEFT((byte) 0x1c,    "turn_left_3branch_left"),
	//0x1D(29: 分支3:中间)
	TURN_ADVISE_LEFT_3BRANCH_MIDDLE((byte) 0x1d,  "turn_left_3branch_middle"),
	//0x1E(30: 分支3:右转)
	TURN_ADVISE_LEFT_3BRANCH_RIGHT((byte) 0x1e,   "turn_left_3branch_right"),
	//0x1F(31: 分支4:左转)
	TURN_ADVISE_RF_2BRANCH_LEFT((byte) 0x1f,      "turn_rf_2branch_left"),
	//0x20(32: 分支4:右转)
	TURN_ADVISE_RF_2BRANCH_RIGHT((byte) 0x20,     "turn_rf_2branch_right"),
	//0x21(33: 分支5:左转)
	TURN_ADVISE_RIGHT_3BRANCH_LEFT((byte) 0x21,   "turn_right_3branch_left"),
	//0x22(34: 分支5:中间)
	TURN_ADVISE_RIGHT_3BRANCH_MIDDLE((byte) 0x22, "turn_right_3branch_middle"),
	//0x23(35: 分支5:右转)
	TURN_ADVISE_RIGHT_3BRANCH_RIGHT((byte) 0x23,  "turn_right_3branch_right"),
	//无效转向参数
	TURN_ADVISE_VALID_PARAM((byte) 0xFF, "无效转向参数");

	/**
	 * 0xFF is cast to byte, so it is stored as -1 in Java but still goes out on the wire as the
	 * byte 0xFF.
	 */
	private final byte value;
	private final String name;
	Hud_TurnAdvise(byte v,String name) {
		this.value = v;
	this.name  = name;
	}
	public byte getValue() {
		return value;
	}
	/**
	 * Same getter name as the other command enums, whose names Hud_ReportLib puts into status
	 * messages.
	 */
	public String getNmae()
	{
		return  name;
	}
}
