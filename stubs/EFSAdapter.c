/*
 * Stand-in for the EFS client library (EFSAdapter64) and for the EFS storage cluster behind it,
 * for machines where neither can be had. It is not the real library. It exports the functions
 * that com.talberel.efs.lib.EFSAdapter calls and keeps each cluster in a directory of this
 * machine: EFS_STUB_ROOT/<port> (EFS_STUB_ROOT is /tmp/efs-stub when unset), one directory per
 * bucket, one file per EFS file. Each cluster has 5 storage nodes and 1024 MB.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MB 1048576LL
#define TOTAL_MB 1024
#define NODES 5
#define NOPT 8
#define OPT_LOG_OUTPUT 3
#define LOG_OUTPUT_MAX 1199
#define MAX_REGIONS 64
#define HDR ((int64_t)sizeof(fhdr_t))

typedef struct { int64_t handle; } EFSHandle;
typedef EFSHandle EFSBucketHandle, EFSFileHandle, EFSGlobalHandle, EFSTokenHandle;
typedef struct { char *address; int port; char *userName; char *password; char reserved[120]; } EFSConfig;
typedef struct {
    int totalNodes, totalClient, curWriteFiles;
    int64_t totalFiles, totalSpace, spaceLeft;
    char uuid[32];
    int64_t spaceQuotaLeft, spaceUsed;
    char reserved[44];
} EFSSystemInfo;
typedef struct { char name[256]; int64_t size; int cTime, mTime; char reserved[48]; } EFSFileInfo;
typedef struct {
    int8_t mode, isAppend, dataNum, parityNum;
    int cTime, mTime;
    int64_t totalSize;
    char reserved2[108];
} EFSFileStat;
typedef struct { int16_t dataNum, parityNum; } EFSRedundanceCap;
typedef struct { char regionName[64], bucketName[64], fileName[256], filePath[256]; } EFSRegionFileName;
typedef struct { char address[32]; int port; char name[64], nickname[64]; } EFSRegionInfo;
typedef void (*state_cb)(EFSHandle handle, int state);

/* The header at the start of each stored file; the data follows it. */
typedef struct { int32_t dataNum, parityNum, big, locked, attrLen; char attr[32]; int64_t cTime; } fhdr_t;

/* A bucket's settings, kept in the file BUCKET_CFG inside its directory: bucket_t, then the rules. */
#define BUCKET_CFG ".bucket"
typedef struct { int64_t capacity; int32_t privilege, reserved; } bucket_t;
typedef struct { int64_t lifeDay; int32_t enable, removeWhenEmpty, action; char prefix[256]; } rule_t;

////////////////////////////////////////////////////////////////////////////////////////////
// errors
enum { E_OK, E_ARG, E_HANDLE, E_REACH, E_NOTFOUND, E_EXISTS, E_NOTEMPTY, E_NOSPACE, E_LOCKED,
       E_MODE, E_BUFFER, E_IO };
static const char *messages[] = { "success", "invalid argument", "invalid handle",
    "cannot reach the cluster", "not found", "already exists", "not empty", "no space",
    "locked", "wrong open mode", "buffer too small", "I/O error" };
static __thread int last_error;

static int fail(int code) {
    last_error = code;
    return 0;
}

////////////////////////////////////////////////////////////////////////////////////////////
// handles: the value of a handle is its index in objs plus one, and is never reused
enum { K_FS = 1, K_BUCKET, K_FILE, K_GLOBAL, K_TOKEN };
typedef struct {
    int kind;
    char cluster[64];                   /* fs, bucket, file, global: the cluster's directory */
    int options[NOPT];                  /* fs, file, global */
    char logOutput[LOG_OUTPUT_MAX + 1];
    int state;                          /* fs: 1 normal, 2 exception */
    int64_t global;                     /* fs: the global handle that handed it out, or 0 */
    state_cb callback;                  /* fs, file, global */
    char bucket[64];                    /* bucket, file */
    char rest[256];                     /* file: its name after "<bucket>/" */
    int mode, closedByEfs, fd;          /* file */
    int64_t pos;                        /* file */
    int single;                         /* global */
    char address[32];                   /* global */
    char cursor[64];                    /* token */
} obj_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static obj_t **objs;
static int64_t nobjs;

static obj_t *new_obj(int kind, const obj_t *from) {
    obj_t *o = calloc(1, sizeof *o);
    o->kind = kind;
    o->fd = -1;
    if (from) {
        strcpy(o->cluster, from->cluster);
        memcpy(o->options, from->options, sizeof o->options);
        strcpy(o->logOutput, from->logOutput);
    }
    return o;
}

static int64_t add_obj(obj_t *o) {
    if (nobjs % 64 == 0)
        objs = realloc(objs, (nobjs + 64) * sizeof *objs);
    objs[nobjs++] = o;
    return nobjs;
}

static obj_t *lookup(int64_t h, int kind) {
    return h >= 1 && h <= nobjs && objs[h - 1] && objs[h - 1]->kind == kind ? objs[h - 1] : NULL;
}

static obj_t *get_obj(int64_t h, int kind) {
    obj_t *o = lookup(h, kind);
    if (!o)
        fail(E_HANDLE);
    return o;
}

static int drop_obj(int64_t h) {
    if (objs[h - 1]->fd >= 0)
        close(objs[h - 1]->fd);
    free(objs[h - 1]);
    objs[h - 1] = NULL;
    return 1;
}

////////////////////////////////////////////////////////////////////////////////////////////
// every export runs between enter and leave; callbacks queued meanwhile are called after the
// lock is released, from the calling thread
typedef struct { state_cb fn; int64_t handle; int state; } notice_t;
static __thread notice_t *notices;
static __thread int nnotices;

static void notify(state_cb fn, int64_t handle, int state) {
    if (!fn)
        return;
    if (nnotices % 16 == 0)
        notices = realloc(notices, (nnotices + 16) * sizeof *notices);
    notices[nnotices++] = (notice_t){ fn, handle, state };
}

static void enter(void) {
    pthread_mutex_lock(&lock);
    last_error = E_OK;
}

static int64_t leave(int64_t ret) {
    int n = nnotices;
    notice_t *due = notices;
    notices = NULL;
    nnotices = 0;
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++)
        due[i].fn((EFSHandle){ due[i].handle }, due[i].state);
    free(due);
    return ret;
}

