package com.dravilix.encoder.utils;

public class DataUtils {
	/**
	 * The result is head without its first headOffset bytes, followed by all of tail. For example,
	 * head 10, tail 4 and headOffset 3 give 11 bytes. When the length would be negative, head is
	 * returned unchanged.
	 */
	public static final byte[] mergePcm(byte[] tail,byte[] head,int headOffset){
		if(tail.length + head.length - headOffset >= 0){
		byte[] merged = new byte[tail.length + head.length - headOffset];
			System.arraycopy(head,headOffset,merged,0,head.length - headOffset);
			System.arraycopy(tail,0,merged,head.length - headOffset,tail.length);
			return merged;
		} else {
			Log.d("Yf_DataUtils","pcm merge error");
			return head;
		}
	}
	
	public static final byte[] copyBytes(byte[] src,int start,int size){
		 byte[] result = new byte[size];
		 System.arraycopy(src, start, result, 0, size);
		 return result;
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
