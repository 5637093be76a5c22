/*
 * Holds two untyped values and reads them differently in each method, so an instance only works
 * with the methods that expect the types its constructor stored; a mismatch fails with
 * ClassCastException. The same pair serves several roles: building a Reed-Solomon
 * generator-polynomial cache and appending error-correction codewords, translating in both
 * directions between enums and objects through two maps, handing a copy of stored padding values
 * to an insets delegate, forwarding both values to a callback target, and building a one-track
 * selection list limited by a maximum video size.
 */
package io.sentry;

import android.graphics.Point;
import android.media.MediaCodec;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.internal.overlay.zzr;
import com.google.android.gms.internal.ads.zzam;
import com.google.android.gms.internal.ads.zzcz;
import com.google.android.gms.internal.ads.zzez;
import com.google.android.gms.internal.ads.zzfy;
import com.google.android.gms.internal.ads.zzfzt;
import com.google.android.gms.internal.ads.zzgaa;
import com.google.android.gms.internal.ads.zzgbj;
import com.google.android.gms.internal.ads.zzgbk;
import com.google.android.gms.internal.ads.zzmq;
import com.google.android.gms.internal.ads.zzms;
import com.google.android.gms.internal.ads.zzun;
import com.google.android.gms.internal.ads.zzxu;
import com.google.android.gms.internal.ads.zzyb;
import com.google.android.gms.internal.ads.zzyf;
import com.google.android.gms.internal.ads.zzyg;
import com.google.android.gms.internal.measurement.zzaq;
import com.google.android.gms.internal.measurement.zzbm;
import com.google.android.material.internal.ViewUtils;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.GenericGFPoly;

