/* Engine stand-in: stations, tours (.bcr files), the tour model, favourites and key values (user
 * data), the navigation service with its route and alternatives, route information and traces. */
#include "navigation.h"
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>

/* ---- stations ---- */

static int next_station_id = 1;

Station *station_new(void)
{
    Station *s = obj_new(T_STATION, sizeof(Station));
    obj_embed(&s->pos, T_POSITION);
    return s;
}

Station *station_copy(const Station *src)
{
    Station *s = station_new();
    Position pos = s->pos;
    *s = *src;
    s->h.flags = 0;
    s->pos = pos;
    s->pos.x = src->pos.x;
    s->pos.y = src->pos.y;
    s->name = src->name ? strdup(src->name) : NULL;
    s->favoriteName = src->favoriteName ? strdup(src->favoriteName) : NULL;
    s->image = src->image ? strdup(src->image) : NULL;
    s->locationId = src->locationId ? strdup(src->locationId) : NULL;
    return s;
}

void station_free(Station *s)
{
    if (s == NULL)
        return;
    free(s->name);
    free(s->favoriteName);
    free(s->image);
    free(s->locationId);
    s->h.flags = 0;
    obj_free(JPTR(s));
}

static Station *station_get(jlong p)
{
    return obj_get(p, T_STATION);
}

/* A copy that gets an id of its own. */
static Station *station_with_id(const Station *src)
{
    Station *s = station_copy(src);
    s->id = next_station_id++;
    return s;
}

JNIFN(jlong, segin_StationJNI, newStation)(JNIEnv *env, jclass cls)
{
    return JPTR(station_new());
}

JNIFN(void, segin_StationJNI, deleteStation)(JNIEnv *env, jclass cls, jlong p)
{
    Station *s = station_get(p);
    if (s != NULL && !(s->h.flags & OBJ_BORROWED))
        station_free(s);
}

#define STATION_STRING(getter, setter, field) \
    JNIFN(jstring, segin_StationJNI, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        Station *s = station_get(p); \
        return jstr_new(env, s ? s->field : NULL); \
    } \
    JNIFN(void, segin_StationJNI, setter)(JNIEnv *env, jclass cls, jlong p, jstring v) \
    { \
        Station *s = station_get(p); \
        if (s == NULL) \
            return; \
        free(s->field); \
        s->field = jstr_dup(env, v); \
    }

#define STATION_VALUE(type, getter, setter, field) \
    JNIFN(type, segin_StationJNI, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        Station *s = station_get(p); \
        return s ? (type)s->field : 0; \
    } \
    JNIFN(void, segin_StationJNI, setter)(JNIEnv *env, jclass cls, jlong p, type v) \
    { \
        Station *s = station_get(p); \
        if (s != NULL) \
            s->field = v; \
    }

STATION_STRING(getName, setName, name)
STATION_STRING(getFavoriteName, setFavoriteName, favoriteName)
STATION_STRING(getImage, setImage, image)
STATION_STRING(getLocationId, setLocationId, locationId)
STATION_VALUE(jboolean, isFavorite, setIsFavorite, favorite)
STATION_VALUE(jboolean, isOffice, setIsOffice, office)
STATION_VALUE(jboolean, isHome, setIsHome, home)
STATION_VALUE(jboolean, isVisited, setVisited, visited)
STATION_VALUE(jboolean, isSkipped, setSkipped, skipped)
STATION_VALUE(jint, getCourse, setCourse, course)
STATION_VALUE(jlong, getTimeToTarget, setTimeToTarget, timeToTarget)
STATION_VALUE(jint, getId, setId, id)

JNIFN(jint, segin_StationJNI, getGuidanceType)(JNIEnv *env, jclass cls, jlong p)
{
    Station *s = station_get(p);
    return s ? s->guidanceType : 0;
}

JNIFN(jlong, segin_StationJNI, getPosition)(JNIEnv *env, jclass cls, jlong p)
{
    Station *s = station_get(p);
    return (s && s->hasPos) ? JPTR(&s->pos) : 0;
}

JNIFN(void, segin_StationJNI, setPosition)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    Station *s = station_get(p);
    Position *src = obj_get(pos, T_POSITION);
    if (s == NULL)
        return;
    s->hasPos = src != NULL;
    if (src != NULL) {
        s->pos.x = src->x;
        s->pos.y = src->y;
    }
}

/* ---- tours: the .bcr file format ----
 * Plain text, one "key=value" a line, in sections:
 *   [TOUR]       Name=<tour name>, Profile=<profile name>
 *   [STATION]    Name=, Longitude=, Latitude= (degrees), Course=, State=open|visited|skipped,
 *                Image=, LocationId= (each station starts a new [STATION] section)
 */

static Tour *tour_new(const char *fileName)
{
    Tour *t = obj_new(T_TOUR, sizeof(Tour));
    t->name = strdup("");
    t->fileName = strdup(fileName ? fileName : "");
    t->profileName = strdup("");
    return t;
}

static void tour_clear(Tour *t)
{
    for (int i = 0; i < t->n; i++) {
        t->st[i]->h.flags = 0;
        station_free(t->st[i]);
    }
    free(t->st);
    t->st = NULL;
    t->n = 0;
}

static void tour_free(Tour *t)
{
    if (t == NULL)
        return;
    tour_clear(t);
    free(t->name);
    free(t->fileName);
    free(t->profileName);
    t->h.flags = 0;
    obj_free(JPTR(t));
}

/* Appends a station (the tour owns it; Java borrows it). */
static void tour_append(Tour *t, Station *s)
{
    s->h.flags = OBJ_BORROWED;
    t->st = realloc(t->st, (t->n + 1) * sizeof(Station *));
    t->st[t->n++] = s;
}

static void tour_insert(Tour *t, int idx, Station *s)
{
    tour_append(t, s);
    memmove(&t->st[idx + 1], &t->st[idx], (t->n - 1 - idx) * sizeof(Station *));
    t->st[idx] = s;
}

static void tour_remove(Tour *t, int idx)
{
    if (idx < 0 || idx >= t->n)
        return;
    Station *s = t->st[idx];
    memmove(&t->st[idx], &t->st[idx + 1], (t->n - idx - 1) * sizeof(Station *));
    t->n--;
    s->h.flags = 0;
    station_free(s);
}

int tour_remaining(const Tour *t)
{
    int n = 0;
    for (int i = 0; i < t->n; i++)
        if (!t->st[i]->visited && !t->st[i]->skipped)
            n++;
    return n;
}

/* Tour index of the idx-th remaining station, -1 if there is none. */
static int tour_remaining_index(const Tour *t, int idx)
{
    for (int i = 0; i < t->n; i++)
        if (!t->st[i]->visited && !t->st[i]->skipped && idx-- == 0)
            return i;
    return -1;
}

Station *tour_remaining_at(const Tour *t, int idx)
{
    int i = tour_remaining_index(t, idx);
    return i < 0 ? NULL : t->st[i];
}

static long long file_mtime(const char *path)
{
    struct stat st;
    if (stat(path, &st) != 0)
        return -1;
    return (long long)st.st_mtim.tv_sec * 1000000000LL + st.st_mtim.tv_nsec;
}

/* Text without line breaks, as a value of the file formats. */
static void put_value(FILE *f, const char *key, const char *value)
{
    fprintf(f, "%s=", key);
    for (const char *c = value ? value : ""; *c; c++)
        fputc(*c == '\n' || *c == '\r' ? ' ' : *c, f);
    fputc('\n', f);
}

