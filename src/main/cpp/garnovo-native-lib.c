/*
 * garnovo-native-lib: the SDK's native maths behind GarnovoNative. Automatic measurements on
 * the channels' ADC codes, the FFT spectrum and the interpolation of samples at fast time bases.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define CHANNELS 4
#define PI 3.14159265358979323846

/* Measurement codes: the ordinals of AutomeasureType. */
enum { VMAX, VMIN, VTOP, VBASE, VMID, VRMS, VAMP, VMEAN, VCMEAN, VPP, VPRE, VOVER,
       PDUTY, NDUTY, PERIOD, RISE, FALL, NWIDTH, PWIDTH, FREQ, PCOUNT, NTYPES };

/* Each channel as last handed to ht_measure_update_channel. */
static struct {
    short *s;
    int n;
    double dt;   /* seconds per sample */
    double k;    /* volts per code */
    int zero;    /* code of 0 V */
} chans[CHANNELS];

static int codeMin = 0, codeMax = 255;

/*
 * Crossings of level with hysteresis h: a crossing counts once the trace gets past level +- h.
 * Times are in samples, interpolated between neighbours; up[i] is 1 for a rising edge. The
 * edges alternate in direction. Returns their number.
 */
static int edges(const short *s, int n, double level, double h, double *t, int *up)
{
    int state = 0, m = 0, i;
    double last = 0;

    for (i = 0; i < n; i++) {
        if (i > 0 && (s[i - 1] < level) != (s[i] < level))
            last = i - 1 + (level - s[i - 1]) / (s[i] - s[i - 1]);
        if (s[i] > level + h && state != 1) {
            if (state == -1) { t[m] = last; up[m++] = 1; }
            state = 1;
        } else if (s[i] < level - h && state != -1) {
            if (state == 1) { t[m] = last; up[m++] = 0; }
            state = -1;
        }
    }
    return m;
}

/* Mean time in samples from lo to hi (rising) or hi to lo (falling) over all edges, -1 if none. */
static double transition(const short *s, int n, double lo, double hi, int rising)
{
    int armed = 0, count = 0, i;
    double sign = rising ? 1 : -1, a = rising ? lo : -hi, b = rising ? hi : -lo;
    double tlo = 0, sum = 0;

    for (i = 0; i < n; i++) {
        double x = sign * s[i], p = i > 0 ? sign * s[i - 1] : x;
        if (x <= a)
            armed = 1;
        if (p <= a && x > a)
            tlo = i - 1 + (a - p) / (x - p);
        if (armed && p < b && x >= b) {
            sum += i - 1 + (b - p) / (x - p) - tlo;
            count++;
            armed = 0;
        }
    }
    return count > 0 ? sum / count : -1;
}

