/* Engine stand-in: address search, geocoding and inverse geocoding, countries, POI search and
 * layers, map designs and arrival boards, all over the plain-text map (mapdata.c). */
#include "engine.h"
#include <ctype.h>
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <strings.h>

enum {
    T_SEARCH_RESULT = T_SEARCH_BASE + 10,
    T_SEARCH_MODEL,
    T_HISTORY,
    T_FACTORY,
    T_ADDRESS,
    T_GEOCODE_MODEL,
    T_INVGEOCODE_MODEL,
    T_GEOCODE_RESULT,
    T_COUNTRY_MODEL,
    T_COUNTRY,
    T_POI_MODEL,
    T_POI_REQUEST,
    T_POI_LAYER_MODEL,
    T_RENDERER_MODEL,
    T_AB_SERVICE,
    T_AB_MODEL,
    T_AB_LOCATION,
    T_AB_ADDRESS,
    T_AB_FIELD
};

/* sdk.SearchKind ids, and segin.models.SearchModelType ids. */
#define KIND_ERROR (-1)
#define KIND_TOWN 0
#define KIND_STREET 1
#define KIND_STREET_SORTED 2
#define KIND_HNR 3
#define MODEL_TOWN 0
#define MODEL_STREET 1
#define MODEL_HNR 2

/* sdk.SDKErrorCode ids and segin.ErrorCode ids used here. */
#define SDK_OK 0
#define SDK_NO_RESULT (-17)
#define SDK_NO_MAP (-25)
#define ERR_IO_DISK_FULL 112

/* Inverse geocoding: how far a street, a house number and a town may lie from the position. */
#define INV_STREET_RANGE 250.0
#define INV_HOUSE_RANGE 100.0
#define INV_TOWN_RANGE 15000.0
/* Arrival boards are searched this far around the destination. */
#define ARRIVAL_BOARD_RANGE 5000.0
#define ARRIVAL_BOARD_LAYER "ArrivalBoard"
#define RECENT_TOWNS_MAX 10

static char *dup0(const char *s)
{
    return strdup(s ? s : "");
}

/* What the engine keeps belongs to the data folder it was prepared on: a new folder (a new
 * installation) starts without it. Called where that state is reached. */
static void session_check(void);

/* ---- matching and small helpers ---- */

/* Case-insensitive: text is empty, or a prefix of the name or of one of its words. */
static int word_prefix(const char *name, const char *text)
{
    size_t n = strlen(text);
    if (n == 0)
        return 1;
    for (const char *p = name; *p; p++) {
        if ((p == name || p[-1] == ' ' || p[-1] == '-') && strncasecmp(p, text, n) == 0)
            return 1;
    }
    return 0;
}

/* Case-insensitive substring. */
static int contains(const char *name, const char *text)
{
    size_t n = strlen(text);
    for (const char *p = name; n == 0 || *p; p++)
        if (strncasecmp(p, text, n) == 0)
            return 1;
    return 0;
}

static Position *vehicle_position(Position *buf)
{
    int course;
    return navigation_vehicle(buf, &course) ? buf : NULL;
}

/* A boolean of the app's default SharedPreferences (def if there is no app or no value). */
static int pref_bool(JNIEnv *env, const char *key, int def)
{
    jobject app = kernel_app();
    if (app == NULL)
        return def;
    jclass pm = (*env)->FindClass(env, "android/preference/PreferenceManager");
    if (pm == NULL) {
        (*env)->ExceptionClear(env);
        return def;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, pm, "getDefaultSharedPreferences",
        "(Landroid/content/Context;)Landroid/content/SharedPreferences;");
    jobject prefs = (*env)->CallStaticObjectMethod(env, pm, get, app);
    int value = def;
    if (!(*env)->ExceptionCheck(env) && prefs != NULL) {
        jclass c = (*env)->FindClass(env, "android/content/SharedPreferences");
        jmethodID gb = (*env)->GetMethodID(env, c, "getBoolean", "(Ljava/lang/String;Z)Z");
        jstring k = jstr_new(env, key);
        value = (*env)->CallBooleanMethod(env, prefs, gb, k, (jboolean)def);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, c);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        value = def;
    }
    (*env)->DeleteLocalRef(env, prefs);
    (*env)->DeleteLocalRef(env, pm);
    return value;
}

/* ---- sdk.SearchResult: one town, street or house number hit ---- */

typedef struct SearchResult {
    Obj h;
    char *name;
    int kind, cc;
    Position pos;           /* embedded, borrowed by getPosition */
    int town, street, house; /* indices into map_data (-1: none), valid while gen == map_generation */
    int gen;
} SearchResult;

static void result_init(SearchResult *r, int kind, const char *name, int32_t x, int32_t y)
{
    memset(r, 0, sizeof(*r));
    obj_embed(r, T_SEARCH_RESULT);
    obj_embed(&r->pos, T_POSITION);
    r->name = dup0(name);
    r->kind = kind;
    r->pos.x = x;
    r->pos.y = y;
    r->town = r->street = r->house = -1;
    r->gen = map_generation;
}

/* A copy Java or a list owns. */
static SearchResult *result_copy(const SearchResult *src)
{
    SearchResult *r = obj_new(T_SEARCH_RESULT, sizeof(SearchResult));
    *r = *src;
    r->h.flags = 0;
    obj_embed(&r->pos, T_POSITION);
    r->name = dup0(src->name);
    return r;
}

static void result_clear(SearchResult *r)
{
    free(r->name);
    r->name = NULL;
}

JNIFN(jlong, sdk_SearchResult, createInstance)(JNIEnv *env, jobject self)
{
    SearchResult *r = obj_new(T_SEARCH_RESULT, sizeof(SearchResult));
    result_init(r, KIND_ERROR, "", 0, 0);
    r->h.flags = 0;
    return JPTR(r);
}

JNIFN(void, sdk_SearchResult, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    SearchResult *r = obj_get(p, T_SEARCH_RESULT);
    if (r != NULL && !(r->h.flags & OBJ_BORROWED)) {
        result_clear(r);
        obj_free(p);
    }
}

JNIFN(jlong, sdk_SearchResult, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(SearchResult);
}

JNIFN(jstring, sdk_SearchResult, getName)(JNIEnv *env, jclass cls, jlong p)
{
    SearchResult *r = obj_get(p, T_SEARCH_RESULT);
    return jstr_new(env, r ? r->name : "");
}

JNIFN(jlong, sdk_SearchResult, getPosition)(JNIEnv *env, jclass cls, jlong p)
{
    SearchResult *r = obj_get(p, T_SEARCH_RESULT);
    return r ? JPTR(&r->pos) : 0;
}

JNIFN(jint, sdk_SearchResult, getKind)(JNIEnv *env, jclass cls, jlong p)
{
    SearchResult *r = obj_get(p, T_SEARCH_RESULT);
    return r ? r->kind : KIND_ERROR;
}

JNIFN(void, sdk_SearchResult, setKind)(JNIEnv *env, jclass cls, jlong p, jint kind)
{
    SearchResult *r = obj_get(p, T_SEARCH_RESULT);
    if (r != NULL)
        r->kind = kind;
}

JNIFN(void, sdk_SearchResult, setCC)(JNIEnv *env, jclass cls, jlong p, jint cc)
{
    SearchResult *r = obj_get(p, T_SEARCH_RESULT);
    if (r != NULL)
        r->cc = cc;
}

/* ---- the address being built: country, town, street, house number ---- */

typedef struct History {
    Obj h;
    SearchResult **items;
    int n;
} History;

/* Country 0, town 1, street 2, house number 3. */
static int kind_level(int kind)
{
    switch (kind) {
    case KIND_TOWN: return 1;
    case KIND_STREET: case KIND_STREET_SORTED: return 2;
    case KIND_HNR: return 3;
    default: return 0;
    }
}

/* The history entry of a level, NULL if it has none. */
static SearchResult *history_level(const History *hist, int level)
{
    for (int i = 0; hist != NULL && i < hist->n; i++)
        if (kind_level(hist->items[i]->kind) == level)
            return hist->items[i];
    return NULL;
}

static void history_truncate(History *hist, int n)
{
    while (hist->n > n) {
        SearchResult *r = hist->items[--hist->n];
        r->h.flags = 0;
        result_clear(r);
        obj_free(JPTR(r));
    }
}

/* A result replaces the entry of its level and drops the finer ones (a new town drops the street). */
static void history_add(History *hist, const SearchResult *src)
{
    int level = kind_level(src->kind), keep = 0;
    while (keep < hist->n && kind_level(hist->items[keep]->kind) < level)
        keep++;
    history_truncate(hist, keep);
    hist->items = realloc(hist->items, (hist->n + 1) * sizeof(SearchResult *));
    SearchResult *copy = result_copy(src);
    copy->h.flags = OBJ_BORROWED;
    hist->items[hist->n++] = copy;
}

static int history_town(const History *hist)
{
    SearchResult *r = history_level(hist, 1);
    return r != NULL && r->gen == map_generation ? r->town : -1;
}

static int history_street(const History *hist)
{
    SearchResult *r = history_level(hist, 2);
    return r != NULL && r->gen == map_generation ? r->street : -1;
}

JNIFN(jlong, segin_models_SearchResultHistoryJNI, size)(JNIEnv *env, jclass cls, jlong self)
{
    History *hist = obj_get(self, T_HISTORY);
    return hist ? hist->n : 0;
}

JNIFN(jlong, segin_models_SearchResultHistoryJNI, at)(JNIEnv *env, jclass cls, jlong self, jlong i)
{
    History *hist = obj_get(self, T_HISTORY);
    return hist && i >= 0 && i < hist->n ? JPTR(hist->items[i]) : 0;
}

JNIFN(void, segin_models_SearchResultHistoryJNI, add)(JNIEnv *env, jclass cls, jlong self, jlong result)
{
    History *hist = obj_get(self, T_HISTORY);
    SearchResult *r = obj_get(result, T_SEARCH_RESULT);
    if (hist != NULL && r != NULL)
        history_add(hist, r);
}

