/*
 * Calls a DRM client class, android.drm.DrmManagerClient, entirely through reflection, so each
 * method is looked up by name and signature at runtime rather than linked at compile time. The
 * constructor loads the class and obtains an instance through its getInstance(Context). Each
 * wrapper then looks up one method, invokes it on that instance and casts the result. If the class
 * is missing or a lookup, call or cast fails, the wrapper returns a fixed default (false, -1 or
 * null) instead of throwing. The static isDrmEnabled combines a check that the probed methods
 * exist with a check of system properties.
 */
package com.jalrarel.drm.frameworks;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import java.lang.reflect.Method;

public class MtkDrmManager {

    private final static String TAG = "MtkDrmManager";
    private static final String MTK_DrmManagerClient = "android.drm.DrmManagerClient";
    private Class<?> MtkDrmManagerClient = null;
    /**
     * Receiver for every reflective call in the wrappers; it stays null if the class failed to
     * load or getInstance failed.
     */
    private Object obj = null;
    private static final boolean DEBUG = true;

    public MtkDrmManager(Context context) {
        try {
            MtkDrmManagerClient = Class.forName(MTK_DrmManagerClient);
            LogD(TAG, "MtkDrmManagerClient:" + MtkDrmManagerClient);
            // Runs while obj is still null, so the invoke in getInstance uses a null receiver;
            // this only succeeds if getInstance is static, and otherwise the exception is caught
            // and obj stays null.
            obj = getInstance(context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean isDrmEnabled() {
        if (isMtkAllMethodExist() && isMtkDeviceSupport()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null, not an exception, when the class is absent or the call fails, so the
     * constructor never throws for a missing client.
     */
    private Object getInstance(Context context) {
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("getInstance", Context.class);
                return m.invoke(obj, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * When the class loaded but obj is null, invoking an instance method throws
     * NullPointerException, which is caught; the wrapper then logs and returns false.
     */
    public Boolean isDrm(String path) {
        Boolean isdrm = false;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("isDrm", String.class);
                // A return value that is not a Boolean raises ClassCastException inside the try,
                // so it also falls back to false.
                isdrm = (Boolean) m.invoke(obj, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogD(TAG, "MtkDrmManagerClient.isdrm:" + isdrm);
        return isdrm;
    }

    public Boolean isSDType(String filePath) {
        Boolean isSD = false;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("isDrmSD", String.class);
                isSD = (Boolean) m.invoke(obj, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogD(TAG, "MtkDrmManagerClient.isSDType:" + isSD);
        return isSD;
    }

    /**
     * Returns null when no dialog could be obtained, so callers must check before calling show or
     * dismiss on the result.
     */
    public Dialog showProtectionInfoDialog(Context context, Uri uri) {
        Dialog dialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("showProtectionInfoDialog", Context.class, Uri.class);
                dialog = (Dialog) m.invoke(obj, context, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    public Dialog showSecureTimerInvalidDialog(Context context, OnClickListener listener, OnDismissListener dismiss) {
        Dialog dialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("showSecureTimerInvalidDialog", Context.class,
                        OnClickListener.class, OnDismissListener.class);
                dialog = (Dialog) m.invoke(obj, context, listener, dismiss);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    public Dialog showConsumeDialog(Context context, OnClickListener listener, OnDismissListener dismiss) {
        Dialog dialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("showConsumeDialog", Context.class, OnClickListener.class,
                        OnDismissListener.class);
                dialog = (Dialog) m.invoke(obj, context, listener, dismiss);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    public Dialog showLicenseAcquisitionDialog(Context context, Uri uri, OnDismissListener dismiss) {
        Dialog dialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("showLicenseAcquisitionDialog", Context.class, Uri.class,
                        OnDismissListener.class);
                dialog = (Dialog) m.invoke(obj, context, uri, dismiss);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    /**
     * The default of -1 is returned for a missing class, a failed call or a non-Integer result, so
     * callers cannot tell these cases apart from a real -1 returned by the client.
     */
    public Integer checkRightsStatusForTap(Uri uri, int action) {
        Integer number = -1;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("checkRightsStatusForTap", Uri.class, int.class);
                number = (Integer) m.invoke(obj, uri, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    /**
     * isMtkAllMethodExist does not probe this signature, the Uri overload of checkRightsStatus, or
     * getMetadata, so these can still return their defaults when isDrmEnabled is true.
     */
    public Integer checkRightsStatus(String path, int action) {
        Integer number = -1;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("checkRightsStatus", String.class, int.class);
                number = (Integer) m.invoke(obj, path, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public Integer checkRightsStatus(Uri uri, int action) {
        Integer number = -1;
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("checkRightsStatus", Uri.class, int.class);
                number = (Integer) m.invoke(obj, uri, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public Boolean hasCountConstraint(String filePath) {
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("hasCountConstraint", String.class);
                // Returns the boxed result directly, so a null from the client reaches the caller
                // as null rather than false.
                return (Boolean) m.invoke(obj, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public ContentValues getMetadata(String path) {
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("getMetadata", String.class);
                return (ContentValues) m.invoke(obj, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getMethod(Uri uri) {
        if (MtkDrmManagerClient != null) {
            try {
                Method m = MtkDrmManagerClient.getMethod("getMethod", Uri.class);
                // Unboxing a null return throws NullPointerException, which is caught, so the
                // method returns -1.
                return (Integer) m.invoke(obj, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Both parts must hold: ro.hardware, lowercased, must contain "mt", and at least one of two
     * properties must parse as true. For example, "MTxx" becomes "mtxx" and passes, with
     * ro.drm.enable set to "TRUE" giving true, because parseBoolean ignores case.
     */
    public static boolean isMtkDeviceSupport() {
        boolean isMtkSupport = false;
        String plat = getPlatformInfo();
        if (plat != null && plat.toLowerCase().contains("mt")) {
            //read drm enable info from 'ro_drm_enable'
            boolean is_kk_drmtrue = Boolean.parseBoolean(SystemProperties.get("ro_drm_enable", "false"));

            //read drm enable info from 'ro.drm.enable'
            boolean is_l_drmtrue = Boolean.parseBoolean(SystemProperties.get("ro.drm.enable", "false"));
            // Either property is enough; an unset property falls back to "false", so a device with
            // neither property set reports no support.
            isMtkSupport = is_kk_drmtrue || is_l_drmtrue;
        }
        LogD(TAG, "isMtkDeviceSupport:" + isMtkSupport);
        return isMtkSupport;
    }

    private static String getPlatformInfo() {
        return SystemProperties.get("ro.hardware");
    }

    /**
     * Uses a local Class that shadows the instance field, because this static check has no
     * instance to work with.
     */
    public static boolean isMtkAllMethodExist() {
        Class<?> MtkDrmManagerClient = null;
        try {
            MtkDrmManagerClient = Class.forName(MTK_DrmManagerClient);
        } catch (ClassNotFoundException e) {
            // The local variable is still null at this point, so the log message always shows null
            // rather than the class name.
            LogE(TAG, "MtkDrmManagerClient ClassNotFoundException:" + MtkDrmManagerClient);
            return false;
        }
        try {
            // getMethod finds only public methods, including inherited ones. It throws
            // NoSuchMethodException at the first one missing, so the remaining lookups are skipped
            // and the method reports false.
            MtkDrmManagerClient.getMethod("getInstance", Context.class);
            MtkDrmManagerClient.getMethod("isDrm", String.class);
            MtkDrmManagerClient.getMethod("isDrmSD", String.class);
            MtkDrmManagerClient.getMethod("showProtectionInfoDialog", Context.class, Uri.class);
            MtkDrmManagerClient.getMethod("showSecureTimerInvalidDialog", Context.class, OnClickListener.class,
                    OnDismissListener.class);
            MtkDrmManagerClient.getMethod("showConsumeDialog", Context.class, OnClickListener.class,
                    OnDismissListener.class);
            MtkDrmManagerClient.getMethod("showLicenseAcquisitionDialog", Context.class, Uri.class,
                    OnDismissListener.class);
            MtkDrmManagerClient.getMethod("checkRightsStatusForTap", Uri.class, int.class);
            MtkDrmManagerClient.getMethod("hasCountConstraint", String.class);
            MtkDrmManagerClient.getMethod("getMethod", Uri.class);
            return true;
        } catch (Exception e) {
            LogD(TAG, "MtkDrmManagerClient methods can't be found.");
            return false;
        }
    }

    /**
     * DEBUG is a compile-time true constant, so every debug and error message is logged; setting
     * it to false silences both helpers together.
     */
    private static void LogD(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    private static void LogE(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }
}
