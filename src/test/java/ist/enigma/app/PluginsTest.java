/*
 * Calls the app's plugins the way the web layer does, through Web, against a MainActivity started
 * before each test and closed after it. data expects a successful answer and returns its data
 * object; otherwise it fails with the whole answer as the message. The tests fake what the plugins
 * read: window flags, a contacts cursor and permission, installer info, SIM country, and packages
 * and services registered in the shadow package manager. Each test's setup picks which branch a
 * plugin takes.
 */
package ist.enigma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowPackageManager;

/** The web layer's calls to SecureScreen, PhoneBook and InstallSource. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void start() {
        // setup creates, starts and resumes the activity, so the bridge and its plugins are ready
        // before any call.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // The shadow package manager lets tests install packages and services for the plugins to
        // find.
        packages = shadowOf(activity.getPackageManager());
    }

    @After
    public void close() {
        app.close();
    }

    private JSONObject data(String plugin, String method, String options) throws Exception {
        JSONObject answer = Web.call(activity, plugin, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void secureScreenBlocksScreenshotsUntilCalledWithoutOn() throws Exception {
        // on set to true puts FLAG_SECURE on the activity's window; options without on clear it,
        // so a missing on counts as false.
        assertTrue(data("SecureScreen", "set", "{\"on\":true}").getBoolean("on"));
        assertTrue(secure());
        assertFalse(data("SecureScreen", "set", "{}").getBoolean("on"));
        assertFalse(secure());
    }

    @Test
    public void phoneBookIsDeniedWithoutTheContactsPermission() throws Exception {
        JSONObject answer = Web.call(activity, "PhoneBook", "read", "{}");
        assertFalse(answer.getBoolean("success"));
        // Without READ_CONTACTS the call is rejected with code denied, not answered with an empty
        // list.
        assertEquals("denied", answer.getJSONObject("error").getString("code"));
    }

    private void contacts(Object[][] rows) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(java.util.Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER));
        cursor.setResults(rows);
        // Granting the permission here is what lets every contacts test past the check that the
        // denied test fails.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(activity.getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
    }

    @Test
    public void phoneBookPrefersTheNormalizedNumberAndSkipsRowsWithout() throws Exception {
        // Ann's normalized number wins over her raw one. Ben's normalized number is empty, so the
        // raw number is used. Cay has no number and is dropped. The nameless row keeps its number
        // with an empty name.
        contacts(new Object[][] {
            { "Ann", "0171 111", "+49171111" }, { "Ben", "030 222", "" }, { "Cay", null, null }, { null, "333", null }
        });
        JSONArray entries = data("PhoneBook", "read", "{}").getJSONArray("entries");
        assertEquals("[{\"name\":\"Ann\",\"number\":\"+49171111\"},{\"name\":\"Ben\",\"number\":\"030 222\"},"
                + "{\"name\":\"\",\"number\":\"333\"}]", entries.toString());
    }

    @Test
    public void phoneBookAnswersAtMost20000Entries() throws Exception {
        // 20001 rows is one over the cap, so the answer must be cut to 20000.
        Object[][] rows = new Object[20001][];
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[] { "n" + i, "" + i, null };
        contacts(rows);
        assertEquals(20000, data("PhoneBook", "read", "{}").getJSONArray("entries").length());
    }

    @Test
    public void installSourceNamesTheInstaller() throws Exception {
        // Both installer fields name the Play Store, yet distribution is expected to be direct,
        // with the installer package named.
        packages.setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        JSONObject res = data("InstallSource", "get", "{}");
        assertEquals("direct", res.getString("distribution"));
        assertEquals("com.android.vending", res.getString("installer"));
    }

    @Test
    public void countryKeepsTwoLetterCodesUpperCased() throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM code is lower case and the network code is empty; the answer holds only sim, so
        // the empty network code is left out.
        shadowOf(tm).setSimCountryIso("de");
        shadowOf(tm).setNetworkCountryIso("");
        assertEquals("{\"sim\":\"DE\"}", data("InstallSource", "country", "{}").toString());

        // A Turkish device still reports the ASCII code: "id" is Indonesia, "ID".
        Locale locale = Locale.getDefault();
        // Under a Turkish default locale, a plain toUpperCase turns i into a dotted capital I, so
        // the plugin must upper-case the code without relying on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            shadowOf(tm).setSimCountryIso("id");
            assertEquals("{\"sim\":\"ID\"}", data("InstallSource", "country", "{}").toString());
        } finally {
            // Restoring the default keeps the Turkish locale out of later tests in the same
            // process.
            Locale.setDefault(locale);
        }
    }

    /**
     * Builds a PackageInfo with one signing certificate given as a hex string, which is enough for
     * the plugins' package lookups.
     */
    private static PackageInfo installed(String name, String version, long code, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.setLongVersionCode(code);
        info.signatures = new Signature[] { new Signature(certificate) };
        return info;
    }

    @Test
    public void referrerComesFromThePlayStoresReferrerService() throws Exception {
        // The Play Store's referrer service stands in with the test's own values.
        packages.installPackage(installed("com.android.vending", "40.1", 84000000, "0a0b"));
        // The plugin finds this component through the bind action registered below; without it the
        // call answers not_supported, as the next test shows.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to the component returns this stub in process, so the plugin's request bundle
        // reaches the overridden method directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle b = new Bundle();
                        // Echoing package_name shows that the plugin asks about its own package.
                        b.putString("install_referrer", "utm_source=" + request.getString("package_name"));
                        b.putLong("referrer_click_timestamp_seconds", 1700000000L);
                        b.putLong("install_begin_timestamp_seconds", 1700000060L);
                        return b;
                    }
                });
        // The two seconds values come back unchanged, renamed clickAt and installAt.
        assertEquals("{\"referrer\":\"utm_source=ist.enigma.app\",\"clickAt\":1700000000,\"installAt\":1700000060}",
                data("InstallSource", "referrer", "{}").toString());
    }

    @Test
    public void referrerWithoutThePlayStoreSaysWhy() throws Exception {
        // With no referrer service installed, the call still succeeds and gives a reason instead
        // of a referrer.
        assertEquals("{\"reason\":\"not_supported\"}", data("InstallSource", "referrer", "{}").toString());
    }

    @Test
    public void openSettingsShowsTheAppsDetails() throws Exception {
        assertTrue(Web.call(activity, "InstallSource", "openSettings", "{}").getBoolean("success"));
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.getAction());
        // The settings screen is opened for the app's own package through a package: URI.
        assertEquals("package:ist.enigma.app", shown.getDataString());
    }

    @Test
    public void gmsTellsACloneByItsCertificate() throws Exception {
        // Play services is installed with a certificate chosen by the test, which the plugin must
        // not accept as genuine.
        packages.installPackage(installed("com.google.android.gms", "24.1.0", 240100000, "0102"));
        // Only the identity sign-in action resolves to a service here, which the answer reports as
        // identity true.
        ComponentName identity = new ComponentName("com.google.android.gms", "com.example.Identity");
        packages.addServiceIfNotPresent(identity);
        packages.addIntentFilterForService(identity,
                new IntentFilter("com.google.android.gms.auth.api.identity.service.signin.START"));
        JSONObject res = data("InstallSource", "gms", "{}");
        assertNotNull(res.get("status"));
        // status only has to be present, and version is read from the package even when it is not
        // genuine. No Play Store is installed, so store is false and storeVersion is left out.
        assertFalse(res.getBoolean("available"));
        assertFalse(res.getBoolean("genuine"));
        assertEquals("24.1.0", res.getString("version"));
        assertFalse(res.getBoolean("store"));
        assertFalse(res.has("storeVersion"));
        assertTrue(res.getBoolean("identity"));
        assertFalse(res.getBoolean("credentials"));
    }
}
