/*
 * Runs QREncode's main with the text, the output file, one or two sizes, an error level and a
 * charset. The test reads the PNG it writes and decodes it with ZXing's QRCodeReader to compare
 * with the input. The bad-charset case runs main in a separate JVM to check its exit status of 1
 * and the exception text written into the output file in place of an image.
 */
package com.selberix.qrcode;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class QREncodeTest {

	static BufferedImage encode(String... args) throws Exception {
		QREncode.main(args);
		// args[1] is always the output path.
		return ImageIO.read(new File(args[1]));
	}

	static String decode(BufferedImage image) throws Exception {
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
	}

	@Test
	public void writesASquarePngThatDecodesBack() throws Exception {
		// A single size gives a square image of that size.
		BufferedImage image = encode("some text", File.createTempFile("qrcode", ".png").getPath(), "300");
		assertEquals(300, image.getWidth());
		assertEquals(300, image.getHeight());
		assertEquals("some text", decode(image));
	}

	@Test
	public void utf8AndErrorLevel() throws Exception {
		// 250 wide, 200 high, error level H and UTF-8, so the umlauts, the ß and the euro sign
		// must decode unchanged.
		BufferedImage image = encode("gr\u00fc\u00dfe \u20ac", File.createTempFile("qrcode", ".png").getPath(), "250", "200", "H", "UTF-8");
		assertEquals(250, image.getWidth());
		assertEquals(200, image.getHeight());
		assertEquals("gr\u00fc\u00dfe \u20ac", decode(image));
	}

	@Test
	public void badCharsetIsWrittenToTheFileWithExitStatus1() throws Exception {
		File out = File.createTempFile("qrcode", ".png");
		// A separate JVM, since main ends with an exit status, which would end the test JVM as
		// well.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), QREncode.class.getName(), "x", out.getPath(), "200", "200", "H", "UTF-16")
				.inheritIO().start();
		assertEquals(1, process.waitFor());
		// trim drops the line ending after the message.
		assertEquals("EXCEPTION: Unsupported character set specification: UTF-16", new String(Files.readAllBytes(out.toPath())).trim());
	}
}
