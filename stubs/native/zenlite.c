/* Stand-in for the zenlite native library (not served). See README.
 * Keeps each device's callbacks per kind; the zl_test_* functions play the headband: they report
 * through the stored callbacks exactly what their caller passes. */
#include "play.h"

typedef struct { int sequence_num; float sample_rate; float *eeg_data; int eeg_size; int working_mode; } EEGPacket;
typedef struct { int green1_count, green2_count, ir_count, red_count; } PPGRawData;
typedef struct {
    float hr; int hr_conf; float rr; int rr_conf, activity; float spo2, spo2_r; int spo2_conf, spo2_progress;
    char spo2_lsq_flag, spo2_mt_flag, spo2_lp_flag, spo2_ur_flag; float hrv, hrv_stress, stress; int spo2_state, contact_state;
} PPGAlgoData;
typedef struct {
    int sequence_num; float report_rate; int raw_data_size; PPGRawData *raw_data; int algo_data_size; PPGAlgoData *algo_data;
    float respiratory_rate; float *respiratory_curve; int respiratory_curve_size; int respiratory_state;
} PPGData;
typedef void (*ValueCb)(const char *, float);

typedef struct {
    char *id;
    void (*eeg)(const char *, EEGPacket *);
    void (*stats)(const char *, EEGStats *);
    void (*ppg)(const char *, PPGData *);
    void (*imu)(const char *, IMUData *);
    void (*meditation)(const char *, float, float, float);
    void (*attention)(const char *, float, float);
    void (*sleep_stage)(const char *, int, float, float);
    ValueCb stable_attention, stress, eye_movement;
    float eeg_block[MAXN], curve[MAXN], raw[MAXN]; /* the last blocks: valid until the next ones */
    PPGRawData raw_data[MAXN / 4];
    ImuStore imu_store;
} Device;

void zl_set_log_level(int level) { log_level = level; }
void zl_set_log_callback(LogCb cb) { log_cb = cb; }
int zl_set_eeg_data_callback(Device *d, void (*cb)(const char *, EEGPacket *)) { d->eeg = cb; return 0; }
int zl_set_eeg_stats_callback(Device *d, void (*cb)(const char *, EEGStats *)) { d->stats = cb; return 0; }
int zl_set_ppg_data_callback(Device *d, void (*cb)(const char *, PPGData *)) { d->ppg = cb; return 0; }
int zl_set_imu_data_callback(Device *d, void (*cb)(const char *, IMUData *)) { d->imu = cb; return 0; }
int zl_set_meditation_callback(Device *d, void (*cb)(const char *, float, float, float)) { d->meditation = cb; return 0; }
int zl_set_attention_callback(Device *d, void (*cb)(const char *, float, float)) { d->attention = cb; return 0; }
int zl_set_stable_attention_callback(Device *d, ValueCb cb) { d->stable_attention = cb; return 0; }
int zl_set_sleep_stage_callback(Device *d, void (*cb)(const char *, int, float, float)) { d->sleep_stage = cb; return 0; }
int zl_set_stress_callback(Device *d, ValueCb cb) { d->stress = cb; return 0; }
int zl_set_eye_movement_callback(Device *d, ValueCb cb) { d->eye_movement = cb; return 0; }

/* Playing the headband. */
Device *zl_test_create_device(const char *id) {
    Device *d = calloc(1, sizeof(Device));
    d->id = strdup(id);
    return d;
}
void zl_test_log(int level, const char *msg) { play_log(level, msg); }
void zl_test_eeg(Device *d, int seq, const char *samples) {
    EEGPacket p = { seq, 0, d->eeg_block, parse(samples, d->eeg_block, MAXN), 0 };
    if (d->eeg) d->eeg(d->id, &p);
}
void zl_test_stats(Device *d, double delta, double theta, double alpha, double lowBeta, double highBeta, double gamma) {
    EEGStats s = { delta, theta, alpha, lowBeta, highBeta, gamma };
    if (d->stats) d->stats(d->id, &s);
}
void zl_test_imu(Device *d, int seq, const char *acc, const char *gyro, const char *euler, int head, int body) {
    IMUData *imu = fill_imu(&d->imu_store, seq, acc, gyro, euler, head, body);
    if (d->imu) d->imu(d->id, imu);
}
/* curve: respiratory curve values; raw: "green1 green2 ir red ..." */
void zl_test_ppg(Device *d, int seq, double report_rate, double respiratory_rate, int respiratory_state, const char *curve, const char *raw) {
    int n = parse(raw, d->raw, MAXN) / 4;
    for (int i = 0; i < n; i++) d->raw_data[i] = (PPGRawData){ d->raw[4 * i], d->raw[4 * i + 1], d->raw[4 * i + 2], d->raw[4 * i + 3] };
    int c = parse(curve, d->curve, MAXN);
    PPGData p = { seq, report_rate, n, n ? d->raw_data : NULL, 0, NULL, respiratory_rate, c ? d->curve : NULL, c, respiratory_state };
    if (d->ppg) d->ppg(d->id, &p);
}
void zl_test_attention(Device *d, double attention, double eog) { if (d->attention) d->attention(d->id, attention, eog); }
void zl_test_meditation(Device *d, double meditation, double median, double lq) { if (d->meditation) d->meditation(d->id, meditation, median, lq); }
void zl_test_sleep_stage(Device *d, int stage, double confidence, double drowsiness) { if (d->sleep_stage) d->sleep_stage(d->id, stage, confidence, drowsiness); }
void zl_test_stable_attention(Device *d, double v) { if (d->stable_attention) d->stable_attention(d->id, v); }
void zl_test_stress(Device *d, double v) { if (d->stress) d->stress(d->id, v); }
void zl_test_eye_movement(Device *d, double v) { if (d->eye_movement) d->eye_movement(d->id, v); }
