/*
 * Stand-in for the native library "pdf" that com.obnomex.pdf.engine.PDFCore loads (System.loadLibrary("pdf")).
 * The original native PDF renderer is not available. This plain replacement reads the page count and the page
 * sizes from the PDF file itself (page tree from the trailer's /Root, /Kids, /MediaBox and /Rotate inherited from
 * the parents; if the tree can't be walked, every /Type /Page object in object-number order) and "renders" a
 * page as a white sheet with a thin grey frame at the page edges. No text or images are drawn.
 * Objects inside compressed object streams (PDF 1.5 /ObjStm, /FlateDecode) are read when built with zlib
 * (HAVE_ZLIB, see build.sh). Encrypted files are not supported.
 *
 * The pixels are written through the Java methods of android.graphics.Bitmap (eraseColor, setPixel), so it needs
 * neither libjnigraphics nor a device and works under Robolectric as well.
 *
 * Geometry of renderPage/renderSelectedPage, by position as every PdfLib.render caller passes it:
 *   (page, bitmap, renderedPageWidth, renderedPageHeight, left, top, width, height, ...)
 * i.e. the page scaled to renderedPageWidth x renderedPageHeight, of which the rectangle (left, top, width, height)
 * goes into the bitmap at (0, 0).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <stdint.h>
#ifdef HAVE_ZLIB
#include <zlib.h>
#endif

#define DEFAULT_WIDTH  612.0
#define DEFAULT_HEIGHT 792.0
#define MAX_DEPTH 64

typedef struct {
	double llx, lly, urx, ury;
	int valid;
} Box;

typedef struct {
	int count;
	int capacity;
	double *width;
	double *height;
	int selected;
} PdfDoc;

typedef struct {
	const char *buf;
	size_t len;
	long *objOffs;     /* offset of the object's body (after "obj") by object number, -1 if unknown */
	long objCount;
	long rootObj;
	long rootOffsLast;
} Parser;

/* ---------- lexical helpers ---------- */

static int is_ws(char c) {
	return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == '\0';
}

static int is_delim(char c) {
	return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
}

static int is_digit(char c) {
	return c >= '0' && c <= '9';
}

static size_t skip_ws(const Parser *ps, size_t p) {
	while (p < ps->len) {
		char c = ps->buf[p];
		if (is_ws(c)) {
			p++;
		} else if (c == '%') {
			while (p < ps->len && ps->buf[p] != '\n' && ps->buf[p] != '\r') p++;
		} else {
			break;
		}
	}
	return p;
}

static size_t skip_token(const Parser *ps, size_t p) {
	while (p < ps->len && !is_ws(ps->buf[p]) && !is_delim(ps->buf[p])) p++;
	return p;
}

/* Skips one PDF object starting at p (after white space); an indirect reference "n g R" counts as one object. */
static size_t skip_obj(const Parser *ps, size_t p, int depth) {
	p = skip_ws(ps, p);
	if (p >= ps->len || depth > MAX_DEPTH) return ps->len;
	const char *b = ps->buf;
	char c = b[p];
	if (c == '<' && p + 1 < ps->len && b[p + 1] == '<') {
		p += 2;
		for (;;) {
			p = skip_ws(ps, p);
			if (p >= ps->len) return ps->len;
			if (b[p] == '>' && p + 1 < ps->len && b[p + 1] == '>') return p + 2;
			size_t q = skip_obj(ps, p, depth + 1);
			if (q <= p) return ps->len;
			p = q;
		}
	}
	if (c == '<') {
		while (p < ps->len && b[p] != '>') p++;
		return p + 1;
	}
	if (c == '[') {
		p++;
		for (;;) {
			p = skip_ws(ps, p);
			if (p >= ps->len) return ps->len;
			if (b[p] == ']') return p + 1;
			size_t q = skip_obj(ps, p, depth + 1);
			if (q <= p) return ps->len;
			p = q;
		}
	}
	if (c == '(') {
		int nest = 0;
		while (p < ps->len) {
			char d = b[p];
			if (d == '\\') { p += 2; continue; }
			if (d == '(') nest++;
			else if (d == ')') { nest--; if (nest == 0) return p + 1; }
			p++;
		}
		return ps->len;
	}
	if (c == '/') {
		return skip_token(ps, p + 1);
	}
	if (is_digit(c) || c == '+' || c == '-' || c == '.') {
		size_t q = skip_token(ps, p);
		/* an indirect reference "n g R" */
		size_t r = skip_ws(ps, q);
		if (r < ps->len && is_digit(b[r]) && is_digit(c)) {
			size_t s = skip_token(ps, r);
			size_t t = skip_ws(ps, s);
			if (t < ps->len && b[t] == 'R' && (t + 1 >= ps->len || is_ws(b[t + 1]) || is_delim(b[t + 1]))) {
				return t + 1;
			}
		}
		return q;
	}
	if (c == ')' || c == '>' || c == ']' || c == '}' || c == '{') return p + 1;
	return skip_token(ps, p);
}

