// Build step (run by exec-maven-plugin at generate-sources): turns the AARs and src/main/res into what javac and
// Robolectric need, with Debian's aapt (aapt1) and the JDK only. See README.md and ../shared/BUILD-RECIPE.md.
//  - AAR classes (classes.jar, libs/*.jar) unpacked into target/classes;
//  - AAR res/ copied and rewritten where aapt1 cannot read it; one aapt run makes the resource APK and the app's R;
//  - one R class per library package from its R.txt, with the final ids;
//  - merged manifest and assets, Robolectric's test_config.properties;
//  - the JVM hosts file and the certificate that point the app's hosts at the local stand-in server.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main runs every stage in one fixed order and must run before any helper, because it sets the
 * static paths that inputsKey and hostsAndCertificate read. It writes the stamp only after the
 * last stage succeeds.
 */
public class Prepare {
    /**
     * The platform resource APK is passed to aapt with -I so that android: references resolve
     * against it; frameworkAttrs reads its attribute names from the same file.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Package of the app's R class. It replaces ${applicationId} in library manifests, fills
     * android_custom_package, and causes a library R that would land on the app's R path to be
     * skipped.
     */
    static final String APP_PACKAGE = "telvoto.revival";
    /** Host names the code calls; the hosts file maps each to this machine and the certificate names each. */
    static final String[] HOSTS = {"server.revival.example", "easymobile.com.ng", "api.vtu.example",
            "www.billing-api.example", "tv-provider.example", "billing.example", "uploads.example", "downloads.example",
            "fcm.googleapis.com", "church-media.example", "media-host.example", "app.example", "media.example",
            "church-app.example", "avatars.example", "www.media-site.example", "website.example", "revival.example",
            "news-portal.example"};

    /**
     * main sets all four from args[0]: base is the project root, target its build dir, android the
     * work dir under target, and classes the javac output dir that AAR classes are unpacked into.
     */
    static Path base, target, android, classes;

