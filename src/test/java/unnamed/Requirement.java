/*
 * Test shadow of the SMS billing stand-in (stubs/unnamed/Requirement.java), first on the test
 * classpath: it answers unpaid like the stub unless a test sets paid.
 */
package unnamed;

public class Requirement {
    static boolean paid;

    public static boolean request(String target, String code, int count) {
        return paid;
    }
}