/* ---------- objects ---------- */

static void put_obj(Parser *ps, long num, long offs) {
	if (num < 0 || num > 50000000L) return;
	if (num >= ps->objCount) {
		long n = ps->objCount ? ps->objCount : 64;
		while (n <= num) n *= 2;
		long *a = (long *) realloc(ps->objOffs, n * sizeof(long));
		if (!a) return;
		for (long i = ps->objCount; i < n; i++) a[i] = -1;
		ps->objOffs = a;
		ps->objCount = n;
	}
	ps->objOffs[num] = offs; /* later definitions (incremental updates) win */
}

static int match_at(const Parser *ps, size_t p, const char *word) {
	size_t n = strlen(word);
	return p + n <= ps->len && memcmp(ps->buf + p, word, n) == 0;
}

/* Reads a non-negative integer ending right before position end (skipping white space backwards). */
static long number_before(const Parser *ps, size_t end, size_t *start) {
	size_t p = end;
	while (p > 0 && is_ws(ps->buf[p - 1])) p--;
	size_t e = p;
	while (p > 0 && is_digit(ps->buf[p - 1])) p--;
	if (p == e || e - p > 12) return -1;
	if (p > 0 && !is_ws(ps->buf[p - 1]) && !is_delim(ps->buf[p - 1])) return -1;
	*start = p;
	return strtol(ps->buf + p, NULL, 10);
}

static long parse_ref(const Parser *ps, size_t p);

/* Scans the file for "n g obj", stepping over stream data, and notes the last /Root reference outside streams. */
static void scan_objects(Parser *ps) {
	const char *b = ps->buf;
	size_t p = 0;
	ps->rootObj = -1;
	while (p < ps->len) {
		char c = b[p];
		if (c == 'o' && match_at(ps, p, "obj") && (p + 3 >= ps->len || is_ws(b[p + 3]) || is_delim(b[p + 3]))
				&& p > 0 && is_ws(b[p - 1])) {
			size_t s1, s2;
			long gen = number_before(ps, p, &s1);
			if (gen >= 0) {
				long num = number_before(ps, s1, &s2);
				if (num >= 0) put_obj(ps, num, (long) (p + 3));
			}
			p += 3;
			continue;
		}
		if (c == 's' && match_at(ps, p, "stream") && !(p >= 3 && match_at(ps, p - 3, "end"))) {
			size_t q = p;
			while (q > 0 && is_ws(b[q - 1])) q--;
			if (q >= 2 && b[q - 1] == '>' && b[q - 2] == '>') {
				const char *e = NULL;
				size_t from = p + 6;
				/* memmem-like search for "endstream" */
				for (size_t i = from; i + 9 <= ps->len; i++) {
					if (b[i] == 'e' && memcmp(b + i, "endstream", 9) == 0) { e = b + i; break; }
				}
				p = e ? (size_t) (e - b) + 9 : ps->len;
				continue;
			}
		}
		if (c == '/' && match_at(ps, p, "/Root") && (p + 5 < ps->len) && (is_ws(b[p + 5]) || is_delim(b[p + 5]))) {
			long r = parse_ref(ps, p + 5);
			if (r >= 0) ps->rootObj = r;
			p += 5;
			continue;
		}
		p++;
	}
}

/* Parses "n g R" at p; returns n or -1. */
static long parse_ref(const Parser *ps, size_t p) {
	p = skip_ws(ps, p);
	if (p >= ps->len || !is_digit(ps->buf[p])) return -1;
	long num = strtol(ps->buf + p, NULL, 10);
	size_t q = skip_ws(ps, skip_token(ps, p));
	if (q >= ps->len || !is_digit(ps->buf[q])) return -1;
	q = skip_ws(ps, skip_token(ps, q));
	if (q >= ps->len || ps->buf[q] != 'R') return -1;
	return num;
}

