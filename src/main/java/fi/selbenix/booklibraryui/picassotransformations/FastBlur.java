/*
 * Stack blur in two separable passes: each row's colour channels are blurred into three scratch
 * arrays, then each column of those arrays is blurred and written back into the pixel buffer. Both
 * passes slide a window of 2*radius+1 samples held in a ring buffer and keep a triangle-weighted
 * sum, updated per step by adding the incoming half and subtracting the outgoing half instead of
 * recomputing it. A lookup table then divides each sum back to a 0-255 value.
 */
package fi.selbenix.booklibraryui.picassotransformations;

import android.graphics.Bitmap;

import java.lang.reflect.Array;

public class FastBlur {
    /**
     * Stack blur over the RGB channels, keeping alpha. Works in place when
     * canReuseInBitmap is set, otherwise on a mutable copy. Returns null for a radius below 1.
     */
    public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        Bitmap result;
        if (canReuseInBitmap) {
            result = bitmap;
        } else {
            // A mutable copy is needed because setPixels at the end only works on mutable bitmaps.
            result = bitmap.copy(bitmap.getConfig(), true);
        }
        if (radius < 1) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int pixelCount = width * height;
        // Packed ARGB pixels in row-major order, so pixel (x, y) is at y*width+x.
        int[] pixels = new int[pixelCount];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int widthMax = width - 1;
        int heightMax = height - 1;
        int diameter = radius + radius;
        // div is the window length; radius 2 gives 5 samples.
        int div = diameter + 1;
        int[] reds = new int[pixelCount];
        int[] greens = new int[pixelCount];
        int[] blues = new int[pixelCount];
        // Clamped neighbour offsets, filled on the first row (or first column) and reused for the
        // others, so it is sized to the larger dimension.
        int[] limits = new int[Math.max(width, height)];
        // halfDiv equals radius+1, so divSquared is the sum of the triangle weights; radius 2
        // gives weights 1,2,3,2,1 summing to 9.
        int halfDiv = diameter + 2 >> 1;
        int divSquared = halfDiv * halfDiv;
        // The largest possible sum is 255*divSquared, so 256*divSquared entries cover it; for
        // radius 2 that is 2295 within 2304.
        int divTableLength = divSquared * 256;
        // Lookup table dividing a weighted sum back to a channel value.
        int[] divTable = new int[divTableLength];
        for (int k = 0; k < divTableLength; k++) {
            divTable[k] = k / divSquared;
        }
        int[] dimensions = new int[2];
        dimensions[1] = 3;
        dimensions[0] = div;
        // div RGB triples holding the samples now in the window, used as a ring buffer indexed by
        // stackPointer.
        int[][] stack = (int[][]) Array.newInstance(int.class, dimensions);
        int radiusPlusOne = radius + 1;
        int index = 0;
        int rowOffset = 0;

        // Horizontal pass.
        for (int y = 0; y < height; y++) {
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            int redSum = 0;
            // Prime the window centred on x=0: offsets left of the edge clamp to the first pixel,
            // so it is counted radius+1 times, and offsets past a narrow row clamp to the last
            // pixel.
            for (int k = -radius; k <= radius; k++) {
                int pixel = pixels[Math.min(widthMax, Math.max(k, 0)) + index];
                int[] entry = stack[k + radius];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int weight = radiusPlusOne - Math.abs(k);
                int red = entry[0];
                redSum = red * weight + redSum;
                int green = entry[1];
                greenSum = green * weight + greenSum;
                int blue = entry[2];
                blueSum = weight * blue + blueSum;
                // Samples right of centre form the in sum, whose weights rise as the window moves
                // right; the centre and left samples form the out sum, whose weights fall.
                if (k > 0) {
                    redInSum += red;
                    greenInSum += green;
                    blueInSum += blue;
                } else {
                    redOutSum += red;
                    greenOutSum += green;
                    blueOutSum += blue;
                }
            }
            // The centre sample sits in stack slot radius.
            int stackPointer = radius;
            for (int x = 0; x < width; x++) {
                reds[index] = divTable[redSum];
                greens[index] = divTable[greenSum];
                blues[index] = divTable[blueSum];
                // Moving one step right lowers every left-half weight by one, which subtracting
                // the out sum does in one step.
                int nextRedSum = redSum - redOutSum;
                int nextGreenSum = greenSum - greenOutSum;
                int nextBlueSum = blueSum - blueOutSum;
                // This slot holds the leftmost sample, which leaves the window and is then
                // overwritten by the entering one; adding div keeps the index non-negative.
                int[] entry = stack[(stackPointer - radius + div) % div];
                int nextRedOutSum = redOutSum - entry[0];
                int nextGreenOutSum = greenOutSum - entry[1];
                int nextBlueOutSum = blueOutSum - entry[2];
                if (y == 0) {
                    // x+radius+1 is the column entering the window, clamped to the last column;
                    // width 10, radius 2, x 8 reads column 9.
                    limits[x] = Math.min(x + radius + 1, widthMax);
                }
                int pixel = pixels[rowOffset + limits[x]];
                int red = entry[0] = (pixel & 0xff0000) >> 16;
                int green = entry[1] = (pixel & 0xff00) >> 8;
                int blue = entry[2] = pixel & 0xff;
                int nextRedInSum = redInSum + red;
                int nextGreenInSum = greenInSum + green;
                int nextBlueInSum = blueInSum + blue;
                // Adding the in sum, now including the new sample, raises every right-half weight
                // by one and gives the newcomer weight 1.
                redSum = nextRedSum + nextRedInSum;
                greenSum = nextGreenSum + nextGreenInSum;
                blueSum = nextBlueSum + nextBlueInSum;
                // The new centre sample moves from the in sum to the out sum, since its weight now
                // falls as the window moves on.
                stackPointer++;
                stackPointer %= div;
                int[] current = stack[stackPointer % div];
                int currentRed = current[0];
                redOutSum = nextRedOutSum + currentRed;
                int currentGreen = current[1];
                greenOutSum = nextGreenOutSum + currentGreen;
                int currentBlue = current[2];
                blueOutSum = nextBlueOutSum + currentBlue;
                redInSum = nextRedInSum - currentRed;
                greenInSum = nextGreenInSum - currentGreen;
                blueInSum = nextBlueInSum - currentBlue;
                index++;
            }
            rowOffset += width;
        }

