/*
 * Checks that the ids held in Resources2's nested holder classes still point at resources of the
 * same type and entry name in the built app. check reads each static int field by reflection and
 * compares "type/name" with what Resources reports for that id, using the name as the failure
 * message.
 */
package com.soltevo.android.turbobrowserlib;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Resources2Test {

    /** Every numeric id that the code reads still names the resource of the same name. */
    @Test
    public void pinnedIdsNameTheirResources() throws Exception {
        check(Resources2.IdResources.class, "id", "addrbar", "debug_console_layout", "favico", "progressBar",
                "toolbar", "web_prog", "web_view", "windows");
        check(Resources2.LayoutResources.class, "layout", "turbo_webview_tab", "web_browser");
        check(Resources2.StringResources.class, "string", "certificateDateInvalid", "certificateErrorProceed_q",
                "certificateExpired", "certificateInvalid", "certificateNotIssuedByTrustedAuthority",
                "certificateNotYetValid", "hostnameMismatched", "nothanks", "popup", "seeSettings", "yescontinue");
    }

    private static void check(Class<?> holder, String type, String... names) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String name : names) {
            // getInt(null) reads a static field; a name missing from the holder throws
            // NoSuchFieldException and fails the test.
            int id = holder.getField(name).getInt(null);
            assertEquals(name, type + "/" + name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
        }
    }
}
