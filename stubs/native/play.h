/* Stand-in helpers shared by cmsn.c and zenlite.c (the native libraries are not served). See README. */
#include <stdlib.h>
#include <string.h>

#define MAXN 1024

/* Reads up to max numbers separated by spaces; returns how many. */
static int parse(const char *s, float *out, int max) {
    int n = 0;
    char *end;
    for (const char *p = s ? s : ""; n < max; p = end) {
        float v = strtof(p, &end);
        if (end == p) break;
        out[n++] = v;
    }
    return n;
}

typedef void (*LogCb)(const char *);
static LogCb log_cb;
static int log_level; /* a line passes when its level is at least this (DEBUG 0 ... NONE 4) */
static void play_log(int level, const char *msg) { if (log_cb && level >= log_level) log_cb(msg); }

typedef struct { double delta, theta, alpha, lowBeta, highBeta, gamma; } EEGStats;
typedef struct { float x, y, z; } Point3D;
typedef struct { int sequence_num; Point3D *data; int size; } Block3D;
typedef struct { float *yaw, *pitch, *roll; int size; } EulerAngles;
typedef struct { Block3D *acc_data, *gyro_data; EulerAngles *euler_angle_data; float sample_rate; int head, body; } IMUData;

/* A device's last IMU report: stays valid until its next one. */
typedef struct {
    float v[MAXN];
    Point3D acc[MAXN / 3], gyro[MAXN / 3];
    float yaw[MAXN / 3], pitch[MAXN / 3], roll[MAXN / 3];
    Block3D a, g;
    EulerAngles e;
    IMUData imu;
} ImuStore;

static Block3D *fill_block(ImuStore *s, Block3D *b, Point3D *points, int seq, const char *xyz) {
    int n = parse(xyz, s->v, MAXN) / 3;
    if (n == 0) return NULL;
    for (int i = 0; i < n; i++) points[i] = (Point3D){ s->v[3 * i], s->v[3 * i + 1], s->v[3 * i + 2] };
    *b = (Block3D){ seq, points, n };
    return b;
}

/* acc, gyro: "x y z x y z ..."; euler: "yaw pitch roll ..." ("" leaves a part out) */
static IMUData *fill_imu(ImuStore *s, int seq, const char *acc, const char *gyro, const char *euler, int head, int body) {
    s->imu = (IMUData){ fill_block(s, &s->a, s->acc, seq, acc), fill_block(s, &s->g, s->gyro, seq, gyro), NULL, 0, head, body };
    int n = parse(euler, s->v, MAXN) / 3;
    for (int i = 0; i < n; i++) { s->yaw[i] = s->v[3 * i]; s->pitch[i] = s->v[3 * i + 1]; s->roll[i] = s->v[3 * i + 2]; }
    s->e = (EulerAngles){ s->yaw, s->pitch, s->roll, n };
    if (n > 0) s->imu.euler_angle_data = &s->e;
    return &s->imu;
}
