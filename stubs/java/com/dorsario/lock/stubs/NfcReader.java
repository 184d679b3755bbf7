/*
 * STAND-IN for a lock's NFC reader, a device that cannot be had here. It plays one tap against a
 * HostApduService as the reader does: the select frame, the lock's MAC, the key request (repeated
 * while the phone asks it to wait), the open result, then it leaves the field.
 */
package com.dorsario.lock.stubs;

import android.nfc.cardemulation.HostApduService;

import java.util.ArrayList;
import java.util.List;

public class NfcReader {
    public static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x09,
            (byte) 0xF0, 0x44, 0x6F, 0x6F, 0x72, 0x4C, 0x6F, 0x63, 0x6B};
    private final HostApduService service;

    public NfcReader(HostApduService service) {
        this.service = service;
    }

    /**
     * Taps the lock with the given MAC ("AABBCCDDEEFF") and returns every answer the phone gave;
     * opened says whether the lock reports success (4) or failure (5) after a key frame.
     */
    public List<byte[]> tap(String mac, boolean opened) throws InterruptedException {
        List<byte[]> answers = enter(mac);
        byte[] key = null;
        for (int tries = 0; tries < 50 && (key == null || key[1] == 0x04); tries++) {
            Thread.sleep(20);
            key = service.processCommandApdu(action(2), null);
        }
        answers.add(key);
        if (key != null && key[1] == 0x03) {
            answers.add(service.processCommandApdu(action(opened ? 4 : 5), null));
        }
        leave();
        return answers;
    }

    /** The start of a tap: the select frame and the lock's MAC, with the phone's answers. */
    public List<byte[]> enter(String mac) {
        List<byte[]> answers = new ArrayList<>();
        answers.add(service.processCommandApdu(SELECT, null));
        byte[] macCommand = new byte[13];
        System.arraycopy(new byte[]{(byte) 0x80, 0x01, 0x00, 0x00, 0x10, 0x01, 0x06}, 0, macCommand, 0, 7);
        for (int i = 0; i < 6; i++) {
            macCommand[7 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        }
        answers.add(service.processCommandApdu(macCommand, null));
        return answers;
    }

    /** Leaves the field. */
    public void leave() {
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
    }

    private static byte[] action(int code) {
        return new byte[]{(byte) 0x80, 0x01, 0x00, 0x00, 0x10, (byte) code};
    }
}
