/*
 * libMyFilter: NV21 decoding and the pixel work of the Cartoon, Sobel, Photo and Fish (sepia)
 * filters.
 *
 * Every encode function gets `lineCount` rows of ARGB in src that belong at `rowStart` in the
 * bitmap, computes at most MAX_LINE rows at a time into the Java array `row` and hands them to
 * Bitmap.setPixels (a plain JNI call, so the same code runs on a device and under Robolectric).
 * For the 3x3 filters a strip's first row (unless it is row 0) and last row (unless it is the
 * picture's last) are neighbours only and are not written, so overlapping strips give the same
 * picture as one pass; at the picture's edges neighbours are clamped.
 */
#include <jni.h>
#include <stdlib.h>

/* One grey formula for all filters (BT.601 luma weights in 8-bit fixed point). */
#define GREY(p) ((77 * (((p) >> 16) & 0xff) + 150 * (((p) >> 8) & 0xff) + 29 * ((p) & 0xff)) >> 8)
#define OPAQUE 0xff000000u
#define RGB(r, g, b) ((jint)(OPAQUE | ((unsigned)(r) << 16) | ((unsigned)(g) << 8) | (unsigned)(b)))

/* ---- NV21 decoding ---- */

/*
 * ITU-R BT.601, video range (Y 16..235, U/V 16..240 centred on 128):
 *   R = 1.164 (Y-16)                 + 1.596 (V-128)
 *   G = 1.164 (Y-16) - 0.391 (U-128) - 0.813 (V-128)
 *   B = 1.164 (Y-16) + 2.018 (U-128)
 * Tables hold the terms times 1024; the Y table carries the rounding half.
 */
static int tabY[256], tabRV[256], tabGU[256], tabGV[256], tabBU[256];
static volatile int tablesReady;

static int round1024(double v)
{
	v *= 1024.0;
	return (int)(v < 0 ? v - 0.5 : v + 0.5);
}

static void build_tables(void)
{
	int i;
	if (tablesReady)
		return;
	for (i = 0; i < 256; i++) {
		tabY[i] = round1024(1.164 * (i - 16)) + 512;
		tabRV[i] = round1024(1.596 * (i - 128));
		tabGU[i] = round1024(-0.391 * (i - 128));
		tabGV[i] = round1024(-0.813 * (i - 128));
		tabBU[i] = round1024(2.018 * (i - 128));
	}
	tablesReady = 1;
}

static int clamp1024(int v)
{
	return v < 0 ? 0 : (v >> 10) > 255 ? 255 : v >> 10;
}

JNIEXPORT jint JNICALL
Java_com_selnevel_nicecamera_CameraApplication_initFiltersC(JNIEnv *env, jobject self)
{
	build_tables();
	return tablesReady;
}

