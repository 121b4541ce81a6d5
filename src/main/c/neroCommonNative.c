/*
 * neroCommonNative: the JNI library behind com.obtazo.android.kwiksync.nativeLayer.
 *
 * - CGlobalService: init/uninit and the enum end values that checkIsInterfaceMatched compares.
 * - CUtility: ids, URL encoding, media extensions, API version, the overview and target names.
 * - CHashHelper: incremental MD5, SHA-1, xxHash32, xxHash64, xxHash32 of the first MiB (nc_hash.c).
 * - CJsonHelper: JSON text for the model objects and back (nc_json.c); keys are the field names.
 * - CTaskHandler / CTaskExecutor: the task engine. A task (CTask JSON, POSTed to /task) runs on its
 *   own thread and drives the listener's callbacks: Scan asks the host to scan each path (the host
 *   adds files with addFileItem), Hash asks the host to hash each file, Copy, Link and Consolidate
 *   hand each file to the host's copy/link callback, or upload it block by block when the target
 *   device has a URL; Consolidate then writes the overview page. Status goes to onStatusCallback.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>
#include <unistd.h>

#include "nc_hash.h"
#include "nc_json.h"

#define PKG "com/obtazo/android/kwiksync/nativeLayer/"
#define MODEL PKG "model/"
#define NC_API_VERSION 1
#define UPLOAD_BLOCK (1024 * 1024)

/* Enum values shared with CEnumObject. */
enum { TS_NOT_START = 0, TS_IN_PROGRESS = 1, TS_SCANNING = 10, TS_COPYING = 12, TS_DONE = 20,
       TS_STOPPED = 21, TS_ERROR = 30 };
enum { EC_SUCCESS = 0, EC_FILE_NOT_EXIST = 8101, EC_FILE_WRITE = 8103 };
enum { TT_SCAN = 0, TT_HASH = 1, TT_COPY = 2, TT_CONSOLIDATE = 3, TT_LINK = 4 };
#define ENUM_END 10000
#define ENUM_END_1 10001

static JavaVM *g_vm;
static int g_inited;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ------------------------------------------------------------------ strings and fields */

static char *j2c(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jclass sc = (*env)->GetObjectClass(env, s);
    jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (*env)->CallObjectMethod(env, s, gb, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
    out[n] = 0;
    return out;
}

static jstring c2j(JNIEnv *env, const char *s) {
    if (!s) return NULL;
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    jsize n = (jsize)strlen(s);
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)s);
    return (*env)->NewObject(env, sc, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

static char *str_field(JNIEnv *env, jobject o, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    return j2c(env, (*env)->GetObjectField(env, o, f));
}

static jlong long_field(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"));
}

static jint int_field(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static jobject obj_field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static int enum_value(JNIEnv *env, jobject e, int def) {
    if (!e) return def;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), "getValue", "()I");
    return (*env)->CallIntMethod(env, e, m);
}

static jlong handle_of(JNIEnv *env, jobject self) {
    return long_field(env, self, "nativeHandle");
}

/* ------------------------------------------------------------------ classes */

/* Classes looked up on a Java thread (FindClass there uses the app's class loader), kept as
 * global references so that task threads can build model objects too. */
typedef struct {
    jclass item, status, target, result, task, list, ext, teh, http, map;
} classes;

static void load_classes(JNIEnv *env, classes *c, int global) {
    const char *names[] = {MODEL "CFileItem", MODEL "CStatus", MODEL "CTarget", MODEL "CResult",
                           MODEL "CTask", "java/util/ArrayList", MODEL "StatusExtension",
                           MODEL "TaskExecutorHandler", MODEL "HttpResult", "java/util/IdentityHashMap"};
    jclass *slots[] = {&c->item, &c->status, &c->target, &c->result, &c->task, &c->list, &c->ext,
                       &c->teh, &c->http, &c->map};
    for (int i = 0; i < 10; i++) {
        jclass k = (*env)->FindClass(env, names[i]);
        *slots[i] = global ? (*env)->NewGlobalRef(env, k) : k;
        if (global) (*env)->DeleteLocalRef(env, k);
    }
}

static void free_classes(JNIEnv *env, classes *c) {
    jclass *slots[] = {&c->item, &c->status, &c->target, &c->result, &c->task, &c->list, &c->ext,
                       &c->teh, &c->http, &c->map};
    for (int i = 0; i < 10; i++) (*env)->DeleteGlobalRef(env, *slots[i]);
}

/* ------------------------------------------------------------------ Java -> JSON */

static void list_foreach(JNIEnv *env, jobject list, void (*fn)(JNIEnv *, nj_buf *, jobject), nj_buf *b) {
    nj_raw(b, "[");
    if (list) {
        jclass lc = (*env)->GetObjectClass(env, list);
        jmethodID size = (*env)->GetMethodID(env, lc, "size", "()I");
        jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
        jint n = (*env)->CallIntMethod(env, list, size);
        for (jint i = 0; i < n; i++) {
            jobject o = (*env)->CallObjectMethod(env, list, get, i);
            if (i) nj_raw(b, ",");
            fn(env, b, o);
            (*env)->DeleteLocalRef(env, o);
        }
    }
    nj_raw(b, "]");
}

static void put_str(JNIEnv *env, nj_buf *b, jobject s) {
    char *t = j2c(env, (jstring)s);
    nj_quote(b, t);
    free(t);
}

static void put_item(JNIEnv *env, nj_buf *b, jobject item) {
    if (!item) { nj_raw(b, "null"); return; }
    static const char *strs[] = {"ID", "Name", "Path", "Url"};
    nj_raw(b, "{");
    for (int i = 0; i < 4; i++) {
        char *v = str_field(env, item, strs[i]);
        nj_key(b, strs[i]);
        nj_quote(b, v);
        nj_raw(b, ",");
        free(v);
    }
    nj_fmt(b, "\"Mdate\":%lld,\"Size\":%lld,\"Index\":%d,\"Type\":%d,\"Error\":%d,\"Link\":%d",
           (long long)long_field(env, item, "Mdate"), (long long)long_field(env, item, "Size"),
           int_field(env, item, "Index"), int_field(env, item, "Type"), int_field(env, item, "Error"),
           int_field(env, item, "Link"));
    static const char *music[] = {"music_title", "music_album", "music_artist", "music_genre"};
    static const char *mkeys[] = {"Title", "Album", "Artist", "Genre"};
    for (int i = 0; i < 4; i++) {
        char *v = str_field(env, item, music[i]);
        if (v) {
            nj_raw(b, ",");
            nj_key(b, mkeys[i]);
            nj_quote(b, v);
            free(v);
        }
    }
    nj_raw(b, "}");
}

static void put_target(JNIEnv *env, nj_buf *b, jobject t) {
    if (!t) { nj_raw(b, "null"); return; }
    nj_raw(b, "{\"Device\":");
    put_item(env, b, obj_field(env, t, "Device", "L" MODEL "CFileItem;"));
    nj_raw(b, ",\"Disk\":");
    put_item(env, b, obj_field(env, t, "Disk", "L" MODEL "CFileItem;"));
    nj_raw(b, "}");
}

