/*
 * Splits lists, object arrays, byte arrays and char arrays into consecutive chunks of subCount
 * elements, keeping the original order. Every overload returns null for null input or a subCount
 * below 1.
 */
package app.protocol.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 列表工具类
 */
public class ListUtils {


    //将数组分成长度固定的子列表的形式
    public static <T> List<List<T>> partition(List<T> ts, int subCount) {
        if (ts == null)
            return null;
        if (subCount < 1)
            return null;
        List<List<T>> lists = new ArrayList<List<T>>();
        int len = ts.size();
        // This is the ceiling of len / subCount: for len 7 and subCount 3 there are 3 chunks of
        // sizes 3, 3 and 1. Empty input gives an empty list.
        int parts = (len % subCount == 0) ? (len / subCount)
                : (len / subCount + 1);
        for (int i = 0; i < parts; i++) {
            int fromIndex = (i * subCount);
            List<T> list = new ArrayList<T>();
            for (int j = fromIndex; j < fromIndex + subCount; j++) {
                // Only the final chunk can stop short, so this guard keeps it from reading past
                // the end.
                if (j < len) {
                    list.add(ts.get(j));
                }
            }
            lists.add(list);
        }
        return lists;
    }

    //将数组分成长度固定的子列表的形式
    public static <T> List<T[]> partition(T[] ts, int subCount) {
        if (ts == null)
            return null;
        if (subCount < 1)
            return null;
        List<T[]> tList = new ArrayList<T[]>();
        int len = ts.length;
        int parts = (len % subCount == 0) ? (len / subCount)
                : (len / subCount + 1);

        for (int i = 0; i < parts; i++) {
            int fromIndex = (i * subCount);
            // Each chunk starts empty, typed like the source array, and grows by one element per ArrayUtils.add call.
            T[] temp = Arrays.copyOf(ts, 0);
            for (int j = fromIndex; j < fromIndex + subCount; j++) {
                if (j < len) {
                    // ArrayUtils.add returns a new array one element longer on each call, so a
                    // chunk of n elements is copied n times.
                    temp = ArrayUtils.add(temp, ts[j]);
                }
            }
            tList.add(temp);

        }
        return tList;
    }


    //将数组分成长度固定的子列表的形式
    public static List<byte[]> partition(byte[] ts, int subCount) {
        if (ts == null)
            return null;
        if (subCount < 1)
            return null;
        List<byte[]> tList = new ArrayList<byte[]>();
        int len = ts.length;
        int parts = (len % subCount == 0) ? (len / subCount)
                : (len / subCount + 1);

        for (int i = 0; i < parts; i++) {
            int fromIndex = (i * subCount);
            // Elements are boxed into a List<Byte> and then unboxed into a primitive array of the
            // exact chunk size.
            List<Byte> temp = new ArrayList<Byte>();
            for (int j = fromIndex; j < fromIndex + subCount; j++) {
                if (j < len) {
                    temp.add(ts[j]);
                }
            }
            byte[] bytes = new byte[temp.size()];
            for (int a = 0; a < bytes.length; a++) {
                bytes[a] = temp.get(a);
            }
            tList.add(bytes);

        }
        return tList;
    }


    //将数组分成长度固定的子列表的形式
    public static List<char[]> partition(char[] ts, int subCount) {
        if (ts == null)
            return null;
        if (subCount < 1)
            return null;
        List<char[]> tList = new ArrayList<char[]>();
        int len = ts.length;
        int parts = (len % subCount == 0) ? (len / subCount)
                : (len / subCount + 1);

        for (int i = 0; i < parts; i++) {
            int fromIndex = (i * subCount);
            // Built the same way as the byte overload, with Character boxes in place of Byte.
            List<Character> temp = new ArrayList<Character>();
            for (int j = fromIndex; j < fromIndex + subCount; j++) {
                if (j < len) {
                    temp.add(ts[j]);
                }
            }
            char[] bytes = new char[temp.size()];
            for (int a = 0; a < bytes.length; a++) {
                bytes[a] = temp.get(a);
            }
            tList.add(bytes);
        }
        return tList;
    }
}
