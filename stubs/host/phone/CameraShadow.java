// Stand-in for the phone's camera device (android.hardware.Camera), a Robolectric shadow built on
// ShadowCamera: as a device does, it hands out copies of its parameters and refuses a preview size
// that is not among its supported ones; while previewing it hands the preview callback a plain grey
// frame of the set preview size and format every 100 ms on the main looper, and takePicture hands
// the jpeg callback a real JPEG of a plain grey picture of the set picture size.
package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {

    @RealObject
    private Camera camera;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!isPreviewing())
                return;
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            byte[] data = new byte[size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
            Arrays.fill(data, (byte) 128);
            invokePreviewCallback(data);
            handler.postDelayed(this, 100);
        }
    };

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()))
            throw new RuntimeException("setParameters failed");
        super.setParameters(parameters);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, 100);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
        picture.recycle();
        if (shutter != null)
            shutter.onShutter();
        if (jpeg != null)
            jpeg.onPictureTaken(data.toByteArray(), camera);
    }

}
