/*
 * Stand-in for the camera under Robolectric: CameraX use cases see the picture file (PNG/JPEG)
 * named by the system property camera.picture. ProcessCameraProvider gives itself at once and
 * bindToLifecycle keeps the use cases (till unbind, the owner's ON_DESTROY or the next test). A
 * bound ImageAnalysis's analyzer gets a YUV_420_888 frame of the picture on its executor (its Y
 * plane only: Y = 0.299R+0.587G+0.114B, rowStride = width) when its owner starts, and at each
 * deliverFrame() or setPicture(path) while the owner is started. ImageCapture.takePicture writes
 * the picture as JPEG (quality 0.95) to the options' output stream and calls onImageSaved
 * (onError if unreadable) on the executor. Pictures go through javax.imageio.
 */
package com.solranor.bio_x.stubs;

import android.graphics.*;
import android.media.Image;
import android.os.Looper;
import androidx.camera.core.*;
import androidx.camera.core.Camera;
import androidx.camera.core.impl.*;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.*;
import androidx.lifecycle.*;
import com.google.common.util.concurrent.ListenableFuture;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import javax.imageio.*;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public final class CameraStub {
    public static final String PROPERTY = "camera.picture";
    private static final Map<UseCase, LifecycleOwner> bound = new ConcurrentHashMap<>();
    private static Object app;

    /** The bound use cases and their owners; emptied when a new test (a new Application) starts. */
    private static Map<UseCase, LifecycleOwner> bound() {
        if (app != RuntimeEnvironment.getApplication()) bound.clear();
        app = RuntimeEnvironment.getApplication();
        return bound;
    }

    /** Sets camera.picture and delivers a frame of it, as deliverFrame(). */
    public static int setPicture(String path) {
        System.setProperty(PROPERTY, path);
        return deliverFrame();
    }

    public static BufferedImage picture() throws IOException {
        String path = System.getProperty(PROPERTY, "");
        BufferedImage image = path.isEmpty() ? null : ImageIO.read(new File(path));
        if (image == null) throw new IOException("no picture in " + PROPERTY + "='" + path + "'");
        return image;
    }

    /** The picture as JPEG. */
    public static byte[] jpeg() throws IOException {
        BufferedImage image = picture();
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.95f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(rgb, null, null), param);
        }
        writer.dispose();
        return out.toByteArray();
    }

    /**
     * Gives each bound analyzer a new frame on its executor and waits (idling the main looper when
     * called on it) until it is done. Returns how many got one (0: none bound or no picture).
     */
    public static int deliverFrame() {
        int n = 0;
        for (Map.Entry<UseCase, LifecycleOwner> e : bound().entrySet()) {
            boolean on = e.getValue().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            CountDownLatch done = on && e.getKey() instanceof ImageAnalysis ? send((ImageAnalysis) e.getKey()) : null;
            for (long end = System.currentTimeMillis() + 10000; done != null && done.getCount() > 0 && System.currentTimeMillis() < end; ) {
                if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper();
                LockSupport.parkNanos(1000000);
            }
            n += done == null ? 0 : 1;
        }
        return n;
    }

    private static CountDownLatch send(ImageAnalysis analysis) {
        AnalysisShadow shadow = Shadow.extract(analysis);
        ImageAnalysis.Analyzer analyzer = shadow.analyzer;
        if (analyzer == null) return null;
        try {
            Frame frame = new Frame(picture());
            CountDownLatch done = new CountDownLatch(1);
            shadow.executor.execute(() -> { try { analyzer.analyze(frame); } finally { done.countDown(); } });
            return done;
        } catch (IOException | RejectedExecutionException e) {
            System.out.println("camera stub: no frame: " + e.getMessage());
            return null;
        }
    }

    /** A camera frame made from a picture. */
    public static final class Frame implements ImageProxy {
        private final int width, height;
        private final PlaneProxy[] planes;
        private final long timestamp = System.nanoTime();
        private Rect cropRect;
        private boolean closed;

        public Frame(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            byte[] y = new byte[width * height];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int p = image.getRGB(i, j), r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                    y[j * width + i] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                }
            }
            // Only a Y plane is built, so getPlanes() has one entry, unlike a YUV_420_888 frame
            // from CameraX, which has three planes (Y, U, V); reading getPlanes()[1] or [2] here
            // throws.
            planes = new PlaneProxy[] { plane(y, width) };
            cropRect = new Rect(0, 0, width, height);
        }

        private static PlaneProxy plane(byte[] data, int rowStride) {
            return new PlaneProxy() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
            };
        }

        public boolean isClosed() { return closed; }
        public void close() { closed = true; }
        public Rect getCropRect() { return new Rect(cropRect); }
        public void setCropRect(Rect rect) { cropRect = new Rect(rect == null ? new Rect(0, 0, width, height) : rect); }
        public int getFormat() { return ImageFormat.YUV_420_888; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public PlaneProxy[] getPlanes() { return planes; }
        public Image getImage() { return null; }
        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                public long getTimestamp() { return timestamp; }
                public int getRotationDegrees() { return 0; }
                public void populateExifData(ExifData.Builder builder) { builder.setOrientationDegrees(0); }
            };
        }
    }

    @Implements(ProcessCameraProvider.Companion.class)
    public static class ProviderCompanionShadow {
        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(android.content.Context context) {
            // The future is already complete and the provider wraps a bare
            // LifecycleCameraProviderImpl, with no CameraX initialization and no camera lookup,
            // unlike the library, whose future completes only after CameraX is initialized.
            return Futures.immediateFuture(ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                    ReflectionHelpers.ClassParameter.from(LifecycleCameraProviderImpl.class, new LifecycleCameraProviderImpl())));
        }
    }

    @Implements(ProcessCameraProvider.class)
    public static class ProviderShadow {
        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            for (UseCase useCase : useCases) bound().put(useCase, owner);
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                for (UseCase useCase : useCases) {
                    if (event == Lifecycle.Event.ON_DESTROY) bound.remove(useCase);
                    else if (event == Lifecycle.Event.ON_START && bound.get(useCase) == owner && useCase instanceof ImageAnalysis)
                        send((ImageAnalysis) useCase);
                }
            });
            // The returned Camera gives null control, info and config, unlike CameraX, which
            // returns working ones.
            return new Camera() {
                public CameraControl getCameraControl() { return null; }
                public CameraInfo getCameraInfo() { return null; }
                public CameraConfig getExtendedConfig() { return null; }
            };
        }

        @Implementation
        protected void unbindAll() { bound().clear(); }
    }

    @Implements(ImageAnalysis.class)
    public static class AnalysisShadow {
        volatile Executor executor;
        volatile ImageAnalysis.Analyzer analyzer;

        @Implementation
        protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    @Implements(ImageCapture.class)
    public static class CaptureShadow {
        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
                                   ImageCapture.OnImageSavedCallback callback) {
            try {
                // The JPEG is written on the calling thread and only to an output-stream target:
                // options built with a file or MediaStore target have a null output stream here,
                // unlike CameraX, which writes to those targets.
                byte[] jpeg = jpeg();
                options.getOutputStream().write(jpeg);
                executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(null)));
            } catch (IOException e) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.getMessage(), e)));
            }
        }
    }
}