static void put_status(JNIEnv *env, nj_buf *b, jobject s) {
    if (!s) { nj_raw(b, "null"); return; }
    jfieldID pf = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, s), "Progress", "F");
    jobject ts = obj_field(env, s, "TaskStatus_2", "L" MODEL "CEnumObject$TaskStatus;");
    jmethodID ge = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getErrorCode",
                                       "()L" MODEL "CEnumObject$ErrorCode;");
    jobject ec = (*env)->CallObjectMethod(env, s, ge);
    nj_fmt(b, "{\"Progress\":%g,\"TaskStatus\":%d,\"ErrorCode\":%d,\"Target\":",
           (double)(*env)->GetFloatField(env, s, pf), enum_value(env, ts, TS_NOT_START),
           enum_value(env, ec, EC_SUCCESS));
    put_target(env, b, obj_field(env, s, "Target", "L" MODEL "CTarget;"));
    nj_raw(b, ",\"SubStatus\":");
    list_foreach(env, obj_field(env, s, "SubStatus", "Ljava/util/List;"), put_status, b);
    nj_raw(b, "}");
}

static void put_result(JNIEnv *env, nj_buf *b, jobject r) {
    if (!r) { nj_raw(b, "null"); return; }
    nj_raw(b, "{\"Paths\":");
    list_foreach(env, obj_field(env, r, "Paths", "Ljava/util/List;"), put_str, b);
    nj_raw(b, ",\"Files\":");
    list_foreach(env, obj_field(env, r, "Files", "Ljava/util/List;"), put_item, b);
    nj_raw(b, "}");
}

static void put_task(JNIEnv *env, nj_buf *b, jobject t) {
    if (!t) { nj_raw(b, "null"); return; }
    char *id = str_field(env, t, "ID");
    nj_raw(b, "{\"ID\":");
    nj_quote(b, id);
    free(id);
    nj_fmt(b, ",\"Type\":%d,\"Targets\":",
           enum_value(env, obj_field(env, t, "Type", "L" MODEL "CEnumObject$TaskType;"), -1));
    list_foreach(env, obj_field(env, t, "Targets", "Ljava/util/List;"), put_target, b);
    nj_raw(b, ",\"Files\":");
    list_foreach(env, obj_field(env, t, "Files", "Ljava/util/List;"), put_item, b);
    nj_raw(b, ",\"Paths\":");
    list_foreach(env, obj_field(env, t, "Paths", "Ljava/util/List;"), put_str, b);
    nj_raw(b, "}");
}

static jstring finish(JNIEnv *env, nj_buf *b) {
    jstring s = c2j(env, b->s);
    free(b->s);
    return s;
}

/* ------------------------------------------------------------------ JSON -> Java */

static jobject new_list(JNIEnv *env, const classes *c) {
    return (*env)->NewObject(env, c->list, (*env)->GetMethodID(env, c->list, "<init>", "()V"));
}

static void list_add(JNIEnv *env, const classes *c, jobject list, jobject o) {
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, c->list, "add", "(Ljava/lang/Object;)Z"), o);
    (*env)->DeleteLocalRef(env, o);
}

static void set_str(JNIEnv *env, jobject o, jclass k, const char *field, const char *v) {
    jstring s = c2j(env, v);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, k, field, "Ljava/lang/String;"), s);
    if (s) (*env)->DeleteLocalRef(env, s);
}

static jobject to_item(JNIEnv *env, const classes *c, const nj_node *n) {
    if (!n || n->type != NJ_OBJ) return NULL;
    jclass k = c->item;
    jobject o = (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V"));
    static const char *strs[] = {"ID", "Name", "Path", "Url"};
    for (int i = 0; i < 4; i++) set_str(env, o, k, strs[i], nj_str(n, strs[i]));
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, k, "Mdate", "J"), (jlong)nj_num(n, "Mdate", 0));
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, k, "Size", "J"), (jlong)nj_num(n, "Size", 0));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, k, "Index", "I"), (jint)nj_num(n, "Index", 0));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, k, "Type", "I"), (jint)nj_num(n, "Type", 0));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, k, "Error", "I"), (jint)nj_num(n, "Error", 0));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, k, "Link", "I"), (jint)nj_num(n, "Link", -1));
    static const char *music[] = {"music_title", "music_album", "music_artist", "music_genre"};
    static const char *mkeys[] = {"Title", "Album", "Artist", "Genre"};
    for (int i = 0; i < 4; i++)
        if (nj_str(n, mkeys[i])) set_str(env, o, k, music[i], nj_str(n, mkeys[i]));
    return o;
}

static jobject to_target(JNIEnv *env, const classes *c, const nj_node *n) {
    if (!n || n->type != NJ_OBJ) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c->target, "<init>", "(L" MODEL "CFileItem;L" MODEL "CFileItem;)V");
    return (*env)->NewObject(env, c->target, ctor, to_item(env, c, nj_get(n, "Device")),
                             to_item(env, c, nj_get(n, "Disk")));
}

static jobject to_list(JNIEnv *env, const classes *c, const nj_node *arr,
                       jobject (*fn)(JNIEnv *, const classes *, const nj_node *)) {
    jobject list = new_list(env, c);
    if (arr && arr->type == NJ_ARR)
        for (nj_node *e = arr->child; e; e = e->next) list_add(env, c, list, fn(env, c, e));
    return list;
}

static jobject to_str(JNIEnv *env, const classes *c, const nj_node *n) {
    (void)c;
    return n && n->type == NJ_STR ? c2j(env, n->str) : NULL;
}

static jobject to_status(JNIEnv *env, const classes *c, const nj_node *n) {
    if (!n || n->type != NJ_OBJ) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c->status, "<init>",
                                         "(L" MODEL "CTarget;FILjava/util/ArrayList;I)V");
    return (*env)->NewObject(env, c->status, ctor, to_target(env, c, nj_get(n, "Target")),
                             (jfloat)nj_num(n, "Progress", 0), (jint)nj_num(n, "TaskStatus", 0),
                             to_list(env, c, nj_get(n, "SubStatus"), to_status),
                             (jint)nj_num(n, "ErrorCode", 0));
}

static jobject to_result(JNIEnv *env, const classes *c, const nj_node *n) {
    if (!n || n->type != NJ_OBJ) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c->result, "<init>", "(Ljava/util/ArrayList;Ljava/util/ArrayList;)V");
    return (*env)->NewObject(env, c->result, ctor, to_list(env, c, nj_get(n, "Paths"), to_str),
                             to_list(env, c, nj_get(n, "Files"), to_item));
}

static jobject to_task(JNIEnv *env, const classes *c, const nj_node *n) {
    if (!n || n->type != NJ_OBJ) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c->task, "<init>",
        "(Ljava/lang/String;ILjava/util/ArrayList;Ljava/util/ArrayList;Ljava/util/ArrayList;)V");
    return (*env)->NewObject(env, c->task, ctor, c2j(env, nj_str(n, "ID")), (jint)nj_num(n, "Type", -1),
                             to_list(env, c, nj_get(n, "Targets"), to_target),
                             to_list(env, c, nj_get(n, "Files"), to_item),
                             to_list(env, c, nj_get(n, "Paths"), to_str));
}

typedef jobject (*converter)(JNIEnv *, const classes *, const nj_node *);

