/* Engine stand-in: the settings the engine keeps: routing profiles, the key ring, registration
 * and licence file (always refused), the query signer, locales, the mobile data budget and the
 * unit system (km, miles). */
#include "engine.h"
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define EXC_CLS(name) "com/garteren/navigation/segin/exception/" name
#define ERR_IO_DISK_FULL 112
#define ERR_PROFILE_ALREADY_EXISTS 204

static char *str_or_empty(JNIEnv *env, jstring s)
{
    char *r = jstr_dup(env, s);
    return r ? r : strdup("");
}

static char *data_file(const char *name)
{
    return path_join(kernel_data_path(), name);
}

/* ---- key ring: the licences of the features, stored as the download service issues them; an
 * item is valid on a day for a device if it is bound to that device and not expired (expire date
 * in epoch seconds, -1 never). Nothing else makes an item valid. ---- */

typedef struct KeyRingItem {
    Obj h;
    int customerID, featureVersionID, licenseID, expireDate, type, licenseType;
    char *deviceID, *hash, *signature;
} KeyRingItem;

#define KRI(p) ((KeyRingItem *)obj_get(p, T_KEY_RING_ITEM))

static KeyRingItem *kri_copy(const KeyRingItem *src)
{
    KeyRingItem *k = obj_new(T_KEY_RING_ITEM, sizeof(KeyRingItem));
    if (src != NULL) {
        *k = *src;
        obj_embed(k, T_KEY_RING_ITEM);
        k->h.flags = 0;
    }
    k->deviceID = strdup(src && src->deviceID ? src->deviceID : "");
    k->hash = strdup(src && src->hash ? src->hash : "");
    k->signature = strdup(src && src->signature ? src->signature : "");
    return k;
}

static void kri_free(KeyRingItem *k)
{
    if (k == NULL)
        return;
    free(k->deviceID);
    free(k->hash);
    free(k->signature);
    obj_free(JPTR(k));
}

JNIFN(jlong, segin_KeyRingItemJNI, newKeyRingItem)(JNIEnv *env, jclass cls)
{
    return JPTR(kri_copy(NULL));
}

JNIFN(void, segin_KeyRingItemJNI, deleteKeyRingItem)(JNIEnv *env, jclass cls, jlong self)
{
    kri_free(KRI(self));
}

