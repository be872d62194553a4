/*
 * Blurs a gray image with a 5 by 5 Gaussian kernel built once in the static initializer. filter
 * reads the low byte of each input pixel and writes opaque gray pixels, both arrays stored column
 * by column.
 */
package com.selnevel.camera;

public class Gauss {
	private static float sigma = 0.4f;

	/**
	 * With sigma 0.4 this is 1 + 2 * ceil(1.2) = 5, so nCenter is 2.
	 */
	private static int windowSize = (int) (1 + 2 * Math.ceil(3 * sigma));
	private static int nCenter = windowSize / 2;
	private static float[] pdKernel = new float[windowSize * windowSize];
	private static float dSum_2 = 0;

	static {
		for (int i = 0; i < windowSize; i++)
			for (int j = 0; j < windowSize; j++) {
				int nDis_x = i - nCenter;
				int nDis_y = j - nCenter;
				pdKernel[windowSize * j + i] = (float) (Math.exp(-0.5f
						* (nDis_x * nDis_x + nDis_y * nDis_y)
						/ (sigma * sigma))
						/ (6.2831852 * sigma * sigma));
				dSum_2 += pdKernel[windowSize * j + i];
			}

		// Dividing by the sum makes the weights total 1, so the constant factor above has no
		// effect on the result.
		for (int i = 0; i < windowSize; i++)
			for (int j = 0; j < windowSize; j++) {
				pdKernel[windowSize * j + i] = pdKernel[windowSize * j + i]
						/ dSum_2;
			}
	}

	public static void filter(int[] input, int[] output, int width, int height) {
		int x, y;
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++) {
				double dFilter = 0;
				double dSum = 0;
				for (x = -nCenter; x <= nCenter; x++) {
					for (y = -nCenter; y <= nCenter; y++) {
						// Near edges only in-range taps count, and dividing by their weight sum
						// renormalizes; a corner pixel uses 9 of the 25 taps.
						if (((j + x) >= 0) && ((j + x) < width)
								&& ((i + y) >= 0) && ((i + y) < height)) {
							dFilter += (double) (input[i + y + (j + x) * height] & 0xff)
									* pdKernel[(nCenter + y) * windowSize
											+ (nCenter + x)];
							dSum += pdKernel[(nCenter + y)
									* windowSize + (nCenter + x)];
						}
					}
				}
				// unsigned gray level, so bright values do not sign-extend into other channels
				int b = (byte) (dFilter / dSum) & 0xff;
				output[j * height + i] = 0xff000000 | (b << 16) | (b << 8) | b;
			}
	}

}
