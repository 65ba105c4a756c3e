/*
 * Stand-in for the native renderer that RustBridge loads as "runtime": it draws nothing, keeps a
 * scene's objects and variables, queues events, and logs every other call it gets.
 *
 * Its scene is plain text, one item a line (blank lines are skipped):
 *   object <uuid> <name>
 *   string <name> <value>
 *   number <name> <value>
 *   boolean <name> true|false
 * A buffer with no item, or with a line it can't read, fails creation: engineCreate returns 0.
 *
 * Objects hold numbers in slots 0 to 10 (0 visible, 1-3 position, 4-6 rotation, 7-9 scale,
 * 10 intensity); visible and the scale slots start at 1, the rest at 0. Events emitted on a known
 * object are handed to the frame events by each frame while playing. Each call but the object,
 * variable and frame-event ones writes one line through android.util.Log, tag "runtime", with the
 * values it received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 11

typedef struct { char *uuid, *name; float slots[SLOTS]; } Object;
typedef struct { char *name, *text; char kind; float number; } Variable; /* kind: s, n or b */
typedef struct { int type; char *uuid; } Event;
typedef struct { Event *items; int count; } Events;
typedef struct {
    Object *objects; int objectCount;
    Variable *variables; int variableCount;
    Events queued, frame;
    int playing;
} Engine;

#define ENGINE ((Engine *) (intptr_t) engine)

static void say(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "runtime"), (*env)->NewStringUTF(env, line));
}

