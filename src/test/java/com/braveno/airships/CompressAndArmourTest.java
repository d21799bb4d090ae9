/*
 * Tests CompressAndArmour.main, which reads a file of armoured text and writes out what it
 * decodes. Each test builds its input in a temporary folder with compressAndArmour, or with
 * Compression.compressToString, and then reads the output files back. With only input and output
 * paths, the tool writes pretty-printed JSON. A third argument "raw" gives the text as it was, and
 * "replay" with a fourth path also decodes the recording's compressed body. With "mismatch-diff",
 * the output path is a prefix for two files.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The decoding tool for armoured text (Base64 of a zip): saves, error details and recordings into JSON. */
public class CompressAndArmourTest {
	/**
	 * A new folder for each test method, so the input and output files of one test never meet
	 * another's.
	 */
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileUtils.write(f, text, "UTF-8");
		return f;
	}

	private static String read(File f) throws IOException {
		return FileUtils.readFileToString(f, "UTF-8");
	}

	@Test public void anArmouredFileIsWrittenOutAsPrettyJSON() throws IOException {
		File in = file("in.txt", CompressAndArmour.compressAndArmour("{\"turn\": 3, \"world\": {\"name\": \"Aero\"}}"));
		File out = new File(tmp.getRoot(), "out.json");
		CompressAndArmour.main(new String[] { in.getPath(), out.getPath() });
		assertEquals("Aero", new JSONObject(read(out)).getJSONObject("world").getString("name"));
		// A four-space indent before the key shows that the JSON was written indented over several
		// lines, not on one line.
		assertTrue(read(out).contains("\n    \"turn\": 3"));
	}

	@Test public void aRecordingIsUnpackedAndItsCompressedBodyDecoded() throws IOException {
		// A recording is a header line of JSON, then a newline, then a body compressed on its own;
		// armouring the whole thing compresses that body a second time.
		String recording = "{\"headerVersion\": 1}\n" + Compression.compressToString("{\"ticks\": 42}");
		File in = file("rec.txt", CompressAndArmour.compressAndArmour(recording));
		File text = new File(tmp.getRoot(), "rec-text.txt");
		File body = new File(tmp.getRoot(), "rec-body.json");
		// The second path gets the unpacked recording text as it was, and the path after "replay"
		// gets the body decoded to JSON.
		CompressAndArmour.main(new String[] { in.getPath(), text.getPath(), "replay", body.getPath() });
		assertEquals(recording, read(text));
		assertEquals(42, new JSONObject(read(body)).getInt("ticks"));
	}

	@Test public void textThatIsNotArmouredComesThroughUnchanged() throws IOException {
		// Plain JSON with no armour still comes out as readable JSON.
		File in = file("plain.json", "{\"turn\": 3}");
		File out = new File(tmp.getRoot(), "out.json");
		CompressAndArmour.main(new String[] { in.getPath(), out.getPath() });
		assertEquals(3, new JSONObject(read(out)).getInt("turn"));
	}

	@Test public void rawModeGivesTheTextAsItWas() throws IOException {
		String text = "not JSON at all\nsecond line";
		File in = file("raw.txt", CompressAndArmour.compressAndArmour(text));
		File out = new File(tmp.getRoot(), "raw-out.txt");
		CompressAndArmour.main(new String[] { in.getPath(), out.getPath(), "raw" });
		assertEquals(text, read(out));
	}

	@Test public void mismatchDiffWritesTheTwoPartsAfterTheDetailLine() throws IOException {
		// The decoded text holds both states joined by "---", and mismatch-diff splits it there.
		String armoured = CompressAndArmour.compressAndArmour("{\"hash\": 1}---{\"hash\": 2}");
		// An error report wraps the armoured text over several indented lines after "Detail:".
		String report = "Desync\nDetail:\n  " + armoured.substring(0, 10) + "\n  " + armoured.substring(10) + "\n\nignored\n";
		File in = file("report.txt", report);
		// A path prefix, not a file: the two parts are written to diff-1 and diff-2.
		String out = new File(tmp.getRoot(), "diff").getPath();
		CompressAndArmour.main(new String[] { in.getPath(), out, "mismatch-diff" });
		assertEquals("{\"hash\": 1}", read(new File(out + "-1")));
		assertEquals("{\"hash\": 2}", read(new File(out + "-2")));
	}
}
