package com.dorsario.lock.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dorsario.lock.Phone;
import com.dorsario.lock.library.command.SecretCommand;
import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.keydb.LockKeyDao;
import com.dorsario.lock.library.response.OpenLockBasicResponse;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.util.LockCipher;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.util.HexUtils;
import com.dorsario.lock.stubs.LockDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockProtocolTest {
    static final String PAIR = "0123456789ABCDEF01234567";
    static final String CIPHER = "a1b2c3d4e5f6" + "654321" + PAIR + "000102" + "12" + "00000000000000";

    @Before
    public void setUp() throws Exception {
        Phone.start();
    }

    @Test
    public void parseCipherSplitsTheFields() {
        TerminusCipherToKeyEntity entity = Utils.parseCipher(CIPHER);
        assertEquals("A1:B2:C3:D4:E5:F6", entity.getLockAddress());
        assertEquals("654321", entity.getPassword());
        assertEquals(PAIR, entity.getPairAddress());
        assertEquals("000102", entity.getAddressIndex());
        assertEquals("12", entity.getLockCategory());
        assertNull(Utils.parseCipher(CIPHER.substring(1)));
        assertNull(Utils.parseCipher("zz" + CIPHER.substring(2)));
        assertNull(Utils.parseCipher(CIPHER.substring(0, 20) + "g" + CIPHER.substring(21)));
    }

    @Test
    public void secretCommandIsEncryptedAndSplitIntoPackets() throws Exception {
        SecretCommand command = new SecretCommand(CIPHER, "113800138000");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Iterator<byte[]> packets = command.iterator();
        while (packets.hasNext()) {
            byte[] packet = packets.next();
            if (packets.hasNext()) {
                assertEquals(17, packet.length);
            }
            all.write(packet);
        }
        String sent = all.toString("UTF-8");
        assertTrue(sent.endsWith("113800138000\u000b|}~"));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("6543216543216543".getBytes("UTF-8"), "AES"));
        String body = new String(aes.doFinal(HexUtils.fromHex(sent.substring(0, 96))), "UTF-8");
        assertEquals("0" + PAIR + "654321", body.substring(0, 31));
        assertEquals("0001025", body.substring(41));
    }

    @Test
    public void passwordShiftRoundTripsAndKeysSurviveTheDatabase() {
        String shifted = LockCipher.shiftDigits("1234560000000000", "012345678");
        assertFalse(shifted.equals("1234560000000000"));
        assertEquals("1234560000000000", LockCipher.unshiftDigits(shifted, "012345678"));

        Context context = RuntimeEnvironment.getApplication();
        PairLockResponse key = new PairLockResponse("A1:B2:C3:D4:E5:F6");
        key.setPairKey(PAIR);
        key.parse(lockBody() + "ABC123MSUCC" + "V1T01");
        LockKeyDao.getInstance(context).saveKey("lock", key);
        PairLockResponse stored = LockKeyDao.getInstance(context).queryById("A1:B2:C3:D4:E5:F6");
        assertEquals("ABC123", stored.getSecret());
        assertEquals("007123", stored.getMacAddressIndex());
        assertEquals(PAIR, stored.getPairKey());
    }

    @Test
    public void responsesMapTheSharedTokens() {
        Context context = RuntimeEnvironment.getApplication();
        OpenLockBasicResponse response = new OpenLockBasicResponse("A1:B2:C3:D4:E5:F6");
        assertTrue(response.isEnd("xxfailsxx"));
        response.parse("xxfailsxx");
        assertEquals(4001, response.getErrCode());
        response.parse("LOSEfails");
        assertEquals(3008, response.getErrCode());
        response.parse("faild");
        assertEquals(4004, response.getErrCode());
        assertFalse(response.isEnd(lockBody()));
        assertTrue(response.isEnd(lockBody() + "PSUCC"));
        response.parse(lockBody() + "PSUCC");
        assertTrue(response.isSuccess());
        assertEquals("CHIP00000000000000000001", response.getChipId());
        PairLockResponse shortFrame = new PairLockResponse("A1:B2:C3:D4:E5:F6");
        shortFrame.parse("ABC123MSUCC");
        assertEquals(100004, shortFrame.getErrCode());
        response.parse("no marker");
        assertEquals(100004, response.getErrCode());
        assertEquals(context.getString(com.dorsario.lock.sdk.R.string.key_error_password_error),
                Response.getErrorDescription(context, 4001));
        assertEquals("Unknown error", Response.getErrorDescription(context, 12345));
    }

    @Test
    public void aDroppedSocketRefusesLaterSends() throws Exception {
        new LockDevice(CIPHER, false);
        List<Object> heard = Collections.synchronizedList(new ArrayList<>());
        LockOpenCallBack listener = new LockOpenCallBack() {
            @Override public void onSuccess(Response response) { heard.add("ok"); }
            @Override public void onError(int errorCode) { heard.add(errorCode); }
        };
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothSocketManager socket = new BluetoothSocketManager(adapter, new SecretCommand(CIPHER, "113800138000"),
                new OpenLockResponse("A1:B2:C3:D4:E5:F6"), listener);
        socket.connect(adapter.getRemoteDevice("A1:B2:C3:D4:E5:F6"), false);
        Phone.await(() -> heard.contains("ok"));
        LockDevice.removeAll();
        Phone.await(() -> heard.contains(200021));
        socket.send(new SecretCommand(CIPHER, "113800138000"), new OpenLockResponse("A1:B2:C3:D4:E5:F6"), listener);
        assertEquals(Response.ERROR_OPENING, heard.get(heard.size() - 1));
    }

    /** 56 characters as OpenLockResponse.parseBody reads them. */
    static String lockBody() {
        return "CHIP00000000000000000001" + "5" + "0A" + "7" + "c" + PAIR + "123";
    }
}
