#!/usr/bin/env python3
"""Regenerates the AAR closure block of android-deps/pom.xml from android-deps/aars.txt.

Usage: python3 tools/aar-closure.py android-deps/aars.txt android-deps/pom.xml [--repo DIR]

aars.txt: one `G:A:V` a line (`G:A:V!` forces that version), `exclude G:A` drops an artifact,
`#` starts a comment. The tool walks the POMs itself (Maven cannot: AAR POMs use hard version
ranges and name AARs without <type>), takes the highest version per G:A (forced ones win),
emits every AAR with type aar and `*:*` exclusions, dependents first (aapt overlay priority),
then the plain jars reached from AARs (Maven resolves jar -> jar itself).
Downloads only through `mvn` (dependency:resolve on temporary POMs).
"""
import os
import re
import subprocess
import sys
import tempfile
import xml.etree.ElementTree as ET
import zipfile

NS = {"m": "http://maven.apache.org/POM/4.0.0"}
BEGIN = "<!-- BEGIN GENERATED AAR CLOSURE"
END = "<!-- END GENERATED AAR CLOSURE -->"


def vkey(v):
    parts = re.split(r"[.\-]", v)
    key = []
    for p in parts:
        if p.isdigit():
            key.append((1, int(p), ""))
        else:
            # pre-releases (alpha, beta, rc) sort below the release
            key.append((0, 0, p))
    return key


def vmax(a, b):
    return a if vkey(a) >= vkey(b) else b


