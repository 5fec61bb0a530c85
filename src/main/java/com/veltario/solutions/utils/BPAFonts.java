/*
 * Loads one typeface from the app assets and serves it statically; getFont_segoe returns null
 * until InitBPAFonts has run.
 */
package com.veltario.solutions.utils;

import android.content.Context;
import android.graphics.Typeface;

public class BPAFonts {
	private static Typeface font_segoe;
	
	
	public static void InitBPAFonts(Context context) {
		font_segoe = Typeface.createFromAsset(context.getAssets(), "ufonts.com_segoe_ui_semibold.ttf");
	}

	public static Typeface getFont_segoe() {
		return font_segoe;
	}
	


}
