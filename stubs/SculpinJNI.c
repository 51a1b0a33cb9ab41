/*
 * Stand-in for libSculpinJNI, the native report engine behind
 * com.cyvaza.roambi.sculpin.RoambiDataJNI, which can't be had. It reads no report format: it
 * remembers each opened file's name and size and answers every command with a JSON object
 * built from that and from the command's own input.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    char *name;
    long long size;
    int open;
} Report;

static Report *reports;
static jlong report_count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    char *text;
    size_t length, capacity;
} Buffer;

static void append(Buffer *b, const char *s, size_t n) {
    if (b->length + n + 1 > b->capacity) {
        b->capacity = (b->length + n + 1) * 2;
        b->text = realloc(b->text, b->capacity);
    }
    memcpy(b->text + b->length, s, n);
    b->length += n;
    b->text[b->length] = '\0';
}

static void append_text(Buffer *b, const char *s) {
    append(b, s, strlen(s));
}

static void append_json_string(Buffer *b, const char *s) {
    char escape[8];
    append_text(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            escape[0] = '\\';
            escape[1] = (char) c;
            append(b, escape, 2);
        } else if (c < 0x20) {
            snprintf(escape, sizeof escape, "\\u%04x", c);
            append_text(b, escape);
        } else {
            append(b, (const char *) &c, 1);
        }
    }
    append_text(b, "\"");
}

static void throw_data_exception(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "com/cyvaza/roambi/sculpin/RoambiDataJNI$RoambiDataException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

/* Returns the open report for id with the lock held, or throws and returns NULL unlocked. */
static Report *find_open(JNIEnv *env, jlong id) {
    char message[64];
    pthread_mutex_lock(&lock);
    if (id >= 1 && id <= report_count && reports[id - 1].open) {
        return &reports[id - 1];
    }
    pthread_mutex_unlock(&lock);
    snprintf(message, sizeof message, "No open report with id %lld", (long long) id);
    throw_data_exception(env, message);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_cyvaza_roambi_sculpin_RoambiDataJNI_openReport(
        JNIEnv *env, jclass cls, jstring path, jstring cacheDir) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    const char *name = strrchr(file, '/');
    struct stat info;
    FILE *readable = fopen(file, "rb");
    jlong id = 0;
    if (readable == NULL || fstat(fileno(readable), &info) != 0 || S_ISDIR(info.st_mode)) {
        Buffer message = {0};
        append_text(&message, "Can't read report ");
        append_text(&message, file);
        throw_data_exception(env, message.text);
        free(message.text);
    } else {
        pthread_mutex_lock(&lock);
        reports = realloc(reports, (report_count + 1) * sizeof(Report));
        reports[report_count].name = strdup(name == NULL ? file : name + 1);
        reports[report_count].size = (long long) info.st_size;
        reports[report_count].open = 1;
        id = ++report_count;
        pthread_mutex_unlock(&lock);
    }
    if (readable != NULL) {
        fclose(readable);
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    return id;
}

static jstring answer(JNIEnv *env, jlong id, jstring command, jstring parameters, jstring payload) {
    char size[32];
    const char *text;
    int children;
    jstring result;
    Buffer b = {0};
    Report *report = find_open(env, id);
    if (report == NULL) {
        return NULL;
    }
    snprintf(size, sizeof size, "%lld", report->size);
    append_text(&b, "{\"report\":");
    append_json_string(&b, report->name);
    pthread_mutex_unlock(&lock);
    append_text(&b, ",\"size\":");
    append_text(&b, size);
    text = (*env)->GetStringUTFChars(env, command, NULL);
    children = payload == NULL && strcmp(text, "getChildrenAtNode") == 0;
    append_text(&b, ",\"command\":");
    append_json_string(&b, text);
    (*env)->ReleaseStringUTFChars(env, command, text);
    append_text(&b, ",\"parameters\":");
    if (parameters == NULL) {
        append_text(&b, "null");
    } else {
        text = (*env)->GetStringUTFChars(env, parameters, NULL);
        append_text(&b, text);
        (*env)->ReleaseStringUTFChars(env, parameters, text);
    }
    if (payload != NULL) {
        text = (*env)->GetStringUTFChars(env, payload, NULL);
        append_text(&b, ",\"payload\":");
        append_json_string(&b, text);
        (*env)->ReleaseStringUTFChars(env, payload, text);
    }
    append_text(&b, "}");
    if (children) {
        Buffer list = {0};
        append_text(&list, "[");
        append_text(&list, b.text);
        append_text(&list, "]");
        free(b.text);
        b = list;
    }
    result = (*env)->NewStringUTF(env, b.text);
    free(b.text);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_cyvaza_roambi_sculpin_RoambiDataJNI_execute(
        JNIEnv *env, jclass cls, jlong id, jstring command, jstring parameters) {
    return answer(env, id, command, parameters, NULL);
}

JNIEXPORT jstring JNICALL Java_com_cyvaza_roambi_sculpin_RoambiDataJNI_executeWithPayload(
        JNIEnv *env, jclass cls, jlong id, jstring command, jstring parameters, jstring payload) {
    return answer(env, id, command, parameters, payload);
}

JNIEXPORT void JNICALL Java_com_cyvaza_roambi_sculpin_RoambiDataJNI_closeReport(
        JNIEnv *env, jclass cls, jlong id) {
    Report *report = find_open(env, id);
    if (report != NULL) {
        report->open = 0;
        pthread_mutex_unlock(&lock);
    }
}
