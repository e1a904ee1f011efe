/*
 * Runs MtkDrmManager on a Robolectric device set up as the MediaTek phone, over small ".dcf" files
 * written to a temporary folder whose header lines decide every answer the DrmManagerClient stub
 * gives. Each test calls one manager method and checks the value the stub derives from those
 * headers. Dialog tests press a button through click and read the listener calls recorded in
 * heard. The last test builds a manager with a null context and expects every method to give its
 * fallback of false, -1 or null.
 */
package com.jalrarel.drm.frameworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.drm.DrmStore.Action;
import android.drm.DrmStore.RightsStatus;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MtkDrmManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener calls in the order they happen; JUnit builds a new instance for each test, so the
     * list always starts empty.
     */
    private final List<String> heard = new ArrayList<>();
    private final OnClickListener click = (dialog, which) -> heard.add("click");
    private final OnDismissListener dismiss = dialog -> heard.add("dismiss");
    private MtkDrmManager drm;
    private String cd;
    private String sd;

    /** Plays the MediaTek phone, with a combined-delivery and a separate-delivery file. */
    @Before
    public void setUp() throws IOException {
        // Set again before every test so isDrmEnabled and isMtkDeviceSupport see the MediaTek
        // values; the tests that change them do so after this.
        SystemProperties.set("ro.hardware", "mt6765");
        SystemProperties.set("ro.drm.enable", "true");
        drm = new MtkDrmManager(app);
        // Lists play and ringtone rights with a count of 2, so PLAY and RINGTONE are valid,
        // DISPLAY is not, and hasCountConstraint is true.
        cd = write("cd.dcf", "Method: CD\nContent-Type: audio/mpeg\nRights: play ringtone\nCount: 2");
        // Has no Rights or Count header, so rights come back not acquired, and its Rights-Issuer
        // is what the license dialog opens.
        sd = write("sd.dcf", "Method: SD\nRights-Issuer: http://localhost/rights");
    }

    private String write(String name, String headers) throws IOException {
        File file = folder.newFile(name);
        // The empty line ends the headers, so the stub never reads "body" as a header.
        Files.writeString(file.toPath(), headers + "\n\nbody");
        return file.getPath();
    }

    private static Uri uri(String path) {
        return Uri.fromFile(new File(path));
    }

    private static void click(DialogInterface dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper lets the dismiss listener run before the test asserts on heard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isDrmEnabledOnTheMediaTekPhone() {
        assertTrue(MtkDrmManager.isDrmEnabled());
    }

    @Test
    public void isMtkDeviceSupportNeedsMtHardwareAndAFlag() {
        SystemProperties.set("ro.hardware", "robolectric");
        assertFalse(MtkDrmManager.isMtkDeviceSupport());
        // The hardware is upper case here, so the false result on the next check comes from
        // ro.drm.enable being false.
        SystemProperties.set("ro.hardware", "MT6765");
        SystemProperties.set("ro.drm.enable", "false");
        assertFalse(MtkDrmManager.isMtkDeviceSupport());
        SystemProperties.set("ro_drm_enable", "true");
        assertTrue(MtkDrmManager.isMtkDeviceSupport());
    }

    @Test
    public void bindsToTheClientAndTellsDrmContent() throws IOException {
        assertTrue(drm.isDrm(cd));
        // The headers say CD, but the stub only treats files ending in ".dcf" as DRM, so this file
        // is not DRM.
        assertFalse(drm.isDrm(write("plain.mp3", "Method: CD")));
    }

    @Test
    public void isSDType() {
        assertTrue(drm.isSDType(sd));
        assertFalse(drm.isSDType(cd));
    }

    @Test
    public void getMethod() {
        assertEquals(DrmManagerClient.COMBINED_DELIVERY, drm.getMethod(uri(cd)));
        assertEquals(DrmManagerClient.SEPARATE_DELIVERY, drm.getMethod(uri(sd)));
    }

    @Test
    public void checkRightsStatusGivesEachStatus() throws IOException {
        // RINGTONE is index 2 in the stub's action names, "ringtone", which appears in the Rights
        // header, so the status is valid.
        assertEquals(RightsStatus.RIGHTS_VALID, (int) drm.checkRightsStatus(cd, Action.RINGTONE));
        // DISPLAY maps to "display", which is not in "play ringtone", so this call through the Uri
        // overload gives invalid.
        assertEquals(RightsStatus.RIGHTS_INVALID, (int) drm.checkRightsStatus(uri(cd), Action.DISPLAY));
        // The SD file has headers but no Rights line, so the stub answers not acquired.
        assertEquals(RightsStatus.RIGHTS_NOT_ACQUIRED, (int) drm.checkRightsStatusForTap(uri(sd), Action.PLAY));
        // The stub checks Count: 0 before it looks at the rights list, so PLAY gives expired even
        // though "play" is listed.
        String used = write("used.dcf", "Method: CD\nRights: play\nCount: 0");
        assertEquals(RightsStatus.RIGHTS_EXPIRED, (int) drm.checkRightsStatus(used, Action.PLAY));
    }

    @Test
    public void hasCountConstraint() {
        assertTrue(drm.hasCountConstraint(cd));
        assertFalse(drm.hasCountConstraint(sd));
    }

    @Test
    public void getMetadata() {
        assertEquals("audio/mpeg", drm.getMetadata(cd).getAsString("Content-Type"));
        assertEquals("http://localhost/rights", drm.getMetadata(sd).getAsString("Rights-Issuer"));
    }

    @Test
    public void showProtectionInfoDialogListsTheHeaders() {
        AlertDialog dialog = (AlertDialog) drm.showProtectionInfoDialog(app, uri(cd));
        assertTrue(dialog.isShowing());
        // The message is one "Name: value" line per header, in file order, so the CD file's last
        // header shows as "Count: 2".
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Count: 2"));
    }

    @Test
    public void showLicenseAcquisitionDialogOpensTheRightsIssuer() {
        // The license dialog takes no click listener, so heard only gets "dismiss"; the positive
        // button starts a VIEW intent on the Rights-Issuer value.
        click(drm.showLicenseAcquisitionDialog(app, uri(sd), dismiss), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/rights", intent.getDataString());
        assertEquals(Arrays.asList("dismiss"), heard);
    }

    @Test
    public void showConsumeDialogReachesTheCallersListeners() {
        click(drm.showConsumeDialog(app, click, dismiss), DialogInterface.BUTTON_POSITIVE);
        click(drm.showConsumeDialog(app, click, dismiss), DialogInterface.BUTTON_NEGATIVE);
        // OK calls the caller's listener and then the dialog dismisses; Cancel only cancels, which
        // also dismisses, hence one "click" and two "dismiss".
        assertEquals(Arrays.asList("click", "dismiss", "dismiss"), heard);
    }

    @Test
    public void showSecureTimerInvalidDialog() {
        click(drm.showSecureTimerInvalidDialog(app, click, dismiss), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("click", "dismiss"), heard);
    }

    @Test
    public void everyCallFallsBackWithoutAClient() {
        // A null context is passed on purpose, so every call below is expected to give its
        // fallback instead of a stub answer.
        MtkDrmManager none = new MtkDrmManager(null);
        assertFalse(none.isDrm(cd));
        assertFalse(none.isSDType(sd));
        assertEquals(-1, none.getMethod(uri(cd)));
        assertEquals(-1, (int) none.checkRightsStatus(cd, Action.PLAY));
        assertEquals(-1, (int) none.checkRightsStatus(uri(cd), Action.PLAY));
        assertEquals(-1, (int) none.checkRightsStatusForTap(uri(cd), Action.PLAY));
        assertFalse(none.hasCountConstraint(cd));
        assertNull(none.getMetadata(cd));
        assertNull(none.showProtectionInfoDialog(app, uri(cd)));
        assertNull(none.showLicenseAcquisitionDialog(app, uri(sd), dismiss));
        assertNull(none.showConsumeDialog(app, click, dismiss));
        assertNull(none.showSecureTimerInvalidDialog(app, click, dismiss));
    }
}
