/*
 * An app's part on the stand-in MediaTek phone: mvn -q test -Dtest=Example [-Dfiles=a.dcf,b.dcf]
 */
import android.drm.DrmStore;
import android.net.Uri;
import android.os.SystemProperties;

import com.jalrarel.drm.frameworks.MtkDrmManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // These two properties make the Robolectric device look like the MediaTek phone with DRM
        // on, so isDrmEnabled prints true.
        SystemProperties.set("ro.hardware", "mt6765");
        SystemProperties.set("ro.drm.enable", "true");
        MtkDrmManager drm = new MtkDrmManager(RuntimeEnvironment.getApplication());
        System.out.println("isDrmEnabled: " + MtkDrmManager.isDrmEnabled());
        // The files property is split on bare commas with no trimming, so a space after a comma
        // stays in the next path; without the property the two example files are used.
        for (String path : System.getProperty("files", "examples/cd.dcf,examples/sd.dcf").split(",")) {
            // Each call reads the file on its own, so a path that is missing or does not end in
            // ".dcf" gives the not-DRM answers in every column.
            System.out.println(path + ": isDrm=" + drm.isDrm(path) + " isSDType=" + drm.isSDType(path)
                    + " getMethod=" + drm.getMethod(Uri.fromFile(new File(path)))
                    + " checkRightsStatus(play)=" + drm.checkRightsStatus(path, DrmStore.Action.PLAY)
                    + " hasCountConstraint=" + drm.hasCountConstraint(path) + " getMetadata=" + drm.getMetadata(path));
        }
    }
}
