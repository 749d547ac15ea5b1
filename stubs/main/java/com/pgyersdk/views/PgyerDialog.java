// Stand-in for the Pgyer SDK's dialog settings (com.pgyersdk.views), written for this project:
// the SDK is not served by any package registry. PgyFeedback reads the title colours set here.
package com.pgyersdk.views;

public class PgyerDialog {
	private static String titleBackgroundColor = "#B0C4DE";
	private static String titleTextColor = "#ffffff";

	public static void setDialogTitleBackgroundColor(String color) {
		titleBackgroundColor = color;
	}

	public static void setDialogTitleTextColor(String color) {
		titleTextColor = color;
	}

	public static String getDialogTitleBackgroundColor() {
		return titleBackgroundColor;
	}

	public static String getDialogTitleTextColor() {
		return titleTextColor;
	}
}
