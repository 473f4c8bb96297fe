/*
 * Stand-in for the camera vendor's native library libMediaClient.so (the JNI side of
 * cn.allezo.camera.device.tool.AVAPIs). The real library talks to the dash cam; this one forwards
 * each call over TCP to the camera stand-in (stubs/camera) at 127.0.0.2, control port 9000, one
 * connection per call, one text line each way:
 *   "SET <ioType> <payload>\n" -> "=<reply>\n" or "!\n" (no reply)
 *   "ADD <deviceId>\n", "DEL <deviceId>\n", "PING\n" -> "=ok\n"
 * The reply of the last SET of each ioType is kept in a slot that jniGetIOCtrl reads (not consumed).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define CAMERA_IP "127.0.0.2"
#define CONTROL_PORT 9000
#define SLOTS 256
#define LINE 65536

#define FN(name) Java_cn_allezo_camera_device_tool_AVAPIs_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *slots[SLOTS];
static unsigned char *playback;
static int playbackSize, playbackUsed;

/* Sends one line and reads one line back into reply; returns 0 on success, -1 when the camera does not answer. */
static int exchange(const char *request, char *reply, int size) {
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) return -1;
	struct timeval tv = {3, 0};
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(CONTROL_PORT);
	inet_pton(AF_INET, CAMERA_IP, &addr.sin_addr);
	int n = 0, len = strlen(request);
	if (connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0 || send(fd, request, len, 0) != len) {
		close(fd);
		return -1;
	}
	while (n < size - 1) {
		int r = recv(fd, reply + n, size - 1 - n, 0);
		if (r <= 0) break;
		n += r;
		if (reply[n - 1] == '\n') break;
	}
	close(fd);
	reply[n] = 0;
	if (n == 0 || reply[n - 1] != '\n') return -1;
	reply[n - 1] = 0;
	return 0;
}

static int command(JNIEnv *env, const char *verb, jstring arg) {
	const char *s = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "";
	char request[512], reply[64];
	snprintf(request, sizeof request, "%s %s\n", verb, s);
	if (arg) (*env)->ReleaseStringUTFChars(env, arg, s);
	return exchange(request, reply, sizeof reply);
}

JNIEXPORT void JNICALL FN(jniInit)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < SLOTS; i++) { free(slots[i]); slots[i] = NULL; }
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(jniDeinit)(JNIEnv *env, jclass cls) {
	FN(jniInit)(env, cls);
	return 0;
}

JNIEXPORT jint JNICALL FN(jniAddDevice)(JNIEnv *env, jclass cls, jstring id, jstring usr, jstring pwd) {
	return command(env, "ADD", id);
}

JNIEXPORT jint JNICALL FN(jniDelDevice)(JNIEnv *env, jclass cls, jstring id) {
	return command(env, "DEL", id);
}

JNIEXPORT jint JNICALL FN(jniGetDeviceState)(JNIEnv *env, jclass cls, jstring id) {
	char reply[64];
	return exchange("PING\n", reply, sizeof reply) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(jniGetDeviceStatus)(JNIEnv *env, jclass cls, jstring id, jint timeout, jbyteArray out, jint outSize) {
	return FN(jniGetDeviceState)(env, cls, id) == 1 ? 0 : -1;
}

/* The payload length comes from the Java string: the callers always pass 0 as inBufSize. */
JNIEXPORT jint JNICALL FN(jniSetIOCtrl)(JNIEnv *env, jclass cls, jstring id, jint ioType, jstring in, jint inSize) {
	if (ioType < 0 || ioType >= SLOTS) return -1;
	const char *s = in ? (*env)->GetStringUTFChars(env, in, NULL) : "";
	char *request = malloc(strlen(s) + 32), *reply = malloc(LINE);
	sprintf(request, "SET %d %s\n", ioType, s);
	if (in) (*env)->ReleaseStringUTFChars(env, in, s);
	int rc = exchange(request, reply, LINE);
	pthread_mutex_lock(&lock);
	free(slots[ioType]);
	slots[ioType] = rc == 0 && reply[0] == '=' ? strdup(reply + 1) : NULL;
	pthread_mutex_unlock(&lock);
	free(request);
	free(reply);
	return rc;
}

JNIEXPORT jstring JNICALL FN(jniGetIOCtrl)(JNIEnv *env, jclass cls, jstring id, jint ioType) {
	if (ioType < 0 || ioType >= SLOTS) return NULL;
	jstring result = NULL;
	pthread_mutex_lock(&lock);
	if (slots[ioType]) result = (*env)->NewStringUTF(env, slots[ioType]);
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jstring JNICALL FN(jniGetDeviceIPAddress)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, CAMERA_IP);
}

JNIEXPORT jstring JNICALL FN(jniSearchLanDevice)(JNIEnv *env, jclass cls) {
	char reply[64];
	return exchange("PING\n", reply, sizeof reply) == 0 ? (*env)->NewStringUTF(env, CAMERA_IP) : NULL;
}

JNIEXPORT jstring JNICALL FN(jniGetVersion)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "MediaClient stand-in 1.0");
}

/* Live and playback video come over the camera's TCP stream (port 9002), not through these calls. */
JNIEXPORT jint JNICALL FN(jniStartVideo)(JNIEnv *env, jclass cls, jstring id, jint channel, jint resolution) {
	return command(env, "PING", NULL);
}

JNIEXPORT jint JNICALL FN(jniStopVideo)(JNIEnv *env, jclass cls, jstring id, jint channel) {
	return 0;
}

JNIEXPORT jint JNICALL FN(jniavRecvFrameData)(JNIEnv *env, jclass cls, jbyteArray out, jlongArray pts) {
	return 0;
}

JNIEXPORT jint JNICALL FN(jniavRecvAudioData)(JNIEnv *env, jclass cls, jbyteArray out) {
	return 0;
}

JNIEXPORT jint JNICALL FN(jniPlaybackBufferCreate)(JNIEnv *env, jclass cls, jint size, jint headSize) {
	pthread_mutex_lock(&lock);
	free(playback);
	playback = malloc(size);
	playbackSize = playback ? size : 0;
	playbackUsed = 0;
	pthread_mutex_unlock(&lock);
	return playback ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(jniPlaybackBufferPut)(JNIEnv *env, jclass cls, jbyteArray buf) {
	jsize n = (*env)->GetArrayLength(env, buf);
	pthread_mutex_lock(&lock);
	int ok = playback && playbackUsed + n <= playbackSize;
	if (ok) {
		(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) playback + playbackUsed);
		playbackUsed += n;
	}
	pthread_mutex_unlock(&lock);
	return ok ? n : -1;
}

JNIEXPORT jint JNICALL FN(jniPlaybackBufferGet)(JNIEnv *env, jclass cls) {
	return playbackUsed;
}

JNIEXPORT void JNICALL FN(jniPlaybackBufferReset)(JNIEnv *env, jclass cls) {
	playbackUsed = 0;
}

JNIEXPORT void JNICALL FN(jniPlaybackBufferDestroy)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	free(playback);
	playback = NULL;
	playbackSize = playbackUsed = 0;
	pthread_mutex_unlock(&lock);
}
