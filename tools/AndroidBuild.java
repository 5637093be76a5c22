// Android build steps for the Maven build, JDK only: java tools/AndroidBuild.java explode|resources ...
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Two build steps, chosen by the first argument. explode unpacks AAR archives into one folder per
 * AAR plus a single merged classes folder. resources runs aapt twice, a probe pass and a final
 * pass, then writes an R class for each AAR package, the data-binding glue and a test config. Both
 * steps reuse earlier output where a marker file shows it is current.
 */
public class AndroidBuild {

    /**
     * The resources options are key=value pairs split at the first '=', so "res=a:b" gives key res
     * and value "a:b". A repeated key keeps its last value, and an argument without '=' makes
     * substring throw. explode needs three paths and takes an optional fourth.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("explode")) {
            explode(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]), args.length > 4 ? Paths.get(args[4]) : null);
        } else if (args.length > 0 && args[0].equals("resources")) {
            Map<String, String> opts = new LinkedHashMap<>();
            for (int i = 1; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                opts.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
            new Resources(opts).run();
        } else {
            System.err.println("usage: explode <aar-files> <aar-dir> <classes-dir> [aar-order.txt] | resources key=value...");
            System.exit(2);
        }
    }

    // ---------------------------------------------------------------- explode

    /** Unzips each AAR (all but classes.jar) and merges classes.jar + libs/*.jar into classesDir. */
    static void explode(Path aarFiles, Path aarDir, Path classesDir, Path order) throws IOException {
        Files.createDirectories(classesDir);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarFiles)) {
            // Sorting by path fixes the merge order. Since mergeJar keeps the first copy of each
            // path, when two AARs hold the same class, the AAR whose file name sorts first wins.
            // The order file below only filters this list and never reorders it.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        if (order != null) { // only the AARs of the current closure (aar-files may hold stale copies)
            Set<String> names = new HashSet<>();
            // Entries are split on ':' or newlines and cut down to file names, so a classpath of
            // full paths such as "/r/x/lib.aar:/r/y/other.aar" matches the bare names listed from
            // aarFiles.
            for (String e : Files.readString(order).trim().split("[:\n]")) names.add(Paths.get(e.trim()).getFileName().toString());
            aars.removeIf(p -> !names.contains(p.getFileName().toString()));
        }
        Path marker = classesDir.resolve("META-INF/exploded-aars.txt");
        String list = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining("\n"));
        // The marker holds the kept names joined by newlines. The check compares names only, so
        // the same names in the same order skip all unpacking.
        if (Files.exists(marker) && Files.readString(marker).equals(list)) {
            System.out.println("[explode] " + aars.size() + " AARs up to date");
            return;
        }
        // Clearing the whole folder matters because merged files are never overwritten; otherwise
        // classes of an AAR that left the set would stay. It also removes the marker, so a run
        // that fails part-way leaves none and the next run starts over.
        deleteTree(classesDir); // the AAR set changed: start over
        Files.createDirectories(classesDir);
        // Service files from every jar are gathered here and written once at the end, because each
        // one is the concatenation of all copies rather than a first-wins file. The tree map only
        // fixes the write order.
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        int classes = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarDir.resolve(name);
            deleteTree(out);
            Files.createDirectories(out);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    // classes.jar and any jar under libs/ are merged into classesDir rather than
                    // copied. Everything else, such as res, R.txt and AndroidManifest.xml, lands
                    // in the AAR's own folder.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            classes += mergeJar(in, classesDir, services);
                        }
                        continue;
                    }
                    Path target = out.resolve(n).normalize();
                    // After normalizing, an entry name such as "../x" would resolve outside out;
                    // such entries are skipped.
                    if (!target.startsWith(out)) continue;
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
            Path target = classesDir.resolve(s.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, s.getValue().toByteArray());
        }
        Files.createDirectories(marker.getParent());
        // The marker is written only after every AAR and service file is done.
        Files.writeString(marker, list);
        System.out.println("[explode] " + aars.size() + " AARs, " + classes + " classes");
    }

    /**
     * Copies the entries of one jar stream into classesDir and returns how many .class files it
     * actually wrote; files already present are not counted. Service files go into the shared
     * buffers instead. Each jar's copy is followed by a newline, so the last line of one jar and
     * the first line of the next stay apart.
     */
    static int mergeJar(InputStream jar, Path classesDir, Map<String, ByteArrayOutputStream> services) throws IOException {
        int count = 0;
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            byte[] data = zin.readAllBytes();
            if (n.startsWith("META-INF/services/")) {
                ByteArrayOutputStream buf = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                buf.write(data);
                buf.write('\n');
                continue;
            }
            Path target = classesDir.resolve(n).normalize();
            // The existence check makes the first writer win: a later copy of the same path is
            // skipped and not counted.
            if (!target.startsWith(classesDir) || Files.exists(target)) continue; // first AAR wins
            Files.createDirectories(target.getParent());
            Files.write(target, data);
            if (n.endsWith(".class")) count++;
        }
        return count;
    }

    /**
     * Walking yields parents before children. Reverse order puts each file ahead of its folder, so
     * every folder is already empty when Files.delete reaches it. A missing path is a no-op.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    // ---------------------------------------------------------------- resources

    static final class Resources {
        /**
         * The parsed options. The keys read are manifest, res, aars, order, out, framework,
         * frameworkApi, aapt, endpoint, pinFrom, assets, extraPackages, dataBindingSrc and
         * testConfig.
         */
        final Map<String, String> o;
        final Path out;
        final String framework;
        /**
         * Resource folders qualified with a higher version, such as values-v31 when this is 29,
         * are dropped whole by fixRes.
         */
        final int frameworkApi;
        /** public framework resources, "type/name" */
        final Set<String> frameworkPublic = new HashSet<>();

        Resources(Map<String, String> opts) {
            o = opts;
            out = Paths.get(opts.getOrDefault("out", "target")).toAbsolutePath();
            framework = opts.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
            frameworkApi = Integer.parseInt(opts.getOrDefault("frameworkApi", "29"));
        }

        /**
         * The steps depend on each other's order. The public framework names must load before
         * fixRes filters attrs, the fixed AAR copies must exist before the probe pass, and the
         * final R.txt must exist before the AAR R classes are written.
         */
        void run() throws Exception {
            long t0 = System.currentTimeMillis();
            Path manifest = Paths.get(o.get("manifest")).toAbsolutePath();
            // The package is read by regex from the manifest text; it is null when no package
            // attribute is found.
            String pkg = attr(Files.readString(manifest), "package");
            loadFrameworkPublic();

            // 1. resource dirs in priority order: generated, own res, then the AARs (dependents first)
            List<Path> resDirs = new ArrayList<>();
            if (o.containsKey("endpoint")) resDirs.add(writeGenerated(o.get("endpoint")));
            // res is required, since a missing key makes split throw. Colon-separated entries that
            // are not folders are skipped.
            for (String r : o.get("res").split(":")) if (Files.isDirectory(Paths.get(r))) resDirs.add(Paths.get(r).toAbsolutePath());
            List<Aar> aars = aarsInOrder();
            Path fixedRoot = out.resolve("aar-res");
            Map<String, String> macros = new HashMap<>();
            // Macros from all AARs are gathered before any file is rewritten, so a file may use a
            // macro defined in another AAR. For a name defined twice, the AAR later in order wins.
            for (Aar a : aars) if (a.res != null) collectMacros(a.res, macros);
            for (Aar a : aars) {
                if (a.res == null) continue;
                Path fixed = fixedRoot.resolve(a.name).resolve("res");
                Path marker = fixedRoot.resolve(a.name).resolve(".fixed");
                // The .fixed marker is written only after fixRes finishes, so an interrupted copy
                // is cleared and redone. A finished copy is reused as it is by later runs.
                if (!Files.exists(marker)) {
                    deleteTree(fixed.getParent());
                    Files.createDirectories(fixed);
                    fixRes(a.res, fixed, macros);
                    Files.writeString(marker, "ok");
                }
                resDirs.add(fixed);
            }

            // 2. pin the hand-written R ids: a first pass gives the names the res dirs define
            List<String> pinFrom = o.containsKey("pinFrom") && !o.get("pinFrom").isEmpty()
                    ? Arrays.asList(o.get("pinFrom").split(":")) : List.of();
            Path pinned = out.resolve("pinned-res");
            deleteTree(pinned);
            // The probe run builds no APK and writes its R.txt and sources to a scratch folder. It
            // is used only for its set of defined "type/name" keys, so that public.xml names only
            // resources the res folders define.
            if (!pinFrom.isEmpty()) {
                Path probe = out.resolve("aapt-probe");
                deleteTree(probe);
                Files.createDirectories(probe);
                aapt(manifest, List.of(), resDirs, null, null, probe, probe, null);
                Map<String, Long> defined = readSymbols(probe.resolve("R.txt")).ints;
                writePublicXml(pinFrom, defined.keySet(), pinned.resolve("values/public.xml"));
                deleteTree(probe);
            }

            // 3. the real run: resource APK, R for the manifest package and the extra packages
            Path gen = out.resolve("generated-sources/aapt");
            deleteTree(gen);
            Files.createDirectories(gen);
            List<Path> all = new ArrayList<>();
            // The pinned public.xml folder goes first in the -S list, ahead of every other folder.
            if (!pinFrom.isEmpty()) all.add(pinned);
            all.addAll(resDirs);
            String assets = o.get("assets");
            // assets is passed only when it names an existing folder. The final R.txt and
            // resources.ap_ go to out, and the R sources for the manifest package and each extra
            // package go to gen.
            aapt(manifest, List.of(), all, assets != null && Files.isDirectory(Paths.get(assets)) ? Paths.get(assets) : null,
                    o.getOrDefault("extraPackages", ""), gen, out, out.resolve("resources.ap_"));

            // 4. an R class for each AAR package, with the values of the final table
            Symbols fin = readSymbols(out.resolve("R.txt"));
            // These are the packages aapt already wrote an R for. split drops trailing empty
            // parts, so with pkg "a.b" and no extra packages, "a.b:" gives just {"a.b"}.
            Set<String> written = new HashSet<>(Arrays.asList((pkg + ":" + o.getOrDefault("extraPackages", "")).split(":")));
            int lost = 0, rClasses = 0;
            for (Aar a : aars) {
                // written.add also skips a second AAR whose package was already handled, so the
                // first AAR in order writes that package's R.
                if (a.rTxt == null || a.pkg == null || !written.add(a.pkg)) continue;
                List<String> lines = Files.readAllLines(a.rTxt);
                // An R.txt holding only blank lines yields no R class.
                if (lines.stream().noneMatch(l -> !l.isBlank())) continue;
                lost += writeAarR(a, lines, fin, gen);
                rClasses++;
            }
            if (lost > 0) System.out.println("[resources] " + lost + " AAR symbols have no resource after the aapt v1 fixes (value 0)");

            // 5. what the data-binding compiler would generate for the app module
            if (o.containsKey("dataBindingSrc")) writeDataBinding(pkg, Paths.get(o.get("dataBindingSrc")), gen);

            // 6. Robolectric's test config
            if (o.containsKey("testConfig")) {
                Path cfg = Paths.get(o.get("testConfig"));
                Files.createDirectories(cfg.getParent());
                // The file points at the manifest and at resources.ap_ from step 3, so it only
                // holds once the final aapt run has succeeded.
                Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                        + "android_resource_apk=" + out.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + pkg + "\n");
            }
            System.out.println("[resources] " + resDirs.size() + " res dirs, R for " + pkg + " + " + rClasses
                    + " AAR packages in " + (System.currentTimeMillis() - t0) + " ms");
        }

        /** androidx.databinding.DataBindingComponent and the app's DataBinderMapperImpl (merges the module mappers). */
        void writeDataBinding(String pkg, Path src, Path gen) throws IOException {
            Path dir = gen.resolve("androidx/databinding");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("DataBindingComponent.java"), "// generated by tools/AndroidBuild.java (the data-binding compiler's output)\n"
                    + "package androidx.databinding;\n\npublic interface DataBindingComponent {\n}\n");
            // The app's own mapper is chosen when the sources hold one at the package path; for
            // pkg "a.b" that is dataBindingSrc/a/b/DataBinderMapperImpl.java. Otherwise the
            // baseAdapters mapper is used. MergedDataBinderMapper sits in the same package as the
            // generated class, so no import is written.
            boolean appMapper = Files.exists(src.resolve(pkg.replace('.', '/')).resolve("DataBinderMapperImpl.java"));
            String mapper = appMapper ? pkg + ".DataBinderMapperImpl" : "androidx.databinding.library.baseAdapters.DataBinderMapperImpl";
            Files.writeString(dir.resolve("DataBinderMapperImpl.java"), "// generated by tools/AndroidBuild.java (the data-binding compiler's output)\n"
                    + "package androidx.databinding;\n\npublic class DataBinderMapperImpl extends MergedDataBinderMapper {\n"
                    + "    DataBinderMapperImpl() {\n        addMapper(new " + mapper + "());\n    }\n}\n");
        }

        /**
         * Writes one untranslatable string resource holding the endpoint text exactly as given,
         * and returns the folder, which run puts first among the res folders.
         */
        Path writeGenerated(String endpoint) throws IOException {
            Path dir = out.resolve("generated-res");
            Files.createDirectories(dir.resolve("values"));
            Files.writeString(dir.resolve("values/standin.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<!-- generated by the build: the app's server endpoint points at the stand-in server -->\n<resources>\n"
                    + "    <string name=\"m_distribution_service_endpoint\" translatable=\"false\">" + endpoint + "</string>\n"
                    + "</resources>\n");
            return dir;
        }

        /**
         * Runs aapt package with one -S per folder, in list order. -m creates package folders
         * under -J, and --non-constant-id makes the generated R fields non-final, like those
         * writeAarR writes. With apk null no -F is passed, so no APK is built.
         */
        void aapt(Path manifest, List<String> extra, List<Path> res, Path assets, String extraPackages, Path javaOut,
                  Path symbolsOut, Path apk) throws IOException, InterruptedException {
            List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                    "--auto-add-overlay", "--non-constant-id", "-M", manifest.toString(), "-I", framework));
            for (Path r : res) { cmd.add("-S"); cmd.add(r.toString()); }
            if (assets != null) { cmd.add("-A"); cmd.add(assets.toString()); }
            if (extraPackages != null && !extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(extraPackages); }
            cmd.add("-J"); cmd.add(javaOut.toString());
            if (apk != null) { cmd.add("-F"); cmd.add(apk.toString()); }
            cmd.add("--output-text-symbols"); cmd.add(symbolsOut.toString());
            cmd.addAll(extra);
            // Standard error is merged into standard output and read to the end before waitFor, so
            // aapt cannot stall on a full pipe. The log is printed only for a non-zero exit code.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            if (rc != 0) {
                System.err.println(log);
                throw new IOException("aapt failed (rc=" + rc + ")");
            }
        }

        /**
         * Collects the framework's "type/name" entries once and caches them in
         * out/framework-public.txt; later runs read the cache and skip the dump. Only spec lines
         * with bit 0x40000000 set in their flags are kept: "spec resource 0x01010000
         * android:attr/theme: flags=0x40000000" adds "attr/theme".
         */
        void loadFrameworkPublic() throws IOException, InterruptedException {
            Path cache = out.resolve("framework-public.txt");
            if (!Files.exists(cache)) {
                Process p = new ProcessBuilder(o.getOrDefault("aapt", "aapt"), "dump", "resources", framework).redirectErrorStream(true).start();
                List<String> names = new ArrayList<>();
                Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+): flags=0x([0-9a-f]+)");
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) {
                        Matcher m = spec.matcher(l);
                        if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) names.add(m.group(1) + "/" + m.group(2));
                    }
                }
                int rc = p.waitFor();
                if (rc != 0) throw new IOException("aapt dump resources failed (rc=" + rc + ")");
                Files.createDirectories(out);
                Files.write(cache, names);
            }
            frameworkPublic.addAll(Files.readAllLines(cache));
        }

        // ------------------------------------------------ AARs

        static final class Aar {
            String name, pkg;
            Path res, rTxt;
        }

        /**
         * Gives one entry per AAR folder, in the order file's order when that file exists,
         * skipping entries not ending in .aar, and otherwise in name order. This order sets res
         * priority, macro overrides and which AAR writes a shared package's R. Names with no
         * folder are skipped, and res, rTxt and pkg stay null when the folder lacks them.
         */
        List<Aar> aarsInOrder() throws IOException {
            Path dir = Paths.get(o.get("aars"));
            List<String> names = new ArrayList<>();
            if (o.containsKey("order") && Files.exists(Paths.get(o.get("order")))) {
                for (String e : Files.readString(Paths.get(o.get("order"))).trim().split("[:\n]")) {
                    String n = Paths.get(e.trim()).getFileName().toString();
                    if (n.endsWith(".aar")) names.add(n.substring(0, n.length() - 4));
                }
            } else {
                try (Stream<Path> s = Files.list(dir)) { s.map(p -> p.getFileName().toString()).sorted().forEach(names::add); }
            }
            List<Aar> aars = new ArrayList<>();
            for (String n : names) {
                Path d = dir.resolve(n);
                if (!Files.isDirectory(d)) continue;
                Aar a = new Aar();
                a.name = n;
                if (Files.isDirectory(d.resolve("res"))) a.res = d.resolve("res");
                if (Files.exists(d.resolve("R.txt"))) a.rTxt = d.resolve("R.txt");
                if (Files.exists(d.resolve("AndroidManifest.xml"))) a.pkg = attr(Files.readString(d.resolve("AndroidManifest.xml")), "package");
                aars.add(a);
            }
            return aars;
        }

        static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");

        /**
         * Scans only the xml files whose parent folder name starts with "values", at any depth
         * under res.
         */
        void collectMacros(Path res, Map<String, String> macros) throws IOException {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path p : s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = MACRO.matcher(Files.readString(p));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
        }

        /** Copies res to target with the edits that aapt v1 needs (see build-recipe). */
        void fixRes(Path res, Path target, Map<String, String> macros) throws IOException {
            List<Path> dirs;
            try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).collect(Collectors.toList()); }
            for (Path dir : dirs) {
                String dname = dir.getFileName().toString();
                // The version qualifier must be followed by '-' or the end of the name.
                // "values-v31" and "layout-sw600dp-v13" both match; with frameworkApi 29 only the
                // first is skipped.
                Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(dname);
                if (v.find() && Integer.parseInt(v.group(1)) > frameworkApi) continue;
                // values and values-<qualifier> folders get fixValues, xml in every other folder
                // gets fixXml, and non-xml files are copied unchanged.
                boolean values = dname.equals("values") || dname.startsWith("values-");
                List<Path> files;
                try (Stream<Path> s = Files.list(dir)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
                for (Path f : files) {
                    Path t = target.resolve(dname).resolve(f.getFileName().toString());
                    Files.createDirectories(t.getParent());
                    if (!f.toString().endsWith(".xml")) {
                        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                        continue;
                    }
                    String text = Files.readString(f);
                    text = replaceMacros(text, macros);
                    text = values ? fixValues(text) : fixXml(text);
                    Files.writeString(t, text);
                }
            }
        }

        String replaceMacros(String text, Map<String, String> macros) {
            text = MACRO.matcher(text).replaceAll("");
            if (!text.contains("@macro/")) return text;
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(sb);
            return sb.toString();
        }

        /**
         * Only names loaded by loadFrameworkPublic count, so before it runs every attr counts as
         * not public.
         */
        boolean publicAttr(String name) { return frameworkPublic.contains("attr/" + name); }

        String fixValues(String text) {
            // <id name="x"/> -> <item name="x" type="id"/>
            text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
            text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item name=\"$1\" type=\"id\"/>");
            // <dimen>30%</dimen> -> fraction item
            text = text.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // style items for non-public framework attrs
            Matcher m = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL).matcher(text);
            // An item naming a framework attr is kept only when that attr is public; otherwise the
            // whole item, up to the first </item>, is removed. <item name="android:foo">1</item>
            // disappears when "attr/foo" is not in the set.
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(publicAttr(m.group(1)) ? m.group() : ""));
            m.appendTail(sb);
            text = sb.toString();
            // declare-styleable: android: attrs without format, only public ones, no duplicates
            Matcher ds = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL).matcher(text);
            sb = new StringBuilder();
            // Inside each declare-styleable, the first attr of each name is kept and later ones
            // are dropped. android: attrs become a bare <attr name="android:x"/>, or are dropped
            // when not public, and other attrs stay as written.
            while (ds.find()) {
                String body = ds.group(2);
                Set<String> seen = new HashSet<>();
                Matcher a = Pattern.compile("<attr(\\s[^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
                StringBuilder b = new StringBuilder();
                while (a.find()) {
                    String name = attr(a.group(1), "name"), rep = a.group();
                    // An attr without a name gets no replacement, so the next appendReplacement or
                    // appendTail copies it unchanged.
                    if (name == null) continue;
                    if (!seen.add(name)) rep = "";
                    else if (name.startsWith("android:")) rep = publicAttr(name.substring(8)) ? "<attr name=\"" + name + "\"/>" : "";
                    a.appendReplacement(b, Matcher.quoteReplacement(rep));
                }
                a.appendTail(b);
                ds.appendReplacement(sb, Matcher.quoteReplacement(ds.group(1) + b + ds.group(3)));
            }
            ds.appendTail(sb);
            return sb.toString();
        }

        String fixXml(String text) {
            // A plain @id/ reference becomes @+id/, so an id referenced in this file is created
            // here even if no other file defines it.
            text = text.replace("\"@id/", "\"@+id/");
            // XML attributes android:x="..." where x is no public framework attr
            Matcher m = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"[^\"]*\"").matcher(text);
            // Each android:x="..." attribute is removed together with its leading whitespace when
            // x is not a public framework attr.
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(publicAttr(m.group(1)) ? m.group() : ""));
            m.appendTail(sb);
            return sb.toString();
        }

        // ------------------------------------------------ symbols and R classes

        static final class Symbols {
            /**
             * For the final table, ints maps each "type/name" to its id. In styleable ints the
             * value is an index into the array.
             */
            final Map<String, Long> ints = new LinkedHashMap<>();          // "type/name" -> value
            final Map<String, long[]> arrays = new LinkedHashMap<>();      // "styleable/name" -> values
        }

        /**
         * Reads R.txt lines of the forms "int type name value" and "int[] styleable name { a, b
         * }". The split stops at four parts, so an array body stays whole. Long.decode accepts
         * both 0x hex and decimal, lines with fewer parts are skipped, and an empty body gives an
         * empty array.
         */
        static Symbols readSymbols(Path rTxt) throws IOException {
            Symbols s = new Symbols();
            for (String l : Files.readAllLines(rTxt)) {
                String[] p = l.trim().split("\\s+", 4);
                if (p.length < 4) continue;
                if (p[0].equals("int")) {
                    s.ints.put(p[1] + "/" + p[2], Long.decode(p[3]));
                } else if (p[0].equals("int[]")) {
                    String body = p[3].replaceAll("[{}\\s]", "");
                    s.arrays.put(p[1] + "/" + p[2], body.isEmpty() ? new long[0]
                            : Arrays.stream(body.split(",")).mapToLong(Long::decode).toArray());
                }
            }
            return s;
        }

        /** Writes <pkg>.R with the AAR's symbols and the final values; returns the count of symbols without a value. */
        int writeAarR(Aar a, List<String> lines, Symbols fin, Path gen) throws IOException {
            Map<String, StringBuilder> classes = new TreeMap<>();
            int lost = 0;
            // attr value in the AAR's own table -> attr name (to rebuild styleables)
            Map<Long, String> aarAttrs = new HashMap<>();
            // Maps an attr value in the AAR's R.txt back to its name, as a fallback when no child
            // line names an index. When every value is 0x0, the last attr read holds that one
            // entry.
            for (String l : lines) {
                String[] p = l.trim().split("\\s+", 4);
                if (p.length == 4 && p[0].equals("int") && p[1].equals("attr")) aarAttrs.put(Long.decode(p[3]), p[2]);
            }
            // styleable children by array and index: AAR R.txt files may give every attr the value 0x0,
            // so an array's attrs are known by the names of its children, not by their values
            Map<String, Map<Integer, String>> children = new HashMap<>();
            String arrayName = null;
            for (String l : lines) {
                String[] p = l.trim().split("\\s+", 4);
                if (p.length < 4 || !p[1].equals("styleable")) continue;
                // Child lines are credited to the last array line seen, so each array's children
                // must follow it. "int[] styleable Foo { 0x0, 0x0 }" followed by "int styleable
                // Foo_bar 1" records index 1 as attr "bar".
                if (p[0].equals("int[]")) { arrayName = p[2]; continue; }
                if (arrayName != null && p[2].startsWith(arrayName + "_")) {
                    children.computeIfAbsent(arrayName, k -> new HashMap<>()).put(Integer.decode(p[3]), p[2].substring(arrayName.length() + 1));
                }
            }
            String currentArray = null;
            Map<Integer, Integer> reindex = Map.of();
            for (String l : lines) {
                String[] p = l.trim().split("\\s+", 4);
                if (p.length < 4) continue;
                String type = p[1], name = p[2];
                StringBuilder c = classes.computeIfAbsent(type, k -> new StringBuilder());
                if (p[0].equals("int[]")) {
                    String body = p[3].replaceAll("[{}\\s]", "");
                    long[] values = body.isEmpty() ? new long[0] : Arrays.stream(body.split(",")).mapToLong(Long::decode).toArray();
                    // framework attrs keep their ids, own attrs take the final value; sorted, re-indexed
                    List<long[]> kept = new ArrayList<>(); // {value, old index}
                    for (int i = 0; i < values.length; i++) {
                        long v = values[i];
                        // Ids whose top byte is 0x01 are framework attrs and keep their value.
                        if ((v >>> 24) == 0x01) { kept.add(new long[]{v, i}); continue; }
                        String an = children.getOrDefault(name, Map.of()).getOrDefault(i, aarAttrs.get(v));
                        Long fv = an == null ? null : fin.ints.get("attr/" + an);
                        // An own attr with no known name or no final id is left out of the array
                        // and counted as lost; its child field then gets index 0 below.
                        if (fv == null) { lost++; continue; }
                        kept.add(new long[]{fv, i});
                    }
                    // Sorting by id and recording each old index's new position keeps the child
                    // fields pointing at their attrs. {0x7f030002 at 0, 0x01010034 at 1} becomes
                    // {0x01010034, 0x7f030002} with map {1→0, 0→1}. The array name and map are
                    // kept for the child lines that follow.
                    kept.sort(Comparator.comparingLong(x -> x[0]));
                    Map<Integer, Integer> map = new HashMap<>();
                    StringBuilder arr = new StringBuilder();
                    for (int i = 0; i < kept.size(); i++) {
                        map.put((int) kept.get(i)[1], i);
                        if (i > 0) arr.append(", ");
                        arr.append(String.format("0x%08x", kept.get(i)[0]));
                    }
                    c.append("    public static int[] ").append(name).append(" = { ").append(arr).append(" };\n");
                    currentArray = name;
                    reindex = map;
                } else if (type.equals("styleable")) {
                    // A child line takes the new position of its old index in the last array. A
                    // child of a dropped attr, or of another array, falls back to 0 and counts as
                    // lost.
                    Integer idx = currentArray != null && name.startsWith(currentArray + "_") ? reindex.get(Integer.decode(p[3])) : null;
                    if (idx == null) { lost++; idx = 0; }
                    c.append("    public static int ").append(name).append(" = ").append(idx).append(";\n");
                } else {
                    // Other symbols take their id from the final table, or 0 when the final run no
                    // longer defines them.
                    Long v = fin.ints.get(type + "/" + name);
                    if (v == null) { lost++; v = 0L; }
                    c.append("    public static int ").append(name).append(" = ").append(String.format("0x%08x", v)).append(";\n");
                }
            }
            // Inner classes come out in type-name order because classes is a tree map. Their
            // fields are non-final, like the R classes aapt writes with --non-constant-id.
            StringBuilder src = new StringBuilder("// generated by tools/AndroidBuild.java\npackage " + a.pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> e : classes.entrySet()) {
                src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
            }
            src.append("}\n");
            Path f = gen.resolve(a.pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src);
            return lost;
        }

        /** public.xml for every id of the hand-written R.java files whose name the res dirs define. */
        void writePublicXml(List<String> rFiles, Set<String> defined, Path target) throws IOException {
            // The current inner class is taken from each class header line; the outer "public
            // final class R" lacks "static" and does not match. Fields may be decimal or hex,
            // int[] fields never match, and the styleable class is skipped because its ints are
            // indices.
            Pattern cls = Pattern.compile("public\\s+static\\s+final\\s+class\\s+(\\w+)");
            Pattern field = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
            Map<String, String> pins = new TreeMap<>();
            int total = 0;
            for (String rf : rFiles) {
                String type = null;
                for (String l : Files.readAllLines(Paths.get(rf))) {
                    Matcher c = cls.matcher(l);
                    if (c.find()) type = c.group(1);
                    Matcher f = field.matcher(l);
                    if (type != null && !type.equals("styleable") && f.find()) {
                        total++;
                        String key = type + "/" + f.group(1);
                        // Ids are normalized to 0x%08x, so 2131034112 and 0x7f050000 compare
                        // equal. The first id for a key is kept, and a different later one is only
                        // reported.
                        String id = String.format("0x%08x", Long.decode(f.group(2)));
                        String prev = pins.putIfAbsent(key, id);
                        if (prev != null && !prev.equals(id)) System.out.println("[resources] warning: " + key + " has two ids: " + prev + ", " + id);
                    }
                }
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            int count = 0;
            for (Map.Entry<String, String> e : pins.entrySet()) {
                // Keys the probe run did not define are left out and only counted in the summary
                // line.
                if (!defined.contains(e.getKey())) continue;
                String[] tn = e.getKey().split("/");
                // an id that only layouts create (@+id) counts as undefined for <public>: define it here too
                if (tn[0].equals("id")) xml.append("  <item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
                xml.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1]).append("\" id=\"").append(e.getValue()).append("\"/>\n");
                count++;
            }
            xml.append("</resources>\n");
            Files.createDirectories(target.getParent());
            Files.writeString(target, xml);
            System.out.println("[resources] pinned " + count + " of " + pins.size() + " hand-written ids"
                    + (count < pins.size() ? " (" + (pins.size() - count) + " not defined in res yet)" : ""));
        }

        /**
         * Finds the first name="value" whose name is preceded by whitespace, so "android:name"
         * does not match name. ' name="android:textSize" format="dimension"' gives
         * "android:textSize". An empty value or no match gives null.
         */
        static String attr(String xml, String name) {
            Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]+)\"").matcher(xml);
            return m.find() ? m.group(1) : null;
        }
    }
}