#define KRI_INT(Name, field) \
    JNIFN(jint, segin_KeyRingItemJNI, get##Name)(JNIEnv *env, jclass cls, jlong self) \
    { return KRI(self) ? KRI(self)->field : 0; } \
    JNIFN(void, segin_KeyRingItemJNI, set##Name)(JNIEnv *env, jclass cls, jlong self, jint v) \
    { if (KRI(self)) KRI(self)->field = v; }
#define KRI_STR(Name, field) \
    JNIFN(jstring, segin_KeyRingItemJNI, get##Name)(JNIEnv *env, jclass cls, jlong self) \
    { return KRI(self) ? jstr_new(env, KRI(self)->field) : NULL; } \
    JNIFN(void, segin_KeyRingItemJNI, set##Name)(JNIEnv *env, jclass cls, jlong self, jstring v) \
    { if (KRI(self)) KRI(self)->field = (free(KRI(self)->field), str_or_empty(env, v)); }
KRI_INT(CustomerID, customerID)
KRI_INT(FeatureVersionID, featureVersionID)
KRI_INT(LicenseID, licenseID)
KRI_INT(ExpireDate, expireDate)
KRI_INT(Type, type)
KRI_INT(LicenseType, licenseType)
KRI_STR(DeviceID, deviceID)
KRI_STR(Hash, hash)
KRI_STR(Signature, signature)

typedef struct KeyRingManager {
    Obj h;
    KeyRingItem **items;
    int n;
} KeyRingManager;

static KeyRingManager keyring = { { OBJ_MAGIC, T_KEY_RING_MANAGER, OBJ_BORROWED }, NULL, 0 };

jlong key_ring_manager_handle(void)
{
    return JPTR(&keyring);
}

/* A string field of the key ring file (tabs and line ends can't be part of it). */
static const char *field(const char *s)
{
    return strpbrk(s, "\t\n") ? "" : s;
}

static int keyring_save(void)
{
    if (!*kernel_data_path())
        return 0;
    size_t cap = 256 + keyring.n * 256, len = 0;
    char *text = malloc(cap);
    text[0] = 0;
    for (int i = 0; i < keyring.n; i++) {
        KeyRingItem *k = keyring.items[i];
        size_t need = 100 + strlen(k->deviceID) + strlen(k->hash) + strlen(k->signature);
        if (len + need > cap)
            text = realloc(text, cap = 2 * (len + need));
        len += sprintf(text + len, "%d\t%d\t%d\t%s\t%d\t%s\t%s\t%d\t%d\n", k->customerID, k->featureVersionID,
            k->licenseID, field(k->deviceID), k->expireDate, field(k->hash), field(k->signature), k->type, k->licenseType);
    }
    int r = file_write(data_file("keyring.txt") , text, len);
    free(text);
    return r;
}

static void keyring_clear(void)
{
    for (int i = 0; i < keyring.n; i++)
        kri_free(keyring.items[i]);
    keyring.n = 0;
}

static void keyring_load(void)
{
    keyring_clear();
    char *file = data_file("keyring.txt"), *text = file_read(file, NULL);
    free(file);
    for (char *line = text ? strtok(text, "\n") : NULL; line; line = strtok(NULL, "\n")) {
        char *f[9];
        int n = 0;
        for (char *p = line; n < 9; p++) {
            f[n++] = p;
            if ((p = strchr(p, '\t')) == NULL)
                break;
            *p = 0;
        }
        if (n != 9)
            continue;
        KeyRingItem k = { { 0 }, atoi(f[0]), atoi(f[1]), atoi(f[2]), atoi(f[4]), atoi(f[7]), atoi(f[8]), f[3], f[5], f[6] };
        keyring.items = realloc(keyring.items, (keyring.n + 1) * sizeof(KeyRingItem *));
        keyring.items[keyring.n++] = kri_copy(&k);
    }
    free(text);
}

/* The stand-in can verify no item's signature, so for a day to check it counts no item valid;
 * with 0 it lists every stored item, whose dates the expiry checks read. */
static int kri_valid(const KeyRingItem *k, int date)
{
    return date == 0;
}

/* Copies of the items that pass the test, as the long[] of owned handles Java expects. */
static jlongArray keyring_select(JNIEnv *env, const char *device, int sameDevice, int date, int featureVersionId)
{
    jlong *h = malloc((keyring.n + 1) * sizeof(jlong));
    int n = 0;
    for (int i = 0; i < keyring.n; i++) {
        KeyRingItem *k = keyring.items[i];
        int same = device && strcmp(k->deviceID, device) == 0;
        if (same == sameDevice && kri_valid(k, date) && (featureVersionId < 0 || k->featureVersionID == featureVersionId))
            h[n++] = JPTR(kri_copy(k));
    }
    jlongArray a = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, a, 0, n, h);
    free(h);
    return a;
}

JNIFN(void, segin_KeyRingManagerJNI, deleteKeyRingManager)(JNIEnv *env, jclass cls, jlong self)
{
    obj_free(self);
}

/* Stores a copy; an item of the same feature version and device replaces the older one. */
JNIFN(void, segin_KeyRingManagerJNI, addKeyRingItem)(JNIEnv *env, jclass cls, jlong self, jlong itemPtr)
{
    KeyRingItem *item = KRI(itemPtr);
    if (item == NULL)
        return;
    int i = 0;
    while (i < keyring.n && !(keyring.items[i]->featureVersionID == item->featureVersionID
            && strcmp(keyring.items[i]->deviceID, item->deviceID) == 0))
        i++;
    if (i == keyring.n)
        keyring.items = realloc(keyring.items, (++keyring.n) * sizeof(KeyRingItem *));
    else
        kri_free(keyring.items[i]);
    keyring.items[i] = kri_copy(item);
    if (keyring_save() != 0)
        throw_error(env, EXC_CLS("DiskFullException"), ERR_IO_DISK_FULL, "The key ring can't be written");
}

/* The callers pass the day to check (epoch seconds, Utils.getCurrentDate; 0: every item it ever
 * had) as the second number. */
JNIFN(jlongArray, segin_KeyRingManagerJNI, getAllValidKeyRingItems)(JNIEnv *env, jclass cls, jlong self,
    jstring deviceId, jint date)
{
    char *device = jstr_dup(env, deviceId);
    jlongArray a = keyring_select(env, device, 1, date, -1);
    free(device);
    return a;
}

JNIFN(jlongArray, segin_KeyRingManagerJNI, getAllValidKeyRingItemsForFeatureVersionId)(JNIEnv *env, jclass cls,
    jlong self, jint featureVersionID, jstring deviceId, jint date)
{
    char *device = jstr_dup(env, deviceId);
    jlongArray a = keyring_select(env, device, 1, date, featureVersionID);
    free(device);
    return a;
}

/* The items valid today that are bound to another device (the device id changed). */
JNIFN(jlongArray, segin_KeyRingManagerJNI, getAllValidNotEqualDeviceId)(JNIEnv *env, jclass cls, jlong self,
    jstring deviceId)
{
    char *device = jstr_dup(env, deviceId);
    jlongArray a = keyring_select(env, device, 0, (int)time(NULL), -1);
    free(device);
    return a;
}

/* Keeps only the items whose licence the download service still lists (KeyRingValidator passes
 * the licence ids it fetched). */
JNIFN(void, segin_KeyRingManagerJNI, deleteInvalid)(JNIEnv *env, jclass cls, jlong self, jintArray licenseIds)
{
    int n = licenseIds ? (*env)->GetArrayLength(env, licenseIds) : 0, kept = 0;
    jint *ids = n ? (*env)->GetIntArrayElements(env, licenseIds, NULL) : NULL;
    for (int i = 0; i < keyring.n; i++) {
        int listed = 0;
        for (int j = 0; j < n && !listed; j++)
            listed = ids[j] == keyring.items[i]->licenseID;
        if (listed)
            keyring.items[kept++] = keyring.items[i];
        else
            kri_free(keyring.items[i]);
    }
    keyring.n = kept;
    if (ids != NULL)
        (*env)->ReleaseIntArrayElements(env, licenseIds, ids, JNI_ABORT);
    keyring_save();
}

JNIFN(void, segin_KeyRingManagerJNI, deleteAll)(JNIEnv *env, jclass cls, jlong self)
{
    keyring_clear();
    keyring_save();
}

/* Writes the key ring readably to <sdcard>/keyring_dump.txt and to the log. */
JNIFN(void, segin_KernelJNI, dumpKeyRingDB)(JNIEnv *env, jclass cls, jlong self)
{
    char *file = path_join(kernel_sdcard_path(), "keyring_dump.txt");
    FILE *f = fopen(file, "w");
    time_t now = time(NULL);
    for (int i = 0; i < keyring.n; i++) {
        KeyRingItem *k = keyring.items[i];
        char line[512];
        snprintf(line, sizeof(line), "customer %d, feature version %d, licence %d, type %d, licence type %d, "
            "device %s, expires %d (%s)", k->customerID, k->featureVersionID, k->licenseID, k->type, k->licenseType,
            k->deviceID, k->expireDate, kri_valid(k, (int)now) ? "valid" : "not valid");
        if (f != NULL)
            fprintf(f, "%s\n", line);
        kernel_log(env, "key ring: %s", line);
    }
    if (f != NULL)
        fclose(f);
    free(file);
}

/* ---- registration and licence file: the stand-in holds no licence file; registration refuses,
 * there is no trial time and no fleet licence ---- */

typedef struct LicenseFile {
    Obj h;
} LicenseFile;

typedef struct Registration {
    Obj h;
} Registration;

static LicenseFile license_file = { { OBJ_MAGIC, T_LICENSE_FILE, OBJ_BORROWED } };
static Registration registration = { { OBJ_MAGIC, T_REGISTRATION, OBJ_BORROWED } };

jlong registration_handle(void)
{
    return JPTR(&registration);
}

JNIFN(jint, segin_RegistrationJNI, getTrialTimeLeft)(JNIEnv *env, jclass cls, jlong self)
{
    return 0;
}

JNIFN(jlong, segin_RegistrationJNI, getLicenseFile)(JNIEnv *env, jclass cls, jlong self)
{
    return JPTR(&license_file);
}

JNIFN(void, segin_RegistrationJNI, registrate)(JNIEnv *env, jclass cls, jlong self, jboolean licenseIsTruckInPackage)
{
    throw_error(env, EXC_CLS("LicenseException"), ERR_LICENSE_INVALID, "No licence file");
}

JNIFN(jboolean, segin_RegistrationJNI, isFleetNavigator)(JNIEnv *env, jclass cls, jlong self)
{
    return 0;
}

JNIFN(jstring, segin_LicenseFileJNI, getAddress)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, "");
}

JNIFN(jstring, segin_LicenseFileJNI, getSerialNr)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, "");
}

