import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.*;

/**
 * Build-time resource packer: java ResourcePacker.java [srcDir=src/res] [outDir=target/classes].
 * Reads every *.list manifest under srcDir (sorted by path). Each line is "<path> <kind> <args...>",
 * '#' starts a comment. "/x" is written as the file outDir/x, "/x:N" as entry N of the pack file
 * outDir/x: a table of 4-byte records (u16 absolute offset, u16 length) at byte 4N for entries
 * 0..max, holes as zero records, then the data. Any error stops the build with a non-zero exit.
 */
public class ResourcePacker {
    static Path src;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(args.length > 0 ? args[0] : "src/res");
        Path out = Paths.get(args.length > 1 ? args[1] : "target/classes");
        List<Path> lists;
        try (Stream<Path> s = Files.walk(src)) {
            lists = s.filter(p -> p.toString().endsWith(".list")).sorted().toList();
        }
        if (lists.isEmpty()) throw new IllegalStateException("no *.list manifest in " + src);
        Map<String, byte[]> plain = new TreeMap<>();
        Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (Path list : lists) {
            int n = 0;
            for (String line : Files.readAllLines(list, StandardCharsets.UTF_8)) {
                n++;
                int hash = line.indexOf('#');
                String[] t = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
                if (t[0].isEmpty()) continue;
                try {
                    if (t.length < 2 || !t[0].startsWith("/")) throw new IllegalArgumentException("expected <path> <kind> <args>");
                    byte[] data = build(t[1], Arrays.copyOfRange(t, 2, t.length));
                    int colon = t[0].indexOf(':');
                    boolean dup;
                    if (colon < 0) dup = plain.put(t[0].substring(1), data) != null;
                    else dup = packs.computeIfAbsent(t[0].substring(1, colon), k -> new TreeMap<>())
                            .put(Integer.parseInt(t[0].substring(colon + 1)), data) != null;
                    if (dup) throw new IllegalArgumentException("duplicate path " + t[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(list + ":" + n + ": " + e, e);
                }
            }
        }
        for (String name : packs.keySet()) if (plain.containsKey(name)) throw new IllegalStateException("/" + name + " is both plain and packed");
        for (Map.Entry<String, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            TreeMap<Integer, byte[]> entries = p.getValue();
            int count = entries.lastKey() + 1;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(headBytes);
            for (int i = 0; i < count; i++) {
                byte[] d = entries.get(i);
                int off = d == null ? 0 : 4 * count + body.size(), len = d == null ? 0 : d.length;
                if (off > 65535 || len > 65535) throw new IllegalStateException("/" + p.getKey() + ":" + i + " offset " + off + " length " + len + " exceeds 65535");
                h.writeShort(off);
                h.writeShort(len);
                if (d != null) body.write(d);
            }
            body.writeTo(headBytes);
            plain.put(p.getKey(), headBytes.toByteArray());
        }
        for (Map.Entry<String, byte[]> f : plain.entrySet()) {
            Path target = out.resolve(f.getKey());
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.write(target, f.getValue());
        }
        System.out.println("ResourcePacker: " + lists.size() + " manifest(s), " + plain.size() + " file(s) written to " + out);
    }

    static byte[] build(String kind, String[] a) throws Exception {
        switch (kind) {
            case "bytes": return bytes(read(a[0]));
            case "strings": return strings(read(a[0]));
            case "img": return img(a);
            case "tiles": return tiles(a);
            case "tspr": return tspr(a);
            case "car": return car(a, false);
            case "carpic": return car(a, true);
            case "plte": return plte(a);
            case "font": return font(a);
            case "charmap": return charmap(a);
            case "widths": return widths(a);
            case "midi": return midi(a);
            default: throw new IllegalArgumentException("unknown kind " + kind);
        }
    }

    static String read(String file) throws IOException {
        String s = new String(Files.readAllBytes(src.resolve(file)), StandardCharsets.UTF_8);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    // ---- bytes: the byte language -------------------------------------------------------------
    static byte[] bytes(String text) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        String type = "u8";
        for (String line : text.split("\n")) {
            int hash = line.indexOf('#');
            for (String tok : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+")) {
                if (tok.isEmpty()) continue;
                if (Set.of("u8", "s8", "u16", "s16", "i32", "fx", "hu", "hex").contains(tok)) { type = tok; continue; }
                try {
                    if (type.equals("hex")) {
                        for (char c : tok.toCharArray()) {
                            int v = Character.digit(c, 16);
                            if (v < 0) throw new IllegalArgumentException("not a hex digit");
                            d.writeByte(v);
                        }
                        continue;
                    }
                    BigDecimal v = number(tok);
                    switch (type) {
                        case "u8": d.writeByte(range(v, 0, 255)); break;
                        case "s8": d.writeByte(range(v, -128, 127)); break;
                        case "u16": d.writeShort(range(v, 0, 65535)); break;
                        case "s16": d.writeShort(range(v, -32768, 32767)); break;
                        case "i32": d.writeInt(range(v, Integer.MIN_VALUE, Integer.MAX_VALUE)); break;
                        case "fx": d.writeInt(range(v.multiply(BigDecimal.valueOf(65536)).setScale(0, RoundingMode.HALF_UP), Integer.MIN_VALUE, Integer.MAX_VALUE)); break;
                        default: d.writeByte(range(v.multiply(BigDecimal.valueOf(2)), 0, 255)); break; // hu
                    }
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("bad " + type + " token '" + tok + "': " + e.getMessage());
                }
            }
        }
        return o.toByteArray();
    }

    static BigDecimal number(String tok) {
        boolean neg = tok.startsWith("-");
        String t = neg ? tok.substring(1) : tok;
        BigDecimal v = t.startsWith("0x") || t.startsWith("0X") ? new BigDecimal(new java.math.BigInteger(t.substring(2), 16)) : new BigDecimal(t);
        return neg ? v.negate() : v;
    }

    static int range(BigDecimal v, long lo, long hi) {
        long x = v.longValueExact(); // throws on a fraction
        if (x < lo || x > hi) throw new IllegalArgumentException("out of range " + lo + ".." + hi);
        return (int) x;
    }

    // ---- strings: u8 count, then writeUTF each line --------------------------------------------
    static byte[] strings(String text) throws IOException {
        List<String> lines = new ArrayList<>(Arrays.asList(text.replace("\r", "").split("\n", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        if (lines.size() > 255) throw new IllegalArgumentException(lines.size() + " strings, at most 255");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(lines.size());
        for (String l : lines) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < l.length(); i++) {
                char c = l.charAt(i);
                if (c == '\\' && i + 1 < l.length() && (l.charAt(i + 1) == 'n' || l.charAt(i + 1) == '\\')) c = l.charAt(++i) == 'n' ? '\n' : '\\';
                b.append(c);
            }
            d.writeUTF(b.toString());
        }
        return o.toByteArray();
    }

    // ---- PNG writer (RGBA, or indexed with PLTE right after IHDR and index 0 transparent) -------
    static byte[] png(BufferedImage im, int[] pal) throws IOException {
        int w = im.getWidth(), h = im.getHeight();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = im.getRGB(x, y);
                if (pal != null) raw.write((p >>> 24) == 0 ? 0 : p & 0xFF); // indexed: index drawn as grey level
                else { raw.write(p >> 16); raw.write(p >> 8); raw.write(p); raw.write(p >>> 24); }
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeLong(0x89504E470D0A1A0AL);
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ih);
        i.writeInt(w); i.writeInt(h); i.writeByte(8); i.writeByte(pal == null ? 6 : 3); i.writeByte(0); i.writeByte(0); i.writeByte(0);
        chunk(d, "IHDR", ih.toByteArray());
        if (pal != null) {
            chunk(d, "PLTE", rgb(pal));
            chunk(d, "tRNS", new byte[1]);
        }
        Deflater def = new Deflater(9);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z, def)) { raw.writeTo(dz); }
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        d.write(type.getBytes(StandardCharsets.US_ASCII));
        d.write(data);
        d.writeInt(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    static byte[] rgb(int[] pal) {
        byte[] b = new byte[pal.length * 3];
        for (int k = 0; k < pal.length; k++) { b[3 * k] = (byte) (pal[k] >> 16); b[3 * k + 1] = (byte) (pal[k] >> 8); b[3 * k + 2] = (byte) pal[k]; }
        return b;
    }

    static BufferedImage canvas(int w, int h) {
        if (w <= 0 || h <= 0 || w > 1024 || h > 1024) throw new IllegalArgumentException("bad size " + w + "x" + h);
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static int ints(String s) { return Integer.parseInt(s); }

    static Color colour(String s) {
        long v = Long.parseLong(s, 16);
        if (s.length() == 6) return new Color((int) v);
        if (s.length() == 8) return new Color((int) v, true);
        throw new IllegalArgumentException("colour must be RRGGBB or AARRGGBB: " + s);
    }

    // ---- shapes: "shape/colour[@x,y,w,h]", several joined with '+' -----------------------------
    // sq fill, fr 1-px frame, ci disc, d2/d3 discs of 2/3 and 1/3 size, ri ring, di diamond,
    // l r u d triangles, ck check, x cross, pa pause bars, me three bars, ha clock hands,
    // tl tr bl br rounded corner pieces, =TEXT text ('_' is a space) centred in the box.
    static void paint(Graphics2D g, String spec, int x, int y, int w, int h) {
        for (String part : spec.split("\\+")) {
            int at = part.indexOf('@'), bx = x, by = y, bw = w, bh = h;
            if (at >= 0) {
                String[] b = part.substring(at + 1).split(",");
                bx = x + ints(b[0]); by = y + ints(b[1]); bw = ints(b[2]); bh = ints(b[3]);
                part = part.substring(0, at);
            }
            int slash = part.lastIndexOf('/');
            if (slash < 0) throw new IllegalArgumentException("shape needs /colour: " + part);
            shape(g, part.substring(0, slash), colour(part.substring(slash + 1)), bx, by, bw, bh);
        }
    }

    static void shape(Graphics2D g, String s, Color c, int x, int y, int w, int h) {
        g.setColor(c);
        int m = Math.max(1, Math.min(w, h) / 6), s2 = Math.max(1, Math.min(w, h) / 5);
        g.setStroke(new BasicStroke(s2));
        switch (s) {
            case "sq": g.fillRect(x, y, w, h); break;
            case "fr": g.setStroke(new BasicStroke(1)); g.drawRect(x, y, w - 1, h - 1); break;
            case "ci": g.fillOval(x, y, w, h); break;
            case "d2": g.fillOval(x + w / 6, y + h / 6, w - w / 3, h - h / 3); break;
            case "d3": g.fillOval(x + w / 3, y + h / 3, w - 2 * (w / 3), h - 2 * (h / 3)); break;
            case "ri": g.drawOval(x + s2 / 2, y + s2 / 2, w - s2, h - s2); break;
            case "di": g.fillPolygon(new int[]{x + w / 2, x + w, x + w / 2, x}, new int[]{y, y + h / 2, y + h, y + h / 2}, 4); break;
            case "l": g.fillPolygon(new int[]{x + m, x + w - m, x + w - m}, new int[]{y + h / 2, y + m, y + h - m}, 3); break;
            case "r": g.fillPolygon(new int[]{x + w - m, x + m, x + m}, new int[]{y + h / 2, y + m, y + h - m}, 3); break;
            case "u": g.fillPolygon(new int[]{x + w / 2, x + m, x + w - m}, new int[]{y + m, y + h - m, y + h - m}, 3); break;
            case "d": g.fillPolygon(new int[]{x + w / 2, x + m, x + w - m}, new int[]{y + h - m, y + m, y + m}, 3); break;
            case "ck": g.drawPolyline(new int[]{x + m, x + w * 2 / 5, x + w - m}, new int[]{y + h / 2, y + h - m - s2 / 2, y + m + s2 / 2}, 3); break;
            case "x": g.drawLine(x + m, y + m, x + w - m, y + h - m); g.drawLine(x + w - m, y + m, x + m, y + h - m); break;
            case "pa": g.fillRect(x + w / 4, y + m, w / 5, h - 2 * m); g.fillRect(x + w - w / 4 - w / 5, y + m, w / 5, h - 2 * m); break;
            case "me": for (int k = 0; k < 3; k++) g.fillRect(x + m, y + m + k * (h - 2 * m) / 3, w - 2 * m, Math.max(1, h / 8)); break;
            case "ha": g.setStroke(new BasicStroke(Math.max(1, s2 / 2))); g.drawLine(x + w / 2, y + h / 2, x + w / 2, y + m + 1); g.drawLine(x + w / 2, y + h / 2, x + w - m - 2, y + h / 2); break;
            case "tl": case "tr": case "bl": case "br": {
                Shape clip = g.getClip();
                g.setClip(x, y, w, h);
                int ox = s.charAt(1) == 'l' ? x : x - w, oy = s.charAt(0) == 't' ? y : y - h;
                g.setStroke(new BasicStroke(2));
                g.drawRoundRect(ox + 1, oy + 1, 2 * w - 2, 2 * h - 2, w * 3 / 2, h * 3 / 2);
                g.setClip(clip);
                break;
            }
            default:
                if (!s.startsWith("=")) throw new IllegalArgumentException("unknown shape " + s);
                String text = s.substring(1).replace('_', ' ');
                Font f = new Font("DejaVu Sans", Font.BOLD, Math.max(6, h * 3 / 4));
                g.setFont(f);
                FontMetrics fm = g.getFontMetrics();
                while (fm.stringWidth(text) > w && f.getSize() > 6) { g.setFont(f = f.deriveFont(f.getSize2D() - 1)); fm = g.getFontMetrics(); }
                g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
        }
    }

    // img W H background op... : an RGBA PNG
    static byte[] img(String[] a) throws IOException {
        BufferedImage im = canvas(ints(a[0]), ints(a[1]));
        Graphics2D g = gfx(im);
        shape(g, "sq", colour(a[2]), 0, 0, im.getWidth(), im.getHeight());
        for (int k = 3; k < a.length; k++) paint(g, a[k], 0, 0, im.getWidth(), im.getHeight());
        return png(im, null);
    }

    // tiles COLS ROWS TW TH spec... : a tile-set PNG, specs row-major, the last spec repeats
    static byte[] tiles(String[] a) throws IOException {
        int cols = ints(a[0]), rows = ints(a[1]), tw = ints(a[2]), th = ints(a[3]);
        BufferedImage im = canvas(cols * tw, rows * th);
        Graphics2D g = gfx(im);
        for (int k = 0; k < cols * rows; k++) paint(g, a[Math.min(4 + k, a.length - 1)], k % cols * tw, k / cols * th, tw, th);
        return png(im, null);
    }

    // TSPR header (framesPerGroup = frame count, no pre-drawn transforms), then the PNG
    static byte[] tsprBytes(int fw, int fh, int frames, byte[] png) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(0x54535052);
        d.writeShort(frames);
        d.writeInt(0);
        d.writeShort(0);
        d.writeInt(0);
        d.writeShort(fw);
        d.writeShort(fh);
        d.writeInt(png.length);
        d.write(png);
        return o.toByteArray();
    }

    // tspr FW FH spec... : one frame per spec, in a single row
    static byte[] tspr(String[] a) throws IOException {
        int fw = ints(a[0]), fh = ints(a[1]), n = a.length - 2;
        BufferedImage im = canvas(fw * n, fh);
        Graphics2D g = gfx(im);
        for (int k = 0; k < n; k++) paint(g, a[2 + k], k * fw, 0, fw, fh);
        return tsprBytes(fw, fh, n, png(im, null));
    }

    // ---- cars: 8-entry palette 0 clear, 1 body, 2 dark, 3 light, 4 glass, 5 tyre, 6 head, 7 tail --
    static int[] carPalette(String body) {
        Color c = colour(body), dark = c.darker(), light = new Color(Math.min(255, c.getRed() + 60), Math.min(255, c.getGreen() + 60), Math.min(255, c.getBlue() + 60));
        return new int[]{0, c.getRGB() & 0xFFFFFF, dark.getRGB() & 0xFFFFFF, light.getRGB() & 0xFFFFFF, 0x2A3A50, 0x1A1A1A, 0xFFF4B0, 0xD02020};
    }

    // One car facing up around (0,0) as {palette index, x, y, w, h, arc}; the model varies the size.
    static void drawCar(Graphics2D g, int model, boolean shadow) {
        int w = 14 + model % 3 * 2, l = 32 + model % 2 * 2 + (model == 4 ? 2 : 0), x = -w / 2, y = -l / 2;
        int[][] parts = {{5, x - 1, y + 5, 3, 7, 0}, {5, -x - 2, y + 5, 3, 7, 0}, {5, x - 1, -y - 12, 3, 8, 0}, {5, -x - 2, -y - 12, 3, 8, 0},
            {2, x, y, w, l, 6}, {1, x + 1, y, w - 2, l - 1, 5}, {3, -1, y + 1, 2, l - 3, 0}, {4, x + 2, y + 9, w - 4, 6, 0},
            {4, x + 3, -y - 9, w - 6, 3, 0}, {2, x, -y - 3, w, model == 1 || model == 4 ? 3 : 0, 0},
            {6, x + 1, y, 3, 2, 0}, {6, -x - 4, y, 3, 2, 0}, {7, x + 1, -y - 2, 3, 2, 0}, {7, -x - 4, -y - 2, 3, 2, 0}};
        for (int[] p : parts) {
            g.setColor(shadow ? new Color(0x60000000, true) : new Color(p[0], p[0], p[0])); // png() reads the index back
            g.fillRoundRect(p[1], p[2], p[3], p[4], p[5], p[5]);
        }
    }

    // car MODEL COLOUR: 8-frame 40x40 TSPR strip, frame f = facing up turned f*11.25 degrees anticlockwise;
    // COLOUR "shadow" gives translucent black instead. carpic MODEL COLOUR: a 120x64 picture facing right.
    // Colours are indexed (carPalette), so the palette patches (plte) apply.
    static byte[] car(String[] a, boolean picture) throws IOException {
        boolean shadow = a[1].equals("shadow");
        BufferedImage im = picture ? canvas(120, 64) : canvas(320, 40);
        Graphics2D g = gfx(im);
        g.setComposite(AlphaComposite.Src);
        for (int f = 0; f < (picture ? 1 : 8); f++) {
            Graphics2D c = (Graphics2D) g.create();
            if (picture) { c.translate(60, 32); c.rotate(Math.PI / 2); c.scale(2.5, 2.5); }
            else { c.translate(f * 40 + 20, 20); c.rotate(-Math.toRadians(f * 11.25)); }
            drawCar(c, ints(a[0]), shadow);
        }
        byte[] png = png(im, shadow ? null : carPalette(a[1]));
        return picture ? png : tsprBytes(40, 40, 8, png);
    }

    // plte COLOUR: palette patch = u8 n, (n+1) RGB entries, CRC32 of "PLTE" + entries
    static byte[] plte(String[] a) {
        byte[] rgb = rgb(carPalette(a[0]));
        byte[] out = new byte[1 + rgb.length + 4];
        out[0] = (byte) (rgb.length / 3 - 1);
        System.arraycopy(rgb, 0, out, 1, rgb.length);
        int c = crc("PLTE", rgb);
        for (int k = 0; k < 4; k++) out[1 + rgb.length + k] = (byte) (c >> (24 - 8 * k));
        return out;
    }

    // ---- fonts ------------------------------------------------------------------------------------
    static String glyphs(String file) throws IOException {
        String g = read(file).replace("\r", "");
        return g.endsWith("\n") ? g.substring(0, g.length() - 1) : g;
    }

    static Font awtFont(String style, String px) {
        return new Font(style.contains("c") ? "DejaVu Sans Condensed" : "DejaVu Sans", style.contains("b") ? Font.BOLD : Font.PLAIN, ints(px));
    }

    // font GLYPHFILE COLS ROWS TW TH STYLE PX COLOUR: glyph k in tile k, baseline TH-4, dark shadow
    // at +1,+1. STYLE letters: b bold, c condensed, n plain. Fails if any glyph is clipped.
    static byte[] font(String[] a) throws IOException {
        String gl = glyphs(a[0]);
        int cols = ints(a[1]), rows = ints(a[2]), tw = ints(a[3]), th = ints(a[4]);
        if (gl.length() != cols * rows) throw new IllegalArgumentException(gl.length() + " glyphs for a " + cols + "x" + rows + " grid");
        BufferedImage im = canvas(cols * tw, rows * th);
        Graphics2D g = gfx(im);
        Font f = awtFont(a[5], a[6]);
        g.setFont(f);
        int base = th - g.getFontMetrics().getDescent() - 1;
        for (int k = 0; k < gl.length(); k++) {
            String ch = gl.substring(k, k + 1);
            int x = k % cols * tw, y = k / cols * th;
            Rectangle r = f.createGlyphVector(g.getFontRenderContext(), ch).getPixelBounds(null, 0, base);
            int dx = Math.max(0, -r.x); // a negative left bearing (J, j) is moved into the tile
            if (!r.isEmpty() && (r.y < 0 || dx + r.x + r.width + 1 > tw || r.y + r.height + 1 > th))
                throw new IllegalArgumentException("glyph '" + ch + "' " + r + " does not fit a " + tw + "x" + th + " tile");
            Graphics2D c = (Graphics2D) g.create(x, y, tw, th);
            c.setColor(new Color(0x101010));
            c.drawString(ch, dx + 1, base + 1);
            c.setColor(colour(a[7]));
            c.drawString(ch, dx, base);
        }
        return png(im, null);
    }

    // charmap GLYPHFILE FALLBACK: byte[224], entry ch-32 = glyph index of ch, else of FALLBACK
    static byte[] charmap(String[] a) throws IOException {
        String gl = glyphs(a[0]);
        int fb = gl.indexOf(a[1].replace('_', ' '));
        if (fb < 0) throw new IllegalArgumentException("fallback not in glyph set");
        byte[] map = new byte[224];
        for (int c = 32; c < 256; c++) map[c - 32] = (byte) (gl.indexOf(c) >= 0 ? gl.indexOf(c) : fb);
        return map;
    }

    // widths GLYPHFILE STYLE PX ADJUST: per glyph, signed byte = advance of the awt font + ADJUST
    static byte[] widths(String[] a) throws IOException {
        String gl = glyphs(a[0]);
        Graphics2D g = gfx(canvas(1, 1));
        g.setFont(awtFont(a[1], a[2]));
        FontMetrics fm = g.getFontMetrics();
        byte[] w = new byte[gl.length()];
        for (int k = 0; k < w.length; k++) w[k] = (byte) (fm.charWidth(gl.charAt(k)) + ints(a[3]));
        return w;
    }

    // ---- midi BPM PROGRAM NOTE... [| PROGRAM NOTE...]: format 0, one channel per part; NOTE is a
    // MIDI key (0 = rest), optionally *K for K steps; a step is an eighth note.
    static byte[] midi(String[] a) throws IOException {
        final int step = 48; // ticks per eighth at 96 per quarter
        TreeMap<Long, ByteArrayOutputStream> ev = new TreeMap<>(); // key = time*256 + order*16 + channel
        int ch = -1, i = 1;
        while (i < a.length) {
            if (a[i].equals("|")) { i++; continue; }
            ch++;
            int prog = ints(a[i++]), t = 0;
            event(ev, 0, 0, ch, 0xC0 | ch, prog, -1);
            for (; i < a.length && !a[i].equals("|"); i++) {
                String[] nk = a[i].split("\\*");
                int key = ints(nk[0]), len = nk.length > 1 ? ints(nk[1]) : 1;
                if (key < 0 || key > 127 || len < 1) throw new IllegalArgumentException("bad note " + a[i]);
                if (key > 0) {
                    event(ev, t, 2, ch, 0x90 | ch, key, 100);
                    event(ev, t + len * step - 4, 1, ch, 0x80 | ch, key, 0);
                }
                t += len * step;
            }
            event(ev, t, 3, ch, -1, 0, 0);
        }
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        int us = 60000000 / ints(a[0]);
        trk.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        long last = 0, end = 0;
        for (Map.Entry<Long, ByteArrayOutputStream> e : ev.entrySet()) {
            long time = e.getKey() >> 8;
            if (e.getValue().size() == 0) { end = Math.max(end, time); continue; }
            varLen(trk, time - last);
            e.getValue().writeTo(trk);
            last = time;
        }
        varLen(trk, end - last);
        trk.write(new byte[]{(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(0x4D546864); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(2 * step);
        d.writeInt(0x4D54726B); d.writeInt(trk.size());
        trk.writeTo(d);
        return o.toByteArray();
    }

    static void event(TreeMap<Long, ByteArrayOutputStream> ev, long t, int order, int ch, int status, int d1, int d2) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (status >= 0) { b.write(status); b.write(d1); if (d2 >= 0) b.write(d2); }
        ev.put((t << 8) | (order << 4) | ch, b);
    }

    static void varLen(ByteArrayOutputStream o, long v) {
        long buf = v & 0x7F;
        while ((v >>= 7) > 0) { buf = (buf << 8) | 0x80 | (v & 0x7F); }
        for (; ; buf >>= 8) { o.write((int) buf & 0xFF); if ((buf & 0x80) == 0) break; }
    }
}