static jobject parse_to(JNIEnv *env, jstring json, converter fn) {
    char *t = j2c(env, json);
    nj_node *n = nj_parse(t);
    free(t);
    if (!n) return NULL;
    classes c;
    load_classes(env, &c, 0);
    jobject o = fn(env, &c, n);
    nj_free(n);
    return o;
}

/* ------------------------------------------------------------------ CGlobalService */

JNIEXPORT jboolean JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CGlobalService_native_1init(JNIEnv *env, jclass k) {
    (void)env; (void)k;
    pthread_mutex_lock(&g_mu);
    g_inited = 1;
    pthread_mutex_unlock(&g_mu);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CGlobalService_native_1uninit(JNIEnv *env, jclass k) {
    (void)env; (void)k;
    pthread_mutex_lock(&g_mu);
    g_inited = 0;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT jobject JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CGlobalService_native_1getValidityInfo(JNIEnv *env, jclass k) {
    (void)k;
    jclass vc = (*env)->FindClass(env, MODEL "ValidityInfo");
    jmethodID ctor = (*env)->GetMethodID(env, vc, "<init>", "(IIIIIIIII)V");
    /* COTType, TaskStatus, ErrorCode, DeviceType, HashType, MediaType, DiskType, TaskType, HttpMethod */
    return (*env)->NewObject(env, vc, ctor, ENUM_END, ENUM_END, ENUM_END_1, ENUM_END, NC_HASH_END,
                             ENUM_END, ENUM_END, ENUM_END, ENUM_END);
}

/* ------------------------------------------------------------------ CUtility */

static void random_hex(char *out, int n) {
    static const char digits[] = "0123456789abcdef";
    unsigned char r[64];
    FILE *f = fopen("/dev/urandom", "rb");
    for (int i = 0; i < n; i += 64) {
        size_t want = (size_t)(n - i < 64 ? n - i : 64), got = f ? fread(r, 1, want, f) : 0;
        for (size_t j = got; j < want; j++) r[j] = (unsigned char)rand();
        for (size_t j = 0; j < want; j++) out[i + (int)j] = digits[r[j] & 15];
    }
    if (f) fclose(f);
    out[n] = 0;
}

JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1createId(JNIEnv *env, jclass k, jint length) {
    (void)k;
    if (length < 0) length = 0;
    char *id = malloc((size_t)length + 1);
    random_hex(id, length);
    jstring s = c2j(env, id);
    free(id);
    return s;
}

static char *url_encode(const char *in) {
    nj_buf b;
    nj_init(&b);
    for (const unsigned char *p = (const unsigned char *)in; *p; p++) {
        if ((*p >= 'A' && *p <= 'Z') || (*p >= 'a' && *p <= 'z') || (*p >= '0' && *p <= '9') ||
            *p == '-' || *p == '_' || *p == '.' || *p == '~') {
            char t[2] = {(char)*p, 0};
            nj_raw(&b, t);
        } else {
            nj_fmt(&b, "%%%02X", *p);
        }
    }
    return b.s;
}

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1urlEncode(JNIEnv *env, jclass k, jstring s) {
    (void)k;
    if (!s) return NULL;
    char *in = j2c(env, s), *out = url_encode(in);
    jstring r = c2j(env, out);
    free(in);
    free(out);
    return r;
}

/* %XX becomes its byte; with plus, '+' becomes a space. A '%' without two hex digits stays. */
JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1urlDecode(JNIEnv *env, jclass k, jstring s, jboolean plus) {
    (void)k;
    if (!s) return NULL;
    char *in = j2c(env, s), *o = in;
    for (const char *p = in; *p; p++) {
        if (*p == '%' && hexval(p[1]) >= 0 && hexval(p[2]) >= 0) {
            *o++ = (char)(hexval(p[1]) * 16 + hexval(p[2]));
            p += 2;
        } else if (*p == '+' && plus) {
            *o++ = ' ';
        } else {
            *o++ = *p;
        }
    }
    *o = 0;
    jstring r = c2j(env, in);
    free(in);
    return r;
}

static const char *const EXTS[5][40] = {
    {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "tif", "tiff", "dng", "raw", "cr2",
     "nef", "arw", "ico", "svg", NULL},
    {"mp3", "m4a", "aac", "wav", "wma", "flac", "ogg", "oga", "opus", "amr", "mid", "midi", "ape",
     "aiff", "aif", "mka", NULL},
    {"mp4", "m4v", "3gp", "3g2", "avi", "mkv", "mov", "wmv", "flv", "webm", "mpg", "mpeg", "ts",
     "m2ts", "mts", "vob", "asf", "rm", "rmvb", NULL},
    {"txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "csv",
     "htm", "html", "xml", "epub", "md", NULL},
    {"zip", "rar", "7z", "tar", "gz", "apk", "exe", "iso", "bin", NULL}};

JNIEXPORT jobject JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1getMediaExts(JNIEnv *env, jclass k, jobject type) {
    (void)k;
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    int t = enum_value(env, type, -1);
    if (t >= 0 && t < 5)
        for (int i = 0; EXTS[t][i]; i++) {
            jstring s = (*env)->NewStringUTF(env, EXTS[t][i]);
            (*env)->CallBooleanMethod(env, list, add, s);
            (*env)->DeleteLocalRef(env, s);
        }
    return list;
}

JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1getOneDriveRoot(JNIEnv *env, jclass k) {
    (void)k;
    return (*env)->NewStringUTF(env, "/OneDrive");
}

JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1getTargetPathName(JNIEnv *env, jclass k) {
    (void)k;
    return (*env)->NewStringUTF(env, "WiFi+Transfer File Storage");
}

JNIEXPORT jint JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1getAPIVersion(JNIEnv *env, jclass k) {
    (void)env; (void)k;
    return NC_API_VERSION;
}

#define OVERVIEW_TEMP "/.overview_temp"
#define OVERVIEW_PAGE "overview.html"

JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1getOverviewTemp(JNIEnv *env, jclass k) {
    (void)k;
    return (*env)->NewStringUTF(env, OVERVIEW_TEMP);
}

JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CUtility_native_1getOverviewPage(JNIEnv *env, jclass k) {
    (void)k;
    return (*env)->NewStringUTF(env, OVERVIEW_PAGE);
}

/* ------------------------------------------------------------------ CFileItem */

/* A device item carries its API version in Index; it can take part in copy tasks when valid. */
JNIEXPORT jboolean JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_model_CFileItem_native_1getCanCOT(JNIEnv *env, jobject self) {
    return int_field(env, self, "Error") == 0 && int_field(env, self, "Index") >= NC_API_VERSION;
}

JNIEXPORT jint JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_model_CFileItem_native_1getAPIVersion(JNIEnv *env, jobject self) {
    return int_field(env, self, "Index");
}

/* The first eight hex digits of the MD5 of the item's ID, upper case; empty without an ID. */
JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_model_CFileItem_native_1getAccessCode(JNIEnv *env, jobject self) {
    char *id = str_field(env, self, "ID"), hex[48] = "";
    if (id && *id) {
        nc_hash h;
        nc_hash_init(&h, NC_MD5);
        nc_hash_put(&h, (const unsigned char *)id, strlen(id));
        nc_hash_hex(&h, hex);
        hex[8] = 0;
        for (char *p = hex; *p; p++)
            if (*p >= 'a') *p = (char)(*p - 'a' + 'A');
    }
    free(id);
    return (*env)->NewStringUTF(env, hex);
}

/* Free bytes of the file system that holds Path, 0 when it cannot be read. */
JNIEXPORT jlong JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_model_CFileItem_native_1getFreeSize(JNIEnv *env, jobject self) {
    char *path = str_field(env, self, "Path");
    struct statvfs st;
    jlong r = 0;
    if (path && statvfs(path, &st) == 0) r = (jlong)st.f_bavail * (jlong)st.f_frsize;
    free(path);
    return r;
}

/* ------------------------------------------------------------------ CHashHelper */

JNIEXPORT jlong JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CHashHelper_native_1create(JNIEnv *env, jobject self, jobject type) {
    (void)self;
    nc_hash *h = malloc(sizeof(nc_hash));
    if (!nc_hash_init(h, enum_value(env, type, -1))) {
        free(h);
        return -1;
    }
    return (jlong)(intptr_t)h;
}

JNIEXPORT void JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CHashHelper_native_1destory(JNIEnv *env, jobject self) {
    jlong hd = handle_of(env, self);
    if (hd != -1) {
        free((nc_hash *)(intptr_t)hd);
        (*env)->SetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J"), -1);
    }
}

JNIEXPORT jboolean JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CHashHelper_native_1put(JNIEnv *env, jobject self, jbyteArray data, jint size) {
    jlong hd = handle_of(env, self);
    if (hd == -1 || !data || size < 0 || size > (*env)->GetArrayLength(env, data)) return JNI_FALSE;
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    nc_hash_put((nc_hash *)(intptr_t)hd, (const unsigned char *)p, (size_t)size);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_obtazo_android_kwiksync_nativeLayer_CHashHelper_native_1getHash(JNIEnv *env, jobject self) {
    jlong hd = handle_of(env, self);
    char hex[48] = "";
    if (hd != -1) nc_hash_hex((nc_hash *)(intptr_t)hd, hex);
    return (*env)->NewStringUTF(env, hex);
}

/* ------------------------------------------------------------------ CJsonHelper */

#define JH(name) Java_com_obtazo_android_kwiksync_nativeLayer_CJsonHelper_##name

static jstring write_with(JNIEnv *env, jobject o, void (*fn)(JNIEnv *, nj_buf *, jobject)) {
    nj_buf b;
    nj_init(&b);
    fn(env, &b, o);
    return finish(env, &b);
}

static void put_list_of_items(JNIEnv *env, nj_buf *b, jobject list) { list_foreach(env, list, put_item, b); }

JNIEXPORT jstring JNICALL JH(createDisksJson)(JNIEnv *env, jclass k, jobject disks) { (void)k; return write_with(env, disks, put_list_of_items); }
JNIEXPORT jstring JNICALL JH(createStatusJson)(JNIEnv *env, jclass k, jobject s) { (void)k; return write_with(env, s, put_status); }
JNIEXPORT jstring JNICALL JH(createResultJson)(JNIEnv *env, jclass k, jobject r) { (void)k; return write_with(env, r, put_result); }
JNIEXPORT jstring JNICALL JH(createInfoJson)(JNIEnv *env, jclass k, jobject i) { (void)k; return write_with(env, i, put_item); }
JNIEXPORT jstring JNICALL JH(createFileJson)(JNIEnv *env, jclass k, jobject i) { (void)k; return write_with(env, i, put_item); }
JNIEXPORT jstring JNICALL JH(createTaskJson)(JNIEnv *env, jclass k, jobject t) { (void)k; return write_with(env, t, put_task); }

static jstring one_field_json(JNIEnv *env, const char *key, jstring v) {
    nj_buf b;
    nj_init(&b);
    nj_raw(&b, "{");
    nj_key(&b, key);
    put_str(env, &b, v);
    nj_raw(&b, "}");
    return finish(env, &b);
}

JNIEXPORT jstring JNICALL JH(createAuthJson)(JNIEnv *env, jclass k, jstring code) { (void)k; return one_field_json(env, "AccessCode", code); }
JNIEXPORT jstring JNICALL JH(createTaskIdJson)(JNIEnv *env, jclass k, jstring id) { (void)k; return one_field_json(env, "ID", id); }

JNIEXPORT jstring JNICALL JH(parseAuthJson)(JNIEnv *env, jclass k, jstring json) {
    (void)k;
    char *t = j2c(env, json);
    nj_node *n = nj_parse(t);
    jstring r = c2j(env, nj_str(n, "AccessCode"));
    nj_free(n);
    free(t);
    return r;
}

JNIEXPORT jobject JNICALL JH(parseStatusJson)(JNIEnv *env, jclass k, jstring j) { (void)k; return parse_to(env, j, to_status); }
JNIEXPORT jobject JNICALL JH(parseResultJson)(JNIEnv *env, jclass k, jstring j) { (void)k; return parse_to(env, j, to_result); }
JNIEXPORT jobject JNICALL JH(parseInfoJson)(JNIEnv *env, jclass k, jstring j) { (void)k; return parse_to(env, j, to_item); }
JNIEXPORT jobject JNICALL JH(parseFileJson)(JNIEnv *env, jclass k, jstring j) { (void)k; return parse_to(env, j, to_item); }
JNIEXPORT jobject JNICALL JH(parseTaskJson)(JNIEnv *env, jclass k, jstring j) { (void)k; return parse_to(env, j, to_task); }

static jobject to_item_list(JNIEnv *env, const classes *c, const nj_node *n) {
    return n && n->type == NJ_ARR ? to_list(env, c, n, to_item) : NULL;
}

JNIEXPORT jobject JNICALL JH(parseDisksJson)(JNIEnv *env, jclass k, jstring j) { (void)k; return parse_to(env, j, to_item_list); }

/* ------------------------------------------------------------------ task engine */

typedef struct executor {
    struct executor *next_live;   /* registry of live executors (g_mu) */
    struct executor *next_owned;  /* tasks of one CTaskHandler (its mutex) */
    pthread_mutex_t mu;
    int refs, running;
    volatile int stop;         /* set by any thread, read by the task thread */
    char *id;
    int cot, type, status, error;
    float progress;
    char *devid;
    jobject listener;
    classes cls;
    nj_node *task;
    nj_buf files;                 /* JSON items, comma separated */
    size_t nfiles;
    nj_buf paths;                 /* JSON strings, comma separated */
    size_t npaths;
    long long total_size;
} executor;

typedef struct {
    pthread_mutex_t mu;
    int cot;
    char *devid;
    jobject listener;
    classes cls;
    executor *tasks;
} handler;

static executor *g_live;

static JNIEnv *thread_env(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
        *attached = 1;
    }
    return env;
}

static executor *find_live(jlong hd) {
    for (executor *e = g_live; e; e = e->next_live)
        if ((jlong)(intptr_t)e == hd) return e;
    return NULL;
}

static executor *retain(jlong hd) {
    pthread_mutex_lock(&g_mu);
    executor *e = find_live(hd);
    if (e) e->refs++;
    pthread_mutex_unlock(&g_mu);
    return e;
}

static void release(executor *e) {
    pthread_mutex_lock(&g_mu);
    int last = --e->refs == 0;
    if (last)
        for (executor **p = &g_live; *p; p = &(*p)->next_live)
            if (*p == e) { *p = e->next_live; break; }
    pthread_mutex_unlock(&g_mu);
    if (!last) return;
    int attached;
    JNIEnv *env = thread_env(&attached);
    if (e->listener) (*env)->DeleteGlobalRef(env, e->listener);
    free_classes(env, &e->cls);
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    nj_free(e->task);
    free(e->files.s);
    free(e->paths.s);
    free(e->id);
    free(e->devid);
    pthread_mutex_destroy(&e->mu);
    free(e);
}

static executor *executor_new(JNIEnv *env, int cot, const char *devid, nj_node *task, jobject listener) {
    executor *e = calloc(1, sizeof(executor));
    pthread_mutex_init(&e->mu, NULL);
    e->refs = 1;
    e->cot = cot;
    e->devid = strdup(devid ? devid : "");
    e->task = task;
    e->type = (int)nj_num(task, "Type", -1);
    const char *id = nj_str(task, "ID");
    if (id && *id) {
        e->id = strdup(id);
    } else {
        e->id = malloc(33);
        random_hex(e->id, 32);
    }
    e->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    load_classes(env, &e->cls, 1);
    nj_init(&e->files);
    nj_init(&e->paths);
    pthread_mutex_lock(&g_mu);
    e->next_live = g_live;
    g_live = e;
    pthread_mutex_unlock(&g_mu);
    return e;
}

static void add_file_json(executor *e, const char *item_json, long long size) {
    pthread_mutex_lock(&e->mu);
    if (e->nfiles++) nj_raw(&e->files, ",");
    nj_raw(&e->files, item_json);
    e->total_size += size;
    pthread_mutex_unlock(&e->mu);
}

static void add_path(executor *e, const char *path) {
    pthread_mutex_lock(&e->mu);
    if (e->npaths++) nj_raw(&e->paths, ",");
    nj_quote(&e->paths, path);
    pthread_mutex_unlock(&e->mu);
}

static void set_state(executor *e, int status, float progress) {
    pthread_mutex_lock(&e->mu);
    e->status = status;
    if (progress >= 0) e->progress = progress;
    pthread_mutex_unlock(&e->mu);
}

static void emit(nj_buf *b, const nj_node *n);

/* Status JSON: the executor's state, with the task's first target. */
static char *status_json(executor *e) {
    nj_buf b;
    nj_init(&b);
    pthread_mutex_lock(&e->mu);
    nj_raw(&b, "{\"ID\":");
    nj_quote(&b, e->id);
    nj_fmt(&b, ",\"Type\":%d,\"Progress\":%g,\"TaskStatus\":%d,\"ErrorCode\":%d,\"Files\":%zu,\"Target\":",
           e->type, (double)e->progress, e->status, e->error, e->nfiles);
    pthread_mutex_unlock(&e->mu);
    nj_node *targets = nj_get(e->task, "Targets");
    nj_node *first = targets ? targets->child : NULL;
    if (first && first->type == NJ_OBJ) {
        nj_raw(&b, "{\"Device\":");
        emit(&b, nj_get(first, "Device"));
        nj_raw(&b, ",\"Disk\":");
        emit(&b, nj_get(first, "Disk"));
        nj_raw(&b, "}");
    } else {
        nj_raw(&b, "null");
    }
    nj_raw(&b, ",\"SubStatus\":[]}");
    return b.s;
}

/* Writes a parsed node back as JSON. */
static void emit(nj_buf *b, const nj_node *n) {
    if (!n) { nj_raw(b, "null"); return; }
    switch (n->type) {
    case NJ_NULL: nj_raw(b, "null"); break;
    case NJ_BOOL: nj_raw(b, n->num ? "true" : "false"); break;
    case NJ_NUM:
        if (n->num == (double)(long long)n->num) nj_fmt(b, "%lld", (long long)n->num);
        else nj_fmt(b, "%.17g", n->num);
        break;
    case NJ_STR: nj_quote(b, n->str); break;
    case NJ_ARR:
    case NJ_OBJ:
        nj_raw(b, n->type == NJ_ARR ? "[" : "{");
        for (nj_node *c = n->child; c; c = c->next) {
            if (c != n->child) nj_raw(b, ",");
            if (n->type == NJ_OBJ) nj_key(b, c->key);
            emit(b, c);
        }
        nj_raw(b, n->type == NJ_ARR ? "]" : "}");
        break;
    }
}

static char *result_json(executor *e, long index, long count) {
    char *all;
    nj_buf b;
    nj_init(&b);
    pthread_mutex_lock(&e->mu);
    nj_fmt(&b, "{\"Paths\":[%s],\"Files\":[%s]}", e->paths.s, e->files.s);
    pthread_mutex_unlock(&e->mu);
    if (index <= 0 && count < 0) return b.s;
    /* page the Files list */
    nj_node *n = nj_parse(b.s);
    free(b.s);
    nj_init(&b);
    nj_raw(&b, "{\"Paths\":");
    emit(&b, nj_get(n, "Paths"));
    nj_raw(&b, ",\"Files\":[");
    long i = 0, out = 0;
    nj_node *files = nj_get(n, "Files");
    for (nj_node *c = files ? files->child : NULL; c; c = c->next, i++) {
        if (i < index || (count >= 0 && out >= count)) continue;
        if (out++) nj_raw(&b, ",");
        emit(&b, c);
    }
    nj_raw(&b, "]}");
    nj_free(n);
    all = b.s;
    return all;
}

static void log_line(JNIEnv *env, executor *e, const char *fmt, const char *arg) {
    if (!e->listener) return;
    char line[1024];
    snprintf(line, sizeof line, fmt, e->id, arg ? arg : "");
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->listener), "onLogCallback", "(Ljava/lang/String;)V");
    jstring s = c2j(env, line);
    (*env)->CallVoidMethod(env, e->listener, m, s);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
}

