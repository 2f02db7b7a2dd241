/*
 * Creates the SDK's video filter objects through one nested factory class. Building a Factory
 * first checks the app's SDK authorization with the given Context and throws if that fails, so no
 * filter can be made without a factory that passed. The tartan, soul dazzle, mirror, black, shake
 * and multi-window creators then check a per-effect config index through YfSDKAuth, and log an
 * error and return null when that check fails. The wave, whirlpool, GIF and watermark creators
 * skip that check and always return a new filter. Each call builds a fresh instance, and the shown
 * filter constructors are protected, so code outside this package other than subclasses obtains
 * filters here.
 */
package com.dravilix.encoder.filter;

import android.content.Context;

import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.filter.utils.YfLog;

/**
 *    <p>封装了SDK内Filter的创建和调用
 *       <p>
 *       所有的Filter类型创建都在此处统一进行管理,通过Factory统一创建。
 */
public interface YfFilterFactory {
    /**
     * Log tag for the factory's error messages; as an interface field it is implicitly public,
     * static and final.
     */
    final static String TAG = "YfFilterFactory";

    /**
     * Holds the authorization state implied by a successful constructor; every creator method
     * relies on that check having passed.
     */
    public static class Factory {
        /**
         * Config indexes that the creators pass to configAuthSuccess; the number selects which
         * per-effect permission YfSDKAuth reports on.
         */
        private static final int SOUL_INDEX = 1; //灵魂出窍
        private static final int SHAKE_INDEX = 2; //抖动
        private static final int MULTI_INDEX = 3; //多屏
        private static final int TARTAN_INDEX = 4; //格子
        private static final int BLACK_INDEX = 5; //黑屏
        private static final int MIRROR_INDEX = 6; //镜像
        private static final int WAVE_INDEX = 10; //波浪

        /**
         * 创建Filter工厂,在Filter工厂创建时进行SDK是否授权的校验
         * @param context
         * @throws IllegalAccessException 当验证失败时抛出该异常
         */
        public Factory(Context context) throws IllegalAccessException{
            // The app-level check runs once per factory, so a factory that exists has passed it
            // and later calls do not repeat it.
            if(!YfSDKAuth.getInstance().appIDAuthSuccess(context)){
                throw new IllegalAccessException("SDK Auth Failed");
            }
        }

        /**
         * Asks the auth singleton whether the effect identified by config is enabled; the creators
         * turn false into a logged error and a null return.
         */
        private boolean configAuthSuccess(int config){
            return YfSDKAuth.getInstance().configAuthSuccess(config);
        }

        /**
         * 创建WaveFilter 波浪
         * @return wave filter
         */
        public YfWaveFilter createWaveFilter(){
            return new YfWaveFilter();
        }

        /**
         * 创建WhirlpoolFilter 漩涡
         * @return whirlpool filter
         */
        public YfWhirlpoolFilter createWhirlpoolFilter(){
            return new YfWhirlpoolFilter();
        }

        /**
         * 创建TartanFilter 格子
         * @return Tartan Filter
         */
        public YfTartanFilter createTartanFilter(){
            // Callers must handle null: a failed config check logs and returns null rather than
            // throwing, unlike the constructor.
            if(!configAuthSuccess(TARTAN_INDEX)) {
                YfLog.error(TAG, "filter config auth failed!");
                return null;
            }
            return new YfTartanFilter();
        }

        /**
         * 创建SoulDazzleFilter 灵魂出窍
         * @return Soul Dazzle Filter
         */
        public YfSoulDazzleFilter createSoulDazzleFilter(){
            if(!configAuthSuccess(SOUL_INDEX)){
                YfLog.error(TAG,"filter config auth failed!");
                return null;
            }
            return new YfSoulDazzleFilter();
        }

        /**
         * 创建MirrorFilter 镜像
         * @return Mirror Filter
         */
        public YfMirrorFilter createMirrorFilter(){
            if(!configAuthSuccess(MIRROR_INDEX)){
                YfLog.error(TAG,"filter config auth failed!");
                return null;
            }
            return new YfMirrorFilter();
        }

        /**
         * 创建EdgeFilter 黑屏
         * @return black filter
         */
        public YfBlackMagicFilter createEdgeFilter(){
            // The index checked is BLACK_INDEX and the object built is a YfBlackMagicFilter.
            if(!configAuthSuccess(BLACK_INDEX)){
                YfLog.error(TAG,"filter config auth failed!");
                return null;
            }
            return new YfBlackMagicFilter();
        }

        /**
         * 创建ShakeFilter 抖动
         * @return Shake Filter
         */
        public YfShakeFilter createShakeFilter(){
            if(!configAuthSuccess(SHAKE_INDEX)){
                YfLog.error(TAG,"filter config auth failed!");
                return null;
            }
            return new YfShakeFilter();
        }

        /**
         * 创建MultiWindowFilter 多屏
         * @return Multi Window Filter
         */
        public YfMultiWindowFilter createMultiWindowFilter(){
            if(!configAuthSuccess(MULTI_INDEX)){
                YfLog.error(TAG,"filter config auth failed!");
                return null;
            }
            return new YfMultiWindowFilter();
        }

        /**
         * 创建GifFilter gif动画
         * @return Gif Filter
         */
        public YfGifFilter createGifFilter() {
            // No config check here: the GIF and watermark filters are returned whenever the
            // factory itself exists.
            return new YfGifFilter();
        }

        /**
         * 创建WaterMarkFilter 水印
         * @return Water mark Filter
         */
        public YfWaterMarkFilter createWaterMarkFilter() {
            return new YfWaterMarkFilter();
        }

    }
}