JNIFN(jint, segin_LicenseFileJNI, getType)(JNIEnv *env, jclass cls, jlong self)
{
    return 0;
}

/* ---- query signer: the stand-in holds no signing key; its signature of a message is the
 * message's SHA-256 digest (lower-case hex) ---- */

typedef struct QuerySigner {
    Obj h;
} QuerySigner;

static QuerySigner query_signer = { { OBJ_MAGIC, T_QUERY_SIGNER, OBJ_BORROWED } };

jlong query_signer_handle(void)
{
    return JPTR(&query_signer);
}

JNIFN(jstring, segin_QuerySignerJNI, signMessage)(JNIEnv *env, jclass cls, jlong self, jstring url)
{
    if (url == NULL)
        return jstr_new(env, "");
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jstring utf8 = jstr_new(env, "UTF-8");
    jbyteArray bytes = (*env)->CallObjectMethod(env, url, (*env)->GetMethodID(env, sc, "getBytes",
        "(Ljava/lang/String;)[B"), utf8);
    jclass mdc = (*env)->FindClass(env, "java/security/MessageDigest");
    jstring alg = jstr_new(env, "SHA-256");
    jobject md = (*env)->CallStaticObjectMethod(env, mdc, (*env)->GetStaticMethodID(env, mdc, "getInstance",
        "(Ljava/lang/String;)Ljava/security/MessageDigest;"), alg);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jbyteArray digest = (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, mdc, "digest", "([B)[B"), bytes);
    jbyte d[32];
    char hex[65];
    (*env)->GetByteArrayRegion(env, digest, 0, 32, d);
    for (int i = 0; i < 32; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char)d[i]);
    (*env)->DeleteLocalRef(env, digest);
    (*env)->DeleteLocalRef(env, md);
    (*env)->DeleteLocalRef(env, alg);
    (*env)->DeleteLocalRef(env, mdc);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, utf8);
    (*env)->DeleteLocalRef(env, sc);
    return jstr_new(env, hex);
}

/* ---- locales: a country of the loaded maps, found by the engine's own code, ISO 3166 alpha-2 or
 * alpha-3 code; an unknown code gives empty names and 0 ---- */

typedef struct SeginLocale {
    Obj h;
    char *name, *code, *iso2, *iso3;
    int numeric;
} SeginLocale;

#define LOCALE(p) ((SeginLocale *)obj_get(p, T_SEGIN_LOCALE))

/* type: LocaleStringType 0 the engine's code, 1 ISO_3166_A2, 2 ISO_3166_A3. */
JNIFN(jlong, segin_SeginLocaleJNI, newSeginLocale)(JNIEnv *env, jclass cls, jstring isoCode, jint type)
{
    SeginLocale *l = obj_new(T_SEGIN_LOCALE, sizeof(SeginLocale));
    char *code = str_or_empty(env, isoCode);
    const MapCountry *c = NULL;
    for (int i = 0; i < map_data.ncountries && c == NULL; i++) {
        const MapCountry *m = &map_data.countries[i];
        const char *key = type == 1 ? m->iso2 : type == 2 ? m->iso3 : m->code;
        if (key != NULL && strcasecmp(key, code) == 0)
            c = m;
    }
    free(code);
    l->name = strdup(c && c->name ? c->name : "");
    l->code = strdup(c && c->code ? c->code : "");
    l->iso2 = strdup(c && c->iso2 ? c->iso2 : "");
    l->iso3 = strdup(c && c->iso3 ? c->iso3 : "");
    l->numeric = c ? c->numeric : 0;
    return JPTR(l);
}

