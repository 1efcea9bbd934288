/*
 * Stand-in for the native recofid form-identification library, the maker's Windows DLL, which
 * cannot be had here. Written from the calls that FormID_Demo makes through RecoFormIDAPI, it
 * exports only those. Images are read and measured with Leptonica; a template keeps the box
 * around its dark pixels and a 64x64 fingerprint of what lies in that box, and a file is matched
 * by the correlation of its fingerprint with each template's. It checks no licence.
 */
#include <math.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <leptonica/allheaders.h>

#define FP 64
#define RESULTS 14

typedef struct {
	int box[4];	/* content box: x, y, width, height */
	int w, h;	/* image size */
	unsigned char fp[FP * FP];
	char *desc;	/* not saved with the rest, so it stays last */
} Template;

#define SAVED offsetof(Template, desc)

typedef struct {
	Template *t;
	int n;
	int result[RESULTS];
} Session;

static Session **sessions;
static int nsessions;
static const char magic[] = "RECOFID SET 1\n";

static Session *get(int session)
{
	return session > 0 && session <= nsessions ? sessions[session - 1] : NULL;
}

static void empty(Template *t, int n)
{
	while (t && n-- > 0)
		free(t[n].desc);
	free(t);
}

/* Measures an image into t, and its skew into *skew when asked; 0 when done. */
static int measure(PIX *pix, Template *t, float *skew)
{
	PIX *bin = pixConvertTo1(pix, 128), *gray = pixConvertTo8(pix, 0), *cut = NULL, *small = NULL;
	BOX *box = NULL;
	float conf;
	l_uint32 v;
	int x, y;

	t->w = pixGetWidth(pix);
	t->h = pixGetHeight(pix);
	if (bin && skew && pixFindSkew(bin, skew, &conf))
		*skew = 0;
	if (!bin || pixClipBoxToForeground(bin, NULL, NULL, &box) || !box)
		box = boxCreate(0, 0, t->w, t->h);
	boxGetGeometry(box, &t->box[0], &t->box[1], &t->box[2], &t->box[3]);
	if (gray && (cut = pixClipRectangle(gray, box, NULL)))
		small = pixScaleToSize(cut, FP, FP);
	for (y = 0; small && y < FP; y++)
		for (x = 0; x < FP; x++) {
			pixGetPixel(small, x, y, &v);
			t->fp[y * FP + x] = v;
		}
	x = small ? 0 : -1;
	boxDestroy(&box);
	pixDestroy(&bin);
	pixDestroy(&gray);
	pixDestroy(&cut);
	pixDestroy(&small);
	return x;
}

/* Correlation of two fingerprints, from -1 to 1; 0 when either is plain. */
static double correlate(const unsigned char *a, const unsigned char *b)
{
	double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0, n = FP * FP, va, vb;
	int i;

	for (i = 0; i < FP * FP; i++) {
		sa += a[i];
		sb += b[i];
		sab += a[i] * b[i];
		saa += a[i] * a[i];
		sbb += b[i] * b[i];
	}
	va = saa - sa * sa / n;
	vb = sbb - sb * sb / n;
	return va > 0 && vb > 0 ? (sab - sa * sb / n) / sqrt(va * vb) : 0;
}

int FORMID_Init(const char *user, const char *password)
{
	Session **grown = realloc(sessions, (nsessions + 1) * sizeof *sessions);

	if (!grown)
		return -1;
	sessions = grown;
	sessions[nsessions] = calloc(1, sizeof(Session));
	return sessions[nsessions] ? ++nsessions : -1;
}

int FORMID_Clear(int session)
{
	Session *s = get(session);

	if (!s)
		return -1;
	empty(s->t, s->n);
	s->t = NULL;
	s->n = 0;
	return 0;
}

int FORMID_AddFile(int session, const char *file, int docType, const char *description,
		int compressionType)
{
	Session *s = get(session);
	PIX *pix = s && file ? pixRead(file) : NULL;
	Template t, *grown = NULL;
	int failed = !pix || measure(pix, &t, NULL);

	pixDestroy(&pix);
	if (failed || !(grown = realloc(s->t, (s->n + 1) * sizeof t)))
		return -1;
	/* New templates go first, as the window's list puts them. */
	memmove(grown + 1, grown, s->n * sizeof t);
	t.desc = strdup(description ? description : "");
	grown[0] = t;
	s->t = grown;
	s->n++;
	return 0;
}

int FORMID_Delete(int session, int index)
{
	Session *s = get(session);

	if (!s || index < 0 || index >= s->n)
		return -1;
	free(s->t[index].desc);
	memmove(s->t + index, s->t + index + 1, (s->n - index - 1) * sizeof *s->t);
	s->n--;
	return 0;
}

