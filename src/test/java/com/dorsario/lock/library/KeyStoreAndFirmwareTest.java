package com.dorsario.lock.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorsario.lock.Phone;
import com.dorsario.lock.library.firmware.FirmwareBean;
import com.dorsario.lock.library.firmware.FirmwareUtils;
import com.dorsario.lock.library.keydb.KeyDatabaseHelper;
import com.dorsario.lock.library.keydb.LockKeyDao;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.util.LockCipher;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreAndFirmwareTest {
    private static final String MAC = "A1:B2:C3:D4:E5:F6";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LockKeyDao dao;

    @Before
    public void setUp() throws Exception {
        Context app = Phone.start();
        dao = LockKeyDao.getInstance(app);
        PairLockResponse paired = new PairLockResponse(MAC);
        paired.setPairKey(LockProtocolTest.PAIR);
        paired.parse(LockProtocolTest.lockBody() + "ABC123MSUCC" + "V1T01");
        dao.saveKey("lock", paired);
    }

    @Test
    public void storedKeyIsModifiedUpdatedAndDeleted() {
        dao.modifyPassword(MAC, "778899");
        assertEquals("778899", dao.queryById(MAC).getSecret());

        OpenLockResponse opened = new OpenLockResponse(MAC);
        opened.parse("0CHIP00000000000000000001" + "3" + "1F" + "7" + "c" + LockProtocolTest.PAIR + "123" + "PSUCC");
        dao.updateOpenDoorState(opened);
        PairLockResponse stored = dao.queryById(MAC);
        assertEquals(3, stored.getBatteryLife());
        assertEquals(31, stored.getAuthCount());
        assertEquals(31, stored.getLocalAuthCount());
        assertTrue(stored.isManaged());
        assertEquals("778899", stored.getSecret());

        dao.deleteById(MAC);
        assertNull(dao.queryById(MAC));
    }

    @Test
    public void firmwarePayloadIsBuiltFromBothFiles() throws Exception {
        File code = folder.newFile("fw_code_LOCKM01_V0102.txt");
        Files.write(code.toPath(), "01 02\n\nA0B0C0\n".getBytes());
        File eeprom = folder.newFile("fw_eeprom_LOCKM02_V0304_A_B.txt");
        char[] chunks = new char[512];
        Arrays.fill(chunks, '0');
        chunks[0] = 'F';
        chunks[1] = 'F';
        Files.write(eeprom.toPath(), new String(chunks).getBytes());
        String hour = new SimpleDateFormat("yyMMddHH").format(new Date());

        FirmwareBean bean = FirmwareUtils.buildFirmwareBean(MAC, Phone.start(), code.getPath(), eeprom.getPath());

        assertEquals(Arrays.asList(":000200000102FB", ":00030000A0B0C0ED", "ED"), bean.getEppList());
        List<String> eepromRecords = bean.getCodeList();
        assertEquals(3, eepromRecords.size());
        assertTrue(eepromRecords.get(0).startsWith(":00800000" + new String(chunks, 0, 256)));
        assertEquals("01", eepromRecords.get(2));
        String plain = "9ABC1230LOCKM01V0102" + hour + "0LOCKM02V0304" + hour + "AB7";
        String key = "ABC123ABC123ABC1";
        assertEquals(LockCipher.encrypt(plain.substring(0, 16), key) + LockCipher.encrypt(plain.substring(16, 32), key)
                + LockCipher.encrypt(plain.substring(32, 48), key) + "ED" + "01" + "000000000000", bean.getEpCodeStr());

        assertNull(FirmwareUtils.buildFirmwareBean(MAC, Phone.start(), folder.getRoot() + "/none_code_a_b.txt",
                folder.getRoot() + "/none_eeprom_a_b_c_d.txt"));
        assertNull(FirmwareUtils.buildFirmwareBean(MAC, Phone.start(), null, eeprom.getPath()));
        assertEquals(Arrays.asList(":000200000102FB", ":00030000A0B0C0ED", "ED"),
                FirmwareUtils.buildFirmwareBean(MAC, Phone.start(), code.getPath(), null).getEppList());
    }

    @Test
    public void upgradesKeepTheReportsAndNeedNoAdapter() throws Exception {
        Context app = Phone.start();
        SQLiteDatabase db = new KeyDatabaseHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO key_report (create_time, result_id, r_data) VALUES (?, ?, ?)", new Object[]{1, 2003, "{}"});
        db.execSQL("ALTER TABLE commonkeys DROP COLUMN key_flag");
        new KeyDatabaseHelper(app).onUpgrade(db, 6, 7);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "key_report"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        db.execSQL("ALTER TABLE commonkeys DROP COLUMN key_flag");
        new KeyDatabaseHelper(app).onUpgrade(db, 4, 7);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        assertEquals("ABC123", dao.queryById(MAC).getSecret());
    }

    @Test
    public void onlyCodeAndEepromTextFilesAreListed() throws Exception {
        File code = folder.newFile("fw_code_M_V.txt");
        File eeprom = folder.newFile("fw_EEPROM_M_V_A_B.txt");
        folder.newFile("notes.txt");
        folder.newFile("fw_code_M_V.bin");
        List<String> listed = FirmwareUtils.listCodeFiles(folder.getRoot());
        listed.sort(null);
        assertEquals(Arrays.asList(eeprom.getAbsolutePath(), code.getAbsolutePath()), listed);
    }
}
