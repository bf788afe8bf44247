package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the real rendering proxy server (which can't be had): its own small data of display
 * languages (stubs/proxy/data/languages.txt, sent with tag 77) and font packs (data/fontpacks.txt,
 * their list sent with tag 76 and their font records with tag 2), read from the project's root.
 */
final class Packs {

	static final class Language {
		String name;
		int version;
		final Map<Integer, String> texts = new TreeMap<Integer, String>();
	}

	static final class FontPack {
		int kind;
		String name;
		int first, last;
	}

	/** The display languages in list order: a language's id is its position (0, English, is the client's own). */
	final List<Language> languages = new ArrayList<Language>();
	final List<FontPack> fonts = new ArrayList<FontPack>();
	int languagesVersion, fontsVersion;

	static final Packs DATA = new Packs();

	/** The client's default font (layout 0): the characters it measures for the stand-in ({@code <FW ..>}, 32 to 126). */
	static final FontPack DEFAULT = new FontPack();

	static {
		DEFAULT.first = 32;
		DEFAULT.last = 126;
	}

	/** The client's pixel sizes of its small, medium and large font at text sizes 1..6 (FontLoader). */
	private static final int[][] SIZES = { {}, { 8, 9, 10 }, { 9, 10, 11 }, { 10, 11, 12 }, { 12, 14, 16 }, { 14, 16, 18 },
			{ 18, 21, 24 } };

	private Packs() {
		for (String line : Services.lines("languages.txt")) {
			String[] f = line.split(" ", 3);
			if (f[0].equals("version")) {
				languagesVersion = Integer.parseInt(f[1]);
			} else if (f[0].equals("language")) {
				Language l = new Language();
				l.name = f[1];
				l.version = Integer.parseInt(f[2]);
				languages.add(l);
			} else if (!languages.isEmpty()) {
				languages.get(languages.size() - 1).texts.put(Integer.valueOf(f[0]), line.substring(f[0].length() + 1));
			}
		}
		for (String line : Services.lines("fontpacks.txt")) {
			String[] f = line.split(" ");
			if (f[0].equals("version")) {
				fontsVersion = Integer.parseInt(f[1]);
			} else if (f[0].equals("pack")) {
				FontPack p = new FontPack();
				p.kind = Integer.parseInt(f[1]);
				p.name = f[2];
				p.first = Integer.parseInt(f[3].split("-")[0], 16);
				p.last = Integer.parseInt(f[3].split("-")[1], 16);
				fonts.add(p);
			}
		}
	}

	/** The language list of tag 77: "name|id|version|..." in list order. */
	String languageList() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < languages.size(); i++) {
			Language l = languages.get(i);
			b.append(i > 0 ? "|" : "").append(l.name).append('|').append(i).append('|').append(l.version);
		}
		return b.toString();
	}

	/** The list position of the language called name, or -1. */
	int language(String name) {
		for (int i = 0; i < languages.size(); i++) {
			if (languages.get(i).name.equals(name.trim())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The texts of language i as the client stores them: total length (int, these 4 bytes
	 * included), version (byte), count (short), then per text its id (short), its UTF-8 length
	 * (short) and bytes; all big-endian.
	 */
	byte[] languagePack(int i) {
		Language l = languages.get(i);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(0);
			out.writeByte(l.version);
			out.writeShort(l.texts.size());
			for (Map.Entry<Integer, String> t : l.texts.entrySet()) {
				byte[] text = t.getValue().getBytes(StandardCharsets.UTF_8);
				out.writeShort(t.getKey());
				out.writeShort(text.length);
				out.write(text);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] pack = bytes.toByteArray();
		for (int k = 0; k < 4; k++) {
			pack[k] = (byte) (pack.length >>> (24 - 8 * k));
		}
		return pack;
	}

	/** The font pack list of tag 76: "name|kind|..." */
	String fontList() {
		StringBuilder b = new StringBuilder();
		for (FontPack p : fonts) {
			b.append(b.length() > 0 ? "|" : "").append(p.name).append('|').append(p.kind);
		}
		return b.toString();
	}

	FontPack font(int kind) {
		for (FontPack p : fonts) {
			if (p.kind == kind) {
				return p;
			}
		}
		return null;
	}

	/** The pixel sizes of the client's three fonts at text size textSize (1..6). */
	static int[] sizes(int textSize) {
		return SIZES[Math.max(1, Math.min(6, textSize))];
	}

	/**
	 * A font record of pack p at a pixel size. The glyph format the client's fonts once used is
	 * not known here (the client draws with its platform's fonts), so the record holds the size
	 * and the characters the pack covers, as UTF-8 text.
	 */
	static byte[] fontRecord(FontPack p, int size) {
		StringBuilder b = new StringBuilder().append(size).append(' ');
		for (int c = p.first; c <= p.last; c++) {
			b.appendCodePoint(c);
		}
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}
}
