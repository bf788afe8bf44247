package proxy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Stand-in for the real rendering proxy server (which can't be had): writes the binary command
 * stream that the client's ProtocolHandler.readCommands parses. A command is one tag byte and its
 * fields: varints (7-bit groups, most significant first, high bit set on the LAST byte), strings
 * (varint length + UTF-8 bytes), and coordinates in half pixels (2 * client pixels).
 *
 * The commands before the page's items go out raw ({@link #head}, and the {@link #notes} of
 * languages, font packs and fonts right after the page start); the items may be compressed
 * ({@link #tail}): tag 11, then a zlib stream of the commands, read by the client's
 * InflatingInputStream through its 4 KiB window.
 */
final class Response {

	/** Raw commands (session, terms, page start, images). */
	private final ByteArrayOutputStream head = new ByteArrayOutputStream();
	/** Commands that may be compressed, and the offset after each of them. */
	private final ByteArrayOutputStream tail = new ByteArrayOutputStream();
	private final List<Integer> tailEnds = new ArrayList<Integer>();
	/** Commands that go right after the page start (tags 1 and 38), or first when no page is sent. */
	private final ByteArrayOutputStream notes = new ByteArrayOutputStream();
	private ByteArrayOutputStream out = head;
	/** The palette of tag 18, which the client keeps for one response. */
	private final Map<Integer, Integer> palette = new HashMap<Integer, Integer>();
	private int colour = -1;
	private int pageIndex = -1, pageLast, pageAt;

	/** Writes the following commands to the part that may be compressed. */
	void items() {
		out = tail;
	}

	private void end() {
		if (out == tail) {
			tailEnds.add(tail.size());
		}
	}

	private void varint(long v) {
		varint(out, v);
	}

	/** A varint, as the client reads it; also for the blocks of data that Services writes. */
	static void varint(ByteArrayOutputStream out, long v) {
		int n = 1;
		while (n < 10 && (v >>> (7 * n)) != 0) {
			n++;
		}
		for (int i = n - 1; i >= 0; i--) {
			out.write((int) ((v >>> (7 * i)) & 0x7F) | (i == 0 ? 0x80 : 0));
		}
	}

	private void half(int px) {
		varint(2L * Math.max(px, 0));
	}

	private void bytes(byte[] b) {
		varint(b.length);
		out.write(b, 0, b.length);
	}

	private void string(String s) {
		string(out, s);
	}

	/** A string: varint length and UTF-8 bytes. */
	static void string(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		varint(out, b.length);
		out.write(b, 0, b.length);
	}

	/** Tag 0: the session id, sent back by the client as {@code <UI id>}. */
	void session(String id) {
		out.write(0);
		string(id);
		end();
	}

	/**
	 * Tag 81 source 0: asks for the device's system properties, as "~name~name|other~" (a name
	 * after '|' is tried when the one before it is unset). The client stores the names under slot
	 * in "devicedata" and answers {@code <DD slot len ~value~value~>}, followed by the start-up tail
	 * it held back (THJava.currentUrl).
	 */
	void askDevice(int slot, String names) {
		byte[] b = names.getBytes(StandardCharsets.UTF_8);
		out.write(81);
		varint(0);
		varint(4 + b.length);
		for (int i = 24; i >= 0; i -= 8) {
			out.write(slot >>> i);
		}
		out.write(b, 0, b.length);
		end();
	}

	/** Tag 21 (server host), 32 (user agent) or 92 (key-stream URL): a string the client keeps in its settings. */
	void setting(int tag, String value) {
		out.write(tag);
		string(value);
		end();
	}

	/** Tag 75: the terms dialog; Accept sets the client's accepted bit and sends what waited. */
	void terms(String text) {
		out.write(75);
		string(text);
		end();
	}

	/**
	 * Starts a page: tags 1 (new page) and 38 (history index, highest index kept) are put in front
	 * when the response is assembled, since tag 1 carries the size.
	 */
	void page(int index, int last) {
		pageIndex = index;
		pageLast = last;
		pageAt = head.size();
	}

	/**
	 * The layout block: two font-less tag 2s with different text sizes mark the client's settings
	 * changed, and tag 90 then makes it build its text layouts (ProtocolHandler.initLayouts), which
	 * every text command needs. The second tag 2 leaves the client's own text size in place.
	 */
	void layouts(int textSize) {
		fontTag(textSize == 1 ? 2 : 1, 0, 0, null);
		fontTag(textSize, 0, 0, null);
		out.write(90);
		end();
	}

	/** Tag 82: asks for the widths of characters first..last in the client's fonts ({@code <FW ..>}). */
	void askWidths(int first, int last) {
		out.write(82);
		varint(first);
		varint(last);
		end();
	}

	/** Tag 37: a newer version of the client and where to download it. */
	void update(String version, String url) {
		out.write(37);
		string(version);
		string(url);
		end();
	}

	/** Tag 17: the window state (1 a pop-up shown, 2 the main window with pop-ups open) and the number of pop-ups. */
	void windows(int state, int popups) {
		out.write(17);
		varint(state);
		varint(popups);
		end();
	}

	/** Tag 28 with parent 0: the root panel; w x h is the content size in pixels. */
	void root(int w, int h) {
		out.write(28);
		varint(0);
		half(0);
		half(0);
		half(w);
		half(h);
		half(w);
		half(h);
		varint(0);
		end();
	}

	/** The page's first two colours (tag 18): the client takes the 2nd colour of a page as its background. */
	void background(int rgb) {
		colour = -1;
		colour(rgb);
		colour = -1;
		colour(rgb);
	}

	/** Tag 18: the colour of what is painted next. */
	void colour(int rgb) {
		if (rgb == colour) {
			return;
		}
		colour = rgb;
		out.write(18);
		Integer index = palette.get(rgb);
		if (index != null) {
			varint(index);
		} else {
			varint(palette.size());
			varint(rgb);
			palette.put(rgb, palette.size());
		}
		end();
	}

	/** Tag 20: a filled rectangle in the current colour. */
	void rect(int x, int y, int w, int h) {
		out.write(20);
		half(x);
		half(y);
		half(w);
		half(h);
		end();
	}

	/** Tag 8 (plain) or 10 (link): a text run whose line ends at y (its bottom pixel row). */
	void text(boolean link, int x, int y, String s) {
		out.write(link ? 10 : 8);
		half(x);
		half(y);
		varint(0);
		string(s);
		end();
	}

	/** Tag 4 (text) or 5 (password): a one-line field, top-left x,y. */
	void field(boolean password, int x, int y, int w, int h, int maxLength, String value) {
		out.write(password ? 5 : 4);
		half(x);
		half(y);
		half(w);
		half(h);
		varint(0);
		varint(maxLength);
		string(value);
		end();
	}

	/** Tag 6: a text area; its length counts two filler bytes that follow the text. */
	void area(int x, int y, int w, int h, int maxLength, String value) {
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		out.write(6);
		half(x);
		half(y);
		half(w);
		half(h);
		varint(maxLength);
		varint(b.length + 2);
		out.write(b, 0, b.length);
		out.write(0);
		out.write(0);
		end();
	}

	/** Tag 23: a push button with its label. */
	void button(int x, int y, int w, int h, String label) {
		out.write(23);
		half(x);
		half(y);
		half(w);
		half(h);
		varint(0);
		string(label.length() > 0 ? label : " ");
		end();
	}

	/** Tag 26 (check box) or 27 (radio button of group name): the client draws it 9x9 at (x, y-2). */
	void box(boolean radio, String name, int x, int y, boolean checked) {
		out.write(radio ? 27 : 26);
		string(name);
		half(x);
		half(y);
		varint(checked ? 1 : 0);
		end();
	}

	/** Tag 24 (drop-down) or 25 (list box): the options are a run of strings. */
	void select(boolean list, int x, int y, int w, int h, String[] options, int selected) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String option : options) {
			string(data, option);
		}
		out.write(list ? 25 : 24);
		half(x);
		half(y);
		half(w);
		half(h);
		if (!list) {
			varint(0);
		}
		varint(list ? selected : selected + 1);
		bytes(data.toByteArray());
		end();
	}

	/** Tag 12: an image's data (PNG) and pixel size, under an id that tags 13/15 name. */
	void imageData(long id, int w, int h, byte[] png) {
		out.write(12);
		varint(0);
		varint(0);
		varint(w);
		varint(h);
		varint(id);
		bytes(png);
		end();
	}

	/** Tag 13 (image) or 15 (image that is a link; a tap sends the tap point), top-left x,y. */
	void image(boolean link, long id, int x, int y) {
		out.write(link ? 15 : 13);
		varint(id);
		half(x);
		half(y);
		if (link) {
			varint(0);
			varint(0);
		}
		end();
	}

	/** Tag 3: the page's title and URL (history and toolbar), no body. */
	void title(String title, String url) {
		out.write(3);
		string(title);
		string(url);
		varint(0);
		end();
	}

	/** Tag 77 (not 1): the display languages, "name|id|version|..." ({@code <LN ..>}). */
	void languages(int version, String list) {
		ByteArrayOutputStream keep = out;
		out = notes;
		out.write(77);
		varint(0);
		varint(version);
		varint(0);
		string(list);
		out = keep;
	}

	/** Tags 77 (1): the texts of language id, in chunks at their offsets in the pack. */
	void language(int id, byte[] pack) {
		ByteArrayOutputStream keep = out;
		out = notes;
		for (int at = 0; at < pack.length; at += 256) {
			out.write(77);
			varint(1);
			varint(at);
			varint(id);
			bytes(java.util.Arrays.copyOfRange(pack, at, Math.min(pack.length, at + 256)));
		}
		out = keep;
	}

	/** Tag 76: the font packs, "name|kind|..." ({@code <LP 0 ..>}). */
	void fontPacks(int version, int count, String list) {
		ByteArrayOutputStream keep = out;
		out = notes;
		out.write(76);
		varint(0);
		varint(version);
		varint(count);
		string(list);
		out = keep;
	}

	/** Tag 2 with a font record (size not 0): stored by the client as FontDatalpk(layout)(size), or FontData(size) for layout 0. */
	void font(int textSize, int layout, int size, byte[] data) {
		ByteArrayOutputStream keep = out;
		out = notes;
		fontTag(textSize, layout, size, data);
		out = keep;
	}

	/** Tag 2: text size, layout, font size (0: no font record follows) and the record. */
	private void fontTag(int textSize, int layout, int size, byte[] data) {
		out.write(2);
		varint(textSize);
		varint(layout);
		varint(size);
		if (data != null) {
			bytes(data);
		}
	}

	/** Tag 2 without a font: the client takes textSize as its text size (its settings change if it differs). */
	void textSize(int textSize) {
		font(textSize, 0, 0, null);
	}

	/** Tag 90: the client saves its settings and builds its fonts again, if the font commands changed them. */
	void fontsDone() {
		ByteArrayOutputStream keep = out;
		out = notes;
		out.write(90);
		out = keep;
	}

	/**
	 * Tag 33: a message or question; kinds 0, 1, 5 and 6 are dialogs, others a full screen. The
	 * client answers {@code <DR 1>} (OK) or {@code <DR 0>}, and reads nothing after this tag.
	 */
	void question(int kind, String text) {
		out.write(33);
		varint(kind);
		string(text);
		end();
	}

	/** Tag 29: a frame, a panel of its own at x,y (w x h) that scrolls over content cw x ch; the items up to {@link #frameEnd} go in it. */
	void frame(int x, int y, int w, int h, int cw, int ch) {
		out.write(29);
		varint(1);
		half(x);
		half(y);
		half(w);
		half(h);
		half(cw);
		half(ch);
		end();
	}

	/** Tag 29 with 0: back to the panel around the frame, whose colour is named again (the frame's own painters are skipped when it is out of view). */
	void frameEnd() {
		out.write(29);
		varint(0);
		end();
		colour = -1;
	}

	/** Tag 7: a phone number, shown as text (underlined); a tap offers to call it or send it a text. */
	void phone(int x, int y, String text, String number) {
		out.write(7);
		half(x);
		half(y);
		varint(0);
		string(text);
		string(number);
		varint(0);
		end();
	}

	/** Tag 31: the page opens scrolled to x,y. */
	void scrollTo(int x, int y) {
		out.write(31);
		half(x);
		half(y);
		end();
	}

	/** Tag 40: a link the phone opens itself (mailto:); the client reads nothing after it. */
	void handOver(String url) {
		out.write(40);
		string(url);
		end();
	}

	/** Tag 42 with action 1: audio or video that the phone plays from url. */
	void media(String url) {
		out.write(42);
		varint(1);
		varint(0);
		varint(0);
		varint(0);
		varint(0);
		string(url);
		end();
	}

	/** Tag 30: content the stand-in cannot show; the client offers to open url in the phone's browser. */
	void cannotShow(String url) {
		out.write(30);
		string(url);
		string("");
		end();
	}

	/** Tag 9: the feed page's subscribe sprite, a text run like tag 8 that the client taps to subscribe. */
	void feedSprite(int x, int y, String s) {
		out.write(9);
		half(x);
		half(y);
		varint(0);
		string(s);
		end();
	}

	/** Tag 43: a feed of the page (its address and title), which the client lists in its menu. */
	void pageFeed(String url, String title) {
		out.write(43);
		string(url);
		string(title);
		end();
	}

	/** Tag 70: the status of each feed {address, status}: 0 a feed that reads, 1 one that does not. */
	void feedStatus(List<String[]> feeds) {
		out.write(70);
		varint(feeds.size());
		for (String[] f : feeds) {
			string(f[0]);
			varint(Integer.parseInt(f[1]));
		}
		end();
	}

	/** Tag 69: a favourite the client adds: title, address, no icon. */
	void favourite(String url, String title) {
		out.write(69);
		string(title);
		string(url);
		varint(0);
		end();
	}

	/** Tag 33 kind 0: a message the client shows in a dialog (it stops reading there). */
	void message(String text) {
		question(0, text);
	}

	/** Tag 34: a security question, answered {@code <SR 1>} (yes) or {@code <SR 0>}; nothing after it is read. */
	void security(String text) {
		out.write(34);
		string(text);
		end();
	}

	/** Tag 35: not ready yet; the client asks again with {@code <NT>} and reads nothing after this tag. */
	void notYet() {
		out.write(35);
		end();
	}

	/** Tag 73: the page was interrupted (a problem report then asks before the form opens). */
	void interrupted() {
		out.write(73);
		end();
	}

	/** Tag 36: offers a problem report about target (empty: the client names the page). */
	void problem(String target) {
		out.write(36);
		string(target);
		end();
	}

	/** A tag whose one field is a block of data (79 favourites, 80 search providers, 85 menu records). */
	void blob(int tag, byte[] data) {
		out.write(tag);
		bytes(data);
		end();
	}

	/** Tag 16: the end of the page; the client stops reading here. */
	void pageEnd() {
		out.write(16);
		end();
	}

	/** The single byte 0xFF: ends the client's command loop (an answer with nothing to show). */
	void ack() {
		out.write(0xFF);
		end();
	}

	/** Uncompressed commands at most this long are deflated with matches (distances stay in the 4 KiB window). */
	static final int MATCHED = 4000;
	/** At most this much is compressed, so that zlib writes one (final) block. */
	static final int PACKED = 16000;

	/**
	 * The whole answer. With compress, the part after the raw head is tag 11 and a zlib stream:
	 * deflated with matches when it is short enough for the client's 4 KiB window and holds the
	 * page end, otherwise Huffman codes only (no distances at all). If it does not end with the page
	 * end (tag 16 stops the client's reading), it ends with tag 41, which the client must read as
	 * the last literal before the stream's end: then it skips the Adler-32 trailer and reads the
	 * remaining commands raw.
	 */
	byte[] toBytes(boolean compress) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] raw = head.toByteArray();
		all.write(raw, 0, pageAt);
		if (pageIndex >= 0) {
			out = all;
			out.write(1);
			varint(0);
			varint(Math.max(50, head.size() + tail.size()));
			varint(0);
			out.write(38);
			varint(pageIndex);
			varint(pageLast);
		}
		all.write(notes.toByteArray(), 0, notes.size());
		all.write(raw, pageAt, raw.length - pageAt);
		byte[] rest = tail.toByteArray();
		if (!compress || rest.length == 0) {
			all.write(rest, 0, rest.length);
			return all.toByteArray();
		}
		int cut = rest.length;
		if (cut > PACKED) {
			cut = 0;
			for (int end : tailEnds) {
				if (end <= PACKED) {
					cut = end;
				}
			}
		}
		boolean whole = cut == rest.length;
		byte[] section = new byte[cut + (whole ? 0 : 1)];
		System.arraycopy(rest, 0, section, 0, cut);
		if (!whole) {
			section[cut] = 41;
		}
		Deflater deflater = new Deflater();
		deflater.setStrategy(whole && cut <= MATCHED ? Deflater.DEFAULT_STRATEGY : Deflater.HUFFMAN_ONLY);
		deflater.setInput(section);
		deflater.finish();
		all.write(11);
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			all.write(buf, 0, n);
		}
		deflater.end();
		all.write(rest, cut, rest.length - cut);
		return all.toByteArray();
	}
}
