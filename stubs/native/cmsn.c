/* Stand-in for the cmsn native library (not served). See README.
 * Keeps each device's callbacks per kind; the cmsn_test_* functions play the headband: they report
 * through the stored callbacks exactly what their caller passes. */
#include "play.h"

typedef struct { int sequence_num; float sample_rate; float *eeg_data; int eeg_size; int signal_type; int side_channel_contact_state; } EEGData;
typedef void (*FloatCb)(const char *, float);
typedef void (*IntCb)(const char *, int);

typedef struct {
    char *id;
    int contact;
    void (*eeg)(const char *, EEGData *);
    void (*stats)(const char *, EEGStats *);
    void (*imu)(const char *, IMUData *);
    void (*lead_off)(const char *, int, int, int);
    FloatCb attention, stable_attention, meditation, social;
    IntCb contact_cb, warning, orientation;
    float eeg_block[MAXN]; /* the last EEG block: stays valid until the next one */
    ImuStore imu_store;
} Device;

Device *cmsn_create_device(const char *id) {
    Device *d = calloc(1, sizeof(Device));
    d->id = strdup(id);
    return d;
}

int cmsn_set_log_callback(LogCb cb) { log_cb = cb; return 0; }
void cmsn_set_log_level(int level) { log_level = level; }
int cmsn_set_eeg_data_callback(Device *d, void (*cb)(const char *, EEGData *)) { d->eeg = cb; return 0; }
int cmsn_set_eeg_stats_callback(Device *d, void (*cb)(const char *, EEGStats *)) { d->stats = cb; return 0; }
int cmsn_set_attention_callback(Device *d, FloatCb cb) { d->attention = cb; return 0; }
int cmsn_set_meditation_callback(Device *d, FloatCb cb) { d->meditation = cb; return 0; }
int cmsn_set_lead_off_status_callback(Device *d, void (*cb)(const char *, int, int, int)) { d->lead_off = cb; return 0; }
int cmsn_set_stable_attention_callback(Device *d, FloatCb cb) { d->stable_attention = cb; return 0; }
int cmsn_set_signal_quality_warning_callback(Device *d, IntCb cb) { d->warning = cb; return 0; }
int cmsn_set_contact_state_change_callback(Device *d, IntCb cb) { d->contact_cb = cb; return 0; }
int cmsn_get_contact_state(Device *d) { return d->contact; }
int cmsn_set_imu_data_callback(Device *d, void (*cb)(const char *, IMUData *)) { d->imu = cb; return 0; }
int cmsn_set_orientation_change_callback(Device *d, IntCb cb) { d->orientation = cb; return 0; }
int cmsn_set_social_engagement_callback(Device *d, FloatCb cb) { d->social = cb; return 0; }

/* Playing the headband. */
void cmsn_test_log(int level, const char *msg) { play_log(level, msg); }
void cmsn_test_eeg(Device *d, int seq, int signal_type, const char *samples) {
    EEGData e = { seq, 0, d->eeg_block, parse(samples, d->eeg_block, MAXN), signal_type, 0 };
    if (d->eeg) d->eeg(d->id, &e);
}
void cmsn_test_stats(Device *d, double delta, double theta, double alpha, double lowBeta, double highBeta, double gamma) {
    EEGStats s = { delta, theta, alpha, lowBeta, highBeta, gamma };
    if (d->stats) d->stats(d->id, &s);
}
void cmsn_test_imu(Device *d, int seq, const char *acc, const char *gyro, const char *euler) {
    IMUData *imu = fill_imu(&d->imu_store, seq, acc, gyro, euler, 0, 0);
    if (d->imu) d->imu(d->id, imu);
}
void cmsn_test_attention(Device *d, double v) { if (d->attention) d->attention(d->id, v); }
void cmsn_test_stable_attention(Device *d, double v) { if (d->stable_attention) d->stable_attention(d->id, v); }
void cmsn_test_meditation(Device *d, double v) { if (d->meditation) d->meditation(d->id, v); }
void cmsn_test_social(Device *d, double v) { if (d->social) d->social(d->id, v); }
void cmsn_test_contact(Device *d, int state) { d->contact = state; if (d->contact_cb) d->contact_cb(d->id, state); }
void cmsn_test_warning(Device *d, int warning) { if (d->warning) d->warning(d->id, warning); }
void cmsn_test_orientation(Device *d, int o) { if (d->orientation) d->orientation(d->id, o); }
void cmsn_test_lead_off(Device *d, int status, int center, int side) { if (d->lead_off) d->lead_off(d->id, status, center, side); }
