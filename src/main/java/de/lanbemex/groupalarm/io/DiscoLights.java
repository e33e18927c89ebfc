/*
 * Flashes the camera torch in a repeating pattern on a background thread. The pattern alternates
 * dark and lit durations in milliseconds: {500, 200} waits 500 ms dark, lights for 200 ms, then
 * repeats until stopped, and an odd trailing value is never read. From Android M on, Torch2
 * switches the torch through CameraManager; below that, Torch opens the legacy Camera and toggles
 * its flash mode. The pattern, the running flag and the preview texture live on the outer object
 * and are shared with whichever torch thread is current. Because a Thread starts only once, a used
 * torch is replaced before a new start.
 */
package de.lanbemex.groupalarm.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class DiscoLights {
	private String TAG = DiscoLights.class.getSimpleName();
    private long[] mPattern;
    /**
     * Set true just before a torch thread starts and cleared by stopLights or when run ends; run
     * polls it between sleeps to leave its loop.
     */
    private boolean mIsRunning = false;
    /**
     * Preview target created by the legacy torch; the outer stopLights releases and clears it.
     */
    private SurfaceTexture mSurfaceTexture;
    private final Context mContext;
    private TorchInterface mTorchImplementation;

    public DiscoLights(Context context) {
        // The application context is kept so this object does not hold on to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mTorchImplementation = newTorch();
    }

    /**
     * Picks the implementation by platform level, since setTorchMode exists only from M on.
     */
    private TorchInterface newTorch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Torch2();
        } else {
            return new Torch();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Turns the lights off when this object is collected without an explicit stop.
        mTorchImplementation.stopLights();
        super.finalize();
    }

    /**
     * A null pattern is ignored and leaves any running pattern untouched. The array is stored on
     * the outer class because both torch threads read it from run(). A thread runs only once, so a
     * torch that was started before is stopped and replaced by a new one.
     */
    public void startLights(long[] pattern) {
        if (pattern == null) {
            return;
        }
        mPattern = pattern;
        // Both implementations extend Thread, so the cast holds; NEW means start was never called,
        // so the current torch can still be used.
        if (((Thread) mTorchImplementation).getState() != Thread.State.NEW) {
            stopLights();
            mTorchImplementation = newTorch();
        }
        mTorchImplementation.startLights(pattern);
    }

    public void stopLights() {
        // The torch is stopped first, which for the legacy torch also stops the preview, before
        // the texture it drew into is released.
        mTorchImplementation.stopLights();
        if (mSurfaceTexture != null) {
        	mSurfaceTexture.release();
        	mSurfaceTexture = null;
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    private interface TorchInterface {
        void startLights(long[] pattern);
        void stopLights();
    }

    /**
     * Legacy torch that keeps one Camera open with a running preview and switches its flash mode
     * between TORCH and OFF.
     */
    private class Torch extends Thread implements TorchInterface {
        private Camera mCamera;

        /**
         * Runs Lights with the given pattern
         */
        @Override
        public void run() {
            try {
                while (mIsRunning) {
                    for (int i = 0; i < mPattern.length - 1; i += 2) {
                        sleep(mPattern[i]);
                        if (!mIsRunning) {
                            break;
                        }
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(parameters);
                        try {
                            sleep(mPattern[i + 1]);
                        } finally {
                            // Runs in finally, so an interrupt during the lit phase still turns
                            // the flash off.
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            mCamera.setParameters(parameters);
                        }
                        if (!mIsRunning) {
                            break;
                        }
                    }
                }
            }catch (InterruptedException e) {
                Log.v(TAG, "DicoLights Interrupted", e);
            } finally {
                // Clearing the flag on every exit keeps isRunning accurate after an interrupt.
                mIsRunning = false;
            }
        }

        @Override
        public void startLights(long[] pattern) {
            if (mIsRunning || isAlive()) {
                //should stop old light
                stopLights();
            }
            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // Only when no camera is held: the camera is opened, given a preview target and
                // previewed, then the thread starts with the flag already set so its loop is
                // entered.
                if (mCamera == null) {
                    try {
                        mCamera = Camera.open();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        	mCamera.setPreviewDisplay(null);
                        } else {
        					mSurfaceTexture = new SurfaceTexture(0);
        					mCamera.setPreviewTexture(mSurfaceTexture);
                        }
                        mCamera.startPreview();
                        mIsRunning = true;
                        start();
                    }catch (IOException e) {
                        Log.e(TAG, "Error while setting preview", e);
                    }catch (RuntimeException e){
                        Log.i(TAG, "Seems the camera is blocked", e);
                    }
                }
            }
        }

        @Override
        public void stopLights() {
            if (mIsRunning) {
                // Clearing the flag and interrupting wakes the thread from sleep; join waits until
                // its finally block has switched the flash off.
                mIsRunning = false;
                interrupt();
                try {
                    join();
                } catch (InterruptedException e) {
                    Log.v(TAG, "DicoLights Interrupted", e);
                }
            }
        	// The camera is released even if the thread never ran, so a later torch can open it.
        	if (mCamera != null){
        		Camera.Parameters params = mCamera.getParameters();
        		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        		mCamera.setParameters(params);
        		try {
					Thread.sleep(25);
	        		mCamera.stopPreview();
					Thread.sleep(25);
				} catch (InterruptedException e) {
                    Log.v(TAG, "DicoLights Interrupted", e);
				}
        		mCamera.release();
        		mCamera = null;
        	}
        }

    }

    /**
     * Torch for Android M and later: it needs no open camera, only the id of a camera with a
     * flash, and it sets that camera's torch mode directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private class Torch2 extends Thread implements TorchInterface {
        private CameraManager mCameraManager;
        private String mCameraId = null;

        @Override
        public void startLights(long[] pattern) {
            if (mIsRunning || isAlive()) {
                //should stop old light
                stopLights();
            }
            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                try {
                    mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                    // The first camera that reports an available flash is used. If none does,
                    // mCameraId stays null, the thread is not started and the flag stays false.
                    for (String s: mCameraManager.getCameraIdList()) {
                        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(s);
                        if (characteristics != null) {
                            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                                mCameraId = s;
                                break;
                            }
                        }
                    }
                    if (mCameraId != null) {
                        mIsRunning = true;
                        start();
                    }
                }catch (CameraAccessException e) {
                    Log.e(TAG, "Camera access denied", e);
                }catch (IllegalArgumentException e) {
                    Log.e(TAG, "Camera access denied", e);
                }
            } else {
                Log.i(TAG, "System does not support camera flash");
            }
        }

        /**
         * Runs Lights with the given pattern
         */
        @Override
        public void run() {
            try {
                while (mIsRunning) {
                    for (int i = 0; i < mPattern.length - 1; i += 2) {
                        sleep(mPattern[i]);
                        if (!mIsRunning) {
                            break;
                        }
                        mCameraManager.setTorchMode(mCameraId, true);
                        try {
                            sleep(mPattern[i + 1]);
                        } finally {
                            mCameraManager.setTorchMode(mCameraId, false);
                        }
                        if (!mIsRunning) {
                            break;
                        }
                    }
                }
            }catch (InterruptedException e) {
                Log.v(TAG, "DicoLights Interrupted", e);
            } catch (CameraAccessException e) {
                Log.v(TAG, "Camera Access denied", e);
            } finally {
                // The flag is cleared before stopLights, so that call skips interrupt and join,
                // which on this thread itself would never return.
                mIsRunning = false;
                stopLights();
            }
        }

        @Override
        public void stopLights() {
            // Torch2 holds no camera, so stopping only ends the thread; after the join, run's
            // finally has already turned the torch off.
            if (mIsRunning) {
                mIsRunning = false;
                interrupt();
                try {
                    join();
                } catch (InterruptedException e) {
                    Log.v(TAG, "DicoLights Interrupted", e);
                }
            }
        }

    }

}