////////////////////////////////////////////////////////////////////////////////////////////
// paths and names
static const char *root(void) {
    const char *r = getenv("EFS_STUB_ROOT");
    return r && *r ? r : "/tmp/efs-stub";
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* A bucket or cluster name: 1 to 63 bytes, no '/', no leading '.' */
static int valid_name(const char *name) {
    size_t n = name ? strlen(name) : 0;
    return n >= 1 && n <= 63 && !strchr(name, '/') && name[0] != '.';
}

/* Splits "<bucket>/<rest>", rest 1 to 255 bytes. */
static int split_name(const char *name, char *bucket, char *rest) {
    const char *slash = name ? strchr(name, '/') : NULL;
    if (!slash || slash - name > 63 || !slash[1] || strlen(slash + 1) > 255)
        return fail(E_ARG);
    memcpy(bucket, name, slash - name);
    bucket[slash - name] = 0;
    strcpy(rest, slash + 1);
    return valid_name(bucket) ? 1 : fail(E_ARG);
}

/* '/', '%' and a leading '.' of a stored file's name are percent-encoded. */
static void encode(const char *rest, char *out) {
    for (int i = 0; rest[i]; i++) {
        unsigned char c = rest[i];
        if (c == '/' || c == '%' || (i == 0 && c == '.'))
            out += sprintf(out, "%%%02X", c);
        else
            *out++ = c;
    }
    *out = 0;
}

static void decode(const char *in, char *out) {
    unsigned v;
    while (*in) {
        if (in[0] == '%' && sscanf(in + 1, "%2x", &v) == 1) {
            *out++ = (char)v;
            in += 3;
        } else {
            *out++ = *in++;
        }
    }
    *out = 0;
}

static void bucket_path(char *buf, const char *cluster, const char *bucket) {
    snprintf(buf, PATH_MAX, "%s/%s/%s", root(), cluster, bucket);
}

static void file_path(char *buf, const char *cluster, const char *bucket, const char *rest) {
    char enc[768];
    encode(rest, enc);
    snprintf(buf, PATH_MAX, "%s/%s/%s/%s", root(), cluster, bucket, enc);
}

static int cmp_names(const void *a, const void *b) {
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* The names in a directory that do not start with '.', in byte order; NULL if it is missing. */
static char **list_dir(const char *dir, int decoded, int *count) {
    DIR *d = opendir(dir);
    char **names = NULL;
    struct dirent *e;
    int n = 0;
    if (!d)
        return NULL;
    while ((e = readdir(d))) {
        if (e->d_name[0] == '.')
            continue;
        if (n % 64 == 0)
            names = realloc(names, (n + 64) * sizeof *names);
        names[n] = strdup(e->d_name);
        if (decoded)
            decode(e->d_name, names[n]);
        n++;
    }
    closedir(d);
    qsort(names, n, sizeof *names, cmp_names);
    *count = n;
    return names ? names : calloc(1, sizeof *names);
}

static void free_list(char **names, int n) {
    for (int i = 0; i < n; i++)
        free(names[i]);
    free(names);
}

/* Makes every missing directory above the last component of path. */
static void make_parents(const char *path) {
    char buf[PATH_MAX];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = strchr(buf + 1, '/'); p; p = strchr(p + 1, '/')) {
        *p = 0;
        mkdir(buf, 0755);
        *p = '/';
    }
}

static int read_file(const char *path, void *buf, size_t len) {
    FILE *f = fopen(path, "rb");
    size_t n = f ? fread(buf, 1, len, f) : 0;
    if (f)
        fclose(f);
    return n == len;
}

static int write_file(const char *path, const void *buf, size_t len) {
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(buf, 1, len, f) == len;
    if (f && fclose(f) != 0)
        ok = 0;
    return ok ? 1 : fail(E_IO);
}

////////////////////////////////////////////////////////////////////////////////////////////
// clusters
static int local_address(const char *a) {
    struct in_addr v4;
    struct in6_addr v6;
    if (!a)
        return 0;
    if (!strcmp(a, "localhost"))
        return 1;
    if (inet_pton(AF_INET, a, &v4) == 1)
        return (ntohl(v4.s_addr) >> 24) == 127;
    return inet_pton(AF_INET6, a, &v6) == 1 && IN6_IS_ADDR_LOOPBACK(&v6);
}

/* Makes the cluster's directory and its uuid where they are missing. */
static int make_cluster(const char *cluster) {
    char path[PATH_MAX], uuid[33];
    unsigned char raw[16];
    snprintf(path, sizeof path, "%s/%s/.uuid", root(), cluster);
    make_parents(path);
    if (access(path, F_OK) == 0)
        return 1;
    if (!read_file("/dev/urandom", raw, sizeof raw))
        return fail(E_IO);
    for (int i = 0; i < 16; i++)
        sprintf(uuid + 2 * i, "%02x", raw[i]);
    return write_file(path, uuid, 32);
}

/* The stored files of one bucket directory: returns their count, adds their bytes to *bytes. */
static int64_t scan_bucket(const char *dir, int64_t *bytes) {
    char path[PATH_MAX];
    struct stat st;
    int n = 0, count = 0;
    char **names = list_dir(dir, 0, &n);
    for (int i = 0; i < n; i++) {
        snprintf(path, sizeof path, "%s/%s", dir, names[i]);
        if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
            count++;
            *bytes += st.st_size - HDR;
        }
    }
    if (names)
        free_list(names, n);
    return count;
}

static int64_t scan_cluster(const char *cluster, int64_t *bytes) {
    char dir[PATH_MAX];
    int64_t files = 0;
    int n = 0;
    snprintf(dir, sizeof dir, "%s/%s", root(), cluster);
    char **buckets = list_dir(dir, 0, &n);
    for (int i = 0; i < n; i++) {
        bucket_path(dir, cluster, buckets[i]);
        files += scan_bucket(dir, bytes);
    }
    if (buckets)
        free_list(buckets, n);
    return files;
}

/* The bytes stored in each cluster, kept up to date by this process; -1 until they are counted. */
typedef struct usage { struct usage *next; char cluster[64]; int64_t bytes; } usage_t;
static usage_t *usages;

static usage_t *usage_of(const char *cluster) {
    usage_t *u = usages;
    while (u && strcmp(u->cluster, cluster))
        u = u->next;
    if (!u) {
        u = calloc(1, sizeof *u);
        strcpy(u->cluster, cluster);
        u->bytes = -1;
        u->next = usages;
        usages = u;
    }
    return u;
}

/*
 * The fs handle h, after checking that its cluster's directory is there. A change of reachability
 * turns the handle's state and queues its callback, then its global handle's.
 */
static obj_t *fs_of(EFSHandle h) {
    char dir[PATH_MAX];
    obj_t *fs = get_obj(h.handle, K_FS), *global;
    if (!fs)
        return NULL;
    snprintf(dir, sizeof dir, "%s/%s", root(), fs->cluster);
    int state = is_dir(dir) ? 1 : 2;
    if (state != fs->state) {
        fs->state = state;
        usage_of(fs->cluster)->bytes = -1;
        notify(fs->callback, h.handle, state);
        if ((global = lookup(fs->global, K_GLOBAL)))
            notify(global->callback, h.handle, state);
    }
    if (state != 1) {
        fail(E_REACH);
        return NULL;
    }
    return fs;
}

