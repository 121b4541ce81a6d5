/* JSON reading and writing for neroCommonNative (RFC 8259; \u escapes become UTF-8). */
#include "nc_json.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *p;
    int err;
} nj_in;

static void skip_ws(nj_in *in) {
    while (*in->p == ' ' || *in->p == '\t' || *in->p == '\n' || *in->p == '\r') in->p++;
}

static nj_node *new_node(nj_type t) {
    nj_node *n = calloc(1, sizeof(nj_node));
    n->type = t;
    return n;
}

static void put_utf8(nj_buf *b, unsigned cp) {
    char tmp[5] = {0};
    if (cp < 0x80) { tmp[0] = (char)cp; }
    else if (cp < 0x800) { tmp[0] = (char)(0xc0 | (cp >> 6)); tmp[1] = (char)(0x80 | (cp & 0x3f)); }
    else if (cp < 0x10000) {
        tmp[0] = (char)(0xe0 | (cp >> 12)); tmp[1] = (char)(0x80 | ((cp >> 6) & 0x3f));
        tmp[2] = (char)(0x80 | (cp & 0x3f));
    } else {
        tmp[0] = (char)(0xf0 | (cp >> 18)); tmp[1] = (char)(0x80 | ((cp >> 12) & 0x3f));
        tmp[2] = (char)(0x80 | ((cp >> 6) & 0x3f)); tmp[3] = (char)(0x80 | (cp & 0x3f));
    }
    nj_raw(b, tmp);
}

static int hex4(const char *p, unsigned *out) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= (unsigned)(c - '0');
        else if (c >= 'a' && c <= 'f') v |= (unsigned)(c - 'a' + 10);
        else if (c >= 'A' && c <= 'F') v |= (unsigned)(c - 'A' + 10);
        else return 0;
    }
    *out = v;
    return 1;
}

static char *parse_string(nj_in *in) {
    nj_buf b;
    nj_init(&b);
    in->p++; /* opening quote */
    while (*in->p && *in->p != '"') {
        if (*in->p == '\\') {
            in->p++;
            char c = *in->p++;
            switch (c) {
            case 'n': nj_raw(&b, "\n"); break;
            case 't': nj_raw(&b, "\t"); break;
            case 'r': nj_raw(&b, "\r"); break;
            case 'b': nj_raw(&b, "\b"); break;
            case 'f': nj_raw(&b, "\f"); break;
            case 'u': {
                unsigned cp, lo;
                if (!hex4(in->p, &cp)) { in->err = 1; free(b.s); return NULL; }
                in->p += 4;
                if (cp >= 0xd800 && cp < 0xdc00 && in->p[0] == '\\' && in->p[1] == 'u' && hex4(in->p + 2, &lo)) {
                    cp = 0x10000 + ((cp - 0xd800) << 10) + (lo - 0xdc00);
                    in->p += 6;
                }
                put_utf8(&b, cp);
                break;
            }
            case '"': case '\\': case '/': {
                char t[2] = {c, 0};
                nj_raw(&b, t);
                break;
            }
            default: in->err = 1; free(b.s); return NULL;
            }
        } else {
            const char *start = in->p;
            while (*in->p && *in->p != '"' && *in->p != '\\') in->p++;
            size_t n = (size_t)(in->p - start);
            char *t = malloc(n + 1);
            memcpy(t, start, n);
            t[n] = 0;
            nj_raw(&b, t);
            free(t);
        }
    }
    if (*in->p != '"') { in->err = 1; free(b.s); return NULL; }
    in->p++;
    return b.s;
}

