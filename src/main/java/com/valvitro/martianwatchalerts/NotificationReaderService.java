/*
 * Turns a posted Android notification into an Intent for NotificationSenderService that carries a
 * "sender" and a "message", or into null when the notification is ongoing, has no text, or is not
 * switched on in the default shared preferences. parseNotification chooses, per package, whether
 * and how to gather more text through getExtraData. getExtraData first tries the extras Bundle
 * (getExtras, tryParseNatively). For two messaging apps it reads the big RemoteViews actions by
 * reflection (parseRemoteView); otherwise it inflates the RemoteViews layout and walks it
 * (traverseViewGroup). The static title and text fields are scratch state that the parsers fill
 * and getExtraData reads straight after, so getExtraData clears them first.
 */
package com.valvitro.martianwatchalerts;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotificationReaderService {

    /**
     * Scratch title filled by tryParseNatively or parseRemoteView; being static, every call shares
     * it, which is why getExtraData resets it before each parse.
     */
    public static String title;
    /**
     * Scratch body text; tryParseNatively appends lines onto it, so it must already hold a
     * non-null string when that happens.
     */
    public static String text;

    private static final String nrsTAG = "NotificationReaderService";
    /**
     * Last Twitter message seen and, below, its time in milliseconds; together they form a
     * 2-second window for dropping repeats.
     */
    private static String lastTwitter = "";
    private static long lastTwitterTime;

    /**
     * Needs non-null notification and packageName, as both are dereferenced; a null
     * notificationText or an ongoing flag returns null at once. The package name picks how extra
     * text is gathered, then preferences decide whether an Intent is built; null means nothing
     * should be sent.
     */
    public static Intent parseNotification(Notification notification,
                                           String packageName,
                                           String notificationText,
                                           Context context) {
        Intent notifIntent = null;

        String senderString = packageName;
        String notifyText;

        notifyText = notificationText;

        // Filter out sticky notifications and those without a string
        if (((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) &&
                (notifyText != null)) {
            Log.d(nrsTAG, "Original: " + senderString + " : " + notifyText);
            String origNotifyText = notifyText;
            // Passed on to getExtraData, where it lets traverseViewGroup keep text found in a
            // group named "line3"; only some branches below turn it on.
            boolean addLine3 = false;
            // For this group the gathered text replaces the given text, but only when something
            // was found; an empty result keeps the original.
            if (senderString.contains("calendar") ||
                    senderString.equalsIgnoreCase("com.google.android.gm") ||
                    senderString.equalsIgnoreCase("com.google.android.email") ||
                    senderString.equalsIgnoreCase("com.sec.android.email") ||
                    senderString.equalsIgnoreCase("com.htc.android.mail") ||
                    senderString.equalsIgnoreCase("com.android.email") ||
                    senderString.equalsIgnoreCase("com.motorola.blur.email") ||
                    senderString.equalsIgnoreCase("com.ninefolders.hd3") ||
                    senderString.equalsIgnoreCase("com.google.android.apps.inbox") ||
                    senderString.equalsIgnoreCase("com.whatsapp") ||
                    senderString.equalsIgnoreCase("com.skype.raider") ||
                    senderString.equalsIgnoreCase("com.cnn.mobile.android.phone") ||
                    senderString.equalsIgnoreCase("com.google.android.googlequicksearchbox") ||
                    senderString.equalsIgnoreCase("com.google.android.apps.plus")) {
                String toAdd = getExtraData(notification, notifyText, senderString, context, addLine3);
                if (!toAdd.equalsIgnoreCase("")) {
                    notifyText = toAdd;
                }
            } else if (senderString.equalsIgnoreCase("com.pinterest") ||
                    senderString.equalsIgnoreCase("co.vine.android") ||
                    senderString.equalsIgnoreCase("kik.android") ||
                    senderString.equalsIgnoreCase("org.dayup.stocks") ||
                    senderString.equalsIgnoreCase("com.imdb.mobile") ||
                    senderString.equalsIgnoreCase("org.gtmedia.woot") ||
                    senderString.equalsIgnoreCase("com.tvguidemobile") ||
                    senderString.equalsIgnoreCase("com.askfm") ||
                    senderString.equalsIgnoreCase("com.thefancy.app") ||
                    senderString.equalsIgnoreCase("com.duolingo") ||
                    senderString.equalsIgnoreCase("org.medhelp.iamexpecting") ||
                    senderString.equalsIgnoreCase("com.fusionmedia.investing") || // investing
                    senderString.equalsIgnoreCase("eu.livesport.FlashScore_com")) {  // scores de foot
                // Here gathered text is appended rather than substituted, e.g. original "New pin"
                // plus "Ann:Hi" becomes "New pin, Ann:Hi"; an empty original is simply replaced
                // when anything was found.
                Log.d(nrsTAG, "Retrieve all text.");
                addLine3 = true;
                String toAdd = getExtraData(notification, notifyText, senderString, context,
                        addLine3);
                if (notifyText.equalsIgnoreCase("")) {
                    if (!toAdd.equalsIgnoreCase("")) {
                        notifyText = toAdd;
                    }
                } else {
                    notifyText = !toAdd.equalsIgnoreCase("") ?
                            notifyText + ", " + toAdd :
                            notifyText;
                }
            } else if (senderString.equalsIgnoreCase("com.alpha.chatxmpp") ||
                    senderString.equalsIgnoreCase("com.outlook.Z7")) { //fix for duplicates (outlook and xmpp chat)
                // The gathered text, including any "line3" group, replaces the original whenever
                // it is non-empty.
                Log.d(nrsTAG, "Remove duplicate message. Retain line 3.");
                addLine3 = true;
                String toAdd = getExtraData(notification, notifyText, senderString, context,
                        addLine3); //get third line
                if (!toAdd.equalsIgnoreCase("")) {
                    notifyText = toAdd;
                }
            } // outlook and xmpp chat
            else if (senderString.equalsIgnoreCase("com.facebook.orca") ||
                    senderString.equalsIgnoreCase("com.google.android.talk")) {
                // Extra text is fetched only when the given text is empty, and the result is used
                // even if it is also empty.
                Log.d(nrsTAG, "For facebook messenger. Skip line 3.");
                if (notifyText.equalsIgnoreCase("")) {
                    notifyText = getExtraData(notification, notifyText, senderString, context,
                            addLine3);
                }
            }
            //get all extra data
            else if (notifyText.equalsIgnoreCase("")) {
                // Any package not listed above gets the full extra text, but only when the given
                // text is empty.
                Log.d(nrsTAG, "Retrieve all text default");
                addLine3 = true;
                String toAdd = getExtraData(notification, notifyText, senderString, context,
                        addLine3);
                if (!toAdd.equalsIgnoreCase("")) {
                    notifyText = toAdd;
                }

            }
            // From here on, preferences decide whether an Intent is built; each branch needs a
            // non-empty message or its own flag.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            //filter out telephone stuff
            if (senderString.equalsIgnoreCase("com.android.server.telecom") ||
                    senderString.equalsIgnoreCase("com.android.phone")) {
                // Phone packages depend only on "missed_call"; with it off they return null and
                // never reach the per-package keys below.
                if (settings.getBoolean("missed_call", false)) {
                    notifIntent = new Intent(context, NotificationSenderService.class);
                    notifIntent.putExtra("sender", senderString);
                    notifIntent.putExtra("message", notifyText);
                }
            } else if (senderString.contains("calendar") && settings.getBoolean("calendar", false)) {  //Calendar
                // A calendar package gets here only when "calendar" is on; with it off it falls
                // through to the generic per-package branch. The sender is reported as "calendar",
                // and an original text of "[]" is dropped even if extra text was found.
                if (!notifyText.equalsIgnoreCase("") && !origNotifyText.equalsIgnoreCase("[]")) { //skip blank calendar entries
                    notifIntent = new Intent(context, NotificationSenderService.class);
                    notifIntent.putExtra("sender", "calendar");
                    notifIntent.putExtra("message", notifyText);
                }
            } else if (senderString.contains("com.google.android.gsf")) {
                //Google Talk

                if (settings.getBoolean("com.google.android.talk_notifications", false)) {
                    // Every package whose name contains this prefix is governed by one fixed key
                    // rather than its own.
                    if (!notifyText.equalsIgnoreCase("")) {
                        notifIntent = new Intent(context, NotificationSenderService.class);
                        notifIntent.putExtra("sender", senderString);
                        notifIntent.putExtra("message", notifyText);
                    }
                }
            } else {

                // The key is the lowercased package name plus a suffix, e.g. "com.Foo" gives
                // "com.foo_notifications".
                String lowNoti = senderString.toLowerCase();
                Log.d(nrsTAG, "Final: " + senderString + " : " +
                        notifyText);
                if (settings.getBoolean(lowNoti + "_notifications", false)) {
                    Log.d(nrsTAG, "notification wanted");
                } else {
                    Log.d(nrsTAG, "notification not wanted");
                }
                if (senderString.equalsIgnoreCase("com.twitter.android")) {
                    // If duplicate Twitter notifs in quick succession, ignore
                    Time now = new Time();
                    now.setToNow();
                    // Identical text under 2000 ms after the last Twitter post returns null and
                    // refreshes the timestamp, so a run of repeats each under 2 s apart stays
                    // suppressed. This runs before any preference check, so it updates the memory
                    // even when Twitter is off.
                    if (notifyText.equals(lastTwitter) &&
                            ((now.toMillis(true) - lastTwitterTime) < 2000)) {
                        // This is a duplicate, ignore it
                        lastTwitterTime = now.toMillis(true);
                        return notifIntent;
                    }

                    lastTwitterTime = now.toMillis(true);
                    lastTwitter = notifyText;

                }
                // The per-package key wins; only when it is off are the short named keys below
                // consulted.
                if (settings.getBoolean(lowNoti + "_notifications", false)) {
                    if (!notifyText.equalsIgnoreCase("")) {
                        Log.d(nrsTAG, "message not empty");
                        notifIntent = new Intent(context, NotificationSenderService.class);
                        notifIntent.putExtra("sender", senderString);
                        notifIntent.putExtra("message", notifyText);
                    }
                } else {
                    // Check if notification wanted
                    settings = PreferenceManager.getDefaultSharedPreferences(context);
                    // Fallback keys, e.g. "com.twitter.android" is still sent when
                    // "twitter_notifications" is on even though
                    // "com.twitter.android_notifications" is off.
                    if ((senderString.equalsIgnoreCase("com.facebook.katana") &&
                            settings.getBoolean("facebook_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.twitter.android") &&
                                    settings.getBoolean("twitter_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.google.android.gm") &&
                                    settings.getBoolean("gmail_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.whatsapp") &&
                                    settings.getBoolean("whatsapp_notifications", false)) ||
                            (senderString.equalsIgnoreCase("jp.naver.line.android") &&
                                    settings.getBoolean("line_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.instagram.android") &&
                                    settings.getBoolean("instagram_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.pinterest") &&
                                    settings.getBoolean("pinterest_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.google.android.apps.plus") &&
                                    settings.getBoolean("google_plus_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.skype.raider") &&
                                    settings.getBoolean("skype_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.renren.xiaonei.android") &&
                                    settings.getBoolean("renren_notifications", false)) ||
                            (senderString.equalsIgnoreCase("co.vine.android") &&
                                    settings.getBoolean("vine_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.tencent.mm") &&
                                    settings.getBoolean("wechat_notifications", false)) ||
                            (senderString.equalsIgnoreCase("com.linkedin.android") &&
                                    settings.getBoolean("linkedin_notifications", false))) {
                        if (!notifyText.equalsIgnoreCase("")) {
                            notifIntent = new Intent(context, NotificationSenderService.class);
                            notifIntent.putExtra("sender", senderString);
                            notifIntent.putExtra("message", notifyText);
                        }
                    }
                }

            }
        }

        // Still null for every path that was filtered or found no text.
        return notifIntent;
    }

    /**
     * Reads Notification's "extras" field by reflection; a field holding null yields an empty
     * Bundle, while a failed lookup or access prints the exception and returns null.
     */
    public static Bundle getExtras(Notification notif) {
        Bundle extras = null;

        try {
            Field extraNotificationField = Notification.class.getDeclaredField("extras");
            extraNotificationField.setAccessible(true);
            extras = (Bundle) extraNotificationField.get(notif);

            if (extras == null) extras = new Bundle();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return extras;
    }

    /**
     * Fills title and text from the extras Bundle and returns true when either ends up non-empty.
     * It assumes the caller already set both to non-null strings, as getExtraData does, since a
     * missing key leaves the field untouched. The flag, which getExtraData feeds from its lastLine
     * value, picks between keeping only the last text line and joining them all.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean tryParseNatively(Notification notif, boolean addLine3) {
        Bundle extras = getExtras(notif);

        if (extras == null)
            return false;

        // Only when at least one of these keys exists is anything parsed; a Bundle holding none
        // returns false with title and text left as they were.
        if (extras.get(Notification.EXTRA_TITLE) != null ||
                extras.get(Notification.EXTRA_TITLE_BIG) != null ||
                extras.get(Notification.EXTRA_TEXT) != null ||
                extras.get(Notification.EXTRA_TEXT_LINES) != null ||
                extras.get(Notification.EXTRA_BIG_TEXT) != null) {

            // The big title is preferred over the plain title when both are present.
            if (extras.get(Notification.EXTRA_TITLE_BIG) != null) {
                title = extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString();
            } else if (extras.get(Notification.EXTRA_TITLE) != null) {
                title = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            }
            // With the flag each line overwrites text, so ["a","b","c"] leaves "c"; without it
            // lines are appended with newlines to "a\nb\nc\n" and trimmed to "a\nb\nc". Text lines
            // take priority over big text, plain text and sub text.
            if (extras.get(Notification.EXTRA_TEXT_LINES) != null) {
                CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

                for (CharSequence line : lines) {
                    if (addLine3) {
                        text = formatCharSequence(line);
                    } else {
                        text = text + formatCharSequence(line) + "\n";
                    }
                }
                text = text.trim();
            } else if (extras.get(Notification.EXTRA_BIG_TEXT) != null) {
                text = formatCharSequence(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            } else if (extras.get(Notification.EXTRA_TEXT) != null) {
                text = formatCharSequence(extras.getCharSequence(Notification.EXTRA_TEXT));
            } else if (extras.get(Notification.EXTRA_SUB_TEXT) != null) {
                text = formatCharSequence(extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            }

            // True when title or text is non-empty after the lookups above.
            return (title.equalsIgnoreCase("") && text.equalsIgnoreCase("")) == false;
        }

        return false;
    }

    /**
     * Returns "title:text", the title alone, a comma-joined walk of the inflated view, or "" when
     * nothing can be read. It uses two flags: lastLine, chosen here by package, steers
     * tryParseNatively and parseRemoteView, while the caller's addLine3 reaches only
     * traverseViewGroup.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String getExtraData(Notification notification,
                                       String notificationdata,
                                       String packageName,
                                       Context context,
                                       boolean addLine3) {
        // Only the last line is kept for these apps
        boolean lastLine = false;
        title = "";
        text = "";
        // Only these two packages keep just the last line of text.
        if (packageName.equalsIgnoreCase("com.whatsapp") ||
                packageName.equalsIgnoreCase("com.facebook.orca")) {
            lastLine = true;
        }
        RemoteViews extraData = null;

        // The Bundle route is tried first on KitKat and later; if it fails, the scratch fields are
        // cleared so the view routes start empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (tryParseNatively(notification, lastLine)) {
                // E.g. title "Ann" and text "Hi" give "Ann:Hi", while an empty text gives just
                // "Ann".
                return text.equalsIgnoreCase("") ?
                        title :
                        title + ":" + text;
            }
            // Failed so clean up and carry on
            title = "";
            text = "";
        }

        // The big content view is preferred, and the plain content view is used when it is absent;
        // before Jelly Bean only the plain one is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            extraData = notification.bigContentView;
            if (extraData == null) {
                Log.d(nrsTAG, "extra large data is null");
                extraData = notification.contentView;
            } else if (lastLine) {
                // For lastLine packages the big view's stored actions are read directly, without
                // inflating any layout.
                parseRemoteView(extraData);
                // Nothing parsed gives "", so the caller keeps the text it has.
                return title.isEmpty() && text.isEmpty() ? "" : title + ":" + text;
            }
        } else {
            extraData = notification.contentView;
        }

        if (extraData == null) {
            Log.d(nrsTAG, "extra data is null, exiting.");
            return "";
        }

        // The layout id is inflated with this context's inflater and reapply runs the RemoteViews
        // actions on it to set the visible texts; a missing resource or failed inflate is caught
        // below and gives "".
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            View view = inflater.inflate(extraData.getLayoutId(), null);
            if (view instanceof ViewGroup) {
                ViewGroup localView = (ViewGroup) view;

                extraData.reapply(context, localView);
                return traverseViewGroup(0, localView, notificationdata,
                        packageName, context, addLine3);
            } else {
                // A root that is a single view and not a group yields no text.
                Log.d(nrsTAG, "not a viewgroup");
                return "";
            }
        } catch (Resources.NotFoundException e) {
            Log.d(nrsTAG, "Error retrieving resource "
                    + e.getLocalizedMessage());

        } catch (InflateException e) {
            Log.d(nrsTAG, "Error inflating view "
                    + e.getLocalizedMessage());

        }

        return "";
    }

    /**
     * True only when Integer.parseInt succeeds, e.g. "42" gives true, while "4.2", "" or null give
     * false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (Exception e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    /**
     * Both halves are trimmed around the insert, e.g. ("Ann Hi", "\n", 3) gives "Ann" + "\n" +
     * "Hi" = "Ann\nHi".
     */
    private static String insertString(String originalString, String stringToBeInserted, int index) {
        return originalString.substring(0, index).trim() +
                stringToBeInserted + originalString.substring(index).trim();
    }

    /**
     * Null becomes "" and plain sequences become their string. For a SpannableString, a line break
     * goes after each bold span, e.g. "Ann Hi" with "Ann" bold gives "Ann\nHi".
     */
    private static String formatCharSequence(CharSequence sequence) {
        String toReturn = null;
        if (!(sequence instanceof SpannableString)) {
            toReturn = sequence == null ? "" : sequence.toString();
        } else {
            SpannableString spannableString = (SpannableString) sequence;
            toReturn = spannableString.toString();
            StyleSpan spans[] = spannableString.getSpans(0, spannableString.length(),
                    StyleSpan.class);

            int count = 0;
            int length = spans.length - 1;
            // Spans are visited from the last array entry back to the first; each insert uses that
            // span's end index as measured in the original spannable.
            for (int i = length; i >= 0; i--) {
                StyleSpan span = spans[i];
                switch (span.getStyle()) {
                    case android.graphics.Typeface.BOLD:
                        toReturn = insertString(toReturn, "\n", spannableString.getSpanEnd(span));
                        count++;
                        break;
                }
            }
        }
        return toReturn;
    }

    /**
     * Reads the RemoteViews' private action list by reflection and copies text-setting values into
     * the static title and text. Any exception is printed and ends the scan, leaving whatever was
     * copied so far.
     */
    private static void parseRemoteView(RemoteViews extraData) {
        try {
            Class cls = extraData.getClass();
            Class<?> classRA = Class.forName("android.widget.RemoteViews$Action");

            Field fMActions = cls.getDeclaredField("mActions");
            fMActions.setAccessible(true);
            ArrayList<Object> actions = (ArrayList<Object>) fMActions.get(extraData);

            // Only actions whose class name contains "$ReflectionAction" are examined; others are
            // skipped.
            for (Object action : actions) {
                if (action.getClass().getName().contains("$ReflectionAction") == false)
                    continue;

                Field typenameField = action.getClass().getDeclaredField("type");
                typenameField.setAccessible(true);
                int type = typenameField.getInt(action);

                // Only actions whose type field is 9 or 10 are read.
                if (type != 9 && type != 10)
                    continue;

                // The view id lives on the base Action class; if that field is missing, viewId
                // stays -1 and the value is treated as body text.
                int viewId = -1;
                try {
                    Field fViewID = classRA.getDeclaredField("viewId");
                    fViewID.setAccessible(true);
                    viewId = fViewID.getInt(action);
                } catch (NoSuchFieldException e) {
                }

                Field fValue = action.getClass().getDeclaredField("value");
                fValue.setAccessible(true);
                CharSequence value = (CharSequence) fValue.get(action);

                // For the title view the longest value wins; one no longer than the current title
                // is skipped. Since getExtraData starts title at "", any non-empty value replaces
                // it.
                if (viewId == android.R.id.title) {
                    if (title != null && title.length() >= value.length())
                        continue;

                    title = value.toString().trim();
                } else {
                    // Every other matching action overwrites text, so the last one in the list is
                    // kept.
                    text = formatCharSequence(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks a view tree depth first and gathers TextView texts joined by ", ". At most one
     * qualifying TextView per group is taken: the first one ends that group's loop at once and
     * returns with its trailing separator, which the parent strips after appending.
     */
    private static String traverseViewGroup(int depth,
                                            ViewGroup vg,
                                            String notificationdata,
                                            String packageName,
                                            Context context,
                                            boolean addLine3) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Optional stored app name for this package; when set, any text it contains, such as the
        // app's own label, is skipped.
        String appName = settings.getString(packageName + "?name", null);
        String viewsText = "";
        String viewsName = "";
        try {
            // The group's resource entry name; it stays "" when the id has no name, and it is
            // matched against "actions" and "line3" below.
            viewsName = context.getResources().getResourceEntryName(vg.getId());
            Log.d(nrsTAG, "Root view. Depth = " + depth + ". View =  " + vg +
                    ". Resource name = " + (context.getResources().getResourceEntryName(vg.getId())));
            Log.d(nrsTAG, "VG Resource name = " + (context.getResources().getResourceEntryName(vg.getId())));
        } catch (Resources.NotFoundException e) {
            Log.d(nrsTAG, e.getLocalizedMessage());

        }
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            try {
                Log.d(nrsTAG, "Depth = " + depth + ". View = " + v +
                        ". Resource name = " + (context.getResources().getResourceEntryName(v.getId())));
                Log.d(nrsTAG, "V Resource name = " + (context.getResources().getResourceEntryName(v.getId())));
            } catch (Resources.NotFoundException e) {
                Log.d(nrsTAG, e.getLocalizedMessage());
            }
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String originalText = tv.getText().toString();
                // Empty text and text already gathered in this call are skipped; the duplicate
                // check sees only this group's own text, not text from sibling or parent calls.
                if (appName != null) {
                    if (originalText.equalsIgnoreCase("") == false &&
                            appName.contains(originalText) == false &&
                            viewsText.contains(originalText) == false) {

                        // Inside an "actions" group nothing is added, and inside "line3" text is
                        // added only when addLine3 is set; the return below still ends the group
                        // either way.
                        if (viewsName.equalsIgnoreCase("actions") ||
                                viewsName.equalsIgnoreCase("line3")) {

                            if (addLine3 && viewsName.equalsIgnoreCase("actions") == false) {
                                viewsText = viewsText + originalText + ", ";
                                Log.d(nrsTAG, "Return textview = " + viewsText);
                            }
                        } else {
                            viewsText = viewsText + originalText + ", ";
                            Log.d(nrsTAG, "Return textview = " + viewsText);

                        }
                        // Returns on the first qualifying TextView, so later children of this
                        // group are never visited.
                        return viewsText;
                    }
                } else {
                    if (originalText.equalsIgnoreCase("") == false &&
                            viewsText.contains(originalText) == false) {

                        if (viewsName.equalsIgnoreCase("actions") ||
                                viewsName.equalsIgnoreCase("line3")) {

                            if (addLine3 && viewsName.equalsIgnoreCase("actions") == false) {
                                viewsText = viewsText + originalText + ", ";
                                Log.d(nrsTAG, "Return textview = " + viewsText);
                            }
                        } else {
                            viewsText = viewsText + originalText + ", ";
                            Log.d(nrsTAG, "Return textview = " + viewsText);
                        }
                        return viewsText;
                    }
                }
            }
            // Nested groups are visited and their text appended, e.g. child groups yielding "Ann,
            // " and "Hi, " give "Ann, Hi, ", trimmed below to "Ann, Hi".
            if (v instanceof ViewGroup) {
                try {
                    context.getResources().getResourceEntryName(v.getId());
                } catch (Resources.NotFoundException e) {
                    Log.d(nrsTAG, e.getLocalizedMessage());
                }

                viewsText = viewsText + traverseViewGroup(depth + 1,
                        (ViewGroup) v, notificationdata, packageName, context, addLine3);
            }
        }
        // Strip the trailing separator
        if (viewsText.endsWith(", ")) {
            viewsText = viewsText.substring(0, viewsText.length() - 2);
        }

        return viewsText;
    }


}
