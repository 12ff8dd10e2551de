/*
 * Shows the pet-type choices for one home-screen widget, or a prompt to pin a new widget when the
 * launching intent carries no widget id. Picking a row stores that type for the widget, asks App
 * to redraw widgets and closes the screen. The list rows live in mArray, which the adapter,
 * fillSettings and the click controller all read and change in place. Content stays hidden behind
 * a spinner until the app-open ad reports a load. A banner ad is requested on every resume and
 * again 20 seconds after a failed load, through mRetryHandler, which onDestroy clears.
 */
package com.minedor.widgetpets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.database.DatabaseHelper;
import com.minedor.database.Tables;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	
	/**
	 * Set on the pin-success callback intent; when the activity is started with it, onNewIntent
	 * closes the screen instead of showing the list.
	 */
	private final String ACTION_ADD_WIDGET = "ACTION_ADD_WIDGET";
	
	private ListAdapter mListAdapter;
	/**
	 * The adapter is built on this same list object, so fillSettings and the click controller
	 * change rows here and then only call notifyDataSetChanged.
	 */
	private ArrayList<Tables.T_SETTINGS> mArray;
	private ListView mListView;
	
    private AdView mAdView;
    private FrameLayout mAdViewHolder;
    /**
     * Used only for ad retries, so clearing all of its callbacks cancels any pending retry and
     * nothing else.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		((TextView) findViewById(R.id.title)).setText(R.string.app_name);
		
        mArray = new ArrayList<Tables.T_SETTINGS>();
        mListView = findViewById(R.id.list_view);
        mListAdapter = new ListAdapter(this, mArray);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new ListItemController());
		
		// Routes the launching intent through the same path as later intents; it must run after
		// the adapter is set, because fillSettings notifies it.
		onNewIntent(getIntent());
		
		// The list is revealed only from the open-ad load callback, 500 ms after the ad is asked
		// to show.
		findViewById(R.id.content_holder).setVisibility(View.GONE);
        findViewById(R.id.spin_kit).setVisibility(View.VISIBLE);
        
        App.getAppOpenManager().fetchAd(new AppOpenManager.OnAdLoadedListener() {
			@Override
			public void onLoaded() {
				App.getAppOpenManager().showAdIfAvailable(MainActivity.this);
				getWindow().getDecorView().postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.content_holder).setVisibility(View.VISIBLE);
						findViewById(R.id.spin_kit).setVisibility(View.GONE);
					}
				}, 500);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		loadAd();
	}

	@Override
	protected void onDestroy() {
		// Drops a queued retry so loadAd cannot run against a destroyed activity.
		mRetryHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) mAdView.destroy();
		super.onDestroy();
	}

    /**
     * The AdView is built and added to its holder only once. Later calls, from every onResume and
     * from failure retries, only send a new request to the same view, in place of a pending retry.
     */
    private void loadAd() {
    	mRetryHandler.removeCallbacksAndMessages(null);
    	AdRequest adRequest = new AdRequest.Builder().build();
    	
		if (mAdViewHolder == null) {
	        mAdViewHolder = findViewById(R.id.adview_holder);
	        mAdView = new AdView(this);
	        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        mAdViewHolder.addView(mAdView);
	        
	        AdSize adSize = App.getAdSize(this);
	        mAdView.setAdSize(adSize);
		}
        
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdRefreshListener());
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// The launcher sends this action back after it pins a widget, so the prompt screen just
		// closes.
		if (ACTION_ADD_WIDGET.equals(intent.getAction())) {
			finish();
			return;
		}
		Bundle bundle = intent.getExtras();
		
		// A missing extra or a widget id of 0 means no widget to configure: the empty prompt is
		// shown and the list is cleared.
		if (bundle == null || bundle.getInt(App.EXTRA_WIDGET_ID, 0) == 0) {
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.cat_image).setVisibility(View.VISIBLE);
			
			findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pinning calls below exist only from API 26 (O); on older systems the
					// button does nothing.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						return;
					}
					AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
					ComponentName myProvider = new ComponentName(MainActivity.this, PetsAppWidgetProvider.class);
	
					if (appWidgetManager.isRequestPinAppWidgetSupported()) {
						Intent callbackIntent = new Intent(MainActivity.this, MainActivity.class);
						callbackIntent.setAction(ACTION_ADD_WIDGET);
						PendingIntent successCallback = Utils.pendingIntentActivity(MainActivity.this, callbackIntent);
						
						appWidgetManager.requestPinAppWidget(myProvider, new Bundle(), successCallback);
					} else {
						Toast.makeText(MainActivity.this, R.string.launcher_not_supperted, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			fillSettings(0);
		} else {
			findViewById(R.id.empty).setVisibility(View.GONE);
			findViewById(R.id.cat_image).setVisibility(View.GONE);
			
			fillSettings(bundle.getInt(App.EXTRA_WIDGET_ID, 0));
		}
	}
	
	/**
	 * For id 0 the list is emptied; otherwise the left join returns every settings row, with
	 * N_WIDGET_ID holding the widget id only on the row whose type is linked to it. For example,
	 * widget 42 linked to type 2 gives the N_TYPE 2 row N_WIDGET_ID 42 and the other rows a null
	 * link id.
	 */
	private void fillSettings(int widgetId) {
		if (widgetId == 0) {
			mArray.clear();
		} else {
			String query = "SELECT s.*, CAST(l.N_ID AS decimal) AS N_WIDGET_ID FROM T_SETTINGS AS s "
					+ " LEFT JOIN T_SETTINGS_LINK AS l ON s.N_TYPE = l.N_TYPE AND l.N_ID = '" + widgetId + "' "
					+ " ORDER BY N_TYPE";
			DatabaseHelper.getInstance().getTable(query, Tables.T_SETTINGS.class, mArray);
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	public void onClickClose(View view) {
		finish();
	}
	
    private class ListItemController implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The widget id is taken back from the first row carrying a nonzero N_WIDGET_ID, which
        	// is the row the join matched; if no row has one, the id stays 0.
        	int widgetId = 0;
        	for (Tables.T_SETTINGS item : mArray) {
        		if (item.N_WIDGET_ID != 0) {
        			widgetId = item.N_WIDGET_ID;
        			break;
        		}
        	}
        	Tables.T_SETTINGS itemSelected = mArray.get(position);
			itemSelected.N_WIDGET_ID = widgetId;
			
			Tables.T_SETTINGS_LINK link = new Tables.T_SETTINGS_LINK();
			link.N_ID = widgetId + "";
			link.N_TYPE = itemSelected.N_TYPE;
			link.insert();
			
        	// Only the selected row keeps a nonzero N_WIDGET_ID, so only it shows the check mark.
        	for (Tables.T_SETTINGS item : mArray) {
        		if (item == itemSelected) {
        			continue;
        		}
    			item.N_WIDGET_ID = 0;
        	}
    		mListAdapter.notifyDataSetChanged();
    		
    		App.updateWidget();
    		finish();
        }
    }
	
	private class ListAdapter extends ArrayAdapter<Tables.T_SETTINGS> {
		
		public ListAdapter(Context context, List<Tables.T_SETTINGS> objects) {
			super(context, 0, objects);
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Tables.T_SETTINGS item = getItem(position);
			
			ViewHolder holder = null;
			View view = convertView;
			
			// A recycled row keeps its looked-up child views in its tag, so lookups happen only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(getContext(), R.layout.line_settings, null);
				holder.iconView = view.findViewById(R.id.icon);
				holder.textView = view.findViewById(R.id.text);
				holder.checkView = view.findViewById(R.id.check);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.iconView.setImageResource(item.N_RES_ID);
			holder.textView.setText(item.N_NAME);
			
			// A nonzero N_WIDGET_ID marks the type currently linked to the widget.
			if (item.N_WIDGET_ID != 0) {
				holder.checkView.setImageResource(R.drawable.ic_check);
			} else {
				holder.checkView.setImageDrawable(null);
			}
			
			return view;
		}
		
		private class ViewHolder {
			public ImageView iconView;
			public TextView textView;
			public ImageView checkView;
		}
	}
    
    private class AdRefreshListener extends AdListener {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);

            Runnable refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            };
            // The retry runs 20000 ms (20 s) later through loadAd, which first cancels any other
            // queued retry, so at most one retry waits at a time.
            mRetryHandler.postDelayed(refreshRunnable, 20000);
        }
    }
}
