/*
 * Builds a list of launchable apps from two sources and starts the one the user picks. onCreate
 * reads config.json from the assets first, for the restriction flag, the password, the
 * comma-separated hidden-name fragments and any extra entries. It then queries the installed
 * launcher activities, filters and sorts them, and binds the shared apps list to a ListView.
 * Config entries are added to apps before the installed ones, so they head the list. A click
 * launches the entry's package. When restriction is on, some packages first need the password in a
 * dialog.
 */
package br.tv.cdn.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllAppsActivity extends Activity {
    /**
     * Shared by loadAppConfig, loadApps, the adapter and the click listener; a list position is
     * used directly as an index into it.
     */
    public List<AppDetail> apps = new ArrayList<>();
    public ListView list;
    public PackageManager manager;
    /**
     * These defaults stay in force whenever config.json lacks the matching key or fails to parse
     * before reaching it.
     */
    private boolean restrictAccess = false;
    private String restrictPassword = "1234";
    private String hiddenApps = "";
    /**
     * Kept so that a second click while the dialog is showing does not open another one.
     */
    private AlertDialog restrictModeAlert;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apps);

        // Must run before loadApps, because the hidden-app filter reads hiddenApps, and so that
        // config entries end up at the front of apps.
        loadAppConfig();
        loadApps();
        loadListView();
        addClickListener();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void loadApps() 
    {
        // Stored in the field because launchApplication uses it later.
        manager = getPackageManager();

        // MAIN plus LAUNCHER matches every activity that shows in a launcher, so an app with two
        // such activities gives two entries with the same package name.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Ordena a lista de pacotes por ordem alfabetica
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(intent,0);
        // Equal labels keep the order the query gave them. Each comparison loads both labels again.
        availableActivities = availableActivities.stream()
            .filter(app -> !isAppHidden(app.activityInfo.applicationInfo.packageName))
            .sorted((a,b) -> {
                String appA = a.activityInfo.loadLabel(manager).toString();
                String appB = b.activityInfo.loadLabel(manager).toString();
                return appA.compareTo(appB);
            })
            .collect(Collectors.toList());

        // Each kept activity becomes an AppDetail whose name is the package, not the activity, so
        // launching later goes through the package's own launch intent.
        for (ResolveInfo resolveInfo: availableActivities) 
        {
            AppDetail app = new AppDetail();
            app.label = resolveInfo.loadLabel(manager);
            app.name = resolveInfo.activityInfo.packageName;
            app.icon = resolveInfo.activityInfo.loadIcon(manager);
             // The exclusion test runs after the AppDetail is built, so excluded entries still
             // cost a label and icon load but are never added.
             if(excludedApps(resolveInfo))
             {
                continue;
             }
            apps.add(app);
        }
    }

    /**
     * Substring tests on the package name, so any package containing a fragment is dropped; for
     * example this app's own package, br.tv.cdn.launcher, contains "launcher" and never lists
     * itself.
     */
    private boolean excludedApps(ResolveInfo app)
    {
        return app.activityInfo.applicationInfo.packageName.contains("com.google.android.apps.docs") ||
        app.activityInfo.applicationInfo.packageName.contains("documentsui") ||
        app.activityInfo.applicationInfo.packageName.contains("providers.downloads") ||
        app.activityInfo.applicationInfo.packageName.contains("launcher") || 
        app.activityInfo.applicationInfo.packageName.contains("apkinstaller") ||
        app.activityInfo.applicationInfo.packageName.contains("mediacenter");
    }

    /**
     * Matches by substring with no trimming: with hiddenApps "tv,music" the package
     * com.example.music is hidden, while " music" (leading space) would match only names
     * containing that space. A blank piece in the middle, as in "a,,b", matches every package.
     */
    private boolean isAppHidden(String appName)
    {
        // Without this, splitting an empty string would give one blank piece that every package
        // name contains, hiding everything.
        if(hiddenApps.isEmpty()) return false;

        for (String name : hiddenApps.split(",")) 
        {
            if (appName.contains(name)) 
            {
                return true;
            }
        }

        return false;
    }

    private void loadListView() 
    {
        list = findViewById(R.id.apps_list);
        
        // The adapter reads apps by position on each getView call, so rows always mirror the
        // list's current contents.
        ArrayAdapter<AppDetail> adapter = new ArrayAdapter<AppDetail>(this,R.layout.list_item, apps)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Inflates a row only when there is no recycled view to reuse.
                if (convertView == null)
                {
                    convertView = getLayoutInflater().inflate(R.layout.list_item, null);
                }

                TextView appLabel = convertView.findViewById(R.id.item_app_label);
                appLabel.setText(apps.get(position).label);

                // Config entries whose icon name had no drawable carry a null icon, and the image
                // view is then left untouched.
                if(apps.get(position).icon != null)
                {
                    ImageView appIcon = convertView.findViewById(R.id.item_app_icon);
                    appIcon.setImageDrawable(apps.get(position).icon);
                }

                return convertView;
            }
        };

        list.setAdapter(adapter);
    }

    private void addClickListener() 
    {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
            {
                // The row position indexes apps directly because the adapter was built on that
                // same list.
                String selectedAppID = apps.get(position).name.toString();

                if(restrictAccess)
                {
                    // Only packages containing one of these three fragments are gated; every other
                    // package launches at once even when restriction is on.
                    if(selectedAppID.contains("settings") || selectedAppID.contains("com.android.rockchip") || selectedAppID.contains("com.android.vending"))
                    {
                        showRestrictAccess(selectedAppID);
                        return;
                    }
                }

                launchApplication(selectedAppID);
            }
        });
    }

    /**
     * Tries the normal launch intent first, then the leanback one, and closes this list once an
     * app has started. Any failure, including the thrown one below, ends in the same "not found"
     * toast.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void launchApplication(String appId)
    {
        try
        {
            Intent intent = manager.getLaunchIntentForPackage(appId);
            Intent leanBackIntent = manager.getLeanbackLaunchIntentForPackage(appId);

            if(intent != null)
            {
                startActivity(intent);
                finish();
            }
            else if(leanBackIntent != null)
            {
                startActivity(leanBackIntent);
                finish();
            }
            else
            {
                // Reaching here means the package has neither intent, and throwing routes that
                // case to the toast in the catch.
                throw new Exception();
            }
        }
        catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), "Aplicativo nao encontrado no sistema", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One row: the shown label, the package name used to launch, and an optional icon.
     */
    public class AppDetail 
    {
        CharSequence label;
        CharSequence name;
        Drawable icon;
    }

    /**
     * Asks for the password and launches selectedAppID only when the entered text equals
     * restrictPassword.
     */
    public void showRestrictAccess(String selectedAppID)
    {
        final EditText password = new EditText(AllAppsActivity.this);
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Acesso Restrito");
        builder.setMessage("Por favor, insira a senha: \n");
        builder.setView(password);
        // A listener set here would close the dialog on every press. The real check is attached to
        // the button after show() below, so a wrong password leaves the dialog open.
        builder.setPositiveButton("Confirmar senha", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        // Only one password dialog at a time; a click while one is showing does nothing.
        if (restrictModeAlert == null || !restrictModeAlert.isShowing())
        {
            restrictModeAlert = builder.create();
            restrictModeAlert.show();
            // getButton returns the button only after show(), which is why this comes after it.
            restrictModeAlert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View view)
                {
                    // An exact, case-sensitive match against the password from config or its
                    // default.
                    if (password.getText().toString().equals(restrictPassword))
                    {
                        restrictModeAlert.dismiss();
                        launchApplication(selectedAppID);
                    }
                    else
                    {
                        // A wrong entry clears the field and keeps focus there for the next try.
                        password.setText("");
                        password.requestFocus();
                        Toast.makeText(AllAppsActivity.this,"Senha invalida", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Reads the whole config.json asset as UTF-8 text.
     */
    private String loadJsonConfig()
    {
        String json = null;
        Context context = getBaseContext();

        try
        {
            InputStream is = context.getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // A missing config.json reads as an empty one, so every setting keeps its default.
            return "{}";
        }

        return json;
    }

    /**
     * Settings are read in order, so a JSONException stops at that key. Values set before it
     * remain, and entries already added from includedApps stay in apps.
     */
    private void loadAppConfig()
    {
        try
        {
            JSONObject jObject = new JSONObject(loadJsonConfig());

            if(jObject.has("restrictAccess"))
            {
                restrictAccess = jObject.getBoolean("restrictAccess");
            }
            
            if(jObject.has("restrictAccessPassword"))
            {
                restrictPassword = jObject.getString("restrictAccessPassword");
            }

            if(jObject.has("hiddenApps"))
            {
                hiddenApps = jObject.getString("hiddenApps");
            }

            // These entries bypass both the hidden-app filter and the exclusion list, since those
            // apply only to installed activities in loadApps.
            if(jObject.has("includedApps"))
            {
                JSONArray jUserApps = jObject.getJSONArray("includedApps");

                for (int i = 0; i < jUserApps.length(); i++)
                {
                    AppDetail app = new AppDetail();
                    // Each entry needs label, name and icon strings; a missing one throws and ends
                    // the loop.
                    app.label = jUserApps.getJSONObject(i).getString("label");
                    app.name = jUserApps.getJSONObject(i).getString("name");
                    app.icon = getDrawable(jUserApps.getJSONObject(i).getString("icon"));

                    apps.add(app);
                }
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up a drawable resource of this app by its name rather than by id.
     */
    public Drawable getDrawable(String name)
    {
        Context context = getApplicationContext();
        int resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        // An unknown name gives id 0, which has no drawable, so that entry gets no icon.
        return resourceId == 0 ? null : context.getResources().getDrawable(resourceId);
    }
}
