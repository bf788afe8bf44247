import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the reading of the server's answers rests on: varints and half pixels, the deflate reader, splitString. */
public class ReaderRulesTest {

	/**
	 * Runs once for the class, so every test here shares one started, accepted session.
	 */
	@BeforeClass
	public static void accept() throws Exception {
		Browser.startAccepted();
	}

	@Test
	public void readsVarintsAndHalfPixels() throws Exception {
		// tag 8, a text run: x 301 half pixels in two 7-bit groups, most significant first, the
		// last with the high bit (0x02 0xAD); y 20 (0x94); style 0 (0x80); 130 bytes (0x01 0x82)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 8, 0x02, (byte) 0xAD, (byte) 0x94, (byte) 0x80, 0x01, (byte) 0x82 });
		for (int i = 0; i < 130; i++) {
			out.write('a');
		}
		out.write(0xFF);
		byte[] commands = out.toByteArray();
		// The reader's remaining count is the answer's content length, here exactly the bytes
		// given.
		ProtocolHandler.openReader(new ByteArrayInputStream(commands)).remaining = commands.length;
		ProtocolHandler.startTime = Connection.lastTimestamp;
		THJava.session.readCommands();

		Panel panel = ProtocolHandler.currentPage.current;
		TextRun run = (TextRun) panel.children.lastElement();
		assertEquals(130, run.text.length);
		// half pixels round up: 301 gives 151, 20 gives 10 (the line's bottom row, below the top panel's toolbar)
		assertEquals(panel.left + 151, run.left);
		// The run's top plus the line height less one is its bottom row, so the y of 10
		// half-pixels-rounded lands on that row.
		assertEquals(panel.top + 10 + ToolBar.barHeight, run.top + ProtocolHandler.currentLayout.getLineHeight() - 1);
	}

	/** What the client's deflate reader makes of a zlib stream, read as tag 11 starts it. */
	static byte[] inflate(byte[] zlib, int length) {
		InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(zlib));
		// The reader takes remaining as the zlib stream's length, as tag 11 would set it.
		in.remaining = zlib.length;
		in.enableInflating();
		// Inflation runs on its own thread while this one reads the bytes as they come out.
		new Thread(in).start();
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = in.readByte();
		}
		return data;
	}

	/** data deflated by java.util.zip (after a sync flush at half, if flush), and the type of its first block. */
	static byte[] deflate(byte[] data, int level, boolean flush, int firstBlock) {
		Deflater d = new Deflater(level);
		// Twice the input plus 64 leaves room even when stored blocks at level 0, or random bytes,
		// come out larger than the input.
		byte[] z = new byte[data.length * 2 + 64];
		int n = 0;
		// With flush, only the first half goes in before the sync flush, which ends on a byte
		// boundary with an empty stored block.
		d.setInput(data, 0, flush ? data.length / 2 : data.length);
		if (flush) {
			n = d.deflate(z, 0, z.length, Deflater.SYNC_FLUSH);
			d.setInput(data, data.length / 2, data.length - data.length / 2);
		}
		d.finish();
		while (!d.finished()) {
			n += d.deflate(z, n, z.length - n);
		}
		// z[2] is the first byte after the two-byte zlib header; bits 1 and 2 hold the block type
		// (0 stored, 1 fixed, 2 dynamic).
		assertEquals(firstBlock, (z[2] >> 1) & 3);
		byte[] zlib = new byte[n];
		System.arraycopy(z, 0, zlib, 0, n);
		return zlib;
	}

	@Test
	public void inflatesFixedDynamicAndStoredBlocks() {
		// The fixed seed makes the page the same on every run. One byte in eight is random, which
		// keeps the page compressible enough for a dynamic block.
		Random random = new Random(17);
		byte[] page = new byte[3900];
		for (int i = 0; i < page.length; i++) {
			page[i] = (byte) (random.nextInt(8) == 0 ? random.nextInt(256) : "<mc,12>\r\n tag 8 text".charAt(random.nextInt(20)));
		}
		byte[] word = "a short answer, a short answer".getBytes();
		assertArrayEquals(word, inflate(deflate(word, 6, false, 1), word.length));
		assertArrayEquals(page, inflate(deflate(page, 6, false, 2), page.length));
		assertArrayEquals(page, inflate(deflate(page, 0, false, 0), page.length));
		// a stored block left at a byte boundary in the middle of the stream
		assertArrayEquals(page, inflate(deflate(page, 6, true, 2), page.length));
	}

	/** An answer that breaks off before its content length ends the reading there, with the runs that came whole. */
	@Test(timeout = 10000)
	public void stopsWhereTheAnswerBreaksOff() throws Exception {
		// a run of 4 bytes, then one whose 4 bytes break off after the first; 4 bytes promised are never sent
		byte[] commands = { 8, (byte) 0x82, (byte) 0x94, (byte) 0x80, (byte) 0x84, 'a', 'b', 'c', 'd', 8, (byte) 0x82, (byte) 0x94, (byte) 0x80, (byte) 0x84, 'e' };
		Panel panel = ProtocolHandler.currentPage.current;
		int children = panel.children.size();
		// Four bytes more are promised than the stream holds, so the stream ends inside the second
		// run.
		ProtocolHandler.openReader(new ByteArrayInputStream(commands)).remaining = commands.length + 4;
		ProtocolHandler.startTime = Connection.lastTimestamp;
		THJava.session.readCommands();

		assertEquals(children + 1, panel.children.size());
		assertEquals("abcd", new String(((TextRun) panel.children.lastElement()).text));
	}

	/** Two streams inflating at once (a page's and a compressed font page's) each keep their own window. */
	@Test
	public void inflatesTwoStreamsAtOnce() throws Exception {
		byte[] page = "<mc,12>\r\n the page's own text".getBytes();
		byte[] font = "glyphs of a compressed font page".getBytes();
		byte[] zlib = deflate(page, 6, false, 1);
		InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(zlib));
		in.remaining = zlib.length;
		in.enableInflating();
		Thread decoder = new Thread(in);
		decoder.start();
		// The page stream is fully inflated and left unread while the font stream inflates, so its
		// output must survive the second stream.
		decoder.join();
		assertArrayEquals(font, inflate(deflate(font, 6, false, 1), font.length));
		byte[] data = new byte[page.length];
		in.read(data);
		assertArrayEquals(page, data);
	}

	@Test
	public void splitsStrings() {
		// Pieces are trimmed, and an empty piece between two separators is kept.
		assertEquals(list(new String[] { "a", "b", "", "c" }), THJava.splitString("a, b,,c", ","));
		// An empty piece after the last separator is dropped, but one before the first is kept.
		assertEquals(list(new String[] { "", "x", "y" }), THJava.splitString("|x|y |", "|"));
		assertEquals(list(new String[] { "one" }), THJava.splitString(" one ", "|"));
		// An empty string gives no pieces at all.
		assertEquals(list(new String[0]), THJava.splitString("", "|"));
		// A separator may be several characters; a lone ':' inside a piece stays.
		assertEquals(list(new String[] { "a", "b:c" }), THJava.splitString("a::b:c", "::"));
	}

	static Vector list(String[] pieces) {
		Vector v = new Vector();
		for (int i = 0; i < pieces.length; i++) {
			v.addElement(pieces[i]);
		}
		return v;
	}
}
