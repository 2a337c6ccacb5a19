/*
 * Starts the app with a pairing already saved, as on any start after the first. It checks that
 * ConfigComponent loaded the saved id and both keys, and that the screen goes straight to "is
 * running ..." with the id hidden.
 */
package de.jalderex.kopiermaschine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaterStartTest {

    @Test
    public void usesTheSavedPairingWithoutSendingAKey() throws Exception {
        AppHost host = new AppHost();
        // startPaired writes the properties file before the activity is built, so the app reads
        // the pairing at startup.
        host.startPaired();

        ConfigComponent config = ConfigComponent.getInstance(null);
        assertEquals(host.own.id, config.getDeviceId());
        assertArrayEquals(host.own.keys.getPrivate().getEncoded(), config.getOwnPrivateKey().getEncoded());
        assertArrayEquals(host.other.keys.getPublic().getEncoded(), config.getOtherPublicKey().getEncoded());
        assertEquals("is running ...", host.screenText(R.id.actionTextView));
        assertEquals(View.INVISIBLE, host.activity.get().findViewById(R.id.deviceIdTextView).getVisibility());
        // a key sent by this start would wait for a partner: a new device would be paired with it
        TestDevice newDevice = new TestDevice();
        newDevice.sendKey();
        assertEquals("0", newDevice.phaseTwo());
    }
}
