/*
 * Stand-in for the native writer of android.graphics.pdf.PdfDocument, which Robolectric does not
 * have (test scope; a test registers it with @Config(shadows = ShadowPdfDocument.class)). Each
 * page's canvas records the filled rectangles and the texts drawn on it, and writeTo writes them
 * as a plain, uncompressed PDF 1.4 file: Helvetica text and rectangles in their paint's colour.
 */
package sombras;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> paginas = new ArrayList<>();
    private final List<StringBuilder> contenidos = new ArrayList<>();

    /**
     * Unlike Android's PdfDocument, which throws IllegalStateException when the document is closed
     * or a page is still open, this stub starts a new page without either check.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        StringBuilder operaciones = new StringBuilder();
        paginas.add(info);
        contenidos.add(operaciones);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Grabador(info.getPageHeight(), operaciones)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * The body is empty in this stub, whereas Android's finishPage throws IllegalStateException
     * for a null page or one that is not the current page.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void close() {
    }

    /**
     * This stub writes even after close or with a page unfinished, where Android throws
     * IllegalStateException.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> posiciones = new ArrayList<>();
        escribir(pdf, "%PDF-1.4\n");
        int fuente = 3 + 2 * paginas.size();
        StringBuilder hijos = new StringBuilder();
        for (int i = 0; i < paginas.size(); i++) hijos.append(3 + 2 * i).append(" 0 R ");
        objeto(pdf, posiciones, "<< /Type /Catalog /Pages 2 0 R >>");
        objeto(pdf, posiciones, "<< /Type /Pages /Kids [" + hijos + "] /Count " + paginas.size() + " >>");
        for (int i = 0; i < paginas.size(); i++) {
            PdfDocument.PageInfo p = paginas.get(i);
            objeto(pdf, posiciones, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + p.getPageWidth() + " " + p.getPageHeight()
                    + "] /Resources << /Font << /F1 " + fuente + " 0 R >> >> /Contents " + (4 + 2 * i) + " 0 R >>");
            byte[] flujo = contenidos.get(i).toString().getBytes(StandardCharsets.ISO_8859_1);
            objeto(pdf, posiciones, "<< /Length " + flujo.length + " >>\nstream\n" + contenidos.get(i) + "endstream");
        }
        objeto(pdf, posiciones, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        int xref = pdf.size();
        escribir(pdf, "xref\n0 " + (posiciones.size() + 1) + "\n0000000000 65535 f \n");
        for (int posicion : posiciones) escribir(pdf, String.format(Locale.US, "%010d 00000 n \n", posicion));
        escribir(pdf, "trailer\n<< /Size " + (posiciones.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void objeto(ByteArrayOutputStream pdf, List<Integer> posiciones, String cuerpo) {
        posiciones.add(pdf.size());
        escribir(pdf, posiciones.size() + " 0 obj\n" + cuerpo + "\nendobj\n");
    }

    private static void escribir(ByteArrayOutputStream pdf, String texto) {
        byte[] b = texto.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(b, 0, b.length);
    }

    /** A canvas that turns what is drawn into PDF operators; PDF's y axis runs upwards. */
    private static class Grabador extends Canvas {
        private final int alto;
        private final StringBuilder operaciones;

        Grabador(int alto, StringBuilder operaciones) {
            this.alto = alto;
            this.operaciones = operaciones;
        }

        private String color(Paint paint) {
            int c = paint.getColor();
            return String.format(Locale.US, "%.3f %.3f %.3f rg ", Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            operaciones.append(color(paint)).append(String.format(Locale.US, "%.1f %.1f %.1f %.1f re f\n",
                    left, alto - bottom, right - left, bottom - top));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            String escapado = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            operaciones.append(color(paint)).append(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                    paint.getTextSize(), x, alto - y, escapado));
        }
    }
}
