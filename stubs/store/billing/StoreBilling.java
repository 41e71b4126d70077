package store.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here. It knows of no
 * purchase: every product answers unpaid unless a test's own call adds it to purchases.
 */
public class StoreBilling {

    public static final Set<String> purchases = new HashSet<String>();

    public static boolean isPurchased(String product) {
        return purchases.contains(product);
    }
}