/* Start of the body of object num, or (size_t)-1. */
static size_t obj_body(const Parser *ps, long num) {
	if (num < 0 || num >= ps->objCount || ps->objOffs[num] < 0) return (size_t) -1;
	return skip_ws(ps, (size_t) ps->objOffs[num]);
}

/* Follows an indirect reference at p (if it is one) to the referenced object's body. */
static size_t resolve(const Parser *ps, size_t p) {
	for (int i = 0; i < 8; i++) {
		p = skip_ws(ps, p);
		long r = parse_ref(ps, p);
		if (r < 0) return p;
		p = obj_body(ps, r);
		if (p == (size_t) -1) return p;
	}
	return (size_t) -1;
}

/* Position of the value of key (e.g. "/MediaBox") in the dictionary at p, or (size_t)-1. */
static size_t dict_get(const Parser *ps, size_t p, const char *key) {
	p = skip_ws(ps, p);
	if (!match_at(ps, p, "<<")) return (size_t) -1;
	p += 2;
	size_t klen = strlen(key);
	for (;;) {
		p = skip_ws(ps, p);
		if (p >= ps->len || match_at(ps, p, ">>")) return (size_t) -1;
		if (ps->buf[p] != '/') {
			size_t q = skip_obj(ps, p, 0);
			if (q <= p) return (size_t) -1;
			p = q;
			continue;
		}
		size_t nameEnd = skip_token(ps, p + 1);
		int hit = (nameEnd - p == klen) && memcmp(ps->buf + p, key, klen) == 0;
		size_t v = skip_ws(ps, nameEnd);
		if (hit) return v;
		size_t q = skip_obj(ps, v, 0);
		if (q <= v) return (size_t) -1;
		p = q;
	}
}

static int name_is(const Parser *ps, size_t p, const char *name) {
	if (p == (size_t) -1) return 0;
	p = resolve(ps, p);
	if (p == (size_t) -1) return 0;
	size_t n = strlen(name);
	return match_at(ps, p, name) && (p + n >= ps->len || is_ws(ps->buf[p + n]) || is_delim(ps->buf[p + n]));
}

static int read_box(const Parser *ps, size_t p, Box *box) {
	if (p == (size_t) -1) return 0;
	p = resolve(ps, p);
	if (p == (size_t) -1 || ps->buf[p] != '[') return 0;
	p++;
	double v[4];
	for (int i = 0; i < 4; i++) {
		p = resolve(ps, p);
		if (p == (size_t) -1) return 0;
		char *end;
		v[i] = strtod(ps->buf + p, &end);
		if (end == ps->buf + p) return 0;
		p = (size_t) (end - ps->buf);
	}
	box->llx = v[0]; box->lly = v[1]; box->urx = v[2]; box->ury = v[3];
	box->valid = 1;
	return 1;
}

static int read_int(const Parser *ps, size_t p, int *out) {
	if (p == (size_t) -1) return 0;
	p = resolve(ps, p);
	if (p == (size_t) -1) return 0;
	char *end;
	long v = strtol(ps->buf + p, &end, 10);
	if (end == ps->buf + p) return 0;
	*out = (int) v;
	return 1;
}

static void add_page(PdfDoc *doc, const Box *box, int rotate) {
	if (doc->count >= doc->capacity) {
		int n = doc->capacity ? doc->capacity * 2 : 16;
		double *w = (double *) realloc(doc->width, n * sizeof(double));
		if (!w) return;
		doc->width = w;
		double *h = (double *) realloc(doc->height, n * sizeof(double));
		if (!h) return;
		doc->height = h;
		doc->capacity = n;
	}
	double w = DEFAULT_WIDTH, h = DEFAULT_HEIGHT;
	if (box && box->valid) {
		w = fabs(box->urx - box->llx);
		h = fabs(box->ury - box->lly);
	}
	rotate %= 360;
	if (rotate < 0) rotate += 360;
	if (rotate == 90 || rotate == 270) {
		double t = w; w = h; h = t;
	}
	doc->width[doc->count] = w;
	doc->height[doc->count] = h;
	doc->count++;
}

