/*
 * Stand-in for the native renderer library MyGLCore-lib, whose natives GLView declares. The real
 * library is not part of the project. This one draws no pixels: it keeps what the Java side creates
 * (sprites and shards, lines, fonts, strings) in tables keyed by handle (index + 1; 0 is none),
 * answers the size queries from those values, and records each draw at its place on the screen: the
 * corners go through the matrix (ProgramInitMatrixVP) and the viewport (Java_device_FrameLog_viewport,
 * top-left origin), as on a GPU. Java_device_FrameLog_take returns one line a draw, the box of its corners:
 *   text <x> <y> <w> <h> <text, lines joined by " | ">   (after its anchor)
 *   sprite <atlasHandle> <frame> <x> <y> <w> <h>         (textured only; turns not applied)
 *   line <x> <y> <w> <h>
 * Only the natives the code calls are here (no cda, cds, stringFromJNI).
 *
 * Arguments as the Java wrappers (app.atlas, app.view.text) pass them:
 * - Sprite2DNew/Shard2DNew(ax, ay): the anchor, the fraction of the size that lands on the drawn point.
 * - Sprite2DSetTextureAtlas[Flip](h, atlas, frame, [flipX, flipY,] {w, h, u0, v0, u1, v1}, glTexture, 0).
 * - Shard2DSetTextureAtlas(h, atlas, frame, {x, y, u, v} x 4, glTexture, 0) and
 *   Shard2DSetTextureAtlasNVerts(h, atlas, frame, n, {x, y, u, v} x n, glTexture, 0).
 * - Sprite2DSetColorOneVerts / Shard2DSetColorOneVerts(h, {x, y} x 4, argb),
 *   Shard2DSetColorOneNVerts(h, n, {x, y} x n, argb), Sprite2DSetColors(h, {x, y} x 4 or null, argb[4], power).
 * - MyFontNew(glTexture, codePoints[], height, props (bit 0 bold), 0): glyph widths follow from the
 *   code point and the height. MyStringNew(symbolIndices[line][], font, 0, widthToCut (scale 1,
 *   <= 0 = no wrap), lineInterval (line height factor), cutMaxLines (0 = all)).
 * - MyStringDrawLine[NChars](h, x, y, line, anchor[, n]); MyStringDrawLinesAll(h, x, y, anchor).
 *   Anchor bits: 1 centre, 2 middle, 4 left, 8 right, 16 top, 32 bottom.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_mobi_teldebex_gamelib_GLView_##name
#define ARGS JNIEnv *env, jclass cls

/* ---- handle tables ---- */
typedef struct { void **items; long count, cap; } Table;

static jlong add(Table *t, void *p) {
    if (t->count == t->cap) {
        t->cap = t->cap ? t->cap * 2 : 64;
        t->items = realloc(t->items, t->cap * sizeof(void *));
    }
    t->items[t->count++] = p;
    return t->count;
}

static void *get(Table *t, jlong h) { return h >= 1 && h <= t->count ? t->items[h - 1] : NULL; }

/* ---- frame record ---- */
static char *logBuf;
static size_t logLen, logCap;

static void record(const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if (n >= (int) sizeof line) n = sizeof line - 1;
    if (logLen + n + 2 > logCap) {
        logCap = (logLen + n + 2) * 2;
        logBuf = realloc(logBuf, logCap);
    }
    memcpy(logBuf + logLen, line, n);
    logLen += n;
    logBuf[logLen++] = '\n';
    logBuf[logLen] = 0;
}

JNIEXPORT jstring JNICALL Java_device_FrameLog_take(ARGS) {
    jstring s = (*env)->NewStringUTF(env, logBuf ? logBuf : "");
    logLen = 0;
    if (logBuf) logBuf[0] = 0;
    return s;
}

