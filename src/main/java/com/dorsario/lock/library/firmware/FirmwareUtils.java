/*
 * Turns firmware text files into checksummed hex records and an encrypted authorization string for
 * a lock. buildFirmwareBean reads the code file by line with readLines, and the EEPROM file as
 * 256-character chunks with readCodeChunks and readStreamContent. It passes each list through
 * buildHexRecords, which totals bytes with sumHexBytes. The last element of each record list, a
 * checksum, goes into the tail of the authorization string. listCodeFiles finds candidate input
 * files, and no method keeps state.
 */
package com.dorsario.lock.library.firmware;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.keydb.LockKeyDao;
import com.dorsario.lock.library.util.LockCipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Firmware helpers for parsing local code/EEPROM files.
 */
public class FirmwareUtils {

    /**
     * Sums the string's two-character hex bytes modulo 256, so "0102FF" gives 1+2+255=258, which
     * is 0x02. An odd trailing character is ignored by the integer division, and a non-hex pair
     * throws NumberFormatException to the caller.
     */
    private static int sumHexBytes(String hexLine) {
        int checksum = 0;
        // checksum
        int[] tempByteArray = new int[hexLine.length() / 2];
        for (int i = 0; i < tempByteArray.length; i++) {
            tempByteArray[i] = Integer.parseInt(hexLine.substring(i * 2, i * 2 + 2), 16);
        }
        for (int i = 0; i < tempByteArray.length; i++) {
            checksum = checksum + tempByteArray[i];
            checksum = checksum & 0xFF;
        }
        return checksum;
    }

    /**
     * Returns the file's non-empty lines in order, or null when the path is not an existing
     * regular file. After an exception, it returns the lines read so far.
     */
    public static List<String> readLines(Context context, String filePath) {
        FileReader fr = null;
        BufferedReader br = null;
        List<String> strLines = null;
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                // 初始化输入流
                fr = new FileReader(filePath);
                br = new BufferedReader(fr);
                strLines = new ArrayList<String>();
                String temp = null;
                // 读数据
                while ((temp = br.readLine()) != null) {
                    temp.replace(" ", "");
                    if (!TextUtils.isEmpty(temp))
                        strLines.add(temp);
                }
                return strLines;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                br.close();
                fr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strLines;
    }

    /**
     * 生成十六进制记录：每条以“:”开头，附加长度前缀和8位校验码，末尾追加整体校验码
     *
     * @param hexLines 原始数据
     * @return 记录列表，输入为空时返回null
     */
    @SuppressLint("DefaultLocale")
    public static List<String> buildHexRecords(List<String> hexLines) {
        List<String> records = null;

        if (hexLines != null && hexLines.size() >= 1) {
            records = new ArrayList<String>();
            int checksum = 0;
            for (String hexitem : hexLines) {
                if (hexitem == null || hexitem.equals(""))
                    continue;
                String record = hexitem.replace(" ", "");
                if (record.equals(""))
                    continue;
                int dataLength = record.length();
                // The running total covers the raw data bytes only, before the length prefix is
                // added.
                checksum = checksum & 0xFF;
                checksum = checksum + sumHexBytes(record);
                checksum = checksum & 0xFF;
                // The prefix is the byte count as four uppercase hex digits plus "0000", so "0102"
                // becomes "000200000102".
                String lengthPrefix = Integer.toHexString(dataLength / 2).toUpperCase();
                if (lengthPrefix.length() < 4) {
                    int tempZeroCount = 4 - lengthPrefix.length();
                    for (int j = 0; j < tempZeroCount; j++) {
                        lengthPrefix = "0" + lengthPrefix;
                    }
                }
                lengthPrefix = lengthPrefix + "0000";
                record = lengthPrefix + record;

                int[] tempByteArray = new int[record.length() / 2];
                for (int i = 0; i < tempByteArray.length; i++) {
                    tempByteArray[i] = Integer.parseInt(record.substring(i * 2, i * 2 + 2), 16);
                    tempByteArray[i] = tempByteArray[i] & 0XFF;
                }
                int byteSum = 0;
                for (int k = 0; k < tempByteArray.length; k++) {
                    byteSum += tempByteArray[k];
                }
                byteSum = byteSum & 0xFF;
                // This is the two's complement of the byte sum. For "000200000102" the sum is 5,
                // and 0x100-5=0xFB gives ":000200000102FB". The mask turns a sum of 0 into 00.
                byteSum = 0x100 - byteSum;
                byteSum = byteSum & 0xFF;
                String recordChecksum = Integer.toHexString(byteSum).toUpperCase();
                if (recordChecksum.length() == 1) {
                    recordChecksum = "0" + recordChecksum;
                }
                record = ":" + record + recordChecksum;
                records.add(record);
            }

            // The complemented overall total is appended as a bare two-digit element with no
            // colon. For "0102" it is 0x100-3=0xFD. When every line is blank, the list holds only
            // "00".
            checksum = checksum & 0xFF;
            checksum = 0x100 - checksum;
            checksum = checksum & 0xFF;
            String cksm = Integer.toHexString(checksum).toUpperCase();
            if (cksm.length() == 1)
                cksm = "0" + cksm;
            records.add(cksm);
        }
        return records;
    }