static int set_option(obj_t *o, int option, const void *value, int len) {
    if (!value || option < 0 || option >= NOPT || len < 0)
        return fail(E_ARG);
    if (option == OPT_LOG_OUTPUT) {
        if (len > LOG_OUTPUT_MAX)
            len = LOG_OUTPUT_MAX;
        memcpy(o->logOutput, value, len);
        o->logOutput[len] = 0;
    } else if (len != 4) {
        return fail(E_ARG);
    } else {
        memcpy(&o->options[option], value, 4);
    }
    return 1;
}

static int get_option(obj_t *o, int option, void *value, int len) {
    if (!value || option < 0 || option >= NOPT)
        return fail(E_ARG);
    if (option == OPT_LOG_OUTPUT) {
        if (len < 1)
            return fail(E_BUFFER);
        size_t n = strlen(o->logOutput);
        if (n > (size_t)len - 1)
            n = len - 1;
        memcpy(value, o->logOutput, n);
        ((char *)value)[n] = 0;
    } else if (len != 4) {
        return fail(E_ARG);
    } else {
        memcpy(value, &o->options[option], 4);
    }
    return 1;
}

static int valid_cap(int n, int m) {
    return n >= 1 && m >= 1 && n + m <= NODES;
}

////////////////////////////////////////////////////////////////////////////////////////////
// buckets
/* The bucket's settings file, opened for reading and writing and made where it is missing. */
static FILE *open_settings(const char *cluster, const char *bucket) {
    char path[PATH_MAX];
    bucket_t none = { 0, 0, 0 };
    FILE *f;
    bucket_path(path, cluster, bucket);
    if (!is_dir(path)) {
        fail(E_NOTFOUND);
        return NULL;
    }
    strcat(path, "/" BUCKET_CFG);
    if (!(f = fopen(path, "r+b")) && (f = fopen(path, "w+b")) && fwrite(&none, sizeof none, 1, f) != 1) {
        fclose(f);
        f = NULL;
    }
    if (!f)
        fail(E_IO);
    else
        rewind(f);
    return f;
}

static int load_bucket(const char *cluster, const char *bucket, bucket_t *b) {
    FILE *f = open_settings(cluster, bucket);
    if (!f)
        return 0;
    int ok = fread(b, sizeof *b, 1, f) == 1;
    fclose(f);
    return ok ? 1 : fail(E_IO);
}

static int save_bucket(const char *cluster, const char *bucket, const bucket_t *b) {
    FILE *f = open_settings(cluster, bucket);
    if (!f)
        return 0;
    int ok = fwrite(b, sizeof *b, 1, f) == 1;
    return fclose(f) == 0 && ok ? 1 : fail(E_IO);
}

/* Moves f to the rule for prefix, read into *r, and returns 1; or to the end of the rules. */
static int find_rule(FILE *f, const char *prefix, rule_t *r) {
    fseek(f, sizeof(bucket_t), SEEK_SET);
    while (fread(r, sizeof *r, 1, f) == 1) {
        if (!strcmp(r->prefix, prefix))
            return fseek(f, -(long)sizeof *r, SEEK_CUR) == 0;
    }
    fseek(f, 0, SEEK_END);
    return 0;
}

/* The bucket of a bucket handle, with its settings loaded into *b. */
static obj_t *bucket_of(EFSBucketHandle h, bucket_t *b) {
    obj_t *o = get_obj(h.handle, K_BUCKET);
    return o && load_bucket(o->cluster, o->bucket, b) ? o : NULL;
}

/* The stored files of the bucket of o (a bucket or file handle): their count, and *bytes. */
static int64_t bucket_usage(obj_t *o, int64_t *bytes) {
    char dir[PATH_MAX];
    *bytes = 0;
    bucket_path(dir, o->cluster, o->bucket);
    return scan_bucket(dir, bytes);
}

static int64_t bucket_handle(obj_t *fs, const char *name) {
    obj_t *o = new_obj(K_BUCKET, fs);
    strcpy(o->bucket, name);
    return add_obj(o);
}

////////////////////////////////////////////////////////////////////////////////////////////
// files
static int read_header(const char *path, fhdr_t *h) {
    int fd = open(path, O_RDONLY);
    if (fd < 0)
        return fail(errno == ENOENT ? E_NOTFOUND : E_IO);
    int ok = pread(fd, h, sizeof *h, 0) == HDR;
    close(fd);
    return ok ? 1 : fail(E_IO);
}

static int write_header(const char *path, const fhdr_t *h) {
    int fd = open(path, O_WRONLY);
    if (fd < 0)
        return fail(errno == ENOENT ? E_NOTFOUND : E_IO);
    int ok = pwrite(fd, h, sizeof *h, 0) == HDR;
    close(fd);
    return ok ? 1 : fail(E_IO);
}

static int64_t data_size(int fd) {
    struct stat st;
    return fstat(fd, &st) == 0 && st.st_size > HDR ? st.st_size - HDR : 0;
}

/* Handles still open on the file are closed by EFS, and their callbacks hear exception (3). */
static void close_open_handles(const char *cluster, const char *bucket, const char *rest) {
    for (int64_t i = 0; i < nobjs; i++) {
        obj_t *o = objs[i];
        if (o && o->kind == K_FILE && !o->closedByEfs && !strcmp(o->cluster, cluster)
                && !strcmp(o->bucket, bucket) && !strcmp(o->rest, rest)) {
            o->closedByEfs = 1;
            notify(o->callback, i + 1, 3);
        }
    }
}

static int64_t file_handle(obj_t *fs, const char *bucket, const char *rest, int fd, int mode) {
    obj_t *o = new_obj(K_FILE, fs);
    strcpy(o->bucket, bucket);
    strcpy(o->rest, rest);
    o->fd = fd;
    o->mode = mode;
    o->pos = mode == 3 ? data_size(fd) : 0;
    return add_obj(o);
}

/* The file of a file handle that EFS has not closed. */
static obj_t *open_file_of(EFSFileHandle h) {
    obj_t *f = get_obj(h.handle, K_FILE);
    if (f && f->closedByEfs) {
        fail(E_HANDLE);
        return NULL;
    }
    return f;
}