static int walk_pages(const Parser *ps, PdfDoc *doc, long node, Box inherited, int rotate, int depth, char *visited) {
	if (depth > MAX_DEPTH || node < 0 || node >= ps->objCount || visited[node]) return 0;
	visited[node] = 1;
	size_t body = obj_body(ps, node);
	if (body == (size_t) -1) return 0;
	Box box;
	if (read_box(ps, dict_get(ps, body, "/MediaBox"), &box)) inherited = box;
	read_int(ps, dict_get(ps, body, "/Rotate"), &rotate);
	size_t kids = dict_get(ps, body, "/Kids");
	int isPages = name_is(ps, dict_get(ps, body, "/Type"), "/Pages") || (kids != (size_t) -1 && !name_is(ps, dict_get(ps, body, "/Type"), "/Page"));
	if (!isPages) {
		add_page(doc, &inherited, rotate);
		return 1;
	}
	kids = resolve(ps, kids);
	if (kids == (size_t) -1 || ps->buf[kids] != '[') return 0;
	size_t p = kids + 1;
	for (;;) {
		p = skip_ws(ps, p);
		if (p >= ps->len || ps->buf[p] == ']') break;
		long kid = parse_ref(ps, p);
		size_t q = skip_obj(ps, p, 0);
		if (q <= p) break;
		p = q;
		if (kid >= 0) walk_pages(ps, doc, kid, inherited, rotate, depth + 1, visited);
	}
	return 1;
}

/* Fallback: every /Type /Page object in object-number order. */
static void collect_page_objects(const Parser *ps, PdfDoc *doc) {
	for (long i = 0; i < ps->objCount; i++) {
		size_t body = obj_body(ps, i);
		if (body == (size_t) -1) continue;
		if (!name_is(ps, dict_get(ps, body, "/Type"), "/Page")) continue;
		Box box = {0, 0, 0, 0, 0};
		read_box(ps, dict_get(ps, body, "/MediaBox"), &box);
		int rotate = 0;
		read_int(ps, dict_get(ps, body, "/Rotate"), &rotate);
		add_page(doc, &box, rotate);
	}
}

#ifdef HAVE_ZLIB
/* Inflates a zlib (FlateDecode) stream; returns a malloc'ed buffer or NULL. */
static char *inflate_data(const char *src, size_t srcLen, size_t *outLen) {
	z_stream zs;
	memset(&zs, 0, sizeof(zs));
	if (inflateInit(&zs) != Z_OK) return NULL;
	size_t cap = srcLen * 4 + 1024, len = 0;
	char *out = (char *) malloc(cap);
	if (!out) { inflateEnd(&zs); return NULL; }
	zs.next_in = (Bytef *) src;
	zs.avail_in = (uInt) srcLen;
	for (;;) {
		zs.next_out = (Bytef *) (out + len);
		zs.avail_out = (uInt) (cap - len);
		int ret = inflate(&zs, Z_NO_FLUSH);
		len = cap - zs.avail_out;
		if (ret == Z_STREAM_END) break;
		if (ret != Z_OK && ret != Z_BUF_ERROR) break;
		if (zs.avail_out == 0) {
			if (cap > ((size_t) 256 << 20)) break;
			char *o = (char *) realloc(out, cap * 2);
			if (!o) break;
			out = o;
			cap *= 2;
		} else if (zs.avail_in == 0 || ret == Z_BUF_ERROR) {
			break;
		}
	}
	inflateEnd(&zs);
	if (len == 0) { free(out); return NULL; }
	*outLen = len;
	return out;
}

/* Start and length of the stream data of the stream object whose dictionary starts at dict. */
static int stream_data(const Parser *ps, size_t dict, size_t *start, size_t *length) {
	size_t p = skip_ws(ps, skip_obj(ps, dict, 0));
	if (!match_at(ps, p, "stream")) return 0;
	p += 6;
	if (p < ps->len && ps->buf[p] == '\r') p++;
	if (p < ps->len && ps->buf[p] == '\n') p++;
	int len = -1;
	read_int(ps, dict_get(ps, dict, "/Length"), &len);
	if (len < 0 || p + (size_t) len > ps->len) {
		/* no usable /Length: up to "endstream" */
		size_t e = p;
		while (e + 9 <= ps->len && memcmp(ps->buf + e, "endstream", 9) != 0) e++;
		len = (int) (e - p);
	}
	*start = p;
	*length = (size_t) len;
	return 1;
}

/*
 * Inflates every object stream and appends its content to the file buffer, noting the compressed objects' bodies
 * there. Objects defined outside object streams keep their definition.
 */
