/*
 * Stand-in for the device's IMS connection manager library (lib-ims-rcscmjni.so) and the IMS
 * service behind it, which can't be had off the device. It serves the native methods of
 * ConnectionManagerNativeImpl and ConnectionNativeImpl of all three parts over UDP on this
 * machine. Settings are Java system properties: cm.localPort, cm.outboundProxy, cm.proxyPort,
 * cm.publicUserId, cm.privateUserId, cm.homeDomain, cm.rat, cm.autoConfigXml (see README.md).
 * Status codes are the ordinals of CM_STATUSCODE and CM_STATUS.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { CM_SUCCESS, CM_FAILURE, CM_INVALID_LISTENER = 3, CM_INVALID_PARAM,
       CM_SERVICE_UNAVAILABLE = 6, CM_INVALID_FEATURE_TAG };
enum { CM_STATUS_DEINIT, CM_STATUS_SUCCESS = 2 };
#define CONNECTION "Lcom/cysara/ims/connectionmanager/ConnectionNativeImpl;"
#define OBJECT "(Ljava/lang/Object;)Ljava/lang/Object;"

static JavaVM *vm;
static int sock = -1, up, running, handles;
static pthread_t rx;
/* the manager's listeners; each open connection's listeners; each one's open transactions */
static jobject managerListeners, listeners, transactions;

static jobject invoke(JNIEnv *e, jobject o, const char *name, const char *sig, ...) {
    va_list ap;
    va_start(ap, sig);
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig);
    jobject r = m ? (*e)->CallObjectMethodV(e, o, m, ap) : NULL;
    va_end(ap);
    return r;
}

static int test(JNIEnv *e, jobject o, const char *name, jobject x) {
    return o && (*e)->CallBooleanMethod(e, o,
            (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, "(Ljava/lang/Object;)Z"), x);
}

static void clear(JNIEnv *e, jobject o) {
    (*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "clear", "()V"));
}

static jobject create(JNIEnv *e, const char *name) {
    jclass c = (*e)->FindClass(e, name);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
}

static jobject of(JNIEnv *e, jobject map, jobject connection) {
    return invoke(e, map, "get", OBJECT, connection);
}

static jobjectArray connections(JNIEnv *e) {
    return invoke(e, invoke(e, listeners, "keySet", "()Ljava/util/Set;"), "toArray", "()[Ljava/lang/Object;");
}

static jstring property(JNIEnv *e, const char *key, const char *def) {
    jclass c = (*e)->FindClass(e, "java/lang/System");
    return (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
            (*e)->NewStringUTF(e, key), def ? (*e)->NewStringUTF(e, def) : NULL);
}

static char *text(JNIEnv *e, jstring s, char *out, size_t n) {
    const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    snprintf(out, n, "%s", c ? c : "");
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return out;
}

static int number(JNIEnv *e, const char *key, const char *def) {
    char b[32];
    return atoi(text(e, property(e, key, def), b, sizeof b));
}

static void setInt(JNIEnv *e, jobject o, const char *field, int v) {
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), field, "I"), v);
}

static void setString(JNIEnv *e, jobject o, const char *field, jstring v) {
    (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), field, "Ljava/lang/String;"), v);
}

/* Calls name(args) on each listener in the list that has a method of that form, or else
 * name(args + 1) where it has one of the form alt. */
static void notify(JNIEnv *e, jobject list, const char *name, const char *sig, const char *alt, jvalue *args) {
    jobjectArray a = list ? invoke(e, list, "toArray", "()[Ljava/lang/Object;") : NULL;
    for (int i = 0; a && i < (*e)->GetArrayLength(e, a); i++) {
        jobject l = (*e)->GetObjectArrayElement(e, a, i);
        jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, l), name, sig), n = NULL;
        (*e)->ExceptionClear(e);
        if (!m && alt) n = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, l), name, alt);
        if (m || n) (*e)->CallVoidMethodA(e, l, m ? m : n, m ? args : args + 1);
        if ((m || n) && (*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
        (*e)->ExceptionClear(e);
    }
}

static int subscribe(JNIEnv *e, jobject list, jobject l, const char *op) {
    return !list ? CM_INVALID_PARAM : l && test(e, list, op, l) ? CM_SUCCESS : CM_INVALID_LISTENER;
}

