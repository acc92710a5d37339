/*
 * Runs a full-screen home screen with a clock, a date, a network icon and a row of app shortcuts.
 * setTime posts timerTick a second ahead, and timerTick calls setTime again, which keeps the clock
 * and network icon updating until onStop removes the callback. The shortcut row starts with this
 * app's own logo and label, then adds one icon per entry in the home_apps.json asset. The button
 * opens AllAppsActivity.
 */
package br.tv.cdn.launcher;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Built from the device's time and long-date settings in onCreate; setTime needs them set
     * first.
     */
    private DateFormat dateFormat, clockFormat;
    private TextView tvClock, tvDate;
    private ImageButton listAllAppsBtn;

    /**
     * Resource values for the first home icon, whose appId is the app_name string.
     */
    private int appLogo;
    private String appName;
    private String appLabel;
    private ImageView imgView;
    private int wifiIcon;
    private int ethernetIcon;
    private String config;
    private LinearLayout container;
    private PackageManager manager;

    /**
     * Created along with the activity, so timerTick runs on the thread that builds activities, the
     * main one, where it may touch views.
     */
    private final Handler timeHandler = new Handler();
    /**
     * One tick refreshes the clock and the network icon; setTime reschedules this same runnable,
     * forming a one-second loop.
     */
    private final Runnable timerTick = new Runnable()
    {
        @Override
        public void run() 
        {
            setTime();
            updateNetworkStatus();
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appLogo = R.drawable.app_icon;
        appName = getString(R.string.app_name);
        appLabel = getString(R.string.app_label);

        // Must come before setContentView, since requestWindowFeature is rejected once content has
        // been set.
        setFullScreen();
        setContentView(R.layout.activity_main);

        listAllAppsBtn = findViewById(R.id.list_all_apps);
        listAllAppsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listAllApps();
            }
        });

        tvClock = findViewById(R.id.clock);
        tvDate = findViewById(R.id.date);
        clockFormat = android.text.format.DateFormat.getTimeFormat(this);
        dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
        // Shows the time at once and starts the one-second loop.
        setTime();

        container = findViewById(R.id.container);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setFocusable(false);
        // Width fills the container; height 0 with weight 1 lets the row take its share of the
        // container's height.
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // This app's own shortcut is always first in the row, ahead of any configured ones.
        addIconInHome(ll, appLogo, appLabel, appName);

        updateNetworkStatus();
        
        config = loadJSONFromAsset(getBaseContext());
        
        try
        {
            // home_apps.json is a top-level array. A missing file reads as an empty one.
            JSONArray jUserApps = new JSONArray(config);

            //Percorre array de aplicativos da home.
            for (int i = 0; i < jUserApps.length(); i++)
            {   
                JSONObject jApp = jUserApps.getJSONObject(i);
                // An icon name with no drawable yields resource id 0.
                int appIcon= getResourceId(jApp.getString("icon"));
                String appLabel= jApp.getString("label");
                String appName = jApp.getString("name");

                addIconInHome(ll, appIcon, appLabel, appName);
            }
        }
        catch (JSONException e)
        {
            // Entries before a bad one stay in the row; the rest are skipped, and the row is still
            // added below.
            System.out.println("Não possui arquivo de configuração, continuar..");
        }
        // Added only after all icons, so the row appears fully built.
        container.addView(ll);
    }

    /**
     * Same launch order as in AllAppsActivity, but without finish(), since this screen stays as
     * home.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void launchApplication(String appId) {
        try
        {
            Intent intent = getPackageManager().getLaunchIntentForPackage(appId);
            Intent leanBackIntent = getPackageManager().getLeanbackLaunchIntentForPackage(appId);

            Log.i(TAG,appId);

            if(intent != null){
                startActivity(intent);
            }
            else if(leanBackIntent != null)
            {
                startActivity(leanBackIntent);
            }
            else
            {
                throw new Exception();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG,e.getMessage());
            Toast.makeText(getApplicationContext(), "Aplicativo nao encontrado no sistema", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each icon gets width 0 and weight 1, so all icons share the row equally; with four icons
     * each takes a quarter of the width.
     */
    private void addIconInHome(LinearLayout ll, @DrawableRes int iconApp, String label, String appId)
    {
        final ApplicationView icon = new ApplicationView(this);
        icon.setOnClickListener(new View.OnClickListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v)
            {
                // Guards the launch so that an error escaping it shows a message instead of ending
                // the app.
                try
                {
                    launchApplication(appId);
                }
                catch (Exception e)
                {
                    Toast.makeText(MainActivity.this, "ERRO! Aplicativo não foi encontrado pelo sistema!", Toast.LENGTH_LONG).show();
                }
            }
        });

        icon.setImageResource(iconApp);
        icon.setText(label);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        layoutParams.setMargins(0, 20, 0, 15);

        icon.setLayoutParams(layoutParams);
        ll.addView(icon);
    }

    /**
     * Returns 0 when this app has no drawable by that name.
     */
    public int getResourceId(String name)
    {
        Context context = getApplicationContext();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Status 1 shows the wifi icon, 2 shows the ethernet icon, and anything else clears the image.
     * It runs on every tick, so the icon follows changes within a second.
     */
    private void updateNetworkStatus() 
    {
        ethernetIcon=R.drawable.ethernet; 
        wifiIcon=R.drawable.wifi;

        imgView = findViewById(R.id.internet);

        // The status is read again for the second test, so the two checks can see different values
        // if it changes between them.
        if(NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1)
        {
            imgView.setImageResource(wifiIcon);
        }
        else if(NetworkUtil.getConnectivityStatus(getApplicationContext()) == 2)
        {
            imgView.setImageResource(ethernetIcon);
        }
        else
        {
            imgView.setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "keyCode => " + keyCode);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does not call super, so Back never finishes this screen; it sends a HOME intent instead.
     */
    @Override
    public void onBackPressed()
    {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart was called");

        setTime();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop was called");

        // Stops the clock loop while the screen is hidden; onStart restarts it through setTime.
        timeHandler.removeCallbacks(timerTick);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause was called");
    }

    private void listAllApps()
    {
        startActivity(new Intent(this, AllAppsActivity.class));
    }

    /**
     * Shows the current time and date, then schedules timerTick one second later, which calls back
     * here.
     */
    private void setTime() 
    {
        Date currentTime = new Date(System.currentTimeMillis());
        tvClock.setText(clockFormat.format(currentTime));
        tvDate.setText(dateFormat.format(currentTime));

        timeHandler.postDelayed(timerTick, 1000);
    }

    /**
     * Reads home_apps.json whole as UTF-8; if it cannot be opened, "[]" yields an empty row of
     * extra icons.
     */
    private String loadJSONFromAsset(Context context)
    {
        String json = null;

        try
        {
            InputStream is = context.getAssets().open("home_apps.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return "[]";
        }

        return json;
    }

    /**
     * Any exception here is only printed, leaving the window with its default decorations.
     */
    private void setFullScreen() {
        try 
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Before KitKat there are no immersive UI flags, so window flags are used there
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER|WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER|WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } 
            else 
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                                                             View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
                                                             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                                                             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                                                             View.SYSTEM_UI_FLAG_FULLSCREEN|
                                                             View.SYSTEM_UI_FLAG_IMMERSIVE);
                // Lets the system wallpaper show behind the layout on the immersive path too.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER,
                                     WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