/* ---- the town, street and house number search models ---- */

typedef struct SearchModel {
    Obj h;
    int type;               /* SearchModelType id */
    char *request;
    SearchResult *results;
    int n, selected, max;
} SearchModel;

static void model_clear(SearchModel *m)
{
    for (int i = 0; i < m->n; i++)
        result_clear(&m->results[i]);
    free(m->results);
    m->results = NULL;
    m->n = 0;
    m->selected = -1;
    str_set(&m->request, NULL);
}

static SearchResult *model_append(SearchModel *m)
{
    m->results = realloc(m->results, (m->n + 1) * sizeof(SearchResult));
    return &m->results[m->n++];
}

/* Towns chosen lately, most recent first; kept in <data>/recent_towns.txt. */
static char *recent_towns[RECENT_TOWNS_MAX];
static int nrecent_towns = -1;

static char *recent_towns_path(void)
{
    const char *dir = kernel_data_path();
    return dir[0] ? path_join(dir, "recent_towns.txt") : NULL;
}

static void recent_towns_load(void)
{
    session_check();
    if (nrecent_towns >= 0)
        return;
    nrecent_towns = 0;
    char *path = recent_towns_path();
    char *text = path ? file_read(path, NULL) : NULL;
    free(path);
    char *save = NULL;
    for (char *line = text ? strtok_r(text, "\n", &save) : NULL; line != NULL && nrecent_towns < RECENT_TOWNS_MAX;
         line = strtok_r(NULL, "\n", &save))
        recent_towns[nrecent_towns++] = strdup(line);
    free(text);
}

/* Returns 0, or -1 if the list could not be written. */
static int recent_towns_add(const char *name)
{
    recent_towns_load();
    int i = 0;
    while (i < nrecent_towns && strcmp(recent_towns[i], name) != 0)
        i++;
    if (i == nrecent_towns) {
        if (nrecent_towns == RECENT_TOWNS_MAX)
            free(recent_towns[--nrecent_towns]);
        i = nrecent_towns++;
    } else {
        free(recent_towns[i]);
    }
    memmove(&recent_towns[1], &recent_towns[0], i * sizeof(char *));
    recent_towns[0] = strdup(name);

    char *path = recent_towns_path();
    if (path == NULL)
        return 0;
    size_t len = 0;
    for (int j = 0; j < nrecent_towns; j++)
        len += strlen(recent_towns[j]) + 1;
    char *buf = malloc(len + 1), *p = buf;
    for (int j = 0; j < nrecent_towns; j++)
        p += sprintf(p, "%s\n", recent_towns[j]);
    int rc = file_write(path, buf, len);
    free(buf);
    free(path);
    return rc;
}

static int recent_rank(const char *name)
{
    recent_towns_load();
    for (int i = 0; i < nrecent_towns; i++)
        if (strcmp(recent_towns[i], name) == 0)
            return i;
    return RECENT_TOWNS_MAX;
}

/* Sorting: each result has a key (lower first), ties go by name. */
static const SearchResult *sort_results;
static const double *sort_keys;

static int by_key_then_name(const void *a, const void *b)
{
    int i = *(const int *)a, j = *(const int *)b;
    if (sort_keys[i] != sort_keys[j])
        return sort_keys[i] < sort_keys[j] ? -1 : 1;
    int c = strcasecmp(sort_results[i].name, sort_results[j].name);
    return c ? c : i - j;
}

/* Sorts the results by keys[i], the key of results[i]. */
static void model_sort(SearchModel *m, const double *keys)
{
    int *idx = malloc((m->n + 1) * sizeof(int));
    for (int i = 0; i < m->n; i++)
        idx[i] = i;
    sort_results = m->results;
    sort_keys = keys;
    qsort(idx, m->n, sizeof(int), by_key_then_name);
    SearchResult *sorted = malloc((m->n + 1) * sizeof(SearchResult));
    for (int i = 0; i < m->n; i++)
        sorted[i] = m->results[idx[i]];
    free(m->results);
    m->results = sorted;
    free(idx);
}

static void model_limit(SearchModel *m)
{
    while (m->max > 0 && m->n > m->max)
        result_clear(&m->results[--m->n]);
}

static int country_by_number(int cc)
{
    for (int i = 0; i < map_data.ncountries; i++)
        if (map_data.countries[i].numeric == cc)
            return i;
    return -1;
}

/* Towns of the history's country whose name (or postcode, for a number) starts with the text;
 * towns chosen lately first, then by name. */
static void search_towns(SearchModel *m, const char *text, const History *hist)
{
    SearchResult *c = history_level(hist, 0);
    int country = c ? country_by_number(c->cc) : -1;
    int digits = isdigit((unsigned char)text[0]);
    for (int i = 0; i < map_data.ntowns; i++) {
        const MapTown *t = &map_data.towns[i];
        if (country >= 0 && t->country != country)
            continue;
        if (digits ? strncmp(t->postcode, text, strlen(text)) != 0 : !word_prefix(t->name, text))
            continue;
        SearchResult *r = model_append(m);
        result_init(r, KIND_TOWN, t->name, t->x, t->y);
        r->town = i;
        r->cc = map_data.countries[t->country].numeric;
    }
    double *keys = malloc((m->n + 1) * sizeof(double));
    for (int i = 0; i < m->n; i++)
        keys[i] = recent_rank(m->results[i].name);
    model_sort(m, keys);
    free(keys);
}

/* Streets of the history's town whose name or one of its words starts with the text; by distance
 * (from the vehicle, else from the town centre) when the app's setting asks so, else by name. */
static void search_streets(JNIEnv *env, SearchModel *m, const char *text, const History *hist)
{
    int town = history_town(hist);
    if (town < 0)
        return;
    int byDistance = pref_bool(env, "address_search_sort_street_by_distance", 1);
    Position buf, *from = vehicle_position(&buf);
    int32_t fx = from ? from->x : map_data.towns[town].x, fy = from ? from->y : map_data.towns[town].y;
    double *keys = malloc((map_data.nstreets + 1) * sizeof(double));
    for (int i = 0; i < map_data.nstreets; i++) {
        const MapStreet *s = &map_data.streets[i];
        if (s->town != town || !word_prefix(s->name, text))
            continue;
        Position mid;
        mapdata_street_middle(i, &mid);
        keys[m->n] = byDistance ? mapdata_street_distance(i, fx, fy, NULL) : 0;
        SearchResult *r = model_append(m);
        result_init(r, byDistance ? KIND_STREET_SORTED : KIND_STREET, s->name, mid.x, mid.y);
        r->town = town;
        r->street = i;
        r->cc = map_data.countries[map_data.towns[town].country].numeric;
    }
    model_sort(m, keys);
    free(keys);
}

/* House numbers of the history's street that start with the text, in numeric order. */
static void search_houses(SearchModel *m, const char *text, const History *hist)
{
    int street = history_street(hist);
    if (street < 0)
        return;
    double *keys = malloc((map_data.nhouses + 1) * sizeof(double));
    for (int i = 0; i < map_data.nhouses; i++) {
        const MapHouse *h = &map_data.houses[i];
        if (h->street != street || strncasecmp(h->number, text, strlen(text)) != 0)
            continue;
        keys[m->n] = atof(h->number);
        SearchResult *r = model_append(m);
        result_init(r, KIND_HNR, h->number, h->x, h->y);
        r->town = map_data.streets[street].town;
        r->street = street;
        r->house = i;
        r->cc = map_data.countries[map_data.towns[r->town].country].numeric;
    }
    model_sort(m, keys);
    free(keys);
}

JNIFN(void, segin_models_SearchModelJNI, search)(JNIEnv *env, jclass cls, jlong self, jstring text, jlong history, jlong obs)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    if (m == NULL)
        return;
    History *hist = obj_get(history, T_HISTORY);
    char *t = jstr_dup(env, text);
    model_clear(m);
    m->request = t ? t : strdup("");
    if (m->type == MODEL_TOWN)
        search_towns(m, m->request, hist);
    else if (m->type == MODEL_STREET)
        search_streets(env, m, m->request, hist);
    else if (m->type == MODEL_HNR)
        search_houses(m, m->request, hist);
    model_limit(m);
    observer_finished(env, obs, m->n > 0 ? ERR_NONE : ERR_NO_RESULT_FOUND, m->n);
}

JNIFN(jlong, segin_models_SearchModelJNI, getResult)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    return m && i >= 0 && i < m->n ? JPTR(result_copy(&m->results[i])) : 0;
}

JNIFN(jint, segin_models_SearchModelJNI, count)(JNIEnv *env, jclass cls, jlong self)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    return m ? m->n : 0;
}

JNIFN(jstring, segin_models_SearchModelJNI, getRequest)(JNIEnv *env, jclass cls, jlong self)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    return jstr_new(env, m ? m->request : "");
}

JNIFN(jint, segin_models_SearchModelJNI, getMaxSearchResults)(JNIEnv *env, jclass cls, jlong self)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    return m ? m->max : 0;
}

JNIFN(void, segin_models_SearchModelJNI, setMaxSearchResults)(JNIEnv *env, jclass cls, jlong self, jint max)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    if (m != NULL)
        m->max = max;
}

JNIFN(jint, segin_models_SearchModelJNI, getSelectedIndex)(JNIEnv *env, jclass cls, jlong self)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    return m ? m->selected : -1;
}

JNIFN(void, segin_models_SearchModelJNI, setSelectedIndex)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    if (m != NULL)
        m->selected = i >= 0 && i < m->n ? i : -1;
}

JNIFN(void, segin_models_SearchModelJNI, deleteSearchResult)(JNIEnv *env, jclass cls, jlong self)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    if (m != NULL)
        model_clear(m);
}

/* Commits the selected result: a chosen town goes to the list of recent towns (written to disk). */
JNIFN(void, segin_models_SearchModelJNI, writeSelection)(JNIEnv *env, jclass cls, jlong self, jlong history)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    if (m == NULL || m->selected < 0 || m->type != MODEL_TOWN)
        return;
    if (recent_towns_add(m->results[m->selected].name) != 0)
        throw_error(env, EXC("DiskFullException"), ERR_IO_DISK_FULL, "recent towns not written");
}