static int tour_write(Tour *t, const char *path)
{
    char *buf = NULL;
    size_t len = 0;
    FILE *f = open_memstream(&buf, &len);
    fprintf(f, "[TOUR]\n");
    put_value(f, "Name", t->name);
    put_value(f, "Profile", t->profileName);
    for (int i = 0; i < t->n; i++) {
        Station *s = t->st[i];
        fprintf(f, "[STATION]\n");
        put_value(f, "Name", s->name);
        if (s->hasPos) {
            int32_t lon, lat;
            merc_to_geo(s->pos.x, s->pos.y, &lon, &lat);
            fprintf(f, "Longitude=%.6f\nLatitude=%.6f\n", lon / GEO_FACTOR, lat / GEO_FACTOR);
        }
        fprintf(f, "Course=%d\n", s->course);
        fprintf(f, "State=%s\n", s->visited ? "visited" : s->skipped ? "skipped" : "open");
        if (s->image && *s->image)
            put_value(f, "Image", s->image);
        if (s->locationId && *s->locationId)
            put_value(f, "LocationId", s->locationId);
    }
    fclose(f);
    int rc = file_write(path, buf, len);
    free(buf);
    t->mtime = file_mtime(path);
    return rc;
}

/* Replaces the content of a tour with the file's; returns 0 if the file could be read. */
static int tour_read(Tour *t, const char *path)
{
    char *text = file_read(path, NULL);
    if (text == NULL)
        return -1;
    tour_clear(t);
    str_set(&t->name, "");
    str_set(&t->profileName, "");
    Station *s = NULL;
    double lon = 0, lat = 0;
    int hasLon = 0, hasLat = 0;
    char *save = NULL;
    for (char *line = strtok_r(text, "\n", &save); ; line = strtok_r(NULL, "\n", &save)) {
        if (line != NULL) {
            size_t n = strlen(line);
            if (n > 0 && line[n - 1] == '\r')
                line[n - 1] = 0;
        }
        /* a section ends: the station read so far is complete */
        if ((line == NULL || line[0] == '[') && s != NULL) {
            if (hasLon && hasLat) {
                s->hasPos = 1;
                geo_to_merc((int32_t)lround(lon * GEO_FACTOR), (int32_t)lround(lat * GEO_FACTOR), &s->pos.x, &s->pos.y);
            }
            tour_append(t, s);
            s = NULL;
        }
        if (line == NULL)
            break;
        if (strcmp(line, "[STATION]") == 0) {
            s = station_new();
            s->id = next_station_id++;
            hasLon = hasLat = 0;
            continue;
        }
        char *eq = strchr(line, '=');
        if (eq == NULL)
            continue;
        *eq = 0;
        const char *key = line, *value = eq + 1;
        if (s == NULL) {
            if (strcmp(key, "Name") == 0)
                str_set(&t->name, value);
            else if (strcmp(key, "Profile") == 0)
                str_set(&t->profileName, value);
        } else if (strcmp(key, "Name") == 0) {
            str_set(&s->name, value);
        } else if (strcmp(key, "Longitude") == 0) {
            lon = atof(value);
            hasLon = 1;
        } else if (strcmp(key, "Latitude") == 0) {
            lat = atof(value);
            hasLat = 1;
        } else if (strcmp(key, "Course") == 0) {
            s->course = atoi(value);
        } else if (strcmp(key, "State") == 0) {
            s->visited = strcmp(value, "visited") == 0;
            s->skipped = strcmp(value, "skipped") == 0;
        } else if (strcmp(key, "Image") == 0) {
            str_set(&s->image, value);
        } else if (strcmp(key, "LocationId") == 0) {
            str_set(&s->locationId, value);
        }
    }
    free(text);
    t->mtime = file_mtime(path);
    return 0;
}

static Tour *tour_get(jlong p)
{
    return obj_get(p, T_TOUR);
}

JNIFN(jlong, segin_SeginTourJNI, newSeginTour)(JNIEnv *env, jclass cls, jstring name)
{
    /* The app passes the path of the tour's file (TourActivity.createNewTour). */
    char *fileName = jstr_dup(env, name);
    Tour *t = tour_new(fileName);
    free(fileName);
    return JPTR(t);
}

JNIFN(void, segin_SeginTourJNI, deleteSeginTour)(JNIEnv *env, jclass cls, jlong p)
{
    Tour *t = tour_get(p);
    if (t != NULL && !(t->h.flags & OBJ_BORROWED))
        tour_free(t);
}

JNIFN(jstring, segin_SeginTourJNI, getName)(JNIEnv *env, jclass cls, jlong p)
{
    Tour *t = tour_get(p);
    return jstr_new(env, t ? t->name : NULL);
}

JNIFN(jstring, segin_SeginTourJNI, getFileName)(JNIEnv *env, jclass cls, jlong p)
{
    Tour *t = tour_get(p);
    return jstr_new(env, t ? t->fileName : NULL);
}

JNIFN(jlong, segin_SeginTourJNI, at)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    Tour *t = tour_get(p);
    return (t && idx >= 0 && idx < t->n) ? JPTR(t->st[idx]) : 0;
}

JNIFN(jlong, segin_SeginTourJNI, getStation)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    Tour *t = tour_get(p);
    return (t && idx >= 0 && idx < t->n) ? JPTR(t->st[idx]) : 0;
}

JNIFN(jlong, segin_SeginTourJNI, remainingTargetAt)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    Tour *t = tour_get(p);
    return t ? JPTR(tour_remaining_at(t, idx)) : 0;
}

JNIFN(jint, segin_SeginTourJNI, countRemainingTargetStations)(JNIEnv *env, jclass cls, jlong p)
{
    Tour *t = tour_get(p);
    return t ? tour_remaining(t) : 0;
}

JNIFN(jint, segin_SeginTourJNI, count)(JNIEnv *env, jclass cls, jlong p)
{
    Tour *t = tour_get(p);
    return t ? t->n : 0;
}

JNIFN(void, segin_SeginTourJNI, add)(JNIEnv *env, jclass cls, jlong p, jlong station)
{
    Tour *t = tour_get(p);
    Station *s = station_get(station);
    if (t != NULL && s != NULL)
        tour_append(t, station_with_id(s));
}

JNIFN(void, segin_SeginTourJNI, setName)(JNIEnv *env, jclass cls, jlong p, jstring name)
{
    Tour *t = tour_get(p);
    if (t == NULL)
        return;
    char *v = jstr_dup(env, name);
    str_set(&t->name, v ? v : "");
    free(v);
}

JNIFN(void, segin_SeginTourJNI, setFileName)(JNIEnv *env, jclass cls, jlong p, jstring name)
{
    Tour *t = tour_get(p);
    if (t == NULL)
        return;
    char *v = jstr_dup(env, name);
    str_set(&t->fileName, v ? v : "");
    free(v);
}

JNIFN(void, segin_SeginTourJNI, save2)(JNIEnv *env, jclass cls, jlong p, jboolean force)
{
    Tour *t = tour_get(p);
    if (t != NULL && *t->fileName)
        tour_write(t, t->fileName);
}

JNIFN(void, segin_SeginTourJNI, reorder)(JNIEnv *env, jclass cls, jlong p, jint from, jint to)
{
    Tour *t = tour_get(p);
    if (t == NULL || from < 0 || from >= t->n || to < 0 || to >= t->n)
        return;
    Station *s = t->st[from];
    if (from < to)
        memmove(&t->st[from], &t->st[from + 1], (to - from) * sizeof(Station *));
    else
        memmove(&t->st[to + 1], &t->st[to], (from - to) * sizeof(Station *));
    t->st[to] = s;
}

