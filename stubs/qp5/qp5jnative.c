/*
 * Stands in for the proprietary native QP5 parser (libQP5Jnative, JNI bridge of
 * com.raldaro.toadext.qp5.internal.QP5J), which is not available.
 *
 * It splits a script into chunks (SQL statements ended by ';', PL/SQL blocks and
 * CREATE PROCEDURE/FUNCTION/PACKAGE/TRIGGER/TYPE units ended by their last END ';'
 * or by '/' alone on a line, SQL*Plus command lines) and tokens, and reports only
 * the syntax errors it can really see: an unclosed quote, quoted identifier or
 * comment, an unmatched bracket, and unmatched BEGIN/END (with IF, LOOP and CASE).
 * Offsets count UTF-16 units of the Java string from 0; lines and columns count from 1.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { CAT_KEYWORD, CAT_IDENT, CAT_QIDENT, CAT_STRING, CAT_NUMBER, CAT_COMMENT, CAT_OPERATOR, CAT_DELIM, CAT_SQLPLUS };
static const char *CAT_NAMES[] = { "keyword", "identifier", "quoted identifier", "string", "number", "comment", "operator", "delimiter", "sqlplus" };

enum { CHUNK_NONE, CHUNK_SQL, CHUNK_PLSQL, CHUNK_SQLPLUS };
enum { OBJ_SHELL, OBJ_CHUNKLIST, OBJ_CHUNK, OBJ_MESSAGE, OBJ_TOKEN };
enum { ERR_NONE, ERR_STRING, ERR_QIDENT, ERR_COMMENT };

typedef struct { int off, len, line, col, cat; } Tok;

typedef struct {
	jlong data[8];
	char *found, *expecting, *desc;
} Msg;

typedef struct ChunkList ChunkList;

typedef struct {
	ChunkList *list;
	int index, type, line, col, off, size;
	Tok *toks;
	int ntok, ctok;
	Msg *msgs;
	int nmsg, cmsg;
} Chunk;

struct ChunkList {
	jchar *text;
	int len;
	Chunk **chunks;
	int n, c;
};

typedef struct { int lang; } Shell;

typedef struct { const jchar *s; int len, pos, line, col; } Lex;

typedef struct { char kind; Tok tok; } Open;

typedef struct {
	int mode, nwords, createState;
	Open *blocks;
	int nb, cb;
	Tok *parens;
	int np, cp;
	int lexerr, blockerr, parenerr;
	int subHdr, pkgHdr, closed;
	int pendEnd, pendIs;
	Tok endTok, isTok, prev;
	int hasPrev;
} State;

static const char *KEYWORDS[] = {
	"ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BEGIN", "BETWEEN", "BODY", "BY", "CASE", "CHECK", "CLOSE", "CLUSTER",
	"COLUMN", "COMMENT", "COMMIT", "CONNECT", "CONSTANT", "CONSTRAINT", "CREATE", "CURSOR", "DECLARE", "DEFAULT",
	"DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "ELSIF", "END", "EXCEPTION", "EXECUTE", "EXISTS", "EXIT", "FETCH",
	"FOR", "FOREIGN", "FROM", "FUNCTION", "GOTO", "GRANT", "GROUP", "HAVING", "IF", "IMMEDIATE", "IN", "INDEX",
	"INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LIKE", "LOOP", "MERGE", "MINUS", "NOT", "NULL", "OF", "ON",
	"OPEN", "OR", "ORDER", "OTHERS", "OUT", "PACKAGE", "PRAGMA", "PRIMARY", "PRIOR", "PROCEDURE", "RAISE", "RECORD",
	"REPLACE", "RETURN", "REVOKE", "ROLLBACK", "ROWTYPE", "SAVEPOINT", "SELECT", "SET", "START", "TABLE", "THEN", "TO",
	"TRIGGER", "TYPE", "UNION", "UNIQUE", "UPDATE", "USING", "VALUES", "VIEW", "WHEN", "WHERE", "WHILE", "WITH", NULL
};

static const char *SQLPLUS_WORDS[] = {
	"REM", "REMARK", "PROMPT", "PRO", "SET", "SPOOL", "SHOW", "SHO", "DEFINE", "DEF", "UNDEFINE", "WHENEVER", "EXEC",
	"EXECUTE", "CONNECT", "CONN", "DISCONNECT", "DESC", "DESCRIBE", "COLUMN", "COL", "START", "HOST", "EXIT", "QUIT",
	"VARIABLE", "VAR", "PRINT", "CLEAR", "PAUSE", "ACCEPT", "BREAK", "COMPUTE", "TTITLE", "BTITLE", NULL
};

static const char *CREATE_MODIFIERS[] = {
	"OR", "REPLACE", "EDITIONABLE", "NONEDITIONABLE", "EDITIONING", "AND", "COMPILE", "RESOLVE", "FORCE", "NOFORCE", NULL
};

static const char *PLSQL_UNITS[] = { "PROCEDURE", "FUNCTION", "PACKAGE", "TRIGGER", "TYPE", "LIBRARY", "JAVA", NULL };

static const char *TWO_CHAR_OPS[] = { ":=", "=>", "||", "<=", ">=", "<>", "!=", "^=", "~=", "..", "**", "<<", ">>", NULL };

/* ---------------------------------------------------------------- lexer */