JNIFN(void, segin_SeginLocaleJNI, deleteSeginLocale)(JNIEnv *env, jclass cls, jlong self)
{
    SeginLocale *l = LOCALE(self);
    if (l == NULL)
        return;
    free(l->name);
    free(l->code);
    free(l->iso2);
    free(l->iso3);
    obj_free(self);
}

/* The country's name as the map gives it. */
JNIFN(jstring, segin_SeginLocaleJNI, getNative)(JNIEnv *env, jclass cls, jlong self)
{
    return LOCALE(self) ? jstr_new(env, LOCALE(self)->name) : NULL;
}

JNIFN(jint, segin_SeginLocaleJNI, getPTVNumerical)(JNIEnv *env, jclass cls, jlong self)
{
    return LOCALE(self) ? LOCALE(self)->numeric : 0;
}

JNIFN(jstring, segin_SeginLocaleJNI, getPTVAlpha)(JNIEnv *env, jclass cls, jlong self)
{
    return LOCALE(self) ? jstr_new(env, LOCALE(self)->code) : NULL;
}

JNIFN(jstring, segin_SeginLocaleJNI, getIso3166a2)(JNIEnv *env, jclass cls, jlong self)
{
    return LOCALE(self) ? jstr_new(env, LOCALE(self)->iso2) : NULL;
}

/* ---- mobile data budget: volumes (KiB) and driving minutes of the current interval, which starts
 * each month on a chosen day ---- */

typedef struct MobileData {
    Obj h;
    int useLimit;
    int volume, volumeRoaming, limit;
    int startDay, startMonth, startYear;
    double msDriving, msDrivingRoaming;
    int roaming;       /* the last volume came in roaming */
    double lastTick;   /* ms of the last update tick, 0 before the first */
} MobileData;

static MobileData mobile = { { OBJ_MAGIC, T_MOBILE_DATA, OBJ_BORROWED }, 1 };

jlong mobile_data_service_handle(void)
{
    return JPTR(&mobile);
}

static void mobile_save(void)
{
    char text[512], *file = data_file("mobile_data.txt");
    int n = snprintf(text, sizeof(text), "volume %d\nvolumeRoaming %d\nlimit %d\nstart %d %d %d\ndriving %.0f %.0f\n",
        mobile.volume, mobile.volumeRoaming, mobile.limit, mobile.startDay, mobile.startMonth, mobile.startYear,
        mobile.msDriving, mobile.msDrivingRoaming);
    if (*kernel_data_path())
        file_write(file, text, n);
    free(file);
}

static void today(int *day, int *month, int *year)
{
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    *day = tm.tm_mday;
    *month = tm.tm_mon + 1;
    *year = tm.tm_year + 1900;
}

/* The interval that holds the given day starts on startDay of its month or of the month before. */
static void interval_start_for(int day, int month, int year)
{
    if (day < mobile.startDay && --month == 0) {
        month = 12;
        year--;
    }
    mobile.startMonth = month;
    mobile.startYear = year;
}

static void mobile_load(void)
{
    char *file = data_file("mobile_data.txt"), *text = file_read(file, NULL);
    int d, m, y;
    free(file);
    mobile.volume = mobile.volumeRoaming = mobile.limit = 0;
    mobile.msDriving = mobile.msDrivingRoaming = 0;
    mobile.startDay = 1;
    today(&d, &m, &y);
    interval_start_for(d, m, y);
    for (char *line = text ? strtok(text, "\n") : NULL; line; line = strtok(NULL, "\n")) {
        sscanf(line, "volume %d", &mobile.volume);
        sscanf(line, "volumeRoaming %d", &mobile.volumeRoaming);
        sscanf(line, "limit %d", &mobile.limit);
        sscanf(line, "start %d %d %d", &mobile.startDay, &mobile.startMonth, &mobile.startYear);
        sscanf(line, "driving %lf %lf", &mobile.msDriving, &mobile.msDrivingRoaming);
    }
    free(text);
}

JNIFN(void, segin_MobileDataServiceJNI, setUseLimit)(JNIEnv *env, jclass cls, jlong self, jboolean flag)
{
    mobile.useLimit = flag;
}

JNIFN(jint, segin_MobileDataServiceJNI, getDataVolume)(JNIEnv *env, jclass cls, jlong self)
{
    return mobile.volume;
}

JNIFN(jint, segin_MobileDataServiceJNI, getDataVolumeRoaming)(JNIEnv *env, jclass cls, jlong self)
{
    return mobile.volumeRoaming;
}

JNIFN(void, segin_MobileDataServiceJNI, resetVolumes)(JNIEnv *env, jclass cls, jlong self)
{
    mobile.volume = mobile.volumeRoaming = 0;
    mobile_save();
}

JNIFN(void, segin_MobileDataServiceJNI, resetDrivingTimes)(JNIEnv *env, jclass cls, jlong self)
{
    mobile.msDriving = mobile.msDrivingRoaming = 0;
    mobile_save();
}