static nj_node *parse_value(nj_in *in, int depth) {
    skip_ws(in);
    if (depth > 64) { in->err = 1; return NULL; }
    char c = *in->p;
    if (c == '{' || c == '[') {
        nj_node *n = new_node(c == '{' ? NJ_OBJ : NJ_ARR), **tail = &n->child;
        char close = c == '{' ? '}' : ']';
        in->p++;
        skip_ws(in);
        if (*in->p == close) { in->p++; return n; }
        for (;;) {
            char *key = NULL;
            skip_ws(in);
            if (n->type == NJ_OBJ) {
                if (*in->p != '"' || !(key = parse_string(in))) { in->err = 1; break; }
                skip_ws(in);
                if (*in->p != ':') { free(key); in->err = 1; break; }
                in->p++;
            }
            nj_node *v = parse_value(in, depth + 1);
            if (!v) { free(key); in->err = 1; break; }
            v->key = key;
            *tail = v;
            tail = &v->next;
            skip_ws(in);
            if (*in->p == ',') { in->p++; continue; }
            if (*in->p == close) { in->p++; return n; }
            in->err = 1;
            break;
        }
        nj_free(n);
        return NULL;
    }
    if (c == '"') {
        char *s = parse_string(in);
        if (!s) return NULL;
        nj_node *n = new_node(NJ_STR);
        n->str = s;
        return n;
    }
    if (!strncmp(in->p, "true", 4) || !strncmp(in->p, "false", 5)) {
        nj_node *n = new_node(NJ_BOOL);
        n->num = c == 't';
        in->p += c == 't' ? 4 : 5;
        return n;
    }
    if (!strncmp(in->p, "null", 4)) {
        in->p += 4;
        return new_node(NJ_NULL);
    }
    char *end;
    double d = strtod(in->p, &end);
    if (end == in->p) { in->err = 1; return NULL; }
    in->p = end;
    nj_node *n = new_node(NJ_NUM);
    n->num = d;
    return n;
}

nj_node *nj_parse(const char *text) {
    if (!text) return NULL;
    nj_in in = {text, 0};
    nj_node *n = parse_value(&in, 0);
    skip_ws(&in);
    if (!n || in.err || *in.p) { nj_free(n); return NULL; }
    return n;
}

void nj_free(nj_node *n) {
    while (n) {
        nj_node *next = n->next;
        nj_free(n->child);
        free(n->key);
        free(n->str);
        free(n);
        n = next;
    }
}

nj_node *nj_get(const nj_node *obj, const char *key) {
    if (!obj || obj->type != NJ_OBJ) return NULL;
    for (nj_node *c = obj->child; c; c = c->next)
        if (c->key && !strcmp(c->key, key)) return c;
    return NULL;
}

const char *nj_str(const nj_node *obj, const char *key) {
    nj_node *n = nj_get(obj, key);
    return n && n->type == NJ_STR ? n->str : NULL;
}

double nj_num(const nj_node *obj, const char *key, double def) {
    nj_node *n = nj_get(obj, key);
    return n && (n->type == NJ_NUM || n->type == NJ_BOOL) ? n->num : def;
}

void nj_init(nj_buf *b) {
    b->cap = 64;
    b->len = 0;
    b->s = malloc(b->cap);
    b->s[0] = 0;
}

static void grow(nj_buf *b, size_t extra) {
    if (b->len + extra + 1 <= b->cap) return;
    while (b->len + extra + 1 > b->cap) b->cap *= 2;
    b->s = realloc(b->s, b->cap);
}

void nj_raw(nj_buf *b, const char *text) {
    size_t n = strlen(text);
    grow(b, n);
    memcpy(b->s + b->len, text, n + 1);
    b->len += n;
}

void nj_fmt(nj_buf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    grow(b, (size_t)n);
    va_start(ap, fmt);
    vsnprintf(b->s + b->len, (size_t)n + 1, fmt, ap);
    va_end(ap);
    b->len += (size_t)n;
}

void nj_quote(nj_buf *b, const char *text) {
    if (!text) { nj_raw(b, "null"); return; }
    nj_raw(b, "\"");
    for (const unsigned char *p = (const unsigned char *)text; *p; p++) {
        switch (*p) {
        case '"': nj_raw(b, "\\\""); break;
        case '\\': nj_raw(b, "\\\\"); break;
        case '\n': nj_raw(b, "\\n"); break;
        case '\r': nj_raw(b, "\\r"); break;
        case '\t': nj_raw(b, "\\t"); break;
        default:
            if (*p < 0x20) nj_fmt(b, "\\u%04x", *p);
            else { char t[2] = {(char)*p, 0}; nj_raw(b, t); }
        }
    }
    nj_raw(b, "\"");
}

void nj_key(nj_buf *b, const char *key) {
    nj_quote(b, key);
    nj_raw(b, ":");
}