static void notify_status(JNIEnv *env, executor *e) {
    if (!e->listener) return;
    char *js = status_json(e);
    nj_node *n = nj_parse(js);
    free(js);
    jobject status = to_status(env, &e->cls, n);
    nj_free(n);
    jobject teh = (*env)->NewObject(env, e->cls.teh, (*env)->GetMethodID(env, e->cls.teh, "<init>", "()V"));
    pthread_mutex_lock(&g_mu);
    e->refs++; /* held by the TaskExecutorHandler until deleteHandler */
    pthread_mutex_unlock(&g_mu);
    (*env)->CallVoidMethod(env, teh, (*env)->GetMethodID(env, e->cls.teh, "setNativeHandle", "(J)V"), (jlong)(intptr_t)e);
    jobject ext = (*env)->NewObject(env, e->cls.ext,
        (*env)->GetMethodID(env, e->cls.ext, "<init>", "(L" MODEL "TaskExecutorHandler;Ljava/lang/String;)V"),
        teh, c2j(env, e->id));
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->listener), "onStatusCallback",
                                      "(L" MODEL "CStatus;L" MODEL "StatusExtension;)V");
    (*env)->CallVoidMethod(env, e->listener, m, status, ext);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, status);
    (*env)->DeleteLocalRef(env, teh);
    (*env)->DeleteLocalRef(env, ext);
}