int FORMID_Count(int session)
{
	Session *s = get(session);

	return s ? s->n : -1;
}

int FORMID_GetTemplateInfo(int session, int index, char *buffer, int size)
{
	Session *s = get(session);

	if (!s || index < 0 || index >= s->n || !buffer)
		return -1;
	if (size > 0)
		snprintf(buffer, size, "%s", s->t[index].desc);
	return 0;
}

/* The file: the magic line, the count, then each template's measures, description length and text. */
int FORMID_Save(int session, const char *file)
{
	Session *s = get(session);
	FILE *f = s && file ? fopen(file, "wb") : NULL;
	int i, len, ok;

	if (!f)
		return -1;
	ok = fputs(magic, f) >= 0 && fwrite(&s->n, sizeof s->n, 1, f) == 1;
	for (i = 0; ok && i < s->n; i++) {
		len = strlen(s->t[i].desc);
		ok = fwrite(&s->t[i], SAVED, 1, f) == 1 && fwrite(&len, sizeof len, 1, f) == 1
				&& fwrite(s->t[i].desc, 1, len, f) == (size_t) len;
	}
	return fclose(f) == 0 && ok ? 0 : -1;
}

int FORMID_Load(int session, const char *file)
{
	Session *s = get(session);
	FILE *f = s && file ? fopen(file, "rb") : NULL;
	char head[sizeof magic];
	Template *t = NULL;
	int n = 0, count = -1, len;

	if (!f)
		return -1;
	if (fread(head, 1, sizeof magic - 1, f) == sizeof magic - 1 && !memcmp(head, magic, sizeof magic - 1)
			&& fread(&count, sizeof count, 1, f) == 1 && count >= 0
			&& (t = calloc((size_t) count + 1, sizeof *t)))
		for (; n < count; n++)
			if (fread(&t[n], SAVED, 1, f) != 1 || fread(&len, sizeof len, 1, f) != 1 || len < 0
					|| !(t[n].desc = calloc((size_t) len + 1, 1))
					|| fread(t[n].desc, 1, len, f) != (size_t) len)
				break;
	fclose(f);
	if (!t || n < count) {
		empty(t, n + 1);
		return -1;
	}
	empty(s->t, s->n);
	s->t = t;
	s->n = n;
	return 0;
}

int FORMID_ProcessFile(int session, const char *file, int docType, int searchOrientation,
		int searchOffset, int searchStretch)
{
	Session *s = get(session);
	PIX *pix = s && file ? pixRead(file) : NULL, *turned;
	Template asis = { { 0 } }, seen, best, *t, *cur;
	float skew = 0;
	double score, top = -2;
	int i, q, which = -1, turn = 0, *r;

	for (q = 0; pix && q < (searchOrientation ? 4 : 1); q++) {
		/* A file turned clockwise by q quarters is turned back by 4 - q more. */
		turned = pixRotateOrth(pix, (4 - q) % 4);
		cur = q ? &seen : &asis;
		if (turned && !measure(turned, cur, q ? NULL : &skew))
			for (i = 0; i < s->n; i++)
				if ((score = correlate(cur->fp, s->t[i].fp)) > top) {
					top = score;
					which = i;
					turn = q;
					best = *cur;
				}
		pixDestroy(&turned);
	}
	pixDestroy(&pix);
	if (which < 0)
		return s ? 0 : -1;
	t = &s->t[which];
	r = s->result;
	r[0] = which;
	r[1] = top > 0 ? (int) lround(top * 10000) : 0;
	r[2] = turn * 90;
	r[3] = searchOffset ? best.box[0] - t->box[0] : 0;
	r[4] = searchOffset ? best.box[1] - t->box[1] : 0;
	r[5] = searchStretch ? best.box[2] - t->box[2] : 0;
	r[6] = searchStretch ? best.box[3] - t->box[3] : 0;
	r[7] = (int) lroundf(skew * 100);
	r[8] = asis.box[0];
	r[9] = asis.box[1];
	r[10] = asis.box[0] + asis.box[2] - 1;
	r[11] = asis.box[1] + asis.box[3] - 1;
	r[12] = best.w * 100 / t->w;
	r[13] = best.h * 100 / t->h;
	return 1;
}

int FORMID_GetResult(int session, int which, int *value)
{
	Session *s = get(session);

	if (!s || which < 0 || which >= RESULTS || !value)
		return -1;
	*value = s->result[which];
	return 0;
}
