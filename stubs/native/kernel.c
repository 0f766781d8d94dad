/* Engine stand-in: the kernel (KernelJNI): its folders, map packages, state controller, routing
 * engine, the app's settings (export, import, test environments), crash-boot resume, the engine's
 * log and the HTTP result stream. */
#include "engine.h"
#include <dirent.h>
#include <errno.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define EXC_CLS(name) "com/garteren/navigation/segin/exception/" name
#define BUILD_NUMBER "100"

/* Settings that describe one installation, not the user's choices: never exported or imported. */
static const char *const install_keys[] = { "external_data_path", "internal_data_path", "system_version" };

typedef struct MapPackage {
    char *path, *hash;
    int pois;  /* added by addPOIs, not addMap */
} MapPackage;

static struct Kernel {
    Obj h;
    char *sdcard, *data, *rendering, *internal, *device;
    int prepared, initialized;
    int poiWarner, debug, crashLogs;
    MapPackage *packages;
    int npackages;
    char *resumeState; /* the guidance state last written to the resume file by this process */
} kernel;

static jobject android_app;

jobject kernel_app(void)
{
    return android_app;
}

const char *kernel_sdcard_path(void)
{
    return kernel.sdcard ? kernel.sdcard : "";
}

const char *kernel_data_path(void)
{
    return kernel.data ? kernel.data : "";
}

JNIFN(void, segin_KernelJNI, setAndroidApp)(JNIEnv *env, jclass cls, jobject app)
{
    if (android_app != NULL)
        (*env)->DeleteGlobalRef(env, android_app);
    android_app = app ? (*env)->NewGlobalRef(env, app) : NULL;
}

/* ---- log ---- */

void kernel_log(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof(line), fmt, args);
    va_end(args);
    jstring tag = jstr_new(env, "Engine"), msg = jstr_new(env, line);
    jclass log = (*env)->FindClass(env, "com/garteren/navigation/segin/Log");
    (*env)->CallStaticVoidMethod(env, log, (*env)->GetStaticMethodID(env, log, "i",
        "(Ljava/lang/String;Ljava/lang/String;)V"), tag, msg);
    if (kernel.crashLogs) {
        jclass crash = (*env)->FindClass(env, "com/crashlytics/android/Crashlytics");
        (*env)->CallStaticVoidMethod(env, crash, (*env)->GetStaticMethodID(env, crash, "log",
            "(ILjava/lang/String;Ljava/lang/String;)V"), 4, tag, msg);
        (*env)->DeleteLocalRef(env, crash);
    }
    (*env)->DeleteLocalRef(env, log);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
}

JNIFN(void, segin_Util, useNativeCrashlyticsLogs)(JNIEnv *env, jclass cls, jboolean enable)
{
    kernel.crashLogs = enable;
}

/* ---- the app's settings ---- */

static jobject pref_export(JNIEnv *env, jclass *c)
{
    *c = (*env)->FindClass(env, "com/garteren/navigation/segin/JNIPreferenceExport");
    return (*env)->NewObject(env, *c, (*env)->GetMethodID(env, *c, "<init>", "()V"));
}