JNIFN(jlong, segin_SeginTourJNI, getLastAccessTimeUTC)(JNIEnv *env, jclass cls, jlong p)
{
    Tour *t = tour_get(p);
    long long m = t ? file_mtime(t->fileName) : -1;
    return m < 0 ? 0 : m / 1000000000LL;
}

JNIFN(void, segin_SeginTourJNI, delete)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    Tour *t = tour_get(p);
    if (t != NULL)
        tour_remove(t, idx);
}

/* ---- the tour model: the .bcr files of a folder, ordered by file name ---- */

typedef struct TourModel {
    Obj h;
    char *path;
    Tour **tours;
    int n;
} TourModel;

static int ends_with(const char *s, const char *suffix)
{
    size_t a = strlen(s), b = strlen(suffix);
    return a >= b && strcmp(s + a - b, suffix) == 0;
}

static int cmp_str(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Reads the folder again. Tours whose file is unchanged stay the same objects (Java may hold
 * them); changed files are read again, vanished ones dropped. */
static void tour_model_reload(TourModel *m)
{
    char **names = NULL;
    int nnames = 0;
    DIR *d = opendir(m->path);
    if (d != NULL) {
        struct dirent *e;
        while ((e = readdir(d)) != NULL) {
            if (e->d_name[0] == '.' || !ends_with(e->d_name, ".bcr"))
                continue;
            names = realloc(names, (nnames + 1) * sizeof(char *));
            names[nnames++] = strdup(e->d_name);
        }
        closedir(d);
    }
    qsort(names, nnames, sizeof(char *), cmp_str);
    Tour **tours = calloc(nnames ? nnames : 1, sizeof(Tour *));
    for (int i = 0; i < nnames; i++) {
        char *dir = path_join(m->path, "/");
        char *path = path_join(dir, names[i]);
        free(dir);
        for (int j = 0; j < m->n; j++) {
            if (m->tours[j] != NULL && strcmp(m->tours[j]->fileName, path) == 0) {
                tours[i] = m->tours[j];
                m->tours[j] = NULL;
                break;
            }
        }
        if (tours[i] == NULL) {
            tours[i] = tour_new(path);
            tours[i]->h.flags = OBJ_BORROWED;
            tour_read(tours[i], path);
        } else if (tours[i]->mtime != file_mtime(path)) {
            tour_read(tours[i], path);
        }
        free(path);
        free(names[i]);
    }
    for (int j = 0; j < m->n; j++)
        tour_free(m->tours[j]);
    free(m->tours);
    free(names);
    m->tours = tours;
    m->n = nnames;
}

static TourModel *tour_model_new(const char *path)
{
    TourModel *m = obj_new(T_TOUR_MODEL, sizeof(TourModel));
    m->path = strdup(path ? path : "");
    tour_model_reload(m);
    return m;
}

static TourModel *kernel_tour_model;

jlong tour_model_handle(void)
{
    char *path = path_join(kernel_sdcard_path(), "bcr");
    if (kernel_tour_model == NULL) {
        kernel_tour_model = tour_model_new(path);
        kernel_tour_model->h.flags = OBJ_BORROWED;
    } else if (strcmp(kernel_tour_model->path, path) != 0) {
        str_set(&kernel_tour_model->path, path);
        tour_model_reload(kernel_tour_model);
    }
    free(path);
    return JPTR(kernel_tour_model);
}

static TourModel *tour_model_get(jlong p)
{
    return obj_get(p, T_TOUR_MODEL);
}

JNIFN(void, segin_models_TourModelJNI, deleteTourModel)(JNIEnv *env, jclass cls, jlong p)
{
    TourModel *m = tour_model_get(p);
    if (m == NULL || (m->h.flags & OBJ_BORROWED))
        return;
    for (int i = 0; i < m->n; i++)
        tour_free(m->tours[i]);
    free(m->tours);
    free(m->path);
    obj_free(p);
}

JNIFN(jlong, segin_models_TourModelJNI, at)(JNIEnv *env, jclass cls, jlong p, jint i)
{
    TourModel *m = tour_model_get(p);
    return (m && i >= 0 && i < m->n) ? JPTR(m->tours[i]) : 0;
}

JNIFN(jint, segin_models_TourModelJNI, count)(JNIEnv *env, jclass cls, jlong p)
{
    TourModel *m = tour_model_get(p);
    return m ? m->n : 0;
}

JNIFN(void, segin_models_TourModelJNI, reload)(JNIEnv *env, jclass cls, jlong p)
{
    TourModel *m = tour_model_get(p);
    if (m != NULL)
        tour_model_reload(m);
}

JNIFN(jint, segin_models_TourModelJNI, getPositionByFileName)(JNIEnv *env, jclass cls, jlong p, jstring name)
{
    TourModel *m = tour_model_get(p);
    char *fileName = jstr_dup(env, name);
    int pos = -1;
    for (int i = 0; m && fileName && i < m->n; i++)
        if (strcmp(m->tours[i]->fileName, fileName) == 0)
            pos = i;
    free(fileName);
    return pos;
}

JNIFN(void, segin_models_TourModelJNI, deleteByFileName)(JNIEnv *env, jclass cls, jlong p, jstring name)
{
    TourModel *m = tour_model_get(p);
    char *fileName = jstr_dup(env, name);
    if (m != NULL && fileName != NULL) {
        unlink(fileName);
        tour_model_reload(m);
    }
    free(fileName);
}

JNIFN(jstring, segin_models_TourModelJNI, getBcrPath)(JNIEnv *env, jclass cls, jlong p)
{
    TourModel *m = tour_model_get(p);
    return jstr_new(env, m ? m->path : NULL);
}

/* ---- key values ---- */

typedef struct KeyValue {
    Obj h;
    char *key, *value;
    int valueType, duration, priority;
} KeyValue;

static KeyValue *key_value_new(void)
{
    KeyValue *kv = obj_new(T_KEY_VALUE, sizeof(KeyValue));
    kv->key = strdup("");
    kv->value = strdup("");
    return kv;
}

static KeyValue *key_value_copy(const KeyValue *src)
{
    KeyValue *kv = obj_new(T_KEY_VALUE, sizeof(KeyValue));
    *kv = *src;
    kv->h.flags = 0;
    kv->key = strdup(src->key ? src->key : "");
    kv->value = strdup(src->value ? src->value : "");
    return kv;
}

static void key_value_free(KeyValue *kv)
{
    free(kv->key);
    free(kv->value);
    obj_free(JPTR(kv));
}

JNIFN(jlong, segin_KeyValueJNI, newKeyValue)(JNIEnv *env, jclass cls)
{
    return JPTR(key_value_new());
}

JNIFN(void, segin_KeyValueJNI, deleteKeyValue)(JNIEnv *env, jclass cls, jlong p)
{
    KeyValue *kv = obj_get(p, T_KEY_VALUE);
    if (kv != NULL)
        key_value_free(kv);
}

#define KV_STRING(getter, setter, field) \
    JNIFN(jstring, segin_KeyValueJNI, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        KeyValue *kv = obj_get(p, T_KEY_VALUE); \
        return jstr_new(env, kv ? kv->field : NULL); \
    } \
    JNIFN(void, segin_KeyValueJNI, setter)(JNIEnv *env, jclass cls, jlong p, jstring v) \
    { \
        KeyValue *kv = obj_get(p, T_KEY_VALUE); \
        if (kv == NULL) \
            return; \
        char *s = jstr_dup(env, v); \
        str_set(&kv->field, s ? s : ""); \
        free(s); \
    }

#define KV_INT(getter, setter, field) \
    JNIFN(jint, segin_KeyValueJNI, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        KeyValue *kv = obj_get(p, T_KEY_VALUE); \
        return kv ? kv->field : 0; \
    } \
    JNIFN(void, segin_KeyValueJNI, setter)(JNIEnv *env, jclass cls, jlong p, jint v) \
    { \
        KeyValue *kv = obj_get(p, T_KEY_VALUE); \
        if (kv != NULL) \
            kv->field = v; \
    }

KV_STRING(getKey, setKey, key)
KV_STRING(getValue, setValue, value)
KV_INT(getValueType, setValueType, valueType)
KV_INT(getDuration, setDuration, duration)
KV_INT(getPriority, setPriority, priority)

/* ---- user data: destinations (last destinations, favourites, home, office) and key values,
 * kept in <data path>/userdata.txt ---- */

typedef struct Dest {
    Station *s;
    int counter;           /* how often it was a destination; 0: not in the last destinations */
    long long stamp;       /* when it was last a destination (a running number) */
} Dest;

typedef struct UserData {
    Obj h;
    char *path;
    Dest *d;
    int n;
    KeyValue **kv;
    int nkv;
    long long clock;
} UserData;

static UserData *user_data;

static char *field(char **cursor)
{
    char *start = *cursor;
    if (start == NULL)
        return "";
    char *tab = strchr(start, '\t');
    if (tab != NULL) {
        *tab = 0;
        *cursor = tab + 1;
    } else {
        *cursor = NULL;
    }
    return start;
}

static void put_field(FILE *f, const char *s)
{
    fputc('\t', f);
    for (const char *c = s ? s : ""; *c; c++)
        fputc(*c == '\t' || *c == '\n' || *c == '\r' ? ' ' : *c, f);
}

static void user_data_save(UserData *u)
{
    char *buf = NULL;
    size_t len = 0;
    FILE *f = open_memstream(&buf, &len);
    fprintf(f, "# destinations: D id counter stamp favorite home office hasPos x y course name favoriteName image locationId\n");
    fprintf(f, "# key values: K priority valueType duration key value\n");
    for (int i = 0; i < u->n; i++) {
        Station *s = u->d[i].s;
        fprintf(f, "D\t%d\t%d\t%lld\t%d\t%d\t%d\t%d\t%d\t%d\t%d", s->id, u->d[i].counter, u->d[i].stamp,
            s->favorite, s->home, s->office, s->hasPos, s->pos.x, s->pos.y, s->course);
        put_field(f, s->name);
        put_field(f, s->favoriteName);
        put_field(f, s->image);
        put_field(f, s->locationId);
        fputc('\n', f);
    }
    for (int i = 0; i < u->nkv; i++) {
        KeyValue *kv = u->kv[i];
        fprintf(f, "K\t%d\t%d\t%d", kv->priority, kv->valueType, kv->duration);
        put_field(f, kv->key);
        put_field(f, kv->value);
        fputc('\n', f);
    }
    fclose(f);
    file_write(u->path, buf, len);
    free(buf);
}

static void user_data_load(UserData *u)
{
    char *text = file_read(u->path, NULL);
    if (text == NULL)
        return;
    char *save = NULL;
    for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *c = line;
        char *kind = field(&c);
        if (strcmp(kind, "D") == 0) {
            Station *s = station_new();
            Dest d = { s, 0, 0 };
            s->id = atoi(field(&c));
            d.counter = atoi(field(&c));
            d.stamp = atoll(field(&c));
            s->favorite = atoi(field(&c));
            s->home = atoi(field(&c));
            s->office = atoi(field(&c));
            s->hasPos = atoi(field(&c));
            s->pos.x = atoi(field(&c));
            s->pos.y = atoi(field(&c));
            s->course = atoi(field(&c));
            s->name = strdup(field(&c));
            s->favoriteName = strdup(field(&c));
            s->image = strdup(field(&c));
            s->locationId = strdup(field(&c));
            u->d = realloc(u->d, (u->n + 1) * sizeof(Dest));
            u->d[u->n++] = d;
            if (s->id >= next_station_id)
                next_station_id = s->id + 1;
            if (d.stamp >= u->clock)
                u->clock = d.stamp + 1;
        } else if (strcmp(kind, "K") == 0) {
            KeyValue *kv = key_value_new();
            kv->priority = atoi(field(&c));
            kv->valueType = atoi(field(&c));
            kv->duration = atoi(field(&c));
            str_set(&kv->key, field(&c));
            str_set(&kv->value, field(&c));
            u->kv = realloc(u->kv, (u->nkv + 1) * sizeof(KeyValue *));
            u->kv[u->nkv++] = kv;
        }
    }
    free(text);
}