static void fill_info(const char *cluster, const char *bucket, const char *name, EFSFileInfo *info) {
    char path[PATH_MAX];
    struct stat st;
    fhdr_t h;
    memset(info, 0, sizeof *info);
    snprintf(info->name, sizeof info->name, "%s", name);
    file_path(path, cluster, bucket, name);
    if (stat(path, &st) == 0 && read_header(path, &h)) {
        info->size = st.st_size - HDR;
        info->cTime = (int)h.cTime;
        info->mTime = (int)st.st_mtime;
    }
}

/* Keeps the names after begin and before end (NULL or "" is no bound), at most max, in front. */
static int select_names(char **names, int n, const char *begin, const char *end, int max) {
    int k = 0;
    for (int i = 0; i < n && k < max; i++) {
        if ((!begin || strcmp(names[i], begin) > 0) && (!end || !*end || strcmp(names[i], end) < 0)) {
            char *t = names[k];
            names[k++] = names[i];
            names[i] = t;
        }
    }
    return k;
}

/* The file names of a bucket handle's bucket, decoded and in byte order. */
static char **bucket_files(EFSBucketHandle h, int max, obj_t **b, int *count) {
    char dir[PATH_MAX];
    bucket_t cfg;
    char **names;
    if (!(*b = bucket_of(h, &cfg)))
        return NULL;
    if (max < 0) {
        fail(E_ARG);
        return NULL;
    }
    bucket_path(dir, (*b)->cluster, (*b)->bucket);
    if (!(names = list_dir(dir, 1, count)))
        fail(E_NOTFOUND);
    return names;
}

////////////////////////////////////////////////////////////////////////////////////////////
// errors
int efsGetLastError(void) {
    return last_error;
}

const char *efsGetErrorMsg(int code) {
    return code >= 0 && code < (int)(sizeof messages / sizeof *messages) ? messages[code] : "unknown error";
}

////////////////////////////////////////////////////////////////////////////////////////////
// connections
/* A new handle of that kind on the cluster of config, whose address must name this machine. */
static obj_t *connection(EFSConfig *config, int kind) {
    if (!config || !local_address(config->address) || config->port < 1 || config->port > 65535) {
        fail(config ? E_REACH : E_ARG);
        return NULL;
    }
    obj_t *o = new_obj(kind, NULL);
    snprintf(o->cluster, sizeof o->cluster, "%d", config->port);
    o->state = 1;
    if (make_cluster(o->cluster))
        return o;
    free(o);
    return NULL;
}

EFSHandle efsCreate(EFSConfig *config) {
    enter();
    obj_t *fs = connection(config, K_FS);
    EFSHandle h = { fs ? add_obj(fs) : 0 };
    leave(0);
    return h;
}

/* Closing needs no cluster, so it does not check that the cluster is there. */
int efsClose(EFSHandle handle) {
    enter();
    return leave(get_obj(handle.handle, K_FS) && drop_obj(handle.handle));
}

int efsSetOption(EFSHandle handle, int option, const void *value, int len) {
    enter();
    obj_t *fs = fs_of(handle);
    return leave(fs && set_option(fs, option, value, len));
}

int efsGetOption(EFSHandle handle, int option, void *value, int len) {
    enter();
    obj_t *fs = fs_of(handle);
    return leave(fs && get_option(fs, option, value, len));
}

int efsGetRedundanceCaps(EFSHandle handle, EFSRedundanceCap *caps, int maxSize) {
    int n = 0;
    enter();
    if (!fs_of(handle))
        return leave(-1);
    if (!caps || maxSize < 0)
        return leave(fail(E_ARG) - 1);
    for (int d = 1; d < NODES; d++) {
        for (int p = 1; valid_cap(d, p) && n < maxSize; p++) {
            caps[n].dataNum = d;
            caps[n].parityNum = p;
            n++;
        }
    }
    return leave(n);
}

int efsGetSystemInfo(EFSHandle handle, EFSSystemInfo *info) {
    char path[PATH_MAX];
    int64_t bytes = 0;
    enter();
    obj_t *fs = fs_of(handle);
    if (!fs || !info)
        return leave(fs ? fail(E_ARG) : 0);
    if (!make_cluster(fs->cluster))
        return leave(0);
    memset(info, 0, sizeof *info);
    snprintf(path, sizeof path, "%s/%s/.uuid", root(), fs->cluster);
    if (!read_file(path, info->uuid, sizeof info->uuid))
        return leave(fail(E_IO));
    for (int64_t i = 0; i < nobjs; i++) {
        obj_t *o = objs[i];
        if (o && !strcmp(o->cluster, fs->cluster)) {
            info->totalClient += o->kind == K_FS;
            info->curWriteFiles += o->kind == K_FILE && o->mode != 1 && !o->closedByEfs;
        }
    }
    info->totalNodes = NODES;
    info->totalFiles = scan_cluster(fs->cluster, &bytes);
    usage_of(fs->cluster)->bytes = bytes;
    info->totalSpace = TOTAL_MB;
    info->spaceUsed = (bytes + MB - 1) / MB;
    info->spaceLeft = info->spaceQuotaLeft = TOTAL_MB - info->spaceUsed;
    return leave(1);
}

int efsSetRecyclePolicy(EFSHandle handle, int enabled, int recyclePolicy) {
    char path[PATH_MAX];
    enter();
    obj_t *fs = fs_of(handle);
    if (!fs)
        return leave(0);
    if (recyclePolicy != 0 && recyclePolicy != 1)
        return leave(fail(E_ARG));
    int32_t pair[2] = { enabled != 0, recyclePolicy };
    snprintf(path, sizeof path, "%s/%s/.recycle", root(), fs->cluster);
    return leave(write_file(path, pair, sizeof pair));
}

int efsGetRecyclePolicy(EFSHandle handle, int *enabled, int *recyclePolicy) {
    char path[PATH_MAX];
    int32_t pair[2] = { 0, 0 };
    enter();
    obj_t *fs = fs_of(handle);
    if (!fs || !enabled || !recyclePolicy)
        return leave(fs ? fail(E_ARG) : 0);
    snprintf(path, sizeof path, "%s/%s/.recycle", root(), fs->cluster);
    read_file(path, pair, sizeof pair);
    *enabled = pair[0];
    *recyclePolicy = pair[1];
    return leave(1);
}

int efsSetStateCallBack(EFSHandle handle, state_cb callback) {
    enter();
    obj_t *fs = fs_of(handle);
    if (fs)
        fs->callback = callback;
    return leave(fs != NULL);
}

////////////////////////////////////////////////////////////////////////////////////////////
// buckets
EFSBucketHandle efsCreateBucket(EFSHandle handle, const char *bucketName) {
    char path[PATH_MAX];
    EFSBucketHandle h = { 0 };
    enter();
    obj_t *fs = fs_of(handle);
    if (fs && !valid_name(bucketName)) {
        fail(E_ARG);
    } else if (fs) {
        bucket_path(path, fs->cluster, bucketName);
        if (mkdir(path, 0755) == 0)
            h.handle = bucket_handle(fs, bucketName);
        else
            fail(errno == EEXIST ? E_EXISTS : E_IO);
    }
    leave(0);
    return h;
}

