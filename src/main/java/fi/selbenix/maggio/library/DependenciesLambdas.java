package fi.selbenix.maggio.library;

import kotlin.jvm.functions.Function0;

// The numbered lambdas of Dependencies: each hands on to one of its static bridges.

/** Returns the appnexus module class. */
final class Dependencies$$ExternalSyntheticLambda0 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpAppnexusClass();
    }
}

/** Returns the BlueConic analytics class. */
final class Dependencies$$ExternalSyntheticLambda1 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpBlueConicAnalyticsClass();
    }
}

/** Returns whether Google ads are present. */
final class Dependencies$$ExternalSyntheticLambda2 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasGoogleAds());
    }
}

/** Returns whether books are present. */
final class Dependencies$$ExternalSyntheticLambda3 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasBooks());
    }
}

/** Returns whether appnexus is present. */
final class Dependencies$$ExternalSyntheticLambda4 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasAppnexus());
    }
}

/** Returns whether Sourcepoint is present. */
final class Dependencies$$ExternalSyntheticLambda6 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasSourcepoint());
    }
}

/** Returns whether Parsely is present. */
final class Dependencies$$ExternalSyntheticLambda7 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasParsely());
    }
}

/** Returns whether Firebase analytics is present. */
final class Dependencies$$ExternalSyntheticLambda8 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasFirebaseAnalytics());
    }
}

/** Returns whether BlueConic analytics is present. */
final class Dependencies$$ExternalSyntheticLambda9 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasBlueConicAnalytics());
    }
}

/** Returns the Parsely class. */
final class Dependencies$$ExternalSyntheticLambda11 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpParselyClass();
    }
}

/** Returns the user-report analytics class. */
final class Dependencies$$ExternalSyntheticLambda12 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpUserReportAnalyticsClass();
    }
}

/** Returns the Google ad view provider class. */
final class Dependencies$$ExternalSyntheticLambda13 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpGoogleAdViewProviderClass();
    }
}

/** Returns the appnexus ad view provider class. */
final class Dependencies$$ExternalSyntheticLambda14 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpAppnexusAdViewProviderClass();
    }
}

/** Returns the smart-ads ad view provider class. */
final class Dependencies$$ExternalSyntheticLambda15 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpSmartadsAdViewProviderClass();
    }
}

/** Returns the Sourcepoint class. */
final class Dependencies$$ExternalSyntheticLambda16 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpSourcepointClass();
    }
}

/** Returns the Google ads class. */
final class Dependencies$$ExternalSyntheticLambda17 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpGoogleAdsClass();
    }
}

/** Returns the books class. */
final class Dependencies$$ExternalSyntheticLambda18 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpBooksClass();
    }
}

/** Returns the smart-ads class. */
final class Dependencies$$ExternalSyntheticLambda19 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpSmartAdsClass();
    }
}

/** Returns the Firebase analytics class. */
final class Dependencies$$ExternalSyntheticLambda20 implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpFirebaseAnalyticsClass();
    }
}