jlong user_data_access_handle(void)
{
    if (user_data == NULL) {
        user_data = obj_new(T_USER_DATA, sizeof(UserData));
        user_data->h.flags = OBJ_BORROWED;
        user_data->path = path_join(kernel_data_path(), "userdata.txt");
        user_data_load(user_data);
    }
    return JPTR(user_data);
}

static UserData *user_data_get(jlong p)
{
    return obj_get(p, T_USER_DATA);
}

static int dest_by_id(UserData *u, int id)
{
    for (int i = 0; i < u->n; i++)
        if (id != 0 && u->d[i].s->id == id)
            return i;
    return -1;
}

static int dest_same_place(UserData *u, const Station *s)
{
    for (int i = 0; i < u->n; i++) {
        const Station *o = u->d[i].s;
        if (o->hasPos == s->hasPos && o->pos.x == s->pos.x && o->pos.y == s->pos.y
                && strcmp(o->name ? o->name : "", s->name ? s->name : "") == 0)
            return i;
    }
    return -1;
}

JNIFN(void, segin_UserDataAccessJNI, deleteUserDataAccess)(JNIEnv *env, jclass cls, jlong p)
{
    /* the kernel's user data lives as long as the process */
}

/* The idx-th destination (of the last ones, newest first, or of the favourites in the order they
 * were stored), -1 if there is none. */
static int dest_nth(UserData *u, int favorites, int idx)
{
    int *order = malloc((u->n ? u->n : 1) * sizeof(int));
    int n = 0;
    for (int i = 0; i < u->n; i++)
        if (favorites ? u->d[i].s->favorite : u->d[i].counter > 0)
            order[n++] = i;
    if (!favorites) {
        for (int i = 1; i < n; i++)
            for (int j = i; j > 0 && u->d[order[j]].stamp > u->d[order[j - 1]].stamp; j--) {
                int t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
    }
    int r = (idx >= 0 && idx < n) ? order[idx] : (idx == -1 ? n : -1);
    free(order);
    return r;
}

JNIFN(jlong, segin_UserDataAccessJNI, getDestinationCount)(JNIEnv *env, jclass cls, jlong p)
{
    UserData *u = user_data_get(p);
    return u ? dest_nth(u, 0, -1) : 0;
}

JNIFN(jlong, segin_UserDataAccessJNI, getFavoriteDestinationCount)(JNIEnv *env, jclass cls, jlong p)
{
    UserData *u = user_data_get(p);
    return u ? dest_nth(u, 1, -1) : 0;
}

JNIFN(jlong, segin_UserDataAccessJNI, getDestination)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    UserData *u = user_data_get(p);
    int i = u ? dest_nth(u, 0, idx) : -1;
    return i < 0 ? 0 : JPTR(station_copy(u->d[i].s));
}

JNIFN(jlong, segin_UserDataAccessJNI, getFavoriteDestination)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    UserData *u = user_data_get(p);
    int i = u ? dest_nth(u, 1, idx) : -1;
    return i < 0 ? 0 : JPTR(station_copy(u->d[i].s));
}

