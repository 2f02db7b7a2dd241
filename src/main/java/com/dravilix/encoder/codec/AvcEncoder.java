/*
 * Runs a video MediaCodec synchronously inside offer. The base class converts each accepted frame
 * into scaleOutData, and this class queues that buffer with a blocking input dequeue. It then
 * drains, without waiting, every output buffer that is already ready and sends it to the callback.
 * start must succeed before offer does anything, and stop releases the codec and resets the
 * timestamp state so a later start begins fresh. The chosen colour format index is static, shared
 * by every instance and by probeColorFormat, which the base class calls to pick its native
 * conversion format.
 */
package com.dravilix.encoder.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.Log;

import java.nio.ByteBuffer;

public class AvcEncoder extends BaseVideoEncoder{

    private MediaCodec codec;
    private OnEncoderCallback callback;
    private boolean started;
    byte[] frameBuffer;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    ByteBuffer currentOutput;
    private long lastPts;
    private long lastInputPts;
    private byte[] scaledData;
    /**
     * Set when a codec-config buffer reports a size that matches neither frame dimension; while it
     * is set, encoded output is not forwarded.
     */
    private boolean sizeChanged;

    private int inputCount;
    private int outputCount;

    public AvcEncoder(OnEncoderCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean start(Params params) {
        // A second start returns true without reconfiguring and without storing the new params.
        if(started) {
            return true;
        }
        super.start(params);
        Log.d("YfAvcEncoder", "start avcEncoder!width:" + mParams.getFrameWidth() + ",height:" + mParams.getFrameHeight());
        lastPts = -1;
        lastInputPts = -1;
        // If no colour format yields a working codec, started stays false and offer ignores
        // frames.
        if(configureCodec(params)) {
            started = true;
        }else {
            return false;
        }
        
  
        return true;
    }

    @Override
    public boolean stop() {
        Log.d("YfAvcEncoder", "stop avcEncoder!");
        if(!started) {
            return true;
        }
        if(codec != null) {
            try {
                codec.stop();
                codec.release();
                Log.e("YfAvcEncoder", "encoder stop finish:" + inputCount + "," + outputCount);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The reference is cleared even when stopping throws, so the next start creates a new
            // codec.
            codec = null;
        }
        started = false;
        // Resetting both timestamps keeps the next session's first frame from being filtered or
        // having its output pts raised.
        lastPts = -1;
        lastInputPts = -1;
        return true;
    }

    @Override
    public void offer(byte[] data, int imgWidth, int imgHeight, int alignedWidth, long presentationTimeUs) {
        if(!started) {
            Log.w("YfAvcEncoder", "encoder is not started");
            return;
        }
        
        //过滤可能重复的帧
        if(lastInputPts != -1 && presentationTimeUs > lastInputPts && presentationTimeUs - lastInputPts < 33000) {
            // A frame less than 33,000 µs after the last accepted one is handed back and skipped;
            // for example, last 1,000,000 and now 1,020,000 is dropped, while a frame at or before
            // the last pts passes.
            callback.recycleVideoData(data);
            return;
        }
        // Fills scaleOutData with the frame converted to the encoder's size and colour format.
        super.offer(data, imgWidth, imgHeight, alignedWidth, presentationTimeUs);
        
        
        if(frameBuffer == null || frameBuffer.length != mParams.getFrameWidth() * mParams.getFrameHeight() * 3 / 2) {
            // Holds one encoded buffer at a time and is sized from the params, again when they
            // change, e.g. 1280x720 gives 1,382,400 bytes.
            frameBuffer = new byte[mParams.getFrameWidth() * mParams.getFrameHeight() * 3 / 2];
        }
        
        
        MediaCodec codec = this.codec;
        OnEncoderCallback callback = this.callback;
        try {
            //prepare codec buffers
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            this.scaledData = scaleOutData;
            if(scaledData.length > 0) {
                // A timeout of -1 blocks until the codec frees an input slot, so offer waits on
                // the encoder.
                int inBufferIndex = codec.dequeueInputBuffer(-1);
                if(inBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inBufferIndex];
                    inputBuffer.clear();
                    int inBuffCap = inputBuffer.capacity();
                    int length = scaledData.length;
                    int dataPos = 0;
                    if(length <= inBuffCap) {
                        inputBuffer.put(scaledData, dataPos, length);
                        codec.queueInputBuffer(inBufferIndex, 0, length, presentationTimeUs, 0);
                        inputCount ++;
                    }else {
                        // When the frame is larger than the slot, only its first inBuffCap bytes
                        // are queued.
                        Log.d("YfAvcEncoder", "inBuffCap:" + inBuffCap + ",length:" + length);
                        inputBuffer.put(scaledData, dataPos, inBuffCap);
                        codec.queueInputBuffer(inBufferIndex, 0, inBuffCap, presentationTimeUs, 0);
                        length -= inBuffCap;
                        dataPos += inBuffCap;
                    }
                    
                    
                }
                
            }
            lastInputPts = presentationTimeUs;
            
            int length;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A zero timeout polls without waiting, so output that is not ready yet is collected
            // by a later offer call.
            int outBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // A format change is only logged, and its negative index also means the drain loop
            // below does not run in this call.
            if (outBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                Log.d("YfAvcEncoder", "encoder output format changed: " + newFormat);
            } 
            // The caller's frame array is handed back here, since the codec was fed from
            // scaleOutData.
            callback.recycleVideoData(data);
            while(outBufferIndex >= 0) {
                //force pts > pre.pts
                if(lastPts >= bufferInfo.presentationTimeUs) {
                	Log.e("YfAvcEncoder", "invalid encode pts: " + lastPts + " >= " + bufferInfo.presentationTimeUs);
                    bufferInfo.presentationTimeUs = lastPts + 1000;
                }
                lastPts = bufferInfo.presentationTimeUs;
                currentOutput = outputBuffers[outBufferIndex];
                length = bufferInfo.size;
                if(length > 0) {
                    currentOutput.position(bufferInfo.offset);
                    currentOutput.get(frameBuffer, 0, length);
                    // For codec-config buffers the native call writes the width and height it
                    // reads from the data into size, and zeros mean it found none.
                    if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    	int[] size = new int[]{0, 0};
                        Log.d("YfAvcEncoder", "check null:" + frameBuffer + "," + size[0] + "," + size[1]);
                        RecorderJni.getVideoSizeBySps(frameBuffer, size);
                        Log.d("YfAvcEncoder", "actually output size:" + size[0] + "," + size[1]);
                        // Either orientation counts as a match: for a 1280x720 frame a reported
                        // 720x1280 passes, as does any zero dimension.
                        if((size[0] == mParams.getFrameWidth() || size[0] == mParams.getFrameHeight())
                        		&& (size[1] == mParams.getFrameHeight() || size[1] == mParams.getFrameWidth())
                        		|| size[0] == 0
                        		|| size[1] == 0) {
                        	//correct size or not detected
                        	sizeChanged = false;
                        }else {
                        	callback.onVideoSizeChange(size[0], size[1]);
                        	sizeChanged = true;
                        }
                    }
                    if(!sizeChanged) {
                        // The first timestamp is the pts of the frame offered in this call, and
                        // the second is the output buffer's own pts, possibly raised.
                        callback.onVideoEncode(bufferInfo.flags, bufferInfo.size, frameBuffer, presentationTimeUs, 
                                bufferInfo.presentationTimeUs);
                        outputCount ++;
                    }
                    
                }
                
                // Each output buffer goes back to the codec before the next poll, and the loop
                // ends at the first negative status.
                codec.releaseOutputBuffer(outBufferIndex, false);
                outBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
            
            
            
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure is logged and lastPts is reset, so the next output pts is not compared
            // against the old value.
            lastPts = -1;
        }
    }
    
    /**
     * Once a colour format index is cached, only that format is tried. Otherwise the formats are
     * tried in array order, semi-planar first, and the first one whose codec creates, configures
     * and starts is cached. Returns whether a codec is running.
     */
    private boolean configureCodec(Params params) {
        MediaFormat format = buildFormat(params);
        if(colorFormatIndex >= 0) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[colorFormatIndex]);
            codec = createCodec(format, params);
            Log.d("YfAvcEncoder", "colorformat:" + colorFormats[colorFormatIndex] + "," + colorFormatIndex);
            return codec != null;
        }else {
            for (int i = 0; i < colorFormats.length; i++) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[i]);
                Log.d("YfAvcEncoder", "尝试配置colorformat:" + colorFormats[i]);
                codec = createCodec(format, params);
                if(codec != null) {
                    Log.d("YfAvcEncoder", "配置成功:" + colorFormats[i]);
                    colorFormatIndex = i;
                    return true;
                }
            }
            return false;
        }
    }
    
    
    /**
     * A failure while creating, configuring or starting releases a partly built codec and returns
     * null, which callers read as the format being rejected.
     */
    private static final MediaCodec createCodec(MediaFormat format, Params params) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(params.getFrameMime());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Throwable e) {
            e.printStackTrace();
            if (codec != null) {
                codec.release();
            }
            codec = null;
        }
        return codec;
    }
    
    /**
     * Landscape encodes at width x height and portrait swaps them, so 1280x720 portrait becomes
     * 720x1280. The bitrate param is multiplied by 1000, so 1500 becomes 1,500,000 bit/s, and the
     * I-frame interval is cast to int.
     */
    private static MediaFormat buildFormat(Params params) {
        MediaFormat videoFormat = null;
        if(params.isLandscape()) {
            videoFormat = MediaFormat.createVideoFormat(params.getFrameMime(), params.getFrameWidth(), params.getFrameHeight());
        }else {
            videoFormat = MediaFormat.createVideoFormat(params.getFrameMime(), params.getFrameHeight(), params.getFrameWidth());
        }
        Log.d("YfAvcEncoder","resolution:"+params.getFrameWidth()+","+params.getFrameHeight());
        Log.d("YfAvcEncoder","framerate:"+params.getFrameBitRate()+","+params.getFrameRate());
        Log.d("YfAvcEncoder","i interval:"+params.getFrameIInterval());
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, params.getFrameBitRate() * 1000);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, params.getFrameRate());
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) params.getFrameIInterval());
        return videoFormat;
    }
    
    private static final int[] colorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
    };
    
    /**
     * Static, so a format found by any instance or by probeColorFormat is reused by all; -1 means
     * none has been found yet.
     */
    private static int colorFormatIndex = -1;
    
    //maps the supported codec color format to the format code used by the native conversion
    public static int probeColorFormat() {
        // A cached index returns its native format at once. Otherwise a codec is built with
        // default Params for each format until one starts, and that codec is released straight
        // away.
        if(colorFormatIndex == 0) {
            Log.d("YfAvcEncoder", "dst format:25");
            return RecorderJni.FORMAT_YUV420SP;
        }else if(colorFormatIndex == 1) {
            Log.d("YfAvcEncoder", "dst format:0");
            return RecorderJni.FORMAT_YUV420P;
        }
        Params param = new Params();
        MediaFormat format = buildFormat(param);
        MediaCodec codec = null;
        for (int i = 0; i < colorFormats.length; i++) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[i]);
            codec = createCodec(format, param);
            if(codec != null) {
                colorFormatIndex = i;
                codec.release();
                codec = null;
                break;
            }
            
        }
        // With no working format, -1 is returned and nothing is cached, so the next call probes
        // again.
        if(colorFormatIndex == 0) {
            return RecorderJni.FORMAT_YUV420SP;
        }else if(colorFormatIndex == 1) {
            return RecorderJni.FORMAT_YUV420P;
        }else {
            Log.e("YfAvcEncoder", "not support COLOR_FormatYUV420Planar and COLOR_FormatYUV420SemiPlanar.");
        }
        
        return -1;
    }

}
