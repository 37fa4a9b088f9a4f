#!/usr/bin/env python3
"""Work-in-progress merge of the GameEngine pieces (deleted once GameEngine.java stands alone).

Reads src/main/java/GameEngine.java and every GameEngine.N.java still present, and writes one
GameEngine class to OUT/GameEngine.java: the imports joined, each field declared once (the first
declaration, or a later one that has an initializer where the first has none), then the static
blocks, then every method in piece order. With --markers each member is preceded by a comment
'// @piece:line' so javac's errors can be traced back. Conflicts (a field declared with two types,
a method declared twice with different bodies) are reported on stderr.
usage: tools/assemble.py OUTDIR [--markers]
"""
import os, re, sys, glob

SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "java")

def pieces():
    files = [os.path.join(SRC, "GameEngine.java")]
    more = glob.glob(os.path.join(SRC, "GameEngine.*.java"))
    files += sorted(more, key=lambda p: int(os.path.basename(p).split(".")[1]))
    return files

def scan(text):
    """Yield (kind, start, end) spans of the class body's members, at brace depth 1."""
    i, n, depth, paren = 0, len(text), 0, 0
    members, start, body_start = [], None, None
    array_init = False
    while i < n:
        c = text[i]
        if text.startswith("//", i):
            i = text.find("\n", i); i = n if i < 0 else i; continue
        if text.startswith("/*", i):
            i = text.find("*/", i) + 2; continue
        if c in "\"'":
            j = i + 1
            while text[j] != c:
                j += 2 if text[j] == "\\" else 1
            i = j + 1; continue
        if c == "{":
            if depth == 1 and "=" in strip_comments(text[start:i]):
                array_init = True
            depth += 1
            if depth == 1:
                body_start = i + 1; start = i + 1
        elif c == "}":
            depth -= 1
            if depth == 1 and array_init:
                array_init = False
            elif depth == 1 and paren == 0:
                members.append(("block", start, i + 1)); start = i + 1
            elif depth == 0:
                return body_start, i, members
        elif c == "(":
            paren += 1
        elif c == ")":
            paren -= 1
        elif c == ";" and depth == 1:
            members.append(("decl", start, i + 1)); start = i + 1
        i += 1
    raise SystemExit("unbalanced braces")

def strip_comments(s):
    s = re.sub(r"/\*.*?\*/", " ", s, flags=re.S)
    return re.sub(r"//[^\n]*", " ", s)

def split_top(s, sep=","):
    out, depth, cur = [], 0, ""
    for ch in s:
        if ch in "([{": depth += 1
        if ch in ")]}": depth -= 1
        if ch == sep and depth == 0:
            out.append(cur); cur = ""
        else:
            cur += ch
    return out + [cur]

MODS = {"static", "final", "private", "public", "protected", "volatile", "transient"}

def parse_field(code):
    """code: declaration without comments and trailing ';'. Returns (mods, type, [(name, init)])."""
    words = code.strip().split()
    mods = []
    while words and words[0] in MODS:
        mods.append(words.pop(0))
    rest = " ".join(words)
    m = re.match(r"([\w.]+(?:\s*<[^>]*>)?(?:\s*\[\s*\])*)\s+(.*)$", rest, re.S)
    typ, decls = m.group(1), m.group(2)
    out = []
    for d in split_top(decls):
        name, _, init = d.partition("=")
        name = name.strip(); dims = ""
        while name.endswith("]"):
            name = name[:name.rindex("[")].strip(); dims += "[]"
        out.append((name, init.strip() or None, re.sub(r"\s+", "", typ) + dims))
    return mods, typ, out

def main():
    out_dir = sys.argv[1]; markers = "--markers" in sys.argv
    imports, fields, statics, methods = [], [], [], []
    for path in pieces():
        tag = os.path.basename(path)[len("GameEngine"):-len(".java")].strip(".") or "main"
        text = open(path, encoding="utf-8").read()
        for line in text.splitlines():
            if line.startswith("import ") and line.strip() not in imports:
                imports.append(line.strip())
        body_start, body_end, members = scan(text)
        for kind, s, e in members:
            chunk = text[s:e]
            lead = len(chunk) - len(chunk.lstrip("\n"))
            chunk = chunk[lead:].rstrip() if False else chunk.lstrip("\n")
            line = text.count("\n", 0, s + lead) + 1
            code = strip_comments(chunk).strip()
            if not code or code == ";":
                continue
            item = (tag, line, chunk)
            if kind == "decl" and "(" not in code.split("=")[0]:
                fields.append(item + (parse_field(code[:-1]),))
            elif re.match(r"static\s*\{", code):
                statics.append(item)
            else:
                methods.append(item)
    chosen, types = {}, {}
    for idx, (tag, line, chunk, (mods, typ, decls)) in enumerate(fields):
        for name, init, t in decls:
            types.setdefault(name, set()).add((t, tag))
            if name not in chosen or (init and not fields[chosen[name]][3][2][[d[0] for d in fields[chosen[name]][3][2]].index(name)][1]):
                chosen[name] = idx
    for name, ts in types.items():
        if len({t for t, _ in ts}) > 1:
            print("TYPE CONFLICT %s %s" % (name, sorted(ts, key=lambda x: x[1])), file=sys.stderr)
    head_text = open(pieces()[0], encoding="utf-8").read()
    b0, _, _ = scan(head_text)
    last_import = head_text.rfind("\nimport ", 0, head_text.find("class GameEngine"))
    out = ["\n".join(imports), head_text[head_text.find("\n", last_import + 1) + 1:b0]]
    def emit(tag, line, chunk):
        if markers:
            out.append("  // @%s:%d" % (tag, line))
        out.append(chunk.rstrip())
    for idx, (tag, line, chunk, (mods, typ, decls)) in enumerate(fields):
        mine = [d for d in decls if chosen[d[0]] == idx]
        if len(mine) == len(decls):
            emit(tag, line, chunk)
        elif mine:
            emit(tag, line, "    %s %s %s;" % (" ".join(mods), typ, ", ".join(
                n + (" = " + i if i else "") for n, i, _ in mine)))
    for item in statics:
        emit(*item)
    seen = {}
    for tag, line, chunk in methods:
        code = strip_comments(chunk)
        sig = re.sub(r"\s+", " ", code[:code.find("{") if "{" in code else len(code)]).strip()
        m = re.search(r"(\w+)\s*\(([^)]*)\)", sig)
        key = (m.group(1), tuple(re.sub(r"\s+\w+$", "", p.strip()).replace(" ", "") for p in m.group(2).split(",") if p.strip())) if m else sig
        body = re.sub(r"\s+", "", code)
        if key in seen:
            if seen[key][2] != body:
                print("DUPLICATE METHOD %s: %s:%d and %s:%d" % (key, seen[key][0], seen[key][1], tag, line), file=sys.stderr)
            continue
        seen[key] = (tag, line, body)
        emit(tag, line, chunk)
    out.append("}")
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, "GameEngine.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")

main()
