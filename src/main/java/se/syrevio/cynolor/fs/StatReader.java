/*
 * Obtains a file's device id, raw device id and inode number by calling stat through reflection on
 * the runtime's internal libcore.io.Libcore.os object and reading the st_dev, st_rdev and st_ino
 * fields of its result.
 */
package se.syrevio.cynolor.fs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatReader {

    private static long readLongField(Object o, String field) throws IllegalAccessException, NoSuchFieldException {
        Field f = o.getClass().getDeclaredField(field);
        // These fields are not public, so access checks are switched off before reading.
        if (!f.isAccessible())
            f.setAccessible(true);
        return f.getLong(o);
    }

    private static Object getLibcoreOs() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Field os = Class.forName("libcore.io.Libcore").getDeclaredField("os");
        if (!os.isAccessible())
            os.setAccessible(true);
        // "os" is a static field, so no receiver instance is needed.
        return os.get(null);
    }

    /**
     * Any reflection or stat failure is printed and turned into null, which callers treat as
     * "could not stat".
     */
    public static StatResult stat(String fileName) {
        try {
            return statReflective(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /* Get: st_dev, st_rdev, st_ino */
    private static StatResult statReflective(String fileName) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Object os = getLibcoreOs();
        Method stat = os.getClass().getMethod("stat", String.class);
        Object structStat = stat.invoke(os, fileName);

        long device = readLongField(structStat, "st_dev");
        long rdev = readLongField(structStat, "st_rdev");
        long inode = readLongField(structStat, "st_ino");

        return new StatResult(device, rdev, inode);
    }
}
