package com.dorsario.lock.library;

import android.util.Log;

import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.util.LockCipher;
import com.dorsario.lock.library.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public abstract class LockCommand {
    private final String type;
    private final TerminusCipherToKeyEntity keyEntity;
    private final String payload;
    private final String commandCode;
    private String pairKey;
    private final String mLockMacAddress;
    private String salt;
    protected static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMddHHmm");
    protected static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("ddHHmm");
    protected static final SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyMMddHHmm");
    private long createdTime;

    public LockCommand(String lockMacAddress, String type) {
        this.type = type;

        if (lockMacAddress != null && lockMacAddress.length() == 64) {
            keyEntity = Utils.parseCipher(lockMacAddress);
            if (AppConfig.DEBUG_LOG()) Log.i("BluetoothGatt", "cipherToKeyEntity: " + keyEntity.toString());
            mLockMacAddress = keyEntity.getLockAddress();
            pairKey = keyEntity.getPairAddress();
            salt = keyEntity.getPassword();
            commandCode = type.substring(0, 1);
            payload = type.substring(1);
        } else {
            mLockMacAddress = lockMacAddress;
            keyEntity = null;
            commandCode = type.substring(0, 1);
            payload = type.substring(1);
        }

        createdTime = System.currentTimeMillis();

    }

    public byte[] encodeBytes() {
        String data = this.buildBody();
        if(AppConfig.DEBUG_LOG())
            Log.i("BluetoothGatt", "sendData before encode: " + data);

        String salt = this.getSalt();
        salt = salt + salt + salt.substring(0, 4);
        String encoded = LockCipher.encrypt(data.substring(0, 16), salt) + LockCipher.encrypt(data.substring(16, 32), salt) + LockCipher.encrypt(data.substring(32, 48), salt) + data.substring(48);
        encoded = encoded + "\u000b|}~";
        if(AppConfig.DEBUG_LOG())
            Log.i("BluetoothGatt", "sendData after encode: " + encoded);
        return encoded.getBytes();
    }

    public String getType() {
        return this.type;
    }

    protected String getCommandCode() {
        return this.commandCode;
    }

    protected String getPayload() {
        return this.payload;
    }

    public String getPairKey() {
        return this.pairKey;
    }

    protected String getSalt() {
        return salt;
    }

    protected abstract String buildBody();

    protected String currentTimestamp() {
        return fullDateFormat.format(new Date());
    }

    public String getLockMacAddress() {
        return mLockMacAddress;
    }

    public TerminusCipherToKeyEntity getKeyEntity() {
        return keyEntity;
    }

    public void setPairKey(String pairKey) {
        this.pairKey = pairKey;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public Iterator<byte[]> iterator() {
        return new ChunkIterator(this.encodeBytes());
    }

    public String getKeyId() {
        return mLockMacAddress;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    // splits the encoded data into 17-byte packets
    protected class ChunkIterator implements Iterator<byte[]> {
        private byte[] data;
        int offset = 0;

        @Override
        public byte[] next() {
            return this.nextChunk();
        }

        public ChunkIterator(byte[] data) {
            this.data = data;
        }

        @Override
        public boolean hasNext() {
            return this.offset < this.data.length;
        }

        public byte[] nextChunk() {
            int chunk = 17;
            if (this.offset + 17 > this.data.length) {
                chunk = this.data.length - this.offset;
            }

            byte[] chunkData = new byte[chunk];
            System.arraycopy(this.data, this.offset, chunkData, 0, chunk);
            this.offset += 17;
            return chunkData;
        }

        @Override
        public void remove() {
        }
    }
}
