/* Incremental hashes of neroCommonNative: MD5, SHA-1, xxHash32, xxHash64 and xxHash32 over the
 * first part of the data (XHASH32_P). Digests are given as lower-case hex text. */
#ifndef NC_HASH_H
#define NC_HASH_H

#include <stddef.h>
#include <stdint.h>

enum { NC_MD5 = 0, NC_SHA1 = 1, NC_XHASH32 = 2, NC_XHASH64 = 3, NC_XHASH32_P = 4, NC_HASH_END = 10001 };

/* XHASH32_P hashes only the first NC_PARTIAL_BYTES bytes that are put. */
#define NC_PARTIAL_BYTES (1024 * 1024)

typedef struct {
    int type;
    uint64_t total;
    unsigned char buf[64];
    size_t buflen;
    uint32_t s32[5];
    uint64_t s64[4];
} nc_hash;

int nc_hash_init(nc_hash *h, int type);
void nc_hash_put(nc_hash *h, const unsigned char *data, size_t len);
/* Writes the hex digest of the data put so far into out (at least 41 bytes); h stays usable. */
void nc_hash_hex(const nc_hash *h, char *out);

#endif
