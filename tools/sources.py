#!/usr/bin/env python3
"""Lays out target/src-main, the main source root that the build compiles: a link to every file under
src/main/java except those named in tools/left-out.txt (the first commit's sources still left out of
the build; one path a line, relative to src/main/java; '#' starts a comment)."""
import os, shutil, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(root, 'src', 'main', 'java')
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, 'target', 'src-main')
left = set()
for line in open(os.path.join(root, 'tools', 'left-out.txt')):
    line = line.split('#')[0].strip()
    if line:
        left.add(line)
shutil.rmtree(out, ignore_errors=True)
for d, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(d, f), src)
        if rel in left:
            continue
        os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
        os.symlink(os.path.join(d, f), os.path.join(out, rel))
