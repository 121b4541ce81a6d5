/* Incremental MD5 (RFC 1321), SHA-1 (FIPS 180-4), xxHash32 and xxHash64 (seed 0). */
#include "nc_hash.h"

#include <stdio.h>
#include <string.h>

#define ROL32(x, n) (((x) << (n)) | ((x) >> (32 - (n))))
#define ROL64(x, n) (((x) << (n)) | ((x) >> (64 - (n))))

static uint32_t le32(const unsigned char *p) {
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static uint64_t le64(const unsigned char *p) {
    return (uint64_t)le32(p) | ((uint64_t)le32(p + 4) << 32);
}

static uint32_t be32(const unsigned char *p) {
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | (uint32_t)p[3];
}

/* ---- MD5 ---- */
static const uint32_t MD5_K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};
static const int MD5_R[64] = {7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
                              5, 9,  14, 20, 5, 9,  14, 20, 5, 9,  14, 20, 5, 9,  14, 20,
                              4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
                              6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

static void md5_block(uint32_t *s, const unsigned char *p) {
    uint32_t m[16], a = s[0], b = s[1], c = s[2], d = s[3];
    for (int i = 0; i < 16; i++) m[i] = le32(p + 4 * i);
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16) { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
        else { f = c ^ (b | ~d); g = (7 * i) % 16; }
        uint32_t t = d;
        d = c;
        c = b;
        b = b + ROL32(a + f + MD5_K[i] + m[g], MD5_R[i]);
        a = t;
    }
    s[0] += a; s[1] += b; s[2] += c; s[3] += d;
}

/* ---- SHA-1 ---- */
static void sha1_block(uint32_t *s, const unsigned char *p) {
    uint32_t w[80], a = s[0], b = s[1], c = s[2], d = s[3], e = s[4];
    for (int i = 0; i < 16; i++) w[i] = be32(p + 4 * i);
    for (int i = 16; i < 80; i++) w[i] = ROL32(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (int i = 0; i < 80; i++) {
        uint32_t f, k;
        if (i < 20) { f = (b & c) | (~b & d); k = 0x5a827999; }
        else if (i < 40) { f = b ^ c ^ d; k = 0x6ed9eba1; }
        else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8f1bbcdc; }
        else { f = b ^ c ^ d; k = 0xca62c1d6; }
        uint32_t t = ROL32(a, 5) + f + e + k + w[i];
        e = d; d = c; c = ROL32(b, 30); b = a; a = t;
    }
    s[0] += a; s[1] += b; s[2] += c; s[3] += d; s[4] += e;
}

/* ---- xxHash ---- */
static const uint32_t P32_1 = 2654435761U, P32_2 = 2246822519U, P32_3 = 3266489917U,
                      P32_4 = 668265263U, P32_5 = 374761393U;
static const uint64_t P64_1 = 0x9E3779B185EBCA87ULL, P64_2 = 0xC2B2AE3D27D4EB4FULL,
                      P64_3 = 0x165667B19E3779F9ULL, P64_4 = 0x85EBCA77C2B2AE63ULL,
                      P64_5 = 0x27D4EB2F165667C5ULL;

static uint32_t xx32_round(uint32_t acc, uint32_t in) {
    acc += in * P32_2;
    acc = ROL32(acc, 13);
    return acc * P32_1;
}

static uint64_t xx64_round(uint64_t acc, uint64_t in) {
    acc += in * P64_2;
    acc = ROL64(acc, 31);
    return acc * P64_1;
}

static uint64_t xx64_merge(uint64_t acc, uint64_t v) {
    acc ^= xx64_round(0, v);
    return acc * P64_1 + P64_4;
}

static void xx32_block(uint32_t *v, const unsigned char *p) { /* 16 bytes */
    for (int i = 0; i < 4; i++) v[i] = xx32_round(v[i], le32(p + 4 * i));
}

static void xx64_block(uint64_t *v, const unsigned char *p) { /* 32 bytes */
    for (int i = 0; i < 4; i++) v[i] = xx64_round(v[i], le64(p + 8 * i));
}

static size_t block_size(int type) {
    return (type == NC_XHASH32 || type == NC_XHASH32_P) ? 16 : (type == NC_XHASH64 ? 32 : 64);
}

int nc_hash_init(nc_hash *h, int type) {
    memset(h, 0, sizeof(*h));
    h->type = type;
    switch (type) {
    case NC_MD5:
        h->s32[0] = 0x67452301; h->s32[1] = 0xefcdab89; h->s32[2] = 0x98badcfe; h->s32[3] = 0x10325476;
        return 1;
    case NC_SHA1:
        h->s32[0] = 0x67452301; h->s32[1] = 0xefcdab89; h->s32[2] = 0x98badcfe; h->s32[3] = 0x10325476;
        h->s32[4] = 0xc3d2e1f0;
        return 1;
    case NC_XHASH32:
    case NC_XHASH32_P:
        h->s32[0] = P32_1 + P32_2; h->s32[1] = P32_2; h->s32[2] = 0; h->s32[3] = 0U - P32_1;
        return 1;
    case NC_XHASH64:
        h->s64[0] = P64_1 + P64_2; h->s64[1] = P64_2; h->s64[2] = 0; h->s64[3] = 0ULL - P64_1;
        return 1;
    default:
        return 0;
    }
}

