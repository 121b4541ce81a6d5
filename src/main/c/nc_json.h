/* A small JSON reader (into a tree) and writer (a growing text buffer) for neroCommonNative. */
#ifndef NC_JSON_H
#define NC_JSON_H

#include <stddef.h>

typedef enum { NJ_NULL, NJ_BOOL, NJ_NUM, NJ_STR, NJ_ARR, NJ_OBJ } nj_type;

typedef struct nj_node {
    nj_type type;
    char *key;           /* member name inside an object */
    char *str;           /* NJ_STR */
    double num;          /* NJ_NUM, NJ_BOOL */
    struct nj_node *child, *next;
} nj_node;

/* Parses text; returns NULL on a syntax error. Free with nj_free. */
nj_node *nj_parse(const char *text);
void nj_free(nj_node *n);
nj_node *nj_get(const nj_node *obj, const char *key);
const char *nj_str(const nj_node *obj, const char *key);
double nj_num(const nj_node *obj, const char *key, double def);

typedef struct {
    char *s;
    size_t len, cap;
} nj_buf;

void nj_init(nj_buf *b);
void nj_raw(nj_buf *b, const char *text);
void nj_fmt(nj_buf *b, const char *fmt, ...);
/* Appends a quoted, escaped JSON string; NULL becomes null. */
void nj_quote(nj_buf *b, const char *text);
/* Appends "key": */
void nj_key(nj_buf *b, const char *key);

#endif
