package se.syrevio.cynolor.fs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatReader {

    private static long readLongField(Object o, String field) throws IllegalAccessException, NoSuchFieldException {
        Field f;
        Class class_StructStat = o.getClass();
        f = class_StructStat.getDeclaredField(field);
        if (!f.isAccessible())
            f.setAccessible(true);
        return f.getLong(o);
    }

    private static Object getLibcoreOs() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // Libcore.os is a static field, hence get(null). It is made accessible first in case it is
        // not public.
        Class class_Libcore = Class.forName("libcore.io.Libcore");
        Field f_os = class_Libcore.getDeclaredField("os");
        if (!f_os.isAccessible())
            f_os.setAccessible(true);
        return f_os.get(null);
    }

    /**
     * Any reflection or stat failure is logged and returned as null. Callers treat null as "skip
     * this path".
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
        Object o, o_StructStat;
        Method m_stat;
        o = getLibcoreOs();
        // stat follows symlinks, so the result describes the link target.
        m_stat = o.getClass().getMethod("stat", String.class);
        o_StructStat = m_stat.invoke(o, fileName);

        long device = readLongField(o_StructStat, "st_dev");
        long rdev = readLongField(o_StructStat, "st_rdev");
        long inode = readLongField(o_StructStat, "st_ino");

        return new StatResult(device, rdev, inode);
    }
}
