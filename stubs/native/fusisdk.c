/* Stand-in for the fusisdk native library (not served). See README.
 * Keeps each device's settings and callbacks; the fusi_test_* functions play the headband:
 * they report through the stored callbacks exactly what their caller passes. */
#include <stdlib.h>
#include <string.h>

typedef struct { const char *mac, *name, *ip; } FusiDeviceInfo;
typedef struct { double *data; int size; } EEGData;
typedef struct { double delta, theta, alpha, lowBeta, highBeta, gamma; } EEGStats;

typedef void (*IntCb)(const char *, int);
typedef void (*DoubleCb)(const char *, double);
typedef void (*EEGCb)(const char *, EEGData *);
typedef void (*StatsCb)(const char *, EEGStats *);
typedef void (*IdCb)(const char *);
typedef void (*UpdateCb)(const char *, int, float);

typedef struct Device {
    char *mac, *name, *ip, *firmware;
    double battery;
    int led, impedance, contact;
    IntCb connection, contact_cb, error;
    DoubleCb attention, meditation;
    EEGCb eeg;
    StatsCb stats;
    IdCb noise;
    double block[1024]; /* the last EEG block: stays valid until the next one */
    unsigned char *image; int image_size; /* the last firmware image written */
    struct Device *next;
} Device;

static Device *devices;

static char *copy(const char *s) { return strdup(s ? s : ""); }

Device *fusi_device_create(FusiDeviceInfo info) {
    Device *d = calloc(1, sizeof(Device));
    d->mac = copy(info.mac); d->name = copy(info.name); d->ip = copy(info.ip); d->firmware = copy("");
    d->contact = 1;
    d->next = devices; devices = d;
    return d;
}

int fusi_connect(Device *d, IntCb listener, int doWearCheck) { d->connection = listener; return 0; }
int fusi_disconnect(Device *d) { return 0; }

int set_eeg_data_callback(Device *d, EEGCb cb) { d->eeg = cb; return 0; }
int set_eeg_stats_callback(Device *d, StatsCb cb) { d->stats = cb; return 0; }
int set_attention_callback(Device *d, DoubleCb cb) { d->attention = cb; return 0; }
int set_meditation_callback(Device *d, DoubleCb cb) { d->meditation = cb; return 0; }
int set_device_connection_callback(Device *d, IntCb cb) { d->connection = cb; return 0; }
int set_device_contact_state_callback(Device *d, IntCb cb) { d->contact_cb = cb; return 0; }
int set_powerband_noise_callback(Device *d, IdCb cb) { d->noise = cb; return 0; }
int set_error_callback(Device *d, IntCb cb) { d->error = cb; return 0; }

int fusi_set_forehead_led_color(Device *d, int color) { d->led = color; return 0; }
void set_impedance_test_enabled(Device *d, int value) { d->impedance = value; }
const char *get_firmware_version(Device *d) { return d->firmware; }
double get_battery_level(Device *d) { return d->battery; }

/* Takes the image in 4 KB blocks, reporting stage 3 with the share written (0..100), then stage 4;
 * an empty image is refused through onError (code 1). */
int fusi_update_firmware(Device *d, const unsigned char *image, int size, UpdateCb onUpdate, IntCb onError) {
    if (size <= 0) { if (onError) onError(d->mac, 1); return 1; }
    free(d->image); d->image = malloc(size); d->image_size = 0;
    while (1) {
        if (onUpdate) onUpdate(d->mac, 3, d->image_size * 100.0f / size);
        if (d->image_size == size) break;
        int n = size - d->image_size < 4096 ? size - d->image_size : 4096;
        memcpy(d->image + d->image_size, image + d->image_size, n);
        d->image_size += n;
    }
    if (onUpdate) onUpdate(d->mac, 4, 100);
    return 0;
}

/* Playing the headband. */
Device *fusi_test_device(const char *mac) {
    for (Device *d = devices; d; d = d->next) if (strcmp(d->mac, mac) == 0) return d;
    return NULL;
}
const char *fusi_test_name(Device *d) { return d->name; }
const char *fusi_test_ip(Device *d) { return d->ip; }
int fusi_test_led_color(Device *d) { return d->led; }
int fusi_test_image_size(Device *d) { return d->image_size; }
void fusi_test_set_firmware(Device *d, const char *version) { free(d->firmware); d->firmware = copy(version); }
void fusi_test_set_battery(Device *d, double level) { d->battery = level; }
void fusi_test_connection(Device *d, int state) { if (d->connection) d->connection(d->mac, state); }
void fusi_test_contact(Device *d, int state) { d->contact = state; if (d->contact_cb) d->contact_cb(d->mac, state); }
void fusi_test_attention(Device *d, double value) { if (d->attention) d->attention(d->mac, value); }
void fusi_test_meditation(Device *d, double value) { if (d->meditation) d->meditation(d->mac, value); }
void fusi_test_noise(Device *d) { if (d->noise) d->noise(d->mac); }
void fusi_test_error(Device *d, int code) { if (d->error) d->error(d->mac, code); }
/* values: the samples, separated by spaces */
void fusi_test_eeg(Device *d, const char *values) {
    EEGData data = { d->block, 0 };
    char *end;
    for (const char *p = values; data.size < 1024; p = end) {
        double v = strtod(p, &end);
        if (end == p) break;
        d->block[data.size++] = v;
    }
    if (d->eeg) d->eeg(d->mac, &data);
}
void fusi_test_stats(Device *d, double delta, double theta, double alpha, double lowBeta, double highBeta, double gamma) {
    EEGStats s = { delta, theta, alpha, lowBeta, highBeta, gamma };
    if (d->stats) d->stats(d->mac, &s);
}
