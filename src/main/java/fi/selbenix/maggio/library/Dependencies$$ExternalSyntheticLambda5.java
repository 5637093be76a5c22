package fi.selbenix.maggio.library;


import kotlin.jvm.functions.Function0;

public final class Dependencies$$ExternalSyntheticLambda5 implements Function0 {
    public final int lambdaId;

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Id 0 returns, as a Boolean, whether the smart-ads module is present.
        switch (this.lambdaId) {
            case 0:
                return Boolean.valueOf(Dependencies.checkHasSmartAds());
            default:
                // The other ids were lambdas merged in from NewsArticleFragment, which holds their bodies itself.
                throw new IllegalStateException("Unknown lambda id " + this.lambdaId);
        }
    }

    public Dependencies$$ExternalSyntheticLambda5(int lambdaId) {
        this.lambdaId = lambdaId;
    }
}