JNIFN(jint, segin_models_SearchModelJNI, getType)(JNIEnv *env, jclass cls, jlong self)
{
    SearchModel *m = obj_get(self, T_SEARCH_MODEL);
    return m ? m->type : -1;
}

/* No step opens the next one by itself: the summary screen offers each. */
JNIFN(jboolean, segin_models_SearchModelJNI, useShortCut)(JNIEnv *env, jclass cls, jlong self)
{
    return JNI_FALSE;
}

/* ---- AddressModelFactory: the three models, the current one and the address history ---- */

typedef struct Factory {
    Obj h;
    SearchModel models[3];
    History history;
    SearchModel *current;
    SearchModel **back;      /* the models that were current before, last on top */
    int nback;
} Factory;

static Factory *factory_obj;

static Factory *factory(void)
{
    session_check();
    Factory *f = factory_obj;
    if (f == NULL) {
        f = obj_new(T_FACTORY, sizeof(Factory));
        f->h.flags = OBJ_BORROWED;
        for (int i = 0; i < 3; i++) {
            obj_embed(&f->models[i], T_SEARCH_MODEL);
            f->models[i].type = i;
            f->models[i].selected = -1;
            f->models[i].max = 100;
        }
        obj_embed(&f->history, T_HISTORY);
        f->current = &f->models[MODEL_TOWN];
        factory_obj = f;
    }
    return f;
}

jlong address_model_factory_handle(void)
{
    return JPTR(factory());
}

JNIFN(jlong, segin_models_AddressModelFactoryJNI, getCurrentSearchModel)(JNIEnv *env, jclass cls, jlong self)
{
    Factory *f = obj_get(self, T_FACTORY);
    return f && f->current ? JPTR(f->current) : 0;
}

JNIFN(void, segin_models_AddressModelFactoryJNI, setCurrentSearch)(JNIEnv *env, jclass cls, jlong self, jlong model)
{
    Factory *f = obj_get(self, T_FACTORY);
    SearchModel *m = obj_get(model, T_SEARCH_MODEL);
    if (f == NULL || m == NULL || m == f->current)
        return;
    f->back = realloc(f->back, (f->nback + 1) * sizeof(SearchModel *));
    f->back[f->nback++] = f->current;
    f->current = m;
}

/* The steps that may follow the address so far: the town after the country, the street after a
 * town that has streets, the house number after a street that has numbers. */
JNIFN(jlongArray, segin_models_AddressModelFactoryJNI, getNextModel)(JNIEnv *env, jclass cls, jlong self)
{
    Factory *f = obj_get(self, T_FACTORY);
    jlong next[1];
    int n = 0;
    if (f != NULL) {
        int level = f->history.n ? kind_level(f->history.items[f->history.n - 1]->kind) : 0;
        if (level == 0) {
            next[n++] = JPTR(&f->models[MODEL_TOWN]);
        } else if (level == 1) {
            int town = history_town(&f->history);
            for (int i = 0; town >= 0 && n == 0 && i < map_data.nstreets; i++)
                if (map_data.streets[i].town == town)
                    next[n++] = JPTR(&f->models[MODEL_STREET]);
        } else if (level == 2) {
            int street = history_street(&f->history);
            for (int i = 0; street >= 0 && n == 0 && i < map_data.nhouses; i++)
                if (map_data.houses[i].street == street)
                    next[n++] = JPTR(&f->models[MODEL_HNR]);
        }
    }
    jlongArray a = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, a, 0, n, next);
    return a;
}

JNIFN(jlong, segin_models_AddressModelFactoryJNI, getSearchModelOfType)(JNIEnv *env, jclass cls, jlong self, jint type)
{
    Factory *f = obj_get(self, T_FACTORY);
    return f && type >= 0 && type < 3 ? JPTR(&f->models[type]) : 0;
}

JNIFN(jlong, segin_models_AddressModelFactoryJNI, getSearchHistory)(JNIEnv *env, jclass cls, jlong self)
{
    Factory *f = obj_get(self, T_FACTORY);
    return f ? JPTR(&f->history) : 0;
}

JNIFN(void, segin_models_AddressModelFactoryJNI, goBackInModelHistory)(JNIEnv *env, jclass cls, jlong self)
{
    Factory *f = obj_get(self, T_FACTORY);
    if (f != NULL && f->nback > 0)
        f->current = f->back[--f->nback];
}

JNIFN(void, segin_models_AddressModelFactoryJNI, reset)(JNIEnv *env, jclass cls, jlong self)
{
    Factory *f = obj_get(self, T_FACTORY);
    if (f == NULL)
        return;
    for (int i = 0; i < 3; i++)
        model_clear(&f->models[i]);
    history_truncate(&f->history, 0);
    f->nback = 0;
    f->current = &f->models[MODEL_TOWN];
}

/* ---- sdk.Address ---- */

typedef struct Address {
    Obj h;
    char *cc, *postcode, *town, *street, *hnr;
} Address;

static Address *address_new(void)
{
    return obj_new(T_ADDRESS, sizeof(Address));
}

static Address *address_copy(const Address *src)
{
    Address *a = address_new();
    a->cc = dup0(src->cc);
    a->postcode = dup0(src->postcode);
    a->town = dup0(src->town);
    a->street = dup0(src->street);
    a->hnr = dup0(src->hnr);
    return a;
}

static void address_clear(Address *a)
{
    free(a->cc);
    free(a->postcode);
    free(a->town);
    free(a->street);
    free(a->hnr);
    a->cc = a->postcode = a->town = a->street = a->hnr = NULL;
}

JNIFN(jlong, sdk_Address, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(address_new());
}

JNIFN(void, sdk_Address, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    Address *a = obj_get(p, T_ADDRESS);
    if (a != NULL && !(a->h.flags & OBJ_BORROWED)) {
        address_clear(a);
        obj_free(p);
    }
}

JNIFN(jlong, sdk_Address, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(Address);
}

#define ADDRESS_FIELD(Get, Set, field) \
    JNIFN(jstring, sdk_Address, Get)(JNIEnv *env, jclass cls, jlong p) \
    { \
        Address *a = obj_get(p, T_ADDRESS); \
        return jstr_new(env, a ? a->field : ""); \
    } \
    JNIFN(void, sdk_Address, Set)(JNIEnv *env, jclass cls, jlong p, jstring v) \
    { \
        Address *a = obj_get(p, T_ADDRESS); \
        if (a != NULL) { \
            free(a->field); \
            a->field = jstr_dup(env, v); \
        } \
    }

ADDRESS_FIELD(getCc, setCc, cc)
ADDRESS_FIELD(getPostcode, setPostcode, postcode)
ADDRESS_FIELD(getTown, setTown, town)
ADDRESS_FIELD(getStreet, setStreet, street)
ADDRESS_FIELD(getHnr, setHnr, hnr)

/* ---- geocoding and inverse geocoding ---- */

static int name_equal_or_prefix(const char *name, const char *text, int exact)
{
    return exact ? strcasecmp(name, text) == 0 : strncasecmp(name, text, strlen(text)) == 0;
}

/* The best index among candidates: an exact name match wins over a prefix match. */
static int pick(int current, const char *currentName, int candidate, const char *name, const char *text)
{
    if (current < 0)
        return candidate;
    return strcasecmp(name, text) == 0 && strcasecmp(currentName, text) != 0 ? candidate : current;
}

static void fill_address(Address *a, int town, int street, int house)
{
    address_clear(a);
    const MapTown *t = town >= 0 ? &map_data.towns[town] : NULL;
    a->cc = dup0(t ? map_data.countries[t->country].code : "");
    a->postcode = dup0(t ? t->postcode : "");
    a->town = dup0(t ? t->name : "");
    a->street = dup0(street >= 0 ? map_data.streets[street].name : "");
    a->hnr = dup0(house >= 0 ? map_data.houses[house].number : "");
}

/* Finds an address: the country by code (empty: any), the town by postcode and/or name, then the
 * street and the house number in it. The position is the house's, else the middle of the street,
 * else the town's; what can't be found stays empty in the answer. Returns 0 if no town was found. */
static int geocode(const char *cc, const char *postcode, const char *town, const char *street,
    const char *hnr, int exact, Position *pos, Address *out)
{
    cc = cc ? cc : "";
    postcode = postcode ? postcode : "";
    town = town ? town : "";
    street = street ? street : "";
    hnr = hnr ? hnr : "";
    int t = -1, s = -1, h = -1;
    for (int i = 0; i < map_data.ntowns; i++) {
        const MapTown *mt = &map_data.towns[i];
        const MapCountry *c = &map_data.countries[mt->country];
        if (cc[0] && strcasecmp(c->iso2, cc) && strcasecmp(c->iso3, cc) && strcasecmp(c->code, cc))
            continue;
        if (postcode[0] && strcmp(mt->postcode, postcode) != 0)
            continue;
        if (town[0] && !name_equal_or_prefix(mt->name, town, exact))
            continue;
        if (!postcode[0] && !town[0])
            continue;
        t = pick(t, t >= 0 ? map_data.towns[t].name : "", i, mt->name, town);
    }
    if (t < 0)
        return 0;
    for (int i = 0; street[0] && i < map_data.nstreets; i++)
        if (map_data.streets[i].town == t && name_equal_or_prefix(map_data.streets[i].name, street, exact))
            s = pick(s, s >= 0 ? map_data.streets[s].name : "", i, map_data.streets[i].name, street);
    for (int i = 0; s >= 0 && hnr[0] && i < map_data.nhouses; i++)
        if (map_data.houses[i].street == s && strcasecmp(map_data.houses[i].number, hnr) == 0)
            h = i;
    if (h >= 0) {
        pos->x = map_data.houses[h].x;
        pos->y = map_data.houses[h].y;
    } else if (s >= 0) {
        mapdata_street_middle(s, pos);
    } else {
        pos->x = map_data.towns[t].x;
        pos->y = map_data.towns[t].y;
    }
    fill_address(out, t, s, h);
    return 1;
}