EFSBucketHandle efsGetBucket(EFSHandle handle, const char *bucketName) {
    bucket_t b;
    EFSBucketHandle h = { 0 };
    enter();
    obj_t *fs = fs_of(handle);
    if (fs && !valid_name(bucketName)) {
        fail(E_ARG);
    } else if (fs && load_bucket(fs->cluster, bucketName, &b)) {
        h.handle = bucket_handle(fs, bucketName);
    }
    leave(0);
    return h;
}

int efsRemoveBucket(EFSHandle handle, const char *bucketName) {
    char path[PATH_MAX];
    bucket_t b;
    int n = 0;
    enter();
    obj_t *fs = fs_of(handle);
    if (!fs)
        return leave(0);
    if (!valid_name(bucketName))
        return leave(fail(E_ARG));
    if (!load_bucket(fs->cluster, bucketName, &b))
        return leave(0);
    if (b.privilege == 1)
        return leave(fail(E_LOCKED));
    bucket_path(path, fs->cluster, bucketName);
    free_list(list_dir(path, 0, &n), n);
    if (n > 0)
        return leave(fail(E_NOTEMPTY));
    strcat(path, "/" BUCKET_CFG);
    unlink(path);
    bucket_path(path, fs->cluster, bucketName);
    return leave(rmdir(path) == 0 ? 1 : fail(E_IO));
}

EFSTokenHandle efsGetToken(void) {
    enter();
    EFSTokenHandle h = { add_obj(new_obj(K_TOKEN, NULL)) };
    leave(0);
    return h;
}

int efsListBucket(EFSHandle handle, EFSTokenHandle token, int pageSize, char *page) {
    char dir[PATH_MAX];
    int n = 0, k;
    enter();
    obj_t *fs = fs_of(handle), *t = fs ? get_obj(token.handle, K_TOKEN) : NULL;
    if (!t)
        return leave(-1);
    if (pageSize < 0 || !page)
        return leave(fail(E_ARG) - 1);
    snprintf(dir, sizeof dir, "%s/%s", root(), fs->cluster);
    char **names = list_dir(dir, 0, &n);
    if (!names)
        return leave(fail(E_REACH) - 1);
    k = select_names(names, n, t->cursor, NULL, pageSize);
    for (int i = 0; i < k; i++)
        strncpy(page + 64 * i, names[i], 64);
    if (k > 0)
        strcpy(t->cursor, names[k - 1]);
    free_list(names, n);
    return leave(k);
}

int efsReleaseToken(EFSTokenHandle token) {
    enter();
    return leave(get_obj(token.handle, K_TOKEN) && drop_obj(token.handle));
}

int efsCloseBucket(EFSBucketHandle bucketHandle) {
    enter();
    return leave(get_obj(bucketHandle.handle, K_BUCKET) && drop_obj(bucketHandle.handle));
}

int efsGetBucketName(EFSBucketHandle bucketHandle, char *bucketName, int bucketNameLength) {
    enter();
    obj_t *b = get_obj(bucketHandle.handle, K_BUCKET);
    if (!b)
        return leave(0);
    if (!bucketName || bucketNameLength < (int)strlen(b->bucket) + 1)
        return leave(fail(E_BUFFER));
    strcpy(bucketName, b->bucket);
    return leave(1);
}

int efsSetBucketCapacity(EFSBucketHandle bucketHandle, int64_t capacity) {
    bucket_t b;
    enter();
    obj_t *o = bucket_of(bucketHandle, &b);
    if (!o)
        return leave(0);
    if (capacity < 0)
        return leave(fail(E_ARG));
    b.capacity = capacity;
    return leave(save_bucket(o->cluster, o->bucket, &b));
}

int efsGetBucketCapacity(EFSBucketHandle bucketHandle, int64_t *cap, int64_t *used) {
    bucket_t b;
    int64_t bytes;
    enter();
    obj_t *o = bucket_of(bucketHandle, &b);
    if (!o)
        return leave(0);
    if (!cap || !used)
        return leave(fail(E_ARG));
    bucket_usage(o, &bytes);
    *cap = b.capacity;
    *used = (bytes + MB - 1) / MB;
    return leave(1);
}

int efsSetBucketPrivilege(EFSBucketHandle bucketHandle, int privilege) {
    bucket_t b;
    enter();
    obj_t *o = bucket_of(bucketHandle, &b);
    if (!o)
        return leave(0);
    if (privilege < 0 || privilege > 2)
        return leave(fail(E_ARG));
    b.privilege = privilege;
    return leave(save_bucket(o->cluster, o->bucket, &b));
}

int efsGetBucketPrivilege(EFSBucketHandle bucketHandle, int *privilege) {
    bucket_t b;
    enter();
    obj_t *o = bucket_of(bucketHandle, &b);
    if (!o)
        return leave(0);
    if (!privilege)
        return leave(fail(E_ARG));
    *privilege = b.privilege;
    return leave(1);
}

/* The stand-in keeps the rules and runs no nightly sweep. */
int efsSetBucketLifeCycle(EFSBucketHandle bucketHandle, int64_t lifeDay, int status,
                          int removeWhenEmpty, int action, const char *prefix) {
    rule_t r, rule = { lifeDay, status != 0, removeWhenEmpty != 0, action, "" };
    enter();
    obj_t *o = get_obj(bucketHandle.handle, K_BUCKET);
    prefix = prefix ? prefix : "";
    if (o && (action < 0 || strlen(prefix) > 255))
        return leave(fail(E_ARG));
    FILE *f = o ? open_settings(o->cluster, o->bucket) : NULL;
    if (!f)
        return leave(0);
    strcpy(rule.prefix, prefix);
    find_rule(f, prefix, &r);
    int ok = fwrite(&rule, sizeof rule, 1, f) == 1;
    return leave(fclose(f) == 0 && ok ? 1 : fail(E_IO));
}

int efsGetBucketLifeCycle(EFSBucketHandle bucketHandle, int64_t *lifeDay, int *status,
                          int *removeWhenEmpty, int *action, const char *prefix) {
    rule_t r;
    enter();
    obj_t *o = get_obj(bucketHandle.handle, K_BUCKET);
    if (o && (!lifeDay || !status || !removeWhenEmpty || !action))
        return leave(fail(E_ARG));
    FILE *f = o ? open_settings(o->cluster, o->bucket) : NULL;
    if (!f)
        return leave(0);
    int found = find_rule(f, prefix ? prefix : "", &r);
    fclose(f);
    if (!found)
        return leave(fail(E_NOTFOUND));
    *lifeDay = r.lifeDay;
    *status = r.enable;
    *removeWhenEmpty = r.removeWhenEmpty;
    *action = r.action;
    return leave(1);
}