static int isIdentStart(jchar c) {
	return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c >= 0x80;
}

static int isIdentPart(jchar c) {
	return isIdentStart(c) || (c >= '0' && c <= '9') || c == '_' || c == '$' || c == '#';
}

static int isDigit(jchar c) {
	return c >= '0' && c <= '9';
}

static int isSpace(jchar c) {
	return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\v';
}

static int isNewline(const jchar *s, int len, int i) {
	return s[i] == '\n' || (s[i] == '\r' && (i + 1 >= len || s[i + 1] != '\n'));
}

static jchar at(const Lex *lx, int i) {
	return lx->pos + i < lx->len ? lx->s[lx->pos + i] : 0;
}

static void advance(Lex *lx, int n) {
	while (n-- > 0 && lx->pos < lx->len) {
		if (isNewline(lx->s, lx->len, lx->pos)) {
			lx->line++;
			lx->col = 1;
		} else {
			lx->col++;
		}
		lx->pos++;
	}
}

static jchar upper(jchar c) {
	return (c >= 'a' && c <= 'z') ? (jchar) (c - 'a' + 'A') : c;
}

static jchar closingQuote(jchar c) {
	switch (c) {
	case '(': return ')';
	case '[': return ']';
	case '{': return '}';
	case '<': return '>';
	default: return c;
	}
}

/* Reads the next token; returns 0 at the end of the text. */
static int nextToken(Lex *lx, Tok *t, int *err) {
	*err = ERR_NONE;
	while (lx->pos < lx->len && isSpace(lx->s[lx->pos]))
		advance(lx, 1);
	if (lx->pos >= lx->len)
		return 0;
	int start = lx->pos;
	t->off = start;
	t->line = lx->line;
	t->col = lx->col;
	jchar c = at(lx, 0);
	if (c == '-' && at(lx, 1) == '-') {
		t->cat = CAT_COMMENT;
		while (lx->pos < lx->len && lx->s[lx->pos] != '\n' && lx->s[lx->pos] != '\r')
			advance(lx, 1);
	} else if (c == '/' && at(lx, 1) == '*') {
		t->cat = CAT_COMMENT;
		advance(lx, 2);
		while (lx->pos < lx->len && !(at(lx, 0) == '*' && at(lx, 1) == '/'))
			advance(lx, 1);
		if (lx->pos < lx->len)
			advance(lx, 2);
		else
			*err = ERR_COMMENT;
	} else if (c == '\'' || ((c == 'n' || c == 'N') && at(lx, 1) == '\'')
			|| ((c == 'q' || c == 'Q') && at(lx, 1) == '\'')
			|| ((c == 'n' || c == 'N') && (at(lx, 1) == 'q' || at(lx, 1) == 'Q') && at(lx, 2) == '\'')) {
		t->cat = CAT_STRING;
		int q = 0;
		while (at(lx, 0) != '\'') {
			if (at(lx, 0) == 'q' || at(lx, 0) == 'Q')
				q = 1;
			advance(lx, 1);
		}
		if (q && lx->pos + 1 < lx->len) {
			jchar close = closingQuote(at(lx, 1));
			advance(lx, 2);
			while (lx->pos < lx->len && !(at(lx, 0) == close && at(lx, 1) == '\''))
				advance(lx, 1);
			if (lx->pos < lx->len)
				advance(lx, 2);
			else
				*err = ERR_STRING;
		} else {
			advance(lx, 1);
			for (;;) {
				if (lx->pos >= lx->len) {
					*err = ERR_STRING;
					break;
				}
				if (at(lx, 0) == '\'') {
					if (at(lx, 1) == '\'') {
						advance(lx, 2);
						continue;
					}
					advance(lx, 1);
					break;
				}
				advance(lx, 1);
			}
		}
	} else if (c == '"') {
		t->cat = CAT_QIDENT;
		advance(lx, 1);
		while (lx->pos < lx->len && at(lx, 0) != '"')
			advance(lx, 1);
		if (lx->pos < lx->len)
			advance(lx, 1);
		else
			*err = ERR_QIDENT;
	} else if (isIdentStart(c)) {
		t->cat = CAT_IDENT;
		while (lx->pos < lx->len && isIdentPart(at(lx, 0)))
			advance(lx, 1);
	} else if (isDigit(c) || (c == '.' && isDigit(at(lx, 1)))) {
		t->cat = CAT_NUMBER;
		while (isDigit(at(lx, 0)))
			advance(lx, 1);
		if (at(lx, 0) == '.' && at(lx, 1) != '.') {
			advance(lx, 1);
			while (isDigit(at(lx, 0)))
				advance(lx, 1);
		}
		if ((at(lx, 0) == 'e' || at(lx, 0) == 'E')
				&& (isDigit(at(lx, 1)) || ((at(lx, 1) == '+' || at(lx, 1) == '-') && isDigit(at(lx, 2))))) {
			advance(lx, 2);
			while (isDigit(at(lx, 0)))
				advance(lx, 1);
		}
		if (at(lx, 0) == 'f' || at(lx, 0) == 'F' || at(lx, 0) == 'd' || at(lx, 0) == 'D')
			advance(lx, 1);
	} else if (c == ';' || c == ',' || c == '(' || c == ')') {
		t->cat = CAT_DELIM;
		advance(lx, 1);
	} else {
		int n = 1;
		for (int i = 0; TWO_CHAR_OPS[i]; i++) {
			if (c == TWO_CHAR_OPS[i][0] && at(lx, 1) == TWO_CHAR_OPS[i][1]) {
				n = 2;
				break;
			}
		}
		t->cat = CAT_OPERATOR;
		advance(lx, n);
	}
	t->len = lx->pos - start;
	return 1;
}