JNIEXPORT void JNICALL
Java_com_selnevel_camera_CFilterImpl_decode(JNIEnv *env, jobject self, jbyteArray input,
					    jintArray output, jint width, jint height)
{
	int uvStride = (width + 1) & ~1; /* V,U pairs per chroma row */
	int x, y;
	unsigned char *in;
	jint *out;

	if (width <= 0 || height <= 0 ||
	    (*env)->GetArrayLength(env, input) < width * height + uvStride * ((height + 1) / 2) ||
	    (*env)->GetArrayLength(env, output) < width * height)
		return;
	build_tables(); /* normally done by initFiltersC already */
	in = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
	out = (*env)->GetPrimitiveArrayCritical(env, output, NULL);
	if (in && out) {
		for (y = 0; y < height; y++) {
			const unsigned char *yp = in + y * width;
			const unsigned char *vu = in + width * height + (y >> 1) * uvStride;
			jint *o = out + y * width;
			for (x = 0; x < width; x++) {
				int v = vu[x & ~1], u = vu[(x & ~1) + 1], l = tabY[yp[x]];
				o[x] = RGB(clamp1024(l + tabRV[v]), clamp1024(l + tabGU[u] + tabGV[v]),
					   clamp1024(l + tabBU[u]));
			}
		}
	}
	if (out)
		(*env)->ReleasePrimitiveArrayCritical(env, output, out, 0);
	if (in)
		(*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
}

/* ---- shared strip machinery ---- */

enum { CARTOON, SOBEL, PHOTO, SEPIA };

/* Luminance buffers, one per 3x3 filter, allocated by open for width*height pixels. */
typedef struct {
	unsigned char *lum;
	int size;
} LumBuf;

static LumBuf cartoonBuf, sobelBuf;

static void lum_open(LumBuf *b, int width, int height)
{
	free(b->lum);
	b->size = width > 0 && height > 0 ? width * height : 0;
	b->lum = b->size ? malloc(b->size) : NULL;
	if (!b->lum)
		b->size = 0;
}

static void lum_close(LumBuf *b)
{
	free(b->lum);
	b->lum = NULL;
	b->size = 0;
}

/* |gx| + |gy| of the 3x3 Sobel operator at (x,y) of an n-row strip, neighbours clamped. */
static int gradient(const unsigned char *lum, int w, int n, int x, int y)
{
	const unsigned char *a = lum + (y > 0 ? y - 1 : 0) * w;
	const unsigned char *b = lum + y * w;
	const unsigned char *c = lum + (y < n - 1 ? y + 1 : n - 1) * w;
	int xl = x > 0 ? x - 1 : 0, xr = x < w - 1 ? x + 1 : w - 1;
	int gx = (a[xr] + 2 * b[xr] + c[xr]) - (a[xl] + 2 * b[xl] + c[xl]);
	int gy = (c[xl] + 2 * c[x] + c[xr]) - (a[xl] + 2 * a[x] + a[xr]);
	return abs(gx) + abs(gy);
}

/* Cartoon: 4 levels per channel (0, 85, 170, 255). */
static jint posterize(jint p)
{
	return RGB(((p >> 22) & 3) * 85, ((p >> 14) & 3) * 85, ((p >> 6) & 3) * 85);
}

/* Computes one output pixel from src pixel p (strip row y, column x). */
static jint pixel(int mode, jint p, const unsigned char *lum, int w, int n, int x, int y, int value)
{
	int g;
	switch (mode) {
	case CARTOON: /* outline where the gradient exceeds 4 * value (a grey step of about value) */
		return gradient(lum, w, n, x, y) > 4 * value ? RGB(0, 0, 0) : posterize(p);
	case SOBEL: /* value 1: light lines on black, 0: dark lines on white */
		g = gradient(lum, w, n, x, y) >> 1;
		if (g > 255)
			g = 255;
		if (!value)
			g = 255 - g;
		return RGB(g, g, g);
	case PHOTO: /* black and white with white point value */
		g = GREY(p) * 255 / value;
		if (g > 255)
			g = 255;
		return RGB(g, g, g);
	default: /* SEPIA of depth value */
		g = GREY(p);
		return RGB(g + 2 * value > 255 ? 255 : g + 2 * value, g + value > 255 ? 255 : g + value, g);
	}
}

/*
 * Writes strip rows [first, end) of the n-row strip in src (starting at srcOff) to bitmap rows
 * rowStart + first ... through the row buffer. lum is needed by CARTOON and SOBEL only.
 */
static void strip(JNIEnv *env, int mode, jintArray srcArr, int srcOff, jobject bmp, int rowStart,
		  int n, int first, int end, jintArray rowArr, int width, const unsigned char *lum,
		  int value)
{
	int maxLines = (*env)->GetArrayLength(env, rowArr) / width;
	jmethodID setPixels;
	int y0, y, x;

	if (!bmp)
		return;
	setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "setPixels",
					"([IIIIIII)V");
	if (!setPixels)
		return;
	for (y0 = first; y0 < end; y0 += maxLines) {
		int lines = end - y0 < maxLines ? end - y0 : maxLines;
		jint *src = (*env)->GetPrimitiveArrayCritical(env, srcArr, NULL);
		jint *row = src ? (*env)->GetPrimitiveArrayCritical(env, rowArr, NULL) : NULL;
		if (row) {
			for (y = 0; y < lines; y++)
				for (x = 0; x < width; x++)
					row[y * width + x] = pixel(mode, src[srcOff + (y0 + y) * width + x],
								   lum, width, n, x, y0 + y, value);
			(*env)->ReleasePrimitiveArrayCritical(env, rowArr, row, 0);
		}
		if (src)
			(*env)->ReleasePrimitiveArrayCritical(env, srcArr, src, JNI_ABORT);
		if (!row)
			return;
		(*env)->CallVoidMethod(env, bmp, setPixels, rowArr, 0, width, 0, rowStart + y0, width, lines);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}

/* Checks that src holds n rows from srcOff and row holds at least one row. */
static int args_ok(JNIEnv *env, jintArray src, int srcOff, int n, jintArray row, int width)
{
	return src && row && width > 0 && n > 0 && srcOff >= 0 &&
	       (*env)->GetArrayLength(env, src) - srcOff >= n * width &&
	       (*env)->GetArrayLength(env, row) >= width;
}

/* The 3x3 filters: fill lum for the strip, then write the rows it owns. */
static void edge_encode(JNIEnv *env, int mode, LumBuf *b, jintArray srcArr, jobject bmp,
			int rowStart, int n, jintArray rowArr, int width, int height, int value)
{
	int i, first, end;
	jint *src;

	if (!args_ok(env, srcArr, 0, n, rowArr, width) || rowStart < 0 || rowStart + n > height ||
	    n * width > b->size)
		return;
	src = (*env)->GetPrimitiveArrayCritical(env, srcArr, NULL);
	if (!src)
		return;
	for (i = 0; i < n * width; i++)
		b->lum[i] = GREY(src[i]);
	(*env)->ReleasePrimitiveArrayCritical(env, srcArr, src, JNI_ABORT);

	first = rowStart > 0 ? 1 : 0;
	end = rowStart + n >= height ? n : n - 1;
	strip(env, mode, srcArr, 0, bmp, rowStart, n, first, end, rowArr, width, b->lum, value);
}

/* ---- Cartoon ---- */

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Cartoon_openCartoon(JNIEnv *env, jobject self, jint width, jint height)
{
	lum_open(&cartoonBuf, width, height);
}

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Cartoon_closeCartoon(JNIEnv *env, jobject self)
{
	lum_close(&cartoonBuf);
}

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Cartoon_encodeCartoon(JNIEnv *env, jobject self, jintArray src,
					       jobject bmp, jint rowStart, jint lineCount,
					       jintArray row, jint width, jint height, jint threshold)
{
	edge_encode(env, CARTOON, &cartoonBuf, src, bmp, rowStart, lineCount, row, width, height,
		    threshold);
}

/* ---- Sobel ---- */

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Sobel_openSobel(JNIEnv *env, jobject self, jint width, jint height)
{
	lum_open(&sobelBuf, width, height);
}

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Sobel_closeSobel(JNIEnv *env, jobject self)
{
	lum_close(&sobelBuf);
}

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Sobel_encodeSobel(JNIEnv *env, jobject self, jintArray src, jobject bmp,
					   jint start, jint h, jintArray row, jint width,
					   jint height, jint black)
{
	edge_encode(env, SOBEL, &sobelBuf, src, bmp, start, h, row, width, height, black);
}

/* ---- Photo (per pixel, nothing to allocate) ---- */

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Photo_openPhoto(JNIEnv *env, jobject self, jint width, jint height,
					 jint isGallery)
{
}

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Photo_closePhoto(JNIEnv *env, jobject self, jint isGallery)
{
}

/* src from srcOff holds `rows` rows that go to bitmap rows rowStart... */
JNIEXPORT void JNICALL
Java_com_selnevel_camera_Photo_encodePhoto(JNIEnv *env, jobject self, jintArray src, jint srcOff,
					   jobject bmp, jint rowStart, jint rows, jintArray row,
					   jint width, jint height, jint value, jint isGallery)
{
	if (args_ok(env, src, srcOff, rows, row, width) && rowStart >= 0 && value > 0)
		strip(env, PHOTO, src, srcOff, bmp, rowStart, rows, 0, rows, row, width, NULL, value);
}

/* ---- Fish: sepia (per pixel, nothing to allocate) ---- */

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Fish_openSepia(JNIEnv *env, jobject self, jint width, jint height)
{
}

JNIEXPORT void JNICALL
Java_com_selnevel_camera_Fish_closeSepia(JNIEnv *env, jobject self)
{
}

/* Writes every row of the strip; height is not used (Fish's gallery path passes the strip's). */
JNIEXPORT void JNICALL
Java_com_selnevel_camera_Fish_encodeSepia(JNIEnv *env, jobject self, jintArray src, jobject bmp,
					  jint startRow, jint rowCount, jintArray row, jint width,
					  jint height, jint value)
{
	if (args_ok(env, src, 0, rowCount, row, width) && startRow >= 0 && value >= 0)
		strip(env, SEPIA, src, 0, bmp, startRow, rowCount, 0, rowCount, row, width, NULL, value);
}
