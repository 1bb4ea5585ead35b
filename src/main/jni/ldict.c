/*
 * ldict: the native side of LocalDict. Reads a StarDict dictionary whose index
 * and dictionary files are gzip compressed. Each index entry is the word, a NUL,
 * then a 32-bit big-endian offset and size into the dictionary data; each entry's
 * data holds the phonetic, a NUL, then the definition.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <zlib.h>

struct entry {
    const char *word;
    unsigned int offset;
    unsigned int size;
};

static char *idx_data;
static char *dict_data;
static unsigned long dict_length;
static struct entry *entries;
static int entry_count;
/* every LocalDict calls init once and exit once; the data stays while one is left */
static int users;

static char *read_gz(const char *path, unsigned long *length)
{
    gzFile file = gzopen(path, "rb");
    unsigned long size = 0, capacity = 65536;
    char *data = malloc(capacity);
    int count;

    if (file == NULL) {
        free(data);
        return NULL;
    }
    while ((count = gzread(file, data + size, capacity - size)) > 0) {
        size += count;
        if (size == capacity) {
            capacity *= 2;
            data = realloc(data, capacity);
        }
    }
    gzclose(file);
    if (count < 0) {
        free(data);
        return NULL;
    }
    *length = size;
    return data;
}

static unsigned int read_be32(const unsigned char *p)
{
    return ((unsigned int)p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

static void free_all(void)
{
    free(idx_data);
    free(dict_data);
    free(entries);
    idx_data = dict_data = NULL;
    entries = NULL;
    entry_count = 0;
}

static int load(const char *idx_path, const char *dict_path)
{
    unsigned long idx_length, pos = 0;
    int capacity = 1024;

    idx_data = read_gz(idx_path, &idx_length);
    dict_data = read_gz(dict_path, &dict_length);
    if (idx_data == NULL || dict_data == NULL)
        return 0;
    entries = malloc(capacity * sizeof(struct entry));
    while (pos < idx_length) {
        size_t word_length = strnlen(idx_data + pos, idx_length - pos);
        if (pos + word_length + 9 > idx_length)
            break;
        if (entry_count == capacity) {
            capacity *= 2;
            entries = realloc(entries, capacity * sizeof(struct entry));
        }
        entries[entry_count].word = idx_data + pos;
        entries[entry_count].offset = read_be32((unsigned char *)idx_data + pos + word_length + 1);
        entries[entry_count].size = read_be32((unsigned char *)idx_data + pos + word_length + 5);
        entry_count++;
        pos += word_length + 9;
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_belbevik_screentranslator_dict_LocalDict_init(JNIEnv *env, jobject obj, jstring idx, jstring dict)
{
    const char *idx_path, *dict_path;

    if (users++ > 0 && entries != NULL)
        return;
    free_all();
    idx_path = (*env)->GetStringUTFChars(env, idx, NULL);
    dict_path = (*env)->GetStringUTFChars(env, dict, NULL);
    if (!load(idx_path, dict_path))
        free_all();
    (*env)->ReleaseStringUTFChars(env, idx, idx_path);
    (*env)->ReleaseStringUTFChars(env, dict, dict_path);
}

JNIEXPORT void JNICALL
Java_com_belbevik_screentranslator_dict_LocalDict_exit(JNIEnv *env, jobject obj)
{
    if (users > 0 && --users == 0)
        free_all();
}

/* the word exactly as it comes from the screen, else ignoring case; -1 when absent */
static int find(const char *key)
{
    int i;

    for (i = 0; i < entry_count; i++)
        if (strcmp(entries[i].word, key) == 0)
            return i;
    for (i = 0; i < entry_count; i++)
        if (strcasecmp(entries[i].word, key) == 0)
            return i;
    return -1;
}

static jstring new_string(JNIEnv *env, const char *text, size_t length)
{
    char *copy = malloc(length + 1);
    jstring result;

    memcpy(copy, text, length);
    copy[length] = '\0';
    result = (*env)->NewStringUTF(env, copy);
    free(copy);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_belbevik_screentranslator_dict_LocalDict_getdef(JNIEnv *env, jobject obj, jstring key)
{
    const char *word, *data;
    size_t phonetic_length;
    struct entry *e;
    jobjectArray result;
    int i;

    if (key == NULL)
        return NULL;
    word = (*env)->GetStringUTFChars(env, key, NULL);
    i = find(word);
    (*env)->ReleaseStringUTFChars(env, key, word);
    if (i < 0)
        return NULL;
    e = &entries[i];
    if ((unsigned long)e->offset + e->size > dict_length)
        return NULL;
    data = dict_data + e->offset;
    phonetic_length = strnlen(data, e->size);
    result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, e->word));
    (*env)->SetObjectArrayElement(env, result, 1, new_string(env, data, phonetic_length));
    if (phonetic_length < e->size)
        (*env)->SetObjectArrayElement(env, result, 2,
            new_string(env, data + phonetic_length + 1, e->size - phonetic_length - 1));
    else
        (*env)->SetObjectArrayElement(env, result, 2, new_string(env, "", 0));
    return result;
}