/* Home or office: a copy, or an empty station (name "") if none is set. */
static jlong special_destination(jlong p, int home)
{
    UserData *u = user_data_get(p);
    for (int i = 0; u && i < u->n; i++)
        if (home ? u->d[i].s->home : u->d[i].s->office)
            return JPTR(station_copy(u->d[i].s));
    return JPTR(station_new());
}

JNIFN(jlong, segin_UserDataAccessJNI, getHomeDestination)(JNIEnv *env, jclass cls, jlong p)
{
    return special_destination(p, 1);
}

JNIFN(jlong, segin_UserDataAccessJNI, getOfficeDestination)(JNIEnv *env, jclass cls, jlong p)
{
    return special_destination(p, 0);
}

JNIFN(void, segin_UserDataAccessJNI, addDestination)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    UserData *u = user_data_get(p);
    Station *s = station_get(sp);
    if (u == NULL || s == NULL)
        return;
    int i = dest_by_id(u, s->id);
    if (i < 0)
        i = dest_same_place(u, s);
    if (i < 0) {
        u->d = realloc(u->d, (u->n + 1) * sizeof(Dest));
        Station *copy = station_with_id(s);
        copy->visited = copy->skipped = 0;
        u->d[u->n] = (Dest){ copy, 0, 0 };
        i = u->n++;
    }
    u->d[i].counter++;
    u->d[i].stamp = u->clock++;
    /* the caller's station is the stored destination from now on (modifyDestinationState) */
    s->id = u->d[i].s->id;
    user_data_save(u);
}

JNIFN(void, segin_UserDataAccessJNI, modifyDestinationState)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    UserData *u = user_data_get(p);
    Station *s = station_get(sp);
    int i = (u && s) ? dest_by_id(u, s->id) : -1;
    if (i < 0)
        return;
    Station *d = u->d[i].s;
    d->favorite = s->favorite;
    d->home = s->home;
    d->office = s->office;
    str_set(&d->favoriteName, s->favoriteName);
    user_data_save(u);
}

JNIFN(void, segin_UserDataAccessJNI, deleteDestination)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    UserData *u = user_data_get(p);
    Station *s = station_get(sp);
    int i = (u && s) ? dest_by_id(u, s->id) : -1;
    if (i < 0)
        return;
    station_free(u->d[i].s);
    memmove(&u->d[i], &u->d[i + 1], (u->n - i - 1) * sizeof(Dest));
    u->n--;
    user_data_save(u);
}

JNIFN(void, segin_UserDataAccessJNI, resetNavigationCounter)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    UserData *u = user_data_get(p);
    Station *s = station_get(sp);
    int i = (u && s) ? dest_by_id(u, s->id) : -1;
    if (i < 0)
        return;
    u->d[i].counter = 0;
    user_data_save(u);
}

JNIFN(void, segin_UserDataAccessJNI, resetNavigationCounterOfAllDestinations)(JNIEnv *env, jclass cls, jlong p)
{
    UserData *u = user_data_get(p);
    if (u == NULL)
        return;
    for (int i = 0; i < u->n; i++)
        u->d[i].counter = 0;
    user_data_save(u);
}

JNIFN(void, segin_UserDataAccessJNI, deleteAllNonSpecialDestinations)(JNIEnv *env, jclass cls, jlong p)
{
    UserData *u = user_data_get(p);
    if (u == NULL)
        return;
    int n = 0;
    for (int i = 0; i < u->n; i++) {
        Station *s = u->d[i].s;
        if (s->favorite || s->home || s->office)
            u->d[n++] = u->d[i];
        else
            station_free(s);
    }
    u->n = n;
    user_data_save(u);
}

JNIFN(void, segin_UserDataAccessJNI, addValueByKey)(JNIEnv *env, jclass cls, jlong p, jlong kvp)
{
    UserData *u = user_data_get(p);
    KeyValue *kv = obj_get(kvp, T_KEY_VALUE);
    if (u == NULL || kv == NULL)
        return;
    int i;
    for (i = 0; i < u->nkv; i++)
        if (u->kv[i]->priority == kv->priority && strcmp(u->kv[i]->key, kv->key) == 0)
            break;
    if (i == u->nkv) {
        u->kv = realloc(u->kv, (u->nkv + 1) * sizeof(KeyValue *));
        u->nkv++;
    } else {
        key_value_free(u->kv[i]);
    }
    u->kv[i] = key_value_copy(kv);
    user_data_save(u);
}

/* The entry of a key with the given priority, or with the highest one for priority 0. */
static KeyValue *key_value_find(UserData *u, const char *key, int priority)
{
    KeyValue *best = NULL;
    for (int i = 0; u && key && i < u->nkv; i++) {
        KeyValue *kv = u->kv[i];
        if (strcmp(kv->key, key) != 0)
            continue;
        if (priority != 0 ? kv->priority == priority : (best == NULL || kv->priority > best->priority))
            best = kv;
    }
    return best;
}

const char *user_value(const char *key)
{
    KeyValue *kv = key_value_find(user_data_get(user_data_access_handle()), key, 0);
    return kv ? kv->value : NULL;
}

JNIFN(jlong, segin_UserDataAccessJNI, getValueByKey)(JNIEnv *env, jclass cls, jlong p, jstring key, jint priority)
{
    char *k = jstr_dup(env, key);
    KeyValue *kv = key_value_find(user_data_get(p), k, priority);
    free(k);
    return JPTR(kv ? key_value_copy(kv) : key_value_new());
}

/* ---- route information (owned copies) and toll information ---- */

typedef struct TollInfo {
    Obj h;
    int tollLength, truckTollLength;
} TollInfo;

typedef struct RouteInfo {
    Obj h;
    jlong length, duration;
    TollInfo toll;         /* embedded, borrowed by Java's getTollInformation */
    int restrictionsOnRoute, restrictionsAtStart, restrictionsAtDestination, legalRestrictions;
} RouteInfo;

static RouteInfo *route_info_new(double length, double duration)
{
    RouteInfo *ri = obj_new(T_ROUTE_INFO, sizeof(RouteInfo));
    obj_embed(&ri->toll, T_TOLL_INFO);
    ri->length = (jlong)lround(length);
    ri->duration = (jlong)lround(duration);
    return ri;
}

JNIFN(jlong, sdk_RouteInformation, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(route_info_new(0, 0));
}

JNIFN(void, sdk_RouteInformation, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    if (obj_get(p, T_ROUTE_INFO))
        obj_free(p);
}

JNIFN(jlong, sdk_RouteInformation, getLength)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->length : 0;
}

JNIFN(jlong, sdk_RouteInformation, getDuration)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->duration : 0;
}

JNIFN(jlong, sdk_RouteInformation, getTollInformation)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? JPTR(&ri->toll) : 0;
}

JNIFN(jboolean, sdk_RouteInformation, hasRestrictionsOnRoute)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->restrictionsOnRoute : 0;
}

JNIFN(jboolean, sdk_RouteInformation, hasRestrictionsAtDestination)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->restrictionsAtDestination : 0;
}

JNIFN(jint, sdk_TollInformation, getTollLength)(JNIEnv *env, jclass cls, jlong p)
{
    TollInfo *t = obj_get(p, T_TOLL_INFO);
    return t ? t->tollLength : 0;
}

JNIFN(jint, sdk_TollInformation, getTruckTollLength)(JNIEnv *env, jclass cls, jlong p)
{
    TollInfo *t = obj_get(p, T_TOLL_INFO);
    return t ? t->truckTollLength : 0;
}

