package com.minedor.widgetpets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the widget's message to the system's share chooser as plain text, then closes.
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
		startActivity(Intent.createChooser(sendIntent, null));
		finish();
	}
}
