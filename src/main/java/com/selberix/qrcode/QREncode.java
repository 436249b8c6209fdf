package com.selberix.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
* Encodes a barcode from string arguments.
* <p>
* Synopsis: QREncode [barcodestring] [outfn] [width] [height] [errlevel] [charenc]
* <pre>
* <code>
*		el	  %String  Error level (from least to most accurate)
*                      "L" = low, "M" = medium, "Q" = quartile, "H" = high
*     encoding %String  Character encoding, either "ISO8859-1" or "UTF-8"
*		height %Integer Height of barcode (default = width)
* </code>
* </pre>
*/

public class QREncode {

    public static String outputFileName = null;

    /**
     * Arguments are positional: data, output file, width, height, error level, charset. Any
     * missing argument keeps its default ("testing", qrcode.png, 200x200). A missing height copies
     * width, so args "x out.png 300" give a 300x300 image.
     */
    public static void main(String[] args) {

		int width = 200;
		int height = 200;
		String errorCorrectionLevel = null;
		String characterSet = null;
		// Set before any checks because writeExceptionToFile writes its error text into this same
		// path.
		outputFileName = "qrcode.png";

		String data = "testing";
		if (args.length > 0) {
			data = args[0];
		}

		if (args.length > 1) {
			outputFileName = args[1];
		}

		if (args.length > 2) {
			width = Integer.parseInt(args[2]);
		}

		if (args.length > 3) {
			height = Integer.parseInt(args[3]);
		}
		else {
			height = width;
		}

		if (args.length > 4) {
			errorCorrectionLevel = args[4];
		}

		try {
			// The charset check sits inside the try, so a rejected charset ends up as text in the
			// output file with exit status 1.
			if (args.length > 5) {
				// We support ISO8859-1 or UTF-8 only
				if ( !(args[5].equals("ISO8859-1") || args[5].equals("UTF-8"))) {
					throw new IllegalArgumentException(
						"Unsupported character set specification: " + args[5]
					);
				}
				characterSet = args[5];
			}

			// Any WriterException inside encode calls System.exit, so image is never null here.
			BufferedImage image = encode(data, width, height, errorCorrectionLevel, characterSet);
			writeFile(image, "PNG", outputFileName);
		}
		catch (IllegalArgumentException ex) {
			writeExceptionToFile(ex.getMessage());
		}
	}

	/**
	* Write the barcode image to a file (e.g. with PNG format)
	*
	* @param image BufferedImage the image to write to a file
	* @param fmt String file format ("GIF", "PNG", "JPEG")
	* @param pathname String path of output file
	*/
	private static void writeFile(BufferedImage image, String fmt, String pathname) {
		// On an IOException, the error text is written to the same path and the process exits with
		// 1.
		try {
			ImageIO.write(image, fmt, new File(pathname));
		}
		catch (IOException ex) {
		 writeExceptionToFile("Caught IOException: " + ex.getMessage());
		}
	}

	/**
	* Encode a string into a QR code image
	*
	* @param data String string to encode
	* @param width int image width in pixels
	* @param height int image height in pixels
	* @param errorCorrectionLevel String error correction level - L(Low), M(Medium),
	*                 Q(Quartile), or H(High). See ErrorCorrectionLevel class.
	* @param characterSet String "ISO8859-1" or "UTF-8"
	* @return BufferedImage QR Code image
	*/
	private static BufferedImage encode(
						String data,
						int width,
						int height,
						String errorCorrectionLevel,
						String characterSet)
	{
		try {
			// parameters for encoding
			BarcodeFormat format = BarcodeFormat.QR_CODE;
			// Only hints that were supplied are put in the map, so ZXing's own defaults apply to
			// the rest.
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			if (errorCorrectionLevel != null) {
				ErrorCorrectionLevel ecLevel;
				// com.google.zxing.qrcode.decoder.ErrorCorrectionLevel allowed values
				// are L(~7% correction),
				//      M(~15% correction),
				//      Q(~25% correction), and
				//      H(~30% correction).
				// Higher levels of correction result in larger encoded images.
				if (errorCorrectionLevel.equals("L")) {
					ecLevel = ErrorCorrectionLevel.L;
				} else if (errorCorrectionLevel.equals("M")) {
					ecLevel = ErrorCorrectionLevel.M;
				} else if (errorCorrectionLevel.equals("Q")) {
					ecLevel = ErrorCorrectionLevel.Q;
				} else if (errorCorrectionLevel.equals("H")) {
					ecLevel = ErrorCorrectionLevel.H;
				} else {
					// Any other value, including lowercase letters, falls back to L.
					ecLevel = ErrorCorrectionLevel.L;
				}

				hints.put(EncodeHintType.ERROR_CORRECTION, ecLevel);
			}

			if (characterSet != null) {
				hints.put(EncodeHintType.CHARACTER_SET, characterSet);
			}

			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix result = writer.encode(data, format, width, height, hints);
			return MatrixToImageWriter.toBufferedImage(result);
		}
		catch (WriterException ex) {
			writeExceptionToFile("Caught WriterException: " + ex.getMessage());
			return null;
		}
	}

   
	// Write the exception message to the requested image file and exit with 1.
	private static void writeExceptionToFile(String msg) {
		// If the file cannot be opened, the message is dropped and only exit status 1 signals the
		// failure.
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(outputFileName);
		}
		catch (FileNotFoundException ex) { }
		if (writer != null) {
			writer.println("EXCEPTION: " + msg);
			writer.close();
		}
		System.exit(1);
	}
}
