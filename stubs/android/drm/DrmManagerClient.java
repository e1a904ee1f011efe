/*
 * Stand-in for a MediaTek phone's android.drm.DrmManagerClient, not the real one: only the vendor
 * members that MtkDrmManager calls. Its DRM content is a file whose name ends in ".dcf" and that
 * begins with header lines "Name: value" up to the first empty line; every answer comes from them.
 */
package android.drm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DrmManagerClient {

    public static final int FORWARD_LOCK = 1;
    public static final int COMBINED_DELIVERY = 2;
    public static final int SEPARATE_DELIVERY = 3;
    // The names of DrmStore.Action's values, by value.
    private static final String[] ACTIONS = {"default", "play", "ringtone", "transfer", "output", "preview",
            "execute", "display"};

    private final Context context;

    private DrmManagerClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DrmManagerClient getInstance(Context context) {
        return new DrmManagerClient(context);
    }

    /** The headers of a DRM content file; empty for any other file. */
    private static Map<String, String> headers(String path) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (path == null || !path.endsWith(".dcf")) {
            return headers;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException e) {
            headers.clear();
        }
        return headers;
    }

    public boolean isDrm(String path) {
        return !headers(path).isEmpty();
    }

    public boolean isDrmSD(String path) {
        return "SD".equals(headers(path).get("Method"));
    }

    public int getMethod(Uri uri) {
        String method = String.valueOf(headers(uri.getPath()).get("Method"));
        return method.equals("FL") ? FORWARD_LOCK : method.equals("CD") ? COMBINED_DELIVERY
                : method.equals("SD") ? SEPARATE_DELIVERY : -1;
    }

    public int checkRightsStatus(String path, int action) {
        Map<String, String> headers = headers(path);
        String rights = headers.get("Rights");
        // An out-of-range action gives RIGHTS_INVALID in this stub, unlike Android's
        // DrmManagerClient, which throws IllegalArgumentException for an invalid action or a null
        // or empty path.
        if (headers.isEmpty() || action < 0 || action >= ACTIONS.length) {
            return DrmStore.RightsStatus.RIGHTS_INVALID;
        } else if (rights == null) {
            return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
        } else if ("0".equals(headers.get("Count"))) {
            return DrmStore.RightsStatus.RIGHTS_EXPIRED;
        }
        return Arrays.asList(rights.split("[,\\s]+")).contains(ACTIONS[action])
                ? DrmStore.RightsStatus.RIGHTS_VALID : DrmStore.RightsStatus.RIGHTS_INVALID;
    }

    public int checkRightsStatus(Uri uri, int action) {
        // The stub uses only uri.getPath(), unlike Android, which resolves content URIs to a file
        // path before checking.
        return checkRightsStatus(uri.getPath(), action);
    }

    public int checkRightsStatusForTap(Uri uri, int action) {
        return checkRightsStatus(uri.getPath(), action);
    }

    public boolean hasCountConstraint(String path) {
        return headers(path).containsKey("Count");
    }

    public ContentValues getMetadata(String path) {
        Map<String, String> headers = headers(path);
        if (headers.isEmpty()) {
            return null;
        }
        ContentValues values = new ContentValues();
        headers.forEach(values::put);
        return values;
    }

    public Dialog showProtectionInfoDialog(Context context, Uri uri) {
        StringBuilder info = new StringBuilder();
        headers(uri.getPath()).forEach((name, value) -> info.append(name).append(": ").append(value).append('\n'));
        return new AlertDialog.Builder(context).setTitle("Protection info").setMessage(info)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public Dialog showLicenseAcquisitionDialog(Context context, Uri uri, OnDismissListener dismiss) {
        String issuer = headers(uri.getPath()).get("Rights-Issuer");
        if (issuer == null) {
            return null;
        }
        return new AlertDialog.Builder(context).setTitle("No rights").setMessage("Get rights from " + issuer + "?")
                .setPositiveButton("Get rights", (dialog, which) -> this.context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(issuer)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                .setNegativeButton(android.R.string.cancel, null).setOnDismissListener(dismiss).show();
    }

    public Dialog showConsumeDialog(Context context, OnClickListener listener, OnDismissListener dismiss) {
        return new AlertDialog.Builder(context).setMessage("One use of the rights will be spent.")
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnDismissListener(dismiss).show();
    }

    public Dialog showSecureTimerInvalidDialog(Context context, OnClickListener listener, OnDismissListener dismiss) {
        return new AlertDialog.Builder(context).setMessage("The device's secure clock is not valid.")
                .setPositiveButton(android.R.string.ok, listener).setOnDismissListener(dismiss).show();
    }
}