        // Vertical pass, writing back into the pixels with their original alpha.
        for (int x = 0; x < width; x++) {
            // rowStart is the offset of row k; rows above the image clamp to row 0 through
            // Math.max.
            int k = -radius;
            int rowStart = k * width;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            int redSum = 0;
            for (; k <= radius; k++) {
                int source = Math.max(0, rowStart) + x;
                int[] entry = stack[k + radius];
                entry[0] = reds[source];
                entry[1] = greens[source];
                entry[2] = blues[source];
                int weight = radiusPlusOne - Math.abs(k);
                redSum = reds[source] * weight + redSum;
                greenSum = greens[source] * weight + greenSum;
                blueSum = blues[source] * weight + blueSum;
                if (k > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
                // Once k reaches the last row rowStart stops advancing, so window rows below the
                // image repeat the bottom row.
                if (k < heightMax) {
                    rowStart += width;
                }
            }
            int target = x;
            int stackPointer = radius;
            for (int y = 0; y < height; y++) {
                // Keeps the original alpha byte and replaces RGB with the blurred values of the
                // current vertical window.
                pixels[target] = pixels[target] & ~0xffffff | divTable[redSum] << 16 | divTable[greenSum] << 8 | divTable[blueSum];
                int nextRedSum = redSum - redOutSum;
                int nextGreenSum = greenSum - greenOutSum;
                int nextBlueSum = blueSum - blueOutSum;
                int[] entry = stack[(stackPointer - radius + div) % div];
                int nextRedOutSum = redOutSum - entry[0];
                int nextGreenOutSum = greenOutSum - entry[1];
                int nextBlueOutSum = blueOutSum - entry[2];
                if (x == 0) {
                    // In this pass limits holds row offsets (row times width) of the entering
                    // sample, clamped to the bottom row.
                    limits[y] = Math.min(y + radiusPlusOne, heightMax) * width;
                }
                int source = x + limits[y];
                int red = entry[0] = reds[source];
                int green = entry[1] = greens[source];
                int blue = entry[2] = blues[source];
                int nextRedInSum = redInSum + red;
                int nextGreenInSum = greenInSum + green;
                int nextBlueInSum = blueInSum + blue;
                redSum = nextRedSum + nextRedInSum;
                greenSum = nextGreenSum + nextGreenInSum;
                blueSum = nextBlueSum + nextBlueInSum;
                stackPointer++;
                stackPointer %= div;
                int[] current = stack[stackPointer];
                int currentRed = current[0];
                redOutSum = nextRedOutSum + currentRed;
                int currentGreen = current[1];
                greenOutSum = nextGreenOutSum + currentGreen;
                int currentBlue = current[2];
                blueOutSum = nextBlueOutSum + currentBlue;
                redInSum = nextRedInSum - currentRed;
                greenInSum = nextGreenInSum - currentGreen;
                blueInSum = nextBlueInSum - currentBlue;
                target += width;
            }
        }
        // Writes into result, which is the input bitmap itself when canReuseInBitmap was set.
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