static char *call_string(JNIEnv *env, jobject o, jmethodID m, int i)
{
    jstring s = (*env)->CallObjectMethod(env, o, m, i);
    char *r = jstr_dup(env, s);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

/* Reads entry i of a JNIPreferenceExport into p; 0 for types it can't read (long, string set). */
static int pref_entry(JNIEnv *env, jclass c, jobject ex, int i, Pref *p)
{
    char *type = call_string(env, ex, (*env)->GetMethodID(env, c, "getType", "(I)Ljava/lang/String;"), i);
    char buf[64];
    p->value = NULL;
    if (strcmp(type, "class java.lang.Boolean") == 0) {
        p->type = 'b';
        p->value = strdup((*env)->CallBooleanMethod(env, ex, (*env)->GetMethodID(env, c, "getBoolValue", "(I)Z"), i)
            ? "true" : "false");
    } else if (strcmp(type, "class java.lang.Integer") == 0) {
        p->type = 'i';
        snprintf(buf, sizeof(buf), "%d", (*env)->CallIntMethod(env, ex, (*env)->GetMethodID(env, c, "getIntValue", "(I)I"), i));
        p->value = strdup(buf);
    } else if (strcmp(type, "class java.lang.Float") == 0) {
        p->type = 'f';
        snprintf(buf, sizeof(buf), "%.9g", (*env)->CallFloatMethod(env, ex, (*env)->GetMethodID(env, c, "getFloatValue", "(I)F"), i));
        p->value = strdup(buf);
    } else if (strcmp(type, "class java.lang.String") == 0) {
        p->type = 's';
        p->value = call_string(env, ex, (*env)->GetMethodID(env, c, "getStringValue", "(I)Ljava/lang/String;"), i);
    }
    free(type);
    if (p->value == NULL)
        return 0;
    p->key = call_string(env, ex, (*env)->GetMethodID(env, c, "getKey", "(I)Ljava/lang/String;"), i);
    return 1;
}

int prefs_read(JNIEnv *env, Pref **prefs)
{
    jclass c;
    jobject ex = pref_export(env, &c);
    int size = (*env)->CallIntMethod(env, ex, (*env)->GetMethodID(env, c, "size", "()I")), n = 0;
    *prefs = calloc(size ? size : 1, sizeof(Pref));
    for (int i = 0; i < size; i++)
        n += pref_entry(env, c, ex, i, &(*prefs)[n]);
    (*env)->DeleteLocalRef(env, ex);
    (*env)->DeleteLocalRef(env, c);
    return n;
}

char *prefs_value(JNIEnv *env, const char *key)
{
    Pref *prefs;
    char *value = NULL;
    int n = prefs_read(env, &prefs);
    for (int i = 0; i < n && value == NULL; i++)
        if (strcmp(prefs[i].key, key) == 0)
            value = strdup(prefs[i].value);
    prefs_free(prefs, n);
    return value;
}

void prefs_write(JNIEnv *env, const Pref *prefs, int n)
{
    if (android_app == NULL)
        return;
    jclass pm = (*env)->FindClass(env, "android/preference/PreferenceManager");
    jobject sp = (*env)->CallStaticObjectMethod(env, pm, (*env)->GetStaticMethodID(env, pm,
        "getDefaultSharedPreferences", "(Landroid/content/Context;)Landroid/content/SharedPreferences;"), android_app);
    jclass spc = (*env)->FindClass(env, "android/content/SharedPreferences");
    jobject ed = (*env)->CallObjectMethod(env, sp, (*env)->GetMethodID(env, spc, "edit",
        "()Landroid/content/SharedPreferences$Editor;"));
    jclass ec = (*env)->FindClass(env, "android/content/SharedPreferences$Editor");
    for (int i = 0; i < n; i++) {
        jstring key = jstr_new(env, prefs[i].key);
        jobject r = NULL;
        const char *v = prefs[i].value;
        switch (prefs[i].type) {
        case 'b':
            r = (*env)->CallObjectMethod(env, ed, (*env)->GetMethodID(env, ec, "putBoolean",
                "(Ljava/lang/String;Z)Landroid/content/SharedPreferences$Editor;"), key, (jboolean)(strcmp(v, "true") == 0));
            break;
        case 'i':
            r = (*env)->CallObjectMethod(env, ed, (*env)->GetMethodID(env, ec, "putInt",
                "(Ljava/lang/String;I)Landroid/content/SharedPreferences$Editor;"), key, (jint)atoi(v));
            break;
        case 'f':
            r = (*env)->CallObjectMethod(env, ed, (*env)->GetMethodID(env, ec, "putFloat",
                "(Ljava/lang/String;F)Landroid/content/SharedPreferences$Editor;"), key, (jfloat)atof(v));
            break;
        case 's': {
            jstring s = jstr_new(env, v);
            r = (*env)->CallObjectMethod(env, ed, (*env)->GetMethodID(env, ec, "putString",
                "(Ljava/lang/String;Ljava/lang/String;)Landroid/content/SharedPreferences$Editor;"), key, s);
            (*env)->DeleteLocalRef(env, s);
            break;
        }
        }
        if (r != NULL)
            (*env)->DeleteLocalRef(env, r);
        (*env)->DeleteLocalRef(env, key);
    }
    (*env)->CallBooleanMethod(env, ed, (*env)->GetMethodID(env, ec, "commit", "()Z"));
    (*env)->DeleteLocalRef(env, ec);
    (*env)->DeleteLocalRef(env, ed);
    (*env)->DeleteLocalRef(env, spc);
    (*env)->DeleteLocalRef(env, sp);
    (*env)->DeleteLocalRef(env, pm);
}

void prefs_free(Pref *prefs, int n)
{
    for (int i = 0; i < n; i++) {
        free(prefs[i].key);
        free(prefs[i].value);
    }
    free(prefs);
}

typedef struct Text {
    char *s;
    size_t len, cap;
} Text;

static void text_add(Text *t, const char *s, size_t n)
{
    if (t->len + n + 1 > t->cap) {
        t->cap = 2 * (t->len + n + 1);
        t->s = realloc(t->s, t->cap);
    }
    memcpy(t->s + t->len, s, n);
    t->len += n;
    t->s[t->len] = 0;
}

static void text_add_escaped(Text *t, const char *s)
{
    for (; *s; s++) {
        const char *esc = *s == '\t' ? "\\t" : *s == '\n' ? "\\n" : *s == '\\' ? "\\\\" : NULL;
        text_add(t, esc ? esc : s, esc ? 2 : 1);
    }
}

char *prefs_format(const Pref *prefs, int n)
{
    Text t = { NULL, 0, 0 };
    text_add(&t, "", 0);
    for (int i = 0; i < n; i++) {
        char type[4] = { '\t', prefs[i].type, '\t', 0 };
        text_add_escaped(&t, prefs[i].key);
        text_add(&t, type, 3);
        text_add_escaped(&t, prefs[i].value);
        text_add(&t, "\n", 1);
    }
    return t.s;
}

/* Copies a field up to the next tab or line end, undoing the escapes; advances *s past the tab. */
static char *take_field(const char **s)
{
    char *r = malloc(strlen(*s) + 1), *o = r;
    const char *p = *s;
    for (; *p && *p != '\t' && *p != '\n'; p++) {
        if (*p == '\\' && p[1]) {
            p++;
            *o++ = *p == 't' ? '\t' : *p == 'n' ? '\n' : *p;
        } else {
            *o++ = *p;
        }
    }
    *o = 0;
    *s = *p == '\t' ? p + 1 : p;
    return r;
}

int prefs_parse(const char *text, Pref **prefs)
{
    int n = 0, cap = 16;
    *prefs = malloc(cap * sizeof(Pref));
    for (const char *s = text; *s;) {
        const char *end = strchr(s, '\n');
        if (end == NULL)
            end = s + strlen(s);
        char *key = take_field(&s), *type = take_field(&s), *value = take_field(&s);
        if (*key && strlen(type) == 1 && strchr("bifs", type[0])) {
            if (n == cap)
                *prefs = realloc(*prefs, (cap *= 2) * sizeof(Pref));
            (*prefs)[n].key = key;
            (*prefs)[n].type = type[0];
            (*prefs)[n++].value = value;
        } else {
            free(key);
            free(value);
        }
        free(type);
        s = *end ? end + 1 : end;
    }
    return n;
}

static int install_key(const char *key)
{
    for (size_t i = 0; i < sizeof(install_keys) / sizeof(install_keys[0]); i++)
        if (strcmp(key, install_keys[i]) == 0)
            return 1;
    return 0;
}

/* The user's settings as text (the installation's own keys left out). */
static char *export_text(JNIEnv *env)
{
    Pref *prefs;
    int n = prefs_read(env, &prefs), m = 0;
    for (int i = 0; i < n; i++) {
        if (install_key(prefs[i].key)) {
            free(prefs[i].key);
            free(prefs[i].value);
        } else {
            prefs[m++] = prefs[i];
        }
    }
    char *text = prefs_format(prefs, m);
    prefs_free(prefs, m);
    return text;
}

/* Applies exported settings to the app; returns the number applied. */
static int import_text(JNIEnv *env, const char *text)
{
    Pref *prefs;
    int n = prefs_parse(text, &prefs), m = 0;
    for (int i = 0; i < n; i++) {
        if (install_key(prefs[i].key)) {
            free(prefs[i].key);
            free(prefs[i].value);
        } else {
            prefs[m++] = prefs[i];
        }
    }
    prefs_write(env, prefs, m);
    prefs_free(prefs, m);
    return m;
}

static char *export_file(void)
{
    return path_join(kernel_sdcard_path(), "preferences.txt");
}

JNIFN(jboolean, segin_KernelJNI, exportPreferences)(JNIEnv *env, jclass cls, jlong self)
{
    if (!kernel.prepared)
        return 0;
    char *text = export_text(env), *file = export_file();
    int ok = file_write(file, text, strlen(text)) == 0;
    free(text);
    free(file);
    return ok;
}

/* Settings an earlier installation exported into this folder. The stand-in's export holds no
 * download packages, so keepDownloadablePackages has nothing to keep. */
JNIFN(jboolean, segin_KernelJNI, importPreferences)(JNIEnv *env, jclass cls, jlong self, jboolean keepDownloadablePackages)
{
    char *file = export_file(), *text = kernel.prepared ? file_read(file, NULL) : NULL;
    int n = text ? import_text(env, text) : 0;
    free(text);
    free(file);
    return n > 0;
}

/* The settings the engine keeps a copy of: the unit system (also set through
 * NavigationSDK.setMetric), the 3D mode of the map views and whether traffic information is shown
 * (off until it is set). The others it reads from the app when it needs them. */
static const char *const kept_keys[] = { "system_metric", "map_3dmode", "traffic_enable" };

static void preference_take(JNIEnv *env, const char *key)
{
    char *v = prefs_value(env, key);
    if (v && strcmp(key, "system_metric") == 0) {
        static const char *const units[] = { "Km", "MiEng", "MiUs" };
        for (int i = 0; i < 3; i++)
            if (strcmp(v, units[i]) == 0)
                Java_com_garteren_navigation_sdk_NavigationSDK_setMetric(env, NULL, i);
    } else if (strcmp(key, "map_3dmode") == 0) {
        mapview_set_3d(v && strcmp(v, "true") == 0);
    } else if (strcmp(key, "traffic_enable") == 0) {
        traffic_set_shown(v && strcmp(v, "true") == 0);
    }
    free(v);
}

JNIFN(void, segin_KernelJNI, notifyPreferenceChanged)(JNIEnv *env, jclass cls, jlong self, jstring keyRingKey)
{
    char *key = jstr_dup(env, keyRingKey);
    for (size_t i = 0; key && i < sizeof(kept_keys) / sizeof(kept_keys[0]); i++)
        if (strcmp(key, kept_keys[i]) == 0)
            preference_take(env, key);
    free(key);
}

/* ---- folders, lifecycle ---- */

static char *folder_path(const char *base, const char *sub)
{
    char *with = malloc(strlen(base) + strlen(sub) + 3);
    sprintf(with, "%s%s%s/", base, base[strlen(base) - 1] == '/' ? "" : "/", sub);
    if (*sub == 0)
        with[strlen(with) - 1] = 0;
    return with;
}

static int make_dir(const char *path)
{
    char *p = strdup(path);
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0777);
            *s = '/';
        }
    }
    struct stat st;
    int ok = stat(p, &st) == 0 && S_ISDIR(st.st_mode);
    free(p);
    return ok;
}

