/*
 * Stores typed values under string keys and converts them to and from a big-endian byte format.
 * Each put method records a type code in entries and appends the key to keys. encodeBody walks
 * keys in that order, writing a 2-byte count, then for each entry the key, a type byte and the
 * value, then zero padding to a 16-byte multiple. A nested bundle is encoded into its own buffer
 * and embedded as a length-prefixed body. With a shared key table, encode first gathers every key
 * in the tree and writes indices in place of strings; parse reads either layout and returns null
 * on any failure.
 */
package app.util2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BinaryBundle {
    /**
     * Output buffer for encodeBody. ensureCapacity grows it, encode replaces it, and it is set to
     * null on a nested bundle so that bundle's next encodeBody starts a fresh buffer at position
     * 0.
     */
    private byte[] buffer;
    /**
     * Holds the value and type code for each key, while keys holds the insertion order used for
     * encoding. A repeated put replaces the value here but appends the key to keys again, so that
     * key is encoded once per put, each time with its latest value.
     */
    private HashMap<String, TypedValue2> entries = new HashMap<>();
    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<String> spareList = null;
    /**
     * position is the next write offset in buffer; capacity tracks buffer's length so
     * ensureCapacity can compare against it.
     */
    int position = 0, capacity = 0;
    /**
     * A single exception instance, thrown by every bounds and type check during decoding; parse
     * catches it and returns null.
     */
    private Exception truncatedError = new Exception("invalid");

    private static final int PAGE_SIZE = 1024;

    /**
     * Each write...Entry method writes the key, then a one-byte type code matching
     * TypedValue2.type, then the payload, advancing position; here the code is 4 and the payload
     * is a 4-byte big-endian int.
     */
    private void writeIntEntry(String key, int value, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeInt(position = writeByte(position, 4), value);
    }

    private void writeIntArrayEntry(String key, int[] valueList, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeIntArray(position = writeByte(position, 9), valueList);
    }

    // Keys are written inline, or as an index into the shared key table when one is given.
    private void writeKey(String key, HashMap<String, Integer> map) {
        if (map == null) {
            position = writeString(position, key);
        } else {
            // Writes the key's 4-byte index from the table built by collectKeys; -1 is passed to
            // MapUtil.getIntFrom as the default.
            position = writeInt(position, MapUtil.getIntFrom(map, key, -1));
        }
    }

    private void writeLongEntry(String key, long value, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeLong(position = writeByte(position, 3), value);
    }

    private void writeObjectEntry(String key, BinaryBundle value, HashMap<String, Integer> map) {
        writeKey(key, map);
        // Clearing the nested buffer makes encodeBody allocate a new one from offset 0 instead of
        // appending at a position left by an earlier encode. The nested body, padding included, is
        // then written as a length-prefixed byte array.
        value.buffer = null;
        position = writeByteArray(position = writeByte(position, 5), value.encodeBody(map));
    }

    private void writeObjectArrayEntry(String key, BinaryBundle[] valueList, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeByte(position, 6);
        position = writeInt(position, valueList.length);
        for (int i = 0; i < valueList.length; i++) {
            // A null element is written as length 0, which readObjectArray turns back into a null
            // element.
            if (valueList[i] != null) valueList[i].buffer = null;
            position = writeByteArray(position, valueList[i] == null ? null : valueList[i].encodeBody(map));
        }
    }

    private void writeStringEntry(String key, String value, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeString(position = writeByte(position, 1), value);
    }

    private void writeStringArrayEntry(String key, String[] valueList, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeStringArray(position = writeByte(position, 11), valueList);
    }

    /**
     * Accepts both layouts that encode produces and returns null rather than throwing when the
     * input is truncated or malformed or holds an unknown type.
     */
    public static BinaryBundle parse(byte[] buf) {
        try {
            BinaryBundle msg = new BinaryBundle();
            Object[] vals = msg.readShort(buf, 0);
            int pos = (int) vals[0];
            int keyCount = (int) vals[1];
            ArrayList<String> keys = null;
            // A header count with bit 0x4000 set is followed by a shared key table;
            // otherwise the header itself is the entry count of the body.
            if (keyCount >= 16384) {
                // The low 14 bits give the number of key strings that follow; for example, a
                // header of 0x4003 means three table entries.
                int realCount = keyCount & 16383;
                keys = new ArrayList<String>();
                for (int i = 0; i < realCount; i++) {
                    vals = msg.readString(buf, pos);
                    pos = (int) vals[0];
                    keys.add((String) vals[1]);
                }
            }
            // Without a table, decoding restarts at 0, so readEntries reads the header again as
            // the entry count; with a table, the body's own count follows the table.
            msg.readEntries(buf, keys == null ? 0 : pos, keys);
            return msg;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each read helper returns a two-element array holding the advanced position and the decoded
     * value, and it checks that the bytes exist before reading them, so running past the end
     * throws truncatedError.
     */
    private Object[] readByte(byte[] buf, int pos) throws Exception {
        pos++;
        checkAvailable(buf, pos);
        return new Object[]{pos, buf[pos - 1]};
    }

    private Object[] readByteArray(byte[] buf, int pos) throws Exception {
        pos += 4;
        checkAvailable(buf, pos);
        int len = readRawInt(buf, pos - 4);
        checkLength(buf, pos, len, 1);
        pos += len;
        checkAvailable(buf, pos);
        // A length of zero decodes as null, so an empty array written by writeByteArray comes back
        // as null.
        byte[] value = len == 0 ? null : Arrays.copyOfRange(buf, pos - len, pos);
        return new Object[]{pos, value};
    }

    /**
     * Doubles travel as decimal text; a null (length 0) or unparsable string decodes as 0.0.
     */
    private Object[] readDouble(byte[] buf, int pos) throws Exception {
        Object[] vals = readString(buf, pos);
        try {
            vals[1] = Double.parseDouble((String) vals[1]);
        } catch (Exception e) {
            vals[1] = 0.0D;
        }
        return vals;
    }

    /**
     * Uses the same text encoding as readDouble, defaulting to 0.0f.
     */
    private Object[] readFloat(byte[] buf, int pos) throws Exception {
        Object[] vals = readString(buf, pos);
        try {
            vals[1] = Float.parseFloat((String) vals[1]);
        } catch (Exception e) {
            vals[1] = 0.0F;
        }
        return vals;
    }

    private Object[] readInt(byte[] buf, int pos) throws Exception {
        pos += 4;
        checkAvailable(buf, pos);
        return new Object[]{pos, readRawInt(buf, pos - 4)};
    }

    private Object[] readIntArray(byte[] buf, int pos) throws Exception {
        pos += 4;
        checkAvailable(buf, pos);
        int len = readRawInt(buf, pos - 4);
        // With unit 4, the count is capped at the remaining bytes divided by 4 before the array is
        // allocated, and the division avoids overflowing len * 4.
        checkLength(buf, pos, len, 4);
        pos += len * 4;
        checkAvailable(buf, pos);
        int[] valueList = new int[len];
        for (int i = 0; i < len; i++) {
            // Element i starts at the array's first byte, pos - len * 4, plus i * 4.
            valueList[i] = readRawInt(buf, pos - len * 4 + i * 4);
        }
        return new Object[]{pos, valueList};
    }

    private Object[] readKey(byte[] buf, int pos, ArrayList<String> keys) throws Exception {
        if (keys == null) {
            return readString(buf, pos);
        } else {
            Object[] vals = readInt(buf, pos);
            // In table mode the key is a 4-byte index into the decoded table; an index outside the
            // table throws, and parse then returns null.
            vals[1] = keys.get((int) vals[1]);
            return vals;
        }
    }

    private Object[] readLong(byte[] buf, int pos) throws Exception {
        pos += 8;
        checkAvailable(buf, pos);
        return new Object[]{pos, readRawLong(buf, pos - 8)};
    }

    /**
     * Decodes one body starting at pos: a 2-byte count, then that many key, type byte and value
     * triples, each stored through the matching put so keys keep their encoded order. Returns the
     * offset after the last entry, with trailing padding not consumed, together with this bundle.
     */
    private Object[] readEntries(byte[] buf, int pos, ArrayList<String> keys) throws Exception {
        Object[] vals = readShort(buf, pos);
        pos = (int) vals[0];
        int keyCount = (int) vals[1];
        for (int i = 0; i < keyCount; i++) {
            vals = readKey(buf, pos, keys);
            pos = (int) vals[0];
            String key = (String) vals[1];
            vals = readByte(buf, pos);
            pos = (int) vals[0];
            // The byte is sign-extended, and all valid codes 1 to 11 are positive.
            int type = (int) (byte) vals[1];
            switch (type) {
                case 1: {
                    vals = readString(buf, pos);
                    putString(key, (String) vals[1]);
                    break;
                }
                case 2: {
                    vals = readByteArray(buf, pos);
                    putByteArray(key, (byte[]) vals[1]);
                    break;
                }
                case 3: {
                    vals = readLong(buf, pos);
                    putLong(key, (long) vals[1]);
                    break;
                }
                case 4: {
                    vals = readInt(buf, pos);
                    putInt(key, (int) vals[1]);
                    break;
                }
                case 5: {
                    vals = readInt(buf, pos);
                    int len = (int) vals[1];
                    BinaryBundle msg = new BinaryBundle();
                    // Steps past the 4-byte length just read; the nested body starts here and
                    // decodes into its own bundle using the same key table.
                    pos += 4;
                    checkLength(buf, pos, len, 1);
                    vals = msg.readEntries(buf, pos, keys);
                    putObject(key, (BinaryBundle) vals[1]);
                    // Resumes after the declared length rather than where the nested decode
                    // stopped, so the nested body's zero padding is skipped.
                    vals[0] = pos + len;
                    break;
                }
                case 6: {
                    vals = readObjectArray(buf, pos, keys);
                    putObjectArray(key, (BinaryBundle[]) vals[1]);
                    break;
                }
                case 7: {
                    vals = readByte(buf, pos);
                    // Only the byte 1 decodes as true; any other value decodes as false.
                    putBoolean(key, ((byte) vals[1]) == (byte) 1);
                    break;
                }
                case 8: {
                    vals = readFloat(buf, pos);
                    putFloat(key, (float) vals[1]);
                    break;
                }
                case 9: {
                    vals = readIntArray(buf, pos);
                    putIntArray(key, (int[]) vals[1]);
                    break;
                }
                case 10: {
                    vals = readDouble(buf, pos);
                    putDouble(key, (double) vals[1]);
                    break;
                }
                case 11: {
                    vals = readStringArray(buf, pos);
                    putStringArray(key, (String[]) vals[1]);
                    break;
                }
                default: {
                    // An unknown type code leaves no way to locate the next entry, so decoding
                    // stops here.
                    LogUtil.logError("EEE", "FVMsg parse unkonwn type");
                    throw truncatedError;
                }
            }
            pos = (int) vals[0];
        }
        return new Object[]{pos, this};
    }

    /**
     * Layout is a 4-byte count, then for each element a 4-byte length and that many body bytes; a
     * length of 0 means a null element.
     */
    private Object[] readObjectArray(byte[] buf, int pos, ArrayList<String> keys) throws Exception {
        checkAvailable(buf, pos + 4);
        Object[] vals = readInt(buf, pos);
        pos = (int) vals[0];
        int count = (int) vals[1];
        // Each element needs at least its 4-byte length, so the count is capped at the remaining
        // bytes divided by 4 before allocation.
        checkLength(buf, pos, count, 4);
        BinaryBundle[] valueList = new BinaryBundle[count];
        for (int i = 0; i < count; i++) {
            BinaryBundle msg = new BinaryBundle();
            vals = readInt(buf, pos);
            int len = (int) vals[1];
            checkLength(buf, pos + 4, len, 1);
            if (len > 0) {
                msg.readEntries(buf, pos + 4, keys);
                valueList[i] = msg;
            } else {
                valueList[i] = null;
            }
            pos += 4;
            // Advances by the length prefix plus the declared length, which skips each nested
            // body's padding.
            pos += len;
        }
        return new Object[]{pos, valueList};
    }

    private Object[] readShort(byte[] buf, int pos) throws Exception {
        pos += 2;
        checkAvailable(buf, pos);
        return new Object[]{pos, readRawShort(buf, pos - 2)};
    }

    private Object[] readString(byte[] buf, int pos) throws Exception {
        pos += 4;
        checkAvailable(buf, pos);
        int len = readRawInt(buf, pos - 4);
        checkLength(buf, pos, len, 1);
        pos += len;
        checkAvailable(buf, pos);
        // A length of zero decodes as null, matching how writeString encodes empty values.
        String value = len == 0 ? null : new String(buf, pos - len, len, "UTF-8");
        return new Object[]{pos, value};
    }

    private Object[] readStringArray(byte[] buf, int pos) throws Exception {
        pos += 4;
        checkAvailable(buf, pos);
        int len = readRawInt(buf, pos - 4);
        // Each string takes at least its 4-byte length, so a count larger than the remaining bytes
        // divided by 4 is rejected before the array is allocated.
        checkLength(buf, pos, len, 4);
        String[] valueList = new String[len];
        for (int i = 0; i < len; i++) {
            Object[] vals = readString(buf, pos);
            pos = (int) vals[0];
            valueList[i] = (String) vals[1];
        }
        return new Object[]{pos, valueList};
    }

    /**
     * Reads big-endian: each of the first three bytes is OR-ed in and then shifted up 8 bits, and
     * the fourth fills the low byte; for example, 00 00 01 02 gives 258. The & 255 stops negative
     * bytes from sign-extending.
     */
    private int readRawInt(byte[] buf, int pos) {
        int number = 0;
        for (int i = 0; i < 3; i++) {
            number |= buf[pos + i] & 255;
            number <<= 8;
        }
        number |= buf[pos + 3] & 255;
        return number;
    }

    private long readRawLong(byte[] buf, int pos) {
        long number = 0;
        number = (long) readRawInt(buf, pos) << 32;
        // The mask keeps a negative low half from sign-extending over the high 32 bits; for
        // example, halves 1 and -1 give 0x1FFFFFFFF.
        number |= readRawInt(buf, pos + 4) & 0xFFFFFFFFL;
        return number;
    }

    /**
     * Returns an unsigned value from 0 to 65535, which parse relies on when it tests for the
     * key-table bit.
     */
    private int readRawShort(byte[] buf, int pos) {
        int number = 0;
        number |= buf[pos] & 255;
        number <<= 8;
        number |= buf[pos + 1] & 255;
        return number;
    }

    /**
     * The write helpers mirror the readers: each takes the offset to write at, grows buffer as
     * needed, and returns the offset after the written bytes, which callers store back into
     * position.
     */
    private int writeByte(int pos, int val) {
        pos++;
        ensureCapacity(pos);
        buffer[pos - 1] = (byte) (val & 255);
        return pos;
    }

    private int writeByteArray(int pos, byte[] valueList) {
        // A null array is written as length 0, the same bytes as an empty array.
        int len = valueList == null ? 0 : valueList.length;
        ensureCapacity(pos + len + 4);
        pos = writeInt(pos, len);
        if (len > 0) {
            System.arraycopy(valueList, 0, buffer, pos, len);
            pos += len;
        }
        return pos;
    }

    private int writeInt(int pos, int number) {
        pos += 4;
        ensureCapacity(pos);
        buffer[pos - 4] = (byte) ((number >> 24) & 255);
        buffer[pos - 3] = (byte) ((number >> 16) & 255);
        buffer[pos - 2] = (byte) ((number >> 8) & 255);
        buffer[pos - 1] = (byte) (number & 255);
        return pos;
    }

    private int writeIntArray(int pos, int[] valueList) {
        ensureCapacity(pos + valueList.length * 4 + 4);
        pos = writeInt(pos, valueList.length);
        for (int i = 0; i < valueList.length; i++) {
            pos = writeInt(pos, valueList[i]);
        }
        return pos;
    }

    private int writeLong(int pos, long number) {
        pos += 8;
        ensureCapacity(pos);
        // Writes the high 32 bits first and then the low 32, giving 8 big-endian bytes.
        writeInt(pos - 8, (int) (number >> 32));
        writeInt(pos - 4, (int) number);
        return pos;
    }

    /**
     * Only the low 16 bits of number are written.
     */
    private int writeShort(int pos, int number) {
        pos += 2;
        ensureCapacity(pos);
        buffer[pos - 2] = (byte) ((number >> 8) & 255);
        buffer[pos - 1] = (byte) (number & 255);
        return pos;
    }

    private int writeString(int pos, String val) {
        try {
            // A value that AndroidUtils.isEmpty accepts is written as length 0 and reads back as
            // null.
            pos = writeByteArray(pos, AndroidUtils.isEmpty(val) ? null : val.getBytes("UTF-8"));
        } catch (Exception e) {
        }
        return pos;
    }

    private int writeStringArray(int pos, String[] valueList) {
        // Reserves the count prefix plus 4 bytes per string up front; writeByteArray grows the
        // buffer further for each string's bytes.
        ensureCapacity(pos + valueList.length * 4 + 4);
        pos = writeInt(pos, valueList.length);
        for (int i = 0; i < valueList.length; i++) {
            pos = writeString(pos, valueList[i]);
        }
        return pos;
    }

    /**
     * Grows the buffer to the old capacity plus the requested end offset plus one page, copying
     * the existing bytes; for example, capacity 1024 and a request for 1030 give 3078.
     */
    private void ensureCapacity(int capacity) {
        if (this.capacity < capacity) {
            byte[] buf = new byte[this.capacity += capacity + PAGE_SIZE];
            System.arraycopy(this.buffer, 0, buf, 0, this.buffer.length);
            this.buffer = buf;
        }
    }

    private void checkAvailable(byte[] buf, int len) throws Exception {
        if (buf.length < len) {
            throw truncatedError;
        }
    }

    /**
     * Rejects a negative count, a start past the end, or a count of unit-sized items that cannot
     * fit after pos; dividing rather than multiplying keeps large counts from overflowing.
     */
    private void checkLength(byte[] buf, int pos, int len, int unit) throws Exception {
        if (len < 0 || pos > buf.length || len > (buf.length - pos) / unit) {
            throw truncatedError;
        }
    }

    /**
     * Builds the shared key table: entryKeys lists distinct keys in first-seen order, and
     * keyIndices maps each key to its position. All of this bundle's keys are added before it
     * descends into nested bundles and non-null array elements; for example, top keys a and b,
     * where b holds a bundle with keys a and c, give a=0, b=1 and c=2.
     */
    private void collectKeys(ArrayList<String> entryKeys, HashMap<String, Integer> keyIndices) {
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            int idx = MapUtil.getIntFrom(keyIndices, k, -1);
            if (idx < 0) {
                entryKeys.add(k);
                keyIndices.put(keys.get(i), entryKeys.size() - 1);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            TypedValue2 tv = entries.get(k);
            int type = tv.type;
            if (type == 5) {
                ((BinaryBundle) tv.value).collectKeys(entryKeys, keyIndices);
            } else if (type == 6) {
                BinaryBundle[] msgList = (BinaryBundle[]) tv.value;
                for (int j = 0; j < msgList.length; j++) {
                    if (msgList[j] != null) {
                        msgList[j].collectKeys(entryKeys, keyIndices);
                    }
                }
            }
        }
    }

    /**
     * Appends this bundle's count and entries at position, writing keys as strings when keyIndices
     * is null and as table indices otherwise, then returns a copy of buffer up to the padded end.
     * A new buffer is allocated only when buffer is null, which is how nested bundles start fresh;
     * at the top level, encode's header stays in the returned bytes.
     */
    private byte[] encodeBody(HashMap<String, Integer> keyIndices) {
        if (buffer == null) {
            buffer = new byte[PAGE_SIZE];
            position = 0;
            capacity = PAGE_SIZE;
        }
        // The count takes 2 bytes, and parse treats a top-level header of 16384 or more as a
        // key-table flag, so a body encoded without a table needs fewer entries than that.
        position = writeShort(position, keys.size());
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            TypedValue2 tv = entries.get(key);
            int type = tv.type;
            switch (type) {
                case 1: {
                    writeStringEntry(key, (String) tv.value, keyIndices);
                    break;
                }
                case 2: {
                    writeByteArrayEntry(key, (byte[]) tv.value, keyIndices);
                    break;
                }
                case 3: {
                    writeLongEntry(key, (long) tv.value, keyIndices);
                    break;
                }
                case 4: {
                    writeIntEntry(key, (int) tv.value, keyIndices);
                    break;
                }
                case 5: {
                    writeObjectEntry(key, (BinaryBundle) tv.value, keyIndices);
                    break;
                }
                case 6: {
                    writeObjectArrayEntry(key, (BinaryBundle[]) tv.value, keyIndices);
                    break;
                }
                case 7: {
                    writeBooleanEntry(key, (boolean) tv.value, keyIndices);
                    break;
                }
                case 8: {
                    writeFloatEntry(key, (float) tv.value, keyIndices);
                    break;
                }
                case 9: {
                    writeIntArrayEntry(key, (int[]) tv.value, keyIndices);
                    break;
                }
                case 10: {
                    writeDoubleEntry(key, (double) tv.value, keyIndices);
                    break;
                }
                case 11: {
                    writeStringArrayEntry(key, (String[]) tv.value, keyIndices);
                    break;
                }
                default: {
                    LogUtil.logError("EEE", "FVMsg pack unkonwn type");
                    // An enclosing writeByteArray would record this null result as a nested body
                    // of length 0.
                    return null;
                }
            }
        }
        // Pad the body to a multiple of 16 bytes.
        int pad = position % 16;
        // The offset is measured from the start of this buffer, so at the top level it includes
        // any key table; for example, position 37 gets 11 zero bytes and ends at 48.
        if (pad > 0) {
            pad = 16 - pad;
            ensureCapacity(position + pad);
            while (pad > 0) {
                buffer[position++] = 0;
                pad--;
            }
        }
        return Arrays.copyOfRange(buffer, 0, position);
    }

    private void writeBooleanEntry(String key, boolean value, HashMap<String, Integer> map) {
        writeKey(key, map);
        // Type 7 is followed by a single byte, 1 for true and 0 for false.
        position = writeByte(position = writeByte(position, 7), value ? 1 : 0);
    }

    private void writeByteArrayEntry(String key, byte[] value, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeByteArray(position = writeByte(position, 2), value);
    }

    /**
     * Doubles and floats are written as their toString text after type 10 or 8, and readDouble and
     * readFloat parse that text back.
     */
    private void writeDoubleEntry(String key, Double value, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeString(position = writeByte(position, 10), value.toString());
    }

    private void writeFloatEntry(String key, Float value, HashMap<String, Integer> map) {
        writeKey(key, map);
        position = writeString(position = writeByte(position, 8), value.toString());
    }

    /**
     * Pairs a stored value with its wire type code: 1 string, 2 byte array, 3 long, 4 int, 5
     * bundle, 6 bundle array, 7 boolean, 8 float, 9 int array, 10 double, 11 string array.
     */
    class TypedValue2 {
        int type;
        Object value;

        public TypedValue2(Object value, int type) {
            this.value = value;
            this.type = type;
        }
    }

    public void putDouble(String key, double value) {
        entries.put(key, new TypedValue2(value, 10));
        keys.add(key);
    }

    public void putFloat(String key, float value) {
        entries.put(key, new TypedValue2(value, 8));
        keys.add(key);
    }

    public void putInt(String key, int value) {
        entries.put(key, new TypedValue2(value, 4));
        keys.add(key);
    }

    public void putLong(String key, long value) {
        entries.put(key, new TypedValue2(value, 3));
        keys.add(key);
    }

    /**
     * A value that AndroidUtils.isEmpty reports as empty is dropped, and the key stays absent.
     */
    public void putString(String key, String value) {
        if (AndroidUtils.isEmpty(value)) return;
        entries.put(key, new TypedValue2(value, 1));
        keys.add(key);
    }

    /**
     * A null bundle is ignored; putStringArray likewise ignores a null or empty array.
     */
    public void putObject(String key, BinaryBundle value) {
        if (value == null) return;
        entries.put(key, new TypedValue2(value, 5));
        keys.add(key);
    }

    public void putBoolean(String key, boolean value) {
        entries.put(key, new TypedValue2(value, 7));
        keys.add(key);
    }

    public void putByteArray(String key, byte[] value) {
        entries.put(key, new TypedValue2(value, 2));
        keys.add(key);
    }

    public void putIntArray(String key, int[] value) {
        entries.put(key, new TypedValue2(value, 9));
        keys.add(key);
    }

    public void putStringArray(String key, String[] value) {
        if (value == null || value.length == 0) return;
        entries.put(key, new TypedValue2(value, 11));
        keys.add(key);
    }

    public void putObjectArray(String key, BinaryBundle[] value) {
        entries.put(key, new TypedValue2(value, 6));
        keys.add(key);
    }

    public void clear() {
        entries.clear();
        keys.clear();
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * The loop removes every copy of the key that repeated puts appended.
     */
    public void remove(String key) {
        entries.remove(key);
        while (keys.remove(key)) {
        }
    }

    /**
     * Returns the stored object, with primitives boxed, or defVal when the key is absent.
     */
    public Object get(String key, Object defVal) {
        TypedValue2 tv = entries.get(key);
        return tv == null ? defVal : tv.value;
    }

    /**
     * Copies the key/value pairs into a new HashMap, so the order kept in keys is not carried
     * over.
     */
    public Map toMap() {
        HashMap map = new HashMap();
        for (Map.Entry<String, TypedValue2> e : entries.entrySet()) {
            String k = e.getKey();
            TypedValue2 tv = e.getValue();
            if (tv != null) map.put(k, tv.value);
        }
        return map;
    }

    /**
     * Encodes with keys written inline and no key-table header.
     */
    public byte[] toBytes() {
        return encode(false);
    }

    /**
     * Starts from a fresh buffer on every call. With saveKeys it writes a header of 16384 OR the
     * table size, then every distinct key in the tree as a length-prefixed string, then the body
     * with each key replaced by its table index; parse masks the header with 16383, so the table
     * must hold fewer than 16384 keys.
     */
    public byte[] encode(boolean saveKeys) {
        buffer = new byte[PAGE_SIZE];
        position = 0;
        capacity = PAGE_SIZE;
        if (!saveKeys) return encodeBody(null);
        ArrayList<String> entryKeys = new ArrayList<String>();
        HashMap<String, Integer> keyIndices = new HashMap<String, Integer>();
        collectKeys(entryKeys, keyIndices);
        position = writeShort(position, 16384 | entryKeys.size());
        for (int i = 0; i < entryKeys.size(); i++) {
            position = writeString(position, entryKeys.get(i));
        }
        return encodeBody(keyIndices);
    }
}