static char *load_object_streams(Parser *ps, char *buf) {
	long count = ps->objCount;
	char *defined = (char *) calloc(count > 0 ? (size_t) count : 1, 1);
	if (!defined) return buf;
	for (long i = 0; i < count; i++) defined[i] = ps->objOffs[i] >= 0;
	for (long i = 0; i < count; i++) {
		if (!defined[i]) continue;
		size_t body = obj_body(ps, i);
		if (body == (size_t) -1 || !name_is(ps, dict_get(ps, body, "/Type"), "/ObjStm")) continue;
		size_t filter = dict_get(ps, body, "/Filter");
		if (filter != (size_t) -1 && !name_is(ps, filter, "/FlateDecode")) continue;
		int n = 0, first = 0;
		if (!read_int(ps, dict_get(ps, body, "/N"), &n) || !read_int(ps, dict_get(ps, body, "/First"), &first) || n <= 0) continue;
		size_t start, length;
		if (!stream_data(ps, body, &start, &length)) continue;
		size_t outLen = 0;
		char *data;
		if (filter == (size_t) -1) {
			data = (char *) malloc(length + 1);
			if (data) { memcpy(data, buf + start, length); outLen = length; }
		} else {
			data = inflate_data(buf + start, length, &outLen);
		}
		if (!data) continue;
		/* append " <data>" to the buffer */
		size_t base = ps->len + 1;
		char *nb = (char *) realloc(buf, ps->len + 1 + outLen + 1);
		if (!nb) { free(data); continue; }
		buf = nb;
		buf[ps->len] = ' ';
		memcpy(buf + base, data, outLen);
		buf[base + outLen] = '\0';
		free(data);
		ps->buf = buf;
		ps->len = base + outLen;
		/* the header: n pairs "objnum offset" */
		size_t p = base;
		for (int k = 0; k < n; k++) {
			p = skip_ws(ps, p);
			if (p >= ps->len || !is_digit(buf[p])) break;
			long num = strtol(buf + p, NULL, 10);
			p = skip_ws(ps, skip_token(ps, p));
			if (p >= ps->len || !is_digit(buf[p])) break;
			long offs = strtol(buf + p, NULL, 10);
			p = skip_token(ps, p);
			size_t at = base + (size_t) first + (size_t) offs;
			if (num >= 0 && (num >= count || !defined[num]) && at < ps->len) put_obj(ps, num, (long) at);
		}
	}
	free(defined);
	return buf;
}
#endif

static PdfDoc *parse_file(const char *filename) {
	FILE *f = fopen(filename, "rb");
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	if (len <= 0) { fclose(f); return NULL; }
	char *buf = (char *) malloc((size_t) len + 1);
	if (!buf) { fclose(f); return NULL; }
	size_t got = fread(buf, 1, (size_t) len, f);
	fclose(f);
	buf[got] = '\0';
	if (got < 5 || memcmp(buf, "%PDF", 4) != 0) { free(buf); return NULL; }

	Parser ps;
	memset(&ps, 0, sizeof(ps));
	ps.buf = buf;
	ps.len = got;
	scan_objects(&ps);
#ifdef HAVE_ZLIB
	buf = load_object_streams(&ps, buf);
#endif

	PdfDoc *doc = (PdfDoc *) calloc(1, sizeof(PdfDoc));
	if (doc) {
		doc->selected = -1;
		size_t root = obj_body(&ps, ps.rootObj);
		if (root != (size_t) -1 && ps.objCount > 0) {
			long pagesRoot = parse_ref(&ps, dict_get(&ps, root, "/Pages"));
			char *visited = (char *) calloc((size_t) ps.objCount, 1);
			if (visited) {
				Box none = {0, 0, 0, 0, 0};
				walk_pages(&ps, doc, pagesRoot, none, 0, 0, visited);
				free(visited);
			}
		}
		if (doc->count == 0) collect_page_objects(&ps, doc);
	}
	free(ps.objOffs);
	free(buf);
	return doc;
}

static void free_doc(PdfDoc *doc) {
	if (!doc) return;
	free(doc->width);
	free(doc->height);
	free(doc);
}

/* ---------- JNI ---------- */

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	return (*env)->GetFieldID(env, cls, "mNativeHandle", "J");
}