/* ---------------------------------------------------------------- helpers */

static int tokIs(const jchar *s, const Tok *t, const char *word) {
	int n = (int) strlen(word);
	if (t->len != n)
		return 0;
	for (int i = 0; i < n; i++) {
		if (upper(s[t->off + i]) != (jchar) word[i])
			return 0;
	}
	return 1;
}

static int isWord(const jchar *s, const Tok *t, const char *word) {
	return (t->cat == CAT_IDENT || t->cat == CAT_KEYWORD) && tokIs(s, t, word);
}

static int isOneOf(const jchar *s, const Tok *t, const char **words) {
	for (int i = 0; words[i]; i++) {
		if (isWord(s, t, words[i]))
			return 1;
	}
	return 0;
}

static int firstOnLine(const jchar *s, const Tok *t) {
	for (int i = t->off - 1; i >= 0 && s[i] != '\n' && s[i] != '\r'; i--) {
		if (!isSpace(s[i]))
			return 0;
	}
	return 1;
}

static int aloneOnLine(const jchar *s, int len, const Tok *t) {
	if (!firstOnLine(s, t))
		return 0;
	for (int i = t->off + t->len; i < len && s[i] != '\n' && s[i] != '\r'; i++) {
		if (!isSpace(s[i]))
			return 0;
	}
	return 1;
}

static void endPosition(const jchar *s, int len, int off, int line, int col, int end, int *eline, int *ecol) {
	for (int i = off; i < end - 1 && i < len; i++) {
		if (isNewline(s, len, i)) {
			line++;
			col = 1;
		} else {
			col++;
		}
	}
	*eline = line;
	*ecol = col;
}

static char *copyAscii(const jchar *s, int off, int len) {
	if (len > 64)
		len = 64;
	char *r = malloc((size_t) len + 1);
	for (int i = 0; i < len; i++)
		r[i] = s[off + i] < 0x80 ? (char) s[off + i] : '?';
	r[len] = 0;
	return r;
}

static char *dupString(const char *str) {
	char *r = malloc(strlen(str) + 1);
	strcpy(r, str);
	return r;
}

static void *grow(void *p, int *cap, int need, size_t size) {
	if (need <= *cap)
		return p;
	*cap = *cap ? *cap * 2 : 16;
	if (*cap < need)
		*cap = need;
	return realloc(p, (size_t) *cap * size);
}

static jchar *getChars(JNIEnv *env, jstring str, int *len) {
	*len = str ? (*env)->GetStringLength(env, str) : 0;
	jchar *r = malloc(((size_t) *len + 1) * sizeof(jchar));
	if (*len > 0)
		(*env)->GetStringRegion(env, str, 0, *len, r);
	return r;
}

/* ---------------------------------------------------------------- chunks */

static void addMessage(Chunk *c, int off, int line, int col, int end, char *found, const char *expecting, const char *desc) {
	ChunkList *l = c->list;
	c->msgs = grow(c->msgs, &c->cmsg, c->nmsg + 1, sizeof(Msg));
	Msg *m = &c->msgs[c->nmsg++];
	int eline, ecol;
	endPosition(l->text, l->len, off, line, col, end, &eline, &ecol);
	m->data[0] = 1;
	m->data[1] = 1;
	m->data[2] = line;
	m->data[3] = col;
	m->data[4] = off;
	m->data[5] = eline;
	m->data[6] = ecol;
	m->data[7] = end > off ? end - 1 : off;
	m->found = found;
	m->expecting = dupString(expecting);
	char buf[512];
	if (*expecting)
		snprintf(buf, sizeof buf, "Found: '%s'\nExpecting:  %s\n%s", found, expecting, desc);
	else
		snprintf(buf, sizeof buf, "Found: '%s'\n%s", found, desc);
	m->desc = dupString(buf);
}