/* The address at a position: the nearest street within INV_STREET_RANGE with its town and the
 * nearest of its house numbers within INV_HOUSE_RANGE; away from streets the nearest town within
 * INV_TOWN_RANGE. pos gets the point found (house, foot point on the street, or town). */
static int inverse_geocode(int32_t x, int32_t y, Position *pos, Address *out)
{
    double dist;
    int street = mapdata_nearest_street(x, y, &dist), house = -1, town;
    if (street >= 0 && dist <= INV_STREET_RANGE) {
        mapdata_street_distance(street, x, y, pos);
        house = mapdata_nearest_house(street, x, y, &dist);
        if (house >= 0 && dist > INV_HOUSE_RANGE)
            house = -1;
        if (house >= 0) {
            pos->x = map_data.houses[house].x;
            pos->y = map_data.houses[house].y;
        }
        town = map_data.streets[street].town;
    } else {
        street = -1;
        town = mapdata_nearest_town(x, y);
        if (town < 0 || merc_distance(x, y, map_data.towns[town].x, map_data.towns[town].y) > INV_TOWN_RANGE) {
            fill_address(out, -1, -1, -1);
            return 0;
        }
        pos->x = map_data.towns[town].x;
        pos->y = map_data.towns[town].y;
    }
    fill_address(out, town, street, house);
    return 1;
}

/* segin GeoCodeModel / InverseGeoCodeModel: the last answer, read back in the observer. */
typedef struct GeoModel {
    Obj h;
    Position pos;
    Address address;
    int found;
} GeoModel;

static GeoModel *geo_model_new(int type)
{
    GeoModel *g = obj_new(type, sizeof(GeoModel));
    obj_embed(&g->pos, T_POSITION);
    obj_embed(&g->address, T_ADDRESS);
    return g;
}

static jlong geo_model_singleton(GeoModel **g, int type)
{
    if (*g == NULL) {
        *g = geo_model_new(type);
        (*g)->h.flags = OBJ_BORROWED;
    }
    return JPTR(*g);
}

jlong geo_code_model_handle(void)
{
    static GeoModel *g;
    return geo_model_singleton(&g, T_GEOCODE_MODEL);
}

jlong inverse_geo_code_model_handle(void)
{
    static GeoModel *g;
    return geo_model_singleton(&g, T_INVGEOCODE_MODEL);
}

static void geo_model_delete(jlong p, int type)
{
    GeoModel *g = obj_get(p, type);
    if (g != NULL && !(g->h.flags & OBJ_BORROWED)) {
        address_clear(&g->address);
        obj_free(p);
    }
}

static jlong geo_model_position(jlong self, int type)
{
    GeoModel *g = obj_get(self, type);
    return g && g->found ? JPTR(position_new(g->pos.x, g->pos.y)) : 0;
}

static jlong geo_model_address(jlong self, int type)
{
    GeoModel *g = obj_get(self, type);
    return g && g->found ? JPTR(address_copy(&g->address)) : 0;
}

JNIFN(jlong, segin_models_GeoCodeModelJNI, newGeoCodeModel)(JNIEnv *env, jclass cls)
{
    return JPTR(geo_model_new(T_GEOCODE_MODEL));
}

JNIFN(void, segin_models_GeoCodeModelJNI, deleteGeoCodeModel)(JNIEnv *env, jclass cls, jlong self)
{
    geo_model_delete(self, T_GEOCODE_MODEL);
}

JNIFN(void, segin_models_GeoCodeModelJNI, search)(JNIEnv *env, jclass cls, jlong self, jstring cc, jboolean exact,
    jstring postcode, jstring town, jstring street, jstring hnr, jlong obs)
{
    GeoModel *g = obj_get(self, T_GEOCODE_MODEL);
    if (g == NULL)
        return;
    char *c = jstr_dup(env, cc), *p = jstr_dup(env, postcode), *t = jstr_dup(env, town);
    char *s = jstr_dup(env, street), *h = jstr_dup(env, hnr);
    g->found = geocode(c, p, t, s, h, exact, &g->pos, &g->address);
    free(c);
    free(p);
    free(t);
    free(s);
    free(h);
    observer_finished(env, obs, g->found ? ERR_NONE : ERR_NO_RESULT_FOUND, g->found);
}

JNIFN(jlong, segin_models_GeoCodeModelJNI, getPositionResult)(JNIEnv *env, jclass cls, jlong self)
{
    return geo_model_position(self, T_GEOCODE_MODEL);
}

JNIFN(jlong, segin_models_GeoCodeModelJNI, getAddressResult)(JNIEnv *env, jclass cls, jlong self)
{
    return geo_model_address(self, T_GEOCODE_MODEL);
}

JNIFN(jlong, segin_models_InverseGeoCodeModelJNI, newInverseGeoCodeModel)(JNIEnv *env, jclass cls)
{
    return JPTR(geo_model_new(T_INVGEOCODE_MODEL));
}

JNIFN(void, segin_models_InverseGeoCodeModelJNI, deleteInverseGeoCodeModel)(JNIEnv *env, jclass cls, jlong self)
{
    geo_model_delete(self, T_INVGEOCODE_MODEL);
}

JNIFN(void, segin_models_InverseGeoCodeModelJNI, search)(JNIEnv *env, jclass cls, jlong self, jlong pos, jlong obs)
{
    GeoModel *g = obj_get(self, T_INVGEOCODE_MODEL);
    Position *p = obj_get(pos, T_POSITION);
    if (g == NULL)
        return;
    g->found = p != NULL && inverse_geocode(p->x, p->y, &g->pos, &g->address);
    observer_finished(env, obs, g->found ? ERR_NONE : ERR_NO_RESULT_FOUND, g->found);
}

JNIFN(jlong, segin_models_InverseGeoCodeModelJNI, getPositionResult)(JNIEnv *env, jclass cls, jlong self)
{
    return geo_model_position(self, T_INVGEOCODE_MODEL);
}

JNIFN(jlong, segin_models_InverseGeoCodeModelJNI, getAddressResult)(JNIEnv *env, jclass cls, jlong self)
{
    return geo_model_address(self, T_INVGEOCODE_MODEL);
}

/* NavigationSDK's geocoding: a result handle holding the address, the position and the error. */
typedef struct GeoResult {
    Obj h;
    Address address;
    Position pos;
    int error;
} GeoResult;

static GeoResult *geo_result_new(void)
{
    GeoResult *r = obj_new(T_GEOCODE_RESULT, sizeof(GeoResult));
    obj_embed(&r->address, T_ADDRESS);
    obj_embed(&r->pos, T_POSITION);
    return r;
}

JNIFN(jlong, sdk_NavigationSDK, SDKGeoCodeJNI)(JNIEnv *env, jclass cls, jlong address)
{
    Address *a = obj_get(address, T_ADDRESS);
    GeoResult *r = geo_result_new();
    if (map_data.ntowns == 0)
        r->error = SDK_NO_MAP;
    else if (a == NULL || !geocode(a->cc, a->postcode, a->town, a->street, a->hnr, 0, &r->pos, &r->address))
        r->error = SDK_NO_RESULT;
    return JPTR(r);
}

JNIFN(jlong, sdk_NavigationSDK, SDKInverseGeoCodeJNI)(JNIEnv *env, jclass cls, jlong position)
{
    Position *p = obj_get(position, T_POSITION);
    GeoResult *r = geo_result_new();
    if (map_data.ntowns == 0)
        r->error = SDK_NO_MAP;
    else if (p == NULL || !inverse_geocode(p->x, p->y, &r->pos, &r->address))
        r->error = SDK_NO_RESULT;
    return JPTR(r);
}

/* Address and position are copies Java owns; the handle itself is freed by destroy. */
JNIFN(jlongArray, sdk_NavigationSDK, SDKGetGeoCodeResultJNI)(JNIEnv *env, jclass cls, jlong handle)
{
    GeoResult *r = obj_get(handle, T_GEOCODE_RESULT);
    jlong v[3] = { 0, 0, SDK_NO_RESULT };
    if (r != NULL) {
        v[0] = JPTR(address_copy(&r->address));
        v[1] = JPTR(position_new(r->pos.x, r->pos.y));
        v[2] = r->error;
    }
    jlongArray a = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, a, 0, 3, v);
    return a;
}

JNIFN(void, sdk_NavigationSDK, SDKDestroyGeoCodeResultJNI)(JNIEnv *env, jclass cls, jlong handle)
{
    GeoResult *r = obj_get(handle, T_GEOCODE_RESULT);
    if (r != NULL) {
        address_clear(&r->address);
        obj_free(handle);
    }
}

/* ---- countries ---- */

typedef struct Country {
    Obj h;
    int index;              /* into map_data.countries */
} Country;

typedef struct CountryModel {
    Obj h;
    Country *list;          /* by name */
    int n, selected, gen;
} CountryModel;

static const MapCountry *country_data(const Country *c)
{
    return c->index < map_data.ncountries ? &map_data.countries[c->index] : NULL;
}

static int by_country_name(const void *a, const void *b)
{
    return strcasecmp(map_data.countries[((const Country *)a)->index].name,
        map_data.countries[((const Country *)b)->index].name);
}

/* Rebuilds the list from the loaded maps, keeping the selected country; without a selection the
 * country of the town nearest the vehicle (or the first) is selected. */
static void countries_update(CountryModel *m)
{
    const char *selected = m->selected >= 0 && m->selected < m->n && country_data(&m->list[m->selected])
        ? country_data(&m->list[m->selected])->iso2 : NULL;
    char *keep = selected && m->gen == map_generation ? strdup(selected) : NULL;
    free(m->list);
    m->n = map_data.ncountries;
    m->list = malloc((m->n + 1) * sizeof(Country));
    for (int i = 0; i < m->n; i++) {
        obj_embed(&m->list[i], T_COUNTRY);
        m->list[i].index = i;
    }
    qsort(m->list, m->n, sizeof(Country), by_country_name);
    m->gen = map_generation;
    m->selected = m->n ? 0 : -1;
    Position buf, *v = vehicle_position(&buf);
    int town = v ? mapdata_nearest_town(v->x, v->y) : -1;
    for (int i = 0; i < m->n; i++) {
        if (keep ? strcmp(map_data.countries[m->list[i].index].iso2, keep) == 0
                 : town >= 0 && map_data.towns[town].country == m->list[i].index)
            m->selected = i;
    }
    free(keep);
}

