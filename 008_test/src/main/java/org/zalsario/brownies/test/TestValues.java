/*
 * Produces deterministic test data from an integer index. The scalar getters map an index to a
 * value, createRecord combines those values into a seven-field record laid out as createRecordType
 * declares, and createTable fills a table with the records for indexes 0 to numRows - 1. It also
 * supplies integer and long ranges and every combination of two or three booleans, so expected
 * output can be written against fixed values.
 */
package org.zalsario.brownies.test;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.objects.Pair;
import org.zalsario.brownies.core.objects.Triad;
import org.zalsario.brownies.core.time.TimeBuilders;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.RecordTypeBuilder;
import org.zalsario.brownies.core.values.Table;

public class TestValues {

    public static boolean getBoolean(int index) {
        // Even indexes give true, e.g. 0 gives true and 3 gives false.
        return (index % 2) == 0;
    }
    
    public static int getInt(int index) {
        return index;
    }

    public static long getLong(int index) {
        // Offset keeps long values apart from int values, e.g. 5 gives 1000005.
        return 1_000_000 + index;
    }

    public static double getDouble(int index) {
        return index + 0.5;
    }

    public static String getString(int index) {
        // %6d right-aligns to width 6, so 42 gives "str    42"; numbers longer than six digits are
        // not cut off.
        return "str" + String.format("%6d", index);
    }

    public static ZonedDateTime getDate(int index) {
        // Base is midnight on 2000-01-01 in whatever zone the DEFAULT builder applies; the index
        // counts seconds, so 90 gives 00:01:30.
        ZonedDateTime dt = TimeBuilders.ZonedDateTimeBuilder.DEFAULT.create(2000, 1, 1, 0, 0, 0, 0);
        return dt.plusSeconds(index);
    }

    public static IByteList getBytes(int index) {
        String str = "bytes" + String.format("%6d", index);
        // The text holds only ASCII letters, digits and spaces, so the platform default charset
        // used by getBytes does not vary the result on common charsets.
        return ByteGapList.create(str.getBytes());
    }

    //-----

    public static RecordTypeBuilder createRecordTypeBuilder() {
        // The order of these fields fixes the positions that createRecord uses: 0 boolean, 1 int,
        // 2 double, 3 string, 4 date, 5 nullable string, 6 binary.
        RecordTypeBuilder rtb = new RecordTypeBuilder();
        rtb.add("valBoolean", Type.BOOLEAN_TYPE);
        rtb.add("valInt", Type.INTEGER_TYPE);
        rtb.add("valDouble", Type.DOUBLE_TYPE);
        rtb.add("valString", Type.STRING_TYPE);
        rtb.add("valDate", Type.TIME_TYPE);
        rtb.add("valNullString", Type.STRING_TYPE);
        rtb.add("valBinary", new Type(IByteList.class));
        return rtb;
    }

    public static RecordType createRecordType() {
        RecordTypeBuilder rtb = createRecordTypeBuilder();
        RecordType rt = new RecordType(rtb);
        return rt;
    }

    public static Record createRecord(int index) {
        int intVal = getInt(index);
        double dblVal = getDouble(index);
        boolean bolVal = getBoolean(index);
        String strVal = getString(index);
        ZonedDateTime datVal = getDate(index);
        IByteList binaryVal = getBytes(index);
        // A new RecordType is built on every call, so records from separate calls do not share a
        // type instance.
        RecordType rt = createRecordType();

        Record r = new Record(rt);
        r.setObject(0, bolVal);
        r.setObject(1, intVal);
        r.setObject(2, dblVal);
        r.setObject(3, strVal);
        r.setObject(4, datVal);
        // Field 5 alternates, with "nullString" for even indexes and null for odd ones, so a table
        // exercises both cases.
        if ((index % 2) == 0) {
            r.setObject(5, "nullString");
        } else {
            r.setObject(5, null);
        }
        r.setObject(6, binaryVal);

        return r;
    }
    
    public static Record createRecord() {
        // Index 0 gives true, 0, 0.5, "str     0", the base date and "nullString".
        return createRecord(0);
    }
    
    public static Table createTable() {
        RecordType rt = createRecordType();
        Table t = new Table(rt);
        return t;
    }

    public static Table createTable(int numRows) {
        Table t = createTable();
        // Rows use indexes 0 to numRows - 1; zero or a negative count leaves the table empty.
        for (int i = 0; i < numRows; i++) {
            Record r = createRecord(i);
            t.addRow(r);
        }
        return t;
    }

    public static List<Integer> getIntList(int size) {
        return getIntList(0, size);
    }
    
    public static List<Integer> getIntList(int start, int end) {
        // The end is exclusive and start >= end gives an empty list; getIntList(3) gives [0, 1,
        // 2].
        return IntStream.range(start, end).boxed().collect(Collectors.toList());
    }

    public static List<Long> getLongList(long size) {
        return getLongList(0, size);
    }

    public static List<Long> getLongList(long start, long end) {
        return LongStream.range(start, end).boxed().collect(Collectors.toList());
    }
    
    //---------------------------------------------------------------
    // Objects
    //---------------------------------------------------------------
    
    public static IList<Boolean> getBooleans() {
        // Listing false before true makes pairs and triads come out in binary counting order:
        // (false,false), (false,true), (true,false), (true,true).
        return GapList.create(new Boolean[] { false, true} );
    }

    public static IList<Pair<Boolean>> getBooleanPairs() {
        IList<Pair<Boolean>> list = GapList.create();
        IList<Boolean> values = getBooleans();
        for (Boolean v0 : values) {
            for (Boolean v1 : values) {
                list.add(Pair.of(v0, v1));
            }
        }
        return list;
    }

    public static IList<Triad<Boolean>> getBooleanTriads() {
        IList<Triad<Boolean>> list = GapList.create();
        IList<Boolean> values = getBooleans();
        for (Boolean v0 : values) {
            for (Boolean v1 : values) {
                for (Boolean v2 : values) {
                    // This yields 8 triads, with the last position varying fastest.
                    list.add(Triad.of(v0, v1, v2));
                }
            }
        }
        return list;
    }
}
