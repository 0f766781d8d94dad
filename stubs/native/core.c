/* Engine stand-in: object headers, strings and coordinates shared by all files. */
#include "engine.h"
#include <math.h>

void *obj_new(int type, size_t size)
{
    Obj *o = calloc(1, size);
    o->magic = OBJ_MAGIC;
    o->type = (uint16_t)type;
    return o;
}

void obj_embed(void *obj, int type)
{
    Obj *o = obj;
    o->magic = OBJ_MAGIC;
    o->type = (uint16_t)type;
    o->flags = OBJ_BORROWED;
}

void obj_free(jlong handle)
{
    Obj *o = CPTR(handle);
    if (o == NULL || o->magic != OBJ_MAGIC || (o->flags & OBJ_BORROWED))
        return;
    o->magic = 0;
    free(o);
}

void *obj_get(jlong handle, int type)
{
    Obj *o = CPTR(handle);
    if (o == NULL || o->magic != OBJ_MAGIC || o->type != type)
        return NULL;
    return o;
}

char *jstr_dup(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

jstring jstr_new(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s ? s : "");
}

void str_set(char **dst, const char *src)
{
    char *copy = src ? strdup(src) : NULL;
    free(*dst);
    *dst = copy;
}

Position *position_new(int32_t x, int32_t y)
{
    Position *p = obj_new(T_POSITION, sizeof(Position));
    p->x = x;
    p->y = y;
    return p;
}

void geo_to_merc(int32_t lon, int32_t lat, int32_t *x, int32_t *y)
{
    double l = lon / GEO_FACTOR * M_PI / 180.0;
    double b = lat / GEO_FACTOR * M_PI / 180.0;
    *x = (int32_t)lround(EARTH_RADIUS * l);
    *y = (int32_t)lround(EARTH_RADIUS * log(tan(M_PI / 4.0 + b / 2.0)));
}

void merc_to_geo(int32_t x, int32_t y, int32_t *lon, int32_t *lat)
{
    double l = x / EARTH_RADIUS;
    double b = 2.0 * atan(exp(y / EARTH_RADIUS)) - M_PI / 2.0;
    *lon = (int32_t)lround(l * 180.0 / M_PI * GEO_FACTOR);
    *lat = (int32_t)lround(b * 180.0 / M_PI * GEO_FACTOR);
}

double merc_distance(int32_t x1, int32_t y1, int32_t x2, int32_t y2)
{
    int32_t lon1, lat1, lon2, lat2;
    merc_to_geo(x1, y1, &lon1, &lat1);
    merc_to_geo(x2, y2, &lon2, &lat2);
    double p1 = lat1 / GEO_FACTOR * M_PI / 180.0, p2 = lat2 / GEO_FACTOR * M_PI / 180.0;
    double dl = (lon2 - lon1) / GEO_FACTOR * M_PI / 180.0;
    double a = sin((p2 - p1) / 2) * sin((p2 - p1) / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2);
    return 2.0 * EARTH_RADIUS * atan2(sqrt(a), sqrt(1 - a));
}

/* ---- JNI environment and exceptions ---- */

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>

JavaVM *engine_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    engine_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEnv *engine_env(void)
{
    JNIEnv *env = NULL;
    (*engine_vm)->GetEnv(engine_vm, (void **)&env, JNI_VERSION_1_6);
    return env;
}

