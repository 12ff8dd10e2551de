/*
 * Draws every pet widget and handles its taps. For each widget id, onUpdate makes sure a settings
 * link exists (type App.PET_TYPE_CAT by default), turns the widget's size options into a pixel
 * box, picks a layout by pet type, fits a random unshown message and shows a random pet image.
 * Three click targets are wired: the text sends ACTION_CHANGE_MESSAGE back to this provider, the
 * icon opens MainActivity for that widget, and share opens ShareActivity with the message.
 * onReceive redraws on a text tap and may start UpdateTask, deletes the link when a widget is
 * removed, and stores a default link on a resize. Each entry point runs App.init first if App has
 * no context yet.
 */
package com.minedor.widgetpets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.minedor.database.DatabaseHelper;
import com.minedor.database.Tables;
import com.minedor.datatransfer.UpdateTask;

import java.util.ArrayList;

public class PetsAppWidgetProvider extends AppWidgetProvider {
    
    @Override
    public void onEnabled(Context context) {
        if (App.getContext() == null) {
            App.init(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (App.getContext() == null) {
            App.init(context);
        }
    	for (int appWidgetId : appWidgetIds) {
    		// Links are keyed by the widget id written as a string.
    		Tables.T_SETTINGS_LINK link = DatabaseHelper.getInstance().getItem(Tables.T_SETTINGS_LINK.class, appWidgetId + "");
    		if (link == null) {
    			link = new Tables.T_SETTINGS_LINK();
    			link.N_ID = appWidgetId + "";
    			link.N_TYPE = App.PET_TYPE_CAT;
    			link.insert();
    		}
    		
        	int widthBoxInDp, widthBox;
            int heightBoxInDp, heightBox;
            
            Bundle bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int orientation = context.getResources().getConfiguration().orientation;
            float scale = context.getResources().getDisplayMetrics().density;
            // Without size options, or with a zero minimum width, the box is 0 by 0; the font fit
            // then returns 0 and the fixed per-type message is shown.
            if (bundle != null && bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
            	// Portrait uses the minimum sizes and landscape the maximum ones, converted from
            	// dp to px by density: 110 dp at density 2.0 gives 220 px.
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		widthBoxInDp  = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            		widthBox = (int) (widthBoxInDp * scale);
            		heightBoxInDp  = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            		heightBox = (int) (heightBoxInDp * scale);
            	} else {
            		widthBoxInDp  = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            		widthBox = (int) (widthBoxInDp * scale);
            		heightBoxInDp  = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            		heightBox = (int) (heightBoxInDp * scale);
            	}
            } else {
            	widthBox = 0;
            	heightBox = 0;
            }
            
            Intent broadcastIntent = new Intent(context, MainActivity.class);
            // The request code is always 0 and extras are not part of PendingIntent matching, so a
            // per-widget action keeps each icon intent separate; with one shared action,
            // FLAG_UPDATE_CURRENT would give every widget the last widget's id.
            broadcastIntent.setAction("" + appWidgetId);
            broadcastIntent.putExtra(App.EXTRA_WIDGET_ID, appWidgetId);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            PendingIntent intent = PendingIntent.getActivity(context, 0, broadcastIntent, flags);
            
			RemoteViews views;
			switch (link.N_TYPE) {
				case App.PET_TYPE_CAT:
					views = new RemoteViews(context.getPackageName(), R.layout.wiget_layout_blue);
					break;
				case App.PET_TYPE_DOG:
					views = new RemoteViews(context.getPackageName(), R.layout.wiget_layout_green);
					break;
				case App.PET_TYPE_FIL:
					views = new RemoteViews(context.getPackageName(), R.layout.wiget_layout_gray);
					break;
				default:
					views = new RemoteViews(context.getPackageName(), R.layout.wiget_layout_blue);
					break;
			}
			String message = getRandomMessage(link.N_TYPE);
			float scaleMargin = 2.5f;
			float marginBottom = 18f;
        	// The text width is the box minus a 1/2.5 share and a bottom margin, and the height
        	// may reach 4/3 of the box. For widthBox 400 at scale 2.0: 400 / 2.5 = 160, dpToPx(18)
        	// = 36 times 2.0 = 72, so the width is 400 - 232 = 168; heightBox 300 allows 300 + 100
        	// = 400.
        	int fontSize = Utils.calculateFontSize(context, message, widthBox - (int) (widthBox / scaleMargin + Utils.dpToPx(context, marginBottom)  * scale), heightBox + heightBox / 3);
        	// A size of 0 means no size fit, so the layout's own text size is kept and a fixed
        	// string resource replaces the random message.
        	if (fontSize != 0) {
				views.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_PX, fontSize);
				views.setTextViewText(R.id.text, message);
        	} else {
				switch (link.N_TYPE) {
					case App.PET_TYPE_CAT:
						views.setTextViewText(R.id.text, context.getString(R.string.message_cat));
						break;
					case App.PET_TYPE_DOG:
						views.setTextViewText(R.id.text, context.getString(R.string.message_dog));
						break;
					case App.PET_TYPE_FIL:
						views.setTextViewText(R.id.text, context.getString(R.string.message_fil));
						break;
					default:
						views.setTextViewText(R.id.text, context.getString(R.string.message_cat));
						break;
				}
	        }
			// When the type has no image row, getRandomImage returns 0.
			views.setImageViewResource(R.id.icon, getRandomImage(link.N_TYPE));

			Intent changeMessageIntent = new Intent(App.ACTION_CHANGE_MESSAGE);
			changeMessageIntent.setClass(context, PetsAppWidgetProvider.class);
			changeMessageIntent.putExtra(App.EXTRA_WIDGET_ID, appWidgetId);
			views.setOnClickPendingIntent(R.id.text, Utils.pendingIntentBroadcast(context, changeMessageIntent));
			
			views.setOnClickPendingIntent(R.id.icon, intent);
			
			Intent sendText = new Intent(context, ShareActivity.class);
			// A per-widget action, as for the picture, keeps each widget's message in its own
			// PendingIntent.
			sendText.setAction("" + appWidgetId);
			sendText.putExtra(App.EXTRA_WIDGET_ID, appWidgetId);
			sendText.putExtra(Intent.EXTRA_TEXT, message);
			views.setOnClickPendingIntent(R.id.share, Utils.pendingIntentActivity(context, sendText));
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
    	}
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
    	if (App.getContext() == null) {
    		App.init(context);
		}
    	if (App.ACTION_CHANGE_MESSAGE.equals(intent.getAction())) {
			App.updateWidget();

			// 3 * 86400000 ms is 259,200,000 ms, three days, which still fits in an int.
			if (App.getLastUpdate() < System.currentTimeMillis() - 3 * 86400000) {
				new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
    		// The link row of the removed widget is deleted by its id.
    		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    		deleteLink(widgetId);
    	} else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
					&& DatabaseHelper.getInstance().getItem(Tables.T_SETTINGS_LINK.class, appWidgetId + "") == null) {
				// A resize stores a type-1 link for a widget that has none; a picked type stays.
				linkWidgetId(appWidgetId, App.PET_TYPE_CAT);
			}
		}
	}
    
    @Override
    public void onDisabled(Context context) {
    	if (App.getContext() == null) {
    		App.init(context);
		}
        super.onDisabled(context);
    }
    


    /**
     * Messages rotate without repeats: once every message of the type is recorded in T_SHOWED,
     * those records are cleared and the cycle starts again. With 5 messages and 5 shown, the table
     * is cleared and the pick is made from all 5. The chosen row is recorded as shown and its
     * N_ID, which is the message text itself, is returned.
     */
    private String getRandomMessage(int petType) {
    	String whereClause = "N_TYPE = " + petType;
    	if (DatabaseHelper.getInstance().getCount(Tables.T_MESSAGE.class, whereClause) == DatabaseHelper.getInstance().getCount(Tables.T_SHOWED.class, whereClause)) {
    		DatabaseHelper.getInstance().clearTable(Tables.T_SHOWED.class, whereClause);
    	}
    	
		ArrayList<Tables.T_MESSAGE> result = new ArrayList<Tables.T_MESSAGE>();
		String queryResult = "SELECT * FROM T_MESSAGE WHERE N_ID NOT IN (SELECT N_ID FROM T_SHOWED WHERE N_TYPE = " + petType + ") "
				+ " AND N_TYPE = " + petType
				+ " ORDER BY RANDOM() LIMIT 1";
		DatabaseHelper.getInstance().getTable(queryResult, Tables.T_MESSAGE.class, result);
		
		// Nothing to pick returns a fixed English text in place of a message.
		if (result.isEmpty()) {
			return "Oops! Something went wrong";
		} else {
			Tables.T_MESSAGE item = result.get(0);
			new Tables.T_SHOWED(item.N_ID, item.N_TYPE).insert();
			return item.N_ID;
		}
    }
    
    /**
     * Returns the image resource id of a random T_PETS row for the type, or 0 when none exists.
     */
    private int getRandomImage(int petType) {
    	ArrayList<Tables.T_PETS> result = new ArrayList<Tables.T_PETS>();
    	DatabaseHelper.getInstance().getTable("SELECT * FROM T_PETS WHERE N_TYPE = " + petType + " ORDER BY RANDOM() LIMIT 1", Tables.T_PETS.class, result);
    	
		if (result.isEmpty()) {
			return 0;
		} else {
			Tables.T_PETS item = result.get(0);
			return item.N_RES_ID;
		}
    }
    
	private void deleteLink(int widgetId) {
		// N_ID is compared as a quoted string, matching how links store the widget id.
		String query = "DELETE FROM T_SETTINGS_LINK WHERE N_ID = '" + widgetId + "'";
		DatabaseHelper.getInstance().execSimpleQuery(query);
	}

	private void linkWidgetId(int widgetId, int type) {
		Tables.T_SETTINGS_LINK link = new Tables.T_SETTINGS_LINK();
		link.N_ID = widgetId + "";
		link.N_TYPE = type;
		link.insert();
	}
}
