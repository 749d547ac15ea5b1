/*
 * Lists the upgrade images with the HUD model and device name that each one fits, and derives each
 * image's version from its file name. The static upgradeFile and fileLen hold the bytes of the
 * image being sent; all entries share them, the transfer code reads them, and clearUpgradeFile
 * empties both.
 */
package quareria;

import hud_Tools.Hud_Math;

/**
 * Hud升级文件及其属性
 */
public enum Hud_YmodemUpgradeFile {

	// 升级文件及型号定义
        HS_E01("HS-E01", "ADAYO HUD", "HS-E01_0000D005.bin"),
        HS_E02("HS-E02", "ADAYO HUD", "HS-E02_0000B00D.bin"),
        HS_E02_PI("HS-E02-PI", "PIONEER HUD", "HS-E02-PI_0000A00C.bin"),
		/**
		 * INVALID's null model never equals a HUD model, so a lookup can't pick it, and its null
		 * name makes the header step send nothing.
		 */
		INVALID(null,null, null),
	;

	public static byte[] upgradeFile = null;
	public static int fileLen = 0;

	private final String upgradeFileModel;
	private final String upgradeFileName;
    private final String upgradeFileDeviceName;

	/**
	 * The arguments come as model, device name, file name.
	 */
	private Hud_YmodemUpgradeFile(String hudModel, String hudName, String fileName) {
		this.upgradeFileModel = hudModel;
        this.upgradeFileName = fileName;
        this.upgradeFileDeviceName = hudName;
	}

    public String getFileModel() {
        return upgradeFileModel;
    }
    public String getFileDeviceName() { return upgradeFileDeviceName; }
	
	public String getFileName() {
		return upgradeFileName;
	}

	public int getFileVersion() {
		return calVersion(upgradeFileName);
	}
	
	/**
	 * 通过文件名提取版本号。
	 * 
	 * @param fileName the file name
	 * @return version -1-版本号无效
	 */
	private int calVersion(String fileName) {
		int nFileNameLen = 0;
		int nStartPos = 0;
		int nEndPos = 0;
		String strVersion = null;
		int nVersion = -1;
		
		//获取文件长度
		if (fileName != null) {
			nFileNameLen = fileName.length();
		}
		
		//获取版本号
		for (int i = 0; i < nFileNameLen; i++) {
			if (fileName.charAt(i) == '_') {
				nStartPos = i + 1;
			}
			
			if (fileName.charAt(i) == '.') {
				nEndPos = i;
			}
		}
		
		//提取版本号
		if (nStartPos > 0 && nStartPos < nEndPos) {
			strVersion = fileName.substring(nStartPos, nEndPos);
		}
		
		if(strVersion != null && strVersion.length() >= 4) {
			byte[] versionBuff = new byte[strVersion.length()];
			Hud_Math.hexStringToByteArray(strVersion, versionBuff);
			nVersion = Hud_Math.byteToInt(versionBuff, 0);
		}
		
		return nVersion;
	}

	/**
	 * 清除升级文件。
	 */
	public static void clearUpgradeFile() {
		upgradeFile = null;
		fileLen = 0;
	}
}
