/*
 * The Android part of the Maven build, run before compiling (pom.xml, exec-maven-plugin):
 *  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes, as an APK bundles them
 *     (the test-scope AARs into target/test-classes);
 *  2. links src/main/res and the AARs' res/ with Debian's aapt into target/resources.ap_, each id
 *     that src/main/java/com/belletro/app/R.java gives to a resource of src/main/res pinned by a
 *     generated values/public.xml;
 *  3. writes the libraries' R classes into target/generated-sources/aapt (the app's R is R.java);
 *  4. writes com/android/tools/test_config.properties, where Robolectric finds manifest and APK.
 * aapt insists on attr as type 0x01, where R.java has anim, as aapt2 numbers them. So anim is
 * linked at type PARKED, and the two type ids are exchanged afterwards in resources.arsc, in the
 * compiled XML files and in the generated R classes.
 *
 * Usage: java tools/LinkResources.java BASEDIR TARGETDIR (TARGETDIR holds aars-app.txt and
 * aars-all.txt, the AARs' paths as maven-dependency-plugin's build-classpath lists them).
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class LinkResources {

    /**
     * Passed to aapt with -I so that references to framework resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Type ids: ATTR is where aapt forces attr, and PARKED is the id anim is given in public.xml.
     * swap exchanges the two everywhere after linking.
     */
    static final int ATTR = 0x01, PARKED = 0x20;

    /**
     * Only these four value kinds in a values file get a pinned id; other kinds are not matched.
     */
    static final Pattern VALUE = Pattern.compile("<(string|color|style|dimen)\\s+name=\"([^\"]+)\"");
    /**
     * An id declared inline in any XML file, such as "@+id/btnBack".
     */
    static final Pattern NEW_ID = Pattern.compile("\"@\\+id/(\\w+)\"");
    static final Pattern AAPT2_ID = Pattern.compile("<id (name=\"[^\"]+\")\\s*/>");

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory and args[1] the build target directory; no other
        // arguments are read.
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = target.resolve("res"), aars = target.resolve("aar");
        Path gen = target.resolve("generated-sources/aapt"), apk = target.resolve("resources.ap_");
        // Removing the copied resources, the unpacked AARs and the generated sources first keeps
        // files from an earlier run, such as those of an AAR no longer listed, out of this link.
        for (Path stale : List.of(res, aars, gen)) clean(stale);
        Files.createDirectories(gen);

        // -m makes aapt create package folders under -J. Each later -S adds an overlay resource
        // folder, and --auto-add-overlay lets an overlay add resources that the app's res does not
        // have.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                "-m", "-J", gen.toString(), "-S", res.toString()));
        // A LinkedHashSet keeps the AAR order and drops duplicate package names.
        Set<String> packages = new LinkedHashSet<>();
        List<String> appAars = paths(target.resolve("aars-app.txt"));
        for (String aar : paths(target.resolve("aars-all.txt"))) {
            // AARs listed only in aars-all.txt are test-scope: their classes go to test-classes,
            // and their resources are never linked.
            boolean app = appAars.contains(aar);
            Path dir = aars.resolve(Path.of(aar).getFileName().toString());
            unpack(aar, app ? dir : null, target.resolve(app ? "classes" : "test-classes"));
            if (!app) continue;
            // The AAR's package name, given to --extra-packages, makes aapt write an R class for
            // that package too.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
            if (Files.isDirectory(dir.resolve("res"))) command.addAll(List.of("-S", dir.resolve("res").toString()));
        }
        command.addAll(List.of("--extra-packages", String.join(":", packages)));

        // The app's resources and the generated public.xml must be in place before aapt reads the
        // res folder.
        copyRes(base.resolve("src/main/res"), res, base);
        run(command);
        // The type exchange must follow linking, and it changes the APK that Robolectric later
        // reads through test_config.properties.
        patchApk(apk);
        patchLibraryR(gen);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=com.belletro.app\n");
    }

    static List<String> paths(Path list) throws IOException {
        // The text is trimmed so a trailing newline does not end up in the last path. An empty
        // file gives no AARs rather than one empty path.
        String text = Files.readString(list).trim();
        return text.isEmpty() ? List.of() : List.of(text.split(File.pathSeparator));
    }

    /** Classes go to classes; the manifest and res/ go to dir, aapt2's <id name=".."/> rewritten for aapt. */
    static void unpack(String aar, Path dir, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : zip.stream().filter(e -> !e.isDirectory()).toList()) {
                String name = e.getName();
                try (InputStream in = zip.getInputStream(e)) {
                    // Only classes.jar and jars directly under libs/ are unpacked; a jar nested
                    // deeper is not.
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unpackJar(in, classes);
                    } else if (dir != null && (name.startsWith("res/") || name.equals("AndroidManifest.xml"))) {
                        Path out = dir.resolve(name);
                        Files.createDirectories(out.getParent());
                        byte[] data = in.readAllBytes();
                        // Every folder starting with res/values, qualified ones included, gets the
                        // rewrite: for example, <id name="foo"/> becomes <item type="id"
                        // name="foo"/>.
                        if (name.startsWith("res/values")) {
                            data = AAPT2_ID.matcher(new String(data, StandardCharsets.UTF_8))
                                    .replaceAll("<item type=\"id\" $1/>").getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    }
                }
            }
        }
    }

    static void unpackJar(InputStream jar, Path classes) throws IOException {
        // The stream is left open because closing it would close the caller's entry stream, which
        // the caller's try block closes.
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Only .class files are copied; any other file inside the jar is dropped.
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING lets a class in a later jar overwrite the same class copied from an
            // earlier one.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Copies the app's res/ and writes its public.xml: the R.java ids of what res/ defines, anim at PARKED. */
    static void copyRes(Path from, Path to, Path base) throws IOException {
        // Keys are type/name with dots turned into underscores, as R field names have them; the
        // values keep the name as written in res.
        Map<String, String> defined = new HashMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        for (Path file : files) {
            Path out = to.resolve(from.relativize(file).toString());
            Files.createDirectories(out.getParent());
            // Without options, Files.copy fails if the target exists, which is why main cleans the
            // res copy first.
            Files.copy(file, out);
            // The type is the folder name before any qualifier, so drawable-hdpi gives drawable.
            String type = file.getParent().getFileName().toString().split("-")[0];
            String name = file.getFileName().toString();
            // A file that is not XML is named up to its first dot, so icon.9.png defines
            // drawable/icon.
            if (!name.endsWith(".xml")) {
                define(defined, type, name.substring(0, name.indexOf('.')));
                continue;
            }
            String text = Files.readString(file);
            // A values file defines the values it matches, not a resource under its own file name.
            if (type.equals("values")) {
                for (Matcher m = VALUE.matcher(text); m.find(); ) define(defined, m.group(1), m.group(2));
            } else {
                define(defined, type, name.substring(0, name.indexOf('.')));
            }
            // Every XML file, values files included, can declare ids inline.
            for (Matcher m = NEW_ID.matcher(text); m.find(); ) define(defined, "id", m.group(1));
        }

        StringBuilder xml = new StringBuilder("<resources>\n");
        String type = null;
        // Reads R.java as text: a class line sets the current type, and each int field with a
        // decimal value gives a name and an id. Fields written in hex do not match and are
        // skipped.
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) = (\\d+);")
                .matcher(Files.readString(base.resolve("src/main/java/com/belletro/app/R.java")));
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
                continue;
            }
            // Only R.java fields that src/main/res defines get a public entry; anything else is
            // skipped.
            String name = defined.get(type + "/" + m.group(2));
            if (name == null) continue;
            int id = Integer.parseInt(m.group(3));
            // The type byte of an anim id is replaced by PARKED: 0x7f010003 & 0xff00ffff is
            // 0x7f000003, and with 0x20 << 16 added this gives 0x7f200003.
            if (type.equals("anim")) id = id & 0xff00ffff | PARKED << 16;
            // Ids get an item declaration as well as the public entry, so each pinned id exists as
            // a resource.
            if (type.equals("id")) xml.append("<item type=\"id\" name=\"").append(name).append("\"/>\n");
            // %08x writes the id as eight hex digits, so 2131230720 becomes 0x7f080000.
            xml.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        }
        Path publicXml = to.resolve("values/public.xml");
        Files.createDirectories(publicXml.getParent());
        Files.writeString(publicXml, xml.append("</resources>\n"));
    }

    static void define(Map<String, String> defined, String type, String name) {
        defined.put(type + "/" + name.replace('.', '_'), name);
    }

    static void run(List<String> command) throws IOException, InterruptedException {
        // inheritIO puts aapt's output in the build log. A non-zero exit stops the build, with the
        // full command in the message.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }

    static void patchApk(Path apk) throws IOException {
        // The APK is opened as a zip file system so its entries are rewritten in place; the
        // changes are stored when it closes.
        try (FileSystem zip = FileSystems.newFileSystem(apk); Stream<Path> walk = Files.walk(zip.getPath("/"))) {
            for (Path entry : walk.filter(Files::isRegularFile).toList()) {
                String name = entry.getFileName().toString();
                // Only resources.arsc and compiled XML files carry resource ids.
                if (!name.equals("resources.arsc") && !name.endsWith(".xml")) continue;
                // Resource chunks are little-endian.
                ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(entry)).order(ByteOrder.LITTLE_ENDIAN);
                patchChunks(b, 0, b.limit());
                // Every patch keeps all lengths as they were, so the array is written back at its
                // original size.
                Files.write(entry, b.array());
            }
        }
    }

    /** Walks the chunks in [start, end) of a resource table or compiled XML file. */
    static void patchChunks(ByteBuffer b, int start, int end) {
        // Each chunk begins with its type (2 bytes), header size (2) and total size (4). The loop
        // steps by the total size and stops when fewer than 8 bytes remain.
        for (int at = start; at + 8 <= end; at += b.getInt(at + 4)) {
            int header = b.getShort(at + 2) & 0xffff, size = b.getInt(at + 4);
            switch (b.getShort(at)) {
                case 0x0002, 0x0003 -> patchChunks(b, at + header, at + size); // table, XML file
                case 0x0200 -> { // package: exchange the two names in its type string pool
                    // The package header's type string pool offset sits at 268, after the 8-byte
                    // chunk header, the 4-byte id and the 256-byte name. The pool's header size
                    // then leads to its array of string offsets.
                    int types = at + b.getInt(at + 268);
                    int index = types + (b.getShort(types + 2) & 0xffff);
                    // Type id n is named by string n-1 of the pool, so swapping the offsets at
                    // indexes 0 and 31 exchanges the names of the two types.
                    int attr = b.getInt(index + 4 * (ATTR - 1));
                    b.putInt(index + 4 * (ATTR - 1), b.getInt(index + 4 * (PARKED - 1)));
                    b.putInt(index + 4 * (PARKED - 1), attr);
                    patchChunks(b, at + header, at + size);
                }
                // The type id is the byte right after the 8-byte chunk header.
                case 0x0202 -> b.put(at + 8, (byte) swap(b.get(at + 8))); // type spec
                case 0x0201 -> { // type: its id, then every entry's references
                    b.put(at + 8, (byte) swap(b.get(at + 8)));
                    // The entry count is at +12 and the start of the entry data at +16; the array
                    // of entry offsets follows the header.
                    int count = b.getInt(at + 12), entries = at + b.getInt(at + 16);
                    for (int i = 0; i < count; i++) {
                        int offset = b.getInt(at + header + 4 * i);
                        // An offset of -1 means this configuration has no entry at that index.
                        if (offset == -1) continue;
                        int entry = entries + offset, entrySize = b.getShort(entry) & 0xffff;
                        // With flag bit 1 clear the entry is simple, and its one Res_value follows
                        // the entry header.
                        if ((b.getShort(entry + 2) & 1) == 0) {
                            patchValue(b, entry + entrySize);
                            continue;
                        }
                        // In a map entry the parent ref is at +8 and the pair count at +12. Each
                        // pair is a 4-byte name ref followed by an 8-byte value.
                        patchId(b, entry + 8); // a bag's parent, then its (name, value) pairs
                        for (int j = 0; j < b.getInt(entry + 12); j++) {
                            patchId(b, entry + entrySize + 12 * j);
                            patchValue(b, entry + entrySize + 12 * j + 4);
                        }
                    }
                }
                case 0x0180 -> { // XML resource map: the attributes' ids
                    for (int p = at + header; p < at + size; p += 4) patchId(b, p);
                }
                case 0x0102 -> { // XML start element: its attributes' values
                    // The attribute extension gives the attributes' start at +8, their size at +10
                    // and their count at +12. Each typed value sits 12 bytes into its attribute,
                    // after the namespace, name and raw value.
                    int ext = at + header, step = b.getShort(ext + 10) & 0xffff;
                    int first = ext + (b.getShort(ext + 8) & 0xffff);
                    for (int i = 0; i < (b.getShort(ext + 12) & 0xffff); i++) patchValue(b, first + step * i + 12);
                }
                // The CDATA typed value follows its 4-byte string index.
                case 0x0104 -> patchValue(b, at + header + 4); // XML character data
                default -> { }
            }
        }
    }

    /** A Res_value that references a resource or an attribute. */
    static void patchValue(ByteBuffer b, int value) {
        // The fourth byte of a Res_value is its data type: 1 is a reference, 2 an attribute, 7 a
        // dynamic reference and 8 a dynamic attribute. The 4-byte data follows.
        int type = b.get(value + 3);
        if (type == 1 || type == 2 || type == 7 || type == 8) patchId(b, value + 4);
    }

    static void patchId(ByteBuffer b, int at) {
        int id = b.getInt(at);
        // Only ids of package 0x7f change, so framework ids keep their types. For example,
        // 0x7f010005 becomes 0x7f200005, and the reverse also holds.
        if (id >>> 24 == 0x7f) b.putInt(at, id & 0xff00ffff | swap(id >> 16 & 0xff) << 16);
    }

    static int swap(int type) {
        // Exchanges ATTR and PARKED and leaves every other type id as it is; applying it twice
        // gives back the original.
        return type == ATTR ? PARKED : type == PARKED ? ATTR : type;
    }

    static void patchLibraryR(Path gen) throws IOException {
        // aapt's R for the app is deleted because the app compiles its own R.java, whose ids
        // public.xml pinned.
        Files.delete(gen.resolve("com/belletro/app/R.java"));
        // The type byte of each 0x7f literal goes through swap, so 0x7f010004 becomes 0x7f200004
        // to match the exchanged table.
        Pattern id = Pattern.compile("0x7f([0-9a-f]{2})");
        try (Stream<Path> walk = Files.walk(gen)) {
            for (Path r : walk.filter(Files::isRegularFile).toList()) {
                Files.writeString(r, id.matcher(Files.readString(r)).replaceAll(
                        m -> String.format("0x7f%02x", swap(Integer.parseInt(m.group(1), 16)))));
            }
        }
    }

    static void clean(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes the children before their folders.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