/* Calls a listener method returning HttpResult; returns the status code, body in *body. */
static long long call_http(JNIEnv *env, executor *e, jobject r, char **body) {
    (void)e;
    if ((*env)->ExceptionCheck(env) || !r) {
        (*env)->ExceptionClear(env);
        if (body) *body = NULL;
        return -1;
    }
    jclass hc = (*env)->GetObjectClass(env, r);
    jint code = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, hc, "HttpStatusCode", "I"));
    if (body) *body = str_field(env, r, "ResponseBody");
    (*env)->DeleteLocalRef(env, r);
    return code;
}

static const char *base_name(const char *p) {
    const char *s = strrchr(p, '/');
    return s ? s + 1 : p;
}

/* One file handed to one target: the host's copy or link callback for a local target, block
 * uploads to <device url>/upload?path=<target path>&offset=<n> for a remote one. */
static int transfer_file(JNIEnv *env, executor *e, const nj_node *target, const char *src, long long size,
                         char **tar_out) {
    const nj_node *dev = nj_get(target, "Device"), *disk = nj_get(target, "Disk");
    const char *root = nj_str(disk, "Path");
    const char *url = nj_str(dev, "Url");
    nj_buf tar;
    nj_init(&tar);
    nj_fmt(&tar, "%s/%s", root ? root : "", base_name(src));
    *tar_out = tar.s;
    jstring jsrc = c2j(env, src), jtar = c2j(env, tar.s);
    int rc = 0;
    if (!url || !*url) {
        const char *cb = e->type == TT_LINK ? "onLinkCallback" : "onCopyCallback";
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->listener), cb,
                                          "(Ljava/lang/String;Ljava/lang/String;J)I");
        rc = (*env)->CallIntMethod(env, e->listener, m, jsrc, jtar, (jlong)size);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); rc = EC_FILE_WRITE; }
    } else {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->listener), "onUploadCallback",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ)L" MODEL "HttpResult;");
        char *enc = url_encode(tar.s);
        long long off = 0;
        do {
            long long n = size - off < UPLOAD_BLOCK ? size - off : UPLOAD_BLOCK;
            nj_buf u, h;
            nj_init(&u);
            nj_init(&h);
            nj_fmt(&u, "%s/upload?path=%s&offset=%lld", url, enc, off);
            nj_fmt(&h, "Content-Type:application/octet-stream\nContent-Range:bytes %lld-%lld/%lld", off,
                   off + n - 1, size);
            jstring ju = c2j(env, u.s), jh = c2j(env, h.s);
            long long code = call_http(env, e, (*env)->CallObjectMethod(env, e->listener, m, ju, jh, jsrc, (jlong)off, (jlong)n), NULL);
            (*env)->DeleteLocalRef(env, ju);
            (*env)->DeleteLocalRef(env, jh);
            free(u.s);
            free(h.s);
            if (code < 200 || code > 299) { rc = code == 404 ? EC_FILE_NOT_EXIST : EC_FILE_WRITE; break; }
            off += n;
        } while (off < size && !e->stop);
        free(enc);
    }
    (*env)->DeleteLocalRef(env, jsrc);
    (*env)->DeleteLocalRef(env, jtar);
    return rc;
}