jlong country_model_handle(void)
{
    static CountryModel *m;
    if (m == NULL) {
        m = obj_new(T_COUNTRY_MODEL, sizeof(CountryModel));
        m->h.flags = OBJ_BORROWED;
        m->selected = -1;
        countries_update(m);
    }
    return JPTR(m);
}

JNIFN(jlong, segin_models_CountryModelJNI, newCountryModel)(JNIEnv *env, jclass cls)
{
    CountryModel *m = obj_new(T_COUNTRY_MODEL, sizeof(CountryModel));
    m->selected = -1;
    countries_update(m);
    return JPTR(m);
}

JNIFN(void, segin_models_CountryModelJNI, deleteCountryModel)(JNIEnv *env, jclass cls, jlong self)
{
    CountryModel *m = obj_get(self, T_COUNTRY_MODEL);
    if (m != NULL && !(m->h.flags & OBJ_BORROWED)) {
        free(m->list);
        obj_free(self);
    }
}

JNIFN(void, segin_models_CountryModelJNI, updateCountries)(JNIEnv *env, jclass cls, jlong self)
{
    CountryModel *m = obj_get(self, T_COUNTRY_MODEL);
    if (m != NULL)
        countries_update(m);
}

JNIFN(jint, segin_models_CountryModelJNI, count)(JNIEnv *env, jclass cls, jlong self)
{
    CountryModel *m = obj_get(self, T_COUNTRY_MODEL);
    return m ? m->n : 0;
}

JNIFN(jint, segin_models_CountryModelJNI, getSelected)(JNIEnv *env, jclass cls, jlong self)
{
    CountryModel *m = obj_get(self, T_COUNTRY_MODEL);
    return m ? m->selected : -1;
}

JNIFN(void, segin_models_CountryModelJNI, select)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    CountryModel *m = obj_get(self, T_COUNTRY_MODEL);
    if (m != NULL && i >= 0 && i < m->n)
        m->selected = i;
}

JNIFN(jlong, segin_models_CountryModelJNI, getCountry)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    CountryModel *m = obj_get(self, T_COUNTRY_MODEL);
    return m && i >= 0 && i < m->n ? JPTR(&m->list[i]) : 0;
}

JNIFN(void, segin_CountryJNI, deleteCountry)(JNIEnv *env, jclass cls, jlong self)
{
    obj_free(self);
}

JNIFN(jstring, segin_CountryJNI, getIso3166a2)(JNIEnv *env, jclass cls, jlong self)
{
    Country *c = obj_get(self, T_COUNTRY);
    return jstr_new(env, c && country_data(c) ? country_data(c)->iso2 : "");
}

JNIFN(jstring, segin_CountryJNI, getName)(JNIEnv *env, jclass cls, jlong self)
{
    Country *c = obj_get(self, T_COUNTRY);
    return jstr_new(env, c && country_data(c) ? country_data(c)->name : "");
}

/* The map names countries itself: no string resource id. */
JNIFN(jint, segin_CountryJNI, getStringId)(JNIEnv *env, jclass cls, jlong self)
{
    return 0;
}

JNIFN(jshort, segin_CountryJNI, getPtvCode)(JNIEnv *env, jclass cls, jlong self)
{
    Country *c = obj_get(self, T_COUNTRY);
    return (jshort)(c && country_data(c) ? country_data(c)->numeric : 0);
}

/* The plain map has no road classes. */
JNIFN(jboolean, segin_CountryJNI, isMajorRoad)(JNIEnv *env, jclass cls, jlong self)
{
    return JNI_FALSE;
}

JNIFN(jshort, segin_CountryJNI, getMapIndex)(JNIEnv *env, jclass cls, jlong self)
{
    Country *c = obj_get(self, T_COUNTRY);
    return (jshort)(c && country_data(c) ? mapdata_package_of_country(c->index) : -1);
}

/* ---- POI results, requests and filters ---- */

PoiResult *poi_result_new(int poi, int distance)
{
    const MapPOI *p = &map_data.pois[poi];
    PoiResult *r = obj_new(T_POI_RESULT, sizeof(PoiResult));
    r->name = dup0(p->name);
    r->description = dup0(p->description);
    r->icon = dup0(map_data.layers[p->layer].icon);
    obj_embed(&r->pos, T_POSITION);
    obj_embed(&r->lot, T_POSITION);
    r->pos.x = r->lot.x = p->x;
    r->pos.y = r->lot.y = p->y;
    r->distance = distance;
    return r;
}

static PoiResult *poi_result_copy(const PoiResult *src)
{
    PoiResult *r = obj_new(T_POI_RESULT, sizeof(PoiResult));
    *r = *src;
    r->h.flags = 0;
    r->name = dup0(src->name);
    r->description = dup0(src->description);
    r->icon = dup0(src->icon);
    obj_embed(&r->pos, T_POSITION);
    obj_embed(&r->lot, T_POSITION);
    return r;
}

static void poi_result_free(PoiResult *r)
{
    free(r->name);
    free(r->description);
    free(r->icon);
    r->h.flags = 0;
    obj_free(JPTR(r));
}

JNIFN(jlong, sdk_POISearchResult, createInstance)(JNIEnv *env, jobject self)
{
    PoiResult *r = obj_new(T_POI_RESULT, sizeof(PoiResult));
    obj_embed(&r->pos, T_POSITION);
    obj_embed(&r->lot, T_POSITION);
    return JPTR(r);
}

JNIFN(void, sdk_POISearchResult, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    if (r != NULL && !(r->h.flags & OBJ_BORROWED))
        poi_result_free(r);
}

JNIFN(jlong, sdk_POISearchResult, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(PoiResult);
}

JNIFN(jstring, sdk_POISearchResult, getName)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return jstr_new(env, r ? r->name : "");
}

JNIFN(jstring, sdk_POISearchResult, getDescription)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return jstr_new(env, r ? r->description : "");
}

JNIFN(jstring, sdk_POISearchResult, getIconName)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return jstr_new(env, r ? r->icon : "");
}

JNIFN(jlong, sdk_POISearchResult, getPos)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return r ? JPTR(&r->pos) : 0;
}

JNIFN(jlong, sdk_POISearchResult, getPosLotPoint)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return r ? JPTR(&r->lot) : 0;
}

JNIFN(jint, sdk_POISearchResult, getDistance)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return r ? r->distance : 0;
}

JNIFN(jint, sdk_POISearchResult, getDistanceStartToLotPoint)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return r ? r->distStartToLot : 0;
}

JNIFN(jint, sdk_POISearchResult, getDistanceLotPointToPOI)(JNIEnv *env, jclass cls, jlong p)
{
    PoiResult *r = obj_get(p, T_POI_RESULT);
    return r ? r->distLotToPoi : 0;
}

typedef struct PoiRequest {
    Obj h;
    char *name;
    Position pos;
    int hasPos, range, kind;
} PoiRequest;

JNIFN(jlong, sdk_POISearchRequest, createInstance)(JNIEnv *env, jobject self)
{
    PoiRequest *r = obj_new(T_POI_REQUEST, sizeof(PoiRequest));
    obj_embed(&r->pos, T_POSITION);
    return JPTR(r);
}

JNIFN(void, sdk_POISearchRequest, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    PoiRequest *r = obj_get(p, T_POI_REQUEST);
    if (r != NULL) {
        free(r->name);
        obj_free(p);
    }
}

JNIFN(jlong, sdk_POISearchRequest, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(PoiRequest);
}

JNIFN(void, sdk_POISearchRequest, set)(JNIEnv *env, jclass cls, jlong p, jstring name, jlong pos, jint range, jint kind)
{
    PoiRequest *r = obj_get(p, T_POI_REQUEST);
    Position *at = obj_get(pos, T_POSITION);
    if (r == NULL)
        return;
    free(r->name);
    r->name = jstr_dup(env, name);
    r->hasPos = at != NULL;
    if (at != NULL) {
        r->pos.x = at->x;
        r->pos.y = at->y;
    }
    r->range = range;
    r->kind = kind;
}

JNIFN(jlong, sdk_POISearchFilter, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(obj_new(T_POI_FILTER, sizeof(PoiFilter)));
}

JNIFN(void, sdk_POISearchFilter, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    PoiFilter *f = obj_get(p, T_POI_FILTER);
    if (f != NULL) {
        free(f->layers);
        free(f->widths);
        obj_free(p);
    }
}

JNIFN(jlong, sdk_POISearchFilter, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(PoiFilter);
}

static jintArray int_array(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    jint *buf = malloc((n + 1) * sizeof(jint));
    for (int i = 0; i < n; i++)
        buf[i] = v[i];
    (*env)->SetIntArrayRegion(env, a, 0, n, buf);
    free(buf);
    return a;
}

static void set_int_array(JNIEnv *env, jintArray a, int **v, int *n)
{
    free(*v);
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    *v = malloc((*n + 1) * sizeof(int));
    jint *buf = malloc((*n + 1) * sizeof(jint));
    if (*n)
        (*env)->GetIntArrayRegion(env, a, 0, *n, buf);
    for (int i = 0; i < *n; i++)
        (*v)[i] = buf[i];
    free(buf);
}

JNIFN(jintArray, sdk_POISearchFilter, getLayerIDs)(JNIEnv *env, jclass cls, jlong p)
{
    PoiFilter *f = obj_get(p, T_POI_FILTER);
    return int_array(env, f ? f->layers : NULL, f ? f->nlayers : 0);
}

JNIFN(void, sdk_POISearchFilter, setLayerIDs)(JNIEnv *env, jclass cls, jlong p, jintArray v)
{
    PoiFilter *f = obj_get(p, T_POI_FILTER);
    if (f != NULL)
        set_int_array(env, v, &f->layers, &f->nlayers);
}

