/* Stand-in for Chilkat's native library (commercial, not served by any registry).
 * Intentionally empty: the Java classes in com.chilkatsoft do all the work in Java; this file
 * only exists so that System.loadLibrary("chilkat") finds a libchilkat.so. */
typedef int chilkat_stand_in_has_no_native_code;
