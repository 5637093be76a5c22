#!/usr/bin/env python3
# Counts the first commit's source files that the build compiles at their first path (README).
import subprocess, re, os, fnmatch
first = subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[0]
files = [l for l in subprocess.run(['git','ls-tree','-r','--name-only',first],capture_output=True,text=True).stdout.splitlines() if re.search(r'\.(kt|java)$', l)]
pats = [l.strip() for l in open('build-excludes.txt') if l.strip() and not l.startswith('#')]
def excluded(p):
    rel = p[len('src/'):] if p.startswith('src/') else p
    for pt in pats:
        rx = re.escape(pt).replace(r'\*\*/', '(.*/)?').replace(r'\*\*', '.*').replace(r'\*', '[^/]*').replace(r'\?', '.')
        if re.fullmatch(rx, rel): return True
    return False
src = [f for f in files if f.startswith('src/main/java')]
exist = [f for f in src if os.path.exists(f)]
inb = [f for f in exist if not excluded(f)]
print(len(src), 'first-commit sources;', len(exist), 'still at their path;', len(inb), 'in the build')
