package com.minevan.gnetface;

import android.content.Context;
import android.graphics.Bitmap;

import app.embeddings.EmbeddingDao;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The faces of one picture. The constructor finds them with OpenCV's cascades, left to right; each
 * face becomes a variant, and the chosen variant's face is also this object's own. The detected
 * box is narrowed by percentDecrease percent of its width, and its height is set to percentHeight
 * percent of that width, around the same centre. With alignment on, the picture is turned about
 * the face so that the two eyes found in its upper three fifths are level before it is measured.
 */
public class FaceImage {

    /** The side of the grey square that the network measures. */
    static final int INPUT_SIZE = 96;

    static CascadeClassifier faceCascade;
    static CascadeClassifier eyeCascade;

    public List<FaceImage> variants = new ArrayList<>();
    public int variantIndex = 0;
    /** The aligned grey face that the network measures; null when no face is found. */
    public Mat faceMat;
    /** The 1x128 embedding that extractFeatures sets, and its values. */
    public Mat refMat;
    public double[] features;
    /** The face as shown. */
    public Bitmap faceBitmap;
    /** The aligned face, in colour. */
    public Bitmap alignedBitmap;
    public Bitmap sourceBitmap;
    /** The name, "_" and the face's number from 1. */
    public String label;
    public String sourceUri = "";
    public String group;
    public int sourceIndex;
    /** The percentDecrease and percentHeight that the face was made with. */
    public int percentDecrease;
    public int percentHeight;

    /**
     * interactive and screen tell which screen asks; the faces found do not depend on them.
     */
    public FaceImage(Context context, Bitmap bitmap, int sourceIndex, boolean interactive, boolean alignFaces,
                     int screen, String name, int percentDecrease, int percentHeight) {
        this(bitmap, sourceIndex, name, percentDecrease, percentHeight);
        if (bitmap == null) {
            return;
        }
        loadCascades(context);
        Mat rgba = bitmapToMat(bitmap);
        Mat grey = new Mat();
        Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.equalizeHist(grey, grey);
        Rect[] found = detect(faceCascade, grey);
        Arrays.sort(found, (a, b) -> a.x - b.x);
        for (int i = 0; i < found.length; i++) {
            FaceImage face = new FaceImage(bitmap, sourceIndex, name, percentDecrease, percentHeight);
            face.label = name + "_" + (i + 1);
            face.cut(rgba, grey, found[i], alignFaces);
            variants.add(face);
        }
        if (!variants.isEmpty()) {
            selectVariant(0);
        }
    }

    private FaceImage(Bitmap bitmap, int sourceIndex, String name, int percentDecrease, int percentHeight) {
        this.sourceBitmap = bitmap;
        this.sourceIndex = sourceIndex;
        this.label = name;
        this.group = name;
        this.percentDecrease = percentDecrease;
        this.percentHeight = percentHeight;
    }

    static synchronized void loadCascades(Context context) {
        if (faceCascade == null) {
            eyeCascade = new CascadeClassifier(MainActivity.copyRawResource(context, R.raw.haarcascade_eye, "haarcascade_eye.xml"));
            faceCascade = new CascadeClassifier(MainActivity.copyRawResource(context, R.raw.haarcascade_frontalface_default,
                    "haarcascade_frontalface_default.xml"));
        }
    }

    static synchronized Rect[] detect(CascadeClassifier cascade, Mat grey) {
        MatOfRect found = new MatOfRect();
        cascade.detectMultiScale(grey, found, 1.1, 5);
        return found.toArray();
    }

    /**
     * Makes this face's bitmaps and the grey square that the network measures.
     */
    private void cut(Mat rgba, Mat grey, Rect found, boolean align) {
        Rect box = cropBox(found, rgba.size());
        faceBitmap = matToBitmap(rgba.submat(box));
        alignedBitmap = faceBitmap;
        Mat alignedGrey = grey;
        double angle = align ? eyeAngle(grey, found) : 0;
        if (angle != 0) {
            Point centre = new Point(found.x + found.width / 2.0, found.y + found.height / 2.0);
            Mat rotation = Imgproc.getRotationMatrix2D(centre, angle, 1);
            Mat alignedRgba = new Mat();
            alignedGrey = new Mat();
            Imgproc.warpAffine(rgba, alignedRgba, rotation, rgba.size());
            Imgproc.warpAffine(grey, alignedGrey, rotation, grey.size());
            alignedBitmap = matToBitmap(alignedRgba.submat(box));
        }
        faceMat = new Mat();
        Imgproc.resize(alignedGrey.submat(box), faceMat, new Size(INPUT_SIZE, INPUT_SIZE));
    }