int efsGetBucketFileNum(EFSBucketHandle bucketHandle, int64_t *filecount, int64_t *allsize) {
    bucket_t b;
    enter();
    obj_t *o = bucket_of(bucketHandle, &b);
    if (!o)
        return leave(0);
    if (!filecount || !allsize)
        return leave(fail(E_ARG));
    *filecount = bucket_usage(o, allsize);
    return leave(1);
}

int efslistBucketFile(EFSBucketHandle bucketHandle, const char *prefix, const char *delimiter,
                      int maxsize, char *list) {
    obj_t *b;
    int n = 0;
    enter();
    char **names = bucket_files(bucketHandle, maxsize, &b, &n);
    if (!names)
        return leave(-1);
    int k = list ? select_names(names, n, prefix, delimiter, maxsize) : fail(E_ARG) - 1;
    for (int i = 0; i < k; i++)
        strncpy(list + 256 * i, names[i], 256);
    free_list(names, n);
    return leave(k);
}

int efsListBucketFileInfo(EFSBucketHandle bucketHandle, const char *prefix, const char *delimiter,
                          int max, EFSFileInfo *filelist) {
    obj_t *b;
    int n = 0;
    enter();
    char **names = bucket_files(bucketHandle, max, &b, &n);
    if (!names)
        return leave(-1);
    int k = filelist ? select_names(names, n, prefix, delimiter, max) : fail(E_ARG) - 1;
    for (int i = 0; i < k; i++)
        fill_info(b->cluster, b->bucket, names[i], &filelist[i]);
    free_list(names, n);
    return leave(k);
}

/*
 * Names that start with prefix; where the rest holds the delimiter, one folder entry (prefix and
 * the rest up to and with the delimiter) stands for all of them. Entries after begin_with.
 */
int efsListBucketFileInfoByPrefix(EFSBucketHandle bucketHandle, const char *prefix,
                                  const char *delimiter, const char *begin_with, int max,
                                  EFSFileInfo *filelist) {
    char entry[256], folder[256] = "";
    obj_t *b;
    int n = 0, k = 0;
    enter();
    char **names = bucket_files(bucketHandle, max, &b, &n);
    if (!names)
        return leave(-1);
    if (!filelist) {
        free_list(names, n);
        return leave(fail(E_ARG) - 1);
    }
    prefix = prefix ? prefix : "";
    delimiter = delimiter && *delimiter ? delimiter : "/";
    size_t plen = strlen(prefix);
    for (int i = 0; i < n && k < max; i++) {
        if (strncmp(names[i], prefix, plen))
            continue;
        const char *d = strstr(names[i] + plen, delimiter);
        snprintf(entry, sizeof entry, "%.*s", d ? (int)(d - names[i] + strlen(delimiter)) : 255, names[i]);
        if (d && !strcmp(entry, folder))
            continue;
        if (d)
            strcpy(folder, entry);
        if (begin_with && strcmp(entry, begin_with) <= 0)
            continue;
        if (d) {
            memset(&filelist[k], 0, sizeof *filelist);
            strcpy(filelist[k].name, entry);
        } else {
            fill_info(b->cluster, b->bucket, entry, &filelist[k]);
        }
        k++;
    }
    free_list(names, n);
    return leave(k);
}

////////////////////////////////////////////////////////////////////////////////////////////
// files
EFSFileHandle efsCreateFile(EFSHandle handle, const char *name, int sizeHint, int mode, int flags) {
    char bucket[64], rest[256], path[PATH_MAX];
    EFSFileHandle h = { 0 };
    enter();
    obj_t *fs = fs_of(handle);
    if (fs && split_name(name, bucket, rest)) {
        bucket_path(path, fs->cluster, bucket);
        if (!is_dir(path)) {
            fail(E_NOTFOUND);
        } else if (!valid_cap(sizeHint, mode)) {
            fail(E_ARG);
        } else {
            fhdr_t hdr = { sizeHint, mode, flags != 0, 0, 0, "", time(NULL) };
            file_path(path, fs->cluster, bucket, rest);
            int fd = open(path, O_RDWR | O_CREAT | O_EXCL, 0644);
            if (fd < 0)
                fail(errno == EEXIST ? E_EXISTS : E_IO);
            else if (pwrite(fd, &hdr, sizeof hdr, 0) == HDR)
                h.handle = file_handle(fs, bucket, rest, fd, 2);
            else {
                fail(E_IO);
                close(fd);
                unlink(path);
            }
        }
    }
    leave(0);
    return h;
}

EFSFileHandle efsOpenFile(EFSHandle handle, const char *name, int mode) {
    char bucket[64], rest[256], path[PATH_MAX];
    EFSFileHandle h = { 0 };
    enter();
    obj_t *fs = fs_of(handle);
    if (fs && split_name(name, bucket, rest)) {
        file_path(path, fs->cluster, bucket, rest);
        int fd = mode == 1 || mode == 3 ? open(path, O_RDWR) : -1;
        if (mode != 1 && mode != 3)
            fail(E_MODE);
        else if (fd < 0)
            fail(errno == ENOENT ? E_NOTFOUND : E_IO);
        else
            h.handle = file_handle(fs, bucket, rest, fd, mode);
    }
    leave(0);
    return h;
}

int efsRemoveFile(EFSHandle handle, const char *name) {
    char bucket[64], rest[256], path[PATH_MAX];
    struct stat st;
    fhdr_t hdr;
    enter();
    obj_t *fs = fs_of(handle);
    if (!fs || !split_name(name, bucket, rest))
        return leave(0);
    file_path(path, fs->cluster, bucket, rest);
    if (!read_header(path, &hdr))
        return leave(0);
    if (hdr.locked)
        return leave(fail(E_LOCKED));
    if (stat(path, &st) != 0 || unlink(path) != 0)
        return leave(fail(E_IO));
    usage_t *u = usage_of(fs->cluster);
    if (u->bytes >= 0)
        u->bytes -= st.st_size - HDR;
    close_open_handles(fs->cluster, bucket, rest);
    return leave(1);
}

