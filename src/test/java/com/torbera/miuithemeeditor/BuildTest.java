/*
 * Checks three start-up paths under Robolectric: the SevenZip extraction calls on a zip built in
 * memory, the static analytics handler that passes an event to AnalyticsConnectorImpl, and a
 * launcher start of MainActivity after TestSupport.standInCertificate, which must end with the
 * app's process killed. Files go only into the TemporaryFolder rule, which JUnit empties after
 * every test, so no test sees another's output.
 */
package com.torbera.miuithemeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Process;

import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.analytics.connector.zzb;
import com.google.firebase.events.Event;
import com.torbera.SevenZip.SevenZip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The native 7za calls, the analytics hand-over and the start as a phone does it.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sevenZipExtractsThemeParts() throws Exception {
        // A LinkedHashMap keeps insertion order, so the zip holds five entries in this order. The
        // archive has two lockscreen previews, an icons preview, a root description.xml and a
        // second description.xml under wallpaper/.
        Map<String, byte[]> parts = new LinkedHashMap<>();
        parts.put("description.xml", TestSupport.description("Alpha").getBytes());
        parts.put("preview/preview_lockscreen_0.jpg", TestSupport.png(Color.BLUE, 4, 4));
        parts.put("preview/preview_lockscreen_1.png", TestSupport.png(Color.RED, 4, 4));
        parts.put("preview/preview_icons_0.png", TestSupport.png(Color.RED, 4, 4));
        parts.put("wallpaper/description.xml", "<theme/>".getBytes());
        File mtz = tmp.newFile("t.mtz");
        try (FileOutputStream out = new FileOutputStream(mtz)) {
            out.write(TestSupport.zip(parts));
        }
        SevenZip sevenZip = new SevenZip();

        File all = tmp.newFolder("all");
        // A return of 0 is the success value these calls are checked against. Comparing one
        // entry's bytes proves content is written, and the file under wallpaper/ proves nested
        // folders are created.
        assertEquals(0, sevenZip.extract(mtz, all));
        assertArrayEquals(parts.get("preview/preview_lockscreen_1.png"),
                Files.readAllBytes(new File(all, "preview/preview_lockscreen_1.png").toPath()));
        assertTrue(new File(all, "wallpaper/description.xml").isFile());

        File data = tmp.newFolder("data");
        // Three previews are in the archive, yet exactly one file must land, and its name must
        // start with preview_lockscreen_. Which of the two lockscreen files is kept is not pinned
        // down here.
        assertEquals(0, sevenZip.EXPreviewImg(mtz, data));
        String[] kept = data.list();
        assertEquals(1, kept.length);
        assertTrue(kept[0], kept[0].startsWith("preview_lockscreen_"));

        // Only the root description.xml, next to the picture.
        assertEquals(0, sevenZip.EXPreviewDes(mtz, data));
        // The text must match the root description exactly, byte for byte, as read back through
        // readString.
        assertEquals(TestSupport.description("Alpha"), Files.readString(new File(data, "description.xml").toPath()));
        // Two names in data: the picture from EXPreviewImg and the description just written. This
        // shows the second call adds to the folder instead of clearing it.
        assertEquals(2, data.list().length);
    }

    @Test
    public void zzbHandsEventToConnector() {
        Event<String> event = new Event<>(String.class, "opened");
        // assertSame checks identity, so the handler must hand on the very Event object it
        // received, not a copy or an equal event.
        zzb.zza.handle(event);
        assertSame(event, AnalyticsConnectorImpl.getLastEvent());
    }

    @Test
    public void launchWithOtherCertificateEndsApp() {
        TestSupport.standInCertificate();
        // Checking the kill flag first shows it starts clear for this pid, so the true seen after
        // the launch comes from this start.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Under Robolectric the loading goes on: let it end before the next test.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof SelectFragment);
    }
}