static void tokenError(Chunk *c, const Tok *t, const char *expecting, const char *what) {
	const jchar *s = c->list->text;
	char *found = copyAscii(s, t->off, t->len);
	char desc[256];
	snprintf(desc, sizeof desc, "'%s' at line %d, column %d %s", found, t->line, t->col, what);
	addMessage(c, t->off, t->line, t->col, t->off + t->len, found, expecting, desc);
}

static void lexicalError(Chunk *c, const Tok *t, int err) {
	const jchar *s = c->list->text;
	char desc[256];
	char *found;
	char expecting[8];
	const char *what;
	if (err == ERR_COMMENT) {
		found = dupString("/*");
		strcpy(expecting, "*/");
		what = "Comment";
	} else if (err == ERR_QIDENT) {
		found = dupString("\"");
		strcpy(expecting, "\"");
		what = "Quoted identifier";
	} else {
		int q = 0;
		while (s[t->off + q] != '\'')
			q++;
		int isQ = q > 0 && upper(s[t->off + q - 1]) == 'Q' && t->off + q + 1 < c->list->len;
		found = copyAscii(s, t->off, q + (isQ ? 2 : 1));
		if (isQ)
			snprintf(expecting, sizeof expecting, "%c'", (char) (closingQuote(s[t->off + q + 1]) < 0x80 ? closingQuote(s[t->off + q + 1]) : '?'));
		else
			strcpy(expecting, "'");
		what = "Text literal";
	}
	snprintf(desc, sizeof desc, "%s opened at line %d, column %d is not closed", what, t->line, t->col);
	addMessage(c, t->off, t->line, t->col, t->off + t->len, found, expecting, desc);
}

static const char *closerFor(char kind) {
	switch (kind) {
	case 'D': return "BEGIN";
	case 'I': return "END IF";
	case 'L': return "END LOOP";
	default: return "END";
	}
}

static void push(State *st, char kind, const Tok *t) {
	st->blocks = grow(st->blocks, &st->cb, st->nb + 1, sizeof(Open));
	st->blocks[st->nb].kind = kind;
	st->blocks[st->nb].tok = *t;
	st->nb++;
}

/* kind 0 closes BEGIN, CASE, a package/type body or a compound trigger with a plain END. */
static void closeBlock(Chunk *c, State *st, char kind, const Tok *end) {
	if (st->blockerr)
		return;
	if (st->nb == 0) {
		tokenError(c, end, "", "has no matching opening keyword");
		st->blockerr = 1;
		return;
	}
	char top = st->blocks[st->nb - 1].kind;
	int ok = kind ? top == kind : (top == 'B' || top == 'C' || top == 'P' || top == 'T');
	if (!ok) {
		char what[128];
		const Tok *o = &st->blocks[st->nb - 1].tok;
		snprintf(what, sizeof what, "does not close the block opened at line %d, column %d", o->line, o->col);
		tokenError(c, end, closerFor(top), what);
		st->blockerr = 1;
		return;
	}
	st->nb--;
	if (st->nb == 0 && st->mode == CHUNK_PLSQL)
		st->closed = 1;
}

static void analyse(Chunk *c, State *st, const Tok *t) {
	const jchar *s = c->list->text;
	int plsql = st->mode == CHUNK_PLSQL;
	if (st->pendIs) {
		st->pendIs = 0;
		if (!isWord(s, t, "LANGUAGE") && !isWord(s, t, "EXTERNAL"))
			push(st, 'D', &st->isTok);
	}
	if (st->pendEnd) {
		st->pendEnd = 0;
		if (plsql && isWord(s, t, "IF")) {
			closeBlock(c, st, 'I', &st->endTok);
			return;
		}
		if (plsql && isWord(s, t, "LOOP")) {
			closeBlock(c, st, 'L', &st->endTok);
			return;
		}
		if (isWord(s, t, "CASE")) {
			closeBlock(c, st, 'C', &st->endTok);
			return;
		}
		closeBlock(c, st, 0, &st->endTok);
	}
	if (t->cat == CAT_DELIM) {
		jchar ch = s[t->off];
		if (ch == '(') {
			st->parens = grow(st->parens, &st->cp, st->np + 1, sizeof(Tok));
			st->parens[st->np++] = *t;
		} else if (ch == ')') {
			if (st->np > 0) {
				st->np--;
			} else if (!st->parenerr) {
				tokenError(c, t, "", "has no matching '('");
				st->parenerr = 1;
			}
		} else if (ch == ';') {
			st->subHdr = 0;
			st->pkgHdr = 0;
		}
		return;
	}
	if (isWord(s, t, "END")) {
		st->pendEnd = 1;
		st->endTok = *t;
	} else if (isWord(s, t, "CASE")) {
		push(st, 'C', t);
	} else if (plsql) {
		if (isWord(s, t, "BEGIN")) {
			if (st->nb > 0 && (st->blocks[st->nb - 1].kind == 'D' || st->blocks[st->nb - 1].kind == 'P')) {
				st->blocks[st->nb - 1].kind = 'B';
				st->blocks[st->nb - 1].tok = *t;
			} else {
				push(st, 'B', t);
			}
		} else if (isWord(s, t, "DECLARE")) {
			push(st, 'D', t);
		} else if (isWord(s, t, "IF")) {
			push(st, 'I', t);
		} else if (isWord(s, t, "LOOP")) {
			push(st, 'L', t);
		} else if (isWord(s, t, "PROCEDURE") || isWord(s, t, "FUNCTION")) {
			st->subHdr = 1;
		} else if (isWord(s, t, "PACKAGE")) {
			st->pkgHdr = 1;
		} else if (isWord(s, t, "BODY") && st->hasPrev && isWord(s, &st->prev, "TYPE")) {
			st->pkgHdr = 1;
		} else if (isWord(s, t, "TRIGGER") && st->hasPrev && isWord(s, &st->prev, "COMPOUND")) {
			push(st, 'T', t);
		} else if (isWord(s, t, "IS") || isWord(s, t, "AS")) {
			if (st->subHdr) {
				st->subHdr = 0;
				st->pendIs = 1;
				st->isTok = *t;
			} else if (st->pkgHdr) {
				st->pkgHdr = 0;
				push(st, 'P', t);
			} else if (st->nb > 0 && st->blocks[st->nb - 1].kind == 'T' && st->hasPrev
					&& (isWord(s, &st->prev, "STATEMENT") || isWord(s, &st->prev, "ROW"))) {
				push(st, 'D', t);
			}
		}
	}
}

