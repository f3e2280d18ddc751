/*
 * Compile-time build constants for the library: a debug switch, package name, build type, an empty
 * flavor, and version code and name.
 */
package app.base;

public final class LibraryConfig {
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.example.baselibrary";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 16;
	public static final String VERSION_NAME = "1.1.3";
}
