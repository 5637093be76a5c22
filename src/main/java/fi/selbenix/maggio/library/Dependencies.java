/*
 * Reports whether each optional module is present in this build, without failing when one is not.
 * A presence check runs a lookup that returns the module's Class, either through a class literal
 * or by name through optionalClass. classExists turns the NoClassDefFoundError of an absent class
 * into false. The getHas* getters read these answers from Lazy fields. externalAdViewProviders
 * uses classIfExists to gather only the ad provider classes that resolve.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger;
import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.UnsafeCastKt;
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger;
import fi.selbenix.googleads.GoogleAdViewProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class Dependencies {
    public static final int $stable;
    public static final Dependencies INSTANCE;
    private static final Lazy hasGoogleAdsLazy;
    /**
     * Kotlin's lazy() with no mode is synchronized, so each check runs once, on first read, even
     * across threads, and its answer is reused afterwards.
     */
    private static final Lazy hasBooksLazy = LazyKt.lazy(new HasBooksCheck());
    private static final Lazy hasAppnexusLazy = LazyKt.lazy(new HasAppnexusCheck());
    private static final Lazy hasSmartAdsLazy = LazyKt.lazy(new Dependencies$$ExternalSyntheticLambda5(0));
    private static final Lazy hasSourcepointLazy = LazyKt.lazy(new HasSourcepointCheck());
    private static final Lazy hasParselyLazy = LazyKt.lazy(new HasParselyCheck());
    private static final Lazy hasFirebaseAnalyticsLazy = LazyKt.lazy(new HasFirebaseAnalyticsCheck());
    private static final Lazy hasBlueConicAnalyticsLazy = LazyKt.lazy(new HasBlueConicAnalyticsCheck());
    private static final Lazy hasUserReportAnalyticsLazy = LazyKt.lazy(new Dependencies$$ExternalSyntheticLambda10(0));

    private Dependencies() {
    }

    static {
        // INSTANCE is set only after the field initialisers above have built their Lazy objects.
        // That order works because no Lazy runs its check, which calls INSTANCE.classExists, until
        // a getter reads it after class initialisation has finished.
        INSTANCE = new Dependencies();
        hasGoogleAdsLazy = LazyKt.lazy(new HasGoogleAdsCheck());
        $stable = 8;
    }

    // Optional modules may be left out of the build; touching their classes then throws NoClassDefFoundError.
    private final boolean classExists(Function0<?> function0) {
        try {
            ((Class<?>) function0.invoke()).getClasses();
            return true;
        } catch (NoClassDefFoundError unused) {
            return false;
        }
    }

    /**
     * A plug-in module that this build may leave out, looked up by name; an absent one throws
     * NoClassDefFoundError, as touching its class would.
     */
    private static Class<?> optionalClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException absent) {
            throw new NoClassDefFoundError(name);
        }
    }

    /**
     * Runs the same kind of lookup as classExists but returns the Class itself, or null when the
     * module is absent.
     */
    private final Class<?> classIfExists(Function0<?> function0) {
        try {
            return (Class<?>) function0.invoke();
        } catch (NoClassDefFoundError unused) {
            return null;
        }
    }

    /**
     * The public lookUp* and checkHas* methods only forward to the private functions of matching
     * names. Each checkHas* call runs its check afresh, unlike the cached getHas* getters.
     */
    public static Class lookUpAppnexusClass() {
        return appnexusClass();
    }

    public static boolean checkHasFirebaseAnalytics() {
        return computeHasFirebaseAnalytics();
    }

    public static Class lookUpBooksClass() {
        return booksClass();
    }

    public static boolean checkHasBooks() {
        return computeHasBooks();
    }

    public static Class lookUpSmartAdsClass() {
        return smartAdsClass();
    }

    public static boolean checkHasUserReportAnalytics() {
        return computeHasUserReportAnalytics();
    }

    /**
     * Returns the same class as lookUpGoogleAdsClass. Likewise, the Appnexus and Smartads provider
     * lookups name the same classes as lookUpAppnexusClass and lookUpSmartAdsClass.
     */
    public static Class lookUpGoogleAdViewProviderClass() {
        return googleAdViewProviderClass();
    }

    public static boolean checkHasAppnexus() {
        return computeHasAppnexus();
    }

    public static Class lookUpUserReportAnalyticsClass() {
        return userReportAnalyticsClass();
    }

    public static boolean checkHasSourcepoint() {
        return computeHasSourcepoint();
    }

    public static Class lookUpSmartadsAdViewProviderClass() {
        return smartadsAdViewProviderClass();
    }

    public static Class lookUpGoogleAdsClass() {
        return googleAdsClass();
    }

    public static Class lookUpAppnexusAdViewProviderClass() {
        return appnexusAdViewProviderClass();
    }

    public static boolean checkHasParsely() {
        return computeHasParsely();
    }

    public static boolean checkHasSmartAds() {
        return computeHasSmartAds();
    }

    public static boolean checkHasBlueConicAnalytics() {
        return computeHasBlueConicAnalytics();
    }

    public static Class lookUpBlueConicAnalyticsClass() {
        return blueConicAnalyticsClass();
    }

    public static Class lookUpParselyClass() {
        return parselyClass();
    }

    public static Class lookUpSourcepointClass() {
        return sourcepointClass();
    }

    public static boolean checkHasGoogleAds() {
        return computeHasGoogleAds();
    }

    public static Class lookUpFirebaseAnalyticsClass() {
        return firebaseAnalyticsClass();
    }

    private static final Class googleAdViewProviderClass() {
        return GoogleAdViewProvider.class;
    }

    private static final Class appnexusAdViewProviderClass() {
        // Naming the class as a string, rather than importing it, lets this class compile without
        // that module on hand.
        return optionalClass("fi.selbenix.appnexus.AppnexusAdViewProvider");
    }

    private static final Class smartadsAdViewProviderClass() {
        return optionalClass("fi.selbenix.smartads.SmartadsAdViewProvider");
    }

    private static final boolean computeHasAppnexus() {
        return INSTANCE.classExists(new AppnexusClassLookup());
    }

    private static final Class appnexusClass() {
        return optionalClass("fi.selbenix.appnexus.AppnexusAdViewProvider");
    }

    private static final boolean computeHasBlueConicAnalytics() {
        return INSTANCE.classExists(new BlueConicAnalyticsClassLookup());
    }

    private static final Class blueConicAnalyticsClass() {
        return BlueConicAnalyticsEventLogger.class;
    }

    private static final boolean computeHasBooks() {
        return INSTANCE.classExists(new BooksClassLookup());
    }

    private static final Class booksClass() {
        return BookLibraryController.class;
    }

    private static final boolean computeHasFirebaseAnalytics() {
        return INSTANCE.classExists(new FirebaseAnalyticsClassLookup());
    }

    private static final Class firebaseAnalyticsClass() {
        return FirebaseAnalyticsEventLogger.class;
    }

    private static final boolean computeHasGoogleAds() {
        return INSTANCE.classExists(new GoogleAdsClassLookup());
    }

    private static final Class googleAdsClass() {
        return GoogleAdViewProvider.class;
    }

    private static final boolean computeHasParsely() {
        return INSTANCE.classExists(new ParselyClassLookup());
    }

    private static final Class parselyClass() {
        return optionalClass("fi.selbenix.parsely.ParselyEventLogger");
    }

    private static final boolean computeHasSmartAds() {
        return INSTANCE.classExists(new SmartAdsClassLookup());
    }

    private static final Class smartAdsClass() {
        return optionalClass("fi.selbenix.smartads.SmartadsAdViewProvider");
    }

    private static final boolean computeHasSourcepoint() {
        return INSTANCE.classExists(new SourcepointClassLookup());
    }

    private static final Class sourcepointClass() {
        return optionalClass("fi.selbenix.sourcepoint.SourcepointCmp");
    }

    private static final boolean computeHasUserReportAnalytics() {
        return INSTANCE.classExists(new UserReportAnalyticsClassLookup());
    }

    private static final Class userReportAnalyticsClass() {
        return optionalClass("fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger");
    }

    public final boolean getHasGoogleAds() {
        // Unboxes the cached Boolean; the first read runs the check and later reads reuse its
        // answer.
        return (Boolean) hasGoogleAdsLazy.getValue();
    }

    public final boolean getHasBooks() {
        return (Boolean) hasBooksLazy.getValue();
    }

    public final boolean getHasAppnexus() {
        return (Boolean) hasAppnexusLazy.getValue();
    }

    public final boolean getHasSmartAds() {
        return (Boolean) hasSmartAdsLazy.getValue();
    }

    public final boolean getHasSourcepoint() {
        return (Boolean) hasSourcepointLazy.getValue();
    }

    public final boolean getHasParsely() {
        return (Boolean) hasParselyLazy.getValue();
    }

    public final boolean getHasFirebaseAnalytics() {
        return (Boolean) hasFirebaseAnalyticsLazy.getValue();
    }

    public final boolean getHasBlueConicAnalytics() {
        return (Boolean) hasBlueConicAnalyticsLazy.getValue();
    }

    public final boolean getHasUserReportAnalytics() {
        return (Boolean) hasUserReportAnalyticsLazy.getValue();
    }

    public final Collection<Class<? extends AdViewProvider>> externalAdViewProviders() {
        // Candidates are tried in a fixed order: Google, then Appnexus, then Smartads; each absent
        // one yields null here.
        List listOf = CollectionsKt.listOf(new Class[]{classIfExists(new GoogleAdViewProviderClassLookup()), classIfExists(new AppnexusAdViewProviderClassLookup()), classIfExists(new SmartadsAdViewProviderClassLookup())});
        Collection<Class<? extends AdViewProvider>> arrayList = new ArrayList<>();
        Iterator it = listOf.iterator();
        while (true) {
            if (!it.hasNext()) {
                return arrayList;
            }
            Object next = it.next();
            Class cls = next != null ? (Class) UnsafeCastKt.unsafeCast(next) : null;
            // Nulls from absent modules are dropped, so with only the Google module present the
            // result holds one class. Nothing is cached, so each call looks the classes up again.
            if (cls != null) {
                arrayList.add(cls);
            }
        }
    }
}