JNIFN(jintArray, sdk_POISearchFilter, getCorridorSearchWidths)(JNIEnv *env, jclass cls, jlong p)
{
    PoiFilter *f = obj_get(p, T_POI_FILTER);
    return int_array(env, f ? f->widths : NULL, f ? f->nwidths : 0);
}

JNIFN(void, sdk_POISearchFilter, setCorridorSearchWidths)(JNIEnv *env, jclass cls, jlong p, jintArray v)
{
    PoiFilter *f = obj_get(p, T_POI_FILTER);
    if (f != NULL)
        set_int_array(env, v, &f->widths, &f->nwidths);
}

/* ---- POI search around a position ---- */

typedef struct PoiHit { int poi; double dist; } PoiHit;

static int by_distance(const void *a, const void *b)
{
    const PoiHit *x = a, *y = b;
    if (x->dist != y->dist)
        return x->dist < y->dist ? -1 : 1;
    return strcasecmp(map_data.pois[x->poi].name, map_data.pois[y->poi].name);
}

/* POIs of a layer (any layer if it is no layer index) whose name contains the text, within range
 * meters of the position (range <= 0 or no position: anywhere), nearest first, at most max (<= 0:
 * all). Returns the number of hits in *hits (malloc'ed). */
static int poi_search(int layer, const char *text, const Position *around, int range, int max, PoiHit **hits)
{
    int n = 0;
    *hits = malloc((map_data.npois + 1) * sizeof(PoiHit));
    int anyLayer = layer < 0 || layer >= map_data.nlayers;
    for (int i = 0; i < map_data.npois; i++) {
        const MapPOI *p = &map_data.pois[i];
        if ((!anyLayer && p->layer != layer) || !contains(p->name, text ? text : ""))
            continue;
        double dist = around ? merc_distance(around->x, around->y, p->x, p->y) : 0;
        if (around && range > 0 && dist > range)
            continue;
        (*hits)[n++] = (PoiHit) { i, dist };
    }
    qsort(*hits, n, sizeof(PoiHit), by_distance);
    return max > 0 && n > max ? max : n;
}

typedef struct PoiModel {
    Obj h;
    char *request;
    PoiResult **results;
    int n, selected, max;
} PoiModel;

static void poi_model_clear(PoiModel *m)
{
    for (int i = 0; i < m->n; i++)
        poi_result_free(m->results[i]);
    free(m->results);
    m->results = NULL;
    m->n = 0;
    m->selected = -1;
    str_set(&m->request, NULL);
}

static PoiModel *poi_model_new(void)
{
    PoiModel *m = obj_new(T_POI_MODEL, sizeof(PoiModel));
    m->selected = -1;
    m->max = 100;
    return m;
}

static PoiModel *poi_model_obj;

jlong poi_search_model_handle(void)
{
    session_check();
    if (poi_model_obj == NULL) {
        poi_model_obj = poi_model_new();
        poi_model_obj->h.flags = OBJ_BORROWED;
    }
    return JPTR(poi_model_obj);
}

JNIFN(jlong, segin_models_POISearchModelJNI, newPOISearchModel)(JNIEnv *env, jclass cls)
{
    return JPTR(poi_model_new());
}

JNIFN(void, segin_models_POISearchModelJNI, deletePOISearchModel)(JNIEnv *env, jclass cls, jlong self)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    if (m != NULL && !(m->h.flags & OBJ_BORROWED)) {
        poi_model_clear(m);
        obj_free(self);
    }
}

/* searchFlags is the layer's index in the POI layer list; limit the search radius in meters.
 * Without a position the search runs around the vehicle. */
JNIFN(void, segin_models_POISearchModelJNI, search)(JNIEnv *env, jclass cls, jlong self, jstring text, jint layer,
    jlong around, jint limit, jlong obs)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    if (m == NULL)
        return;
    Position buf, *at = obj_get(around, T_POSITION);
    if (at == NULL)
        at = vehicle_position(&buf);
    poi_model_clear(m);
    m->request = jstr_dup(env, text);
    PoiHit *hits;
    int n = poi_search(layer, m->request, at, limit, m->max, &hits);
    m->results = malloc((n + 1) * sizeof(PoiResult *));
    for (int i = 0; i < n; i++)
        m->results[m->n++] = poi_result_new(hits[i].poi, (int)lround(hits[i].dist));
    free(hits);
    observer_finished(env, obs, m->n > 0 ? ERR_NONE : ERR_NO_RESULT_FOUND, m->n);
}

JNIFN(jlong, segin_models_POISearchModelJNI, getResult)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    return m && i >= 0 && i < m->n ? JPTR(poi_result_copy(m->results[i])) : 0;
}

JNIFN(jint, segin_models_POISearchModelJNI, count)(JNIEnv *env, jclass cls, jlong self)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    return m ? m->n : 0;
}

JNIFN(jstring, segin_models_POISearchModelJNI, getRequest)(JNIEnv *env, jclass cls, jlong self)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    return jstr_new(env, m ? m->request : "");
}

JNIFN(jint, segin_models_POISearchModelJNI, getMaxSearchResults)(JNIEnv *env, jclass cls, jlong self)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    return m ? m->max : 0;
}

JNIFN(void, segin_models_POISearchModelJNI, setMaxSearchResults)(JNIEnv *env, jclass cls, jlong self, jint max)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    if (m != NULL)
        m->max = max;
}

JNIFN(jint, segin_models_POISearchModelJNI, getSelectedIndex)(JNIEnv *env, jclass cls, jlong self)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    return m ? m->selected : -1;
}

JNIFN(void, segin_models_POISearchModelJNI, setSelectedIndex)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    if (m != NULL)
        m->selected = i >= 0 && i < m->n ? i : -1;
}

JNIFN(void, segin_models_POISearchModelJNI, deleteSearchResult)(JNIEnv *env, jclass cls, jlong self)
{
    PoiModel *m = obj_get(self, T_POI_MODEL);
    if (m != NULL)
        poi_model_clear(m);
}

/* NavigationSDK's POI search: result sets behind small int handles (Java keeps them as int). */
typedef struct PoiSet { PoiResult **items; int n, used; } PoiSet;
static PoiSet *poi_sets;
static int npoi_sets;

static PoiSet *poi_set(jlong handle)
{
    return handle > 0 && handle <= npoi_sets && poi_sets[handle - 1].used ? &poi_sets[handle - 1] : NULL;
}

/* mapParBits is the layer index getPOILayerByName gave (-1: all layers). */
JNIFN(jobject, sdk_NavigationSDK, SDKSearchPOIJNI)(JNIEnv *env, jclass cls, jint layer, jlong request, jint capacity)
{
    PoiRequest *r = obj_get(request, T_POI_REQUEST);
    int slot = 0;
    while (slot < npoi_sets && poi_sets[slot].used)
        slot++;
    if (slot == npoi_sets) {
        poi_sets = realloc(poi_sets, (npoi_sets + 1) * sizeof(PoiSet));
        npoi_sets++;
    }
    PoiSet *set = &poi_sets[slot];
    PoiHit *hits;
    int n = r ? poi_search(layer, r->name, r->hasPos ? &r->pos : NULL, r->range, capacity, &hits) : 0;
    set->used = 1;
    set->n = n;
    set->items = malloc((n + 1) * sizeof(PoiResult *));
    for (int i = 0; i < n; i++)
        set->items[i] = poi_result_new(hits[i].poi, (int)lround(hits[i].dist));
    if (r != NULL)
        free(hits);
    jclass c = (*env)->FindClass(env, "com/garteren/navigation/sdk/POISearchResults");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(III)V");
    jobject results = (*env)->NewObject(env, c, init, slot + 1, n, n > 0 ? SDK_OK : SDK_NO_RESULT);
    (*env)->DeleteLocalRef(env, c);
    return results;
}

JNIFN(jlong, sdk_NavigationSDK, SDKGetPOIResultJNI)(JNIEnv *env, jclass cls, jlong handle, jlong offset)
{
    PoiSet *set = poi_set(handle);
    return set && offset >= 0 && offset < set->n ? JPTR(poi_result_copy(set->items[offset])) : 0;
}

JNIFN(void, sdk_NavigationSDK, destroyPOISearchResult)(JNIEnv *env, jclass cls, jlong handle)
{
    PoiSet *set = poi_set(handle);
    if (set == NULL)
        return;
    for (int i = 0; i < set->n; i++)
        poi_result_free(set->items[i]);
    free(set->items);
    set->items = NULL;
    set->n = set->used = 0;
}

JNIFN(jint, sdk_NavigationSDK, getPOILayerByName)(JNIEnv *env, jclass cls, jstring name)
{
    char *n = jstr_dup(env, name);
    int layer = mapdata_layer_by_name(n);
    free(n);
    return layer;
}

/* A result handle of the SDK is its result struct itself. */
JNIFN(jlong, sdk_Result, getAddressOfResultStruct)(JNIEnv *env, jclass cls, jlong handle)
{
    Obj *o = CPTR(handle);
    return o != NULL && o->magic == OBJ_MAGIC ? handle : 0;
}

/* ---- POI layers and map designs ---- */

typedef struct ListModel {
    Obj h;
    char **items;           /* map designs; POI layers are read from map_data */
    int n, selected;
    int *active;            /* POI layers: shown on the map */
    int nactive;
} ListModel;

static ListModel *list_model_new(int type)
{
    ListModel *m = obj_new(type, sizeof(ListModel));
    m->selected = -1;
    return m;
}

static void list_model_free(jlong p, int type)
{
    ListModel *m = obj_get(p, type);
    if (m == NULL)
        return;
    for (int i = 0; i < m->n; i++)
        free(m->items[i]);
    free(m->items);
    free(m->active);
    obj_free(p);
}

