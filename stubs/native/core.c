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