/* A datagram goes to each connection whose feature tag it contains; its Call-ID opens there. */
static void deliver(JNIEnv *e, const char *msg, int len) {
    char id[128] = "", tag[256];
    const char *h = strcasestr(msg, "\nCall-ID:");
    if (h) sscanf(h + 9, " %127[^\r\n]", id);
    jbyteArray bytes = (*e)->NewByteArray(e, len);
    (*e)->SetByteArrayRegion(e, bytes, 0, len, (const jbyte *) msg);
    jclass sc = (*e)->FindClass(e, "java/lang/String");
    jobject string = (*e)->NewObject(e, sc, (*e)->GetMethodID(e, sc, "<init>", "([B)V"), bytes);
    jobjectArray cs = connections(e);
    for (int i = 0; i < (*e)->GetArrayLength(e, cs); i++) {
        jobject c = (*e)->GetObjectArrayElement(e, cs, i);
        if (!strstr(msg, text(e, invoke(e, c, "getFeatureTag", "()Ljava/lang/String;"), tag, sizeof tag))) continue;
        if (*id) test(e, of(e, transactions, c), "add", (*e)->NewStringUTF(e, id));
        notify(e, of(e, listeners, c), "handleIncomingMessage", "(Ljava/lang/String;)V", "([B)V",
                (jvalue[]) {{ .l = string }, { .l = bytes }});
    }
}

static void *receive(void *arg) {
    JNIEnv *e;
    char buf[65536];
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &e, NULL);
    while (running) {
        int len = recv(sock, buf, sizeof buf - 1, 0);
        if (len <= 0) continue;
        buf[len] = 0;
        (*e)->PushLocalFrame(e, 64);
        deliver(e, buf, len);
        (*e)->PopLocalFrame(e, NULL);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Drops an open connection and tells its listeners. */
static int drop(JNIEnv *e, jobject c, const char *reason) {
    jobject list = invoke(e, listeners, "remove", OBJECT, c);
    if (!list) return CM_INVALID_PARAM;
    invoke(e, transactions, "remove", OBJECT, c);
    setInt(e, c, "mNativeContext", 0);
    notify(e, list, "handleTerminateEvent", "(ILjava/lang/String;" CONNECTION ")V", NULL,
            (jvalue[]) {{ .i = CM_SUCCESS }, { .l = (*e)->NewStringUTF(e, reason) }, { .l = c }});
    return CM_SUCCESS;
}

/* Every connection's listeners get handleConnectionEvent(CM_SUCCESS, connection). */
static int registration(JNIEnv *e, jstring callId) {
    if (!up) return CM_SERVICE_UNAVAILABLE;
    jobjectArray cs = connections(e);
    int n = (*e)->GetArrayLength(e, cs), found = !callId;
    for (int i = 0; i < n && !found; i++)
        found = test(e, of(e, transactions, (*e)->GetObjectArrayElement(e, cs, i)), "contains", callId);
    for (int i = 0; i < n && found; i++) {
        jobject c = (*e)->GetObjectArrayElement(e, cs, i);
        notify(e, of(e, listeners, c), "handleConnectionEvent", "(I" CONNECTION ")V", NULL,
                (jvalue[]) {{ .i = CM_SUCCESS }, { .l = c }});
    }
    return found ? CM_SUCCESS : CM_INVALID_PARAM;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *e;
    vm = jvm;
    (*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6);
    managerListeners = (*e)->NewGlobalRef(e, create(e, "java/util/concurrent/CopyOnWriteArrayList"));
    listeners = (*e)->NewGlobalRef(e, create(e, "java/util/concurrent/ConcurrentHashMap"));
    transactions = (*e)->NewGlobalRef(e, create(e, "java/util/concurrent/ConcurrentHashMap"));
    return JNI_VERSION_1_6;
}

#define M(name) JNICALL Java_com_cysara_ims_connectionmanager_ConnectionManagerNativeImpl_##name
#define C(name) JNICALL Java_com_cysara_ims_connectionmanager_ConnectionNativeImpl_##name

JNIEXPORT jint M(startServiceNative)(JNIEnv *e, jobject self, jobject manager) {
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(number(e, "cm.localPort", "0")) };
    struct timeval t = { 0, 100000 };
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &t, sizeof t);
    if (bind(s, (struct sockaddr *) &a, sizeof a) < 0) {
        close(s);
        return CM_FAILURE;
    }
    sock = s;
    running = 1;
    pthread_create(&rx, NULL, receive, NULL);
    return CM_SUCCESS;
}

