/*
 * Holds one app's display name, package name and icon, and orders apps by display name without
 * regard to case, so arrays of AppInfo sort alphabetically.
 */
package com.valvitro.martianwatchalerts;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable<AppInfo> {

    /**
     * Both strings default to empty, so compareTo and callers of getPackage() see a non-null value
     * unless a setter passes null.
     */
    private String appName = "";
    private String packageName = "";
    private Drawable iconImage;

    @Override
    public int compareTo(AppInfo o) {
        // Reduces the comparison to -1, 0 or 1; for example, "apple" against "Banana" gives -1
        // because case is ignored.
        if (this.appName.compareToIgnoreCase(o.appName) < 0) {
            return -1;
        } else if(this.appName.compareToIgnoreCase(o.appName) > 0) {
            return 1;
        } else if(this.appName.compareToIgnoreCase(o.appName) == 0) {
            return 0;
        }
        return 0;
    }

    public String getName() {
        return appName;
    }

    public String getPackage() {
        return packageName;
    }

    public Drawable getIcon() {
        return iconImage;
    }

    public void setName(String name) {
        appName = name;
    }

    public void setPackage(String pName) {
        packageName = pName;
    }

    public void setIcon(Drawable image) {
        iconImage = image;
    }
}
