/*
 * GATE_Database: the native tables behind DatabaseMarshall and DLL_DATABASE.
 *
 * A table registered as NAME lives in three files:
 *   NAME.idx  its fields: count, then per field an indexed flag and a name
 *   NAME.dat  one 16-byte slot per record position: live flag, body length, body offset
 *   NAME.str  the record bodies, each enciphered with the key the table was opened with
 * Positions never move: a delete clears the slot's live flag and an update appends a new body
 * and points the slot at it. Every change is flushed before the call returns, and one lock
 * serialises the calls, which come from the window's thread and the listener threads.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define SLOT 16

typedef struct {
    int live;       /* not deleted */
    int readable;   /* its body deciphered under the key the table is open with */
    int n;
    char **f;
} rec_t;

typedef struct {
    int used;
    char *name;
    int nfields;
    unsigned char *indexed;
    char **names;
    int defined;
    int open;
    uint64_t key;
    FILE *dat, *str;
    rec_t *recs;
    int nrecs, cap;
} table_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static table_t *tables;
static int ntables;

/* ---------- helpers ---------- */

static void put32(unsigned char *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = (unsigned char)(v >> (8 * i)); }
static void put64(unsigned char *p, uint64_t v) { for (int i = 0; i < 8; i++) p[i] = (unsigned char)(v >> (8 * i)); }
static uint32_t get32(const unsigned char *p) { uint32_t v = 0; for (int i = 3; i >= 0; i--) v = (v << 8) | p[i]; return v; }
static uint64_t get64(const unsigned char *p) { uint64_t v = 0; for (int i = 7; i >= 0; i--) v = (v << 8) | p[i]; return v; }

static uint64_t hash_key(const char *k)
{
    uint64_t h = 1469598103934665603ULL;
    for (; *k; k++) { h ^= (unsigned char)*k; h *= 1099511628211ULL; }
    return h;
}

/* XORs buf with a keystream drawn from the key and the record's position */
static void cipher(unsigned char *buf, size_t len, uint64_t key, int pos)
{
    uint64_t s = key ^ ((uint64_t)(pos + 1) * 0x9E3779B97F4A7C15ULL);
    for (size_t i = 0; i < len; i += 8) {
        uint64_t z = (s += 0x9E3779B97F4A7C15ULL);
        z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
        z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
        z ^= z >> 31;
        for (size_t j = 0; j < 8 && i + j < len; j++) buf[i + j] ^= (unsigned char)(z >> (8 * j));
    }
}

static table_t *table(int reg)
{
    if (reg < 0 || reg >= ntables || !tables[reg].used) return NULL;
    return &tables[reg];
}

static char *path(const table_t *t, const char *ext)
{
    char *p = malloc(strlen(t->name) + strlen(ext) + 1);
    strcpy(p, t->name);
    strcat(p, ext);
    return p;
}

static void free_fields(rec_t *r)
{
    for (int i = 0; i < r->n; i++) free(r->f[i]);
    free(r->f);
    r->f = NULL;
    r->n = 0;
}

static void free_schema(table_t *t)
{
    for (int i = 0; i < t->nfields; i++) free(t->names[i]);
    free(t->names);
    free(t->indexed);
    t->names = NULL;
    t->indexed = NULL;
    t->nfields = 0;
}

static int mkdirs(const char *file)
{
    char *d = strdup(file);
    for (char *p = d + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        if (mkdir(d, 0777) != 0 && errno != EEXIST) { free(d); return 0; }
        *p = '/';
    }
    free(d);
    return 1;
}

static long fsize(FILE *f)
{
    fseek(f, 0, SEEK_END);
    return ftell(f);
}