static void run_block(nc_hash *h, const unsigned char *p) {
    switch (h->type) {
    case NC_MD5: md5_block(h->s32, p); break;
    case NC_SHA1: sha1_block(h->s32, p); break;
    case NC_XHASH64: xx64_block(h->s64, p); break;
    default: xx32_block(h->s32, p); break;
    }
}

void nc_hash_put(nc_hash *h, const unsigned char *data, size_t len) {
    if (h->type == NC_XHASH32_P) {
        if (h->total >= NC_PARTIAL_BYTES) return;
        if (len > NC_PARTIAL_BYTES - h->total) len = (size_t)(NC_PARTIAL_BYTES - h->total);
    }
    size_t bs = block_size(h->type);
    h->total += len;
    if (h->buflen) {
        size_t n = bs - h->buflen < len ? bs - h->buflen : len;
        memcpy(h->buf + h->buflen, data, n);
        h->buflen += n;
        data += n;
        len -= n;
        if (h->buflen < bs) return;
        run_block(h, h->buf);
        h->buflen = 0;
    }
    while (len >= bs) {
        run_block(h, data);
        data += bs;
        len -= bs;
    }
    memcpy(h->buf, data, len);
    h->buflen = len;
}

static void md_sha_final(nc_hash *h, char *out) {
    nc_hash c = *h;
    uint64_t bits = c.total * 8;
    unsigned char pad[72] = {0x80};
    size_t padlen = (c.buflen < 56) ? 56 - c.buflen : 120 - c.buflen;
    unsigned char lenb[8];
    for (int i = 0; i < 8; i++)
        lenb[i] = (unsigned char)(c.type == NC_MD5 ? bits >> (8 * i) : bits >> (56 - 8 * i));
    uint64_t keep = c.total;
    nc_hash_put(&c, pad, padlen);
    nc_hash_put(&c, lenb, 8);
    c.total = keep;
    int words = c.type == NC_MD5 ? 4 : 5;
    for (int i = 0; i < words; i++) {
        uint32_t w = c.s32[i];
        if (c.type == NC_MD5)
            w = (w >> 24) | ((w >> 8) & 0xff00) | ((w << 8) & 0xff0000) | (w << 24);
        sprintf(out + 8 * i, "%08x", w);
    }
}

static uint32_t xx32_digest(const nc_hash *h) {
    uint32_t acc;
    if (h->total >= 16)
        acc = ROL32(h->s32[0], 1) + ROL32(h->s32[1], 7) + ROL32(h->s32[2], 12) + ROL32(h->s32[3], 18);
    else
        acc = P32_5;
    acc += (uint32_t)h->total;
    const unsigned char *p = h->buf;
    size_t n = h->buflen;
    while (n >= 4) {
        acc += le32(p) * P32_3;
        acc = ROL32(acc, 17) * P32_4;
        p += 4;
        n -= 4;
    }
    while (n--) {
        acc += (*p++) * P32_5;
        acc = ROL32(acc, 11) * P32_1;
    }
    acc ^= acc >> 15; acc *= P32_2;
    acc ^= acc >> 13; acc *= P32_3;
    acc ^= acc >> 16;
    return acc;
}

static uint64_t xx64_digest(const nc_hash *h) {
    uint64_t acc;
    const uint64_t *v = h->s64;
    if (h->total >= 32) {
        acc = ROL64(v[0], 1) + ROL64(v[1], 7) + ROL64(v[2], 12) + ROL64(v[3], 18);
        for (int i = 0; i < 4; i++) acc = xx64_merge(acc, v[i]);
    } else {
        acc = P64_5;
    }
    acc += h->total;
    const unsigned char *p = h->buf;
    size_t n = h->buflen;
    while (n >= 8) {
        acc ^= xx64_round(0, le64(p));
        acc = ROL64(acc, 27) * P64_1 + P64_4;
        p += 8;
        n -= 8;
    }
    if (n >= 4) {
        acc ^= (uint64_t)le32(p) * P64_1;
        acc = ROL64(acc, 23) * P64_2 + P64_3;
        p += 4;
        n -= 4;
    }
    while (n--) {
        acc ^= (*p++) * P64_5;
        acc = ROL64(acc, 11) * P64_1;
    }
    acc ^= acc >> 33; acc *= P64_2;
    acc ^= acc >> 29; acc *= P64_3;
    acc ^= acc >> 32;
    return acc;
}

void nc_hash_hex(const nc_hash *h, char *out) {
    switch (h->type) {
    case NC_MD5:
    case NC_SHA1: md_sha_final((nc_hash *)h, out); break;
    case NC_XHASH64: sprintf(out, "%016llx", (unsigned long long)xx64_digest(h)); break;
    default: sprintf(out, "%08x", xx32_digest(h)); break;
    }
}
