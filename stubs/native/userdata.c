/* Engine stand-in: the user data: destinations (last destinations, favourites, home, office) and key
 * values, kept in a file of the data folder so they survive a restart. */
#include "navigation.h"
#include <stdio.h>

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
            station_id_seen(s->id);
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

void user_data_reset(void)
{
    UserData *u = user_data;
    if (u == NULL)
        return;
    for (int i = 0; i < u->n; i++)
        station_free(u->d[i].s);
    for (int i = 0; i < u->nkv; i++)
        key_value_free(u->kv[i]);
    u->n = u->nkv = 0;
    u->clock = 0;
    free(u->path);
    u->path = path_join(kernel_data_path(), "userdata.txt");
    user_data_load(u);
}

jlong user_data_access_handle(void)
{
    nav_session_check();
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

/* Stores the station as a destination (once: by its id or as the same place), not counted; the
 * caller's station is the stored destination from now on (modifyDestinationState). */
static int dest_store(UserData *u, Station *s)
{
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
    s->id = u->d[i].s->id;
    return i;
}

void user_data_add_destination(Station *s)
{
    UserData *u = user_data_get(user_data_access_handle());
    int i = dest_store(u, s);
    u->d[i].counter++;
    u->d[i].stamp = u->clock++;
    user_data_save(u);
}

/* A destination stored (a favourite, home or office to be): only a started navigation makes it a
 * last destination (setRouteSelectionMode, navigation.c). */
JNIFN(void, segin_UserDataAccessJNI, addDestination)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    UserData *u = user_data_get(p);
    Station *s = station_get(sp);
    if (u == NULL || s == NULL)
        return;
    dest_store(u, s);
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
