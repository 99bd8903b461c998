package com.appspot.sohguanh.BarcodeMakerAd.utilities;

import static com.appspot.sohguanh.BarcodeMakerAd.utilities.BarcodeUtil.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;

import org.junit.Test;

public class BarcodeUtilTest {
    /**
     * Eight NUL chars, each replaced by ten digits: an 80-digit string, the longest Code 39 and
     * ITF content the checks accept.
     */
    private static final String D80 = new String(new char[8]).replace("\0", "1234567890");

    @Test
    public void checkDigitsAndLengthsOfEanAndUpc() throws Exception {
        // Twelve digits pass as well as thirteen; a thirteenth digit must be the correct check
        // digit.
        assertTrue(checkEAN_13("5901234123457") && checkEAN_13("590123412345"));
        assertFalse(checkEAN_13("5901234123458") || checkEAN_13("123") || checkEAN_13("59012341234575") || checkEAN_13(null));
        assertTrue(checkEAN_8("96385074") && checkEAN_8("1234567"));
        assertFalse(checkEAN_8("96385075") || checkEAN_8("123456") || checkEAN_8("123456a") || checkEAN_8(""));
        assertTrue(checkUPC_A("036000291452") && checkUPC_A("01234567890"));
        // Arabic-Indic digits are digits to Character.isDigit but are not ASCII, and the check
        // must refuse them.
        assertFalse(checkUPC_A("036000291453") || checkUPC_A("0123456789") || checkUPC_A("٠١٢٣٤٥٦٧٨٩٠"));
        encodes(new EAN13Writer(), BarcodeFormat.EAN_13, "5901234123457", "590123412345");
        encodes(new EAN8Writer(), BarcodeFormat.EAN_8, "96385074", "1234567");
        encodes(new UPCAWriter(), BarcodeFormat.UPC_A, "036000291452", "01234567890");
    }

    @Test
    public void characterSetsGuardsAndLengthsOfCodabarCode39AndItf() throws Exception {
        // Start and stop letters from A to D come as a pair, in either case; content with neither
        // is accepted too.
        assertTrue(checkCODABAR("A1+2/3:4.5$-B") && checkCODABAR("31117013206375") && checkCODABAR("d12c"));
        // A start letter without a stop letter, or a stop letter without a start letter, is
        // refused, as is a lone guard.
        assertFalse(checkCODABAR("A12") || checkCODABAR("12B") || checkCODABAR("12x") || checkCODABAR("A") || checkCODABAR(""));
        assertTrue(checkCODE_39("ABC 12-.$/+%") && checkCODE_39(D80));
        // One digit more than D80 crosses the length limit, and '*' is refused inside Code 39
        // content.
        assertFalse(checkCODE_39(D80 + "1") || checkCODE_39("abc") || checkCODE_39("A*B") || checkCODE_39(null));
        assertTrue(checkITF("1234") && checkITF(D80));
        // ITF takes only an even count of digits, so three digits fail, and 82 digits are past the
        // limit.
        assertFalse(checkITF("123") || checkITF("12a4") || checkITF(D80 + "12") || checkITF(""));
        encodes(new CodaBarWriter(), BarcodeFormat.CODABAR, "A1+2/3:4.5$-B", "31117013206375", "d12c");
        encodes(new Code39Writer(), BarcodeFormat.CODE_39, "ABC 12-.$/+%", D80);
        encodes(new ITFWriter(), BarcodeFormat.ITF, "1234", D80);
    }

    // What the checks accept, the app's writers encode.
    private static void encodes(Writer writer, BarcodeFormat format, String... contents) throws Exception {
        for (String content : contents) {
            writer.encode(content, format, 200, 100);
        }
    }
}