JNIEXPORT jint M(initialize)(JNIEnv *e, jobject self) {
    if (sock < 0) return CM_SERVICE_UNAVAILABLE;
    up = 1;
    notify(e, managerListeners, "onConnectionManagerStatusChange", "(I)V", NULL, (jvalue[]) {{ .i = CM_STATUS_SUCCESS }});
    notify(e, managerListeners, "onRatChange", "(II)V", NULL, (jvalue[]) {{ .i = 0 }, { .i = number(e, "cm.rat", "1") }});
    notify(e, managerListeners, "onConfigurationChange", "()V", NULL, NULL);
    return CM_SUCCESS;
}

JNIEXPORT jint M(addListener)(JNIEnv *e, jobject self, jobject l) {
    return subscribe(e, managerListeners, l, "add");
}

JNIEXPORT jint M(removeListener)(JNIEnv *e, jobject self, jobject l) {
    return subscribe(e, managerListeners, l, "remove");
}

JNIEXPORT jobject M(getUserConfiguration)(JNIEnv *e, jobject self) {
    jobject o = up ? create(e, "com/cysara/ims/connectionmanager/ConnectionManagerUserConfiguration") : NULL;
    if (o) {
        setString(e, o, "publicUserId", property(e, "cm.publicUserId", NULL));
        setString(e, o, "privateUserId", property(e, "cm.privateUserId", NULL));
        setString(e, o, "homeDomain", property(e, "cm.homeDomain", NULL));
    }
    return o;
}

JNIEXPORT jobject M(getDeviceConfiguration)(JNIEnv *e, jobject self) {
    jobject o = up ? create(e, "com/cysara/ims/connectionmanager/ConnectionManagerDeviceConfiguration") : NULL;
    struct sockaddr_in a;
    socklen_t len = sizeof a;
    if (o && !getsockname(sock, (struct sockaddr *) &a, &len)) {
        setInt(e, o, "localPort", ntohs(a.sin_port));
        setString(e, o, "outboundProxy", property(e, "cm.outboundProxy", "localhost"));
        setInt(e, o, "proxyPort", number(e, "cm.proxyPort", "5060"));
    }
    return o;
}

JNIEXPORT jint M(createConnectionNative)(JNIEnv *e, jobject self, jobject connection, jstring tag) {
    if (!tag || !(*e)->GetStringLength(e, tag)) return CM_INVALID_FEATURE_TAG;
    if (!up) return CM_SERVICE_UNAVAILABLE;
    invoke(e, listeners, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", connection,
            create(e, "java/util/concurrent/CopyOnWriteArrayList"));
    invoke(e, transactions, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", connection,
            create(e, "java/util/concurrent/CopyOnWriteArraySet"));
    setInt(e, connection, "mNativeContext", ++handles);
    return CM_SUCCESS;
}

JNIEXPORT jint M(closeNative)(JNIEnv *e, jobject self) {
    jobjectArray cs = connections(e);
    for (int i = 0; i < (*e)->GetArrayLength(e, cs); i++)
        drop(e, (*e)->GetObjectArrayElement(e, cs, i), "service closed");
    notify(e, managerListeners, "onConnectionManagerStatusChange", "(I)V", NULL, (jvalue[]) {{ .i = CM_STATUS_DEINIT }});
    clear(e, managerListeners);
    up = running = 0;
    if (sock >= 0) {
        pthread_join(rx, NULL);
        close(sock);
        sock = -1;
    }
    return CM_SUCCESS;
}

JNIEXPORT jint M(triggerRegistration)(JNIEnv *e, jobject self) {
    return registration(e, NULL);
}

JNIEXPORT jint M(triggerReRegistration)(JNIEnv *e, jobject self) {
    return registration(e, NULL);
}

JNIEXPORT jint M(regRestoration)(JNIEnv *e, jobject self, jstring callId, jint status) {
    return callId ? registration(e, callId) : CM_INVALID_PARAM;
}

JNIEXPORT jint M(getAutoConfigurationXML)(JNIEnv *e, jobject self) {
    char path[1024];
    static char xml[65536];
    FILE *f = fopen(text(e, property(e, "cm.autoConfigXml", ""), path, sizeof path), "r");
    if (!f) return CM_FAILURE;
    xml[fread(xml, 1, sizeof xml - 1, f)] = 0;
    fclose(f);
    notify(e, managerListeners, "onAutoConfigXMLReceived", "(ILjava/lang/String;)V", NULL,
            (jvalue[]) {{ .i = CM_SUCCESS }, { .l = (*e)->NewStringUTF(e, xml) }});
    return CM_SUCCESS;
}

