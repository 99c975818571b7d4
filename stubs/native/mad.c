/*
 * Stand-in for the native mad decoder glue, over Debian's libmad (libmad0-dev): the JNI library
 * "mad" that com.syvobex.express.component.codec.MP3DecoderEx loads. Written from MP3DecoderEx's
 * and Mp3Decoder's calls:
 *   init(bufSize)                 -> handle >= 0, or -1 on failure
 *   unInit(handle)                -> 0, or -1 for an unknown handle
 *   decode(handle, in, size, more) -> 16-bit little-endian interleaved PCM of every whole MPEG
 *                                    audio frame available so far (possibly empty); a partial
 *                                    frame is kept for the next call; more == false marks the last
 *                                    input, so the tail is decoded and dropped. null for an
 *                                    unknown handle.
 *   getProgress(handle)           -> milliseconds of audio decoded so far
 */
#include <jni.h>
#include <mad.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DECODERS 64
#define DEFAULT_BUFFER_SIZE 4096

typedef struct {
	struct mad_stream stream;
	struct mad_frame frame;
	struct mad_synth synth;
	mad_timer_t timer;
	int synced;          /* the unread input starts where the last decoded frame said it would */
	unsigned char *in;   /* undecoded input: residue of earlier calls plus new data */
	size_t in_len;
	size_t in_cap;
	unsigned char *out;  /* PCM produced by one decode call */
	size_t out_len;
	size_t out_cap;
} decoder_t;

static decoder_t *decoders[MAX_DECODERS];
static pthread_mutex_t decoders_lock = PTHREAD_MUTEX_INITIALIZER;

static decoder_t *lookup(jint handle)
{
	decoder_t *d = NULL;
	if (handle < 0 || handle >= MAX_DECODERS)
		return NULL;
	pthread_mutex_lock(&decoders_lock);
	d = decoders[handle];
	pthread_mutex_unlock(&decoders_lock);
	return d;
}

static int reserve(unsigned char **buf, size_t *cap, size_t need)
{
	unsigned char *p;
	size_t n;
	if (need <= *cap)
		return 0;
	n = *cap ? *cap : DEFAULT_BUFFER_SIZE;
	while (n < need)
		n *= 2;
	p = realloc(*buf, n);
	if (p == NULL)
		return -1;
	*buf = p;
	*cap = n;
	return 0;
}

/* Rounds a libmad fixed-point sample to 16 bits, clipping at full scale. */
static inline int scale(mad_fixed_t sample)
{
	sample += (1L << (MAD_F_FRACBITS - 16));
	if (sample >= MAD_F_ONE)
		sample = MAD_F_ONE - 1;
	else if (sample < -MAD_F_ONE)
		sample = -MAD_F_ONE;
	return sample >> (MAD_F_FRACBITS + 1 - 16);
}

static int append_pcm(decoder_t *d)
{
	struct mad_pcm *pcm = &d->synth.pcm;
	unsigned int channels = pcm->channels;
	unsigned int n = pcm->length;
	unsigned int i, c;
	unsigned char *p;

	if (reserve(&d->out, &d->out_cap, d->out_len + (size_t) n * channels * 2) < 0)
		return -1;
	p = d->out + d->out_len;
	for (i = 0; i < n; i++) {
		for (c = 0; c < channels; c++) {
			int s = scale(pcm->samples[c][i]);
			*p++ = (unsigned char) (s & 0xff);
			*p++ = (unsigned char) ((s >> 8) & 0xff);
		}
	}
	d->out_len += (size_t) n * channels * 2;
	return 0;
}

