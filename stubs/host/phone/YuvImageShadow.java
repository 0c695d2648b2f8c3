// Stand-in for the phone's YUV to JPEG encoder behind android.graphics.YuvImage.compressToJpeg, whose
// native part Robolectric lacks: a Robolectric shadow that turns the NV21 frames of the camera
// stand-in into RGB pixels and has Bitmap.compress write the JPEG.
package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class YuvImageShadow {

    @RealObject
    private YuvImage image;

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = image.getYuvData();
        int width = image.getWidth();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++)
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = yuv[y * width + x] & 0xFF;
                int chroma = width * image.getHeight() + (y / 2) * width + (x & ~1);
                int v = (yuv[chroma] & 0xFF) - 128;
                int u = (yuv[chroma + 1] & 0xFF) - 128;
                colors[(y - rectangle.top) * rectangle.width() + (x - rectangle.left)] =
                        Color.rgb(clamp(luma + 1.402 * v), clamp(luma - 0.344 * u - 0.714 * v), clamp(luma + 1.772 * u));
            }
        Bitmap picture = Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return picture.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

}
