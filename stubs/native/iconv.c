/*
 * Stand-in for libiconv, the native character-set conversion library that the ZBar barcode reader's
 * Android port ships beside its own library. BarcodeScan loads it (System.loadLibrary("iconv"))
 * before it makes its ImageScanner. The barcode reader here is the Java replacement in
 * stubs/java/net/sourceforge/zbar, which converts nothing natively, so this library is empty: it
 * only lets the load succeed. pom.xml builds it with the machine's gcc into target/native/libiconv.so,
 * the folder the tests' java.library.path names.
 */