/* Java String[] -> C strings; nulls become "" */
static char **strings_in(JNIEnv *env, jobjectArray a, int *n)
{
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **v = calloc(*n ? *n : 1, sizeof(char *));
    for (int i = 0; i < *n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        if (s == NULL) { v[i] = strdup(""); continue; }
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        v[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    return v;
}

static void strings_free(char **v, int n)
{
    for (int i = 0; i < n; i++) free(v[i]);
    free(v);
}

static jobjectArray strings_out(JNIEnv *env, const rec_t *r)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, r->n, cls, NULL);
    for (int i = 0; i < r->n; i++) {
        jstring s = (*env)->NewStringUTF(env, r->f[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

/* ---------- files ---------- */

static void write_schema(table_t *t)
{
    char *p = path(t, ".idx");
    FILE *f = fopen(p, "wb");
    free(p);
    if (!f) return;
    unsigned char b[4];
    put32(b, (uint32_t)t->nfields);
    fwrite(b, 1, 4, f);
    for (int i = 0; i < t->nfields; i++) {
        uint32_t len = (uint32_t)strlen(t->names[i]);
        fputc(t->indexed[i] ? 1 : 0, f);
        put32(b, len);
        fwrite(b, 1, 4, f);
        fwrite(t->names[i], 1, len, f);
    }
    fclose(f);
}

static void read_schema(table_t *t)
{
    char *p = path(t, ".idx");
    FILE *f = fopen(p, "rb");
    free(p);
    if (!f) return;
    unsigned char b[4];
    if (fread(b, 1, 4, f) == 4) {
        uint32_t n = get32(b);
        if (n < 4096) {
            t->names = calloc(n ? n : 1, sizeof(char *));
            t->indexed = calloc(n ? n : 1, 1);
            for (uint32_t i = 0; i < n; i++) {
                int ix = fgetc(f);
                if (ix == EOF || fread(b, 1, 4, f) != 4) break;
                uint32_t len = get32(b);
                if (len > 65536) break;
                char *s = calloc(len + 1, 1);
                if (fread(s, 1, len, f) != len) { free(s); break; }
                t->indexed[i] = (unsigned char)ix;
                t->names[i] = s;
                t->nfields = (int)i + 1;
            }
        }
    }
    fclose(f);
}

static unsigned char *encode(const table_t *t, char **v, int n, int pos, uint32_t *len)
{
    size_t size = 8;
    for (int i = 0; i < n; i++) size += 4 + strlen(v[i]);
    unsigned char *b = malloc(size), *p = b + 8;
    put32(b, (uint32_t)t->key);
    put32(b + 4, (uint32_t)n);
    for (int i = 0; i < n; i++) {
        uint32_t l = (uint32_t)strlen(v[i]);
        put32(p, l);
        memcpy(p + 4, v[i], l);
        p += 4 + l;
    }
    cipher(b, size, t->key, pos);
    *len = (uint32_t)size;
    return b;
}

/* deciphers and splits a body; 0 when it was not written under this key */
static int decode(const table_t *t, unsigned char *b, uint32_t len, int pos, rec_t *r)
{
    cipher(b, len, t->key, pos);
    if (len < 8 || get32(b) != (uint32_t)t->key) return 0;
    uint32_t n = get32(b + 4), off = 8;
    if (n > (len - 8) / 4) return 0;
    r->f = calloc(n ? n : 1, sizeof(char *));
    r->n = 0;
    for (uint32_t i = 0; i < n; i++) {
        if (len - off < 4) { free_fields(r); return 0; }
        uint32_t l = get32(b + off);
        off += 4;
        if (l > len - off) { free_fields(r); return 0; }
        r->f[i] = malloc(l + 1);
        memcpy(r->f[i], b + off, l);
        r->f[i][l] = 0;
        r->n = (int)i + 1;
        off += l;
    }
    return 1;
}

/* appends the body and points slot pos at it */
static int store(table_t *t, int pos, char **v, int n)
{
    uint32_t len;
    unsigned char *body = encode(t, v, n, pos, &len), slot[SLOT] = {0};
    long off = fsize(t->str);
    int ok = fwrite(body, 1, len, t->str) == len && fflush(t->str) == 0;
    free(body);
    if (!ok) return 0;
    slot[0] = 1;
    put32(slot + 4, len);
    put64(slot + 8, (uint64_t)off);
    fseek(t->dat, (long)pos * SLOT, SEEK_SET);
    return fwrite(slot, 1, SLOT, t->dat) == SLOT && fflush(t->dat) == 0;
}

static void set_fields(rec_t *r, char **v, int n)
{
    free_fields(r);
    r->f = calloc(n ? n : 1, sizeof(char *));
    for (int i = 0; i < n; i++) r->f[i] = strdup(v[i]);
    r->n = n;
    r->live = 1;
    r->readable = 1;
}

static void close_table(table_t *t)
{
    if (!t->open) return;
    fclose(t->dat);
    fclose(t->str);
    for (int i = 0; i < t->nrecs; i++) free_fields(&t->recs[i]);
    free(t->recs);
    t->recs = NULL;
    t->nrecs = t->cap = 0;
    t->open = 0;
}

static int open_table(table_t *t, const char *key, int create)
{
    close_table(t);
    char *pd = path(t, ".dat"), *pi = path(t, ".idx"), *ps = path(t, ".str");
    int ok = 1;
    if (create) {
        ok = mkdirs(pd);
        const char *paths[3] = {pd, pi, ps};
        for (int i = 0; ok && i < 3; i++) {
            FILE *f = fopen(paths[i], "ab");
            if (f) fclose(f); else ok = 0;
        }
    }
    if (ok) {
        t->dat = fopen(pd, "r+b");
        t->str = fopen(ps, "r+b");
        if (!t->dat || !t->str) {
            if (t->dat) fclose(t->dat);
            if (t->str) fclose(t->str);
            ok = 0;
        }
    }
    free(pd); free(pi); free(ps);
    if (!ok) return 0;

    if (t->defined) write_schema(t);
    else { free_schema(t); read_schema(t); }
    t->key = hash_key(key);
    t->open = 1;

    long dsize = fsize(t->dat), ssize = fsize(t->str);
    if (dsize < SLOT && ssize > 0) {   /* no records: drop bodies a deleted .dat left behind */
        if (ftruncate(fileno(t->str), 0) == 0) ssize = 0;
        fseek(t->str, 0, SEEK_SET);
    }
    int n = (int)(dsize / SLOT);
    t->cap = n > 16 ? n : 16;
    t->recs = calloc(t->cap, sizeof(rec_t));
    t->nrecs = n;
    unsigned char slot[SLOT];
    for (int i = 0; i < n; i++) {
        rec_t *r = &t->recs[i];
        fseek(t->dat, (long)i * SLOT, SEEK_SET);
        if (fread(slot, 1, SLOT, t->dat) != SLOT) continue;
        r->live = slot[0] == 1;
        uint32_t len = get32(slot + 4);
        uint64_t off = get64(slot + 8);
        if (!r->live || off > (uint64_t)ssize || len > (uint64_t)ssize - off) continue;
        unsigned char *b = malloc(len ? len : 1);
        fseek(t->str, (long)off, SEEK_SET);
        if (fread(b, 1, len, t->str) == len) r->readable = decode(t, b, len, i, r);
        free(b);
    }
    return 1;
}

/* a position that holds a record not deleted, whatever key wrote it */
static int live(const table_t *t, int pos)
{
    return t && t->open && pos >= 0 && pos < t->nrecs && t->recs[pos].live;
}

static int visible(const table_t *t, int pos)
{
    return live(t, pos) && t->recs[pos].readable;
}

static int find_key(const table_t *t, const char *key)
{
    for (int i = 0; t && t->open && i < t->nrecs; i++)
        if (visible(t, i) && t->recs[i].n > 0 && strcmp(t->recs[i].f[0], key) == 0) return i;
    return -1;
}

/* ---------- the calls both classes share ---------- */

static jint do_register(JNIEnv *env, jstring name)
{
    const char *c = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    int reg = 0;
    while (reg < ntables && tables[reg].used) reg++;
    if (reg == ntables) {
        tables = realloc(tables, (size_t)(ntables + 1) * sizeof(table_t));
        ntables++;
    }
    memset(&tables[reg], 0, sizeof(table_t));
    tables[reg].used = 1;
    tables[reg].name = strdup(c);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, c);
    return reg;
}

static jboolean do_unregister(jint reg)
{
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    if (t) {
        close_table(t);
        free_schema(t);
        free(t->name);
        t->used = 0;
    }
    pthread_mutex_unlock(&lock);
    return t != NULL;
}

static jboolean do_define(JNIEnv *env, jint reg, jbooleanArray indexed, jobjectArray names)
{
    int n;
    char **v = strings_in(env, names, &n);
    int ni = indexed ? (*env)->GetArrayLength(env, indexed) : 0;
    jboolean *ix = indexed ? (*env)->GetBooleanArrayElements(env, indexed, NULL) : NULL;
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    if (t) {
        free_schema(t);
        t->names = v;
        t->indexed = calloc(n ? n : 1, 1);
        for (int i = 0; i < n && i < ni; i++) t->indexed[i] = ix[i] ? 1 : 0;
        t->nfields = n;
        t->defined = 1;
        if (t->open) write_schema(t);
    }
    pthread_mutex_unlock(&lock);
    if (ix) (*env)->ReleaseBooleanArrayElements(env, indexed, ix, JNI_ABORT);
    if (!t) strings_free(v, n);
    return t != NULL;
}

static jboolean do_open(JNIEnv *env, jint reg, jstring key, int create)
{
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : "";
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    int ok = t && open_table(t, k, create);
    pthread_mutex_unlock(&lock);
    if (key) (*env)->ReleaseStringUTFChars(env, key, k);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean do_close(jint reg)
{
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    int ok = t && t->open;
    if (ok) close_table(t);
    pthread_mutex_unlock(&lock);
    return ok;
}

static jint do_write(JNIEnv *env, jint reg, jobjectArray vals)
{
    int n;
    char **v = strings_in(env, vals, &n);
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    int pos = -1;
    if (t && t->open) {
        if (t->nrecs == t->cap) {
            t->cap *= 2;
            t->recs = realloc(t->recs, (size_t)t->cap * sizeof(rec_t));
        }
        int p = t->nrecs;
        memset(&t->recs[p], 0, sizeof(rec_t));
        if (store(t, p, v, n)) {
            set_fields(&t->recs[p], v, n);
            t->nrecs++;
            pos = p;
        }
    }
    pthread_mutex_unlock(&lock);
    strings_free(v, n);
    return pos;
}

static jobjectArray do_get(JNIEnv *env, jint reg, jint pos)
{
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    jobjectArray a = visible(t, pos) ? strings_out(env, &t->recs[pos]) : NULL;
    pthread_mutex_unlock(&lock);
    return a;
}

static jint do_getpos(JNIEnv *env, jint reg, jstring key)
{
    if (key == NULL) return -1;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    int pos = find_key(table(reg), k);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return pos;
}

static jintArray do_find(JNIEnv *env, jint reg, jbooleanArray like, jobjectArray values)
{
    int n;
    char **v = strings_in(env, values, &n);
    int nl = like ? (*env)->GetArrayLength(env, like) : 0;
    jboolean *lk = like ? (*env)->GetBooleanArrayElements(env, like, NULL) : NULL;
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    int count = 0, *hits = NULL;
    if (t && t->open) {
        hits = malloc((size_t)(t->nrecs ? t->nrecs : 1) * sizeof(int));
        for (int i = 0; i < t->nrecs; i++) {
            if (!visible(t, i)) continue;
            rec_t *r = &t->recs[i];
            int match = 1;
            for (int j = 0; match && j < n; j++) {
                if (v[j][0] == 0) continue;
                if (j >= r->n) match = 0;
                else if (j < nl && lk[j]) match = strcasestr(r->f[j], v[j]) != NULL;
                else match = strcmp(r->f[j], v[j]) == 0;
            }
            if (match) hits[count++] = i;
        }
    }
    pthread_mutex_unlock(&lock);
    jintArray a = (*env)->NewIntArray(env, count);
    if (count) (*env)->SetIntArrayRegion(env, a, 0, count, (jint *)hits);
    free(hits);
    if (lk) (*env)->ReleaseBooleanArrayElements(env, like, lk, JNI_ABORT);
    strings_free(v, n);
    return a;
}

static jboolean do_delete(jint reg, jint pos)
{
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    int ok = live(t, pos);
    if (ok) {
        unsigned char flag = 0;
        fseek(t->dat, (long)pos * SLOT, SEEK_SET);
        ok = fwrite(&flag, 1, 1, t->dat) == 1 && fflush(t->dat) == 0;
        if (ok) {
            free_fields(&t->recs[pos]);
            t->recs[pos].live = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

static jboolean do_update(JNIEnv *env, jint reg, jint pos, jobjectArray vals)
{
    int n;
    char **v = strings_in(env, vals, &n);
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    int ok = live(t, pos) && store(t, pos, v, n);
    if (ok) set_fields(&t->recs[pos], v, n);
    pthread_mutex_unlock(&lock);
    strings_free(v, n);
    return ok;
}

static jint do_numrecs(jint reg)
{
    pthread_mutex_lock(&lock);
    table_t *t = table(reg);
    int count = 0;
    for (int i = 0; t && t->open && i < t->nrecs; i++) count += visible(t, i);
    pthread_mutex_unlock(&lock);
    return count;
}

/* ---------- DatabaseMarshall ---------- */

JNIEXPORT jint JNICALL Java_DatabaseMarshall_register(JNIEnv *env, jclass c, jstring name) { return do_register(env, name); }
JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_unregister(JNIEnv *env, jclass c, jint reg) { return do_unregister(reg); }
JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_define(JNIEnv *env, jclass c, jint reg, jbooleanArray ix, jobjectArray names) { return do_define(env, reg, ix, names); }
JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_open(JNIEnv *env, jclass c, jint reg, jstring key, jboolean mkdir) { return do_open(env, reg, key, mkdir); }
JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_close(JNIEnv *env, jclass c, jint reg) { return do_close(reg); }
JNIEXPORT jint JNICALL Java_DatabaseMarshall_write(JNIEnv *env, jclass c, jint reg, jobjectArray rec) { return do_write(env, reg, rec); }
JNIEXPORT jobjectArray JNICALL Java_DatabaseMarshall_getRecord__II(JNIEnv *env, jclass c, jint reg, jint pos) { return do_get(env, reg, pos); }
JNIEXPORT jobjectArray JNICALL Java_DatabaseMarshall_getRecord__ILjava_lang_String_2(JNIEnv *env, jclass c, jint reg, jstring key) { return do_get(env, reg, do_getpos(env, reg, key)); }
JNIEXPORT jint JNICALL Java_DatabaseMarshall_getPos(JNIEnv *env, jclass c, jint reg, jstring key) { return do_getpos(env, reg, key); }
JNIEXPORT jintArray JNICALL Java_DatabaseMarshall_find(JNIEnv *env, jclass c, jint reg, jbooleanArray like, jobjectArray rec) { return do_find(env, reg, like, rec); }
JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_deleteRecord(JNIEnv *env, jclass c, jint reg, jint pos) { return do_delete(reg, pos); }
JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_updateRecord(JNIEnv *env, jclass c, jint reg, jint pos, jobjectArray rec) { return do_update(env, reg, pos, rec); }
JNIEXPORT jint JNICALL Java_DatabaseMarshall_numRecs(JNIEnv *env, jclass c, jint reg) { return do_numrecs(reg); }

/* ---------- DLL_DATABASE ---------- */

JNIEXPORT jint JNICALL Java_DLL_1DATABASE_register(JNIEnv *env, jclass c, jstring name) { return do_register(env, name); }
JNIEXPORT jboolean JNICALL Java_DLL_1DATABASE_unregister(JNIEnv *env, jclass c, jint reg) { return do_unregister(reg); }
JNIEXPORT jboolean JNICALL Java_DLL_1DATABASE_define(JNIEnv *env, jclass c, jint reg, jbooleanArray ix, jobjectArray names) { return do_define(env, reg, ix, names); }
JNIEXPORT jboolean JNICALL Java_DLL_1DATABASE_open(JNIEnv *env, jclass c, jint reg, jstring key) { return do_open(env, reg, key, 0); }
JNIEXPORT jboolean JNICALL Java_DLL_1DATABASE_close(JNIEnv *env, jclass c, jint reg) { return do_close(reg); }
JNIEXPORT jobjectArray JNICALL Java_DLL_1DATABASE_getRecord(JNIEnv *env, jclass c, jint reg, jint pos) { return do_get(env, reg, pos); }
JNIEXPORT jintArray JNICALL Java_DLL_1DATABASE_find(JNIEnv *env, jclass c, jint reg, jbooleanArray like, jobjectArray vals) { return do_find(env, reg, like, vals); }
JNIEXPORT jboolean JNICALL Java_DLL_1DATABASE_deleteRecord(JNIEnv *env, jclass c, jint reg, jint pos) { return do_delete(reg, pos); }
JNIEXPORT jboolean JNICALL Java_DLL_1DATABASE_updateRecord(JNIEnv *env, jclass c, jint reg, jint pos, jobjectArray vals) { return do_update(env, reg, pos, vals); }
JNIEXPORT jint JNICALL Java_DLL_1DATABASE_write(JNIEnv *env, jclass c, jint reg, jobjectArray vals) { return do_write(env, reg, vals); }