static Chunk *newChunk(ChunkList *l, State *st) {
	Chunk *c = calloc(1, sizeof(Chunk));
	c->list = l;
	c->index = l->n;
	l->chunks = grow(l->chunks, &l->c, l->n + 1, sizeof(Chunk *));
	l->chunks[l->n++] = c;
	free(st->blocks);
	free(st->parens);
	memset(st, 0, sizeof(State));
	return c;
}

static void addToken(Chunk *c, const Tok *t) {
	c->toks = grow(c->toks, &c->ctok, c->ntok + 1, sizeof(Tok));
	c->toks[c->ntok++] = *t;
}

static void freeChunk(Chunk *c) {
	for (int i = 0; i < c->nmsg; i++) {
		free(c->msgs[i].found);
		free(c->msgs[i].expecting);
		free(c->msgs[i].desc);
	}
	free(c->msgs);
	free(c->toks);
	free(c);
}

static void finishChunk(ChunkList *l, Chunk *c, State *st) {
	if (st->pendIs) {
		st->pendIs = 0;
		push(st, 'D', &st->isTok);
	}
	if (st->pendEnd && !st->lexerr)
		closeBlock(c, st, 0, &st->endTok);
	if (!st->lexerr && !st->blockerr && st->nb > 0) {
		Open *o = &st->blocks[st->nb - 1];
		tokenError(c, &o->tok, closerFor(o->kind), o->kind == 'D' ? "is not followed by BEGIN" : "is not closed");
	}
	if (!st->lexerr && !st->parenerr && st->np > 0)
		tokenError(c, &st->parens[st->np - 1], ")", "is not closed");
	if (c->ntok == 0 || (st->nwords == 0 && c->nmsg == 0)) {
		l->n--;
		freeChunk(c);
		return;
	}
	Tok *first = &c->toks[0], *last = &c->toks[c->ntok - 1];
	c->type = st->mode;
	c->line = first->line;
	c->col = first->col;
	c->off = first->off;
	c->size = last->off + last->len - first->off;
}

