/*
 * Reads and patches the fixed header of an EMF file in place. open attaches a read-write
 * RandomAccessFile, and getValues decodes seventeen little-endian 32-bit fields at the kOFFSET_
 * positions into the long fields and derives millimetres-per-pixel ratios. The private setters
 * each write one field back at its offset, and close flushes and releases the file. The public
 * helpers other than main each run open, getValues, their changes, then close, on a fresh
 * instance. Bounds are held in device units and the frame in 0.01 mm, and the two scaling ratios
 * convert between them.
 */
package de.lanrovia.gopixel;

import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.util.inout.DiskFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class EMFHeaderChanger {

    /**
     * Byte offsets of the header fields, each holding a 32-bit little-endian value; offset 44 and
     * offsets 56 to 71 are neither read nor written here.
     */
    private static int kOFFSET_type = 0;
    private static int kOFFSET_size = 4;
    private static int kOFFSET_boundsLeft = 8;
    private static int kOFFSET_boundsTop = 12;
    private static int kOFFSET_boundsRight = 16;
    private static int kOFFSET_boundsBottom = 20;
    private static int kOFFSET_frameLeft = 24;
    private static int kOFFSET_frameTop = 28;
    private static int kOFFSET_frameRight = 32;
    private static int kOFFSET_frameBottom = 36;
    private static int kOFFSET_signature = 40;
    private static int kOFFSET_bytes = 48;
    private static int kOFFSET_records = 52;
    private static int kOFFSET_widthDevicePixels = 72;
    private static int kOFFSET_heightDevicePixels = 76;
    private static int kOFFSET_widthDeviceMM = 80;
    private static int kOFFSET_heightDeviceMM = 84;

    /**
     * Set by open; every read and write goes through raf, so any method touching the header needs
     * open to have run first on the same instance.
     */
    private File file = null;
    private RandomAccessFile raf = null;

    /**
     * Cached header values, filled by getValues and updated by the single-field setters; each is a
     * sign-extended 32-bit value held in a long.
     */
    private long type;
    private long size;
    private long boundsLeft;
    private long boundsTop;
    private long boundsRight;
    private long boundsBottom;
    private long frameLeft;
    private long frameTop;
    private long frameRight;
    private long frameBottom;
    private long signature;
    private long bytes;
    private long records;
    /**
     * -1 marks device sizes not yet read; getValues overwrites all four.
     */
    private long widthDevicePixels = -1;
    private long heightDevicePixels = -1;
    private long widthDeviceMM = -1;
    private long heightDeviceMM = -1;
    /**
     * Millimetres per device pixel, horizontal and vertical, computed in getValues and 1 until
     * then. For a device 320 mm wide and 1280 pixels wide the horizontal value is 0.25, so 100
     * times it, 25, is the count of 0.01 mm per device unit used by the bounds conversions.
     */
    private double deviceToMMHScaling = 1;
    private double deviceToMMVScaling = 1;

    /**
     * Gates dumpInfo; only main sets it, so the instances made by the static helpers print
     * nothing.
     */
    private boolean debug = false;

    public EMFHeaderChanger() {
        super();
    }

    /**
     * Resolves fName through DiskFile and opens it for reading and writing; any failure on the
     * way, including one from DiskFile, becomes an EMFException naming the file.
     */
    private void open(String fName) throws EMFException {
        try {
            file = new DiskFile(fName).getFile();
            raf = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            throw new EMFException("file " + fName + " could not be opened");
        }
    }

    /**
     * Syncs the descriptor and forces the channel, metadata included, before closing, so header
     * changes are on disk when this returns; any IOException becomes an EMFException.
     */
    private void close() throws EMFException {
        try {
            raf.getFD().sync();
            raf.getChannel().force(true);
            raf.getChannel().close();
            raf.close();
        } catch (IOException e) {
            throw new EMFException("file could not be closed");
        }
    }

    /**
     * The getters return the values last read by getValues or last stored by a single-field
     * setter, not a fresh read of the file.
     */
    public long getRecords() {
        return records;
    }

    public long getBytes() {
        return bytes;
    }

    public long getBoundsLeft() {
        return boundsLeft;
    }

    public long getBoundsTop() {
        return boundsTop;
    }

    public long getBoundsRight() {
        return boundsRight;
    }

    public long getBoundsBottom() {
        return boundsBottom;
    }

    /**
     * Shared write path of all single-field setters: writes newValue as four little-endian bytes
     * at offset, keeping only its low 32 bits because getBytes casts to int.
     */
    private void setValue(long newValue, int offset) throws EMFException {
        byte[] newValueBytes = getBytes(newValue, 4);
        try {
            raf.seek(offset);
            raf.write(newValueBytes);
        } catch (Exception e) {
            throw new EMFException(e.toString());
        }
    }

    /**
     * Each single-field setter updates the cached field before writing the file, so a later getter
     * sees the new value before close.
     */
    private void setRecords(long newValue) throws EMFException {
        records = newValue;
        setValue(newValue, kOFFSET_records);
    }

    private void setBytes(long newValue) throws EMFException {
        bytes = newValue;
        setValue(newValue, kOFFSET_bytes);
    }

    private void setBoundsLeft(long newValue) throws EMFException {
        boundsLeft = newValue;
        setValue(newValue, kOFFSET_boundsLeft);
    }

    private void setBoundsTop(long newValue) throws EMFException {
        boundsTop = newValue;
        setValue(newValue, kOFFSET_boundsTop);
    }

    private void setBoundsRight(long newValue) throws EMFException {
        boundsRight = newValue;
        setValue(newValue, kOFFSET_boundsRight);
    }

    private void setBoundsBottom(long newValue) throws EMFException {
        boundsBottom = newValue;
        setValue(newValue, kOFFSET_boundsBottom);
    }

    public long getFrameLeft() {
        return frameLeft;
    }

    public long getFrameTop() {
        return frameTop;
    }

    public long getFrameRight() {
        return frameRight;
    }

    public long getFrameBottom() {
        return frameBottom;
    }

    private void setFrameLeft(long newValue) throws EMFException {
        frameLeft = newValue;
        setValue(newValue, kOFFSET_frameLeft);
    }

    private void setFrameTop(long newValue) throws EMFException {
        frameTop = newValue;
        setValue(newValue, kOFFSET_frameTop);
    }

    private void setFrameRight(long newValue) throws EMFException {
        frameRight = newValue;
        setValue(newValue, kOFFSET_frameRight);
    }

    private void setFrameBottom(long newValue) throws EMFException {
        frameBottom = newValue;
        setValue(newValue, kOFFSET_frameBottom);
    }

    private void setHeightDeviceMM(long newValue) throws EMFException {
        heightDeviceMM = newValue;
        setValue(newValue, kOFFSET_heightDeviceMM);
    }

    private void setWidthDeviceMM(long newValue) throws EMFException {
        widthDeviceMM = newValue;
        setValue(newValue, kOFFSET_widthDeviceMM);
    }

    /**
     * Seeks to and reads each field separately, decoding with getSignedIntegerFromLE, so a field
     * with its top bit set comes back negative. Any exception is wrapped in an EMFException
     * carrying its text.
     */
    private void getValues() throws EMFException {
        byte[] bytesType = new byte[4];
        byte[] bytesSize = new byte[4];
        byte[] bytesBoundsLeft = new byte[4];
        byte[] bytesBoundsTop = new byte[4];
        byte[] bytesBoundsRight = new byte[4];
        byte[] bytesBoundsBottom = new byte[4];
        byte[] bytesFrameLeft = new byte[4];
        byte[] bytesFrameTop = new byte[4];
        byte[] bytesFrameRight = new byte[4];
        byte[] bytesFrameBottom = new byte[4];
        byte[] bytesSignature = new byte[4];
        byte[] bytesCount = new byte[4];
        byte[] bytesRecords = new byte[4];
        byte[] bytesWidthPixels = new byte[4];
        byte[] bytesHeightPixels = new byte[4];
        byte[] bytesWidthMM = new byte[4];
        byte[] bytesHeightMM = new byte[4];
        try {
            raf.seek(kOFFSET_type);
            raf.read(bytesType);
            type = getSignedIntegerFromLE(bytesType);
            raf.seek(kOFFSET_size);
            raf.read(bytesSize);
            size = getSignedIntegerFromLE(bytesSize);
            raf.seek(kOFFSET_boundsLeft);
            raf.read(bytesBoundsLeft);
            boundsLeft = getSignedIntegerFromLE(bytesBoundsLeft);
            raf.seek(kOFFSET_boundsTop);
            raf.read(bytesBoundsTop);
            boundsTop = getSignedIntegerFromLE(bytesBoundsTop);
            raf.seek(kOFFSET_boundsRight);
            raf.read(bytesBoundsRight);
            boundsRight = getSignedIntegerFromLE(bytesBoundsRight);
            raf.seek(kOFFSET_boundsBottom);
            raf.read(bytesBoundsBottom);
            boundsBottom = getSignedIntegerFromLE(bytesBoundsBottom);
            raf.seek(kOFFSET_frameLeft);
            raf.read(bytesFrameLeft);
            frameLeft = getSignedIntegerFromLE(bytesFrameLeft);
            raf.seek(kOFFSET_frameTop);
            raf.read(bytesFrameTop);
            frameTop = getSignedIntegerFromLE(bytesFrameTop);
            raf.seek(kOFFSET_frameRight);
            raf.read(bytesFrameRight);
            frameRight = getSignedIntegerFromLE(bytesFrameRight);
            raf.seek(kOFFSET_frameBottom);
            raf.read(bytesFrameBottom);
            frameBottom = getSignedIntegerFromLE(bytesFrameBottom);
            raf.seek(kOFFSET_signature);
            raf.read(bytesSignature);
            signature = getSignedIntegerFromLE(bytesSignature);
            raf.seek(kOFFSET_bytes);
            raf.read(bytesCount);
            bytes = getSignedIntegerFromLE(bytesCount);
            raf.seek(kOFFSET_records);
            raf.read(bytesRecords);
            records = getSignedIntegerFromLE(bytesRecords);
            raf.seek(kOFFSET_widthDevicePixels);
            raf.read(bytesWidthPixels);
            widthDevicePixels = getSignedIntegerFromLE(bytesWidthPixels);
            raf.seek(kOFFSET_heightDevicePixels);
            raf.read(bytesHeightPixels);
            heightDevicePixels = getSignedIntegerFromLE(bytesHeightPixels);
            raf.seek(kOFFSET_widthDeviceMM);
            raf.read(bytesWidthMM);
            widthDeviceMM = getSignedIntegerFromLE(bytesWidthMM);
            raf.seek(kOFFSET_heightDeviceMM);
            raf.read(bytesHeightMM);
            heightDeviceMM = getSignedIntegerFromLE(bytesHeightMM);
            // The ratios divide doubles, so a zero pixel count gives an infinite or NaN ratio
            // instead of an exception; later conversions then produce that value rounded by
            // Math.round.
            deviceToMMHScaling = (double) widthDeviceMM / (double) widthDevicePixels;
            deviceToMMVScaling = (double) heightDeviceMM / (double) heightDevicePixels;
        } catch (Exception e) {
            throw new EMFException(e.toString());
        }
    }

    /**
     * Writes all four bounds in one pass without touching the cached fields, so getBoundsLeft and
     * the other bounds getters keep the values from getValues afterwards.
     */
    private void setBounds(long newValueLeft, long newValueTop, long newValueRight, long newValueBottom) throws EMFException {
        byte[] newValueBytesLeft = getBytes(newValueLeft, 4);
        byte[] newValueBytesTop = getBytes(newValueTop, 4);
        byte[] newValueBytesRight = getBytes(newValueRight, 4);
        byte[] newValueBytesBottom = getBytes(newValueBottom, 4);
        try {
            raf.seek(kOFFSET_boundsLeft);
            raf.write(newValueBytesLeft);
            raf.seek(kOFFSET_boundsTop);
            raf.write(newValueBytesTop);
            raf.seek(kOFFSET_boundsRight);
            raf.write(newValueBytesRight);
            raf.seek(kOFFSET_boundsBottom);
            raf.write(newValueBytesBottom);
        } catch (IOException e) {
            throw new EMFException(e.toString());
        }
    }

    /**
     * Like setBounds, writes the four frame values straight to the file and leaves the cached
     * frame fields unchanged.
     */
    private void setFrame(long newValueLeft, long newValueTop, long newValueRight, long newValueBottom) throws EMFException {
        byte[] newValueBytesLeft = getBytes(newValueLeft, 4);
        byte[] newValueBytesTop = getBytes(newValueTop, 4);
        byte[] newValueBytesRight = getBytes(newValueRight, 4);
        byte[] newValueBytesBottom = getBytes(newValueBottom, 4);
        try {
            raf.seek(kOFFSET_frameLeft);
            raf.write(newValueBytesLeft);
            raf.seek(kOFFSET_frameTop);
            raf.write(newValueBytesTop);
            raf.seek(kOFFSET_frameRight);
            raf.write(newValueBytesRight);
            raf.seek(kOFFSET_frameBottom);
            raf.write(newValueBytesBottom);
        } catch (IOException e) {
            throw new EMFException(e.toString());
        }
    }

    /**
     * Prints the cached header to standard output only when debug is set; the frame is printed raw
     * because it is stored in 0.01 mm.
     */
    public void dumpInfo() {
        if (!debug) {
            return;
        }
        System.out.println("type    : " + type);
        System.out.println("size    : " + size);
        System.out.println("records : " + records);
        System.out.println("bytes   : " + bytes);
        System.out.println(
                "bounds (device units)         = " + "{" + "left=" + boundsLeft + ", top=" + boundsTop + ", right=" + boundsRight + ", bottom=" + boundsBottom + "}");
        System.out.println(
                "frame (0.01 millimeter units) = " + "{" + "left=" + frameLeft + ", top=" + frameTop + ", right=" + frameRight + ", bottom=" + frameBottom + "}");
        System.out.println("widthDevice (pixels) = " + widthDevicePixels + ", heightDevice (pixels) = " + heightDevicePixels);
        System.out.println("widthDevice (mm) = " + widthDeviceMM + ", heightDevice (mm) = " + heightDeviceMM);
    }

    /**
     * Encodes val little-endian in numOfBytes bytes, truncating by cast: getBytes(0x1_0000_0001L,
     * 4) gives 01 00 00 00. A size other than 1, 2, 4 or 8 returns that many zero bytes.
     */
    private byte[] getBytes(long val, int numOfBytes) {

        byte[] bytesResult = null;

        ByteBuffer dbuf = ByteBuffer.allocate(numOfBytes);
        dbuf.order(ByteOrder.LITTLE_ENDIAN);

        if (numOfBytes == 1) {
            dbuf.put((byte) val);
        } else if (numOfBytes == 2) {
            dbuf.putShort((short) val);
        } else if (numOfBytes == 4) {
            // Only the low 32 bits survive the int cast: 4294967295 is written as FF FF FF FF and
            // reads back as -1.
            dbuf.putInt((int) val);
        } else if (numOfBytes == 8) {
            dbuf.putLong(val);
        }

        bytesResult = dbuf.array();

        return bytesResult;
    }

    /**
     * Decodes a little-endian array of 1, 2, 4 or 8 bytes as a signed number widened to long, so
     * FF FF FF FF gives -1, not 4294967295; any other length throws an EMFException.
     */
    private long getSignedIntegerFromLE(byte[] bytesIn) throws EMFException {

        long lngIn = 0;
        String strDatatype = null; // byte, UInt, Int

        ByteBuffer bb = ByteBuffer.wrap(bytesIn);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        if (bytesIn.length == 1) {
            // ByteBuffer.get is signed, so a single byte 0x80 gives -128.
            lngIn = bb.get();
        } else if (bytesIn.length == 2) {
            lngIn = bb.getShort();
        } else if (bytesIn.length == 4) {
            lngIn = bb.getInt();
        } else if (bytesIn.length == 8) {
            lngIn = bb.getLong();
        } else {
            throw new EMFException("conversion to integer for byte array with length " + bytesIn.length + " not implemented");
        }

        return lngIn;
    }

    /**
     * Returns bytesIn in reverse order for lengths 1, 2 and 4, so 01 02 03 04 becomes 04 03 02 01;
     * for any other length the result is all zeros of the same length.
     */
    private byte[] changeEndian(byte[] bytesIn) {
        byte[] bytesResult = new byte[bytesIn.length];
        if (bytesIn.length == 1) {
            bytesResult[0] = bytesIn[0];
        } else if (bytesIn.length == 2) {
            bytesResult[0] = bytesIn[1];
            bytesResult[1] = bytesIn[0];

        } else if (bytesIn.length == 4) {
            bytesResult[0] = bytesIn[3];
            bytesResult[1] = bytesIn[2];
            bytesResult[2] = bytesIn[1];
            bytesResult[3] = bytesIn[0];
        }
        return bytesResult;
    }

    /**
     * Opens filePath in its own new instance, so this object's fields are untouched. It sets frame
     * right and bottom from strings parsed by Long.parseLong, then writes zero to all four bounds
     * in the file while the cached bounds keep their old values.
     */
    public void setFrame(String filePath, String right, String bottom) throws EMFException {
        EMFHeaderChanger e = new EMFHeaderChanger();

        e.open(filePath);
        e.getValues();
        e.dumpInfo();

        e.setFrameRight(Long.parseLong(right));
        e.setFrameBottom(Long.parseLong(bottom));
        e.setBounds(0, 0, 0, 0);

        e.dumpInfo();
        e.close();
    }

    /**
     * Adds toAdd to the record count. The string is parsed as a UPLNumeric, and only when getPow()
     * is 0 is its rounded value added; otherwise the count is left as read. Errors are printed
     * with their stack trace and the method returns normally.
     */
    public static void addToRecords(String filePath, String toAdd) {
        EMFHeaderChanger e = new EMFHeaderChanger();
        EMFException myException = null;
        try {
            e.open(filePath);
            e.getValues();
            UPLNumeric uplN = UPLNumeric.castToNumeric(new UPLString(toAdd));
            if (uplN.getPow() == 0) {
                e.setRecords(e.getRecords() + uplN.getValueRounded());
            }
            e.dumpInfo();
            e.close();
        } catch (EMFException | UPLValueException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same as addToRecords for the byte-count field at offset 48: if toAdd parses with getPow() 0
     * and rounds to 72, a stored 1000 becomes 1072.
     */
    public static void addToBytes(String filePath, String toAdd) {
        EMFHeaderChanger e = new EMFHeaderChanger();
        EMFException myException = null;
        try {
            e.open(filePath);
            e.getValues();
            UPLNumeric uplN = UPLNumeric.castToNumeric(new UPLString(toAdd));
            if (uplN.getPow() == 0) {
                e.setBytes(e.getBytes() + uplN.getValueRounded());
            }
            e.dumpInfo();
            e.close();
        } catch (EMFException | UPLValueException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sets each frame side whose argument is non-null; null leaves that side as read. A leading
     * '+' makes the value relative to the current side; otherwise it replaces it. With getPow() 0
     * the rounded value is used as 0.01 mm directly; otherwise it is divided by 20 and 72 and
     * scaled by 2540, so 720 becomes 1270.
     */
    public static void setFrameOfFile(String filePath, String left, String top, String right, String bottom) {
        EMFHeaderChanger e = new EMFHeaderChanger();
        EMFException myException = null;
        int pow;
        try {
            e.open(filePath);
            e.getValues();
            if (left != null) {
                UPLNumeric uplN;
                // The '+' is stripped before parsing, so only the number reaches UPLString.
                boolean isRelative = left.startsWith("+");
                if (isRelative) {
                    left = left.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(left));
                pow = uplN.getPow();
                if (pow == 0) {
                    // Relative mode adds to the cached frameLeft from getValues, i.e. the value in
                    // the file at open time; frameLeft 5000 with "+720" and nonzero getPow() ends
                    // at 6270.
                    e.setFrameLeft((isRelative ? e.getFrameLeft() : 0) + uplN.getValueRounded());
                } else {
                    e.setFrameLeft((isRelative ? e.getFrameLeft() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000));
                }
            }
            if (top != null) {
                UPLNumeric uplN;
                boolean isRelative = top.startsWith("+");
                if (isRelative) {
                    top = top.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(top));
                pow = uplN.getPow();
                if (pow == 0) {
                    e.setFrameTop((isRelative ? e.getFrameTop() : 0) + uplN.getValueRounded());
                } else {
                    e.setFrameTop((isRelative ? e.getFrameTop() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000));
                }
            }
            if (right != null) {
                UPLNumeric uplN;
                boolean isRelative = right.startsWith("+");
                if (isRelative) {
                    right = right.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(right));
                pow = uplN.getPow();
                if (pow == 0) {
                    e.setFrameRight((isRelative ? e.getFrameRight() : 0) + uplN.getValueRounded());
                } else {
                    e.setFrameRight((isRelative ? e.getFrameRight() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000));
                }
            }
            if (bottom != null) {
                UPLNumeric uplN;
                boolean isRelative = bottom.startsWith("+");
                if (isRelative) {
                    bottom = bottom.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(bottom));
                pow = uplN.getPow();
                if (pow == 0) {
                    e.setFrameBottom(isRelative ? e.getFrameBottom() + uplN.getValueRounded() : uplN.getValueRounded());
                } else {
                    e.setFrameBottom((isRelative ? e.getFrameBottom() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000));
                }
            }
            e.dumpInfo();
            e.close();
        } catch (EMFException | UPLValueException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Bounds counterpart of setFrameOfFile with the same null and '+' rules; left and right divide
     * by the horizontal ratio, top and bottom by the vertical one.
     */
    public static void setBoundsOfFile(String filePath, String left, String top, String right, String bottom) {
        EMFHeaderChanger e = new EMFHeaderChanger();
        EMFException myException = null;
        int pow;
        try {
            e.open(filePath);
            e.getValues();
            if (left != null) {
                UPLNumeric uplN;
                boolean isRelative = left.startsWith("+");
                if (isRelative) {
                    left = left.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(left));
                pow = uplN.getPow();
                if (pow == 0) {
                    e.setBoundsLeft((isRelative ? e.getBoundsLeft() : 0) + uplN.getValueRounded());
                } else {
                    // As in setFrameOfFile, when getPow() is nonzero the value is turned into
                    // 0.01 mm (1440 gives 2540), then divided by the 0.01 mm per device unit from
                    // getValues, since bounds are device units. When getPow() is 0, the value is
                    // written unchanged.
                    e.setBoundsLeft((isRelative ? e.getBoundsLeft() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000 / (e.deviceToMMHScaling * 100)));
                }
            }
            if (top != null) {
                UPLNumeric uplN;
                boolean isRelative = top.startsWith("+");
                if (isRelative) {
                    top = top.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(top));
                pow = uplN.getPow();
                if (pow == 0) {
                    e.setBoundsTop((isRelative ? e.getBoundsTop() : 0) + uplN.getValueRounded());
                } else {
                    // Example with vertical ratio 0.25: 1440 gives 2540, divided by 25 that is
                    // 101.6, rounded to 102 device units.
                    e.setBoundsTop((isRelative ? e.getBoundsTop() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000 / (e.deviceToMMVScaling * 100)));
                }
            }
            if (right != null) {
                UPLNumeric uplN;
                boolean isRelative = right.startsWith("+");
                if (isRelative) {
                    right = right.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(right));
                pow = uplN.getPow();
                if (pow == 0) {
                    e.setBoundsRight((isRelative ? e.getBoundsRight() : 0) + uplN.getValueRounded());
                } else {
                    e.setBoundsRight((isRelative ? e.getBoundsRight() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000 / (e.deviceToMMHScaling * 100)));
                }
            }
            if (bottom != null) {
                UPLNumeric uplN;
                boolean isRelative = bottom.startsWith("+");
                if (isRelative) {
                    bottom = bottom.substring(1);
                }
                uplN = UPLNumeric.castToNumeric(new UPLString(bottom));
                pow = uplN.getPow();
                if (pow == 0) {
                    e.setBoundsBottom(isRelative ? e.getBoundsBottom() + uplN.getValueRounded() : uplN.getValueRounded());
                } else {
                    e.setBoundsBottom((isRelative ? e.getBoundsBottom() : 0) + Math.round(uplN.getValue() / 20 / 72 * 2.54 * 1000 / (e.deviceToMMVScaling * 100)));
                }
            }
            e.dumpInfo();
            e.close();
        } catch (EMFException | UPLValueException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Recomputes the frame from the bounds by multiplying each side by the matching ratio and 100,
     * then rounding; boundsRight 400 with horizontal ratio 0.25 gives frameRight 10000. The cached
     * frame fields change too.
     */
    public static void copyBoundsToFrame(String filePath) {
        EMFHeaderChanger e = new EMFHeaderChanger();

        try {
            e.open(filePath);
            e.getValues();

            // Top and bottom use the vertical ratio, left and right the horizontal one; the four
            // writes go to separate offsets, so their order does not matter.
            e.setFrameTop(Math.round(e.getBoundsTop() * e.deviceToMMVScaling * 100));
            e.setFrameBottom(Math.round(e.getBoundsBottom() * e.deviceToMMVScaling * 100));
            e.setFrameLeft(Math.round(e.getBoundsLeft() * e.deviceToMMHScaling * 100));
            e.setFrameRight(Math.round(e.getBoundsRight() * e.deviceToMMHScaling * 100));

            e.dumpInfo();
            e.close();
        } catch (EMFException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the bounds converted to 0.01 mm under TOP, LEFT, BOTTOM, RIGHT, WIDTH and HEIGHT,
     * with Y and X repeating TOP and LEFT. The map is never null and stays empty if open or
     * getValues fails.
     */
    public static Map<String, Long> getBoundsOfFile(String filePath) {
        Map<String, Long> result = null;
        EMFHeaderChanger e = new EMFHeaderChanger();
        result = new HashMap<>();
        try {
            e.open(filePath);
            e.getValues();
            // this values are rounded to the next 0.01mm

            result.put("TOP", Math.round((e.getBoundsTop() * (e.deviceToMMVScaling * 100))));
            result.put("Y", Math.round((e.getBoundsTop() * (e.deviceToMMVScaling * 100))));
            result.put("LEFT", Math.round((e.getBoundsLeft() * (e.deviceToMMHScaling * 100))));
            result.put("X", Math.round((e.getBoundsLeft() * (e.deviceToMMHScaling * 100))));
            result.put("BOTTOM", Math.round((e.getBoundsBottom() * (e.deviceToMMVScaling * 100))));
            result.put("RIGHT", Math.round((e.getBoundsRight() * (e.deviceToMMHScaling * 100))));
            // WIDTH and HEIGHT scale the raw difference and round once, so they can differ by one
            // from RIGHT minus LEFT or BOTTOM minus TOP, each of which was rounded separately.
            result.put("WIDTH", Math.round(((e.getBoundsRight() - e.getBoundsLeft()) * (e.deviceToMMHScaling * 100))));
            result.put("HEIGHT", Math.round(((e.getBoundsBottom() - e.getBoundsTop()) * (e.deviceToMMVScaling * 100))));

            e.dumpInfo();
            e.close();
        } catch (EMFException exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Same keys as getBoundsOfFile, but the stored frame values are returned unconverted because
     * they are already 0.01 mm, and WIDTH and HEIGHT are exact differences. The map stays empty if
     * open or getValues fails.
     */
    public static Map<String, Long> getFrameOfFile(String filePath) {
        Map<String, Long> result = null;
        EMFHeaderChanger e = new EMFHeaderChanger();
        result = new HashMap<>();
        try {
            e.open(filePath);
            e.getValues();

            result.put("TOP", e.getFrameTop());
            result.put("Y", e.getFrameTop());
            result.put("LEFT", e.getFrameLeft());
            result.put("X", e.getFrameLeft());
            result.put("BOTTOM", e.getFrameBottom());
            result.put("RIGHT", e.getFrameRight());
            result.put("WIDTH", e.getFrameRight() - e.getFrameLeft());
            result.put("HEIGHT", e.getFrameBottom() - e.getFrameTop());

            e.dumpInfo();
            e.close();
        } catch (EMFException exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Manual run with debug on: dumps the header of a fixed file, adds 4 to the record count and
     * 72 to the byte count, and dumps it again.
     */
    public static void main(String args[]) {

        EMFHeaderChanger e = new EMFHeaderChanger();
        e.debug = true;

        try {
            e.open("/Users/demo/Desktop/1a.emf");
            e.getValues();
            e.dumpInfo();
            // The setters write through to the file at once, so the second dumpInfo shows the new
            // cached values.
            e.setRecords(e.getRecords() + 4);
            e.setBytes(e.getBytes() + 72);
            e.dumpInfo();
        } catch (EMFException myException) {
            myException.printStackTrace();
        }

        // Exits with status 1 whether or not an exception was printed.
        System.exit(1);
    }
}