void throw_error(JNIEnv *env, const char *cls, int code, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL)
        return;
    jmethodID m;
    jobject e = NULL;
    jstring s = jstr_new(env, msg ? msg : "");
    if ((m = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V")) != NULL) {
        e = (*env)->NewObject(env, c, m, code, s);
    } else {
        (*env)->ExceptionClear(env);
        if ((m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V")) != NULL) {
            e = (*env)->NewObject(env, c, m, s, code);
        } else {
            (*env)->ExceptionClear(env);
            if ((m = (*env)->GetMethodID(env, c, "<init>", "(I)V")) != NULL)
                e = (*env)->NewObject(env, c, m, code);
        }
    }
    if (e != NULL)
        (*env)->Throw(env, e);
}

/* ---- listeners and process observers ---- */

void listeners_add(JNIEnv *env, ListenerList *l, jobject obj, jlong tag, jlong mask)
{
    if (l->n == l->cap) {
        l->cap = l->cap ? 2 * l->cap : 8;
        l->items = realloc(l->items, l->cap * sizeof(Listener));
    }
    l->items[l->n].obj = (*env)->NewGlobalRef(env, obj);
    l->items[l->n].tag = tag;
    l->items[l->n].mask = mask;
    l->n++;
}

void listeners_remove(JNIEnv *env, ListenerList *l, jobject obj, jlong tag)
{
    for (int i = 0; i < l->n;) {
        if (l->items[i].tag == tag && (obj == NULL || (*env)->IsSameObject(env, obj, l->items[i].obj))) {
            (*env)->DeleteGlobalRef(env, l->items[i].obj);
            memmove(&l->items[i], &l->items[i + 1], (l->n - i - 1) * sizeof(Listener));
            l->n--;
        } else {
            i++;
        }
    }
}

int listeners_has(ListenerList *l, jlong tag)
{
    for (int i = 0; i < l->n; i++)
        if (l->items[i].tag == tag)
            return 1;
    return 0;
}

void listeners_call(JNIEnv *env, ListenerList *l, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    reportv(env, l, 0, NULL, 0, name, sig, args);
    va_end(args);
}

JNIFN(jlong, segin_ProcessObserverJNI, newProcessObserver)(JNIEnv *env, jclass cls, jobject self)
{
    ProcessObserver *o = obj_new(T_OBSERVER, sizeof(ProcessObserver));
    o->self = (*env)->NewWeakGlobalRef(env, self);
    return JPTR(o);
}

JNIFN(void, segin_ProcessObserverJNI, deleteProcessObserver)(JNIEnv *env, jclass cls, jlong p)
{
    ProcessObserver *o = obj_get(p, T_OBSERVER);
    if (o == NULL)
        return;
    (*env)->DeleteWeakGlobalRef(env, o->self);
    reports_forget(env, p);
    obj_free(p);
}

void observers_add(ObserverList *l, jlong observer)
{
    for (int i = 0; i < l->n; i++)
        if (l->items[i] == observer)
            return;
    if (l->n == l->cap) {
        l->cap = l->cap ? 2 * l->cap : 8;
        l->items = realloc(l->items, l->cap * sizeof(jlong));
    }
    l->items[l->n++] = observer;
}

void observers_remove(ObserverList *l, jlong observer)
{
    for (int i = 0; i < l->n; i++) {
        if (l->items[i] == observer) {
            memmove(&l->items[i], &l->items[i + 1], (l->n - i - 1) * sizeof(jlong));
            l->n--;
            return;
        }
    }
}

void observer_progress(JNIEnv *env, jlong observer, int jobId, int number, int numberMax)
{
    report(env, NULL, observer, NULL, observer, "onProgress", "(III)V", jobId, number, numberMax);
}

void observer_finished(JNIEnv *env, jlong observer, int error, int n)
{
    if (obj_get(observer, T_OBSERVER) == NULL)
        return;
    jclass ec = (*env)->FindClass(env, "com/garteren/navigation/segin/ErrorCode");
    jmethodID from = (*env)->GetStaticMethodID(env, ec, "getErrorCodeFromInt",
        "(I)Lcom/garteren/navigation/segin/ErrorCode;");
    jobject code = (*env)->CallStaticObjectMethod(env, ec, from, error);
    report(env, NULL, observer, NULL, observer, "onFinished", "(Lcom/garteren/navigation/segin/ErrorCode;I)V", code, n);
    (*env)->DeleteLocalRef(env, ec);
    (*env)->DeleteLocalRef(env, code);
}

void observers_finished(JNIEnv *env, ObserverList *l, int error, int n)
{
    int count = l->n;
    jlong *copy = malloc((count ? count : 1) * sizeof(jlong));
    memcpy(copy, l->items, count * sizeof(jlong));
    for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++)
        observer_finished(env, copy[i], error, n);
    free(copy);
}

