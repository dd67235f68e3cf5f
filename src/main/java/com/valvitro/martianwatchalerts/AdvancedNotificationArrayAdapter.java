/*
 * Shows one row per AppInfo, made of a checkbox taken from the "<package>_notifications"
 * preference, the app name and, on firmware 2.0 or later, a strip of vibration-step icons decoded
 * from "buzzer_<package>". Rows are recycled through a ViewHolder kept in the view tag. Each
 * getView starts an AsyncTask that loads the app icon off the UI thread, and ViewHolder.position
 * keeps a late result off a row that now shows another app. The adapter only reads the preferences
 * and never writes them.
 */
package com.valvitro.martianwatchalerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdvancedNotificationArrayAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The array is fixed for the adapter's life, and getItemId returns the plain index into it.
     */
    private final AppInfo[] appList;
    private PackageManager mPackageManager;

    public AdvancedNotificationArrayAdapter(Context context, AppInfo[] appList) {
        this.context = context;
        this.appList = appList;
        mPackageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return appList.length;
    }

    @Override
    public Object getItem(int position) {
        return appList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered, and its child views are
        // looked up once and cached in the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.detailed_row_layout
                    , null);
            // configure view holder
            holder = new ViewHolder();
            holder.appBox = (CheckBox) convertView
                    .findViewById(R.id.appBox);
            holder.appIcon = (ImageView) convertView
                    .findViewById(R.id.appIconImageView);
            holder.appName = (TextView) convertView
                    .findViewById(R.id.appNameTextView);
            holder.appBarLayout = (LinearLayout)convertView.findViewById(R.id.appBarLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // The package is lowercased so the key matches however the package name is cased, and a
        // missing key shows unchecked.
        holder.appBox.setChecked(settings.getBoolean(appList[position].getPackage().toLowerCase() + "_notifications", false));

        holder.appName.setText(appList[position].getName());

        // firmware_version is stored as a float; below 2.0 no vibration strip is built for the
        // row.
        if(settings.getFloat("firmware_version", 0) >= 2.0f)
        {
            setBarLayout(holder.appBarLayout, settings.getInt("buzzer_" + appList[position].getPackage().toLowerCase(), 0));
        }
        else if(settings.getFloat("firmware_version", 0) > 1.26f)
        {
        }

        // The task loads this position's icon, and shows it only if the holder still has it.
        holder.position = position;
        holder.appIcon.setImageDrawable(null); // clear the recycled icon until the new one is loaded
        new AsyncTask<ViewHolder, Void, Drawable>() {
            private ViewHolder v;

            @Override
            protected Drawable doInBackground(ViewHolder... params) {
                v = params[0];
                Drawable img = null;
                try
                {
                    // Runs on a background thread and uses the position captured from getView. An
                    // unknown package leaves img null, so the row's icon stays cleared.
                    img = mPackageManager.getApplicationIcon(appList[position].getPackage());
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                return img;
            }

            @Override
            protected void onPostExecute(Drawable result) {
                super.onPostExecute(result);
                // A holder reused meanwhile for another row keeps that row's icon.
                if (v.position == position) {
                    v.appIcon.setImageDrawable(result);
                }
            }
        }.execute(holder);

        return convertView;
    }

    static class ViewHolder {
        CheckBox appBox;
        ImageView appIcon;
        TextView appName;
        LinearLayout appBarLayout;
        int position;
    }

    /**
     * Decodes the buzzer code into four 2-bit steps, starting from the lowest bits, and adds one
     * icon per step. A code of 0 means the default 254 (binary 11111110), which gives the steps 2,
     * 3, 3, 3. Bits above the eighth are ignored, and a step matching none of the three
     * AlertsFragment types adds no icon.
     */
    public void setBarLayout(LinearLayout ll, int buzzer)
    {
        // A recycled layout still holds the previous row's icons, so they are removed before new
        // ones are added.
        ll.removeAllViews();
        if(buzzer == 0)
            buzzer = 254;
        ImageView dash;
        for(int i = 0; i < 8; i = i + 2)
        {
            int v = (buzzer >> i) & 3;
            if(v == AlertsFragment.VIBRATION_TYPE_PAUSE)
            {
                dash = new ImageView(context);
                // Drawables are looked up by name at runtime; getIdentifier returns 0 when no
                // drawable has that name.
                dash.setImageResource(context.getResources().getIdentifier("stick_pause", "drawable",context.getPackageName()));
                ll.addView(dash);
            }
            else if(v == AlertsFragment.VIBRATION_TYPE_SHORT)
            {
                dash = new ImageView(context);
                dash.setImageResource(context.getResources().getIdentifier("stick_short", "drawable", context.getPackageName()));
                ll.addView(dash);
            }
            else if(v == AlertsFragment.VIBRATION_TYPE_LONG)
            {
                dash = new ImageView(context);
                dash.setImageResource(context.getResources().getIdentifier("stick_long", "drawable", context.getPackageName()));
                ll.addView(dash);
            }
        }
    }

    /**
     * Uses the same 2-bit step decoding and default 254 as setBarLayout, but builds a text symbol
     * for each step instead of an icon.
     */
    private String getConfigText(int buzzerConfigCode)
    {
        String buzzerData = "";
        if(buzzerConfigCode == 0)
            buzzerConfigCode = 254; // default configuration
        for (int i = 0; i < 8; i = i + 2)
        {
            int step = (buzzerConfigCode >> i) & 3; // two bits per step
            if (step == AlertsFragment.VIBRATION_TYPE_PAUSE)
            {
                buzzerData = buzzerData + "\u25CF";
            }
            else if (step == AlertsFragment.VIBRATION_TYPE_SHORT)
            {
                buzzerData = buzzerData + "\u25A0";
            }
            else if (step == AlertsFragment.VIBRATION_TYPE_LONG)
            {
                buzzerData = buzzerData + Html.fromHtml("<b>—</b>");
            }
        }
        return buzzerData;
    }
}