static ChunkList *parse(const jchar *text, int len) {
	ChunkList *l = calloc(1, sizeof(ChunkList));
	l->text = malloc(((size_t) len + 1) * sizeof(jchar));
	memcpy(l->text, text, (size_t) len * sizeof(jchar));
	l->len = len;
	const jchar *s = l->text;
	Lex lx = { s, len, 0, 1, 1 };
	State st;
	memset(&st, 0, sizeof st);
	Chunk *c = NULL;
	Tok t;
	int err;
	while (nextToken(&lx, &t, &err)) {
		int slash = t.cat == CAT_OPERATOR && t.len == 1 && s[t.off] == '/' && aloneOnLine(s, len, &t);
		if (slash) {
			if (c)
				finishChunk(l, c, &st);
			c = NULL;
			continue;
		}
		if (!c)
			c = newChunk(l, &st);
		if (err) {
			addToken(c, &t);
			lexicalError(c, &t, err);
			st.lexerr = 1;
			continue;
		}
		if (t.cat == CAT_COMMENT) {
			addToken(c, &t);
			continue;
		}
		if (st.nwords == 0) {
			if ((isOneOf(s, &t, SQLPLUS_WORDS) || (t.cat == CAT_OPERATOR && s[t.off] == '@')) && firstOnLine(s, &t)) {
				while (lx.pos < len && s[lx.pos] != '\n' && s[lx.pos] != '\r')
					advance(&lx, 1);
				t.len = lx.pos - t.off;
				t.cat = CAT_SQLPLUS;
				while (t.len > 0 && isSpace(s[t.off + t.len - 1]))
					t.len--;
				st.mode = CHUNK_SQLPLUS;
				st.nwords = 1;
				addToken(c, &t);
				finishChunk(l, c, &st);
				c = NULL;
				continue;
			}
			if (isWord(s, &t, "DECLARE") || isWord(s, &t, "BEGIN") || (t.cat == CAT_OPERATOR && tokIs(s, &t, "<<"))) {
				st.mode = CHUNK_PLSQL;
			} else {
				st.mode = CHUNK_SQL;
				st.createState = isWord(s, &t, "CREATE");
			}
		} else if (st.createState == 1 && !isOneOf(s, &t, CREATE_MODIFIERS)) {
			st.createState = 2;
			if (isOneOf(s, &t, PLSQL_UNITS))
				st.mode = CHUNK_PLSQL;
		}
		if (t.cat == CAT_IDENT && isOneOf(s, &t, KEYWORDS))
			t.cat = CAT_KEYWORD;
		st.nwords++;
		analyse(c, &st, &t);
		st.prev = t;
		st.hasPrev = 1;
		addToken(c, &t);
		if (t.cat == CAT_DELIM && s[t.off] == ';' && (st.mode == CHUNK_SQL || (st.mode == CHUNK_PLSQL && st.closed))) {
			finishChunk(l, c, &st);
			c = NULL;
		}
	}
	if (c)
		finishChunk(l, c, &st);
	free(st.blocks);
	free(st.parens);
	return l;
}

static void freeChunkList(ChunkList *l) {
	for (int i = 0; i < l->n; i++) {
		if (l->chunks[i])
			freeChunk(l->chunks[i]);
	}
	free(l->chunks);
	free(l->text);
	free(l);
}

/* ---------------------------------------------------------------- output */

typedef struct { jchar *b; int n, c; } Buf;

static void put(Buf *b, jchar ch) {
	b->b = grow(b->b, &b->c, b->n + 1, sizeof(jchar));
	b->b[b->n++] = ch;
}

static void puts8(Buf *b, const char *str) {
	while (*str)
		put(b, (jchar) (unsigned char) *str++);
}

static void putInt(Buf *b, const char *name, int v) {
	char tmp[64];
	snprintf(tmp, sizeof tmp, " %s=\"%d\"", name, v);
	puts8(b, tmp);
}

static void putEscaped(Buf *b, const jchar *s, int off, int len) {
	for (int i = off; i < off + len; i++) {
		jchar ch = s[i];
		if (ch == '&') puts8(b, "&amp;");
		else if (ch == '<') puts8(b, "&lt;");
		else if (ch == '>') puts8(b, "&gt;");
		else if (ch == '"') puts8(b, "&quot;");
		else if (ch == '\t') puts8(b, "&#9;");
		else if (ch == '\n') puts8(b, "&#10;");
		else if (ch == '\r') puts8(b, "&#13;");
		else if (ch < 0x20 || ch == 0xFFFE || ch == 0xFFFF) put(b, '?');
		else if (ch >= 0xD800 && ch <= 0xDBFF && i + 1 < off + len && s[i + 1] >= 0xDC00 && s[i + 1] <= 0xDFFF) {
			put(b, ch);
			put(b, s[++i]);
		} else if (ch >= 0xD800 && ch <= 0xDFFF) put(b, '?');
		else put(b, ch);
	}
}

static jlongArray longArray(JNIEnv *env, const jlong *v, int n) {
	jlongArray r = (*env)->NewLongArray(env, n);
	if (r && n > 0)
		(*env)->SetLongArrayRegion(env, r, 0, n, v);
	return r;
}

static jlongArray messageHandles(JNIEnv *env, jlong handle, int errorsOnly) {
	Chunk *c = (Chunk *) (intptr_t) handle;
	int n = 0;
	jlong *v = malloc(sizeof(jlong) * (size_t) (c ? c->nmsg + 1 : 1));
	for (int i = 0; c && i < c->nmsg; i++) {
		if (!errorsOnly || c->msgs[i].data[1] == 1)
			v[n++] = (jlong) (intptr_t) &c->msgs[i];
	}
	jlongArray r = longArray(env, v, n);
	free(v);
	return r;
}

static Chunk *chunkFrom(ChunkList *l, int i) {
	for (; l && i < l->n; i++) {
		if (l->chunks[i])
			return l->chunks[i];
	}
	return NULL;
}

static void deleteChunk(Chunk *c) {
	if (c) {
		c->list->chunks[c->index] = NULL;
		freeChunk(c);
	}
}