/* The layers of the loaded maps; the locale would pick localized names, the plain map has one. */
JNIFN(jlong, segin_models_POILayerModelJNI, newPOILayerModel)(JNIEnv *env, jclass cls, jstring locale)
{
    ListModel *m = list_model_new(T_POI_LAYER_MODEL);
    m->nactive = map_data.nlayers;
    m->active = malloc((m->nactive + 1) * sizeof(int));
    for (int i = 0; i < m->nactive; i++)
        m->active[i] = 1;
    return JPTR(m);
}

JNIFN(void, segin_models_POILayerModelJNI, deletePOILayerModel)(JNIEnv *env, jclass cls, jlong self)
{
    list_model_free(self, T_POI_LAYER_MODEL);
}

JNIFN(jint, segin_models_POILayerModelJNI, count)(JNIEnv *env, jclass cls, jlong self)
{
    return obj_get(self, T_POI_LAYER_MODEL) ? map_data.nlayers : 0;
}

JNIFN(void, segin_models_POILayerModelJNI, activatePOILayer)(JNIEnv *env, jclass cls, jlong self, jint i, jboolean on)
{
    ListModel *m = obj_get(self, T_POI_LAYER_MODEL);
    if (m != NULL && i >= 0 && i < m->nactive)
        m->active[i] = on;
}

JNIFN(jint, segin_models_POILayerModelJNI, getSelected)(JNIEnv *env, jclass cls, jlong self)
{
    ListModel *m = obj_get(self, T_POI_LAYER_MODEL);
    return m ? m->selected : -1;
}

JNIFN(void, segin_models_POILayerModelJNI, select)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    ListModel *m = obj_get(self, T_POI_LAYER_MODEL);
    if (m != NULL && i >= 0 && i < map_data.nlayers)
        m->selected = i;
}

JNIFN(jstring, segin_models_POILayerModelJNI, getPOILayer)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    int ok = obj_get(self, T_POI_LAYER_MODEL) && i >= 0 && i < map_data.nlayers;
    return jstr_new(env, ok ? map_data.layers[i].name : "");
}

JNIFN(jstring, segin_models_POILayerModelJNI, getPOILayerImage)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    int ok = obj_get(self, T_POI_LAYER_MODEL) && i >= 0 && i < map_data.nlayers;
    return jstr_new(env, ok ? map_data.layers[i].icon : "");
}

static int by_string(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* The map designs: the .ini files in <sdcard>/renderer/, by name. */
JNIFN(jlong, segin_models_RendererInfoModelJNI, newRendererInfoModel)(JNIEnv *env, jclass cls)
{
    ListModel *m = list_model_new(T_RENDERER_MODEL);
    const char *sd = kernel_sdcard_path();
    char *dir = sd[0] ? path_join(sd, "renderer") : NULL;
    DIR *d = dir ? opendir(dir) : NULL;
    for (struct dirent *e = d ? readdir(d) : NULL; e != NULL; e = readdir(d)) {
        size_t len = strlen(e->d_name);
        if (len > 4 && strcmp(e->d_name + len - 4, ".ini") == 0) {
            m->items = realloc(m->items, (m->n + 1) * sizeof(char *));
            m->items[m->n++] = strdup(e->d_name);
        }
    }
    if (d != NULL)
        closedir(d);
    free(dir);
    qsort(m->items, m->n, sizeof(char *), by_string);
    return JPTR(m);
}

JNIFN(void, segin_models_RendererInfoModelJNI, deleteRendererInfoModel)(JNIEnv *env, jclass cls, jlong self)
{
    list_model_free(self, T_RENDERER_MODEL);
}

JNIFN(jint, segin_models_RendererInfoModelJNI, count)(JNIEnv *env, jclass cls, jlong self)
{
    ListModel *m = obj_get(self, T_RENDERER_MODEL);
    return m ? m->n : 0;
}

JNIFN(jint, segin_models_RendererInfoModelJNI, getSelected)(JNIEnv *env, jclass cls, jlong self)
{
    ListModel *m = obj_get(self, T_RENDERER_MODEL);
    return m ? m->selected : -1;
}

JNIFN(void, segin_models_RendererInfoModelJNI, select)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    ListModel *m = obj_get(self, T_RENDERER_MODEL);
    if (m != NULL && i >= 0 && i < m->n)
        m->selected = i;
}

JNIFN(jstring, segin_models_RendererInfoModelJNI, getRendererInfo)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    ListModel *m = obj_get(self, T_RENDERER_MODEL);
    return jstr_new(env, m && i >= 0 && i < m->n ? m->items[i] : "");
}

/* ---- arrival boards: the locations of the map's ArrivalBoard layer ---- */

typedef struct AbField {
    Obj h;
    char *name, *format, *value;
} AbField;

/* What the engine keeps per location id: its custom data fields with the values entered. */
typedef struct AbEntry {
    char *id;
    AbField *fields;
    int nfields;
} AbEntry;

typedef struct AbAddress {
    Obj h;
    char *city, *hnr, *street, *postcode;
} AbAddress;

typedef struct AbLocation {
    Obj h;
    char *name, *id;
    AbAddress address;      /* embedded, borrowed by getAddress */
    Position pos;           /* embedded, borrowed by getPosition */
    AbEntry *entry;
} AbLocation;

static AbEntry **ab_entries;
static int nab_entries;

/* The entry of a location id, made from the POI description "<id>;<name>=<format>;..." once. */
static AbEntry *ab_entry(const char *description)
{
    session_check();
    size_t idlen = strcspn(description, ";");
    for (int i = 0; i < nab_entries; i++)
        if (strlen(ab_entries[i]->id) == idlen && strncmp(ab_entries[i]->id, description, idlen) == 0)
            return ab_entries[i];
    AbEntry *e = calloc(1, sizeof(AbEntry));
    e->id = strndup(description, idlen);
    char *rest = strdup(description + idlen), *save = NULL;
    for (char *f = strtok_r(rest, ";", &save); f != NULL; f = strtok_r(NULL, ";", &save)) {
        char *eq = strchr(f, '=');
        e->fields = realloc(e->fields, (e->nfields + 1) * sizeof(AbField));
        AbField *field = &e->fields[e->nfields++];
        obj_embed(field, T_AB_FIELD);
        field->name = eq ? strndup(f, eq - f) : strdup(f);
        field->format = strdup(eq ? eq + 1 : "");
        field->value = strdup("");
    }
    free(rest);
    ab_entries = realloc(ab_entries, (nab_entries + 1) * sizeof(AbEntry *));
    ab_entries[nab_entries++] = e;
    return e;
}

static void ab_location_init(AbLocation *l)
{
    obj_embed(&l->address, T_AB_ADDRESS);
    obj_embed(&l->pos, T_POSITION);
}

static AbLocation *ab_location_of_poi(int poi)
{
    const MapPOI *p = &map_data.pois[poi];
    AbLocation *l = obj_new(T_AB_LOCATION, sizeof(AbLocation));
    ab_location_init(l);
    l->entry = ab_entry(p->description);
    l->name = dup0(p->name);
    l->id = dup0(l->entry->id);
    l->pos.x = p->x;
    l->pos.y = p->y;
    Position at;
    Address a = { 0 };
    inverse_geocode(p->x, p->y, &at, &a);
    l->address.city = dup0(a.town);
    l->address.hnr = dup0(a.hnr);
    l->address.street = dup0(a.street);
    l->address.postcode = dup0(a.postcode);
    address_clear(&a);
    return l;
}

static AbLocation *ab_location_copy(const AbLocation *src)
{
    AbLocation *l = obj_new(T_AB_LOCATION, sizeof(AbLocation));
    *l = *src;
    l->h.flags = 0;
    ab_location_init(l);
    l->name = dup0(src->name);
    l->id = dup0(src->id);
    l->address.city = dup0(src->address.city);
    l->address.hnr = dup0(src->address.hnr);
    l->address.street = dup0(src->address.street);
    l->address.postcode = dup0(src->address.postcode);
    return l;
}

static void ab_location_free(AbLocation *l)
{
    free(l->name);
    free(l->id);
    free(l->address.city);
    free(l->address.hnr);
    free(l->address.street);
    free(l->address.postcode);
    l->h.flags = 0;
    obj_free(JPTR(l));
}

typedef struct AbService {
    Obj h;
    char *profile;
    jlong timeToNextBreak, breakTime;
    jlong *stations;        /* station id → location chosen for it */
    AbLocation **locations;
    int n;
} AbService;

typedef struct AbModel {
    Obj h;
    AbLocation **results;
    int n;
} AbModel;

static AbService *ab_service_obj;
static AbModel *ab_model_obj;

jlong arrival_board_service_handle(void)
{
    session_check();
    if (ab_service_obj == NULL) {
        ab_service_obj = obj_new(T_AB_SERVICE, sizeof(AbService));
        ab_service_obj->h.flags = OBJ_BORROWED;
        ab_service_obj->profile = strdup("");
    }
    return JPTR(ab_service_obj);
}

jlong arrival_board_model_handle(void)
{
    session_check();
    if (ab_model_obj == NULL) {
        ab_model_obj = obj_new(T_AB_MODEL, sizeof(AbModel));
        ab_model_obj->h.flags = OBJ_BORROWED;
    }
    return JPTR(ab_model_obj);
}

JNIFN(void, segin_addons_arrivalboard_ArrivalBoardServiceJNI, addLocationForStation)(JNIEnv *env, jclass cls,
    jlong self, jlong station, jlong location)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    AbLocation *l = obj_get(location, T_AB_LOCATION);
    if (s == NULL || l == NULL)
        return;
    AbLocation *copy = ab_location_copy(l);
    copy->h.flags = OBJ_BORROWED;
    for (int i = 0; i < s->n; i++) {
        if (s->stations[i] == station) {
            ab_location_free(s->locations[i]);
            s->locations[i] = copy;
            return;
        }
    }
    s->stations = realloc(s->stations, (s->n + 1) * sizeof(jlong));
    s->locations = realloc(s->locations, (s->n + 1) * sizeof(AbLocation *));
    s->stations[s->n] = station;
    s->locations[s->n++] = copy;
}