JNIFN(jlong, segin_KernelJNI, getInstance)(JNIEnv *env, jclass cls)
{
    if (kernel.h.magic != OBJ_MAGIC)
        obj_embed(&kernel, T_KERNEL);
    return JPTR(&kernel);
}

/* The kernel lives as long as the library; deleting it ends the initialisation. */
JNIFN(void, segin_KernelJNI, deleteKernel)(JNIEnv *env, jclass cls, jlong self)
{
    kernel.initialized = 0;
}

/* Sets the folders up: the installation folder (folderName) holds the engine's data in "tb-navi/"
 * (what IntroActivity recognises as an existing installation), the map designs in "renderer/" and
 * the downloads; javascriptPath is the app's internal folder. The stand-in keeps no JavaScript or
 * JSON configuration, so jsonChecksum and jsonData are not used. Reloads the user data kept there;
 * the maps are added afterwards. */
JNIFN(jboolean, segin_KernelJNI, prepare)(JNIEnv *env, jclass cls, jlong self, jstring device, jstring folderName,
    jstring javascriptPath, jboolean jsonChecksum, jstring jsonData)
{
    char *folder = jstr_dup(env, folderName);
    if (folder == NULL || *folder == 0) {
        free(folder);
        throw_error(env, EXC_CLS("UserDataException"), 23, "No installation folder given");
        return 0;
    }
    char *sdcard = folder_path(folder, ""), *data = folder_path(folder, "tb-navi");
    free(folder);
    if (!make_dir(data)) {
        char msg[512];
        snprintf(msg, sizeof(msg), "Can't create the data folder %s: %s", data, strerror(errno));
        free(sdcard);
        free(data);
        throw_error(env, EXC_CLS("UserDataException"), 112, msg);
        return 0;
    }
    free(kernel.sdcard);
    free(kernel.data);
    kernel.sdcard = sdcard;
    kernel.data = data;
    free(kernel.rendering);
    kernel.rendering = folder_path(sdcard, "renderer");
    free(kernel.internal);
    kernel.internal = jstr_dup(env, javascriptPath);
    free(kernel.device);
    kernel.device = jstr_dup(env, device);
    free(kernel.resumeState);
    kernel.resumeState = NULL;
    reports_forget(env, 0);
    /* The maps of the installation are added after prepare. */
    for (int i = 0; i < kernel.npackages; i++) {
        mapdata_remove(kernel.packages[i].path);
        free(kernel.packages[i].path);
        free(kernel.packages[i].hash);
    }
    kernel.npackages = 0;
    kernel.initialized = 0;
    kernel.prepared = 1;
    settings_load();
    return 1;
}