/* ---- reports: the engine hands its results and events to Java from its update and event loop ---- */

#define MAX_ARGS 12

typedef struct Report {
    ListenerList *listeners;   /* the listeners registered at delivery, or */
    jlong observer;            /* a process observer, or */
    const char *cls;           /* a static method of this class */
    jlong about;               /* what it is about (reports_forget) */
    const char *name, *sig;
    jvalue args[MAX_ARGS];
    unsigned objects;          /* bit i: args[i] is a global reference */
} Report;

static Report *queue;
static int nqueue, capqueue;
static int updating;

/* The arguments of a call as its JNI signature gives them (booleans, ints, longs and objects). */
static void take_args(JNIEnv *env, Report *r, va_list args, int keep)
{
    int n = 0;
    for (const char *s = r->sig + 1; *s != ')' && n < MAX_ARGS; s++, n++) {
        if (*s == 'Z') {
            r->args[n].z = (jboolean)va_arg(args, int);
        } else if (*s == 'I') {
            r->args[n].i = va_arg(args, jint);
        } else if (*s == 'J') {
            r->args[n].j = va_arg(args, jlong);
        } else {
            while (*s == '[')
                s++;
            if (*s == 'L')
                s = strchr(s, ';');
            r->args[n].l = va_arg(args, jobject);
            if (keep && r->args[n].l != NULL) {
                r->args[n].l = (*env)->NewGlobalRef(env, r->args[n].l);
                r->objects |= 1u << n;
            }
        }
    }
}

static void report_release(JNIEnv *env, Report *r)
{
    for (int i = 0; i < MAX_ARGS; i++)
        if (r->objects & (1u << i))
            (*env)->DeleteGlobalRef(env, r->args[i].l);
    r->objects = 0;
    r->name = NULL;
}

static void report_deliver(JNIEnv *env, Report *r)
{
    if (r->cls != NULL) {
        jclass c = (*env)->FindClass(env, r->cls);
        (*env)->CallStaticVoidMethodA(env, c, (*env)->GetStaticMethodID(env, c, r->name, r->sig), r->args);
        (*env)->DeleteLocalRef(env, c);
        return;
    }
    /* a snapshot of the listeners: a listener may add or remove listeners while it is called */
    ProcessObserver *o = r->listeners ? NULL : obj_get(r->observer, T_OBSERVER);
    int n = r->listeners ? r->listeners->n : 1;
    jobject *objs = malloc(n * sizeof(jobject));
    for (int i = 0; i < n; i++)
        objs[i] = (*env)->NewLocalRef(env, r->listeners ? r->listeners->items[i].obj : o ? o->self : NULL);
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        if (objs[i] == NULL)
            continue;
        jclass c = (*env)->GetObjectClass(env, objs[i]);
        jmethodID m = (*env)->GetMethodID(env, c, r->name, r->sig);
        if (m != NULL)
            (*env)->CallVoidMethodA(env, objs[i], m, r->args);
        (*env)->DeleteLocalRef(env, c);
    }
    for (int i = 0; i < n; i++)
        (*env)->DeleteLocalRef(env, objs[i]);
    free(objs);
}

void reportv(JNIEnv *env, ListenerList *l, jlong observer, const char *cls, jlong about, const char *name,
    const char *sig, va_list args)
{
    Report r = { l, observer, cls, about, name, sig };
    if (updating) {
        take_args(env, &r, args, 0);
        report_deliver(env, &r);
        return;
    }
    take_args(env, &r, args, 1);
    if (nqueue == capqueue)
        queue = realloc(queue, (capqueue = capqueue ? 2 * capqueue : 16) * sizeof(Report));
    queue[nqueue++] = r;
    if (l == NULL) {
        /* the result of a job: the event loop delivers it even while no update runs */
        jclass k = (*env)->FindClass(env, "com/garteren/navigation/segin/Kernel");
        (*env)->CallStaticVoidMethod(env, k, (*env)->GetStaticMethodID(env, k, "notifyEvent", "()V"));
        (*env)->DeleteLocalRef(env, k);
    }
}