/* Fills r with every measurement of channel ch, in volts, ratios, seconds and Hz. */
static void measure(int ch, double *r)
{
    const short *s = chans[ch].s;
    int n = chans[ch].n, mx = s[0], mn = s[0], i, m, nr = 0, nf = 0, np = 0, nn = 0, *up, *hist;
    double k = chans[ch].k, dt = chans[ch].dt, z = chans[ch].zero, sum = 0, sq = 0, top, base, amp;
    double mid, rise = -1, fall = -1, period = -1, pw = 0, nw = 0, r0 = 0, r1 = 0, f0 = 0, f1 = 0, *t;

    for (i = 0; i < n; i++) {
        if (s[i] > mx) mx = s[i];
        if (s[i] < mn) mn = s[i];
        sum += s[i] - z;
        sq += (s[i] - z) * (s[i] - z);
    }
    /* Top and base are the most frequent codes of the upper and lower half when they hold at
     * least 5% of the samples (flat tops), otherwise the extremes. */
    hist = calloc(mx - mn + 1, sizeof(int));
    for (i = 0; i < n; i++)
        hist[s[i] - mn]++;
    top = mx; base = mn;
    for (i = mn; i <= mx; i++) {
        if (2 * i > mx + mn && hist[i - mn] > hist[(int) top - mn]) top = i;
        if (2 * i < mx + mn && hist[i - mn] > hist[(int) base - mn]) base = i;
    }
    if (hist[(int) top - mn] < n / 20) top = mx;
    if (hist[(int) base - mn] < n / 20) base = mn;
    free(hist);
    amp = top - base;
    mid = (top + base) / 2;

    t = malloc(n * sizeof(double));
    up = malloc(n * sizeof(int));
    m = edges(s, n, mid, fmax(0.1 * (mx - mn), 2), t, up);
    for (i = 0; i < m; i++) {
        if (up[i]) {
            if (nr++ == 0) r0 = t[i];
            r1 = t[i];
        } else {
            if (nf++ == 0) f0 = t[i];
            f1 = t[i];
        }
        if (i > 0 && up[i - 1]) { pw += t[i] - t[i - 1]; np++; }
        if (i > 0 && !up[i - 1]) { nw += t[i] - t[i - 1]; nn++; }
    }
    free(t);
    free(up);
    /* Whole periods lie between edges of the same direction; both directions are averaged. */
    if (nr + nf >= 3)
        period = ((nr > 1 ? r1 - r0 : 0) + (nf > 1 ? f1 - f0 : 0))
                 / ((nr > 1 ? nr - 1 : 0) + (nf > 1 ? nf - 1 : 0));
    if (m > 0) {
        rise = transition(s, n, base + 0.1 * amp, base + 0.9 * amp, 1);
        fall = transition(s, n, base + 0.1 * amp, base + 0.9 * amp, 0);
    }
    pw = np > 0 ? pw / np : -1;
    nw = nn > 0 ? nw / nn : -1;

    r[VMAX] = (mx - z) * k;
    r[VMIN] = (mn - z) * k;
    r[VTOP] = (top - z) * k;
    r[VBASE] = (base - z) * k;
    r[VMID] = (mid - z) * k;
    r[VRMS] = sqrt(sq / n) * k;
    r[VAMP] = amp * k;
    r[VMEAN] = sum / n * k;
    r[VCMEAN] = r[VMEAN];
    if (nr >= 2) {
        double csum = 0;
        for (i = (int) ceil(r0); i <= (int) r1; i++)
            csum += s[i] - z;
        r[VCMEAN] = csum / ((int) r1 - (int) ceil(r0) + 1) * k;
    }
    r[VPP] = (mx - mn) * k;
    r[VPRE] = amp > 0 ? (base - mn) / amp : -1;
    r[VOVER] = amp > 0 ? (mx - top) / amp : -1;
    r[PDUTY] = period > 0 && pw >= 0 ? pw / period : -1;
    r[NDUTY] = period > 0 && nw >= 0 ? nw / period : -1;
    r[PERIOD] = period > 0 ? period * dt : -1;
    r[RISE] = rise >= 0 ? rise * dt : -1;
    r[FALL] = fall >= 0 ? fall * dt : -1;
    r[NWIDTH] = nw >= 0 ? nw * dt : -1;
    r[PWIDTH] = pw >= 0 ? pw * dt : -1;
    r[FREQ] = period > 0 ? 1 / (period * dt) : -1;
    r[PCOUNT] = nr > nf ? nr - 1 : nf > 0 ? nf - 1 : 0;
}

/* handle: device handle, bits: sample width (both unused); max, min: the ADC code range. */
JNIEXPORT void JNICALL Java_com_garnovo_ht6000api_GarnovoNative_ht_1measure_1init(JNIEnv *env, jclass cls,
        jint handle, jint bits, jint max, jint min)
{
    codeMax = max;
    codeMin = min;
}

/* Keeps a copy of n codes of channel ch; one code is voltsPerDivision / 31 V around zeroLevel. */
JNIEXPORT void JNICALL Java_com_garnovo_ht6000api_GarnovoNative_ht_1measure_1update_1channel(JNIEnv *env,
        jclass cls, jint ch, jshortArray samples, jint n, jdouble secondsPerSample,
        jdouble voltsPerDivision, jint zeroLevel)
{
    int i;

    if (ch < 0 || ch >= CHANNELS)
        return;
    chans[ch].s = realloc(chans[ch].s, (n > 0 ? n : 1) * sizeof(short));
    chans[ch].n = n > 0 ? n : 0;
    (*env)->GetShortArrayRegion(env, samples, 0, chans[ch].n, chans[ch].s);
    for (i = 0; i < chans[ch].n; i++)
        chans[ch].s[i] = chans[ch].s[i] > codeMax ? codeMax : chans[ch].s[i] < codeMin ? codeMin : chans[ch].s[i];
    chans[ch].dt = secondsPerSample;
    chans[ch].k = voltsPerDivision / 31.0;
    chans[ch].zero = zeroLevel;
}

