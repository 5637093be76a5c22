package fi.selbenix.editions.reader.loading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public abstract class DataProcessor
{
    @Nullable abstract public String getIv();
    @Nullable abstract public String getKey();

    /**
     * Process part of a stream.
     * Consumes all input bytes from inStream[inStreamOffset] to inStream[inStreamOffset + inStreamLength].
     * The returned array may be a reused buffer, so its bytes must be consumed before calling process() again.
     *
     * @param inStream The input data to process
     * @param inStreamOffset The location from which the input data begins
     * @param inStreamLength How long the input data is
     * @param outProcessedOffsetAndLength offset and length of the output byte array to read
     * @return a byte[] containing the transformed input, or null on failure.
     */
    public abstract byte[] process(byte[] inStream,
                            int inStreamOffset,
                            int inStreamLength,
                            int[] outProcessedOffsetAndLength);

    /**
     * Completes the operation.
     * @return the remaining output bytes, or null on failure
     */
    @Nullable public abstract byte[] processFinal();

    /**
     * Process byte[] in a single shot.
     */
    @Nullable public byte[] processOnlyChunk(@NonNull byte[] data)
    {
        // Runs one process call and then processFinal, joining their outputs into a single array.
        final int inOffset = 0;
        final int inLength = data.length;

        int [] offsetAndLength = new int[2];
        byte[] tmp = process(data, inOffset, inLength,  offsetAndLength);

        if (tmp == null)
        {
            return null;
        }

        // copyOfRange takes an end index. offsetAndLength[1] works as that end only because the
        // offset is 0 here. The copy also trims unused buffer capacity.
        if (offsetAndLength[0] != 0 || offsetAndLength[1] != tmp.length)
        {
            tmp = Arrays.copyOfRange(tmp, offsetAndLength[0], offsetAndLength[1]);
        }

        // Must run even when tmp is complete, so that padding is checked. A failure here discards
        // the already-processed bytes.
        byte[] finalDataPart = processFinal();

        if (finalDataPart == null)
        {
            return null;
        }

        // An empty final part returns tmp as is, without allocating a joined array.
        if (finalDataPart.length > 0)
        {
            byte[] joinedResult = new byte[tmp.length + finalDataPart.length];
            System.arraycopy(tmp, 0, joinedResult, 0, tmp.length);
            System.arraycopy(finalDataPart, 0, joinedResult, tmp.length, finalDataPart.length);
            return joinedResult;
        }
        else
        {
            return tmp;
        }
    }
}