void report(JNIEnv *env, ListenerList *l, jlong observer, const char *cls, jlong about, const char *name,
    const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    reportv(env, l, observer, cls, about, name, sig, args);
    va_end(args);
}

void reports_flush(JNIEnv *env)
{
    updating = 1;
    for (int i = 0; i < nqueue; i++) {
        if (queue[i].name != NULL && !(*env)->ExceptionCheck(env))
            report_deliver(env, &queue[i]);
        report_release(env, &queue[i]);
    }
    nqueue = 0;
}

void reports_hold(void)
{
    updating = 0;
}

void reports_forget(JNIEnv *env, jlong about)
{
    for (int i = 0; i < nqueue; i++)
        if (queue[i].name != NULL && (about == 0 || queue[i].about == about))
            report_release(env, &queue[i]);
}

/* ---- files ---- */

char *file_read(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(size + 1);
    size_t got = fread(buf, 1, size, f);
    fclose(f);
    buf[got] = 0;
    if (len)
        *len = got;
    return buf;
}

static void make_parents(const char *path)
{
    char *p = strdup(path);
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0777);
            *s = '/';
        }
    }
    free(p);
}

int file_write(const char *path, const char *data, size_t len)
{
    make_parents(path);
    FILE *f = fopen(path, "wb");
    if (f == NULL)
        return -1;
    size_t put = fwrite(data, 1, len, f);
    return (fclose(f) == 0 && put == len) ? 0 : -1;
}

char *path_join(const char *a, const char *b)
{
    char *r = malloc(strlen(a) + strlen(b) + 1);
    strcpy(r, a);
    strcat(r, b);
    return r;
}

/* ---- weak defaults: the area that owns a function replaces these with its own definition ---- */

#define WEAK __attribute__((weak))
WEAK const char *kernel_sdcard_path(void) { return ""; }
WEAK const char *kernel_data_path(void) { return ""; }
WEAK void navigation_update(JNIEnv *env) { }
WEAK int navigation_route(const Position **points) { return 0; }
WEAK int navigation_vehicle(Position *pos, int *course) { return 0; }
WEAK int mapdata_add(const char *packageId, const char *basePath) { return -1; }
WEAK void mapdata_remove(const char *packageId) { }
WEAK int mapdata_nearest_town(int32_t x, int32_t y) { return -1; }
WEAK MapData map_data;
WEAK jlong state_controller_handle(void) { return 0; }
WEAK jlong profile_manager_handle(void) { return 0; }
WEAK jlong key_ring_manager_handle(void) { return 0; }
WEAK jlong query_signer_handle(void) { return 0; }
WEAK jlong mobile_data_service_handle(void) { return 0; }
WEAK jlong crash_boot_service_handle(void) { return 0; }
WEAK jlong registration_handle(void) { return 0; }
WEAK jlong map_service_handle(void) { return 0; }
WEAK jlong geo_code_model_handle(void) { return 0; }
WEAK jlong inverse_geo_code_model_handle(void) { return 0; }
WEAK jlong country_model_handle(void) { return 0; }
WEAK jlong address_model_factory_handle(void) { return 0; }
WEAK jlong poi_search_model_handle(void) { return 0; }
WEAK jlong arrival_board_service_handle(void) { return 0; }
WEAK jlong arrival_board_model_handle(void) { return 0; }
WEAK jlong navigation_service_handle(void) { return 0; }
WEAK jlong guidance_info_service_handle(void) { return 0; }
WEAK jlong gps_service_handle(void) { return 0; }
WEAK jlong traffic_info_service_handle(void) { return 0; }
WEAK jlong user_data_access_handle(void) { return 0; }
WEAK jlong tour_model_handle(void) { return 0; }
WEAK jlong poi_line_search_service_handle(void) { return 0; }
WEAK jlong isochrone_service_handle(void) { return 0; }
