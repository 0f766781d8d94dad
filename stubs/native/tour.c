/* Engine stand-in: stations, tours and their .bcr files, and the tour model (the tours of the bcr
 * folder). */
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

Station *station_get(jlong p)
{
    return obj_get(p, T_STATION);
}

void station_id_seen(int id)
{
    if (id >= next_station_id)
        next_station_id = id + 1;
}

/* A copy that gets an id of its own. */
Station *station_with_id(const Station *src)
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

Tour *tour_new(const char *fileName)
{
    Tour *t = obj_new(T_TOUR, sizeof(Tour));
    t->name = strdup("");
    t->fileName = strdup(fileName ? fileName : "");
    t->profileName = strdup("");
    return t;
}

void tour_clear(Tour *t)
{
    for (int i = 0; i < t->n; i++) {
        t->st[i]->h.flags = 0;
        station_free(t->st[i]);
    }
    free(t->st);
    t->st = NULL;
    t->n = 0;
}

void tour_free(Tour *t)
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
void tour_append(Tour *t, Station *s)
{
    s->h.flags = OBJ_BORROWED;
    t->st = realloc(t->st, (t->n + 1) * sizeof(Station *));
    t->st[t->n++] = s;
}

void tour_insert(Tour *t, int idx, Station *s)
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
int tour_remaining_index(const Tour *t, int idx)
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

char *tour_text(Tour *t)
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
    return buf;
}

int tour_write(Tour *t, const char *path)
{
    char *text = tour_text(t);
    int rc = file_write(path, text, strlen(text));
    free(text);
    t->mtime = file_mtime(path);
    return rc;
}

/* Replaces the content of a tour with the file's; returns 0 if the file could be read. */
int tour_parse(Tour *t, char *text)
{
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
    return 0;
}

int tour_read(Tour *t, const char *path)
{
    char *text = file_read(path, NULL);
    if (text == NULL)
        return -1;
    tour_parse(t, text);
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
    nav_session_check();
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