    public static void main(String[] args) throws Exception {
        // args[0] must be the project root; without it the step fails with
        // ArrayIndexOutOfBoundsException.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        android = target.resolve("android");
        classes = target.resolve("classes");
        List<Path> aars;
        try (Stream<Path> s = Files.list(base.resolve("target/android/aars"))) {
            // AARs are sorted by file name, so the key, the order of -S dirs and which AAR's asset
            // wins are the same on every run. A missing aars dir makes Files.list throw
            // NoSuchFileException.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Path stamp = android.resolve("stamp");
        String key = inputsKey(aars);
        // The step is skipped only when the stamp matches the current inputs and unpacked classes
        // still exist, so a cleaned target/classes reruns everything even if the stamp survived.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.isDirectory(classes.resolve("androidx"))) {
            System.out.println("[prepare] android resources up to date");
            return;
        }
        // Read once, and shared by every fixResources call below.
        Set<String> frameworkAttrs = frameworkAttrs();
        Path aarRes = android.resolve("aar-res");
        // Outputs of an earlier run are removed first, so an AAR dropped from the inputs leaves no
        // resources, assets or R sources behind. target/classes is only created, never cleared.
        deleteTree(aarRes);
        deleteTree(android.resolve("assets"));
        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(classes);
        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libraryRTxt = new LinkedHashMap<>();
        List<String> libraryManifests = new ArrayList<>();
        Set<String> plusIds = new TreeSet<>();
        Map<String, String> fixedStyleables = new HashMap<>();
        // For each AAR, jars go into target/classes, res/ and R.txt go into aar-res/<name>, assets
        // go into android/assets, and the manifest text is kept for merging.
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarRes.resolve(name);
            String manifest = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // A later jar overwrites same-named classes from an earlier one, because
                        // unjar replaces existing files.
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/") || n.equals("R.txt")) {
                        copy(zip.getInputStream(e), out.resolve(n));
                    } else if (n.startsWith("assets/")) {
                        Path dest = android.resolve(n);
                        // The first AAR in name order wins for a shared asset path; the app's own
                        // assets, copied later by copyTree, replace any of them.
                        if (!Files.exists(dest)) copy(zip.getInputStream(e), dest);
                    } else if (n.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            // An AAR without a manifest adds only classes and assets: its res/ and R.txt are
            // copied but never handed to aapt or writeLibraryR.
            if (manifest == null) continue;
            libraryManifests.add(manifest);
            String pkg = attr(manifest, "package");
            // An empty R.txt produces no R class, and a later AAR with the same package replaces
            // the earlier entry.
            if (Files.exists(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0) libraryRTxt.put(pkg, out.resolve("R.txt"));
            if (Files.isDirectory(out.resolve("res"))) {
                // fixResources edits the copied files in place and adds to plusIds and
                // fixedStyleables, which later stages read.
                fixResources(out.resolve("res"), frameworkAttrs, plusIds, fixedStyleables);
                resDirs.add(out.resolve("res"));
            }
        }
        Path appRes = base.resolve("src/main/res");
        // The app's own @+id names join those collected from the libraries.
        if (Files.isDirectory(appRes)) collectPlusIds(appRes, plusIds);
        Path extra = android.resolve("extra-ids/values/ids.xml");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Every collected name becomes an explicit id item; for example, @+id/title gives <item
        // type="id" name="title"/>. The TreeSet keeps each name once, in sorted order.
        for (String id : plusIds) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        write(extra, ids.append("</resources>\n").toString());

        Path manifest = android.resolve("AndroidManifest.xml");
        write(manifest, mergeManifests(Files.readString(base.resolve("src/main/AndroidManifest.xml")), libraryManifests));
        Path appAssets = base.resolve("src/main/assets");
        // This runs after the AAR loop, so an app asset overwrites a library asset with the same
        // path.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, android.resolve("assets"));
        // The assets dir is created even when empty, because aapt's -A and the Robolectric config
        // both point at it.
        Files.createDirectories(android.resolve("assets"));

        Path symbols = android.resolve("symbols");
        Files.createDirectories(symbols);
        Files.createDirectories(rDir);
        // A single aapt run covers all resources: -m with -J writes R.java under package dirs in
        // rDir, --output-text-symbols writes the final ids to symbols/R.txt, and -F writes the
        // resource APK that the test config names.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", FRAMEWORK, "-A", android.resolve("assets").toString(), "-J", rDir.toString(),
                "--output-text-symbols", symbols.toString(), "-F", android.resolve("resources.ap_").toString()));
        // Resource dirs are passed as the app's first, then each library's in AAR order, then the
        // extra ids dir; --auto-add-overlay lets later dirs add resources that earlier ones lack.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // Two levels up from values/ids.xml is extra-ids, the res root that aapt expects.
        cmd.add("-S"); cmd.add(extra.getParent().getParent().toString());
        run(cmd);

        // Final ids for every resource, keyed as type/name, read from the R.txt that aapt just
        // wrote.
        Map<String, String[]> finalSymbols = readSymbols(symbols.resolve("R.txt"));
        for (Map.Entry<String, Path> lib : libraryRTxt.entrySet()) {
            // This library is skipped because writeLibraryR would write telvoto/revival/R.java,
            // the same file as the app's own R.
            if (lib.getKey().equals(APP_PACKAGE)) continue;
            writeLibraryR(lib.getKey(), lib.getValue(), finalSymbols, fixedStyleables, rDir);
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        // These four keys give the merged manifest, the assets dir, the resource APK and the
        // package of the R class.
        write(config, "android_merged_manifest=" + manifest + "\nandroid_merged_assets=" + android.resolve("assets")
                + "\nandroid_resource_apk=" + android.resolve("resources.ap_") + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
        hostsAndCertificate();
        // The stamp is written last, so a run that fails before this point is repeated next time.
        write(stamp, key);
        System.out.println("[prepare] " + aars.size() + " AARs, " + libraryRTxt.size() + " library R classes");
    }

    /** A key over every input, so that an unchanged build skips this step. */
    static String inputsKey(List<Path> aars) throws Exception {
        // Each input adds its path and then its bytes. A listed file that does not exist adds only
        // its path, so creating it later changes the key.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        List<Path> inputs = new ArrayList<>(aars);
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        // This source file is an input too, so editing the step makes it rerun.
        inputs.add(base.resolve("build-support/Prepare.java"));
        for (String dir : new String[]{"src/main/res", "src/main/assets"}) {
            Path d = base.resolve(dir);
            // Walked files are sorted, so the same tree always hashes the same way.
            if (Files.isDirectory(d)) try (Stream<Path> s = Files.walk(d)) { s.filter(Files::isRegularFile).sorted().forEach(inputs::add); }
        }
        for (Path p : inputs) {
            md.update(p.toString().getBytes(StandardCharsets.UTF_8));
            if (Files.exists(p)) md.update(Files.readAllBytes(p));
        }
        // The key is the lowercase hex of the SHA-256 digest, 64 characters long, and it forms the
        // stamp's whole text.
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Collects the attribute names the framework APK defines by scanning aapt's dump for
     * android:attr/<name>; each name is kept without its prefix, so android:attr/textColor adds
     * textColor.
     */
    static Set<String> frameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+)").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        // The output is read to its end before waitFor, so aapt cannot stall on a full pipe.
        p.waitFor();
        return attrs;
    }

    /** Rewrites what aapt1 cannot read in a library's res/ (see BUILD-RECIPE.md). */
    static void fixResources(Path res, Set<String> frameworkAttrs, Set<String> plusIds, Map<String, String> fixedStyleables) throws IOException {
        // attrs the framework lacks but the library declares as its own (android:lStar -> lStar)
        Set<String> own = new HashSet<>(), missing = new HashSet<>();
        // Two passes run over every XML file: the first finds attrs that are used with android:
        // but missing from the framework, and the second rewrites each file.
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Matches names declared as <attr name="...">, whatever attributes come before name.
        Pattern attrDecl = Pattern.compile("<attr\\b[^>]*?\\bname=\"([A-Za-z0-9_]+)\"");
        Pattern androidUse = Pattern.compile("android:([A-Za-z0-9_]+)");
        for (Path x : xmls) {
            String t = Files.readString(x);
            Matcher m = attrDecl.matcher(t);
            while (m.find()) own.add(m.group(1));
            m = androidUse.matcher(t);
            while (m.find()) if (!frameworkAttrs.contains(m.group(1))) missing.add(m.group(1));
        }
        // What remains are names used as android:X but unknown to the framework and also declared
        // by this library, such as lStar when the library declares <attr name="lStar"/> and a
        // style uses android:lStar.
        missing.retainAll(own);
        for (Path x : xmls) {
            String t = Files.readString(x), o = t;
            // Ids are collected before any rewrite, from the file as shipped.
            collectPlusIds(t, plusIds);
            // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // fixStyleables runs before the missing-attr rewrite below, so duplicates and format
            // attributes are already gone.
            if (t.contains("<declare-styleable")) t = fixStyleables(t);
            for (String a : missing) {
                // Matches one declare-styleable up to its <attr name="android:A"/>; the negative
                // lookahead stops the match from running past a </declare-styleable> into the next
                // styleable.
                Matcher sm = Pattern.compile("<declare-styleable name=\"([A-Za-z0-9_]+)\"((?:(?!</declare-styleable>).)*?)<attr name=\"android:" + a + "\"\\s*/>", Pattern.DOTALL).matcher(t);
                StringBuffer sb = new StringBuffer();
                while (sm.find()) {
                    // Records the R.txt name the library was built with and the name after the
                    // rewrite, such as S_android_lStar mapped to S_lStar, for writeLibraryR to
                    // use.
                    fixedStyleables.put(sm.group(1) + "_android_" + a, sm.group(1) + "_" + a);
                    // Keeps the opening tag and everything before the android: attr, so only that
                    // one <attr> element is dropped.
                    sm.appendReplacement(sb, Matcher.quoteReplacement("<declare-styleable name=\"" + sm.group(1) + "\"" + sm.group(2)));
                }
                sm.appendTail(sb);
                t = sb.toString();
                // Style items lose the prefix: <item name="android:lStar"> becomes <item
                // name="lStar">.
                t = t.replace("<item name=\"android:" + a + "\"", "<item name=\"" + a + "\"");
                if (t.contains(" android:" + a + "=")) {
                    // Layout attributes move to the app namespace, so android:lStar="..." becomes
                    // app:lStar="...".
                    t = t.replace(" android:" + a + "=", " app:" + a + "=");
                    // When the file has no xmlns:app, one is declared just before the first
                    // xmlns:android; a file without xmlns:android gets no declaration.
                    if (!t.contains("xmlns:app=")) t = t.replaceFirst("xmlns:android=", "xmlns:app=\"http://schemas.android.com/apk/res-auto\" xmlns:android=");
                }
            }
            // A file is written back only when something in it changed.
            if (!t.equals(o)) Files.writeString(x, t);
        }
    }

    /** In each declare-styleable: no format on android: attrs, and no attr named twice. */
    static String fixStyleables(String t) {
        // Each declare-styleable body is rebuilt and put back after the original opening tag,
        // which runs up to the first '>'.
        Matcher m = Pattern.compile("<declare-styleable[^>]*>(.*?)</declare-styleable>", Pattern.DOTALL).matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String body = m.group(1);
            // Drops format from android: attrs whether it comes before or after name: <attr
            // format="color" name="android:textColor"/> and <attr name="android:textColor"
            // format="color"/> both become <attr name="android:textColor"/>.
            body = body.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            Set<String> seen = new HashSet<>();
            // Matches a self-closing <attr .../> or one with a body up to </attr>. The first
            // occurrence of each name is kept and later ones are replaced with nothing, while text
            // between attrs stays.
            Matcher a = Pattern.compile("<attr name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
            StringBuffer b = new StringBuffer();
            while (a.find()) a.appendReplacement(b, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(b);
            String whole = m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(whole.substring(0, whole.indexOf('>') + 1) + b + "</declare-styleable>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Reads each .xml file under dir, at any depth, into the string overload.
     */
    static void collectPlusIds(Path dir, Set<String> ids) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.filter(q -> q.toString().endsWith(".xml")).collect(Collectors.toList())) collectPlusIds(Files.readString(p), ids);
        }
    }

    static void collectPlusIds(String t, Set<String> ids) {
        // Matches @+id/name references, dots included; for example, android:id="@+id/intro_skip"
        // adds intro_skip.
        Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(t);
        while (m.find()) ids.add(m.group(1));
    }

    /** App manifest plus the libraries' permissions and components, ${applicationId} filled, tools: dropped. */
    static String mergeManifests(String app, List<String> libs) {
        // seenPerms starts with the app's own permissions, so each permission appears at most
        // once: one the app declares is never added, and one that several libraries declare is
        // added for the first only.
        StringBuilder perms = new StringBuilder(), comps = new StringBuilder();
        Set<String> seenPerms = new HashSet<>();
        Matcher pm = Pattern.compile("<uses-permission[^>]*android:name=\"([^\"]+)\"[^>]*/>").matcher(app);
        while (pm.find()) seenPerms.add(pm.group(1));
        // Components are keyed by full class name and kept in first-seen order.
        Map<String, String> components = new LinkedHashMap<>();
        for (String lib : libs) {
            // The library's package qualifies its relative component names.
            String pkg = attr(lib, "package");
            // ${applicationId} becomes the app package, and tools: attributes and comments that
            // fit on one line are removed.
            lib = lib.replace("${applicationId}", APP_PACKAGE).replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "")
                    .replaceAll("<!--.*?-->", "");
            Matcher m = Pattern.compile("<uses-permission[^>]*android:name=\"([^\"]+)\"[^>]*/>").matcher(lib);
            while (m.find()) if (seenPerms.add(m.group(1))) perms.append("    ").append(m.group()).append('\n');
            // Matches each activity, service, receiver or provider, whether self-closing or
            // running to its matching close tag through the \1 back-reference.
            Matcher c = Pattern.compile("<(activity|service|receiver|provider)\\b[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL).matcher(lib);
            while (c.find()) {
                String comp = c.group();
                String name = attr(comp, "android:name");
                // A component without android:name is skipped.
                if (name == null) continue;
                // With package a.b, the name .X gives a.b.X, c.d.Y stays as it is, and X gives
                // a.b.X.
                String full = name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
                comp = comp.replace("android:name=\"" + name + "\"", "android:name=\"" + full + "\"");
                // For a class already seen, only the meta-data entries whose name does not yet
                // occur in the stored text are added; any other difference in the later copy is
                // dropped.
                if (components.containsKey(full)) {
                    // same component in two libraries: merge their <meta-data> (Firebase's ComponentDiscoveryService)
                    String prev = components.get(full);
                    StringBuilder more = new StringBuilder();
                    Matcher md = Pattern.compile("<meta-data[^>]*/>").matcher(comp);
                    while (md.find()) if (!prev.contains(attr(md.group(), "android:name"))) more.append("\n            ").append(md.group());
                    if (more.length() > 0) {
                        int end = prev.lastIndexOf("</");
                        // A self-closing stored element is opened, given the new entries and
                        // closed with its own tag name; otherwise the entries are inserted before
                        // its last closing tag.
                        prev = end < 0 ? prev.replaceFirst("/>$", ">" + Matcher.quoteReplacement(more.toString()) + "\n        </" + c.group(1) + ">")
                                : prev.substring(0, end) + more.substring(1) + "\n        " + prev.substring(end);
                        components.put(full, prev);
                    }
                } else components.put(full, comp);
            }
        }
        // A component whose android:name value the app manifest already contains is left out, so
        // the app's own declaration wins.
        for (String comp : components.values()) if (!app.contains("android:name=\"" + attr(comp, "android:name") + "\"")) comps.append("        ").append(comp).append('\n');
        // Permissions go before the first <application tag, and components go before the first
        // </application>.
        String merged = app.replaceFirst("(<application\\b)", Matcher.quoteReplacement(perms.toString()) + "\n    $1");
        return merged.replaceFirst("</application>", Matcher.quoteReplacement(comps.toString()) + "    </application>");
    }

    static String attr(String xml, String name) {
        // The name must follow whitespace, so looking up name does not match android:name. The
        // first match wins, and null means the attribute is absent.
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** type/name -> {javaType, value} from aapt's R.txt. */
    static Map<String, String[]> readSymbols(Path rTxt) throws IOException {
        Map<String, String[]> map = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // The limit of 4 keeps a styleable array's value whole: int[] styleable S {
            // 0x7f010001, 0x7f010002 } gives the key styleable/S and the value { 0x7f010001,
            // 0x7f010002 }. Shorter lines are ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) map.put(p[1] + "/" + p[2], new String[]{p[0], p[3]});
        }
        return map;
    }

    static void writeLibraryR(String pkg, Path rTxt, Map<String, String[]> symbols, Map<String, String> fixedStyleables, Path rDir) throws IOException {
        // The TreeMap orders the nested classes by type name.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // The library's own names are looked up in the final symbols, so its R carries the ids
            // aapt assigned in the merged build rather than those in the AAR's R.txt.
            String[] v = symbols.get(p[1] + "/" + p[2]);
            // A styleable index renamed by fixResources, such as S_android_lStar, is found under
            // its new name, S_lStar.
            if (v == null && fixedStyleables.containsKey(p[2])) v = symbols.get(p[1] + "/" + fixedStyleables.get(p[2]));
            // A name absent from the final build gets no field.
            if (v == null) continue;
            types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static ").append(v[0]).append(' ').append(p[2])
                    .append(" = ").append(v[0].equals("int[]") ? "new int[] " + v[1] : v[1]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        // For package a.b the file goes to rDir/a/b/R.java, alongside the R sources aapt wrote
        // there.
        write(rDir.resolve(pkg.replace('.', '/')).resolve("R.java"), java.append("}\n").toString());
    }

    static void hostsAndCertificate() throws Exception {
        // After a localhost line, every host in HOSTS is mapped to 127.0.0.1.
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String h : HOSTS) { hosts.append("127.0.0.1 ").append(h).append('\n'); san.append(",dns:").append(h); }
        write(android.resolve("hosts"), hosts.toString());
        Path server = android.resolve("server.p12"), pem = android.resolve("server.pem"), trust = android.resolve("truststore.p12");
        // Files from an earlier run are removed first, because keytool refuses to add a key pair
        // under an alias its keystore already holds.
        for (Path p : new Path[]{server, pem, trust}) Files.deleteIfExists(p);
        // Generates an RSA 2048 key with a self-signed certificate, valid for 3650 days, into a
        // PKCS12 keystore.
        run(List.of("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stub", "-ext", san.toString(), "-keystore", server.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit", "-noprompt"));
        // Exports that certificate as PEM; the next command imports it into a separate truststore
        // that holds only the certificate.
        run(List.of("keytool", "-exportcert", "-alias", "stub", "-keystore", server.toString(), "-storepass", "changeit", "-rfc", "-file", pem.toString()));
        run(List.of("keytool", "-importcert", "-alias", "stub", "-file", pem.toString(), "-keystore", trust.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-noprompt"));
    }

    /**
     * Runs a command with stderr merged into stdout. The output is read to the end before waiting,
     * so a chatty process cannot block, and it is printed only on failure.
     */
    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            // The message names only the first two words of the command, such as aapt package.
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Directory entries and META-INF are skipped, except META-INF/services, which keeps
            // ServiceLoader registrations.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")) continue;
            Path dest = dir.resolve(e.getName()).normalize();
            // An entry whose normalized path leaves dir, such as ../x, is skipped.
            if (!dest.startsWith(dir)) continue;
            Files.createDirectories(dest.getParent());
            // Copies only the current entry; the stream is left open for the next getNextEntry,
            // and the caller closes it.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copy(InputStream in, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        // The stream is closed after copying, even when the copy fails, and parent dirs are
        // created first.
        try (in) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files keep their relative paths under the target dir and replace any existing ones.
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) copy(Files.newInputStream(p), to.resolve(from.relativize(p).toString()));
        }
    }

    static void write(Path p, String text) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Deleting in reverse path order removes children before their directory.
        try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
    }
}
