package fi.selbenix.maggio.library;

import kotlin.jvm.functions.Function0;

// The numbered lambdas of Dependencies: each hands on to one of its static bridges.

/** Returns the appnexus module class. */
final class AppnexusClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpAppnexusClass();
    }
}

/** Returns the BlueConic analytics class. */
final class BlueConicAnalyticsClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpBlueConicAnalyticsClass();
    }
}

/** Returns whether Google ads are present. */
final class HasGoogleAdsCheck implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasGoogleAds());
    }
}

/** Returns whether books are present. */
final class HasBooksCheck implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasBooks());
    }
}

/** Returns whether appnexus is present. */
final class HasAppnexusCheck implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasAppnexus());
    }
}

/** Returns whether Sourcepoint is present. */
final class HasSourcepointCheck implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasSourcepoint());
    }
}

/** Returns whether Parsely is present. */
final class HasParselyCheck implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasParsely());
    }
}

/** Returns whether Firebase analytics is present. */
final class HasFirebaseAnalyticsCheck implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasFirebaseAnalytics());
    }
}

/** Returns whether BlueConic analytics is present. */
final class HasBlueConicAnalyticsCheck implements Function0<Object> {
    @Override
    public Object invoke() {
        return Boolean.valueOf(Dependencies.checkHasBlueConicAnalytics());
    }
}

/** Returns the Parsely class. */
final class ParselyClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpParselyClass();
    }
}

/** Returns the user-report analytics class. */
final class UserReportAnalyticsClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpUserReportAnalyticsClass();
    }
}

/** Returns the Google ad view provider class. */
final class GoogleAdViewProviderClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpGoogleAdViewProviderClass();
    }
}

/** Returns the appnexus ad view provider class. */
final class AppnexusAdViewProviderClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpAppnexusAdViewProviderClass();
    }
}

/** Returns the smart-ads ad view provider class. */
final class SmartadsAdViewProviderClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpSmartadsAdViewProviderClass();
    }
}

/** Returns the Sourcepoint class. */
final class SourcepointClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpSourcepointClass();
    }
}

/** Returns the Google ads class. */
final class GoogleAdsClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpGoogleAdsClass();
    }
}

/** Returns the books class. */
final class BooksClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpBooksClass();
    }
}

/** Returns the smart-ads class. */
final class SmartAdsClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpSmartAdsClass();
    }
}

/** Returns the Firebase analytics class. */
final class FirebaseAnalyticsClassLookup implements Function0<Object> {
    @Override
    public Object invoke() {
        return Dependencies.lookUpFirebaseAnalyticsClass();
    }
}
