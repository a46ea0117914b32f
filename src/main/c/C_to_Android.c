/*
 * Native part of MainActivity: decodes the PC's screen frames into the screen bitmap, and moves
 * files between the sd card and the PC's 's' frames.
 *
 * Screen frame ('z' and MT_SCREENSPAN), as the PC sends it:
 *   bytes 0-3    header as inc.sethead writes it: magic (29 when bytes 8-11 carry the caret,
 *                else 28), type, payload length (16-bit little-endian)
 *   byte  6      flags: bit 0 = last rectangle of a screen update
 *   bytes 8-11   caret x, y (16-bit little-endian) when byte 0 is 29
 *   bytes 12-19  rectangle x, y, w, h (16-bit little-endian); the bitmap is bottom-up (screenPaint
 *                flips it when drawing), so y counts rows from the frame's bottom, the screen's
 *                height rounded up to a multiple of 16 as StartDecode allocates it
 *   bytes 20-    w*h pixels, 4 bytes each, little-endian ARGB
 *
 * File frame ('s'): header (magic 27 on the last frame of a file, else 28), then the file's bytes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int g_width, g_height;
static FILE *g_down, *g_up;
static char g_downPath[4096];

typedef struct {
	const char *s;
	int n;
} line_t;

static int le16(const unsigned char *p)
{
	return p[0] | p[1] << 8;
}

JNIEXPORT jint JNICALL Java_com_example_nnviewer_MainActivity_newDecFrame(JNIEnv *env, jobject self,
		jint width, jint height)
{
	g_width = width;
	g_height = height;
	return width > 0 && height > 0;
}

static jint decodeScreen(JNIEnv *env, jbyteArray frame, jobject bmp, jint len)
{
	unsigned char *f = (unsigned char *) (*env)->GetByteArrayElements(env, frame, NULL);
	int last = f[6] & 1;
	int x = le16(f + 12), y = le16(f + 14), w = le16(f + 16), h = le16(f + 18);
	if (len >= 20 && w > 0 && h > 0 && x + w <= g_width && y + h <= g_height
			&& 20 + (long) w * h * 4 <= len) {
		jintArray pixels = (*env)->NewIntArray(env, w * h);
		jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
		const unsigned char *s = f + 20;
		for (int i = 0; i < w * h; i++, s += 4)
			p[i] = s[0] | s[1] << 8 | s[2] << 16 | (jint) ((unsigned) s[3] << 24);
		(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
		jclass cls = (*env)->GetObjectClass(env, bmp);
		jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
		(*env)->CallVoidMethod(env, bmp, setPixels, pixels, 0, w, x, y, w, h);
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, pixels);
	}
	(*env)->ReleaseByteArrayElements(env, frame, (jbyte *) f, JNI_ABORT);
	return last;
}

static void dropTransfers(void)
{
	if (g_down)
		fclose(g_down);
	if (g_up)
		fclose(g_up);
	g_down = g_up = NULL;
}

static char *readAll(const char *path, long *size)
{
	*size = 0;
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *buf = malloc(n + 1);
	if (buf)
		*size = fread(buf, 1, n, f);
	fclose(f);
	return buf;
}

/* Splits buf into its non-empty lines, without their "\r\n". */
static int splitLines(const char *buf, long size, line_t **out)
{
	int count = 0;
	*out = malloc(sizeof(line_t) * (size / 2 + 1));
	for (long i = 0; i < size;) {
		long j = i;
		while (j < size && buf[j] != '\n')
			j++;
		long n = j - i;
		if (n > 0 && buf[i + n - 1] == '\r')
			n--;
		if (n > 0) {
			(*out)[count].s = buf + i;
			(*out)[count++].n = (int) n;
		}
		i = j + 1;
	}
	return count;
}

static int cmpLine(const void *a, const void *b)
{
	const line_t *x = a, *y = b;
	int c = memcmp(x->s, y->s, x->n < y->n ? x->n : y->n);
	return c ? c : x->n - y->n;
}

/*
 * The new zhao.txt is complete in path.part: zhao2.txt beside it gets each of its lines that the
 * previous zhao.txt did not have, then "=== changed [count]"; then path.part replaces path.
 */
static void finishDownload(void)
{
	char part[4200], diff[4200];
	snprintf(part, sizeof part, "%s.part", g_downPath);
	const char *slash = strrchr(g_downPath, '/');
	snprintf(diff, sizeof diff, "%.*szhao2.txt", slash ? (int) (slash - g_downPath + 1) : 0, g_downPath);

	long oldSize, newSize;
	char *oldBuf = readAll(g_downPath, &oldSize), *newBuf = readAll(part, &newSize);
	line_t *oldLines, *newLines;
	int nOld = splitLines(oldBuf ? oldBuf : "", oldSize, &oldLines);
	int nNew = splitLines(newBuf ? newBuf : "", newSize, &newLines);
	qsort(oldLines, nOld, sizeof(line_t), cmpLine);
	FILE *f = fopen(diff, "wb");
	if (f) {
		int changed = 0;
		for (int i = 0; i < nNew; i++) {
			if (!bsearch(&newLines[i], oldLines, nOld, sizeof(line_t), cmpLine)) {
				fwrite(newLines[i].s, 1, newLines[i].n, f);
				fputs("\r\n", f);
				changed++;
			}
		}
		fprintf(f, "=== changed [%d]", changed);
		fclose(f);
	}
	free(oldLines);
	free(newLines);
	free(oldBuf);
	free(newBuf);
	rename(part, g_downPath);
}

static jint startDownload(const char *path)
{
	char part[4200];
	dropTransfers();
	snprintf(g_downPath, sizeof g_downPath, "%s", path);
	snprintf(part, sizeof part, "%s.part", path);
	g_down = fopen(part, "wb");
	return g_down != NULL;
}

static jint appendDownload(const unsigned char *f, int len)
{
	if (!g_down || len < 4)
		return 0;
	int written = (int) fwrite(f + 4, 1, len - 4, g_down);
	if (f[0] == 27) {
		fclose(g_down);
		g_down = NULL;
		finishDownload();
	}
	return written;
}

/* Reads the next chunk of the file named in b into an 's' frame in b; 4 (no payload) at its end. */
static jint uploadChunk(unsigned char *b, int size, int len)
{
	if (!g_up && !(g_up = fopen((const char *) b, "rb")))
		return 0;
	if (len > size)
		len = size;
	int n = (int) fread(b + 4, 1, len - 4, g_up);
	if (n <= 0) {
		fclose(g_up);
		g_up = NULL;
		n = 0;
	}
	b[0] = 28;
	b[1] = 's';
	b[2] = n & 255;
	b[3] = n >> 8 & 255;
	return n + 4;
}

JNIEXPORT jint JNICALL Java_com_example_nnviewer_MainActivity_setFrame4(JNIEnv *env, jobject self,
		jbyteArray buf, jobject bmp, jint len)
{
	if (bmp)
		return decodeScreen(env, buf, bmp, len);
	if (len <= 0)
		return 0;
	jsize size = (*env)->GetArrayLength(env, buf);
	unsigned char *b = (unsigned char *) (*env)->GetByteArrayElements(env, buf, NULL);
	jint ret = 0;
	if (b[0] == 0)
		dropTransfers();
	else if (len == 64 * 1024)
		ret = startDownload((const char *) b);
	else if (len > 64 * 1024)
		ret = appendDownload(b, len - 64 * 1024);
	else if (len > 4)
		ret = uploadChunk(b, size, len);
	(*env)->ReleaseByteArrayElements(env, buf, (jbyte *) b, 0);
	return ret;
}
