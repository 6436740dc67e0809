/* Stand-in for the native mix engine: see README. */
#include <jni.h>