/* The measurement of the given AutomeasureType ordinal, negative where it cannot be measured. */
JNIEXPORT jdouble JNICALL Java_com_garnovo_ht6000api_GarnovoNative_ht_1automeasure_1result(JNIEnv *env,
        jclass cls, jint ch, jint type)
{
    double r[NTYPES];

    if (ch < 0 || ch >= CHANNELS || type < 0 || type >= NTYPES || chans[ch].n <= 0)
        return -1;
    measure(ch, r);
    return r[type];
}

/* Reads n codes and leaves their minimum and maximum in mn and mx. */
static void extremes(JNIEnv *env, jshortArray samples, jint n, int *mn, int *mx)
{
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    int i;

    *mn = *mx = n > 0 ? s[0] : 0;
    for (i = 1; i < n; i++) {
        if (s[i] < *mn) *mn = s[i];
        if (s[i] > *mx) *mx = s[i];
    }
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_garnovo_ht6000api_GarnovoNative_ht_1measure_1calc_1vpp(JNIEnv *env,
        jclass cls, jshortArray samples, jint n)
{
    int mn, mx;

    extremes(env, samples, n, &mn, &mx);
    return mx - mn;
}

JNIEXPORT jint JNICALL Java_com_garnovo_ht6000api_GarnovoNative_ht_1measure_1calc_1wave_1center(JNIEnv *env,
        jclass cls, jshortArray samples, jint n)
{
    int mn, mx;

    extremes(env, samples, n, &mn, &mx);
    return (mx + mn) / 2;
}

/* In-place radix-2 FFT of m (a power of two) complex values. */
static void fft(double *re, double *im, int m)
{
    int i, j, len, bit;

    for (i = 1, j = 0; i < m; i++) {
        for (bit = m >> 1; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            double tr = re[i], ti = im[i];
            re[i] = re[j]; im[i] = im[j];
            re[j] = tr; im[j] = ti;
        }
    }
    for (len = 2; len <= m; len <<= 1)
        for (i = 0; i < m; i += len)
            for (j = 0; j < len / 2; j++) {
                int p = i + j, q = p + len / 2;
                double wr = cos(-2 * PI * j / len), wi = sin(-2 * PI * j / len);
                double xr = re[q] * wr - im[q] * wi, xi = re[q] * wi + im[q] * wr;
                re[q] = re[p] - xr; im[q] = im[p] - xi;
                re[p] += xr; im[p] += xi;
            }
}

/*
 * Spectrum of the first n codes (DC removed, windowed by FftWindow ordinal, zero-padded to
 * 2 * fftSize points) into spectrum[0..fftSize): bin i is i * sampleRate / (2 * fftSize) Hz, the
 * value the RMS amplitude times gain (volts per code), or 20 log10 of it when dB is set.
 * outputs: [0] peak frequency in Hz, [1] peak value, [2] Hz per bin. Returns the peak bin, or -1
 * with fewer than two samples. slow (time base slower than 2 us/div) does not change the maths.
 */
JNIEXPORT jint JNICALL Java_com_garnovo_ht6000api_GarnovoNative_ht_1fft(JNIEnv *env, jclass cls,
        jshortArray samples, jint n, jdouble sampleRate, jint slow, jdoubleArray spectrum,
        jint fftSize, jdoubleArray outputs, jint window, jint dB, jdouble gain)
{
    int m = 2 * fftSize, len = n < m ? n : m, peak = 1, i;
    short *s;
    double *re, *im, mean = 0, wsum = 0, out[3];

    if (len < 2)
        return -1;
    s = malloc(len * sizeof(short));
    re = calloc(m, sizeof(double));
    im = calloc(m, sizeof(double));
    (*env)->GetShortArrayRegion(env, samples, 0, len, s);
    for (i = 0; i < len; i++)
        mean += s[i];
    mean /= len;
    for (i = 0; i < len; i++) {
        double x = 2 * PI * i / (len - 1);
        double w = window == 1 ? 0.5 - 0.5 * cos(x)
                 : window == 2 ? 0.54 - 0.46 * cos(x)
                 : window == 3 ? 0.42 - 0.5 * cos(x) + 0.08 * cos(2 * x) : 1;
        re[i] = (s[i] - mean) * w;
        wsum += w;
    }
    fft(re, im, m);
    for (i = 0; i < fftSize; i++) {
        re[i] = sqrt(re[i] * re[i] + im[i] * im[i]) * sqrt(2.0) / wsum * gain;
        if (i > 0 && re[i] > re[peak])
            peak = i;
    }
    out[0] = peak * sampleRate / m;
    out[1] = dB ? 20 * log10(re[peak] + 1e-12) : re[peak];
    out[2] = sampleRate / m;
    for (i = 0; i < fftSize; i++)
        re[i] = dB ? 20 * log10(re[i] + 1e-12) : re[i];
    (*env)->SetDoubleArrayRegion(env, spectrum, 0, fftSize, re);
    (*env)->SetDoubleArrayRegion(env, outputs, 0, 3, out);
    free(s);
    free(re);
    free(im);
    return peak;
}

/* Windowed sin(x)/x value of the codes s[0..n) at fractional index x. */
static double sinc(const short *s, int n, double x)
{
    int i, j0 = (int) floor(x);
    double sum = 0, wsum = 0;

    for (i = j0 - 2; i <= j0 + 3; i++) {
        double d = PI * (x - i), w = fabs(d) < 1e-9 ? 1 : 3 * sin(d) * sin(d / 3) / (d * d);
        sum += w * s[i < 0 ? 0 : i >= n ? n - 1 : i];
        wsum += w;
    }
    return sum / wsum;
}

/*
 * Stretches the enabled channels' samples from the ADC rate to the display rate of the time
 * base (250 samples per division), keeping the trigger point in place.
 * timeBase: TimeBase ordinal; mask: enabled channels (bit i = channel i); length: samples per
 * buffer; dec2, dec4: ADC rate divisor with two and with three or four channels (the full rate
 * is 1 GS/s); position: trigger position in percent of the buffer; maxCode: highest code.
 * a6, source, slope and level are not needed for the interpolation.
 */
JNIEXPORT void JNICALL Java_com_garnovo_ht6000api_GarnovoNative_dsoSFProcessInsertData(JNIEnv *env, jclass cls,
        jshortArray c1, jshortArray c2, jshortArray c3, jshortArray c4, jint timeBase, jint a6, jint mask,
        jint length, jint dec2, jint dec4, jint source, jint position, jint slope, jint level, jint maxCode)
{
    static const int steps[3] = { 2, 5, 10 };
    jshortArray chs[4] = { c1, c2, c3, c4 };
    int count = (mask & 1) + (mask >> 1 & 1) + (mask >> 2 & 1) + (mask >> 3 & 1), ch, j;
    double nsPerDiv = steps[timeBase % 3] * pow(10, timeBase / 3);
    double f = (count <= 1 ? 1 : count == 2 ? dec2 : dec4) * 250.0 / nsPerDiv;
    double anchor = length * position / 100.0;
    short *src, *dst;

    if (f <= 1 || length <= 0)
        return;
    src = malloc(length * sizeof(short));
    dst = malloc(length * sizeof(short));
    for (ch = 0; ch < 4; ch++) {
        if (!(mask >> ch & 1))
            continue;
        (*env)->GetShortArrayRegion(env, chs[ch], 0, length, src);
        for (j = 0; j < length; j++) {
            double v = floor(sinc(src, length, anchor + (j - anchor) / f) + 0.5);
            dst[j] = v < 0 ? 0 : v > maxCode ? maxCode : v;
        }
        (*env)->SetShortArrayRegion(env, chs[ch], 0, length, dst);
    }
    free(src);
    free(dst);
}