JNIFN(void, sdk_TollInformation, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    if (obj_get(p, T_TOLL_INFO))
        obj_free(p);
}

/* ---- geometry ---- */

double segment_distance(const Position *a, const Position *b, int32_t x, int32_t y, double *t)
{
    double dx = (double)b->x - a->x, dy = (double)b->y - a->y;
    double len2 = dx * dx + dy * dy;
    double f = len2 > 0 ? (((double)x - a->x) * dx + ((double)y - a->y) * dy) / len2 : 0;
    if (f < 0)
        f = 0;
    if (f > 1)
        f = 1;
    if (t != NULL)
        *t = f;
    return merc_distance((int32_t)lround(a->x + f * dx), (int32_t)lround(a->y + f * dy), x, y);
}

double bearing(const Position *a, const Position *b)
{
    double deg = atan2((double)b->x - a->x, (double)b->y - a->y) * 180.0 / M_PI;
    return deg < 0 ? deg + 360.0 : deg;
}

int street_near(int32_t x, int32_t y, double max_dist)
{
    int best = -1;
    for (int i = 0; i < map_data.nstreets; i++) {
        const MapStreet *s = &map_data.streets[i];
        for (int k = 0; k + 1 < s->npts; k++) {
            double d = segment_distance(&s->pts[k], &s->pts[k + 1], x, y, NULL);
            if (d <= max_dist) {
                max_dist = d;
                best = i;
            }
        }
    }
    return best;
}

/* Within this distance of a map street a road counts as a town road. */
#define TOWN_ROAD_REACH 150.0

int road_class(int32_t x, int32_t y)
{
    return street_near(x, y, TOWN_ROAD_REACH) >= 0 ? ROAD_TOWN : ROAD_COUNTRY;
}

/* Driving time (s) of a straight piece: cut into pieces of at most 100 m, each at the speed of its
 * road class. */
static double drive_time(const Position *a, const Position *b)
{
    double len = merc_distance(a->x, a->y, b->x, b->y);
    int pieces = (int)ceil(len / 100.0);
    double t = 0;
    for (int i = 0; i < pieces; i++) {
        double f = (i + 0.5) / pieces;
        int32_t x = (int32_t)lround(a->x + f * ((double)b->x - a->x));
        int32_t y = (int32_t)lround(a->y + f * ((double)b->y - a->y));
        double speed = road_class(x, y) == ROAD_TOWN ? SPEED_TOWN : SPEED_COUNTRY;
        t += (len / pieces) / (speed / 3.6);
    }
    return t;
}

/* ---- the route ---- */

static void route_clear(Route *r)
{
    free(r->pts);
    free(r->dist);
    free(r->time);
    free(r->station);
    free(r->legs);
    memset(r, 0, sizeof(Route));
}

static void route_add_point(Route *r, int32_t x, int32_t y, int station)
{
    r->pts = realloc(r->pts, (r->npts + 1) * sizeof(Position));
    r->dist = realloc(r->dist, (r->npts + 1) * sizeof(double));
    r->time = realloc(r->time, (r->npts + 1) * sizeof(double));
    r->station = realloc(r->station, (r->npts + 1) * sizeof(int));
    Position *p = &r->pts[r->npts];
    obj_embed(p, T_POSITION);
    p->x = x;
    p->y = y;
    r->station[r->npts] = station;
    if (r->npts == 0) {
        r->dist[0] = r->time[0] = 0;
    } else {
        Position *q = &r->pts[r->npts - 1];
        r->dist[r->npts] = r->dist[r->npts - 1] + merc_distance(q->x, q->y, x, y);
        r->time[r->npts] = r->time[r->npts - 1] + drive_time(q, p);
    }
    r->npts++;
}

/* Way points: the start (index 0) and the remaining stations. Alternative alt > 0 leaves each leg
 * of more than 200 m through a point off its middle, to the right (alt 1, 15 % of the leg's
 * length) or to the left (alt 2, 30 %). Returns 0 if the alternative is the direct route. */
static int route_build(Route *r, const Position *way, const int *station, int nway, int alt)
{
    int detours = 0;
    route_clear(r);
    route_add_point(r, way[0].x, way[0].y, -1);
    for (int i = 1; i < nway; i++) {
        const Position *a = &way[i - 1], *b = &way[i];
        double len = merc_distance(a->x, a->y, b->x, b->y);
        if (alt > 0 && len > 200) {
            double dx = (double)b->x - a->x, dy = (double)b->y - a->y;
            double f = alt == 1 ? 0.15 : -0.30;
            /* (dy, -dx) points to the right of the direction a -> b */
            route_add_point(r, (int32_t)lround(a->x + dx / 2 + f * dy), (int32_t)lround(a->y + dy / 2 - f * dx), -1);
            detours++;
        }
        route_add_point(r, b->x, b->y, station[i]);
        r->legs = realloc(r->legs, (r->nlegs + 1) * sizeof(Leg));
        Leg *leg = &r->legs[r->nlegs];
        leg->first = r->nlegs == 0 ? 0 : r->legs[r->nlegs - 1].last;
        leg->last = r->npts - 1;
        leg->length = r->dist[leg->last] - r->dist[leg->first];
        leg->duration = r->time[leg->last] - r->time[leg->first];
        r->nlegs++;
    }
    return detours;
}

/* ---- the navigation service ---- */

static NavService *navigation;

NavService *nav_service(void)
{
    if (navigation == NULL) {
        navigation = obj_new(T_NAV_SERVICE, sizeof(NavService));
        navigation->h.flags = OBJ_BORROWED;
        navigation->start = station_new();
        navigation->bcrPath = path_join(kernel_data_path(), "currenttour.bcr");
        navigation->tour = tour_new(navigation->bcrPath);
        navigation->tour->h.flags = OBJ_BORROWED;
        navigation->tracking = 1;
        navigation->highlight = -1;
    }
    return navigation;
}

jlong navigation_service_handle(void)
{
    return JPTR(nav_service());
}

Route *nav_route(void)
{
    NavService *ns = nav_service();
    return ns->tracking || ns->nalt == 0 ? NULL : &ns->alt[ns->active];
}

int navigation_route(const Position **points)
{
    Route *r = nav_route();
    if (r == NULL)
        return 0;
    *points = r->pts;
    return r->npts;
}

/* Farther than this from every map street a way point can't be linked to the road network. */
#define LINK_REACH 2000.0