static PdfDoc *get_doc(JNIEnv *env, jobject thiz) {
	jfieldID fid = handle_field(env, thiz);
	if (!fid) return NULL;
	return (PdfDoc *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
}

static void set_doc(JNIEnv *env, jobject thiz, PdfDoc *doc) {
	jfieldID fid = handle_field(env, thiz);
	if (fid) (*env)->SetLongField(env, thiz, fid, (jlong) (intptr_t) doc);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring filename, jint memMB) {
	(void) memMB;
	if (!filename) return 0;
	free_doc(get_doc(env, thiz));
	set_doc(env, thiz, NULL);
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	if (!name) return 0;
	PdfDoc *doc = parse_file(name);
	(*env)->ReleaseStringUTFChars(env, filename, name);
	if (!doc) return 0;
	if (doc->count <= 0) { free_doc(doc); return 0; }
	set_doc(env, thiz, doc);
	return doc->count;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject thiz, jint page) {
	PdfDoc *doc = get_doc(env, thiz);
	if (doc && page >= 0 && page < doc->count) doc->selected = page;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject thiz) {
	free_doc(get_doc(env, thiz));
	set_doc(env, thiz, NULL);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject thiz, jint page) {
	PdfDoc *doc = get_doc(env, thiz);
	if (!doc || page < 0 || page >= doc->count) return 0;
	return (jint) lround(doc->width[page]);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject thiz, jint page) {
	PdfDoc *doc = get_doc(env, thiz);
	if (!doc || page < 0 || page >= doc->count) return 0;
	return (jint) lround(doc->height[page]);
}

JNIEXPORT jdouble JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageAspect(JNIEnv *env, jobject thiz, jint page) {
	PdfDoc *doc = get_doc(env, thiz);
	if (!doc || page < 0 || page >= doc->count || doc->height[page] <= 0) return 0;
	return doc->width[page] / doc->height[page];
}

static jboolean render(JNIEnv *env, PdfDoc *doc, jint page, jobject bitmap, jint pageW, jint pageH, jint left, jint top,
		jint width, jint height) {
	if (!doc || !bitmap || page < 0 || page >= doc->count) return JNI_FALSE;
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	jmethodID eraseColor = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
	jmethodID setPixel = (*env)->GetMethodID(env, cls, "setPixel", "(III)V");
	if (!getWidth || !getHeight || !eraseColor || !setPixel) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	jint bw = (*env)->CallIntMethod(env, bitmap, getWidth);
	jint bh = (*env)->CallIntMethod(env, bitmap, getHeight);
	if (width > 0 && width < bw) bw = width;
	if (height > 0 && height < bh) bh = height;
	(*env)->CallVoidMethod(env, bitmap, eraseColor, (jint) 0xFFFFFFFF);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	/* the page edges in bitmap coordinates */
	const jint frame = (jint) 0xFFC0C0C0;
	jint x0 = -left, y0 = -top, x1 = pageW - left - 1, y1 = pageH - top - 1;
	for (jint x = (x0 > 0 ? x0 : 0); x <= x1 && x < bw; x++) {
		if (y0 >= 0 && y0 < bh) (*env)->CallVoidMethod(env, bitmap, setPixel, x, y0, frame);
		if (y1 >= 0 && y1 < bh) (*env)->CallVoidMethod(env, bitmap, setPixel, x, y1, frame);
	}
	for (jint y = (y0 > 0 ? y0 : 0); y <= y1 && y < bh; y++) {
		if (x0 >= 0 && x0 < bw) (*env)->CallVoidMethod(env, bitmap, setPixel, x0, y, frame);
		if (x1 >= 0 && x1 < bw) (*env)->CallVoidMethod(env, bitmap, setPixel, x1, y, frame);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject thiz, jint page, jobject bitmap,
		jint excess, jint offsHor, jint offsVer, jint scaledWidth, jint scaledHeight, jint flags) {
	return render(env, get_doc(env, thiz), page, bitmap, excess, offsHor, offsVer, scaledWidth, scaledHeight, flags);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject thiz, jobject bitmap,
		jint excess, jint offsHor, jint offsVer, jint scaledWidth, jint scaledHeight, jint flags) {
	PdfDoc *doc = get_doc(env, thiz);
	return render(env, doc, doc ? doc->selected : -1, bitmap, excess, offsHor, offsVer, scaledWidth, scaledHeight, flags);
}
