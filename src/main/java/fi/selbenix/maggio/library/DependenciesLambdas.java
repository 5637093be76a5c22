package fi.selbenix.maggio.library;

import kotlin.jvm.functions.Function0;

// The numbered lambdas of Dependencies: each hands on to one of its static bridges.

/** Returns the appnexus module class. */
final class Dependencies$$ExternalSyntheticLambda0 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$AOrcB_F4f_LlQXJNYDrc4BXEq68();
    }
}

/** Returns the BlueConic analytics class. */
final class Dependencies$$ExternalSyntheticLambda1 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$ozUZdBFzhFQALIkbePTiGBZhfwE();
    }
}

/** Returns whether Google ads are present. */
final class Dependencies$$ExternalSyntheticLambda2 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.$r8$lambda$xbPyqPnYsmiqxBBB7tOWFt_wxZU());
    }
}

/** Returns whether books are present. */
final class Dependencies$$ExternalSyntheticLambda3 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.$r8$lambda$Bf0AWKa_TeQU8xALEfu0_Ct7s7A());
    }
}

/** Returns whether appnexus is present. */
final class Dependencies$$ExternalSyntheticLambda4 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.$r8$lambda$Qe6jtr2HGDMzWd9JshwZY3dpQf0());
    }
}

/** Returns whether Sourcepoint is present. */
final class Dependencies$$ExternalSyntheticLambda6 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.$r8$lambda$ReTGq53xhMISZLL_bHetSCn3ZVg());
    }
}

/** Returns whether Parsely is present. */
final class Dependencies$$ExternalSyntheticLambda7 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.$r8$lambda$k9h2FRf1r_ZX7_Y15T7U_4byD3w());
    }
}

/** Returns whether Firebase analytics is present. */
final class Dependencies$$ExternalSyntheticLambda8 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.$r8$lambda$Aa9BwyUnmpzsFFXDWXhWBSkY3sA());
    }
}

/** Returns whether BlueConic analytics is present. */
final class Dependencies$$ExternalSyntheticLambda9 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.$r8$lambda$oN2tSvBOdNYzgSNIkGa09khCJcs());
    }
}

/** Returns the Parsely class. */
final class Dependencies$$ExternalSyntheticLambda11 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$sznbzmXZCWPuxZLWK6WM2vZz9RU();
    }
}

/** Returns the user-report analytics class. */
final class Dependencies$$ExternalSyntheticLambda12 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$R8WKY5mJA1VHdZtouIrx0lzx9m0();
    }
}

/** Returns the Google ad view provider class. */
final class Dependencies$$ExternalSyntheticLambda13 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$QcejcKeD84xce96acufotrSBWCw();
    }
}

/** Returns the appnexus ad view provider class. */
final class Dependencies$$ExternalSyntheticLambda14 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$jH2imMksQ81suPhqpQ2jZHsOj_8();
    }
}

/** Returns the smart-ads ad view provider class. */
final class Dependencies$$ExternalSyntheticLambda15 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$UKqznz0QMxJlePZ0Td1j99USHho();
    }
}

/** Returns the Sourcepoint class. */
final class Dependencies$$ExternalSyntheticLambda16 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$vDCDPBckHlqT6fbaJyb89WXpTR4();
    }
}

/** Returns the Google ads class. */
final class Dependencies$$ExternalSyntheticLambda17 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$aZIQL_QGkuGm8z_FkBj7taiaL64();
    }
}

/** Returns the books class. */
final class Dependencies$$ExternalSyntheticLambda18 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$BCpi7n5FrF4jQ18fLKsFjuXojCg();
    }
}

/** Returns the smart-ads class. */
final class Dependencies$$ExternalSyntheticLambda19 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$EC4mPQq2ThsTWyAGvYrcpyUGbfY();
    }
}

/** Returns the Firebase analytics class. */
final class Dependencies$$ExternalSyntheticLambda20 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.$r8$lambda$zvaF4p6Zw8cqd4I_fXzosk74Pso();
    }
}
