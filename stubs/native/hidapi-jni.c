/*
 * Stand-in for the hidapi JNI library: an empty library, so that USBHIDManager's
 * System.loadLibrary("hidapi-jni") succeeds; the hidapi stand-in in stubs/java is pure Java.
 */
int hidapi_jni_stand_in;