JNIFN(jlong, segin_addons_arrivalboard_ArrivalBoardServiceJNI, getLocation)(JNIEnv *env, jclass cls, jlong self, jlong station)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    for (int i = 0; s != NULL && i < s->n; i++)
        if (s->stations[i] == station)
            return JPTR(s->locations[i]);
    return 0;
}

JNIFN(jstring, segin_addons_arrivalboard_ArrivalBoardServiceJNI, getProfileName)(JNIEnv *env, jclass cls, jlong self)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    return jstr_new(env, s ? s->profile : "");
}

JNIFN(void, segin_addons_arrivalboard_ArrivalBoardServiceJNI, setProfileName)(JNIEnv *env, jclass cls, jlong self, jstring v)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    if (s != NULL) {
        free(s->profile);
        s->profile = jstr_dup(env, v);
    }
}

JNIFN(jlong, segin_addons_arrivalboard_ArrivalBoardServiceJNI, getTimeToNextBreak)(JNIEnv *env, jclass cls, jlong self)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    return s ? s->timeToNextBreak : 0;
}

JNIFN(void, segin_addons_arrivalboard_ArrivalBoardServiceJNI, setTimeToNextBreak)(JNIEnv *env, jclass cls, jlong self, jlong v)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    if (s != NULL)
        s->timeToNextBreak = v;
}

JNIFN(jlong, segin_addons_arrivalboard_ArrivalBoardServiceJNI, getBreakTime)(JNIEnv *env, jclass cls, jlong self)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    return s ? s->breakTime : 0;
}

JNIFN(void, segin_addons_arrivalboard_ArrivalBoardServiceJNI, setBreakTime)(JNIEnv *env, jclass cls, jlong self, jlong v)
{
    AbService *s = obj_get(self, T_AB_SERVICE);
    if (s != NULL)
        s->breakTime = v;
}

/* The service works where the loaded maps have arrival-board locations. */
JNIFN(jboolean, segin_addons_arrivalboard_ArrivalBoardServiceJNI, isEnabled)(JNIEnv *env, jclass cls, jlong self)
{
    int layer = mapdata_layer_by_name(ARRIVAL_BOARD_LAYER);
    for (int i = 0; layer >= 0 && i < map_data.npois; i++)
        if (map_data.pois[i].layer == layer)
            return JNI_TRUE;
    return JNI_FALSE;
}

/* The locations within ARRIVAL_BOARD_RANGE of the position, nearest first. */
JNIFN(void, segin_addons_arrivalboard_ArrivalBoardModelJNI, search)(JNIEnv *env, jclass cls, jlong self, jlong pos, jlong obs)
{
    AbModel *m = obj_get(self, T_AB_MODEL);
    Position *at = obj_get(pos, T_POSITION);
    if (m == NULL)
        return;
    for (int i = 0; i < m->n; i++)
        ab_location_free(m->results[i]);
    m->n = 0;
    int layer = mapdata_layer_by_name(ARRIVAL_BOARD_LAYER);
    PoiHit *hits;
    int n = layer >= 0 && at != NULL ? poi_search(layer, "", at, (int)ARRIVAL_BOARD_RANGE, 0, &hits) : 0;
    m->results = realloc(m->results, (n + 1) * sizeof(AbLocation *));
    for (int i = 0; i < n; i++)
        m->results[m->n++] = ab_location_of_poi(hits[i].poi);
    if (layer >= 0 && at != NULL)
        free(hits);
    observer_finished(env, obs, m->n > 0 ? ERR_NONE : ERR_NO_RESULT_FOUND, m->n);
}

JNIFN(jint, segin_addons_arrivalboard_ArrivalBoardModelJNI, count)(JNIEnv *env, jclass cls, jlong self)
{
    AbModel *m = obj_get(self, T_AB_MODEL);
    return m ? m->n : 0;
}

JNIFN(jlong, segin_addons_arrivalboard_ArrivalBoardModelJNI, getResult)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    AbModel *m = obj_get(self, T_AB_MODEL);
    return m && i >= 0 && i < m->n ? JPTR(ab_location_copy(m->results[i])) : 0;
}

JNIFN(void, segin_addons_arrivalboard_LocationJNI, deleteLocation)(JNIEnv *env, jclass cls, jlong self)
{
    AbLocation *l = obj_get(self, T_AB_LOCATION);
    if (l != NULL && !(l->h.flags & OBJ_BORROWED))
        ab_location_free(l);
}

JNIFN(jstring, segin_addons_arrivalboard_LocationJNI, getName)(JNIEnv *env, jclass cls, jlong self)
{
    AbLocation *l = obj_get(self, T_AB_LOCATION);
    return jstr_new(env, l ? l->name : "");
}

JNIFN(jstring, segin_addons_arrivalboard_LocationJNI, getLocationId)(JNIEnv *env, jclass cls, jlong self)
{
    AbLocation *l = obj_get(self, T_AB_LOCATION);
    return jstr_new(env, l ? l->id : "");
}

JNIFN(jlong, segin_addons_arrivalboard_LocationJNI, getAddress)(JNIEnv *env, jclass cls, jlong self)
{
    AbLocation *l = obj_get(self, T_AB_LOCATION);
    return l ? JPTR(&l->address) : 0;
}

JNIFN(jlong, segin_addons_arrivalboard_LocationJNI, getPosition)(JNIEnv *env, jclass cls, jlong self)
{
    AbLocation *l = obj_get(self, T_AB_LOCATION);
    return l ? JPTR(&l->pos) : 0;
}

JNIFN(jint, segin_addons_arrivalboard_LocationJNI, countCustomDataFields)(JNIEnv *env, jclass cls, jlong self)
{
    AbLocation *l = obj_get(self, T_AB_LOCATION);
    return l ? l->entry->nfields : 0;
}

/* The fields live in the engine's entry of the location id, so every copy shares the values. */
JNIFN(jlong, segin_addons_arrivalboard_LocationJNI, getCustomDataField)(JNIEnv *env, jclass cls, jlong self, jint i)
{
    AbLocation *l = obj_get(self, T_AB_LOCATION);
    return l && i >= 0 && i < l->entry->nfields ? JPTR(&l->entry->fields[i]) : 0;
}

JNIFN(void, segin_addons_arrivalboard_AddressJNI, deleteAddress)(JNIEnv *env, jclass cls, jlong self)
{
    obj_free(self);
}

JNIFN(jstring, segin_addons_arrivalboard_AddressJNI, getCity)(JNIEnv *env, jclass cls, jlong self)
{
    AbAddress *a = obj_get(self, T_AB_ADDRESS);
    return jstr_new(env, a ? a->city : "");
}

JNIFN(jstring, segin_addons_arrivalboard_AddressJNI, getHouseNumber)(JNIEnv *env, jclass cls, jlong self)
{
    AbAddress *a = obj_get(self, T_AB_ADDRESS);
    return jstr_new(env, a ? a->hnr : "");
}

JNIFN(jstring, segin_addons_arrivalboard_AddressJNI, getStreet)(JNIEnv *env, jclass cls, jlong self)
{
    AbAddress *a = obj_get(self, T_AB_ADDRESS);
    return jstr_new(env, a ? a->street : "");
}

JNIFN(jstring, segin_addons_arrivalboard_AddressJNI, getPostCode)(JNIEnv *env, jclass cls, jlong self)
{
    AbAddress *a = obj_get(self, T_AB_ADDRESS);
    return jstr_new(env, a ? a->postcode : "");
}

JNIFN(jstring, segin_addons_arrivalboard_CustomDataFieldJNI, getValue)(JNIEnv *env, jclass cls, jlong self)
{
    AbField *f = obj_get(self, T_AB_FIELD);
    return jstr_new(env, f ? f->value : "");
}

JNIFN(void, segin_addons_arrivalboard_CustomDataFieldJNI, setValue)(JNIEnv *env, jclass cls, jlong self, jstring v)
{
    AbField *f = obj_get(self, T_AB_FIELD);
    if (f != NULL) {
        free(f->value);
        f->value = jstr_dup(env, v);
    }
}

JNIFN(jstring, segin_addons_arrivalboard_CustomDataFieldJNI, getFormat)(JNIEnv *env, jclass cls, jlong self)
{
    AbField *f = obj_get(self, T_AB_FIELD);
    return jstr_new(env, f ? f->format : "");
}

JNIFN(jstring, segin_addons_arrivalboard_CustomDataFieldJNI, getName)(JNIEnv *env, jclass cls, jlong self)
{
    AbField *f = obj_get(self, T_AB_FIELD);
    return jstr_new(env, f ? f->name : "");
}

/* ---- the state of one data folder ---- */

static char *session;

static void session_check(void)
{
    const char *path = kernel_data_path();
    if (session != NULL && strcmp(session, path) == 0)
        return;
    str_set(&session, path);
    if (factory_obj != NULL) {
        for (int i = 0; i < 3; i++)
            model_clear(&factory_obj->models[i]);
        history_truncate(&factory_obj->history, 0);
        factory_obj->nback = 0;
        factory_obj->current = &factory_obj->models[MODEL_TOWN];
    }
    for (int i = 0; i < nrecent_towns; i++)
        free(recent_towns[i]);
    nrecent_towns = -1;
    if (poi_model_obj != NULL)
        poi_model_clear(poi_model_obj);
    /* The entries stay (locations Java holds point at them); the values entered go. */
    for (int i = 0; i < nab_entries; i++)
        for (int j = 0; j < ab_entries[i]->nfields; j++)
            str_set(&ab_entries[i]->fields[j].value, "");
    if (ab_model_obj != NULL) {
        for (int i = 0; i < ab_model_obj->n; i++)
            ab_location_free(ab_model_obj->results[i]);
        ab_model_obj->n = 0;
    }
    if (ab_service_obj != NULL) {
        for (int i = 0; i < ab_service_obj->n; i++)
            ab_location_free(ab_service_obj->locations[i]);
        ab_service_obj->n = 0;
        str_set(&ab_service_obj->profile, "");
        ab_service_obj->timeToNextBreak = ab_service_obj->breakTime = 0;
    }
}