import io.sentry.util.Objects;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TracesSampler implements zzez, zzyb, zzbm, OnApplyWindowInsetsListener {
    /**
     * First stored value: a SentryOptions, a MediaCodec.CryptoInfo, a GenericGF field, or whatever
     * a generic constructor was given.
     */
    public final Object options;
    /**
     * Second stored value: a SecureRandom, an empty encryption pattern, the cached
     * generator-polynomial list, or whatever a generic constructor was given.
     */
    public final Object random;

    /**
     * Rejects null options with the message "options are required" before anything is stored, and
     * pairs them with a new SecureRandom.
     */
    public TracesSampler(SentryOptions sentryOptions) {
        Objects.requireNonNull(sentryOptions, "options are required");
        SecureRandom secureRandom = new SecureRandom();
        this.options = sentryOptions;
        this.random = secureRandom;
    }

    /**
     * Pairs the crypto info with a new pattern whose encrypt-block and skip-block counts are both
     * zero.
     */
    public TracesSampler(MediaCodec.CryptoInfo cryptoInfo) {
        this.options = cryptoInfo;
        this.random = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    public TracesSampler(Object first, Object second) {
        this.options = first;
        this.random = second;
    }

    /**
     * Stores the arguments in swapped order; the boolean is ignored and only selects this
     * overload.
     */
    public TracesSampler(Object second, Object first, boolean reversed) {
        this.options = first;
        this.random = second;
    }

    /**
     * Seeds the cache with the constant polynomial 1, so list index d holds the generator of
     * degree d once encode has extended the list that far.
     */
    public TracesSampler(GenericGF field) {
        this.options = field;
        this.random = new ArrayList<>();
        ((ArrayList) this.random).add(new GenericGFPoly(field, new int[]{1}));
    }

    @Override
    public SentryClient zza(zzaq zzaq) {
        // Gets a client from the stored one, registers the stored name with the argument, then
        // marks that name TRUE in the client's map before returning the new client.
        SentryClient client = ((SentryClient) this.options).zza();
        String name = (String) this.random;
        client.zza(name, zzaq);
        ((HashMap) client.sortBreadcrumbsByDate).put(name, Boolean.TRUE);
        return client;
    }

    @Override
    public void zza(Object target) {
        ((zzms) target).zzg((zzmq) this.options, (zzun) this.random);
    }

    // Appends Reed-Solomon error correction codewords after the data codewords
    public void encode(int ecBytes, int[] toEncode) {
        // Splits toEncode into data followed by ecBytes check slots; for a length of 10 and
        // ecBytes 4, indices 0 to 5 are data and 4 codewords are written to indices 6 to 9. A
        // non-positive data count throws "No data bytes provided".
        if (ecBytes == 0) {
            throw new IllegalArgumentException("No error correction bytes");
        }
        int length = toEncode.length - ecBytes;
        if (length > 0) {
            ArrayList arrayList = (ArrayList) this.random;
            int cachedCount = arrayList.size();
            GenericGF genericGF = (GenericGF) this.options;
            // Grows the cache only when it lacks degree ecBytes; each pass multiplies the last
            // generator by one factor, so later calls with the same or smaller ecBytes reuse it.
            if (ecBytes >= cachedCount) {
                GenericGFPoly genericGFPoly = (GenericGFPoly) arrayList.get(arrayList.size() - 1);
                for (int size = arrayList.size(); size <= ecBytes; size++) {
                    // The factor x + alpha^(size-1+generatorBase), highest-degree coefficient
                    // first; with generatorBase 0 and size 1 it is [1, 1], and the product with
                    // [1] gives [1, 1].
                    int[] factorCoefficients = new int[]{1, genericGF.expTable[(size - 1) + genericGF.generatorBase]};
                    if (factorCoefficients[0] == 0) {
                        int firstNonZero = 1;
                        while (firstNonZero < 2 && factorCoefficients[firstNonZero] == 0) {
                            firstNonZero++;
                        }
                        if (firstNonZero == 2) {
                            factorCoefficients = new int[]{0};
                        } else {
                            int[] trimmed = new int[(2 - firstNonZero)];
                            System.arraycopy(factorCoefficients, firstNonZero, trimmed, 0, 2 - firstNonZero);
                            factorCoefficients = trimmed;
                        }
                    }
                    GenericGF polyField = genericGFPoly.field;
                    if (!polyField.equals(genericGF)) {
                        throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                    }
                    int[] coefficients = genericGFPoly.coefficients;
                    // Addition in this field is XOR, so each coefficient product is
                    // XOR-accumulated into the slot for its combined degree.
                    if (coefficients[0] == 0 || factorCoefficients[0] == 0) {
                        genericGFPoly = polyField.zero;
                    } else {
                        int coefficientCount = coefficients.length;
                        int factorCount = factorCoefficients.length;
                        int[] product = new int[coefficientCount + factorCount - 1];
                        for (int j = 0; j < coefficientCount; j++) {
                            int coefficient = coefficients[j];
                            for (int k = 0; k < factorCount; k++) {
                                product[j + k] ^= polyField.multiply(coefficient, factorCoefficients[k]);
                            }
                        }
                        genericGFPoly = new GenericGFPoly(polyField, product);
                    }
                    arrayList.add(genericGFPoly);
                }
            }
            // Generator of degree exactly ecBytes, present because the loop above ran up to and
            // including that index.
            GenericGFPoly generator = (GenericGFPoly) arrayList.get(ecBytes);
            int[] infoCoefficients = new int[length];
            System.arraycopy(toEncode, 0, infoCoefficients, 0, length);
            if (length == 0) {
                throw new IllegalArgumentException();
            }
            // Strips leading zero coefficients so the degree used by the division is the true
            // degree; all-zero data collapses to [0].
            if (length > 1 && infoCoefficients[0] == 0) {
                int firstNonZero = 1;
                while (firstNonZero < length && infoCoefficients[firstNonZero] == 0) {
                    firstNonZero++;
                }
                if (firstNonZero == length) {
                    infoCoefficients = new int[]{0};
                } else {
                    int[] trimmed = new int[length - firstNonZero];
                    System.arraycopy(infoCoefficients, firstNonZero, trimmed, 0, length - firstNonZero);
                    infoCoefficients = trimmed;
                }
            }
            if (ecBytes < 0) {
                throw new IllegalArgumentException();
            }
            // Multiply the data polynomial by x^ecBytes
            int infoCount = infoCoefficients.length;
            // The ecBytes trailing zero slots multiply the data polynomial by x^ecBytes;
            // multiplying by 1 copies each coefficient unchanged.
            int[] shifted = new int[infoCount + ecBytes];
            for (int j = 0; j < infoCount; j++) {
                shifted[j] = genericGF.multiply(infoCoefficients[j], 1);
            }
            GenericGFPoly remainder = new GenericGFPoly(genericGF, shifted);
            if (!genericGF.equals(generator.field)) {
                throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
            }
            int[] generatorCoefficients = generator.coefficients;
            if (generatorCoefficients[0] == 0) {
                throw new IllegalArgumentException("Divide by 0");
            }
            int generatorDegree = generator.getDegree();
            // Leading coefficient of the generator; its inverse is exp[size - 1 - log], so in a
            // field of size 256 a leading term alpha^3 gives exp[252], which is alpha^-3.
            int leadingTerm = generatorCoefficients[generatorCoefficients.length - 1 - generatorDegree];
            if (leadingTerm == 0) {
                throw new ArithmeticException();
            }
            int leadingLog = genericGF.logTable[leadingTerm];
            int inverseIndex = genericGF.size - leadingLog - 1;
            int inverseLeadingTerm = genericGF.expTable[inverseIndex];
            GenericGFPoly quotient;
            GenericGFPoly zeroPoly = quotient = genericGF.zero;
            GenericGFPoly term;
            // Polynomial long division by the generator; the remainder holds the EC codewords
            for (; remainder.getDegree() >= generator.getDegree(); remainder = remainder.addOrSubtract(term)) {
                int[] currentCoefficients = remainder.coefficients;
                // A zero remainder has nothing left to divide, so the loop stops.
                if (currentCoefficients[0] == 0) {
                    break;
                }
                int degreeDifference = remainder.getDegree() - generator.getDegree();
                int remainderDegree = remainder.getDegree();
                // Scaling the generator by the remainder's leading coefficient times the inverse
                // makes the subtraction cancel that leading term, lowering the remainder's degree
                // each pass.
                int scale = genericGF.multiply(currentCoefficients[currentCoefficients.length - 1 - remainderDegree], inverseLeadingTerm);
                if (degreeDifference < 0) {
                    throw new IllegalArgumentException();
                }
                GenericGF generatorField = generator.field;
                if (scale == 0) {
                    term = generatorField.zero;
                } else {
                    int generatorCount = generatorCoefficients.length;
                    // The extra degreeDifference trailing zeros multiply the scaled generator by
                    // x^degreeDifference so it lines up with the remainder.
                    int[] scaled = new int[generatorCount + degreeDifference];
                    for (int j = 0; j < generatorCount; j++) {
                        scaled[j] = generatorField.multiply(generatorCoefficients[j], scale);
                    }
                    term = new GenericGFPoly(generatorField, scaled);
                }
                if (degreeDifference < 0) {
                    throw new IllegalArgumentException();
                }
                GenericGFPoly monomial;
                if (scale == 0) {
                    monomial = zeroPoly;
                } else {
                    // Builds the monomial scale times x^degreeDifference and adds it to the
                    // quotient; only the remainder is written out afterwards.
                    degreeDifference++;
                    int[] monomialCoefficients = new int[degreeDifference];
                    monomialCoefficients[0] = scale;
                    monomial = new GenericGFPoly(genericGF, monomialCoefficients);
                }
                quotient = quotient.addOrSubtract(monomial);
            }
            GenericGFPoly[] quotientAndRemainder = new GenericGFPoly[]{quotient, remainder};
            int[] remainderCoefficients = quotientAndRemainder[1].coefficients;
            // When the remainder's high terms are zero it has fewer than ecBytes coefficients, so
            // leading zeros are written first; with ecBytes 4 and remainder [7, 9] the slots
            // receive 0, 0, 7, 9.
            int length2 = ecBytes - remainderCoefficients.length;
            for (int i3 = 0; i3 < length2; i3++) {
                toEncode[length + i3] = 0;
            }
            System.arraycopy(remainderCoefficients, 0, toEncode, length + length2, remainderCoefficients.length);
            return;
        }
        throw new IllegalArgumentException("No data bytes provided");
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Each call passes a new instance holding the four stored values, so the delegate never
        // receives the stored instance itself.
        zzr padding = new zzr();
        zzr initialPadding = (zzr) this.random;
        padding.zza = initialPadding.zza;
        padding.zzb = initialPadding.zzb;
        padding.zzc = initialPadding.zzc;
        padding.zzd = initialPadding.zzd;
        return ((ViewUtils.OnApplyWindowInsetsListener) this.options).onApplyWindowInsets(view, windowInsetsCompat, padding);
    }

    public Enum objectToEnum(Object obj) throws GeneralSecurityException {
        // The second map goes from object to enum; a missing key or a null value throws
        // GeneralSecurityException naming the object, and enumToObject does the reverse through
        // the first map.
        Enum enumR = (Enum) ((Map) this.random).get(obj);
        if (enumR != null) {
            return enumR;
        }
        throw new GeneralSecurityException("Unable to convert object enum: ".concat(String.valueOf(obj)));
    }

    public Object enumToObject(Enum enumR) throws GeneralSecurityException {
        Object obj = ((Map) this.options).get(enumR);
        if (obj != null) {
            return obj;
        }
        throw new GeneralSecurityException("Unable to convert proto enum: ".concat(String.valueOf(enumR)));
    }

    @Override
    public zzgbk zza(int groupIndex, zzcz trackGroup, int[] formatSupport) {
        zzgbj sharedInstance = zzyg.zzc;
        // Support flags for this group are looked up by groupIndex in the stored array.
        int groupSupport = ((int[]) this.random)[groupIndex];
        zzxu parameters = (zzxu) this.options;
        int maxWidth = parameters.zzl;
        int maxHeight;
        int maxPixelCount;
        // A size bound applies only when both the width and height limits differ from
        // Integer.MAX_VALUE; otherwise every track counts as within size.
        if (maxWidth != Integer.MAX_VALUE && (maxHeight = parameters.zzm) != Integer.MAX_VALUE) {
            int smallestPixelCount = Integer.MAX_VALUE;
            // Runs once and examines only format 0 of the group.
            for (int trackIndex = 0; trackIndex < 1; trackIndex++) {
                zzam format = trackGroup.zzg[0];
                int formatWidth = format.zzr;
                if (formatWidth > 0) {
                    int formatHeight = format.zzs;
                    if (formatHeight > 0) {
                        int boundHeight;
                        int boundWidth;
                        // Swap the bounds when the orientation may change and the orientations differ
                        if (parameters.zzn && (formatWidth > formatHeight) != (maxWidth > maxHeight)) {
                            boundHeight = maxWidth;
                            boundWidth = maxHeight;
                        } else {
                            boundWidth = maxWidth;
                            boundHeight = maxHeight;
                        }
                        int scaledWidth = formatWidth * boundHeight;
                        int scaledHeight = formatHeight * boundWidth;
                        Point fitted;
                        // Fits the format's aspect ratio inside the bounds with ceiling division;
                        // 1920x1080 in 1280x720 gives equal products of 1382400, so fitted is
                        // (1280, 720).
                        if (scaledWidth >= scaledHeight) {
                            int staticValue = zzfy.zza;
                            fitted = new Point(boundWidth, (scaledHeight + formatWidth - 1) / formatWidth);
                        } else {
                            int staticValue = zzfy.zza;
                            fitted = new Point((scaledWidth + formatHeight - 1) / formatHeight, boundHeight);
                        }
                        int width = format.zzr;
                        int pixelCount = width * formatHeight;
                        // A format counts if it reaches 98% of the fitted size after truncation,
                        // for example 1254 by 705, so 1920x1080 sets the limit to 2073600 pixels;
                        // otherwise the limit stays Integer.MAX_VALUE.
                        if (width >= (int) (fitted.x * 0.98F) && formatHeight >= (int) (fitted.y * 0.98F) && pixelCount < smallestPixelCount) {
                            smallestPixelCount = pixelCount;
                        }
                    }
                }
            }
            maxPixelCount = smallestPixelCount;
        } else {
            maxPixelCount = Integer.MAX_VALUE;
        }
        Object[] tracks = new Object[4];
        int count = 0;
        for (int trackIndex = 0; trackIndex < 1; trackIndex++) {
            int pixelCount = trackGroup.zzg[0].zza();
            // A pixel count of -1 is treated as outside the bound unless no bound applies.
            boolean withinMaxSize = maxPixelCount == Integer.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixelCount;
            int support = formatSupport[0];
            zzyf track = new zzyf(groupIndex, trackGroup, parameters, support, withinMaxSize);
            int newCount = count + 1;
            int capacity = tracks.length;
            // The array starts with room for four, and grows to the size zzfzt.zze returns only
            // when the next track would not fit.
            if (capacity < newCount) {
                tracks = Arrays.copyOf(tracks, zzfzt.zze(capacity, newCount));
            }
            tracks[count] = track;
            count = newCount;
        }
        // Only the first count entries are meaningful when the array is handed to zzgaa.zzi.
        return zzgaa.zzi(count, tracks);
    }
}