static void item_with(nj_buf *b, const nj_node *item, const char *path, const char *id) {
    nj_raw(b, "{");
    int first = 1;
    for (nj_node *c = item ? item->child : NULL; c; c = c->next) {
        if ((path && !strcmp(c->key, "Path")) || (id && !strcmp(c->key, "ID"))) continue;
        if (!first) nj_raw(b, ",");
        first = 0;
        nj_key(b, c->key);
        emit(b, c);
    }
    if (path) { if (!first) nj_raw(b, ","); nj_key(b, "Path"); nj_quote(b, path); first = 0; }
    if (id) { if (!first) nj_raw(b, ","); nj_key(b, "ID"); nj_quote(b, id); }
    nj_raw(b, "}");
}

static void run_task(JNIEnv *env, executor *e) {
    nj_node *files = nj_get(e->task, "Files"), *paths = nj_get(e->task, "Paths"),
            *targets = nj_get(e->task, "Targets");
    int nf = 0, np = 0, nt = 0, done = 0;
    for (nj_node *c = files ? files->child : NULL; c; c = c->next) nf++;
    for (nj_node *c = paths ? paths->child : NULL; c; c = c->next) np++;
    for (nj_node *c = targets ? targets->child : NULL; c; c = c->next) nt++;
    int err = EC_SUCCESS;

    if (e->type == TT_SCAN) {
        set_state(e, TS_SCANNING, 0);
        notify_status(env, e);
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->listener), "onScanCallback", "(Ljava/lang/String;J)I");
        for (nj_node *c = paths ? paths->child : NULL; c && !e->stop; c = c->next) {
            if (c->type != NJ_STR) continue;
            log_line(env, e, "task %s: scan %s", c->str);
            jstring p = c2j(env, c->str);
            int rc = (*env)->CallIntMethod(env, e->listener, m, p, (jlong)(intptr_t)e);
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); rc = -1; }
            (*env)->DeleteLocalRef(env, p);
            if (rc != 0) err = EC_FILE_NOT_EXIST;
            else add_path(e, c->str);
            set_state(e, TS_SCANNING, (float)++done / (float)np);
            notify_status(env, e);
        }
    } else if (e->type == TT_HASH) {
        int hash_type = (int)nj_num(e->task, "HashType", NC_MD5);
        set_state(e, TS_IN_PROGRESS, 0);
        notify_status(env, e);
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->listener), "onHashCallback",
                                          "(Ljava/lang/String;I)L" MODEL "HttpResult;");
        int total = nf + np;
        for (int pass = 0; pass < 2; pass++) {
            nj_node *list = pass == 0 ? files : paths;
            for (nj_node *c = list ? list->child : NULL; c && !e->stop; c = c->next) {
                const char *path = pass == 0 ? nj_str(c, "Path") : (c->type == NJ_STR ? c->str : NULL);
                if (!path) continue;
                jstring p = c2j(env, path);
                char *hash = NULL;
                long long code = call_http(env, e, (*env)->CallObjectMethod(env, e->listener, m, p, hash_type), &hash);
                (*env)->DeleteLocalRef(env, p);
                if (code >= 200 && code <= 299 && hash) {
                    nj_buf item;
                    nj_init(&item);
                    if (pass == 0) item_with(&item, c, NULL, hash);
                    else { nj_raw(&item, "{\"ID\":"); nj_quote(&item, hash); nj_raw(&item, ",\"Path\":"); nj_quote(&item, path); nj_raw(&item, "}"); }
                    add_file_json(e, item.s, (long long)nj_num(c, "Size", 0));
                    free(item.s);
                } else {
                    err = code == 404 ? EC_FILE_NOT_EXIST : 8102;
                }
                free(hash);
                set_state(e, TS_IN_PROGRESS, (float)++done / (float)total);
                notify_status(env, e);
            }
        }
    } else if (e->type == TT_COPY || e->type == TT_LINK || e->type == TT_CONSOLIDATE) {
        set_state(e, TS_COPYING, 0);
        notify_status(env, e);
        int total = nf * (nt ? nt : 1);
        for (nj_node *t = targets ? targets->child : NULL; t && !e->stop; t = t->next) {
            for (nj_node *c = files ? files->child : NULL; c && !e->stop; c = c->next) {
                const char *src = nj_str(c, "Path");
                if (!src) continue;
                char *tar = NULL;
                log_line(env, e, "task %s: copy %s", src);
                int rc = transfer_file(env, e, t, src, (long long)nj_num(c, "Size", 0), &tar);
                if (rc == 0) {
                    nj_buf item;
                    nj_init(&item);
                    item_with(&item, c, tar, NULL);
                    add_file_json(e, item.s, (long long)nj_num(c, "Size", 0));
                    add_path(e, tar);
                    free(item.s);
                } else {
                    err = rc > 0 ? rc : EC_FILE_WRITE;
                }
                free(tar);
                set_state(e, TS_COPYING, (float)++done / (float)total);
                notify_status(env, e);
            }
        }
        if (e->type == TT_CONSOLIDATE && !e->stop && e->listener) {
            /* the overview: its page (the host supplies it) and the list of consolidated files */
            jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->listener), "onWriteCallback",
                                              "(Ljava/lang/String;Ljava/lang/String;)L" MODEL "HttpResult;");
            char *res = result_json(e, 0, -1);
            const char *names[2] = {OVERVIEW_TEMP "/" OVERVIEW_PAGE, OVERVIEW_TEMP "/overview.json"};
            const char *bodies[2] = {"", res};
            for (int i = 0; i < 2; i++) {
                jstring n = c2j(env, names[i]), b = c2j(env, bodies[i]);
                char *where = NULL;
                long long code = call_http(env, e, (*env)->CallObjectMethod(env, e->listener, m, n, b), &where);
                if (code >= 200 && code <= 299 && where) add_path(e, where);
                else err = EC_FILE_WRITE;
                free(where);
                (*env)->DeleteLocalRef(env, n);
                (*env)->DeleteLocalRef(env, b);
            }
            free(res);
        }
    } else {
        err = 8000;
    }
    pthread_mutex_lock(&e->mu);
    e->error = err;
    pthread_mutex_unlock(&e->mu);
    set_state(e, e->stop ? TS_STOPPED : (err != EC_SUCCESS ? TS_ERROR : TS_DONE),
              e->stop || err != EC_SUCCESS ? -1 : 1);
    notify_status(env, e);
}