/* Decodes every whole frame in d->in, then keeps the unread rest (or drops it at the end). */
static int run_decoder(decoder_t *d, int last)
{
	size_t rest;

	if (last) {
		/* libmad needs MAD_BUFFER_GUARD zero bytes after the final frame to decode it. */
		if (reserve(&d->in, &d->in_cap, d->in_len + MAD_BUFFER_GUARD) < 0)
			return -1;
		memset(d->in + d->in_len, 0, MAD_BUFFER_GUARD);
		d->in_len += MAD_BUFFER_GUARD;
	}
	if (d->in_len == 0)
		return 0;

	mad_stream_buffer(&d->stream, d->in, d->in_len);
	/* mad_stream_buffer assumes sync; a frame found by searching (after an ID3 tag, say) must
	 * first be confirmed by the header that follows it, else a false sync word in tag data
	 * could swallow the real first frame. */
	d->stream.sync = d->synced;
	for (;;) {
		if (mad_frame_decode(&d->frame, &d->stream) != 0) {
			if (MAD_RECOVERABLE(d->stream.error)) {
				d->synced = 0;  /* lost sync, bad CRC, missing reservoir: skip the frame */
				continue;
			}
			break;                  /* MAD_ERROR_BUFLEN: wait for more input */
		}
		d->synced = 1;
		mad_timer_add(&d->timer, d->frame.header.duration);
		mad_synth_frame(&d->synth, &d->frame);
		if (append_pcm(d) < 0)
			return -1;
	}

	if (last) {
		d->in_len = 0;
	} else {
		const unsigned char *next = d->stream.next_frame;
		if (next == NULL)
			next = d->stream.this_frame;
		rest = (size_t) (d->in + d->in_len - next);
		if (rest > 0 && next != d->in)
			memmove(d->in, next, rest);
		d->in_len = rest;
	}
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_syvobex_express_component_codec_MP3DecoderEx_init(JNIEnv *env, jclass cls, jint bufSize)
{
	decoder_t *d;
	jint handle = -1;
	int i;

	(void) env;
	(void) cls;
	d = calloc(1, sizeof(decoder_t));
	if (d == NULL)
		return -1;
	if (reserve(&d->in, &d->in_cap, (size_t) (bufSize > 0 ? bufSize : DEFAULT_BUFFER_SIZE) * 2) < 0) {
		free(d);
		return -1;
	}
	mad_stream_init(&d->stream);
	mad_frame_init(&d->frame);
	mad_synth_init(&d->synth);
	d->timer = mad_timer_zero;

	pthread_mutex_lock(&decoders_lock);
	for (i = 0; i < MAX_DECODERS; i++) {
		if (decoders[i] == NULL) {
			decoders[i] = d;
			handle = i;
			break;
		}
	}
	pthread_mutex_unlock(&decoders_lock);

	if (handle < 0) {
		mad_synth_finish(&d->synth);
		mad_frame_finish(&d->frame);
		mad_stream_finish(&d->stream);
		free(d->in);
		free(d);
	}
	return handle;
}

JNIEXPORT jint JNICALL
Java_com_syvobex_express_component_codec_MP3DecoderEx_unInit(JNIEnv *env, jclass cls, jint handle)
{
	decoder_t *d = NULL;

	(void) env;
	(void) cls;
	if (handle < 0 || handle >= MAX_DECODERS)
		return -1;
	pthread_mutex_lock(&decoders_lock);
	d = decoders[handle];
	decoders[handle] = NULL;
	pthread_mutex_unlock(&decoders_lock);
	if (d == NULL)
		return -1;

	mad_synth_finish(&d->synth);
	mad_frame_finish(&d->frame);
	mad_stream_finish(&d->stream);
	free(d->in);
	free(d->out);
	free(d);
	return 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_syvobex_express_component_codec_MP3DecoderEx_decode(JNIEnv *env, jclass cls, jint handle,
		jbyteArray in, jint in_size, jboolean more)
{
	decoder_t *d = lookup(handle);
	jbyteArray result;
	jsize n = 0;

	(void) cls;
	if (d == NULL)
		return NULL;

	if (in != NULL && in_size > 0) {
		n = (*env)->GetArrayLength(env, in);
		if (in_size < n)
			n = in_size;
	}
	if (n > 0) {
		if (reserve(&d->in, &d->in_cap, d->in_len + (size_t) n) < 0)
			return NULL;
		(*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *) (d->in + d->in_len));
		d->in_len += (size_t) n;
	}

	d->out_len = 0;
	if (run_decoder(d, more ? 0 : 1) < 0)
		return NULL;

	result = (*env)->NewByteArray(env, (jsize) d->out_len);
	if (result != NULL && d->out_len > 0)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) d->out_len, (const jbyte *) d->out);
	return result;
}

JNIEXPORT jlong JNICALL
Java_com_syvobex_express_component_codec_MP3DecoderEx_getProgress(JNIEnv *env, jclass cls, jint handle)
{
	decoder_t *d = lookup(handle);

	(void) env;
	(void) cls;
	if (d == NULL)
		return 0;
	return (jlong) mad_timer_count(d->timer, MAD_UNITS_MILLISECONDS);
}