JNIEXPORT jint C(close)(JNIEnv *e, jobject self) {
    return drop(e, self, "connection closed");
}

JNIEXPORT jint C(addListener)(JNIEnv *e, jobject self, jobject l) {
    return subscribe(e, of(e, listeners, self), l, "add");
}

JNIEXPORT jint C(removeListener)(JNIEnv *e, jobject self, jobject l) {
    return subscribe(e, of(e, listeners, self), l, "remove");
}

/* Sends to the outbound proxy over TCP, or else over UDP from the receiving socket. */
static int transmit(JNIEnv *e, jobject msg) {
    char host[256], port[16];
    jobject proxy = invoke(e, msg, "getOutboundProxy", "()Ljava/lang/String;");
    jobject body = invoke(e, msg, "getMessage", "()Ljava/lang/String;");
    (*e)->ExceptionClear(e);
    if (!body) body = invoke(e, msg, "getMessage", "()[B");
    (*e)->ExceptionClear(e);
    if (!proxy || !body) return CM_INVALID_PARAM;
    if ((*e)->IsInstanceOf(e, body, (*e)->FindClass(e, "java/lang/String"))) body = invoke(e, body, "getBytes", "()[B");
    jclass mc = (*e)->GetObjectClass(e, msg);
    int remote = (*e)->CallIntMethod(e, msg, (*e)->GetMethodID(e, mc, "getRemotePort", "()I"));
    int tcp = (*e)->CallIntMethod(e, msg, (*e)->GetMethodID(e, mc, "getProtocol", "()I")) == 1;
    int len = (*e)->GetArrayLength(e, body), status = CM_FAILURE;
    snprintf(port, sizeof port, "%d", remote ? remote : number(e, "cm.proxyPort", "5060"));
    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = tcp ? SOCK_STREAM : SOCK_DGRAM }, *ai;
    jbyte *data = (*e)->GetByteArrayElements(e, body, NULL);
    if (!getaddrinfo(text(e, proxy, host, sizeof host), port, &hints, &ai)) {
        int s = tcp ? socket(AF_INET, SOCK_STREAM, 0) : sock;
        if (tcp ? !connect(s, ai->ai_addr, ai->ai_addrlen) && send(s, data, len, 0) == len
                : sendto(s, data, len, 0, ai->ai_addr, ai->ai_addrlen) == len) status = CM_SUCCESS;
        if (tcp) close(s);
        freeaddrinfo(ai);
    }
    (*e)->ReleaseByteArrayElements(e, body, data, JNI_ABORT);
    return status;
}

JNIEXPORT jint C(sendMessage)(JNIEnv *e, jobject self, jobject msg) {
    jobject list = of(e, listeners, self);
    int status = list && msg ? transmit(e, msg) : CM_INVALID_PARAM;
    jobject callId = msg ? invoke(e, msg, "getCallId", "()Ljava/lang/String;") : NULL;
    if (status == CM_SUCCESS && callId) test(e, of(e, transactions, self), "add", callId);
    jmethodID id = msg ? (*e)->GetMethodID(e, (*e)->GetObjectClass(e, msg), "getMessageID", "()I") : NULL;
    notify(e, list, "handleCommandStatus", "(II)V", NULL,
            (jvalue[]) {{ .i = status }, { .i = id ? (*e)->CallIntMethod(e, msg, id) : 0 }});
    return status;
}

JNIEXPORT jint C(closeTransaction)(JNIEnv *e, jobject self, jstring callId) {
    return test(e, of(e, transactions, self), "remove", callId) ? CM_SUCCESS : CM_INVALID_PARAM;
}

JNIEXPORT jint C(setStatus)(JNIEnv *e, jobject self, jstring callId, jint code) {
    return test(e, of(e, transactions, self), "contains", callId) ? CM_SUCCESS : CM_INVALID_PARAM;
}

JNIEXPORT jint C(closeAllTransactions)(JNIEnv *e, jobject self) {
    jobject set = of(e, transactions, self);
    if (set) clear(e, set);
    return set ? CM_SUCCESS : CM_INVALID_PARAM;
}