/* A malloc'd copy of a Java string, or NULL for null. */
static char *text(JNIEnv *env, jstring value) {
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* The first object whose uuid (byUuid) or name (byName) is the one wanted, or NULL. */
static Object *object(Engine *e, JNIEnv *env, jstring wanted, int byUuid, int byName) {
    char *key = text(env, wanted);
    Object *found = NULL;
    for (int i = 0; key && i < e->objectCount && !found; i++)
        if ((byUuid && !strcmp(e->objects[i].uuid, key)) || (byName && !strcmp(e->objects[i].name, key))) found = &e->objects[i];
    free(key);
    return found;
}

static Variable *variable(Engine *e, const char *name, char kind) {
    for (int i = 0; name && i < e->variableCount; i++)
        if (!strcmp(e->variables[i].name, name) && (!kind || e->variables[i].kind == kind)) return &e->variables[i];
    return NULL;
}

/* The variable of that name, added if it is new, now of the given kind. */
static Variable *setVariable(Engine *e, char *name, char kind) {
    Variable *v = variable(e, name, 0);
    if (v) {
        free(name);
    } else {
        e->variables = realloc(e->variables, ++e->variableCount * sizeof *v);
        v = &e->variables[e->variableCount - 1];
        memset(v, 0, sizeof *v);
        v->name = name;
    }
    v->kind = kind;
    return v;
}

static void push(Events *events, int type, const char *uuid) {
    events->items = realloc(events->items, (events->count + 1) * sizeof *events->items);
    events->items[events->count++] = (Event) { type, strdup(uuid) };
}

static void clear(Events *events) {
    for (int i = 0; i < events->count; i++) free(events->items[i].uuid);
    free(events->items);
    events->items = NULL;
    events->count = 0;
}

/* Reads one line of the scene into the engine; 0 when it can't. */
static int item(Engine *e, char *line) {
    char kind[16], first[256];
    int used = 0;
    if (sscanf(line, "%15s %255s %n", kind, first, &used) < 2 || !used) return 0;
    char *rest = line + used;
    if (!strcmp(kind, "object") && *rest) {
        e->objects = realloc(e->objects, ++e->objectCount * sizeof *e->objects);
        Object *o = &e->objects[e->objectCount - 1];
        *o = (Object) { strdup(first), strdup(rest), { 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0 } };
    } else if (!strcmp(kind, "string")) {
        setVariable(e, strdup(first), 's')->text = strdup(rest);
    } else if (!strcmp(kind, "number")) {
        char *end;
        float value = strtof(rest, &end);
        if (end == rest || *end) return 0;
        setVariable(e, strdup(first), 'n')->number = value;
    } else if (!strcmp(kind, "boolean") && (!strcmp(rest, "true") || !strcmp(rest, "false"))) {
        setVariable(e, strdup(first), 'b')->number = !strcmp(rest, "true");
    } else {
        return 0;
    }
    return 1;
}

static void destroy(Engine *e) {
    for (int i = 0; i < e->objectCount; i++) free(e->objects[i].uuid), free(e->objects[i].name);
    for (int i = 0; i < e->variableCount; i++) free(e->variables[i].name), free(e->variables[i].text);
    clear(&e->queued);
    clear(&e->frame);
    free(e->objects);
    free(e->variables);
    free(e);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_engineInit(JNIEnv *env, jclass c, jobject context) {
    say(env, "engineInit");
}

JNIEXPORT jlong JNICALL Java_design_spline_runtime_RustBridge_engineCreate(JNIEnv *env, jclass c, jobject surface, jobject data) {
    const char *address = (*env)->GetDirectBufferAddress(env, data);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, data);
    if (address == NULL || capacity <= 0) return 0;
    char *scene = malloc(capacity + 1);
    memcpy(scene, address, capacity);
    scene[capacity] = 0;
    Engine *e = calloc(1, sizeof *e);
    e->playing = 1;
    int items = 0, ok = 1;
    for (char *line = scene, *next; ok && line; line = next) {
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        size_t length = strlen(line);
        if (length && line[length - 1] == '\r') line[--length] = 0;
        if (length) ok = item(e, line), items++;
    }
    free(scene);
    if (!ok || !items) {
        destroy(e);
        return 0;
    }
    say(env, "engineCreate %d objects %d variables", e->objectCount, e->variableCount);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_engineDestroy(JNIEnv *env, jclass c, jlong engine) {
    say(env, "engineDestroy");
    destroy(ENGINE);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_surfaceCreateEvent(JNIEnv *env, jclass c, jlong engine, jobject surface) {
    say(env, "surfaceCreate");
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_surfaceDestroyEvent(JNIEnv *env, jclass c, jlong engine) {
    say(env, "surfaceDestroy");
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_surfaceFrameEvent(JNIEnv *env, jclass c, jlong engine) {
    Engine *e = ENGINE;
    say(env, "surfaceFrame");
    if (!e->playing) return;
    for (int i = 0; i < e->queued.count; i++) push(&e->frame, e->queued.items[i].type, e->queued.items[i].uuid);
    clear(&e->queued);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_surfaceResizeEvent(JNIEnv *env, jclass c, jlong engine, jint width, jint height, jfloat density) {
    say(env, "surfaceResize %d %d %g", width, height, density);
}

static void touch(JNIEnv *env, const char *name, jobject points, jint count) {
    char line[1024];
    int length = snprintf(line, sizeof line, "%s %d", name, count);
    const char *records = (*env)->GetDirectBufferAddress(env, points);
    for (int i = 0; records && i < count && 16 * (i + 1) <= (*env)->GetDirectBufferCapacity(env, points); i++) {
        int32_t id;
        float x, y;
        memcpy(&id, records + 16 * i, 4);
        memcpy(&x, records + 16 * i + 8, 4);
        memcpy(&y, records + 16 * i + 12, 4);
        length += snprintf(line + length, sizeof line - length, " %d:%g,%g", id, x, y);
        if (length >= (int) sizeof line) break;
    }
    say(env, "%s", line);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_touchStartEvent(JNIEnv *env, jclass c, jlong engine, jobject points, jint count) {
    touch(env, "touchStart", points, count);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_touchEndEvent(JNIEnv *env, jclass c, jlong engine, jobject points, jint count) {
    touch(env, "touchEnd", points, count);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_touchMoveEvent(JNIEnv *env, jclass c, jlong engine, jobject points, jint count) {
    touch(env, "touchMove", points, count);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_hoverEnterEvent(JNIEnv *env, jclass c, jlong engine, jfloat x, jfloat y) {
    say(env, "hoverEnter %g %g", x, y);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_hoverLeaveEvent(JNIEnv *env, jclass c, jlong engine, jfloat x, jfloat y) {
    say(env, "hoverLeave %g %g", x, y);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_hoverMoveEvent(JNIEnv *env, jclass c, jlong engine, jfloat x, jfloat y) {
    say(env, "hoverMove %g %g", x, y);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_scrollEvent(JNIEnv *env, jclass c, jlong engine, jfloat x, jfloat y) {
    say(env, "scroll %g %g", x, y);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_keyDownEvent(JNIEnv *env, jclass c, jlong engine, jstring key) {
    char *k = text(env, key);
    say(env, "keyDown %s", k);
    free(k);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_keyUpEvent(JNIEnv *env, jclass c, jlong engine, jstring key) {
    char *k = text(env, key);
    say(env, "keyUp %s", k);
    free(k);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_stop(JNIEnv *env, jclass c, jlong engine) {
    ENGINE->playing = 0;
    say(env, "stop");
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_play(JNIEnv *env, jclass c, jlong engine) {
    ENGINE->playing = 1;
    say(env, "play");
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_setBackgroundColor(JNIEnv *env, jclass c, jlong engine, jfloat r, jfloat g, jfloat b, jfloat a) {
    say(env, "setBackgroundColor %g %g %g %g", r, g, b, a);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_setZoom(JNIEnv *env, jclass c, jlong engine, jfloat zoom) {
    say(env, "setZoom %g", zoom);
}

JNIEXPORT jboolean JNICALL Java_design_spline_runtime_RustBridge_hasObject(JNIEnv *env, jclass c, jlong engine, jstring id) {
    return object(ENGINE, env, id, 1, 0) != NULL;
}

JNIEXPORT jstring JNICALL Java_design_spline_runtime_RustBridge_findObjectByName(JNIEnv *env, jclass c, jlong engine, jstring name) {
    Object *o = object(ENGINE, env, name, 0, 1);
    return o ? (*env)->NewStringUTF(env, o->uuid) : NULL;
}

JNIEXPORT jstring JNICALL Java_design_spline_runtime_RustBridge_objectGetName(JNIEnv *env, jclass c, jlong engine, jstring id) {
    Object *o = object(ENGINE, env, id, 1, 0);
    return o ? (*env)->NewStringUTF(env, o->name) : NULL;
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_objectSetName(JNIEnv *env, jclass c, jlong engine, jstring id, jstring value) {
    Object *o = object(ENGINE, env, id, 1, 0);
    if (o && value) free(o->name), o->name = text(env, value);
}

JNIEXPORT jfloat JNICALL Java_design_spline_runtime_RustBridge_objectGetNumber(JNIEnv *env, jclass c, jlong engine, jstring id, jint field) {
    Object *o = object(ENGINE, env, id, 1, 0);
    return o && field >= 0 && field < SLOTS ? o->slots[field] : 0;
}

JNIEXPORT jboolean JNICALL Java_design_spline_runtime_RustBridge_objectSetNumber(JNIEnv *env, jclass c, jlong engine, jstring id, jint field, jfloat value) {
    Object *o = object(ENGINE, env, id, 1, 0);
    if (!o || field < 0 || field >= SLOTS) return JNI_FALSE;
    o->slots[field] = value;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_design_spline_runtime_RustBridge_hasVariable(JNIEnv *env, jclass c, jlong engine, jstring name) {
    char *n = text(env, name);
    jboolean found = variable(ENGINE, n, 0) != NULL;
    free(n);
    return found;
}

JNIEXPORT jstring JNICALL Java_design_spline_runtime_RustBridge_getStringVariable(JNIEnv *env, jclass c, jlong engine, jstring name) {
    char *n = text(env, name);
    Variable *v = variable(ENGINE, n, 's');
    free(n);
    return v ? (*env)->NewStringUTF(env, v->text) : NULL;
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_setStringVariable(JNIEnv *env, jclass c, jlong engine, jstring name, jstring value) {
    Variable *v = setVariable(ENGINE, text(env, name), 's');
    free(v->text);
    v->text = value ? text(env, value) : strdup("");
}

JNIEXPORT jfloat JNICALL Java_design_spline_runtime_RustBridge_getNumberVariable(JNIEnv *env, jclass c, jlong engine, jstring name) {
    char *n = text(env, name);
    Variable *v = variable(ENGINE, n, 'n');
    free(n);
    return v ? v->number : 0;
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_setNumberVariable(JNIEnv *env, jclass c, jlong engine, jstring name, jfloat value) {
    setVariable(ENGINE, text(env, name), 'n')->number = value;
}

JNIEXPORT jboolean JNICALL Java_design_spline_runtime_RustBridge_getBooleanVariable(JNIEnv *env, jclass c, jlong engine, jstring name) {
    char *n = text(env, name);
    Variable *v = variable(ENGINE, n, 'b');
    free(n);
    return v && v->number != 0;
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_setBooleanVariable(JNIEnv *env, jclass c, jlong engine, jstring name, jboolean value) {
    setVariable(ENGINE, text(env, name), 'b')->number = value ? 1 : 0;
}

static void emit(JNIEnv *env, jlong engine, const char *call, jint kind, jstring nameOrUuid) {
    char *n = text(env, nameOrUuid);
    Object *o = object(ENGINE, env, nameOrUuid, 1, 1);
    if (o) push(&ENGINE->queued, kind, o->uuid);
    say(env, "%s %d %s", call, kind, n);
    free(n);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_emitEvent(JNIEnv *env, jclass c, jlong engine, jint kind, jstring nameOrUuid) {
    emit(env, engine, "emitEvent", kind, nameOrUuid);
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_emitEventReverse(JNIEnv *env, jclass c, jlong engine, jint kind, jstring nameOrUuid) {
    emit(env, engine, "emitEventReverse", kind, nameOrUuid);
}

JNIEXPORT jint JNICALL Java_design_spline_runtime_RustBridge_getFrameEventsCount(JNIEnv *env, jclass c, jlong engine) {
    return ENGINE->frame.count;
}

JNIEXPORT jint JNICALL Java_design_spline_runtime_RustBridge_getFrameEventType(JNIEnv *env, jclass c, jlong engine, jint index) {
    return index >= 0 && index < ENGINE->frame.count ? ENGINE->frame.items[index].type : 0;
}

JNIEXPORT jstring JNICALL Java_design_spline_runtime_RustBridge_getFrameEventTargetId(JNIEnv *env, jclass c, jlong engine, jint index) {
    return index >= 0 && index < ENGINE->frame.count ? (*env)->NewStringUTF(env, ENGINE->frame.items[index].uuid) : NULL;
}

JNIEXPORT void JNICALL Java_design_spline_runtime_RustBridge_clearFrameEvents(JNIEnv *env, jclass c, jlong engine) {
    clear(&ENGINE->frame);
}