static void *task_thread(void *arg) {
    executor *e = arg;
    int attached;
    JNIEnv *env = thread_env(&attached);
    if (e->listener) run_task(env, e);
    else { pthread_mutex_lock(&e->mu); e->error = 8000; e->status = TS_ERROR; pthread_mutex_unlock(&e->mu); }
    pthread_mutex_lock(&e->mu);
    e->running = 0;
    pthread_mutex_unlock(&e->mu);
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    release(e);
    return NULL;
}

static void executor_start(executor *e) {
    pthread_mutex_lock(&e->mu);
    if (e->running || e->status != TS_NOT_START) { pthread_mutex_unlock(&e->mu); return; }
    e->running = 1;
    e->status = TS_IN_PROGRESS;
    pthread_mutex_unlock(&e->mu);
    pthread_mutex_lock(&g_mu);
    e->refs++; /* held by the thread */
    pthread_mutex_unlock(&g_mu);
    pthread_t t;
    if (pthread_create(&t, NULL, task_thread, e) == 0) pthread_detach(t);
    else { e->running = 0; e->status = TS_ERROR; release(e); }
}

static int executor_running(executor *e) {
    pthread_mutex_lock(&e->mu);
    int r = e->running;
    pthread_mutex_unlock(&e->mu);
    return r;
}

/* ---- CTaskExecutor */

#define TE(name) Java_com_obtazo_android_kwiksync_nativeLayer_CTaskExecutor_##name

static nj_node *task_node(JNIEnv *env, jobject task) {
    nj_buf b;
    nj_init(&b);
    put_task(env, &b, task);
    nj_node *n = nj_parse(b.s);
    free(b.s);
    return n;
}

JNIEXPORT jlong JNICALL TE(create)(JNIEnv *env, jobject self, jobject type, jstring devid, jobject task, jobject listener) {
    (void)self;
    if (!task) return -1;
    nj_node *n = task_node(env, task);
    if (!n) return -1;
    char *d = j2c(env, devid);
    executor *e = executor_new(env, enum_value(env, type, 0), d, n, listener);
    free(d);
    return (jlong)(intptr_t)e;
}

static executor *self_exec(JNIEnv *env, jobject self) {
    jlong hd = handle_of(env, self);
    pthread_mutex_lock(&g_mu);
    executor *e = find_live(hd);
    pthread_mutex_unlock(&g_mu);
    return e;
}

JNIEXPORT void JNICALL TE(destory)(JNIEnv *env, jobject self) {
    executor *e = self_exec(env, self);
    if (!e) return;
    e->stop = 1;
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J"), -1);
    release(e);
}

JNIEXPORT void JNICALL TE(start)(JNIEnv *env, jobject self) {
    executor *e = self_exec(env, self);
    if (e) executor_start(e);
}

JNIEXPORT void JNICALL TE(stop)(JNIEnv *env, jobject self) {
    executor *e = self_exec(env, self);
    if (e) e->stop = 1;
}

JNIEXPORT jobject JNICALL TE(getStatus)(JNIEnv *env, jobject self) {
    executor *e = self_exec(env, self);
    if (!e) return NULL;
    char *js = status_json(e);
    nj_node *n = nj_parse(js);
    free(js);
    classes c;
    load_classes(env, &c, 0);
    jobject o = to_status(env, &c, n);
    nj_free(n);
    return o;
}

JNIEXPORT jobject JNICALL TE(getResult)(JNIEnv *env, jobject self, jint index, jint count) {
    executor *e = self_exec(env, self);
    if (!e) return NULL;
    char *js = result_json(e, index, count);
    nj_node *n = nj_parse(js);
    free(js);
    classes c;
    load_classes(env, &c, 0);
    jobject o = to_result(env, &c, n);
    nj_free(n);
    return o;
}

JNIEXPORT void JNICALL TE(deleteHandler)(JNIEnv *env, jclass k, jlong hd) {
    (void)env; (void)k;
    pthread_mutex_lock(&g_mu);
    executor *e = find_live(hd);
    pthread_mutex_unlock(&g_mu);
    if (e) release(e);
}

