package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * The entitlements service of the app config: its URL and HTTP method ("GET" or "POST").
 */
class EntitlementsEndpoint(val url: URL, val method: URLDownload.RequestMethod) {
    companion object {
        fun create(url: String, method: String?): EntitlementsEndpoint {
            val requestMethod = if (method.equals("POST", ignoreCase = true)) {
                URLDownload.RequestMethod.POST
            } else {
                URLDownload.RequestMethod.GET
            }
            return EntitlementsEndpoint(URL(url), requestMethod)
        }
    }
}

/**
 * The answer of the entitlements service: the entitlement JWT and analytics attributes.
 */
data class EntitlementsResponse(
    @SerializedName("token")
    val token: String?,
    @SerializedName("analytics_data")
    val analyticsData: Map<*, *>?,
)

/**
 * The outcome of one entitlements refresh.
 */
sealed class EntitlementsUpdate {
    data class Success(val jwt: String?) : EntitlementsUpdate()

    data class Failure(val exception: Exception) : EntitlementsUpdate()
}

/**
 * Where the user's entitlement token is kept.
 */
interface TokenGateway {
    var token: String?
}

/**
 * Keeps the token as the user profile's distribution token.
 */
class DistFreeTokenGateway(private val userProfile: fi.selbenix.maggio.library.UserProfile) : TokenGateway {
    override var token: String?
        get() = userProfile.distfreeToken
        set(value) {
            userProfile.setDistfreeToken(value)
        }
}

/**
 * The store purchases that are sent to the entitlements service.
 */
interface PurchasedProductsGateway {
    val purchasedProducts: InAppPurchaseDescriptions?
}

/**
 * Keeps the store purchases in the user profile.
 */
object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {
    private var userProfile: fi.selbenix.maggio.library.UserProfile? = null

    fun configure(userProfile: fi.selbenix.maggio.library.UserProfile) {
        this.userProfile = userProfile
    }

    fun isConfigured(): Boolean = userProfile != null

    override var purchasedProducts: InAppPurchaseDescriptions?
        get() = userProfile?.inAppPurchaseDescriptions
        set(value) {
            userProfile?.setInAppPurchaseDescriptions(value)
        }
}
