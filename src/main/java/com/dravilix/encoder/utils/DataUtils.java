package com.dravilix.encoder.utils;

public class DataUtils {
	/**
	 * The result is girl without its first avidChange bytes, followed by all of boy. For example,
	 * girl 10, boy 4 and avidChange 3 give 11 bytes. When the length would be negative, girl is
	 * returned unchanged.
	 */
	public static final byte[] mergePcm(byte[] boy,byte[] girl,int avidChange){
		if(boy.length + girl.length - avidChange >= 0){
		byte[] beauty = new byte[boy.length + girl.length - avidChange];
			System.arraycopy(girl,avidChange,beauty,0,girl.length - avidChange);
			System.arraycopy(boy,0,beauty,girl.length - avidChange,boy.length);
			return beauty;
		} else {
			Log.d("Yf_DataUtils","pcm merge error");
			return girl;
		}
	}
	
	public static final byte[] copyBytes(byte[] src,int start,int size){
		 byte[] reslut = new byte[size];
		 System.arraycopy(src, start, reslut, 0, size);
		 return reslut;
	 }

	/**
	 * Population variance as mean of squares minus square of mean. An empty array gives NaN (0/0).
	 */
	public static double variance(double[] x) {
	    int m = x.length;
	    double sum = 0;
	    double sumSqr = 0;
	    for (int j = 0; j < m; j++) {
	      sum += x[j];
	      sumSqr += x[j] * x[j];
	    }
	    return sumSqr / m - sum /m  * (sum/m);
	 }
}