JNIEXPORT jobject JNICALL TE(getSummary)(JNIEnv *env, jclass k, jlong hd) {
    (void)k;
    executor *e = retain(hd);
    if (!e) return NULL;
    jclass mc = (*env)->FindClass(env, "java/util/IdentityHashMap");
    jobject map = (*env)->NewObject(env, mc, (*env)->GetMethodID(env, mc, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, mc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    char v[5][64];
    pthread_mutex_lock(&e->mu);
    snprintf(v[0], 64, "%d", e->type);
    snprintf(v[1], 64, "%d", e->status);
    snprintf(v[2], 64, "%d", e->error);
    snprintf(v[3], 64, "%zu", e->nfiles);
    snprintf(v[4], 64, "%lld", e->total_size);
    pthread_mutex_unlock(&e->mu);
    const char *keys[6] = {"ID", "Type", "TaskStatus", "ErrorCode", "Files", "Size"};
    for (int i = 0; i < 6; i++)
        (*env)->CallObjectMethod(env, map, put, c2j(env, keys[i]), c2j(env, i == 0 ? e->id : v[i - 1]));
    release(e);
    return map;
}

JNIEXPORT jboolean JNICALL TE(addFileItem)(JNIEnv *env, jclass k, jlong hd, jobject item) {
    (void)k;
    if (!item) return JNI_FALSE;
    executor *e = retain(hd);
    if (!e) return JNI_FALSE;
    nj_buf b;
    nj_init(&b);
    put_item(env, &b, item);
    add_file_json(e, b.s, (long long)long_field(env, item, "Size"));
    free(b.s);
    release(e);
    return JNI_TRUE;
}

/* ---- CTaskHandler: the /task REST interface */

#define TH(name) Java_com_obtazo_android_kwiksync_nativeLayer_CTaskHandler_##name

static handler *self_handler(JNIEnv *env, jobject self) {
    jlong hd = handle_of(env, self);
    return hd == -1 ? NULL : (handler *)(intptr_t)hd;
}

JNIEXPORT jlong JNICALL TH(create)(JNIEnv *env, jobject self, jobject type, jstring devid, jobject listener) {
    (void)self;
    handler *h = calloc(1, sizeof(handler));
    pthread_mutex_init(&h->mu, NULL);
    h->cot = enum_value(env, type, 0);
    h->devid = j2c(env, devid);
    if (!h->devid) h->devid = strdup("");
    h->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    return (jlong)(intptr_t)h;
}

JNIEXPORT void JNICALL TH(destory)(JNIEnv *env, jobject self) {
    handler *h = self_handler(env, self);
    if (!h) return;
    for (executor *e = h->tasks, *next; e; e = next) {
        next = e->next_owned;
        e->stop = 1;
        release(e);
    }
    if (h->listener) (*env)->DeleteGlobalRef(env, h->listener);
    free(h->devid);
    pthread_mutex_destroy(&h->mu);
    free(h);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J"), -1);
}

JNIEXPORT jboolean JNICALL TH(isRunning)(JNIEnv *env, jobject self) {
    handler *h = self_handler(env, self);
    if (!h) return JNI_FALSE;
    int r = 0;
    pthread_mutex_lock(&h->mu);
    for (executor *e = h->tasks; e && !r; e = e->next_owned) r = executor_running(e);
    pthread_mutex_unlock(&h->mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

static jobject http_result(JNIEnv *env, int code, const char *body) {
    jclass hc = (*env)->FindClass(env, MODEL "HttpResult");
    jmethodID ctor = (*env)->GetMethodID(env, hc, "<init>", "(ILjava/lang/String;)V");
    return (*env)->NewObject(env, hc, ctor, code, c2j(env, body));
}

static jobject error_result(JNIEnv *env, int code, const char *msg) {
    nj_buf b;
    nj_init(&b);
    nj_raw(&b, "{\"error\":");
    nj_quote(&b, msg);
    nj_raw(&b, "}");
    jobject r = http_result(env, code, b.s);
    free(b.s);
    return r;
}

static long query_num(const char *query, const char *name, long def) {
    if (!query) return def;
    size_t n = strlen(name);
    for (const char *p = query; p && *p; p = strchr(p, '&') ? strchr(p, '&') + 1 : NULL)
        if (!strncmp(p, name, n) && p[n] == '=') return strtol(p + n + 1, NULL, 10);
    return def;
}

/* Routes: POST /task (body: task JSON) starts a task and answers {"ID":..}; GET /task lists the
 * tasks; GET /task/<id>[/status] gives its status; GET /task/<id>/result[?index=&count=] its result;
 * DELETE /task/<id> stops and removes it. */
JNIEXPORT jobject JNICALL TH(handleTask)(JNIEnv *env, jobject self, jobject method, jstring jurl, jstring jbody) {
    handler *h = self_handler(env, self);
    if (!h) return error_result(env, 503, "task handler not created");
    int m = enum_value(env, method, -1);
    char *url = j2c(env, jurl), *body = j2c(env, jbody);
    char *query = url ? strchr(url, '?') : NULL;
    if (query) *query++ = 0;
    jobject res = NULL;
    const char *rest = url && !strncmp(url, "/task", 5) ? url + 5 : NULL;
    char id[256] = "", sub[64] = "";
    if (rest && *rest == '/') sscanf(rest + 1, "%255[^/]/%63s", id, sub);
    if (!rest || (*rest && *rest != '/')) {
        res = error_result(env, 404, "no such resource");
    } else if (!*id) {
        if (m == 1) {
            nj_node *n = nj_parse(body);
            int type = (int)nj_num(n, "Type", -1);
            if (!n || n->type != NJ_OBJ) {
                res = error_result(env, 400, "task is not JSON");
                nj_free(n);
            } else if (type < TT_SCAN || type > TT_LINK) {
                res = error_result(env, 400, "unknown task type");
                nj_free(n);
            } else {
                executor *e = executor_new(env, h->cot, h->devid, n, h->listener);
                pthread_mutex_lock(&h->mu);
                e->next_owned = h->tasks;
                h->tasks = e;
                pthread_mutex_unlock(&h->mu);
                executor_start(e);
                nj_buf b;
                nj_init(&b);
                nj_raw(&b, "{\"ID\":");
                nj_quote(&b, e->id);
                nj_raw(&b, "}");
                res = http_result(env, 200, b.s);
                free(b.s);
            }
        } else if (m == 0) {
            nj_buf b;
            nj_init(&b);
            nj_raw(&b, "{\"Tasks\":[");
            pthread_mutex_lock(&h->mu);
            for (executor *e = h->tasks; e; e = e->next_owned) {
                char *s = status_json(e);
                if (e != h->tasks) nj_raw(&b, ",");
                nj_raw(&b, s);
                free(s);
            }
            pthread_mutex_unlock(&h->mu);
            nj_raw(&b, "]}");
            res = http_result(env, 200, b.s);
            free(b.s);
        } else {
            res = error_result(env, 405, "method not allowed");
        }
    } else {
        pthread_mutex_lock(&h->mu);
        executor **pp = &h->tasks;
        while (*pp && strcmp((*pp)->id, id)) pp = &(*pp)->next_owned;
        executor *e = *pp;
        if (!e) {
            res = error_result(env, 404, "task not found");
        } else if (m == 3 && !*sub) {
            *pp = e->next_owned;
            e->stop = 1;
            nj_buf b;
            nj_init(&b);
            nj_raw(&b, "{\"ID\":");
            nj_quote(&b, e->id);
            nj_raw(&b, "}");
            res = http_result(env, 200, b.s);
            free(b.s);
            release(e);
        } else if (m == 0 && (!*sub || !strcmp(sub, "status"))) {
            char *s = status_json(e);
            res = http_result(env, 200, s);
            free(s);
        } else if (m == 0 && !strcmp(sub, "result")) {
            char *s = result_json(e, query_num(query, "index", 0), query_num(query, "count", -1));
            res = http_result(env, 200, s);
            free(s);
        } else if (*sub && strcmp(sub, "status") && strcmp(sub, "result")) {
            res = error_result(env, 404, "no such resource");
        } else {
            res = error_result(env, 405, "method not allowed");
        }
        pthread_mutex_unlock(&h->mu);
    }
    free(url);
    free(body);
    return res;
}
