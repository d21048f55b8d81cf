/*
 * libmemctl: reads and writes the memory of one target process through /proc/<pid>/maps and
 * /proc/<pid>/mem, for HackMemoryService's memctl* native methods.
 * type, in every call that takes it: 0 = all readable and writable regions, 1 = the anonymous
 * ones only (no file behind them: [heap], [stack] and unnamed mappings).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define CHUNK (1 << 20)
#define FN(name) JNIEXPORT jint JNICALL Java_com_gmail_heagoo_appdm_HackMemoryService_##name
#define LOG(...) if (debug) fprintf(stderr, "memctl: " __VA_ARGS__)
#define OF_TYPE(type, anon) ((type) != 1 || (anon))

/* A region, or a found address when end is 0 */
typedef struct { unsigned long start, end; int anon; } Area;

static int pid, memFd = -1, debug;
static Area *regions, *found;
static int regionCount, foundCount;

static Area *add(Area *list, int count, unsigned long start, unsigned long end, int anon) {
	if ((count & (count - 1)) == 0) list = realloc(list, (count ? count * 2 : 1) * sizeof(Area));
	list[count] = (Area) { start, end, anon };
	return list;
}

FN(memctlInit)(JNIEnv *env, jobject thiz, jstring pidTxt, jint enableDebug) {
	const char *txt = (*env)->GetStringUTFChars(env, pidTxt, NULL);
	char *end, path[64];
	long value = strtol(txt, &end, 10);
	int bad = end == txt || *end != '\0' || value <= 0;

	(*env)->ReleaseStringUTFChars(env, pidTxt, txt);
	debug = enableDebug;
	if (memFd >= 0) close(memFd);
	memFd = -1;
	regionCount = foundCount = 0;
	if (bad) return -1;
	pid = (int) value;
	snprintf(path, sizeof(path), "/proc/%d/mem", pid);
	memFd = open(path, O_RDWR);
	LOG("open %s: %d\n", path, memFd);
	return memFd >= 0 ? 0 : -1;
}

FN(memctlInitWait)(JNIEnv *env, jobject thiz, jint type) {
	char path[64], line[512], perms[8];
	unsigned long start, end;
	int n, count = 0;
	FILE *maps;

	snprintf(path, sizeof(path), "/proc/%d/maps", pid);
	if (memFd < 0 || (maps = fopen(path, "r")) == NULL) return -1;
	regionCount = 0;
	while (fgets(line, sizeof(line), maps) != NULL) {
		if (sscanf(line, "%lx-%lx %7s %*s %*s %*s %n", &start, &end, perms, &n) < 3
				|| perms[0] != 'r' || perms[1] != 'w') continue;
		regions = add(regions, regionCount, start, end, line[n] == '\0' || line[n] == '[');
		count += OF_TYPE(type, regions[regionCount++].anon);
	}
	fclose(maps);
	LOG("%d regions of type %d\n", count, type);
	return count;
}

FN(memctlSearch32)(JNIEnv *env, jobject thiz, jint type, jint value) {
	int32_t *buf;
	unsigned long at;
	ssize_t got, j;
	int i;

	if (memFd < 0) return -1;
	buf = malloc(CHUNK);
	foundCount = 0;
	for (i = 0; i < regionCount; i++) {
		if (!OF_TYPE(type, regions[i].anon)) continue;
		for (at = regions[i].start; at < regions[i].end; at += CHUNK) {
			got = pread(memFd, buf, regions[i].end - at < CHUNK ? regions[i].end - at : CHUNK, at);
			for (j = 0; j < got / 4; j++) {
				if (buf[j] == value) found = add(found, foundCount++, at + j * 4, 0, regions[i].anon);
			}
		}
	}
	free(buf);
	LOG("search %d: %d found\n", value, foundCount);
	return foundCount;
}

FN(memctlSearch32Again)(JNIEnv *env, jobject thiz, jint type, jint value) {
	int32_t now;
	int i, kept = 0;

	if (memFd < 0) return -1;
	for (i = 0; i < foundCount; i++) {
		if (OF_TYPE(type, found[i].anon) && pread(memFd, &now, 4, found[i].start) == 4 && now == value) {
			found[kept++] = found[i];
		}
	}
	foundCount = kept;
	LOG("search again %d: %d kept\n", value, kept);
	return kept;
}

FN(memctlSetValue)(JNIEnv *env, jobject thiz, jint type, jint value) {
	int32_t v = value;
	int i, written = 0;

	if (memFd < 0) return -1;
	for (i = 0; i < foundCount; i++) {
		written += OF_TYPE(type, found[i].anon) && pwrite(memFd, &v, 4, found[i].start) == 4;
	}
	LOG("set %d: %d written\n", value, written);
	return written;
}
