package fi.selbenix.maggio.library;


import kotlin.jvm.functions.Function0;

public final class Dependencies$$ExternalSyntheticLambda10 implements Function0 {
    public final int lambdaId;

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Id 0 returns, as a Boolean, whether the user-report analytics module is present.
        switch (this.lambdaId) {
            case 0:
                return Boolean.valueOf(Dependencies.checkHasUserReportAnalytics());
            default:
                // The other ids were lambdas merged in from GsonProvider, which holds their bodies itself.
                throw new IllegalStateException("Unknown lambda id " + this.lambdaId);
        }
    }

    public Dependencies$$ExternalSyntheticLambda10(int lambdaId) {
        this.lambdaId = lambdaId;
    }
}
