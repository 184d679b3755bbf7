/*
 * Checks two access rules: how TslOpenHelper.checkAuthTime judges a time in seconds against a
 * key's list of start and end windows, and how AuthCheckManager reads the licence flag and the
 * NFC_OPEN service from the check JSON stored through SdkPreferences. The first test builds beans
 * with the windows helper and asserts the code returned for each case. The second stores one JSON,
 * reads it through a single manager, then overwrites the JSON and reads it again through that same
 * manager.
 */
package com.dorsario.lock.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorsario.lock.Phone;
import com.dorsario.lock.sdk.check.AuthCheckManager;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {

    /**
     * Builds a bean whose Time list holds one window per pair of arguments, read as start then
     * end, so it expects an even count; no arguments give an empty list, not a null one.
     */
    private static TerminusOpenAuthBean windows(long... startsAndEnds) {
        TerminusOpenAuthBean bean = new TerminusOpenAuthBean();
        bean.mAuthInfo = new TerminusOpenAuthBean.AuthInfo();
        bean.mAuthInfo.Time = new ArrayList<>();
        for (int i = 0; i < startsAndEnds.length; i += 2) {
            TerminusOpenAuthBean.AuthTime time = new TerminusOpenAuthBean.AuthTime();
            time.StartTime = startsAndEnds[i];
            time.EndTime = startsAndEnds[i + 1];
            bean.mAuthInfo.Time.add(time);
        }
        return bean;
    }

    @Test
    public void authTimeWindows() {
        // Worked cases: 15 inside 10–20 gives 0, 5 before the only window is not in time, and 25
        // between 20 and 30 is not in time either.
        assertEquals(0, TslOpenHelper.checkAuthTime(windows(10, 20), 15));
        assertEquals(TslConstants.TSL_ERROR_KEY_NOT_IN_TIME, TslOpenHelper.checkAuthTime(windows(10, 20), 5));
        assertEquals(TslConstants.TSL_ERROR_KEY_NOT_IN_TIME, TslOpenHelper.checkAuthTime(windows(10, 20, 30, 40), 25));
        // A time equal to the last window's end (40) already counts as over time.
        assertEquals(TslConstants.TSL_ERROR_KEY_OVER_TIME, TslOpenHelper.checkAuthTime(windows(10, 20, 30, 40), 40));
        // With an end of 0 on the last window, 99, which is past every start and end, still
        // passes.
        assertEquals(0, TslOpenHelper.checkAuthTime(windows(10, 20, 30, 0), 99));
        // A null Time list, unlike an empty one, is answered with -1.
        TerminusOpenAuthBean none = windows();
        none.mAuthInfo.Time = null;
        assertEquals(-1, TslOpenHelper.checkAuthTime(none, 15));
    }

    @Test
    public void licenceAndServicesComeFromTheCheckResult() throws Exception {
        Context app = Phone.start();
        SdkPreferences.setCheckJson(app, "{\"AppKey\":{\"IsAvailable\":false},\"Services\":["
                + "{\"ServiceKey\":\"NFC_OPEN\",\"EndTime\":1000}]}");
        AuthCheckManager check = AuthCheckManager.getInstance(app);
        assertFalse(check.checkSdkAuthorized());
        assertFalse(check.isNfcOpen());
        // The same manager instance sees the new JSON, so its answers are not fixed when
        // getInstance runs; NFC_OPEN is found after another service, so its position in the list
        // does not matter.
        SdkPreferences.setCheckJson(app, "{\"AppKey\":{\"IsAvailable\":true},\"Services\":["
                + "{\"ServiceKey\":\"OTHER\",\"EndTime\":4102444800},{\"ServiceKey\":\"NFC_OPEN\",\"EndTime\":4102444800}]}");
        assertTrue(check.checkSdkAuthorized());
        assertTrue(check.isNfcOpen());
    }
}