    @SuppressLint("DefaultLocale")
    public static String readStreamContent(InputStream ins) {
        InputStreamReader iis = null;
        BufferedReader br = null;
        StringBuffer buffer = null;
        String temp = null;
        try {
            iis = new InputStreamReader(ins);
            br = new BufferedReader(iis);
            buffer = new StringBuffer("");
            while ((temp = br.readLine()) != null) {
                temp = temp.trim().replace(" ", "").toUpperCase();
                buffer.append(temp);
            }
            iis.close();
            br.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Splits the file's hex string into 256-character chunks, so 512 characters give two chunks. A
     * length that is not a multiple of 256, or a missing file, yields null, and an empty file
     * yields an empty list.
     */
    public static List<String> readCodeChunks(Context context, String filePath) {
        List<String> indexsCode = null;
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                FileInputStream ins = new FileInputStream(file);
                String allCode = readStreamContent(ins);
                if (allCode != null && allCode.length() % 0x100 == 0) {
                    indexsCode = new ArrayList<String>();
                    for (int i = 0; i < allCode.length() / 0x100; i++) {
                        indexsCode.add(allCode.substring(i * 0x100, (i + 1) * 0x100));
                    }
                }
                return indexsCode;
            }
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indexsCode;
    }

    /**
     * Returns null when both paths are empty, when codeFile is null, or when neither file exists.
     * The code file name must split on "_" into at least four parts, and an EEPROM name into at
     * least six.
     */
    public static FirmwareBean buildFirmwareBean(String doorKeyId, Context context, String codeFile, String eepromFile) {
        FirmwareBean firmwareBean = null;
        String firstHalf_keyBit = LockKeyDao.getInstance(context).queryById(doorKeyId).getSecret();
        // A secret that is missing, empty or not six characters after trimming is replaced by a
        // fixed six-digit default.
        if (firstHalf_keyBit == null || TextUtils.isEmpty(firstHalf_keyBit) || (firstHalf_keyBit.trim().length() != 6)) {
            firstHalf_keyBit = "123456";
        }
        String lastHalf_a4_lastData = "000000000000";

        File codeTxtFile = null;
        File eepromTxtFile = null;
        if (codeFile != null) {
            codeTxtFile = new File(codeFile);
        }
        if (eepromFile != null) {
            eepromTxtFile = new File(eepromFile);
        }
        if (TextUtils.isEmpty(codeFile) && TextUtils.isEmpty(eepromFile))
            //当Code & EEPROM 文件路径 不存在时，直接返回null
            return firmwareBean;

        if (codeTxtFile == null && eepromTxtFile == null) {
            return firmwareBean;
        } else if (codeTxtFile == null || !codeTxtFile.exists() && (eepromTxtFile == null || !eepromTxtFile.exists())) {
            // The code file's name gives the model and version, so a code path is needed.
            return firmwareBean;
        }

        firmwareBean = new FirmwareBean();

        List<String> cCodeList = null;
        if ((codeFile != null) && codeTxtFile.exists()) {
            List<String> tempCodes = FirmwareUtils.readLines(context, codeFile);
            if (AppConfig.DEBUG_LOG())
                Log.i("ClassicFwUtils", "tempCodes Size" + (tempCodes == null ? null : tempCodes.size()));
            if (tempCodes != null) {
                // 生成cCodeList
                cCodeList = FirmwareUtils.buildHexRecords(tempCodes);
                firmwareBean.setEppList(cCodeList);
            }
        }

        List<String> eCodeList = null;
        // A file whose length is not a multiple of 256 leaves eCodeList null, since
        // buildHexRecords returns null for null or empty input.
        if ((eepromFile != null) && eepromTxtFile.exists()) {
            List<String> tempCodes = FirmwareUtils.readCodeChunks(context, eepromFile);
            if (AppConfig.DEBUG_LOG())
                Log.i("ClassicFwUtils", "tempCodes Size" + (tempCodes == null ? null : tempCodes.size()));
            // 生成eCodeList
            eCodeList = FirmwareUtils.buildHexRecords(tempCodes);
            firmwareBean.setCodeList(eCodeList);
        }

        // 文件名以“_”分隔，第3、4段为型号和版本
        String fileName_Code = codeTxtFile.getName().replace(".txt", "");

        // For a name like "x_y_M123_V456.txt", index 2 is the model and index 3 the version.
        String orderString_Code[] = fileName_Code.split("_");

        // Eight digits giving the current year, month, day and hour in the default time zone.
        String signData = new SimpleDateFormat("yyMMddHH").format(new Date());

        String modelCode_Code = orderString_Code[2];

        String version_Code = orderString_Code[3];

        String a0_a3_autherData1 = "9";

        String a0_a3_autherData2 = "0";

        String a0_a3_autherData;
        if (!TextUtils.isEmpty(eepromFile) && eepromTxtFile.exists()) {
            String fileName_Eeprom = eepromTxtFile.getName().replace(".txt", "");

            String orderString_Eeprom[] = fileName_Eeprom.split("_");

            String modelCode_Eeprom = orderString_Eeprom[2];

            String version_Eeprom = orderString_Eeprom[3];

            String a0_a3_autherData3 = "7";

            a0_a3_autherData = a0_a3_autherData1 + firstHalf_keyBit + a0_a3_autherData2
                    + modelCode_Code + version_Code + signData + "0"
                    + modelCode_Eeprom + version_Eeprom + signData
                    + orderString_Eeprom[4] + orderString_Eeprom[5] + a0_a3_autherData3;
        } else {
            // Without an EEPROM file, zero runs and a closing digit fill those fields. A
            // 4-character model and a 4-character version give 1+6+1+4+4+8+9+8+7=48 characters,
            // exactly the three blocks below.
            a0_a3_autherData = a0_a3_autherData1 + firstHalf_keyBit + a0_a3_autherData2
                    + modelCode_Code + version_Code + signData + "000000000" + signData + "0000008";
        }

        // The 16-character key is the secret twice plus its first four characters, so "112233"
        // gives "1122331122331122".
        String secondHalf_keyBit = firstHalf_keyBit + firstHalf_keyBit + firstHalf_keyBit.substring(0, 4);

        // Only the first 48 characters are encrypted, in three 16-character blocks with the same
        // key. A shorter string throws StringIndexOutOfBoundsException.
        String a0_autherData = a0_a3_autherData.substring(0, 16);

        String a1_autherData = a0_a3_autherData.substring(16, 32);

        String a2_autherData = a0_a3_autherData.substring(32, 48);

        String a3_autherData = LockCipher.encrypt(a0_autherData, secondHalf_keyBit)
                + LockCipher.encrypt(a1_autherData, secondHalf_keyBit)
                + LockCipher.encrypt(a2_autherData, secondHalf_keyBit);

        // The last element of each list, the overall checksum, is used, with "00" for a null or
        // empty list.
        String a4_a5_mcuData = "00";
        if (cCodeList != null && cCodeList.size() > 0) {
            a4_a5_mcuData = cCodeList.get(cCodeList.size() - 1);
        }

        String a6_a7_eepromData = "00";
        if (eCodeList != null && eCodeList.size() > 0) {
            a6_a7_eepromData = eCodeList.get(eCodeList.size() - 1);
        }
        // The tail has 16 characters, for example "FD" + "00" + twelve zeros.
        lastHalf_a4_lastData = a4_a5_mcuData + a6_a7_eepromData + lastHalf_a4_lastData;

        firmwareBean.setEpCodeStr(a3_autherData + lastHalf_a4_lastData);
        return firmwareBean;
    }

    /**
     * Returns absolute paths of regular .txt files directly in the directory whose names contain
     * "code", "CODE", "eeprom_" or "EEPROM_". It returns null for a null or missing directory or a
     * failed listing, and an empty list when nothing matches.
     */
    public static List<String> listCodeFiles(File codeFilePath) {
        List<String> codeFilePaths = null;
        if (codeFilePath != null && codeFilePath.exists()) {
            File[] fileList = codeFilePath.listFiles();
            if (fileList != null) {
                codeFilePaths = new ArrayList<String>();
                for (File file : fileList) {
                    String cFilePath = file.getPath();
                    if (file.isFile() && cFilePath.endsWith(".txt") && (file.getName().contains("code") || file.getName().contains("CODE") || file.getName().contains("eeprom_") || file.getName().contains("EEPROM_"))) {
                        codeFilePaths.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return codeFilePaths;
    }
}