    /**
     * The found box narrowed and heightened by the two settings, kept inside the picture.
     */
    Rect cropBox(Rect found, Size picture) {
        int width = Math.max(1, found.width - found.width * percentDecrease / 100);
        int height = Math.max(1, width * percentHeight / 100);
        int left = Math.max(0, found.x + (found.width - width) / 2);
        int top = Math.max(0, found.y + (found.height - height) / 2);
        int right = Math.min((int) picture.width, found.x + (found.width + width) / 2);
        int bottom = Math.min((int) picture.height, found.y + (found.height + height) / 2);
        return new Rect(left, top, right - left, bottom - top);
    }

    /**
     * The angle in degrees of the line from the left to the right eye, taking the two largest eyes
     * found in the face's upper three fifths; 0 when fewer than two are found.
     */
    static double eyeAngle(Mat grey, Rect face) {
        Rect[] eyes = detect(eyeCascade, grey.submat(new Rect(face.x, face.y, face.width, face.height * 3 / 5)));
        if (eyes.length < 2) {
            return 0;
        }
        Arrays.sort(eyes, (a, b) -> Double.compare(b.area(), a.area()));
        Rect left = eyes[0].x < eyes[1].x ? eyes[0] : eyes[1];
        Rect right = left == eyes[0] ? eyes[1] : eyes[0];
        double dx = (right.x + right.width / 2.0) - (left.x + left.width / 2.0);
        double dy = (right.y + right.height / 2.0) - (left.y + left.height / 2.0);
        return Math.toDegrees(Math.atan2(dy, dx));
    }

    static Mat bitmapToMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            bytes[4 * i] = (byte) (pixels[i] >> 16);
            bytes[4 * i + 1] = (byte) (pixels[i] >> 8);
            bytes[4 * i + 2] = (byte) pixels[i];
            bytes[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
        return mat;
    }

    static Bitmap matToBitmap(Mat rgba) {
        Mat mat = rgba.clone();
        byte[] bytes = new byte[(int) mat.total() * 4];
        mat.get(0, 0, bytes);
        int[] pixels = new int[(int) mat.total()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[4 * i + 3] & 255) << 24 | (bytes[4 * i] & 255) << 16 | (bytes[4 * i + 1] & 255) << 8
                    | (bytes[4 * i + 2] & 255);
        }
        return Bitmap.createBitmap(pixels, mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Makes the chosen variant's face this object's.
     */
    public void selectVariant(int index) {
        FaceImage face = variants.get(index);
        variantIndex = index;
        faceMat = face.faceMat;
        refMat = face.refMat;
        features = face.features;
        faceBitmap = face.faceBitmap;
        alignedBitmap = face.alignedBitmap;
        label = face.label;
        group = face.group;
    }

    /**
     * Sets refMat and features from the network's output for faceMat. A network serves one face at
     * a time.
     */
    public void extractFeatures(Net net) {
        Mat blob = Dnn.blobFromImage(faceMat, 1.0 / 255, new Size(INPUT_SIZE, INPUT_SIZE));
        synchronized (net) {
            net.setInput(blob);
            refMat = net.forward().clone();
        }
        features = new double[(int) refMat.total()];
        for (int i = 0; i < features.length; i++) {
            features[i] = refMat.get(0, i)[0];
        }
    }

    /**
     * The L2 distance between the two faces' embeddings.
     */
    public double featureDistance(FaceImage other, Net net) {
        extractFeatures(net);
        other.extractFeatures(net);
        return Core.norm(refMat, other.refMat, Core.NORM_L2);
    }

    public void saveRecord(EmbeddingDao dao) {
        dao.insert(label, group, sourceUri, percentDecrease, percentHeight, features);
    }
}