/* ---- where a point lands: the matrix, then the viewport ---- */
static float matrix[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, view[4];

JNIEXPORT void JNICALL Java_device_FrameLog_viewport(ARGS, jint x, jint top, jint w, jint h) {
    view[0] = x; view[1] = top; view[2] = w; view[3] = h;
}

/* Matrix column-major, as android.opengl.Matrix makes it; the point is (x, y, 0, 1). */
static void place(float x, float y, float *sx, float *sy) {
    float w = matrix[3] * x + matrix[7] * y + matrix[15];
    *sx = view[0] + ((matrix[0] * x + matrix[4] * y + matrix[12]) / w + 1) / 2 * view[2];
    *sy = view[1] + (1 - (matrix[1] * x + matrix[5] * y + matrix[13]) / w) / 2 * view[3];
}

/* Records "<what> x y w h" for the screen box of the box x..x+w, y..y+h. */
static void recordBox(const char *what, float x, float y, float w, float h, const char *text) {
    float x0 = 1e30f, y0 = 1e30f, x1 = -1e30f, y1 = -1e30f;
    for (int i = 0; i < 4; i++) {
        float sx, sy;
        place(x + (i & 1) * w, y + (i >> 1) * h, &sx, &sy);
        x0 = fminf(x0, sx); x1 = fmaxf(x1, sx);
        y0 = fminf(y0, sy); y1 = fmaxf(y1, sy);
    }
    record("%s %ld %ld %ld %ld%s%s", what, lroundf(x0), lroundf(y0), lroundf(x1 - x0), lroundf(y1 - y0), text ? " " : "", text ? text : "");
}

/* ---- sprites and shards (one table: shards are drawn with Sprite2DDraw) ---- */
typedef struct { float ax, ay, w, h, scale; int atlas, frame; } Sprite;
static Table sprites;

static jlong newSprite(float ax, float ay) {
    Sprite *s = calloc(1, sizeof(Sprite));
    s->ax = ax; s->ay = ay; s->scale = 1; s->atlas = -1;
    return add(&sprites, s);
}

FN(jlong, Sprite2DNew)(ARGS, jfloat ax, jfloat ay) { return newSprite(ax, ay); }
FN(jlong, Shard2DNew)(ARGS, jfloat ax, jfloat ay) { return newSprite(ax, ay); }

/* Size = bounding box of n vertices of `stride` floats starting {x, y}. */
static void fitVerts(JNIEnv *env, Sprite *s, jfloatArray arr, int n, int stride) {
    if (!arr) return;
    int len = (*env)->GetArrayLength(env, arr);
    if (n * stride > len) n = len / stride;
    float *v = (*env)->GetFloatArrayElements(env, arr, NULL);
    float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
    for (int i = 0; i < n; i++) {
        float x = v[i * stride], y = v[i * stride + 1];
        if (i == 0 || x < x0) x0 = x;
        if (i == 0 || x > x1) x1 = x;
        if (i == 0 || y < y0) y0 = y;
        if (i == 0 || y > y1) y1 = y;
    }
    (*env)->ReleaseFloatArrayElements(env, arr, v, JNI_ABORT);
    s->w = x1 - x0;
    s->h = y1 - y0;
}

static void texture(JNIEnv *env, jlong h, int atlas, int frame, jfloatArray map, int n, int stride) {
    Sprite *s = get(&sprites, h);
    if (!s) return;
    s->atlas = atlas; s->frame = frame;
    if (stride) { fitVerts(env, s, map, n, stride); return; }
    float m[2] = {0, 0};
    if (map && (*env)->GetArrayLength(env, map) >= 2) (*env)->GetFloatArrayRegion(env, map, 0, 2, m);
    s->w = m[0]; s->h = m[1];
}

FN(void, Sprite2DSetTextureAtlas)(ARGS, jlong h, jint atlas, jint frame, jfloatArray map, jint tex, jint res) {
    texture(env, h, atlas, frame, map, 0, 0);
}
FN(void, Sprite2DSetTextureAtlasFlip)(ARGS, jlong h, jint atlas, jint frame, jboolean fx, jboolean fy, jfloatArray map, jint tex, jint res) {
    texture(env, h, atlas, frame, map, 0, 0);
}
FN(void, Shard2DSetTextureAtlas)(ARGS, jlong h, jint atlas, jint frame, jfloatArray verts, jint tex, jint res) {
    texture(env, h, atlas, frame, verts, 4, 4);
}
FN(void, Shard2DSetTextureAtlasNVerts)(ARGS, jlong h, jint atlas, jint frame, jint n, jfloatArray verts, jint tex, jint res) {
    texture(env, h, atlas, frame, verts, n, 4);
}

/* An untextured quad or mesh (colours are not recorded). */
static void colorVerts(JNIEnv *env, jlong h, jfloatArray verts, int n) {
    Sprite *s = get(&sprites, h);
    if (!s) return;
    s->atlas = -1;
    fitVerts(env, s, verts, n, 2);
}

FN(void, Sprite2DSetColorOne)(ARGS, jlong h, jint argb) {}
FN(void, Shard2DSetColorOne)(ARGS, jlong h, jint argb) {}
FN(void, Sprite2DSetColorOneVerts)(ARGS, jlong h, jfloatArray verts, jint argb) { colorVerts(env, h, verts, 4); }
FN(void, Shard2DSetColorOneVerts)(ARGS, jlong h, jfloatArray verts, jint argb) { colorVerts(env, h, verts, 4); }
/* GLView names the arguments (color, matrix, indexBase); ShapeRegion passes (vertex count, vertices, colour). */
FN(void, Shard2DSetColorOneNVerts)(ARGS, jlong h, jint n, jfloatArray verts, jint argb) { colorVerts(env, h, verts, n); }

FN(void, Sprite2DSetColors)(ARGS, jlong h, jfloatArray verts, jintArray colors, jfloat power) { colorVerts(env, h, verts, 4); }

FN(void, Sprite2DSetScale)(ARGS, jlong h, jfloat scale) { Sprite *s = get(&sprites, h); if (s) s->scale = scale; }
FN(jfloat, Sprite2DGetScale)(ARGS, jlong h) { Sprite *s = get(&sprites, h); return s ? s->scale : 0; }
FN(jfloat, Sprite2DWidth)(ARGS, jlong h) { Sprite *s = get(&sprites, h); return s ? s->w : 0; }
FN(jfloat, Sprite2DHeight)(ARGS, jlong h) { Sprite *s = get(&sprites, h); return s ? s->h : 0; }
FN(jfloat, Sprite2DGetWidthScaled)(ARGS, jlong h) { Sprite *s = get(&sprites, h); return s ? s->w * s->scale : 0; }
FN(jfloat, Sprite2DGetHeightScaled)(ARGS, jlong h) { Sprite *s = get(&sprites, h); return s ? s->h * s->scale : 0; }

static void drawSprite(jlong h, float x, float y) {
    Sprite *s = get(&sprites, h);
    if (!s || s->atlas < 0) return;
    char what[40];
    snprintf(what, sizeof what, "sprite %d %d", s->atlas, s->frame);
    recordBox(what, x - s->ax * s->w * s->scale, y - s->ay * s->h * s->scale, s->w * s->scale, s->h * s->scale, NULL);
}

FN(void, Sprite2DDraw)(ARGS, jlong h, jfloat x, jfloat y) { drawSprite(h, x, y); }
/* Turned about the anchor, so the recorded corner is the unturned one. */
FN(void, Sprite2DDrawRot)(ARGS, jlong h, jfloat x, jfloat y, jfloat angle) { drawSprite(h, x, y); }

/* ---- lines (colour and width are not recorded) ---- */
typedef struct { float x0, y0, x1, y1; } Line;
static Table lines;

FN(jlong, Line2DNew)(ARGS, jfloat maxThick) { return add(&lines, calloc(1, sizeof(Line))); }
FN(void, Line2DSetLine)(ARGS, jlong h, jfloat x0, jfloat y0, jfloat x1, jfloat y1) {
    Line *l = get(&lines, h);
    if (l) { l->x0 = x0; l->y0 = y0; l->x1 = x1; l->y1 = y1; }
}
FN(void, Line2DSetColorOne)(ARGS, jlong h, jint argb) {}
FN(void, Line2DSetLineWidth)(ARGS, jlong h, jfloat w) {}
FN(void, Line2DDraw)(ARGS, jlong h, jfloat x, jfloat y) {
    Line *l = get(&lines, h);
    if (l) recordBox("line", x + l->x0, y + l->y0, l->x1 - l->x0, l->y1 - l->y0, NULL);
}

/* ---- fonts ---- */
typedef struct { int count, bold; jlong *codes; float height; } Font;
static Table fonts;

/* Glyph width at height 1, by the kind of character. */
static float glyphWidth(jlong c) {
    if (c == ' ') return 0.3f;
    int ascii = c > 0 && c < 128;
    if (ascii && strchr("il.,:;!'|I", (int) c)) return 0.28f;
    if (ascii && strchr("ftrj()[]", (int) c)) return 0.38f;
    if (ascii && strchr("mwMW@%", (int) c)) return 0.85f;
    if (c >= '0' && c <= '9') return 0.55f;
    if (c >= 'A' && c <= 'Z') return 0.66f;
    if (c >= 0x2E80) return 1.0f;
    return 0.55f;
}

static float symbolWidth(Font *f, int sym) {
    if (!f || sym < 0 || sym >= f->count) return 0;
    return glyphWidth(f->codes[sym]) * f->height * (f->bold ? 1.08f : 1);
}

FN(jlong, MyFontNew)(ARGS, jint tex, jlongArray symbols, jfloat height, jint props, jint reserved) {
    Font *f = calloc(1, sizeof(Font));
    f->count = symbols ? (*env)->GetArrayLength(env, symbols) : 0;
    f->codes = calloc(f->count + 1, sizeof(jlong));
    if (f->count) (*env)->GetLongArrayRegion(env, symbols, 0, f->count, f->codes);
    f->height = height; f->bold = props & 1;
    return add(&fonts, f);
}
FN(jfloat, MyFontGetHeight)(ARGS, jlong h, jfloat scale) { Font *f = get(&fonts, h); return f ? f->height * scale : 0; }

/* ---- strings ---- */
typedef struct { jlong font; int count, *lens, **syms; float scale, interval; } String;
static Table strings;

static void addLine(String *s, const jint *syms, int n) {
    s->lens = realloc(s->lens, (s->count + 1) * sizeof(int));
    s->syms = realloc(s->syms, (s->count + 1) * sizeof(int *));
    s->syms[s->count] = malloc((n + 1) * sizeof(int));
    if (n > 0) memcpy(s->syms[s->count], syms, n * sizeof(int));
    s->lens[s->count++] = n;
}

static int isSpace(Font *f, int sym) { return f && sym >= 0 && sym < f->count && f->codes[sym] == ' '; }

FN(jlong, MyStringNew)(ARGS, jobjectArray text, jlong font, jint settings, jfloat cut, jfloat interval, jint maxLines) {
    Font *f = get(&fonts, font);
    String *s = calloc(1, sizeof(String));
    s->font = font; s->scale = 1; s->interval = interval;
    int nl = text ? (*env)->GetArrayLength(env, text) : 0;
    int wrap = cut > 0 && isfinite(cut);
    for (int l = 0; l < nl; l++) {
        jintArray arr = (*env)->GetObjectArrayElement(env, text, l);
        int n = arr ? (*env)->GetArrayLength(env, arr) : 0;
        jint *v = n ? (*env)->GetIntArrayElements(env, arr, NULL) : NULL;
        /* Greedy wrap at spaces: the space at a break is dropped, a too long word keeps its own line. */
        int start = 0, space = -1;
        float w = 0;
        for (int i = 0; wrap && i < n; i++) {
            w += symbolWidth(f, v[i]);
            if (isSpace(f, v[i])) space = i;
            else if (w > cut && space > start) {
                addLine(s, v + start, space - start);
                start = space + 1;
                space = -1;
                w = 0;
                for (int k = start; k <= i; k++) w += symbolWidth(f, v[k]);
            }
        }
        addLine(s, v ? v + start : NULL, n - start);
        if (v) (*env)->ReleaseIntArrayElements(env, arr, v, JNI_ABORT);
        if (arr) (*env)->DeleteLocalRef(env, arr);
    }
    if (s->count == 0) addLine(s, NULL, 0);
    if (maxLines > 0 && s->count > maxLines) {
        for (int l = maxLines; l < s->count; l++) free(s->syms[l]);
        s->count = maxLines;
    }
    return add(&strings, s);
}

FN(void, MyStringFree)(ARGS, jlong h) {
    String *s = get(&strings, h);
    if (!s) return;
    strings.items[h - 1] = NULL;
    for (int l = 0; l < s->count; l++) free(s->syms[l]);
    free(s->syms); free(s->lens); free(s);
}

FN(void, MyStringSetScale)(ARGS, jlong h, jfloat scale) { String *s = get(&strings, h); if (s) s->scale = scale; }
FN(void, MyStringSetColor)(ARGS, jlong h, jint argb) {}

static float lineWidth(String *s, int line, int n) {
    if (!s || line < 0 || line >= s->count) return 0;
    Font *f = get(&fonts, s->font);
    float w = 0;
    for (int k = 0; k < s->lens[line] && k < n; k++) w += symbolWidth(f, s->syms[line][k]);
    return w * s->scale;
}

static float widthMax(String *s) {
    float m = 0;
    for (int l = 0; s && l < s->count; l++) m = fmaxf(m, lineWidth(s, l, 1 << 30));
    return m;
}

static float heightLine(String *s) {
    Font *f = s ? get(&fonts, s->font) : NULL;
    return f ? f->height * s->scale : 0;
}

static float heightAll(String *s) { return s ? heightLine(s) * (1 + (s->count - 1) * s->interval) : 0; }

FN(jfloat, MyStringGetWidthLine)(ARGS, jlong h, jint line) { return lineWidth(get(&strings, h), line, 1 << 30); }
FN(jfloat, MyStringGetWidthMax)(ARGS, jlong h) { return widthMax(get(&strings, h)); }
FN(jfloat, MyStringGetHeightLine)(ARGS, jlong h) { return heightLine(get(&strings, h)); }
FN(jfloat, MyStringGetHeightAll)(ARGS, jlong h) { return heightAll(get(&strings, h)); }

/* Appends the first n symbols of a line as UTF-8 (modified UTF-8 for NUL, as NewStringUTF wants). */
static int utf8(String *s, int line, int n, char *out, int room) {
    Font *f = get(&fonts, s->font);
    int len = 0;
    for (int k = 0; k < s->lens[line] && k < n && len + 4 < room; k++) {
        int sym = s->syms[line][k];
        unsigned c = f && sym >= 0 && sym < f->count ? (unsigned) f->codes[sym] & 0xFFFF : '?';
        if (c != 0 && c < 0x80) out[len++] = (char) c;
        else if (c < 0x800) { out[len++] = (char) (0xC0 | c >> 6); out[len++] = (char) (0x80 | (c & 0x3F)); }
        else { out[len++] = (char) (0xE0 | c >> 12); out[len++] = (char) (0x80 | (c >> 6 & 0x3F)); out[len++] = (char) (0x80 | (c & 0x3F)); }
    }
    out[len] = 0;
    return len;
}

static void recordText(const char *text, float x, float y, float w, float hgt, int anchor) {
    if (!*text) return;
    x -= anchor & 1 ? w / 2 : anchor & 8 ? w : 0;
    y -= anchor & 2 ? hgt / 2 : anchor & 32 ? hgt : 0;
    recordBox("text", x, y, w, hgt, text);
}

static void drawLine(jlong h, float x, float y, int line, int anchor, int n) {
    String *s = get(&strings, h);
    if (!s || line < 0 || line >= s->count) return;
    char text[4000];
    utf8(s, line, n, text, sizeof text);
    recordText(text, x, y, lineWidth(s, line, 1 << 30), heightLine(s), anchor);
}

/* GLView names the ints (align_x, line); every caller passes (line, anchor). */
FN(void, MyStringDrawLine)(ARGS, jlong h, jfloat x, jfloat y, jint line, jint anchor) { drawLine(h, x, y, line, anchor, 1 << 30); }
FN(void, MyStringDrawLineNChars)(ARGS, jlong h, jfloat x, jfloat y, jint line, jint anchor, jint n) { drawLine(h, x, y, line, anchor, n); }

FN(void, MyStringDrawLinesAll)(ARGS, jlong h, jfloat x, jfloat y, jint anchor) {
    String *s = get(&strings, h);
    if (!s) return;
    char text[4000];
    int len = 0;
    for (int l = 0; l < s->count; l++) {
        if (l > 0 && len + 4 < (int) sizeof text) len += sprintf(text + len, " | ");
        len += utf8(s, l, 1 << 30, text + len, sizeof text - len);
    }
    text[len] = 0;
    recordText(text, x, y, widthMax(s), heightAll(s), anchor);
}

/* ---- shader program state: only the matrix changes what is recorded ---- */
FN(void, ProgramInitShadersProgram)(ARGS, jint program, jint aPosition, jint aColor, jint aTex, jint uMatrix, jint uTex,
                                    jint uVal0, jint uTime, jint uVal1, jint aPositionRaw) {}
FN(void, ProgramInitMatrixVP)(ARGS, jfloatArray m) {
    if (m && (*env)->GetArrayLength(env, m) >= 16) (*env)->GetFloatArrayRegion(env, m, 0, 16, matrix);
}
FN(void, ProgramResetLastBindedTextureID)(ARGS) {}
FN(void, ProgramSetParam1)(ARGS, jfloat v) {}
FN(void, ProgramSetParam2)(ARGS, jfloat v) {}
FN(void, ProgramSetTime)(ARGS, jfloat v) {}
FN(void, ProgramSetModeRenderLinear)(ARGS, jboolean linear) {}