JNIFN(void, segin_MobileDataServiceJNI, setDataVolumeLimit)(JNIEnv *env, jclass cls, jlong self, jint kiloBit)
{
    mobile.limit = kiloBit;
    mobile_save();
}

JNIFN(jint, segin_MobileDataServiceJNI, getDataVolumeLimit)(JNIEnv *env, jclass cls, jlong self)
{
    return mobile.limit;
}

/* Whether the user limits the data volume (setting "mobile_data_do_limit"). */
JNIFN(jboolean, segin_MobileDataServiceJNI, isLimited)(JNIEnv *env, jclass cls, jlong self)
{
    char *v = prefs_value(env, "mobile_data_do_limit");
    int limited = v != NULL && strcmp(v, "true") == 0;
    free(v);
    return limited;
}

/* The caller (MobileDataPreferencesActivity) passes the chosen start day of the month, then
 * today's day, month (1-12) and year. */
JNIFN(void, segin_MobileDataServiceJNI, setCurrentIntervalStartDay)(JNIEnv *env, jclass cls, jlong self,
    jint startDay, jint day, jint month, jint year)
{
    mobile.startDay = startDay;
    interval_start_for(day, month, year);
    mobile_save();
}

JNIFN(jint, segin_MobileDataServiceJNI, getCurrentIntervalStartDay)(JNIEnv *env, jclass cls, jlong self)
{
    return mobile.startDay;
}

JNIFN(jint, segin_MobileDataServiceJNI, getMinutesInCurrentInterval)(JNIEnv *env, jclass cls, jlong self)
{
    return (jint)(mobile.msDriving / 60000);
}

JNIFN(jint, segin_MobileDataServiceJNI, getMinutesRoamingInCurrentInterval)(JNIEnv *env, jclass cls, jlong self)
{
    return (jint)(mobile.msDrivingRoaming / 60000);
}

/* A new interval begins once the day reaches the start day of the month after the current start:
 * the counters start again from 0. */
JNIFN(void, segin_MobileDataServiceJNI, adaptInterval)(JNIEnv *env, jclass cls, jlong self, jint day, jint month, jint year)
{
    int nextMonth = mobile.startMonth % 12 + 1, nextYear = mobile.startYear + (mobile.startMonth == 12);
    if (year * 10000 + month * 100 + day < nextYear * 10000 + nextMonth * 100 + mobile.startDay)
        return;
    interval_start_for(day, month, year);
    mobile.volume = mobile.volumeRoaming = 0;
    mobile.msDriving = mobile.msDrivingRoaming = 0;
    mobile_save();
}

/* Counts the KiB the traffic service received while the limit is in use (not on a WLAN that is
 * left out). */
JNIFN(void, segin_MobileDataServiceJNI, addVolume)(JNIEnv *env, jclass cls, jlong self, jint currentVolume, jboolean roaming)
{
    if (!mobile.useLimit)
        return;
    mobile.roaming = roaming;
    if (roaming)
        mobile.volumeRoaming += currentVolume;
    else
        mobile.volume += currentVolume;
    mobile_save();
}

/* Driving time: the time a route is guided while mobile data counts. */
void settings_update(JNIEnv *env)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    double now = ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6, last = mobile.lastTick;
    const Position *points;
    mobile.lastTick = now;
    if (last == 0 || !mobile.useLimit || navigation_route(&points) == 0)
        return;
    double *ms = mobile.roaming ? &mobile.msDrivingRoaming : &mobile.msDriving;
    int minute = (int)(*ms / 60000);
    *ms += now - last;
    if ((int)(*ms / 60000) != minute)
        mobile_save();
}

/* ---- units: 0 kilometres and metres, 1 miles and yards (British), 2 miles and feet (US) ---- */

static int metric = 0;

#define M_PER_MILE 1609.344
#define M_PER_FOOT 0.3048
#define M_PER_YARD 0.9144
#define LB_PER_TONNE 2204.62262

JNIFN(void, sdk_NavigationSDK, setMetric)(JNIEnv *env, jclass cls, jint unitType)
{
    if (unitType < 0 || unitType > 2)
        throw_error(env, "com/garteren/navigation/sdk/NavigationException", 1, "Unknown unit system");
    else
        metric = unitType;
}

JNIFN(jint, sdk_NavigationSDK, getMetric)(JNIEnv *env, jclass cls)
{
    return metric;
}

/* Unit categories: 0 distance (from metres, in km or mi), 1 length (m or ft), 2 speed (km/h or
 * mph), 3 weight (t or lb). The unit follows the unit system; the callers' flag adds nothing to
 * that (they pass it differently for the value and the name of the same quantity). */
static const char *const unit_names[4][2] = { { "km", "mi" }, { "m", "ft" }, { "km/h", "mph" }, { "t", "lb" } };

JNIFN(jstring, sdk_NavigationSDK, getLocalizedUnitName)(JNIEnv *env, jclass cls, jint unitCategory, jboolean flag)
{
    if (unitCategory < 0 || unitCategory > 3) {
        throw_error(env, "com/garteren/navigation/sdk/NavigationException", 1, "Unknown unit category");
        return NULL;
    }
    return jstr_new(env, unit_names[unitCategory][metric > 0]);
}

