/*
 * Stand-in for the SMS billing service that the pay shop charges through. No payment can be made
 * here, so every request answers unpaid.
 */
package unnamed;

public class Requirement {
    public static boolean request(String target, String code, int count) {
        return false;
    }
}
