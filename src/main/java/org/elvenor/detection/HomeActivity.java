/*
 * Builds a four-tab settings and status screen for the protection service, and rebuilds the whole
 * view tree each time a tab is chosen. show() recreates the heading, tab row and scrollable
 * content column, fills the column through one of the page builders, then calls refresh() to fill
 * whichever status views that page created. Actions reach the running monitor through the static
 * MonitorService.current, which is null when protection is stopped, and reach the server through
 * RoadApi.request callbacks. State lives in two preference stores: RoadApi.prefs holds account,
 * server and opt-in flags, and the private "lab" store holds driving, pause, vehicle-mode and
 * resume flags.
 */
package org.elvenor.detection;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeActivity extends FormActivity {
    /**
     * Name of the tab last passed to show(). onCreate replaces it with the intent's page extra
     * when one is present.
     */
    String page = "Safety";
    LinearLayout body;
    String challenge = "";
    /**
     * These are views of the current page only. show() nulls status, permissionStatus, gps and
     * contacts before each rebuild, so refresh() and onActivityResult touch only views that the
     * visible page created.
     */
    TextView status;
    TextView permissionStatus;
    EditText phone;
    EditText contacts;
    EditText server;
    Switch gps;
    /**
     * This is the account, server and opt-in store obtained from RoadApi. It is separate from the
     * "lab" store that is opened by name elsewhere in this class.
     */
    SharedPreferences prefs() { return RoadApi.prefs(this); }

    /**
     * Adds a full-width input to the current content column and returns it. It must run after
     * show() has created content, and the input is discarded with the page on the next tab switch.
     */
    EditText field(String hint, String value, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setInputType(type);
        content.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    boolean allowed(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Settings screens differ between devices, so a missing target activity becomes a toast
     * instead of a crash. Other exceptions from startActivity still propagate.
     */
    void open(Intent intent) {
        try { startActivity(intent); }
        catch (ActivityNotFoundException ignored) {
            toast("This settings screen is unavailable. Open Android Settings > Apps > Road Safety.");
        }
    }

    /**
     * The default server address is written only when no "server" key exists, so an address the
     * user saved survives every later launch.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getSharedPreferences("lab", MODE_PRIVATE).edit().putBoolean("setupOpened", true).apply();
        if (!prefs().contains("server"))
            prefs().edit().putString("server", "https://elvenor.example").apply();
        // A caller can open a specific tab through the "page" extra. Without it the Safety tab is
        // shown.
        page = getIntent().getStringExtra("page");
        if (page == null) page = "Safety";
        show(page);
    }

    /**
     * Any name other than Safety, People or Setup falls through to the Diagnostics page. Each tab
     * button calls show() again, so switching tabs throws away every view and listener of the
     * previous page, including ones with unsaved typed text.
     */
    void show(String next) {
        page = next;
        // These fields are cleared first because only the page builders reassign them. A stale
        // reference would let refresh() write into views that are no longer on screen.
        status = null;
        permissionStatus = null;
        gps = null;
        contacts = null;
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(Color.rgb(244, 247, 250));
        setContentView(body);

        TextView heading = new TextView(this);
        heading.setText("Road Safety");
        heading.setTextSize(28);
        heading.setPadding(dp(20), dp(24), dp(20), dp(12));
        heading.setTextColor(Color.rgb(15, 80, 100));
        body.addView(heading);
        LinearLayout tabs = new LinearLayout(this);
        body.addView(tabs);
        for (String item : new String[]{"Safety", "People", "Setup", "Diagnostics"}) {
            Button tab = new Button(this);
            tab.setText(item);
            tab.setTextSize(12);
            tab.setAllCaps(false);
            // A zero width with weight 1 splits the row equally, so each of the four tabs gets a
            // quarter of the width.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(50), 1));
            tab.setOnClickListener(ignored -> show(item));
        }

        ScrollView scroll = new ScrollView(this);
        body.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // A fresh column is created on every call. loadPeople compares its captured column against
        // this field to detect that the page changed while a request was in flight.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(32));
        scroll.addView(content);
        if (next.equals("Safety")) safety();
        else if (next.equals("People")) people();
        else if (next.equals("Setup")) setup();
        else diagnostics();
        // Runs last so the status views created by the page builder above are non-null when it
        // fills them.
        refresh();
    }

    void safety() {
        text("Protection status", 23);
        // Left empty here. refresh() writes the monitor's phase, classifier line, location and
        // alert mode into it.
        status = text("", 18);
        text("Pilot · detection is experimental. Phone motion is not proof of a collision. Government ambulance dispatch is not connected.", 14);
        button("Start protection", this::startProtection);
        // A confirmation dialog appears only while the countdown phase is WARNING, so a stray tap
        // cannot silently drop a pending alert. In every other phase, or with no monitor,
        // protection stops at once.
        button("Pause protection", () -> {
            MonitorService monitor = MonitorService.current;
            if (monitor != null && monitor.warning.phase == WarningState.Phase.WARNING) {
                new AlertDialog.Builder(this)
                        .setTitle("Cancel warning and pause protection?")
                        .setPositiveButton("Pause", (d, w) -> stopProtection())
                        .setNegativeButton("Keep monitoring", null).show();
            } else stopProtection();
        });
        button("I'm OK — cancel warning", () -> {
            MonitorService monitor = MonitorService.current;
            if (monitor != null) monitor.cancelWarning("manual_button");
        });
        // This closes only the running monitor's local incident. An incident already sent to the
        // server is closed from its inbox entry on the People page.
        button("Close incident / mark safe", () -> {
            MonitorService monitor = MonitorService.current;
            if (monitor != null) monitor.resolve();
            toast("Local incident closed. Close an already sent incident under People too.");
        });
        text("Activity → Driving → motion review → 60-second confirmation → contact alert", 17);
        text("When the warning sounds, hold still briefly and shake back and forth, or tap I'm OK. After cancellation, motion alerts pause for five seconds. Manual cancellations save diagnostic readings for review.", 14);

        gps = new Switch(this);
        gps.setText("Use location during protection");
        gps.setChecked(prefs().getBoolean("gps", false));
        content.addView(gps);
        gps.setOnCheckedChangeListener((ignored, enabled) -> {
            // The preference is saved before any permission request. The result handler for
            // request code 102 continues only while this value is still true.
            prefs().edit().putBoolean("gps", enabled).apply();
            if (enabled) {
                // Three-step chain: ask for location permission, whose result comes back to
                // onRequestPermissionsResult; otherwise open system location settings when
                // location is off; otherwise hand location to the running monitor.
                if (!allowed(Manifest.permission.ACCESS_COARSE_LOCATION))
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, 102);
                else if (!locationEnabled())
                    open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                else enableLocation();
            } else {
                // Switching off tells a running monitor to stop using location. Without a monitor
                // only the preference changes.
                MonitorService monitor = MonitorService.current;
                if (monitor != null) monitor.disableLocation();
            }
        });
        text("This switch requests Android's location access/settings; it cannot silently turn GPS on. Location is optional. A stale fix is labelled with its age and accuracy.", 14);

        Switch live = new Switch(this);
        live.setText("Send real contact alerts after timeout");
        live.setChecked(prefs().getBoolean("live", false));
        content.addView(live);
        // Enabling requires a saved phone number, saved contacts and SEND_SMS. When any is
        // missing, setChecked(false) fires this listener again with enabled false, and the else
        // branch stores live=false.
        live.setOnCheckedChangeListener((button, enabled) -> {
            SharedPreferences values = prefs();
            if (enabled && (values.getString("phone", "").isEmpty()
                    || prefs().getString("contacts", "").isEmpty()
                    || !allowed(Manifest.permission.SEND_SMS))) {
                button.setChecked(false);
                toast("Save your number and emergency contacts, then allow SMS in Setup.");
                return;
            }
            // The preference turns true only on Enable. Keep preview or dismissing the dialog
            // unchecks the switch, which re-enters this listener and stores false.
            if (enabled) new AlertDialog.Builder(this)
                    .setTitle("Enable real contact alerts?")
                    .setMessage("This pilot can have false alarms. A one-minute unanswered sensor warning will be sent to your server. Approved subscribers receive an inbox alert; selected emergency contacts are sent SMS from this phone if nobody responds within two minutes. If the server is unreachable for two minutes, this phone attempts SMS to your selected contacts. Delivery needs a usable SIM and cellular signal. SMS charges may apply. Simulations always remain test-only.")
                    .setPositiveButton("Enable", (d, w) -> prefs().edit().putBoolean("live", true).apply())
                    .setNegativeButton("Keep preview", (d, w) -> button.setChecked(false))
                    .setOnCancelListener(d -> button.setChecked(false)).show();
            else values.edit().putBoolean("live", false).apply();
        });

        button("Simulate warning · 60 seconds", () -> {
            MonitorService monitor = MonitorService.current;
            if (monitor == null) { toast("Start protection first"); return; }
            // The warning is raised with the reason "simulation", and the toast-free return above
            // means nothing happens unless protection is already running.
            monitor.beginWarning(false, "simulation", "User-requested safe test; no real alerts");
        });
    }

    /**
     * Checks prerequisites one at a time and returns after launching each request or settings
     * screen, so the user must tap Start again once it is satisfied. The order is notification
     * permission on API 33+, then notifications enabled at all, then activity recognition on API
     * 29+.
     */
    void startProtection() {
        if (Build.VERSION.SDK_INT >= 33 && !allowed(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            return;
        }
        if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            return;
        }
        if (Build.VERSION.SDK_INT >= 29
                && !allowed(Manifest.permission.ACTIVITY_RECOGNITION)) {
            requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 103);
            return;
        }
        // Vehicle mode is read from the lab store with "Car" as the default. Placement, audio and
        // product extras are fixed values for this screen.
        Intent intent = new Intent(this, MonitorService.class).setAction("START")
                .putExtra("mode", getSharedPreferences("lab", MODE_PRIVATE).getString("vehicleMode", "Car"))
                .putExtra("placement", "Pocket")
                .putExtra("audio", false)
                .putExtra("product", true);
        // startForegroundService can throw runtime exceptions when the system does not allow a
        // foreground start. The message is shown instead of crashing the screen.
        try { startForegroundService(intent); }
        catch (RuntimeException error) { toast("Protection could not start: " + error.getMessage()); }
    }

    /**
     * commit() writes synchronously, so the paused and drivingActive flags are on disk before the
     * warning is cancelled and the service is told to stop.
     */
    void stopProtection() {
        getSharedPreferences("lab", MODE_PRIVATE).edit()
                .putBoolean("paused", true)
                .putBoolean("drivingActive", false)
                .commit();
        MonitorService monitor = MonitorService.current;
        if (monitor != null) monitor.cancelWarning("manual_stop");
        stopService(new Intent(this, MonitorService.class));
    }

    /**
     * API 28+ asks for the overall location switch. Older versions count location as on when
     * either the GPS or the network provider is enabled.
     */
    boolean locationEnabled() {
        LocationManager manager = getSystemService(LocationManager.class);
        return Build.VERSION.SDK_INT >= 28
                ? manager.isLocationEnabled()
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * This is a no-op unless a monitor is running and the location switch is on. onResume calls
     * it, so returning from permission or settings screens finishes the hand-off without another
     * tap.
     */
    void enableLocation() {
        MonitorService monitor = MonitorService.current;
        if (monitor == null || !prefs().getBoolean("gps", false)) return;
        monitor.upgradeFromUi(new Intent().putExtra("audio", false));
    }

    /**
     * Builds the account, emergency contact and subscription controls. When RoadApi reports a
     * connection, server lists are appended below them.
     */
    void people() {
        text("Your account", 23);
        text(prefs().getString("phone", "").isEmpty()
                ? "Enter your phone number to set up protection and subscriptions."
                : "Phone number (unverified): " + prefs().getString("phone", "")
                + " · token expires after 30 days", 15);
        phone = field("Your number (+91…)", prefs().getString("phone", ""), InputType.TYPE_CLASS_PHONE);
        button("Save number / register this phone", () -> {
            final String number;
            // normalize throws on input it rejects, and its message is shown to the user
            // unchanged.
            try { number = PhoneNumbers.normalize(phone.getText().toString()); }
            catch (Exception error) { toast(error.getMessage()); return; }
            // Once connected, only the same number may be re-registered. A different number is
            // refused before anything is stored or sent.
            if (RoadApi.connected(this)
                    && !number.equals(prefs().getString("phone", ""))) {
                toast("Changing an existing account number is not supported in this pilot");
                return;
            }
            String install = prefs().getString("install", "");
            String secret = prefs().getString("deviceSecret", "");
            // The install id and secret are created only once, when no install id is stored. Later
            // registrations reuse both, so the server sees the same device credential.
            if (install.isEmpty()) {
                install = UUID.randomUUID().toString();
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                // Each signed byte is masked to 0–255 before formatting. For example, byte -1
                // becomes 255 and prints as "ff", so 32 random bytes always give 64 hex
                // characters.
                for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                secret = hex.toString();
            }
            // Stored before the request, so a failed registration can be retried with the same
            // install id and secret.
            prefs().edit().putString("phone", number)
                    .putString("install", install)
                    .putString("deviceSecret", secret).apply();
            RoadApi.request(this, "POST", "/v1/register",
                    RoadApi.obj("phone", number, "install", install, "secret", secret),
                    (response, error) -> {
                if (error != null) toast("Number saved locally. Server registration pending: " + error);
                else {
                    // A successful reply supplies the token, pairing code and account id. The page
                    // is then rebuilt so the new pairing code and the server lists appear.
                    prefs().edit().putString("token", response.optString("token"))
                            .putString("invitation", response.optString("invitation"))
                            .putString("account", response.optString("account")).apply();
                    show("People");
                }
            });
        });
        text("Phone number is self-declared, not verified by OTP. Share your pairing code directly with trusted people; confirm their identity before approval. Reinstalling without the device credential creates a new account, not access to the old one.", 14);
        text("Your pairing code: " + prefs().getString("invitation", "Register this phone first"), 15).setTextIsSelectable(true);

        text("Emergency contacts", 22);
        text("Choose up to five trusted people. If there are no approved subscribers, SMS fallback is queued immediately. Otherwise it is queued after two minutes without an app response. SMS is sent using your phone SIM and SMS permission. Carrier charges may apply. Call history is not read.", 14);
        // Holds numbers one per line. The contact picker appends to it through onActivityResult,
        // but nothing is stored until Save is tapped.
        contacts = field("Emergency numbers, one per line", prefs().getString("contacts", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        button("Choose a contact", () -> {
            // Request code 201 is the one that onActivityResult reads the picked phone number for.
            try { startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 201); }
            catch (ActivityNotFoundException error) { toast("Enter the contact number manually"); }
        });
        button("Save emergency contacts", () -> {
            String value = contacts.getText().toString();
            JSONArray numbers = new JSONArray();
            StringBuilder saved = new StringBuilder();
            try {
                // Newlines, commas and semicolons all separate entries, and runs of them count
                // once. For example, "a, b;;c" gives "a", " b" and "c", which are trimmed before
                // normalizing.
                for (String raw : value.split("[\\n,;]+")) {
                    if (raw.trim().isEmpty()) continue;
                    String number = PhoneNumbers.normalize(raw.trim());
                    // One bad or self-owned number aborts the whole save, and nothing is stored.
                    if (number.equals(prefs().getString("phone", "")))
                        throw new IllegalArgumentException("Choose someone other than yourself");
                    numbers.put(number);
                    saved.append(saved.length() == 0 ? "" : "\n").append(number);
                }
                // The limit is checked after the loop and duplicates are kept. Six lines fail even
                // when two of them hold the same number.
                if (numbers.length() > 5) throw new IllegalArgumentException("Choose up to five contacts");
            } catch (Exception error) { toast(error.getMessage()); return; }
            // The contacts are saved locally with contactsDirty set to true. The flag stays true
            // until the server accepts the list.
            prefs().edit().putString("contacts", saved.toString())
                    .putBoolean("contactsDirty", true).apply();
            RoadApi.request(this, "POST", "/v1/contacts", RoadApi.obj("phones", numbers), (response, error) -> {
                String result;
                if (error != null) {
                    result = "Saved on phone; server sync pending: " + error;
                } else {
                    prefs().edit().putString("contacts", saved.toString())
                            .putBoolean("contactsDirty", false).apply();
                    result = "Emergency contacts saved";
                }
                toast(result);
            });
        });

        text("Follow someone", 22);
        EditText followPhone = field("Their phone number", "", InputType.TYPE_CLASS_PHONE);
        EditText followCode = field("Their pairing code", "", InputType.TYPE_CLASS_TEXT);
        // The phone number is sent exactly as typed, without normalizing. Only the pairing code is
        // trimmed, and the toast shows either the error or the reply's status field.
        button("Request subscription", () -> RoadApi.request(this, "POST", "/v1/subscribe",
                RoadApi.obj("phone", followPhone.getText().toString(),
                        "invitation", followCode.getText().toString().trim()),
                (result, error) -> toast(error != null ? error : result.optString("status"))));
        text("Owner approval is required. Subscribers only see incident time/location, not continuous tracking. You may remove a subscription at any time.", 14);
        // Starts a sync, then rebuilds the page, which reloads the server lists when connected.
        button("Refresh subscribers and incidents", () -> { RoadApi.sync(this); show("People"); });
        if (RoadApi.connected(this)) loadPeople();
    }

    /**
     * Appends server data in two chained requests. The incident inbox is fetched only after the
     * profile request succeeds, so a profile error also hides the inbox.
     */
    void loadPeople() {
        // The column this request belongs to. If the user switches tabs first, show() has replaced
        // content, and the reply is dropped instead of being added to another page.
        LinearLayout owner = content;
        RoadApi.request(this, "GET", "/v1/profile", null, (result, error) -> {
            if (content != owner) return;
            if (error != null) { toast(error); return; }
            text("Subscriber requests", 20);
            JSONArray subscribers = result.optJSONArray("subscribers");
            if (subscribers != null) for (int i = 0; i < subscribers.length(); i++) {
                JSONObject row = subscribers.optJSONObject(i);
                text(row.optString("phone") + (row.optInt("approved") == 1 ? " · approved" : " · awaiting approval"), 15);
                // Approve appears only for rows whose approved value is 0. Remove appears for
                // every row, approved or not.
                if (row.optInt("approved") == 0) button("Approve " + row.optString("phone"), () -> subscription(row, "approve"));
                button("Remove " + row.optString("phone"), () -> subscription(row, "remove"));
            }
            text("Your subscriptions", 20);
            JSONArray subscriptions = result.optJSONArray("subscriptions");
            if (subscriptions != null) for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject row = subscriptions.optJSONObject(i);
                text(row.optString("phone") + (row.optInt("approved") == 1 ? " · approved" : " · pending"), 15);
                button("Unsubscribe " + row.optString("phone"), () -> subscription(row, "remove"));
            }
            // The same ownership check is repeated because the page can change again between the
            // two replies.
            RoadApi.request(this, "GET", "/v1/incidents", null, (incidents, inboxError) -> {
                if (content != owner) return;
                if (inboxError != null) { toast(inboxError); return; }
                text("Incident inbox", 22);
                JSONArray items = incidents.optJSONArray("incidents");
                if (items == null || items.length() == 0) text("No incidents", 15);
                else for (int i = 0; i < items.length(); i++) incident(items.optJSONObject(i));
            });
        });
    }

    /**
     * Posts the row id with "approve" or "remove". On success the People page is rebuilt, which
     * fetches the lists again.
     */
    void subscription(JSONObject row, String action) {
        RoadApi.request(this, "POST", "/v1/subscription",
                RoadApi.obj("id", row.optString("id"), "action", action),
                (response, error) -> { if (error != null) toast(error); else show("People"); });
    }

    void incident(JSONObject incident) {
        // "occurred" is taken as seconds and scaled to milliseconds, so 1.5 becomes 1500 ms. A
        // missing field gives NaN, which the cast turns into 0.
        String when = DateFormat.getDateTimeInstance()
                .format(new Date((long) (incident.optDouble("occurred") * 1000.0)));
        text((incident.optBoolean("test") ? "TEST · " : "") + incident.optString("phone")
                + "\n" + when + "\n" + incident.optString("state") + " · "
                + incident.optString("ambulance"), 16);
        JSONObject location = incident.optJSONObject("location");
        if (location == null) {
            text("Location unavailable", 14);
        } else {
            // The same "lat,lon" string, for example "1.5,2.25", is used for the label and for
            // both parts of the geo URI.
            String coordinates = location.optDouble("latitude") + "," + location.optDouble("longitude");
            text("Location: " + coordinates + " · ±" + location.optDouble("accuracy_m") + " m · age at alert "
                    + location.optDouble("age_s") + " s", 14);
            button("Open incident location", () -> open(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:" + coordinates + "?q=" + coordinates))));
        }
        text("SMS fallback: " + incident.optJSONArray("fallback") + " (provider acceptance is not proof of delivery)", 13);
        // The button appears only while the state is not "resolved". For the user's own incident
        // it posts to /v1/resolve; for someone else's it posts to /v1/respond, and success
        // rebuilds the page.
        if (!incident.optString("state").equals("resolved")) button(incident.optBoolean("mine") ? "I'm safe — close sent incident" : "I'm responding", () ->
                RoadApi.request(this, "POST",
                        incident.optBoolean("mine") ? "/v1/resolve" : "/v1/respond",
                        RoadApi.obj("id", incident.optString("id")),
                        (response, error) -> { if (error != null) toast(error); else show("People"); }));
    }

    /**
     * Builds the permission buttons, background guidance, restart switch and server address form.
     * permissionStatus is filled by refresh().
     */
    void setup() {
        text("Permissions & device readiness", 23);
        permissionStatus = text("", 16);
        button("Allow physical activity", () -> {
            // Activity recognition became a runtime permission at API 29. Older versions only get
            // an explanatory toast.
            if (Build.VERSION.SDK_INT >= 29) requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 103);
            else toast("No runtime activity permission required on this Android version");
        });
        button("Allow emergency SMS from this phone", () ->
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 104));
        button("Allow location", () -> requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 102));
        button("Notification settings", () -> open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        button("Location / GPS settings", () -> open(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

        text("Keep protection running", 22);
        text(backgroundGuide(), 15);
        button("Open app battery settings", () -> open(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
        button("Battery optimization list", () -> open(new Intent(
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        Switch resume = new Switch(this);
        resume.setText("Resume after restart");
        // Resume after restart defaults to on when the lab store has no value.
        resume.setChecked(getSharedPreferences("lab", MODE_PRIVATE).getBoolean("autoResume", true));
        content.addView(resume);
        resume.setOnCheckedChangeListener((ignored, value) ->
                getSharedPreferences("lab", MODE_PRIVATE).edit().putBoolean("autoResume", value).apply());
        text("Server connection", 22);
        server = field("https://elvenor.example", prefs().getString("server", "https://elvenor.example"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        button("Save server address", () -> {
            String url = server.getText().toString().trim().replaceAll("/+$", "");
            try {
                Uri parsed = Uri.parse(url);
                // Rejects any scheme other than https, a missing host, embedded user info, a query
                // or a fragment. Parse failures land in the same catch block.
                if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null
                        || parsed.getUserInfo() != null || parsed.getQuery() != null
                        || parsed.getFragment() != null) throw new IllegalArgumentException();
            } catch (Exception error) {
                toast("Enter an HTTPS server address");
                return;
            }
            // Switching servers drops the account credentials and opt-ins tied to the old one.
            if (!url.equals(prefs().getString("server", ""))) prefs().edit()
                    .remove("token").remove("phone").remove("incidents")
                    .remove("invitation").remove("account")
                    .putBoolean("live", false)
                    .putBoolean("shareDiagnostics", false)
                    .putString("server", url).apply();
            // This toast also appears when the address is unchanged. In that case the condition
            // above wrote nothing and the account stays intact.
            toast("Server saved. Register this phone under People.");
        });
        // The toast shows the server's registration and SMS status strings and whether push is
        // configured, or the request error.
        button("Check server readiness", () -> RoadApi.request(this, "GET", "/v1/health", null,
                (response, error) -> toast(error != null ? error
                        : "Registration: " + response.optString("registration")
                        + " · SMS: " + response.optString("sms")
                        + " · Push: " + response.optBoolean("push_configured"))));
        text("This pilot checks the subscriber inbox while protection is running and when you refresh. Reliable background push is not yet configured. A saved phone number alone does not make delivery ready.", 14);
    }

    /**
     * The manufacturer is lowercased with Locale.ROOT, so matching does not depend on the device
     * language. The first matching branch wins, and unknown makers get the generic hint.
     */
    String backgroundGuide() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String specific = manufacturer.contains("samsung")
                ? "On Samsung, also check Sleeping / Deep sleeping apps and exclude Road Safety."
                : manufacturer.contains("xiaomi") || manufacturer.contains("redmi")
                ? "On Xiaomi/Redmi, check autostart and the app's battery restriction controls."
                : manufacturer.contains("oppo") || manufacturer.contains("vivo")
                || manufacturer.contains("realme")
                ? "Check autostart, background activity and battery restriction controls for Road Safety."
                : "Check your manufacturer's additional background/autostart controls.";
        return Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "1. Enable notifications and physical activity.\n"
                + "2. In app settings, allow unrestricted/background battery use if available.\n"
                + "3. " + specific + "\n"
                + "4. Leave Resume after restart enabled and verify the monitoring notification after reboot/unlock.\n"
                + "Names vary by Android version. Force-stop, permission removal, battery saver or manufacturer restrictions can interrupt protection; no app can guarantee uninterrupted monitoring. Location after restart needs a tap. Non-wake-up motion sensors use more battery while driving.";
    }

    /**
     * Builds the sensor inventory, guided recording buttons and diagnostics upload controls. The
     * status view at the end lets refresh() show capture progress on this page too.
     */
    void diagnostics() {
        text("Device learning & diagnostics", 23);
        text(inventory(), 15);
        text("Guided recordings collect examples for analysis; they do not train a validated crash model or prove that this phone can detect an accident.", 14);
        // Each button captures its own label and passes it to recordTrial.
        for (String label : new String[]{
                "Still baseline", "Gentle waving",
                "Deliberate confirmation shake", "Optional short padded drop"})
            button("Record: " + label, () -> recordTrial(label));
        // The mark uses the trial label that recordTrial saved, or "motion" if none was saved.
        // Mark and Stop do nothing unless a monitor with an active capture object exists.
        button("Mark action now", () -> { MonitorService monitor = MonitorService.current; if (monitor != null && monitor.capture != null) monitor.capture.mark(prefs().getString("trial", "motion")); });
        button("Stop and save recording", () -> { MonitorService monitor = MonitorService.current; if (monitor != null && monitor.capture != null) monitor.capture.stop(); });
        text("Do not throw the phone, recreate a vehicle accident, or fall yourself. A padded-drop trial is optional: use a protected phone just above a thick cushion, with an alternative to skip it.", 14);
        Switch upload = new Switch(this);
        upload.setText("Upload cancellation diagnostics to my server");
        upload.setChecked(prefs().getBoolean("shareDiagnostics", false));
        content.addView(upload);
        // The opt-in is stored first, and turning it on starts a sync right away. Turning it off
        // only stores false.
        upload.setOnCheckedChangeListener((button, enabled) -> {
            prefs().edit().putBoolean("shareDiagnostics", enabled).apply();
            if (enabled) RoadApi.sync(this);
        });
        text("Manual and shake cancellations save the countdown's accelerometer readings and recognizer state locally (latest 20 reports). Opt-in upload sends these to your authenticated server, without GPS, contacts or microphone recordings. Reports collected before account setup remain local. The server retains reports for 30 days. You can export locally from the lab.", 14);
        button("Open Detection Lab / export logs", () -> open(new Intent(this, MainActivity.class)));
        button("Sync diagnostic reports", () -> RoadApi.sync(this));
        // Created last so refresh() writes monitor status, including capture progress, at the
        // bottom of this page.
        status = text("", 15);
    }

    /**
     * Requires a running monitor. Recording starts only when the user confirms the dialog.
     */
    void recordTrial(String label) {
        MonitorService monitor = MonitorService.current;
        if (monitor == null) { toast("Start protection first"); return; }
        // Labels containing "drop" get the cushion-only instructions. Labels containing "Still"
        // get a ten-second still period, and every other label gets a two-second movement
        // instruction.
        String instructions = label.contains("drop")
                ? "Optional: a protected phone only a few centimetres above a thick cushion. You may skip this. Never throw it or fall yourself."
                : "Hold still for five seconds, tap Mark action now, then " + (label.contains("Still")
                ? "leave the phone still for ten seconds."
                : "perform the named movement for two seconds. Then hold still and stop the recording.");
        new AlertDialog.Builder(this).setTitle(label)
                .setMessage(instructions + " Alarms pause while recording.")
                .setPositiveButton("Start recording", (d, w) -> {
                    String result;
                    // startCapture returning false means a warning or recording is already in
                    // progress. The trial label is stored only on success, so later marks carry
                    // the right label.
                    if (monitor.startCapture()) {
                        prefs().edit().putString("trial", label).apply();
                        result = "Recording. Tap Mark action now before the movement.";
                    } else result = "Finish the current warning or recording first";
                    toast(result);
                })
                .setNegativeButton("Skip", null).show();
    }

    /**
     * Lists the device model and the default accelerometer and gyroscope. A missing sensor is
     * reported as absent instead of failing.
     */
    String inventory() {
        StringBuilder text = new StringBuilder(Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE + "\n");
        SensorManager manager = getSystemService(SensorManager.class);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = manager.getDefaultSensor(type);
            // Each line reads, for example, "Gyroscope: <name> · range 34.9 · wake-up false", or
            // the absent notice when getDefaultSensor returns null.
            text.append(type == Sensor.TYPE_ACCELEROMETER ? "Accelerometer" : "Gyroscope")
                    .append(": ")
                    .append(sensor == null ? "ABSENT — reduced capability"
                            : sensor.getName() + " · range " + sensor.getMaximumRange()
                            + " · wake-up " + sensor.isWakeUpSensor())
                    .append('\n');
        }
        text.append("Clipping, delivery gaps and actual rate appear in saved diagnostics. Missing gyro reduces evidence; missing Play services prevents automatic activity detection.");
        return text.toString();
    }

    /**
     * Rewrites only the status views that the current page created. Both blocks are skipped when
     * their view is null.
     */
    void refresh() {
        MonitorService monitor = MonitorService.current;
        if (status != null) {
            // Priority order: no monitor means paused; a WARNING phase shows the countdown;
            // INCIDENT shows the monitor's outcome; otherwise the text depends on whether driving
            // is active.
            String protection = monitor == null ? "Protection paused"
                    : monitor.warning.phase == WarningState.Phase.WARNING
                    ? "Are you OK? " + Math.max(0, (monitor.warning.deadline
                    - SystemClock.elapsedRealtime() + 999L) / 1000L)
                    + " seconds remaining"
                    : monitor.warning.phase == WarningState.Phase.INCIDENT
                    ? monitor.outcome
                    : monitor.driving.active
                    ? "Driving protection active · five-second motion buffer"
                    : "Listening for activity · waiting for Driving";
            // The monitor lines (classifier, location, and capture display or outcome) are added
            // only when a monitor exists. Alert mode, SMS readiness and RoadApi status are always
            // shown.
            status.setText(protection + "\n"
                    + (monitor == null ? "" : monitor.travelClassifier.display(SystemClock.elapsedRealtime()) + "\n"
                    + monitor.locationStatus + "\n"
                    + (monitor.isCapturing() ? monitor.capture.display() : monitor.outcome)) + "\n"
                    + (prefs().getBoolean("live", false) ? "Real alert mode enabled" : "Preview mode · no real alerts") + "\n"
                    + SmsFallback.readiness(this) + "\n"
                    + RoadApi.status);
        }
        if (permissionStatus != null) {
            // Every line is read again on each refresh, so changes made in system settings show up
            // on the next rebuild or permission result. The Play services value is printed as the
            // raw result code.
            permissionStatus.setText("Physical activity: " + (Build.VERSION.SDK_INT < 29
                    || allowed(Manifest.permission.ACTIVITY_RECOGNITION) ? "granted" : "not granted")
                    + "\nLocation permission: " + (allowed(Manifest.permission.ACCESS_FINE_LOCATION) ? "precise"
                    : allowed(Manifest.permission.ACCESS_COARSE_LOCATION) ? "approximate" : "not granted")
                    + "\nSystem location: " + (locationEnabled() ? "on" : "off")
                    + "\nSMS permission: " + (allowed(Manifest.permission.SEND_SMS) ? "granted" : "not granted — phone SMS fallback unavailable")
                    + "\nNotifications: " + (getSystemService(NotificationManager.class).areNotificationsEnabled() ? "enabled" : "disabled")
                    + "\nMicrophone: " + (allowed(Manifest.permission.RECORD_AUDIO) ? "granted (not needed for protection)" : "not granted (not needed)")
                    + "\nBattery optimization: " + (getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName()) ? "exempt" : "enabled")
                    + "\nGoogle Play services: " + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this));
        }
    }

    /**
     * Re-applies the location hand-off and starts a sync each time the screen returns to the
     * foreground, including after settings screens opened from here.
     */
    @Override protected void onResume() {
        super.onResume();
        enableLocation();
        RoadApi.sync(this);
    }

    /**
     * Runs for every request code this screen uses. The passed arrays are ignored and state is
     * re-read with checkSelfPermission, so a coarse-only grant still continues the location chain.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only a granted location request continues, and only when the switch is still on; other
        // codes just refresh the permission lines.
        if (request == 102 && prefs().getBoolean("gps", false)
                && allowed(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (!locationEnabled()) open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            else enableLocation();
        }
        refresh();
    }

    /**
     * The picked contact's number comes from the first row of the query. It is appended to the
     * field only while the People page is showing, and it is not saved until the user taps Save;
     * try-with-resources closes the cursor.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 201 && result == RESULT_OK && data != null && data.getData() != null) {
            try (Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && contacts != null)
                    contacts.append((contacts.length() > 0 ? "\n" : "") + cursor.getString(0));
            } catch (Exception error) {
                // Query failures from the content resolver are reported, and the field is left
                // unchanged.
                toast("Cannot read selected contact; enter the number manually");
            }
        }
    }
}