/* Starts the engine on the prepared folders; it needs at least one map. Speech runs in Java, so
 * ttsMode changes nothing here. */
JNIFN(void, segin_KernelJNI, initialize)(JNIEnv *env, jclass cls, jlong self, jboolean ttsMode)
{
    int maps = 0;
    for (int i = 0; i < kernel.npackages; i++)
        maps += !kernel.packages[i].pois;
    if (!kernel.prepared) {
        throw_error(env, EXC_CLS("SeginException"), 2, "The kernel was not prepared");
    } else if (maps == 0) {
        throw_error(env, EXC_CLS("NoMapException"), ERR_NO_MAP, "No map was added");
    } else {
        kernel.initialized = 1;
        for (size_t i = 0; i < sizeof(kept_keys) / sizeof(kept_keys[0]); i++)
            preference_take(env, kept_keys[i]);
        kernel_log(env, "initialized with %d map(s), data in %s", maps, kernel.data);
    }
}

JNIFN(jboolean, segin_KernelJNI, isInitialized)(JNIEnv *env, jclass cls, jlong self)
{
    return kernel.initialized;
}

static void crash_boot_track(void);

/* Delivers the reports (results and events) made since the last update, then moves on. */
JNIFN(void, segin_KernelJNI, update)(JNIEnv *env, jclass cls, jlong self)
{
    reports_flush(env);
    if (!(*env)->ExceptionCheck(env)) {
        navigation_update(env);
        settings_update(env);
        crash_boot_track();
    }
    reports_hold();
}

/* Delivers the reports made since the last update or event loop (Kernel.notifyEvent asked for it). */
JNIFN(void, segin_KernelJNI, eventLoop)(JNIEnv *env, jclass cls, jlong self)
{
    reports_flush(env);
    reports_hold();
}

