import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Pins aapt's resource ids to a given R.java.
 * Usage: java tools/GenPublic.java R.java first-pass-R.txt out/values
 * Writes out/values/ids.xml (every R.java id as <item type="id">, so aapt defines it before it
 * applies public.xml) and out/values/public.xml (those ids plus every resource the first aapt
 * pass defined that R.java names). Resources R.java lacks are listed on stderr and fail the build:
 * aapt would give them a free id, which may be one that R.java gives another name.
 */
public class GenPublic {
    public static void main(String[] a) throws Exception {
        Map<String, Long> ids = new LinkedHashMap<>();
        List<String> idNames = new ArrayList<>();
        Pattern cls = Pattern.compile("\\s*public static final class (\\w+).*");
        Pattern fld = Pattern.compile("\\s*public static final int (\\w+) = (-?\\d+);.*");
        String type = null;
        for (String line : Files.readAllLines(Paths.get(a[0]))) {
            Matcher m = cls.matcher(line);
            if (m.matches()) { type = m.group(1); continue; }
            m = fld.matcher(line);
            if (m.matches() && type != null && !type.equals("styleable")) {
                ids.put(type + "/" + m.group(1), Long.parseLong(m.group(2)) & 0xffffffffL);
                if (type.equals("id")) idNames.add(m.group(1));
            }
        }
        TreeSet<String> defined = new TreeSet<>();
        for (String line : Files.readAllLines(Paths.get(a[1]))) {
            String[] p = line.trim().split("\\s+");
            if (p.length >= 4 && p[0].equals("int") && !p[1].equals("styleable") && !p[1].equals("id")) {
                defined.add(p[1] + "/" + p[2]);
            }
        }
        boolean missing = false;
        StringBuilder idsXml = new StringBuilder(), pub = new StringBuilder();
        for (String n : idNames) {
            idsXml.append("    <item type=\"id\" name=\"").append(n).append("\" />\n");
            pub.append(String.format("    <public type=\"id\" name=\"%s\" id=\"0x%08x\" />%n", n, ids.get("id/" + n)));
        }
        for (String k : defined) {
            Long v = ids.get(k);
            if (v == null) { System.err.println("GenPublic: " + k + " is not in " + a[0]); missing = true; continue; }
            String[] tn = k.split("/", 2);
            pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", tn[0], tn[1], v));
        }
        if (missing) System.exit(1);
        Path out = Paths.get(a[2]);
        Files.createDirectories(out);
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n", tail = "</resources>\n";
        Files.writeString(out.resolve("ids.xml"), head + idsXml + tail);
        Files.writeString(out.resolve("public.xml"), head + pub + tail);
    }
}