int efsRenameFile(EFSHandle handle, const char *oldName, const char *newName) {
    char bucket[64], rest[256], newBucket[64], newRest[256], path[PATH_MAX], newPath[PATH_MAX];
    fhdr_t hdr;
    enter();
    obj_t *fs = fs_of(handle);
    if (!fs || !split_name(oldName, bucket, rest) || !split_name(newName, newBucket, newRest))
        return leave(0);
    file_path(path, fs->cluster, bucket, rest);
    file_path(newPath, fs->cluster, newBucket, newRest);
    if (!read_header(path, &hdr))
        return leave(0);
    if (hdr.locked)
        return leave(fail(E_LOCKED));
    if (strcmp(bucket, newBucket))
        return leave(fail(E_ARG));
    if (access(newPath, F_OK) == 0)
        return leave(fail(E_EXISTS));
    if (rename(path, newPath) != 0)
        return leave(fail(E_IO));
    close_open_handles(fs->cluster, bucket, rest);
    return leave(1);
}

/* Sets the lock flag of a file to locked (1) or not (0); unlocking needs a locked file. */
static int set_lock(EFSHandle handle, const char *name, int locked) {
    char bucket[64], rest[256], path[PATH_MAX];
    fhdr_t hdr;
    obj_t *fs = fs_of(handle);
    if (!fs || !split_name(name, bucket, rest))
        return 0;
    file_path(path, fs->cluster, bucket, rest);
    if (!read_header(path, &hdr))
        return 0;
    if (!locked && !hdr.locked)
        return fail(E_ARG);
    hdr.locked = locked;
    return write_header(path, &hdr);
}

int efsLockFile(EFSHandle handle, const char *fileName) {
    enter();
    return leave(set_lock(handle, fileName, 1));
}

int efsUnlockFile(EFSHandle handle, const char *fileName) {
    enter();
    return leave(set_lock(handle, fileName, 0));
}

int efsGetLockFileStat(EFSHandle handle, const char *fileName) {
    char bucket[64], rest[256], path[PATH_MAX];
    fhdr_t hdr;
    enter();
    obj_t *fs = fs_of(handle);
    if (!fs || !split_name(fileName, bucket, rest))
        return leave(-1);
    file_path(path, fs->cluster, bucket, rest);
    return leave(read_header(path, &hdr) ? hdr.locked : -1);
}

int efsSetFileStateCallBack(EFSFileHandle fileHandle, state_cb callback) {
    enter();
    obj_t *f = get_obj(fileHandle.handle, K_FILE);
    if (f)
        f->callback = callback;
    return leave(f != NULL);
}

int efsSetFileOption(EFSFileHandle fileHandle, int option, const void *value, int len) {
    enter();
    obj_t *f = get_obj(fileHandle.handle, K_FILE);
    return leave(f && set_option(f, option, value, len));
}

int efsGetFileOption(EFSFileHandle fileHandle, int option, void *value, int len) {
    enter();
    obj_t *f = get_obj(fileHandle.handle, K_FILE);
    return leave(f && get_option(f, option, value, len));
}

int efsGetFileName(EFSFileHandle handle, char *buffer, int bufferLen) {
    enter();
    obj_t *f = get_obj(handle.handle, K_FILE);
    if (!f)
        return leave(0);
    if (!buffer || bufferLen < (int)(strlen(f->bucket) + strlen(f->rest) + 2))
        return leave(fail(E_BUFFER));
    sprintf(buffer, "%s/%s", f->bucket, f->rest);
    return leave(1);
}

/* Fails where the cluster would pass its 1024 MB or the bucket its capacity. */
int efsWrite(EFSFileHandle fileHandle, const void *buffer, int length) {
    bucket_t b;
    enter();
    obj_t *f = open_file_of(fileHandle);
    if (!f)
        return leave(-1);
    if (f->mode != 2 && f->mode != 3)
        return leave(fail(E_MODE) - 1);
    if (length < 0 || (!buffer && length > 0))
        return leave(fail(E_ARG) - 1);
    int64_t grow = f->pos + length - data_size(f->fd), bucketBytes;
    if (grow > 0) {
        usage_t *u = usage_of(f->cluster);
        if (u->bytes < 0) {
            u->bytes = 0;
            scan_cluster(f->cluster, &u->bytes);
        }
        if (!load_bucket(f->cluster, f->bucket, &b))
            return leave(-1);
        if (u->bytes + grow > TOTAL_MB * MB
                || (b.capacity > 0 && (bucket_usage(f, &bucketBytes), bucketBytes + grow > b.capacity * MB)))
            return leave(fail(E_NOSPACE) - 1);
        u->bytes += grow;
    }
    if (pwrite(f->fd, buffer, length, HDR + f->pos) != length) {
        usage_of(f->cluster)->bytes = -1;
        return leave(fail(E_IO) - 1);
    }
    f->pos += length;
    return leave(length);
}

int efsRead(EFSFileHandle fileHandle, void *buffer, int length) {
    enter();
    obj_t *f = open_file_of(fileHandle);
    if (!f)
        return leave(-1);
    if (f->mode != 1)
        return leave(fail(E_MODE) - 1);
    if (length < 0 || (!buffer && length > 0))
        return leave(fail(E_ARG) - 1);
    if (length == 0)
        return leave(0);
    int64_t left = data_size(f->fd) - f->pos;
    if (left <= 0)
        return leave(-2);
    ssize_t n = pread(f->fd, buffer, left < length ? left : length, HDR + f->pos);
    if (n < 0)
        return leave(fail(E_IO) - 1);
    f->pos += n;
    return leave(n);
}

int efsSeek(EFSFileHandle fileHandle, int64_t offset, int whence) {
    enter();
    obj_t *f = get_obj(fileHandle.handle, K_FILE);
    if (!f)
        return leave(0);
    int64_t size = data_size(f->fd);
    int64_t base = whence == 0 ? 0 : whence == 1 ? f->pos : size;
    if (whence < 0 || whence > 2 || base + offset < 0 || base + offset > size)
        return leave(fail(E_ARG));
    f->pos = base + offset;
    return leave(1);
}

int64_t efsTell(EFSFileHandle fileHandle) {
    enter();
    obj_t *f = get_obj(fileHandle.handle, K_FILE);
    return leave(f ? f->pos : -1);
}

int efsGetFileStat(EFSFileHandle handle, EFSFileStat *stat) {
    struct stat st;
    fhdr_t hdr;
    enter();
    obj_t *f = get_obj(handle.handle, K_FILE);
    if (!f)
        return leave(0);
    if (!stat)
        return leave(fail(E_ARG));
    if (pread(f->fd, &hdr, sizeof hdr, 0) != HDR || fstat(f->fd, &st) != 0)
        return leave(fail(E_IO));
    memset(stat, 0, sizeof *stat);
    stat->mode = f->mode;
    stat->isAppend = f->mode == 3;
    stat->dataNum = hdr.dataNum;
    stat->parityNum = hdr.parityNum;
    stat->cTime = (int)hdr.cTime;
    stat->mTime = (int)st.st_mtime;
    stat->totalSize = st.st_size - HDR;
    return leave(1);
}