JNIFN(jdouble, sdk_NavigationSDK, getLocalizedUnitValue)(JNIEnv *env, jclass cls, jint unitCategory, jboolean flag, jdouble value)
{
    switch (unitCategory) {
    case 0: return metric ? value / M_PER_MILE : value / 1000;
    case 1: return metric ? value / M_PER_FOOT : value;
    case 2: return metric ? value * 1000 / M_PER_MILE : value;
    case 3: return metric ? value * LB_PER_TONNE : value;
    }
    throw_error(env, "com/garteren/navigation/sdk/NavigationException", 1, "Unknown unit category");
    return 0;
}

/* A number with one decimal, the decimal separator given, or whole. */
static void number(char *out, double v, int decimals, char sep)
{
    sprintf(out, decimals ? "%.1f" : "%.0f", v);
    char *dot = strchr(out, '.');
    if (dot)
        *dot = sep;
}

/* A distance in metres (negative: feet) as "<number> <unit>": below 1 km (0.1 mi) in metres,
 * yards or feet, above in km or miles with one decimal below 10 (always with usefloatformat).
 * distfilled rounds the short units to steps of 10 (announced distances) and gives the text the
 * caller passes in language (the caller's "now") for a distance that rounds to 0. */
JNIFN(jstring, sdk_NavigationSDK, getLocalizedDistanceString)(JNIEnv *env, jclass cls, jint distance,
    jboolean usefloatformat, jboolean distfilled, jstring language, jchar decimalsep)
{
    double m = distance < 0 ? -distance * M_PER_FOOT : distance;
    double longUnit = metric ? M_PER_MILE : 1000, shortUnit = metric == 0 ? 1 : metric == 1 ? M_PER_YARD : M_PER_FOOT;
    const char *shortName = metric == 0 ? "m" : metric == 1 ? "yd" : "ft";
    char num[64], out[96];
    if (m < longUnit / (metric ? 10 : 1)) {
        double v = m / shortUnit;
        if (distfilled)
            v = 10 * floor(v / 10 + 0.5);
        if (distfilled && v == 0 && language != NULL && (*env)->GetStringLength(env, language) > 0)
            return language;
        number(num, floor(v + 0.5), 0, (char)decimalsep);
        snprintf(out, sizeof(out), "%s %s", num, shortName);
    } else {
        double v = m / longUnit;
        number(num, v, usefloatformat || v < 10, (char)decimalsep);
        snprintf(out, sizeof(out), "%s %s", num, metric ? "mi" : "km");
    }
    return jstr_new(env, out);
}

/* ---- routing profiles: one file <data>/profiles/<name>.dat each, holding the profile's settings
 * (the "routing_profile_*" settings ProfileEditActivity edits) ---- */

static const struct {
    const char *key;
    char type;
    const char *def;
} profile_keys[] = {
    { "routing_profile_vehicle_type", 's', "0" },
    { "routing_profile_route_optimization", 's', "0" },
    { "routing_profile_street_preference", 's', "0" },
    { "routing_profile_class_of_dangerous_goods", 's', "0" },
    { "routing_profile_toll_type", 's', "0" },
    { "routing_profile_anlieger", 'b', "false" },
    { "routing_profile_hazardous_material", 'b', "false" },
    { "routing_profile_water_endangered", 'b', "false" },
    { "routing_profile_explosive_goods", 'b', "false" },
    { "routing_profile_trailer", 'b', "false" },
    { "routing_profile_width", 's', "" },
    { "routing_profile_height", 's', "" },
    { "routing_profile_length", 's', "" },
    { "routing_profile_weight", 's', "" },
    { "routing_profile_axle_load", 's', "" },
};
#define PROFILE_KEYS (int)(sizeof(profile_keys) / sizeof(profile_keys[0]))

/* The standard profiles, one per vehicle type (values of routing_profile_vehicle_type). */
static const char *const standard_profiles[] = { "Car", "Van", "Truck", "Bicycle", "Pedestrian" };

typedef struct ProfileManager {
    Obj h;
    char *locale;
    char **names;      /* file names, sorted */
    int n;
    char *current, *edited;
    Pref values[PROFILE_KEYS]; /* the current profile's settings */
} ProfileManager;

static ProfileManager profiles = { { OBJ_MAGIC, T_PROFILE_MANAGER, OBJ_BORROWED } };

jlong profile_manager_handle(void)
{
    return JPTR(&profiles);
}

static char *profile_file(const char *name)
{
    char *dir = data_file("profiles/"), *file = path_join(dir, name);
    free(dir);
    return file;
}

/* A profile's settings: those in its file, the schema's defaults for the others (name NULL: the
 * defaults only). */
static void profile_read(const char *name, Pref *values)
{
    char *file = name ? profile_file(name) : NULL, *text = file ? file_read(file, NULL) : NULL;
    Pref *stored = NULL;
    int n = text ? prefs_parse(text, &stored) : 0;
    for (int i = 0; i < PROFILE_KEYS; i++) {
        values[i].key = strdup(profile_keys[i].key);
        values[i].type = profile_keys[i].type;
        values[i].value = NULL;
        for (int j = 0; j < n && values[i].value == NULL; j++)
            if (strcmp(stored[j].key, profile_keys[i].key) == 0)
                values[i].value = strdup(stored[j].value);
        if (values[i].value == NULL)
            values[i].value = strdup(profile_keys[i].def);
    }
    if (stored)
        prefs_free(stored, n);
    free(text);
    free(file);
}

