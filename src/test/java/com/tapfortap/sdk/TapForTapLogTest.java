package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TapForTapLogTest {

    private int logged(TapForTapLog.LogLevel level) {
        ShadowLog.clear();
        TapForTapLog.setLogLevel(level);
        TapForTapLog.v("tag", "v");
        TapForTapLog.d("tag", "d");
        TapForTapLog.i("tag", "i");
        TapForTapLog.w("tag", "w");
        TapForTapLog.e("tag", "e");
        return ShadowLog.getLogsForTag("tag").size();
    }

    @Test
    public void aMessageIsWrittenAtOrAboveTheLevelAndOffWritesNothing() {
        assertEquals(5, logged(TapForTapLog.LogLevel.VERBOSE));
        assertEquals(2, logged(TapForTapLog.LogLevel.WARNING));
        assertEquals(1, logged(TapForTapLog.LogLevel.ERROR));
        assertEquals(0, logged(TapForTapLog.LogLevel.OFF));
    }

    @Test
    public void theLevelComesFromTheManifestMetaDataElseWarning() {
        TapForTapLog.setLogLevel(TapForTapLog.LogLevel.VERBOSE);
        TapForTapLog.initialize(RuntimeEnvironment.getApplication());
        assertEquals(2, logged(TapForTapLog.LogLevel.WARNING));

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName);
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("LOG_LEVEL", "DEBUG");
        TapForTapLog.initialize(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
        TapForTapLog.d("tag", "d");
        TapForTapLog.v("tag", "v");
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
        assertTrue(ShadowLog.getLogsForTag("tag").get(0).msg.equals("d"));
    }
}
