/*
 * Asks the Play Billing client for the details of a list of product ids and reports the outcome to
 * an UpdateProductsResult. updateProductDetails builds one query for all ids and registers a
 * listener. When the query finishes, the listener passes the response code and details to
 * ParseProductDetails.parseProductResult. A non-null parse result is reordered to follow the
 * requested ids and posted as success on the UI executor; a null result is posted as failure.
 */
package fi.selbenix.maggio.library.billing.operations;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProductDetailsUpdate {
    public interface UpdateProductsResult {
        void productsUpdated(@NonNull List<InAppBillingProduct> products);

        void productUpdateFailed();
    }

    public static void updateProductDetails(@NonNull final BillingClient client, @NonNull final String productType, @NonNull final ArrayList<String> productIds, @NonNull final UpdateProductsResult result) {
        // An empty id list is answered at once with an empty list on the calling thread, with no
        // billing query and no hop to the UI executor.
        if (productIds.isEmpty()) {
            result.productsUpdated(Collections.<InAppBillingProduct>emptyList());
        } else {
            Log.debug("Updating products:");
            for (String s : productIds) {
                Log.debug(s);
            }
            // The query is built from a list backed by a fresh array copied from the ids.
            QueryProductDetailsParams productDetailsParams = buildQueryProductDetailsParams(Arrays.asList(productIds.toArray(new String[0])), productType);
            client.queryProductDetailsAsync(productDetailsParams, queryCallback(productIds, result));
        }
    }

    /**
     * Makes one Product entry per id, all of the same productType, so a duplicated id gives a
     * duplicated entry in the query.
     */
    private static QueryProductDetailsParams buildQueryProductDetailsParams(@NonNull List<String> productList, @NonNull String productType) {
        List<QueryProductDetailsParams.Product> productsList = new ArrayList<>();
        for (String product : productList) {
            QueryProductDetailsParams.Product.Builder product_builder = QueryProductDetailsParams.Product.newBuilder();
            product_builder.setProductType(productType).setProductId(product);
            productsList.add(product_builder.build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(productsList).build();
    }

    @NonNull
    private static ProductDetailsResponseListener queryCallback(@NonNull final ArrayList<String> productIds, @NonNull final UpdateProductsResult result) {
        // The lambda keeps the original id list so the response can later be reordered to match
        // the request.
        return (billingResult, productDetails) -> handleProductDetails(productIds, result, billingResult, productDetails);
    }


    private static void handleProductDetails(final ArrayList<String> productIds, @NonNull final UpdateProductsResult result, BillingResult billingResult, List<ProductDetails> productDetails) {
        // A null list from the parser is the only signal of failure here.
        final List<InAppBillingProduct> productList = ParseProductDetails.parseProductResult(billingResult.getResponseCode(), productDetails);
        if (productList != null) {
            postSuccess(result, sortProducts(productIds, productList));
        } else {
            postFailure(result);
        }
    }

    private static void postSuccess(@NonNull final UpdateProductsResult result, final List<InAppBillingProduct> products) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(() -> result.productsUpdated(products));
    }

    private static void postFailure(@NonNull final UpdateProductsResult result) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(result::productUpdateFailed);
    }

    /**
     * Orders products by the position of their identifier in productIds, keeping only the first
     * match per id and dropping ids with no match; for example ids [a, b, c] with details [c, a]
     * give [a, c].
     */
    private static List<InAppBillingProduct> sortProducts(final List<String> productIds, final List<InAppBillingProduct> productDetails) {
        final ArrayList<InAppBillingProduct> result = new ArrayList<InAppBillingProduct>();
        for (String product : productIds) {
            for (InAppBillingProduct iabProduct : productDetails) {
                if (product.equals(iabProduct.identifier)) {
                    result.add(iabProduct);
                    break;
                }
            }
        }
        return result;
    }
}