static int sameToken(const ChunkList *a, const Tok *x, const ChunkList *b, const Tok *y) {
	int nameX = x->cat == CAT_IDENT || x->cat == CAT_KEYWORD || x->cat == CAT_QIDENT;
	int nameY = y->cat == CAT_IDENT || y->cat == CAT_KEYWORD || y->cat == CAT_QIDENT;
	int ox = x->off, lx = x->len, oy = y->off, ly = y->len;
	if (nameX != nameY || (!nameX && x->cat != y->cat))
		return 0;
	if (x->cat == CAT_QIDENT) {
		ox++;
		lx -= 2;
	}
	if (y->cat == CAT_QIDENT) {
		oy++;
		ly -= 2;
	}
	if (!nameX) {
		while (lx > 0 && isSpace(a->text[ox + lx - 1]))
			lx--;
		while (ly > 0 && isSpace(b->text[oy + ly - 1]))
			ly--;
	}
	if (lx != ly)
		return 0;
	for (int i = 0; i < lx; i++) {
		jchar p = a->text[ox + i], q = b->text[oy + i];
		if (nameX) {
			if (x->cat != CAT_QIDENT)
				p = upper(p);
			if (y->cat != CAT_QIDENT)
				q = upper(q);
		}
		if (p != q)
			return 0;
	}
	return 1;
}

static int nextTok(const ChunkList *l, int *ci, int *ti) {
	while (*ci < l->n) {
		if (*ti < l->chunks[*ci]->ntok)
			return 1;
		(*ci)++;
		*ti = 0;
	}
	return 0;
}

/* ---------------------------------------------------------------- JNI */

#define QP5J(name) JNICALL Java_com_raldaro_toadext_qp5_internal_QP5J__1##name

JNIEXPORT jstring QP5J(print)(JNIEnv *env, jclass cls, jstring text) {
	(void) cls;
	int len;
	jchar *s = getChars(env, text, &len);
	ChunkList *l = parse(s, len);
	free(s);
	Buf b = { NULL, 0, 0 };
	for (int i = 0; i < l->n; i++) {
		Chunk *c = l->chunks[i];
		for (int j = 0; j < c->ntok; j++) {
			Tok *t = &c->toks[j];
			if (j > 0 && b.n > 0 && b.b[b.n - 1] != '\n')
				put(&b, ' ');
			for (int k = 0; k < t->len; k++)
				put(&b, l->text[t->off + k]);
			if (t->cat == CAT_COMMENT && l->text[t->off] == '-')
				put(&b, '\n');
		}
		if (b.n > 0 && b.b[b.n - 1] != '\n')
			put(&b, '\n');
		if (c->type == CHUNK_PLSQL)
			puts8(&b, "/\n");
	}
	jstring r = (*env)->NewString(env, b.b ? b.b : (jchar *) "", b.n);
	free(b.b);
	freeChunkList(l);
	return r;
}

JNIEXPORT jlong QP5J(createShell)(JNIEnv *env, jclass cls, jint languageId) {
	(void) env;
	(void) cls;
	Shell *sh = malloc(sizeof(Shell));
	sh->lang = languageId;
	return (jlong) (intptr_t) sh;
}

JNIEXPORT jlong QP5J(createChunkList)(JNIEnv *env, jclass cls, jlong shell, jstring text) {
	(void) cls;
	(void) shell;
	int len;
	jchar *s = getChars(env, text, &len);
	ChunkList *l = parse(s, len);
	free(s);
	return (jlong) (intptr_t) l;
}

JNIEXPORT jlong QP5J(getFirstChunk)(JNIEnv *env, jclass cls, jlong handle) {
	(void) env;
	(void) cls;
	return (jlong) (intptr_t) chunkFrom((ChunkList *) (intptr_t) handle, 0);
}

JNIEXPORT jlong QP5J(getNextChunk)(JNIEnv *env, jclass cls, jlong handle) {
	(void) env;
	(void) cls;
	Chunk *c = (Chunk *) (intptr_t) handle;
	return c ? (jlong) (intptr_t) chunkFrom(c->list, c->index + 1) : 0;
}

JNIEXPORT jlongArray QP5J(getChunks)(JNIEnv *env, jclass cls, jlong handle) {
	(void) cls;
	ChunkList *l = (ChunkList *) (intptr_t) handle;
	int n = 0;
	jlong *v = malloc(sizeof(jlong) * (size_t) (l ? l->n + 1 : 1));
	for (Chunk *c = chunkFrom(l, 0); c; c = chunkFrom(l, c->index + 1))
		v[n++] = (jlong) (intptr_t) c;
	jlongArray r = longArray(env, v, n);
	free(v);
	return r;
}

