/*
 * Static helpers for the widget code: number parsers that return 0 on any failure, a network
 * check, a font-size fit made by measuring a throwaway TextView, dp-to-px conversion, and
 * PendingIntent builders that add FLAG_MUTABLE from API 31.
 */
package com.minedor.widgetpets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public class Utils {
	
	public static float parseFloat(String value) {
		try {
			return Float.valueOf(value);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public static int parseInt(String value) {
		try {
			return Integer.valueOf(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseLong(String value) {
		try {
			return Long.valueOf(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A parsed value of 0 cannot be told apart from a failure, so it also yields def:
	 * parseLong("0", 5) returns 5.
	 */
	public static long parseLong(String value, long def) {
		long result = parseLong(value);
		if (result == 0) {
			result = def;
		}
		return result;
	}
	
	public static double parseDouble(String value) {
		try {
			return Double.valueOf(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
		// A network that is still connecting also counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
    
    /**
     * Starts at the R.dimen.text_size pixel size and lowers it 1 px at a time, re-measuring each
     * step. The height is estimated as the first line's bottom times the line count: a bottom of
     * 40 with 3 lines gives 120, checked against heightBox. If nothing fits, the loop ends at 0,
     * which callers treat as no fit.
     */
    public static int calculateFontSize(Context context, String text, int widthBox, int heightBox) {
        TextView tv = new TextView(context);
        tv.setWidth(widthBox);
        tv.setText(text);
        int size = (int) context.getResources().getDimension(R.dimen.text_size);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tv.measure(widthBox, heightBox);
        Rect textRect = new Rect();
        tv.getLineBounds(0, textRect);
        // shrink the text until it fits the box height and takes at most 7 lines
        while(((textRect.bottom * tv.getLineCount() > heightBox) || tv.getLineCount() > 7) && size > 0) {
            --size;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            tv.measure(widthBox, heightBox);
            tv.getLineBounds(0, textRect);
        }
        return size;
    }
    
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		if (displayMetrics != null) {
			// Adding 0.5 before the int cast rounds to the nearest pixel: 18 dp at density 1.75 is
			// 31.5, giving 32.
			return (int) ((dp * displayMetrics.density) + 0.5);
		} else {
			return 0;
		}
	}
	
	public static PendingIntent pendingIntentBroadcast(Context context, Intent intent) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// From API 31 (S) a PendingIntent must state its mutability, so the flag is added only
		// there; older systems get FLAG_UPDATE_CURRENT alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        	flags |= PendingIntent.FLAG_MUTABLE;
        }
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	public static PendingIntent pendingIntentActivity(Context context, Intent intent) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		return PendingIntent.getActivity(context, 0, intent, flags);
	}
}