class Repo:
    def __init__(self, root):
        self.root = root
        self.missing = set()

    def path(self, g, a, v, ext):
        return os.path.join(self.root, *g.split("."), a, v, f"{a}-{v}.{ext}")

    def fetch(self, coords, ext):
        """Downloads G:A:V of type ext (pom/aar) with mvn; missing ones are remembered."""
        todo = [c for c in coords if not os.path.exists(self.path(*c, ext)) and (c, ext) not in self.missing]
        if not todo:
            return
        batches = []
        for c in todo:  # one G:A per temporary POM
            for b in batches:
                if (c[0], c[1]) not in {(x[0], x[1]) for x in b}:
                    b.append(c)
                    break
            else:
                batches.append([c])
        for batch in batches:
            if not self._resolve(batch, ext):
                for c in batch:
                    if not os.path.exists(self.path(*c, ext)):
                        self._resolve([c], ext)
            for c in batch:
                if not os.path.exists(self.path(*c, ext)):
                    self.missing.add((c, ext))

    def _resolve(self, coords, ext):
        deps = "".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{ext}</type>"
            "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
            for g, a, v in coords)
        pom = ("<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>closure</artifactId>"
               f"<version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, "pom.xml"), "w") as f:
                f.write(pom)
            r = subprocess.run(["mvn", "-B", "-q", f"-Dmaven.repo.local={self.root}", "dependency:resolve"],
                               cwd=d, stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
        return r.returncode == 0


class Poms:
    def __init__(self, repo):
        self.repo = repo
        self.cache = {}

    def model(self, g, a, v):
        """(packaging, properties, managed {G:A: version}, deps [(g, a, v, scope, optional)])"""
        key = (g, a, v)
        if key in self.cache:
            return self.cache[key]
        self.repo.fetch([key], "pom")
        p = self.repo.path(g, a, v, "pom")
        if not os.path.exists(p):
            self.cache[key] = None
            return None
        root = ET.parse(p).getroot()
        if not root.tag.startswith("{"):
            for el in root.iter():
                el.tag = "{%s}%s" % (NS["m"], el.tag)

        def text(el, path, default=None):
            x = el.find(path, NS)
            return x.text.strip() if x is not None and x.text else default

        props, managed = {}, {}
        parent = root.find("m:parent", NS)
        if parent is not None:
            pm = self.model(text(parent, "m:groupId"), text(parent, "m:artifactId"), text(parent, "m:version"))
            if pm:
                props.update(pm[1])
                managed.update(pm[2])
        pg = text(root, "m:groupId") or (text(parent, "m:groupId") if parent is not None else g)
        pv = text(root, "m:version") or (text(parent, "m:version") if parent is not None else v)
        props.update({"project.groupId": pg, "project.version": pv, "version": pv, "pom.version": pv,
                      "project.artifactId": a})
        if parent is not None:
            props["project.parent.version"] = text(parent, "m:version")
        for el in root.findall("m:properties/*", NS):
            props[el.tag.split("}")[1]] = (el.text or "").strip()

        def sub(s):
            for _ in range(5):
                if not s or "${" not in s:
                    break
                s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
            return s

        for d in root.findall("m:dependencyManagement/m:dependencies/m:dependency", NS):
            dg, da, dv = sub(text(d, "m:groupId")), sub(text(d, "m:artifactId")), sub(text(d, "m:version"))
            if text(d, "m:scope") == "import" and dv:
                bm = self.model(dg, da, plain(dv))
                if bm:
                    for k, val in bm[2].items():
                        managed.setdefault(k, val)
            elif dv:
                managed.setdefault((dg, da), plain(dv))
        deps = []
        for d in root.findall("m:dependencies/m:dependency", NS):
            dg, da = sub(text(d, "m:groupId")), sub(text(d, "m:artifactId"))
            dv = sub(text(d, "m:version"))
            dv = plain(dv) if dv else managed.get((dg, da))
            deps.append((dg, da, dv, text(d, "m:scope", "compile"), text(d, "m:optional", "false") == "true"))
        res = (sub(text(root, "m:packaging", "jar")), props, managed, deps)
        self.cache[key] = res
        return res


def has_content(aar):
    """An .aar with more than its manifest (KMP root modules publish an empty one)."""
    if not os.path.exists(aar):
        return False
    with zipfile.ZipFile(aar) as z:
        return any(n != "AndroidManifest.xml" and not n.endswith("/") for n in z.namelist())


def plain(v):
    """[1.7.0] -> 1.7.0; [1.0,2.0) -> 1.0."""
    v = v.strip()
    if v[:1] in "[(":
        v = v[1:-1].split(",")[0].strip()
    return v


def main():
    args = sys.argv[1:]
    repo_dir = os.path.expanduser("~/.m2/repository")
    if "--repo" in args:
        i = args.index("--repo")
        repo_dir = args[i + 1]
        del args[i:i + 2]
    aars_txt, pom_xml = args
    roots, forced, excluded = [], {}, set()
    for line in open(aars_txt):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("exclude "):
            excluded.add(tuple(line.split()[1].split(":")))
            continue
        g, a, v = line.split(":")
        if v.endswith("!"):
            v = v[:-1]
            forced[(g, a)] = v
        roots.append((g, a, v))

    repo = Repo(repo_dir)
    poms = Poms(repo)
    chosen = {}
    for g, a, v in roots:
        chosen[(g, a)] = vmax(chosen.get((g, a), v), v)
    chosen.update(forced)
    # fixpoint: walk from the roots at the chosen versions, raise versions to the highest requested
    while True:
        requested = dict(chosen)
        edges, kinds, seen = {}, {}, set()
        frontier = [(g, a) for g, a, _ in roots]
        while frontier:
            repo.fetch([(g, a, requested[(g, a)]) for g, a in frontier], "pom")
            nxt = []
            for ga in frontier:
                if ga in seen:
                    continue
                seen.add(ga)
                m = poms.model(ga[0], ga[1], requested[ga])
                if m is None:
                    print(f"warning: no POM for {ga[0]}:{ga[1]}:{requested[ga]}", file=sys.stderr)
                    kinds[ga] = "missing"
                    continue
                kinds[ga] = m[0]
                edges[ga] = []
                for dg, da, dv, scope, optional in m[3]:
                    dga = (dg, da)
                    if optional or scope not in ("compile", "runtime") or dga in excluded or not dv:
                        continue
                    edges[ga].append(dga)
                    if dga not in forced:
                        requested[dga] = vmax(requested.get(dga, dv), dv)
                    if dga not in seen:
                        nxt.append(dga)
            frontier = list(dict.fromkeys(nxt))
        if requested == chosen:
            break
        chosen = requested

    # aar or jar: packaging aar and an .aar exists; a POM without a file of its own is walked only
    aar_candidates = [ga for ga in seen if kinds.get(ga) in ("aar", "pom")]
    repo.fetch([(g, a, chosen[(g, a)]) for g, a in aar_candidates], "aar")
    is_aar = {ga for ga in aar_candidates if has_content(repo.path(*ga, chosen[ga], "aar"))}
    jars = []
    for ga in seen:
        if ga in is_aar or kinds.get(ga) == "missing":
            continue
        if kinds.get(ga) in ("aar", "pom"):
            continue  # metadata-only root
        jars.append(ga)

    # topological order, dependents first
    order, state = [], {}

    def visit(ga):
        if state.get(ga) == 2:
            return
        if state.get(ga) == 1:
            return  # cycle: ignore
        state[ga] = 1
        for d in edges.get(ga, []):
            visit(d)
        state[ga] = 2
        order.append(ga)

    for g, a, _ in roots:
        visit((g, a))
    order.reverse()
    aars = [ga for ga in order if ga in is_aar]

    def dep(ga, aar):
        g, a = ga
        s = f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{chosen[ga]}</version>"
        if aar:
            s += ("<type>aar</type>\n      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                  "</exclusion></exclusions>")
        else:
            # a jar's own dependencies come through Maven, less the AARs (listed above) and the unserved
            m = poms.model(g, a, chosen[ga])
            drop = sorted({(dg, da) for dg, da, _, scope, opt in (m[3] if m else [])
                           if (dg, da) in is_aar or (dg, da) in excluded or kinds.get((dg, da)) in ("missing", "aar", "pom")})
            if drop:
                s += "\n      <exclusions>" + "".join(
                    f"<exclusion><groupId>{dg}</groupId><artifactId>{da}</artifactId></exclusion>" for dg, da in drop) + "</exclusions>"
        return s + "</dependency>\n"

    block = f"{BEGIN}: python3 tools/aar-closure.py android-deps/aars.txt android-deps/pom.xml -->\n"
    block += "".join(dep(ga, True) for ga in aars)
    block += "    <!-- plain jars reached from the AARs -->\n"
    block += "".join(dep(ga, False) for ga in sorted(jars))
    block += "    " + END
    text = open(pom_xml).read()
    start, stop = text.index(BEGIN), text.index(END) + len(END)
    open(pom_xml, "w").write(text[:start] + block + text[stop:])
    print(f"{len(roots)} roots -> {len(aars)} aar + {len(jars)} jar")


if __name__ == "__main__":
    main()