JNIEXPORT jboolean QP5J(isNull)(JNIEnv *env, jclass cls, jlong handle, jint typeId) {
	(void) env;
	(void) cls;
	(void) typeId;
	return handle == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring QP5J(getXmlParseInfo)(JNIEnv *env, jclass cls, jlong handle) {
	(void) cls;
	Chunk *c = (Chunk *) (intptr_t) handle;
	if (!c)
		return NULL;
	Buf b = { NULL, 0, 0 };
	puts8(&b, "<chunk");
	putInt(&b, "type", c->type);
	putInt(&b, "line", c->line);
	putInt(&b, "col", c->col);
	putInt(&b, "offset", c->off);
	putInt(&b, "size", c->size);
	puts8(&b, ">");
	for (int i = 0; i < c->ntok; i++) {
		Tok *t = &c->toks[i];
		puts8(&b, "<token value=\"");
		putEscaped(&b, c->list->text, t->off, t->len);
		puts8(&b, "\"");
		putInt(&b, "line", t->line);
		putInt(&b, "col", t->col);
		putInt(&b, "size", t->len);
		putInt(&b, "offset", t->off);
		puts8(&b, " cat=\"");
		puts8(&b, CAT_NAMES[t->cat]);
		puts8(&b, "\"/>");
	}
	puts8(&b, "</chunk>");
	jstring r = (*env)->NewString(env, b.b, b.n);
	free(b.b);
	return r;
}

JNIEXPORT void QP5J(dispose)(JNIEnv *env, jclass cls, jlong handle, jint typeId) {
	(void) env;
	(void) cls;
	if (handle == 0 || handle == -1)
		return;
	switch (typeId) {
	case OBJ_SHELL:
		free((Shell *) (intptr_t) handle);
		break;
	case OBJ_CHUNKLIST:
		freeChunkList((ChunkList *) (intptr_t) handle);
		break;
	case OBJ_CHUNK:
		deleteChunk((Chunk *) (intptr_t) handle);
		break;
	default:
		/* messages and tokens belong to their chunk */
		break;
	}
}

JNIEXPORT jlongArray QP5J(getMessages)(JNIEnv *env, jclass cls, jlong handle) {
	(void) cls;
	return messageHandles(env, handle, 0);
}

JNIEXPORT jlongArray QP5J(getErrorMessages)(JNIEnv *env, jclass cls, jlong handle) {
	(void) cls;
	return messageHandles(env, handle, 1);
}

JNIEXPORT jlongArray QP5J(getMessageData)(JNIEnv *env, jclass cls, jlong handle) {
	(void) cls;
	Msg *m = (Msg *) (intptr_t) handle;
	jlong none[8] = { 0 };
	return longArray(env, m ? m->data : none, 8);
}

JNIEXPORT jobjectArray QP5J(getMessageTokens)(JNIEnv *env, jclass cls, jlong handle) {
	(void) cls;
	Msg *m = (Msg *) (intptr_t) handle;
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jobjectArray r = (*env)->NewObjectArray(env, 3, stringClass, NULL);
	const char *v[3] = { m ? m->found : "", m ? m->expecting : "", m ? m->desc : "" };
	for (int i = 0; i < 3; i++) {
		jstring str = (*env)->NewStringUTF(env, v[i]);
		(*env)->SetObjectArrayElement(env, r, i, str);
		(*env)->DeleteLocalRef(env, str);
	}
	return r;
}

JNIEXPORT jintArray QP5J(getChunkParameters)(JNIEnv *env, jclass cls, jlong handle) {
	(void) cls;
	Chunk *c = (Chunk *) (intptr_t) handle;
	jint v[5] = { 0, 0, 0, 0, 0 };
	if (c) {
		v[0] = c->type;
		v[1] = c->line;
		v[2] = c->col;
		v[3] = c->off;
		v[4] = c->size;
	}
	jintArray r = (*env)->NewIntArray(env, 5);
	(*env)->SetIntArrayRegion(env, r, 0, 5, v);
	return r;
}

JNIEXPORT void QP5J(deleteChunk)(JNIEnv *env, jclass cls, jlong handle) {
	(void) env;
	(void) cls;
	deleteChunk((Chunk *) (intptr_t) handle);
}

JNIEXPORT jboolean QP5J(equals)(JNIEnv *env, jclass cls, jlong shell, jstring text1, jstring text2) {
	(void) cls;
	(void) shell;
	int len1, len2;
	jchar *s1 = getChars(env, text1, &len1);
	jchar *s2 = getChars(env, text2, &len2);
	ChunkList *a = parse(s1, len1), *b = parse(s2, len2);
	free(s1);
	free(s2);
	int ca = 0, ta = 0, cb = 0, tb = 0, same = 1;
	for (;;) {
		int ha = nextTok(a, &ca, &ta), hb = nextTok(b, &cb, &tb);
		if (!ha || !hb) {
			same = ha == hb;
			break;
		}
		if (!sameToken(a, &a->chunks[ca]->toks[ta], b, &b->chunks[cb]->toks[tb])) {
			same = 0;
			break;
		}
		ta++;
		tb++;
	}
	freeChunkList(a);
	freeChunkList(b);
	return same ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint QP5J(getChunkSize)(JNIEnv *env, jclass cls, jlong handle) {
	(void) env;
	(void) cls;
	Chunk *c = (Chunk *) (intptr_t) handle;
	return c ? c->size : 0;
}
