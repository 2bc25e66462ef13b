/*
 * Small working replacement of the ZBar barcode reader API (not served by any registry here): decodes
 * a Y800 frame with ZXing (com.google.zxing:core) for the symbologies turned on by setConfig, along
 * rows and, when the Y density is above 0, along columns too. Only the members that the app calls.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class ImageScanner {

    /** The formats of Symbol.EAN8 to Symbol.QRCODE, by symbol id less 1. */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.QR_CODE,
    };

    private final Set<BarcodeFormat> enabled = EnumSet.copyOf(Arrays.asList(FORMATS));
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    /** Sets one setting for one symbology (Symbol's ids), or for all of them with symbol 0. */
    public void setConfig(final int symbol, final int config, final int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        } else if (config == Config.ENABLE) {
            for (int id = 1; id <= FORMATS.length; id++) {
                if (symbol == 0 || symbol == id) {
                    if (value != 0) {
                        enabled.add(FORMATS[id - 1]);
                    } else {
                        enabled.remove(FORMATS[id - 1]);
                    }
                }
            }
        }
    }

    /** Decodes the frame; returns how many symbols were found (0 or 1), which getResults then holds. */
    public int scanImage(final Image image) {
        results = new SymbolSet(Collections.<Symbol>emptyList());
        if (enabled.isEmpty()) {
            return 0;
        }
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(enabled));
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Result result = null;
        if (xDensity > 0) {
            result = decode(reader, image.data, image.width, image.height);
        }
        if (result == null && yDensity > 0) {
            result = decode(reader, transpose(image), image.height, image.width);
        }
        if (result == null) {
            return 0;
        }
        results = new SymbolSet(Collections.singletonList(new Symbol(result.getText())));
        return 1;
    }

    /** The symbols of the last scanImage. */
    public SymbolSet getResults() {
        return results;
    }

    private static Result decode(final MultiFormatReader reader, final byte[] y, final int width, final int height) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false))));
        } catch (final NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** The frame turned a quarter, so that its columns are read as rows. */
    private static byte[] transpose(final Image image) {
        final byte[] out = new byte[image.width * image.height];
        for (int row = 0; row < image.height; row++) {
            for (int col = 0; col < image.width; col++) {
                out[col * image.height + row] = image.data[row * image.width + col];
            }
        }
        return out;
    }
}
