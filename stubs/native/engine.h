/*
 * Stand-in for the native navigation engine (a plain C JNI library, see README "Stand-ins").
 * It is not the real engine: it keeps what Java hands it, computes its answers from that and from
 * the plain-text map in stubs/data, and draws a plain map. Shared declarations of all its files.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Every object handed to Java as a long starts with this header. */
typedef struct Obj {
    uint32_t magic;
    uint16_t type;
    uint16_t flags;
} Obj;

#define OBJ_MAGIC 0x4e415649u
/* The object belongs to the kernel or to a parent: Java's delete calls leave it alone. */
#define OBJ_BORROWED 1

enum ObjType {
    T_POSITION = 1,
    T_GEOPOSITION,
    T_ARRAY,
    T_TYPE_COUNT
};

/* Allocates a zeroed object of the given type and size. */
void *obj_new(int type, size_t size);
/* Initialises the header of an object embedded in another one (not freed on its own). */
void obj_embed(void *obj, int type);
/* Frees an object Java owns; ignores 0, foreign pointers and borrowed objects. */
void obj_free(jlong handle);
/* Returns the object behind a handle if it has the given type, else NULL. */
void *obj_get(jlong handle, int type);

#define JPTR(p) ((jlong)(intptr_t)(p))
#define CPTR(j) ((void *)(intptr_t)(j))

/* JNI function name of a method of a class in com.garteren.navigation.<pkg>. */
#define JNIFN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_garteren_navigation_##cls##_##name

/* Owned copy of a Java string (NULL for null). */
char *jstr_dup(JNIEnv *env, jstring s);
/* Java string of a C string; NULL gives "". */
jstring jstr_new(JNIEnv *env, const char *s);
/* Replaces *dst with a copy of src. */
void str_set(char **dst, const char *src);

/* Map positions: x, y in integer spherical Mercator meters; geo positions in degrees * 1e6. */
typedef struct Position {
    Obj h;
    int32_t x, y;
} Position;

typedef struct GeoPosition {
    Obj h;
    int32_t lon, lat;
} GeoPosition;

#define GEO_FACTOR 1000000.0
#define EARTH_RADIUS 6371000.0

Position *position_new(int32_t x, int32_t y);
void geo_to_merc(int32_t lon, int32_t lat, int32_t *x, int32_t *y);
void merc_to_geo(int32_t x, int32_t y, int32_t *lon, int32_t *lat);
/* Great-circle distance in meters between two Mercator positions. */
double merc_distance(int32_t x1, int32_t y1, int32_t x2, int32_t y2);

#endif
