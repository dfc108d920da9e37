/*
 * Stand-in for the native game engine, the library infinite-world, which is not rebuilt here.
 * It implements MainActivity's six native methods by printing one line per call through Java's
 * System.out; start also prints the size of the disc it was handed, which shows the descriptor is
 * live (or, for -1, the size of disc.iso in the data folder).
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

static void say(JNIEnv *env, const char *line) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

#define NAME(method) Java_io_github_jalmelor_infiniteworld_MainActivity_##method

JNIEXPORT void JNICALL NAME(start)(JNIEnv *env, jclass c, jstring data, jint disc, jstring pad) {
	const char *folder = (*env)->GetStringUTFChars(env, data, NULL);
	const char *extra = pad ? (*env)->GetStringUTFChars(env, pad, NULL) : NULL;
	char path[4096], line[8192];
	struct stat st;
	snprintf(path, sizeof path, "%s/disc.iso", folder);
	long long size = (disc >= 0 ? fstat(disc, &st) : stat(path, &st)) == 0 ? (long long) st.st_size : -1;
	snprintf(line, sizeof line, "engine start %s %d %s size %lld", folder, disc, extra ? extra : "null", size);
	say(env, line);
	if (extra) (*env)->ReleaseStringUTFChars(env, pad, extra);
	(*env)->ReleaseStringUTFChars(env, data, folder);
}

JNIEXPORT void JNICALL NAME(top)(JNIEnv *env, jclass c, jobject surface) {
	say(env, surface ? "engine top surface" : "engine top null");
}

JNIEXPORT void JNICALL NAME(bottom)(JNIEnv *env, jclass c, jobject surface) {
	say(env, surface ? "engine bottom surface" : "engine bottom null");
}

JNIEXPORT void JNICALL NAME(touch)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
	char line[64];
	snprintf(line, sizeof line, "engine touch %.3f %.3f", x, y);
	say(env, line);
}

JNIEXPORT void JNICALL NAME(pause)(JNIEnv *env, jclass c, jboolean pause) {
	say(env, pause ? "engine pause true" : "engine pause false");
}

JNIEXPORT void JNICALL NAME(pad)(JNIEnv *env, jclass c, jint buttons, jint sticks) {
	char line[64];
	snprintf(line, sizeof line, "engine pad %d %08x", buttons, (unsigned) sticks);
	say(env, line);
}