JNIFN(jstring, segin_KernelJNI, getSdcardPath)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, kernel_sdcard_path());
}

JNIFN(jstring, segin_KernelJNI, getDataPath)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, kernel_data_path());
}

JNIFN(jstring, segin_KernelJNI, getRenderingPath)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, kernel.rendering);
}

JNIFN(jstring, segin_KernelJNI, getBuildNumber)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, BUILD_NUMBER);
}

JNIFN(void, segin_KernelJNI, setSDKDebugMode)(JNIEnv *env, jclass cls, jlong self, jboolean enable)
{
    kernel.debug = enable;
}

/* The remote interface needs a licence of its own; the stand-in grants none. */
JNIFN(jboolean, segin_KernelJNI, isRILicensed)(JNIEnv *env, jclass cls, jlong self, jstring path, jstring deviceid, jint currDate)
{
    return 0;
}

/* ---- map packages: the folder is the package's id (FeatureIntegrator passes the folder and the
 * feature's hash, FeatureDisintegrator the folder) ---- */

static void package_add(JNIEnv *env, jstring folder, jstring hash, int pois)
{
    char *path = jstr_dup(env, folder);
    if (path == NULL)
        return;
    for (int i = 0; i < kernel.npackages; i++) {
        if (strcmp(kernel.packages[i].path, path) == 0) {
            mapdata_remove(path);
            free(kernel.packages[i].path);
            free(kernel.packages[i].hash);
            kernel.packages[i] = kernel.packages[--kernel.npackages];
            break;
        }
    }
    char *file = path_join(path, "/map.txt");
    int exists = access(file, R_OK) == 0;
    free(file);
    if (!exists) {
        kernel_log(env, "no map.txt in %s, package not added", path);
        free(path);
        return;
    }
    kernel.packages = realloc(kernel.packages, (kernel.npackages + 1) * sizeof(MapPackage));
    kernel.packages[kernel.npackages].path = path;
    kernel.packages[kernel.npackages].hash = jstr_dup(env, hash);
    kernel.packages[kernel.npackages++].pois = pois;
    mapdata_add(path, path);
}

static void package_remove(JNIEnv *env, jstring folder)
{
    char *path = jstr_dup(env, folder);
    for (int i = 0; path && i < kernel.npackages; i++) {
        if (strcmp(kernel.packages[i].path, path) == 0) {
            mapdata_remove(path);
            free(kernel.packages[i].path);
            free(kernel.packages[i].hash);
            kernel.packages[i] = kernel.packages[--kernel.npackages];
            break;
        }
    }
    free(path);
}

JNIFN(void, segin_KernelJNI, addMap)(JNIEnv *env, jclass cls, jlong self, jstring aPackageId, jstring aBasePath)
{
    package_add(env, aPackageId, aBasePath, 0);
}

JNIFN(void, segin_KernelJNI, removeMap)(JNIEnv *env, jclass cls, jlong self, jstring aPackageId)
{
    package_remove(env, aPackageId);
}

JNIFN(void, segin_KernelJNI, addPOIs)(JNIEnv *env, jclass cls, jlong self, jstring aPackageId, jstring aBasePath)
{
    package_add(env, aPackageId, aBasePath, 1);
}

JNIFN(void, segin_KernelJNI, removePOIs)(JNIEnv *env, jclass cls, jlong self, jstring aPackageId)
{
    package_remove(env, aPackageId);
}

/* ---- the services ---- */

#define SERVICE(Name, handle) \
    JNIFN(jlong, segin_KernelJNI, get##Name)(JNIEnv *env, jclass cls, jlong self) { return handle(); }
SERVICE(GeoCodeModel, geo_code_model_handle)
SERVICE(InverseGeoCodeModel, inverse_geo_code_model_handle)
SERVICE(CountryModel, country_model_handle)
SERVICE(StateController, state_controller_handle)
SERVICE(IsochroneService, isochrone_service_handle)
SERVICE(GPSService, gps_service_handle)
SERVICE(GuidanceInfoService, guidance_info_service_handle)
SERVICE(MapService, map_service_handle)
SERVICE(NavigationService, navigation_service_handle)
SERVICE(TrafficInfoService, traffic_info_service_handle)
SERVICE(ProfileManager, profile_manager_handle)
SERVICE(KeyRingManager, key_ring_manager_handle)
SERVICE(QuerySigner, query_signer_handle)
SERVICE(UserDataAccess, user_data_access_handle)
SERVICE(AddressModelFactory, address_model_factory_handle)
SERVICE(POISearchModel, poi_search_model_handle)
SERVICE(ArrivalBoardService, arrival_board_service_handle)
SERVICE(ArrivalBoardModel, arrival_board_model_handle)
SERVICE(TourModel, tour_model_handle)
SERVICE(POILineSearchService, poi_line_search_service_handle)
SERVICE(MobileDataService, mobile_data_service_handle)
SERVICE(CrashBootService, crash_boot_service_handle)
SERVICE(Registration, registration_handle)

/* ---- day and night, tunnels, POI warner ---- */

/* Whether the sun stands above the horizon (refraction included) at a place and time. */
static int sun_up(double lonDeg, double latDeg, time_t t)
{
    double d = t / 86400.0 - 10957.5; /* days since 2000-01-01 12:00 UTC */
    double g = (357.529 + 0.98560028 * d) * M_PI / 180, q = 280.459 + 0.98564736 * d;
    double l = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * M_PI / 180;
    double e = (23.439 - 0.00000036 * d) * M_PI / 180;
    double ra = atan2(cos(e) * sin(l), cos(l)), dec = asin(sin(e) * sin(l));
    double gmst = fmod(18.697374558 + 24.06570982441908 * d, 24.0);
    double ha = (gmst * 15 + lonDeg) * M_PI / 180 - ra, lat = latDeg * M_PI / 180;
    double alt = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(ha));
    return alt > -0.833 * M_PI / 180;
}

