#!/usr/bin/env python3
"""Compiles, puts every source file with a Kotlin or javac error on build-excludes.txt, repeats until green.

Usage (repo root): python3 tools/exclude-failing.py [--try-all] [--rounds N] [-- extra mvn args]
  --try-all  first bring every file of the "Not compiling yet" section back in (finds the maximal set)
Lines above the "# Not compiling yet" marker (the files kept out for good) are never touched.
Runs Maven through ../shared/mvnlock when it exists. The first error of each file added goes to
app/target/exclude-reasons.txt.
"""
import os
import re
import shutil
import subprocess
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
EXCLUDES = os.path.join(ROOT, "build-excludes.txt")
MARKER = "# Not compiling yet"
SYNCED = os.path.join(ROOT, "app", "target", "src") + os.sep


def read():
    head, files = [], set()
    if not os.path.exists(EXCLUDES):
        return head, files
    lines = open(EXCLUDES).read().splitlines()
    if MARKER in "\n".join(lines):
        i = next(n for n, l in enumerate(lines) if l.startswith(MARKER))
        head, rest = lines[:i], lines[i + 1:]
    else:
        head, rest = lines, []
    files = {l.strip() for l in rest if l.strip() and not l.startswith("#")}
    while head and not head[-1].strip():
        head.pop()
    return head, files


def group(path):
    parts = path.split("/")[2:-1]  # drop main/java and the file name
    if parts[:2] == ["fi", "selbenix"]:
        parts = parts[:5] if parts[2:3] == ["maggio"] else parts[:4]
    return "/".join(parts)


def write(head, files):
    out = list(head) + ["", MARKER + " (tools/exclude-failing.py adds; a line goes when its file compiles)"]
    last = None
    for f in sorted(files, key=lambda p: (group(p), p)):
        g = group(f)
        if g != last:
            out += ["", "# " + g]
            last = g
        out.append(f)
    open(EXCLUDES, "w").write("\n".join(out) + "\n")


KOTLIN = re.compile(r"^\[ERROR\] (?:e: )?file://(\S+?\.(?:kt|java)):\d+:\d+ (.*)")
JAVAC = re.compile(r"^\[ERROR\] (/\S+?\.java):\[\d+,\d+\] (.*)")
BACKEND = re.compile(r"File being compiled: .*?(?:file://)?(/\S+?\.kt)")


def compile_once(extra):
    cmd = ["mvn", "-B", "-o", "test-compile"] + extra
    lock = os.path.join(ROOT, "..", "shared", "mvnlock")
    if os.path.exists(lock):
        cmd = [lock] + cmd
    # stale classes of files now left out would still resolve: compile from scratch each round
    for stale in ("classes", "test-classes"):
        shutil.rmtree(os.path.join(ROOT, "app", "target", stale), ignore_errors=True)
    r = subprocess.run(cmd, cwd=ROOT, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    bad, foreign = {}, []
    for line in r.stdout.splitlines():
        m = KOTLIN.match(line) or JAVAC.match(line)
        path = m.group(1) if m else None
        if not m:
            b = BACKEND.search(line)
            path = b.group(1) if b else None
        if not path:
            continue
        if path.startswith(SYNCED):
            bad.setdefault(path[len(SYNCED):], m.group(2) if m else "backend error")
        else:
            foreign.append(line)
    return r.returncode, bad, foreign, r.stdout


def main():
    args = sys.argv[1:]
    extra = args[args.index("--") + 1:] if "--" in args else []
    rounds = int(args[args.index("--rounds") + 1]) if "--rounds" in args else 50
    head, files = read()
    if "--try-all" in args:
        files = set()
        write(head, files)
    reasons = os.path.join(ROOT, "app", "target", "exclude-reasons.txt")
    if os.path.exists(reasons):
        os.remove(reasons)
    for n in range(1, rounds + 1):
        rc, bad, foreign, log = compile_once(extra)
        if rc == 0:
            print(f"round {n}: green, {len(files)} files on the list")
            return 0
        if foreign:
            print(f"round {n}: errors outside src/ (fix by hand):\n" + "\n".join(foreign[:40]))
            return 1
        if not bad:
            print(f"round {n}: build failed without a file to blame:\n" + "\n".join(log.splitlines()[-60:]))
            return 1
        files |= set(bad)
        write(head, files)
        with open(os.path.join(ROOT, "app", "target", "exclude-reasons.txt"), "a") as f:
            f.writelines(f"{p}: {why}\n" for p, why in sorted(bad.items()))
        print(f"round {n}: +{len(bad)} files ({len(files)} on the list)", flush=True)
    return 1


if __name__ == "__main__":
    sys.exit(main())