int nav_calculate(int has_from, int32_t x, int32_t y, int *failed_leg)
{
    NavService *ns = nav_service();
    Tour *t = ns->tour;
    int n = tour_remaining(t);
    *failed_leg = 0;
    if (n == 0)
        return 6;   /* ERR_CALC_ROUTE_TARGET_LIST_TO_SMALL */
    if (!has_from) {
        if (ns->start->hasPos) {
            x = ns->start->pos.x;
            y = ns->start->pos.y;
        } else if (!gps_last_valid(&x, &y)) {
            *failed_leg = 1;
            return 804; /* ERR_CALC_ROUTE_STARTSTATION_NOT_VALID */
        }
    }
    if (map_data.nstreets == 0)
        return ERR_NO_MAP;
    Position *way = calloc(n + 1, sizeof(Position));
    int *station = calloc(n + 1, sizeof(int));
    int err = ERR_NONE;
    way[0].x = x;
    way[0].y = y;
    station[0] = -1;
    if (street_near(x, y, LINK_REACH) < 0) {
        *failed_leg = 1;
        err = 802;      /* ERR_CALC_ROUTE_STARTSTATION_LINKING */
    }
    for (int i = 0; i < n && err == ERR_NONE; i++) {
        int idx = tour_remaining_index(t, i);
        Station *s = t->st[idx];
        *failed_leg = i + 1;
        if (!s->hasPos) {
            err = 805;  /* ERR_CALC_ROUTE_TARGETSTATION_NOT_VALID */
            break;
        }
        way[i + 1] = s->pos;
        station[i + 1] = idx;
        if (way[i + 1].x == way[i].x && way[i + 1].y == way[i].y)
            err = 800;  /* ERR_CALC_ROUTE_IDENTICAL_START_AND_END */
        else if (street_near(s->pos.x, s->pos.y, LINK_REACH) < 0)
            err = 803;  /* ERR_CALC_ROUTE_TARGETSTATION_LINKING */
    }
    if (err == ERR_NONE) {
        *failed_leg = 0;
        ns->nalt = 0;
        for (int a = 0; a < MAX_ALTERNATIVES; a++)
            if (route_build(&ns->alt[ns->nalt], way, station, n + 1, a) > 0 || a == 0)
                ns->nalt++;
        ns->active = 0;
        ns->tracking = 0;
        if (!ns->start->hasPos) {
            ns->start->hasPos = 1;
            ns->start->pos.x = x;
            ns->start->pos.y = y;
        }
    }
    free(way);
    free(station);
    return err;
}

static NavService *nav_get(jlong p)
{
    return obj_get(p, T_NAV_SERVICE);
}

void nav_stop(JNIEnv *env)
{
    NavService *ns = nav_service();
    int was = !ns->tracking;
    ns->tracking = 1;
    ns->routeSelection = 0;
    if (was) {
        guidance_call(env, "onNavigationStopped", "()V");
        traffic_route_changed(env);
    }
}

JNIFN(void, segin_NavigationServiceJNI, calculateRoute)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return;
    int failed;
    int err = nav_calculate(0, 0, 0, &failed);
    if (err == ERR_NONE) {
        ns->routeSelection = 1;
        guidance_route_changed();
        traffic_route_changed(env);
    } else {
        nav_stop(env);
    }
    observers_finished(env, &ns->observers, err, err == ERR_NONE ? ns->alt[0].nlegs : failed);
}

JNIFN(void, segin_NavigationServiceJNI, addTargetStation)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    NavService *ns = nav_get(p);
    Station *s = station_get(sp);
    if (ns != NULL && s != NULL)
        tour_append(ns->tour, station_with_id(s));
}

JNIFN(void, segin_NavigationServiceJNI, insertBeforeCurrentTarget)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    NavService *ns = nav_get(p);
    Station *s = station_get(sp);
    if (ns == NULL || s == NULL)
        return;
    int idx = tour_remaining_index(ns->tour, 0);
    tour_insert(ns->tour, idx < 0 ? ns->tour->n : idx, station_with_id(s));
}

/* A tour file: an absolute path, or a file name in the bcr folder. */
static char *bcr_file_path(const char *name)
{
    if (name[0] == '/')
        return strdup(name);
    char *dir = path_join(kernel_sdcard_path(), "bcr/");
    char *path = path_join(dir, name);
    free(dir);
    return path;
}

JNIFN(jboolean, segin_NavigationServiceJNI, addBCRStations)(JNIEnv *env, jclass cls, jlong p, jstring file, jboolean clear)
{
    NavService *ns = nav_get(p);
    char *name = jstr_dup(env, file);
    if (ns == NULL || name == NULL)
        return 0;
    char *path = bcr_file_path(name);
    free(name);
    Tour *loaded = tour_new(path);
    int ok = tour_read(loaded, path) == 0 && loaded->n > 0;
    free(path);
    if (ok) {
        if (clear)
            tour_clear(ns->tour);
        for (int i = 0; i < loaded->n; i++)
            tour_append(ns->tour, station_with_id(loaded->st[i]));
        str_set(&ns->tour->name, loaded->name);
    }
    tour_free(loaded);
    return ok;
}

JNIFN(jlong, segin_NavigationServiceJNI, getCurrentTargetStation)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    Station *s = ns ? tour_remaining_at(ns->tour, 0) : NULL;
    return s ? JPTR(station_copy(s)) : 0;
}

JNIFN(jlong, segin_NavigationServiceJNI, getTargetStationAt)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    NavService *ns = nav_get(p);
    return (ns && idx >= 0 && idx < ns->tour->n) ? JPTR(station_copy(ns->tour->st[idx])) : 0;
}

JNIFN(void, segin_NavigationServiceJNI, hilightTargetStationAt)(JNIEnv *env, jclass cls, jlong p, jint idx, jint ms)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        ns->highlight = idx;
}

JNIFN(jlong, segin_NavigationServiceJNI, getRemainingTargetAt)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    NavService *ns = nav_get(p);
    Station *s = ns ? tour_remaining_at(ns->tour, idx) : NULL;
    return s ? JPTR(station_copy(s)) : 0;
}

JNIFN(jlong, segin_NavigationServiceJNI, getStartStation)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return 0;
    Station *s = station_copy(ns->start);
    /* an empty start station stands for the current position */
    if (!s->hasPos && gps_last_valid(&s->pos.x, &s->pos.y))
        s->hasPos = 1;
    return JPTR(s);
}

JNIFN(void, segin_NavigationServiceJNI, setStartStation)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    NavService *ns = nav_get(p);
    Station *s = station_get(sp);
    if (ns == NULL)
        return;
    station_free(ns->start);
    ns->start = s ? station_copy(s) : station_new();
}

JNIFN(void, segin_NavigationServiceJNI, clearTargetStations)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        tour_clear(ns->tour);
}

JNIFN(jboolean, segin_NavigationServiceJNI, isTrackingMode)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->tracking : 1;
}

JNIFN(void, segin_NavigationServiceJNI, stopNavigation)(JNIEnv *env, jclass cls, jlong p)
{
    if (nav_get(p))
        nav_stop(env);
}

JNIFN(void, segin_NavigationServiceJNI, stopTour)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return;
    nav_stop(env);
    tour_clear(ns->tour);
    str_set(&ns->tour->name, "");
}

JNIFN(void, segin_NavigationServiceJNI, registerProcessObserver)(JNIEnv *env, jclass cls, jlong p, jlong obs)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        observers_add(&ns->observers, obs);
}

JNIFN(void, segin_NavigationServiceJNI, unregisterProcessObserver)(JNIEnv *env, jclass cls, jlong p, jlong obs)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        observers_remove(&ns->observers, obs);
}

JNIFN(void, segin_NavigationServiceJNI, skipCurrentTargetStation)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    Station *s = ns ? tour_remaining_at(ns->tour, 0) : NULL;
    if (s != NULL)
        s->skipped = 1;
}

JNIFN(jboolean, segin_NavigationServiceJNI, allDestinationsReached)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? tour_remaining(ns->tour) == 0 : 1;
}

/* Route information of leg i (-1: the whole route) of alternative a. */
static jlong route_information(NavService *ns, int i, int a)
{
    if (ns == NULL || ns->nalt == 0 || a < 0 || a >= ns->nalt)
        return 0;
    Route *r = &ns->alt[a];
    if (i == -1)
        return JPTR(route_info_new(r->dist[r->npts - 1], r->time[r->npts - 1]));
    if (i < 0 || i >= r->nlegs)
        return 0;
    return JPTR(route_info_new(r->legs[i].length, r->legs[i].duration));
}

JNIFN(jlong, segin_NavigationServiceJNI, getRouteInformation)(JNIEnv *env, jclass cls, jlong p, jint i)
{
    NavService *ns = nav_get(p);
    return ns ? route_information(ns, i, ns->active) : 0;
}