static int profile_write(const char *name, const Pref *values)
{
    if (!*kernel_data_path())
        return -1;
    char *file = profile_file(name), *text = prefs_format(values, PROFILE_KEYS);
    int r = file_write(file, text, strlen(text));
    free(text);
    free(file);
    return r;
}

static void values_free(Pref *values)
{
    for (int i = 0; i < PROFILE_KEYS; i++) {
        free(values[i].key);
        free(values[i].value);
        values[i].key = values[i].value = NULL;
    }
}

static int name_cmp(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Lists the profile files; a data folder without any gets the standard profiles. */
static void profiles_scan(void)
{
    for (int i = 0; i < profiles.n; i++)
        free(profiles.names[i]);
    profiles.n = 0;
    if (!*kernel_data_path())
        return;
    char *dir = data_file("profiles");
    DIR *d = opendir(dir);
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        size_t l = strlen(e->d_name);
        if (l > 4 && strcmp(e->d_name + l - 4, ".dat") == 0) {
            profiles.names = realloc(profiles.names, (profiles.n + 1) * sizeof(char *));
            profiles.names[profiles.n++] = strdup(e->d_name);
        }
    }
    if (d != NULL)
        closedir(d);
    free(dir);
    if (profiles.n == 0) {
        for (int v = 0; v < 5; v++) {
            Pref values[PROFILE_KEYS];
            char name[32], type[2] = { (char)('0' + v), 0 };
            profile_read(NULL, values);
            str_set(&values[0].value, type);
            snprintf(name, sizeof(name), "%s.dat", standard_profiles[v]);
            profile_write(name, values);
            values_free(values);
        }
        char *current = profile_file("current.txt");
        file_write(current, "Car.dat", 7); /* the car's profile is the one routes use first */
        free(current);
        profiles_scan();
        return;
    }
    qsort(profiles.names, profiles.n, sizeof(char *), name_cmp);
}

static const char *profile_named(const char *name)
{
    for (int i = 0; name && i < profiles.n; i++)
        if (strcasecmp(profiles.names[i], name) == 0)
            return profiles.names[i];
    return NULL;
}

/* Puts a profile's settings (and its file name) into the app's settings. */
static void profile_to_prefs(JNIEnv *env, const char *name, const Pref *values)
{
    Pref all[PROFILE_KEYS + 1];
    memcpy(all, values, sizeof(Pref) * PROFILE_KEYS);
    all[PROFILE_KEYS].key = "routing_profile_file_name";
    all[PROFILE_KEYS].type = 's';
    all[PROFILE_KEYS].value = (char *)name;
    prefs_write(env, all, PROFILE_KEYS + 1);
}

/* Makes a profile the current one (NULL: none) and remembers it in <data>/profiles/current.txt. */
static void current_set(const char *name)
{
    str_set(&profiles.current, name);
    values_free(profiles.values);
    if (profiles.current == NULL)
        return;
    profile_read(profiles.current, profiles.values);
    char *file = profile_file("current.txt");
    if (*kernel_data_path())
        file_write(file, profiles.current, strlen(profiles.current));
    free(file);
}

static void profiles_load(void)
{
    profiles_scan();
    char *file = profile_file("current.txt"), *name = file_read(file, NULL);
    const char *current = profile_named(name);
    free(file);
    free(name);
    str_set(&profiles.edited, NULL);
    current_set(current ? current : profiles.n ? profiles.names[0] : NULL);
}

JNIFN(void, segin_ProfileManagerJNI, deleteProfileManager)(JNIEnv *env, jclass cls, jlong self)
{
    obj_free(self);
}

/* Profile names are the same in every language; the locale is kept for the names asked later. */
JNIFN(void, segin_ProfileManagerJNI, setLocale)(JNIEnv *env, jclass cls, jlong self, jstring locale)
{
    char *l = jstr_dup(env, locale);
    str_set(&profiles.locale, l);
    free(l);
}

JNIFN(void, segin_ProfileManagerJNI, readProfiles)(JNIEnv *env, jclass cls, jlong self)
{
    profiles_scan();
}

static jobjectArray names_array(JNIEnv *env, int localized)
{
    jobjectArray a = (*env)->NewObjectArray(env, profiles.n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < profiles.n; i++) {
        char *name = strdup(profiles.names[i]);
        if (localized)
            name[strlen(name) - 4] = 0;
        jstring s = jstr_new(env, name);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(name);
    }
    return a;
}

JNIFN(jobjectArray, segin_ProfileManagerJNI, getAvailableProfiles)(JNIEnv *env, jclass cls, jlong self)
{
    return names_array(env, 0);
}

JNIFN(jobjectArray, segin_ProfileManagerJNI, getLocalizedProfileNames)(JNIEnv *env, jclass cls, jlong self)
{
    return names_array(env, 1);
}

/* The shown name of a profile: its file name without ".dat". */
JNIFN(jstring, segin_ProfileManagerJNI, getLocalizedProfileName)(JNIEnv *env, jclass cls, jlong self,
    jstring profileName, jstring language)
{
    char *name = str_or_empty(env, profileName);
    size_t l = strlen(name);
    if (l > 4 && strcmp(name + l - 4, ".dat") == 0)
        name[l - 4] = 0;
    jstring s = jstr_new(env, name);
    free(name);
    return s;
}