/* Day at the vehicle's last position, or at the first town of the maps before any GPS fix; with
 * neither there is no place to ask, and it counts as day. */
JNIFN(jboolean, segin_KernelJNI, isDay)(JNIEnv *env, jclass cls, jlong self)
{
    Position pos;
    int course;
    int32_t lon, lat;
    if (navigation_vehicle(&pos, &course)) {
        merc_to_geo(pos.x, pos.y, &lon, &lat);
    } else if (map_data.ntowns > 0) {
        merc_to_geo(map_data.towns[0].x, map_data.towns[0].y, &lon, &lat);
    } else {
        return 1;
    }
    return sun_up(lon / GEO_FACTOR, lat / GEO_FACTOR, time(NULL));
}

/* The plain-text map has no tunnels. */
JNIFN(jboolean, segin_KernelJNI, isInTunnel)(JNIEnv *env, jclass cls, jlong self)
{
    return 0;
}

JNIFN(jboolean, segin_KernelJNI, isPOIWarnerActive)(JNIEnv *env, jclass cls, jlong self)
{
    return kernel.poiWarner;
}

JNIFN(void, segin_KernelJNI, initPOIWarner)(JNIEnv *env, jclass cls, jlong self)
{
    kernel.poiWarner = 1;
}

JNIFN(void, segin_KernelJNI, deactivatePOIWarner)(JNIEnv *env, jclass cls, jlong self)
{
    kernel.poiWarner = 0;
}

/* The map view hands over its bitmap when it goes; the stand-in keeps no reference to it. */
JNIFN(void, segin_KernelJNI, removeFromMap)(JNIEnv *env, jclass cls, jlong self, jobject icon)
{
}

/* ---- routing engines: the stand-in has one, its own (RoutingEngine.Type CLASSIC = id 0) ---- */

typedef struct RoutingEngine {
    Obj h;
    int id;
} RoutingEngine;

static RoutingEngine routing_engine = { { OBJ_MAGIC, T_ROUTING_ENGINE, OBJ_BORROWED }, 0 };

JNIFN(jint, segin_KernelJNI, getRoutingEngineCount)(JNIEnv *env, jclass cls, jlong self)
{
    return 1;
}

JNIFN(jlong, segin_KernelJNI, getRoutingEngine)(JNIEnv *env, jclass cls, jlong self, jint index)
{
    return index == 0 ? JPTR(&routing_engine) : 0;
}

JNIFN(jlong, segin_KernelJNI, getCurrentRoutingEngine)(JNIEnv *env, jclass cls, jlong self)
{
    return JPTR(&routing_engine);
}

JNIFN(void, segin_KernelJNI, setCurrentRoutingEngine)(JNIEnv *env, jclass cls, jlong self, jint index)
{
    if (index != 0)
        kernel_log(env, "no routing engine %d, the engine keeps its own", index);
}

JNIFN(void, segin_RoutingEngineJNI, deleteRoutingEngine)(JNIEnv *env, jclass cls, jlong self)
{
    obj_free(self);
}

JNIFN(jint, segin_RoutingEngineJNI, getID)(JNIEnv *env, jclass cls, jlong self)
{
    RoutingEngine *r = obj_get(self, T_ROUTING_ENGINE);
    return r ? r->id : 0;
}

/* ---- state controller: a stack of screen states (StateID ids) ---- */

#define STATE_STARTUP 1
#define STATE_MAP_VIEW 3

typedef struct StateController {
    Obj h;
    int *stack;
    int n, cap;
} StateController;

static StateController states;

jlong state_controller_handle(void)
{
    if (states.h.magic != OBJ_MAGIC)
        obj_embed(&states, T_STATE_CONTROLLER);
    return JPTR(&states);
}

JNIFN(void, segin_StateControllerJNI, deleteStateController)(JNIEnv *env, jclass cls, jlong self)
{
    obj_free(self);
}

JNIFN(jboolean, segin_StateControllerJNI, switchState)(JNIEnv *env, jclass cls, jlong self, jint newStateId)
{
    StateController *s = obj_get(self, T_STATE_CONTROLLER);
    if (s == NULL)
        return 0;
    if (s->n == s->cap)
        s->stack = realloc(s->stack, (s->cap = s->cap ? 2 * s->cap : 16) * sizeof(int));
    s->stack[s->n++] = newStateId;
    return 1;
}

