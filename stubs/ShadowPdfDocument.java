/*
 * Stand-in for Android's native PDF writer, used only under Robolectric (test class path,
 * registered in src/test/resources/robolectric.properties). Robolectric has no natives for
 * android.graphics.pdf.PdfDocument, so this shadows just those: each page is drawn on a white
 * Bitmap through a real raster Canvas, and writeTo puts the finished pages, one image each at the
 * page's size in points, into a PDF with Apache PDFBox. The class's own checks and page
 * bookkeeping stay the platform's.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** One document's pages: those finished, and the one being drawn. */
    private static final class Doc {
        final List<Bitmap> pages = new ArrayList<>();
        Bitmap current;
    }

    private static final Map<Long, Doc> DOCS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    @Implementation
    protected long nativeCreateDocument() {
        long handle = NEXT.getAndIncrement();
        DOCS.put(handle, new Doc());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height,
            int left, int top, int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        DOCS.get(doc).current = page;
        try {
            Method initRaster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
            initRaster.setAccessible(true);
            return (long) initRaster.invoke(null, page.getNativeInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no raster canvas for the page", e);
        }
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
        Doc d = DOCS.get(doc);
        d.pages.add(d.current);
        d.current = null;
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap page : DOCS.get(doc).pages) {
                int w = page.getWidth();
                int h = page.getHeight();
                int[] argb = new int[w * h];
                page.getPixels(argb, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, argb, 0, w);
                PDPage p = new PDPage(new PDRectangle(w, h));
                pdf.addPage(p);
                try (PDPageContentStream content = new PDPageContentStream(pdf, p)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, w, h);
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long doc) {
        Doc d = DOCS.remove(doc);
        if (d != null) d.pages.forEach(Bitmap::recycle);
    }
}