JNIFN(jlong, segin_NavigationServiceJNI, getAlternativeRouteInformation)(JNIEnv *env, jclass cls, jlong p, jint i, jint a)
{
    return route_information(nav_get(p), i, a);
}

JNIFN(jint, segin_NavigationServiceJNI, getAlternativeRouteCount)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->nalt : 0;
}

JNIFN(jint, segin_NavigationServiceJNI, getAlternativeRouteActive)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->active : 0;
}

JNIFN(void, segin_NavigationServiceJNI, setAlternativeRouteActive)(JNIEnv *env, jclass cls, jlong p, jint a)
{
    NavService *ns = nav_get(p);
    if (ns == NULL || a < 0 || a >= ns->nalt || a == ns->active)
        return;
    ns->active = a;
    guidance_route_changed();
    traffic_route_changed(env);
}

JNIFN(jint, segin_NavigationServiceJNI, getNumberOfTargetStations)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->tour->n : 0;
}

JNIFN(jint, segin_NavigationServiceJNI, getNumberOfRemainingTargetStations)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? tour_remaining(ns->tour) : 0;
}

JNIFN(void, segin_NavigationServiceJNI, removeStationImages)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    for (int i = 0; ns && i < ns->tour->n; i++)
        str_set(&ns->tour->st[i]->image, NULL);
}

JNIFN(jlong, segin_NavigationServiceJNI, getTour)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? JPTR(ns->tour) : 0;
}

JNIFN(jstring, segin_NavigationServiceJNI, getCurrentBCRFilePath)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return jstr_new(env, ns ? ns->bcrPath : NULL);
}

JNIFN(void, segin_NavigationServiceJNI, setRouteSelectionMode)(JNIEnv *env, jclass cls, jlong p, jboolean on)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return;
    int was = ns->routeSelection;
    ns->routeSelection = on;
    /* the guidance starts once the route is chosen */
    if (was && !on && !ns->tracking) {
        guidance_route_changed();
        guidance_call(env, "onNavigationStarted", "()V");
    }
}

JNIFN(jboolean, segin_NavigationServiceJNI, isRouteSelectionMode)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->routeSelection : 0;
}

/* ---- the native array and traces ---- */

JNIFN(jlong, sdk_NativeArray, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(NativeArr);
}

JNIFN(jlong, sdk_NativeArray, createInstance)(JNIEnv *env, jobject self, jint n, jlong size)
{
    NativeArr *a = obj_new(T_NATIVE_ARRAY, sizeof(NativeArr));
    a->n = n;
    a->elemSize = size;
    a->items = calloc(n ? n : 1, size);
    return JPTR(a);
}

JNIFN(void, sdk_NativeArray, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    NativeArr *a = obj_get(p, T_NATIVE_ARRAY);
    if (a == NULL || (a->h.flags & OBJ_BORROWED))
        return;
    free(a->items);
    obj_free(p);
}

/* Native arrays and the points of traces: the array is a NativeArr or a trace's embedded one. */
static NativeArr *native_array(jlong p)
{
    return obj_get(p, T_NATIVE_ARRAY);
}

JNIFN(jlong, sdk_NativeArray, getJNI)(JNIEnv *env, jclass cls, jlong p, jint i)
{
    NativeArr *a = native_array(p);
    return (a && i >= 0 && i < a->n) ? JPTR(a->items + i * a->elemSize) : 0;
}

JNIFN(void, sdk_NativeArray, setJNI)(JNIEnv *env, jclass cls, jlong p, jint i, jlong v)
{
    NativeArr *a = native_array(p);
    Obj *o = CPTR(v);
    if (a == NULL || i < 0 || i >= a->n || o == NULL || o->magic != OBJ_MAGIC)
        return;
    memcpy(a->items + i * a->elemSize, o, a->elemSize);
    ((Obj *)(a->items + i * a->elemSize))->flags = OBJ_BORROWED;
}

JNIFN(jint, sdk_NativeArray, sizeJNI)(JNIEnv *env, jclass cls, jlong p)
{
    NativeArr *a = native_array(p);
    return a ? a->n : 0;
}

Trace *trace_new(const Position *pts, int n)
{
    Trace *t = obj_new(T_TRACE, sizeof(Trace));
    obj_embed(&t->points, T_NATIVE_ARRAY);
    t->points.elemSize = sizeof(Position);
    t->points.n = n;
    t->points.items = calloc(n ? n : 1, sizeof(Position));
    Position *items = (Position *)t->points.items;
    for (int i = 0; i < n; i++) {
        obj_embed(&items[i], T_POSITION);
        items[i].x = pts[i].x;
        items[i].y = pts[i].y;
    }
    return t;
}

static void trace_clear(Trace *t)
{
    free(t->points.items);
    t->points.items = NULL;
    t->points.n = 0;
}

JNIFN(jlong, sdk_TraceExt, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(trace_new(NULL, 0));
}

JNIFN(void, sdk_TraceExt, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    Trace *t = obj_get(p, T_TRACE);
    if (t == NULL || (t->h.flags & OBJ_BORROWED))
        return;
    trace_clear(t);
    obj_free(p);
}

JNIFN(jlong, sdk_TraceExt, getPoints)(JNIEnv *env, jclass cls, jlong p)
{
    Trace *t = obj_get(p, T_TRACE);
    return t ? JPTR(&t->points) : 0;
}

JNIFN(jint, sdk_TraceExt, getGuidanceKind)(JNIEnv *env, jclass cls, jlong p)
{
    Trace *t = obj_get(p, T_TRACE);
    return t ? t->guidanceKind : 0;
}

/* The route ahead of the vehicle as a trace (a result handle is the trace itself). */
JNIFN(jlong, sdk_NavigationSDK, SDKGetRouteTraceAheadJNI)(JNIEnv *env, jclass cls, jboolean delayed)
{
    Route *r = nav_route();
    if (r == NULL) {
        throw_error(env, "com/garteren/navigation/sdk/NavigationException", 2, "no route");
        return 0;
    }
    int32_t x, y;
    int from = 0;
    if (gps_last_valid(&x, &y)) {
        double best = -1;
        for (int k = 0; k + 1 < r->npts; k++) {
            double d = segment_distance(&r->pts[k], &r->pts[k + 1], x, y, NULL);
            if (best < 0 || d < best) {
                best = d;
                from = k + 1;
            }
        }
    }
    /* delayed: the trace starts at the last way point passed, not at the vehicle */
    Position *pts = malloc((r->npts + 1) * sizeof(Position));
    int n = 0;
    if (from > 0) {
        if (delayed) {
            pts[n++] = r->pts[from - 1];
        } else {
            pts[n].x = x;
            pts[n++].y = y;
        }
    }
    for (int k = from; k < r->npts; k++)
        pts[n++] = r->pts[k];
    Trace *t = trace_new(pts, n);
    free(pts);
    return JPTR(t);
}

JNIFN(void, sdk_NavigationSDK, SDKFreeRouteTraceJNI)(JNIEnv *env, jclass cls, jlong p)
{
    /* releases the points; the trace object itself goes with its Java wrapper */
    Trace *t = obj_get(p, T_TRACE);
    if (t != NULL)
        trace_clear(t);
}

JNIFN(jlong, sdk_Result, getAddressOfResultStruct)(JNIEnv *env, jclass cls, jlong handle) __attribute__((weak));
JNIFN(jlong, sdk_Result, getAddressOfResultStruct)(JNIEnv *env, jclass cls, jlong handle)
{
    return handle;
}
