/*
 * Sets up the application process. onCreate stores the context and shared preferences in static
 * fields, starts the mobile ads SDK with a test-device list, preloads an app-open ad, then creates
 * the database tables and seeds them. Seeding inserts one pet row for each drawable found per
 * type. It loads each type's bundled word file into the message table only while that type has no
 * messages, and adds one settings row per type. Static helpers give other classes the context, the
 * preferences, the adaptive banner size, a widget refresh broadcast and the last update time.
 */
package com.minedor.widgetpets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import com.minedor.database.DatabaseHelper;
import com.minedor.database.Tables;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    /**
     * The string IDs prefix the pet row keys, e.g. "cat3", and serve as the settings keys. The int
     * types are the N_TYPE values stored with pets and messages.
     */
    public final static String ID_CAT = "cat";
    public final static int PET_TYPE_CAT = 1;
    public final static String ID_DOG = "dog";
    public final static int PET_TYPE_DOG = 2;
    public final static String ID_FIL = "fil";
    public final static int PET_TYPE_FIL = 3;

    public static final String ACTION_CHANGE_MESSAGE = "com.minedor.widgetpets.ACTION_CHANGE_MESSAGE";
    public static final String EXTRA_WIDGET_ID = "extra_widget_id";

    /**
     * Set by init and null until then, so getContext and getPreferences need init to have run.
     */
    private static Context sContext;
    private static SharedPreferences sPreferences;
    public final static String PREFERENCE = "com.minedor.widgetpets_preferences";


    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getPreferences() {
        return sPreferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede fetchAd, which loads through App.getContext.
        App.init(this);

        MobileAds.initialize(this);
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(getTestDevices()).build();
        MobileAds.setRequestConfiguration(configuration);

        // A null listener preloads the ad with nothing to notify.
        sAppOpenManager.fetchAd(null);

        // Tables are created before seeding because every insert below writes to them.
        DatabaseHelper.getInstance().createTables(false);
        insertPets();
        insertSettings();
    }

    /**
     * Created when the class loads, so the manager exists before onCreate runs.
     */
    private static AppOpenManager sAppOpenManager = new AppOpenManager();

    public static AppOpenManager getAppOpenManager() {
        return sAppOpenManager;
    }

    public static void init(Context context) {
        App.sContext = context;
        sPreferences = context.getSharedPreferences(PREFERENCE, MODE_PRIVATE);
    }

    /**
     * The devices in this list are registered as test devices through the request configuration in
     * onCreate.
     */
    private List<String> getTestDevices() {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("96275F2D9DF2979728D945844FF89D91");
        testDeviceIds.add("47289E219713C16CFFD684B41B56C20A");
        testDeviceIds.add("901819043EA43255224AB696A3845F1A");
        testDeviceIds.add("FE4682B4552CAD58DC15FEB2D996BFFB");
        testDeviceIds.add("7E12DF276476DC710CBA657EA17917F3");
        testDeviceIds.add("D49B5641F444778955F2A785A7AE8463");
        testDeviceIds.add("A6BD9F558BD2E62A7359B7B2A3486F56");
        testDeviceIds.add("BCEE2FAFD94BE9A80032DD42F471BA0D");
        testDeviceIds.add("36686D151A53A9E1A6E4A271C5048CB9");
        testDeviceIds.add("DF241ADF51CBEA535CDC92D8ECAC6DEE");
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        return testDeviceIds;
    }

    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp; e.g. 1080 px at density 2.75 gives 392.7,
        // truncated to 392.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static void updateWidget() {
        Intent intent = new Intent(App.getContext(), PetsAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Collects every placed instance of the widget provider so that one broadcast refreshes
        // them all.
        int[] ids = AppWidgetManager.getInstance(App.getContext()).getAppWidgetIds(new ComponentName(App.getContext(), PetsAppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        App.getContext().sendBroadcast(intent);
    }

    public void insertPets() {

        // Pet numbers start at 1 and stop at the first missing drawable, capped at 16 cats here
        // and at 22 dogs and 16 fil below. For example, if ic_cat_1 to ic_cat_9 exist, the rows
        // are cat1 to cat9.
        for (int a = 1; a < 17; a++) {
            @SuppressLint("DiscouragedApi")
            int resId = getResources().getIdentifier("ic_cat_" + a, "drawable", getPackageName());
            // getIdentifier returns 0 when no drawable has that name.
            if (resId == 0) break;
            new Tables.T_PETS(ID_CAT + a, PET_TYPE_CAT, resId).insert();
        }

        for (int a = 1; a < 23; a++) {
            @SuppressLint("DiscouragedApi")
            int resId = getResources().getIdentifier("ic_dog_" + a, "drawable", getPackageName());
            if (resId == 0) break;
            new Tables.T_PETS(ID_DOG + a, PET_TYPE_DOG, resId).insert();
        }

        for (int a = 1; a < 17; a++) {
            @SuppressLint("DiscouragedApi")
            int resId = getResources().getIdentifier("ic_fil_" + a, "drawable", getPackageName());
            if (resId == 0) break;
            new Tables.T_PETS(ID_FIL + a, PET_TYPE_FIL, resId).insert();
        }

        ArrayList<Tables.T_MESSAGE> catMessages = new ArrayList<>();
        // LIMIT 1 only tests whether any cat message exists. The bundled file is loaded only for
        // an empty type, so rows from earlier runs or updates are not loaded twice.
        DatabaseHelper.getInstance().getTable("SELECT * FROM T_MESSAGE WHERE N_TYPE = " + PET_TYPE_CAT + " LIMIT 1", Tables.T_MESSAGE.class, catMessages);

        if (catMessages.isEmpty()) {

            try {
                InputStream inputStream = getResources().openRawResource(R.raw.words_cat);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                // The inserts for the whole file run inside one transaction.
                DatabaseHelper.getInstance().beginTransaction();
                while ((line = br.readLine()) != null) {
                    Tables.T_MESSAGE mess = new Tables.T_MESSAGE();
                    mess.N_TYPE = PET_TYPE_CAT;
                    mess.N_ID = line;
                    mess.insert();
                }
                DatabaseHelper.getInstance().endTransaction();
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        ArrayList<Tables.T_MESSAGE> dogMessages = new ArrayList<>();
        // Dogs use the same load-only-when-empty check with their own word file, as do fil below.
        DatabaseHelper.getInstance().getTable("SELECT * FROM T_MESSAGE WHERE N_TYPE = " + PET_TYPE_DOG + " LIMIT 1", Tables.T_MESSAGE.class, dogMessages);

        if (dogMessages.isEmpty()) {

            try {
                InputStream inputStream = getResources().openRawResource(R.raw.words_dog);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                DatabaseHelper.getInstance().beginTransaction();
                while ((line = br.readLine()) != null) {
                    Tables.T_MESSAGE mess = new Tables.T_MESSAGE();
                    mess.N_TYPE = PET_TYPE_DOG;
                    mess.N_ID = line;
                    mess.insert();
                }
                DatabaseHelper.getInstance().endTransaction();
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ArrayList<Tables.T_MESSAGE> filMessages = new ArrayList<>();
        DatabaseHelper.getInstance().getTable("SELECT * FROM T_MESSAGE WHERE N_TYPE = " + PET_TYPE_FIL + " LIMIT 1", Tables.T_MESSAGE.class, filMessages);

        if (filMessages.isEmpty()) {
            try {
                InputStream inputStream = getResources().openRawResource(R.raw.words_fil);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                DatabaseHelper.getInstance().beginTransaction();
                while ((line = br.readLine()) != null) {
                    Tables.T_MESSAGE mess = new Tables.T_MESSAGE();
                    mess.N_TYPE = PET_TYPE_FIL;
                    mess.N_ID = line;
                    mess.insert();
                }
                DatabaseHelper.getInstance().endTransaction();
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void insertSettings() {
        // Adds one settings row per type, pairing its name string and type code with its first
        // drawable.
        new Tables.T_SETTINGS(ID_CAT, R.string.type_cat, PET_TYPE_CAT, R.drawable.ic_cat_1).insert();
        new Tables.T_SETTINGS(ID_DOG, R.string.type_dog, PET_TYPE_DOG, R.drawable.ic_dog_1).insert();
        new Tables.T_SETTINGS(ID_FIL, R.string.type_fil, PET_TYPE_FIL, R.drawable.ic_fil_1).insert();
    }

    private static final String KEY_LAST_UPDATE = "last_update";

    /**
     * Epoch milliseconds of the last successful update, or 0 if none was ever recorded.
     */
    public static long getLastUpdate() {
        return getPreferences().getLong(KEY_LAST_UPDATE, 0);
    }

    /**
     * Stores the current time in milliseconds; apply writes it asynchronously.
     */
    public static void setlastUpdate() {
        getPreferences().edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply();
    }

}