JNIFN(void, segin_StateControllerJNI, goBack)(JNIEnv *env, jclass cls, jlong self)
{
    StateController *s = obj_get(self, T_STATE_CONTROLLER);
    if (s != NULL && s->n > 0)
        s->n--;
}

/* Back to the map, the screen the app resets to. */
JNIFN(void, segin_StateControllerJNI, reset)(JNIEnv *env, jclass cls, jlong self)
{
    StateController *s = obj_get(self, T_STATE_CONTROLLER);
    if (s != NULL) {
        s->n = 0;
        Java_com_garteren_navigation_segin_StateControllerJNI_switchState(env, cls, self, STATE_MAP_VIEW);
    }
}

JNIFN(jint, segin_StateControllerJNI, getCurrentState)(JNIEnv *env, jclass cls, jlong self)
{
    StateController *s = obj_get(self, T_STATE_CONTROLLER);
    return s != NULL && s->n > 0 ? s->stack[s->n - 1] : STATE_STARTUP;
}

/* ---- crash boot: the targets of a running guidance are kept in a file; a process that starts
 * and finds it can resume the navigation ---- */

__attribute__((weak)) char *navigation_save_state(void) { return NULL; }
__attribute__((weak)) void navigation_restore_state(JNIEnv *env, const char *state) { }

typedef struct CrashBootService {
    Obj h;
} CrashBootService;

static CrashBootService crash_boot = { { OBJ_MAGIC, T_CRASH_BOOT, OBJ_BORROWED } };

static char *resume_file(void)
{
    return path_join(kernel_data_path(), "resume.txt");
}

static void crash_boot_track(void)
{
    if (!kernel.prepared)
        return;
    char *state = navigation_save_state(), *file = resume_file();
    if (state != NULL && (kernel.resumeState == NULL || strcmp(state, kernel.resumeState) != 0)) {
        file_write(file, state, strlen(state));
        free(kernel.resumeState);
        kernel.resumeState = state;
    } else if (state == NULL && kernel.resumeState != NULL) {
        remove(file); /* the guidance ended normally */
        free(kernel.resumeState);
        kernel.resumeState = NULL;
    } else {
        free(state);
    }
    free(file);
}

jlong crash_boot_service_handle(void)
{
    return JPTR(&crash_boot);
}

/* A guidance of an earlier process was cut off (this process guides nothing yet). */
JNIFN(jboolean, segin_CrashBootServiceJNI, isNavigationResumeable)(JNIEnv *env, jclass cls, jlong self)
{
    if (!kernel.prepared || kernel.resumeState != NULL)
        return 0;
    char *file = resume_file();
    int exists = access(file, R_OK) == 0;
    free(file);
    return exists;
}

JNIFN(void, segin_CrashBootServiceJNI, resumeNavigation)(JNIEnv *env, jclass cls, jlong self)
{
    char *file = resume_file(), *state = kernel.prepared ? file_read(file, NULL) : NULL;
    if (state != NULL)
        navigation_restore_state(env, state);
    free(state);
    free(file);
}

JNIFN(void, segin_CrashBootServiceJNI, reset)(JNIEnv *env, jclass cls, jlong self)
{
    char *file = resume_file();
    if (kernel.prepared)
        remove(file);
    free(file);
    free(kernel.resumeState);
    kernel.resumeState = NULL;
}

/* ---- test environments: the data folder and the settings, as a zip to share and as a folder
 * to load ---- */

static uint32_t crc32_of(const char *data, size_t len)
{
    uint32_t c = 0xffffffffu;
    for (size_t i = 0; i < len; i++) {
        c ^= (unsigned char)data[i];
        for (int k = 0; k < 8; k++)
            c = (c >> 1) ^ (0xedb88320u & -(c & 1));
    }
    return ~c;
}

typedef struct Zip {
    FILE *f;
    char *dir;      /* central directory */
    size_t dirLen;
    int count;
} Zip;

static void put16(char *p, unsigned v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }
static void put32(char *p, uint32_t v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }

/* Adds a file, stored without compression. */
static void zip_add(Zip *z, const char *name, const char *data, size_t len)
{
    size_t nl = strlen(name);
    uint32_t crc = crc32_of(data, len), offset = (uint32_t)ftell(z->f);
    char h[30] = { 0 }, c[46] = { 0 };
    put32(h, 0x04034b50); put16(h + 4, 10); put32(h + 14, crc);
    put32(h + 18, len); put32(h + 22, len); put16(h + 26, nl);
    fwrite(h, 1, 30, z->f);
    fwrite(name, 1, nl, z->f);
    fwrite(data, 1, len, z->f);
    put32(c, 0x02014b50); put16(c + 4, 20); put16(c + 6, 10); put32(c + 16, crc);
    put32(c + 20, len); put32(c + 24, len); put16(c + 28, nl); put32(c + 42, offset);
    z->dir = realloc(z->dir, z->dirLen + 46 + nl);
    memcpy(z->dir + z->dirLen, c, 46);
    memcpy(z->dir + z->dirLen + 46, name, nl);
    z->dirLen += 46 + nl;
    z->count++;
}