/* Makes a profile the one routes use; its settings go to the app's settings too. */
JNIFN(void, segin_ProfileManagerJNI, activateProfile)(JNIEnv *env, jclass cls, jlong self, jstring profile)
{
    char *name = jstr_dup(env, profile);
    const char *found = profile_named(name);
    if (found != NULL) {
        current_set(found);
        profile_to_prefs(env, profiles.current, profiles.values);
    } else {
        kernel_log(env, "no profile %s", name ? name : "");
    }
    free(name);
}

JNIFN(jstring, segin_ProfileManagerJNI, getCurrentProfile)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, profiles.current);
}

/* The profile's settings go to the app's settings, where ProfileEditActivity edits them. */
JNIFN(void, segin_ProfileManagerJNI, openProfileForEditing)(JNIEnv *env, jclass cls, jlong self, jstring profile)
{
    char *name = jstr_dup(env, profile);
    const char *found = profile_named(name);
    free(name);
    if (found == NULL)
        return;
    Pref values[PROFILE_KEYS];
    str_set(&profiles.edited, found);
    profile_read(profiles.edited, values);
    profile_to_prefs(env, profiles.edited, values);
    values_free(values);
}

/* Stores the edited settings in the profile's file; the app's settings show the current profile
 * again afterwards. */
JNIFN(void, segin_ProfileManagerJNI, saveCurrentEditedProfile)(JNIEnv *env, jclass cls, jlong self)
{
    if (profiles.edited == NULL)
        return;
    Pref values[PROFILE_KEYS], *prefs;
    int n = prefs_read(env, &prefs);
    profile_read(profiles.edited, values);
    for (int i = 0; i < PROFILE_KEYS; i++)
        for (int j = 0; j < n; j++)
            if (strcmp(prefs[j].key, values[i].key) == 0 && prefs[j].type == values[i].type)
                str_set(&values[i].value, prefs[j].value);
    prefs_free(prefs, n);
    if (profile_write(profiles.edited, values) != 0)
        throw_error(env, EXC_CLS("DiskFullException"), ERR_IO_DISK_FULL, "The profile can't be written");
    values_free(values);
    if (profiles.current != NULL) {
        current_set(profiles.current);
        profile_to_prefs(env, profiles.current, profiles.values);
    }
}

/* A new profile <name>.dat with the settings of the current profile. */
JNIFN(void, segin_ProfileManagerJNI, duplicate)(JNIEnv *env, jclass cls, jlong self, jstring profileName)
{
    char *name = jstr_dup(env, profileName), *file = malloc(strlen(name ? name : "") + 5);
    sprintf(file, "%s.dat", name ? name : "");
    free(name);
    profiles_scan();
    if (profile_named(file) != NULL) {
        throw_error(env, EXC_CLS("ProfileAlreadyExistsException"), ERR_PROFILE_ALREADY_EXISTS, file);
    } else {
        Pref values[PROFILE_KEYS];
        profile_read(profiles.current, values);
        if (profile_write(file, values) != 0)
            throw_error(env, EXC_CLS("DiskFullException"), ERR_IO_DISK_FULL, "The profile can't be written");
        values_free(values);
        profiles_scan();
    }
    free(file);
}

JNIFN(void, segin_ProfileManagerJNI, deleteProfile)(JNIEnv *env, jclass cls, jlong self, jstring profileName)
{
    char *name = jstr_dup(env, profileName);
    const char *found = profile_named(name);
    free(name);
    if (found == NULL)
        return;
    char *file = profile_file(found);
    remove(file);
    free(file);
    if (profiles.edited && strcmp(profiles.edited, found) == 0)
        str_set(&profiles.edited, NULL);
    int wasCurrent = profiles.current && strcmp(profiles.current, found) == 0;
    profiles_scan();
    if (wasCurrent)
        current_set(profiles.n ? profiles.names[0] : NULL);
}

JNIFN(void, segin_ProfileManagerJNI, refreshCurrentProfile)(JNIEnv *env, jclass cls, jlong self)
{
    if (profiles.current != NULL)
        current_set(profiles.current);
}

JNIFN(jstring, segin_ProfileManagerJNI, getCurrentEditedProfile)(JNIEnv *env, jclass cls, jlong self)
{
    return jstr_new(env, profiles.edited);
}

/* Vehicle types "0" car, "1" van, "3" bicycle and "4" pedestrian are no trucks (the rule of
 * segin.preferences.ProfilePreferenceScreen). */
JNIFN(jboolean, segin_ProfileManagerJNI, isTruckProfile)(JNIEnv *env, jclass cls, jlong self)
{
    const char *v = profiles.values[0].value;
    return v != NULL && strcmp(v, "0") && strcmp(v, "1") && strcmp(v, "3") && strcmp(v, "4");
}

int profile_vehicle_type(void)
{
    const char *v = profiles.values[0].value;
    return v ? atoi(v) : 0;
}

/* None of the vehicle types of the profiles is electric. */
JNIFN(jboolean, segin_ProfileManagerJNI, isEVProfile)(JNIEnv *env, jclass cls, jlong self)
{
    return 0;
}

JNIFN(jboolean, segin_ProfileManagerJNI, isEVProfileAvailable)(JNIEnv *env, jclass cls, jlong self)
{
    return 0;
}

JNIFN(jint, segin_ProfileManagerJNI, getTollTypeFromCurrentProfile)(JNIEnv *env, jclass cls, jlong self)
{
    return profiles.values[4].value ? atoi(profiles.values[4].value) : 0;
}

/* ---- loading ---- */

void settings_load(void)
{
    keyring_load();
    mobile_load();
    profiles_load();
}
