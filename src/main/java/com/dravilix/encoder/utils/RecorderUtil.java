/*
 * Gathers static helpers for a camera recording pipeline: record directory paths, camera ids and
 * sensor orientations, camera parameter choices (focus, exposure, flash, frame rate, preview and
 * picture sizes), and focus-area geometry. initRecordUtil must run first, because it fills the
 * directory fields and the camera id and orientation fields that the getters and getRecordFile
 * read. The preview-size helpers come in two families with the same logic, one for Camera.Size and
 * one for android.util.Size. Each prefers a size that meets a minimum and the ideal size, then
 * falls back to the size whose height is nearest a target, preferring a matching aspect ratio.
 */
package com.dravilix.encoder.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class RecorderUtil {
	private static final String TAG = RecorderUtil.class.getSimpleName();
	private static final String CACHE_FOLDER = "record";
	/**
	 * Null until initRecordUtil runs; getRecordFile checks VOD_DIR for this reason, while the
	 * other directory getters return null before then.
	 */
	private static String RECORD_DIR = null;
	private static String CAPTURE_DIR;
	private static String VOD_DIR;
	private static final String FILE_SUFFIX = ".mp4";
	private static final int MAX_VOD_TIME = 300;
	private static final int MIN_VOD_TIME = 8;
	
	/**
	 * Integer.MIN_VALUE means no camera with that facing was found; the getters test for ids >= 0.
	 */
	private static int CAMERA_FRONT_ID = Integer.MIN_VALUE;
	private static int CAMERA_BACK_ID = Integer.MIN_VALUE;
	/**
	 * Defaults used when findCameraIds finds no camera with that facing; otherwise overwritten
	 * with the sensor's reported orientation.
	 */
	private static int CAMERA_FRONT_ORIENTATION = 270;
	private static int CAMERA_BACK_ORIENTATION = 90;
	
	/** aspect ratio tolerance */
	private static final double ASPECT_TOLERANCE = 0.1;
	
	/**
	 * Non-static inner class, so each instance is tied to a RecorderUtil instance, as the instance
	 * field mRecommendSize provides.
	 */
	class RecommendSize {
		public int width;
		public int height;
		public RecommendSize(int w,int h){
			width = w;
			height = h;
		}
	}
	
	private RecommendSize[] mRecommendSize = new RecommendSize[] {
			new RecommendSize(640, 480),
		};
	
	/**
	 * Only the root directory is created here; the Capture and Record subdirectories are only
	 * named, not made. If a regular file sits at the root path, it is deleted so the directory can
	 * be made in its place.
	 */
	public static final void initRecordUtil(String dir){
		RECORD_DIR = dir;
		CAPTURE_DIR = RECORD_DIR + File.separator + "Capture";
		VOD_DIR = RECORD_DIR + File.separator +"Record";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		} else if (file.isFile()) {
			file.delete();
			file.mkdirs();
		}
		findCameraIds();
	}


	/**
	 * When several cameras share a facing, the highest index wins, because later loop passes
	 * overwrite the id and orientation.
	 */
	private static final void findCameraIds() {
		 int numberOfCameras = Camera.getNumberOfCameras();
		 Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		 for (int i = 0; i < numberOfCameras; i++) {
		     Camera.getCameraInfo(i, cameraInfo);
		     if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    	 CAMERA_FRONT_ORIENTATION = cameraInfo.orientation;
		         CAMERA_FRONT_ID = i;
		     } else if(cameraInfo.facing ==  Camera.CameraInfo.CAMERA_FACING_BACK){
		    	 CAMERA_BACK_ORIENTATION = cameraInfo.orientation;
		    	 CAMERA_BACK_ID = i;
		     }
		 }
	}
	
	public static final int getCameraOrientation(boolean front){
		if(front){
			return CAMERA_FRONT_ORIENTATION;
		}else {
			return CAMERA_BACK_ORIENTATION;
		}
	}
	
	/** Meizu frame MX4,MediaTek L7 need recycle camera buff */
	public static final boolean needRecycleCameraBuff(){
		// The && groups bind tighter than ||, so the result is true only for one of two exact
		// brand and model pairs, compared ignoring case.
		String brand = android.os.Build.BRAND;
		String model = android.os.Build.MODEL;
		return (brand.equalsIgnoreCase("Meizu") && model.equalsIgnoreCase("MX4") || (brand.equalsIgnoreCase("MediaTek") && model.equalsIgnoreCase("L7")));
	}
	
	/**
	 * adjust output size to a multiple of 16
	 */
	public static final int adjustOutputSize(int size) {
		// Rounds up to the next multiple of 16, for example 360 % 16 = 8, giving 360 + 8 = 368;
		// 480 is returned unchanged.
		return size % 16 == 0 ? size : size + (16 - size % 16);
	}
	
	public static final boolean supportSwitchCamera(){
		// True only when findCameraIds saw both a front and a back camera.
		return CAMERA_BACK_ID >= 0 && CAMERA_FRONT_ID >= 0;
	}
	
	public static final int getDefaultCameraId(){
		// The back camera is preferred, then the front one; -1 means neither was found.
		if(CAMERA_BACK_ID >= 0){
			return CAMERA_BACK_ID;
		}else if(CAMERA_FRONT_ID >= 0){
			return CAMERA_FRONT_ID;
		}
		return -1;
	}
	
	public static final int getBackCameraId(){
		return CAMERA_BACK_ID;
	}
	
	public static final int getFrontCameraId(){
		return CAMERA_FRONT_ID;
	}
	
	public static final String getRecordFile(String file){
		StringBuilder sb = new StringBuilder(64);
		// A null or relative name becomes VOD_DIR/name.mp4, and a null name uses the current
		// milliseconds, e.g. VOD_DIR/1700000000000.mp4. A path starting with "/" is returned
		// unchanged, as is any name before initRecordUtil has set VOD_DIR.
		if(VOD_DIR!= null && (file == null || !file.startsWith("/"))){
			return sb.append(VOD_DIR).append(File.separator).append(file == null ? System.currentTimeMillis() : file).append(FILE_SUFFIX).toString();
		}else {
			return file;
		}
	}
	
	public static final String getVodDirectory(){
		return VOD_DIR;
	}
	
	public static final String getCaptureDirectory(){
		return CAPTURE_DIR;
	}
	
	public static final String getRecordRootDir(){
		return RECORD_DIR;
	}
	
	/**
	 * get muxer so name
	 */
	public static String getMuxerSoName() {
		String soName = "muxer";
		// Below Lollipop the alternate library name "muxer-m" is returned instead of "muxer".
		if (DeviceTools.SDK_VERSION < Build.VERSION_CODES.LOLLIPOP) {
			soName = "muxer-m";
		}
		return soName;
	}

	/**
	 * get ffmpeg so name
	 */
	public static String getFfmpegSoName() {
		return "ffmpeg";
	}

	private static String getArch() {
		try {
			// Reads the Processor entry from /proc/cpuinfo via getProperty; any exception yields
			// an empty string.
			return getProperty("/proc/cpuinfo", "Processor");
		} catch (Exception e) {
			return "";
		}
	}

	private static boolean containFeature(String ftn) {
		try {
			String features = getProperty("/proc/cpuinfo", "Features");
			if (features != null && features.contains(ftn)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the file as a Properties file, so "key : value" lines in /proc/cpuinfo become
	 * key/value pairs. A missing file, a read error or an absent key all give "", and the finally
	 * block closes the stream on every path.
	 */
	private static String getProperty(String file, String key) {
		Properties properties = new Properties();
		FileInputStream fis = null;
		try {
			try {
				fis = new FileInputStream(file);
				properties.load(fis);

				String prop = properties.getProperty(key);
				if (prop == null) {
					return "";
				}
				return prop;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		} finally {
			properties.clear();
			closeIO(fis);
		}
	}

	/**
	 * Sizes the view for a portrait 3:4 layout. The height is the screen's longer side and the
	 * width is height * 480 / 640, so a 1920 screen height gives a width of 1440.
	 */
	public static final void relayoutSurface(View sv) {
		int height = RecorderUtil.getScreenSize(sv.getContext()).y;
		int width = ((height * 480) / 640);
		ViewGroup.LayoutParams params = sv.getLayoutParams();
		params.height = height;
		params.width = width;
		sv.setLayoutParams(params);
	}

	public static final boolean checkMaxVodTime(int second) {
		// True only when the elapsed seconds equal MAX_VOD_TIME exactly, not when they exceed it.
		return second == MAX_VOD_TIME;
	}

	public static final boolean checkMinVodTime(int second) {
		// True while the recording is MIN_VOD_TIME seconds or shorter.
		return second <= MIN_VOD_TIME;
	}

	public static final boolean supportFlash(Camera.Parameters parameters) {
		List<String> modes = parameters.getSupportedFlashModes();
		// Both off and torch must be listed, since the flash is switched between exactly these two
		// modes by getFlashMode; a null mode list gives false.
		return isSupported(modes, Camera.Parameters.FLASH_MODE_OFF)
				&& isSupported(modes, Camera.Parameters.FLASH_MODE_TORCH);
	}

	public static final boolean isFlashOn(Camera.Parameters parameters) {
		return Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
	}

	public static final String getFlashMode(Camera.Parameters parameters, boolean status) {
		if (status) {
			return Camera.Parameters.FLASH_MODE_TORCH;
		} else {
			return Camera.Parameters.FLASH_MODE_OFF;
		}
	}

	public static final String getAutoFocusMode(Camera.Parameters parameters) {
		List<String> modes = parameters.getSupportedFocusModes();
		// Continuous video focus is preferred, then auto, then null when the camera lists neither.
		if (isSupported(modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		} else if (isSupported(modes, Camera.Parameters.FOCUS_MODE_AUTO)) {
			return Camera.Parameters.FOCUS_MODE_AUTO;
		} else {
			return null;
		}
	}

	public static final String getManualFocusMode(Camera.Parameters parameters) {
		List<String> modes = parameters.getSupportedFocusModes();
		if (isSupported(modes, Camera.Parameters.FOCUS_MODE_AUTO)) {
			return Camera.Parameters.FOCUS_MODE_AUTO;
		} else {
			return null;
		}
	}

	public static final String getAutoExposureMode(Camera.Parameters parameters) {
		// The exposure modes come as one comma-separated string, so the String overload of
		// isSupported splits it before matching.
		String values = parameters.get("auto-exposure-values");
		if (isSupported(values, "frame-average")) {
			return "frame-average";
		} else {
			return null;
		}
	}

	public static final String getManualExposureMode(Camera.Parameters parameters) {
		String values = parameters.get("auto-exposure-values");
		if (isSupported(values, "spot-metering")) {
			return "spot-metering";
		} else if (isSupported(values, "center-weighted")) {
			return "center-weighted";
		} else {
			return null;
		}
	}

	/**
	 * Get a supported preview FPS range
	 */
	public static final int[] getSupportFPSRange(Camera.Parameters parameters, final int wantedPreviewFPS) {
		// All three slots start at the wanted rate, and only ret[0] can change. It drops to the
		// highest supported rate not above the wanted one; e.g. wanted 24 with [15, 20, 30] gives
		// ret[0] = 20. If none is lower, it stays at the wanted rate.
		int[] ret = new int[] { wantedPreviewFPS, wantedPreviewFPS, wantedPreviewFPS };

		Log.v(TAG, "@@@@@@@@@@@@@@@ Supported Preview Fps:" + parameters.getSupportedPreviewFrameRates());
		List<Integer> FPSList = parameters.getSupportedPreviewFrameRates();
		if (!RecorderUtil.isSupported(FPSList, wantedPreviewFPS)) {
			if (FPSList != null) {
				// Sorts the list returned by getSupportedPreviewFrameRates in place, so the
				// backward scan meets rates from high to low.
				Collections.sort(FPSList);
				for (int i = FPSList.size() - 1; i >= 0; i--) {
					if (FPSList.get(i) <= wantedPreviewFPS) {// 找到比指定帧速率小的
															// 最接近的FPS
						ret[0] = FPSList.get(i);
						break;
					}
				}
			}

		}

		// The ranges are only logged; they do not affect the returned array.
		List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
		for (int[] iFpsRange : fpsRanges) {
			Log.v(TAG, "@@@@@@@@@@@@@@@ Supported Preview Fps Range: minFPS=" + iFpsRange[0] + "  maxFPS="
					+ iFpsRange[1]);
		}

		return ret;
	}
	
	public static Rect calculateTapArea(int previewFrameWidth, int previewFrameHeight,
			float previewFrameScaleFactor, float tap_x, float tap_y, int LeftMargin, int RightMargin,
			int TopMargin, int BottomMargin) {
		Log.v(TAG, "@@@@ cal: fw=" + previewFrameWidth + " fh=" + previewFrameHeight + " x=" + tap_x + " y=" + tap_y
				+ " pl=" + LeftMargin + " pr=" + RightMargin + " pt=" + TopMargin + " pb=" + BottomMargin);
		// The focus rectangle takes the preview frame size times the scale factor, in screen
		// pixels.
		final int areaWidth = (int) (previewFrameWidth * previewFrameScaleFactor);
		final int areaHeight = (int) (previewFrameHeight * previewFrameScaleFactor);

		// UI 坐标 圆点，视图比例化后，其坐标值 相对UI坐标的 轴心点
		final int onScreenAxisPointX = (LeftMargin + RightMargin) / 2;
		final int onScreenAxisPointY = (BottomMargin + TopMargin) / 2;

		// UI模拟 - 目标视图 缩放比
		final double uiScreenScaleFactorAxisX = ((double) RightMargin - LeftMargin) / 2000;
		final double uiScreenScaleFactorAxisY = ((double) BottomMargin - TopMargin) / 2000;

		// UI 坐标点，UI矩形区域映射到1000的标准矩形值后 的 x，y 近似值
		int approximateX1000 = (int) (((tap_x - areaWidth / 2 - onScreenAxisPointX) / uiScreenScaleFactorAxisX));
		int approximateY1000 = (int) (((tap_y - areaHeight / 2 - onScreenAxisPointY) / uiScreenScaleFactorAxisY));

		// 调整x y 区间至1000
		approximateX1000 = clamp(approximateX1000, -1000, 1000);
		approximateY1000 = clamp(approximateY1000, -1000, 1000);

		// 对焦区域范围值
		final int left = approximateX1000;
		final int top = approximateY1000;
		// The far edge adds the area size in units, so the example gives right = 100 + 100 / 0.5 =
		// 300. Each edge is clamped separately, which can shrink the rectangle at the border.
		final int right = clamp((int) (left + areaWidth / uiScreenScaleFactorAxisX), -1000, 1000);
		final int bottom = clamp((int) (top + areaHeight / uiScreenScaleFactorAxisY), -1000, 1000);

		return new Rect(left, top, right, bottom);
	}
	
	private static int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	private static <T> boolean isSupported(List<T> supported, T f) {
		// A null list, as camera parameters may return, counts as not supported.
		return supported == null ? false : supported.contains(f);
	}

	/**
	 * camera.getParameters().get("auto-exposure-values") may not deal in
	 * java.util.collect functions. So i need the following array deal.
	 * 
	 * @param array
	 * @param f
	 * @return
	 */
	private static <T> boolean isSupported(T[] array, T f) {
		if (array == null) {
			return false;
		}
		for (T i : array) {
			if (f.equals(i)) {
				return true;
			}
		}
		return false;
	}

	private static <T> boolean isSupported(String values, String fs) {
		if (values == null) {
			return false;
		}
		// Entries are compared exactly after splitting on commas, with no trimming, so a value
		// with surrounding spaces does not match.
		return isSupported(values.split(","), fs);
	}

	private static Point getScreenSize(Context ctx) {
		Point p = new Point();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(p);
		// Swaps so that x is always the shorter side and y the longer one, whatever the current
		// rotation.
		if (p.x > p.y) {
			int x = p.x;
			p.x = p.y;
			p.y = x;
		}
		return p;
	}

	private static void closeIO(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Returns the smallest supported preview size that is at least 800x480 and
	 * not smaller than the ideal width and height. If none matches, falls back
	 * to the size closest to 864x480.
	 *
	 * @param parameters
	 *            Camera device available parameters.
	 * @param idealWidth
	 *            Desired camera preview width.
	 * @param idealHeight
	 *            Desired camera preview height.
	 */
	public static Camera.Size getOptimalPreviewSize(Camera.Parameters parameters, int idealWidth, int idealHeight) {
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		// Sorting ascending by area makes the loop return the smallest size that passes both
		// checks, not merely the first one listed.
		Collections.sort(previewSizes, new CameraSizeComparator());
		for (Camera.Size previewSize : previewSizes) {
            int w = previewSize.width, h = previewSize.height;
			if (w < 800 || h < 480) {
				continue;
			}
			if (w >= idealWidth && h >= idealHeight) {
				Log.d(TAG, "get minimum size:" + w + "," + h);
				return previewSize;
			}
		}
		// Fallback target 864x480 with orientation 0 gives a target ratio of 1.8, with height
		// nearest 480 among sizes within ASPECT_TOLERANCE.
		return getOptimalPreviewSize(0, 864, 480, parameters);
	}
	
	public static Camera.Size getOptimalPreviewSize(int orientation, int w, int h, Camera.Parameters parameters) {
		double targetRatio = (double) w / h;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		if (orientation == 90 || orientation == 270) {
			targetRatio = (double) h / w;
		}
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
				// Strict < keeps the earliest size when two heights are equally near the target.
				// An empty size list leaves the result null.
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * A {@link java.util.Comparator} to compare Camera.Size based on area.
	 */
	public static class CameraSizeComparator implements Comparator<Camera.Size> {

		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			// Areas are int products; sizes compare by pixel count only, so 1280x720 and 720x1280
			// are equal.
			int lhsArea = lhs.width * lhs.height;
			int rhsArea = rhs.width * rhs.height;
			if (lhsArea < rhsArea) {
				return -1;
			}
			if (lhsArea > rhsArea) {
				return 1;
			}
			return 0;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Size getOptimalPreviewSize(Size[] sizes, int idealWidth, int idealHeight) {
		List<Size> previewSizes = Arrays.asList(sizes);
		// Arrays.asList is backed by the array, so this sort also reorders sizes, and the loop
		// over sizes sees ascending area.
		Collections.sort(previewSizes, new SizeComparator());
		for (Size previewSize : sizes) {
			int w = previewSize.getWidth(), h = previewSize.getHeight();
			// Besides the 800x480 minimum, width plus height must be a multiple of 16, e.g. 1280 +
			// 720 = 2000 passes.
			if (w < 800 || h < 480 || (w + h) % 16 != 0) {
				continue;
			}
			if (w >= idealWidth && h >= idealHeight) {
				// Only exact 4:3 or 16:9 ratios, compared as floats, are accepted; 1280x720 is
				// 16:9 and passes, 1280x800 does not.
				if ((float) w / h != (float) 4 / 3 && (float) w / h != (float) 16 / 9) {
					continue;
				}
				Log.d(TAG, "get minimum size:" + w + "," + h);
				return previewSize;
			}
		}
		// Falls back to the same 864x480 height and ratio search as the Camera.Size version, over
		// the now sorted list.
		return getOptimalPreviewSize(0, 864, 480, previewSizes);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Size getOptimalPreviewSize(int orientation, int w, int h, List<Size> sizes) {
		double targetRatio = (double) w / h;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		if (orientation == 90 || orientation == 270) {
			targetRatio = (double) h / w;
		}
		for (Size size : sizes) {
			double ratio = (double) size.getWidth() / size.getHeight();
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
				if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.getHeight() - targetHeight);
				}
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.getHeight() - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * A {@link java.util.Comparator} to compare Size based on area.
	 */
	public static class SizeComparator implements Comparator<Size> {

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public int compare(Size lhs, Size rhs) {
			int lhsArea = lhs.getWidth() * lhs.getHeight();
			int rhsArea = rhs.getWidth() * rhs.getHeight();
			if (lhsArea < rhsArea) {
				return -1;
			}
			if (lhsArea > rhsArea) {
				return 1;
			}
			return 0;
		}
	}

    /**
     * Returns preview size that produces picture closest with needed aspect ratio.
     */
    public static Camera.Size getBestAspectPreviewSize(int orientation, int width, int height, Camera.Parameters parameters) {
        // A tolerance of 0 never ends the loop early, because minDiff cannot fall below zero, so
        // every size is checked.
        return getBestAspectPreviewSize(orientation, width, height, parameters, 0d);
    }

    /**
     * Returns preview size that produces picture closest with needed aspect ratio.
     *
     * @param toleranceToFirst stop iterating once the aspect difference is less than toleranceToFirst.
     */
    public static Camera.Size getBestAspectPreviewSize(int orientation, int width, int height, Camera.Parameters parameters, double toleranceToFirst) {
        // A 1280x720 request gives an aspect of about 1.778, or about 0.5625 when the orientation
        // is 90 or 270.
        double aspect = (double) width / (double) height;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        if (orientation == 90 || orientation == 270) {
            aspect = (double) height / (double) width;
        }
        final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Descending area order, together with the strict < below, means the largest size wins
        // among equally close aspects.
        Collections.sort(previewSizes, Collections.reverseOrder(new CameraSizeComparator()));
        for (Camera.Size size : previewSizes) {
            double tmpAspect = (double) size.width / (double) size.height;
            if (Math.abs(tmpAspect - aspect) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(tmpAspect - aspect);
            }
            // A positive tolerance returns the first, largest size whose aspect is within it,
            // without looking for a closer one.
            if (minDiff < toleranceToFirst) {
                break;
            }
        }
        return optimalSize;
    }

    /**
     * Returns smallest picture size from parameters available.
     */
    public static Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
        Camera.Size size = null;
        // Ties keep the earlier size; an empty list returns null.
        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
            if (size == null) {
                size = s;
            } else {
                final int resultArea = size.width * size.height;
                final int newArea = s.width * s.height;

                if (newArea < resultArea) size = s;
            }
        }
        return size;
    }

    /**
     * Return flash mode.
     *
     * @param parameters camera parameters.
     * @param flash      flash string, use {@link Camera.Parameters#getFlashMode()} to get or compare.
     * @return camera flash mode. May be {@code null}.
     */
    public static String findBestFlashModeMatch(Camera.Parameters parameters, String... flash) {
        String result = null;
        final List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null) {
            // The caller's modes are tried in the order given, and the first one the camera lists
            // wins. The result is null when none match or the camera reports no flash modes.
            for (String flashMode : flash) {
                if (modes.contains(flashMode)) {
                    result = flashMode;
                    break;
                }
            }
        }
        return result;
    }


}