static int zip_close(Zip *z)
{
    char e[22] = { 0 };
    uint32_t start = (uint32_t)ftell(z->f);
    fwrite(z->dir, 1, z->dirLen, z->f);
    put32(e, 0x06054b50); put16(e + 8, z->count); put16(e + 10, z->count);
    put32(e + 12, z->dirLen); put32(e + 16, start);
    fwrite(e, 1, 22, z->f);
    free(z->dir);
    return fclose(z->f) == 0;
}

/* Calls fn for each file below the folder base (ending with '/') and its subfolder rel ("" for
 * base itself), with the file's path relative to base and its full path. */
static void walk(const char *base, const char *rel, void (*fn)(void *, const char *, const char *), void *arg)
{
    char *dirPath = path_join(base, rel);
    DIR *d = opendir(dirPath);
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.')
            continue;
        char *r = malloc(strlen(rel) + strlen(e->d_name) + 2), *full;
        sprintf(r, "%s%s%s", rel, *rel ? "/" : "", e->d_name);
        full = path_join(base, r);
        struct stat st;
        if (stat(full, &st) == 0 && S_ISDIR(st.st_mode))
            walk(base, r, fn, arg);
        else if (stat(full, &st) == 0)
            fn(arg, r, full);
        free(full);
        free(r);
    }
    if (d != NULL)
        closedir(d);
    free(dirPath);
}

static void zip_file(void *arg, const char *rel, const char *full)
{
    size_t len;
    char *data = file_read(full, &len), *name = path_join("tb-navi/", rel);
    if (data != NULL)
        zip_add(arg, name, data, len);
    free(data);
    free(name);
}

/* Writes <sdcard>/test_environment.zip: the data folder (under "tb-navi/") and the settings
 * ("preferences.txt"). */
JNIFN(jboolean, segin_KernelJNI, saveTestEnvironment)(JNIEnv *env, jclass cls, jlong self)
{
    if (!kernel.prepared)
        return 0;
    char *file = path_join(kernel_sdcard_path(), "test_environment.zip");
    Zip z = { fopen(file, "wb"), NULL, 0, 0 };
    free(file);
    if (z.f == NULL)
        return 0;
    walk(kernel_data_path(), "", zip_file, &z);
    char *prefs = export_text(env);
    zip_add(&z, "preferences.txt", prefs, strlen(prefs));
    free(prefs);
    return zip_close(&z);
}

static void copy_file(void *arg, const char *rel, const char *full)
{
    size_t len;
    char *data = file_read(full, &len), *to = path_join(arg, rel);
    if (data != NULL)
        file_write(to, data, len);
    free(data);
    free(to);
}

/* Loads a test environment folder as saveTestEnvironment lays it out (unpacked): its "tb-navi"
 * files replace those of the data folder, its "preferences.txt" sets the settings. */
JNIFN(void, segin_KernelJNI, loadTestEnvironment)(JNIEnv *env, jclass cls, jlong self, jstring path)
{
    char *folder = jstr_dup(env, path);
    if (folder == NULL || !kernel.prepared) {
        free(folder);
        return;
    }
    char *data = folder_path(folder, "tb-navi"), *prefsFile = folder_path(folder, "preferences.txt");
    prefsFile[strlen(prefsFile) - 1] = 0;
    walk(data, "", copy_file, (void *)kernel_data_path());
    char *text = file_read(prefsFile, NULL);
    if (text != NULL)
        import_text(env, text);
    free(text);
    free(prefsFile);
    free(data);
    free(folder);
    settings_load();
    kernel_log(env, "test environment loaded from %s", kernel_data_path());
}

/* ---- sdk.HTTPJNI: a response streamed into a buffer of the engine ---- */

HttpBuffer *http_buffer_new(void)
{
    HttpBuffer *b = obj_new(T_HTTP_BUFFER, sizeof(HttpBuffer));
    b->data = calloc(1, 1);
    return b;
}

/* Appends bytesRead bytes of data to the buffer behind jsonDataHandle; returns the bytes it holds
 * now, -1 if the handle is no buffer. */
JNIFN(jlong, sdk_HTTPJNI, httpResultStream)(JNIEnv *env, jclass cls, jlong context, jlong jsonDataHandle,
    jbyteArray data, jint bytesRead)
{
    HttpBuffer *b = obj_get(jsonDataHandle, T_HTTP_BUFFER);
    if (b == NULL || data == NULL || bytesRead < 0)
        return -1;
    if (b->len + bytesRead + 1 > b->cap) {
        b->cap = 2 * (b->len + bytesRead + 1);
        b->data = realloc(b->data, b->cap);
    }
    (*env)->GetByteArrayRegion(env, data, 0, bytesRead, (jbyte *)b->data + b->len);
    b->len += bytesRead;
    b->data[b->len] = 0;
    return (jlong)b->len;
}
