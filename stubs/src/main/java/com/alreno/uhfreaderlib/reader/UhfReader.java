package com.alreno.uhfreaderlib.reader;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vendor's reader library and the reader module behind the serial port: a
 * simulated module. The port path names a text file, one tag in the field a line (its EPC in hex).
 * Each tag has the banks 0 reserved (kill and access password), 1 EPC (CRC, PC, EPC), 2 TID and
 * 3 USER. Addresses and read lengths are 16-bit words, write lengths bytes.
 */
public class UhfReader {
    private static String portPath;
    private static UhfReader instance;

    private final List<Tag> field = new ArrayList<>();
    private byte[] selected;
    private int outputPower;
    private int workArea;
    private int sensitivity;
    private int[] frequency = new int[3];

    private static class Tag {
        final byte[][] banks = {new byte[8], null, new byte[12], new byte[64]};
        final boolean[] locked = new boolean[4];

        Tag(byte[] epc) {
            banks[1] = new byte[4 + epc.length];
            banks[1][2] = (byte) (epc.length / 2 << 3);
            System.arraycopy(epc, 0, banks[1], 4, epc.length);
        }

        byte[] epc() {
            return Arrays.copyOfRange(banks[1], 4, banks[1].length);
        }

        /**
         * Compares pwd with the kill (offset 0) or access (offset 4) password; missing bytes count
         * as zero.
         */
        boolean isPassword(int offset, byte[] pwd) {
            return Arrays.equals(Arrays.copyOf(pwd, 4), Arrays.copyOfRange(banks[0], offset, offset + 4));
        }

        boolean access(int memBank, byte[] pwd) {
            return !locked[memBank] || isPassword(4, pwd);
        }
    }

    public static void setPortPath(String path) {
        portPath = path;
    }

    /**
     * Opens the port on first use and after close; null when the port file can't be read.
     */
    public static synchronized UhfReader getInstance() {
        if (instance == null) {
            try {
                UhfReader reader = new UhfReader();
                for (String line : Files.readAllLines(Paths.get(portPath))) {
                    if (!line.trim().isEmpty()) {
                        reader.field.add(new Tag(Tools.HexString2Bytes(line.trim())));
                    }
                }
                instance = reader;
            } catch (Exception e) {
                return null;
            }
        }
        return instance;
    }

    public void close() {
        synchronized (UhfReader.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public byte[] getFirmware() {
        return "UHF module stand-in 1.0".getBytes();
    }

    public synchronized boolean setOutputPower(int value) {
        outputPower = value;
        return true;
    }

    public synchronized boolean setWorkArea(int area) {
        workArea = area;
        return true;
    }

    public synchronized boolean setSensitivity(int value) {
        sensitivity = value;
        return true;
    }

    public synchronized boolean setFrequency(int start, int space, int quality) {
        frequency = new int[]{start, space, quality};
        return true;
    }

    public synchronized int[] getFrequency() {
        return frequency.clone();
    }

    public synchronized List<byte[]> inventoryRealTime() {
        List<byte[]> epcs = new ArrayList<>();
        for (Tag tag : field) {
            epcs.add(tag.epc());
        }
        return epcs;
    }

    public synchronized void selectEpc(byte[] epc) {
        selected = epc;
    }

    private Tag target() {
        for (Tag tag : field) {
            if (selected == null || Arrays.equals(tag.epc(), selected)) {
                return tag;
            }
        }
        return null;
    }

    public synchronized byte[] readFrom6C(int memBank, int startAddr, int length, byte[] pwd) {
        Tag tag = target();
        if (tag == null || !tag.access(memBank, pwd) || (startAddr + length) * 2 > tag.banks[memBank].length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(tag.banks[memBank], startAddr * 2, (startAddr + length) * 2);
    }

    public synchronized boolean writeTo6C(byte[] pwd, int memBank, int startAddr, int dataLen, byte[] data) {
        Tag tag = target();
        if (tag == null || !tag.access(memBank, pwd) || startAddr * 2 + dataLen > tag.banks[memBank].length) {
            return false;
        }
        System.arraycopy(data, 0, tag.banks[memBank], startAddr * 2, dataLen);
        return true;
    }

    /**
     * lockType 0 unlocks the bank, any other value locks it.
     */
    public synchronized boolean lock6C(byte[] pwd, int memBank, int lockType) {
        Tag tag = target();
        if (tag == null || !tag.isPassword(4, pwd)) {
            return false;
        }
        tag.locked[memBank] = lockType != 0;
        return true;
    }

    public synchronized boolean kill6C(byte[] pwd) {
        Tag tag = target();
        if (tag == null || tag.isPassword(0, new byte[0]) || !tag.isPassword(0, pwd)) {
            return false;
        }
        return field.remove(tag);
    }
}
