/*
 * Tests the NFC card emulation path: NfcReader wraps a CardEmulationService set up by Robolectric,
 * tap presents a lock MAC to it and returns the service's answers in order. Each test logs in
 * behind a licence that does or does not include the NFC_OPEN service, then compares answer bytes
 * or prefixes and checks the open log requests the cloud received.
 */
package com.dorsario.lock.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsario.lock.Phone;
import com.dorsario.lock.library.util.LockCipher;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.nfc.CardEmulationService;
import com.dorsario.lock.sdk.nfc.NfcCardManager;
import com.dorsario.lock.sdk.util.HexUtils;
import com.dorsario.lock.stubs.NfcReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {
    /**
     * A service entry passed to initBehindLicence so that the licence includes NFC_OPEN.
     */
    private static final String NFC_OPEN = "{\"ServiceKey\":\"NFC_OPEN\",\"EndTime\":4102444800}";
    private NfcReader reader;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        reader = new NfcReader(Robolectric.setupService(CardEmulationService.class));
    }

    private void login(TerminusOpenSDK sdk) throws Exception {
        Phone.login(sdk, Phone.ALICE);
    }

    @Test
    public void aTapOnAStoredKeyOpensAndLogs() throws Exception {
        login(Phone.initBehindLicence(NFC_OPEN));
        List<byte[]> answers = reader.tap("A1B2C3D4E5F6", true);
        // The third answer starts with 010310, and its bytes 3 to 18, sixteen bytes in all, must
        // equal the hex-decoded LockCipher.encrypt output for these inputs.
        assertEquals("0104060B0B0B0B0B0B", HexUtils.toHex(answers.get(1)));
        byte[] key = answers.get(2);
        assertEquals("010310", HexUtils.toHex(key).substring(0, 6));
        assertArrayEquals(HexUtils.fromHex(LockCipher.encrypt("02654321" + "01234567", "6543216543216543")),
                Arrays.copyOfRange(key, 3, 19));
        Phone.await(() -> Phone.cloud.uploadedLogs().toString().contains("\"Protocol\":\"NFC\""));
        assertTrue(Phone.cloud.uploadedLogs().toString().contains("\"Result\":2003"));
    }

    @Test
    public void aTapOnAnUnknownLockIsRejected() throws Exception {
        login(Phone.initBehindLicence(NFC_OPEN));
        List<byte[]> answers = reader.tap("001122334455", true);
        // An unknown MAC gets the 0105 prefix, and 500 ms later no open log upload has been
        // requested.
        assertEquals("0105", HexUtils.toHex(answers.get(2)).substring(0, 4));
        Thread.sleep(500);
        assertFalse(Phone.cloud.requests().contains("/OpenApi/Upload/OpenLog"));
    }

    @Test
    public void timeLimitedKeysAreCheckedAndALateLookupStaysInItsTap() throws Exception {
        Phone.login(Phone.initBehindLicence(NFC_OPEN), Phone.CAROL);
        // CAROL's two time-limited keys at FA and FC are answered with the same 0105 prefix as an
        // unknown lock.
        assertEquals("0105", HexUtils.toHex(reader.tap("A1B2C3D4E5FA", true).get(2)).substring(0, 4));
        assertEquals("0105", HexUtils.toHex(reader.tap("A1B2C3D4E5FC", true).get(2)).substring(0, 4));

        // Blocks NfcCardManager's private executor with a task that waits on the latch, so the
        // lookup for the FB tap can run only after the reader has left.
        Field executor = NfcCardManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        CountDownLatch lookups = new CountDownLatch(1);
        ((ExecutorService) executor.get(NfcCardManager.getInstance())).execute(() -> {
            try {
                lookups.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        reader.enter("A1B2C3D4E5FB");
        reader.leave();
        lookups.countDown();
        Thread.sleep(300);
        // Once the late lookup has run, a tap on an unknown lock still gets 0105 and a new FB tap
        // gets 0103, so the late result does not carry over into later taps.
        assertEquals("0105", HexUtils.toHex(reader.tap("001122334455", true).get(2)).substring(0, 4));
        assertEquals("0103", HexUtils.toHex(reader.tap("A1B2C3D4E5FB", true).get(2)).substring(0, 4));
    }

    @Test
    public void withoutTheNfcServiceThePhoneStaysSilent() throws Exception {
        login(Phone.initBehindLicence(""));
        // Without NFC_OPEN in the licence, the service gives no first answer at all.
        assertNull(reader.tap("A1B2C3D4E5F6", true).get(0));
    }
}