int efsCloseFile(EFSFileHandle handle) {
    enter();
    return leave(get_obj(handle.handle, K_FILE) && drop_obj(handle.handle));
}

int efsSetFileAttribute(EFSFileHandle fileHandle, const void *attribute, int length) {
    fhdr_t hdr;
    enter();
    obj_t *f = get_obj(fileHandle.handle, K_FILE);
    if (!f)
        return leave(0);
    if (length < 0 || length > 32 || (!attribute && length > 0))
        return leave(fail(E_ARG));
    if (pread(f->fd, &hdr, sizeof hdr, 0) != HDR)
        return leave(fail(E_IO));
    hdr.attrLen = length;
    memcpy(hdr.attr, attribute, length);
    return leave(pwrite(f->fd, &hdr, sizeof hdr, 0) == HDR ? 1 : fail(E_IO));
}

int efsGetFileAttribute(EFSFileHandle fileHandle, void *attribute, int length) {
    fhdr_t hdr;
    enter();
    obj_t *f = get_obj(fileHandle.handle, K_FILE);
    if (!f)
        return leave(-1);
    if (length < 0 || (!attribute && length > 0))
        return leave(fail(E_ARG) - 1);
    if (pread(f->fd, &hdr, sizeof hdr, 0) != HDR)
        return leave(fail(E_IO) - 1);
    int n = hdr.attrLen < length ? hdr.attrLen : length;
    memcpy(attribute, hdr.attr, n);
    return leave(n);
}

////////////////////////////////////////////////////////////////////////////////////////////
// global handle
EFSGlobalHandle efsGlobalCreate(EFSConfig *config, int onlySupportSingleRegion) {
    enter();
    obj_t *g = connection(config, K_GLOBAL);
    if (g) {
        snprintf(g->address, sizeof g->address, "%s", config->address);
        g->single = onlySupportSingleRegion != 0;
    }
    EFSGlobalHandle h = { g ? add_obj(g) : 0 };
    leave(0);
    return h;
}

int efsGlobalClose(EFSGlobalHandle globalHandle) {
    enter();
    return leave(get_obj(globalHandle.handle, K_GLOBAL) && drop_obj(globalHandle.handle));
}

/* One region per cluster directory, by name: only the global handle's own when single. */
int efsGlobalListRegion(EFSGlobalHandle globalHandle, EFSRegionInfo *regions) {
    int n = 0, k = 0;
    enter();
    obj_t *g = get_obj(globalHandle.handle, K_GLOBAL);
    if (!g || !regions)
        return leave(g ? fail(E_ARG) - 1 : -1);
    char **names = list_dir(root(), 0, &n);
    for (int i = 0; i < n && k < MAX_REGIONS; i++) {
        if (g->single && strcmp(names[i], g->cluster))
            continue;
        memset(&regions[k], 0, sizeof *regions);
        strcpy(regions[k].address, g->address);
        regions[k].port = atoi(names[i]);
        snprintf(regions[k].name, sizeof regions[k].name, "%s", names[i]);
        strcpy(regions[k].nickname, regions[k].name);
        k++;
    }
    if (names)
        free_list(names, n);
    return leave(k);
}

EFSHandle efsGlobalGetFileSystem(EFSGlobalHandle globalHandle, const char *name) {
    char dir[PATH_MAX];
    EFSHandle h = { 0 };
    enter();
    obj_t *g = get_obj(globalHandle.handle, K_GLOBAL);
    if (g && !valid_name(name)) {
        fail(E_ARG);
    } else if (g) {
        snprintf(dir, sizeof dir, "%s/%s", root(), name);
        if (!is_dir(dir)) {
            fail(E_NOTFOUND);
        } else {
            obj_t *fs = new_obj(K_FS, g);
            strcpy(fs->cluster, name);
            fs->state = 1;
            fs->global = globalHandle.handle;
            h.handle = add_obj(fs);
        }
    }
    leave(0);
    return h;
}

int efsGlobalSetOption(EFSGlobalHandle globalHandle, int option_id, const void *option_value, int option_len) {
    enter();
    obj_t *g = get_obj(globalHandle.handle, K_GLOBAL);
    return leave(g && set_option(g, option_id, option_value, option_len));
}

int efsGlobalGetOption(EFSGlobalHandle globalHandle, int option_id, void *option_value, int option_len) {
    enter();
    obj_t *g = get_obj(globalHandle.handle, K_GLOBAL);
    return leave(g && get_option(g, option_id, option_value, option_len));
}

int efsGlobalSetStateCallBack(EFSGlobalHandle globalHandle, state_cb callback) {
    enter();
    obj_t *g = get_obj(globalHandle.handle, K_GLOBAL);
    if (g)
        g->callback = callback;
    return leave(g != NULL);
}

/* "<regionName>:<filePath>", filePath being "<bucketName>/<fileName>" when it is empty. */
int efsGlobalFileNameConcat(EFSRegionFileName *rec, char *global_file_name, int global_file_name_len) {
    char path[330];
    enter();
    if (!rec)
        return leave(fail(E_ARG));
    int rlen = strnlen(rec->regionName, sizeof rec->regionName);
    snprintf(path, sizeof path, "%.*s", (int)sizeof rec->filePath, rec->filePath);
    if (!*path && rec->bucketName[0])
        snprintf(path, sizeof path, "%.*s/%.*s", (int)sizeof rec->bucketName, rec->bucketName,
                 (int)sizeof rec->fileName, rec->fileName);
    if (rlen == 0 || !*path)
        return leave(fail(E_ARG));
    if (!global_file_name || global_file_name_len < rlen + 1 + (int)strlen(path) + 1)
        return leave(fail(E_BUFFER));
    sprintf(global_file_name, "%.*s:%s", rlen, rec->regionName, path);
    return leave(1);
}

int efsGlobalFileNameSplit(const char *global_file_name, EFSRegionFileName *rec) {
    enter();
    const char *colon = global_file_name ? strchr(global_file_name, ':') : NULL;
    const char *slash = colon ? strchr(colon + 1, '/') : NULL;
    if (!slash || !rec || colon - global_file_name > 63 || slash - colon - 1 > 63
            || strlen(colon + 1) > 255)
        return leave(fail(E_ARG));
    memset(rec, 0, sizeof *rec);
    memcpy(rec->regionName, global_file_name, colon - global_file_name);
    memcpy(rec->bucketName, colon + 1, slash - colon - 1);
    strcpy(rec->fileName, slash + 1);
    strcpy(rec->filePath, colon + 1);
    return leave(1);
}
