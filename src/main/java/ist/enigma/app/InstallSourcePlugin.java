/*
 * Gives the web layer Capacitor methods about the device and how the app reached it. get reports
 * the installer package and country reads the SIM and network country codes. referrer queries the
 * install-referrer service and resolves asynchronously from its callback. openSettings opens this
 * app's system details page, and gms reports Play Services availability, a certificate check on
 * two Google packages and whether two sign-in services resolve. Failures inside the lookups are
 * caught and reported as null or false fields or a reason string; only openSettings rejects.
 */
package ist.enigma.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Country + install origin.
 *
 * - country: the SIM's home country + the current network's country.
 * - get: where the app was installed FROM (Play Store, a file manager, a launcher).
 * - referrer: WHERE THE DOWNLOAD CAME FROM, from the Play Store's install-referrer API.
 */
@CapacitorPlugin(name = "InstallSource")
public class InstallSourcePlugin extends Plugin {

    /**
     * This is the uppercase hex SHA-1 that signedBy compares against. A package counts as genuine
     * when any one of its signers hashes to this value.
     */
    private static final String GMS_CERT_SHA1 = "38918A453D07199354F8B19AF05EC6562CED5788";

    @PluginMethod
    public void get(PluginCall call) {
        // Stays null when the lookup throws or no installer is recorded, and is then sent to the
        // web layer as null.
        String installer = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            // getInstallSourceInfo exists from Android R; older versions fall back to
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(pkg);
            }
        } catch (Exception ignored) {}

        JSObject res = new JSObject();
        // distribution is a fixed value in this method; only installer varies.
        res.put("distribution", "direct");
        res.put("installer", installer);
        call.resolve(res);
    }

    /** Two-letter country codes of the SIM and the current network. */
    @PluginMethod
    public void country(PluginCall call) {
        String sim = null;
        String network = null;
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simIso = tm.getSimCountryIso();
                String netIso = tm.getNetworkCountryIso();
                // Only values of exactly two characters are kept, upper-cased with Locale.ROOT so
                // that locale-specific case rules do not alter letters. For example "de" becomes
                // "DE", while an empty string leaves the field null.
                if (simIso != null && simIso.length() == 2) sim = simIso.toUpperCase(Locale.ROOT);
                if (netIso != null && netIso.length() == 2) network = netIso.toUpperCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {}

        JSObject res = new JSObject();
        res.put("sim", sim);
        res.put("network", network);
        call.resolve(res);
    }

    @PluginMethod
    public void referrer(PluginCall call) {
        InstallReferrerClient client;
        try {
            // If building the client throws anything, the call resolves with a null referrer and
            // the reason unavailable.
            client = InstallReferrerClient.newBuilder(getContext()).build();
        } catch (Throwable e) {
            JSObject r = new JSObject();
            r.put("referrer", null);
            r.put("reason", "unavailable");
            call.resolve(r);
            return;
        }

        try {
            // The result arrives later in onInstallReferrerSetupFinished, so the call is resolved
            // there and not when startConnection returns.
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    JSObject res = new JSObject();
                    try {
                        // On OK the referrer string is returned together with the click and
                        // install-begin timestamps, both in seconds.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails details = client.getInstallReferrer();
                            res.put("referrer", details.getInstallReferrer());
                            res.put("clickAt", details.getReferrerClickTimestampSeconds());
                            res.put("installAt", details.getInstallBeginTimestampSeconds());
                        } else {
                            res.put("referrer", null);
                            String reason;
                            if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                                reason = "not_supported";
                            } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
                                reason = "service_unavailable";
                            } else {
                                // Any other response code is reported by its number; for example a
                                // code of 3 gives code_3.
                                reason = "code_" + responseCode;
                            }
                            res.put("reason", reason);
                        }
                    } catch (Throwable e) {
                        res.put("referrer", null);
                        res.put("reason", "error");
                    } finally {
                        // The connection is closed in finally, so it is released on success, on
                        // error codes and on exceptions alike, before the call resolves.
                        try { client.endConnection(); } catch (Throwable ignored) {}
                    }
                    call.resolve(res);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Nothing to do; the result arrives in onInstallReferrerSetupFinished.
                }
            });
        } catch (Throwable e) {
            // If startConnection itself throws, the call resolves with reason error, the same
            // shape the callback uses for a failure.
            JSObject r = new JSObject();
            r.put("referrer", null);
            r.put("reason", "error");
            call.resolve(r);
        }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            // The package URI picks this app's own details page.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
            // NEW_TASK allows the activity to start when the context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Throwable e) {
            call.reject("The settings page could not be opened.");
        }
    }

    /**
     * Is Google Play Services present, AND really THE Google build and not a clone?
     *
     * Checks the CERTIFICATE of the two Google packages and whether two Google
     * sign-in services resolve.
     */
    @PluginMethod
    public void gms(PluginCall call) {
        // UNKNOWN (-1) remains when the availability check throws. It is not SUCCESS, so
        // "available" is false.
        int code = ConnectionResult.UNKNOWN;
        // status carries the raw availability code; available is true only when that code equals
        // SUCCESS.
        try {
            code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        } catch (Throwable ignored) {}

        PackageManager pm = getContext().getPackageManager();
        JSObject res = new JSObject();
        res.put("status", code);
        res.put("available", code == ConnectionResult.SUCCESS);

        // signedBy returns two strings: index 0 is "1" or "0" for the certificate match, and index
        // 1 is the versionName or null.
        String[] gms = signedBy(pm, "com.google.android.gms");
        res.put("genuine", "1".equals(gms[0]));
        res.put("version", gms[1]);
        String[] store = signedBy(pm, "com.android.vending");
        res.put("store", "1".equals(store[0]));
        res.put("storeVersion", store[1]);

        // Each flag tells whether Play Services declares a service for that sign-in action.
        res.put("identity",
            resolves(pm, "com.google.android.gms.auth.api.identity.service.signin.START"));
        res.put("credentials",
            resolves(pm, "com.google.android.gms.auth.api.credentials.service.START"));
        call.resolve(res);
    }

    /** The version and whether the package carries the CERTIFICATE of Google. */
    private static String[] signedBy(PackageManager pm, String pkg) {
        String version = null;
        boolean genuine = false;
        try {
            PackageInfo info;
            Signature[] signers;
            // From Android P the signers come from signingInfo; earlier versions read the
            // signatures array. Both fall back to an empty array, so the loop below then finds no
            // match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                signers = info.signingInfo != null
                    ? info.signingInfo.getApkContentsSigners()
                    : new Signature[0];
            } else {
                info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                signers = info.signatures != null ? info.signatures : new Signature[0];
            }
            // The version is read before hashing, so a package that is found still reports its
            // version even if the hashing step throws.
            version = info.versionName;

            // One digest object is reused for every signer, because digest() resets it after each
            // call.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Signature sig : signers) {
                StringBuilder sb = new StringBuilder();
                for (byte b : md.digest(sig.toByteArray())) {
                    // Each byte becomes two uppercase hex digits (byte 0x0a gives 0A), so the
                    // 20-byte SHA-1 turns into a 40-character string.
                    sb.append(String.format("%02X", b));
                }
                if (GMS_CERT_SHA1.equalsIgnoreCase(sb.toString())) genuine = true;
            }
        } catch (Throwable ignored) {
            // not installed or not readable
        }
        // A package that is missing or unreadable yields {"0", null}.
        return new String[] { genuine ? "1" : "0", version };
    }

    /** Whether the action resolves to a service inside Google Play Services. */
    private static boolean resolves(PackageManager pm, String action) {
        try {
            // Setting the package limits the lookup to Play Services itself; a null result means
            // no service there handles the action.
            return pm.resolveService(
                new Intent(action).setPackage("com.google.android.gms"), 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }
}
